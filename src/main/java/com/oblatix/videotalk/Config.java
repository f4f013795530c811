package com.oblatix.videotalk;

/**
 * 对讲SDK配置参数
 */
public class Config {

    /**
     * SDK名称
     */
    public static final String SDK_NAME = "videoTalk";
    /**
     * SDK版本号
     */
    public static final String SDK_VERSION = "7.7.0";
    /**
     * SDK版本日期
     */
    private static final String SDK_DATA = "20260108";
}
