/*
 * Extends EZAudioRecorder so that capture is bracketed by a MediaProcessor, which setHandler
 * creates once and start registers as the codec listener. setHandler must run before start;
 * otherwise start returns -1 without calling the superclass start. The audio data callback is
 * stored here, so one set before setHandler still reaches the processor created later. Other
 * methods forward to the audio controller given to the constructor, and most of them act only when
 * that controller is a SoftAudioController and do nothing otherwise.
 */
package com.oblatix.videotalk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.oblatix.mediarecoder.configuration.AECParam;
import com.oblatix.mediarecoder.configuration.AGCParam;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.controller.EZAudioRecorder;
import com.oblatix.mediarecoder.controller.audio.IAudioController;
import com.oblatix.videotalk.custom.SoftAudioController;

public class EZMicPhoneRecorder extends EZAudioRecorder {
    /**
     * Null until the first setHandler call and never replaced or cleared afterwards, so start,
     * stop and setCanPushData all depend on that call having happened.
     */
    private MediaProcessor mediaProcessor;
    private final AudioManager audioManager;
    private AudioConfiguration audioConfiguration = AudioConfiguration.createDefault();
    /**
     * Kept on the recorder, not only on the processor, so that a callback set before setHandler
     * can be handed to the processor when it is created.
     */
    private EZVideoMeeting.AudioDataCallback mAudioDataCallback;

    public EZMicPhoneRecorder(Context context, IAudioController audioController) {
        super(audioController);
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Only the first call has any effect: once a processor exists, the handle, handler, stream id
     * and volume flag of later calls are dropped without notice.
     */
    public void setHandler(long handle, Handler handler, int streamId, boolean enableAudioVolume) {
        if (mediaProcessor != null) {
            return;
        }
        mediaProcessor = new MediaProcessor(streamId, handler);
        mediaProcessor.setAudioDataCallback(mAudioDataCallback);
        mediaProcessor.setTalkHandle(handle);
        mediaProcessor.setCalcAudioLevel(enableAudioVolume);
    }

    @Override
    public void setAudioConfig(AudioConfiguration audioConfig) {
        super.setAudioConfig(audioConfig);
        audioConfiguration = audioConfig;
    }

    @Override
    public synchronized int start() {
        // The listener is assigned before the null check, so with no processor it is set to null
        // and start returns -1 without starting capture.
        setOnCodecListener(mediaProcessor);
        if (mediaProcessor != null) {
            // onStartBefore runs before the superclass start and onStartOver runs after it, with
            // the superclass result returned unchanged. Because start and stop are both
            // synchronized on this recorder, a stop cannot run between these two processor calls.
            mediaProcessor.onStartBefore();
            chooseVoiceMode();
            int ret = super.start();
            mediaProcessor.onStartOver();
            return ret;
        }
        return -1;
    }

    @Override
    public synchronized void stop() {
        // The codec listener is detached before the superclass stops, and the processor's onStop
        // runs last. Stop works even if setHandler was never called, since only the final step
        // checks for a processor.
        setOnCodecListener(null);
        super.stop();
        if (mediaProcessor != null) {
            mediaProcessor.onStop();
        }
    }

    /**
     * This has no effect before setHandler, because the flag is not stored here to be applied to a
     * processor created later.
     */
    public void setCanPushData(boolean canPushData) {
        if (mediaProcessor != null) {
            mediaProcessor.setCanPushData(canPushData);
        }
    }

    /**
     * 通过外部传入PCM数据进行编码
     */
    public void inputAudioData(byte[] data, int nDataLen) {
        // For any other controller type the PCM data is dropped silently, with no error or return
        // value.
        if (mAudioController instanceof SoftAudioController) {
            ((SoftAudioController) mAudioController).inputAudioData(data, nDataLen);
        }
    }

    // The calls below reach only a SoftAudioController, as inputAudioData does.
    public void setAGCParam(AGCParam agcParam) {
        if (mAudioController instanceof SoftAudioController) {
            ((SoftAudioController) mAudioController).setAGCParam(agcParam);
        }
    }

    public void setAECParam(AECParam aecParam) {
        if (mAudioController instanceof SoftAudioController) {
            ((SoftAudioController) mAudioController).setAECParam(aecParam);
        }
    }

    public void setPlayStreamType(int playStreamType) {
        if (mAudioController instanceof SoftAudioController) {
            ((SoftAudioController) mAudioController).setPlayStreamType(playStreamType);
        }
    }

    public void setPlayANREnable(boolean enable) {
        if (mAudioController instanceof SoftAudioController) {
            ((SoftAudioController) mAudioController).setPlayANREnable(enable);
        }
    }

    public void setCaptureANREnable(boolean enable) {
        if (mAudioController instanceof SoftAudioController) {
            ((SoftAudioController) mAudioController).setCaptureANREnable(enable);
        }
    }

    public void setRecordSource(int recordSource) {
        if (mAudioController instanceof SoftAudioController) {
            ((SoftAudioController) mAudioController).setRecordSource(recordSource);
        }
    }

    public void enableEZ3AAlgorithm(boolean enable, String assetName) {
        if (mAudioController instanceof SoftAudioController) {
            ((SoftAudioController) mAudioController).enableEZ3AAlgorithm(enable, assetName);
        }
    }

    public void startPlay(int sampleRate) {
        if (mAudioController instanceof SoftAudioController) {
            ((SoftAudioController) mAudioController).startPlay(sampleRate);
        }
    }

    public void stopPlay() {
        if (mAudioController instanceof SoftAudioController) {
            ((SoftAudioController) mAudioController).stopPlay();
        }
    }

    //外部传入的数据推流
    public void inputCaptureData(byte[] data, int nDataLen){
        // Unlike inputAudioData, this is forwarded to whatever controller was given to the
        // constructor, with no type check.
        mAudioController.inputCaptureData(data,nDataLen);
    }

    private void chooseVoiceMode() {
    }

    public void setAudioDataCallback(EZVideoMeeting.AudioDataCallback audioDataCallback) {
        this.mAudioDataCallback = audioDataCallback;
        // If a processor already exists, the new callback replaces its current one at once;
        // otherwise setHandler passes it on later.
        if (mediaProcessor != null) {
            mediaProcessor.setAudioDataCallback(mAudioDataCallback);
        }
    }

    public void resetEncodeType(AudioConfiguration.EZAudioType encodeType) {
        // Forwarded to the controller whatever its type, like inputCaptureData.
        mAudioController.resetEncodeType(encodeType);
    }
}
