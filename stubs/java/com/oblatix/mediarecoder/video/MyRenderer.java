// Stand-in for the capture/encode library's preview renderer (com.oblatix.mediarecoder), which is not
// in the repository. Nothing is drawn: it keeps the preview surface of each region and its
// settings, and for each camera frame calls the texture and frame listeners and reports the first
// frame of each region that has a surface.
package com.oblatix.mediarecoder.video;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.camera.CameraListener;
import com.oblatix.mediarecoder.camera.CameraPreviewListener;
import com.oblatix.mediarecoder.camera.CameraTextureListener;
import com.oblatix.mediarecoder.controller.EZVideoRecorder;
import com.oblatix.mediarecoder.entity.Watermark;
import com.oblatix.mediarecoder.video.effect.BeautyParams;
import com.oblatix.mediarecoder.video.effect.FilterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyRenderer {

    public interface LocalFirstFrameListener {
        void onLocalFirstFrameDisplayed(int width, int height, int regionId);
    }

    /** The texture the camera frames arrive in. */
    private static final int CAMERA_TEXTURE_ID = 1;

    private static MyRenderer sInstance;

    private final Map<Integer, Surface> mSurfaces = new HashMap<>();
    /** Regions whose first frame has been reported since their surface was set. */
    private final Set<Integer> mShownRegions = new HashSet<>();
    private int mSensorMode;
    private int mScaleType;
    private Watermark mWatermark;
    private BeautyParams mBeautyParams;
    private FilterType mFilterType;
    private float mFilterIntensity;
    private EZVideoRecorder mRecorder;
    private CameraPreviewListener mCameraPreviewListener;
    private CameraTextureListener mCameraTextureListener;
    private CameraListener mCameraOpenListener;
    private LocalFirstFrameListener mLocalFirstFrameListener;

    private MyRenderer() {
    }

    /**
     * Creates a renderer; it becomes the one destroy() releases.
     */
    public static synchronized MyRenderer create(Context context) {
        sInstance = new MyRenderer();
        return sInstance;
    }

    /**
     * Releases the renderer last created: its surfaces and listeners are dropped.
     */
    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.release();
            sInstance = null;
        }
    }

    private synchronized void release() {
        mSurfaces.clear();
        mShownRegions.clear();
        mCameraPreviewListener = null;
        mCameraTextureListener = null;
        mCameraOpenListener = null;
        mLocalFirstFrameListener = null;
        mRecorder = null;
    }

    /**
     * Sets the preview surface of a region; null removes it.
     */
    public synchronized void setPreviewSurface(Surface surface, int regionId, Activity activity) {
        mShownRegions.remove(regionId);
        if (surface == null) {
            mSurfaces.remove(regionId);
        } else {
            mSurfaces.put(regionId, surface);
        }
    }

    public synchronized Surface getLocalSurface(int regionId) {
        return mSurfaces.get(regionId);
    }

    /**
     * @return 0
     */
    public synchronized int setSensorMode(int sensorMode) {
        mSensorMode = sensorMode;
        return 0;
    }

    public synchronized void setScaleType(int scaleType) {
        mScaleType = scaleType;
    }

    public void switchCamera() {
        CameraHolder.instance().switchCamera();
    }

    /**
     * Every camera frame is drawn already; there is nothing more to draw.
     */
    public void forceDraw() {
    }

    public synchronized void setRecorder(EZVideoRecorder recorder) {
        mRecorder = recorder;
    }

    public synchronized void setWatermark(Watermark watermark) {
        mWatermark = watermark;
    }

    public synchronized void setBeautyParam(BeautyParams params) {
        mBeautyParams = params;
    }

    public synchronized void setFilter(FilterType type, float intensity) {
        mFilterType = type;
        mFilterIntensity = intensity;
    }

    public synchronized void setCameraPreviewListener(CameraPreviewListener listener) {
        mCameraPreviewListener = listener;
    }

    public synchronized void setCameraTextureCallback(CameraTextureListener listener) {
        mCameraTextureListener = listener;
    }

    public synchronized void setCameraOpenListener(CameraListener listener) {
        mCameraOpenListener = listener;
    }

    public synchronized void setLocalFirstFrameListener(LocalFirstFrameListener listener) {
        mLocalFirstFrameListener = listener;
    }

    /**
     * Called by the camera source once the camera is open.
     */
    public void onCameraOpened() {
        CameraListener listener;
        synchronized (this) {
            listener = mCameraOpenListener;
        }
        if (listener != null) {
            listener.onOpenSuccess();
        }
    }

    /**
     * Called by the camera source for each camera frame of width x height.
     */
    public void onCameraFrame(int width, int height) {
        CameraTextureListener textureListener;
        CameraPreviewListener previewListener;
        LocalFirstFrameListener firstFrameListener;
        List<Integer> newRegions = new ArrayList<>();
        synchronized (this) {
            textureListener = mCameraTextureListener;
            previewListener = mCameraPreviewListener;
            firstFrameListener = mLocalFirstFrameListener;
            for (Integer regionId : mSurfaces.keySet()) {
                if (mShownRegions.add(regionId)) {
                    newRegions.add(regionId);
                }
            }
        }
        if (textureListener != null) {
            textureListener.onPreviewTexture(CAMERA_TEXTURE_ID);
        }
        if (previewListener != null) {
            // A mid-gray NV21 picture of the preview size.
            byte[] nv21 = new byte[width * height * 3 / 2];
            Arrays.fill(nv21, (byte) 0x80);
            previewListener.onPreviewFrame(nv21);
        }
        if (firstFrameListener != null) {
            for (Integer regionId : newRegions) {
                firstFrameListener.onLocalFirstFrameDisplayed(width, height, regionId);
            }
        }
    }

    /**
     * Called by the camera source when the camera stops; the next frame of each region is a first
     * frame again.
     */
    public synchronized void onCameraClosed() {
        mShownRegions.clear();
    }
}
