package com.oblatix.videotalk.jna;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/**
 * 房间音频 PCM 回调。以 "IMKH" 开头的 40 字节头在偏移 16 处携带采样率
 */
public interface PCMCallback extends Callback {
    void onAudioData(Pointer data, int len);
}
