// Stand-in for the capture/encode library's camera-texture listener (com.oblatix.mediarecoder),
// which is not in the repository. MyRenderer hands it each camera texture and draws the one it
// returns.
package com.oblatix.mediarecoder.camera;

public interface CameraTextureListener {
    int onPreviewTexture(int textureId);
}
