// Stand-in for the capture/encode library's camera video source (com.oblatix.mediarecoder), which is
// not in the repository. It opens the CameraHolder camera when its recorder starts and hands each
// camera frame to the renderer; the small stream shares the camera of the big one and opens none.
package com.oblatix.mediarecoder.controller.video;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.video.MyRenderer;

public class CameraVideoController {
    private final MyRenderer mRenderer;
    private final boolean mIsSmallStream;

    public CameraVideoController(MyRenderer renderer, boolean isSmallStream) {
        mRenderer = renderer;
        mIsSmallStream = isSmallStream;
    }

    public void start() {
        if (mIsSmallStream) {
            return;
        }
        CameraHolder.instance().open();
        if (mRenderer != null) {
            mRenderer.onCameraOpened();
        }
    }

    /**
     * Called by the recorder for each frame it encodes.
     */
    public void onFrame() {
        if (mIsSmallStream || mRenderer == null) {
            return;
        }
        CameraConfiguration configuration = CameraHolder.instance().getConfiguration();
        mRenderer.onCameraFrame(configuration.width, configuration.height);
    }

    public void stop() {
        if (!mIsSmallStream && mRenderer != null) {
            mRenderer.onCameraClosed();
        }
    }
}
