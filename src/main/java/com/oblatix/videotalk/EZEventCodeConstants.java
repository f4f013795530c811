/*
 * Declares package-private integer codes in three groups: a flat set of client event codes from 0
 * to 42, a nested pair of command types, and a nested set of talk event codes starting at 1000. No
 * methods or state are declared, and every constant is static final, so only classes in this same
 * package can refer to them.
 */
package com.oblatix.videotalk;

public class EZEventCodeConstants {


    /**
     * The client event codes are not contiguous: 34, 36, 37, 38 and 41 are skipped after 33. Code
     * that matches these values must not assume a dense range or use them directly as array
     * indices.
     */
    static final int
            BAV_CLIENT_EVENT_IDLE = 0,
            BAV_CLIENT_EVENT_START_INPUT_DATA = 1,//预留
            BAV_CLIENT_EVENT_CMD = 2,//预留
            BAV_CLIENT_EVENT_CREATE_ROOM_OK = 3,//异步接口 开启会议成功后的回调 接口进入会议对应此回调
            BAV_CLIENT_EVENT_CLIENT_JOIN_ROOM = 4,//有成员进入会议回调
            BAV_CLIENT_EVENT_CLIENT_QUIT_ROOM = 5,//有成员离开会议回调
            BAV_CLIENT_EVENT_CLIENT_TRANSFER = 6,//预留
            BAV_CLIENT_EVENT_BAV_AUDIO_STAT = 7,//预留
            BAV_CLIENT_EVENT_BAV_VEDIO_STAT = 8,//预留
            BAV_CLIENT_EVENT_BAV_CLIENT_INFO = 9,//自动心跳
            BAV_CLIENT_EVENT_BAV_CLIENT_STAT = 10,//预留
            BAV_CLIENT_EVENT_CLIENT_AUDIO_AVAILABLE = 11,//预留
            BAV_CLIENT_EVENT_CLIENT_VIDEO_AVAILABLE = 12,//预留
            BAV_CLIENT_EVENT_CLIENT_SCREEN_SHARE_AVAILABLE = 13,//有成员进入共享屏幕回调
            BAV_CLIENT_EVENT_ROOM_MUTE_STATE_CHANGED = 14,//成员的静音|取消静音会调
            BAV_CLIENT_EVENT_ROOM_REC_STATE_CHANGED = 15,
            BAV_CLIENT_EVENT_ROOM_SCREEN_SHARE_STATE_CHANGED = 16,//share_state: 共享状态  0：成员退出共享桌面,1：成员共享桌面 data1:成员id 有成员共享屏幕或取消共享屏幕后回调调
            BAV_CLIENT_EVENT_SCREEN_SHARE_INFO = 17,
            BAV_CLIENT_EVENT_OPEN_MIC_INFO = 18,//预留
            BAV_CLIENT_EVENT_NETWORK_QUALITY = 19,//网络状态, 网络状态回调
            BAV_CLIENT_EVENT_STATISTICS = 20,//定时回调流量统计
            BAV_CLIENT_EVENT_JOIN_ROOM_OK = 21,
            BAV_CLIENT_EVENT_BAV_CLIENT_MOVE_OUT = 22,
            BAV_CLIENT_EVENT_CLIENT_VOICE_VOLUME = 23,
            BAV_CLIENT_EVENT_LOCAL_VIDEO_STATS = 24,//调试信息
            BAV_CLIENT_EVENT_LOCAL_AUDIO_STATS = 25,//调试信息
            BAV_CLIENT_EVENT_REMOTE_VIDEO_STATS = 26,//调试信息
            BAV_CLIENT_EVENT_REMOTE_AUDIO_STATS = 27,//调试信息
            BAV_CLIENT_EVENT_SPEED_TEST_RESULT = 28,//带宽测试结果回调
            BAV_CLIENT_EVENT_CUSTOM_MSG = 29,//自定义消息回调
            BAV_CLIENT_EVENT_ROTATE = 30,
            BAV_CLIENT_EVENT_AUDIO_ABR = 31,//预留
            BAV_CLIENT_EVENT_VIDEO_FPS = 32,//预留
            BAV_CLIENT_EVENT_TRANSPARENT = 33,//预留
            BAV_CLIENT_EVENT_ADAPTE_STRATEGY = 35,//预留
            BAV_CLIENT_EVENT_CLIENT_AUDIO_SUBSCRIBE = 39,
            BAV_CLIENT_EVENT_CODEC_CONSULT = 40,
            BAV_CLIENT_EVENT_STS_DCLOG = 42;//获取sts后错误码回调

    /**
     * The two command values, 0 and 1, overlap numerically with BAV_CLIENT_EVENT_IDLE and
     * BAV_CLIENT_EVENT_START_INPUT_DATA. A bare int therefore means something only together with
     * the group it was taken from.
     */
    static final class BAV_CMD_TYPE {
        static final int BAV_CMD_ENCODE = 0;
        static final int BAV_CMD_FORCE_I_FRAME = 1;
    }

    static final class VIDEO_TALK_EVENT_CODE {
        /**
         * The talk event codes below are this base plus 1 through 8, for example 1000 + 3 = 1003
         * for DISPLAY. This keeps them well clear of the 0–42 client event range.
         */
        static final int VIDEO_TALK_EVENT_BASE = 1000;

        static final int VIDEO_TALK_EVENT_HEADER_COME = 1001;//请用EZTimeStampHeader

        static final int VIDEO_TALK_EVENT_DATA_COME = 1002;//请用EZDATA

        static final int VIDEO_TALK_EVENT_DISPLAY = 1003;//接收到可以用于渲染的数据进行回调

        static final int VIDEO_TALK_EVENT_STREAMDELAY = 1004;

        static final int VIDEO_TALK_EVENT_STREAM_DELAY_STATISTICS = 1005;

        static final int VIDEO_TALK_EVENT_UNSUBSCRIBE_STATISTICS = 1006;

        static final int VIDEO_TALK_EVENT_USER_LEAVE_STATISTICS = 1007;

        static final int VIDEO_TALK_EVENT_STREAM_TRACK_CHANGED = 1008;
    }


}
