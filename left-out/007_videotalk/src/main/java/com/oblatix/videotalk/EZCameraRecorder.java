/*
 * Camera recorder that joins an EZVideoRecorder, driven by a CameraVideoController, to a
 * MediaProcessor. setHandler builds the processor. start, stop, local recording and push control
 * all go through that processor, so setHandler must be called before any of them. start and stop
 * are synchronized and wrap the base recording with processor notifications on both sides.
 */
package com.oblatix.videotalk;

import android.os.Handler;

import com.oblatix.mediarecoder.controller.EZVideoRecorder;
import com.oblatix.mediarecoder.controller.video.CameraVideoController;
import com.oblatix.mediarecoder.video.MyRenderer;

/**
 * 摄像头录制器
 */
public class EZCameraRecorder extends EZVideoRecorder {

    /**
     * Each setHandler call replaces this processor, and it stays null until the first call.
     */
    private MediaProcessor mediaProcessor ;

    public EZCameraRecorder(MyRenderer myRenderer){
        super(new CameraVideoController(myRenderer,false));
    }

    public EZCameraRecorder(MyRenderer myRenderer,boolean isSmallStream){
        super(new CameraVideoController(myRenderer,isSmallStream));
    }

    public void setHandler(long talkHandle, Handler handler,int streamType){
        mediaProcessor = new MediaProcessor(streamType,handler);
        mediaProcessor.setTalkHandle(talkHandle);
    }

    @Override
    public synchronized void start(){
        // The listener is attached before the processor's start hooks and the base start run, and
        // stop detaches it first.
        this.setOnCodecListener(mediaProcessor);
        mediaProcessor.onStartBefore();
        super.start();
        mediaProcessor.onStartOver();
    }

    @Override
    public synchronized void stop(){
        this.setOnCodecListener(null);
        super.stop();
        mediaProcessor.onStop();
    }

    /**
     * 开启本地录像
     * @param fileName 文件路径及名称
     * @return true成功，false失败
     */
    public boolean startLocalVideoRecord(String fileName){
        return mediaProcessor.startLocalVideoRecord(this,fileName);
    }

    /**
     * 结束本地录像
     */
    public void stopLocalVideoRecord(){
        mediaProcessor.stopLocalVideoRecord();
    }

    /**
     * 是否喂送音视频数据到对讲器
     */
    public void setCanPushData(boolean ifPush){
        mediaProcessor.setCanPushData(ifPush);
    }
}
