/*
 * Base for a stream controller that runs native stream work on one dedicated HandlerThread and
 * watches the stream for stalls. Callers construct it, call init() to prepare parameters and a
 * token, then call start(). unInit() destroys the client and ends the thread. Native callbacks
 * pass data to the user data callback, reset the retry count and refresh a StreamMonitor. A
 * success message starts the monitor, and its timeout retries a preview or stops a playback.
 * Errors are mapped through ErrorLayer and passed to the message callback. retry() adjusts the
 * proxy and read-habit settings before restarting.
 */
package com.oblatix.sdk.streamctrl.impl;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.ez.stream.InitParam;
import com.oblatix.sdk.streamctrl.EscDataCallback;
import com.oblatix.sdk.streamctrl.EscMessageCallback;
import com.oblatix.sdk.streamctrl.StreamCallbackEx;
import com.oblatix.sdk.streamctrl.StreamCtrlNativeApi;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.errorlayer.ErrorLayer;
import com.videogo.exception.BaseException;
import com.videogo.stream.EZStreamParamHelp;
import com.videogo.stream.StreamTokenManager;
import com.videogo.util.LogUtil;

/**
 * 拉流控制基类，主要是实现监控视频流，超时时重试的功能
 */
public abstract class StreamControlImplAbstract {

    private static final String TAG = StreamControlImplAbstract.class.getSimpleName();

    /**
     * Started in the constructor and quit in unInit(). Once it is no longer alive, tasks given to
     * commitTaskWithCheckThreadStatus are dropped.
     */
    private HandlerThread mWorkThread;                  //线程类，所有stream相关操作都在该线程中进行
    protected Handler mWorkHandler;                     //线程消息处理hander
    /**
     * Zero means no client exists. It is set by createStreamClient and read by subclasses for
     * their native calls.
     */
    protected long mStreamClientHandle;                 //拉流控件的handle
    private EscDataCallback mDataCB;                    //视频数据回调
    private EscMessageCallback mMessageCB;               //异常回调
    protected EZStreamParamHelp mParamHelper;            //参数类
    /**
     * Every data callback clears it to 0 and retry() raises it. Error-driven retries happen only
     * while it is below 2.
     */
    private int mRetryCnt;                              //重试计数
    /**
     * Copied into each new InitParam by createStreamClient, so a value changed by retry() applies
     * on the next start().
     */
    private int mStreamInHabit;                         //读流习惯
    /**
     * Starts at 1. The first retry sets it to 0 when the native client type was 0.
     */
    private int mNeedProxy = 1;                          //是否走中心转发
    private BusinessTypeEnum mBusinessType;              //流类型
    protected StreamMonitor mStreamMonitor;             //流监控类

    public StreamControlImplAbstract(BusinessTypeEnum businessType, String deviceSerial, int cameraNo) {
        mBusinessType = businessType;
        mParamHelper = StreamParamHelperFactory.createBy(mBusinessType, deviceSerial, cameraNo);
        mWorkThread = new HandlerThread("handler thread for " + deviceSerial + "(" + cameraNo + ")");
        mWorkThread.start();
        // Posting to this Handler runs tasks one at a time, in posting order, on the worker
        // thread.
        mWorkHandler = new Handler(mWorkThread.getLooper());
        mStreamMonitor = new StreamMonitor();
    }

    /**
     * 开始拉流，根据实际业务逻辑去实现
     */
    public abstract void start();

    /**
     * 停止拉流，根据实际业务逻辑去实现
     */
    public abstract void stop();


    /**
     * 通用的初始化逻辑：
     * 1. 准备参数
     * 2. 准备token
     */
    public void init() {
        commitTaskWithCheckThreadStatus(new Runnable() {
            @Override
            public void run() {
                // Parameters are prepared first, and the token refresh is skipped when they fail.
                // Each failure reports the exception's error code.
                boolean paramReady = false;
                try {
                    mParamHelper.readyParamInfo();
                    mParamHelper.updateCameraInfoEx();
                    paramReady = true;
                } catch (BaseException e) {
                    e.printStackTrace();
                    reportMessage(e.getErrorCode());
                }
                if (!paramReady) {
                    LogUtil.e(TAG, "failed to prepare param!");
                    return;
                }

                boolean tokenReady = false;
                try {
                    StreamTokenManager.getInstance().refreshTokenInEZStreamClient();
                    tokenReady = true;
                } catch (BaseException e) {
                    e.printStackTrace();
                    reportMessage(e.getErrorCode());
                }
                if (!tokenReady) {
                    LogUtil.e(TAG, "failed to prepare token!");
                }
            }
        });
    }

