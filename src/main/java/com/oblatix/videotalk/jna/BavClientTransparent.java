/*
 * Maps native memory at a given address as an int length followed by a content pointer. The fields
 * keep their Java defaults until JNA's read() copies the native values in.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientTransparent extends Structure {

    public int iLength;

    public Pointer m_strContent;

    public BavClientTransparent(Pointer pointer) {
        super(pointer);
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("iLength", "m_strContent");
    }
}
