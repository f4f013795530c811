/*
 * Takes encoded audio and video buffers from encoder callbacks, stamps each with a millisecond
 * time measured from the shared room-entry clock, and passes them to NativeAPI under the handle
 * given to setTalkHandle. While a local recording is active, the same samples are also written to
 * an MP4 file through MediaMuxer. mSendLock guards the canPushData switch against the send paths,
 * and mMuxerLock guards the muxer and its track indices against recording start and stop. The
 * format callbacks must run before startLocalVideoRecord, because tracks are added only from
 * formats already stored. Video frames reach the native side through the supplied Handler's
 * thread, while audio is sent on the calling thread.
 */
package com.oblatix.videotalk;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;

import com.oblatix.mediarecoder.audio.AudioEncoder;
import com.oblatix.mediarecoder.audio.OnAudioEncodeListener;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.controller.EZVideoRecorder;
import com.oblatix.mediarecoder.utils.LogUtil;
import com.oblatix.mediarecoder.video.OnVideoEncodeListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MediaProcessor implements OnVideoEncodeListener, OnAudioEncodeListener {
    private static final String TAG = "MediaProcessor";
    /**
     * Shared by every instance. It holds microseconds from System.nanoTime()/1000 after
     * onEnterRoom and 0 after onExitRoom. With 0, timestamps become the raw times divided by 1000.
     */
    private static volatile long mStartedTime;
    private final int mStreamVideoType;
    private final int mStreamAudioType;
    /**
     * Stays -1 until onAudioLevel computes a value, and is only refreshed while level calculation
     * is on. Each send passes the latest value.
     */
    private int mAudioLevel = -1;
    private boolean mNeedCalcAudioLevel = false;
    private long mNative = 0;
    private MediaMuxer mMuxer;
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private MediaFormat mVideoMediaFormat;
    private MediaFormat mAudioMediaFormat;
    /**
     * Set to 5 for an HEVC format and 4 otherwise by onVideoFormatChanged, then passed unchanged
     * with every video frame.
     */
    private int mVideoCodecType = 4;
    /**
     * Holds the latest codec-config buffer. processVideoFrame prepends it to key frames.
     */
    private byte[] mSPSPPS;

    private boolean canPushData;
    private ReentrantReadWriteLock mMuxerLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock mSendLock = new ReentrantReadWriteLock();
    private Handler mHandler;

    /**
     * Counts video bytes even while canPushData is false. onStop logs it in KiB.
     */
    private int iLen = 0;
    private long iAudioLen = 0;
    private long audioPackets = 0;
    private long mLastTime = 0;
    private long mFrameCount = 0;
    private long mMaxInterval = 0;
    private long mTotalInterval = 0;

    /**
     * Holds the previous non-config video timestamp, used to nudge a duplicate value by one.
     */
    private long lastPts;
    private EZVideoMeeting.AudioDataCallback mAudioDataCallback;

    private final boolean debugFrameTime = false;


    public static void onEnterRoom() {
        // Microseconds, to match MediaCodec presentationTimeUs; the send paths subtract this value
        // and then divide by 1000 to get ms.
        mStartedTime = System.nanoTime() / 1000;
    }

    public static void onExitRoom() {
        mStartedTime = 0;
    }

    public void setTalkHandle(long handle) {
        mNative = handle;
    }

    public void setCalcAudioLevel(boolean calc) {
        mNeedCalcAudioLevel = calc;
    }

    public void setCanPushData(boolean canPushData) {
        // The write lock waits for any send path still holding the read lock, so once this returns
        // no callback is mid-way with the old value.
        mSendLock.writeLock().lock();
        this.canPushData = canPushData;
        mSendLock.writeLock().unlock();
    }

    public MediaProcessor(int streamType, Handler handler) {
        this.mStreamVideoType = streamType;
        this.mStreamAudioType = 2;
        this.mHandler = handler;
    }

    public void onStartBefore() {

    }

    public void onStartOver() {

    }

    public void onStop() {
        // (n + 1023) >> 10 rounds up to KiB, e.g. 1025 bytes gives 2048 >> 10 = 2.
        LogUtil.i(TAG, "mStreamVideoType = " + mStreamVideoType + " iLen = " + ((iLen + 1023) >> 10));
        LogUtil.i(TAG, "mStreamAudioType = " + mStreamAudioType + " iAudioLen = " + ((iAudioLen + 1023) >> 10));
    }

    public boolean startLocalVideoRecord(EZVideoRecorder recorder, String videoName) {
        if (!recorder.isStarted()) {
            return false;
        }
        try {
            mMuxerLock.writeLock().lock();
            LogUtil.e(TAG, videoName);
            mMuxer = new MediaMuxer(videoName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The audio track is added only if its format has already arrived. Otherwise
            // mAudioTrack stays -1 and onAudioEncode writes no audio.
            if (mAudioMediaFormat != null) {
                mAudioTrack = this.mMuxer.addTrack(this.mAudioMediaFormat);
            }
            if (mVideoMediaFormat != null) {
                mVideoTrack = this.mMuxer.addTrack(this.mVideoMediaFormat);
            }
            // A video track is required. Without a stored video format the muxer is released and
            // no file is started.
            if (mVideoTrack == -1) {
                mMuxer.release();
                mMuxer = null;
                return false;
            }
            mMuxer.start();
            // Asks the encoder for a key frame so the file starts with a decodable frame soon
            // after start.
            recorder.requestSyncFrame();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mMuxerLock.writeLock().unlock();
        }
        return false;
    }

    public void stopLocalVideoRecord() {
        try {
            mMuxerLock.writeLock().lock();
            if (mMuxer != null) {
                try {
                    // MediaMuxer.stop can throw IllegalStateException; catching it here lets
                    // release still run.
                    this.mMuxer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                this.mMuxer.release();
                mMuxer = null;
            }
            // The write paths test these indices under the read lock, so resetting them keeps
            // callbacks from using the released muxer.
            mAudioTrack = -1;
            mVideoTrack = -1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mMuxerLock.writeLock().unlock();
        }
    }

    public void onAudioEncode(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        try {
            mSendLock.readLock().lock();
            // Adds 7 bytes for the ADTS header, which addADTStoPacket writes at the start; the
            // payload is copied in after it. For example, bi.size 200 gives a 207-byte packet.
            int outPacketSize = bi.size + 7;
            byte[] data = new byte[outPacketSize];
            // Position and limit restrict the read to the encoder's valid region.
            bb.position(bi.offset);
            bb.limit(bi.offset + bi.size);
            AudioEncoder.addADTStoPacket(data, outPacketSize);
            bb.get(data, 7, bi.size);
            // Codec-config buffers are never sent.
            if (canPushData && MediaCodec.BUFFER_FLAG_CODEC_CONFIG != bi.flags) {
                // Packets stamped before room entry are dropped. For example, (5,020,000 −
                // 5,000,000) µs / 1000 gives pts 20 ms.
                if (bi.presentationTimeUs > mStartedTime) {
                    long pts = bi.presentationTimeUs - mStartedTime;
                    pts /= 1000; // ms
                    EZVideoTalkLogReportManager instance = EZVideoTalkLogReportManager.getInstance();
                    if (instance != null) {
                        instance.endPublish(mStreamAudioType);
                    }
                    if (mNeedCalcAudioLevel) {
                        NativeAPI.inputAudioData(mNative, data, 0, data.length, mStreamAudioType, pts, mAudioLevel, 1);
                    } else {
                        NativeAPI.inputData(mNative, data, 0, data.length, mStreamAudioType, pts);
                    }
                }
            }
        } finally {
            mSendLock.readLock().unlock();
        }

        try {
            mMuxerLock.readLock().lock();
            // Audio is written only when both tracks exist.
            if (mVideoTrack != -1 && mAudioTrack != -1) {
                // The position is reset because bb.get above advanced it past the sample.
                bb.position(bi.offset);
                bb.limit(bi.offset + bi.size);
                this.mMuxer.writeSampleData(mAudioTrack, bb, bi);
            }
        } finally {
            mMuxerLock.readLock().unlock();
        }

    }

    public void onVideoEncode(ByteBuffer bb, MediaCodec.BufferInfo bi, int rotate) {
        try {
            mSendLock.readLock().lock();
            processVideoFrame(bb, bi, rotate);
        } finally {
            mSendLock.readLock().unlock();
        }

        try {
            mMuxerLock.readLock().lock();
            if (mVideoTrack != -1) {
                bb.position(bi.offset);
                bb.limit(bi.offset + bi.size);
                this.mMuxer.writeSampleData(mVideoTrack, bb, bi);
            }
        } finally {
            mMuxerLock.readLock().unlock();
        }
    }

    public void onAudioFormatChanged(MediaFormat format) {
        mAudioMediaFormat = format;
    }

    public void onVideoFormatChanged(MediaFormat format) {
        mVideoMediaFormat = format;
        String mime = mVideoMediaFormat.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
            mVideoCodecType = 5;
        } else {
            mVideoCodecType = 4;
        }
        LogUtil.i(TAG, "onVideoFormatChanged mime = " + mime + ",mCodecType = " + mVideoCodecType);
    }

    @Override
    public void onAudioPCM(byte[] data, int len, AudioConfiguration.EZAudioType codecType) {
        mSendLock.readLock().lock();
        if (canPushData) {
            EZVideoTalkLogReportManager instance = EZVideoTalkLogReportManager.getInstance();
            if (instance != null) {
                instance.endPublish(mStreamAudioType);
            }
            iAudioLen += len;
            audioPackets++;
            if (audioPackets % 50 == 0) {
                LogUtil.i(TAG, "send AudioFrame totalLen " + ((iAudioLen + 1023) >> 10));
            }

            // The timestamp comes from the clock at delivery, not from a buffer time.
            long pts = System.nanoTime() / 1000;
            pts -= mStartedTime;
            pts /= 1000; // ms
            if (mNeedCalcAudioLevel) {
                NativeAPI.inputAudioData(mNative, data, 0, len, mStreamAudioType, pts, mAudioLevel, codecType.getValue());
            } else {
                NativeAPI.inputData(mNative, data, 0, len, mStreamAudioType, pts);
            }
        }
        // The callback is read once into a local, so the null check and the call see the same
        // object. It receives its own copy of exactly len bytes.
        EZVideoMeeting.AudioDataCallback callback = mAudioDataCallback;
        if (callback != null) {
            byte[] pcmData = new byte[len];
            System.arraycopy(data, 0, pcmData, 0, len);
            callback.onSendAudioData(pcmData, len);
        }
        mSendLock.readLock().unlock();
    }

    @Override
    public void onAudioLevel(byte[] data, int len) {
        if (mNeedCalcAudioLevel) {
            // The result is cached so the next audio send carries it.
            mAudioLevel = NativeAPI.getAudioLevel(mNative, data, len);
        }
    }

    public void onVideoYUV(byte[] yuv, int w, int h, int rotate, boolean flip) {
        mSendLock.readLock().lock();

        LogUtil.i(TAG, "onVideoYUV w = " + w + ",h = " + h + ",rotate = " + rotate + ",filp = " + flip);

        if (canPushData) {
        }
        mSendLock.readLock().unlock();
    }

    private void processVideoFrame(ByteBuffer bb, MediaCodec.BufferInfo bi, int rotate) {
        int len = bi.size;
        if (len <= 0) return;
        byte[] nalu;
        long pts = 0;
        // A zero presentation time keeps pts 0; any other value becomes ms since room entry.
        if (bi.presentationTimeUs != 0) {
            pts = bi.presentationTimeUs;
            pts -= mStartedTime;
            pts /= 1000;
        }
        if (bi.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            // Truncating to ms can repeat a value. For example, 33.2 ms and 33.9 ms both give 33,
            // so the second becomes 34 and differs from the previous one.
            if (pts == lastPts) {
                LogUtil.i(TAG, "processVideoFrame pts = " + pts + " lastPts = " + lastPts);
                pts += 1;
            }
            lastPts = pts;
        }

        // The frame is copied into its own array because the send runs later on the Handler
        // thread.
        nalu = new byte[len];
        bb.position(bi.offset);
        bb.limit(bi.offset + bi.size);
        bb.get(nalu, 0, bi.size);
        final long finalPts = pts;
        if (bi.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            // The config buffer is stored only, not sent. It must arrive before a sync frame,
            // since that path reads mSPSPPS.
            mSPSPPS = nalu;
        } else if (bi.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
            // A flagged key frame is sent as SPS/PPS followed by the frame bytes.
            iLen += nalu.length + mSPSPPS.length;
            if (canPushData) {
                final byte[] data = new byte[nalu.length + mSPSPPS.length];
                System.arraycopy(mSPSPPS, 0, data, 0, mSPSPPS.length);
                System.arraycopy(nalu, 0, data, mSPSPPS.length, nalu.length);

                // The data and finalPts are captured final, so the posted task sends exactly this
                // frame.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i(TAG, "send I Frame videoType = " + mStreamVideoType + " len = " + data.length);

                        EZVideoTalkLogReportManager instance = EZVideoTalkLogReportManager.getInstance();
                        if (instance != null) {
                            instance.endPublish(mStreamVideoType);
                        }
                        NativeAPI.inputVideoData(mNative, data, 0, data.length, mStreamVideoType, finalPts, rotate, mVideoCodecType);
                    }
                });
            }
        } else {
            int parseStart = 0;
            int nalType = 0;
            // first NAL unit that is not SEI
            int headerPos = findNextNalPos(nalu, 0);
            if (headerPos >= 0) {
                // The low 5 bits are the H.264 NAL unit type; 5 is an IDR slice.
                nalType = nalu[headerPos + 4] & 0x1F;
                parseStart = headerPos;
            }

            // Bytes before headerPos are excluded from the count, and the config length is counted
            // only once it exists.
            iLen += nalu.length + (mSPSPPS == null ? 0 : mSPSPPS.length) - headerPos;

            if (canPushData) {
                // An IDR found in an unflagged buffer still gets SPS/PPS prepended. Bytes before
                // parseStart, such as a leading SEI, are dropped.
                if (nalType == 5 && mSPSPPS != null) {
                    final byte[] data = new byte[nalu.length + mSPSPPS.length - parseStart];
                    System.arraycopy(mSPSPPS, 0, data, 0, mSPSPPS.length);
                    System.arraycopy(nalu, parseStart, data, mSPSPPS.length, nalu.length - parseStart);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i(TAG, "send I Frame videoType = " + mStreamVideoType + " len = " + data.length);

                            EZVideoTalkLogReportManager instance = EZVideoTalkLogReportManager.getInstance();
                            if (instance != null) {
                                instance.endPublish(mStreamVideoType);
                            }
                            NativeAPI.inputVideoData(mNative, data, 0, data.length, mStreamVideoType, finalPts, rotate, mVideoCodecType);
                        }
                    });
                } else {
                    // All other frames are posted as copied, with nothing prepended.
                    mHandler.post(new Runnable() {
                        final byte[] data = nalu;

                        @Override
                        public void run() {
                            NativeAPI.inputVideoData(mNative, data, 0, data.length, mStreamVideoType, finalPts, rotate, mVideoCodecType);
                        }
                    });
                }
            }
        }
    }

    /**
     * Scans from pos for the four-byte start code 00 00 00 01 and returns the index of the first
     * one whose NAL type is not 6 (SEI), or -1 if none is found. Three-byte start codes are not
     * matched.
     */
    private int findNextNalPos(byte[] buf, int pos) {
        int end = buf.length;
        for (int i = pos; i < end - 3; ++i) {
            if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 0 && buf[i + 3] == 1) {
                int nalType = buf[i + 4] & 0x1F;
                if (nalType != 6) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The callback gets a copy of each PCM block passed to onAudioPCM, whether or not sending is
     * enabled.
     */
    public void setAudioDataCallback(EZVideoMeeting.AudioDataCallback callback) {
        mAudioDataCallback = callback;
    }
}
