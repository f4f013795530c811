/*
 * Runs one video-meeting session on top of EZVideoMeeting. Camera, encode and screen-share
 * settings are turned into configuration objects and passed straight to the meeting. enterRoom
 * looks up the ordered room through EzvizAPI and hands its server addresses to the meeting.
 * Meeting events arrive through the overridden EZVideoMeetingCallBack methods, where numeric
 * client ids are turned back into user id strings through mClientMap before they reach
 * EZRtcCallback. The state field gates local video, small video and audio, and statistics go to
 * EZDcLogManager both per client and when the room is left.
 */
package com.oblatix.sdk.videotalk.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Surface;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.sdk.videotalk.sdk.EZRtc;
import com.oblatix.videotalk.EZGlobalSDK;
import com.oblatix.videotalk.EZLogCallback;
import com.oblatix.videotalk.EZVideoMeeting;
import com.oblatix.videotalk.EZVideoMeetingCallBack;
import com.oblatix.videotalk.jna.BavClientAudioAvailable;
import com.oblatix.videotalk.jna.BavClientJoinInfo;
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

public class EZRtcImpl extends EZVideoMeetingCallBack implements EZLogCallback {

    private Context mContext;
    private EZVideoMeeting mMeeting;
    /**
     * Moves from INIT to JOINING in enterRoom, to SUCCEED in onJoinSucceed, and to FAILED in
     * onMoveOut or on an error code above 50000. exitRoom and dissolveRoom set it back to INIT.
     */
    private EZRtcParam.State state = EZRtcParam.State.INIT;
    private EZRtcCallback callback;
    private EZRtcParam.CameraParam cameraParam;
    private EZRtcParam.EncodeParam encodeParam;
    /**
     * Kept even when the request is refused, so that a later enterRoom can start video that was
     * asked for before joining.
     */
    private boolean enableLocalVideo;
    private EZRtcLogCallback logCallback;
    private String debugFilePath;
    /**
     * Filled by onJoinRoom, emptied by onQuitRoom and on leaving the room. Reverse lookups scan
     * it, so each lookup costs one pass over the joined users.
     */
    private HashMap<String, Integer> mClientMap = new HashMap<>();

    public static void setLogPrintEnable(boolean enable) {
        EZGlobalSDK.setLogPrintEnable(enable);
    }

    /**
     * mContext keeps the application context for network and memory lookups, while the meeting is
     * built with the context as passed in.
     */
    public EZRtcImpl(Context context) {
        mContext = context.getApplicationContext();
        mMeeting = new EZVideoMeeting(context);
        mMeeting.setMsgCallBack(this);
        mRootStatistics = new EZLogRtcStatisticsParams();
    }

    /**
     * Registers this object with the meeting again, so events reach the new callback through the
     * overrides below.
     */
    public void setMsgCallback(final EZRtcCallback msgCallback) {
        this.callback = msgCallback;
        mMeeting.setMsgCallBack(this);
    }

    public void setLogCallback(final EZRtcLogCallback logCallback) {
        this.logCallback = logCallback;
        mMeeting.setLogCallback(this);
    }

    public void setDebugPath(String debugPath) {
        this.debugFilePath = debugPath;
    }

    /**
     * Preview size is set only when encode parameters already exist, and it receives the encode
     * height first and the width second. setVideoEncodeParam rebuilds the preview config from
     * cameraParam, so either call order ends with a preview that carries the size.
     */
    public void setCameraParameters(final EZRtcParam.CameraParam param) {
        this.cameraParam = param;
        CameraConfiguration.Builder builder = new CameraConfiguration.Builder()
            .setFacing(param.front ? CameraConfiguration.Facing.FRONT : CameraConfiguration.Facing.BACK)
            .setOrientation(param.portrait ? CameraConfiguration.Orientation.PORTRAIT : CameraConfiguration.Orientation.LANDSCAPE);
        if (encodeParam != null) {
            builder.setPreview(encodeParam.height, encodeParam.width);
        }
        CameraConfiguration cameraConfiguration = builder.build();
        mMeeting.setPreviewConfig(cameraConfiguration);
    }

