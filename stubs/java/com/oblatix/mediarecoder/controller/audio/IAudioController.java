// Stand-in for the capture/encode library's audio-source interface (com.oblatix.mediarecoder),
// which is not in the repository. EZAudioRecorder drives its audio through one of these.
package com.oblatix.mediarecoder.controller.audio;

import com.oblatix.mediarecoder.audio.OnAudioEncodeListener;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;

public interface IAudioController {
    void start();

    void stop();

    void pause();

    void resume();

    void mute(boolean mute);

    int getSessionId();

    void setAudioConfiguration(AudioConfiguration audioConfiguration);

    void setAudioEncodeListener(OnAudioEncodeListener listener);

    void setAudioBps(int audioBps);

    /** 外部采集的 PCM */
    void inputCaptureData(byte[] data, int len);

    void setDebugPath(String path);

    void release();

    /** 待播放的 PCM */
    void inputAudioData(byte[] data, int len);

    void resetEncodeType(AudioConfiguration.EZAudioType audioType);
}
