package com.oblatix.sdk.streamctrl;

/**
 * 视频数据回调
 */
public interface EscDataCallback {

    /**
     * @param dataType 数据类型，取值由拉流控件决定
     * @param data     数据
     * @param size     数据长度
     */
    void onData(int dataType, byte[] data, int size);
}
