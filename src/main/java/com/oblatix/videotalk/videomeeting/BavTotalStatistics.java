package com.oblatix.videotalk.videomeeting;

/**
 * Plain holder for whole-session statistics; userId and recvBytes are strings here.
 */
public class BavTotalStatistics {
    public int clnType; ///< 客户端类型
    public String sdkVersion; ///< SDK版本号
    public String userId; ///< 用户ID
    public int roomId; ///< 房间号
    public int clientId; ///< 客户端ID
    public String systemName; ///< 系统名称
    public int sendAudioBytes; ///< 音频上行字节数
    public String recvBytes; ///< 下行字节数
    public int sendBigVideoBytes; ///< 视频上行字节数
    public long startTime; ///<开始时间
    public long endTime; ///<结束时间
}
