/*
 * Wraps one AudioEngine that records and encodes microphone audio and plays incoming audio.
 * Captured PCM and level data go out to an OnAudioEncodeListener. Setters only store values in
 * fields. The engine is opened lazily by start() or startPlay() through initAudioEngine, then
 * configured by initRecordParam or initPlayParam. When a checked engine call fails, the whole
 * engine is closed and nulled and an error code is reported to EZMediaRecorder, which ends
 * recording and playback together. An encode-type change asked for before start is kept in
 * targetResetType and applied at the end of start().
 */
package com.oblatix.videotalk.custom;

import android.content.Context;
import android.text.TextUtils;

import com.oblatix.mediarecoder.audio.OnAudioEncodeListener;
import com.oblatix.mediarecoder.configuration.AECParam;
import com.oblatix.mediarecoder.configuration.AGCParam;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.controller.EZMediaRecorder;
import com.oblatix.mediarecoder.controller.audio.IAudioController;
import com.oblatix.mediarecoder.utils.LogUtil;
import com.mediaplayer.audio.AudioCodecParam;
import com.mediaplayer.audio.AudioEngine;
import com.mediaplayer.audio.AudioEngineCallBack;
import com.mediaplayer.audio.AudioEngineParam;

import java.io.File;

public class SoftAudioController implements IAudioController {

    private AECParam mAECParam;
    private AGCParam mAGCParam;

    private AudioCodecParam mAudioCodecParamRecoder = null;
    private AudioCodecParam mAudioCodecParamPlayer = null;

    private AudioEngine mAudioEngine = null;
    /**
     * Tag sent with every PCM buffer. It is first taken from the configuration when the recorder
     * params are built, and resetEncodeType later updates it and compares against it to skip
     * changes to the same type.
     */
    private AudioConfiguration.EZAudioType currentCaptureAudioType = AudioConfiguration.EZAudioType.AUDIO_TYPE_AAC;
    /**
     * -1 means unset: the engine keeps its own stream type or record source unless a setter
     * supplies one.
     */
    private int audioPlayStreamType = -1;
    private int audioCaptureSource = -1;
    private boolean playANREnable = true;
    private boolean captureANREnable = true;

    private boolean mute = false;
    private String debugPath;
    private int agcType ;
    /**
     * inputAudioData drops incoming data while this is false; closeAudioEngine and stopPlay both
     * clear it.
     */
    private boolean mIsPlaying; //播放器播放时，此值为true。（录音时，该值仍旧为false）
    private OnAudioEncodeListener onAudioEncodeListener;
    private AudioConfiguration mAudioConfiguration = AudioConfiguration.createDefault();

    // 是否使用EZ自定义的人声增强算法
    private boolean mEnableEZ3AAlgorithm = false;
    // 用户设置的自定义EZ模型
    private String mModelForEZ3AAlgorithm = null;

    public SoftAudioController(Context context) {
        // Defaults to no debug dump and agcType 2, which initRecordParam maps to engine AGC type
        // 1.
        this(context, null, 2);
    }

    public SoftAudioController(Context context, String path, int agcType) {
        debugPath = path;
        this.agcType = agcType;
    }


