// Stand-in for the vendor Open SDK's entry (com.videogo.openapi.EZOpenSDK): the application and app
// key the app gives it, and the device information the platform server holds.
package com.videogo.openapi;

import android.app.Application;

import com.videogo.exception.BaseException;
import com.videogo.openapi.annotation.HttpParam;
import com.videogo.openapi.bean.BaseInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.model.BeanResponse;
import com.videogo.util.RestfulUtils;

public class EZOpenSDK {

    private static final EZOpenSDK sInstance = new EZOpenSDK();

    public Application application;
    public String key;

    public static EZOpenSDK getInstance() {
        return sInstance;
    }

    /**
     * @throws BaseException with the platform server's code, e.g. for a serial it does not know
     */
    public EZDeviceInfo getDeviceInfo(final String deviceSerial) throws BaseException {
        return (EZDeviceInfo) RestfulUtils.getInstance().post(new BaseInfo() {
            @HttpParam(name = "deviceSerial")
            private String mDeviceSerial = deviceSerial;
        }, "/api/device/info", new BeanResponse(new EZDeviceInfo()));
    }
}
