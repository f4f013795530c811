// Stand-in for the capture/encode library's video encoder listener (com.oblatix.mediarecoder),
// which is not in the repository. The encoder stand-ins call it from their encoder thread.
package com.oblatix.mediarecoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface OnVideoEncodeListener {
    void onVideoEncode(ByteBuffer bb, MediaCodec.BufferInfo bi, int rotate);

    void onVideoFormatChanged(MediaFormat format);

    void onVideoYUV(byte[] yuv, int w, int h, int rotate, boolean flip);
}
