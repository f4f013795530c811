package com.oblatix.videotalk;

/**
 * SDK日志回调
 */
public interface EZLogCallback {
    /**
     * @param type 0 Java层日志，1 底层日志
     * @param log  一行日志
     */
    void onRcvLog(int type, String log);
}
