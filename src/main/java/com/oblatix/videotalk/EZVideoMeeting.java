package com.oblatix.videotalk;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Surface;

import com.oblatix.mediarecoder.camera.CameraListener;
import com.oblatix.mediarecoder.configuration.AECParam;
import com.oblatix.mediarecoder.configuration.AGCParam;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.video.effect.BeautyParams;
import com.oblatix.mediarecoder.video.effect.FilterType;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;
import com.oblatix.videotalk.videomeeting.SpeedTestParam;
import com.oblatix.videotalk.videomeeting.VideoMeetingParam;

/**
 * Video call interface
 *
 */
public class EZVideoMeeting {
    /**
     * Implementation class for video call interface
     */
    private EZVideoMeetingImpl impl;
    /**
     * Created at field initialisation but only initialised in the constructor, because initInner
     * needs the impl instance.
     */
    private final EZVideoTalkLogReportManager logReportManager = new EZVideoTalkLogReportManager();


    /**
     * Constructor
     *
     * @param applicationContext application context
     */
    public EZVideoMeeting(Context applicationContext) {
        // impl must exist before initInner runs, because the log manager is handed this same impl.
        impl = new EZVideoMeetingImpl(applicationContext);
        logReportManager.initInner(applicationContext, impl);
    }


    /**
     * Set the local preview window
     *
     * @param localPreviewWindow The preview Surface for video
     */
    public void setLocalView(Surface localPreviewWindow) {
        // Uses region 0 and no activity, the same as setLocalView(surface, 0, null).
        setLocalView(localPreviewWindow, null);
    }

    /**
     * Set the local preview window
     *
     * @param localPreviewWindow The preview Surface for video
     * @param activity           Target activity
     */
    public void setLocalView(Surface localPreviewWindow, Activity activity) {
        setLocalView(localPreviewWindow, 0, activity);
    }

    /**
     * Set the window for another user's video stream
     *
     * @param videoSurface Single user's video Surface
     * @param clientId     The identification of other users
     * @param streamType   The type of the subscribed stream
     * @return result code
     */
    public int setRemoteWindow(Surface videoSurface, int clientId, ConstVideoMeeting.StreamState streamType) {
        return this.impl.setRemoteWindow(videoSurface, clientId, streamType);
    }

    /**
     * Resubscribe another user's stream with the given stream type
     *
     * @param clientId   the client ID
     * @param streamType the type of the subscribed stream
     * @return result code
     */
    public int reSubscribeStream(int clientId, ConstVideoMeeting.StreamState streamType) {
        return this.impl.reSubscribeStream(clientId, streamType);
    }

    /**
     * Set the remote window display mode
     *
     * @param scaleType stretch rules
     */
    public void setRemoteScaleType(int clientId, ConstVideoMeeting.ScaleType scaleType) {
        this.impl.setScaleType(clientId, scaleType);
    }

    /**
     * Set the local window display mode
     *
     * @param scaleType stretch rules
     */
    public void setLocalScaleType(ConstVideoMeeting.ScaleType scaleType) {
        this.impl.setLocalScaleType(scaleType);
    }

    /**
     * Enter the video call room
     *
     * @param videoMeetingParam parameter object
     */
    public void enterMeeting(VideoMeetingParam videoMeetingParam) {
        // The timestamp is taken before impl.enterMeeting, so the join duration includes the
        // native call.
        long timestamp = SystemClock.elapsedRealtime();
        logReportManager.startJoinRoom(timestamp, videoMeetingParam);
        int ret = impl.enterMeeting(videoMeetingParam);
        // A nonzero result closes the join record at once with that code. A result of 0 leaves the
        // join open here. On the failure path videoMeetingParam is dereferenced, so it must not be
        // null.
        if (ret != 0) {
            logReportManager.endJoinRoom(videoMeetingParam.stsServer, ret);
        }
    }

    /**
     * Quit the video call room
     */
    public void exitMeeting() {
        // The quit is logged with 0 before impl.exitMeeting, so it is recorded even if exiting
        // fails.
        logReportManager.quitRoom(0);
        impl.exitMeeting();
    }

