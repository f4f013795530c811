/*
 * Screen-sharing recorder. requestPermission records the display size and launches the system
 * capture dialog. createMediaProjection turns the granted result into a ScreenRecorder whose size
 * is scaled to fit 720x1280. start and stop then drive that recorder, while a MediaProcessor
 * tagged as share video receives its output. Each step requires Lollipop or later, and the calls
 * must come in this order because later steps read fields set by earlier ones.
 */
package com.oblatix.videotalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.EZMediaRecorder;
import com.oblatix.mediarecoder.screenrecoder.ScreenRecorder;

/**
 * 屏幕录制器
 */
public class EZScreenRecorder {

    /**
     * Filled by getRealMetrics in requestPermission and read in createMediaProjection to size the
     * capture.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private MediaProjectionManager mMediaProjectionManager;

    private MediaProcessor mediaProcessor;

    private ScreenRecorder mScreenRecorder;
    private VideoConfiguration mVideoConfiguration;

    private Context mContext;
    private String mShareScreenName;

    private long nativeHandle;

    /** The last value given to setCanPushData; setPortrait restores it. */
    private boolean mCanPushData;

    public  EZScreenRecorder(long nativeHandle,Handler handler){
        this.mediaProcessor = new MediaProcessor(EZStreamDataType.BAV_CLIENT_STREAM_SHARE_VIDEO,handler);
        this.mediaProcessor.setTalkHandle(nativeHandle);
        this.nativeHandle = nativeHandle;
    }

    /**
     * Bitrate, keyframe interval, mime and fps always come from the argument, but width and height
     * come from it only while no configuration exists yet. An existing recorder gets the new
     * configuration at once; otherwise createMediaProjection applies it.
     */
    public void setVideoConfiguration(VideoConfiguration videoConfiguration){
        // 已计算出屏幕分辨率时保留该分辨率
        VideoConfiguration sizeSource = mVideoConfiguration != null ? mVideoConfiguration : videoConfiguration;
        this.mVideoConfiguration = new VideoConfiguration.Builder()
                .setBps(videoConfiguration.bps,videoConfiguration.maxBps)
                .setIfi(videoConfiguration.ifi)
                .setSize(sizeSource.width,sizeSource.height)
                .setMime(videoConfiguration.mime)
                .setFps(videoConfiguration.fps)
                .build();
        if(mScreenRecorder != null){
            mScreenRecorder.setVideoConfiguration(mVideoConfiguration);
        }
    }

    /**
     * 请求用户给予权限
     * @return
     */
    public boolean requestPermission(Activity activity,int requestCode,String shareScreenName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mContext = activity.getApplicationContext();
            mShareScreenName = shareScreenName;
            // getRealMetrics gives the full physical display size, without subtracting system
            // decoration areas.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            mMediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            // The user's answer comes back through the Activity's onActivityResult under
            // requestCode, and the Intent it carries is what createMediaProjection expects.
            activity.startActivityForResult(captureIntent, requestCode);
            return true;
        }
        else{
            // 系统版本过低，不支持屏幕录制
            EZMediaRecorder.collectCaptureAndEncodeError(20303);
            return false;
        }
    }

    /**
     * 此方法必须当调用requestPermission中，才回调
     * @param data
     */
    public void createMediaProjection(Intent data){
        // Needs mMediaProjectionManager and displayMetrics from requestPermission. The projection
        // is requested with RESULT_OK whatever the dialog returned, so this should only be called
        // after a granted result.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjection mMediaProjection = mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data);
            mScreenRecorder = new ScreenRecorder(mMediaProjection,displayMetrics);
            createDefaultConfiguration(displayMetrics.widthPixels,displayMetrics.heightPixels);
            mScreenRecorder.setVideoConfiguration(mVideoConfiguration);
        }
    }

    // 计算分辨率
    private void createDefaultConfiguration(int w,int h){
        // Scales down by the larger of the two ratios, so both sides fit within 720x1280 and the
        // aspect ratio is kept. For example, 1080x2340 gives ratios 1.5 and 1.828125, so the scale
        // is 1.828125 and the size becomes 590x1280 (590.77 truncated). A screen already within
        // 720x1280 keeps scale 1 and its own size.
        float fScale = 1.0f;
        if(w > 720 || h > 1280){
            float scaleWidth = w*1.0f/720;
            float scaleHeight = h*1.0f/1280;
            fScale = Math.max(scaleWidth,scaleHeight);
        }
        // The defaults (10 fps, interval 4, bitrate 1024*1024 up to 1024*2048) apply only when
        // setVideoConfiguration was not called first; otherwise only the size of the existing
        // configuration is replaced.
        if(mVideoConfiguration == null) {
            mVideoConfiguration = new VideoConfiguration.Builder()
                    .setFps(10)
                    .setIfi(4)
                    .setBps(1024 * 1024, 1024 * 2048)
                    .build();
        }
        mVideoConfiguration.width = (int) (w / fScale);
        mVideoConfiguration.height = (int) (h / fScale);
    }

    /**
     * 请在申请权限成功后，调用此方法。
     * @see #requestPermission(Activity, int, String)
     */
    public int start(){
        // Returns 0 only when a recorder exists and was not already running. A second start, a
        // call before createMediaProjection, or an Android version below Lollipop each return -1
        // and change nothing.
        int ret = -1;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(mScreenRecorder != null && !mScreenRecorder.isStarted()){
                mScreenRecorder.setOnCodecListener(mediaProcessor);
                mediaProcessor.onStartBefore();
                mScreenRecorder.start();
                mediaProcessor.onStartOver();
                ret = 0;
            }
        }
        return ret;
    }

    public void stop() {
        // Does nothing unless the recorder is running, so onStop is sent at most once per
        // successful start.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(mScreenRecorder != null && mScreenRecorder.isStarted()){
                mScreenRecorder.stop();
                mediaProcessor.onStop();
            }
        }
    }

    public String getShareName(){
        return mShareScreenName;
    }

    /**
     * 是否喂送音视频数据到对讲器
     */
    public void setCanPushData(boolean ifPush){
        mCanPushData = ifPush;
        mediaProcessor.setCanPushData(ifPush);
    }

    public void requestSyncFrame(){
        if(mScreenRecorder != null){
            mScreenRecorder.requestSyncFrame();
        }
    }

    /**
     * 开启本地录像
     * @param fileName 文件路径及名称
     * @return true成功，false失败
     */
    public boolean startLocalVideoRecord(String fileName){
        // mScreenRecorder is null until createMediaProjection has run.
        return mediaProcessor.startLocalVideoRecord(mScreenRecorder,fileName);
    }

    /**
     * 结束本地录像
     */
    public void stopLocalVideoRecord(){
        mediaProcessor.stopLocalVideoRecord();
    }

    /**
     * 设置是否竖屏，切换期间暂停推送数据
     * @param isFullScreen 是否竖屏
     */
    public void setPortrait(boolean isFullScreen){
        // Does nothing before createMediaProjection. The value restored afterwards is
        // mCanPushData, which is false if setCanPushData was never called.
        if(mScreenRecorder != null){
            // Pushing is paused during the orientation switch, then set back to what the caller
            // last chose.
            mediaProcessor.setCanPushData(false);
            mScreenRecorder.setPortrait(isFullScreen);
            mediaProcessor.setCanPushData(mCanPushData);
        }
    }
}
