/*
 * Runs a multi-party video meeting on top of EZBaseCall, either creating a room (from the app or
 * for a device) or joining an existing room by id. createOrJoinMeeting resolves the room and relay
 * server through ServerInfoManager on a worker thread, then startVideoTalk fills an EvcParam and
 * hands it to the base class. SDK events come back through InnerCallback, which forwards them to
 * the current CallBack. mRoomId is set just before the talk starts and cleared only after
 * quitMeeting has stopped and released it, and isTalking reads that field. Remote video is bound
 * per clientId by passing a TextureView's surface to setDisplay.
 */
package com.oblatix.sdk.videotalk.sdk

import android.graphics.SurfaceTexture
import android.text.TextUtils
import android.view.Surface
import android.view.TextureView
import com.oblatix.sdk.videotalk.EvcErrorMessage
import com.oblatix.sdk.videotalk.EvcLocalWindowView
import com.oblatix.sdk.videotalk.EvcMsgCallback
import com.oblatix.sdk.videotalk.EvcParam
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcAuthType
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcClientType
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcDevStreamType
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcOperationEnum
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcStreamType
import com.oblatix.sdk.videotalk.common.ServerInfoManager
import com.oblatix.sdk.videotalk.util.resp.RoomInfoResp
import com.videogo.exception.BaseException
import com.videogo.openapi.EZOpenSDK
import com.videogo.util.LogUtil
import kotlin.concurrent.thread

/**
 * The CallBack given here is wrapped in InnerCallback at construction. Assigning the callback
 * property later hands the new one to InnerCallback too, so SDK events and the errors raised in
 * createOrJoinMeeting both reach it.
 */