    @Override
    public synchronized void start() {
        LogUtil.i("SoftAudioController", "start ");
        // initRecordParam opens the engine if needed and nulls mAudioEngine when any of its
        // checked calls fails, so the null check below catches both open and configure failures.
        initRecordParam();
        if (mAudioEngine == null) {
            return;
        }

        // Both callbacks are registered before recording starts, and a failure of either one
        // closes the engine. Capture data only feeds getAudioLevel, while record data goes to
        // sendAudioData, which honours mute.
        int ret = mAudioEngine.setAudioCallBack(new AudioEngineCallBack.CaptureDataCallBack() {
            @Override
            public void onCaptureDataCallBack(byte[] data, int len) {
                getAudioLevel(data, len);
            }
        }, 3);
        if (ret != 0) {
            closeAudioEngine();
            EZMediaRecorder.collectCaptureAndEncodeError(10151);
            return;
        }

        ret = mAudioEngine.setAudioCallBack(new AudioEngineCallBack.RecordDataCallBack() {
            @Override
            public void onRecordDataCallBack(byte[] data, int len) {
                sendAudioData(data, len);
            }
        }, 2);
        if (ret != 0) {
            closeAudioEngine();
            EZMediaRecorder.collectCaptureAndEncodeError(10151);
            return;
        }
        // These engine settings are written on every start, after the callbacks and before
        // startRecord.
        mAudioEngine.setSystemAGCEnable(false);
        mAudioEngine.setAGCMaxGain(6);

        mAudioEngine.setSystemANREnable(true);

        //使用EZ增强算法
        if(mEnableEZ3AAlgorithm && !TextUtils.isEmpty(mModelForEZ3AAlgorithm)){
            // The custom model is used only when it is enabled and has a non-empty asset name.
            // Otherwise the configured ANR parameters are applied, if any, so the two never
            // combine.
            mAudioEngine.enable3AEZAlgorithm(3);
            mAudioEngine.setEZ3AAlgorithmModel(mModelForEZ3AAlgorithm);
        }
        else if (mAudioConfiguration.anrParam != null) {
            // Copies the configuration's ANR input/output and level into the engine's own
            // parameter type.
            AudioCodecParam.AnrParam anrParam = new AudioCodecParam.AnrParam();
            anrParam.anr_inout = mAudioConfiguration.anrParam.inout;
            anrParam.anr_level = mAudioConfiguration.anrParam.level;

            mAudioEngine.setAnrParam(2, anrParam);
            LogUtil.i("SoftAudioController", "setAnrParam anr_inout " + anrParam.anr_inout);
            LogUtil.i("SoftAudioController", "setAnrParam anr_level " + anrParam.anr_level);
        }

        // Without captureInner, the engine is configured but recording is not started here; audio
        // can still reach it through inputCaptureData.
        if (mAudioConfiguration.captureInner) {
            try {
                // An IllegalStateException thrown here is handled the same way as a non-zero
                // return: the engine is closed and the error is reported.
                ret = mAudioEngine.startRecord();
            } catch (IllegalStateException e) {
                ret = -2147483632;
                closeAudioEngine();
                EZMediaRecorder.collectCaptureAndEncodeError(10150);
                return;
            }
            if (ret != 0) {
                closeAudioEngine();
                EZMediaRecorder.collectCaptureAndEncodeError(10150);
                return;
            }
        }
        // Applies a type requested before start. The field is never cleared, so every later start
        // reapplies it; that does nothing while currentCaptureAudioType already matches.
        if (targetResetType != null) {
            resetEncodeType(targetResetType);//can't reset encode type before start.
        }
    }


    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void mute(boolean mute) {
        // Only PCM delivery in sendAudioData is suppressed; level callbacks keep flowing.
        this.mute = mute;
    }

    @Override
    public int getSessionId() {
        return mAudioEngine == null ? -1 : mAudioEngine.getAECSessionID();
    }

    @Override
    public void setAudioConfiguration(AudioConfiguration audioConfiguration) {
        // Recorder codec params are built once, on the first start, so a new audioType given after
        // that does not change the codec; resetEncodeType does.
        mAudioConfiguration = audioConfiguration;
    }

    @Override
    public void setAudioEncodeListener(OnAudioEncodeListener listener) {
        this.onAudioEncodeListener = listener;
    }

    @Override
    public void setAudioBps(int audioBps) {
        // Ignored until the engine is open.
        if (mAudioEngine != null) {
            mAudioEngine.changeOutputBitrate(audioBps);
        }
    }

    @Override
    public void inputCaptureData(byte[] audioData, int audioData_len) {
        if (mAudioEngine != null) {
            mAudioEngine.inputRecordData(audioData, audioData_len);
        }
    }

    @Override
    public void setDebugPath(String path) {
        this.debugPath = path;
    }

    /**
     * Stored only; the AEC, AGC and source values are read by initRecordParam at the next start.
     */
    public void setAECParam(AECParam aecParam) {
        this.mAECParam = aecParam;
    }

