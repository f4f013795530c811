/*
 * Wraps a native talk session, reached through JNAApi and NativeAPI, and feeds it local camera and
 * microphone data through two recorders. start() fills the parameter struct, creates the native
 * handle and gives it, with a handler on the TaskManager looper, to both recorders, then starts
 * capture, registers the audio session and starts the session. stop and release tear the session
 * down and set the handle back to 0. Native events arrive in onMsg, which decodes each payload on
 * the calling thread and mostly posts the reaction to the handler thread. mNative, mPeerClientId
 * and mStreamType are shared by the public calls and that event path.
 */
package com.oblatix.videotalk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.camera.CameraListener;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.EZMediaRecorder;
import com.oblatix.mediarecoder.controller.audio.NormalAudioController;
import com.oblatix.mediarecoder.entity.Watermark;
import com.oblatix.mediarecoder.ui.CameraLivingView;
import com.oblatix.mediarecoder.utils.LogUtil;
import com.oblatix.mediarecoder.video.MyRenderer;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 开放的API对外接口
 */
public class EZVideoTalk implements JNAApi.MsgCallback, EZMediaRecorder.OnCaptureAndEncodeErrorListener {

    private static final String TAG = "EZVideoTalk";

    /**
     * Owns the looper that mHandler runs on; release quits it.
     */
    private TaskManager mTaskManager;

    /**
     * Every Runnable posted from onMsg and sendEventCodeToApp runs on this one looper, so those
     * reactions run one at a time in posting order.
     */
    private Handler mHandler;

    private EZMessageCallBack mEZMessageCallBack;

    private EZLogCallback mEZLogCallback;

    // 录制器
    private EZCameraRecorder mVideoRecorder;
    private EZMicPhoneRecorder mAudioRecorder;

    private MyRenderer myRenderer;

    private CameraLivingView mView;

    /**
     * Stays -1 until start reads the audio recorder's session id; stopNoLock puts it back to -1.
     */
    private volatile int mAudioSessionId = -1;

    private Context mContext;

    private Surface mSurface = null;

    /**
     * Copied from the start parameters; only value 0 turns on peer tracking, default-peer display,
     * refresh and mute.
     */
    private int mStreamType = 0;

    /**
     * -1 means no peer is known yet; event 4 sets it when mStreamType is 0, and the overloads
     * without a clientId use it.
     */
    private int mPeerClientId = -1;

    /**
     * Native session handle; 0 means no session. start sets it, and stopNoLock destroys the
     * session and sets it back to 0.
     */
    private long mNative = 0L;

    /**
     * Forwards native log lines with source 1, while setLogCallBack forwards LogUtil lines with
     * source 0, so the app can tell the two apart.
     */
    private JNAApi.LogCallback mLogCallback = new JNAApi.LogCallback() {
        @Override
        public void onLog(Pointer pData, int nDataLen, long pUser) {
            // Reads a NUL-terminated string from offset 0 instead of using nDataLen.
            String log = pData.getString(0);
            if(log != null && mEZLogCallback != null) {
                mEZLogCallback.onRcvLog(1, log);
            }
        }
    };

    /**
     * 流内容：是否需要配置音视频
     */
    private boolean configVideo = true;
    /**
     * When configAudio is false, start tells the native side that local audio is muted.
     */
    private boolean configAudio = true;

    /**
     * @param view 视频录制和视频显示窗口
     * @param context
     */
    public EZVideoTalk(CameraLivingView view, Context context) {
        // Kept for the permission checks and AudioManager calls, which each skip their work when
        // it is null.
        mContext = context;
        // The renderer, both recorders and local display all depend on the view, so a null view is
        // rejected before anything is built.
        if(view == null) {
            throw new RuntimeException("CameraLivingView can not be null......");
        }
        mView = view;
        mTaskManager = new TaskManager();
        // Handed to both recorders in start and used for all posted event work.
        mHandler = new Handler(mTaskManager.getLooper());
        //设置video录制错误回调
        EZMediaRecorder.setOnErrorListener(this);
        // The renderer draws into the view and is also the frame source for the camera recorder;
        // release later detaches it from both.
        myRenderer = new MyRenderer(view.getContext());
        mView.setRenderer(myRenderer);
        mVideoRecorder = new EZCameraRecorder(myRenderer);
        mAudioRecorder = new EZMicPhoneRecorder(mView.getContext(), new NormalAudioController());
    }


