/*
 * Views native memory holding a codec pair as two ints, the video type and then the audio type.
 * JNA copies the values in only when read() is called on the structure.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientCodecConsult extends Structure {
    public BavClientCodecConsult(Pointer p) {
        super(p);
    }

    public int videoType;
    public int audioType;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "videoType",
                "audioType"
        );
    }
}
