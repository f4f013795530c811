/*
 * Views the native statistics for audio received from one remote client, identified by clientId,
 * as thirteen ints over memory at a pointer. toJson renders them as text.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientSBavRemoteAudioStats extends Structure {
    public BavClientSBavRemoteAudioStats(Pointer p) {
        super(p);
    }

    //当前客户端ID
    public int clientId;
    //当前接收码率
    public int receivedBitrate;
    //当前丢包率
    public int packetLossRate;
    //未补偿丢包数
    public int uncompensateLoss;
    //总时长
    public int totalFrozenTime;
    //音频卡顿率
    public int frozenRate;
    //当前接受上行包数
    public int packetCount;
    //补包数
    public int plcPacketCount;
    //总音频包数
    public int totalTime;
    //延时
    public int delayMs;
    //接收抖动
    public int recvJitter;
    //当前音频等级
    public int level;
    //当前网络延时
    public int rtt;

    /**
     * Thirteen consecutive ints give a 52-byte block, with clientId at offset 0 and rtt at 48.
     * Inserting or reordering an entry here shifts every later offset, so the list must track the
     * native struct exactly.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "clientId",
                "receivedBitrate",
                "packetLossRate",
                "uncompensateLoss",
                "totalFrozenTime",
                "frozenRate",
                "packetCount",
                "plcPacketCount",
                "totalTime",
                "delayMs",
                "recvJitter",
                "level",
                "rtt"
        );
    }

    /**
     * clientId and receivedBitrate are written as bare numbers, while the other eleven are quoted;
     * for example, a level of 3 comes out as "level": "3". Consumers must convert those values
     * back to integers.
     */
    public String toJson() {
        return "{\n" +
                "\"clientId\": " + clientId + ",\n" +
                "\"receivedBitrate\": " + receivedBitrate + ",\n" +
                "\"packetLossRate\": \"" + packetLossRate + "\",\n" +
                "\"uncompensateLoss\": \"" + uncompensateLoss + "\",\n" +
                "\"totalFrozenTime\": \"" + totalFrozenTime + "\",\n" +
                "\"frozenRate\": \"" + frozenRate + "\",\n" +
                "\"packetCount\": \"" + packetCount + "\",\n" +
                "\"plcPacketCount\": \"" + plcPacketCount + "\",\n" +
                "\"totalTime\": \"" + totalTime + "\",\n" +
                "\"delayMs\": \"" + delayMs + "\",\n" +
                "\"recvJitter\": \"" + recvJitter + "\",\n" +
                "\"level\": \"" + level + "\",\n" +
                "\"rtt\": \"" + rtt + "\"\n" +
                "}";
    }
}
