/*
 * Views a native speed-test result over memory at the given pointer: a success flag followed by
 * seven ints for quality, loss, delay, bandwidth and connection state.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 实时网络测速结果
 */
public class BavClientSpeedTestResult extends Structure {
    public BavClientSpeedTestResult(Pointer p) {
        super(p);
    }

    //是否成功
    public boolean success;

    //通话质量, 1，2，3,4,5
    public int quality;

    //上行丢包率
    public int upLostRate;

    //下行丢包率
    public int downLostRate;

    //往返时延
    public int rtt;

    //server返回的可用上行带宽
    public int availableUpBandwidth;

    //server返回的可用下行带宽
    public int availableDownBandwidth;

    //与实时网络服务器连接状态
    public int stsConnect;

    /**
     * By default JNA maps the Java boolean success to a 4-byte native int, so quality starts at
     * offset 4 and the block is 32 bytes.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "success",
                "quality",
                "upLostRate",
                "downLostRate",
                "rtt",
                "availableUpBandwidth",
                "availableDownBandwidth",
                "stsConnect"
        );
    }

    /**
     * success is written as a bare true or false, and all seven int values are quoted.
     */
    public String toJson() {
        return "{\n" +
                "\"success\": " + success + ",\n" +
                "\"quality\": \"" + quality + "\",\n" +
                "\"upLostRate\": \"" + upLostRate + "\",\n" +
                "\"downLostRate\": \"" + downLostRate + "\",\n" +
                "\"rtt\": \"" + rtt + "\",\n" +
                "\"availableUpBandwidth\": \"" + availableUpBandwidth + "\",\n" +
                "\"availableDownBandwidth\": \"" + availableDownBandwidth + "\",\n" +
                "\"stsConnect\": \"" + stsConnect + "\"\n" +
                "}";
    }
}
