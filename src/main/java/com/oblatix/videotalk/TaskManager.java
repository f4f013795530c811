/*
 * Starts one named worker thread when constructed and exposes its Looper so Handlers can post work
 * to it; quit asks that thread to stop.
 */
package com.oblatix.videotalk;

import android.os.Looper;

import com.oblatix.mediarecoder.utils.HandleSingleExecutorPool;

public class TaskManager {
    HandleSingleExecutorPool mHandlerThread =
            new HandleSingleExecutorPool("EZVideoTalkHandler");

    TaskManager() {
        mHandlerThread.start();
    }

    public Looper getLooper() {
        return mHandlerThread.getLooper();
    }

    public synchronized void quit() {
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
    }
}
