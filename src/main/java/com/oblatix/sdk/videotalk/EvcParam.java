/*
 * Settings for one call, copied into the native parameter struct when EZBaseCall starts a talk. A
 * CALL to a MEETING_DEVICE or CHILD_WATCH needs otherId; other CALLs and every other operation
 * need a non-null serverIp and a positive serverPort; non-CALL operations also need roomId above
 * 0.
 */
package com.oblatix.sdk.videotalk;

/**
 * 一次视频通话的参数，由 EZBaseCall 转成 JNAApi.EZ_TALK_PARAM
 */
public class EvcParam {
    public EvcParamValueEnum.EvcOperationEnum operation = EvcParamValueEnum.EvcOperationEnum.CALL;
    public int roomId;
    public EvcParamValueEnum.EvcClientType otherClientType = EvcParamValueEnum.EvcClientType.ANDROID_PHONE;
    public EvcParamValueEnum.EvcClientType selfClientType = EvcParamValueEnum.EvcClientType.ANDROID_PHONE;
    public EvcParamValueEnum.EvcStreamType streamType = EvcParamValueEnum.EvcStreamType.MEETING_TALK;
    public int clientId;
    /** 视频会议控制服务地址 */
    public String m_VcAddr = "";
    public int m_Port;
    /** 可为null */
    public EvcParamValueEnum.EvcDevStreamType devStreamType;
    public String serverIp = "";
    public int serverPort;
    /**
     * False sends password inside a fixed test token and leaves authType unused.
     */
    public boolean needToken;
    public String password = "";
    public EvcParamValueEnum.EvcAuthType authType = EvcParamValueEnum.EvcAuthType.ROOM_PASSWORD;
    /** 对端id，最长32字节 */
    public String otherId = "";
    public int otherChannelId;
    /** 本端id，最长32字节 */
    public String selfId = "";
    public boolean enableAudio = true;
    public boolean enableVideo = true;
    public String customId = "";
}
