package com.oblatix.videotalk.p2ptalk;

import com.sun.jna.ptr.ByReference;

/**
 * 由底层填充的字节缓冲区
 */
public class ByteArrayByReference extends ByReference {

    /**
     * JNA creates a default instance of every ByReference type it passes
     */
    public ByteArrayByReference() {
        this(1);
    }

    public ByteArrayByReference(int size) {
        super(size);
    }
}
