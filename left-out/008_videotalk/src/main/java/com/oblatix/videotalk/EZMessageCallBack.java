/*
 * Declares the callbacks an implementer receives about rooms, the first displayed video frame, how
 * the other party ended the call, incoming messages, network quality and results.
 */
package com.oblatix.videotalk;

public interface EZMessageCallBack {
    void onRoomCreated(int roomId);
    void onJoinRoom(int clientId, int err, String userId);
    void onQuitRoom(int clientId, int err);
    void onFirstFrameDisplayed(int clientId, int width, int height);
    void onOtherHangedUp();
    void onOtherRefused();
    void onOtherNoneAnswered();
    void onRcvLucidMsg(String paras);
    void onBadNet(int type);
    void onBadNetStatistics(double lossRate);
    void onResult(int iResult);
}
