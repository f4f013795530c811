/*
 * Views the native statistics for locally sent audio as six ints over memory at a pointer, and
 * renders them as JSON-like text through toJson.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientSBavLocalAudioStats extends Structure {
    public BavClientSBavLocalAudioStats(Pointer p) {
        super(p);
    }

    //当前码率
    public int sentBitrate;
    //当前丢包率
    public int packetLossRate;
    //编码前音频包数
    public int packetCount;
    //编码后码率
    public int encBitrate;
    //当前音频等级
    public int level;
    //当前网络延时ms
    public int rtt;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "sentBitrate",
                "packetLossRate",
                "packetCount",
                "encBitrate",
                "level",
                "rtt"
        );
    }

    /**
     * Only sentBitrate is written as a bare number. The other five values are wrapped in quotes,
     * so a JSON parser sees them as strings; for example, an rtt of 40 appears as "40".
     */
    public String toJson() {
        return "{\n" +
                "\"sentBitrate\": " + sentBitrate + ",\n" +
                "\"packetLossRate\": \"" + packetLossRate + "\",\n" +
                "\"packetCount\": \"" + packetCount + "\",\n" +
                "\"encBitrate\": \"" + encBitrate + "\",\n" +
                "\"level\": \"" + level + "\",\n" +
                "\"rtt\": \"" + rtt + "\"\n" +
                "}";
    }
}
