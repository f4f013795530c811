/*
 * Describes display data: width, height, track id, and a data pointer with a length. The struct is
 * either viewed at a given native address or, through the no-arg constructor, backed by memory
 * that JNA allocates itself.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class VideoTalkDisPlayInfo extends Structure {

    /**
     * Lets the struct be passed where native code expects a pointer to it.
     */
    public static class ByReference extends VideoTalkDisPlayInfo implements Structure.ByReference {

    }

    public int width;

    public int height;

    public int trackId;

    public Pointer pData;

    public int length;

    public VideoTalkDisPlayInfo(Pointer pointer) {
        super(pointer);
    }

    public VideoTalkDisPlayInfo() {
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("width", "height", "trackId", "pData", "length");
    }

}
