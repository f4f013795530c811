package com.oblatix.videotalk.videomeeting;

/**
 * Strings without an initializer start as null and ints as 0. The optional strings start empty.
 * authType is a byte, so AuthType constants can be assigned directly.
 */
public class VideoMeetingParam {

    public String appId;//应用ID
    public String userRoomId;//用户房间号
    public int roomId;//会议房间号
    public int clientId;//客户端ID
    public byte authType;//鉴权类型，见 ConstVideoMeeting.AuthType
    public String password = "";//会议密码,非必须
    public String customerId = "";//客户编号,非必选
    public String vcServer;//会议服务IP
    public int vcPort;//会议服务端口号
    public String stsServer;//STS 服务IP
    public int stsPort;//STS 服务端口号
    public String debugAudioFilePath = "";//调试音频文件路径
    public String debugVideoFilePath = "";//调试视频文件路径
    public String extensions = "";//扩展参数
    public String adaptParas = "";
    public int iCltType = 3;//客户端类型，默认3
    public String szPublicKey = "";//传入公钥
    public int publicKeyVersion;//公钥版本号
}
