/*
 * Wraps a native meeting handle created through JNA and drives local capture through it: a big and
 * a small camera stream, microphone audio and screen sharing, each through a recorder bound to
 * that handle and to a handler on a TaskManager looper. Native events arrive in onMsg, where most
 * are decoded from the native pointer on the calling thread and then posted to the handler, so app
 * callbacks and recorder changes run on that looper. Audio and screen sharing start in two steps:
 * the request methods store a listener and tell the server, and capture starts only when result
 * event 18 or 17 reports 1. Meeting and video calls share the instance monitor, while audio,
 * screen share and posted encoder commands use applyLock; exitMeeting and dissolveMeeting both end
 * in release.
 */
package com.oblatix.videotalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Surface;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.audio.NormalAudioController;
import com.oblatix.mediarecoder.utils.LogUtil;
import com.oblatix.mediarecoder.video.MyRenderer;
import com.oblatix.videotalk.jna.BavClientAudioAvailable;
import com.oblatix.videotalk.jna.BavClientMoveOut;
import com.oblatix.videotalk.jna.BavClientNetQuality;
import com.oblatix.videotalk.jna.BavClientOpenMic;
import com.oblatix.videotalk.jna.BavClientScreenShare;
import com.oblatix.videotalk.jna.BavClientShareAvailable;
import com.oblatix.videotalk.jna.BavClientStatistics;
import com.oblatix.videotalk.jna.BavClientVideoAvailable;
import com.oblatix.videotalk.jna.StructureConfluenceParam;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;
import com.oblatix.videotalk.videomeeting.VideoMeetingParam;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.Locale;

public class EZVideoMeetingImpl implements JNAApi.MsgCallback {

    private static final String TAG = "EZVideoMeetingImpl";

    static {
        // Runs once when the class is loaded, before any constructor can reach the native library
        // through JNAApi.
        EZVideoTalk.getSdkVersionInfo();
    }

    /**
     * Request code remembered by startShareScreen and matched in onActivityResult. It stays 0
     * until a share is requested, so an activity result with request code 0 takes the discard
     * branch there.
     */
    private int requestMediaProjection;

    // 视频
    private EZCameraRecorder mVideoRecorder;
    /**
     * Built lazily by startSmallVideo and only stopped, never set to null, by stopVideo,
     * stopSmallVideo and release, so later calls reuse the same instance.
     */
    private EZCameraRecorder mSmallVideoRecorder;
    /**
     * Last stream state sent to the native side with ez_meeting_sync_stream_state: invalid, big
     * only, or both big and small. isVideoStarted reads it.
     */
    private ConstVideoMeeting.StreamState mStreamState = ConstVideoMeeting.StreamState.BAV_STREAM_INVALID;
    /**
     * Both video configurations are applied only when their recorder is built. The big recorder is
     * rebuilt after release, but the small one is built only once, so a later small configuration
     * has no effect.
     */
    private VideoConfiguration videoConfiguration;
    private VideoConfiguration smallVideoConfiguration;

    // 音频
    private EZMicPhoneRecorder mAudioRecorder;
    /**
     * Applied only when startAudioInner first builds the microphone recorder.
     */
    private AudioConfiguration mAudioConfiguration;

    // 共享屏幕
    private EZScreenRecorder mEzScreenRecorder;
    /**
     * Applied on every accepted media projection result in onActivityResult, so it can change
     * between shares.
     */
    private VideoConfiguration shareScreenConfig;

    /**
     * One renderer serves the local preview surface and both camera recorders.
     */
    private MyRenderer myRenderer;

    private Context mContext;
    /**
     * Handle returned by ez_meeting_create and passed to every native call and every recorder.
     * enterMeeting refuses to run while it is 0.
     */
    private long mNative;
    private TaskManager mTaskManager;
    /**
     * Posted work runs one item at a time on the TaskManager looper, so the posted runnables in
     * onMsg never overlap each other.
     */
    private Handler mHandler;
    private EZLogCallback mEZLogCallback;
    private EZVideoMeetingCallBack mCallBack;
    private EZVideoMeeting.OnAudioStartListener onAudioStartListener;
    private EZVideoMeeting.OnScreenStartListener onScreenStartListener;

