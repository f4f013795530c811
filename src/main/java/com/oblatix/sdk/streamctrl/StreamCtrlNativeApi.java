package com.oblatix.sdk.streamctrl;

import com.ez.stream.InitParam;
import com.ez.stream.VideoStreamInfo;

import java.util.List;

/**
 * 拉流控件的接口类
 */
public class StreamCtrlNativeApi {

    /**
     * 加载需要的库
     */
    static {
        // Both libraries load in one try block, so if EZStreamController fails to load,
        // ezstreamclient is not attempted.
        try {
            System.loadLibrary("EZStreamController");
            System.loadLibrary("ezstreamclient");
        } catch (UnsatisfiedLinkError e) {
            // Load failures are only printed. The class still initializes, and later native calls
            // then throw UnsatisfiedLinkError.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * 测试方法
     */
    public static native void test();

    /**
     * 创建拉流控件
     *
     * @param pInitParam 初始化参数
     * @return 返回拉流控件的handle，0表示创建失败
     */
    public static native long createClient(InitParam pInitParam);

    /**
     * 销毁拉流控件
     *
     * @param pStreamClient 流控件的handle
     * @return 0表示成功，非0表示失败
     */
    public static native int destroyClient(long pStreamClient);

    /**
     * 设置回调函数
     *
     * @param pStreamClient 流控件的handle
     * @param pStreamCB     回调函数
     * @return 0表示成功，非0表示失败
     */
    public static native int setCallback(long pStreamClient, StreamCallbackEx pStreamCB);

    /**
     * 开始预览
     */
    public static native int startPreview(long pClient);

    /**
     * 停止预览
     */
    public static native int stopPreview(long pClient);

    /**
     * 开始回放
     */
    public static native void startPlayback(long pClient, List<VideoStreamInfo> videoStreamInfoList);

    /**
     * 停止回放
     */
    public static native int stopPlayback(long pClient);

    /**
     * 获取客户端类型
     *
     * @param handle 流控件的handle
     */
    public static native int getClientType(long handle);

    /**
     * SDK seek回放接口
     *
     * @param videoStreamInfoList seek的录像信息列表
     */
    public static native int seek(long handle, List<VideoStreamInfo> videoStreamInfoList);

    /**
     * SDK 设置视频回放的播放速度
     * 速度倍数，取值为EZPlaybackRate的int值
     */
    public static native int setPlaybackRate(long handle, int speedNum, String currentTime);
}
