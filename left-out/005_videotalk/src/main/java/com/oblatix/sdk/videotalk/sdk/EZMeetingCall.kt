/*
 * Runs a multi-party video meeting on top of EZBaseCall. The public create and join methods all
 * lead into createOrJoinMeeting, which on a worker thread gets room details from
 * ServerInfoManager, then fills the shared EvcParam and passes it to the base class's
 * startVideoTalk. Events from the talk SDK come back through InnerCallback, which forwards them to
 * the caller's CallBack and reads clientId and customId from that same EvcParam. mRoomId is set
 * once a talk starts and cleared by quitMeeting, so isTalking reports whether a meeting is active.
 * Participant windows are bound by clientId through setDisplay, and the recording methods pass
 * straight through to HttpApi.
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
import com.oblatix.sdk.videotalk.util.HttpApi
import com.videogo.exception.BaseException
import com.videogo.openapi.EZOpenSDK
import com.videogo.util.LogUtil
import kotlin.concurrent.thread

/**
 * The constructor's callback and param go both into the properties below and into the
 * InnerCallback given to EZBaseCall. enableCamera and enableMic are read each time startVideoTalk
 * builds the param.
 */
class EZMeetingCall(

    var localWindowView: EvcLocalWindowView? = null,
    var username: String = "",
    /**
     * 是否开启视频
     */
    var enableCamera: Boolean = true,

    /**
     * 是否开启声音
     */
    var enableMic: Boolean = true,
    callback: CallBack? = null,
    param:EvcParam?=null,
    params: VideoCallParams = VideoCallParams()
) : EZBaseCall(localWindowView,params,InnerCallback(callback,param)) {

    private val TAG = "EZMeetingCall"

    /**
     * Room of the talk started last. It is non-null from startVideoTalk until the quitMeeting
     * thread clears it.
     */
    private var mRoomId: Int? = null
    /**
     * customId the server returned for the room. It is used in place of the caller's when that is
     * null.
     */
    private var mResponseCustomId: String? = null

    /**
     * The setters hand a later callback or param to InnerCallback too, so SDK events reach them.
     */
    var callback: CallBack? = callback
        set(value) {
            field = value
            (mEvcMsgCallback as? InnerCallback)?.callback = value
        }
    var param: EvcParam? = param
        set(value) {
            field = value
            (mEvcMsgCallback as? InnerCallback)?.param = value
        }

    /**
     * Every method except onError is reached only through InnerCallback. onError also comes from
     * failures inside createOrJoinMeeting.
     */
    interface CallBack {
        fun onError(code: Int, message: String)

        /**
         * @param customId 用来标识具体是哪一个创建房间成功，可用于显示View的tag，进而更新显示界面
         */
        fun onRoomCreated(roomId: Int, clientId: Int, customId: String)

        /**
         * @param customId 用来标识是对应的房间的哪一个成员，可用于显示View的tag，进而更新显示界面
         */
        fun onJoinRoom(roomId: Int, clientId: Int, username: String, customId: String)


        /**
         * 第一帧数据显示回调
         */
        fun onFirstFrameDisplayed(width: Int, height: Int, clientId: Int)

        fun onQuitRoom(roomId: Int, clientId: Int)

        /**
         * @param delayTimeMs 延迟时间
         */
        fun onBadNet(delayTimeMs: Int)
    }

    /**
     * 创建会议：摄像头通话，手机和摄像头互看。
     * @param deviceSerial 摄像机序列号
     * @param channel 摄像机 channel
     * @param customId 行业应用自定义 id，可在 onRoomCreated() onJoinRoom() 回调中拿到
     */
    fun createMeetingWithDevice(deviceSerial: String, channel: Int = 1,password: String? =  null,customId: String?) {
        // CALL with a device serial: createOrJoinMeeting first rejects encrypted devices.
        // startVideoTalk then marks the other side as a meeting device that uses device-token auth
        // on the main stream.
        createOrJoinMeeting(EvcOperationEnum.CALL, deviceSerial = deviceSerial, channel = channel,password = password, customId = customId)
    }

    /**
     * 创建会议：手机先和服务器通话
     * @param customId 行业应用自定义 id，可在 onRoomCreated() onJoinRoom() 回调中拿到
     * @param password 会议密码
     */
    fun createMeeting(password: String? = null, customId: String?) {
        // CALL with no serial: the server makes a new room from the password, and the other side
        // is treated as a meeting app that uses room-password auth.
        createOrJoinMeeting(EvcOperationEnum.CALL, password = password, customId = customId)
    }

    /**
     * 加入会议
     * @param customId 行业应用自定义 id，可在 onRoomCreated() onJoinRoom() 回调中拿到
     * @param password 会议密码
     * @param roomId 会议房间号
     */
    fun joinMeeting(roomId: Int, password: String? = null, customId: String?) {
        // ANSWER looks up an existing room by roomId rather than creating one.
        createOrJoinMeeting(EvcOperationEnum.ANSWER, roomId = roomId, password = password, customId = customId)
    }

    /**
     *  退出会议
     */
    fun quitMeeting() {
        // Runs off the caller's thread, so isTalking can still return true for a short time after
        // this returns. stopVideoTalk runs before release, and mRoomId is cleared only after both.
        thread {
            stopVideoTalk()
            release()
            mRoomId = null
        }
    }

    /**
     * 开启/关闭摄像头。
     * 默认开启摄像头
     */
    fun enableCamera(enable: Boolean) {
        // The flag is stored even when no talk is running, so it also sets enableVideo for the
        // next startVideoTalk.
        enableCamera = enable
        if (enableCamera) {
            startVideo()
        } else {
            stopVideo()
        }
    }

    /**
     * 开启/关闭麦克风。
     * 默认开启麦克风
     */
    fun enableMic(enable: Boolean) {
        // The flag is stored even when no talk is running, so it also sets enableAudio for the
        // next startVideoTalk.
        enableMic = enable
        if (enableMic) {
            startAudio()
        } else {
            stopAudio()
        }
    }

    /**
     * 是否已经加入了会议
     */
    fun isTalking(): Boolean {
        return mRoomId != null
    }

    /**
     * 清除参会人的显示窗口
     */
    fun leaveRoom(clientId: Int) {
        // Passing a null surface unbinds the window for that clientId.
        setDisplay(null, clientId)
    }

    /**
     * 设置参会人视频显示窗口
     */
    fun showJoinUser(textureView: TextureView, clientId: Int) {
        // A TextureView that is already available does not fire onSurfaceTextureAvailable again,
        // so its surface is bound here right away.
        if (textureView.isAvailable) {
            setDisplay(Surface(textureView.surfaceTexture), clientId)
        }
        // Replaces any listener set earlier on this view. It binds, refreshes or clears the window
        // for this clientId as the surface comes and goes.
        textureView.surfaceTextureListener = object :
            TextureView.SurfaceTextureListener {
            private val TAG = "MeetSurfaceTextureListener"
            // Set on the first size change only. Later size changes call refreshWindow instead of
            // binding a new Surface.
            var mLastSurface: SurfaceTexture? = null

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
                LogUtil.d(TAG, "onSurfaceTextureAvailable  $clientId")
                if (mLastSurface == null) {
                    setDisplay(Surface(surface), clientId)
                    mLastSurface = surface
                } else {
                    refreshWindow(clientId)
                }
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) = Unit

            // Returning true lets the TextureView release the SurfaceTexture itself once the
            // window has been unbound.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                LogUtil.d(TAG, "onSurfaceTextureDestroyed  $clientId")
                setDisplay(null, clientId)
                return true
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                LogUtil.d(TAG, "onSurfaceTextureAvailable  $clientId")
                setDisplay(Surface(surface), clientId)
            }
        }
    }


    /**
     * Everything after setLogPrintEnable runs on a new thread, so the caller returns before any
     * room exists and results arrive only through CallBack. Any exception calls quitMeeting before
     * onError is reported.
     */
    private fun createOrJoinMeeting(
        operation: EvcOperationEnum, // 创建房间/加入房间
        roomId: Int? = null, // 房间号
        deviceSerial: String = "", // 设备序列号，如果不为空，表示手机和摄像机进入会议
        channel: Int = 1, // 如果 deviceSerial 不为空，表示设备通道
        password: String? = null,
        customId: String?
    ) {
        setLogPrintEnable(true)
        thread {
            try {
                if (!TextUtils.isEmpty(deviceSerial)) {
                    var deviceInfo = EZOpenSDK.getInstance().getDeviceInfo(deviceSerial)
                    // isEncrypt == 1 ends the attempt with MULTI_CALL_FAILED_DEVICE_ENCRYPT before
                    // any room is requested.
                    if (deviceInfo.isEncrypt == 1) { // 加密设备不支持
                        callback?.onError(
                            EvcErrorMessage.MULTI_CALL_FAILED_DEVICE_ENCRYPT.code,
                            EvcErrorMessage.MULTI_CALL_FAILED_DEVICE_ENCRYPT.desc
                        )
                        return@thread
                    }
                }
                // CALL asks for a new room keyed by password. Any other operation fetches the room
                // given by roomId.
                val roomInfoResp = if (operation == EvcOperationEnum.CALL) {
                    ServerInfoManager.getInstance()
                        .genRoomInfoByPassword(password,customId)
                } else {
                    ServerInfoManager.getInstance().getRoomInfoByRoomId(roomId, customId)
                }

                val roomInfo = roomInfoResp.conferenceInfos
                val clientId = roomInfoResp.clientId
                mResponseCustomId = roomInfoResp.customId

                // Without a customId of the caller's, the one the server gave is used. A null
                // conferenceInfos throws here and is reported through the generic catch as UNKNOWN.
                startVideoTalk(operation, roomInfo!!.roomId, password, roomInfo!!.vtmIp, roomInfo.vtmPort, deviceSerial, channel, clientId.toInt(),customId ?: mResponseCustomId)
            } catch (e: BaseException) {
                // BaseException keeps its own error code. Any other exception is reported as
                // UNKNOWN with its message, or with an empty string when the message is null.
                LogUtil.e(TAG, e.message, e)
                quitMeeting()
                callback?.onError(e.errorCode, e.message ?: "")
            } catch (e: Exception) {
                LogUtil.e(TAG, e.message, e)
                quitMeeting()
                callback?.onError(EvcErrorMessage.UNKNOWN.code, e.message ?: "")
            }
        }
    }

    private fun startVideoTalk(
        operation: EvcOperationEnum,
        roomId: Int,
        password: String? = null,
        vtmIp: String,
        vtmPort: Int,
        deviceSerial: String = "",
        channel: Int = 1,
        clientId: Int,
        customId: String?
    ) {
        // All settings go onto the shared param, the same object that InnerCallback reads clientId
        // and customId from. When param is null, each assignment is skipped.
        param?.needToken = true
        // Worked cases: CALL with serial "X" and channel 2 gives otherId X, otherChannelId 2,
        // DEVICE_TOKEN auth and MEETING_DEVICE. CALL without a serial and ANSWER both give
        // MEETING_APP with ROOM_PASSWORD, and roomId is set the same way in every branch.
        if (operation.code == EvcOperationEnum.CALL.code) {
            if (!TextUtils.isEmpty(deviceSerial)) {
                param?.otherId = deviceSerial
                param?.otherChannelId = channel
                param?.devStreamType = EvcDevStreamType.MAIN_STREAM // 主码流or子码流
                param?.authType = EvcAuthType.DEVICE_TOKEN
                param?.otherClientType = EvcClientType.MEETING_DEVICE

            } else {
                param?.otherClientType = EvcClientType.MEETING_APP
                param?.authType = EvcAuthType.ROOM_PASSWORD // 手机端创建房间使用房间密码
            }
            param?.roomId = roomId
        } else {
            param?.otherClientType = EvcClientType.MEETING_APP
            param?.authType = EvcAuthType.ROOM_PASSWORD // 手机端加入房间使用房间密码
            param?.roomId = roomId
        }
        param?.operation = operation // 创建房间还是加入房间
        // 房间相关信息
        param?.serverIp = vtmIp
        param?.serverPort = vtmPort
        // 设置本机类型 见 EvcClientType
        param?.selfClientType = EvcClientType.ANDROID_PHONE// 指app
        param?.streamType = EvcStreamType.MEETING_TALK

        param?.selfId = username
        param?.enableAudio = enableMic
        param?.enableVideo = enableCamera
        param?.password = password
        param?.clientId = clientId // 回调对接上层窗口的标识，sdk 内用于区分窗口，可在 setDisplay 时对应
        param?.customId = customId
        // mRoomId is set before handing off to the base call, so isTalking is true from this point
        // on.
        mRoomId = roomId
        startVideoTalk(param)
    }



    /**
     * 创建项目
     */
    @Throws(BaseException::class)
    fun createProject(
        accessToken: String,
        projectId: String,
        projectName: String
    ): String {
        // Runs on the caller's thread and may throw BaseException. Unlike the meeting methods, it
        // starts no thread of its own.
        return HttpApi.createProject(accessToken, projectId, projectName,20)
    }

    /**
     * 历史录像和AI分析服务 开始记录会议录制
     */
    @Throws(BaseException::class)
    fun startConRecord(
        accessToken: String,
        roomId: Int,
        recUsers: String,
        projectId: String,
        field: String,
        customId: String?
    ): String {
        // Like createProject, it runs on the caller's thread and returns HttpApi's string
        // unchanged.
        return HttpApi.startConRecord(accessToken, roomId, recUsers,projectId, field, customId)
    }

    /**
     * 历史录像和AI分析服务 结束会议录制
     */
    @Throws(BaseException::class)
    fun stopConRecord(accessToken: String,roomId: Int,customId: String?): String {
        return HttpApi.stopConRecord(accessToken,roomId,customId)
    }

    /**
     * 历史录像和AI分析服务 查询会议录制列表
     */
    @Throws(BaseException::class)
    fun searchConRecord(accessToken: String, projectId: String, field: String): String {
        return HttpApi.searchConRecord(accessToken,projectId,field)
    }

    /**
     * Holds its own references to callback and param, which the outer setters keep in step. Events
     * that arrive while callback is null are only logged.
     */
    private class InnerCallback(var callback: CallBack?,var param:EvcParam?) : EvcMsgCallback() {
        private val TAG = "InnerCallback"

        override fun onMessage(code: Int, desc: String) {
            LogUtil.e(TAG, "onMessage: ${code}\n${desc}")
            // Every SDK message is passed on as onError with the SDK's own code and text.
            callback?.onError(code, desc)
        }

        override fun onRcvLucidMsg(msg: String) {
            LogUtil.e(TAG, "onRcvLucidMsg: $msg")
        }

        override fun onRoomCreated(roomId: Int) {
            LogUtil.d(TAG, "onRoomCreated: $roomId")
            // clientId and customId come from param, as filled by startVideoTalk, not from the
            // event itself.
            callback?.onRoomCreated(roomId, param!!.clientId, param!!.customId)
        }

        override fun onCallEstablished(width: Int, height: Int, clientId: Int) {
            LogUtil.d(TAG, "onCallEstablished: width=$width, height=$height clientId=$clientId")
            // The SDK's call-established event carries the first frame's size and reaches the
            // caller as onFirstFrameDisplayed.
            callback?.onFirstFrameDisplayed(width, height, clientId)
        }

        override fun onJoinRoom(roomId: Int, clientId: Int, username: String) {
            LogUtil.d(TAG, "onJoinRoom: $roomId, $clientId, $username")
            // customId is read from param, so every join in a meeting reports the same value that
            // startVideoTalk set.
            callback?.onJoinRoom(roomId, clientId, username, param!!.customId)

        }

        override fun onQuitRoom(roomId: Int, clientId: Int) {
            LogUtil.d(TAG, "onQuitRoom: $roomId, $clientId")
            callback?.onQuitRoom(roomId, clientId)
        }

        /**
         * Refusal, no-answer and hang-up events are received here but not forwarded to CallBack.
         */
        override fun onOtherRefused() {
        }


        override fun onOtherNoneAnswered() {
        }

        override fun onOtherHangedUp(){
        }
        override fun onBadNet(delayTimeMs: Int) {
            LogUtil.d(TAG, "onBadNet: $delayTimeMs")
            callback?.onBadNet(delayTimeMs)
        }
    }

}
