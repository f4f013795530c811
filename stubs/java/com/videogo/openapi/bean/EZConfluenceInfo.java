// Stand-in for the vendor Open SDK's bean of a conference to enter (com.videogo.openapi.bean).
package com.videogo.openapi.bean;

public class EZConfluenceInfo {
    public int roomId;
    public String vtmIp;
    public int vtmPort;
    public String controlServerIp;
    public int controlServerPort;
    public int clientId;
}
