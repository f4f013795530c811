/*
 * Numeric event codes for the talk client. The top-level constants number the core client events 0
 * to 22. VIDEO_TALK_EVENT_CODE holds display and stream codes from 1001 up, and BAV_CMD_TYPE
 * numbers the commands that can be sent. Every constant is package-private, so only classes in
 * com.oblatix.videotalk can refer to them.
 */
package com.oblatix.videotalk;

/**
 * Core Event定义
 * <p/>
 */
public class EZEventCodeConstants {

    /** 空闲，无事件 */
    static final int BAV_CLIENT_EVENT_IDLE                 = 0;
    /** 建立成功，可以输入数据 */
    static final int BAV_CLIENT_EVENT_START_INPUT_DATA     = 1;
    /** 命令回复 BAV_EVENT_COMMAND_ACK_DATA*/
    static final int BAV_CLIENT_EVENT_CMD                  = 2;
    /** 创建房间成功 BAV_EVENT_ROOM_INFO*/
    static final int BAV_CLIENT_EVENT_CREATE_ROOM_OK       = 3;
    /** 有一个用户加入房间 BAV_EVENT_CLIENT_JOIN_DATA*/
    static final int BAV_CLIENT_EVENT_CLIENT_JOIN_ROOM     = 4;
    /** 用户离开 BAV_EVENT_CLIENT_QUIT_DATA*/
    static final int BAV_CLIENT_EVENT_CLIENT_QUIT_ROOM     = 5;
    /** 数据传输通知 BAV_EVENT_CLIENT_TRANSFER_DATA */
    static final int BAV_CLIENT_EVENT_CLIENT_TRANSFER      = 6;
    /** 音频状态 BAV_EVENT_AUDIO_STAT*/
    static final int BAV_CLIENT_EVENT_BAV_AUDIO_STAT       = 7;
    /** 视频状态 BAV_EVENT_VIDEO_STAT*/
    static final int BAV_CLIENT_EVENT_BAV_VEDIO_STAT       = 8;
    /** 客户端信息(CallBack) BAV_EVENT_CLIENT_INFO*/
    static final int BAV_CLIENT_EVENT_BAV_CLIENT_INFO      = 9;
    /** 客户端状态变更 BAV_EVENT_CLIENT_STAT*/
    static final int BAV_CLIENT_EVENT_BAV_CLIENT_STAT      = 10;
    /** 音频是否发送 BAV_EVENT_AUDIO_AVAILABLE_INFO */
    static final int BAV_CLIENT_EVENT_CLIENT_AUDIO_AVAILABLE  = 11;
    /** 视频是否发送 BAV_EVENT_VIDEO_AVAILABLE_INFO */
    static final int BAV_CLIENT_EVENT_CLIENT_VIDEO_AVAILABLE  = 12;
    /** 共享状态变更 BAV_EVENT_SHARE_SCREEN_AVAILABLE_INFO */
    static final int BAV_CLIENT_EVENT_CLIENT_SCREEN_SHARE_AVAILABLE = 13;
    /** 静音状态改变通知 */
    static final int BAV_CLIENT_EVENT_ROOM_MUTE_STATE_CHANGED = 14;
    /** 录制状态改变通知 */
    static final int BAV_CLIENT_EVENT_ROOM_REC_STATE_CHANGED = 15;
    /** 共享状态改变通知 */
    static final int BAV_CLIENT_EVENT_ROOM_SCREEN_SHARE_STATE_CHANGED = 16;
    /** 共享信息 */
    static final int BAV_CLIENT_EVENT_SCREEN_SHARE_INFO = 17;
    /** 开麦信息 */
    static final int BAV_CLIENT_EVENT_OPEN_MIC_INFO = 18;
    /** 网络 */
    static final int BAV_CLIENT_EVENT_NETWORK_QUALITY  = 19;
    /** 流量统计 */
    static final int BAV_CLIENT_EVENT_STATISTICS  = 20;
    /** 加入房间成功(房间的房主为设备) */
    static final int BAV_CLIENT_EVENT_JOIN_ROOM_OK        = 21;
    /** 从房间被踢出 */
    static final int BAV_CLIENT_EVENT_BAV_CLIENT_MOVE_OUT  = 22;

    /**
     * Nested constant holder whose codes start above 1000, so they never overlap the core event
     * values 0 to 22 declared above; it is static final and only holds constants.
     */
    static final class VIDEO_TALK_EVENT_CODE{
        /**
         * Each code below is defined relative to this base, so changing it shifts all five codes
         * at once.
         */
        static final int VIDEO_TALK_EVENT_BASE = 1000;
        /**
         * Each code is the base plus a step: header 1001, data 1002, display 1003, stream delay
         * 1004 and delay statistics 1005.
         */
        static final int VIDEO_TALK_EVENT_HEADER_COME = VIDEO_TALK_EVENT_BASE + 1;
        static final int VIDEO_TALK_EVENT_DATA_COME = VIDEO_TALK_EVENT_BASE + 2;
        static final int VIDEO_TALK_EVENT_DISPLAY = VIDEO_TALK_EVENT_BASE + 3;
        static final int VIDEO_TALK_EVENT_STREAMDELAY = VIDEO_TALK_EVENT_BASE + 4;
        static final int VIDEO_TALK_EVENT_STREAM_DELAY_STATISTICS = VIDEO_TALK_EVENT_BASE + 5;
    }

    /** 对讲命令类型 */
    static final class BAV_CMD_TYPE{
        /** 编码 */
        static final int BAV_CMD_ENCODE = 0;
        /** 强制发I帧 */
        static final int BAV_CMD_FORCE_I_FRAME = 1;
    }
}
