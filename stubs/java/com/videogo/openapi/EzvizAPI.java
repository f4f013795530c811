// Stand-in for the vendor Open SDK's platform API (com.videogo.openapi.EzvizAPI): plain GETs,
// conference order and query on the platform server, and the voice-talk player factory.
package com.videogo.openapi;

import com.videogo.exception.BaseException;
import com.videogo.openapi.annotation.HttpParam;
import com.videogo.openapi.bean.BaseInfo;
import com.videogo.openapi.bean.EZConfluenceInfo;
import com.videogo.openapi.bean.EZConfluenceOrderInfo;
import com.videogo.openapi.bean.EZQosParams;
import com.videogo.openapi.model.ApiResponse;
import com.videogo.openapi.model.BeanResponse;
import com.videogo.util.RestfulUtils;

public class EzvizAPI {

    private static final EzvizAPI sInstance = new EzvizAPI();

    public static EzvizAPI getInstance() {
        return sInstance;
    }

    public Object get(String path, ApiResponse response) throws BaseException {
        return RestfulUtils.getInstance().get(path, null, response, false);
    }

    /**
     * Orders a conference room for up to limit members (0: no limit) that is entered with password.
     */
    public EZConfluenceOrderInfo orderConfluence(final String userId, final String password, final int limit)
            throws BaseException {
        return (EZConfluenceOrderInfo) RestfulUtils.getInstance().post(new BaseInfo() {
            @HttpParam(name = "userId")
            private String mUserId = userId;
            @HttpParam(name = "password")
            private String mPassword = password;
            @HttpParam(name = "limit")
            private int mLimit = limit;
        }, "/api/v3/conference/order", new BeanResponse(new EZConfluenceOrderInfo()));
    }

    /**
     * Enters customId into an ordered room: its servers and the member's client id, or null
     * without data.
     */
    public EZConfluenceInfo queryOrderedConfluence(final int roomId, final String customId) throws BaseException {
        return (EZConfluenceInfo) RestfulUtils.getInstance().post(new BaseInfo() {
            @HttpParam(name = "roomId")
            private int mRoomId = roomId;
            @HttpParam(name = "customId")
            private String mCustomId = customId;
        }, "/api/v3/conference/query", new BeanResponse(new EZConfluenceInfo()));
    }

    public EZPlayer createPlayer(String deviceSerial, int cameraNo, EZQosParams qosParams) {
        return new EZPlayer(deviceSerial, cameraNo, qosParams);
    }
}
