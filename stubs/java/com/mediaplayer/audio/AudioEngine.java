// Stand-in for the native full-duplex audio engine (com.mediaplayer.audio), which is not in the
// repository. There is no microphone or speaker here: it keeps the parameters and settings it is
// given; while recording, a thread hands the capture callback (kind 3) and then the record callback
// (kind 2) a buffer of silence every 20 ms, sized from the record AudioCodecParam; external PCM
// from inputRecordData goes the same way; PCM given to inputData while playing is counted.
package com.mediaplayer.audio;

import java.util.concurrent.atomic.AtomicInteger;

public class AudioEngine {
    private static final String TAG = "AudioEngine";
    private static final int DIR_RECORD = 1;
    private static final int DIR_PLAY = 2;
    private static final int FRAME_MS = 20;
    private static final AtomicInteger sNextSessionId = new AtomicInteger(1);
    private static volatile AudioEngineCallBack.LogCallback sLogCallback;

    private final int mMode;
    private boolean mOpened;
    private int mSessionId;
    private volatile AudioCodecParam mRecordParam;
    private AudioCodecParam mPlayParam;
    private volatile AudioEngineCallBack.RecordDataCallBack mRecordCallBack;
    private volatile AudioEngineCallBack.CaptureDataCallBack mCaptureCallBack;
    /** The running record thread; null while not recording. */
    private volatile Thread mRecordThread;
    private final Object mWaitLock = new Object();
    private boolean mPlaying;
    private long mPlayedBytes;

    private int mOutputBitrate;
    private boolean mWriteFile;
    private String mWriteFileDir;
    private boolean mSystemAGCEnable;
    private int mAGCMaxGain;
    private boolean mSystemANREnable;
    private int m3AEZAlgorithm;
    private String mEZ3AAlgorithmModel;
    private final AudioCodecParam.AnrParam[] mAnrParams = new AudioCodecParam.AnrParam[3];
    private final boolean[] mAnrOpen = new boolean[3];
    private int mAgcType;
    private boolean mAgcOpen;
    private int mAgcTargetLevel;
    private AudioCodecParam.AgcParam mAgcParam;
    private int mAecType;
    private AudioEngineParam mAecParam;
    private int[] mAecConfig;
    private int mRecordSource = -1;
    private int mPlayStreamType = -1;

    public AudioEngine(int mode) {
        mMode = mode;
    }

    public static void setLogCallback(AudioEngineCallBack.LogCallback callback) {
        sLogCallback = callback;
    }

    private static void log(String msg) {
        AudioEngineCallBack.LogCallback callback = sLogCallback;
        if (callback != null) {
            callback.onLog(TAG, msg);
        }
    }

    /**
     * @return 0
     */
    public synchronized int open() {
        if (!mOpened) {
            mOpened = true;
            mSessionId = sNextSessionId.getAndIncrement();
            log("open mode " + mMode + " session " + mSessionId);
        }
        return 0;
    }

    public synchronized void close() {
        stopRecord();
        stopPlay();
        mOpened = false;
        log("close");
    }

    /**
     * @param dir 1 record, 2 play
     * @return 0 (also for a null parameter: nothing to set), or -1 for another dir or a parameter
     *         without sample rate, bit width or channels
     */
    public synchronized int setAudioParam(AudioCodecParam param, int dir) {
        if (param == null) {
            return 0;
        }
        if (param.nSampleRate <= 0 || param.nBitWidth <= 0 || param.nChannel <= 0) {
            return -1;
        }
        if (dir == DIR_RECORD) {
            mRecordParam = param;
            mOutputBitrate = param.nBitRate;
        } else if (dir == DIR_PLAY) {
            mPlayParam = param;
        } else {
            return -1;
        }
        log("setAudioParam dir " + dir + " codec " + param.nCodecType + " rate " + param.nSampleRate);
        return 0;
    }

    /**
     * @param kind 2 for a RecordDataCallBack, 3 for a CaptureDataCallBack
     * @return 0, or -1 when the callback does not fit the kind
     */
    public synchronized int setAudioCallBack(AudioEngineCallBack callBack, int kind) {
        if (kind == 2 && callBack instanceof AudioEngineCallBack.RecordDataCallBack) {
            mRecordCallBack = (AudioEngineCallBack.RecordDataCallBack) callBack;
            return 0;
        }
        if (kind == 3 && callBack instanceof AudioEngineCallBack.CaptureDataCallBack) {
            mCaptureCallBack = (AudioEngineCallBack.CaptureDataCallBack) callBack;
            return 0;
        }
        return -1;
    }

