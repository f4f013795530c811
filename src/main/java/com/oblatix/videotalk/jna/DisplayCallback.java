/*
 * JNA callback interface that native code calls with a client id and display info.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Callback;

/**
 * 远端画面每帧显示的回调
 */
public interface DisplayCallback extends Callback {
    void onData(int uid, VideoTalkDisPlayInfo.ByReference info);
}
