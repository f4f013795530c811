/*
 * Wraps the HttpApi lookups for the talk server and room details behind an eagerly created
 * singleton. A null or incomplete reply becomes a checked Exception, so callers get either a
 * usable result or a failure.
 */
package com.oblatix.sdk.videotalk.common;

import android.text.TextUtils;

import com.oblatix.sdk.videotalk.bean.ServerInfo;
import com.oblatix.sdk.videotalk.util.HttpApi;
import com.oblatix.sdk.videotalk.util.resp.RoomInfoResp;

public class ServerInfoManager {
    private static ServerInfoManager mInstance = new ServerInfoManager();

    public static ServerInfoManager getInstance()
    {
        return mInstance;
    }
    private ServerInfoManager() { }

    /**
     * The only check here is for a null reply; the fields of a non-null ServerInfo are returned as
     * they arrive.
     */
    public ServerInfo getServerInfo(String deviceSerial) throws Exception {
        ServerInfo serverInfo = HttpApi.getServerInfo(deviceSerial);
        if (serverInfo == null) {
            throw new Exception("failed to get server info!");
        }
        return serverInfo;
    }

    /**
     * A result is accepted only when it is non-null, has a positive roomId and a non-empty
     * vtmAddress. For example, roomId 0 or an empty vtmAddress ends in the exception.
     */
    public RoomInfoResp.RoomConferenceInfos genRoomInfoByPassword(String password) throws Exception {
        RoomInfoResp.RoomConferenceInfos roomConferenceInfos = HttpApi.genRoomInfoByPassword(password);
        if (roomConferenceInfos != null && roomConferenceInfos.roomId > 0
            && !TextUtils.isEmpty(roomConferenceInfos.vtmAddress)) {
            return roomConferenceInfos;
        } else {
            throw new Exception("failed to create room info!");
        }
    }

    public RoomInfoResp.RoomConferenceInfos getRoomInfoByRoomId(Integer roomId) throws Exception {
        RoomInfoResp.RoomConferenceInfos roomInfo = HttpApi.getRoomInfoByRoomId(roomId);
        if (roomInfo != null && roomInfo.roomId > 0
                && !TextUtils.isEmpty(roomInfo.vtmAddress)) {
            return roomInfo;
        }
        throw new Exception("failed to get room info!");
    }
}
