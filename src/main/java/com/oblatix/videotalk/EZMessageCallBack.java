package com.oblatix.videotalk;

/**
 * 视频聊天消息回调
 */
public interface EZMessageCallBack {

    /**
     * 房间创建成功
     * @param roomId 房间id
     */
    void onRoomCreated(int roomId);

    /**
     * 加入房间后
     */
    void onJoinRoom(JNAApi.BavJoinInfo info);

    /**
     * 退出房间
     * @param clientId
     */
    void onQuitRoom(int roomId,int clientId);

    /**
     * 第一贞画面显示
     */
    void onFirstFrameDisplayed(int width,int height, int clientId);

    /**
     * 被挂断
     */
    void onOtherHangedUp();

    /**
     * 被拒绝
     */
    void onOtherRefused();

    /**
     * 无人接听
     */
    void onOtherNoneAnswered();

    /**
     * 收到消息
     * @param msg
     */
    void onRcvLucidMsg(String msg);

    /**
     * 网络太差
     */
    void onBadNet(int nTime);

    /**
     * 网络流量统计
     */
    void onBadNetStatistics(double dbSendKbpsValue);
    /**
     * 客户端状态改变
     * @param clientId  状态改变的客户端id(包括自己,rts中的value值)
     * @param status    状态值
     */
    void onClientStat(int clientId,int status);

    /**
     * 客户端信息更新
     * @param info
     */
    void onClientUpdated(JNAApi.BavJoinInfo info);

    /**
     * Type and status are plain ints with no constants in this interface to limit them.
     * Implementations should expect values they do not handle.
     */
    void onResult(int type,int status);
}
