// Stand-in for the capture/encode library's gain-control parameters (com.oblatix.mediarecoder),
// which is not in the repository: a bean SoftAudioController copies into the audio engine.
package com.oblatix.mediarecoder.configuration;

public class AGCParam {
    public int agc_gain_level;
    public int agc_mode;
    public int agc_noise_level;
    public int agc_limit_flag;
    public int agc_max_gain;
    public int agc_begin_first_flag;
    public int agc_silence_level;
    public int agc_speed_level;
}
