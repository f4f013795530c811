/*
 * Integer error codes reported by the talk SDK: local capture failures in the 10000 and 20000
 * ranges, and client events placed above NPQ_OFFSET. Because the class implements
 * CaptureAndEncodeErrorConstants, callers can reach the inherited constants through it. The
 * private constructor keeps it from being instantiated.
 */
package com.oblatix.videotalk;

import com.oblatix.mediarecoder.CaptureAndEncodeErrorConstants;

public class EZErrorCodeConstants implements CaptureAndEncodeErrorConstants {

	private EZErrorCodeConstants() {

	}

	/**
	 * 音频采集错误
	 */
	public static final int AUDIO_CAPTURE = 10000;
	/**
	 * 设备没有录音授权 对应  AUDIO_CAPTURE
	 */
	public static final int AUDIO_CAPTURE_AUTHORIZE_FAILED = 10152;
	/**
	 * 视频采集错误
	 */
	public static final int VIDEO_CAPTURE = 20000;
	/**
	 * 设备没有摄像头授权
	 * 
	 */
	public static final int VIDEO_CAPTURE_AUTHORIZE_FAILED = 20153;
	/**
	 * This code is not built on NPQ_OFFSET, so it cannot collide with the 50000-based event codes
	 * or with the 10000 and 20000 capture codes.
	 */
	public static final int CLIENT_ERROR = 3; // 对讲client错误

	/**
	 * Every BAV_CLIENT_EVENT code is this base plus a small number; for example, CONNECT_FAIL is
	 * 50000 + 6 = 50006. The field is package-private, so only this package sees the raw offset.
	 * The added part is grouped by hundreds: below 100 for connection and room events, 101-106 for
	 * refusals, 201-205 for stop reasons, 301-305 for operation conflicts, 501-503 for gateway
	 * errors and 601-606 for video-conference errors.
	 */
	static final int NPQ_OFFSET = 50000;
	// NRPC
	public static final int BAV_CLIENT_EVENT_CONNECT_FAIL         = NPQ_OFFSET + 6;  //连接失败
	public static final int BAV_CLIENT_EVENT_CONNECTION_CLOSE     = NPQ_OFFSET + 7;  //npq关闭(服务器禁止服务等错误)，服务器主动关闭
	public static final int BAV_CLIENT_EVENT_KEEPALIVE_TIMEOUT    = NPQ_OFFSET + 8;  //npq下发心跳超时
	public static final int BAV_CLIENT_EVENT_REFUSE_JOIN_ROOM     = NPQ_OFFSET + 9;  //被npq拒绝加入房间
	/**
	 * This value only says that another client left; the specific reason travels separately, in
	 * the error_code of the quit-room event.
	 */
	public static final int BAV_CLIENT_EVENT_OTHER_DISCONNECT     = NPQ_OFFSET + 10; //其它用户断开，通过 CLIENT_QUIT_ROOM 中 error_code 获取断开原因
	public static final int BAV_CLIENT_EVENT_ROOM_INVALID         = NPQ_OFFSET + 11; //房间已经无效
	public static final int BAV_CLIENT_EVENT_CMD_TIMEOUT          = NPQ_OFFSET + 12; //命令超时
	public static final int BAV_CLIENT_EVENT_UDP_FAIL             = NPQ_OFFSET + 13; //udp码流连接失败
	public static final int BAV_CLIENT_EVENT_CONNECT_VTM_FAIL     = NPQ_OFFSET + 14; //由信令服务转化为VTM服务失败,即vtm获取失败
	public static final int BAV_CLIENT_EVENT_VTM_TIMEOUT          = NPQ_OFFSET + 15; //信令加入房间命令超时
	public static final int BAV_CLIENT_EVENT_DEV_RSP_TIMEOUT      = NPQ_OFFSET + 16; //向设备发送呼叫请求后超时未收到设备响应消息
	public static final int BAV_CLIENT_EVENT_ROOMID_FULL          = NPQ_OFFSET + 17; //根据现在的NRPC策略，在NRPC返回房间号时，uFullflag为true
	public static final int BAV_CLIENT_EVENT_AUTH_FAIL            = NPQ_OFFSET + 18; //用户认证失败
	public static final int BAV_CLIENT_EVENT_ROOM_IS_EXIST        = NPQ_OFFSET + 19; //房间号已存在
	public static final int BAV_CLIENT_EVENT_DEV_OFFLINE         =  NPQ_OFFSET + 20; //设备不在线
	public static final int BAV_CLIENT_EVENT_USER_STOPS          =  NPQ_OFFSET + 21; //用户主动结束
	public static final int BAV_CLIENT_EVENT_BAV_STOPS           =  NPQ_OFFSET + 22; //对讲被stop
	public static final int BAV_CLIENT_EVENT_NO_ONE_ANSWERED = NPQ_OFFSET + 23; //无人应答(视频会议)
	//设备拒绝呼叫,控制服请求失败原因
	public static final int BAV_CLIENT_EVENT_STOP_REFUSE     = NPQ_OFFSET + 101; //设备拒绝对讲请求(场景：APP呼叫设备，正好wifi没插网线)
	public static final int BAV_CLIENT_EVENT_STOP_NOANSWER   = NPQ_OFFSET + 102; //呼叫设备无人接听(场景：APP呼叫设备，设备不在线)
	public static final int BAV_CLIENT_EVENT_STOP_CALLING    = NPQ_OFFSET + 103; //设备正在呼叫，不进行对讲(场景：APP呼叫唤醒设备时，设备正在唤醒上)
	public static final int BAV_CLIENT_EVENT_STOP_TEMPERATURE_HIGH = NPQ_OFFSET + 104; //设备温度过高，不可以对讲
	public static final int BAV_CLIENT_EVENT_STOP_OPEN_CAMERA_FAIL = NPQ_OFFSET + 105; //设备打不开camera，不可以对讲
	public static final int BAV_CLIENT_EVENT_STOP_BVING      = NPQ_OFFSET + 106; //主叫踢被叫，或者正在对讲时收到其他应用的呼叫，对讲停止
	//对讲本身的停止原因
	public static final int BAV_CLIENT_EVENT_STOP_DISCONNECT = NPQ_OFFSET + 201; //收到 ssp 断开请求
	/**
	 * The 2xx group holds reasons the talk itself stopped. High temperature appears in two groups:
	 * 104 when the device refuses a call, and 203 when the heat is detected mid-talk.
	 */
	public static final int BAV_CLIENT_EVENT_STOP_DISCONNECTINTG = NPQ_OFFSET + 202; //正在断开的时候收到 ssp 断开请求
	public static final int BAV_CLIENT_EVENT_STOP_TEMPERATURE_HIGHING = NPQ_OFFSET + 203; //正在对讲的时候，检测到设备温度过高
	public static final int BAV_CLIENT_EVENT_STOP_ALARM_CLOCK_BREAK = NPQ_OFFSET + 204;  //补偿同步时间任务打断了正在进行的对讲
	public static final int BAV_CLIENT_EVENT_STOP_CALL_BREAK = NPQ_OFFSET + 205;  //对讲打断了正在进行的补偿同步时间任务
	//操作过快、正在对讲时
	public static final int BAV_CLIENT_EVENT_TALK_TALKING    = NPQ_OFFSET + 301; //操作过快，对讲间隔太短
	public static final int BAV_CLIENT_EVENT_TALK_OPR_OR_CRYT_NO_MATCH = NPQ_OFFSET + 302;//视频质量优选，对讲过程中导致视频加密状态发生改变
	/**
	 * The offset jumps from 302 to 304 here; this class defines no constant for 303.
	 */
	public static final int BAV_CLIENT_EVENT_TALK_PRIVACY_COVER = NPQ_OFFSET + 304; //距离过近，CS3 视频被强制遮挡(对讲被挂断)
	public static final int BAV_CLIENT_EVENT_TALK_DEV_CONN_ERR = NPQ_OFFSET + 305; //对讲设备连接错误(TA80 视频会议主叫设备到服务器的 serial 已经在通话中时)

