/*
 * Callbacks a video-meeting client implements to receive notices about room membership, first
 * frames, network quality, volume, availability, statistics and errors; this is the type that
 * EZVideoMeeting.setMsgCallBack accepts.
 */
package com.oblatix.videotalk;

import com.oblatix.videotalk.jna.BavClientAudioAvailable;
import com.oblatix.videotalk.jna.BavClientShareAvailable;
import com.oblatix.videotalk.jna.BavClientStatistics;
import com.oblatix.videotalk.jna.BavClientVideoAvailable;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;

/**
 * 视频会议回调接口
 */
public interface EZVideoMeetingCallBack {
    void onJoinRoom(JNAApi.BavJoinInfo info);
    void onQuitRoom(int roomId,int clientId);
    void onFirstFrameDisplayed(int width, int height, int clientId);
    /**
     * Unlike EZMessageCallBack.onBadNet, this also reports the client id.
     */
    void onBadNet(int waitBuffTime,int clientId);
    /**
     * 音量级别回调
     * @param clientId  客户端id
     * @param volume 音量级别
     */
    void onClientVolume(int clientId,int volume);

    /**
     * The three availability callbacks receive JNA-backed structures. The final modifier on an
     * interface parameter does not bind implementations, which may declare the parameter either
     * way.
     */
    void onClientVideoAvailable(final BavClientVideoAvailable available);

    void onClientAudioAvailable(final BavClientAudioAvailable available);

    void onShareStateChange(final BavClientShareAvailable available);

    void onClientUpdated(JNAApi.BavJoinInfo info);
    void onClientNetQuality(int clientId, ConstVideoMeeting.NetQuality netQuality);

    void onNetStatistics(BavClientStatistics statistics);
    void onJoinSucceed();
    void onMoveOut(ConstVideoMeeting.MoveRoomReason reason);
    /**
     * onError and onNotify share the same int-only signature, so the two are told apart only by
     * which method is called.
     */
    void onError(int errCode);
    void onNotify(int errCode);
}
