/*
 * Wraps an EZVideoMeeting session behind an API that names people by user id. The setters turn
 * EZRtcParam settings into camera, video, small-video, screen and audio configurations. enterRoom
 * looks up an ordered room through EzvizAPI and joins it, and exitRoom or dissolveRoom submit
 * statistics and leave. Meeting events come back into this object, which maps client ids to user
 * ids through mClientMap and forwards them to the EZRtcCallback. The state field goes INIT,
 * JOINING, SUCCEED, with FAILED on move-out or errors above 50000, and the enable methods start
 * streams only while JOINING or SUCCEED.
 */
package com.oblatix.sdk.videotalk.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Surface;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.sdk.videotalk.sdk.EZRtc;
import com.oblatix.videotalk.EZGlobalSDK;
import com.oblatix.videotalk.EZLogCallback;
import com.oblatix.videotalk.EZVideoMeeting;
import com.oblatix.videotalk.EZVideoMeetingCallBack;
import com.oblatix.videotalk.JNAApi;
import com.oblatix.videotalk.jna.BavClientAudioAvailable;
import com.oblatix.videotalk.jna.BavClientShareAvailable;
import com.oblatix.videotalk.jna.BavClientStatistics;
import com.oblatix.videotalk.jna.BavClientVideoAvailable;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;
import com.oblatix.videotalk.videomeeting.VideoMeetingParam;
import com.videogo.exception.BaseException;
import com.videogo.ezdclog.EZDcLogManager;
import com.videogo.ezdclog.params.EZLogRtcDetailParams;
import com.videogo.ezdclog.params.EZLogRtcStatisticsParams;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZConfluenceInfo;
import com.videogo.openapi.bean.EZConfluenceOrderInfo;
import com.videogo.util.TeleDeviceManager;
import com.videogo.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EZRtcImpl implements EZVideoMeetingCallBack, EZLogCallback {

    /**
     * Application context, so this object keeps no Activity alive; it is used for memory and
     * network-type queries.
     */
    private Context mContext;
    private EZVideoMeeting mMeeting;
    private EZRtcCallback callback;
    private EZRtcLogCallback logCallback;
    /**
     * Choice remembered from enableLocalVideo; enterRoom reads it, so enabling video before
     * enterRoom starts video right after joining.
     */
    private boolean enableLocalVideo;
    /**
     * Last camera and encode settings; each setter reads the other, so the preview config is
     * complete whichever is called first.
     */
    private EZRtcParam.CameraParam cameraParam;
    private EZRtcParam.EncodeParam encodeParam;
    private String debugFilePath;
    /**
     * Only JOINING and SUCCEED let the enable methods start streams; every other state makes them
     * stop.
     */
    private EZRtcParam.State state = EZRtcParam.State.INIT;
    /**
     * User id to client id. Filled by onJoinRoom, emptied by onQuitRoom and on leaving the room;
     * reverse lookups scan it in getUserId.
     */
    private HashMap<String, Integer> mClientMap = new HashMap<>();

    /**
     * One statistics record reused across sessions; its sid also tags each detail record built in
     * onNetStatistics.
     */
    private EZLogRtcStatisticsParams mRootStatistics;

    /**
     * A single thread, so detail records are sampled and submitted one at a time in the order
     * statistics arrive.
     */
    private ExecutorService cpuThreadPool;

    /**
     * Set by initNetInfo: 0 on Wi-Fi, or 1 on any other named network type, whose name goes into
     * netType.
     */
    private int net;
    private String netType;

    /**
     * Static switch passed straight to EZGlobalSDK; it needs no instance.
     */
    public static void setLogPrintEnable(boolean enable){
        EZGlobalSDK.setLogPrintEnable(enable);
    }

    public EZRtcImpl(Context context) {
        this.mContext = context.getApplicationContext();
        // The meeting receives the context as given, not the application context.
        mMeeting = new EZVideoMeeting(context);
        // Registered now so meeting events reach this object even before an EZRtcCallback is set;
        // until then the null checks drop them.
        mMeeting.setMsgCallBack(this);
        mRootStatistics = new EZLogRtcStatisticsParams();
        cpuThreadPool = Executors.newSingleThreadExecutor();
    }

    public void setMsgCallback(EZRtcCallback callback) {
        this.callback = callback;
        mMeeting.setMsgCallBack(this);
    }

    public void setLogCallback(EZRtcLogCallback callback) {
        this.logCallback = callback;
        mMeeting.setLogCallback(this);
    }

    public void setDebugPath(String path) {
        this.debugFilePath = path;
    }

    public void setCameraParameters(EZRtcParam.CameraParam param) {
        this.cameraParam = param;
        // Facing and orientation come from param; the preview size is added only when encode
        // settings are already known.
        CameraConfiguration.Builder cameraConfigurationBuilder = new CameraConfiguration.Builder()
                .setFacing(param.front ? CameraConfiguration.Facing.FRONT : CameraConfiguration.Facing.BACK)
                .setOrientation(param.portrait ? CameraConfiguration.Orientation.PORTRAIT : CameraConfiguration.Orientation.LANDSCAPE);

        if (encodeParam != null) {
            // Height goes first: the default 480x640 encode gives setPreview(640, 480).
            cameraConfigurationBuilder.setPreview(encodeParam.height, encodeParam.width);
        }

        mMeeting.setPreviewConfig(cameraConfigurationBuilder.build());
    }

    public void setVideoEncodeParam(EZRtcParam.EncodeParam param) {
        this.encodeParam = param;
        // Rebuilds the preview only when camera settings exist; otherwise setCameraParameters adds
        // the preview size later.
        if (cameraParam != null) {
            CameraConfiguration cameraConfiguration = new CameraConfiguration.Builder()
                    .setFacing(cameraParam.front ? CameraConfiguration.Facing.FRONT : CameraConfiguration.Facing.BACK)
                    .setOrientation(cameraParam.portrait ? CameraConfiguration.Orientation.PORTRAIT : CameraConfiguration.Orientation.LANDSCAPE)
                    .setPreview(encodeParam.height, encodeParam.width)
                    .build();
            mMeeting.setPreviewConfig(cameraConfiguration);
        }

        // The maximum bit rate is twice the target: the default 409600 gives a range of 409600 to
        // 819200.
        VideoConfiguration videoConfiguration = new VideoConfiguration.Builder()
                .setFps(param.fps)
                .setSize(param.width, param.height)
                .setIfi(param.ifi)
                .setBps(param.bitrate, param.bitrate * 2)
                .build();
        mMeeting.setVideoConfig(videoConfiguration);
    }

    /**
     * Same mapping as the main encode settings, but for the small stream, and the preview is left
     * alone.
     */
    public void setSmallVideoEncodeParam(EZRtcParam.EncodeParam param) {
        VideoConfiguration videoConfiguration = new VideoConfiguration.Builder()
                .setFps(param.fps)
                .setSize(param.width, param.height)
                .setIfi(param.ifi)
                .setBps(param.bitrate, param.bitrate * 2)
                .build();
        mMeeting.setSmallVideoConfig(videoConfiguration);
    }

    public void setScreenShareEncodeParam(EZRtcParam.ScreenEncodeParam param) {
        // No size is set, only fps, ifi and bitrate, with the maximum at twice the target: 1048576
        // to 2097152 by default.
        VideoConfiguration videoConfiguration = new VideoConfiguration.Builder()
                .setFps(param.fps)
                .setIfi(param.ifi)
                .setBps(param.bitrate, param.bitrate * 2)
                .build();
        mMeeting.setShareScreenConfig(videoConfiguration);
    }

    public void setAudioEncodeType(int audioEncodeType) {
        AudioConfiguration audioConfiguration = new AudioConfiguration.Builder()
                .setAudioType(audioEncodeType)
                .build();
        mMeeting.setAudioConfiguration(audioConfiguration);
    }

    /**
     * Orders a room through EzvizAPI and returns its id, or 0 when no order info comes back;
     * request errors propagate as BaseException.
     */
    public int orderRoom(String userId, String password, int limit) throws BaseException {
        EZConfluenceOrderInfo confluenceOrderInfo = EzvizAPI.getInstance().orderConfluence(userId, password, limit);
        if (confluenceOrderInfo != null) {
            return confluenceOrderInfo.roomId;
        }
        return 0;
    }

    /**
     * Joins only if the ordered room can be queried for this user; with no info it returns and
     * state is left unchanged. Servers, ports and client id come from the query, and the password
     * and user id come from the caller.
     */
    public synchronized void enterRoom(int roomId, String roomPwd, String userId) throws BaseException {
        EZConfluenceInfo confluenceInfo = EzvizAPI.getInstance().queryOrderedConfluence(roomId, userId);
        if (confluenceInfo != null) {
            VideoMeetingParam param = new VideoMeetingParam();
            param.roomId = confluenceInfo.roomId;
            param.password = roomPwd;
            param.customerId = userId;
            param.stsServer = confluenceInfo.vtmIp;
            param.stsPort = confluenceInfo.vtmPort;
            param.vcServer = confluenceInfo.controlServerIp;
            param.vcPort = confluenceInfo.controlServerPort;
            param.clientId = confluenceInfo.clientId;
            if (debugFilePath != null) {
                param.debugFilePath = debugFilePath;
            }
            mMeeting.enterMeeting(param);
            // JOINING is set as soon as enterMeeting returns; SUCCEED comes later through
            // onJoinSucceed.
            state = EZRtcParam.State.JOINING;

            // Starts video now if enableLocalVideo(true) was called while outside a room.
            if (enableLocalVideo) {
                mMeeting.startVideo();
            }

            initNetInfo();
        }
    }

    public void exitRoom() {

        // Statistics are read and submitted before leaving; leaving ends the session and forgets
        // its users.
        String stat = mMeeting.getStatistics();
        EZDcLogManager.getInstance().submit(mRootStatistics, stat);

        mMeeting.exitMeeting();
        state = EZRtcParam.State.INIT;
        mClientMap.clear();
    }

    /**
     * Same steps as exitRoom, but the meeting is dissolved instead of left.
     */
    public void dissolveRoom() {

        String stat = mMeeting.getStatistics();
        EZDcLogManager.getInstance().submit(mRootStatistics, stat);

        mMeeting.dissolveMeeting();
        state = EZRtcParam.State.INIT;
        mClientMap.clear();
    }

    /**
     * The listener is told true only when the share start result is 1.
     */
    public void startScreenShareWithName(Activity context, int requestCode, String roomName, final EZRtc.OnApplyResultListener onApplyResultListener) {
        mMeeting.startShareScreen(context, requestCode, roomName, new EZVideoMeeting.OnScreenStartListener() {
            @Override
            public void onScreenShareResult(int res) {
                onApplyResultListener.onResult(res == 1);
            }
        });
    }

    public void stopScreenShare() {
        mMeeting.stopShareScreen();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mMeeting.onActivityResult(requestCode, resultCode, data);
    }

    public void setLocalWindow(Surface surface, int width, int height) {
        mMeeting.setLocalView(surface, width, height);
    }

    /**
     * MAIN maps to the big stream and SUB to the small one, while NONE stays invalid; a user id
     * missing from mClientMap sets no window.
     */
    public void setRemoteWindow(Surface surface, String userId, EZRtcParam.StreamType streamType) {
        ConstVideoMeeting.StreamState state = ConstVideoMeeting.StreamState.BAV_STREAM_INVALID;
        switch (streamType) {
            case MAIN:
                state = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO;
                break;
            case SUB:
                state = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_MIN_VIDEO;
                break;
            default:
                //do nothing
                break;
        }
        Integer clientId = mClientMap.get(userId);
        if (clientId != null) {
            mMeeting.setRemoteWindow(surface, clientId, state);
        }
    }

    public void setScreenShareWindow(Surface surface) {
        // Screen share is shown through client id 0 on the big stream.
        mMeeting.setRemoteWindow(surface, 0, ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO);
    }

    /**
     * The flag is stored either way; stopVideo runs whenever the start condition fails, including
     * open requests made in INIT or FAILED.
     */
    public synchronized void enableLocalVideo(boolean open) {
        enableLocalVideo = open;
        if (open && (state == EZRtcParam.State.SUCCEED || state == EZRtcParam.State.JOINING)) {
            mMeeting.startVideo();
        } else {
            mMeeting.stopVideo();
        }
    }

    /**
     * Unlike enableLocalVideo, no flag is kept, so enterRoom does not start the small stream
     * later.
     */
    public synchronized void enableLocalSmallVideo(boolean open) {
        if (open && (state == EZRtcParam.State.JOINING || state == EZRtcParam.State.SUCCEED)) {
            mMeeting.startSmallVideo();
        } else {
            mMeeting.stopSmallVideo();
        }
    }

    public synchronized void enableLocalAudio(boolean open, final EZRtc.OnApplyResultListener onApplyResultListener) {
        // The listener must be non-null when open is true: it gets the start result, or false
        // outside a room; stopping never calls it.
        if (open && (state == EZRtcParam.State.JOINING || state == EZRtcParam.State.SUCCEED)) {
            // Success means a start result of 1.
            mMeeting.startAudio(new EZVideoMeeting.OnAudioStartListener() {
                @Override
                public void onAudioStartResult(int res) {
                    onApplyResultListener.onResult(res == 1);
                }
            });
        } else {
            mMeeting.stopAudio();
            if (open) {
                onApplyResultListener.onResult(false);
            }
        }
    }

    public void switchCamera() {
        CameraHolder.instance().switchCamera();
    }

    /**
     * Call last: after shutdown the executor refuses new tasks, and a later onNetStatistics submit
     * would throw RejectedExecutionException.
     */
    public void release() {
        mMeeting.release();
        cpuThreadPool.shutdown();
    }

    @Override
    public void onJoinRoom(JNAApi.BavJoinInfo bavJoinInfo) {
        // The custom id bytes become the map key; a user joining again with a new client id
        // overwrites the old entry.
        String id = byteToString(bavJoinInfo.m_sCustomId);
        mClientMap.put(id, bavJoinInfo.m_uClientId);
        if (callback != null) {
            callback.onUserJoinRoom(id);
        }
    }

    @Override
    public void onQuitRoom(int roomId, int clientId) {

        // A client id missing from the map gives an empty user id, which is still passed to the
        // callback.
        String id = getUserId(clientId);
        mClientMap.remove(getUserId(clientId));
        if (callback != null) {
            callback.onUserQuitRoom(id);
        }
    }

    @Override
    public void onFirstFrameDisplayed(int videoWidth, int videoHeight, int clientId) {
        if (callback != null) {
            String userId = getUserId(clientId);
            callback.onFirstFrameDisplayed(videoWidth, videoHeight, userId);
        }
    }

    @Override
    public void onBadNet(int waitBuffTime, int clientId) {

    }

    @Override
    public void onClientVolume(int clientId, int volume) {
        if (callback != null) {
            String id = getUserId(clientId);
            callback.onUserVolume(id, volume);
        }
    }

    @Override
    public void onClientVideoAvailable(BavClientVideoAvailable bavClientVideoAvailable) {
        if (callback != null) {
            String id = getUserId(bavClientVideoAvailable.m_uClientId);
            // Video state is passed on as the raw int, while audio and share below become booleans
            // by comparing with 1.
            callback.onUserVideoStateChanged(id, bavClientVideoAvailable.m_sAvailable);
        }
    }

    @Override
    public void onClientAudioAvailable(BavClientAudioAvailable bavClientAudioAvailable) {
        if (callback != null) {
            String id = getUserId(bavClientAudioAvailable.m_uClientId);
            callback.onUserAudioStateChanged(id, bavClientAudioAvailable.m_sAvailable == 1);
        }
    }

    @Override
    public void onShareStateChange(BavClientShareAvailable bavClientShareAvailable) {
        if (callback != null) {
            String id = getUserId(bavClientShareAvailable.m_uClientId);
            callback.onShareStateChanged(id, bavClientShareAvailable.m_sAvailable == 1);
        }
    }

    @Override
    public void onClientUpdated(JNAApi.BavJoinInfo bavJoinInfo) {

    }

    @Override
    public void onClientNetQuality(int clientId, ConstVideoMeeting.NetQuality quality) {
        if (callback != null) {
            String id = getUserId(clientId);
            // Quality values outside 1 to 4 arrive as BAV_NETWORK_QUALITY_UNKNOWN.
            callback.onUserNetQualityChanged(id, EZRtcParam.NetQuality.make(quality.getValue()));
        }
    }

    @Override
    public void onNetStatistics(final BavClientStatistics statistics) {

        // The user is named here, on the callback thread that fills mClientMap; CPU and memory
        // sampling runs on the executor, not on the native callback thread.
        final String detailUserId = getUserId(statistics.m_uClientId);
        cpuThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                EZLogRtcDetailParams detailParams = new EZLogRtcDetailParams();
                detailParams.sid = mRootStatistics.sid;
                detailParams.detailUserId = detailUserId;

                TeleDeviceManager.CPUUsage cpuUsage = TeleDeviceManager.getCPU();
                detailParams.idleCPUUsage = cpuUsage.idlePercent;
                detailParams.userCPUUsage = cpuUsage.processUsedPercent;
                detailParams.idleMemUsage = (int) TeleDeviceManager.getIdleMemory(mContext);
                detailParams.userMemUsage = (int) TeleDeviceManager.getTempMemory();

                EZDcLogManager.getInstance().submit(detailParams, statistics.m_strStatistics);
            }
        });
    }

    @Override
    public void onJoinSucceed() {
        state = EZRtcParam.State.SUCCEED;
        if (callback != null) {
            callback.onJoinSucceed();
        }
    }

    @Override
    public void onMoveOut(ConstVideoMeeting.MoveRoomReason type) {
        // Any move-out marks FAILED, so the enable methods then only stop streams.
        state = EZRtcParam.State.FAILED;
        if (callback != null) {
            callback.onMoveOut(EZRtcParam.MoveRoomReason.make(type.getValue()));
        }
    }

    @Override
    public void onError(int errorType) {
        // Only codes above 50000 change state: 50001 marks FAILED, while 50000 is only forwarded.
        // Every code reaches the callback.
        if (errorType > 50000) {
            state = EZRtcParam.State.FAILED;
        }
        if (callback != null) {
            callback.onError(errorType);
        }
    }

    @Override
    public void onNotify(int notify) {

    }

    @Override
    public void onRcvLog(int type, String log) {
        if(logCallback != null){
            logCallback.onRecvLog(log);
        }
    }

    /**
     * Counts the non-zero bytes and decodes that many leading bytes with the platform charset; a
     * zero-padded buffer {'a','b',0,0} gives "ab".
     */
    private String byteToString(byte[] bytes) {
        int len = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                len++;
            }
        }
        return new String(bytes, 0, len);
    }

    /**
     * Linear scan for the first entry holding this client id; returns an empty string when none
     * matches, so callers never get null.
     */
    private String getUserId(int clientId) {
        Set<Map.Entry<String, Integer>> entrySet = mClientMap.entrySet();
        for (Map.Entry<String, Integer> entry : entrySet) {
            if (entry.getValue() == clientId) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * A null or empty type name leaves net and netType as they were.
     */
    private void initNetInfo() {
        String netTypeName = Utils.getNetTypeName(mContext);
        if ("WIFI".equalsIgnoreCase(netTypeName)) {
            net = 0;
        } else if (!TextUtils.isEmpty(netTypeName)) {
            net = 1;
            netType = netTypeName;
        }
    }
}
