/*
 * Views the native statistics for video received from one remote client as twelve ints read from
 * memory at the given pointer. toJson turns them into text.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientSBavRemoteVideoStats extends Structure {
    public BavClientSBavRemoteVideoStats(Pointer p) {
        super(p);
    }

    //当前客户端ID
    public int clientId;
    //当前接收码率
    public int receivedBitrate;
    //当前接收帧率
    public int receivedFrameRate;
    //当前丢包率
    public int packetLossRate;
    //未补偿丢包数
    public int uncompensateLoss;
    //总卡顿时长
    public int totalFrozenTime;
    //当前网络延时
    public int delayMs;
    //当前视频卡顿率
    public int frozenRate;
    //当前流类型
    public int streamType;
    //当前接受上行包数
    public int packetCount;
    //接收抖动
    public int recvJitter;
    //当前延时
    public int rtt;

    /**
     * Twelve contiguous ints make a 48-byte block. The order in this list, such as delayMs before
     * frozenRate, decides each offset; for example, delayMs sits at 24 and rtt at 44.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "clientId",
                "receivedBitrate",
                "receivedFrameRate",
                "packetLossRate",
                "uncompensateLoss",
                "totalFrozenTime",
                "delayMs",
                "frozenRate",
                "streamType",
                "packetCount",
                "recvJitter",
                "rtt"
        );
    }

    /**
     * The first three values, clientId, receivedBitrate and receivedFrameRate, are written bare.
     * The other nine are quoted strings, and the keys follow the field order.
     */
    public String toJson() {
        return "{\n" +
                "\"clientId\": " + clientId + ",\n" +
                "\"receivedBitrate\": " + receivedBitrate + ",\n" +
                "\"receivedFrameRate\": " + receivedFrameRate + ",\n" +
                "\"packetLossRate\": \"" + packetLossRate + "\",\n" +
                "\"uncompensateLoss\": \"" + uncompensateLoss + "\",\n" +
                "\"totalFrozenTime\": \"" + totalFrozenTime + "\",\n" +
                "\"delayMs\": \"" + delayMs + "\",\n" +
                "\"frozenRate\": \"" + frozenRate + "\",\n" +
                "\"streamType\": \"" + streamType + "\",\n" +
                "\"packetCount\": \"" + packetCount + "\",\n" +
                "\"recvJitter\": \"" + recvJitter + "\",\n" +
                "\"rtt\": \"" + rtt + "\"\n" +
                "}";
    }
}
