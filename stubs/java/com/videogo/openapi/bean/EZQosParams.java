// Stand-in for the vendor Open SDK's talk-server parameters of a voice-talk player
// (com.videogo.openapi.bean.EZQosParams).
package com.videogo.openapi.bean;

public class EZQosParams {
    public String szQosTaklIP;
    public int iQosTakPort;
    public int iQosTalkVersion;
    public int qosRepTimeout;
}
