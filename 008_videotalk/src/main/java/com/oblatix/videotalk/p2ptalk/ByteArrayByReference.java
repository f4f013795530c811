package com.oblatix.videotalk.p2ptalk;

import com.sun.jna.ptr.ByReference;

/**
 * 由底层填充的字节缓冲区
 */
public class ByteArrayByReference extends ByReference {

    public ByteArrayByReference(int size) {
        super(size);
    }
}