    public void setAGCParam(AGCParam agcParam) {
        this.mAGCParam = agcParam;
    }

    public void setRecordSource(int recordSource) {
        audioCaptureSource = recordSource;
    }

    public void setPlayStreamType(int playStreamType) {
        audioPlayStreamType = playStreamType;
    }

    public void setPlayANREnable(boolean playANREnable) {
        this.playANREnable = playANREnable;
    }

    public void setCaptureANREnable(boolean captureANREnable) {
        this.captureANREnable = captureANREnable;
    }

    /**
     * Read at the next start; an empty or null asset name falls back to the configured ANR.
     */
    public void enableEZ3AAlgorithm(boolean enable, String assetName){
        mEnableEZ3AAlgorithm = enable;
        mModelForEZ3AAlgorithm = assetName;
    }


    /**
     * Stops both directions, closes and nulls the engine and clears mIsPlaying; it does nothing
     * when already closed. The codec param objects are kept, so a reopened engine reuses them.
     */
    private void closeAudioEngine() {
        if (mAudioEngine != null) {
            LogUtil.i("SoftAudioController", "closeAudioEngine");
            mAudioEngine.stopRecord();
            mAudioEngine.stopPlay();
            mAudioEngine.close();
            mAudioEngine = null;
            mIsPlaying = false;
        }
    }

    /**
     * True only when both captureInner and aec are set; in that case initRecordParam skips its own
     * AEC setup.
     */
    private boolean supportHardAEC() {
        boolean support = false;
        if (mAudioConfiguration.captureInner) {
            if (mAudioConfiguration.aec) {
                support = true;
            }
        }
        LogUtil.i("SoftAudioController", "supportHardAEC " + support);
        return support;
    }

    private void sendAudioData(byte[] data, int len) {
        if (mute) {
            return;
        }

        if (onAudioEncodeListener != null) {
            onAudioEncodeListener.onAudioPCM(data, len, currentCaptureAudioType);
        }
    }

    private void getAudioLevel(byte[] data, int len) {
        if (onAudioEncodeListener != null) {
            onAudioEncodeListener.onAudioLevel(data, len);
        }
    }


    private void initAudioEngine() {
        if (mAudioEngine != null) {
            return;
        }

        // A new engine is created only when none exists, so recording and playback share this
        // instance.
        mAudioEngine = new AudioEngine(3);
        LogUtil.i("SoftAudioController", "openAudioEngine");
        int ret = mAudioEngine.open();
        if (ret != 0) {
            closeAudioEngine();
            EZMediaRecorder.collectCaptureAndEncodeError(10151);
            return;
        }

        // With a debug path set, the engine writes its files into a new subdirectory named by the
        // current date and time; a trailing slash is appended.
        if (!TextUtils.isEmpty(debugPath)) {
            File path = new File(debugPath + "/AudioCapture/" + LogUtil.getCurrentDatetime());
            if (!path.exists()) {
                path.mkdirs();
            }
            mAudioEngine.setWriteFileEx(true, path.getPath() + "/");
        }


    }