    /**
     * 通用的反初始化逻辑，停止HandlerThread，删除创建的拉流控件
     */
    public void unInit() {
        commitTaskWithCheckThreadStatus(new Runnable() {
            @Override
            public void run() {
                // Queued behind any pending tasks, so earlier stop tasks run first. Skipped when
                // no client was ever created.
                if (mStreamClientHandle != 0)
                    StreamCtrlNativeApi.destroyClient(mStreamClientHandle);
            }
        });
        // quitSafely (API 18+) still runs tasks already queued, such as the destroy posted above;
        // quit drops pending tasks, so below 18 it is queued behind them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWorkThread.quitSafely();
        } else {
            commitTaskWithCheckThreadStatus(new Runnable() {
                @Override
                public void run() {
                    mWorkThread.quit();
                }
            });
        }
    }

    /**
     * 设置数据回调
     */
    public void setDataCallback(EscDataCallback callback) {
        mDataCB = callback;
    }

    /**
     * 设置异常回调
     */
    public void setMessageCallback(EscMessageCallback callback) {
        mMessageCB = callback;
    }

    /**
     * 内部通用的创建拉流控件逻辑
     */
    protected boolean createStreamClient(InitParam pInitParam) {
        // Null when a subclass failed to build its init parameters.
        if (pInitParam == null) {
            LogUtil.e(TAG, "failed to create init param!");
            return false;
        }
        pInitParam.iStreamInhibit = mStreamInHabit;
        LogUtil.i(TAG, "mStreamInHabit " + mStreamInHabit);
        pInitParam.iNeedProxy = mNeedProxy;
        LogUtil.i(TAG, "mNeedProxy " + mNeedProxy);
        // The handle is stored even when it is 0, which marks failure.
        mStreamClientHandle = StreamCtrlNativeApi.createClient(pInitParam);
        if (mStreamClientHandle == 0) {
            LogUtil.e(TAG, "failed to create stream client!");
            return false;
        }
        return true;
    }

    /**
     * Dropped silently when no message callback is set.
     */
    private void reportMessage(int errorCode) {
        if (mMessageCB != null) mMessageCB.onMessage(errorCode, null);
    }

    private void retry() {
        mRetryCnt++;
        LogUtil.i(TAG, "error occurred, retry " + mRetryCnt + "th");
        // Queried before stop() so that it reflects the client that just failed.
        int lastClientType = StreamCtrlNativeApi.getClientType(mStreamClientHandle);
        LogUtil.e(TAG, "error occurred, lastClientType " + lastClientType);

        // On the first retry, a client type of 0 turns the proxy off and any other value becomes
        // the read habit. The second retry forces the read habit to 7, and later retries keep the
        // settings. Example: type 3 on the first error sets mStreamInHabit to 3, and the next
        // error sets it to 7.
        switch (mRetryCnt) {
            case 1:
                if(lastClientType == 0){
                    mNeedProxy = 0;
                }else{
                    mStreamInHabit = lastClientType;
                }
                break;
            case 2:
                mStreamInHabit = 7;
                break;
            default:
                break;
        }

        // stop() and start() each post a task, so the stop task runs on the worker before the new
        // client is created.
        stop();
        start();
    }

    /**
     * stop拉流的线程会马上退出，因此在提交的任务时需要检查当前线程状态
     */
    protected void commitTaskWithCheckThreadStatus(Runnable task) {
        // Tasks submitted after the worker has quit are logged and dropped instead of posted.
        if (mWorkThread.isAlive()) {
            mWorkHandler.post(task);
        } else {
            LogUtil.i(TAG, "work thread exited, so reject the task");
        }
    }

    /**
     * 拉流回调类
     */
    protected StreamCallbackEx mStreamCallback = new StreamCallbackEx() {

        @Override
        public void onDataCallBack(int dataType, byte[] data, int size) {
            LogUtil.d(TAG, "onDataCallBack...");
            // Arriving data shows the stream is alive, so the retry count restarts and the stall
            // timer is pushed back.
            mRetryCnt = 0;
            mStreamMonitor.refresh();
            if (mDataCB != null) {
                mDataCB.onData(dataType, data, size);
            }
        }

        @Override
        public void onMessageCallBack(int msgType, int errorCode) {
            LogUtil.d(TAG, "onMessageCallBack..." + errorCode);
            // Only errorCode is examined; msgType is ignored.
            switch (errorCode) {
                case 0://成功播放视频
                    // Code 0 arms the stall monitor, which then calls mStreamTimeoutCallback once
                    // more than 5000 ms pass without data.
                    mStreamMonitor.setCallback(mStreamTimeoutCallback);
                    mStreamMonitor.start();
                    break;
                case 7://token校验失败
                case 8://token过期
                    try {
                        // Token errors refresh the token in place, without retrying. Nothing is
                        // reported unless the refresh itself throws.
                        StreamTokenManager.getInstance().refreshTokenInEZStreamClient();
                    } catch (BaseException e) {
                        e.printStackTrace();
                        reportMessage(e.getErrorCode());
                    }
                    break;
                default:
                    // Only preview retries, and only for codes other than 3 and those in the
                    // no-retry list. With mRetryCnt at 0 or 1 it retries and breaks before
                    // reporting. Example: a retryable code seen three times with no data in
                    // between causes two retries and is then reported.
                    if (mBusinessType == BusinessTypeEnum.PREVIEW) {
                        if (isNeedRetry(errorCode)) {
                            if (mRetryCnt < 2) {
                                retry();
                                break;
                            }
                        }
                    }
                    // The translated code is reported only when ErrorLayer has a mapping;
                    // otherwise the error goes unreported.
                    ErrorInfo errorInfo = ErrorLayer.getErrorLayer(31, errorCode);
                    if (errorInfo != null) {
                        reportMessage(errorInfo.errorCode);
                    }

                    break;
            }
        }

        /**
         * 是否需要重试
         */
        private boolean isNeedRetry(int errorCode) {
            if (errorCode == 3 || isNotNeedRetryErrorCode(errorCode)) {
                return false;
            }
            return true;
        }

        /**
         * 是否在设定的错误码列表中
         */
        private boolean isNotNeedRetryErrorCode(int errorCode) {
            for (int noRetryCode : mNotNeedRetryErrorCodeArrays) {
                if (errorCode == noRetryCode) {
                    return true;
                }
            }
            return false;
        }

        // Error codes that are never retried, scanned one by one by isNotNeedRetryErrorCode.
        int[] mNotNeedRetryErrorCodeArrays = {5400, 5402, 5404, 5407, 5409, 5415, 5451, 5452, 5454, 5500, 5503, 5544, 5545, 5546, 5600, 5601, 5602, 5530, 5701, 5416, 5411, 5504, 6520};
    };

    /**
     * 流监测超时回调
     */
    private StreamMonitor.TimeOutCallback mStreamTimeoutCallback = new StreamMonitor.TimeOutCallback() {
        @Override
        public void onTimeOut() {

            // Called on the monitor thread. The work is moved onto the worker thread, then posted
            // again from there so it runs behind tasks already queued.
            commitTaskWithCheckThreadStatus(new Runnable() {
                @Override
                public void run() {
                    commitTaskWithCheckThreadStatus(new Runnable() {
                        @Override
                        public void run() {
                            // Preview retries on a timeout without checking mRetryCnt. Playback
                            // stops and reports the ErrorLayer mapping of (2, 400906).
                            if (mBusinessType == BusinessTypeEnum.PREVIEW) {
                                LogUtil.i(TAG, "stream timeout, retry");
                                retry();
                            } else {
                                //回放直接就把播放停止掉
                                stop();
                                ErrorInfo errorInfo = ErrorLayer.getErrorLayer(2, 400906);
                                if (errorInfo != null) {
                                    reportMessage(errorInfo.errorCode);
                                }
                            }
                        }
                    });
                }
            });
        }
    };

}
