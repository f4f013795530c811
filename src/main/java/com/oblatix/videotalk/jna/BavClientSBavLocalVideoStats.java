/*
 * Views the native statistics for locally sent video as eight ints read from memory at a pointer,
 * and renders them as text through toJson.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientSBavLocalVideoStats extends Structure {
    public BavClientSBavLocalVideoStats(Pointer p) {
        super(p);
    }

    //当前码率
    public int sentBitrate;
    //当前帧率
    public int sentFrameRate;
    //当前丢包率
    public int packetLossRate;
    //补偿丢包率
    public int compensateLossRate;
    //流类型
    public int streamType;
    //当前上行包数
    public int packetCount;
    //编码后码率
    public int encBitrate;
    //当前网络延时rtt
    public int rtt;

    /**
     * The eight ints are contiguous with no padding, so each sits at four times its index in this
     * list. For example, rtt is at offset 28 and the block is 32 bytes.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "sentBitrate",
                "sentFrameRate",
                "packetLossRate",
                "compensateLossRate",
                "streamType",
                "packetCount",
                "encBitrate",
                "rtt"
        );
    }

    /**
     * sentBitrate and sentFrameRate are written as bare numbers. The remaining six are quoted, so
     * a reader that parses this as JSON receives them as strings.
     */
    public String toJson() {
        return "{\n" +
                "\"sentBitrate\": " + sentBitrate + ",\n" +
                "\"sentFrameRate\": " + sentFrameRate + ",\n" +
                "\"packetLossRate\": \"" + packetLossRate + "\",\n" +
                "\"compensateLossRate\": \"" + compensateLossRate + "\",\n" +
                "\"streamType\": \"" + streamType + "\",\n" +
                "\"packetCount\": \"" + packetCount + "\",\n" +
                "\"encBitrate\": \"" + encBitrate + "\",\n" +
                "\"rtt\": \"" + rtt + "\"\n" +
                "}";
    }
}
