// Stand-in for the native audio engine's codec parameters (com.mediaplayer.audio), which is not in
// the repository: beans AudioEngine keeps.
package com.mediaplayer.audio;

public class AudioCodecParam {
    /** 编码类型：6 AAC，9 OPUS，0 PCM（播放） */
    public int nCodecType;
    public int nSampleRate;
    /** 每个采样的字节数 */
    public int nBitWidth;
    public int nChannel;
    public int nBitRate;
    public int nVolume;

    /** 降噪参数 */
    public static class AnrParam {
        public int anr_inout;
        public int anr_level;
    }

    /** 自动增益参数 */
    public static class AgcParam {
        public int agc_gain_level;
        public int agc_mode;
        public int agc_noise_level;
        public int agc_limit_flag;
        public int agc_max_gain;
        public int agc_begin_first_flag;
        public int agc_silence_level;
        public int agc_speed_level;
    }
}