    /**
     * @return 0, or -1 without record parameters
     * @throws IllegalStateException when the engine is not open
     */
    public synchronized int startRecord() {
        if (!mOpened) {
            throw new IllegalStateException("audio engine not open");
        }
        if (mRecordParam == null) {
            return -1;
        }
        if (mRecordThread == null) {
            mRecordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    record();
                }
            }, "AudioEngine-record");
            mRecordThread.start();
            log("startRecord");
        }
        return 0;
    }

    public synchronized void stopRecord() {
        Thread thread = mRecordThread;
        if (thread == null) {
            return;
        }
        mRecordThread = null;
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
        log("stopRecord");
    }

    private void record() {
        Thread self = Thread.currentThread();
        long next = System.nanoTime();
        while (mRecordThread == self) {
            AudioCodecParam param = mRecordParam;
            int length = param.nSampleRate * FRAME_MS / 1000 * param.nBitWidth * param.nChannel;
            deliver(new byte[length], length);
            next += FRAME_MS * 1_000_000L;
            synchronized (mWaitLock) {
                long wait;
                while (mRecordThread == self && (wait = next - System.nanoTime()) > 0) {
                    try {
                        mWaitLock.wait(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private void deliver(byte[] data, int len) {
        AudioEngineCallBack.CaptureDataCallBack captureCallBack = mCaptureCallBack;
        if (captureCallBack != null) {
            captureCallBack.onCaptureDataCallBack(data, len);
        }
        AudioEngineCallBack.RecordDataCallBack recordCallBack = mRecordCallBack;
        if (recordCallBack != null) {
            recordCallBack.onRecordDataCallBack(data, len);
        }
    }

    /**
     * External capture: the PCM goes to the callbacks as if recorded. Dropped without record
     * parameters.
     */
    public void inputRecordData(byte[] data, int len) {
        if (mRecordParam != null) {
            deliver(data, len);
        }
    }

    public synchronized int getAECSessionID() {
        return mSessionId;
    }

    /**
     * @return 0, or -1 when the engine is not open or has no play parameters
     */
    public synchronized int startPlay() {
        if (!mOpened || mPlayParam == null) {
            return -1;
        }
        mPlaying = true;
        log("startPlay rate " + mPlayParam.nSampleRate + " stream " + mPlayStreamType);
        return 0;
    }

    public synchronized void stopPlay() {
        if (mPlaying) {
            mPlaying = false;
            log("stopPlay played " + mPlayedBytes);
        }
    }

    /**
     * PCM to play; counted while playing, dropped otherwise.
     */
    public synchronized void inputData(byte[] data, int len) {
        if (mPlaying) {
            mPlayedBytes += len;
        }
    }

    /**
     * @return the PCM bytes played so far
     */
    public synchronized long getPlayedBytes() {
        return mPlayedBytes;
    }

    /**
     * Replaces the record parameters (codec, rate) while recording.
     */
    public synchronized void resetEncodeType(AudioCodecParam param) {
        if (setAudioParam(param, DIR_RECORD) == 0) {
            log("resetEncodeType codec " + param.nCodecType);
        }
    }

    public synchronized void changeOutputBitrate(int bps) {
        mOutputBitrate = bps;
    }

    public synchronized void setWriteFileEx(boolean enable, String dir) {
        mWriteFile = enable;
        mWriteFileDir = dir;
    }

    public synchronized void setSystemAGCEnable(boolean enable) {
        mSystemAGCEnable = enable;
    }

    public synchronized void setAGCMaxGain(int maxGain) {
        mAGCMaxGain = maxGain;
    }

    public synchronized void setSystemANREnable(boolean enable) {
        mSystemANREnable = enable;
    }

    public synchronized void enable3AEZAlgorithm(int mode) {
        m3AEZAlgorithm = mode;
    }

    public synchronized void setEZ3AAlgorithmModel(String assetName) {
        mEZ3AAlgorithmModel = assetName;
    }

    /**
     * @param dir 1 play, 2 capture
     */
    public synchronized void setAnrParam(int dir, AudioCodecParam.AnrParam param) {
        mAnrParams[dir] = param;
    }

    /**
     * @param dir 1 play, 2 capture
     */
    public synchronized void openANR(int dir, boolean open) {
        mAnrOpen[dir] = open;
    }

    public synchronized void openAGC(int type, boolean open, int targetLevel) {
        mAgcType = type;
        mAgcOpen = open;
        mAgcTargetLevel = targetLevel;
    }

    public synchronized void setAgcParam(int type, AudioCodecParam.AgcParam param) {
        mAgcType = type;
        mAgcParam = param;
    }

    public synchronized void setAECType(int type) {
        mAecType = type;
    }

    public synchronized void setAecParam(AudioEngineParam param) {
        mAecParam = param;
    }

    public synchronized void setAecConfig(int enable, int aecLevel, int anrEnable, int anrLevel, int refLen) {
        mAecConfig = new int[]{enable, aecLevel, anrEnable, anrLevel, refLen};
    }

    public synchronized void setRecordSource(int source) {
        mRecordSource = source;
    }

    public synchronized void setPlayStreamType(int streamType) {
        mPlayStreamType = streamType;
    }
}
