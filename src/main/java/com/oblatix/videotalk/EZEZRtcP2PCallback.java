/*
 * Callbacks for room sessions: join and quit results, first displayed frame with its size,
 * weak-network events, errors and general notifications; three of them carry a room id.
 */
package com.oblatix.videotalk;

import com.oblatix.videotalk.jna.BavClientJoinInfo;

public interface EZEZRtcP2PCallback {
    /**
     * 加入房间成功
     */
    void onJoinRoom(BavClientJoinInfo info);

    /**
     * 退出房间成功
     */
    void onQuitRoom(int roomId, int reason);

    /**
     * 第一帧回调
     */
    void onFirstFrameDisplayed(int roomId, int width, int height);
    /**
     * 弱网通知
     */
    void onBadNet(int roomId, int evt);
    /**
     * 错误通知
     */
    void onError(int evt);

    /**
     * 事件通知
     */
    void onNotify(int notify);
}