    /**
     * Dissolve the video call room
     */
    public void dissolveMeeting() {
        impl.dissolveMeeting();
    }

    /**
     * Start the speed measurement
     */
    public int startSpeedTest(SpeedTestParam speedTestParams) {
        return impl.startSpeedTest(speedTestParams);
    }

    /**
     * Stop the speed measurement
     *
     * @return result code
     */
    public int stopSpeedTest() {
        return impl.stopSpeedTest();
    }

    /**
     * Set the monitor for speed measurement results
     *
     * @param callBack
     */
    public void setSpeedTestCallBack(EZSpeedTestCallBack callBack) {
        impl.setSpeedTestCallBack(callBack);
    }

    /**
     * Return the overall statistical parameters
     *
     * @return
     */
    public String getStatistics() {
        return impl.getStatistics();
    }

    /**
     * Start capturing camera video
     */
    public void startVideo() {
        // No publish event is logged here. The video publish (type 1) is logged when a non-null
        // local view is set.
        impl.startVideo(true);
    }

    /**
     * Stop capturing camera video
     */
    public void stopVideo() {
        // Type 1 matches the video publish logged in setLocalView. The unpublish start and end
        // bracket the stop call.
        logReportManager.startUnpublish(1);
        impl.stopVideo(true);
        logReportManager.endUnpublish(1);
    }

    /**
     * Enable dual-stream mode for video
     *
     * @param enable
     */
    public void enableDualVideoStreamMode(boolean enable) {
        this.impl.enableDualVideoStreamMode(enable);
    }


    /**
     * Start audio
     */
    public void startAudio() {
        long timestamp = SystemClock.elapsedRealtime();
        // Type 2 marks audio. Its unpublish uses the same type in stopAudio.
        logReportManager.startPublish(2, timestamp);
        impl.startAudio();
    }

    /**
     * Stop audio
     */
    public void stopAudio() {
        logReportManager.startUnpublish(2);
        impl.stopAudio();
        logReportManager.endUnpublish(2);
    }

    /**
     * 设置预览参数
     *
     * @param previewConfiguration 预览参数
     */
    public void setPreviewConfig(CameraConfiguration previewConfiguration) {
        impl.setPreviewConfig(previewConfiguration);
    }

    /**
     * Prefer HEVC video encoding
     */
    public void setHEVCFirst() {
        impl.setHEVCFirst();
    }

    public void setOPUSFirst() {
        impl.setOPUSFirst();
    }

    /**
     * Set the parameters of video encoding configuration
     *
     * @param videoConfig Video coding parameters
     */
    public void setVideoConfig(VideoConfiguration videoConfig) {
        impl.setVideoConfig(videoConfig);
    }

    /**
     * Set the parameters of the video encoding configuration corresponding to the small stream
     *
     * @param videoConfig Video coding parameters
     */
    public void setSmallVideoConfig(VideoConfiguration videoConfig) {
        impl.setSmallVideoConfig(videoConfig);
    }

    /**
     * Set audio configuration parameters
     *
     * @param audioConfiguration Audio configuration parameters
     */
    public void setAudioConfiguration(AudioConfiguration audioConfiguration) {
        impl.setAudioConfiguration(audioConfiguration);
    }

    /**
     * Set the AGC type
     *
     * @param type AGC type
     */
    public void setAgcType(int type) {
        impl.setAgcType(type);
    }

    /**
     * Set whether to enable playback ANR
     *
     * @param isEnable  Whether to enable playback ANR
     */
    public void setPlayANREnable(boolean isEnable) {
        impl.setPlayANREnable(isEnable);
    }

    public void setCaptureANREnable(boolean isEnable) {
        impl.setCaptureANREnable(isEnable);
    }

    public void setCaptureANRAlgorithm(AudioConfiguration.ANRAlgorithm algorithm, String modelName) {
        // Any algorithm other than ANR_ALGORITHM_EZ turns the EZ algorithm off. The model name is
        // still passed through either way.
        impl.enableEZ3AAlgorithm(algorithm == AudioConfiguration.ANRAlgorithm.ANR_ALGORITHM_EZ, modelName);
    }

