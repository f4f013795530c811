// Stand-in for the capture/encode library's camera owner (com.oblatix.mediarecoder), which is not in
// the repository. There is no device camera here: the singleton keeps the configuration, the
// facing in use and whether the camera is open, and the capture stand-ins read them.
package com.oblatix.mediarecoder.camera;

import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.utils.LogUtil;

public class CameraHolder {
    private static final String TAG = "CameraHolder";
    private static final CameraHolder sInstance = new CameraHolder();

    private CameraConfiguration mConfiguration = CameraConfiguration.createDefault();
    private CameraConfiguration.Facing mFacing = mConfiguration.facing;
    private int mCameraType;
    private boolean mOpened;

    private CameraHolder() {
    }

    public static CameraHolder instance() {
        return sInstance;
    }

    public synchronized void setCameraType(int cameraType) {
        mCameraType = cameraType;
    }

    /**
     * Takes effect on the next open; the facing becomes the configured one.
     */
    public synchronized void setConfiguration(CameraConfiguration configuration) {
        mConfiguration = configuration;
        mFacing = configuration.facing;
    }

    public synchronized CameraConfiguration getConfiguration() {
        return mConfiguration;
    }

    public synchronized CameraConfiguration.Facing getFacing() {
        return mFacing;
    }

    /**
     * Switches between the front and the back camera.
     *
     * @return true, the facing always changes
     */
    public synchronized boolean switchCamera() {
        mFacing = mFacing == CameraConfiguration.Facing.FRONT ? CameraConfiguration.Facing.BACK : CameraConfiguration.Facing.FRONT;
        LogUtil.i(TAG, "switchCamera to " + mFacing);
        return true;
    }

    public synchronized void open() {
        if (!mOpened) {
            mOpened = true;
            LogUtil.i(TAG, "open " + mFacing + " type " + mCameraType + " preview " + mConfiguration.width + "x" + mConfiguration.height);
        }
    }

    /**
     * Closes the camera; the configuration is kept for the next open.
     */
    public synchronized void reset() {
        mOpened = false;
        LogUtil.i(TAG, "reset");
    }
}