    /**
     * Guards the audio and screen listeners and the screen recorder, which are changed by caller
     * threads and read by runnables posted from onMsg.
     */
    private final Object applyLock = new Object();

    /**
     * pData is read as a zero-terminated string from offset 0, so nDataLen is not used. A null
     * string is dropped, and so is every line when no EZLogCallback is set; the rest go to
     * onRcvLog with a fixed first argument of 1.
     */
    private JNAApi.LogCallback mLogCallback = new JNAApi.LogCallback() {
        @Override
        public void onLog(Pointer pData, int nDataLen, long pUser) {
            String log = pData.getString(0L);
            if (log == null) {
                return;
            }
            if (mEZLogCallback != null) {
                mEZLogCallback.onRcvLog(1, log);
            }
        }
    };

    EZVideoMeetingImpl(Context context) {
        mContext = context;
        mTaskManager = new TaskManager();
        // The handler exists before this object is handed to the native side, which calls onMsg,
        // and onMsg posts to mHandler.
        mHandler = new Handler(mTaskManager.getLooper());
        mNative = JNAApi.sJNAApi.ez_meeting_create(this, mLogCallback);
        myRenderer = new MyRenderer(context.getApplicationContext());
    }

    /**
     * A non-null surface first makes sure the big camera recorder exists and is running. A null
     * surface is passed only to the renderer and leaves the recorder as it is.
     */
    void setLocalView(Surface surface, int width, int height) {
        if (surface != null) {
            startVideoDefault();
        }
        myRenderer.setPreviewSurface(surface, width, height);
    }

    /**
     * A null stream type returns -1 without calling the native side; otherwise the result of
     * NativeAPI.setDisplay is returned unchanged.
     */
    int setRemoteWindow(Surface surface, int clientId, ConstVideoMeeting.StreamState streamType) {
        if(streamType == null){
            return -1;
        }
        return NativeAPI.setDisplay(mNative, surface, clientId, streamType.getValue());
    }

    /**
     * Copies each string field into its fixed byte array in the platform default charset; a string
     * longer than its target array makes arraycopy throw, and a null field throws as well. Returns
     * the native enter result, or -1 without a call when the handle is 0.
     */
    synchronized int enterMeeting(VideoMeetingParam videoMeetingParam) {
        LogUtil.d(TAG, "enterConfluence");
        if (mNative == 0) {
            return -1;
        }

        StructureConfluenceParam.ByReference param = new StructureConfluenceParam.ByReference();
        param.m_iCltType = 3;
        param.m_iRoomId = videoMeetingParam.roomId;
        param.m_uClientId = videoMeetingParam.clientId;

        System.arraycopy(videoMeetingParam.password.getBytes(), 0, param.m_szPassword, 0, videoMeetingParam.password.getBytes().length);
        System.arraycopy(videoMeetingParam.customerId.getBytes(), 0, param.m_szCustomId, 0, videoMeetingParam.customerId.getBytes().length);
        System.arraycopy(videoMeetingParam.stsServer.getBytes(), 0, param.m_szStsAddr, 0, videoMeetingParam.stsServer.getBytes().length);
        System.arraycopy(videoMeetingParam.vcServer.getBytes(), 0, param.m_szVcAddr, 0, videoMeetingParam.vcServer.getBytes().length);
        // The casts keep only the low 16 bits, so a port above 32767 turns negative here, for
        // example 40000 becomes -25536.
        param.m_iStsPort = (short) videoMeetingParam.stsPort;
        param.m_iVcPort = (short) videoMeetingParam.vcPort;
        System.arraycopy(videoMeetingParam.extensions.getBytes(), 0, param.m_szExtensionParas, 0, videoMeetingParam.extensions.getBytes().length);
        System.arraycopy(videoMeetingParam.debugFilePath.getBytes(), 0, param.m_szFilePath, 0, videoMeetingParam.debugFilePath.getBytes().length);
        // JNA copies the Java fields into native memory only on write, so the native side would
        // not see the values set above without this call.
        param.write();

        LogUtil.d(TAG, "enterConfluence" + param.toJson());
        return JNAApi.sJNAApi.ez_meeting_enter(mNative, param);
    }

    synchronized String getStatistics() {
        return JNAApi.sJNAApi.ez_get_statistics(mNative);
    }

