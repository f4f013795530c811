// Stand-in for the capture/encode library's microphone recorder (com.oblatix.mediarecoder), which is
// not in the repository. It keeps whether it is started and passes each call on to the
// IAudioController it was given, which keeps the settings and produces the audio.
package com.oblatix.mediarecoder.controller;

import com.oblatix.mediarecoder.audio.OnAudioEncodeListener;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.controller.audio.IAudioController;

public class EZAudioRecorder {

    protected IAudioController mAudioController;
    private boolean mStarted;

    public EZAudioRecorder(IAudioController audioController) {
        mAudioController = audioController;
    }

    /**
     * A null configuration keeps the current one.
     */
    public void setAudioConfig(AudioConfiguration audioConfig) {
        if (audioConfig == null) {
            return;
        }
        mAudioController.setAudioConfiguration(audioConfig);
    }

    public void setOnCodecListener(OnAudioEncodeListener listener) {
        mAudioController.setAudioEncodeListener(listener);
    }

    /**
     * @return 0; failures of the controller are reported through EZMediaRecorder
     */
    public synchronized int start() {
        mAudioController.start();
        mStarted = true;
        return 0;
    }

    public synchronized void stop() {
        mAudioController.stop();
        mStarted = false;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public void mute(boolean mute) {
        mAudioController.mute(mute);
    }

    public int getSessionId() {
        return mAudioController.getSessionId();
    }

    public void setAudioBps(int audioBps) {
        mAudioController.setAudioBps(audioBps);
    }

    public synchronized void release() {
        mAudioController.release();
        mStarted = false;
    }
}
