package com.oblatix.videotalk.utils;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * Decodes a C char array as UTF-8 up to its first NUL byte, or the whole array when it has
     * none.
     */
    public static String bytes2String(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}
