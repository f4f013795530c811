/*
 * Runs a two-way audio and video talk session on top of a native library reached through JNA.
 * start fills in the native parameters, creates a native handle (mNative), sets up audio routing
 * on a worker looper, starts the camera and microphone recorders bound to that handle, and then
 * starts the native session. The native side reports back through onMsg, which reads each payload
 * into a Java struct and mostly posts the app callbacks to mHandler. The start-input event turns
 * on data pushing for the recorders, and room events keep track of the single peer's client id.
 * Teardown stops capture before the native handle is stopped and destroyed.
 */
package com.oblatix.videotalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.camera.CameraListener;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.EZMediaRecorder;
import com.oblatix.mediarecoder.entity.Watermark;
import com.oblatix.mediarecoder.ui.CameraLivingView;
import com.oblatix.mediarecoder.utils.LogUtil;
import com.oblatix.mediarecoder.video.MyRenderer;
import com.oblatix.videotalk.custom.SoftAudioController;
import com.oblatix.videotalk.jna.BavClientSBavCustomMsg;
import com.oblatix.videotalk.jna.BavClientSBavCmd;
import com.oblatix.videotalk.jna.BavClientVolume;
import com.oblatix.videotalk.jna.VideoTalkDisPlayInfo;
import com.oblatix.videotalk.talk.TalkParam;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves both as the native message callback and as the recorder error listener; the constructors
 * register it through the static EZMediaRecorder.setOnErrorListener, and release passes null
 * there.
 */
public class EZVideoTalk implements JNAApi.MsgCallback, EZMediaRecorder.OnCaptureAndEncodeErrorListener {

    private static final String TAG = "EZVideoTalk";
    /**
     * Owns the looper behind mHandler, so every task posted in this class runs on that one thread;
     * release quits it.
     */
    private TaskManager mTaskManager;
    private Handler mHandler;

    /**
     * Kept so the join-room handler can attach it to the peer once the peer's client id is known.
     */
    private Surface mSurface = null;

    /**
     * Created only by the view constructor; with the Context-only constructor it stays null, so
     * every video path does nothing.
     */
    private EZCameraRecorder mVideoRecorder;
    /**
     * Created lazily by startAudioInner, then stopped, released and nulled by stopNoLock, so each
     * session gets a fresh recorder.
     */
    private EZMicPhoneRecorder mAudioRecorder;
    /**
     * Created by startShareScreen with the mNative value current at that moment, and dropped again
     * by stopShareScreen or a refused permission result.
     */
    private EZScreenRecorder mEzScreenRecorder;
    private MyRenderer myRenderer;

    private CameraLivingView mView;

    /**
     * Copied from the start parameters; only the value 0 turns on peer tracking, which mute,
     * refreshWindow and the join handler depend on.
     */
    private int mStreamType = 0;//双向语音类型，默认双向对讲
    /**
     * -1 means no peer is known; the join-room event sets it, and a later join overwrites it.
     */
    private int mPeerClientId = -1;//当前只允许双人对讲，所以只需要1个
    private EZLogCallback mEZLogCallback;
    private EZMessageCallBack mEZMessageCallBack;
    /**
     * 每次调用就会重新生成
     */
    private long mNative = 0;

    private Context mContext;

    /**
     * The name is given to the native share call both when sharing starts and when it stops.
     */
    private String mShareScreenName;
    private VideoConfiguration shareScreenConfig;
    /**
     * Request code from startShareScreen, used to match the result that arrives in
     * onActivityResult.
     */
    private int requestMediaProjection;

    /**
     * Needs a view; it creates the renderer, attaches it to the view and wraps it in the camera
     * recorder, after setting the shared CameraHolder's camera type.
     */
    public EZVideoTalk(CameraLivingView mView, Context mContext) {
        this.mContext = mContext;
        if (mView == null) {
            throw new RuntimeException("CameraLivingView can not be null......");
        }
        this.mView = mView;
        this.mTaskManager = new TaskManager();
        mHandler = new Handler(this.mTaskManager.getLooper());
        CameraHolder.instance().setCameraType(1);
        myRenderer = MyRenderer.create(mContext);
        this.mView.setRenderer(myRenderer);
        mVideoRecorder = new EZCameraRecorder(myRenderer);
        EZMediaRecorder.setOnErrorListener(this);
    }

    /**
     * Builds no view, renderer or camera recorder, so only the audio and native session paths work
     * with this instance.
     */
    public EZVideoTalk(Context mContext) {
        this.mContext = mContext;
        this.mTaskManager = new TaskManager();
        mHandler = new Handler(this.mTaskManager.getLooper());
        CameraHolder.instance().setCameraType(1);
        EZMediaRecorder.setOnErrorListener(this);
    }

