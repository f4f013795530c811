// Stand-in for the capture/encode library's audio configuration (com.oblatix.mediarecoder), which
// is not in the repository: a bean with a builder and a copy constructor, read by
// SoftAudioController and the meeting code.
package com.oblatix.mediarecoder.configuration;

public class AudioConfiguration {

    /**
     * 音频编码类型，value 为下发给底层的编码 id（与 AudioCodecParam.nCodecType 一致）
     */
    public enum EZAudioType {
        AUDIO_TYPE_AAC(6), AUDIO_TYPE_OPUS(9);

        private final int value;

        EZAudioType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 降噪算法
     */
    public enum ANRAlgorithm {
        ANR_ALGORITHM_EZ, ANR_ALGORITHM_HIK
    }

    /**
     * 采集降噪参数
     */
    public static class ANRParam {
        public int inout;
        public int level;

        public ANRParam(int inout, int level) {
            this.inout = inout;
            this.level = level;
        }
    }

    /** 是否使用系统回声消除 */
    public boolean aec;
    /** 是否由 SDK 内部采集麦克风，false 时由外部送入采集数据 */
    public boolean captureInner;
    public EZAudioType audioType;
    /** 为 null 时使用引擎默认降噪参数 */
    public ANRParam anrParam;

    private AudioConfiguration(Builder builder) {
        aec = builder.aec;
        captureInner = builder.captureInner;
        audioType = builder.audioType;
        anrParam = builder.anrParam;
    }

    public AudioConfiguration(AudioConfiguration other) {
        aec = other.aec;
        captureInner = other.captureInner;
        audioType = other.audioType;
        anrParam = other.anrParam == null ? null : new ANRParam(other.anrParam.inout, other.anrParam.level);
    }

    public static AudioConfiguration createDefault() {
        return new Builder().build();
    }

    public static class Builder {
        private boolean aec = true;
        private boolean captureInner = true;
        private EZAudioType audioType = EZAudioType.AUDIO_TYPE_AAC;
        private ANRParam anrParam;

        public Builder setAec(boolean aec) {
            this.aec = aec;
            return this;
        }

        public Builder setCaptureInner(boolean captureInner) {
            this.captureInner = captureInner;
            return this;
        }

        public AudioConfiguration build() {
            return new AudioConfiguration(this);
        }
    }
}