class EZMeetingCall(
    var localWindowView: EvcLocalWindowView? = null, //本地TV
    var username: String = "", //当前用户名
    var enableCamera: Boolean = true, //是否开启摄像头
    var enableMic: Boolean = true,//是否开启麦克风
    callback: CallBack? = null,//回调
    params: VideoCallParams = VideoCallParams()//视频通话参数
) : EZBaseCall(localWindowView, params, InnerCallback(callback)) {

    private val TAG = "EZMeetingCall"

    /**
     * The initializer assigns the field directly without running the setter; that is enough
     * because InnerCallback already received the same constructor argument.
     */
    var callback: CallBack? = callback
        set(value) {
            field = value
            (mEvcMsgCallback as? InnerCallback)?.callback = value
        }

    /**
     * 通话房间id
     */
    private var mRoomId: Int? = null

    /**
     * SDK state回调
     */
    private class InnerCallback(var callback: CallBack?) : EvcMsgCallback() {
        private val TAG = "InnerCallback"

        /**
         * Every onMessage code from the SDK is reported to the caller as an error, not only
         * failures.
         */
        override fun onMessage(code: Int, desc: String) {
            LogUtil.e(TAG, "onMessage: ${code}${'\n'}$desc")
            callback?.onError(code, desc)
        }

        override fun onRcvLucidMsg(msg: String) {
            LogUtil.e(TAG, "onRcvLucidMsg: $msg" )
        }

        override fun onRoomCreated(roomId: Int) {
            LogUtil.d(TAG, "onRoomCreated: $roomId" )
            callback?.onRoomCreated(roomId)
        }

        override fun onCallEstablished(width: Int, height: Int, clientId: Int) {
            LogUtil.d(TAG, "onCallEstablished: width=$width, height=$height clientId=$clientId" )
            // The SDK's call-established event is surfaced as the first-frame event, carrying the
            // remote clientId that matches the one given in onJoinRoom.
            callback?.onFirstFrameDisplayed(width, height, clientId)
        }

        override fun onJoinRoom(roomId: Int, clientId: Int, username: String) {
            LogUtil.d(TAG, "onJoinRoom: $roomId, $clientId, $username" )
            callback?.onJoinRoom(roomId, clientId, username)
        }

        override fun onQuitRoom(roomId: Int, clientId: Int) {
            LogUtil.d(TAG, "onQuitRoom: $roomId, $clientId" )
            callback?.onQuitRoom(roomId, clientId)
        }

        /**
         * Refusal, no-answer and hang-up events are dropped here, so CallBack exposes no such
         * events.
         */
        override fun onOtherRefused() {}

        override fun onOtherNoneAnswered() {}

        override fun onOtherHangedUp() {}

        override fun onBadNet(delayTimeMs: Int) {
            LogUtil.d(TAG, "onBadNet: $delayTimeMs" )
            callback?.onBadNet(delayTimeMs)
        }
    }

    /**
     * 回调
     */
    interface CallBack {
        fun onError(code: Int, message: String)//错误回调
        fun onRoomCreated(roomId: Int)//当前用户创建房间成功
        fun onJoinRoom(roomId: Int, clientId: Int, username: String) //其他用户加入房间
        fun onFirstFrameDisplayed(width: Int, height: Int, clientId: Int)//连接建立成功，clientId为对端clientId，对应加入房间的clientId
        fun onQuitRoom(roomId: Int, clientId: Int)//离开房间
        fun onBadNet(delayTimeMs: Int)//网络不好
    }

    /**
     * 创建M系列设备房间号
     * @param deviceSerial 设备序列号
     * @param channel 通道号
     * @param password 设定的房间密码
     *
     */
    fun createMeetingWithDevice(deviceSerial: String, channel: Int = 1, password: String? = null) {
        // A device room is always created with CALL; createOrJoinMeeting runs the device's
        // encryption check before any room is requested.
        createOrJoinMeeting(EvcOperationEnum.CALL, deviceSerial = deviceSerial, channel = channel, password = password)
    }

    /**
     * 创建房间号
     *
     */
    fun createMeeting(password: String? = null) {
        // No room id is passed because CALL asks the server to generate a room from the password
        // alone.
        createOrJoinMeeting(EvcOperationEnum.CALL, null, password = password)
    }

    /**
     * 加入房间号
     * @param roomId 房间号
     *
     */
    fun joinMeeting(roomId: Int, password: String? = null) {
        // ANSWER makes createOrJoinMeeting look up the server and port for this existing room id.
        createOrJoinMeeting(EvcOperationEnum.ANSWER, roomId, password = password)
    }

    /**
     * 退出音视频通话
     */
    fun quitMeeting() {
        // Teardown runs off the caller's thread; stop precedes release, and mRoomId is cleared
        // last, so isTalking stays true until both have returned.
        thread {
            stopVideoTalk()
            release()
            mRoomId = null
        }
    }

    /**
     * 开启关闭摄像头
     */
    fun enableCamera(enable: Boolean) {
        // The flag is stored first so that a later startVideoTalk builds its EvcParam with the
        // same camera setting.
        this.enableCamera = enable
        if(enable) {
            startVideo()
        } else {
            stopVideo()
        }
    }

    /**
     * 开启关闭麦克风
     */
    fun enableMic(enable: Boolean) {
        // As with the camera, the stored flag feeds enableAudio when the next talk is started.
        this.enableMic = enable
        if(enable) {
            startAudio()
        } else {
            stopAudio()
        }
    }

    /**
     * 是否正在视频通话
     */
    fun isTalking() = mRoomId != null

    fun leaveRoom(clientId: Int) {
        // Passing a null surface detaches rendering for that clientId, the same step taken when
        // its TextureView is destroyed.
        setDisplay(null, clientId)
    }

    fun showJoinUser(textureView: TextureView, clientId: Int) {
        // If the texture already exists, onSurfaceTextureAvailable will not fire for the new
        // listener, so the surface is bound immediately.
        if(textureView.isAvailable) {
            this.setDisplay(Surface(textureView.surfaceTexture), clientId)
        }

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            private val TAG = "MeetSurfaceTextureListener"
            var mLastSurface: SurfaceTexture? = null
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture?, width: Int, height: Int) {
                LogUtil.d(TAG, "onSurfaceTextureAvailable  $clientId")
                setDisplay(Surface(surfaceTexture), clientId)
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture?, width: Int, height: Int) {
                LogUtil.d(TAG, "onSurfaceTextureAvailable  $clientId")
                // The first size change binds a fresh surface and remembers its texture; later
                // size changes only ask for that clientId's window to be refreshed.
                if(mLastSurface == null) {
                    setDisplay(Surface(surfaceTexture), clientId)
                    mLastSurface = surfaceTexture
                } else {
                    refreshWindow(clientId)
                }
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture?): Boolean {
                LogUtil.d(TAG, "onSurfaceTextureDestroyed  $clientId")
                setDisplay(null, clientId)
                // Returning true lets the TextureView release its SurfaceTexture itself after the
                // display has been detached.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {}
        }
    }

    /**
     * 创建或加入房间号，先调用服务端接口获取相关信息，然后发起视频通话
     * @param operation 指定是用来创建房间号还是加入房间号
     * @param roomId 房间号
     * @param deviceSerial 设备序列号
     * @param channel 通道号
     * @param password 设定的房间密码
     *
     */
    private fun createOrJoinMeeting(operation: EvcOperationEnum, roomId: Int? = null, deviceSerial: String = "", channel: Int = 1, password: String? = null) {
        // Work goes to a new thread because the device and room lookups are blocking calls; every
        // CallBack.onError raised below therefore arrives on that worker thread.
        setLogPrintEnable(true)

        thread {
            try {
                // Only the device path is checked; an encrypted device (isEncrypt == 1) yields the
                // encryption error and no room is requested or started.
                if(!TextUtils.isEmpty(deviceSerial)) {
                    val deviceInfo = EZOpenSDK.getInstance().getDeviceInfo(deviceSerial)
                    if(deviceInfo.isEncrypt == 1) {
                        callback?.onError(EvcErrorMessage.MULTI_CALL_FAILED_DEVICE_ENCRYPT.code, EvcErrorMessage.MULTI_CALL_FAILED_DEVICE_ENCRYPT.desc)
                        return@thread
                    }
                }

                // CALL makes the server generate a new room from the password, while ANSWER
                // fetches the existing room for roomId.
                val openApiVideoCallInfo: RoomInfoResp.RoomConferenceInfos = if(operation == EvcOperationEnum.CALL) {
                    ServerInfoManager.getInstance().genRoomInfoByPassword(password)
                } else {
                    ServerInfoManager.getInstance().getRoomInfoByRoomId(roomId)
                }
                //发起视频会议
                val vtmIp = openApiVideoCallInfo.vtmIp
                // The room id passed on comes from the server response, not from the argument, so
                // a created room gets its id here.
                startVideoTalk(operation, openApiVideoCallInfo.roomId, password, vtmIp, openApiVideoCallInfo.vtmPort, deviceSerial, channel)
            } catch (e: BaseException) {
                LogUtil.e(TAG, e.message, e);
                // quitMeeting starts its own thread, so the error below can reach the caller
                // before teardown has finished.
                quitMeeting()
                callback?.onError(e.errorCode, e.message ?: "")
            } catch (e: Exception) {
                LogUtil.e(TAG, e.message, e);
                quitMeeting()
                // Failures other than BaseException carry no SDK code, so they are reported under
                // the UNKNOWN code with the exception message.
                callback?.onError(EvcErrorMessage.UNKNOWN.code, e.message ?: "")
            }
        }
    }


    /**
     * 发起视频通话
     * @param operation 指定是用来创建房间号还是加入房间号
     * @param roomId 房间号
     * @param password 设定的房间密码
     * @param vtmIp 呼叫服务转发服务的IP地址
     * @param vtmPort 呼叫服务转发服务的IP端口
     * @param deviceSerial 设备序列号
     * @param channel 通道号
     *
     */
    private fun startVideoTalk(operation: EvcOperationEnum, roomId: Int, password: String? = null, vtmIp: String, vtmPort: Int, deviceSerial: String = "", channel: Int = 1) {
        val evcParam = EvcParam()
        evcParam.needToken = true //多少通话业务固定传true
        // Only CALL with a device serial uses device-token auth on the main stream with the device
        // as the other client; app-created rooms and every join use room-password auth with an app
        // peer.
        if(operation.code == EvcOperationEnum.CALL.code) {
            if(!TextUtils.isEmpty(deviceSerial)) {
                evcParam.otherId = deviceSerial
                evcParam.otherChannelId = channel
                evcParam.devStreamType = EvcDevStreamType.MAIN_STREAM
                evcParam.authType = EvcAuthType.DEVICE_TOKEN//房间密码方式鉴权为ROOM_PASSWORD，设备token方式鉴权为DEVICE_TOKEN
                evcParam.otherClientType = EvcClientType.MEETING_DEVICE //使用M系列创建会议/加入会议时必填
            } else {
                evcParam.otherClientType = EvcClientType.MEETING_APP //使用App创建会议/加入会议时必填
                evcParam.authType = EvcAuthType.ROOM_PASSWORD//房间密码方式鉴权为ROOM_PASSWORD，设备token方式鉴权为DEVICE_TOKEN
            }
            evcParam.roomId = roomId
        } else {
            evcParam.otherClientType = EvcClientType.MEETING_APP //使用App创建会议/加入会议时必填
            evcParam.authType = EvcAuthType.ROOM_PASSWORD//房间密码方式鉴权为ROOM_PASSWORD，设备token方式鉴权为DEVICE_TOKEN
            evcParam.roomId = roomId
        }
        evcParam.operation = operation //CALL表示创建房间号，ANSWER表示加入房间号
        evcParam.serverIp = vtmIp         //呼叫服务转发服务的IP地址
        evcParam.serverPort = vtmPort       //呼叫服务转发服务的IP端口
        evcParam.selfClientType = EvcClientType.ANDROID_PHONE
        evcParam.streamType = EvcStreamType.MEETING_TALK//固定传meeting
        // The current username property is sent as this client's id, so changing it affects only
        // meetings started afterwards.
        evcParam.selfId = username //发起端自定义id
        evcParam.enableAudio = enableMic//是否打开音频采集,默认true
        evcParam.enableVideo = enableCamera//是否打开视频采集,默认true
        evcParam.password = password
        // The room id is recorded before the talk starts, so isTalking turns true even if the base
        // call then fails.
        mRoomId = roomId
        startVideoTalk(evcParam)
    }
}
