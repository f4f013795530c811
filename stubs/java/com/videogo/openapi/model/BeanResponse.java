// Part of the vendor Open SDK stand-in: the response parser its own calls use. After the result
// code check it copies the answer's "data" object into the given bean (null when there is no data).
package com.videogo.openapi.model;

import com.videogo.exception.BaseException;
import com.videogo.util.ReflectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BeanResponse extends ApiResponse {

    private final Object mBean;

    public BeanResponse(Object bean) {
        mBean = bean;
    }

    @Override
    public Object parse(String response) throws BaseException, JSONException {
        parseCode(response);
        JSONObject data = new JSONObject(response).optJSONObject("data");
        if (data == null) {
            return null;
        }
        ReflectionUtils.convJSONToObject(data, mBean);
        return mBean;
    }
}
