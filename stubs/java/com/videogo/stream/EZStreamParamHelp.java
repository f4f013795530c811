// Stand-in for the vendor Open SDK's stream parameter helper (com.videogo.stream.EZStreamParamHelp):
// gets the device's and the camera's information from the platform server for a subclass to build
// the stream client's parameters from.
package com.videogo.stream;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.annotation.HttpParam;
import com.videogo.openapi.bean.BaseInfo;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.model.BeanResponse;
import com.videogo.util.RestfulUtils;

public class EZStreamParamHelp {

    protected final String mDeviceSerial;
    protected final int mCameraNo;
    /** set by readyParamInfo */
    protected EZDeviceInfo mDeviceInfo;
    /** set by updateCameraInfoEx */
    protected EZCameraInfo mCameraInfo;

    public EZStreamParamHelp(String deviceSerial, int cameraNo) {
        mDeviceSerial = deviceSerial;
        mCameraNo = cameraNo;
    }

    /**
     * Gets the device's information.
     */
    public void readyParamInfo() throws BaseException {
        mDeviceInfo = EZOpenSDK.getInstance().getDeviceInfo(mDeviceSerial);
    }

    /**
     * Gets the information of the device's camera cameraNo.
     */
    public void updateCameraInfoEx() throws BaseException {
        mCameraInfo = (EZCameraInfo) RestfulUtils.getInstance().post(new BaseInfo() {
            @HttpParam(name = "deviceSerial")
            private String deviceSerial = mDeviceSerial;
            @HttpParam(name = "cameraNo")
            private int cameraNo = mCameraNo;
        }, "/api/device/camera/info", new BeanResponse(new EZCameraInfo()));
    }
}