    public void setVideoEncodeParam(final EZRtcParam.EncodeParam param) {
        this.encodeParam = param;
        if (this.cameraParam != null) {
            CameraConfiguration cameraConfiguration = new CameraConfiguration.Builder()
                .setFacing(this.cameraParam.front ? CameraConfiguration.Facing.FRONT : CameraConfiguration.Facing.BACK)
                .setOrientation(this.cameraParam.portrait ? CameraConfiguration.Orientation.PORTRAIT : CameraConfiguration.Orientation.LANDSCAPE)
                .setPreview(encodeParam.height, encodeParam.width)
                .build();
            mMeeting.setPreviewConfig(cameraConfiguration);
        }

        // The second bitrate value is twice the first, so a bitrate of 800 is passed as 800 and
        // 1600.
        VideoConfiguration videoConfiguration = new VideoConfiguration.Builder()
            .setFps(param.fps)
            .setSize(param.width, param.height)
            .setIfi(param.ifi)
            .setBps(param.bitrate, 2 * param.bitrate)
            .build();
        mMeeting.setVideoConfig(videoConfiguration);
    }

    public void setSmallVideoEncodeParam(final EZRtcParam.EncodeParam param) {
        VideoConfiguration videoConfiguration = new VideoConfiguration.Builder()
            .setFps(param.fps)
            .setSize(param.width, param.height)
            .setIfi(param.ifi)
            .setBps(param.bitrate, 2 * param.bitrate)
            .build();
        mMeeting.setSmallVideoConfig(videoConfiguration);
    }

    /**
     * No size is given here, unlike the main and small stream configs; only fps, ifi and bitrate
     * are set.
     */
    public void setScreenShareEncodeParam(final EZRtcParam.ScreenEncodeParam param) {
        VideoConfiguration videoConfiguration = new VideoConfiguration.Builder()
            .setFps(param.fps)
            .setIfi(param.ifi)
            .setBps(param.bitrate, 2 * param.bitrate)
            .build();
        mMeeting.setShareScreenConfig(videoConfiguration);
    }

    /**
     * Returns 0 when the order call yields no info, so a caller cannot tell that case apart from a
     * room numbered 0.
     */
    public int orderRoom(String userId, String password, int limit) throws BaseException {
        EZConfluenceOrderInfo orderInfo = EzvizAPI.getInstance().orderConfluence(userId, password, limit);
        int ret = 0;
        if (orderInfo != null) {
            ret = orderInfo.roomId;
        }
        return ret;
    }

    /**
     * Synchronized with the enable methods, so they see either the old state or JOINING, never a
     * half-entered room. If the room lookup returns null, nothing is entered and state is left
     * unchanged.
     */
    public synchronized void enterRoom(int roomId, String password, String customId) throws BaseException {
        EZConfluenceInfo roomInfo = EzvizAPI.getInstance().queryOrderedConfluence(roomId, customId);
        if (roomInfo != null) {
            VideoMeetingParam videoMeetingParam = new VideoMeetingParam();
            videoMeetingParam.roomId = roomInfo.roomId;
            videoMeetingParam.password = password;
            videoMeetingParam.customerId = customId;
            videoMeetingParam.stsServer = roomInfo.vtmIp;
            videoMeetingParam.stsPort = roomInfo.vtmPort;
            videoMeetingParam.vcServer = roomInfo.controlServerIp;
            videoMeetingParam.vcPort = roomInfo.controlServerPort;
            videoMeetingParam.clientId = roomInfo.clientId;
            // The same debug path is given for both the audio and the video debug file.
            if (debugFilePath != null) {
                videoMeetingParam.debugAudioFilePath = debugFilePath;
                videoMeetingParam.debugVideoFilePath = debugFilePath;
            }
            mMeeting.enterMeeting(videoMeetingParam);
            // State becomes JOINING only after enterMeeting returns, which is what lets
            // enableLocalAudio and enableLocalSmallVideo act before onJoinSucceed arrives.
            state = EZRtcParam.State.JOINING;
            // Honors an enableLocalVideo(true) made before entering; that earlier call stopped
            // video because no room was active.
            if (enableLocalVideo) {
                mMeeting.startVideo();
            }
            initNetInfo();
        }
    }