    /**
     * release runs while this monitor is held, and its stopAudio and stopShareScreen then take
     * applyLock, the same monitor-then-applyLock order the posted encoder command uses.
     */
    synchronized void exitMeeting() {
        JNAApi.sJNAApi.ez_meeting_exit(mNative, 0);
        release();
    }

    synchronized void dissolveMeeting() {
        JNAApi.sJNAApi.ez_meeting_dissolve(mNative);
        release();
    }

    //=============================大小流===================================
    synchronized int startVideo() {
        if (mVideoRecorder == null) {
            startVideoDefault();
        } else {
            // 同步立即生成完整I帧
            mVideoRecorder.requestSyncFrame();
        }
        mVideoRecorder.setCanPushData(true);
        mStreamState = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO;
        return JNAApi.sJNAApi.ez_meeting_sync_stream_state(mNative, mStreamState.getValue());
    }

    // 默认开启大流
    void startVideoDefault() {
        // Does nothing once the recorder exists and does not enable pushing, so setLocalView alone
        // gives a preview but isVideoStarted stays false.
        if (mVideoRecorder == null) {
            mVideoRecorder = new EZCameraRecorder(myRenderer);
            mVideoRecorder.setHandler(mNative, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_VIDEO);
            if (videoConfiguration != null) {
                mVideoRecorder.setVideoConfiguration(videoConfiguration);
            }
            mVideoRecorder.start();
        }
    }

    /**
     * Always returns 0. The small recorder is stopped, while the big one keeps running for the
     * preview, and the invalid state is synced only when a big recorder exists.
     */
    synchronized int stopVideo() {
        if (mSmallVideoRecorder != null) {
            mSmallVideoRecorder.stop();
        }
        if (mVideoRecorder != null) {
            // 大流不关闭，只停止推送数据
            mVideoRecorder.setCanPushData(false);
            mStreamState = ConstVideoMeeting.StreamState.BAV_STREAM_INVALID;
            JNAApi.sJNAApi.ez_meeting_sync_stream_state(mNative, mStreamState.getValue());
        }
        return 0;
    }

    void setPreviewConfig(CameraConfiguration cameraConfiguration) {
        // Goes straight to the shared camera holder, not to any recorder, so it takes effect
        // whenever the camera holder uses it.
        CameraHolder.instance().setConfiguration(cameraConfiguration);
    }

    void setVideoConfig(VideoConfiguration videoConfig) {
        videoConfiguration = videoConfig;
    }

    void setSmallVideoConfig(VideoConfiguration videoConfig) {
        smallVideoConfiguration = videoConfig;
    }

    void setAudioConfiguration(AudioConfiguration audioConfiguration) {
        mAudioConfiguration = audioConfiguration;
    }

    /**
     * Each call enables pushing and calls start on the same small recorder. The state is set to
     * both streams even when no big recorder has been built yet.
     */
    synchronized int startSmallVideo() {
        if (mSmallVideoRecorder == null) {
            mSmallVideoRecorder = new EZCameraRecorder(myRenderer, true);
            mSmallVideoRecorder.setHandler(mNative, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_SMALL_VIDEO);
            if (smallVideoConfiguration != null) {
                mSmallVideoRecorder.setVideoConfiguration(smallVideoConfiguration);
            }
        }
        mSmallVideoRecorder.setCanPushData(true);
        mSmallVideoRecorder.start();
        mStreamState = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BOTH_VIDEO;
        return JNAApi.sJNAApi.ez_meeting_sync_stream_state(mNative, mStreamState.getValue());
    }

    /**
     * Not synchronized, unlike stopSmallVideo's peers. Both streams falls back to big only; any
     * other state, such as invalid after stopVideo, is kept and synced again unchanged. Without a
     * small recorder nothing is sent and 0 is still returned.
     */
    int stopSmallVideo() {
        if (mSmallVideoRecorder != null) {
            mSmallVideoRecorder.stop();
            if (mStreamState == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BOTH_VIDEO) {
                mStreamState = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO;
            }
            JNAApi.sJNAApi.ez_meeting_sync_stream_state(mNative, mStreamState.getValue());
        }
        return 0;
    }

