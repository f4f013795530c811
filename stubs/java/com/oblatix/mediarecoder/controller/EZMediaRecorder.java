// Stand-in for the capture/encode library's error hub (com.oblatix.mediarecoder), which is not in
// the repository: one process-wide listener receives every capture or encode error reported.
package com.oblatix.mediarecoder.controller;

import com.oblatix.mediarecoder.utils.LogUtil;

public class EZMediaRecorder {

    public interface OnCaptureAndEncodeErrorListener {
        void onError(int error);
    }

    private static volatile OnCaptureAndEncodeErrorListener sErrorListener;

    private EZMediaRecorder() {
    }

    /**
     * Replaces the listener; null removes it.
     */
    public static void setOnErrorListener(OnCaptureAndEncodeErrorListener listener) {
        sErrorListener = listener;
    }

    /**
     * Hands the error to the listener on the calling thread; dropped when no listener is set.
     */
    public static void collectCaptureAndEncodeError(int error) {
        LogUtil.e("EZMediaRecorder", "capture/encode error " + error);
        OnCaptureAndEncodeErrorListener listener = sErrorListener;
        if (listener != null) {
            listener.onError(error);
        }
    }
}
