// Stand-in for the capture/encode library's video recorder (com.oblatix.mediarecoder), which is not
// in the repository. There is no camera or hardware encoder here: while started, an encoder thread
// hands the listener a bitstream built from the configuration (see VideoMediaCodec): the format
// and the codec-config buffer first, then a key frame and delta frames at the configured fps, a
// key frame every ifi seconds or after requestSyncFrame(), each frame bps / 8 / fps bytes long.
package com.oblatix.mediarecoder.controller;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.video.CameraVideoController;
import com.oblatix.mediarecoder.mediacodec.VideoMediaCodec;
import com.oblatix.mediarecoder.utils.LogUtil;
import com.oblatix.mediarecoder.video.OnVideoEncodeListener;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class EZVideoRecorder {
    private static final String TAG = "EZVideoRecorder";

    private final CameraVideoController mVideoController;
    private VideoConfiguration mVideoConfiguration = VideoConfiguration.createDefault();
    private volatile OnVideoEncodeListener mListener;
    private volatile int mBps;
    private volatile boolean mSyncRequested;
    /** The running encoder thread; null while stopped. */
    private volatile Thread mEncoderThread;
    private final Object mWaitLock = new Object();

    public EZVideoRecorder(CameraVideoController videoController) {
        mVideoController = videoController;
    }

    /**
     * For recorders whose pictures come from no camera.
     */
    protected EZVideoRecorder() {
        this(null);
    }

    /**
     * Takes effect on the next start.
     */
    public synchronized void setVideoConfiguration(VideoConfiguration videoConfiguration) {
        mVideoConfiguration = videoConfiguration;
    }

    public void setOnCodecListener(OnVideoEncodeListener listener) {
        mListener = listener;
    }

    public synchronized void start() {
        if (mEncoderThread != null) {
            return;
        }
        final VideoConfiguration configuration = new VideoConfiguration(mVideoConfiguration);
        mBps = configuration.bps;
        if (mVideoController != null) {
            mVideoController.start();
        }
        mEncoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode(configuration);
            }
        }, "EZVideoRecorder-encoder");
        mEncoderThread.start();
        LogUtil.i(TAG, "start " + configuration.mime + " " + configuration.width + "x" + configuration.height
                + " fps " + configuration.fps + " bps " + configuration.bps + " ifi " + configuration.ifi);
    }

    public synchronized void stop() {
        Thread thread = mEncoderThread;
        if (thread == null) {
            return;
        }
        mEncoderThread = null;
        synchronized (mWaitLock) {
            mWaitLock.notifyAll();
        }
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (mVideoController != null) {
            mVideoController.stop();
        }
        LogUtil.i(TAG, "stop");
    }

    public boolean isStarted() {
        return mEncoderThread != null;
    }

    /**
     * The next frame is a key frame.
     */
    public void requestSyncFrame() {
        mSyncRequested = true;
    }

    /**
     * Changes the bitrate of the running encoder.
     *
     * @return false when the recorder is not started
     */
    public boolean setVideoBps(int bps) {
        if (!isStarted()) {
            return false;
        }
        mBps = bps;
        return true;
    }

    private void encode(VideoConfiguration configuration) {
        Thread self = Thread.currentThread();
        String mime = MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(configuration.mime)
                ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        int fps = Math.max(1, configuration.fps);
        byte[][] parameterSets = VideoMediaCodec.createParameterSets(mime, configuration.width, configuration.height);
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        for (byte[] set : parameterSets) {
            config.write(set, 0, set.length);
        }
        MediaFormat format = MediaFormat.createVideoFormat(mime, configuration.width, configuration.height);
        if (parameterSets.length == 2) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(parameterSets[0]));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(parameterSets[1]));
        } else {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config.toByteArray()));
        }
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);

        long period = 1_000_000_000L / fps;
        long next = System.nanoTime();
        int framesSinceKey = 0;
        OnVideoEncodeListener configured = null;
        while (mEncoderThread == self) {
            if (mVideoController != null) {
                mVideoController.onFrame();
            }
            OnVideoEncodeListener listener = mListener;
            // Each listener gets the format and the codec config before its first frame.
            boolean key = listener != configured || mSyncRequested
                    || (configuration.ifi == 0)
                    || (configuration.ifi > 0 && framesSinceKey >= fps * configuration.ifi);
            if (listener != null && listener != configured) {
                listener.onVideoFormatChanged(format);
                emit(listener, config.toByteArray(), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            configured = listener;
            if (key) {
                mSyncRequested = false;
                framesSinceKey = 0;
            }
            framesSinceKey++;
            if (listener != null) {
                int length = Math.max(1, mBps / 8 / fps);
                emit(listener, VideoMediaCodec.createFrame(mime, key, length), key ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0);
            }
            next += period;
            synchronized (mWaitLock) {
                long wait;
                while (mEncoderThread == self && (wait = next - System.nanoTime()) > 0) {
                    try {
                        mWaitLock.wait(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private static void emit(OnVideoEncodeListener listener, byte[] data, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, System.nanoTime() / 1000, flags);
        listener.onVideoEncode(ByteBuffer.wrap(data), info, 0);
    }
}