    /**
     * Same effect as setCaptureANRAlgorithm, but takes the choice as a boolean.
     */
    public void enableEZ3AAlgorithm(boolean enable, String modelName) {
        impl.enableEZ3AAlgorithm(enable, modelName);
    }


    /**
     * Set the internal AEC parameters of BAV
     *
     * @param aecParam
     */
    public void setAECParam(AECParam aecParam) {
        impl.setAECParam(aecParam);
    }

    /**
     * Set internal AGC parameters of BAV
     *
     * @param agcParam
     */
    public void setAGCParam(AGCParam agcParam) {
        impl.setAGCParam(agcParam);
    }

    /**
     * Collect original audio data
     */
    public interface OnPCMListener {
        void onPCMCallback(byte[] data, int size);

        void onAudioFormat(int sampleRate, int sampleBit);
    }

    public interface AudioDataCallback {
        /**
         * send audio data
         *
         * @param data encode data
         * @param trackId encode track id
         */
        void onSendAudioData(byte[] data, int trackId);
    }

    public void setOnPCMListener(OnPCMListener callBack) {
        impl.setOnPCMListener(callBack);
    }

    public void setAudioDataCallback(AudioDataCallback callback) {
        impl.setAudioDataCallback(callback);
    }

    /**
     * 输入采集到的音频数据
     *
     * @param data
     * @param size
     */
    public void inputAudioCaptureData(byte data[], int size) {
        impl.inputAudioCaptureData(data, size);
    }

    /**
     * Set the screen sharing video configuration
     *
     * @param videoConfiguration
     */
    public void setShareScreenConfig(VideoConfiguration videoConfiguration) {
        impl.setShareScreenConfig(videoConfiguration);
    }

    /**
     * Initialize the screen sharing component
     */
    public void initShareScreen(String subject, OnScreenStartListener listener) {
        impl.initShareScreen(subject, listener);
    }

    /**
     * Request the screen sharing permission
     */
    public void requestShareScreenPermission(Activity activity, int requestCode) {
        impl.requestShareScreenPermission(activity, requestCode);
    }

    /**
     * {@link Activity #onActivityResult(int, int, Intent)}
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent, Service service) {
        // The type 7 publish is logged for every activity result, before resultCode is checked by
        // impl.
        logReportManager.startPublish(7, SystemClock.elapsedRealtime());
        impl.onActivityResult(requestCode, resultCode, intent, service);

    }

    /**
     * Stop screen sharing
     */
    public void stopShareScreen() {
        logReportManager.startUnpublish(7);
        // Type 0 stops this client's own share, and the unpublish for type 7 is logged around it.
        impl.stopShareScreenWithType(0);
        logReportManager.endUnpublish(7);

    }

    /**
     * Force other people's screen sharing to stop
     */
    public void forceCloseOtherScreenShare() {
        // Type 3 stops another client's share. No unpublish is logged, because the local share is
        // not involved.
        impl.stopShareScreenWithType(3);
    }

    /**
     * Set event callback handler interface
     *
     * @param msgCallBack event delegate object
     */

    public void setMsgCallBack(EZVideoMeetingCallBack msgCallBack) {
        impl.setMsgCallBack(msgCallBack);
    }

    /**
     * Set the log callback interface
     *
     * @param logCallBack log callback interface
     */
    public void setLogCallback(EZLogCallback logCallBack) {
        impl.setLogCallback(logCallBack);
    }

    /**
     * Enable or disable the volume evaluation
     *
     * @param interval evaluation interval
     */
    public void enableAudioVolumeEvaluation(int interval) {
        impl.enableAudioVolumeEvaluation(interval);
    }

    /**
     * Set whether the speakerphone is on
     *
     * @param on Whether the speakerphone is on
     */
    public void setSpeakerPhoneOn(boolean on) {
        impl.setSpeakerPhoneOn(on);
    }


    /**
     * Send custom signaling
     *
     * @param str Signaling content to be sent
     * @return result code
     */
    public int sendCustomMsg(String str) {
        return impl.sendCustomMsg(str);
    }

    /**
     * Set the direction sensor mode
     *
     * @param sensorMode control gyro sensor
     */
    public void setSensorMode(int sensorMode) {
        impl.setSensorMode(sensorMode);
    }

