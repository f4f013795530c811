/*
 * Records camera video by giving the base recorder a CameraVideoController and sending codec
 * output to a MediaProcessor. setHandler must run first: it builds the processor, and until then
 * start does nothing while recording and push-data calls are ignored.
 */
package com.oblatix.videotalk;

import android.os.Handler;

import com.oblatix.mediarecoder.controller.EZVideoRecorder;
import com.oblatix.mediarecoder.controller.video.CameraVideoController;
import com.oblatix.mediarecoder.video.MyRenderer;

/**
 * 用于录制视频的类
 */
public class EZCameraRecorder extends EZVideoRecorder {
    private MediaProcessor mediaProcessor;

    /**
     * 创建一个用于录制视频的类
     *
     * @param renderer 视频显示Surface容器
     * @param isSmall  是否为小画面
     */
    public EZCameraRecorder(MyRenderer renderer, boolean isSmall) {
        super(new CameraVideoController(renderer, isSmall));
    }

    /**
     * 创建一个用于录制视频的类
     *
     * @param renderer 视频显示Surface容器
     */
    public EZCameraRecorder(MyRenderer renderer) {
        super(new CameraVideoController(renderer, false));
    }

    /**
     *  Native层CTalk handle
     * @param handle
     */
    public void setHandler(long handle,Handler handler, int talkType){
        // Each call builds a new processor and replaces any earlier one; the talk handle is set
        // right after construction.
        mediaProcessor = new MediaProcessor(talkType,handler);
        mediaProcessor.setTalkHandle(handle);
    }

    @Override
    public synchronized void start() {
        if(mediaProcessor!=null){
            // The listener is set before super.start so codec output from the start reaches the
            // processor, with onStartBefore and onStartOver around the start.
            setOnCodecListener(mediaProcessor);
            mediaProcessor.onStartBefore();
            super.start();
            mediaProcessor.onStartOver();
        }
    }

    @Override
    public synchronized void stop() {
        // Unlike start, this runs even with no processor; clearing the listener first means no
        // codec callback reaches the processor while stopping.
        setOnCodecListener(null);
        super.stop();
        if(mediaProcessor!=null){
            mediaProcessor.onStop();
        }
    }

    /**
     * 开始录像
     * @param fileName 录像文件
     */
    public boolean startLocalVideoRecord(String fileName)
    {
        if(mediaProcessor!=null){
            return mediaProcessor.startLocalVideoRecord(this,fileName);
        }
        // Returned when setHandler has not yet been called.
        return false;
    }

    /**
     * 停止本地录像
     */
    public void stopLocalVideoRecord()
    {
        if (null != mediaProcessor) {
            mediaProcessor.stopLocalVideoRecord();
        }
    }

    /**
     * 设置是否可以发送数据
     */
    public void setCanPushData(boolean value){
        if (mediaProcessor != null) {
            mediaProcessor.setCanPushData(value);
        }
    }

    /**
     * mediaProcessor是否初始化
     * @return true初始化 false未初始化
     */
    public boolean isMediaProcessorInited(){
        return mediaProcessor!=null;
    }
}