    /**
     * Called through the recorder error listener; the error goes to onResult as type 1 on the
     * caller's thread, not through mHandler.
     */
    public synchronized void handleError(int error) {
        if (mEZMessageCallBack != null) {
            mEZMessageCallBack.onResult(1, error);
        }
    }

    /**
     * 设置双向对讲启动时音视频的配置
     */
    public void configAV(boolean configAudio, boolean configVideo) {
        // Read by startRecodingNoLock and start, so a change only takes effect at the next start
        // or startRecoding.
        this.configVideo = configVideo;
        this.configAudio = configAudio;
    }

    /**
     * Forwards straight to the renderer, which exists only when the view constructor was used.
     */
    public void setSensorMode(int sensorMode){
        myRenderer.setSensorMode(sensorMode);
    }

    /**
     * Both default to true, so audio and video are both captured unless configAV changes them.
     */
    private boolean configVideo = true;
    private boolean configAudio = true;

    /**
     * 启动双向对讲
     */
    public synchronized boolean start(TalkParam talkParam) {
        // Converts the parameter object into the JNA structure and hands it to the structure
        // overload.
        JNAApi.EZ_TALK_PARAM.ByReference param = talkParam.toJNAParam();
        return start(param);
    }

    /**
     * 启动双向对讲
     * 使用{@link TalkParam}启动双向通话。在后续的版本中，这个API将被删除
     */
    @Deprecated
    public synchronized boolean start(JNAApi.EZ_TALK_PARAM.ByReference param) {
        // Order matters here: the handle is created, capture starts bound to it, and only then
        // does the native session start.
        LogUtil.i(TAG, "start version " + getSdkVersionInfo());
        LogUtil.i(TAG, "start----EZ_TALK_PARAM is\n" + param.toJson());
        // Reasons in 50001..59999 are rebased by 50000; for example 50032 becomes 32, and values
        // outside that range pass through unchanged.
        if (param.m_iReason >= 50001 && param.m_iReason <= 59999) {
            param.m_iReason = param.m_iReason - 50000;
        }
        this.mStreamType = param.m_iStreamType;
        //检查权限
        checkVideoTalkPermissions();
        // JNA Structure.write copies the Java fields into native memory, so the rebased reason and
        // the other fields are visible to ez_talk_create.
        param.write();
        // Registers this object for messages and mLogCallback for logs; a 0 handle means creation
        // failed, and then nothing else is started.
        mNative = JNAApi.sJNAApi.ez_talk_create(param, this, mLogCallback);
        if (mNative == 0) return false;

        // Posted rather than run inline, so audio routing may finish after the recorders below
        // have started.
        mHandler.post(() -> {
            EZAudioManager.getInstance().init(mContext);
            EZAudioManager.getInstance().setAudioMode(true);
            EZAudioManager.getInstance().enableAutoRouter();
        });

        long startTime = System.currentTimeMillis();
        // The recorders start with the new handle but only push data once the start-input event
        // turns pushing on.
        startRecoding();
        long elapsed = System.currentTimeMillis() - startTime;
        LogUtil.i(TAG, "startRecoding = " + elapsed);

        JNAApi.sJNAApi.ez_talk_start(mNative);

        //如果不想传输音频数据。将音频静音
        if(!configAudio){
            NativeAPI.syncMuteStat(mNative, !configAudio);
        }

        return true;
    }

    /**
     * 开始录屏分享
     *
     * @param activity
     * @param requestCode 申请录屏权限的requestCode,用于识别申请结果
     */
    public synchronized void startShareScreen(Activity activity, int requestCode, String name) {
        // An existing recorder is reused, keeping the handle it was given when it was created.
        if (mEzScreenRecorder == null) {
            mEzScreenRecorder = new EZScreenRecorder(mNative, mHandler);
        }
        mShareScreenName = name;
        requestMediaProjection = requestCode;
        // The outcome comes back through onActivityResult, matched by this request code.
        mEzScreenRecorder.requestPermission(activity, requestCode);
    }

    /**
     * 应放在activity的onActivityResult方法中
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for the stored request code starts sharing. Any other result for that
        // request code drops the recorder, and the next startShareScreen builds a new one. Results
        // for other request codes are left alone.
        if (mEzScreenRecorder != null
                && resultCode == Activity.RESULT_OK
                && requestCode == this.requestMediaProjection) {
            // The projection comes from the permission result; the stored screen configuration, if
            // any, is applied before the native side is told that sharing started (flag 1) and
            // before frames are pushed.
            mEzScreenRecorder.createMediaProjection(data, mContext);
            if (shareScreenConfig != null) {
                mEzScreenRecorder.setVideoConfiguration(shareScreenConfig);
            }
            JNAApi.sJNAApi.ez_talk_shareScreen(mNative, mShareScreenName, 1);
            mEzScreenRecorder.setCanPushData(true);
            mEzScreenRecorder.start();

        } else if (requestCode == this.requestMediaProjection) {
            mEzScreenRecorder = null;
        }
    }

    /**
     * Stops capture first and then tells the native side that sharing ended (flag 0); with no
     * share running it does nothing, and the result is 0 either way.
     */
    public synchronized int stopShareScreen() {
        if (mEzScreenRecorder != null) {
            LogUtil.i(getClass().getCanonicalName(), "Stop stopShareScreen");
            mEzScreenRecorder.stop();
            JNAApi.sJNAApi.ez_talk_shareScreen(mNative, mShareScreenName, 0);
            mEzScreenRecorder = null;
        }
        return 0;
    }

