/*
 * Fixed code and description pairs reported to the client; EZBaseCall passes code and desc through
 * onMessage, and getMessage gives the text for any native result code.
 */
package com.oblatix.sdk.videotalk;

import com.oblatix.videotalk.EZErrorCodeConstants;

/**
 * 视频通话SDK上报给客户端的错误码及描述
 */
public enum EvcErrorMessage {
    UNKNOWN(-1, "unknown error"),
    FAILED_TO_INIT_VIDEO_CALL_OBJECT(70001, "failed to init video call object"),
    FAILED_TO_GET_INFO_FROM_PLATFORM(70002, "failed to get info from platform"),
    MULTI_CALL_FAILED_DEVICE_ENCRYPT(70003, "the device is encrypted"),
    MULTI_CALL_FAILED_TO_GET_ROOM_INFO(70004, "failed to get room info"),
    /**
     * These three reuse native event codes, so getMessage names those native results too.
     */
    INVALID_VIDEO_CALL_PARAM(EZErrorCodeConstants.BAV_CLIENT_EVENT_PARAMS_INVALID, "invalid video call param"),
    LACK_OF_RECORD_AUDIO_PERMISSION(EZErrorCodeConstants.AUDIO_CAPTURE_AUTHORIZE_FAILED, "lack of record audio permission"),
    LACK_OF_CAMERA_PERMISSION(EZErrorCodeConstants.VIDEO_CAPTURE_AUTHORIZE_FAILED, "lack of camera permission");

    public final int code;
    public final String desc;

    EvcErrorMessage(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * @return 对应的错误，未定义的错误码返回 {@link #UNKNOWN}
     */
    public static EvcErrorMessage getMessage(int code) {
        // Scans in declaration order, so a code shared by two constants resolves to the one
        // declared first.
        for (EvcErrorMessage message : values()) {
            if (message.code == code) {
                return message;
            }
        }
        return UNKNOWN;
    }
}
