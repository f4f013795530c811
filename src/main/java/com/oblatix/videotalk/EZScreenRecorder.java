/*
 * Captures the device screen through MediaProjection into a VirtualDisplay, encodes it with
 * ScreenRecorder and hands encoded output to a MediaProcessor tied to a native talk handle. Calls
 * go in order: requestPermission, then createMediaProjection with the returned Intent, then start.
 * stop tears down the encoder, virtual display, projection and orientation receiver. Encoding size
 * follows the real screen size, scaled down to fit 1280x720 or 720x1280. A configuration-changed
 * broadcast swaps width and height and restarts the encoder.
 */
package com.oblatix.videotalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.EZMediaRecorder;
import com.oblatix.mediarecoder.screenrecoder.ScreenRecorder;
import com.oblatix.mediarecoder.utils.LogUtil;

public class EZScreenRecorder {

    private MediaProcessor mediaProcessor;

    private Context mContext;
    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    private ScreenRecorder mScreenRecorder;
    private VirtualDisplay virtualDisplay;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private VideoConfiguration mVideoConfiguration;


    private long nativeHandle;
    private WindowManager windowManager;
    private boolean mPortrait;
    private BroadcastReceiver mOrientationReceiver;

    public EZScreenRecorder(long nativeHandle, Handler handler) {
        mediaProcessor = new MediaProcessor(7, handler);
        mediaProcessor.setTalkHandle(nativeHandle);
        this.nativeHandle = nativeHandle;
    }

    /**
     * Bitrate, frame interval, mime and fps come from the argument, but width and height are kept
     * from the current configuration, so createMediaProjection must have set one first. VBR is
     * forced on and codecOnPreview off, and a running encoder gets the new configuration.
     */
    public VideoConfiguration setVideoConfiguration(VideoConfiguration videoConfiguration) {
        mVideoConfiguration = new VideoConfiguration.Builder()
                .setBps(videoConfiguration.bps, videoConfiguration.maxBps)
                .setIfi(videoConfiguration.ifi)
                .setSize(mVideoConfiguration.width, mVideoConfiguration.height)
                .setUseVBR(true)
                .setMime(videoConfiguration.mime)
                .setFps(videoConfiguration.fps)
                .setCodecOnPreview(false)
                .build();
        if (mScreenRecorder != null) {
            mScreenRecorder.setVideoConfiguration(mVideoConfiguration);
        }
        return mVideoConfiguration;
    }

