// Stand-in for the vendor Open SDK's response parser (com.videogo.openapi.model.ApiResponse): the
// client hands it the body of the platform server's answer.
package com.videogo.openapi.model;

import com.videogo.exception.BaseException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiResponse {

    /** a body that is not the platform server's JSON */
    public static final int ERROR_BAD_RESPONSE = 400030;

    public abstract Object parse(String response) throws BaseException, JSONException;

    /**
     * Checks the result code: meta.code must be 200, otherwise its code and message are thrown.
     */
    public boolean parseCode(String response) throws BaseException {
        JSONObject meta;
        try {
            meta = new JSONObject(response).optJSONObject("meta");
        } catch (JSONException e) {
            throw new BaseException("response is not JSON", ERROR_BAD_RESPONSE);
        }
        if (meta == null) {
            throw new BaseException("response has no result code", ERROR_BAD_RESPONSE);
        }
        int code = meta.optInt("code", ERROR_BAD_RESPONSE);
        if (code != 200) {
            throw new BaseException(meta.optString("message"), code);
        }
        return true;
    }
}
