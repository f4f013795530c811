/*
 * Groups the enums whose code values EZBaseCall writes into the native talk struct; each constant
 * carries just that one number.
 */
package com.oblatix.sdk.videotalk;

/**
 * {@link EvcParam} 的取值，code 为填入 JNAApi.EZ_TALK_PARAM 的值
 */
public class EvcParamValueEnum {

    /**
     * 通话操作 → m_iCltRole（CLIENT_ROLE_CALLING 1，CLIENT_ROLE_LISTENER 2）；
     * 拒接和无人接听以接听方身份带上原因码
     */
    public enum EvcOperationEnum {
        CALL(1),
        ANSWER(2),
        /**
         * REFUSE and NONE_ANSWER join as listener like ANSWER; EZBaseCall tells them apart only by
         * the m_iReason it sets.
         */
        REFUSE(2),
        NONE_ANSWER(2);

        public final int code;

        EvcOperationEnum(int code) {
            this.code = code;
        }
    }

    /**
     * 客户端类型 → m_iCltType / m_iOtherCltType
     */
    public enum EvcClientType {
        /** CLIENT_TYPE_MOBILE_ANDROID */
        ANDROID_PHONE(3),
        /** CLIENT_TYPE_OBLATIX_RONGYUN_SDK，视频会议SDK */
        MEETING_APP(22),
        /** CLIENT_TYPE_CLOUD_DEV */
        MEETING_DEVICE(1),
        /** CLIENT_TYPE_CLOUD_DEV */
        CHILD_WATCH(1);

        /**
         * MEETING_DEVICE and CHILD_WATCH both send 1; only the Java checks treat them differently,
         * e.g. a CALL to CHILD_WATCH looks up its server by otherId.
         */
        public final int code;

        EvcClientType(int code) {
            this.code = code;
        }
    }

    /**
     * 取流类型 → m_iStreamType，0 为双人对讲
     */
    public enum EvcStreamType {
        /**
         * The only stream type offered, and the default in EvcParam.
         */
        MEETING_TALK(2);

        public final int code;

        EvcStreamType(int code) {
            this.code = code;
        }
    }

    /**
     * 设备码流类型 → m_iDevStreamType
     */
    public enum EvcDevStreamType {
        MAIN_STREAM(1);

        public final int code;

        EvcDevStreamType(int code) {
            this.code = code;
        }
    }

    /**
     * 认证类型 → m_iAuthType
     */
    public enum EvcAuthType {
        /** OBLATIX_RONGYUN_SDK_TOKEN，会议密码认证 */
        ROOM_PASSWORD(30),
        /** AUTH_TYPE_USER_TOKEN */
        DEVICE_TOKEN(2);

        public final int code;

        EvcAuthType(int code) {
            this.code = code;
        }
    }
}
