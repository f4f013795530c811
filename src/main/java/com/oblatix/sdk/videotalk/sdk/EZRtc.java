package com.oblatix.sdk.videotalk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Surface;

import com.oblatix.sdk.videotalk.meeting.EZRtcCallback;
import com.oblatix.sdk.videotalk.meeting.EZRtcImpl;
import com.oblatix.sdk.videotalk.meeting.EZRtcLogCallback;
import com.oblatix.sdk.videotalk.meeting.EZRtcParam;
import com.oblatix.videotalk.EZGlobalSDK;
import com.videogo.exception.BaseException;

/**
 * Facade: every instance method forwards unchanged to one EZRtcImpl created in the constructor.
 */
public class EZRtc {

    private EZRtcImpl impl;

    /**
     * SDK输出日志开关，设置后将会影响SDK全局
     * @param enable : 日志开关，true：开，false：关
     */
    public static void setLogPrintEnable(boolean enable) {
        // Global switch: it applies to the whole SDK, not just this instance, so it can be called
        // before any EZRtc exists.
        EZGlobalSDK.setLogPrintEnable(enable);
    }


    /**
     * EZRtc 构造函数
     * @param context 上下文
     */
    public EZRtc(Context context) {
        impl = new EZRtcImpl(context);
    }

    /**
     * 消息回调，通过 callback 处理事件
     * @param msgCallback 消息回调
     */
    public void setMsgCallback(EZRtcCallback msgCallback) {
        impl.setMsgCallback(msgCallback);
    }

    /**
     * log回调
     * @param logCallback log回调
     */
    public void setLogCallback(EZRtcLogCallback logCallback) {
        impl.setLogCallback(logCallback);
    }

    /**
     * 设置调试文件路径
     * @param debugFilePath : 绝对路径
     */
    public void setDebugPath(String debugFilePath) {
        impl.setDebugPath(debugFilePath);
    }

    /**
     * 设置摄像头采集参数
     * @param cameraParam  摄像机相关参数
     */
    public void setCameraParameters(EZRtcParam.CameraParam cameraParam) {
        impl.setCameraParameters(cameraParam);
    }

    /**
     * 设置摄像头的编码参数
     * @param encodeParam 编码参数
     */
    public void setVideoEncodeParam(EZRtcParam.EncodeParam encodeParam) {
        impl.setVideoEncodeParam(encodeParam);
    }

    /**
     * 设置小流编码参数
     * @param encodeParam 编码参数
     */
    public void setSmallVideoEncodeParam(EZRtcParam.EncodeParam encodeParam) {
        impl.setSmallVideoEncodeParam(encodeParam);
    }

    /**
     * 设置共享编码参数
     * @param encodeParam 共享编码参数
     */
    public void setScreenShareEncodeParam(EZRtcParam.ScreenEncodeParam encodeParam) {
        impl.setScreenShareEncodeParam(encodeParam);
    }

    /**
     * 预约会议
     * @param userId 用户Id
     * @param password 会议密码
     * @param limit 限制
     * @return 会议号
     * @throws BaseException 异常抛出
     */
    public int orderRoom(String userId, String password, int limit) throws BaseException {
        // Any BaseException from the implementation reaches the caller unchanged.
        return impl.orderRoom(userId, password, limit);
    }

    /**
     * 进入会议
     * @param roomId 会议id
     * @param password 会议密码
     * @param userId 用户id
     * @throws BaseException 异常抛出
     */
    public void enterRoom(int roomId, String password, String userId) throws BaseException {
        impl.enterRoom(roomId, password, userId);
    }

    /**
     * 退出会议
     */
    public void exitRoom() {
        impl.exitRoom();
    }

    /**
     * 解散会议
     */
    public void dissolveRoom(){
        impl.dissolveRoom();
    }

    /**
     * 开始屏幕共享，之后通过 {@link #onActivityResult(int, int, Intent)} 继续流程
     * @param activity  当前Activity
     * @param requestCode 请求码
     * @param screenShareName 此端共享码流的名字
     * @param applyResultListener 是否成功监听
     */
    public void startScreenShareWithName(Activity activity, int requestCode, String screenShareName, final OnApplyResultListener applyResultListener) {
        // Step one of a two-step flow. The host Activity must pass its onActivityResult to this
        // object so the flow can finish. The outcome is reported through applyResultListener, not
        // a return value.
        impl.startScreenShareWithName(activity, requestCode, screenShareName, applyResultListener);
    }

    /**
     * 停止屏幕共享
     */
    public void stopScreenShare() {
        impl.stopScreenShare();
    }

    /**
     * 弹框结果处理
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 结果数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Call from the host Activity's own onActivityResult with the arguments unchanged.
        // requestCode should match the one given to startScreenShareWithName.
        impl.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置本地surface
     * @param surface 窗口surface
     * @param width 宽
     * @param height 高
     */
    public void setLocalWindow(Surface surface, int width, int height) {
        impl.setLocalWindow(surface, width, height);
    }

    /**
     *  设置远端窗口
     */
    public void setRemoteWindow(Surface surface, String userId, EZRtcParam.StreamType streamType) {
        impl.setRemoteWindow(surface, userId, streamType);
    }

    /**
     *  设置共享窗口
     */
    public void setScreenShareWindow(Surface surface) {
        impl.setScreenShareWindow(surface);
    }

    /**
     *  设置是否发送本地视频流
     */
    public void enableLocalVideo(boolean enable) {
        impl.enableLocalVideo(enable);
    }

    /**
     * 设置是否发送本地小流
     */
    public void enableLocalSmallVideo(boolean enable){
        impl.enableLocalSmallVideo(enable);
    }


    /**
     * 是否允许麦克风说话
     * @param applyResultListener 是否成功监听
     */
    public void enableLocalAudio(boolean enable, final OnApplyResultListener applyResultListener) {
        // Success or failure arrives asynchronously through applyResultListener rather than as a
        // return value.
        impl.enableLocalAudio(enable, applyResultListener);
    }

    /**
     * 切换前后置摄像头
     */
    public void switchCamera() {
        impl.switchCamera();
    }

    /**
     * 释放资源，用完后调用
     */
    public void release() {
        impl.release();
    }

    /**
     * Shared by screen sharing and microphone enabling. true means the request took effect.
     */
    public interface OnApplyResultListener {
        /**
         * 申请结果回调
         * @param result 是否成功
         */
        void onResult(boolean result);
    }
}
