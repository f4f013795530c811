/*
 * A plain holder that pairs a client id with a frame width and height.
 */
package com.oblatix.videotalk.bean;

/**
 * 远端画面首帧的尺寸
 */
public class RemoteViewData {
    public int clientId;
    public int width;
    public int height;
}
