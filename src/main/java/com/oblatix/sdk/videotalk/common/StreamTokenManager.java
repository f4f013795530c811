/*
 * Singleton that forwards token requests to the same-named class in com.videogo.stream; its
 * exceptions pass through to the caller.
 */
package com.oblatix.sdk.videotalk.common;

/**
 * 取流token，由开放平台SDK获取
 */
public class StreamTokenManager {

    private static final StreamTokenManager mInstance = new StreamTokenManager();

    public static StreamTokenManager getInstance() {
        return mInstance;
    }

    private StreamTokenManager() {
    }

    public String getToken() throws Exception {
        return com.videogo.stream.StreamTokenManager.getInstance().getToken();
    }
}
