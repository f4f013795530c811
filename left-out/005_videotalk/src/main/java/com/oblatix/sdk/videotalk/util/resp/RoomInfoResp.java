/*
 * Holds a Gson-mapped room response whose nested conference info splits a colon-separated VTM
 * address into its host and port parts.
 */
package com.oblatix.sdk.videotalk.util.resp;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class RoomInfoResp extends BaseResp {

    @SerializedName("customId")
    public String customId;

    @SerializedName("clientId")
    public String clientId;

    //会议信息
    @SerializedName("conferenceInfos")
    public RoomConferenceInfos conferenceInfos;

    public class RoomConferenceInfos {
        //vtm地址(格式:ip:端口)
        public String vtmAddress;
        //房间号
        public int roomId;

        public String getVtmIp() {
            if (!TextUtils.isEmpty(vtmAddress)) {
                // Text before the first colon; an address with no colon comes back whole.
                return vtmAddress.split(":")[0];
            }

            return null;
        }

        public int getVtmPort() {
            try {
                // A null address, missing port or non-numeric port throws here and yields 0.
                return Integer.parseInt(vtmAddress.split(":")[1]);
            } catch (Throwable e) {

            }
            return 0;
        }
    }

}
