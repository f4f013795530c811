package com.oblatix.sdk.streamctrl.impl;

import com.videogo.stream.EZStreamParamHelp;

/**
 * 根据业务类型创建参数类
 */
public class StreamParamHelperFactory {

    /**
     * Playback gets its own helper; other types get the plain helper, which only gets the device
     * and camera information.
     */
    public static EZStreamParamHelp createBy(BusinessTypeEnum businessType, String deviceSerial, int cameraNo) {
        if (businessType == BusinessTypeEnum.PLAYBACK) {
            return new StreamParamHelperForPlayback(deviceSerial, cameraNo);
        }
        return new EZStreamParamHelp(deviceSerial, cameraNo);
    }
}
