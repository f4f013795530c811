/*
 * EZMeetingCall runs a multi-party meeting talk on top of EZBaseCall. A create or join request
 * runs on a background thread: it rejects encrypted devices, gets room details from
 * ServerInfoManager, fills the shared EvcParam and starts the talk. Native events reach the user's
 * CallBack through InnerCallback, which reads clientId and customId back from that same EvcParam.
 * Each remote client's video goes to a Surface kept in surfaceMap and bound through TextureView
 * listeners. Callback and param should be set before creating or joining, since a null param makes
 * every field write in startVideoTalk a no-op.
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
import com.oblatix.sdk.videotalk.EvcParamValueEnum
import com.oblatix.sdk.videotalk.common.ServerInfoManager
import com.oblatix.sdk.videotalk.util.HttpApi
import com.oblatix.videotalk.JNAApi
import com.videogo.exception.BaseException
import com.videogo.openapi.EZOpenSDK
import com.videogo.util.LocalInfo
import com.videogo.util.LogUtil
import kotlin.concurrent.thread

/**
 * 多方对讲（多直播）呼叫
 *
 * 使用说明
 * 1、定义对象：var ezMeetingCall = EZMeetingCall()
 * 2、设置回调：ezMeetingCall.callback = callBack，回调类型为 EZMeetingCall.CallBack
 * 3、创建或者加入会议，通过如下方法
 *       createMeeting 创建会议
 *       createMeetingWithDevice 用设备信息创建会议
 *       joinMeeting 申请加入会议
 *    设置会议显示，调用如下方法
 *       showJoinUser
 *    退出会议，通过如下方法
 *       quitMeeting
 *   会议其他可用功能，通过如下方法
 *       enableCamera
 *       enableMic
 */

