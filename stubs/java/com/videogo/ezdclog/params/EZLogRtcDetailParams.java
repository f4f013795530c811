// Stand-in for the vendor Open SDK's RTC per-user log parameters
// (com.videogo.ezdclog.params.EZLogRtcDetailParams).
package com.videogo.ezdclog.params;

public class EZLogRtcDetailParams {
    public String sid;
    public String detailUserId;
    public int idleCPUUsage;
    public int userCPUUsage;
    /** MB */
    public int idleMemUsage;
    /** MB */
    public int userMemUsage;
}
