/*
 * Drives one peer-to-peer audio/video talk session held by a native library reached through JNA.
 * The constructor creates the native session with this object as its message callback. It also
 * starts a worker thread whose Handler runs capture startup, audio routing and app callbacks in
 * posting order. start packs P2PTalkParam into a native structure and starts the session; native
 * events then arrive through onMsg, and the start-input event launches camera and microphone
 * capture via startAV. stop ends capture before the native session, and release destroys the
 * native session and the worker thread.
 */
package com.oblatix.videotalk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.utils.LogUtil;
import com.oblatix.mediarecoder.video.MyRenderer;
import com.oblatix.videotalk.custom.SoftAudioController;
import com.oblatix.videotalk.jna.BavClientJoinInfo;
import com.oblatix.videotalk.jna.BavClientSBavCmd;
import com.oblatix.videotalk.jna.PCMCallback;
import com.oblatix.videotalk.jna.StructureRtcP2PParam;
import com.oblatix.videotalk.jna.VideoTalkDisPlayInfo;
import com.oblatix.videotalk.p2ptalk.ByteArrayByReference;
import com.oblatix.videotalk.p2ptalk.P2PPunchInfoResp;
import com.oblatix.videotalk.p2ptalk.P2PTalkParam;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.File;

public class EZRtcP2PImpl implements JNAApi.MsgCallback {
    private static final String TAG = "EZRtcP2PImpl";

    /**
     * Zero means there is no native session. release resets it to 0, and most calls into native
     * code check it first, so they become no-ops afterwards.
     */
    private long mNativeHandle;
    private EZCameraRecorder mVideoRecorder;
    private EZMicPhoneRecorder mAudioRecorder;
    private TaskManager mTaskManager;

    private Context mContext;
    private EZEZRtcP2PCallback mCallBack;
    private MyRenderer myRenderer;

    private boolean videoEnable = true;
    private boolean audioEnable = true;

    private VideoConfiguration videoConfiguration;
    private AudioConfiguration audioConfiguration;

    private Surface mLocalSurface;

    private Surface mRemoteSurface;

    /**
     * Bound to the TaskManager looper, so work posted here (startAV, audio manager setup, app
     * callbacks) runs one task at a time in posting order.
     */
    private Handler mHandler;

    /**
     * Client id from the most recent join event. setRemoteWindow binds the remote surface to it,
     * and it is 0 until a join arrives.
     */
    private int mPeerClientId;
    /**
     * Saved by start and handed to the SoftAudioController when startAV next creates an audio
     * recorder.
     */
    private String debugPath;

    static {
        // Runs once when the class loads, before any instance is built.
        EZVideoTalk.getSdkVersionInfo();
    }



    /**
     * Keeps only the application context, so the recorders built later from mContext never hold
     * the caller's context.
     */
    EZRtcP2PImpl(Context context) {

        mContext = context.getApplicationContext();
        mTaskManager = new TaskManager();
        mHandler = new Handler(mTaskManager.getLooper());
        // Field initializers run before this body, so mLogCallback is already non-null here.
        // mHandler is assigned first, so any onMsg call from this point on can post.
        mNativeHandle = JNAApi.sJNAApi.ez_meeting_create(this, mLogCallback);


        myRenderer = MyRenderer.create(mContext);



    }

    /**
     * The local surface goes only to the renderer for preview; the native session is not given it.
     */
    void setLocalWindow(Surface localSurface, Activity activity) {
        mLocalSurface = localSurface;
        myRenderer.setPreviewSurface(localSurface, 0, activity);
    }

    /**
     * Can be called before the peer joins: the surface is stored and, while a native handle
     * exists, bound to whatever mPeerClientId holds at this moment, which is 0 before any join
     * event.
     */
    synchronized void setRemoteWindow(android.view.Surface surface) {
        mRemoteSurface = surface;
        if (mNativeHandle != 0) {
            NativeAPI.setDisplay(mNativeHandle, mRemoteSurface, mPeerClientId, 0);
        }
    }

