// Stand-in for the capture/encode library's echo-cancellation parameters
// (com.oblatix.mediarecoder), which is not in the repository: a bean SoftAudioController copies into
// the audio engine.
package com.oblatix.mediarecoder.configuration;

public class AECParam {
    /** 频段参数，原样写入 AudioEngineParam 的 D_/P_/S_ LFREQ、HFREQ */
    public int mDLFReq;
    public int mDHFReq;
    public int mPLFReq;
    public int mPHFReq;
    public int mSLFReq;
    public int mSHFReq;
    public int mAECLevel;
    public int mANRLevel;
    /** 参考信号长度 */
    public int mRefLen;
}
