/*
 * An eagerly created singleton that asks HttpApi for server and room details and turns incomplete
 * answers into exceptions. A room answer counts only if it has conferenceInfos with a positive
 * roomId and a non-empty vtmAddress; otherwise the caller gets a plain Exception.
 */
package com.oblatix.sdk.videotalk.common;

import android.text.TextUtils;

import com.oblatix.sdk.videotalk.bean.ServerInfo;
import com.oblatix.sdk.videotalk.util.HttpApi;
import com.oblatix.sdk.videotalk.util.resp.RoomInfoResp;
import com.videogo.util.JsonTools;

/**
 * server info manager
 */
public class ServerInfoManager {

    private static ServerInfoManager mInstance = new ServerInfoManager();

    public static ServerInfoManager getInstance() {
        return mInstance;
    }

    /**
     * 私有构造函数
     */
    private ServerInfoManager() {

    }

    /**
     * Null from HttpApi becomes an exception, so a returned ServerInfo is never null.
     */
    public ServerInfo getServerInfo(final String deviceSerial) throws Exception {
        ServerInfo info = HttpApi.getServerInfo(deviceSerial);
        if (info == null) {
            throw new Exception("failed to get server info!");
        }
        return info;
    }

    public RoomInfoResp genRoomInfoByPassword(final String password, final String customId, final String limit) throws Exception {
        // Unlike getRoomInfoByRoomId, this answer arrives as a JSON string and is parsed into
        // RoomInfoResp here before the checks.
        String result = HttpApi.genRoomInfoByPassword(password, customId, limit);
        RoomInfoResp roomInfo = JsonTools.fromJson(result, RoomInfoResp.class);
        if (roomInfo.conferenceInfos == null
                || roomInfo.conferenceInfos.roomId <= 0
                || TextUtils.isEmpty(roomInfo.conferenceInfos.vtmAddress)) {
            throw new Exception("failed to create room info!");
        }
        return roomInfo;
    }

    public RoomInfoResp getRoomInfoByRoomId(final Integer roomId, final String userId, final String password) throws Exception {
        RoomInfoResp result = HttpApi.getRoomInfoByRoomId(roomId, userId, password);
        if (result.conferenceInfos == null
                || result.conferenceInfos.roomId <= 0
                || TextUtils.isEmpty(result.conferenceInfos.vtmAddress)) {
            throw new Exception("failed to get room info!");
        }
        return result;
    }

}
