/*
 * Views a native command record whose encode parameters and custom message are nested structures
 * stored inline, not as pointers. Each one's full size therefore sits between the surrounding
 * ints, and changing a nested type shifts every later offset.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientSBavCmd extends Structure {
    public BavClientSBavCmd(Pointer p) {
        super(p);
    }

    public int m_iVersion;
    public int m_enInfoType;
    public BavClientSBavEcodeParam m_struEncode;
    public int m_eStreamType;
    public BavClientSBavCustomMsg m_stCustomMsg;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "m_iVersion",
                "m_enInfoType",
                "m_struEncode",
                "m_eStreamType",
                "m_stCustomMsg"
        );
    }
}
