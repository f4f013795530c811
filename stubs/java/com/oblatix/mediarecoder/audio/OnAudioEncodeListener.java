// Stand-in for the capture/encode library's audio encoder listener (com.oblatix.mediarecoder),
// which is not in the repository. Audio controllers hand it the captured audio.
package com.oblatix.mediarecoder.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.oblatix.mediarecoder.configuration.AudioConfiguration;

import java.nio.ByteBuffer;

public interface OnAudioEncodeListener {
    void onAudioEncode(ByteBuffer bb, MediaCodec.BufferInfo bi);

    void onAudioFormatChanged(MediaFormat format);

    void onAudioPCM(byte[] data, int len, AudioConfiguration.EZAudioType codecType);

    void onAudioLevel(byte[] data, int len);
}