    /**
     * Reports the code with event type 1, the same way onError does.
     */
    public synchronized void handleError(int errorCode) {
        if(mEZMessageCallBack != null) {
            mEZMessageCallBack.onResult(1,errorCode);
        }
    }

    /**
     * 配置是否需要推音视频数据
     * @param audio
     * @param video
     */
    public void configAV(boolean audio,boolean video) {
        // start reads configAudio only once, after the session starts, so this must be called
        // before start to take effect.
        configVideo = video;
        configAudio = audio;
    }
    /**
     * 开始信息交互
     * @param param
     * @return 开启成功或者失败
     */
    public synchronized boolean start(final JNAApi.EZ_TALK_PARAM.ByReference param){
        LogUtil.i(TAG, "start----EZ_TALK_PARAM is\n" + param.toJson());
        // 50001~59999 的原因码减去 50000
        if (param.m_iReason >= 50001 && param.m_iReason <= 59999) {
            param.m_iReason = param.m_iReason - 50000;
        }
        mStreamType = param.m_iStreamType;
        // Missing permissions are only reported through the callback and do not stop start, so the
        // listener has to be set first for these reports to arrive.
        checkVideoTalkPermissions();
        // JNA write() copies the Java fields, including the adjusted m_iReason, into native memory
        // before the struct is passed on.
        param.write();
        // Registers this object as the event callback and mLogCallback for logs; a 0 result makes
        // start return false before any capture begins.
        mNative = JNAApi.sJNAApi.ez_talk_create(param, this, mLogCallback);
        if(mNative == 0L){
            return false;
        }

        // Each recorder gets the handle and its stream type, so its encoded output goes into this
        // session.
        mVideoRecorder.setHandler(mNative, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_VIDEO);
        mAudioRecorder.setHandler(mNative, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_AUDIO);
        long t = System.currentTimeMillis();
        // Runs under this object's lock; startRecoding is synchronized on the same object, and
        // Java locks are reentrant.
        startRecoding();
        t = System.currentTimeMillis() - t;
        LogUtil.i(TAG, "startRecoding = " + t);
        // Read after startRecoding has started the audio recorder, and passed to the sound-mode
        // call below.
        mAudioSessionId = mAudioRecorder.getSessionId();
        JNAApi.sJNAApi.ez_talk_setSoundMode(mNative, 0, mAudioSessionId);
        LogUtil.i(TAG, "mAudioSessionId = " + mAudioSessionId);

        // The session starts only after the recorders are bound and the sound mode is set.
        JNAApi.sJNAApi.ez_talk_start(mNative);
        // 同步本地静音状态
        if(!configAudio) {
            // Reached only when audio is disabled, so the call always passes true.
            JNAApi.sJNAApi.ez_talk_syncMuteStat(mNative, !configAudio);
        }

        return true;
    }

    /**
     * 检测开启音视频对讲所需要的权限
     */
    private void checkVideoTalkPermissions() {
        if(mContext == null) {
            return;
        }
        // Each missing permission is reported on its own, so both codes can be sent in one start.
        if(lackAnPermission(Manifest.permission.CAMERA)) {
            if(mEZMessageCallBack != null) {
                mEZMessageCallBack.onResult(1,EZErrorCodeConstants.VIDEO_CAPTURE_AUTHORIZE_FAILED);
            }
        }

        if(lackAnPermission(Manifest.permission.RECORD_AUDIO)) {
            if(mEZMessageCallBack != null) {
                mEZMessageCallBack.onResult(1,EZErrorCodeConstants.AUDIO_CAPTURE_AUTHORIZE_FAILED);
            }
        }
    }

