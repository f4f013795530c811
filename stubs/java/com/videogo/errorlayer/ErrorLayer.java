// Stand-in for the vendor Open SDK's error mapping (com.videogo.errorlayer.ErrorLayer): maps a raw
// code of a known layer to the SDK error code.
package com.videogo.errorlayer;

import java.util.HashMap;
import java.util.Map;

public class ErrorLayer {

    /** the platform server: its codes are already SDK codes */
    public static final int LAYER_PLATFORM = 2;
    /** the native stream client: its small codes are moved into their own range */
    public static final int LAYER_STREAM_CLIENT = 31;

    private static final Map<Integer, Integer> BASES = new HashMap<>();

    static {
        BASES.put(LAYER_PLATFORM, 0);
        BASES.put(LAYER_STREAM_CLIENT, 310000);
    }

    /**
     * @return the mapping, or null for a layer this table does not know
     */
    public static ErrorInfo getErrorLayer(int layer, int code) {
        Integer base = BASES.get(layer);
        if (base == null) {
            return null;
        }
        ErrorInfo info = new ErrorInfo();
        info.errorCode = base + code;
        return info;
    }
}
