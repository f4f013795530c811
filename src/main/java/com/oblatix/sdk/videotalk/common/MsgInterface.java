/*
 * Declares the events a room session reports to its listener: notifications and errors as message
 * objects, raw and text messages, and room creation. It also covers members joining, leaving or
 * updating by client id, call setup with a video size, refusal, no answer, hang-up and network
 * delay reports.
 */
package com.oblatix.sdk.videotalk.common;

import com.oblatix.sdk.videotalk.EvcErrorMessage;
import com.oblatix.sdk.videotalk.EvcNotifyMessage;
import com.oblatix.videotalk.JNAApi;

public interface MsgInterface {

    void onNotify(EvcNotifyMessage msg);

    void onError(EvcErrorMessage msg);

    void onMessage(int code, String msg);

    void onRcvLucidMsg(String msg);

    void onRoomCreated(int roomId);

    void onJoinRoom(JNAApi.BavJoinInfo bavJoinInfo);

    void onQuitRoom(int roomId, int clientId);

    void onCallEstablished(int width, int height, int clientId);

    void onOtherRefused();

    void onOtherNoneAnswered();

    void onOtherHangedUp();

    void onBadNet(int delayTimeMs);

    void onBadNetStatistics(double delayRate);

    void onClientStat(final int clientId, final int volume);

    void onClientUpdated(JNAApi.BavJoinInfo bavJoinInfo);
}
