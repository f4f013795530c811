/*
 * Public entry point for a peer-to-peer talk session. Every method except setLogPrintEnable
 * forwards its arguments and result unchanged to the single EZRtcP2PImpl created in the
 * constructor. setLogPrintEnable instead goes through the static LogUtil and the shared
 * JNAApi.sJNAApi.
 */
package com.oblatix.videotalk;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;

import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.utils.LogUtil;
import com.oblatix.videotalk.p2ptalk.P2PPunchInfoResp;
import com.oblatix.videotalk.p2ptalk.P2PTalkParam;

public class EZRtcP2P {
    /**
     * Assigned only in the constructor, so every call on one EZRtcP2P instance works on the same
     * implementation object and its state.
     */
    private EZRtcP2PImpl mPImpl;

    /**
     * Selects the receiving or sending side; getPunchInfo passes the chosen value on as it is.
     */
    public enum EZ_P2P_ROLE {
        P2P_ROLE_RECV,
        P2P_ROLE_SEND,
    }

    public EZRtcP2P(Context context) {
        mPImpl = new EZRtcP2PImpl(context);
    }

    /**
     * This does not touch mPImpl; it switches printing in LogUtil through a static call and in
     * JNAApi.sJNAApi. Its effect is therefore not limited to this instance.
     */
    public void setLogPrintEnable(boolean logPrintEnable){
        LogUtil.setLogPrintEnable(logPrintEnable);
        JNAApi.sJNAApi.ez_talk_setLogPrintEnable(logPrintEnable);
    }

    public void setLocalWindow(Surface localWindow, Activity activity) {
        mPImpl.setLocalWindow(localWindow, activity);
    }

    public void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
        mPImpl.setCameraConfiguration(cameraConfiguration);
    }

    public void setVideoConfiguration(VideoConfiguration videoConfig) {
        mPImpl.setVideoConfiguration(videoConfig);
    }

    public void setAudioConfiguration(AudioConfiguration audioConfiguration){
        mPImpl.setAudioConfiguration(audioConfiguration);
    }

    public void configAV(boolean enableAudio, boolean enableVideo) {
        mPImpl.configAV(enableAudio, enableVideo);
    }

    public void switchCamera(){
        mPImpl.switchCamera();
    }
    public void setRemoteWindow(Surface remoteSurface) {
        mPImpl.setRemoteWindow(remoteSurface);
    }

    public void setLocalIP(String localIP) {
        mPImpl.setLocalIP(localIP);
    }

    /**
     * Returns the implementation's int result as it is, without checking it here.
     */
    public int start(P2PTalkParam talkParam) {
        return mPImpl.start(talkParam);
    }

    //stop方式各种情况都要调用该方法
    public void stop(int from) {
        mPImpl.stop(from);
    }

    /**
     * The response object comes straight from the implementation for the given role.
     */
    public P2PPunchInfoResp getPunchInfo(EZ_P2P_ROLE role) {
        return mPImpl.getPunchInfo(role);
    }

    public void setPeerConnection(byte[] data) {
        mPImpl.setPeerConnection(data);
    }

    public void setMsgCallBack(EZEZRtcP2PCallback callback) {
        mPImpl.setMsgCallBack(callback);
    }

    public void setLogCallback(EZLogCallback logCallback){
        mPImpl.setLogCallback(logCallback);
    }

    public void startLocalVideoRecord(String path) {
        mPImpl.startLocalVideoRecord(path);
    }

    public void stopLocalVideoRecord() {
        mPImpl.stopLocalVideoRecord();
    }

    public void release(){
        mPImpl.release();
    }

}
