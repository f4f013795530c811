/*
 * Holds the SDK's integer error codes as public static final constants, grouped by source: audio
 * and video capture, a generic client error, and BAV_CLIENT_EVENT codes for connection, call,
 * hang-up, talk, gateway, two-way call and direct-connect failures. Because the class implements
 * CaptureAndEncodeErrorConstants, any constants declared there can also be read through this class
 * name. The package-private NPQ_OFFSET, 0xC350, is 50000 in decimal, and every BAV_CLIENT_EVENT
 * value sits just above it, so 50006 is the offset plus 6 and 50801 is the offset plus 801. No two
 * constants here share a value, so each code names one case.
 */
package com.oblatix.videotalk;

import com.oblatix.mediarecoder.CaptureAndEncodeErrorConstants;

/**
 * SDK接口错误码
 */
public class EZErrorCodeConstants implements CaptureAndEncodeErrorConstants {
    /**
     * The private constructor stops instances from being made, since the class only holds static
     * constants read as, for example, EZErrorCodeConstants.AUDIO_CAPTURE.
     */
    private EZErrorCodeConstants(){};

    /** 音频采集错误 */
    public static final int AUDIO_CAPTURE = 10000;
    /** 音频采集授权失败 */
    public static final int AUDIO_CAPTURE_AUTHORIZE_FAILED = 10152;
    /** 视频采集错误 */
    public static final int VIDEO_CAPTURE = 20000;
    /** 视频采集授权失败 */
    public static final int VIDEO_CAPTURE_AUTHORIZE_FAILED = 20153;

    /** 客户端内部异常 */
    public static final int CLIENT_ERROR = 0x03;

    // 播放器错误码偏移
    private static final int PLAYER_OFFSET = 60000;

