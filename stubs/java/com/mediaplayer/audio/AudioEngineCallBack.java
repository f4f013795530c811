// Stand-in for the native audio engine's callback types (com.mediaplayer.audio), which is not in the
// repository.
package com.mediaplayer.audio;

public interface AudioEngineCallBack {

    /** 录音数据，AudioEngine.setAudioCallBack 类型 2 */
    interface RecordDataCallBack extends AudioEngineCallBack {
        void onRecordDataCallBack(byte[] data, int len);
    }

    /** 原始采集数据，AudioEngine.setAudioCallBack 类型 3 */
    interface CaptureDataCallBack extends AudioEngineCallBack {
        void onCaptureDataCallBack(byte[] data, int len);
    }

    interface LogCallback {
        void onLog(String tag, String msg);
    }
}
