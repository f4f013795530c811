/*
 * Gson maps the JSON object under the key meta into Meta, so a response without that key leaves
 * meta null.
 */
package com.oblatix.sdk.videotalk.util.resp;

import com.google.gson.annotations.SerializedName;

/**
 * 平台接口返回的公共部分
 */
public class BaseResp {
    @SerializedName("meta")
    public Meta meta;

    public static class Meta {
        public int code;
        public String message;
    }
}
