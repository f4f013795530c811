/*
 * Plain mutable holder of capture and encoder settings: every field is public with no validation,
 * and the camera and encoder sizes start out equal.
 */
package com.oblatix.sdk.videotalk.sdk;

/**
 * 摄像头采集与编码参数，默认 480x640、15fps、400×1024 bps 码率、4秒关键帧间隔
 */
public class VideoCallParams {
    public int fps = 15;
    public int cameraWidth = 480;
    public int cameraHeight = 640;
    public int encoderWidth = 480;
    public int encoderHeight = 640;
    public int bps = 400 * 1024;
    public int maxBps = 400 * 1024;
    public int IFI = 4;
    public String mime = "video/avc";
}
