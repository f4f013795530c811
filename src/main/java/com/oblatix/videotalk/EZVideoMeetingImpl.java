/*
 * Connects the app-facing meeting API to a native meeting engine reached over JNA through the
 * handle mNative. It builds the native join and speed-test structs, and it drives the local
 * camera, small-stream, microphone and screen recorders that push encoded data to native. Native
 * events come back through onMsg, where each payload is read into a Java struct and then posted to
 * the app callbacks on a single handler thread. Setters such as setHEVCFirst, setOPUSFirst,
 * setAudioConfiguration and the video config setters take effect at enterMeeting or at the next
 * start. enterMeeting creates the audio recorder that startAudio needs. Camera pushing waits for
 * both startVideo(true) and the native start-input event, and exitMeeting is followed by release.
 * The instance monitor guards native calls and the camera recorders, applyLock guards the screen
 * recorder, and mExitLock only carries the exit handshake.
 */
package com.oblatix.videotalk;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.camera.CameraListener;
import com.oblatix.mediarecoder.camera.CameraPreviewListener;
import com.oblatix.mediarecoder.camera.CameraTextureListener;
import com.oblatix.mediarecoder.configuration.AECParam;
import com.oblatix.mediarecoder.configuration.AGCParam;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.EZMediaRecorder;
import com.oblatix.mediarecoder.mediacodec.VideoMediaCodec;
import com.oblatix.mediarecoder.utils.LogUtil;
import com.oblatix.mediarecoder.video.MyRenderer;
import com.oblatix.mediarecoder.video.effect.BeautyParams;
import com.oblatix.mediarecoder.video.effect.FilterType;
import com.oblatix.videotalk.bean.RemoteViewData;
import com.oblatix.videotalk.custom.SoftAudioController;
import com.oblatix.videotalk.jna.BavClientAudioAbr;
import com.oblatix.videotalk.jna.BavClientAudioAvailable;
import com.oblatix.videotalk.jna.BavClientCodecConsult;
import com.oblatix.videotalk.jna.BavClientJoinInfo;
import com.oblatix.videotalk.jna.BavClientMoveOut;
import com.oblatix.videotalk.jna.BavClientNetQuality;
import com.oblatix.videotalk.jna.BavClientRotation;
import com.oblatix.videotalk.jna.BavClientSBavCmd;
import com.oblatix.videotalk.jna.BavClientSBavCustomMsg;
import com.oblatix.videotalk.jna.BavClientSBavLocalAudioStats;
import com.oblatix.videotalk.jna.BavClientSBavLocalVideoStats;
import com.oblatix.videotalk.jna.BavClientSBavRemoteAudioStats;
import com.oblatix.videotalk.jna.BavClientSBavRemoteVideoStats;
import com.oblatix.videotalk.jna.BavClientScreenShare;
import com.oblatix.videotalk.jna.BavClientShareAvailable;
import com.oblatix.videotalk.jna.BavClientSpeedTestParams;
import com.oblatix.videotalk.jna.BavClientSpeedTestResult;
import com.oblatix.videotalk.jna.BavClientStatistics;
import com.oblatix.videotalk.jna.BavClientStructureConfluenceParam;
import com.oblatix.videotalk.jna.BavClientTransparent;
import com.oblatix.videotalk.jna.BavClientVideoAvailable;
import com.oblatix.videotalk.jna.BavClientVolume;
import com.oblatix.videotalk.jna.BavClientVolumeList;
import com.oblatix.videotalk.jna.DisplayCallback;
import com.oblatix.videotalk.jna.PCMCallback;
import com.oblatix.videotalk.jna.VideoTalkDisPlayInfo;
import com.oblatix.videotalk.utils.StringUtils;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;
import com.oblatix.videotalk.videomeeting.SpeedTestParam;
import com.oblatix.videotalk.videomeeting.VideoMeetingParam;
import com.mediaplayer.audio.AudioEngine;
import com.mediaplayer.audio.AudioEngineCallBack;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The instance is handed to ez_meeting_create as the message callback, so native reports every
 * event through onMsg below.
 */
public class EZVideoMeetingImpl implements JNAApi.MsgCallback {
    private static final String TAG = "EZVideoMeetingImpl";

    static {
        // Runs once when the class loads, before any native instance exists; the returned version
        // string is discarded, and the call also triggers EZVideoTalk's class initialization
        // first.
        EZVideoTalk.getSdkVersionInfo();
    }

    /**
     * Zero means no native instance, either because creation returned zero or because release
     * destroyed it. It is volatile so unsynchronized checks such as setAgcType see the reset that
     * release makes under the monitor.
     */
    volatile long mNative;
    /**
     * Bound to the TaskManager looper, so every posted runnable (app callbacks, recorder restarts,
     * codec switches) runs on that one thread in posting order.
     */
    private Handler mHandler;

    private Context mContext;

    /**
     * Replaced by each enterMeeting and null before the first one, so until then startAudio does
     * nothing and the audio setters only cache their values.
     */
    private EZMicPhoneRecorder mAudioRecorder;

    /**
     * Main camera encoder for the big stream; it is created in startVideoInner and set to null by
     * stopVideo and release, and a non-null value is what keeps startVideoInner from building a
     * second one.
     */
    private EZCameraRecorder mVideoRecorder;

    /**
     * Encoder for the low-resolution stream over the same renderer; it is started only while the
     * main recorder runs and dual stream mode is on.
     */
    private EZCameraRecorder mSmallVideoRecorder;

    /**
     * Shared renderer that feeds both camera recorders and the local previews; it becomes null
     * after release, and the wrappers that check it then return -1 or do nothing.
     */
    private MyRenderer myRenderer;

    private String mShareScreenName;

    /**
     * Becomes true on the native start-input event and is never cleared here, so after that event
     * startVideo can create the recorder at once.
     */
    private boolean mCanPushVideo = false;

    /**
     * Set by startVideo(true) and cleared by stopVideo(true); without it startVideoInner refuses,
     * so the native start event alone never opens the camera.
     */
    private boolean needStartVideo = false;

    private VideoConfiguration videoConfiguration;
    private VideoConfiguration smallVideoConfiguration;

    /**
     * Decides whether startVideoInner also starts the small stream and whether BOTH or BIG is the
     * state reported to native.
     */
    private boolean enableDualVideoStreamMode;

    /**
     * What local video is currently pushing; INVALID means stopped, and isVideoStarted reads it.
     */
    private ConstVideoMeeting.StreamState mStreamState = ConstVideoMeeting.StreamState.BAV_STREAM_INVALID;

    EZVideoMeetingCallBack mCallBack;

    /**
     * Remote video sizes keyed by the client id as a string, filled only by track-0 first-frame
     * events; share-stream stats look up the key "0". It is read and written only inside runnables
     * on the handler thread.
     */
    private Map<String, RemoteViewData> remoteViewDataMap = new HashMap<>();

    private VideoConfiguration shareScreenConfig;
    private AudioConfiguration mAudioConfiguration = AudioConfiguration.createDefault();

    /**
     * Request code remembered from requestShareScreenPermission so onActivityResult can tell its
     * own result from others.
     */
    private int requestMediaProjection;
    private EZScreenRecorder mEzScreenRecorder;
    private TaskManager mTaskManager;

    private AGCParam mAgcParam;
    private AECParam mAecParam;
    private EZLogCallback mEZLogCallback;
    private EZSpeedTestCallBack mSpeedTestCallBack;
    /**
     * -1 means the app never set a source, and startAudio then leaves the recorder's default.
     */
    private int audioCaptureSource = -1;
    /**
     * -1 means unset; native sound-mode calls send 0 in its place, and enterMeeting skips the
     * recorder setter.
     */
    private int audioPlayStreamType = -1;
    private EZVideoMeeting.OnScreenStartListener onScreenStartListener;
    private EZVideoMeeting.OnDisplayListener onDisplayListener;
    private EZVideoMeeting.OnDisplayListener logReportStatisticsDisplayListener;
    private EZVideoMeeting.OnDisplayExListener onDisplayExListener;
    private JNAApi.MsgCallback mBavMsgLogReport;
    /**
     * Guards mEzScreenRecorder and onScreenStartListener, which the permission result, the stop
     * call and the share-info event all change from different threads.
     */
    private final Object applyLock = new Object();

    /**
     * Kept apart from the instance monitor because the exit thread holds that monitor for the
     * whole native exit, and exitMeeting must be able to wait here without it.
     */
    private final Object mExitLock = new Object();
    // set by the exit thread once it runs, so exitMeeting can wait briefly for it
    private boolean exitThreadCreated = false;

    /**
     * Sends the bytes and their length to native and returns native's result, or -1 once the
     * instance is gone.
     */
    public synchronized int sendCustomMsg(byte[] msg) {
        if (mNative == 0) {
            return -1;
        }
        return NativeAPI.sendCustomMsg(mNative, msg, msg.length);
    }

    public synchronized int sendCustomMsg(String msg) {
        // Encodes with the platform default charset, so the receiving side has to decode with a
        // matching one.
        byte[] data = msg.getBytes();
        return this.sendCustomMsg(data);
    }

    /**
     * Forwards to the renderer; returns -1 after release has cleared it.
     */
    public int setSensorMode(int mode) {
        if (myRenderer == null) {
            return -1;
        }
        return this.myRenderer.setSensorMode(mode);
    }

    /**
     * The native function takes the rectangle first and the client and region ids last, the
     * reverse of this method's parameter order.
     */
    public synchronized int setDisplayRegion(int clientId, int regionId, int left, int top, int right, int bottom) {
        if (mNative == 0) {
            return -1;
        }
        return JNAApi.sJNAApi.ez_talk_setDisplayRegion(mNative, left, top, right, bottom, clientId, regionId);
    }

    /**
     * Returns 1.0f when there is no native instance, the same value as an unzoomed view.
     */
    public synchronized float getLastScale(int clientId, int regionId) {
        if (mNative == 0) {
            return 1.0f;
        }
        return JNAApi.sJNAApi.ez_get_last_scale(mNative, clientId, regionId);
    }

    /**
     * Passes a pan gesture for one client's region to native; -1 without a native instance.
     */
    public synchronized int zoomMove(int clientId, int regionId, float x, float y, int width, int height) {
        if (mNative == 0) {
            return -1;
        }
        return JNAApi.sJNAApi.ez_talk_zoom_move(mNative, clientId, regionId, x, y, width, height);
    }

    /**
     * Passes a pinch with its focus point and view size to native for one client's region; -1
     * without a native instance.
     */
    public synchronized int zoomScale(int clientId, int regionId, float scalefactor, float focusx, float focusy, int width, int height) {
        if (mNative == 0) {
            return -1;
        }
        return JNAApi.sJNAApi.ez_talk_zoom_scale(mNative, clientId, regionId, scalefactor, focusx, focusy, width, height);
    }

