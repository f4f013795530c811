// Stand-in for the vendor Open SDK's device information bean (com.videogo.openapi.bean), as the
// platform server answers it.
package com.videogo.openapi.bean;

public class EZDeviceInfo {
    public String deviceSerial;
    /** 1 when the device encrypts its video */
    public int isEncrypt;
    public String streamServerIp;
    public int streamServerPort;
}
