/*
 * Plain mutable holder for one client's statistics record: room, user and client ids, network
 * location fields, start and end times stored as longs, and a detail string.
 */
package com.oblatix.videotalk.videomeeting;

public class BavDetailStatistics {
    public int roomId;
    /**
     * 用户id
     */
    public int userId;
    public String systemName;
    /**
     * 客户端id
     */
    public int clientId;
    /**
     * 主客户端ID
     */
    public int mainClientId;
    public String ip;
    public int clnType;
    public int num;
    public int sendOrRecv;
    /**
     * 运营商
     */
    public String isp;
    /**
     * 省份
     */
    public String province;
    public long startTime;
    public long endTime;
    public String detail;
}
