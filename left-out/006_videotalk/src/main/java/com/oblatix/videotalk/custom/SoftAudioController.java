/*
 * Captures microphone audio through a native AudioEngine and hands each recorded PCM chunk to an
 * OnAudioEncodeListener. The constructor fixes the recording parameters once; start() opens a new
 * engine, applies those parameters, registers the record callback and begins recording. If any of
 * these steps fails, start() releases the engine through closeAudioEngine(), so mAudioEngine is
 * null whenever recording is not running. Recorded data goes from the callback through
 * sendVoiceData(), which drops it while muted or while no listener is set. stop() releases the
 * engine, and a later start() builds a new one.
 */
package com.oblatix.videotalk.custom;

import android.content.Context;
import android.os.Environment;

import com.oblatix.mediarecoder.audio.OnAudioEncodeListener;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.controller.audio.IAudioController;
import com.mediaplayer.audio.AudioCodecParam;
import com.mediaplayer.audio.AudioEngine;
import com.mediaplayer.audio.AudioEngineCallBack;

public class SoftAudioController implements IAudioController {

    private Context mContext;
    private AudioCodecParam mAudioCodecParamRecoder = null;
    private AudioEngine mAudioEngine = null;
    private boolean mute = false;
    private OnAudioEncodeListener onAudioEncodeListener;

    public SoftAudioController(Context context) {

        this.mContext = context;
        // Fixed format: 48000 Hz, 2 bytes per sample, one channel, 32 kbps, so one second of raw
        // PCM is 96000 bytes.
        mAudioCodecParamRecoder = new AudioCodecParam();
        mAudioCodecParamRecoder.nCodecType = 9;
        mAudioCodecParamRecoder.nSampleRate = 48000;
        mAudioCodecParamRecoder.nBitWidth = 2;
        mAudioCodecParamRecoder.nChannel = 1;
        mAudioCodecParamRecoder.nBitRate = 32 * 1000;
        mAudioCodecParamRecoder.nVolume = 100;
    }

    @Override
    public void start() {

        mAudioEngine = new AudioEngine(2);
        int ret = mAudioEngine.open();
        if (0 != ret) {
            closeAudioEngine();
            return;
        }

        // A non-zero result here skips callback registration and startRecord, and the check after
        // them then closes the engine.
        ret = mAudioEngine.setAudioParam(mAudioCodecParamRecoder, 1);

        if (0 == ret) {
            ret = mAudioEngine.setAudioCallBack(new AudioEngineCallBack.RecordDataCallBack() {
                @Override
                public void onRecordDataCallBack(byte[] bytes, int len) {
                    sendVoiceData(bytes, len);
                }
            }, 2);
        }

        mAudioEngine.setWriteFileEx(false, mContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath());

        if (0 == ret) {
            try {
                ret = mAudioEngine.startRecord();
            } catch (IllegalStateException ex) {
                // The catch stores a non-zero code, so the final check calls closeAudioEngine() a
                // second time; the null guard there makes that repeat call a no-op.
                ret = -2147483632;
                closeAudioEngine();
            }
        }

        if (0 != ret) {
            closeAudioEngine();
        }
    }

    @Override
    public void stop() {

        closeAudioEngine();
    }

    @Override
    public void pause() {


    }

    @Override
    public void resume() {


    }

    /**
     * Muting only gates forwarding in sendVoiceData(); the engine keeps recording.
     */
    public void mute(boolean mute) {

        this.mute = mute;
    }

    /**
     * 获取该Session的录音Id，可用来做回声消除
     *
     * @return int
     */
    public int getSessionId() {

        // mAudioEngine is null before a successful start() and after stop(); -1 is returned then.
        return mAudioEngine == null ? -1 : mAudioEngine.getAECSessionID();
    }

    @Override
    public void setAudioConfiguration(AudioConfiguration audioConfiguration) {


    }

    public void setAudioEncodeListener(OnAudioEncodeListener onAudioEncodeListener) {
        this.onAudioEncodeListener = onAudioEncodeListener;
    }

    /**
     * Recording is stopped before the engine is closed, and the field is cleared so that
     * getSessionId() and later calls see no engine.
     */
    private void closeAudioEngine() {

        if (null != mAudioEngine) {

            mAudioEngine.stopRecord();
            mAudioEngine.close();
            mAudioEngine = null;
        }
    }

    private void sendVoiceData(byte[] bytes, int length) {

        if ( !mute && onAudioEncodeListener != null) {
            onAudioEncodeListener.onAudioPCM(bytes, length);
        }
    }
}
