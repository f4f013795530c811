// Stand-in for the vendor Open SDK's reflection helper (com.videogo.util.ReflectionUtils): fills a
// bean's fields from the JSON members of the same name.
package com.videogo.util;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ReflectionUtils {

    /**
     * Copies every member of json whose name is a field of obj (its class or a superclass) and
     * whose field type is a String, a number or a boolean. Other members are left alone.
     */
    public static void convJSONToObject(JSONObject json, Object obj) {
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                        || !json.has(field.getName()) || json.isNull(field.getName())) {
                    continue;
                }
                String name = field.getName();
                Class<?> type = field.getType();
                try {
                    field.setAccessible(true);
                    if (type == String.class) {
                        field.set(obj, json.optString(name));
                    } else if (type == int.class || type == Integer.class) {
                        field.set(obj, json.optInt(name));
                    } else if (type == long.class || type == Long.class) {
                        field.set(obj, json.optLong(name));
                    } else if (type == double.class || type == Double.class) {
                        field.set(obj, json.optDouble(name));
                    } else if (type == float.class || type == Float.class) {
                        field.set(obj, (float) json.optDouble(name));
                    } else if (type == boolean.class || type == Boolean.class) {
                        field.set(obj, json.optBoolean(name));
                    }
                } catch (IllegalAccessException e) {
                    LogUtil.e("ReflectionUtils", "cannot set " + name, e);
                }
            }
        }
    }
}