    void setLocalIP(String ip) {
        if (mNativeHandle != 0) {
            JNAApi.sJNAApi.ez_p2p_set_local_ip(mNativeHandle, ip);
        }
    }

    /**
     * 开始p2p对讲
     * @param param 参数
     * @return 句柄无效时返回 -1
     */
    int start(P2PTalkParam param) {
        LogUtil.i(TAG, "p2pTalk Start");
        if (mNativeHandle == 0) {
            return -1;
        }
        debugPath = param.debugFilePath;
        StructureRtcP2PParam.ByReference p2pParams = new StructureRtcP2PParam.ByReference();
        p2pParams.m_iCltType = 3;
        p2pParams.m_iRoomId = param.roomId;
        p2pParams.m_uClientId = param.clientId;
        // Each string's bytes are copied whole, so each must fit its target array or arraycopy
        // throws.
        System.arraycopy(param.password.getBytes(), 0, p2pParams.m_szPassword, 0, param.password.getBytes().length);
        // At most the first 40 bytes of secretKey are copied.
        System.arraycopy(param.secretKey.getBytes(), 0, p2pParams.m_szSecretKey, 0, Math.min(40, param.secretKey.getBytes().length));
        System.arraycopy(param.customerId.getBytes(), 0, p2pParams.m_szCustomId, 0, param.customerId.getBytes().length);
        System.arraycopy(param.extensions.getBytes(), 0, p2pParams.m_szExtensionParas, 0, param.extensions.getBytes().length);

        // Directories are created only for a non-empty path; the path bytes are copied into the
        // structure either way.
        if (!TextUtils.isEmpty(param.debugFilePath)) {
            File file = new File(param.debugFilePath);
            file.mkdirs();
        }
        System.arraycopy(param.debugFilePath.getBytes(), 0, p2pParams.m_szFilePath, 0, param.debugFilePath.getBytes().length);
        // JNA's write() copies the Java field values into the structure's native memory, which
        // ez_p2p_start reads through the reference.
        p2pParams.write();
        // Audio manager setup is posted to the worker thread, so it can still be pending when
        // ez_p2p_start returns below.
        mHandler.post(() -> {
            EZAudioManager.getInstance().init(mContext);
            EZAudioManager.getInstance().setAudioMode(true);
            EZAudioManager.getInstance().enableAutoRouter();
        });
        LogUtil.i(TAG, "p2pStart" + p2pParams.toJson());
        return JNAApi.sJNAApi.ez_p2p_start(mNativeHandle, p2pParams);
    }

    /**
     * Capture is stopped before the native session, so the recorders stop pushing into it first.
     * The audio manager is uninitialised on the calling thread, not posted.
     */
    void stop(int from) {
        stopAV();
        if (mNativeHandle != 0) {
            JNAApi.sJNAApi.ez_p2p_stop(mNativeHandle, from);
        }
        EZAudioManager.getInstance().uninit();
    }

    /**
     * Runs on the worker thread when onMsg receives the start-input event. It rereads videoEnable
     * and audioEnable on each call, so configAV only changes what the next call starts.
     */
    void startAV() {
        if (videoEnable) {
            // The camera recorder is created once and reused. A configuration set after the first
            // startAV does not reach it.
            if (mVideoRecorder == null) {
                mVideoRecorder = new EZCameraRecorder(myRenderer);
                mVideoRecorder.setHandler(mNativeHandle, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_VIDEO);
                if (videoConfiguration == null) {
                    videoConfiguration = VideoConfiguration.createDefault();
                    videoConfiguration.codecOnPreview = false;
                }
                mVideoRecorder.setVideoConfiguration(videoConfiguration);
            }
            mVideoRecorder.setCanPushData(true);
            mVideoRecorder.start();
        }
        // Unlike the camera recorder, the audio recorder is nulled by stopAV. Each start after a
        // stop therefore builds a new one from the current audioConfiguration and debugPath.
        if (audioEnable) {
            if (mAudioRecorder == null) {
                mAudioRecorder = new EZMicPhoneRecorder(mContext, new SoftAudioController(mContext, debugPath, 2));
                mAudioRecorder.setAudioConfig(audioConfiguration);
                mAudioRecorder.setHandler(mNativeHandle, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_AUDIO, false);
            }
            mAudioRecorder.setCanPushData(true);
            mAudioRecorder.start();
            // The PCM callback, which feeds native PCM into the recorder, is registered only when
            // a configuration exists and captureInner or aec is off. With no configuration, or
            // with both on, the recorder's session id goes to ez_talk_setSoundMode instead. For
            // example, a null configuration picks sound mode, while captureInner true with aec
            // false picks the PCM callback.
            if (audioConfiguration != null && (!audioConfiguration.captureInner || !audioConfiguration.aec)) {
                JNAApi.sJNAApi.ez_meeting_setPCMCallback(mNativeHandle, pcmCallback);
            } else {
                JNAApi.sJNAApi.ez_talk_setSoundMode(mNativeHandle, 0, mAudioRecorder.getSessionId());
            }

        }
    }

