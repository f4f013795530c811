package com.oblatix.videotalk.talk;

import com.oblatix.videotalk.JNAApi;

import java.nio.charset.StandardCharsets;

/**
 * 双向对讲参数，字段含义见 {@link JNAApi.EZ_TALK_PARAM} 中同名的 m_ 字段。
 * npq、type、audio、video 的默认值与 SDK 上层发起通话时所用的相同。
 */
public class TalkParam {
    public int cltRole;//客户端角色
    public int streamType;//取流类型
    public int isNpq = 1;
    public int cltType;//客户端类型
    public int otherCltType;//对端客户端类型
    public int authType;//认证类型
    public String stsAddr;//流服务地址
    public int stsPort;//流服务端口
    public int reason;//应答原因，如拒绝、无人接听
    public int roomId;//房间号，发起呼叫时为0
    public int maxBitrate;
    public int minBitrate;
    public int type = 31;
    public int video = 1;
    public int audio = 1;
    public String selfId;//本端ID
    public String otherId;//对端ID
    public int channel;//对端通道号
    public int devStreamType;
    public int clientId;
    public String authToken;//认证token
    public String filePath;//录制文件存储路径
    public String vcAddr;//真实视频模式的原始地址
    public int vcPort;

    /**
     * Strings are written UTF-8 and NUL-terminated; a null string leaves its array empty and a
     * longer one is cut to fit.
     */
    public JNAApi.EZ_TALK_PARAM.ByReference toJNAParam() {
        JNAApi.EZ_TALK_PARAM.ByReference param = new JNAApi.EZ_TALK_PARAM.ByReference();
        param.m_iCltRole = cltRole;
        param.m_iStreamType = streamType;
        param.m_szIsNpq = isNpq;
        param.m_iCltType = cltType;
        param.m_iOtherCltType = otherCltType;
        param.m_iAuthType = authType;
        copy(stsAddr, param.m_szStsAddr);
        param.m_iStsPort = stsPort;
        param.m_iReason = reason;
        param.m_iRoomId = roomId;
        param.m_iMaxBitrate = maxBitrate;
        param.m_iMinBitrate = minBitrate;
        param.m_iType = type;
        param.m_iVideo = video;
        param.m_iAudio = audio;
        copy(selfId, param.m_szSelfId);
        copy(otherId, param.m_szOterId);
        param.m_iChanel = channel;
        param.m_iDevStreamType = devStreamType;
        param.m_iClientId = clientId;
        copy(authToken, param.m_szAuthToken);
        copy(filePath, param.m_szFilePath);
        copy(vcAddr, param.m_szVcAddr);
        param.m_iVcPort = vcPort;
        return param;
    }

    private static void copy(String value, byte[] target) {
        if (value == null) {
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, target, 0, Math.min(bytes.length, target.length - 1));
    }
}
