/*
 * Receives SDK log text; EZRtcImpl drops the level and forwards only the message.
 */
package com.oblatix.sdk.videotalk.meeting;

/**
 * SDK日志回调
 */
public interface EZRtcLogCallback {
    void onRecvLog(String log);
}