    public void exitRoom() {
        // Statistics are read and submitted before the meeting is left; dissolveRoom keeps the
        // same order. Leaving ends the session and forgets its users.
        String result = mMeeting.getStatistics();
        EZDcLogManager.getInstance().submit(mRootStatistics, result);
        mMeeting.exitMeeting();
        state = EZRtcParam.State.INIT;
        mClientMap.clear();
    }

    /**
     * Same statistics-then-leave order as exitRoom, but the meeting is dissolved rather than just
     * left.
     */
    public void dissolveRoom() {
        String result = mMeeting.getStatistics();
        EZDcLogManager.getInstance().submit(mRootStatistics, result);
        mMeeting.dissolveMeeting();
        state = EZRtcParam.State.INIT;
        mClientMap.clear();
    }

    public void startScreenShareWithName(final Activity activity, final int requestCode, final String screenShareName, final EZRtc.OnApplyResultListener onApplyResultListener) {
        // The share listener must be installed before asking for permission. A result of 1 reports
        // true and any other value reports false.
        mMeeting.initShareScreen(screenShareName, new EZVideoMeeting.OnScreenStartListener() {
            @Override
            public void onScreenShareResult(int result) {
                onApplyResultListener.onResult(result == 1);
            }
        });
        // The outcome returns through the activity's result, which the caller has to pass on
        // through onActivityResult below.
        mMeeting.requestShareScreenPermission(activity, requestCode);
    }

    public void stopScreenShare() {
        mMeeting.stopShareScreen();
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        mMeeting.onActivityResult(requestCode, resultCode, data, null);
    }

    public void setLocalWindow(Surface surface, int width, int height) {
        mMeeting.setLocalView(surface);
    }

    public void setRemoteWindow(Surface surface, String userId, EZRtcParam.StreamType streamType) {
        // MAIN maps to the big sub stream and SUB to the small one; any other type stays
        // BAV_STREAM_INVALID.
        ConstVideoMeeting.StreamState constStreamType = ConstVideoMeeting.StreamState.BAV_STREAM_INVALID;
        switch (streamType) {
            case MAIN:
                constStreamType = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO;
                break;
            case SUB:
                constStreamType = ConstVideoMeeting.StreamState.BAV_SUB_STREAM_MIN_VIDEO;
                break;
            default:
                break;
        }
        // Nothing is bound for a user who has not been seen in onJoinRoom or has already quit.
        Integer clientId = mClientMap.get(userId);
        if (clientId != null) {
            mMeeting.setRemoteWindow(surface, clientId, constStreamType);
        }
    }

    public void setScreenShareWindow(Surface surface) {
        // Client id 0 is used for the shared screen, and it is always shown as the big stream.
        mMeeting.setRemoteWindow(surface, 0, ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO);
    }

    public synchronized void enableLocalVideo(boolean enable) {
        enableLocalVideo = enable;
        // Enabling outside JOINING or SUCCEED falls into the else branch and stops video, even
        // though the flag above records true.
        if (enable && (state == EZRtcParam.State.SUCCEED || state == EZRtcParam.State.JOINING)) {
            mMeeting.startVideo();
        }
        else {
            mMeeting.stopVideo();
        }
    }

    /**
     * Dual stream mode is switched on only while joining or joined, and every other call switches
     * it off.
     */
    public synchronized void enableLocalSmallVideo(boolean enable) {
        if (enable && (state == EZRtcParam.State.JOINING || state == EZRtcParam.State.SUCCEED)) {
            mMeeting.enableDualVideoStreamMode(true);
        }
        else {
            mMeeting.enableDualVideoStreamMode(false);
        }
    }