    /**
     * Does nothing after release, because mNative is zero then.
     */
    void refreshWindow(int uid) {
        LogUtil.i(TAG, "refreshWindow clientId " + uid);
        if (mNative != 0) {
            JNAApi.sJNAApi.ez_talk_refreshWindow(mNative, uid);
        }

    }

    /**
     * Last hard-decode choice per client id, kept so it can be sent again after a new
     * subscription; a missing key means no choice was ever made for that client.
     */
    private Map<Integer, Boolean> decodeEngineMap = new HashMap<>();

    void setHardDecodePriority(int id, boolean hardDecode) {
        // Skips native when the choice is unchanged: two calls with (5, true) reach native only
        // once, while a later (5, false) is sent.
        if (Boolean.valueOf(hardDecode).equals(decodeEngineMap.get(id))) {
            return;
        }
        decodeEngineMap.put(id, hardDecode);
        JNAApi.sJNAApi.ez_talk_setHardDecodeForPlayer(mNative, id, hardDecode ? 1 : 0);
    }

    /**
     * Returns -1 for a null stream type without calling native; otherwise returns the native
     * subscribe result.
     */
    synchronized int subScribe(int uid, ConstVideoMeeting.StreamState streamType, boolean bsubscribe) {
        if (streamType == null) {
            return -1;
        }
        LogUtil.i(TAG, "subScribe clientId " + uid + " streamType " + streamType + "subscribe " + bsubscribe);
        int ret = NativeAPI.subScribe(mNative, uid, streamType.getValue(), bsubscribe ? 1 : 0);
        // After subscribing, a stored decode choice for that client is sent to native again;
        // unsubscribing leaves the stored choice in place for the next subscribe.
        if (bsubscribe && decodeEngineMap.get(uid) != null) {
            JNAApi.sJNAApi.ez_talk_setHardDecodeForPlayer(mNative, uid, Boolean.TRUE.equals(decodeEngineMap.get(uid)) ? 1 : 0);
        }
        return ret;
    }

    synchronized void subScribeAudio(int uid, boolean bsubscribe) {
        LogUtil.i(TAG, "subScribeAudio clientId " + uid + " subscribe " + bsubscribe);
        NativeAPI.subScribeAudio(mNative, uid, bsubscribe ? 1 : 0);
    }

    /**
     * Forwards the number of video tracks wanted from one client straight to native and returns
     * its result.
     */
    synchronized int setVideoTrackCount(int uid, int count) {
        return NativeAPI.setVideoTrackCount(mNative, uid, count);
    }

    /**
     * Region-aware variant: binds a surface to one region of a client's stream, where the overload
     * below binds the whole stream.
     */
    synchronized int setRemoteWindow(Surface surface, int uid, int streamtype, int regionId) {
        return NativeAPI.setDisplayEx(mNative, surface, uid, streamtype, regionId);
    }

    /**
     * The id selects one local preview slot; release clears slots 0 to 3 by passing a null
     * surface.
     */
    void setLocalView(Surface surface, int id, Activity activity) {
        if (myRenderer != null) {
            myRenderer.setPreviewSurface(surface, id, activity);
        }
    }

    /**
     * Applies only to the local preview; remote views use setScaleType below.
     */
    void setLocalScaleType(ConstVideoMeeting.ScaleType type) {
        if (myRenderer != null) {
            myRenderer.setScaleType(type.getValue());
        }
    }

    /**
     * Remote counterpart of setLocalScaleType, applied by native to one client's view.
     */
    synchronized void setScaleType(int clientId, ConstVideoMeeting.ScaleType type) {
        JNAApi.sJNAApi.ez_meeting_setScaleType(mNative, clientId, type.getValue());
    }

    /**
     * Returns -1 for a null stream type without calling native.
     */
    int setRemoteWindow(Surface surface, int uid, ConstVideoMeeting.StreamState streamType) {
        if (streamType == null) {
            return -1;
        }
        return NativeAPI.setDisplay(mNative, surface, uid, streamType.getValue());
    }

    /**
     * Changes which stream type native receives for a client, through a native call separate from
     * subScribe; -1 for a null type.
     */
    synchronized int reSubscribeStream(int uid, ConstVideoMeeting.StreamState streamType) {
        if (streamType == null) {
            return -1;
        }
        return JNAApi.sJNAApi.ez_meeting_setRemoteVideoStreamType(mNative, uid, streamType.getValue());
    }

    /**
     * Returns null once release has dropped the renderer.
     */
    public Surface getLocalView(int id) {
        if (myRenderer != null) {
            return this.myRenderer.getLocalSurface(id);
        } else {
            return null;
        }
    }

