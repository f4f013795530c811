/*
 * Watchdog for stream data: a background thread checks once a second whether more than 5000 ms
 * have passed since the last refresh() and calls the timeout callback if so.
 */
package com.oblatix.sdk.streamctrl.impl;

import com.videogo.util.LogUtil;

/**
 * 流监控类，记录流数据的到达时间，流长时间无数据时触发超时回调
 */
public class StreamMonitor {

    private static final String TAG = StreamMonitor.class.getSimpleName();

    private Thread mThread;
    private volatile boolean isRun;
    private volatile long mLastStreamArriveTime;
    private TimeOutCallback mCallback;

    public void start() {
        // Refreshing first keeps the new thread from timing out on an old arrival time.
        refresh();
        isRun = true;
        startMonitor();
    }

    public void stop() {
        if (isRun) {
            isRun = false;
            mThread.interrupt();
        }
    }

    public void refresh() {
        mLastStreamArriveTime = System.currentTimeMillis();
    }

    public void setCallback(TimeOutCallback callback) {
        mCallback = callback;
    }

    private void startMonitor() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRun) {
                    long timeDiff = System.currentTimeMillis() - mLastStreamArriveTime;
                    // Fires on every one-second poll while the stream is stale. Data last seen
                    // 6000 ms ago triggers it, and it repeats until refresh() or stop(). With no
                    // callback set, the thread ends.
                    if (timeDiff > 5000) {
                        LogUtil.e(TAG, "timeDiff: " + timeDiff + "ms");
                        if (mCallback == null) {
                            return;
                        }
                        mCallback.onTimeOut();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mThread.start();
    }

    public interface TimeOutCallback {
        public void onTimeOut();
    }

}