    /**
     * Missing permissions are reported as type 1 results but do not stop start, so a callback must
     * be set before start to see them.
     */
    private void checkVideoTalkPermissions() {
        if (mContext == null) return;
        if (lackAnPermission("android.permission.CAMERA"))
        if (mEZMessageCallBack != null) mEZMessageCallBack.onResult(1, EZErrorCodeConstants.VIDEO_CAPTURE_AUTHORIZE_FAILED);

        if (lackAnPermission("android.permission.RECORD_AUDIO"))
        if (mEZMessageCallBack != null) mEZMessageCallBack.onResult(1, EZErrorCodeConstants.AUDIO_CAPTURE_AUTHORIZE_FAILED);

    }

    private boolean lackAnPermission(String permission) {
        // Before API 23 there are no runtime permissions, so every permission counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        return mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Capture, screen sharing included, stops before the native handle is stopped and destroyed,
     * so recorders that were given mNative stop feeding it first. mVideoRecorder is created only
     * in the view constructor, so it is kept for a later start.
     */
    private void stopNoLock(int reason) {
        stopShareScreen();
        if (mView != null) {
            mView.stop();
        }
        if (mVideoRecorder != null) {
            mVideoRecorder.stop();
        }
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        // Stop runs before destroy, and the handle is zeroed afterwards so that later calls such
        // as sendCustomMsg return -1.
        if (mNative != 0) {
            JNAApi.sJNAApi.ez_talk_stop(mNative, reason);
            JNAApi.sJNAApi.ez_talk_destroy(mNative);
            mNative = 0;
        }
        // Pairs with MediaProcessor.onEnterRoom, which onMsg calls when a room is created or a
        // client joins.
        MediaProcessor.onExitRoom();
    }

    /**
     * 开启摄像头
     */
    public synchronized void startVideo() {
        // Starts the preview and camera capture bound to the current handle.
        startVideoInner();
        // A camera started while a talk runs sends at once: its new processor missed event 1.
        if (mNative != 0 && mVideoRecorder != null) mVideoRecorder.setCanPushData(true);
    }

    private void startVideoInner() {
        if (mVideoRecorder != null) {
            // The view is started, and given up to its 500 wait for the preview texture, before
            // the recorder starts.
            mView.startVideo();
            mView.waitTextureAvailable(500);
            // Binds the recorder to the current mNative, so start calls this only after the handle
            // exists.
            mVideoRecorder.setHandler(mNative, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_VIDEO);
            mVideoRecorder.start();
        }
    }

    private void startAudioInner() {
        // A recorder is made once and reused until stopNoLock releases it.
        if (mAudioRecorder == null) {
            mAudioRecorder = new EZMicPhoneRecorder(mContext, new SoftAudioController(mContext));
            mAudioRecorder.setHandler(mNative, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_AUDIO, false);
        }
        mAudioRecorder.start();
        int audioSessionId = mAudioRecorder.getSessionId();
        // The capture session id goes to the native sound setting, so the native side can pair its
        // processing with this recorder's audio.
        JNAApi.sJNAApi.ez_talk_setSoundMode(mNative, 0, audioSessionId);
        LogUtil.i(TAG, "audioSessionId = " + audioSessionId);
    }

    /**
     * 关闭摄像头
     */
    public synchronized void stopVideo() {
        // Only stops sending video; the camera and preview keep running, and stopRecoding is the
        // call that releases the camera.
        if (mVideoRecorder != null) {
            mVideoRecorder.setCanPushData(false);
        }
    }

    public void stop() {
        // Reason 21 is the same default that release uses.
        stop(21);
    }

    /**
     * 停止双向对讲
     */
    public synchronized void stop(int reason) {
        stopNoLock(reason);
        // Audio routing is undone only after the native session is gone.
        EZAudioManager.getInstance().uninit();
    }

    /**
     * The surface is stored even without a session; if no peer is known yet, the join-room handler
     * attaches it later.
     */
    public void setDisplay(Surface surface) {
        this.mSurface = surface;
        if (mNative != 0 && mPeerClientId != -1) {
            NativeAPI.setDisplay(mNative, surface, mPeerClientId, -1);
        }
    }

    /**
     * Attaches to the given client at once and does not store the surface, so a later join will
     * not reattach it.
     */
    public void setDisplay(Surface surface, int client) {
        if (mNative != 0) {
            NativeAPI.setDisplay(mNative, surface, client, -1);
        }
    }

    public void refreshWindow() {
        // Works only in stream type 0 after a peer has joined; otherwise use the overload that
        // takes a client id.
        if (mNative != 0 && mStreamType == 0 && mPeerClientId != -1) {
            JNAApi.sJNAApi.ez_talk_refreshWindow(mNative, mPeerClientId);
        }
    }

    public void refreshWindow(int clientId) {
        if (mNative != 0) {
            JNAApi.sJNAApi.ez_talk_refreshWindow(mNative, clientId);
        }
    }

    public void onError(int error) {
        if (mEZMessageCallBack != null) mEZMessageCallBack.onResult(1, error);
    }

    /**
     * Native log text arrives as a C string and is passed on with level 1, while Java-side logs
     * use level 0; the field keeps a strong reference for as long as this object lives, which a
     * JNA callback held by native code needs.
     */
    private JNAApi.LogCallback mLogCallback = (pData, nDataLen, pUser) -> {
        String log = pData.getString(0);
        if (log == null) return;

        if (mEZLogCallback != null)
            mEZLogCallback.onRcvLog(1, log);
    };

    @Override
    public int onMsg(int eventType, int event, Pointer pData, int nDataLen, long pUser, int iClientId) {
        if (eventType == 0) {
            switch (event) {
                case EZEventCodeConstants.BAV_CLIENT_EVENT_START_INPUT_DATA:
                    LogUtil.i(TAG, "开始推流");
                    // Turns on pushing for both recorders, asks for a sync frame so the peer can
                    // start decoding at once, and forces a redraw so a frame is ready to encode.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoRecorder != null) {
                                mVideoRecorder.setCanPushData(true);
                                mVideoRecorder.requestSyncFrame();
                                myRenderer.forceDraw();
                            }

                            if (mAudioRecorder != null) {
                                mAudioRecorder.setCanPushData(true);
                            }
                        }
                    });
                    return 0;
                case EZEventCodeConstants.BAV_CLIENT_EVENT_CMD: {
                    // Read on the calling thread, so the posted task uses the Java copy.
                    BavClientSBavCmd cmd = new BavClientSBavCmd(pData);
                    cmd.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An encode command changes the video bitrate; a force-I-frame command
                            // asks the encoder for a sync frame.
                            if (cmd.m_enInfoType == EZEventCodeConstants.BAV_CMD_TYPE.BAV_CMD_ENCODE) {
                                if (mVideoRecorder != null)
                                    mVideoRecorder.setVideoBps(cmd.m_struEncode.m_iMaxBitRate);

                                LogUtil.i(TAG, "调整编码器参数 m_iMaxBitRate = " + cmd.m_struEncode.m_iMaxBitRate);

                            } else if (cmd.m_enInfoType == EZEventCodeConstants.BAV_CMD_TYPE.BAV_CMD_FORCE_I_FRAME) {
                                LogUtil.i(TAG, "强制I帧");
                                if (mVideoRecorder != null) mVideoRecorder.requestSyncFrame();
                            }
                        }
                    });
                    return 0;
                }
                case EZEventCodeConstants.BAV_CLIENT_EVENT_CREATE_ROOM_OK:
                    // Called on the delivering thread, before the callback is posted.
                    MediaProcessor.onEnterRoom();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                // The room id is fetched from mNative when the task runs, not when
                                // the event arrived.
                                int roomId = JNAApi.sJNAApi.ez_talk_getStatusParam(mNative).iRoomId;
                                mEZMessageCallBack.onRoomCreated(roomId);
                                LogUtil.i(TAG, "onMsg----创建房间成功, 获取到的RoomId是" + roomId);
                            }
                        }
                    });

                    return 0;
                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_JOIN_ROOM: {
                    MediaProcessor.onEnterRoom();
                    JNAApi.BavJoinInfo joinInfo = new JNAApi.BavJoinInfo(pData);
                    joinInfo.read();
                    LogUtil.i(TAG, "onMsg----有客户端加入房间" + joinInfo.toString());
                    // Only stream type 0 tracks a single peer, and the last client to join wins.
                    if (this.mStreamType == 0) {//只允许生成一个端
                        mPeerClientId = iClientId;
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                mEZMessageCallBack.onJoinRoom(joinInfo);
                            }
                            // Attaches the surface stored by setDisplay(Surface) to the client
                            // that just joined.
                            if (mStreamType == 0) {
                                if (mSurface != null) {
                                    NativeAPI.setDisplay(mNative, mSurface, iClientId ,-1);
                                }
                            }

                        }
                    });

                }
                return 0;
                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_QUIT_ROOM:
                    LogUtil.i(TAG, "onMsg----有客户端退出房间");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                // The room id is fetched when the task runs and reported along
                                // with the departing client's id.
                                int roomId = JNAApi.sJNAApi.ez_talk_getStatusParam(mNative).iRoomId;
                                mEZMessageCallBack.onQuitRoom(roomId, iClientId);
                            }
                        }
                    });
                    return 0;
                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_TRANSFER://收到透传消息
                    // Cases 6, 29, 1004 and 1005 call the callback directly on the thread that
                    // delivered onMsg rather than through mHandler.
                    if (mEZMessageCallBack != null) {
                        // The payload is read as a NUL-terminated string starting at offset 0.
                        String msg = pData.getString(0);
                        LogUtil.i(TAG, "onMsg----收到透传消息：" + msg);
                        mEZMessageCallBack.onRcvLucidMsg(msg);
                    }
                    return 0;
                case EZEventCodeConstants.BAV_CLIENT_EVENT_CUSTOM_MSG://收到自定义消息
                    if (mEZMessageCallBack != null) {
                        BavClientSBavCustomMsg customMsg = new BavClientSBavCustomMsg(pData);
                        customMsg.read();
                        // Exactly uMsgSize bytes are decoded with the platform default charset.
                        mEZMessageCallBack.onRcvLucidMsg(new String(customMsg.szMsg, 0, customMsg.uMsgSize));
                    }
                    return 0;
                case EZEventCodeConstants.BAV_CLIENT_EVENT_BAV_CLIENT_INFO:
                    // Same payload layout as a join; the posted task passes it to onClientUpdated.
                    JNAApi.BavJoinInfo updateInfo = new JNAApi.BavJoinInfo(pData);
                    updateInfo.read();
                    LogUtil.i(TAG, "onMsg----有客户信息发生改变" + updateInfo.toString());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                mEZMessageCallBack.onClientUpdated(updateInfo);
                            }
                        }
                    });
                    return 0;
                case EZEventCodeConstants.BAV_CLIENT_EVENT_BAV_CLIENT_STAT: {
                    // The client id and volume are copied before posting, and onClientStat
                    // receives them.
                    BavClientVolume clientStatInfo = new BavClientVolume(pData);
                    clientStatInfo.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                mEZMessageCallBack.onClientStat(clientStatInfo.m_uClientId, clientStatInfo.m_sVolume);
                            }
                        }
                    });

                }
                return 0;
                case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_DISPLAY:
                    LogUtil.i(TAG, "onMsg----首帧显示");
                    VideoTalkDisPlayInfo videoInfo = new VideoTalkDisPlayInfo(pData);
                    videoInfo.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                int remoteWidth = videoInfo.width;
                                int remoteHeight = videoInfo.height;
                                mEZMessageCallBack.onFirstFrameDisplayed(remoteWidth, remoteHeight, iClientId);
                                LogUtil.i(TAG, "首帧显示:width = " + remoteWidth + ",height = " + remoteHeight);
                            }
                            // Once the first remote frame shows, peer audio is unmuted;
                            // mute(false) acts only in stream type 0 with a known peer.
                            mute(false);
                        }
                    });
                    return 0;
                case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_STREAMDELAY:
                    // The delay comes in nDataLen rather than in pData and is logged in ms.
                    if (mEZMessageCallBack != null) {
                        mEZMessageCallBack.onBadNet(nDataLen);
                        LogUtil.w(TAG, "onMsg----onBadNet "+nDataLen + "ms");
                    }
                    return 0;
                case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_STREAM_DELAY_STATISTICS:
                    if(mEZMessageCallBack != null && pData != null){
                        String delayRateString = pData.getString(0);
                        if(delayRateString != null){
                            // The payload is a decimal string; for example "0.25" reaches
                            // onBadNetStatistics as 0.25.
                            double delayRateDouble = Double.parseDouble(delayRateString);
                            mEZMessageCallBack.onBadNetStatistics(delayRateDouble);
                            LogUtil.w(TAG, "onMsg----onBadNetStatistics "+delayRateDouble);
                        }
                    }
                    return 0;
            }
        } else if(eventType == 1){
            switch (event) {
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_REFUSE_JOIN_ROOM:
                    LogUtil.i(TAG, "onMsg----拒绝加入房间");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                mEZMessageCallBack.onOtherRefused();
                            }
                        }
                    });

                    return 0;
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_OTHER_DISCONNECT:
                    LogUtil.i(TAG, "onMsg----对端断开连接");
                    // The app is told first, and then the session stops with the default reason on
                    // the worker thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                mEZMessageCallBack.onOtherHangedUp();
                            }
                            stop();
                        }
                    });
                    return 0;
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_ROOM_INVALID: {
                    LogUtil.i(TAG, "onMsg----房间号无效");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // stop runs first, and sendEventCodeToApp posts again, so the app
                            // hears of the invalid room only after teardown.
                            stop();
                            sendEventCodeToApp(eventType, event);
                        }
                    });
                }
                return 0;
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_NO_ONE_ANSWERED:
                    LogUtil.i(TAG, "onMsg----无人接听");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                mEZMessageCallBack.onOtherNoneAnswered();
                            }
                        }
                    });
                    return 0;
            }
        }
        // Events and errors with no case above reach the app as onResult, unless the filter holds
        // them back.
        if(!filteredBySDK(eventType, event)){
            LogUtil.i(TAG, "onMsg----msg type is: "
                    +eventType+", msg code is "+event);
            sendEventCodeToApp(eventType, event);
        }
        return 0;
    }

    /**
     * True means the SDK swallows the code. For type 0 only events 7 and 8 are swallowed; for any
     * other type, 1001, 50001, 50032 and 60032 are. For example, type 1 event 1001 is only logged,
     * while type 0 event 9 reaches onResult(0, 9).
     */
    private boolean filteredBySDK(int eventType, int event){
        boolean isNeedFilter = true;
        if(eventType == 0){
            switch (event){
                case 7:
                case 8:
                    break;
                default:
                    isNeedFilter = false;
                    break;
            }
        }
        else{
            switch (event){
                case 1001:
                    LogUtil.i(TAG, "流头达到");
                    break;
                case 50001:
                case 50032:
                case 60032:
                    break;
                default:
                    isNeedFilter = false;
                    break;
            }
        }
        return isNeedFilter;
    }

    private void sendEventCodeToApp(final int eventType, final int event) {
        // Nothing is posted without a listener, and the posted task checks again because the
        // listener can be replaced before it runs.
        if (mEZMessageCallBack == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEZMessageCallBack != null)
                    mEZMessageCallBack.onResult(eventType, event);
            }
        });
    }

    public synchronized void startRecoding() {
        startRecodingNoLock();
    }

    private void startRecodingNoLock() {
        // Honors the configAV flags; each branch starts only its own recorder.
        if (configVideo) startVideoInner();
        if (configAudio) startAudioInner();
    }

    /**
     * 停止录像，释放摄像头
     */
    public synchronized void stopRecoding() {
        stopRecodingNoLock();
    }

    /**
     * This keeps mVideoRecorder, so startRecoding can restart the camera. It also resets the shared
     * CameraHolder.
     */
    private void stopRecodingNoLock() {
        // Any local recording is stopped before the recorder, so the file is closed before the
        // encoder stops.
        if (mVideoRecorder != null) {
            mVideoRecorder.stopLocalVideoRecord();
            mVideoRecorder.stop();
        }

        if (mView != null) {
            mView.stop();
        }

        // Resetting the shared holder affects every user of CameraHolder.instance(), not just this
        // session.
        CameraHolder cameraHolder = CameraHolder.instance();
        if (cameraHolder != null) {
            cameraHolder.reset();
        }
    }

    /**
     * The renderer and the view are both switched so that preview and capture follow the same
     * camera.
     */
    public synchronized void switchCamera() {
        if (null != myRenderer) {
            myRenderer.switchCamera();
        }
        if (mView != null)
            mView.switchCamera();
    }

    public void setSpeakerOn(boolean isSpeaker) {
        if (mContext != null) {
            // Goes straight to the system AudioManager, separate from the routing that
            // EZAudioManager set up.
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(isSpeaker);
        }
    }

    /**
     * 是否开启了扬声器
     *
     * @return 没有获取到上下文默认返回true
     */
    public boolean isSpeakerphoneOn() {
        // Defaults to true when there is no Context, as the doc comment says.
        boolean ret = true;
        if (mContext != null) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            ret = audioManager.isSpeakerphoneOn();
        }
        return ret;
    }

    public void mute(boolean isMute) {
        // Without stream type 0 or a joined peer this does nothing; use the overload that takes a
        // client id.
        if (mStreamType == 0 && mPeerClientId != -1) {
            mute(isMute, mPeerClientId);
        }
    }

    public void mute(boolean isMute, int iClientId) {
        // Passes mNative through without checking it, so callers must have a running session.
        JNAApi.sJNAApi.ez_talk_mute(mNative, isMute, iClientId);
    }

    public void muteLocal(boolean isMute) {
        // The recorder's input is muted, and the native flag is synced whether or not a recorder
        // exists.
        if (mAudioRecorder != null) {
            mAudioRecorder.mute(isMute);
        }
        NativeAPI.syncMuteStat(mNative, isMute);
    }

    public boolean isStarted() {
        // True when either recorder reports started, so an audio-only session counts.
        return (mVideoRecorder != null && mVideoRecorder.isStarted())
                || (mAudioRecorder != null && mAudioRecorder.isStarted());
    }

    /**
     * Order: capture, then native teardown with reason 21, then audio routing, listeners, view and
     * renderer, and last the looper. Tasks posted after quit never run, so the instance cannot be
     * reused.
     */
    public synchronized void release() {
        stopRecodingNoLock();
        stopNoLock(21);
        EZAudioManager.getInstance().uninit();
        EZMediaRecorder.setOnErrorListener(null);
        if (mView != null) {
            mView.release();
        }
        if (myRenderer != null) {
            // The renderer's surface and recorder links are cleared so it holds no references
            // after release.
            myRenderer.setPreviewSurface(null, 0, null);
            myRenderer.setRecorder(null);
        }
        mTaskManager.quit();
        LogUtil.setLogCallback(null);
    }

    public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
        // Affects only the camera recorder; screen sharing uses setScreenRecordConfiguration,
        // which is applied in onActivityResult.
        if (mVideoRecorder != null) {
            mVideoRecorder.setVideoConfiguration(videoConfiguration);
        }
    }

    public void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
        // The configuration goes to the shared CameraHolder, so it also outlives this instance.
        CameraHolder.instance().setConfiguration(cameraConfiguration);
    }

    public void setScreenRecordConfiguration(VideoConfiguration videoConfiguration) {
        // Only stored here; it takes effect on the next successful screen-share result.
        this.shareScreenConfig = videoConfiguration;
    }

    public void setWatermark(Watermark watermark) {
        myRenderer.setWatermark(watermark);
    }

    //NOTE 打印SDK内部的日志信息
    public void setLogPrintEnable(boolean enable) {
        // Switches Java and native logging together and also sets the native player log level.
        LogUtil.setLogPrintEnable(enable);
        JNAApi.sJNAApi.ez_talk_setLogPrintEnable(enable);
        JNAApi.sJNAApi.initPlayerSDKLog(2);
    }

    //NOTE 当前预览画面截图
    public synchronized boolean localScreenshot(String path)
    {
        // The instanceof test is also false for a null view, so instances built without a view
        // return false.
        if(!(mView instanceof CameraLivingView))
            return false;

        int picQuality = 100;

        //判断目录是否存在
        File picFile = new File(path);
        // path must name a parent directory; a bare file name gives a null parent here.
        File folderFile = picFile.getParentFile();
        if(!folderFile.exists())
        {
            boolean isSuccess = folderFile.mkdirs();
            if(!isSuccess)
            {
                return false;
            }
        }

        // The bitmap comes from the view and is written as a quality-100 JPEG.
        Bitmap bitmap = mView.capturePicture();

        // try-with-resources closes the stream on every path; true is returned once the write and
        // flush finish without an IOException.
        try (FileOutputStream picFOS = new FileOutputStream(picFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, picQuality, picFOS);
            picFOS.flush();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //NOTE 开始录像直录
    public synchronized boolean startLocalVideoRecord(String path)
    {
        // Needs the view constructor, since only that one creates the camera recorder.
        if(mVideoRecorder == null)
            return false;

        //检查目录是否存在
        File file = new File(path);
        // As in localScreenshot, path must include a parent directory.
        File fPath = file.getParentFile();
        if(!fPath.exists())
        {
            boolean bCreateResult = fPath.mkdirs();
            if (!bCreateResult)
            {
                return false;
            }
        }

        // The recorder's own result is returned.
        return mVideoRecorder.startLocalVideoRecord(path);

    }

    public synchronized void startScreenRecord(String path){

        //检查目录是否存在
        File file = new File(path);
        // A directory that cannot be created ends the call silently, because this method returns
        // nothing.
        File fPath = file.getParentFile();
        if(!fPath.exists())
        {
            boolean bCreateResult = fPath.mkdirs();
            if (!bCreateResult)
            {
                return ;
            }
        }
        // Screen recording needs MediaProjection, which exists only from API 21, so older devices
        // do nothing here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mEzScreenRecorder.startLocalVideoRecord(path);
        }

    }

    public synchronized void stopScreenRecord() {
        // Below API 21 this does nothing, matching startScreenRecord.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEzScreenRecorder.stopLocalVideoRecord();
        }
    }

    /**
     * Feeds externally captured audio into the microphone recorder; the data is dropped when no
     * recorder exists.
     */
    public void inputAudioCaptureData(byte[] audioData, int size) {
        if(mAudioRecorder == null)
            return;
        if(mAudioRecorder != null) {
            mAudioRecorder.inputCaptureData(audioData, size);
        }
    }

    //NOTE 结束录像直录
    public synchronized boolean stopLocalVideoRecord()
    {

        if(mVideoRecorder == null)
            return false;

        // Returns true whenever the camera recorder exists, whatever the recorder did.
        mVideoRecorder.stopLocalVideoRecord();
        return true;
    }

    public void setCameraOpenListener(CameraListener cameraOpenListener) {
    }

    /**
     * 对端录像直录，未实现，始终返回false
     */
    @Deprecated
    public boolean startRemoteVideoRecord(String fileName)
    {
        return false;
    }

    /**
     * 对端录像直录，未实现，始终返回false
     */
    @Deprecated
    public synchronized  boolean startRemoteVideoRecord(String fileName, int clientId)
    {
        return false;
    }

    /**
     * 停止对端录像直录
     */
    public boolean stopRemoteVideoRecord()
    {
        // Uses the tracked peer; with no peer it returns false without calling the overload.
        return (mPeerClientId != -1) && stopRemoteVideoRecord(mPeerClientId);
    }

    /**
     * 停止对端录像直录，未实现，始终返回false
     */
    public synchronized boolean stopRemoteVideoRecord(int clientId)
    {
        return false;
    }

    public void setOnTalkStatusChangeListener(EZMessageCallBack mEZMessageCallBack) {
        // Every app callback goes through this field; posted tasks read it when they run, so
        // replacing it also redirects tasks already queued.
        this.mEZMessageCallBack = mEZMessageCallBack;
    }


    public void setLogCallBack(EZLogCallback callback) {
        this.mEZLogCallback = callback;
        // Java-side logs are forwarded with level 0, and the native log callback uses level 1.
        LogUtil.setLogCallback(new LogUtil.LogCallback() {
            @Override
            public void onRcvLog(String log) {
                if (mEZLogCallback != null) {
                    mEZLogCallback.onRcvLog(0, log);
                }
            }
        });
    }

    public int sendCustomMsg(byte[] data) {
        // -1 with no session; otherwise the whole array is sent.
        if (mNative == 0) return -1;
        return NativeAPI.sendCustomMsg(mNative, data, data.length);
    }

    public int sendCustomMsg(String data) {
        // Encoded with the platform default charset.
        byte[] dataBytes = data.getBytes();
        return sendCustomMsg(dataBytes);
    }

    public int sendTransferData(String message) {
        if (mNative == 0) return -1;
        // -1 with no session; the string is sent as bytes in the platform default charset.
        byte[] msg = message.getBytes();
        return NativeAPI.sendTransferData(mNative, msg, msg.length);
    }

    public int sendTransferData(byte[] msg, int length) {
        if (mNative == 0) return -1;
        // The length is clamped to the array; for example, length 100 with a 60-byte array sends
        // 60 bytes.
        return NativeAPI.sendTransferData(mNative, msg, Math.min(length, msg.length));
    }


    /**
     * offset is where a start code is expected. Up to five bytes from that offset are read, so
     * they must lie inside input.
     */
    boolean isKeyFrame(byte[] input, int offset, MediaCodec.BufferInfo info) {
        // A frame counts as a key frame if the codec flag equals BUFFER_FLAG_KEY_FRAME, or if an
        // H.264 NAL of type 5 follows a start code. For example, 00 00 00 01 65 matches, since
        // 0x65 & 0x1f is 5, and 00 00 01 65 matches the three-byte start code.
        boolean bRet = false;
        if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {// 采集的编码
            bRet = true;
        } else if ((input[offset] == 0x00) && (input[offset + 1] == 0x00)
                && (input[offset + 2] == 0x00) && (input[offset + 3] == 0x01)
                && ((input[offset + 4] & 0x1f) == 5))       // H264 IDR编码帧
        {
            bRet = true;
        } else if ((input[offset] == 0x00) && (input[offset + 1] == 0x00)
                && (input[offset + 2] == 0x01)
                && ((input[offset + 3] & 0x1f) == 5))      // H264 IDR编码帧
        {
            bRet = true;
        }
        return bRet;

    }

    volatile boolean mCameraOpen = false;
    Object mWaitForCamera = new Object();

    public void setHardDecodForPlayer(boolean isHard) {
        // The flag is passed as 1 or 0 and is a library-wide setting, since no handle is passed.
        JNAApi.sJNAApi.ez_talk_setHardDecode(isHard?1:0);
    }

    static {
        // Runs once per class load, logging the version and then loading NativeAPI so that its
        // static initialization runs before any instance is used.
        Log.w(TAG, "**************** SDK VERSION INFO **************** \n" + getSdkVersionInfo());
        try {
            Class.forName("com.oblatix.videotalk.NativeAPI");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取sdk版本信息
     */
    public static String getSdkVersionInfo() {

        // The result has the form videoTalk<version>_<build>_<second field>, built from these
        // fixed strings.
        String SDK_VERSION_INFO = "7.6.7";
        SDK_VERSION_INFO = TextUtils.isEmpty(SDK_VERSION_INFO) ? "7.7.0" :SDK_VERSION_INFO;
        String SDK_SVN_INFO = "20260303";
        String SDK_BUILD_INFO = "2654008";

        StringBuilder buildStringBuilder = new StringBuilder(64);
        return buildStringBuilder.append("videoTalk").append(SDK_VERSION_INFO).append("_")
                .append(SDK_BUILD_INFO).append("_").append(SDK_SVN_INFO).toString();
    }
}