    /**
     * 是否缺少某项权限
     * @param permission
     * @return
     */
    private boolean lackAnPermission(String permission) {
        // Before API 23 (M), permissions are granted at install time, so they are treated as
        // present.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Callers hold the lock. Local capture stops before the native session is stopped with the
     * reason and destroyed. A second call skips the native part because mNative is already 0.
     */
    private void stopNoLock(int reason){
        mView.stop();
        mVideoRecorder.stop();
        mAudioRecorder.stop();
        if(mNative != 0) {
            JNAApi.sJNAApi.ez_talk_stop(mNative,reason);
            JNAApi.sJNAApi.ez_talk_destroy(mNative);
            mNative = 0L;
        }
        mAudioSessionId = -1;
    }

    /**
     * 打开视频推流
     */
    public synchronized void startVideo(){
        // Turns pushing back on and restarts the video recorder, reversing stopVideo.
        mView.startVideo();
        mVideoRecorder.setCanPushData(true);
        mVideoRecorder.start();
    }

    /**
     * 停止视屏推流
     */
    public synchronized void stopVideo(){
        // Only stops pushing encoded video; the camera preview and the recorder keep running.
        mVideoRecorder.setCanPushData(false);
    }

    public void stop(){
        // Uses reason 21 by default; release uses the same reason.
        stop(21);
    }

    public synchronized void stop(int reason) {
        stopNoLock(reason);
    }

    /**
     * 设置显示windos
     * 更新creat中传入的windos
     * 采用new_surface机制
     * @param surface
     */
    public void setDisplay(Surface surface){
        // The surface is kept so that event 4 can attach it when the peer joins after this call.
        mSurface = surface;
        if(mNative!= 0 && mPeerClientId!=-1) {
            NativeAPI.setDisplay(mNative, surface, mPeerClientId, 0);
        }
    }

    /**
     * Targets the given client directly; the surface is not kept for later joins.
     */
    public void setDisplay(Surface surface,int clientId) {
        if(mNative!=0) {
            NativeAPI.setDisplay(mNative, surface, clientId, 0);
        }
    }

    public void refreshWindow(){
        // Acts only in stream type 0 once a peer is known; otherwise the call does nothing.
        if(mNative != 0 && mStreamType == 0) {
            if(mPeerClientId != -1) {
                JNAApi.sJNAApi.ez_talk_refreshWindow(mNative, mPeerClientId);
            }
        }
    }

    public void refreshWindow(int clientId) {
        if(mNative!=0) {
            JNAApi.sJNAApi.ez_talk_refreshWindow(mNative, clientId);
        }
    }

    public void onError(int errorCode) {
        if(mEZMessageCallBack != null) {
            mEZMessageCallBack.onResult(1,errorCode);
        }
    }

    /**
     * Called back by the native session for every event; it returns 0 on every path. eventType 0
     * and 1 have their own switches, and codes they don't handle fall through to the filter at the
     * end.
     */
    @Override
    public int onMsg(final int eventType, final int eventCode, final Pointer pData, final int nDataLen, long pUser, final int clientId){
        if(eventType == 0) {
            switch (eventCode) {
                case 1: {//加入房间
                    LogUtil.i(TAG, "开始推流");
                        // When this client joins, both recorders start pushing. A sync frame is
                        // requested so the far side gets a key frame to start decoding from, and
                        // forceDraw makes the renderer produce a frame right away.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mVideoRecorder.setCanPushData(true);
                                mAudioRecorder.setCanPushData(true);
                                mVideoRecorder.requestSyncFrame();
                                myRenderer.forceDraw();
                            }
                        });
                    return 0;
                }
                case 2: { // 收到Sdk_Api传递来的参数
                    // The struct is built over pData and read into Java fields here, so the posted
                    // Runnable works on the copied values.
                    final JNAApi.SBavCmd cmd = new JNAApi.SBavCmd(pData);
                    cmd.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Info type 0 changes the encoder bitrate, type 1 forces an I-frame,
                            // and any other type is ignored.
                            if (cmd.m_enInfoType == 0) {
                                mVideoRecorder.setVideoBps(cmd.m_struEncode.m_iMaxBitRate);
                                LogUtil.i(TAG, "调整编码器参数 m_iMaxBitRate = " + cmd.m_struEncode.m_iMaxBitRate);
                            } else if (cmd.m_enInfoType == 1) {
                                LogUtil.i(TAG, "强制I帧");
                                mVideoRecorder.requestSyncFrame();
                            }
                        }
                    });

                    return 0;
                }
                case 3: { //房间创建成功
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                // The room id is not in the event payload, so it is read from the
                                // native status struct on the handler thread.
                                int roomId = JNAApi.sJNAApi.ez_talk_getStatusParam(mNative).iRoomId;
                                mEZMessageCallBack.onRoomCreated(roomId);
                                LogUtil.i(TAG, "onMsg----创建房间成功, 获取到的RoomId是" + roomId);
                            }
                        }
                    });
                    return 0;
                }
                case 4: { // 有客户端加入房间
                    final JNAApi.BavJoinInfo joinInfo = new JNAApi.BavJoinInfo(pData);
                    joinInfo.read();
                    LogUtil.i(TAG, "onMsg----有客户端加入房间" + joinInfo.toString());
                    // The peer id is stored on the calling thread before posting, so mute and
                    // setDisplay can use it as soon as this returns.
                    if (mStreamType == 0) {
                        mPeerClientId = clientId;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                mEZMessageCallBack.onJoinRoom(joinInfo);
                            }
                            // Attaches the surface kept by setDisplay(Surface) to the client that
                            // just joined.
                            if (mStreamType == 0 && mSurface != null) {
                                NativeAPI.setDisplay(mNative, mSurface, clientId, 0);
                            }
                        }
                    });
                    return 0;

                }//有人加入房间
                case 5: {//有客户端退出房间
                    LogUtil.i(TAG, "onMsg----有客户端退出房间");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                int roomId = JNAApi.sJNAApi.ez_talk_getStatusParam(mNative).iRoomId;
                                // clientId here is the client that left, taken from the callback
                                // arguments.
                                mEZMessageCallBack.onQuitRoom(roomId, clientId);
                            }
                        }
                    });
                    return 0;
                }//有人离开房间
                case 6: {  //收到透传消息
                    // Unlike most cases, this calls the listener directly on the calling thread
                    // instead of posting it; so do 1004 and 1005.
                    if (mEZMessageCallBack != null) {
                        String msg = pData.getString(0);
                        LogUtil.i(TAG, "onMsg----收到透传消息：" + msg);
                        mEZMessageCallBack.onRcvLucidMsg(msg);
                    }
                    return 0;
                }
                case 9: { //有人信息发生改变
                    final JNAApi.BavJoinInfo updateInfo = new JNAApi.BavJoinInfo(pData);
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
                }
                case 10: {
                    final JNAApi.BavClientVolume clientStatInfo = new JNAApi.BavClientVolume(pData);
                    clientStatInfo.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                mEZMessageCallBack.onClientStat(clientStatInfo.m_uClientId,clientStatInfo.m_sVolume);
                            }
                        }
                    });
                    return 0;
                }
                case 1003: {
                    LogUtil.i(TAG, "onMsg----首帧显示");
                    final JNAApi.VIDEO_TALK_VIDEO_SIZE videoInfo = new JNAApi.VIDEO_TALK_VIDEO_SIZE(pData);
                    videoInfo.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            int remoteWidth = videoInfo.width;
                            int remoteHeight = videoInfo.height;
                            if (mEZMessageCallBack != null) {
                                mEZMessageCallBack.onFirstFrameDisplayed(remoteWidth, remoteHeight, clientId);
                            }
                            LogUtil.i(TAG, "首帧显示:width = " + remoteWidth + ",height = " + remoteHeight);
                            // The default peer is unmuted once its first frame is shown.
                            mute(false); //默认不静音
                        }
                    });

                    return 0;
                }
                case 1004: {
                    if (mEZMessageCallBack != null) {
                        // For this event nDataLen holds a delay in milliseconds, not a payload
                        // length.
                        mEZMessageCallBack.onBadNet(nDataLen);
                        LogUtil.w(TAG, "onMsg----onBadNet " + nDataLen + "ms");
                    }
                    return 0;
                }
                case 1005: {
                    if (mEZMessageCallBack != null && pData != null) {
                        String delayRateString = pData.getString(0);
                        if (delayRateString != null) {
                            // The payload is a decimal string, for example "0.25" gives 0.25.
                            double delayRateDouble = Double.parseDouble(delayRateString);
                            mEZMessageCallBack.onBadNetStatistics(delayRateDouble);
                            LogUtil.w(TAG, "onMsg----onBadNetStatistics " + delayRateDouble);
                        }
                    }
                    return 0;
                }
            }
        }
        else if(eventType == 1) {
            switch (eventCode) {
                case 50009: {//接听方拒绝通话
                    LogUtil.i(TAG, "onMsg----拒绝加入房间");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                // A refusal only notifies the app; the session keeps running until
                                // the app stops it.
                                mEZMessageCallBack.onOtherRefused();
                            }
                        }
                    });
                    return 0;
                }//拒绝加入房间
                case 50010: {// 对端挂断
                    LogUtil.i(TAG, "onMsg----对端断开连接");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mEZMessageCallBack != null) {
                                mEZMessageCallBack.onOtherHangedUp();
                            }
                            // A hang-up from the other side notifies the app and then stops the
                            // session with reason 21.
                            stop();
                        }
                    });
                    return 0;
                }//对端断开连接
                case 50011: {
                    LogUtil.i(TAG, "onMsg----房间号无效");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The session stops first. The raw code is then posted again through
                            // sendEventCodeToApp, so onResult runs after this Runnable finishes.
                            stop();
                            sendEventCodeToApp(eventType, eventCode);
                        }
                    });
                    return 0;
                }//房间号无效
                case 50023: {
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
                }//无人接听
            }
        }
        // Reached by every event not handled above, including unhandled codes of either type and
        // all other event types.
        if (!filteredBySDK(eventType, eventCode)) {//sdk过滤后不再显示
            LogUtil.i(TAG, "onMsg----msg type is: " + eventType + ", msg code is " + eventCode);
            sendEventCodeToApp(eventType, eventCode);
        }
        return 0;
    }


    /**
     * 返回true则SDK本地过滤，不对用户显示，当作成功
     * @param msgType
     * @param msgCode
     * @return
     */
    private boolean filteredBySDK(int msgType, int msgCode) {
        // For type 0, codes 7 and 8 are hidden. For any other type, 1001, 50001, 50032 and 60032
        // are hidden. For example (0,7) gives true, (1,7) gives false and (2,1001) gives true.
        boolean isNeedFilter = true;
        if (msgType == 0 ){
            switch (msgCode){
                case 7:
                case 8:
                    isNeedFilter = true;
                    break;
                default:
                    isNeedFilter = false;
                    break;
            }
        }else{
            switch (msgCode){
                case 1001:
                    LogUtil.i(TAG, "流头达到");
                    isNeedFilter = true;
                    break;
                case 50001:
                case 50032:
                case 60032:
                    isNeedFilter = true;
                    break;
                default:
                    isNeedFilter = false;
                    break;
            }
        }
        return isNeedFilter;
    }

    /**
     * 将各种消息回调给视频对讲的外部接口
     * @param eventType
     * @param eventCode
     */
    private void sendEventCodeToApp(final int eventType, final int eventCode) {
        // The early check avoids posting at all; the check inside the Runnable covers the listener
        // being changed before it runs.
        if(mEZMessageCallBack == null){
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEZMessageCallBack != null)
                    mEZMessageCallBack.onResult(eventType, eventCode);
            }
        });
    }


    /**
     * 打开摄像头，不开始推流
     */
    public synchronized void startRecoding() {
        // Public entry that also runs inside start under the same lock.
        startRecodingNoLock();
    }

    /**
     * Starts capture only; pushing data is switched on by the join event or by startVideo.
     */
    private void startRecodingNoLock(){
        mView.startVideo();
        mVideoRecorder.start();
        mAudioRecorder.start();
    }

    /**
     * 关闭摄像头
     */
    public synchronized void stopRecoding() {
        stopRecodingNoLock();
    }

    /**
     * Ends any local file recording before the view and video recorder stop, then resets the
     * shared camera holder; the audio recorder is not touched here.
     */
    private void stopRecodingNoLock(){
        mVideoRecorder.stopLocalVideoRecord();

        mView.stop();
        mVideoRecorder.stop();
        CameraHolder cameraHolder = CameraHolder.instance();
        if(cameraHolder != null){
            cameraHolder.reset();
        }
    }

    /**
     * 切换前后摄像头
     */
    public synchronized void switchCamera() {
        // The view is flipped only when the camera holder reports that it actually switched.
        boolean change = CameraHolder.instance().switchCamera();
        if(change && mView != null){
            mView.switchCamera();
        }
    }

    /**
     * 设置是否开启扬声器
     * @param on
     */
    public void setSpeakerOn(boolean on){
        if(mContext != null) {
            // Changes the device's audio routing through AudioManager, not just this session's.
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * 扬声器是否开启
     * @return true 当前是扬声器模式； false 当前为听筒模式
     */
    public boolean isSpeakerphoneOn() {
        // Reports true when no context is available.
        boolean ret = true;
        if(mContext != null) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            ret =  audioManager.isSpeakerphoneOn();
        }
        return ret;
    }

    /**
     * 设置静音功能
     * @param isMute true == mute
     *      false == no mute
     */
    public void mute(boolean isMute) {
        // Does nothing until a default peer is known in stream type 0.
        if(mStreamType == 0 && mPeerClientId != -1) {
            mute(isMute, mPeerClientId);
        }
    }

    public void mute(boolean isMute, int clientId) {
        JNAApi.sJNAApi.ez_talk_mute(mNative, isMute, clientId);
    }

    /**
     * 本地mute麦克风，设备端收不到声音
     * @param mute
     */
    public void muteLocal(boolean mute) {
        // Mutes local capture and also tells the native session, so both sides agree on the mute
        // state.
        mAudioRecorder.mute(mute);
        JNAApi.sJNAApi.ez_talk_syncMuteStat(mNative, mute);
    }

    /**
     * 是否已经开启视频对讲
     *
     * @return
     * 这个方法不够精确，对于是否会出现视频有声音无或视频无声音有，或都无 的状态，需在回调中结合视频是否已经开启
     * 以及音频是否成功添加获得信息，然后判断
     */
    public boolean isStarted() {
        // True as soon as either recorder is running, so audio-only or video-only states both
        // count as started.
        return mVideoRecorder.isStarted() || mAudioRecorder.isStarted();
    }

    /**
     * 释放所有的资源
     */
    public synchronized void release() {
        // Teardown order: the camera is stopped and reset first, then the session is stopped with
        // reason 21 and the view is released. Next the renderer is detached from the recorder and
        // preview surface, and last the looper is quit, after which posted work no longer has a
        // thread.
        stopRecodingNoLock();
        stopNoLock(21);
        if(mView != null)
        mView.release();
        myRenderer.setRecorder(null);
        myRenderer.setPreviewSurface(null, 0, 0);
        mTaskManager.quit();
    }

    /**
     * 设置视频参数
     *
     * @param videoConfiguration
     */
    public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
        mVideoRecorder.setVideoConfiguration(videoConfiguration);
    }

    /**
     * 设置相机参数
     *
     * @param cameraConfiguration
     */
    public void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
        CameraHolder.instance().setConfiguration(cameraConfiguration);
    }

    /**
     * 设置水印
     *
     * @param watermark
     */
    public void setWatermark(Watermark watermark) {
        myRenderer.setWatermark(watermark);
    }

    public void setLogPrintEnable(boolean enable) {
        LogUtil.setLogPrintEnable(enable);
        JNAApi.sJNAApi.ez_talk_setLogPrintEnable(enable);
    }

    public synchronized boolean localScreenshot(String fileNameWithPath) {
        if(!(mView instanceof CameraLivingView)) {
            return false;
        }

        File picFile = new File(fileNameWithPath);
        File folderFile = picFile.getParentFile();

        // Creates missing parent folders and returns false if that fails.
        if (!folderFile.exists()) {
            boolean isSuccess = folderFile.mkdirs();
            if (!isSuccess) {
                return false;
            }
        }

        // The view's current picture is written as JPEG at quality 100; try-with-resources closes
        // the stream on every path.
        Bitmap bitmap = mView.capturePicture();
        int picQuality = 100; // 图片质量
        try (FileOutputStream picFOS = new FileOutputStream(picFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, picQuality, picFOS);
            picFOS.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 录制本地视频到文件
     * @param fileNameWithPath
     * @return
     */
    public synchronized boolean startLocalVideoRecord(String fileNameWithPath) {

        File file = new File(fileNameWithPath);
        File path = file.getParentFile();
        // Same folder handling as localScreenshot, then the video recorder writes the file.
        if (!path.exists()) {
            boolean bCreateResult = path.mkdirs();
            if (!bCreateResult)
                return false;
        }

        return mVideoRecorder.startLocalVideoRecord(fileNameWithPath);

    }

    /**
     * 停止本地录像
     * @return
     */
    public synchronized boolean stopLocalVideoRecord() {
        mVideoRecorder.stopLocalVideoRecord();
        // Returns true whatever the recorder did.
        return true;
    }

    /**
     * 使用对端的clientId录制远程视频到文件
     * @param fileNameWithPath 录像的完整路径 + 文件名。例如：/sdcard/video_talk/视频录制文件名.mp4
     */
    public boolean startRemoteVideoRecord(String fileNameWithPath) {
        // Needs a known default peer; otherwise returns false without touching the file system.
        if(mPeerClientId != -1) {
            return startRemoteVideoRecord(fileNameWithPath, mPeerClientId);
        }
        return false;
    }

    /**
     * 录制远程视频到文件
     * @param fileNameWithPath 录像的完整路径 + 文件名。例如：/sdcard/video_talk/视频录制文件名.mp4
     */
    public synchronized boolean startRemoteVideoRecord(String fileNameWithPath, int clientId) {

        File file = new File(fileNameWithPath);
        File path = file.getParentFile();
        if (!path.exists()) {
            boolean bCreateResult = path.mkdirs();
            if (!bCreateResult)
                return false;
        }

        // Native recording is tried only while a local recorder runs; the folder may already have
        // been created even when this returns false.
        return isStarted() && JNAApi.sJNAApi.ez_talk_startRecordingRemote(mNative, fileNameWithPath, clientId);
    }

    /**
     * 停止录像
     */
    public boolean stopRemoteVideoRecord() {
        if(mPeerClientId != -1) {
            return stopRemoteVideoRecord(mPeerClientId);
        }
        return false;
    }

    /**
     * 停止录像
     */
    public synchronized boolean stopRemoteVideoRecord(int clientId) {
        return JNAApi.sJNAApi.ez_talk_stopRecordingRemote(mNative, clientId);
    }

    public void setOnTalkStatusChangeListener(EZMessageCallBack mEZMessageCallBack) {
        // This one listener receives every room, client, network and result event.
        this.mEZMessageCallBack = mEZMessageCallBack;
    }

    public void setCameraOpenListener(CameraListener listener){

    }

    volatile boolean mCameraOpen = false;
    //录制线程的锁
    Object mWaitForCamera = new Object();


    static {
        // Runs once at class load. It logs the version text and loads NativeAPI by name, which
        // runs its static initializer before any instance is created.
        Log.w(TAG,"**************** SDK VERSION INFO **************** \n" + getSdkVersionInfo());
        try {
            Class.forName("com.oblatix.videotalk.NativeAPI");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setHardDecodForPlayer(boolean isHard) {
        JNAApi.sJNAApi.ez_talk_setHardDecodForPlayer(mNative,isHard);
    }

    public void setLogCallBack(EZLogCallback callBack) {
        // LogUtil lines are forwarded with source 0; the check inside lets a later null callback
        // silence them.
        mEZLogCallback = callBack;
        LogUtil.setLogCallback(new LogUtil.LogCallback() {

            @Override
            public void onRcvLog(String log) {
                if(mEZLogCallback != null) {
                    mEZLogCallback.onRcvLog(0, log);
                }
            }
        });
    }

    public int sendTransferData(String msg) {
        if(mNative == 0L) {
            return -1;
        }
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] data = msg.getBytes();
        return NativeAPI.sendTransferData(mNative, data, data.length);
    }

    public int sendTransferData(byte[] data, int len) {
        if(mNative == 0L) {
            return -1;
        }
        // Sends no more bytes than the array holds; for example len 100 with a 64-byte array sends
        // 64.
        return NativeAPI.sendTransferData(mNative, data, Math.min(len, data.length));
    }

    /**
     * Checks the flags for exactly BUFFER_FLAG_KEY_FRAME first, then falls back to the H.264
     * Annex-B bytes. The data needs at least five bytes from offset.
     */
    boolean isKeyFrame(byte[] data,int offset,MediaCodec.BufferInfo info) {
        boolean ret = false;
        if(info.flags ==  MediaCodec.BUFFER_FLAG_KEY_FRAME) {
            return true;
        }
        // After a 00 00 00 01 start code, the low five bits of the NAL header give the unit type,
        // and type 5 is an IDR slice; for example a header byte of 0x65 gives 5.
        if(data[offset]==0 && data[offset+1]==0 && data[offset+2]==0 && data[offset+3]==1 && (data[offset+4]&0x1f)==5){
            return true;
        }
        // Same test after the three-byte 00 00 01 start code.
        if(data[offset]==0 && data[offset+1]==0 && data[offset+2]==1 && (data[offset+3]&0x1f)==5){
            return true;
        }
        return ret;
    }

    /**
     * Returns fixed version text, which the static block logs when the class loads.
     */
    public static String getSdkVersionInfo() {
        return "videoTalk: ver_3.120210922";
    }
}
