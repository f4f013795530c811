// Stand-in for the vendor Open SDK's JSON helper (com.videogo.util.JsonTools), over Gson.
package com.videogo.util;

import com.google.gson.Gson;

public class JsonTools {

    private static final Gson GSON = new Gson();

    /**
     * @throws com.google.gson.JsonSyntaxException for text that is not JSON of that shape
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }
}
