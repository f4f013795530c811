package com.oblatix.sdk.streamctrl;

/**
 * 异常回调
 */
public interface EscMessageCallback {

    /**
     * @param errorCode 错误码
     * @param msg       错误描述，可能为null
     */
    void onMessage(int errorCode, String msg);
}