    /* VideoCall状态错误码 start */
    public static final int BAV_CLIENT_EVENT_CONNECT_FAIL = 50006; // NPQ内部连接CAS异常
    /**
     * Codes 50006 through 50039 form one unbroken run of connection, signalling and room status
     * events, each one above the last; a new code must not reuse any value already taken in this
     * or another group.
     */
    public static final int BAV_CLIENT_EVENT_CONNECTION_CLOSE = 50007; // 低层连接关闭
    public static final int BAV_CLIENT_EVENT_KEEPALIVE_TIMEOUT = 50008; // NPQ内部定义与信令心跳超时
    public static final int BAV_CLIENT_EVENT_REFUSE_JOIN_ROOM = 50009; // CAS回复加入房间失败
    public static final int BAV_CLIENT_EVENT_OTHER_DISCONNECT = 50010; // 其他端断链(抢占/重复加入)
    public static final int BAV_CLIENT_EVENT_ROOM_INVALID = 50011; // 低层定义:房间失效
    public static final int BAV_CLIENT_EVENT_CMD_TIMEOUT = 50012; // 低层定义
    public static final int BAV_CLIENT_EVENT_UDP_FAIL = 50013; // 低层定义:客户端UDP不通
    public static final int BAV_CLIENT_EVENT_CONNECT_VTM_FAIL = 50014; // 与Cas连接异常
    public static final int BAV_CLIENT_EVENT_VTM_TIMEOUT = 50015; // Join房间超时
    public static final int BAV_CLIENT_EVENT_DEV_RSP_TIMEOUT = 50016; // 启动视频超时
    public static final int BAV_CLIENT_EVENT_ROOMID_FULL = 50017; // 房间数达到最大值
    public static final int BAV_CLIENT_EVENT_AUTH_FAIL = 50018; // CAS\MSP鉴权失败
    public static final int BAV_CLIENT_EVENT_ROOM_IS_EXIST = 50019; // 房间已经存在[设备返回:互斥呼叫中]
    public static final int BAV_CLIENT_EVENT_DEV_OFFLINE = 50020; // 设备不在线[设备返回:不在线]
    public static final int BAV_CLIENT_EVENT_USER_STOPS = 50021; // 用户停止VideoTalk
    public static final int BAV_CLIENT_EVENT_BAV_STOPS = 50022; // 设备停止VideoTalk
    public static final int BAV_CLIENT_EVENT_NO_ONE_ANSWERED = 50023; // 没人接听
    public static final int BAV_CLIENT_EVENT_SRTP_INIT_FAIL = 50024; // Srtp 初始化失败
    public static final int BAV_CLIENT_EVENT_STS_CHECK_CLIENT_KEEP_TIMEOUT = 50025; // STS 检测客户端保活过期
    public static final int BAV_CLIENT_EVENT_CLIENT_DISCONNECT_SERVER = 50026; // 客户端主动断开服务器连接，可以理解为被挂断
    public static final int BAV_CLIENT_EVENT_CLIENT_AUDIO_INFO_ERROR = 50027; //  通道不一致，低层定义
    public static final int BAV_CLIENT_EVENT_CLIENT_SYS_ERROR = 50028; //  系统级错误，低层定义
    public static final int BAV_CLIENT_EVENT_CAS_RPC_ERROR = 50029; //  CAS 调用各个服务的post异常，低层定义
    public static final int BAV_CLIENT_EVENT_AUTH_TIME_OUT = 50030; //  CAS 鉴权CLI2CAS计算超时，低层定义
    public static final int BAV_CLIENT_EVENT_STSADDER_EMPTY = 50031; //  NPQ 获取STS地址为空，低层定义
    public static final int BAV_CLIENT_EVENT_VTMADDER_EMPTY = 50032; //  NPQ 获取VTM地址为空低层定义
    public static final int BAV_CLIENT_EVENT_OTHER_UDP_TIMEOUT = 50033; //  UDP执行第三方规避机制失败，低层定义
    public static final int BAV_CLIENT_EVENT_OTHER_TCP_TIMEOUT = 50034; //  TCP执行第三方规避机制失败，低层定义
    public static final int BAV_CLIENT_EVENT_ROOM_IS_NOT_EXIST = 50035; //  呼叫不存在的不能发送，低层定义
    public static final int BAV_CLIENT_EVENT_NOT_SUPPORT_TCP = 50036; //  不支持TCP协议，低层定义
    public static final int BAV_CLIENT_EVENT_ROOM_TIME_OUT = 50037; //  呼叫时间超时，低层定义
    public static final int BAV_CLIENT_EVENT_WINDOW_OVERFLOW = 50038; //  窗口满，低层定义
    public static final int BAV_CLIENT_EVENT_ROOM_KEY_ENPTY = 50039; //  呼叫过程中尝试并发join且不带key，低层定义
    /**
     * The 501xx run that starts here gives reasons a call ended on the far side, kept apart from
     * the 500xx connection faults above by the hundreds digit.
     */
    public static final int BAV_CLIENT_EVENT_STOP_REFUSE = 50101; // 对方拒接
    public static final int BAV_CLIENT_EVENT_STOP_NOANSWER = 50102; // 长时间无人接听
    public static final int BAV_CLIENT_EVENT_STOP_CALLING = 50103; // 忙
    public static final int BAV_CLIENT_EVENT_STOP_TEMPERATURE_HIGH = 50104; // 温度高
    public static final int BAV_CLIENT_EVENT_STOP_OPEN_CAMERA_FAIL = 50105; // 打开摄像头失败
    public static final int BAV_CLIENT_EVENT_STOP_BVING = 50106; // 设备在挂断语音电话
    /* VideoCall状态错误码 end */

    /* VideoTalk、VideoCall 挂机错误码 start */
    public static final int BAV_CLIENT_EVENT_STOP_DISCONNECT = 50201; // 断链(异常)
    /**
     * Hang-up reasons for both talk and call sessions use 502xx, so an abnormal disconnect (50201)
     * and a drop during a call (50202) stay separate codes.
     */
    public static final int BAV_CLIENT_EVENT_STOP_DISCONNECTINTG = 50202; // 通话中断网
    public static final int BAV_CLIENT_EVENT_STOP_TEMPERATURE_HIGHING = 50203; // 用户(视频通话)过程中请求停止：温度高
    public static final int BAV_CLIENT_EVENT_STOP_ALARM_CLOCK_BREAK = 50204; // 用户(视频对讲,视频通话)过程中请求停止：闹钟打断
    public static final int BAV_CLIENT_EVENT_STOP_CALL_BREAK = 50205; // 用户(视频通话)过程中请求停止：呼叫打断
    /* VideoTalk、VideoCall 挂机错误码 end */