    private void initRecordParam() {
        initAudioEngine();//初始化
        if (mAudioEngine == null) {
            return;
        }
        // Built once per controller. Opus gives codec 9 at 48000 Hz and 64000 bps; AAC and any
        // other type fall to 6 at 16000 Hz and 32000 bps. All use mono 2-byte samples at volume
        // 100.
        if (mAudioCodecParamRecoder == null) {
            mAudioCodecParamRecoder = new AudioCodecParam();
            switch (mAudioConfiguration.audioType) {
                case AUDIO_TYPE_OPUS:
                    mAudioCodecParamRecoder.nCodecType = 9;
                    mAudioCodecParamRecoder.nSampleRate = 48000;
                    mAudioCodecParamRecoder.nBitRate = 64000;
                    break;
                case AUDIO_TYPE_AAC:
                default:
                    mAudioCodecParamRecoder.nCodecType = 6;
                    mAudioCodecParamRecoder.nSampleRate = 16000;
                    mAudioCodecParamRecoder.nBitRate = 32000;
                    break;
            }
            mAudioCodecParamRecoder.nBitWidth = 2;
            mAudioCodecParamRecoder.nChannel = 1;
            mAudioCodecParamRecoder.nVolume = 100;

            currentCaptureAudioType = mAudioConfiguration.audioType;
        }
        // Reapplied on every start even when the params object is reused.
        int ret = mAudioEngine.setAudioParam(mAudioCodecParamRecoder, 1);
        if (ret != 0) {
            closeAudioEngine();
            EZMediaRecorder.collectCaptureAndEncodeError(10151);
            return;
        }

        // map the public AGC mode to the engine's AGC type
        int innerAGCType = 0;
        // Maps 1 to 2, 2 to 1 and 3 to 3; any other value stays 0, and AGC is then not opened.
        switch (agcType) {
            case 1:
                innerAGCType = 2;
                break;
            case 2:
                innerAGCType = 1;
                break;
            case 3:
                innerAGCType = 3;
                break;
            default:
                break;

        }
        mAudioEngine.openANR(1, playANREnable);
        mAudioEngine.openANR(2, captureANREnable);
        if (innerAGCType != 0) {
            // Custom AGC params are pushed only when AGC was opened and setAGCParam supplied
            // values.
            mAudioEngine.openAGC(innerAGCType, true, 23);
            if (mAGCParam != null) {
                LogUtil.i(this.getClass().getSimpleName(), "set agcParam ... ");
                AudioCodecParam.AgcParam agcParam = new AudioCodecParam.AgcParam();
                agcParam.agc_gain_level = mAGCParam.agc_gain_level;
                agcParam.agc_mode = mAGCParam.agc_mode;
                agcParam.agc_noise_level = mAGCParam.agc_noise_level;
                agcParam.agc_limit_flag = mAGCParam.agc_limit_flag;
                agcParam.agc_max_gain = mAGCParam.agc_max_gain;
                agcParam.agc_begin_first_flag = mAGCParam.agc_begin_first_flag;
                agcParam.agc_silence_level = mAGCParam.agc_silence_level;
                agcParam.agc_speed_level = mAGCParam.agc_speed_level;
                mAudioEngine.setAgcParam(innerAGCType, agcParam);
            }
        }

        // Software AEC and its optional frequency and level settings apply only when hardware AEC
        // is not selected.
        if (!supportHardAEC()) {
            LogUtil.i(this.getClass().getSimpleName(), "use AECTYPE_HIK");
            mAudioEngine.setAECType(2);
            if (mAECParam != null) {
                LogUtil.i(this.getClass().getSimpleName(), "set aecParam ... ");
                AudioEngineParam audioEngineParam = new AudioEngineParam();
                audioEngineParam.D_LFREQ = mAECParam.mDLFReq;
                audioEngineParam.D_HFREQ = mAECParam.mDHFReq;
                audioEngineParam.P_LFREQ = mAECParam.mPLFReq;
                audioEngineParam.P_HFREQ = mAECParam.mPHFReq;
                audioEngineParam.S_LFREQ = mAECParam.mSLFReq;
                audioEngineParam.S_HFREQ = mAECParam.mSHFReq;
                mAudioEngine.setAecParam(audioEngineParam);
                mAudioEngine.setAecConfig(1, mAECParam.mAECLevel, 1, mAECParam.mANRLevel, mAECParam.mRefLen);
            }
        }


        if (audioCaptureSource != -1) {
            mAudioEngine.setRecordSource(audioCaptureSource);
        }
    }

