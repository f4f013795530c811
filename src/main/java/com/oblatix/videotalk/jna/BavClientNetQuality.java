/*
 * Views a native per-client network quality report as three ints over memory at a given pointer:
 * the client id, then the upstream and downstream quality values.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientNetQuality extends Structure {
    
    public BavClientNetQuality(Pointer p) {
        super(p);
    }

    public int m_uClientId;

    /**
     * 上行质量
     */
    public int m_sUpType;

    /**
     * 下行质量
     */
    public int m_sDownType;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "m_uClientId",
                "m_sUpType",
                "m_sDownType"
        );
    }
}
