package com.oblatix.sdk.videotalk.common;

import com.oblatix.sdk.videotalk.EvcErrorMessage;
import com.oblatix.sdk.videotalk.EvcNotifyMessage;

/**
 * Listener for events from the voice talk service. Methods taking rc receive 0 on success and an
 * error code otherwise.
 */
public interface MsgInterface {

    /**
     * notify event from voice talk service
     */
    void onNotify(EvcNotifyMessage otherNotifyMessage) ;

    /**
     * error message from voice talk service
     */
    void onError(EvcErrorMessage evcErrorMessage);
    void onMessage(int iMsgId, String message);


    /**
     * 收到服务端下发的 lucid 消息
     */
    void onRcvLucidMsg(String lucidMsg);

    /**
     * 创建房间
     * @param rc 错误码，成功为0
     */
    void onRoomCreated(int rc);


    /**
     * 加入房间
     * @param rc 错误码，成功为0
     * @param roomId 房间ID
     */
    void onJoinRoom(int rc, int roomId, String preRoomTopic);


    /**
     * 离开房间
     * @param rc 错误码，成功为0
     * @param roomId 房间ID
     */
    void onQuitRoom(int rc, int roomId);


    /**
     * 被对方接听
     * @param callType 会话类型
     * @param mediaType 媒体能力
     */
    void onCallEstablished(int element,int callType,int mediaType);



    /**
     * 被对方拒绝
     */
    void onOtherRefused();

    /**
     * 呼叫无人接听
     */
    void onOtherNoneAnswered();

    /**
     * 被对方挂断
     */
    void onOtherHangedUp();


    /**
     * 通知网络状态（来自音视频）
     * @param event 网络状态
     */
    void onBadNet(int event);

    /**
     * 通知网络状态统计（来自音视频）
     * @param event 网络质量
     */
    void onBadNetStatistics(double event);


}