    /**
     * Only stores the listener and asks the server to unmute; the microphone starts later, when
     * event 18 arrives with result 1.
     */
    void startAudio(EZVideoMeeting.OnAudioStartListener onAudioStartListener) {
        synchronized (applyLock) {
            this.onAudioStartListener = onAudioStartListener;
            // 告诉服务端，要开始说话了
            JNAApi.sJNAApi.ez_talk_syncMuteStat(mNative, false);
        }
    }

    // 真正开始录音
    private int startAudioInner() {
        // Called only from the event 18 runnable, on the handler thread under applyLock. The
        // recorder is built once and reused, and start's result is returned but not used by that
        // caller.
        if (mAudioRecorder == null) {
            mAudioRecorder = new EZMicPhoneRecorder(mContext, new NormalAudioController());
            mAudioRecorder.setHandler(mNative, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_AUDIO);
            if (mAudioConfiguration != null) {
                mAudioRecorder.setAudioConfig(mAudioConfiguration);
            }
        }
        mAudioRecorder.setCanPushData(true);
        return mAudioRecorder.start();
    }

    void stopAudio() {
        synchronized (applyLock) {
            // Clearing the listener first makes any event 18 result still pending a no-op, so a
            // late approval cannot restart the microphone after this stop.
            onAudioStartListener = null;
            // 告诉服务端，要静音了、不说话了
            JNAApi.sJNAApi.ez_talk_syncMuteStat(mNative, true);
            if (mAudioRecorder != null) {
                mAudioRecorder.stop();
            }
        }
    }

    void muteLocal(boolean mute) {
        // Affects only local capture and sends nothing to the server. The recorder exists only
        // after an approved startAudio, so calling this earlier throws.
        mAudioRecorder.mute(mute);
    }

    boolean isVideoStarted() {
        // True for big only or both streams; a running preview from setLocalView still counts as
        // not started.
        return mStreamState != ConstVideoMeeting.StreamState.BAV_STREAM_INVALID;
    }

    //=============================录制======================================
    synchronized boolean startLocalVideoRecord(String fileNameWithPath) {
        // The path must include a directory part, since getParentFile returns null for a bare file
        // name. Returns false when the directories cannot be created, and needs the big recorder
        // to exist.
        File file = new File(fileNameWithPath);
        File path = file.getParentFile();

        if (!path.exists()) {
            boolean bCreateResult = path.mkdirs();
            if (!bCreateResult) {
                return false;
            }
        }
        return mVideoRecorder.startLocalVideoRecord(fileNameWithPath);
    }

    synchronized boolean stopLocalVideoRecord() {
        mVideoRecorder.stopLocalVideoRecord();
        return true;
    }

    /**
     * Same directory handling as the local recording, but the recording of the given client is
     * done on the native side.
     */
    synchronized boolean startRemoteVideoRecord(String fileNameWithPath, int clientId) {
        File file = new File(fileNameWithPath);
        File path = file.getParentFile();

        if (!path.exists()) {
            boolean bCreateResult = path.mkdirs();
            if (!bCreateResult) {
                return false;
            }
        }
        return JNAApi.sJNAApi.ez_talk_startRecordingRemote(mNative, fileNameWithPath, clientId);
    }

    synchronized boolean stopRemoteVideoRecord(int clientId) {
        return JNAApi.sJNAApi.ez_talk_stopRecordingRemote(mNative, clientId);
    }
    //=============================共享屏幕===================================
    void setShareScreenConfig(VideoConfiguration videoConfiguration) {
        shareScreenConfig = videoConfiguration;
    }

    /**
     * Stores the listener and remembers the request code, then starts the permission request. The
     * caller must forward the activity result to onActivityResult, which is where sharing actually
     * begins.
     */
    void startShareScreen(Activity activity, int requestCode, String shareName, EZVideoMeeting.OnScreenStartListener onScreenStartListener) {
        this.onScreenStartListener = onScreenStartListener;
        if (mEzScreenRecorder == null) {
            mEzScreenRecorder = new EZScreenRecorder(mNative, mHandler);
        }
        requestMediaProjection = requestCode;
        mEzScreenRecorder.requestPermission(activity, requestCode, shareName);
    }

