/*
 * Turns SDK log printing on or off in both the Java LogUtil and the native talk library through
 * JNAApi.
 */
package com.oblatix.videotalk;

import com.oblatix.mediarecoder.utils.LogUtil;

/**
 * 全局对象，设置一些sdk全局的属性
 */
public class EZGlobalSDK {

    /**
     * 设置sdk日志是否打印
     * @param enable true打印；false不打印
     */
    public static void setLogPrintEnable(boolean enable){
        LogUtil.setLogPrintEnable(enable);
        JNAApi.sJNAApi.ez_talk_setLogPrintEnable(enable);
    }
}