    /* VideoTalk状态错误码 start */
    public static final int BAV_CLIENT_EVENT_TALK_TALKING = 50301; // 设备返回：设备正在视频对讲中
    /**
     * Talk-only device replies use 503xx; the run goes from 50302 to 50304, so 50303 is not given
     * to any constant in this class.
     */
    public static final int BAV_CLIENT_EVENT_TALK_OPR_OR_CRYT_NO_MATCH = 50302; // 设备返回：操作或属性不支持
    public static final int BAV_CLIENT_EVENT_TALK_PRIVACY_COVER = 50304; // 设备返回：用户(视频对讲)过程中请求停止：隐私遮蔽
    public static final int BAV_CLIENT_EVENT_TALK_DEV_CONN_ERR = 50305; // 设备与服务器链接断开
    /* VideoTalk状态错误码 end */

    /* SDGWkey start */
    public static final int BAV_CLIENT_EVENT_SDGW_DEVSERIAL_CALLING = 50501; // 客户端该板子占用
    /**
     * Gateway codes 50501 to 50503 form their own 505xx block; no constant in this class uses
     * 504xx.
     */
    public static final int BAV_CLIENT_EVENT_SDGW_NET_ERROR = 50502; // 客户端网络错误
    public static final int BAV_CLIENT_EVENT_SDGW_AUTH_FAIL = 50503; // 鉴权失败，低层定义
    /* SDGWkey end*/

    /*视频连麦（双向通话） start*/
    public static final int BAV_CLIENT_EVENT_VC_CONNECT_FAIL = 50601; // 客户端连接信息服务异常
    /**
     * Two-way call codes 50601 to 50606 sit in 506xx, so the hundreds digit tells this call type's
     * failures apart from the others.
     */
    public static final int BAV_CLIENT_EVENT_VC_TIMEOUT = 50602; //  客户端与音视频服务器连接超时
    public static final int BAV_CLIENT_EVENT_VC_ADDER_EMPTY = 50603; // 服务地址为空
    public static final int BAV_CLIENT_EVENT_ROOM_CLIENT_IS_EXIST = 50604; //  已经加入过通话并且未退出
    public static final int BAV_CLIENT_EVENT_VC_AUTH_ERROR = 50605; //   鉴权失败
    public static final int BAV_CLIENT_EVENT_VC_DISROOM_ERROR = 50606; //   非同时在线，但服务判定不可加入(目标已被加入他人房间)
    /*视频连麦（双向通话） end */

    /* ---------- 直连对讲错误码 ---------- */
    public static final int BAV_CLIENT_EVENT_P2P_CONNECT_FAIL = 50701; // 设备连接失败(udp连接失败)
    /**
     * Direct-connect codes 50701 to 50704 use 507xx; the parameter error after them, 50801, opens
     * 508xx and is about input passed in from outside rather than any one connection type.
     */
    public static final int BAV_CLIENT_EVENT_P2P_TIMEOUT = 50702; // 设备连接超时
    public static final int BAV_CLIENT_EVENT_P2P_ADDER_EMPTY = 50703; // 设备地址为空
    public static final int BAV_CLIENT_EVENT_P2P_DECODE_FAIL = 50704; // 设备解码失败
    /* ---------- 直连对讲错误码结束 ---------- */

    public static final int BAV_CLIENT_EVENT_PARAMS_INVALID = 50801; // 外部传入参数非法

    /**
     * NPQ默认错误码偏移
     */
    static final int NPQ_OFFSET = 0xC350;

}
