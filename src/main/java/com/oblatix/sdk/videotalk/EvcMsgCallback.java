/*
 * Gives every MsgInterface event an empty default, so a client overrides only the events it needs.
 * EZBaseCall's native listener forwards each event here, maps some result codes to onOtherRefused,
 * onOtherNoneAnswered or onOtherHangedUp, and reports unfiltered codes, plus parameter, permission
 * and token failures, through onMessage.
 */
package com.oblatix.sdk.videotalk;

import com.oblatix.sdk.videotalk.common.MsgInterface;
import com.oblatix.videotalk.JNAApi;

/**
 * 视频通话事件回调，客户端按需覆写
 */
public abstract class EvcMsgCallback implements MsgInterface {

    @Override
    public void onNotify(EvcNotifyMessage msg) {
    }

    @Override
    public void onError(EvcErrorMessage msg) {
    }

    @Override
    public void onMessage(int code, String msg) {
    }

    @Override
    public void onRcvLucidMsg(String msg) {
    }

    @Override
    public void onRoomCreated(int roomId) {
    }

    @Override
    public void onJoinRoom(JNAApi.BavJoinInfo bavJoinInfo) {
    }

    @Override
    public void onQuitRoom(int roomId, int clientId) {
    }

    /**
     * Reached from the native first-frame event, so it marks the first displayed frame of
     * clientId.
     */
    @Override
    public void onCallEstablished(int width, int height, int clientId) {
    }

    @Override
    public void onOtherRefused() {
    }

    @Override
    public void onOtherNoneAnswered() {
    }

    @Override
    public void onOtherHangedUp() {
    }

    @Override
    public void onBadNet(int delayTimeMs) {
    }

    @Override
    public void onBadNetStatistics(double delayRate) {
    }

    @Override
    public void onClientStat(int clientId, int volume) {
    }

    @Override
    public void onClientUpdated(JNAApi.BavJoinInfo bavJoinInfo) {
    }
}
