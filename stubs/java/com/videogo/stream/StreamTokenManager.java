// Stand-in for the vendor Open SDK's stream token manager (com.videogo.stream.StreamTokenManager).
// Tokens come from the platform server; each opens one stream and expires at the time the server
// gives. refreshTokenInEZStreamClient hands a new token to the native stream client
// (libezstreamclient), which takes it for its next stream.
package com.videogo.stream;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.BaseInfo;
import com.videogo.openapi.model.ApiResponse;
import com.videogo.openapi.model.BeanResponse;
import com.videogo.util.LogUtil;
import com.videogo.util.RestfulUtils;

public class StreamTokenManager {

    static {
        try {
            System.loadLibrary("ezstreamclient");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private static final StreamTokenManager sInstance = new StreamTokenManager();

    public static StreamTokenManager getInstance() {
        return sInstance;
    }

    /**
     * @return a new token from the platform server
     */
    public String getToken() throws BaseException {
        return fetch().token;
    }

    /**
     * Gets a new token and hands it to the native stream client.
     */
    public void refreshTokenInEZStreamClient() throws BaseException {
        StreamToken token = fetch();
        LogUtil.i("StreamTokenManager", "new stream token, expires at " + token.expireTime);
        nativeSetToken(token.token, token.expireTime);
    }

    private StreamToken fetch() throws BaseException {
        StreamToken token = (StreamToken) RestfulUtils.getInstance().post(new BaseInfo(), "/api/stream/token",
                new BeanResponse(new StreamToken()));
        if (token == null || token.token == null) {
            throw new BaseException("no token in the answer", ApiResponse.ERROR_BAD_RESPONSE);
        }
        return token;
    }

    private static class StreamToken {
        String token;
        /** ms since the epoch */
        long expireTime;
    }

    private static native void nativeSetToken(String token, long expireTime);
}
