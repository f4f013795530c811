/*
 * A single-method listener that receives the native speed test result structure.
 */
package com.oblatix.videotalk;

import com.oblatix.videotalk.jna.BavClientSpeedTestResult;

/**
 * 测速结果回调，在 SDK 的消息线程上调用
 */
public interface EZSpeedTestCallBack {
    void onSpeedTestResult(BavClientSpeedTestResult result);
}