    public synchronized void enableLocalAudio(boolean enable, final EZRtc.OnApplyResultListener onApplyResultListener) {
        if (enable && (state == EZRtcParam.State.JOINING || state == EZRtcParam.State.SUCCEED)) {
            mMeeting.startAudio();
            onApplyResultListener.onResult(true);
        }
        else {
            // A request to enable outside a room is answered with false; disabling reports nothing.
            mMeeting.stopAudio();
            if (enable) {
                onApplyResultListener.onResult(false);
            }
        }
    }

    public void switchCamera() {
        CameraHolder.instance().switchCamera();
    }

    public void release() {
        mMeeting.release();
    }

    @Override
    public void onJoinRoom(BavClientJoinInfo bavJoinInfo) {
        // The key is the custom id sent by the peer. A second join with the same id overwrites the
        // stored client id.
        String userId = byteToString(bavJoinInfo.m_sCustomId);
        mClientMap.put(userId, bavJoinInfo.m_uClientId);
        if (callback != null) {
            callback.onUserJoinRoom(userId);
        }
    }

    @Override
    public void onQuitRoom(int roomId, int clientId) {
        // For an unknown client, getUserId gives an empty string, so the map removal does nothing
        // and the callback receives that empty id.
        String userId = getUserId(clientId);
        mClientMap.remove(getUserId(clientId));
        if (callback != null) {
            callback.onUserQuitRoom(userId);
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
            String userId = getUserId(clientId);
            callback.onUserVolume(userId, volume);
        }
    }

    @Override
    public void onClientVideoAvailable(BavClientVideoAvailable bavClientVideoAvailable) {
        if (callback != null) {
            // m_sAvailable is passed through as it is here, while the audio and share handlers
            // below turn it into a boolean by comparing it with 1.
            String userId = getUserId(bavClientVideoAvailable.m_uClientId);
            callback.onUserVideoStateChanged(userId, bavClientVideoAvailable.m_sAvailable);
        }
    }

    @Override
    public void onClientAudioAvailable(BavClientAudioAvailable bavClientAudioAvailable) {
        if (callback != null) {
            String userId = getUserId(bavClientAudioAvailable.m_uClientId);
            callback.onUserAudioStateChanged(userId, bavClientAudioAvailable.m_sAvailable == 1);
        }
    }

    @Override
    public void onShareStateChange(BavClientShareAvailable bavClientShareAvailable) {
        if (callback != null) {
            String userId = getUserId(bavClientShareAvailable.m_uClientId);
            callback.onShareStateChanged(userId, bavClientShareAvailable.m_sAvailable == 1);
        }
    }

    @Override
    public void onClientUpdated(BavClientJoinInfo bavJoinInfo) {

    }

    @Override
    public void onClientNetQuality(int clientId, ConstVideoMeeting.NetQuality netQuality, ConstVideoMeeting.NetQuality downNetQuality) {
        if (callback != null) {
            String userId = getUserId(clientId);
            callback.onUserNetQualityChanged(userId, toRtcNetQuality(netQuality));
        }
    }

    /**
     * The meeting grades seven levels, EZRtcParam five; levels are matched by name, EXCELLENT
     * counting as GOOD and VBAD as UNAVAILABLE.
     */
    static EZRtcParam.NetQuality toRtcNetQuality(ConstVideoMeeting.NetQuality netQuality) {
        switch (netQuality) {
            case BAV_NETWORK_QUALITY_EXCELLENT:
            case BAV_NETWORK_QUALITY_GOOD:
                return EZRtcParam.NetQuality.BAV_NETWORK_QUALITY_GOOD;
            case BAV_NETWORK_QUALITY_POOR:
                return EZRtcParam.NetQuality.BAV_NETWORK_QUALITY_POOR;
            case BAV_NETWORK_QUALITY_BAD:
                return EZRtcParam.NetQuality.BAV_NETWORK_QUALITY_BAD;
            case BAV_NETWORK_QUALITY_VBAD:
            case BAV_NETWORK_QUALITY_UNAVAILABLE:
                return EZRtcParam.NetQuality.BAV_NETWORK_QUALITY_UNAVAILABLE;
            default:
                return EZRtcParam.NetQuality.BAV_NETWORK_QUALITY_UNKNOWN;
        }
    }

