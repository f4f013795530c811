/*
 * Plays back recorded video for one camera over a time range. setPlaybackParam stores a single
 * begin/end entry. start() posts the creation of a native client and starts playback with that
 * list. seek() swaps in a new begin time while keeping the end time, and stop() halts the stall
 * monitor and native playback on the worker thread.
 */
package com.oblatix.sdk.streamctrl.impl;

import com.ez.stream.InitParam;
import com.ez.stream.VideoStreamInfo;
import com.oblatix.sdk.streamctrl.StreamCtrlNativeApi;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 回放拉流类
 */
public class StreamControlImplForPlayback extends StreamControlImplAbstract {
    private static final String TAG = StreamControlImplAbstract.class.getSimpleName();

    /**
     * Holds one entry after setPlaybackParam or seek, and is passed to native start and seek.
     */
    private List<VideoStreamInfo> mVideoList = new ArrayList<>();

    public StreamControlImplForPlayback(String deviceSerial, int cameraNo) {
        super(BusinessTypeEnum.PLAYBACK, deviceSerial, cameraNo);

        LogUtil.i(TAG, "StreamControlImplForPreview");
    }

    @Override
    public void start() {
        startPlayback();
    }

    @Override
    public void stop() {
        stopPlayback();
    }

    /**
     * 设置流回放的开始和结束时间
     */
    public void setPlaybackParam(Calendar begin, Calendar end) {
        VideoStreamInfo videoStreamInfo = new VideoStreamInfo();
        videoStreamInfo.beginTime = PlayUtil.changeCalendarToOblatixTime(begin);
        videoStreamInfo.endTime = PlayUtil.changeCalendarToOblatixTime(end);
        mVideoList.clear();
        mVideoList.add(videoStreamInfo);
    }

    public void seek(Calendar seekTime) {
        VideoStreamInfo videoStreamInfo = new VideoStreamInfo();
        videoStreamInfo.beginTime = PlayUtil.changeCalendarToOblatixTime(seekTime);
        // setPlaybackParam must run first, because get throws IndexOutOfBoundsException on an
        // empty list. Runs on the caller's thread with the current handle.
        VideoStreamInfo lastVideoStreamInfo = mVideoList.get(mVideoList.size() - 1);
        videoStreamInfo.endTime = lastVideoStreamInfo.endTime;
        mVideoList.clear();
        mVideoList.add(videoStreamInfo);
        StreamCtrlNativeApi.seek(mStreamClientHandle, mVideoList);
    }

    public void setPlaybackRate(EZConstants.EZPlaybackRate rate, String currentTime){
        // Forwards the enum's int value and passes currentTime through unchanged.
        StreamCtrlNativeApi.setPlaybackRate(mStreamClientHandle, rate.value,
                currentTime);
    }

    /**
     * 开始回放
     */
    public void startPlayback() {
        commitTaskWithCheckThreadStatus(new Runnable() {
            @Override
            public void run() {
                InitParam initParam = null;
                try {
                    // On failure initParam stays null, createStreamClient returns false, and
                    // playback does not start, with nothing reported.
                    initParam = ((StreamParamHelperForPlayback) mParamHelper).createInitParam();
                } catch (BaseException e) {
                    e.printStackTrace();
                }
                if (!createStreamClient(initParam)) {
                    return;
                }
                StreamCtrlNativeApi.startPlayback(mStreamClientHandle, mVideoList);
                StreamCtrlNativeApi.setCallback(mStreamClientHandle, mStreamCallback);
            }
        });
    }

    /**
     * 停止回放
     */
    public void stopPlayback() {
        commitTaskWithCheckThreadStatus(new Runnable() {
            @Override
            public void run() {
                // Clearing the callback first makes a monitor check that overlaps this stop exit
                // its loop instead of firing a timeout.
                mStreamMonitor.setCallback(null);
                mStreamMonitor.stop();
                // The handle is not reset here; the next start() overwrites it with a new client.
                if (mStreamClientHandle > 0) {
                    StreamCtrlNativeApi.stopPlayback(mStreamClientHandle);
                }
            }
        });
    }
}
