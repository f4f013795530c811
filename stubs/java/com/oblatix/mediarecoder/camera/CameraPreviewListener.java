// Stand-in for the capture/encode library's camera-frame listener (com.oblatix.mediarecoder), which
// is not in the repository. MyRenderer hands it each camera frame (NV21, preview size).
package com.oblatix.mediarecoder.camera;

import android.graphics.Rect;

public interface CameraPreviewListener {
    /**
     * @return the region of interest of the frame, or null
     */
    Rect onPreviewFrame(byte[] data);
}
