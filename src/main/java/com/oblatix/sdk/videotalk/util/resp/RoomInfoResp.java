/*
 * Gson-mapped room reply holding conference details plus client and custom ids; the nested class
 * splits its "host:port" address strings into host and port on demand.
 */
package com.oblatix.sdk.videotalk.util.resp;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * 获取房间号返回
 */
public class RoomInfoResp extends BaseResp {
    @SerializedName("conferenceInfos")
    public RoomConferenceInfos conferenceInfos;
    public class RoomConferenceInfos{
        public int roomId;
        public String vtmAddress;
        public String controlServerAddress;
        public int limit;

        public String getVtmIp() {
            if (!TextUtils.isEmpty(vtmAddress)) {
                String[] result = vtmAddress.split(":");
                return result[0];
            }
            return null;
        }

        public int getVtmPort() {
            try {
                String[] result = vtmAddress.split(":");
                // A null address, a missing colon or a non-numeric port is caught and returns 0,
                // so callers should read 0 as no port.
                return Integer.parseInt(result[1]);

            } catch (Throwable e) {
                return 0;
            }
        }

        public String getVcIp() {
            if (!TextUtils.isEmpty(controlServerAddress)) {
                String[] result = controlServerAddress.split(":");
                return result[0];
            }
            return null;
        }

        /**
         * Follows the same rules as the VTM port, applied to the control server address.
         */
        public int getVcPort() {
            try {
                String[] result = controlServerAddress.split(":");
                return Integer.parseInt(result[1]);

            } catch (Throwable e) {
                return 0;
            }
        }
    }
    @SerializedName("clientId")
    public String clientId;
    @SerializedName("customId")
    public String customId;


}