    //=============================ZoomWindow====================================

    /**
     * Set display area
     *
     * @param clientId client ID
     * @param regionId region ID
     * @param left     left edge of the area
     * @param top      top edge of the area
     * @param right    right edge of the area
     * @param bottom   bottom edge of the area
     * @return result code
     */
    public int setDisplayRegion(int clientId, int regionId, int left, int top, int right, int bottom) {
        return impl.setDisplayRegion(clientId, regionId, left, top, right, bottom);
    }

    /**
     * Get the last zoom ratio
     *
     * @param clientId Entry ID
     * @param trackId  region ID
     * @return Zoom ratio
     */
    public float getLastScale(int clientId, int trackId) {
        return impl.getLastScale(clientId, trackId);
    }

    /**
     * move
     *
     * @param clientId Entry ID
     * @param trackId  region ID
     * @param offsetX  horizontal offset
     * @param offsetY  vertical offset
     * @param width    The width of the display area
     * @param height   The height of the display area
     * @return result code
     */
    public int zoomMove(int clientId, int trackId, float offsetX, float offsetY, int width, int height) {
        return impl.zoomMove(clientId, trackId, offsetX, offsetY, width, height);
    }

    /**
     * Used for zooming
     *
     * @param clientId Entry ID
     * @param trackId  region ID
     * @param scale    Zoom ratio
     * @param x        The x coordinate of the zoom center
     * @param y        The y coordinate of the zoom center
     * @param width    The width of the display area
     * @param height   The height of the display area
     * @return result code
     */
    public int zoomScale(int clientId, int trackId, float scale, float x, float y, int width, int height) {
        return impl.zoomScale(clientId, trackId, scale, x, y, width, height);
    }

    public void refreshWindow(int clientId) {
        impl.refreshWindow(clientId);
    }
    //=============================ZoomWindow====================================

    public int subScribe(int clientId, ConstVideoMeeting.StreamState streamType, boolean isSubscribe) {
        // The subscribe or unsubscribe is logged before impl.subScribe runs, so it is recorded
        // whatever result code comes back.
        if (isSubscribe) {
            logReportManager.subscribeVideoEvent(clientId, streamType);
        } else {
            // A null stream type is passed for unsubscribes.
            logReportManager.unsubscribeVideo(clientId, null);
        }
        return impl.subScribe(clientId, streamType, isSubscribe);
    }

    public void subScribeAudio(int clientId, boolean isSubscribe) {
        impl.subScribeAudio(clientId, isSubscribe);
    }


    public int setVideoTrackCount(int clientId, int trackCount) {
        return impl.setVideoTrackCount(clientId, trackCount);
    }


    public int setRemoteView(Surface videoSurface, int clientId, int regionId) {
        // Targets a region with track 0. setRemoteViewWithTrackId does the reverse and targets a
        // track with region 0.
        return impl.setRemoteWindow(videoSurface, clientId, 0, regionId);
    }

    public int setRemoteViewWithTrackId(Surface videoSurface, int clientId, int trackId) {
        return impl.setRemoteWindow(videoSurface, clientId, trackId, 0);
    }

    public void setLocalView(Surface localPreviewWindow, int regionId) {
        // Same as the three-argument form with no activity.
        setLocalView(localPreviewWindow, regionId, null);
    }

    public void setLocalView(Surface localPreviewWindow, int regionId, Activity activity) {
        // Publish events are logged only for a non-null surface. A null surface is still forwarded
        // to impl.
        if (localPreviewWindow != null) {
            logReportManager.startPublish(1, SystemClock.elapsedRealtime());
            // The dual-stream flag is read at this moment. enableDualVideoStreamMode must
            // therefore be called before setLocalView for the type 11 publish to be logged.
            if (impl.isEnableDualVideoStreamMode()) {
                logReportManager.startPublish(11, SystemClock.elapsedRealtime());
            }
        }
        impl.setLocalView(localPreviewWindow, regionId, activity);
    }

    public Surface getLocalView(int regionId) {
        return impl.getLocalView(regionId);
    }

