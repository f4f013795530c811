/*
 * Integer codes for the kinds of stream data exchanged with the talk client; EZScreenRecorder tags
 * its MediaProcessor with SHARE_VIDEO. Interface fields are implicitly public static final, so the
 * explicit modifiers change nothing.
 */
package com.oblatix.videotalk;

/**
 * 数据类型群联协议定义
 */
public interface EZStreamDataType {
    /** 空闲 */
    public static final int BAV_CLIENT_STREAM_IDLE         =  0;
    /** 视频 */
    public static final int BAV_CLIENT_STREAM_VIDEO        =  1;
    /** 音频 */
    public static final int BAV_CLIENT_STREAM_AUDIO        =  2;
    /** 复用流混合数据(标准pes包) */
    public static final int BAV_CLIENT_STREAM_MULITIPLEX   =  3;
    /** 信令私有协议 */
    public static final int BAV_CLIENT_STREAM_PRIVATE      =  4;

    /** RTP 视频  */
    public static final int BAV_CLIENT_STREAM_RTP_VIDEO    =  5;
    /** RTP 音频  */
    public static final int BAV_CLIENT_STREAM_RTP_AUDIO    =  6;

    /** 屏幕共享码流 */
    public static final int BAV_CLIENT_STREAM_SHARE_VIDEO     = 7;    /**< 屏幕共享视频数据 */
    /**
     * Share codes 7 to 10 follow the camera codes' pattern: plain video and audio first, then
     * their RTP forms.
     */
    public static final int BAV_CLIENT_STREAM_SHARE_AUDIO     = 8;    /**< 屏幕共享音频数据 */
    public static final int BAV_CLIENT_STREAM_RTP_SHARE_VIDEO = 9;    /**< RTP屏幕共享视频 */
    public static final int BAV_CLIENT_STREAM_RTP_SHARE_AUDIO = 10;   /**< RTP屏幕共享音频 */
    public static final int BAV_CLIENT_STREAM_SMALL_VIDEO     = 11;   /**< 小码流视频 */
}
