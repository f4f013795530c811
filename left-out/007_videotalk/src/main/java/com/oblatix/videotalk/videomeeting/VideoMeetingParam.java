/*
 * Plain holder for meeting join settings; the string fields default to empty, while the two server
 * addresses start out null.
 */
package com.oblatix.videotalk.videomeeting;

public class VideoMeetingParam {
    public int roomId;      ///< 房间号
    public int clientId;          ///< 加入用户Id
    public String password = "";      ///< 会话密码
    public String customerId = "";       ///< 用户身份标示
    public String vcServer;
    public int vcPort;
    public String stsServer;
    public int stsPort;
    public String debugFilePath = "";
    public String extensions = "";
}