class EZMeetingCall(
    localWindowView: EvcLocalWindowView? = null,
    username: String = "",
    enableCamera: Boolean = true,
    enableMic: Boolean = true,
    callback: CallBack? = null,
    param: EvcParam? = null,
    params: VideoCallParams = VideoCallParams()
) : EZBaseCall(localWindowView, params, InnerCallback(callback, param)) {

    /**
     * Tag for the error logs written when a create or join attempt fails.
     */
    private val TAG: String = "EZMeetingCall"

    /**
     * Reassigning this changes where create/join errors and native events go: the setter hands it
     * to InnerCallback too, as the one for param does.
     */
    var callback: CallBack? = callback
        set(value) {
            field = value
            (mEvcMsgCallback as? InnerCallback)?.callback = value
        }
    /**
     * This is the object startVideoTalk fills and passes to the base class, so its fields are
     * overwritten on each create or join.
     */
    var param: EvcParam? = param
        set(value) {
            field = value
            (mEvcMsgCallback as? InnerCallback)?.param = value
        }
    /**
     * Keyed by clientId, with one Surface per client; whenever an entry is replaced or removed in
     * this class, the old Surface is released.
     */
    var surfaceMap: HashMap<Int, Surface> = HashMap<Int, Surface>()
    var localWindowView: EvcLocalWindowView? = localWindowView
    /**
     * username, enableCamera and enableMic are copied into param only when a meeting starts, so
     * changing them later affects the next create or join.
     */
    var username: String = username
    var enableCamera: Boolean = enableCamera
    var enableMic: Boolean = enableMic

    /**
     * Set just before the native talk starts and cleared at the end of quitMeeting's thread;
     * isTalking reads only this.
     */
    private var mRoomId: Int? = null

    /**
     * Passing deviceSerial turns on the encryption check and makes startVideoTalk use device-token
     * auth with the device as the other party.
     */
    fun createMeetingWithDevice(
        deviceSerial: String,
        channel: Int = 1,
        password: String? = null,
        customId: String?,
        limit: String?
    ) {
        createOrJoinMeeting(
            operation = EvcParamValueEnum.EvcOperationEnum.CALL,
            deviceSerial = deviceSerial,
            channel = channel,
            password = password,
            customId = customId,
            limit = limit
        )
    }

    /**
     * No device serial is passed, so the default empty serial skips the encryption check and
     * room-password auth is used.
     */
    fun createMeeting(
        password: String? = null,
        customId: String?,
        limit: String?
    ) {
        createOrJoinMeeting(
            operation = EvcParamValueEnum.EvcOperationEnum.CALL,
            password = password,
            customId = customId,
            limit = limit
        )
    }

    /**
     * ANSWER makes createOrJoinMeeting look up the existing room by roomId instead of generating a
     * new one.
     */
    fun joinMeeting(roomId: Int, password: String? = null, customId: String?) {
        createOrJoinMeeting(
            operation = EvcParamValueEnum.EvcOperationEnum.ANSWER,
            roomId = roomId,
            password = password,
            customId = customId
        )
    }

    /**
     * Teardown runs on a new thread, so this returns at once and isTalking stays true until
     * release has finished.
     */
    fun quitMeeting() {
        thread {
            stopVideoTalk()
            release()
            mRoomId = null
        }
    }

    /**
     * The flag is stored before the stream call, so a later meeting start uses the same choice.
     */
    fun enableCamera(enable: Boolean) {
        enableCamera = enable
        if (enable) {
            startVideo()
        } else {
            stopVideo()
        }
    }

    /**
     * Same pattern as enableCamera: the flag is kept for the next start and audio is switched now.
     */
    fun enableMic(enable: Boolean) {
        enableMic = enable
        if (enable) {
            startAudio()
        } else {
            stopAudio()
        }
    }

    fun isTalking(): Boolean {
        return mRoomId != null
    }

    /**
     * 用户离开房间，移除其画面
     */
    fun leaveRoom(clientId: Int) {
        // The stored Surface is dropped and released first so a later showJoinUser does not
        // rebind it.
        surfaceMap.remove(clientId)?.release()
        // Detaching with null stops frames going to the removed view.
        setDisplay(null, clientId)
    }

    fun showJoinUser(textureView: TextureView, clientId: Int) {
        // If a Surface is already stored for this client, it is rebound at once, before the
        // TextureView reports anything.
        val clientIds = surfaceMap.keys
        if (clientIds.contains(clientId)) {
            setDisplay(surfaceMap[clientId], clientId)
        }
        // Assigning the listener replaces any listener already on this TextureView, so one view
        // serves one clientId at a time.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            private val TAG = "MeetSurfaceTextureListener"
            // Only the size-change path sets this. For example, after Available stores Surface A,
            // the first size change still sees null, stores a new Surface B (releasing A) and
            // binds B; later size changes only refresh the window.
            var mLastSurface: SurfaceTexture? = null

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture?,
                width: Int,
                height: Int
            ) {
                LogUtil.d(TAG, "onSurfaceTextureAvailable  $clientId")
                if (mLastSurface == null) {
                    setDisplay(Surface(surface).also { surfaceMap.put(clientId, it)?.release() }, clientId)
                    mLastSurface = surface
                } else {
                    // With a Surface already bound, the size change only needs the native side to
                    // redraw for the new size.
                    refreshWindow(clientId)
                }
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                LogUtil.d(TAG, "onSurfaceTextureDestroyed  $clientId")
                // The display is detached and its Surface dropped before returning true, which
                // lets the TextureView release the SurfaceTexture.
                setDisplay(null, clientId)
                surfaceMap.remove(clientId)?.release()
                return true
            }

            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture?,
                width: Int,
                height: Int
            ) {
                LogUtil.d(TAG, "onSurfaceTextureAvailable  $clientId")
                // Each Available call wraps the new SurfaceTexture in a fresh Surface.
                val sur = Surface(surface)
                // Kept so showJoinUser can rebind this client later; the Surface it replaces is
                // released.
                surfaceMap.put(clientId, sur)?.release()
                setDisplay(sur, clientId)
            }
        }
    }

    /**
     * 多直播创建/加入会议
     */
    private fun createOrJoinMeeting(
        operation: EvcParamValueEnum.EvcOperationEnum,
        roomId: Int? = null,
        deviceSerial: String? = "",
        channel: Int = 1,
        password: String? = null,
        customId: String?,
        limit: String? = ""
    ) {
        // Logging is switched on before the background work so that its log output is recorded.
        setLogPrintEnable(true)
        // Network lookups and the native start run off the caller's thread, so every
        // CallBack.onError from here arrives on this background thread.
        thread {
            try {
                // TextUtils.isEmpty treats both null and "" as empty, so only a real serial
                // triggers the device lookup.
                if (!TextUtils.isEmpty(deviceSerial)) {
                    // 判断是否是加密设备
                    val deviceInfo = EZOpenSDK.getInstance().getDeviceInfo(deviceSerial)
                    if (deviceInfo.isEncrypt.equals(1)) {
                        callback?.onError(
                            EvcErrorMessage.MULTI_CALL_FAILED_DEVICE_ENCRYPT.code,
                            EvcErrorMessage.MULTI_CALL_FAILED_DEVICE_ENCRYPT.desc
                        )
                        // Nothing has started yet, so the error is reported without calling
                        // quitMeeting.
                        return@thread
                    }
                }
                // CALL asks the server to generate a new room from the password, customId and
                // limit, while ANSWER fetches an existing room by id.
                val roomInfoResp =
                    if (operation == EvcParamValueEnum.EvcOperationEnum.CALL) {
                        ServerInfoManager.getInstance().genRoomInfoByPassword(
                            password, customId, limit
                        )
                    } else {
                        ServerInfoManager.getInstance()
                            .getRoomInfoByRoomId(roomId, customId, password)
                    }
                val roomInfo = roomInfoResp.conferenceInfos
                val clientId = roomInfoResp.clientId
                // This shadows the parameter: the server's customId is used from here on, but the
                // catch blocks still see the caller's value.
                val customId = roomInfoResp.customId
                val vcAddr = roomInfoResp.conferenceInfos.getVcIp()
                val vcPort = roomInfoResp.conferenceInfos.getVcPort()
                startVideoTalk(
                    operation,
                    roomInfo.roomId,
                    password,
                    roomInfo.vtmIp,
                    roomInfo.vtmPort,
                    deviceSerial = deviceSerial,
                    channel = channel,
                    clientId = Integer.parseInt(clientId),
                    customId = customId,
                    vcAddr,
                    vcPort
                )
            } catch (e: BaseException) {
                // On an SDK error, teardown starts on its own thread, then the error code is
                // reported, so the callback may run before teardown finishes.
                LogUtil.e(TAG, e.message, e)
                quitMeeting()
                callback?.onError(e.errorCode, e.message ?: "")
            } catch (e: Exception) {
                // Any non-BaseException, including a non-numeric clientId, initialises LocalInfo
                // if it is missing and reruns the whole flow with the same arguments on a new
                // thread; with LocalInfo already there it is reported as UNKNOWN.
                if (LocalInfo.getInstance() == null) {
                    // The retry starts another thread with the original arguments, and this thread
                    // then ends.
                    LocalInfo.init(EZOpenSDK.getInstance().application, EZOpenSDK.getInstance().key);
                    createOrJoinMeeting(
                        operation,
                        roomId,
                        deviceSerial,
                        channel,
                        password,
                        customId,
                        limit
                    )
                } else {
                    // When LocalInfo is already present the exception is only logged and reported
                    // as UNKNOWN after teardown starts.
                    LogUtil.e(TAG, e.message, e)
                    quitMeeting()
                    callback?.onError(EvcErrorMessage.UNKNOWN.code, e.message ?: "")
                }
            }
        }
    }

    /**
     * 按会议信息填写EvcParam并开启对讲
     */
    private fun startVideoTalk(
        operation: EvcParamValueEnum.EvcOperationEnum,
        roomId: Int,
        password: String? = null,
        vtmIp: String,
        vtmPort: Int,
        deviceSerial: String? = "",
        channel: Int = 1,
        clientId: Int,
        customId: String?,
        vcAddr: String?,
        vcPort: Int
    ) {
        // A token is requested for every meeting operation, whatever branch follows.
        param?.needToken = true
        // Operations are compared by code. Only CALL chooses between app and device setup, and
        // every other operation is treated as joining.
        if (operation.code == EvcParamValueEnum.EvcOperationEnum.CALL.code) {
            if (TextUtils.isEmpty(deviceSerial)) {
                // 不带设备信息创建会议
                param?.otherClientType = EvcParamValueEnum.EvcClientType.MEETING_APP
                param?.authType = EvcParamValueEnum.EvcAuthType.ROOM_PASSWORD

            } else {
                // 带设备信息创建会议
                param?.otherId = deviceSerial
                param?.otherChannelId = channel
                param?.devStreamType = EvcParamValueEnum.EvcDevStreamType.MAIN_STREAM
                // 多直播设备token鉴权时，这个值为 DEVICE_TOKEN
                param?.authType = EvcParamValueEnum.EvcAuthType.DEVICE_TOKEN
                param?.otherClientType = EvcParamValueEnum.EvcClientType.MEETING_DEVICE
            }
            // Both branches store the server-given roomId, not any id the caller passed in.
            param?.roomId = roomId
        } else {
            // 加入创建会议
            param?.otherClientType = EvcParamValueEnum.EvcClientType.MEETING_APP
            param?.authType = EvcParamValueEnum.EvcAuthType.ROOM_PASSWORD
            param?.roomId = roomId
        }

        param?.operation = operation
        // 视频会议服务器IP，由视频对讲服务器返回
        param?.serverIp = vtmIp
        // 视频会议服务器端口，由视频对讲服务器返回
        param?.serverPort = vtmPort
        // 访问方客户端类型,App端默认为ANDROID_PHONE
        param?.selfClientType = EvcParamValueEnum.EvcClientType.ANDROID_PHONE
        // 多直播该值为 MEETING_TALK
        param?.streamType = EvcParamValueEnum.EvcStreamType.MEETING_TALK
        // 本端账号id
        param?.selfId = username
        // 是否开启mic音频
        param?.enableAudio = enableMic
        // 是否开启摄像头拍摄
        param?.enableVideo = enableCamera
        // 会议密码，可为null
        param?.password = password
        // The address and port come from the conference info returned with the room, separate from
        // serverIp and serverPort.
        param?.m_VcAddr = vcAddr
        param?.m_Port = vcPort
        param?.clientId = clientId
        param?.customId = customId
        // This is set before the native start, so isTalking is true even if startVideoTalk(param)
        // then fails.
        mRoomId = roomId
        // Hands the filled param to the base-class overload, which reports events through the
        // InnerCallback given at construction.
        startVideoTalk(param)
    }

    /**
     * 创建工程项目: 用于会议记录保存回看
     */
    @Throws(BaseException::class)
    fun createProject(accessToken: String, projectId: String, projectName: String): String {
        // Runs synchronously on the caller's thread and passes HttpApi's string result or
        // BaseException straight through.
        return HttpApi.createProject(
            accessToken, projectId, projectName, 20
        )
    }

    /**
     * 开启会议记录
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
        // Also synchronous. The roomId is supplied by the caller and is not taken from mRoomId.
        return HttpApi.startConRecord(
            accessToken,
            roomId,
            recUsers,
            projectId,
            field,
            customId
        )
    }

    /**
     * 结束会议记录
     */
    @Throws(BaseException::class)
    fun stopConRecord(
        accessToken: String,
        roomId: Int,
        customId: String?
    ): String {
        // Synchronous pass-through, with the same roomId and customId convention as
        // startConRecord.
        return HttpApi.stopConRecord(accessToken, roomId, customId)
    }

    /**
     * 搜索会议记录
     */
    @Throws(BaseException::class)
    fun searchConRecord(
        accessToken: String,
        projectId: String,
        field: String
    ): String {
        // Synchronous pass-through that returns HttpApi's result string unchanged.
        return HttpApi.searchConRecord(accessToken, projectId, field)
    }

    /**
     * Built in the superclass constructor call from the constructor arguments; the callback and
     * param setters keep it up to date. It shares the same EvcParam object, so fields written by
     * startVideoTalk are visible here.
     */
    private class InnerCallback(
        var callback: CallBack?,
        var param: EvcParam?
    ) : EvcMsgCallback() {
        private val TAG = "InnerCallback"
        /**
         * Every native message is reported to the user as an error, with its code and text
         * unchanged.
         */
        override fun onMessage(code: Int, desc: String) {
            LogUtil.e(TAG, "onMessage: $code\n$desc")
            callback?.onError(code, desc)
        }

        override fun onRcvLucidMsg(msg: String) {
            LogUtil.e(TAG, "onRcvLucidMsg: $msg")
        }

        override fun onRoomCreated(roomId: Int) {
            LogUtil.d(TAG, "onRoomCreated: $roomId")
            // clientId and customId are read from the param that startVideoTalk filled before the
            // native start.
            callback?.onRoomCreated(
                roomId,
                param?.clientId!!,
                param?.customId!!
            )
        }

        override fun onCallEstablished(width: Int, height: Int, clientId: Int) {
            LogUtil.d(TAG, "onCallEstablished: width=$width, height=$height clientId=$clientId")
            // The native call-established event is reported to the user as the first frame for
            // that client, with its size.
            callback?.onFirstFrameDisplayed(width, height, clientId)
        }

        override fun onJoinRoom(joinInfo: JNAApi.BavJoinInfo) {
            LogUtil.d(
                TAG,
                "onJoinRoom: ${joinInfo.m_uRoomId}, ${joinInfo.m_uClientId}, ${joinInfo.m_szUserName}"
            )
            // The customId passed with the join info is the server-given one stored in param.
            callback?.onJoinRoom(joinInfo, param!!.customId)
        }

        override fun onQuitRoom(roomId: Int, clientId: Int) {
            LogUtil.d(TAG, "onQuitRoom: $roomId, $clientId")
            callback?.onQuitRoom(roomId, clientId)
        }

        /**
         * Refusal, no answer and hang-up are ignored here; participants leaving arrive through
         * onQuitRoom instead.
         */
        override fun onOtherRefused() {
        }

        override fun onOtherNoneAnswered() {
        }

        override fun onOtherHangedUp() {
        }

        override fun onBadNet(delayTimeMs: Int) {
            LogUtil.d(TAG, "onBadNet: $delayTimeMs")
            callback?.onBadNet(delayTimeMs)
        }

        override fun onClientStat(clientId: Int, volume: Int) {
            // Per-client volume statistics are passed on without change.
            callback?.onClientStat(clientId, volume)
        }

        override fun onClientUpdated(bavJoinInfo: JNAApi.BavJoinInfo?) {
            // The join info may be null and is forwarded as it is.
            callback?.onClientUpdated(bavJoinInfo)
        }
    }

    /**
     * onError can be called from the background thread in createOrJoinMeeting, so implementations
     * should move to the UI thread before touching views.
     */
    interface CallBack {
        fun onError(code: Int, message: String)
        fun onRoomCreated(roomId: Int, clientId: Int, customId: String)
        fun onJoinRoom(joinInfo: JNAApi.BavJoinInfo, customId: String?)
        fun onFirstFrameDisplayed(width: Int, height: Int, clientId: Int)
        fun onQuitRoom(roomId: Int, clientId: Int)
        fun onBadNet(delayTimeMs: Int)
        fun onClientStat(clientId: Int, volume: Int)
        fun onClientUpdated(bavJoinInfo: JNAApi.BavJoinInfo?)
    }
}
