/*
 * JNA mapping of a client id followed by a one-byte volume. The Pointer constructor lays the
 * struct over native memory the caller already holds.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 客户端音量
 */
public class BavClientVolume extends Structure {

    public int m_uClientId;

    public byte m_sVolume;

    public BavClientVolume() {
    }

    public BavClientVolume(Pointer pointer) {
        super(pointer);
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("m_uClientId", "m_sVolume");
    }
}