    @Override
    public void onNetStatistics(BavClientStatistics bavClientStatistics) {
        // Each per-client record carries the root session's sid, so it can be tied to the summary
        // submitted on exit. It also carries a snapshot of this device's CPU and memory, with the
        // memory values cast to int.
        EZLogRtcDetailParams params = new EZLogRtcDetailParams();
        params.sid = mRootStatistics.sid;
        params.detailUserId = getUserId(bavClientStatistics.m_uClientId);
        TeleDeviceManager.CPUUsage usage = TeleDeviceManager.getCPU();
        params.idleCPUUsage = usage.idlePercent;
        params.userCPUUsage = usage.processUsedPercent;
        params.idleMemUsage = (int)TeleDeviceManager.getIdleMemory(mContext);
        params.userMemUsage = (int)TeleDeviceManager.getTempMemory();
        EZDcLogManager.getInstance().submit(params, bavClientStatistics.m_strStatistics);
    }

    @Override
    public void onJoinSucceed() {
        state = EZRtcParam.State.SUCCEED;
        if (callback != null) {
            callback.onJoinSucceed();
        }
    }

    @Override
    public void onMoveOut(ConstVideoMeeting.MoveRoomReason moveRoomReason) {
        state = EZRtcParam.State.FAILED;
        if (callback != null) {
            callback.onMoveOut(EZRtcParam.MoveRoomReason.make(moveRoomReason.getValue()));
        }
    }

    @Override
    public void onError(int errorCode) {
        // Only codes above 50000 mark the session FAILED, which then blocks the enable methods;
        // every code is still forwarded.
        if (errorCode > 50000) {
            state = EZRtcParam.State.FAILED;
        }
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

    @Override
    public void onNotify(int notifyCode) {

    }

    @Override
    public void onRcvLog(int level, String log) {
        // The level is dropped; only the text reaches the log callback.
        if (logCallback != null) {
            logCallback.onRecvLog(log);
        }
    }

    /**
     * Counts every non-zero byte and decodes that many from the start in the platform charset. For
     * the bytes of "ab" followed by two zero bytes, count is 2 and the result is "ab".
     */
    private String byteToString(byte[] bytes) {
        int count = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                count++;
            }
        }
        return new String(bytes, 0, count);
    }

    /**
     * A linear scan that returns the first key holding the id, unboxed for comparison, or an empty
     * string when no joined user matches.
     */
    private String getUserId(int clientId) {
        for (Map.Entry<String, Integer> entry : mClientMap.entrySet()) {
            if (entry.getValue() == clientId) {
                return entry.getKey();
            }
        }
        return "";
    }


    private String netType;
    /**
     * Set only by initNetInfo when a room is entered.
     */
    private int net; // 0: wifi, 1: other network

    /**
     * The network name is compared with WIFI regardless of case. Any other non-empty name sets net
     * to 1 and stores the name, and an empty name leaves both fields as they were.
     */
    private void initNetInfo() {
        String netTypeS = Utils.getNetTypeName(mContext);
        if ("WIFI".equalsIgnoreCase(netTypeS)) {
            net = 0;
        } else if (!TextUtils.isEmpty(netTypeS)) {
            net = 1;
            netType = netTypeS;
        }
    }

    /**
     * Created in the constructor and reused for every session; its sid also tags each per-client
     * detail record.
     */
    private EZLogRtcStatisticsParams mRootStatistics;
}
