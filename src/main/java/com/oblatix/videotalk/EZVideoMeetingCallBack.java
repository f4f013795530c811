package com.oblatix.videotalk;

import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.videotalk.jna.BavClientAudioAvailable;
import com.oblatix.videotalk.jna.BavClientJoinInfo;
import com.oblatix.videotalk.jna.BavClientSBavLocalAudioStats;
import com.oblatix.videotalk.jna.BavClientSBavLocalVideoStats;
import com.oblatix.videotalk.jna.BavClientSBavRemoteAudioStats;
import com.oblatix.videotalk.jna.BavClientSBavRemoteVideoStats;
import com.oblatix.videotalk.jna.BavClientShareAvailable;
import com.oblatix.videotalk.jna.BavClientStatistics;
import com.oblatix.videotalk.jna.BavClientVideoAvailable;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;

import java.util.Map;

/**
 * Video call event callback interface
 */
public abstract class EZVideoMeetingCallBack {
    /**
     * Successfully joined the call
     *
     * @param joinClient Local client information
     */
    public void onJoinRoom(BavClientJoinInfo joinClient) {
    }

    /**
     * A client quit the room
     *
     * @param roomId   room ID
     * @param clientId client ID
     */
    public void onQuitRoom(int roomId, int clientId) {
    }

    /**
     * A client quit the room
     *
     * @param roomId     room ID
     * @param joinClient the client information
     */
    public void onQuitRoomEx(int roomId, BavClientJoinInfo joinClient) {
    }

    /**
     * After the local or subscribed video starts rendering, this message will be notified
     *
     * @param width    Video width
     * @param height   Video height
     * @param clientId Video Identifier
     */
    public void onFirstFrameDisplayed(int width, int height, int clientId) {
    }

    /**
     * After the local or subscribed video starts rendering, this message will be notified
     *
     * @param width    Video width
     * @param height   Video height
     * @param clientId Video Identifier
     * @param trackId  video track ID
     */
    public void onFirstFrameDisplayedWithTrackId(int width, int height, int clientId, int trackId) {
    }

    /**
     * After the first frame of the local video is rendered, this notification will be sent
     *
     * @param width    width
     * @param height   height
     * @param regionId region ID
     */
    public void onFirstLocalViewDisplayed(int width, int height, int regionId) {
    }

    /**
     * Interface notification when the network is poor
     *
     * @param waitBuffTime Delay time in ms
     * @param clientId
     */
    public void onBadNet(int waitBuffTime, int clientId) {
    }

    /**
     * Real-time sound size notification
     *
     * @param clientId client ID
     */
    public void onClientVolume(int clientId, int volume) {
    }

    /**
     * Reports volumes for several clients in one call, with the counts passed alongside the
     * arrays. Every method in this class has an empty default body, so subclasses override only
     * the events they handle.
     */
    public void onClientVolumeList(int[] clientId, byte[] volumeList, int clientNum, int num) {
    }

    /**
     * Video availability of a client changed
     *
     * @param availablePkt
     */
    public void onClientVideoAvailable(BavClientVideoAvailable availablePkt) {
    }

    /**
     * Audio availability of a client changed
     *
     * @param clientAudioAvailable
     */
    public void onClientAudioAvailable(BavClientAudioAvailable clientAudioAvailable) {
    }

    /**
     * Screen sharing status alert
     *
     * @param availablePkt
     */
    public void onShareStateChange(BavClientShareAvailable availablePkt) {
    }

    /**
     * The client's status has changed
     *
     * @param joinClient
     */
    public void onClientUpdated(BavClientJoinInfo joinClient) {
    }

    /**
     * Upstream and downstream network quality change events
     *
     * @param thisClientId     客户端ID
     * @param upNetInfo        upNetInfo 上行网络分类信息
     * @param downNetworkLevel downNetworkLevel 下行网络分类信息
     */
    public void onClientNetQuality(int thisClientId, ConstVideoMeeting.NetQuality upNetInfo, ConstVideoMeeting.NetQuality downNetworkLevel) {
    }

    /**
     * SDK统计信息回调
     *
     * @param statistics SDK统计信息
     */
    public void onNetStatistics(BavClientStatistics statistics) {
    }

    /**
     * Joining the room succeeded
     */
    public void onJoinSucceed() {
    }

    /**
     * Kicked out of the room
     */
    public void onMoveOut(ConstVideoMeeting.MoveRoomReason moveRoomReason) {
    }

    /**
     * Internal Error Report
     *
     * @param error
     */
    public void onError(int error) {
    }

    /**
     * Internal event notification
     *
     * @param notify
     */
    public void onNotify(int notify) {
    }

    /**
     * Receive custom signaling message interface
     *
     * @param msg Information sent by each end
     */
    public void onRecvCustomMsg(int clientId, byte[] msg, int length) {
    }

    /**
     * Local video statistics
     *
     * @param statsBav 结构体对象
     */
    public void onLocalVideoStats(BavClientSBavLocalVideoStats statsBav, int width, int height) {
    }

    /**
     * Local audio statistics
     *
     * @param statsBav 结构体对象
     */
    public void onLocalAudioStats(BavClientSBavLocalAudioStats statsBav) {
    }

    /**
     * Remote video statistics
     *
     * @param statsBav 结构体对象
     */
    public void onRemoteVideoStats(BavClientSBavRemoteVideoStats statsBav, int width, int height) {
    }

    /**
     * Remote audio statistics
     *
     * @param statsBav 结构体对象
     */
    public void onRemoteAudioStats(BavClientSBavRemoteAudioStats statsBav) {
    }

    /**
     * The screen sharing was force stopped
     */
    public void onForceStopShareScreen() {
    }

    /**
     * @param paramInfo string response
     */
    public void onBavClientTransparent(String paramInfo) {
    }

    /**
     * 灰度接口返回
     *
     * @param paramInfo string response
     */
    public void onBavGrayParam(String paramInfo) {
    }

    /**
     * 日志上报回调
     *
     * @param info
     */
    public void onLogReport(Map<String, Object> info) {
    }

    /**
     * Reports the ANR algorithm in effect. It can be compared with the one requested through
     * setCaptureANRAlgorithm, which only chooses EZ or not-EZ.
     */
    public void onANRAlgorithmUsed(AudioConfiguration.ANRAlgorithm algorithm) {
    }

    /**
     * Reported per clientId. The default implementation ignores rotation changes.
     */
    public void onRotationChanged(int clientId, int rotation){

    }

    /**
     * The mask comes before clientId here, unlike the other per-client callbacks where clientId
     * leads. Keep that order in mind when overriding.
     */
    public void onTrackCountChanged(int mask, int clientId) {

    }
}
