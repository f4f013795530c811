// Stand-in for the vendor Open SDK's camera (channel) information bean (com.videogo.openapi.bean),
// as the platform server answers it.
package com.videogo.openapi.bean;

public class EZCameraInfo {
    public int cameraNo;
}
