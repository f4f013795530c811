// Stand-in for the vendor Open SDK's RTC session log parameters
// (com.videogo.ezdclog.params.EZLogRtcStatisticsParams): a new session id per object.
package com.videogo.ezdclog.params;

import java.util.UUID;

public class EZLogRtcStatisticsParams {
    public String sid = UUID.randomUUID().toString();
}