    private void initPlayParam(int sampleRate) {
        initAudioEngine();//初始化
        if (mAudioEngine == null) {
            return;
        }

        // The sample rate is used only when the player params are first built; later calls keep
        // the first rate.
        if (mAudioCodecParamPlayer == null) {
            mAudioCodecParamPlayer = new AudioCodecParam();
            mAudioCodecParamPlayer.nCodecType = 0;
            mAudioCodecParamPlayer.nSampleRate = sampleRate;
            mAudioCodecParamPlayer.nBitWidth = 2;
            mAudioCodecParamPlayer.nChannel = 1;
            mAudioCodecParamPlayer.nVolume = 100;

        }
        // Recorder params are set again before the player params, and either failure closes the
        // shared engine.
        int ret = mAudioEngine.setAudioParam(mAudioCodecParamRecoder, 1);
        if (ret != 0) {
            closeAudioEngine();
            EZMediaRecorder.collectCaptureAndEncodeError(10151);
            return;
        }
        ret = mAudioEngine.setAudioParam(mAudioCodecParamPlayer, 2);
        if (ret != 0) {
            closeAudioEngine();
            EZMediaRecorder.collectCaptureAndEncodeError(10152);
            return;
        }

        if (audioPlayStreamType != -1) {
            mAudioEngine.setPlayStreamType(audioPlayStreamType);
        }

    }

    @Override
    public synchronized void stop() {
        LogUtil.i(this.getClass().getSimpleName(), "mAudioEngine  stopRecord ");
        if (mAudioEngine != null) {
            mAudioEngine.stopRecord();
        }
    }

    @Override
    public void release() {
        LogUtil.i("SoftAudioController", "release ");
        closeAudioEngine();
    }

    @Override
    public void inputAudioData(byte[] audio_data, int nDataLen) {
        // Data is dropped unless startPlay has succeeded and stopPlay has not run since.
        if(!mIsPlaying) return;
        if (mAudioEngine != null) {
            mAudioEngine.inputData(audio_data, nDataLen);
        }
    }

    /**
     * Before the recorder params exist, or while no engine is open, the request is only remembered
     * in targetResetType and start() applies it. Asking for the current type does nothing. Volume,
     * bit width and channel carry over from the params set at start.
     */
    @Override
    public synchronized void resetEncodeType(AudioConfiguration.EZAudioType audioType) {
        if (mAudioCodecParamRecoder == null || mAudioEngine == null) {
            //not start yet
            targetResetType = audioType;
            return;
        }

        if (currentCaptureAudioType == audioType) {
            return;
        }

        // Volume, bit width and channel come from the current recorder params; codec, sample rate
        // and bit rate follow the same table as initRecordParam.
        AudioCodecParam audioCodecParam = new AudioCodecParam();
        audioCodecParam.nVolume = mAudioCodecParamRecoder.nVolume;
        audioCodecParam.nBitWidth = mAudioCodecParamRecoder.nBitWidth;
        audioCodecParam.nChannel = mAudioCodecParamRecoder.nChannel;

        switch (audioType) {
            case AUDIO_TYPE_AAC:
                audioCodecParam.nCodecType = 6;// AUDIO_CODE_AAC
                audioCodecParam.nSampleRate = 16000;
                audioCodecParam.nBitRate = 32000;
                break;
            case AUDIO_TYPE_OPUS:
                audioCodecParam.nCodecType = 9;  //  AUDIO_CODE_OPUS
                audioCodecParam.nSampleRate = 48000;
                audioCodecParam.nBitRate = 64000;
                break;
            default:
                break;
        }

        mAudioEngine.resetEncodeType(audioCodecParam);
        // Later PCM buffers are tagged with the new type.
        currentCaptureAudioType = audioType;
    }

    /**
     * Pending encode type, recorded by resetEncodeType when no engine or recorder params exist
     * yet.
     */
    private AudioConfiguration.EZAudioType targetResetType = null;

    /**
     * A second call while playing returns early. A startPlay failure closes the shared engine and
     * so stops recording as well.
     */
    public void startPlay(int audioSampleRate) {
        if (mIsPlaying) {
            return;//already playing
        }
        initPlayParam(audioSampleRate);                //初始化播放器参数
        if (mAudioEngine == null) {
            return;
        }
        //open play inner
        int ret = mAudioEngine.startPlay();
        if (ret != 0) {
            closeAudioEngine();
            EZMediaRecorder.collectCaptureAndEncodeError(10152);
            return;
        }
        mIsPlaying = true;
    }

    public void stopPlay() {
        if(mAudioEngine != null) {
            mAudioEngine.stopPlay();
        }
        // The flag is cleared even when no engine exists, so inputAudioData stops passing data
        // through.
        mIsPlaying = false;
    }
}
