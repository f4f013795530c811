/*
 * Wraps HttpApi lookups of a device's server info and of room info, and turns a missing or
 * incomplete reply into a thrown Exception, so callers get only results that pass these checks. A
 * single eagerly created instance is shared through getInstance, and the class keeps no other
 * state.
 */
package com.oblatix.sdk.videotalk.common;

import android.text.TextUtils;

import com.oblatix.sdk.videotalk.bean.ServerInfo;
import com.oblatix.sdk.videotalk.util.HttpApi;
import com.oblatix.sdk.videotalk.util.resp.RoomInfoResp;
import com.videogo.util.JsonTools;

public class ServerInfoManager {

    private static ServerInfoManager mInstance= new ServerInfoManager();

    private ServerInfoManager() {
    }

    public static ServerInfoManager getInstance() {
        return mInstance;
    }

    /**
     * Throws when HttpApi returns null, so a normal return is never null.
     */
    public ServerInfo getServerInfo(String deviceSerial) throws Exception {
        ServerInfo serverInfo = HttpApi.getServerInfo(deviceSerial);
        if (serverInfo == null) {
            throw new Exception("failed to get server info!");
        }
        return serverInfo;
    }


    public RoomInfoResp genRoomInfoByPassword(String password, String customId) throws Exception{
        String res = HttpApi.genRoomInfoByPassword(password, customId);
        // The raw reply is parsed into RoomInfoResp. The check below throws unless conferenceInfos
        // exists with a positive roomId and a non-empty vtmAddress; for example, roomId 0 or an
        // empty address both throw.
        final RoomInfoResp roomInfoResp = JsonTools.<RoomInfoResp>fromJson(res, RoomInfoResp.class);
        if (roomInfoResp.conferenceInfos == null || roomInfoResp.conferenceInfos.roomId <= 0
                || TextUtils.isEmpty(roomInfoResp.conferenceInfos.vtmAddress)) {
            throw  new Exception("failed to create room info!");
        }
        return roomInfoResp;
    }

    public RoomInfoResp getRoomInfoByRoomId(Integer roomId, String customId) throws Exception {
        // Applies the same validity rule as genRoomInfoByPassword, but here HttpApi returns an
        // already parsed response.
        final RoomInfoResp roomInfoResp = HttpApi.getRoomInfoByRoomId(roomId, customId);
        if (roomInfoResp.conferenceInfos == null || roomInfoResp.conferenceInfos.roomId <= 0
                || TextUtils.isEmpty(roomInfoResp.conferenceInfos.vtmAddress)) {
            throw  new Exception("failed to get room info!");
        }
        return roomInfoResp;
    }
}