    /**
     * Only an OK result carrying the stored request code starts sharing. Any other result for that
     * request code discards the recorder, so the next startShareScreen builds a fresh one; results
     * for other request codes are ignored.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (applyLock) {
            if (mEzScreenRecorder != null && resultCode == Activity.RESULT_OK && requestCode == requestMediaProjection) {
                mEzScreenRecorder.createMediaProjection(data);
                if (shareScreenConfig != null) {
                    mEzScreenRecorder.setVideoConfiguration(shareScreenConfig);
                }
                // Tells the server sharing is on with 1; capture itself starts only when event 17
                // later reports result 1.
                JNAApi.sJNAApi.ez_talk_shareScreen(mNative, mEzScreenRecorder.getShareName(), 1);
            } else if (requestCode == requestMediaProjection) {
                mEzScreenRecorder = null;
            }
        }
    }

    /**
     * The recorder is stopped but kept. Clearing the listener under applyLock makes any pending
     * code 17 result a no-op.
     */
    void stopShareScreen() {
        synchronized (applyLock) {
            onScreenStartListener = null;
            if (mEzScreenRecorder != null) {
                mEzScreenRecorder.stop();
                // Tells the server sharing is off with 0, using the name kept by the stopped
                // recorder.
                JNAApi.sJNAApi.ez_talk_shareScreen(mNative, mEzScreenRecorder.getShareName(), 0);
            }
        }
    }
    //==========================对内方法======================================

    void setMsgCallBack(EZVideoMeetingCallBack callBack) {
        mCallBack = callBack;
    }

    void setLogCallback(EZLogCallback callback) {
        mEZLogCallback = callback;
    }

