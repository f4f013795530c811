// Stand-in for the capture/encode library's camera-open listener (com.oblatix.mediarecoder), which
// is not in the repository. MyRenderer calls it when the camera has been opened for capture.
package com.oblatix.mediarecoder.camera;

public interface CameraListener {
    void onOpenSuccess();
}