	//设备被叫的情况下发送一次CALLING唤醒消息后，在收到TALK ACK请求或其他消息之前需要发送CALLING消息回去
	public static final int BAV_CLIENT_EVENT_SDGW_DEVSERIAL_CALLING = NPQ_OFFSET + 501; //同一台设备呼叫tdgw时，已经有设备在通话中，该次呼叫请求被拒绝
	public static final int BAV_CLIENT_EVENT_SDGW_NET_ERROR = NPQ_OFFSET + 502; //网络错误(设备被叫时，APP或服务回复设备请求后，网络挂掉用这个)
	public static final int BAV_CLIENT_EVENT_SDGW_AUTH_FAIL = NPQ_OFFSET + 503; //权限认证失败

	/**
	 * The 6xx group covers the video-conference client's link to its server, plus 604 for a client
	 * that is already in the room.
	 */
	public static final int BAV_CLIENT_EVENT_VC_CONNECT_FAIL     = NPQ_OFFSET + 601; //视频会议 VC<->VS 网络连接失败
	public static final int BAV_CLIENT_EVENT_VC_TIMEOUT          = NPQ_OFFSET + 602; //视频会议 VC<->VS 请求/响应/保活超时
	public static final int BAV_CLIENT_EVENT_VC_ADDER_EMPTY  = NPQ_OFFSET + 603; //服务器地址信息（vtm*ip/port）为空
	public static final int BAV_CLIENT_EVENT_ROOM_CLIENT_IS_EXIST = NPQ_OFFSET + 604; //当前客户端已在对讲房间中
	/**
	 * 605 is not defined either, so 606 follows 604 directly.
	 */
	public static final int BAV_CLIENT_EVENT_VC_DISROOM_ERROR  = NPQ_OFFSET + 606; //视频会议 VC<->VS 请求：主动退出


	// jni 回调返回的错误码
	private static final int PLAYER_OFFSET = 60000;

}
