/*
 * Maps a native audio bitrate-adjustment reply onto memory at a given pointer. It holds two ints
 * in getFieldOrder's sequence: the bitrate percentage first, then the current packet loss.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 音频ABR调节
 */
public class BavClientAudioAbr extends Structure {
    public BavClientAudioAbr(Pointer p) {
        super(p);
    }
    //码率调节回复(码率为当前音频编码码率三分之一*uBitratePercent)
    public int uBitratePercent;
    //当前丢包率
    public int uPacketlost;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("uBitratePercent",
                "uPacketlost");
    }
}
