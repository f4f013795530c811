/*
 * Views native memory at a given address as per-client volume data. It holds two parallel 32-slot
 * arrays of client ids and volumes, then a count and a total, in the order getFieldOrder gives.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientVolumeList extends Structure {

    public int[] m_uClientId = new int[32];

    public byte[] m_sVolume = new byte[32];

    /**
     * Java bytes are signed, so a native count of 200 reads back here as -56.
     */
    public byte m_uClientNum;

    public int m_uTotal;

    public BavClientVolumeList(Pointer pointer) {
        super(pointer);
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("m_uClientId", "m_sVolume", "m_uClientNum", "m_uTotal");
    }

    @Override
    public String toString() {
        return "m_uClientId:" + Arrays.toString(m_uClientId) + " m_sVolume:" + Arrays.toString(m_sVolume) + " m_uClientNum:[" + m_uClientNum + "]" + " m_uTotal:[" + m_uTotal + "]";
    }
}
