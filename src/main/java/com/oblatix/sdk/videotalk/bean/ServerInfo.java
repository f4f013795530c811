/*
 * Server domain and port; EZBaseCall rejects an empty domain or non-positive port.
 */
package com.oblatix.sdk.videotalk.bean;

/**
 * 设备对应的对讲服务地址
 */
public class ServerInfo {
    public String domain;
    public int port;
}