    /**
     * mTaskManager must exist before mHandler, which uses its looper, and both must exist before
     * ez_meeting_create, because native may call onMsg, which posts to mHandler. mLogCallback is a
     * field initializer, so it is already set when passed here.
     */
    EZVideoMeetingImpl(Context context) {
        mContext = context.getApplicationContext();
        mTaskManager = new TaskManager();
        mHandler = new Handler(mTaskManager.getLooper());
        mNative = JNAApi.sJNAApi.ez_meeting_create(this, mLogCallback);
        myRenderer = MyRenderer.create(mContext);
        myRenderer.setLocalFirstFrameListener(mLocalFirstFrameListener);
        videoConfiguration = new VideoConfiguration.Builder().setIfi(2).setCodecOnPreview(false).build();
        // Defaults: the small stream is 320x240 with a bitrate range of 200*1024 = 204800 to
        // 800*1024 = 819200, and both camera configs keep codecOnPreview false, as setVideoConfig
        // also does.
        smallVideoConfiguration = new VideoConfiguration.Builder().setSize(320, 240).setBps(200 * 1024, 800 * 1024).setIfi(2).setCodecOnPreview(false).build();
        shareScreenConfig = new VideoConfiguration.Builder().setIfi(2).build();

        // Registered on the class and not on this instance; release sets it to null again.
        EZMediaRecorder.setOnErrorListener(new EZMediaRecorder.OnCaptureAndEncodeErrorListener() {
            @Override
            public void onError(int error) {
                if (error == 30252) {
                    // restart the video pipeline on this encoder error
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // stopVideo(false) leaves needStartVideo and the native stream state
                            // alone, so startVideo(false) rebuilds the encoders without telling
                            // native anything; if video was never requested, startVideoInner
                            // refuses and the pipeline stays stopped.
                            stopVideo(false);
                            startVideo(false);
                        }
                    });
                    return;
                }
                // Every other error is passed on as a notify code at once, on the thread that
                // reported it, not through mHandler.
                if (mCallBack != null) {
                    mCallBack.onNotify(error);
                }

            }
        });

    }

    /**
     * Returns -1 without a native instance; otherwise it returns the native enter result. Audio
     * routing setup is posted to the handler thread, so it may finish after this method returns. A
     * new audio recorder is built on every call from the cached AGC and AEC params, data callback,
     * play stream type and ANR flags, so those setters must run before entering.
     */
    synchronized int enterMeeting(VideoMeetingParam param) {
        LogUtil.i(TAG, "enterConfluence version " + EZVideoTalk.getSdkVersionInfo());
        if (mNative == 0) {
            return -1;
        }
        mHandler.post(() -> {
            EZAudioManager.getInstance().init(mContext);
            if (mAudioConfiguration != null) {
                EZAudioManager.getInstance().setAudioMode(mAudioConfiguration.aec);
            }
            EZAudioManager.getInstance().enableAutoRouter();
        });
        // agcType and the debug audio path are read once here, so a later setAgcType does not
        // reach this controller.
        mAudioRecorder = new EZMicPhoneRecorder(mContext, new SoftAudioController(mContext, param.debugAudioFilePath, agcType));
        if (mAgcParam != null) {
            mAudioRecorder.setAGCParam(mAgcParam);
        }
        if (mAecParam != null) {
            mAudioRecorder.setAECParam(mAecParam);
        }
        mAudioRecorder.setAudioDataCallback(mAudioDataCallback);
        if (audioPlayStreamType != -1) {
            mAudioRecorder.setPlayStreamType(audioPlayStreamType);
        }
        mAudioRecorder.setPlayANREnable(playANREnable);
        mAudioRecorder.setCaptureANREnable(captureANREnable);
        // Optional strings are copied into the struct's fixed byte fields as default-charset bytes
        // only when non-empty; the two server addresses are copied on every call.
        BavClientStructureConfluenceParam.ByReference bavClientStructureConfluenceParam = new BavClientStructureConfluenceParam.ByReference();
        bavClientStructureConfluenceParam.m_iCltType = (byte) param.iCltType;
        if (!TextUtils.isEmpty(param.appId)) {
            System.arraycopy(param.appId.getBytes(), 0, bavClientStructureConfluenceParam.m_szAppId, 0, param.appId.getBytes().length);
        }
        if (!TextUtils.isEmpty(param.userRoomId)) {
            System.arraycopy(param.userRoomId.getBytes(), 0, bavClientStructureConfluenceParam.m_szUserRoomId, 0, param.userRoomId.getBytes().length);
        }
        bavClientStructureConfluenceParam.m_iAuthType = param.authType;
        bavClientStructureConfluenceParam.m_iRoomId = param.roomId;
        bavClientStructureConfluenceParam.m_uClientId = param.clientId;
        if (!TextUtils.isEmpty(param.password)) {
            System.arraycopy(param.password.getBytes(), 0, bavClientStructureConfluenceParam.m_szPassword, 0, param.password.getBytes().length);
        }
        if (!TextUtils.isEmpty(param.customerId)) {
            System.arraycopy(param.customerId.getBytes(), 0, bavClientStructureConfluenceParam.m_szCustomId, 0, param.customerId.getBytes().length);
        }
        System.arraycopy(param.stsServer.getBytes(), 0, bavClientStructureConfluenceParam.m_szStsAddr, 0, param.stsServer.getBytes().length);
        System.arraycopy(param.vcServer.getBytes(), 0, bavClientStructureConfluenceParam.m_szVcAddr, 0, param.vcServer.getBytes().length);
        // Ports are narrowed to short: 40000 becomes -25536 in Java, which is the same 16-bit
        // pattern native receives.
        bavClientStructureConfluenceParam.m_iStsPort = (short) param.stsPort;
        bavClientStructureConfluenceParam.m_iVcPort = (short) param.vcPort;
        if (!TextUtils.isEmpty(param.extensions)) {
            System.arraycopy(param.extensions.getBytes(), 0, bavClientStructureConfluenceParam.m_szExtensionParas, 0, param.extensions.getBytes().length);
        }
        if (!TextUtils.isEmpty(param.adaptParas)) {
            System.arraycopy(param.adaptParas.getBytes(), 0, bavClientStructureConfluenceParam.m_szAdaptParas, 0, param.adaptParas.getBytes().length);
        }
        // Debug folders are created on demand before their paths go to native; the mkdirs result
        // is ignored.
        if (!TextUtils.isEmpty(param.debugAudioFilePath)) {
            File dirFile = new File(param.debugAudioFilePath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            System.arraycopy(param.debugAudioFilePath.getBytes(), 0, bavClientStructureConfluenceParam.m_szAudioFilePath, 0, param.debugAudioFilePath.getBytes().length);
        }
        if (!TextUtils.isEmpty(param.debugVideoFilePath)) {
            File dirFile = new File(param.debugVideoFilePath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            System.arraycopy(param.debugVideoFilePath.getBytes(), 0, bavClientStructureConfluenceParam.m_szVideoFilePath, 0, param.debugVideoFilePath.getBytes().length);
        }
        // AAC is sent when no audio configuration exists; setOPUSFirst and setAudioConfiguration
        // decide the type otherwise.
        bavClientStructureConfluenceParam.m_audioType = mAudioConfiguration == null? AudioConfiguration.EZAudioType.AUDIO_TYPE_AAC.getValue():mAudioConfiguration.audioType.getValue();
        bavClientStructureConfluenceParam.m_iPublicKeyVersion = param.publicKeyVersion;
        if (!TextUtils.isEmpty(param.szPublicKey)) {
            System.arraycopy(param.szPublicKey.getBytes(), 0, bavClientStructureConfluenceParam.m_szPublicKey, 0, param.szPublicKey.getBytes().length);
        }
        // These flags come from setHEVCFirst, setOPUSFirst and enableStsDcLog, so those calls only
        // count when made before entering.
        bavClientStructureConfluenceParam.m_iSupportHEVC = (byte) (useHEVCFirst ? 1 : 0);
        bavClientStructureConfluenceParam.m_iEnableAACOPUS = (byte) (useOPUSFirst ? 1 : 0);
        bavClientStructureConfluenceParam.m_iEnableStsDclog = (byte) (enableStsDcLog ? 1 : 0);
        // JNA write copies the Java field values into the struct's native memory, which native
        // reads when the struct is passed below.
        bavClientStructureConfluenceParam.write();
        LogUtil.i(TAG, "enterConfluence" + bavClientStructureConfluenceParam.toJson());
        // exitMeeting clears the native PCM callback; the one kept here is installed again
        JNAApi.sJNAApi.ez_meeting_setPCMCallback(mNative, pcmCallback);
        return JNAApi.sJNAApi.ez_meeting_enter(mNative, bavClientStructureConfluenceParam);
    }

    private boolean enableStsDcLog = false;

    /**
     * Only read when enterMeeting fills the join struct, so changes during a meeting have no
     * effect until the next entry.
     */
    void enableStsDcLog(boolean enable) {
        this.enableStsDcLog = enable;
    }

    /**
     * Read at the next startAudio and used to choose the algorithm reported through
     * onANRAlgorithmUsed.
     */
    private boolean mEnableEZ3AAlgorithm = false;
    private String mModelForEZ3AAlgorithm = null;

    /**
     * Not synchronized, unlike most native calls here; the result arrives later as a native event
     * and goes to mSpeedTestCallBack.
     */
    int startSpeedTest(SpeedTestParam speedTestParams) {
        LogUtil.i(TAG, "startSpeedTest");
        if (mNative == 0) {
            return -1;
        }
        BavClientSpeedTestParams.ByReference bavClientSpeedTestParams = new BavClientSpeedTestParams.ByReference();
        bavClientSpeedTestParams.m_iStsPort = (short) speedTestParams.stsPort;
        System.arraycopy(speedTestParams.stsServer.getBytes(), 0, bavClientSpeedTestParams.m_szStsAddr, 0, speedTestParams.stsServer.getBytes().length);
        // The ticket is placed in the struct's password field.
        System.arraycopy(speedTestParams.ticket.getBytes(), 0, bavClientSpeedTestParams.m_szPassword, 0, speedTestParams.ticket.getBytes().length);
        // Expected up and down bandwidth and the test interval are passed through to native
        // unchanged.
        bavClientSpeedTestParams.m_expectedUpBandwidth = speedTestParams.upBandwidth;
        bavClientSpeedTestParams.m_expectedDownBandwidth = speedTestParams.downBandwidth;
        bavClientSpeedTestParams.m_testInterval = speedTestParams.testInterval;
        bavClientSpeedTestParams.m_iPublicKeyVersion = speedTestParams.publicKeyVersion;
        if (!TextUtils.isEmpty(speedTestParams.szPublicKey)) {
            System.arraycopy(speedTestParams.szPublicKey.getBytes(), 0, bavClientSpeedTestParams.m_szPublicKey, 0, speedTestParams.szPublicKey.getBytes().length);
        }
        if (!TextUtils.isEmpty(speedTestParams.extensions)) {
            System.arraycopy(speedTestParams.extensions.getBytes(), 0, bavClientSpeedTestParams.m_szExtensionParas, 0, speedTestParams.extensions.getBytes().length);
        }
        bavClientSpeedTestParams.write();
        LogUtil.i(TAG, "startSpeedTest" + bavClientSpeedTestParams.toJson());
        return JNAApi.sJNAApi.ez_meeting_startSpeedTest(mNative, bavClientSpeedTestParams);
    }

    /**
     * -1 without a native instance; otherwise native's result.
     */
    int stopSpeedTest() {
        if (mNative == 0) {
            return -1;
        }
        LogUtil.i(TAG, "stopSpeedTest");
        return JNAApi.sJNAApi.ez_meeting_stopSpeedTest(mNative);
    }

    /**
     * Asks native for a statistics string on demand, separate from the statistics events.
     */
    synchronized String getStatistics() {
        return JNAApi.sJNAApi.ez_meeting_get_statistics(mNative);
    }

    /**
     * Native exit runs on a single-thread executor while this thread stops local media. shutdown
     * is called right after the task is queued, which still lets that task run and then ends the
     * thread. Returns without waiting for the native exit itself.
     */
    void exitMeeting() {
        LogUtil.i(TAG, "exitMeeting");
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(1));
        // the native exit runs on a separate thread
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The exit thread takes the instance monitor first, so it waits for any
                // synchronized native call in progress, and only then sets the flag that ends
                // exitMeeting's wait.
                synchronized (EZVideoMeetingImpl.this) {
                    synchronized (mExitLock) {
                        exitThreadCreated = true;
                        mExitLock.notify();
                    }
                    // Type 0 stops the local recorder and tells native, taking applyLock while the
                    // monitor is held; the CMD event handler takes the two in the same order.
                    stopShareScreenWithType(0);
                    JNAApi.sJNAApi.ez_meeting_setPCMCallback(mNative, null);
                    JNAApi.sJNAApi.ez_meeting_exit(mNative, 0);
                }
            }
        });
        executor.shutdown();
        // Mutes native and stops capture; the recorder itself is released a few lines below.
        stopAudio();
        // stopVideo is synchronized, so it runs either before or after the whole native exit on
        // the other thread, never in the middle of it; passing true also clears needStartVideo so
        // a later start-input event opens no camera.
        stopVideo(true);
        MediaProcessor.onExitRoom();
        if (mAudioRecorder != null) {
            // Releases the audio recorder but keeps the reference; the next enterMeeting replaces
            // it.
            mAudioRecorder.release();
        }
        // wait up to 200 ms for the exit thread to start
        synchronized (mExitLock) {
            // When the exit thread already set the flag there is no wait; otherwise exitMeeting
            // waits at most about 200 ms, and then returns even if the exit thread has not
            // started.
            if (!exitThreadCreated) {
                try {
                    mExitLock.wait(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ends the room on the native side through a call separate from exitMeeting; local media is
     * not stopped here.
     */
    synchronized void dissolveMeeting() {
        LogUtil.i(TAG, "dissolveMeeting");
        JNAApi.sJNAApi.ez_meeting_dissolve(mNative);
    }

    /**
     * true is the app's request: it marks video as wanted and lets the stream state be synced to
     * native. false, used for internal restarts, only rebuilds encoders when video is already
     * wanted. Returns -1 after release.
     */
    synchronized int startVideo( boolean needMixedVideoStream) {
        LogUtil.i(TAG, "startVideo "+needMixedVideoStream);
        if (myRenderer == null) {
            return -1;
        }

        if (needMixedVideoStream) {
            needStartVideo = true;
        }

        return  startVideoInner(needMixedVideoStream);
    }

    /**
     * true is a real stop: native is told INVALID and the wanted flag clears. false only tears
     * down the encoders before a restart. Returns 0 in every case.
     */
    synchronized int stopVideo(boolean sendMixedVideoMsg) {
        LogUtil.i(TAG, "stopVideo "+sendMixedVideoMsg);

        // The small stream goes first, since it only exists alongside the main one.
        stopSmallVideo();

        if (mVideoRecorder != null) {
            mVideoRecorder.stop();
            mVideoRecorder = null;
        }

        mStreamState = ConstVideoMeeting.StreamState.BAV_STREAM_INVALID;

        if (sendMixedVideoMsg) {
            JNAApi.sJNAApi.ez_meeting_sync_stream_state(mNative, mStreamState.getValue());
            needStartVideo = false;
        }

        return 0;
    }

    /**
     * Both callers hold the monitor. If video is not wanted it returns -1. When there is no
     * recorder yet and the request comes from the app, native learns the intended stream state
     * even before pushing is allowed. For example, startVideo(true) before the start-input event
     * syncs BIG and returns -1, and the event then runs this again, syncs BIG once more, creates
     * the recorder and returns 0.
     */
    private int startVideoInner(boolean needMixedVideoStream) {

        if (!needStartVideo) {
            return -1;
        }

        if (mVideoRecorder == null && needMixedVideoStream) {
            ConstVideoMeeting.StreamState streamState;
            if(enableDualVideoStreamMode) {
                streamState = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BOTH_VIDEO;
            }else {
                streamState = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO;
            }

            JNAApi.sJNAApi.ez_meeting_sync_stream_state(mNative, streamState.getValue());
        }

        if (!mCanPushVideo) {
            return -1;
        }

        if (mVideoRecorder == null) {
            // The recorder reads frames from the shared renderer; setHandler gives it the native
            // handle and handler thread for pushing the big stream.
            mVideoRecorder = new EZCameraRecorder(myRenderer);
            mVideoRecorder.setHandler(mNative, mHandler,EZStreamDataType.BAV_CLIENT_STREAM_VIDEO);
            if (videoConfiguration != null) {
                mVideoRecorder.setVideoConfiguration(videoConfiguration);
            }
            mVideoRecorder.setCanPushData(true);
            mVideoRecorder.start();
            // Tells native the big-stream bitrate from the current configuration once the encoder
            // has started.
            JNAApi.sJNAApi.ez_meeting_send_transport_bitrate(mNative, ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO.getValue(), videoConfiguration.bps);

            if(enableDualVideoStreamMode) {
                // The small encoder is started only after the main one is running, and the state
                // then becomes BOTH.
                startSmallVideo();
                mStreamState = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BOTH_VIDEO;
            }else {
                mStreamState = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO;
            }

            return 0;
        }else {
            // An existing recorder means video is already running, so repeated starts return -1
            // instead of opening a second encoder.
            return -1;
        }
    }

    /**
     * Goes to the CameraHolder singleton, so it applies to every instance; release resets it. A
     * null configuration is ignored.
     */
    void setPreviewConfig(CameraConfiguration configuration) {
        if (configuration != null) {
            CameraHolder.instance().setConfiguration(configuration);
        }
    }

    private boolean useHEVCFirst;

    /**
     * Probes for an HEVC encoder by creating and releasing one. If there is none or creation
     * throws IOException, the flag returns to false and the configs are left as they are. On
     * success all three configs switch to hevc, and later config setters also force hevc until
     * codec consultation finishes.
     */
    void setHEVCFirst() {
        useHEVCFirst = true;
        try {
            MediaCodec mediaCodec = VideoMediaCodec.getVideoH265MediaCodec();
            if (mediaCodec != null) {
                mediaCodec.release();
            } else {
                useHEVCFirst = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            useHEVCFirst = false;
        }

        if (useHEVCFirst) {
            if (this.videoConfiguration != null) {
                this.videoConfiguration.mime = "video/hevc";
            }
            if (this.smallVideoConfiguration != null) {
                this.smallVideoConfiguration.mime = "video/hevc";
            }
            if (this.shareScreenConfig != null) {
                this.shareScreenConfig.mime = "video/hevc";
            }
        }

        LogUtil.i(TAG, "setHEVCFirst support " + useHEVCFirst);
    }

    private boolean useOPUSFirst;

    /**
     * Unlike setHEVCFirst there is no probe; the flag is set on every call and the current audio
     * config switches to OPUS.
     */
    void setOPUSFirst() {
        useOPUSFirst = true;

        if (this.mAudioConfiguration != null) {
            this.mAudioConfiguration.audioType = AudioConfiguration.EZAudioType.AUDIO_TYPE_OPUS;
        }
    }

    /**
     * With the main encoder running, the change is applied on the handler thread and only when the
     * size differs. For example, at 1280x720 a new 1280x720 config with a different bitrate is
     * dropped, while 640x480 stops the encoder, stores a copy and restarts it. With the encoder
     * stopped, the copy is simply kept for the next start.
     */
    void setVideoConfig(final VideoConfiguration configuration) {
        if (configuration != null) {
            // Before consultation, the HEVC preference is written onto the caller's own
            // configuration object.
            if (useHEVCFirst && !consultCodecFinish) {
                configuration.mime = "video/hevc";
            }

            if (mVideoRecorder != null && mVideoRecorder.isStarted() && videoConfiguration != null) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // under the monitor, as a stopVideo on another thread drops the recorder under it
                        synchronized (EZVideoMeetingImpl.this) {
                            if (configuration.width != videoConfiguration.width || configuration.height != videoConfiguration.height) {
                                LogUtil.i(TAG, String.format(Locale.CHINA, "resetVideoResolution old : %d * %d new : %d * %d", videoConfiguration.width, videoConfiguration.height, configuration.width, configuration.height));
                                // video may have been stopped since this was posted; the config is
                                // then only kept for the next start
                                if (mVideoRecorder != null) {
                                    mVideoRecorder.stop();
                                }
                                // Keeps the mime currently in use, which consultation may have
                                // moved to avc, and ignores the caller's mime.
                                configuration.mime = videoConfiguration.mime;
                                videoConfiguration = new VideoConfiguration(configuration);
                                videoConfiguration.codecOnPreview = false;
                                if (mVideoRecorder != null) {
                                    mVideoRecorder.setVideoConfiguration(videoConfiguration);
                                    mVideoRecorder.start();
                                }
                            }
                        }
                    }
                });

            } else {
                videoConfiguration = new VideoConfiguration(configuration);
                videoConfiguration.codecOnPreview = false;
            }
        }
    }

    /**
     * Same rules as setVideoConfig, but a size change restarts only the small-stream encoder.
     */
    void setSmallVideoConfig(final VideoConfiguration configuration) {
        if (configuration != null) {
            if (useHEVCFirst && !consultCodecFinish) {
                configuration.mime = "video/hevc";
            }

            if (mSmallVideoRecorder != null && mSmallVideoRecorder.isStarted() && smallVideoConfiguration != null) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // under the monitor, as a stopVideo on another thread drops the recorder under it
                        synchronized (EZVideoMeetingImpl.this) {
                            if (configuration.width != smallVideoConfiguration.width || configuration.height != smallVideoConfiguration.height) {
                                LogUtil.i(TAG, String.format(Locale.CHINA, "resetVideoResolution old : %d * %d new : %d * %d", smallVideoConfiguration.width, smallVideoConfiguration.height, configuration.width, configuration.height));
                                if (mSmallVideoRecorder != null) {
                                    mSmallVideoRecorder.stop();
                                }
                                configuration.mime = smallVideoConfiguration.mime;
                                smallVideoConfiguration = new VideoConfiguration(configuration);
                                smallVideoConfiguration.codecOnPreview = false;
                                if (mSmallVideoRecorder != null) {
                                    mSmallVideoRecorder.setVideoConfiguration(smallVideoConfiguration);
                                    mSmallVideoRecorder.start();
                                }
                            }
                        }
                    }
                });

            } else {
                smallVideoConfiguration = new VideoConfiguration(configuration);
                smallVideoConfiguration.codecOnPreview = false;
            }
        }
    }

    /**
     * Set by the codec-consult event and never reset here; afterwards setAudioConfiguration is
     * ignored and the config setters no longer force hevc.
     */
    private boolean consultCodecFinish = false;

    /**
     * Ignored completely after codec consultation, including the callback rebuild. Otherwise it
     * stores a copy, lets the OPUS preference override the type and sets the audio mode from aec.
     * It then rebuilds the PCM callback, because useHKAEC depends on this configuration.
     */
    void setAudioConfiguration(AudioConfiguration audioParams) {
        if(consultCodecFinish){
            return;
        }
        if (audioParams != null) {
            this.mAudioConfiguration = new AudioConfiguration(audioParams);
            if (useOPUSFirst) {
                mAudioConfiguration.audioType = AudioConfiguration.EZAudioType.AUDIO_TYPE_OPUS;
            }
            EZAudioManager.getInstance().setAudioMode(mAudioConfiguration.aec);
        }
        initAudioCallback();
    }

    /**
     * Does nothing before enterMeeting has created a recorder. The config, capture source and 3A
     * choice are applied on every start, so changes made between calls take effect here.
     */
    void startAudio() {
        LogUtil.i(TAG, "startAudio");
        if (mAudioRecorder == null) {
            return;
        }
        mAudioRecorder.setHandler(mNative, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_AUDIO, true);
        if (mAudioConfiguration != null) {
            mAudioRecorder.setAudioConfig(mAudioConfiguration);
        }

        if (audioCaptureSource != -1) {
            mAudioRecorder.setRecordSource(audioCaptureSource);
        }

        // Pushing is enabled before start so the first captured frames are not held back.
        mAudioRecorder.setCanPushData(true);
        mAudioRecorder.enableEZ3AAlgorithm(mEnableEZ3AAlgorithm, mModelForEZ3AAlgorithm);
        int ret = mAudioRecorder.start();
        // The steps below run only when the recorder reports 0 from start.
        if(ret == 0) {
            AudioConfiguration.EZAudioType encodeType = mAudioConfiguration == null ? AudioConfiguration.EZAudioType.AUDIO_TYPE_AAC : mAudioConfiguration.audioType;
            // Announces 64000 bps for OPUS and 32000 bps otherwise, with AAC assumed when no
            // config exists.
            JNAApi.sJNAApi.ez_meeting_send_transport_bitrate(mNative, ConstVideoMeeting.StreamState.BAV_SUB_STREAM_AUDIO.getValue(), encodeType == AudioConfiguration.EZAudioType.AUDIO_TYPE_OPUS ? 64000 : 32000);
            // The sound mode with the recorder's session id is sent only when useHKAEC is false,
            // that is when capture is inner and aec is on; an unset stream type of -1 is sent as
            // 0.
            if(!useHKAEC()){
                JNAApi.sJNAApi.ez_talk_setSoundMode(mNative,  audioPlayStreamType == -1? 0 : audioPlayStreamType, mAudioRecorder.getSessionId());
            }
            // Unmutes the local stream on the native side, the reverse of stopAudio.
            NativeAPI.syncMuteStat(mNative, false);
            if(mCallBack != null){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mCallBack != null){
                            // Reports the EZ algorithm only when it is enabled and a non-empty
                            // model name is set; in every other case it reports the HIK one.
                            mCallBack.onANRAlgorithmUsed(mEnableEZ3AAlgorithm &&  !TextUtils.isEmpty(mModelForEZ3AAlgorithm)? AudioConfiguration.ANRAlgorithm.ANR_ALGORITHM_EZ : AudioConfiguration.ANRAlgorithm.ANR_ALGORITHM_HIK);
                        }
                    }
                });
            }
        }
    }

    /**
     * Native mute is synced even when no recorder exists; the recorder is stopped but kept for the
     * next startAudio.
     */
    void stopAudio() {
        LogUtil.i(TAG, "stopAudio");
        NativeAPI.syncMuteStat(mNative, true);
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
        }
    }

    public void setSpeakerPhoneOn(boolean on) {
        EZAudioManager.getInstance().setSpeakerPhoneOn(on);
    }

    /**
     * Returns whatever native reports as the decoder in use for that client.
     */
    public int getDecodeEngine(int uid)
    {
        return JNAApi.sJNAApi.ez_meeting_get_decode_engine(mNative, uid);
    }

    /**
     * Static and needs no native instance; reCheck is passed as 1 or 0.
     */
    static void checkHardCondition(boolean reCheck) {
        JNAApi.sJNAApi.ez_meeting_check_hard_condition(reCheck ? 1 : 0);
    }

    /**
     * Without a PCM callback, native plays the room sound itself and only gets the flag. With one,
     * playback runs through the Java recorder, and it can only start once a format header has
     * supplied a sample rate. Before that, enabling just sets mEnableRoomSound, and the header
     * handler starts playback when the rate arrives.
     */
    void enableRoomSound(boolean enable) {
        mEnableRoomSound = enable;
        if (pcmCallback == null) {
            JNAApi.sJNAApi.ez_meeting_enable_room_sound(mNative, enable ? 1 : 0);
            return;
        }

        if (mAudioRecorder == null) {
            return;
        }
        if (enable) {
            if(receiveAudioSampleRate != 0){
                mAudioRecorder.startPlay(receiveAudioSampleRate);
            }
        } else {
            mAudioRecorder.stopPlay();
        }
    }

    /**
     * Mutes capture in the recorder only; unlike stopAudio, native's mute state is left alone.
     */
    void muteLocal(boolean mute) {
        mAudioRecorder.mute(mute);
    }

    /**
     * True for BIG and for BOTH, false only after a stop has set INVALID.
     */
    boolean isVideoStarted() {
        return ConstVideoMeeting.StreamState.BAV_STREAM_INVALID != mStreamState;
    }

    /**
     * Parent folders are created when missing and false is returned if that fails; otherwise the
     * main recorder does the recording and its result is returned.
     */
    synchronized boolean startLocalVideoRecord(String fullPathAndFileName) {

        File file = new File(fullPathAndFileName);
        File parentPath = file.getParentFile();
        if (!parentPath.exists()) {
            boolean bCreateResult = parentPath.mkdirs();
            if (!bCreateResult) {
                return false;
            }
        }

        return mVideoRecorder.startLocalVideoRecord(fullPathAndFileName);
    }

    /**
     * Returns true whatever the recorder did.
     */
    synchronized boolean stopLocalVideoRecord() {
        mVideoRecorder.stopLocalVideoRecord();
        return true;
    }

    /**
     * Only stored here; onActivityResult hands it to the screen recorder when sharing starts.
     */
    void setShareScreenConfig(VideoConfiguration configuration) {
        if (configuration != null) {

            if (useHEVCFirst && !consultCodecFinish) {
                configuration.mime = "video/hevc";
            }

            shareScreenConfig = new VideoConfiguration(configuration);
        }
    }

    /**
     * The screen recorder is created once and reused until a stop or a denied or mismatched
     * permission result discards it.
     */
    void initShareScreen(String displayName, EZVideoMeeting.OnScreenStartListener onScreenStartListener) {
        LogUtil.i(TAG, "initShareScreen");
        this.onScreenStartListener = onScreenStartListener;
        mShareScreenName = displayName;
        if (mEzScreenRecorder == null) {
            mEzScreenRecorder = new EZScreenRecorder(mNative, mHandler);
        }
    }

    /**
     * Needs initShareScreen first, since the permission request goes through the screen recorder.
     */
    void requestShareScreenPermission(Activity activity, int requestCode) {
        LogUtil.i(TAG, "requestShareScreenPermission");
        this.requestMediaProjection = requestCode;
        mEzScreenRecorder.requestPermission(activity, this.requestMediaProjection);
    }

    /**
     * A denied or unprepared result discards the screen recorder, so initShareScreen must run
     * again before another permission request; a result for another request code is ignored.
     * Native is only told sharing starts here; pushing begins when event 17 reports result 1.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data, Service service) {

        synchronized (applyLock) {
            if (mEzScreenRecorder == null || resultCode != Activity.RESULT_OK || requestCode != requestMediaProjection) {
                if (requestCode == requestMediaProjection) {
                    this.mEzScreenRecorder = null;
                }
                return;
            }
            LogUtil.i(TAG, "startShareScreen");
            // The projection is created with the given service when there is one, otherwise with
            // the application context.
            mEzScreenRecorder.createMediaProjection(data, service != null ? service : mContext);
            if (this.shareScreenConfig != null) {
                // The recorder may adjust the config, and the returned one is kept so the bitrate
                // below and the local stats use the same values.
                this.shareScreenConfig = mEzScreenRecorder.setVideoConfiguration(shareScreenConfig);
            }
            JNAApi.sJNAApi.ez_talk_shareScreen(mNative, mShareScreenName, 1);
            JNAApi.sJNAApi.ez_meeting_send_transport_bitrate(mNative, ConstVideoMeeting.StreamState.BAV_SUB_STREAM_SHARE_VEDIO.getValue(), this.shareScreenConfig.bps);
        }
    }

    /**
     * Every type clears the start listener. Type 0 stops the local recorder and tells native, but
     * only when a recorder exists. Type 3 tells native without touching the recorder. Any other
     * type reaches neither.
     */
    void stopShareScreenWithType(int type) {
        LogUtil.i(TAG, "stopShareScreenWithType " + type);
        synchronized (applyLock) {
            this.onScreenStartListener = null;
            if (type == 0) {
                if (mEzScreenRecorder != null) {
                    mEzScreenRecorder.stop();
                    JNAApi.sJNAApi.ez_talk_shareScreen(mNative, mShareScreenName, type);
                    mEzScreenRecorder = null;
                }
            } else if (3 == type) {
                JNAApi.sJNAApi.ez_talk_shareScreen(mNative, mShareScreenName, type);
            }
        }
    }

    void setMsgCallBack(EZVideoMeetingCallBack callBack) {
        this.mCallBack = callBack;
    }

    void setBavMsgLogReport(JNAApi.MsgCallback bavMsgLogReport) {
        this.mBavMsgLogReport = bavMsgLogReport;
    }

    void setSpeedTestCallBack(EZSpeedTestCallBack callBack) {
        this.mSpeedTestCallBack = callBack;
    }


    /**
     * Java-side logs reach the app with source 0, while native logs arrive through mLogCallback
     * with source 1. AudioEngine logs are routed into LogUtil, so they reach the same app callback
     * with their tag in brackets.
     */
    void setLogCallback(EZLogCallback callback) {
        mEZLogCallback = callback;
        LogUtil.setLogCallback(new LogUtil.LogCallback() {
            @Override
            public void onRcvLog(String log) {
                if (mEZLogCallback != null) {
                    mEZLogCallback.onRcvLog(0, log);
                }
            }
        });

        AudioEngine.setLogCallback(new AudioEngineCallBack.LogCallback() {
            @Override
            public void onLog(String tag, String msg) {
                LogUtil.i(TAG, "["+tag+"]"+msg);
            }
        });
    }

    @Override
    public int onMsg(int msgType, int eventCode, final Pointer pData, int nDataLen, long pUser, final int clientId) {
        // Read once into a local, so the null check and the call use the same listener even if it
        // is replaced meanwhile.
        JNAApi.MsgCallback bavMsgLogReport = mBavMsgLogReport;
        if (bavMsgLogReport != null) {
            bavMsgLogReport.onMsg(msgType, eventCode, pData, nDataLen, pUser, clientId);
        }

        // system messages
        if (msgType == 0) {

            LogUtil.i(TAG, "meeting onMsg eventCode = " + eventCode);

            switch (eventCode) {
                case EZEventCodeConstants.BAV_CLIENT_EVENT_START_INPUT_DATA: {
                    LogUtil.i(TAG, "\u5f00\u59cb\u63a8\u6d41");

                    // Pushing is allowed from now on, and the recorder is created on the handler
                    // thread if startVideo(true) has already asked for video.
                    this.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // under the monitor, as startVideo and stopVideo change the recorders
                            synchronized (EZVideoMeetingImpl.this) {
                                mCanPushVideo = true;
                                startVideoInner(true);
                            }
                        }
                    });

                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_CMD: {

                    final BavClientSBavCmd cmd = new BavClientSBavCmd(pData);
                    cmd.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // startVideo and stopVideo change the camera recorders under the monitor, the screen share
                            // changes its recorder under applyLock; both are taken in exitMeeting's order
                            synchronized (EZVideoMeetingImpl.this) {
                                synchronized (applyLock) {
                                    LogUtil.i(TAG, "meeting onMsg m_enInfoType = " + cmd.m_enInfoType + " cmd.m_eStreamType = " + cmd.m_eStreamType);

                                    // An encode command applies the new maximum bitrate to the
                                    // recorder for that stream type; unknown types and missing
                                    // recorders are ignored.
                                    if (cmd.m_enInfoType == EZEventCodeConstants.BAV_CMD_TYPE.BAV_CMD_ENCODE) {

                                        if (cmd.m_eStreamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO.getValue()) {
                                            if (mVideoRecorder != null) {
                                                mVideoRecorder.setVideoBps(cmd.m_struEncode.m_iMaxBitRate);
                                            }
                                        } else if (cmd.m_eStreamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_MIN_VIDEO.getValue()) {
                                            if (mSmallVideoRecorder != null) {
                                                mSmallVideoRecorder.setVideoBps(cmd.m_struEncode.m_iMaxBitRate);
                                            }
                                        } else if (cmd.m_eStreamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_SHARE_VEDIO.getValue()) {
                                            if (mEzScreenRecorder != null) {
                                                mEzScreenRecorder.setScreenBps(cmd.m_struEncode.m_iMaxBitRate);
                                            }
                                        }

                                        LogUtil.i(TAG, "\u8c03\u6574\u7f16\u7801\u5668\u53c2\u6570 m_iMaxBitRate = " + cmd.m_struEncode.m_iMaxBitRate);

                                    } else if (cmd.m_enInfoType == EZEventCodeConstants.BAV_CMD_TYPE.BAV_CMD_FORCE_I_FRAME) {

                                        LogUtil.i(TAG, "\u5f3a\u5236I\u5e27 m_eStreamType =" + cmd.m_eStreamType);

                                        if (cmd.m_eStreamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO.getValue()) {
                                            if (mVideoRecorder != null) {
                                                mVideoRecorder.requestSyncFrame();
                                            }
                                        } else if (cmd.m_eStreamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_MIN_VIDEO.getValue()) {
                                            if (mSmallVideoRecorder != null) {
                                                mSmallVideoRecorder.requestSyncFrame();
                                            }
                                        } else if (cmd.m_eStreamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_SHARE_VEDIO.getValue()) {
                                            if (mEzScreenRecorder != null) {
                                                mEzScreenRecorder.requestSyncFrame();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });

                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_JOIN_ROOM_OK: {
                    // Handled by onJoinSucceed, which runs MediaProcessor at once and posts the
                    // app callback.
                    onJoinSucceed();
                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_JOIN_ROOM: {

                    // Join details are read before posting so the runnable holds its own copy.
                    final BavClientJoinInfo joinInfo = new BavClientJoinInfo(pData);
                    joinInfo.read();

                    LogUtil.i(TAG, "onMsg----\u6709\u5ba2\u6237\u7aef\u52a0\u5165\u623f\u95f4" + joinInfo.toString());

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

                case EZEventCodeConstants.BAV_CLIENT_EVENT_BAV_CLIENT_STAT: {

                    // The volume struct is read before posting; the app gets its client id and
                    // volume.
                    final BavClientVolume clientVolume = new BavClientVolume(pData);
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

                case EZEventCodeConstants.BAV_CLIENT_EVENT_NETWORK_QUALITY: {

                    // Up and down link types are mapped through NetQuality.make on the handler
                    // thread before reaching the app.
                    final BavClientNetQuality netQuality = new BavClientNetQuality(pData);
                    netQuality.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onClientNetQuality(netQuality.m_uClientId, ConstVideoMeeting.NetQuality.make(netQuality.m_sUpType), ConstVideoMeeting.NetQuality.make(netQuality.m_sDownType));
                            }
                        }
                    });
                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_STATISTICS: {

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

                case EZEventCodeConstants.BAV_CLIENT_EVENT_BAV_CLIENT_MOVE_OUT: {

                    // The move-out reason is mapped through MoveRoomReason.make before reaching
                    // the app.
                    final BavClientMoveOut bavClientMoveOut = new BavClientMoveOut(pData);
                    bavClientMoveOut.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onMoveOut(ConstVideoMeeting.MoveRoomReason.make(bavClientMoveOut.m_sReason));
                            }
                        }
                    });
                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_VOICE_VOLUME: {

                    final BavClientVolumeList clientVolumeList = new BavClientVolumeList(pData);
                    clientVolumeList.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onClientVolumeList(clientVolumeList.m_uClientId, clientVolumeList.m_sVolume, clientVolumeList.m_uClientNum, clientVolumeList.m_uTotal);
                            }
                        }
                    });
                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_QUIT_ROOM: {
                    LogUtil.i(TAG, "onMsg----\u6709\u5ba2\u6237\u7aef\u9000\u51fa\u623f\u95f4");

                    final BavClientJoinInfo exitInfo = new BavClientJoinInfo(pData);
                    exitInfo.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                // The room id is asked from native when the runnable runs;
                                // onQuitRoom gets the client id that came with the message, and
                                // the full struct goes to onQuitRoomEx.
                                int roomId = JNAApi.sJNAApi.ez_talk_getStatusParam(mNative).iRoomId;
                                mCallBack.onQuitRoom(roomId, clientId);
                                mCallBack.onQuitRoomEx(roomId, exitInfo);
                            }
                        }
                    });

                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_BAV_CLIENT_INFO: {

                    final BavClientJoinInfo updateInfo = new BavClientJoinInfo(pData);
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

                case EZEventCodeConstants.BAV_CLIENT_EVENT_SCREEN_SHARE_INFO: {

                    final BavClientScreenShare screenShare = new BavClientScreenShare(pData);
                    screenShare.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (applyLock) {
                                // Type 1 is the start result: pushing begins only for result 1
                                // with a recorder present, while the listener gets the result
                                // either way. Type 3 only notifies the app, and the local recorder
                                // keeps running until the app stops sharing.
                                if (screenShare.m_iType == 1) {
                                    if (screenShare.m_sResult == 1 && mEzScreenRecorder != null) {
                                        mEzScreenRecorder.setCanPushData(true);
                                        mEzScreenRecorder.start();
                                    }
                                    if (onScreenStartListener != null) {
                                        onScreenStartListener.onScreenShareResult(screenShare.m_sResult);
                                    }
                                } else if (screenShare.m_iType == 3) {
                                    if (mCallBack != null) {
                                        mCallBack.onForceStopShareScreen();
                                    }
                                }
                            }
                        }
                    });
                    return 0;
                }
                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_VIDEO_AVAILABLE: {

                    final BavClientVideoAvailable videoAvailable = new BavClientVideoAvailable(pData);
                    videoAvailable.read();


                    LogUtil.i(TAG, "onMsg----" + String.format(Locale.CHINA, "\u89c6\u9891\u72b6\u6001\u53d8\u66f4[\u7528\u6237%d][%d]", videoAvailable.m_uClientId, videoAvailable.m_sAvailable));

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

                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_AUDIO_AVAILABLE: {

                    final BavClientAudioAvailable audioAvailable = new BavClientAudioAvailable(pData);
                    audioAvailable.read();

                    LogUtil.i(TAG, "onMsg----" + String.format(Locale.CHINA, "\u97f3\u9891\u72b6\u6001\u53d8\u66f4[\u7528\u6237%d][%d]", audioAvailable.m_uClientId, audioAvailable.m_sAvailable));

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

                case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_SCREEN_SHARE_AVAILABLE: {
                    final BavClientShareAvailable shareAvailable = new BavClientShareAvailable(pData);
                    shareAvailable.read();

                    LogUtil.i(TAG, "onMsg----" + String.format(Locale.CHINA, "\u5206\u4eab\u72b6\u6001\u53d8\u66f4[\u7528\u6237%d][%d]", shareAvailable.m_uClientId, shareAvailable.m_sAvailable));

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

                case EZEventCodeConstants.BAV_CLIENT_EVENT_SPEED_TEST_RESULT: {
                    LogUtil.i(TAG, "onMsg----\u901a\u8bdd\u524d\u6d4b\u901f\u7ed3\u679c");

                    // Speed-test results go to the separate speed-test callback, not mCallBack.
                    final BavClientSpeedTestResult bavClientSpeedTestResult = new BavClientSpeedTestResult(pData);
                    bavClientSpeedTestResult.read();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSpeedTestCallBack != null) {
                                mSpeedTestCallBack.onSpeedTestResult(bavClientSpeedTestResult);
                            }
                        }
                    });
                    return 0;

                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_CUSTOM_MSG: {
                    LogUtil.i(TAG, "\u6536\u5230\u7528\u6237\u81ea\u5b9a\u4e49\u6570\u636e");
                    final BavClientSBavCustomMsg customMsg = new BavClientSBavCustomMsg(pData);
                    customMsg.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                // The app gets the sender id, the message bytes and the size
                                // reported by native.
                                mCallBack.onRecvCustomMsg(customMsg.uClientId, customMsg.szMsg, customMsg.uMsgSize);
                            }
                        }
                    });

                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_ROTATE: {
                    LogUtil.i(TAG, "\u6536\u5230\u65cb\u8f6c\u89d2\u5ea6\u4fe1\u606f");
                    final BavClientRotation rotation = new BavClientRotation(pData);
                    rotation.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onRotationChanged(rotation.uClientId, rotation.uRotation);
                            }
                        }
                    });
                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_AUDIO_ABR: {

                    final BavClientAudioAbr bavClientAudioAbr = new BavClientAudioAbr(pData);
                    bavClientAudioAbr.read();
                    LogUtil.i(TAG, "onMsg----AudioAbr uBitratePercent = " + bavClientAudioAbr.uBitratePercent);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mAudioRecorder != null) {
                                // Maps percent to bitrate: below 50 gives 16000, 50 to 94 gives
                                // 32000, 95 and above gives 64000. For example 80 gives 32000.
                                int bps = 64000;
                                if (bavClientAudioAbr.uBitratePercent < 50) {
                                    bps = 16000;
                                } else if (bavClientAudioAbr.uBitratePercent < 95) {
                                    bps = 32000;
                                }
                                LogUtil.i(TAG, "setAudioBps " + bps);
                                mAudioRecorder.setAudioBps(bps);
                            }
                        }
                    });
                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_VIDEO_FPS: {

                    LogUtil.i(TAG, "onMsg----BAV_CLIENT_EVENT_VIDEO_FPS = ");

                    // Only logged; nothing is forwarded.
                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_CODEC_CONSULT: {
                    final BavClientCodecConsult codecConsult = new BavClientCodecConsult(pData);
                    codecConsult.read();
                    LogUtil.i(TAG, "onMsg----BAV_CLIENT_EVENT_CODEC_CONSULT VIDEO = " + codecConsult.videoType);
                    LogUtil.i(TAG, "onMsg----BAV_CLIENT_EVENT_CODEC_CONSULT AUDIO = " + codecConsult.audioType);
                    // Set on the native thread before posting, so the config setters stop forcing
                    // hevc at once, before the runnable below runs.
                    consultCodecFinish = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // fall back to H.264 when HEVC was preferred but not agreed on
                            if(videoConfiguration.mime.equals("video/hevc") && codecConsult.videoType == 4){
                                videoConfiguration.mime = "video/avc";
                                smallVideoConfiguration.mime = "video/avc";
                                shareScreenConfig.mime = "video/avc";
                                // A running main encoder is rebuilt with avc by stopVideo(false)
                                // and startVideo(false), which also restarts the small stream and
                                // keeps the native stream state.
                                if(mVideoRecorder != null){
                                    stopVideo(false);
                                    startVideo(false);
                                }

                                // applyLock, as stopShareScreenWithType nulls the screen recorder under it
                                synchronized (applyLock) {
                                    if(mEzScreenRecorder != null){
                                        mEzScreenRecorder.restart();
                                    }
                                }
                            }

                            // When the agreed audio type is AAC, the running recorder switches its
                            // encoder to AAC.
                            if(codecConsult.audioType == AudioConfiguration.EZAudioType.AUDIO_TYPE_AAC.getValue() && mAudioRecorder != null){

                                mAudioRecorder.resetEncodeType(AudioConfiguration.EZAudioType.AUDIO_TYPE_AAC);
                            }

                        }
                    });


                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_TRANSPARENT: {
                    final BavClientTransparent bavClientTransparent = new BavClientTransparent(pData);
                    bavClientTransparent.read();

                    // Exactly iLength bytes are read from the content pointer and converted before
                    // posting, so the runnable only holds the string.
                    final String data = StringUtils.bytes2String(bavClientTransparent.m_strContent.getByteArray(0, bavClientTransparent.iLength));
                    LogUtil.i(TAG, "onMsg----BAV_CLIENT_EVENT_TRANSPARENT = " + data);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onBavClientTransparent(data);
                            }
                        }
                    });

                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_ADAPTE_STRATEGY: {
                    final BavClientTransparent bavClientGrayParam = new BavClientTransparent(pData);
                    bavClientGrayParam.read();

                    final String content = StringUtils.bytes2String(bavClientGrayParam.m_strContent.getByteArray(0, bavClientGrayParam.iLength));
                    LogUtil.i(TAG, "onMsg----BAV_CLIENT_EVENT_ADAPTE_STRATEGY = " + content);

                    // Unlike most events, this callback runs right away on the native thread
                    // instead of being posted.
                    if (mCallBack != null) {
                        mCallBack.onBavGrayParam(content);
                    }

                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_LOCAL_VIDEO_STATS: {

                    final BavClientSBavLocalVideoStats bavLocalVideoStats = new BavClientSBavLocalVideoStats(pData);
                    bavLocalVideoStats.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                // Sizes come from the current local configs; a stream type outside
                                // the three known ones is reported as 0x0.
                                int width = 0;
                                int height = 0;
                                if (bavLocalVideoStats.streamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO.getValue()) {
                                    width = videoConfiguration.width;
                                    height = videoConfiguration.height;
                                } else if (bavLocalVideoStats.streamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_MIN_VIDEO.getValue()) {
                                    width = smallVideoConfiguration.width;
                                    height = smallVideoConfiguration.height;
                                } else if (bavLocalVideoStats.streamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_SHARE_VEDIO.getValue()) {
                                    width = shareScreenConfig.width;
                                    height = shareScreenConfig.height;
                                }
                                mCallBack.onLocalVideoStats(bavLocalVideoStats, width, height);
                            }
                        }
                    });

                    return 0;
                }

                case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_STREAMDELAY: {
                    // This callback runs right away on the native thread, not through mHandler.
                    if (mCallBack != null) {
                        // for this event nDataLen carries the duration in ms
                        int duration = nDataLen;
                        mCallBack.onBadNet(duration, clientId);
                        LogUtil.w(TAG, "onMsg----onBadNet "+duration+"ms");
                    }
                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_LOCAL_AUDIO_STATS: {
                    final BavClientSBavLocalAudioStats bavLocalAudioStats = new BavClientSBavLocalAudioStats(pData);
                    bavLocalAudioStats.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onLocalAudioStats(bavLocalAudioStats);
                            }
                        }
                    });

                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_REMOTE_VIDEO_STATS: {

                    final BavClientSBavRemoteVideoStats bavRemoteVideoStats = new BavClientSBavRemoteVideoStats(pData);
                    bavRemoteVideoStats.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                RemoteViewData remoteViewData = null;
                                // Share-stream stats use key "0", others the client id; no report
                                // is made until a first-frame event has stored that size.
                                if (bavRemoteVideoStats.streamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_SHARE_VEDIO.getValue()) {
                                    remoteViewData = remoteViewDataMap.get(String.valueOf(0));
                                } else {
                                    remoteViewData = remoteViewDataMap.get(String.valueOf(bavRemoteVideoStats.clientId));
                                }
                                if (remoteViewData != null) {
                                    mCallBack.onRemoteVideoStats(bavRemoteVideoStats, remoteViewData.width, remoteViewData.height);
                                }
                            }
                        }
                    });

                    return 0;
                }

                case EZEventCodeConstants.BAV_CLIENT_EVENT_REMOTE_AUDIO_STATS: {

                    final BavClientSBavRemoteAudioStats bavRemoteAudioStats = new BavClientSBavRemoteAudioStats(pData);
                    bavRemoteAudioStats.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.onRemoteAudioStats(bavRemoteAudioStats);
                            }
                        }
                    });

                    return 0;
                }

                case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_DISPLAY: {
                    LogUtil.i(TAG, "onMsg----\u9996\u5e27\u663e\u793a");

                    final VideoTalkDisPlayInfo videoInfo = new VideoTalkDisPlayInfo(pData);
                    videoInfo.read();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack == null) {
                                return;
                            }

                            // Only track 0 records the view size and triggers
                            // onFirstFrameDisplayed; onFirstFrameDisplayedWithTrackId fires for
                            // every track.
                            if (videoInfo.trackId == 0) {
                                RemoteViewData remoteViewData = new RemoteViewData();
                                remoteViewData.clientId = clientId;
                                remoteViewData.height = videoInfo.height;
                                remoteViewData.width = videoInfo.width;

                                remoteViewDataMap.put(String.valueOf(clientId), remoteViewData);
                            }

                            String infoMsg = String.format(Locale.CHINA, "\u9996\u5e27\u663e\u793a: uid[%d][%d]-res[%d*%d]", clientId, videoInfo.trackId, videoInfo.width, videoInfo.height);
                            LogUtil.i(TAG, infoMsg);
                            if (videoInfo.trackId == 0) {
                                mCallBack.onFirstFrameDisplayed(videoInfo.width, videoInfo.height, clientId);
                            }
                            mCallBack.onFirstFrameDisplayedWithTrackId(videoInfo.width, videoInfo.height, clientId, videoInfo.trackId);
                        }
                    });
                    return 0;
                }
                case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_STREAM_TRACK_CHANGED: {

                    // The track mask is the first int of the payload and is read before posting.
                    final int trackMask = pData.getInt(0L);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i(TAG, "onMsg----trackMask " + trackMask);
                            if (mCallBack != null) {
                                mCallBack.onTrackCountChanged(trackMask, clientId);
                            }
                        }
                    });
                    return 0;
                }
            }

            // signalling messages
        } else if (msgType == 1) {

            switch (eventCode) {
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_ROOM_INVALID: {
                    LogUtil.i(TAG, "onMsg----\u623f\u95f4\u53f7\u65e0\u6548");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This error reaches sendEventCodeToApp from a runnable, and that
                            // method posts once more before calling the app.
                            sendEventCodeToApp(msgType, eventCode);
                        }
                    });

                    return 0;
                }
            }
        }

        // Unhandled codes end up here: filtered ones are dropped, and the rest go to the app as
        // onNotify for type 0 or onError for type 1; other types pass the filter but
        // sendEventCodeToApp ignores them.
        if (!filteredBySDK(msgType, eventCode)) {
            LogUtil.i(TAG, "onMsg----msg type is: " + msgType + ", msg code is " + eventCode);
            sendEventCodeToApp(msgType, eventCode);
        }

        return 0;
    }

    private void onJoinSucceed() {
        // Runs at once on the native thread, while the app callback is posted.
        MediaProcessor.onEnterRoom();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onJoinSucceed();
                }
            }
        });
    }

    /**
     * The callback is checked before posting and again on the handler thread, since it may be
     * cleared in between.
     */
    private void sendEventCodeToApp(final int msgType, final int eventCode) {

        if (mCallBack == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    if (msgType == 0) {
                        mCallBack.onNotify(eventCode);
                    } else if (msgType == 1) {
                        mCallBack.onError(eventCode);
                    }
                }
            }
        });
    }

    /**
     * Returns true for codes the app should not see: for type 0 that is 7 and 8, for any other
     * type 1001, 50001 and 60032, with 1001 also logged. For example (0, 9) returns false and is
     * forwarded.
     */
    private boolean filteredBySDK(int msgType, int eventCode) {
        boolean filtered = true;

        if (msgType == 0) {
            switch (eventCode) {

                case 7:
                    break;
                case 8:
                    break;
                default:
                    filtered = false;
                    break;
            }
        } else {
            switch (eventCode) {
                case 1001:
                    LogUtil.i(TAG, "\u6d41\u5934\u8fbe\u5230");
                    break;
                case 50001:
                case 60032:
                    break;
                default:
                    filtered = false;
                    break;
            }
        }
        return filtered;
    }

    synchronized void enableAudioVolumeEvaluation(int interval) {
        JNAApi.sJNAApi.ez_meeting_enableAudioVolumeEvaluation(mNative, interval);
    }

    /**
     * All three listener setters install the same native display callback, which fans each frame
     * out to whichever listeners are set; setting null leaves the callback installed.
     */
    public void setOnDisplayListener(EZVideoMeeting.OnDisplayListener listener) {
        onDisplayListener = listener;
        JNAApi.sJNAApi.ez_meeting_setDisplayCallback(mNative, mDisplayCallback);
    }

    void setLogReportStatisticsDisplayListener(EZVideoMeeting.OnDisplayListener listener) {
        logReportStatisticsDisplayListener = listener;
        JNAApi.sJNAApi.ez_meeting_setDisplayCallback(mNative, mDisplayCallback);
    }

    public void setOnDisplayExListener(EZVideoMeeting.OnDisplayExListener listener) {
        onDisplayExListener = listener;
        JNAApi.sJNAApi.ez_meeting_setDisplayCallback(mNative, mDisplayCallback);
    }

    /**
     * Reads a NUL-terminated string from the pointer without using nDataLen, and passes it on with
     * source 1 when the app has a log callback.
     */
    private JNAApi.LogCallback mLogCallback = new JNAApi.LogCallback() {
        @Override
        public void onLog(Pointer pData, int nDataLen, long pUser) {
            String log = pData.getString(0);
            if (log != null && mEZLogCallback != null) {
                mEZLogCallback.onRcvLog(1, log);
            }
        }
    };

    /**
     * Runs on the thread native uses for display. onDisplayListener gets track 0 only, while the
     * Ex and log-report listeners get every track.
     */
    private DisplayCallback mDisplayCallback = new DisplayCallback() {
        @Override
        public void onData(int uid, VideoTalkDisPlayInfo.ByReference info) {
            if (onDisplayListener != null && info.trackId == 0) {
                onDisplayListener.onDisplay(uid, info.length);
            }
            if (onDisplayExListener != null) {
                onDisplayExListener.onDisplayEx(uid, info.length, info.trackId);
            }

            // Read once into a local, so the null check and the call see the same listener.
            EZVideoMeeting.OnDisplayListener displayListener = logReportStatisticsDisplayListener;
            if (displayListener != null) {
                displayListener.onDisplay(uid, info.length);
            }
        }
    };

    /**
     * Clears the previews and stops every recorder before the renderer and the singletons are torn
     * down. It then destroys the native instance and finally quits the task thread.
     */
    public void release() {
        LogUtil.i(TAG, "release ...");
        setLocalView(null, 0, null);
        setLocalView(null, 1, null);
        setLocalView(null, 2, null);
        setLocalView(null, 3, null);

        if (mSmallVideoRecorder != null) {
            mSmallVideoRecorder.stop();
            mSmallVideoRecorder = null;
        }
        if (mVideoRecorder != null) {
            mVideoRecorder.stop();
            mVideoRecorder = null;
        }
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        // Static teardown of the shared renderer, after which every renderer wrapper above does
        // nothing.
        MyRenderer.destroy();
        myRenderer = null;

        CameraHolder.instance().reset();
        EZAudioManager.getInstance().uninit();
        EZMediaRecorder.setOnErrorListener(null);
        LogUtil.setLogCallback(null);

        // Destroyed under the monitor, so a synchronized native call in progress finishes first;
        // mNative is then zero for the methods that check it.
        synchronized (this) {
            if (mNative != 0) {
                JNAApi.sJNAApi.ez_talk_destroy(mNative);
                mNative = 0;
            }
        }
        mTaskManager.quit();
    }

    /**
     * Sets a global native log level without using the instance handle.
     */
    public void setBavLogLevel(ConstVideoMeeting.BavLogLevel logLevel) {
        JNAApi.sJNAApi.ez_set_bavLogLevel(logLevel.getValue());
    }

    public void setBeautyParam(BeautyParams params) {
        if (myRenderer != null) {
            myRenderer.setBeautyParam(params);
        }
    }

    public void setFilter(FilterType type, float intensity) {
        if (myRenderer != null) {
            myRenderer.setFilter(type, intensity);
        }
    }

    private EZVideoMeeting.OnCameraDataCallback mOnCameraDataCallback;
    private EZVideoMeeting.OnCameraTextureCallback mOnCameraTextureCallback;

    /**
     * The wrapper reads the field on every frame, so clearing it stops delivery at once and the
     * renderer then gets a null Rect. The callback is stored even when the renderer is gone.
     */
    public void setCameraDataCallback(EZVideoMeeting.OnCameraDataCallback callback) {
        this.mOnCameraDataCallback = callback;
        if (myRenderer == null) {
            return;
        }
        if (mOnCameraDataCallback != null) {
            this.myRenderer.setCameraPreviewListener(new CameraPreviewListener() {
                @Override
                public Rect onPreviewFrame(byte[] data) {
                    return mOnCameraDataCallback == null ? null : mOnCameraDataCallback.onPreviewData(data);
                }
            });
        } else {
            this.myRenderer.setCameraPreviewListener(null);
        }
    }

    public void setCameraTextureCallback(EZVideoMeeting.OnCameraTextureCallback callback) {
        this.mOnCameraTextureCallback = callback;
        if (mOnCameraTextureCallback != null) {
            this.myRenderer.setCameraTextureCallback(new CameraTextureListener() {

                @Override
                public int onPreviewTexture(int textureId) {
                    // The texture id is passed through unchanged when no app callback is set.
                    return mOnCameraTextureCallback == null ? textureId : mOnCameraTextureCallback.onPreviewTexture(textureId);
                }
            });
        } else {
            this.myRenderer.setCameraTextureCallback(null);
        }
    }

    public void switchCamera() {
        if (myRenderer != null) {
            myRenderer.switchCamera();
        }
    }

    /**
     * Kept in a field so the JNA callback object stays reachable for as long as native holds it;
     * null when native gets no PCM callback.
     */
    private PCMCallback pcmCallback;
    private EZVideoMeeting.OnPCMListener onPCMListener;
    /**
     * Zero until the first format header arrives; enableRoomSound does not start playback while it
     * is zero.
     */
    private int receiveAudioSampleRate = 0;

    /**
     * A callback is installed when useHKAEC is true or the app listens for PCM, and null is
     * installed otherwise. The app listener takes priority: it gets the format and every chunk,
     * and the recorder then gets no data and starts no playback.
     */
    private void initAudioCallback() {
        boolean softAECEnable = useHKAEC();
        if (softAECEnable || onPCMListener != null) {
            pcmCallback = new PCMCallback() {
                @Override
                public void onAudioData(Pointer data, int dataLen) {

                    // Each chunk is copied into a new array, which is what the listener and the
                    // recorder receive.
                    byte[] bytes = new byte[dataLen];
                    data.read(0, bytes, 0, dataLen);
                    // a 40-byte "IMKH" header carries the sample rate at offset 16
                    if(dataLen == 40 && bytes[0] == 73 && bytes[1] == 77 && bytes[2] == 75 && bytes[3] == 72){
                       // JNA reads this int in native byte order.
                       receiveAudioSampleRate = data.getInt(16);
                        if(onPCMListener != null) {
                            onPCMListener.onAudioFormat(receiveAudioSampleRate, 1);
                        } else if(mAudioRecorder != null && mEnableRoomSound) {
                            mAudioRecorder.startPlay(receiveAudioSampleRate);
                        }
                    } else {
                        // Ordinary chunks go to the app listener when set, otherwise into the
                        // recorder's input.
                        if(onPCMListener != null){
                            onPCMListener.onPCMCallback(bytes, dataLen);
                        } else if(mAudioRecorder != null) {
                            mAudioRecorder.inputAudioData(bytes, dataLen);
                        }
                    }
                }
            };
        } else {
            pcmCallback = null;
        }
        JNAApi.sJNAApi.ez_meeting_setPCMCallback(mNative, pcmCallback);
        LogUtil.i(TAG, "initAudioCallback support HKAEC " + softAECEnable);
    }

    /**
     * True when a config exists and capture is not inner or aec is off. For example captureInner
     * true with aec true gives false, so startAudio sends the sound mode with the session id.
     * Without a config it gives false.
     */
    private boolean useHKAEC() {
        return mAudioConfiguration != null && (!mAudioConfiguration.captureInner || !mAudioConfiguration.aec);
    }

    public void setCameraOpenListener(CameraListener listener) {
        if (this.myRenderer != null) {
            this.myRenderer.setCameraOpenListener(listener);
        }
    }

    /**
     * Only stored; the next startAudio applies it.
     */
    public int setRecordSource(int recordSource) {
        this.audioCaptureSource = recordSource;
        return 0;
    }

    /**
     * Stored for the next enterMeeting and sent to native now with session id 0; -1 is sent as 0.
     */
    public int setPlayStreamType(int playStreamType) {
        this.audioPlayStreamType = playStreamType;
        JNAApi.sJNAApi.ez_talk_setSoundMode(mNative, this.audioPlayStreamType == -1? 0 : this.audioPlayStreamType, 0);
        return 0;
    }

    /**
     * On by default, so the first format header starts playback unless the app disabled room
     * sound.
     */
    private boolean mEnableRoomSound = true;

    boolean isEnableDualVideoStreamMode() {
        return enableDualVideoStreamMode;
    }

    /**
     * Returns at once when nothing changes. With the main encoder running, it starts or stops the
     * small one and syncs the new state only when that step returned 0. Otherwise just the flag
     * changes and the next startVideo uses it.
     */
    synchronized void enableDualVideoStreamMode(boolean enable) {
        LogUtil.i(TAG, "enableDualVideoStreamMode " + enable);
        if(this.enableDualVideoStreamMode == enable){
            return;
        }

        this.enableDualVideoStreamMode = enable;

        if (mVideoRecorder != null) {
            int ret = this.enableDualVideoStreamMode ? startSmallVideo() : stopSmallVideo();
            if (ret == 0) {
                mStreamState = this.enableDualVideoStreamMode ? ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BOTH_VIDEO : ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO;
                JNAApi.sJNAApi.ez_meeting_sync_stream_state(mNative, mStreamState.getValue());
            }
        }
    }

    /**
     * Returns -1 when the renderer is gone or a small encoder already runs; on success it
     * announces the small-stream bitrate to native.
     */
    private int startSmallVideo() {

        if (myRenderer == null) {
            return -1;
        }

        if (mSmallVideoRecorder == null) {

            mSmallVideoRecorder = new EZCameraRecorder(myRenderer, true);

            mSmallVideoRecorder.setHandler(mNative, mHandler, EZStreamDataType.BAV_CLIENT_STREAM_SMALL_VIDEO);

            if (smallVideoConfiguration != null) {
                mSmallVideoRecorder.setVideoConfiguration(smallVideoConfiguration);
            }

            mSmallVideoRecorder.setCanPushData(true);
            mSmallVideoRecorder.start();
            JNAApi.sJNAApi.ez_meeting_send_transport_bitrate(mNative, ConstVideoMeeting.StreamState.BAV_SUB_STREAM_MIN_VIDEO.getValue(), smallVideoConfiguration.bps);

            return 0;

        } else {
            return -1;
        }
    }

    /**
     * Returns -1 when no small encoder exists, which makes enableDualVideoStreamMode skip the
     * state sync.
     */
    private int stopSmallVideo() {

        if (mSmallVideoRecorder != null) {

            mSmallVideoRecorder.stop();
            mSmallVideoRecorder = null;
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Feeds capture data supplied by the app into the recorder; the data is dropped when no
     * recorder exists.
     */
    void inputAudioCaptureData(byte[] data, int len)   {
        if (this.mAudioRecorder != null) {
            this.mAudioRecorder.inputCaptureData(data, len);
        }
    }

    private EZVideoMeeting.AudioDataCallback mAudioDataCallback;

    /**
     * Stored for recorders made by later enterMeeting calls, and also handed to the current
     * recorder, read once into a local.
     */
    public void setAudioDataCallback(EZVideoMeeting.AudioDataCallback callback) {
        this.mAudioDataCallback = callback;
        EZMicPhoneRecorder recorder = this.mAudioRecorder;
        if (recorder != null) {
            recorder.setAudioDataCallback(this.mAudioDataCallback);
        }

    }

    private MyRenderer.LocalFirstFrameListener mLocalFirstFrameListener = new MyRenderer.LocalFirstFrameListener() {

        @Override
        public void onLocalFirstFrameDisplayed(int width, int height, int regionId) {
            if (mCallBack != null) {
                mCallBack.onFirstLocalViewDisplayed(width, height, regionId);
                LogUtil.i(TAG, "\u672c\u5730\u9996\u5e27\u663e\u793a:width = " + width + ",height = " + height + ",regionId = " + regionId);
            }

        }
    };

    /**
     * Default 2. It goes to the capture controller at enterMeeting, and native play AGC is on for
     * 2 or 3.
     */
    private int agcType = 2;
    private boolean playANREnable = true;
    private boolean captureANREnable = true;

    /**
     * Native play AGC changes at once when an instance exists (1 sends 0, 3 sends 1); the capture
     * side only picks the type up at the next enterMeeting.
     */
    public void setAgcType(int agcType) {
        this.agcType = agcType;
        if (mNative != 0) {
            JNAApi.sJNAApi.ez_set_play_agc_enable(mNative, agcType == 2 || agcType == 3 ? 1 : 0);
        }
    }

    /**
     * Sent to native now when an instance exists; the recorder gets it at the next enterMeeting.
     */
    public void setPlayANREnable(boolean anrEnable) {
        this.playANREnable = anrEnable;
        if (mNative != 0) {
            JNAApi.sJNAApi.ez_set_play_anr_enable(mNative, playANREnable ? 1 : 0);
        }
    }

    /**
     * Only stored; applied to the recorder at the next enterMeeting.
     */
    public void setCaptureANREnable(boolean anrEnable) {
        this.captureANREnable = anrEnable;
    }

    /**
     * Only stored; read at the next startAudio.
     */
    public void enableEZ3AAlgorithm(boolean enable, String model){
        this.mEnableEZ3AAlgorithm = enable;
        this.mModelForEZ3AAlgorithm = model;
    }

    /**
     * Applied to the current recorder and kept for every recorder created later.
     */
    public void setAECParam(AECParam param) {
        this.mAecParam = param;
        if (this.mAudioRecorder != null) {
            this.mAudioRecorder.setAECParam(param);
        }

    }
    /**
     * Applied to the current recorder and kept for every recorder created later.
     */
    public void setAGCParam(AGCParam param) {
        this.mAgcParam = param;
        if (this.mAudioRecorder != null) {
            this.mAudioRecorder.setAGCParam(param);
        }

    }

    /**
     * Rebuilds the PCM callback at once, so a new listener takes over from the recorder path and a
     * null one hands the data back.
     */
    public void setOnPCMListener(EZVideoMeeting.OnPCMListener listener) {
        this.onPCMListener = listener;
        this.initAudioCallback();
    }
}