    public void enableRoomSound(boolean enable) {
        impl.enableRoomSound(enable);
    }

    public static void setHardDecodePriority(boolean decode) {
        // Static and not tied to a client. It maps true to 1 and false to 0 on the shared JNA API.
        // The instance overload sets the priority per clientId.
        JNAApi.sJNAApi.ez_talk_setHardDecode(decode ? 1 : 0);
    }

    public void setHardDecodePriority(int clientId, boolean decode) {
        impl.setHardDecodePriority(clientId, decode);
    }

    public int getDecodeEngine(int clientId) {
        return impl.getDecodeEngine(clientId);
    }
    public static void checkHardCondition(boolean isTrueForceHardDecode){
        // Static, so it can be called before any EZVideoMeeting is constructed.
        EZVideoMeetingImpl.checkHardCondition(isTrueForceHardDecode);
    }


    /**
     * Release the EZVideoMeeting resources, this method must be called after use
     */
    public void release() {
        // impl is released first and the log manager after it, reversing the order of
        // construction.
        impl.release();
        logReportManager.release();
    }

    /**
     * Receive interactive screen size callback
     */
    public interface OnDisplayListener {
        void onDisplay(int width, int height);
    }

    /**
     * Receive interactive screen size callback
     */
    public interface OnDisplayExListener {
        void onDisplayEx(int clientId, int width, int height);
    }

    /**
     * Receives the result code of the screen share started through initShareScreen.
     */
    public static interface OnScreenStartListener {
        void onScreenShareResult(int code);
    }

    public void setOnDisplayListener(OnDisplayListener displayListener) {
        impl.setOnDisplayListener(displayListener);
    }

    public void setOnDisplayExListener(OnDisplayExListener displayListener) {
        impl.setOnDisplayExListener(displayListener);
    }

    public void setBavLogLevel(ConstVideoMeeting.BavLogLevel logLevel) {
        impl.setBavLogLevel(logLevel);
    }


    public static void setQualityIntervalByMs(int time) {
        // Static and applied through the shared JNA API, so it is not scoped to one instance. The
        // value is in milliseconds.
        JNAApi.sJNAApi.ez_set_qualityInterval(time);
    }

    public void setBeautyParam(BeautyParams beautyParam) {
        impl.setBeautyParam(beautyParam);
    }

    public void setFilter(FilterType filterType, float value) {
        impl.setFilter(filterType, value);
    }

    public void switchCamera() {
        impl.switchCamera();
    }

    public static abstract class OnCameraDataCallback {
        /**
         * By default no Rect is returned for a preview frame. Subclasses override only when they
         * need to supply one.
         */
        public Rect onPreviewData(byte[] data) {
            return null;
        }
    }

    public static abstract class OnCameraTextureCallback {
        public int onPreviewTexture(int textureId) {
            // By default this passes the same texture id through unchanged, so the preview is left
            // untouched unless a subclass returns another texture.
            return textureId;
        }
    }

    public void setCameraDataCallback(EZVideoMeeting.OnCameraDataCallback onCameraDataCallback) {
        impl.setCameraDataCallback(onCameraDataCallback);
    }

    public void setCameraOpenListener(CameraListener cameraListener) {
        impl.setCameraOpenListener(cameraListener);
    }

    public int setRecordSource(int recordSource) {
        return impl.setRecordSource(recordSource);
    }

    public int setPlayStreamType(int playStreamType) {
        return impl.setPlayStreamType(playStreamType);
    }

    /**
     * Order matters. The log record is created before STS log reporting is enabled, and then the
     * manager is registered to receive the statistics that reporting produces.
     */
    public void enableLogReport(String roomUUID, String businessType, String clientVersion) {
        //1、创建日志信息
        logReportManager.enableLogReport(roomUUID, businessType, clientVersion);
        //2、开启STS日志上报
        impl.enableStsDcLog(true);
        //设置统计信息显示监听
        impl.setLogReportStatisticsDisplayListener(logReportManager);
    }


    public void setCameraTextureCallback(OnCameraTextureCallback onCameraTextureCallback) {
        impl.setCameraTextureCallback(onCameraTextureCallback);
    }
}
