// Stand-in for the native audio engine's echo-cancellation parameters (com.mediaplayer.audio), which
// is not in the repository: a bean AudioEngine keeps.
package com.mediaplayer.audio;

public class AudioEngineParam {
    public int D_LFREQ;
    public int D_HFREQ;
    public int P_LFREQ;
    public int P_HFREQ;
    public int S_LFREQ;
    public int S_HFREQ;
}
