// Stand-in for the capture/encode library's error-code constants (com.oblatix.mediarecoder), which
// is not in the repository. Holds the codes the capture and encode stand-ins report through
// EZMediaRecorder.collectCaptureAndEncodeError.
package com.oblatix.mediarecoder;

public interface CaptureAndEncodeErrorConstants {
    /** 音频采集启动失败 */
    int AUDIO_CAPTURE_START_FAILED = 10150;
    /** 音频引擎初始化失败 */
    int AUDIO_ENGINE_INIT_FAILED = 10151;
    /** 录屏被系统停止 */
    int SCREEN_CAPTURE_STOPPED = 20301;
    /** 系统版本不支持录屏 */
    int SCREEN_CAPTURE_NOT_SUPPORTED = 20303;
    /** 视频编码器异常 */
    int VIDEO_ENCODER_ERROR = 30252;
}
