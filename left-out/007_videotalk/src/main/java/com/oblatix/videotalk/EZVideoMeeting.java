/*
 * Public entry point for video meetings. Each method forwards its arguments to a single
 * EZVideoMeetingImpl and returns that object's result, adding no checks or state of its own.
 * Callers configure preview, video, audio and screen sharing, set callbacks, and then enter and
 * leave meetings. The two nested listener interfaces report start results as an integer code.
 */
package com.oblatix.videotalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Surface;

import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;
import com.oblatix.videotalk.videomeeting.VideoMeetingParam;

/**
 * 视频会议(作为外部接口）
 */
public class EZVideoMeeting {

    /**
     * Created once in the constructor from the given Context and never replaced, so every call on
     * one EZVideoMeeting reaches the same impl object.
     */
    private EZVideoMeetingImpl impl;

    public EZVideoMeeting(Context context){
        impl = new EZVideoMeetingImpl(context);
    }

    public void setLocalView(Surface surface,int w, int h){
        impl.setLocalView(surface,w,h);
    }
    /**
     * Passes impl's int result straight back to the caller.
     */
    public int setRemoteWindow(Surface surface,int clientid, ConstVideoMeeting.StreamState type){
       return impl.setRemoteWindow(surface,clientid,type);
    }
    public void enterMeeting(VideoMeetingParam param){
        impl.enterMeeting(param);
    }
    public void exitMeeting(){
        impl.exitMeeting();
    }
    public void dissolveMeeting(){
        impl.dissolveMeeting();
    }
    public String getStatistics(){
        return impl.getStatistics();
    }
    public void startVideo(){
        impl.startVideo();
    }
    public void stopVideo(){
        impl.stopVideo();
    }

    public void startSmallVideo() {
        impl.startSmallVideo();
    }

    public void stopSmallVideo() {
        impl.stopSmallVideo();
    }

    public void startAudio(OnAudioStartListener onAudioStartListener){
        impl.startAudio(onAudioStartListener);
    }
    public void stopAudio(){
        impl.stopAudio();
    }
    public void setPreviewConfig(CameraConfiguration configuration){
        impl.setPreviewConfig(configuration);
    }
    public void setVideoConfig(VideoConfiguration configuration){
        impl.setVideoConfig(configuration);
    }
    public void setSmallVideoConfig(VideoConfiguration configuration) {
        impl.setSmallVideoConfig(configuration);
    }

    public void setAudioConfiguration(AudioConfiguration audioConfiguration){
        impl.setAudioConfiguration(audioConfiguration);
    }
    public void setShareScreenConfig(VideoConfiguration videoConfiguration){
        impl.setShareScreenConfig(videoConfiguration);
    }
    /**
     * The Activity, requestCode, name and listener are passed to impl unchanged; results from the
     * host Activity reach impl only through onActivityResult below.
     */
    public void startShareScreen(Activity context,int requestCode,String screenSaveName,OnScreenStartListener onScreenStartListener) {
        impl.startShareScreen(context,requestCode,screenSaveName,onScreenStartListener);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        impl.onActivityResult(requestCode,resultCode,data);
    }
    public void stopShareScreen(){
        impl.stopShareScreen();
    }
    public void setMsgCallBack(EZVideoMeetingCallBack callBack){
        impl.setMsgCallBack(callBack);
    }
    public void setLogCallback(EZLogCallback callback){
        impl.setLogCallback(callback);
    }
    /**
     * The name differs from the impl method it calls: setScreenPortrait forwards to
     * impl.setPortrait.
     */
    public void setScreenPortrait(boolean isFullScreen){
        impl.setPortrait(isFullScreen);
    }

    /**
     * onScreenShareResult carries only an integer code; the listener is supplied through
     * startShareScreen.
     */
    public interface OnScreenStartListener{
        public void onScreenShareResult(int errCode);
    }
    /**
     * This listener is supplied through startAudio and reports the outcome as an integer code.
     */
    public interface OnAudioStartListener{
        public void onAudioStartResult(int errCode);
    }
}
