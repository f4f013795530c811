/*
 * Builds the stream control's playback init parameters by copying fields from the device and
 * camera information that the base helper keeps.
 */
package com.oblatix.sdk.streamctrl.impl;

import com.ez.stream.InitParam;
import com.videogo.exception.BaseException;
import com.videogo.stream.EZStreamParamHelp;

/**
 * 回放参数类，根据设备信息和通道信息生成拉流控件的初始化参数
 */
public class StreamParamHelperForPlayback extends EZStreamParamHelp {

    public StreamParamHelperForPlayback(String deviceSerial, int cameraNo) {
        super(deviceSerial, cameraNo);
    }

    /**
     * 生成回放的初始化参数。Information that init could not get is asked for again here, so a
     * failure throws the platform's code.
     */
    public InitParam createInitParam() throws BaseException {
        if (mDeviceInfo == null) {
            readyParamInfo();
        }
        if (mCameraInfo == null) {
            updateCameraInfoEx();
        }
        // Only the device serial, the stream server address and port, and the channel number are
        // set here; every other InitParam field keeps the value the constructor gives it.
        InitParam initParam = new InitParam();
        initParam.szDevSerial = mDeviceInfo.deviceSerial;
        initParam.szStreamServerIP = mDeviceInfo.streamServerIp;
        initParam.iStreamServerPort = mDeviceInfo.streamServerPort;
        initParam.iChannelNumber = mCameraInfo.cameraNo;
        return initParam;
    }
}
