/*
 * Views a native rotation notice over memory at the given pointer as two ints: the client id
 * first, then the rotation angle.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientRotation extends Structure {
    public BavClientRotation(Pointer p) {
        super(p);
    }

    //用户Id
    public int uClientId;
    //翻转角度
    public int uRotation;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "uClientId",
                "uRotation"
        );
    }
}
