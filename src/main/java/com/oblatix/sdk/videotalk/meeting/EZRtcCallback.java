/*
 * Events a room session reports to the app, with members named by user id rather than client id;
 * EZRtcImpl reports a member whose client id it does not know with an empty string.
 */
package com.oblatix.sdk.videotalk.meeting;

public interface EZRtcCallback {

    void onJoinSucceed();

    void onMoveOut(EZRtcParam.MoveRoomReason reason);

    void onUserJoinRoom(String userId);

    void onUserQuitRoom(String userId);

    void onFirstFrameDisplayed(int width, int height, String userId);

    void onUserVolume(String userId, int volume);

    void onUserVideoStateChanged(String userId, int state);

    void onUserAudioStateChanged(String userId, boolean open);

    void onShareStateChanged(String userId, boolean state);

    void onUserNetQualityChanged(String userId, EZRtcParam.NetQuality netQuality);

    void onError(int errorCode);

}