    /**
     * @param eventType 消息类型
     * @param eventCode 消息码
     * @param pData     消息作用实体
     * @param nDataLen  数据实体长度
     * @param pUser     用户数据
     * @param clientId  客户端ID
     */
    @Override
    public int onMsg(final int eventType, final int eventCode, Pointer pData, final int nDataLen, long pUser, final int clientId) {

        // Event type 0 carries notifications and type 1 errors. Every handled code returns early,
        // and each structure is read from pData before posting, so the runnables use Java copies
        // rather than the pointer. Any other code is checked by filteredBySDK and, if not dropped,
        // forwarded with sendEventCodeToApp.
        if (eventType == 0) {
            switch (eventCode) {
                case 1: {
                    LogUtil.i(TAG, "开始推流");
                    return 0;
                }
                case 2: {
                    final JNAApi.SBavCmd cmd = new JNAApi.SBavCmd(pData);
                    cmd.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // exitMeeting drops the camera recorder under the monitor, a refused screen share drops its
                            // recorder under applyLock; both are taken in exitMeeting's order
                            synchronized (EZVideoMeetingImpl.this) {
                                synchronized (applyLock) {
                                    if (cmd.m_enInfoType == 0) {
                                        if (mVideoRecorder != null) {
                                            mVideoRecorder.setVideoBps(cmd.m_struEncode.m_iMaxBitRate);
                                        }
                                        LogUtil.i(TAG, "调整编码器参数 m_iMaxBitRate = " + cmd.m_struEncode.m_iMaxBitRate);
                                    } else if (cmd.m_enInfoType == 1) {
                                        LogUtil.i(TAG, "强制I帧");
                                        if (mVideoRecorder != null) {
                                            mVideoRecorder.requestSyncFrame();
                                        }
                                        if (mEzScreenRecorder != null) {
                                            mEzScreenRecorder.requestSyncFrame();
                                        }
                                    }
                                }
                            }
                        }
                    });
                    return 0;
                }
                case 4: {
                    final JNAApi.BavJoinInfo joinInfo = new JNAApi.BavJoinInfo(pData);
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
                    return 0;
                }
                case 5: {
                    LogUtil.i(TAG, "onMsg----有客户端退出房间");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                // The room id is fetched from the native side when the runnable
                                // runs, not when the event arrives.
                                int roomId = JNAApi.sJNAApi.ez_talk_getStatusParam(mNative).iRoomId;
                                mCallBack.onQuitRoom(roomId, clientId);
                            }
                        }
                    });
                    return 0;
                }
                case 9: {
                    final JNAApi.BavJoinInfo updateInfo = new JNAApi.BavJoinInfo(pData);
                    updateInfo.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onClientUpdated(updateInfo);
                            }
                        }
                    });
                    return 0;
                }
                case 10: {
                    final JNAApi.BavClientVolume clientVolume = new JNAApi.BavClientVolume(pData);
                    clientVolume.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onClientVolume(clientVolume.m_uClientId, clientVolume.m_sVolume);
                            }
                        }
                    });
                    return 0;
                }
                case 11: {
                    final BavClientAudioAvailable audioAvailable = new BavClientAudioAvailable(pData);
                    audioAvailable.read();
                    LogUtil.i(TAG, "onMsg----" + String.format(Locale.CHINA, "音频状态变更[用户%d][%d]",
                            audioAvailable.m_uClientId, audioAvailable.m_sAvailable));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onClientAudioAvailable(audioAvailable);
                            }
                        }
                    });
                    return 0;
                }
                case 12: {
                    final BavClientVideoAvailable videoAvailable = new BavClientVideoAvailable(pData);
                    videoAvailable.read();
                    LogUtil.i(TAG, "onMsg----" + String.format(Locale.CHINA, "视频状态变更[用户%d][%d]",
                            videoAvailable.m_uClientId, videoAvailable.m_sAvailable));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onClientVideoAvailable(videoAvailable);
                            }
                        }
                    });
                    return 0;
                }
                case 13: {
                    final BavClientShareAvailable shareAvailable = new BavClientShareAvailable(pData);
                    shareAvailable.read();
                    LogUtil.i(TAG, "onMsg----" + String.format(Locale.CHINA, "分享状态变更[用户%d][%d]",
                            shareAvailable.m_uClientId, shareAvailable.m_sAvailable));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onShareStateChange(shareAvailable);
                            }
                        }
                    });
                    return 0;
                }
                case 18: {
                    final BavClientOpenMic openMic = new BavClientOpenMic(pData);
                    openMic.read();
                    // The listener is checked without the lock to avoid a needless post, then
                    // checked again under applyLock because stopAudio may clear it in between.
                    // Result 1 starts the microphone before the listener hears the result; the
                    // listener gets every other result too.
                    if (onAudioStartListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (applyLock) {
                                    if (onAudioStartListener != null) {
                                        LogUtil.i(TAG, "onMsg----openMic.m_sResult " + openMic.m_sResult);
                                        if (openMic.m_sResult == 1) {
                                            startAudioInner();
                                        }
                                        onAudioStartListener.onAudioStartResult(openMic.m_sResult);
                                    }
                                }
                            }
                        });
                    }
                    return 0;
                }
                case 17: {
                    final BavClientScreenShare screenShare = new BavClientScreenShare(pData);
                    screenShare.read();
                    // Same pattern as event 18: the unlocked check skips the post when no share is
                    // pending, and the locked checks inside decide whether capture starts.
                    if (onScreenStartListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (applyLock) {
                                    // Capture is turned on before the result reaches the listener,
                                    // and not once stopShareScreen has cleared it.
                                    if (screenShare.m_sResult == 1 && onScreenStartListener != null && mEzScreenRecorder != null) {
                                        mEzScreenRecorder.setCanPushData(true);
                                        mEzScreenRecorder.start();
                                    }
                                    if (onScreenStartListener != null) {
                                        onScreenStartListener.onScreenShareResult(screenShare.m_sResult);
                                    }
                                }
                            }
                        });
                    }
                    return 0;
                }
                case 19: {
                    final BavClientNetQuality netQuality = new BavClientNetQuality(pData);
                    netQuality.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onClientNetQuality(netQuality.m_uClientId,
                                        ConstVideoMeeting.NetQuality.make(netQuality.m_sType));
                            }
                        }
                    });
                    return 0;
                }
                case 20: {
                    final BavClientStatistics statistics = new BavClientStatistics(pData);
                    statistics.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onNetStatistics(statistics);
                            }
                        }
                    });
                    return 0;
                }
                case 21: {
                    // 进会场成功
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onJoinSucceed();
                            }
                        }
                    });
                    return 0;
                }
                case 22: { // 被移出房间
                    final BavClientMoveOut bavClientMoveOut = new BavClientMoveOut(pData);
                    bavClientMoveOut.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                // The raw reason code is turned into a MoveRoomReason before the
                                // app is told.
                                mCallBack.onMoveOut(ConstVideoMeeting.MoveRoomReason.make(bavClientMoveOut.m_sReason));
                            }
                        }
                    });
                    return 0;
                }
                case 1003: {//首帧显示
                    LogUtil.i(TAG, "onMsg----首帧显示");
                    final JNAApi.VIDEO_TALK_VIDEO_SIZE videoInfo = new JNAApi.VIDEO_TALK_VIDEO_SIZE(pData);
                    videoInfo.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Width and height come from the structure read before posting, and
                            // clientId is the value passed with the event.
                            int mVideoWidthRemote = videoInfo.width;
                            int mVideoHeightRemote = videoInfo.height;
                            if (mCallBack != null) {
                                mCallBack.onFirstFrameDisplayed(mVideoWidthRemote, mVideoHeightRemote, clientId);
                            }
                            LogUtil.i(TAG, "首帧显示:width = " + mVideoWidthRemote + ",height = " + mVideoHeightRemote);
                        }
                    });
                    return 0;
                }
                case 1004: {
                    // Runs on the native callback thread rather than the handler. nDataLen is used
                    // as the value itself, logged in milliseconds, not as a buffer length.
                    if (mCallBack != null) {
                        mCallBack.onBadNet(nDataLen, clientId);
                        LogUtil.w(TAG, "onMsg----onBadNet " + nDataLen + "ms");
                    }
                    return 0;
                }
            }
        } else if (eventType == 1) {
            switch (eventCode) {
                case 50011: {
                    LogUtil.i(TAG, "onMsg----房间号无效");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // sendEventCodeToApp posts once more, so onError reaches the app one
                            // loop turn after this runnable.
                            sendEventCodeToApp(eventType, eventCode);
                        }
                    });
                    return 0;
                }
            }
        }
        // Only codes with no case above reach this point. For example type 0 code 7 is dropped
        // silently, while type 0 code 3 is logged and forwarded to onNotify.
        if (!filteredBySDK(eventType, eventCode)) {
            LogUtil.i(TAG, "onMsg----msg type is: " + eventType + ", msg code is " + eventCode);
            sendEventCodeToApp(eventType, eventCode);
        }
        return 0;
    }

    /**
     * The unlocked null check skips the post, and the second check covers a callback cleared
     * before the runnable runs. A type other than 0 or 1 is still posted but reaches neither
     * onNotify nor onError.
     */
    private void sendEventCodeToApp(final int eventType, final int eventCode) {
        // 传给app
        if (mCallBack == null)
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    if (eventType == 0) {
                        mCallBack.onNotify(eventCode);
                    } else if (eventType == 1) {
                        mCallBack.onError(eventCode);
                    }
                }
            }
        });
    }


    /**
     * True means the SDK drops the event. For type 0 only codes 7 and 8 are dropped; every other
     * type uses the second list, where 50001, 50032, 60032 and 1001 are dropped, the last one
     * after being logged.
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
            switch (msgCode) {
                case 50001:
                case 50032:
                case 60032:
                    break;
                case 1001:
                    LogUtil.i(TAG, "流头达到");
                    break;
                default:
                    isNeedFilter = false;
            }
        }
        return isNeedFilter;
    }

    /**
     * Has no effect before startShareScreen has built a screen recorder.
     */
    public void setPortrait(boolean portrait) {
        if (mEzScreenRecorder != null) {
            mEzScreenRecorder.setPortrait(portrait);
        }
    }

    /**
     * Stops and drops the big stream recorder, and stops the small stream, the microphone and the
     * screen share. The next setLocalView or startVideo builds a new big stream recorder from the
     * current configuration.
     */
    private void release() {
        if (mVideoRecorder != null) {
            mVideoRecorder.stop();
            mVideoRecorder = null;
        }
        if (mSmallVideoRecorder != null) {
            mSmallVideoRecorder.stop();
        }
        // The state is reset locally without a sync call, unlike in stopVideo, and stopAudio and
        // stopShareScreen then notify the server themselves.
        mStreamState = ConstVideoMeeting.StreamState.BAV_STREAM_INVALID;
        stopAudio();
        stopShareScreen();
    }
}
