package com.oblatix.sdk.streamctrl;

/**
 * 拉流控件的回调，由native层调用
 */
public interface StreamCallbackEx {

    /**
     * 流数据回调
     */
    void onDataCallBack(int dataType, byte[] data, int size);

    /**
     * 消息回调，errorCode为0表示成功播放
     */
    void onMessageCallBack(int msgType, int errorCode);
}
