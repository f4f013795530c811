/*
 * Microphone recorder that wraps EZAudioRecorder with a MediaProcessor and switches the system
 * audio mode around each recording. start registers the processor, sets the mode from the current
 * audio configuration, then starts capture; stop undoes both. setHandler must run before start,
 * stop or setCanPushData, since all three use the processor it creates.
 */
package com.oblatix.videotalk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.controller.EZAudioRecorder;
import com.oblatix.mediarecoder.controller.audio.IAudioController;

/**
 *  麦克风录制器
 */
public class EZMicPhoneRecorder extends EZAudioRecorder {

    private MediaProcessor mediaProcessor;
    /**
     * Starts as the default configuration and is replaced by setAudioConfig; its aec flag decides
     * which audio mode is chosen at start.
     */
    private AudioConfiguration audioConfiguration = AudioConfiguration.createDefault();
    private Context context;

    public EZMicPhoneRecorder(Context context,IAudioController controller){
        super(controller);
        // Only the application context is kept, and it is used later to look up AudioManager.
        this.context = context.getApplicationContext();
    }

    public void setHandler(long talkHandle, Handler handler,int streamType){
        mediaProcessor = new MediaProcessor(streamType,handler);
        mediaProcessor.setTalkHandle(talkHandle);
    }

    @Override
    public void setAudioConfig(AudioConfiguration audioConfiguration){
        super.setAudioConfig(audioConfiguration);
        this.audioConfiguration = audioConfiguration;
    }

    @Override
    public synchronized int start(){
        this.setOnCodecListener(mediaProcessor);
        mediaProcessor.onStartBefore();
        // The audio mode is set before the base start so that capture begins under the chosen
        // mode; the base start's return value is passed back unchanged.
        chooseVoiceMode();
        int ret = super.start();
        mediaProcessor.onStartOver();
        return ret;
    }

    @Override
    public synchronized void stop(){
        this.setOnCodecListener(null);
        super.stop();
        mediaProcessor.onStop();
        resetVoiceMode();
    }

    /**
     * 是否喂送音视频数据到对讲器
     */
    public void setCanPushData(boolean ifPush){
        mediaProcessor.setCanPushData(ifPush);
    }

    // 设置声音模式
    private void chooseVoiceMode() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioConfiguration.aec){
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }
        else{
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    // 恢复声音模式
    private void resetVoiceMode() {
        // Always restores normal mode with the speakerphone off, whatever mode the device was in
        // before start.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
}
