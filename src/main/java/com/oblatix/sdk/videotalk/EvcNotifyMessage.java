package com.oblatix.sdk.videotalk;

/**
 * 视频通话SDK上报给客户端的通知，见 {@link com.oblatix.sdk.videotalk.common.MsgInterface#onNotify}
 */
public enum EvcNotifyMessage {
}