    /**
     * The camera recorder is only stopped and kept for reuse, so its configuration persists. The
     * audio recorder is released, and its PCM callback is cleared before the field is nulled.
     */
    void stopAV() {
        if (mVideoRecorder != null) {
            mVideoRecorder.stop();
        }
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            mAudioRecorder.release();
            JNAApi.sJNAApi.ez_meeting_setPCMCallback(mNativeHandle, null);
            mAudioRecorder = null;
        }
    }

    /**
     * 获取打洞信息
     * @param role 角色
     * @return 返回数据
     */
    P2PPunchInfoResp getPunchInfo(EZRtcP2P.EZ_P2P_ROLE role) {
        // Native code gets a 128-byte buffer and a length preset to 128, and the length is read
        // back afterwards. Data is copied only when ret is 0 and len is positive, so a returned
        // len of 60 yields a 60-byte array, while a failure leaves data at P2PPunchInfoResp's
        // default.
        P2PPunchInfoResp resp = new P2PPunchInfoResp();
        ByteArrayByReference byteArrayByReference = new ByteArrayByReference(128);
        IntByReference intByReference = new IntByReference(128);
        resp.ret = JNAApi.sJNAApi.ez_p2p_getPunchInfo(mNativeHandle, role.ordinal(), byteArrayByReference, intByReference);
        resp.len = intByReference.getValue();
        if (resp.ret == 0 && resp.len > 0) {
            resp.data = byteArrayByReference.getPointer().getByteArray(0, resp.len);
        }
        return resp;
    }

    /**
     * 设置对端连接信息
     *
     * @param data 对端连接信息
     * @return ret 错误码 0成功
     */
    int setPeerConnection(byte[] data) {
        if (mNativeHandle != 0) {
            // The blob is copied into native memory of exactly data.length bytes and also logged
            // as text; -1 is returned when there is no native handle.
            Pointer pData = new Memory(data.length);
            pData.write(0, data, 0, data.length);
            LogUtil.i(TAG, "setPeerConnection " + new String(data));
            return JNAApi.sJNAApi.ez_p2p_setPeerConnectInfo(mNativeHandle, pData, data.length);
        }
        return -1;
    }

    /**
     * Stored on the shared CameraHolder instance rather than in this object.
     */
    void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
        CameraHolder.instance().setConfiguration(cameraConfiguration);
    }

    void switchCamera() {
        if (myRenderer != null) {
            myRenderer.switchCamera();
        }
    }

    /**
     * The caller's object is kept and altered (codecOnPreview set false). It reaches the camera
     * recorder only if set before the first startAV with video enabled.
     */
    void setVideoConfiguration(VideoConfiguration videoConfiguration) {
        this.videoConfiguration = videoConfiguration;
        this.videoConfiguration.codecOnPreview = false;
    }

    void setAudioConfiguration(AudioConfiguration audioConfiguration) {
        this.audioConfiguration = audioConfiguration;
    }

    /**
     * Only read by startAV, so recorders already running are not stopped or started here.
     */
    void configAV(boolean enableAudio, boolean enableVideo) {
        this.audioEnable = enableAudio;
        this.videoEnable = enableVideo;
    }

    /**
     * Both log sources reach this callback: LogUtil messages with level 0, and native messages
     * through mLogCallback with level 1. Both wrappers read mEZLogCallback at each message, so
     * passing null silences both sources.
     */
    void setLogCallback(EZLogCallback callback) {
        mEZLogCallback = callback ;

        LogUtil.setLogCallback(new LogUtil.LogCallback() {
            @Override public void onRcvLog(String s) {
                if (mEZLogCallback != null) {
                    mEZLogCallback.onRcvLog(0, s);
                }
            }
        });
    }

    void setMsgCallBack(EZEZRtcP2PCallback callBack) {
        mCallBack = callBack;
    }

    void startLocalVideoRecord(String path) {
        if (mVideoRecorder != null) {
            mVideoRecorder.startLocalVideoRecord(path);
        }
    }

    void stopLocalVideoRecord() {
        if (mVideoRecorder != null) {
            mVideoRecorder.stopLocalVideoRecord();
        }
    }

    /**
     * After this, every method guarded by mNativeHandle does nothing. The renderer is torn down
     * through its static destroy, and LogUtil's callback is cleared.
     */
    void release() {
        if (mNativeHandle != 0) {
            JNAApi.sJNAApi.ez_talk_destroy(mNativeHandle);
            mNativeHandle = 0;
        }
        mTaskManager.quit();
        MyRenderer.destroy();
        LogUtil.setLogCallback(null);
    }

    private EZLogCallback mEZLogCallback;
    /**
     * Reads a NUL-terminated string from offset 0, so its length comes from the terminator rather
     * than nDataLen.
     */
    private JNAApi.LogCallback mLogCallback = new JNAApi.LogCallback() {
        @Override
        public void onLog(Pointer pData, int nDataLen, long pUser) {
            String s = pData.getString(0);
            if (s != null) {
                if (mEZLogCallback != null) {
                    mEZLogCallback.onRcvLog(1, s);
                }
            }
        }
    };

    /**
     * Each call copies len bytes into a fresh Java array before handing it to the recorder. Once
     * stopAV nulls the recorder, a late call copies the bytes and drops them.
     */
    private PCMCallback pcmCallback = new PCMCallback() {
        @Override
        public void onAudioData(Pointer data, int len) {
            byte[] pcm = new byte[len];
            data.read(0, pcm, 0, len);
            if (mAudioRecorder != null) {
                mAudioRecorder.inputAudioData(pcm, len);
            }
        }
    };

    /**
     * msgType 0 carries notifications and 1 errors. Codes handled in the switches return early.
     * Any other code, including any code from another msgType, goes through filteredBySDK and then
     * to sendEventCodeToApp.
     */
    @Override
    public int onMsg(int msgType, int msgCode, Pointer pData, int nDataLen, long pUser, int clientId) {

        if (msgType == 0) {
            switch (msgCode) {
                case EZEventCodeConstants.BAV_CLIENT_EVENT_START_INPUT_DATA: {
                    LogUtil.i(TAG, "开始推流");
                    // startAV is posted, not called, so capture starts on the worker thread and
                    // this callback returns at once.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startAV();
                        }
                    });
                }
                return 0;
                case EZEventCodeConstants.BAV_CLIENT_EVENT_CMD: {
                    BavClientSBavCmd sBavCmd = new BavClientSBavCmd(pData);
                    sBavCmd.read();
                    return 0;
                }
                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_JOIN_ROOM:
                {
                    // Parsed here and captured as final, so the posted callback sees it.
                    final BavClientJoinInfo joinInfo = new BavClientJoinInfo(pData);
                    joinInfo.read();
                    LogUtil.i(TAG, "onMsg----有客户端加入房间" + joinInfo.toString());

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onJoinRoom(joinInfo);
                            }
                        }
                    });
                    // Set on the callback thread right after posting, so mPeerClientId can change
                    // before onJoinRoom runs.
                    mPeerClientId = joinInfo.m_uClientId;

                }
                return 0;
                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_QUIT_ROOM: {
                    LogUtil.i(TAG, "onMsg----有客户端退出房间");

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                // The room id is fetched from native status when the posted task
                                // runs, while clientId is the value passed into this onMsg.
                                int roomId = JNAApi.sJNAApi.ez_talk_getStatusParam(mNativeHandle).iRoomId;
                                mCallBack.onQuitRoom(roomId, clientId);
                            }
                        }
                    });
                }
                return 0;
                case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_DISPLAY:
                    LogUtil.i(TAG, "onMsg----首帧显示");
                    // Width and height are parsed on this thread; the posted task reports them
                    // with a room id fetched when it runs.
                    final VideoTalkDisPlayInfo videoInfo = new VideoTalkDisPlayInfo(pData);
                    videoInfo.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            int remoteWidth = videoInfo.width;
                            int remoteHeight = videoInfo.height;
                            if (mCallBack != null) {
                                mCallBack.onFirstFrameDisplayed(JNAApi.sJNAApi.ez_talk_getStatusParam(mNativeHandle).iRoomId, remoteWidth, remoteHeight);
                            }
                            LogUtil.i(TAG, "首帧显示:width = " + remoteWidth + ",height = " + remoteHeight);
                        }
                    });

                    return 0;
                case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_STREAMDELAY:
                    // Unlike the other events, this one calls the app directly on the thread that
                    // invoked onMsg, passing nDataLen as the delay in milliseconds.
                    if (mCallBack != null) {
                        mCallBack.onBadNet(JNAApi.sJNAApi.ez_talk_getStatusParam(mNativeHandle).iRoomId, nDataLen);
                        LogUtil.w(TAG, "onMsg----onBadNet " + nDataLen + "ms");
                    }
                    return 0;
            }
        } else if (msgType == 1) {

            switch (msgCode) {
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_ROOM_INVALID:
                    LogUtil.i(TAG, "onMsg----房间号无效");
                    // This posts sendEventCodeToApp, which posts again, so onError runs two tasks
                    // later on the worker thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendEventCodeToApp(msgType, msgCode);
                        }
                    });
                    return 0;
            }
        }
        // Only codes not returned above reach here, and those that filteredBySDK matches are
        // dropped without any callback.
        if (filteredBySDK(msgType, msgCode)) {
            //do nothing
        } else {
            LogUtil.i(TAG, "onMsg----msg type is: " + msgType + ", msg code is " + msgCode);
            sendEventCodeToApp(msgType, msgCode);
        }
        return 0;
    }

    /**
     * 在处理线程上把通知(msgType 0)或错误(msgType 1)回调给应用
     */
    private void sendEventCodeToApp(final int msgType, final int msgCode) {
        // Checked before posting and again inside the task, since setMsgCallBack can change it in
        // between. A msgType other than 0 or 1 posts a task that calls nothing.
        if (mCallBack == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    if (msgType == 0) {
                        mCallBack.onNotify(msgCode);
                    } else if (msgType == 1) {
                        mCallBack.onError(msgCode);
                    }
                }
            }
        });
    }

    /**
     * Returns true to suppress: for msgType 0 only codes 7 and 8, and for any other msgType only
     * 1001, 50001, 50032 and 60032, with 1001 also logged. So onMsg(0, 5) reaches onNotify(5),
     * while onMsg(1, 50001) is dropped.
     */
    private boolean filteredBySDK(int msgType, int msgCode) {
        boolean isNeedFilter = true;
        if (msgType == 0) {
            switch (msgCode) {
                case 7:
                case 8:
                    break;
                default:
                    isNeedFilter = false;
                    break;
            }
        } else {
            switch(msgCode){
                case 1001: LogUtil.i(TAG, "流头达到"); break;
                case 50001: break;
                case 50032: break;
                case 60032: break;
                default: isNeedFilter = false;break;
            }
        }
        return isNeedFilter;
    }
}