    public boolean requestPermission(Activity activity, int requestCode) {
        //检查SDK版本号是否支持录屏，5.0以上才支持录屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // createMediaProjection reads this manager, so requestPermission must run before it.
            mMediaProjectionManager = (MediaProjectionManager) activity.getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            activity.startActivityForResult(captureIntent, requestCode);
            return true;
        } else {
            // Below API 21 no intent is started; the error code is reported and false returned.
            EZMediaRecorder.collectCaptureAndEncodeError(20303);
            return false;
        }
    }

    public void createMediaProjection(Intent data, Context context) {
        //只支持5.0以上的系统
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaProjection = mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data);
            // new Handler() binds to the calling thread's looper, so this must be called on a
            // thread that has one, such as the main thread.
            mMediaProjection.registerCallback(mCallback, new Handler());

            // mContext must be set before initRotationListener, which registers its receiver on
            // it. That listener also fills displayMetrics with the real screen size, which
            // createVirtualDisplay below relies on.
            mContext = context.getApplicationContext();
            initRotationListener(context);
            final String NAME_DISPLAY = "ScreenRecorder" + "-display" + 0;
            virtualDisplay = mMediaProjection.createVirtualDisplay(NAME_DISPLAY,
                    displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null /*Callbacks*/, null /*Handler*/);
            // The recorder gets the unscaled screen metrics, while its encoding size comes from
            // the scaled configuration set just after.
            mScreenRecorder = new ScreenRecorder(displayMetrics, virtualDisplay);
            createDefaultConfiguration(displayMetrics.widthPixels, displayMetrics.heightPixels);
            mScreenRecorder.setVideoConfiguration(mVideoConfiguration);
        }
    }

    /**
     * Scales only when both sides exceed the limit for the orientation, dividing by the larger
     * ratio so both sides fit. A 2400x1080 screen gives ratios 1.875 and 1.5, so rate 1.875 and
     * 1280x576; a portrait 1080x2400 gives 576x1280. A 1920x700 screen stays 1920x700 because its
     * height is under 720.
     */
    private void createDefaultConfiguration(int w, int h) {
        float rate = 1.0f;
        final int MAX_WIDTH = 1280;//限制编码分辨率上限
        final int MAX_HEIGHT = 720;
        if (w > h) {
            if (w > MAX_WIDTH && h > MAX_HEIGHT) {
                float rate_w = 1.0f * w / MAX_WIDTH;
                float rate_h = 1.0f * h / MAX_HEIGHT;
                rate = Math.max(rate_w, rate_h);
            }
        } else {
            if (w > MAX_HEIGHT && h > MAX_WIDTH) {
                float rate_w = 1.0f * w / MAX_HEIGHT;
                float rate_h = 1.0f * h / MAX_WIDTH;
                rate = Math.max(rate_w, rate_h);
            }
        }
        // The default configuration (10 fps, interval 4, bitrate 1 to 2 MiB) is built only when
        // none exists; otherwise only its size is overwritten.
        if (mVideoConfiguration == null) {
            mVideoConfiguration = new VideoConfiguration.Builder()
                    .setFps(10)
                    .setIfi(4)
                    .setBps(1024 * 1024, 2 * 1024 * 1024)
                    .build();
        }
        mVideoConfiguration.width = (int) (w / rate);
        mVideoConfiguration.height = (int) (h / rate);
    }

    /**
     * Returns 0 only when an encoder exists and has not started. The listener is set and
     * onStartBefore runs before the encoder starts, and onStartOver runs after.
     */
    public int start() {
        int result = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mScreenRecorder != null && !mScreenRecorder.isStarted()) {
                mScreenRecorder.setOnCodecListener(mediaProcessor);
                mediaProcessor.onStartBefore();
                mScreenRecorder.start();
                mediaProcessor.onStartOver();
                result = 0;
            }
        }
        return result;
    }


    public void stop() {
        stop(true);
    }

    /**
     * mScreenRecorder is nulled after stopping, so start needs a new one. restart passes false so
     * the projection and virtual display survive.
     */
    private void stop(boolean release) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mScreenRecorder != null && mScreenRecorder.isStarted()) {
                mScreenRecorder.stop();
                mediaProcessor.onStop();
                mScreenRecorder = null;
            }
        }
        if (release) {
            releaseResources();
        }
    }

    /**
     * Each resource is null-checked and nulled, so a second call does nothing. The callback is
     * unregistered before the projection is stopped, so this stop does not reach mCallback.
     */
    private void releaseResources() {
        if (mOrientationReceiver != null) {
            LogUtil.i("EZScreenRecorder", "unregisterReceiver 111");
            mContext.unregisterReceiver(mOrientationReceiver);
            mOrientationReceiver = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    public void setCanPushData(boolean canPush) {
        mediaProcessor.setCanPushData(canPush);
    }

    public void requestSyncFrame() {
        if (mScreenRecorder != null) {
            mScreenRecorder.requestSyncFrame();
        }
    }

    public boolean startLocalVideoRecord(String fileName) {
        return mediaProcessor.startLocalVideoRecord(mScreenRecorder, fileName);
    }

    public void stopLocalVideoRecord() {
        mediaProcessor.stopLocalVideoRecord();
    }

    /**
     * A projection stopped anywhere other than releaseResources ends here: everything is released
     * and error 20301 reported.
     */
    private MediaProjection.Callback mCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
            LogUtil.i("EZScreenRecorder", "ScreenRecorder onStop");
            stop();
            //上报
            EZMediaRecorder.collectCaptureAndEncodeError(20301);
        }
    };

    /**
     * 设置横竖屏
     *
     * @param isPortrait true 竖屏 false 横屏
     */
    private void setPortrait(boolean isPortrait) {
        // The encoding size and the display metrics swap width and height only when the
        // orientation flips, e.g. 1280x576 becomes 576x1280. restart runs on every call, even
        // without a flip.
        if (mVideoConfiguration == null) {
            return;
        }
        if (mPortrait != isPortrait) {
            int tmp = mVideoConfiguration.width;
            mVideoConfiguration.width = mVideoConfiguration.height;
            mVideoConfiguration.height = tmp;
            tmp = displayMetrics.widthPixels;
            displayMetrics.widthPixels = displayMetrics.heightPixels;
            displayMetrics.heightPixels = tmp;
        }
        mPortrait = isPortrait;
        restart();

    }

    /**
     * Needs both the encoder and the projection. It stops without releasing, resizes the kept
     * virtual display to the current metrics, and builds and starts a new encoder with the same
     * configuration.
     */
    public void restart() {
        if (mScreenRecorder == null || mMediaProjection == null) {
            return;
        }
        stop(false);
        virtualDisplay.setSurface(null);
        virtualDisplay.resize(displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.densityDpi);
        mScreenRecorder = new ScreenRecorder(displayMetrics, virtualDisplay);
        mScreenRecorder.setVideoConfiguration(mVideoConfiguration);
        start();
    }

    /**
     * Returns false when no encoder exists.
     */
    public boolean setScreenBps(int bps) {
        if (mScreenRecorder != null) {
            return mScreenRecorder.setVideoBps(bps);
        }
        return false;
    }


    private void initRotationListener(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics gives the full screen size. The starting orientation comes from the
        // current rotation, so setPortrait can tell a real flip.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        mPortrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        IntentFilter intentFilter = new IntentFilter();
        // Every configuration change triggers a rotation check, not only a rotation.
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        mOrientationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int rotation = getVideoRotation();
                setPortrait(rotation == 0 || rotation == 180);
            }
        };
        mContext.registerReceiver(mOrientationReceiver, intentFilter);
    }

    /**
     * Maps the display rotation constant to degrees; any other value counts as 0.
     */
    private int getVideoRotation() {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        LogUtil.i("EZScreenRecorder", "getVideoRotation = " + rotation);
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Releases resources when the object is collected. Because every field is null-checked, this
     * does nothing after stop.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseResources();
    }
}
