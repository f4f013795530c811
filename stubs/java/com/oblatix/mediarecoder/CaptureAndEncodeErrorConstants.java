// Stand-in for the capture/encode library's error-code constants (com.oblatix.mediarecoder), which
// is not in the repository. The codes reported through EZMediaRecorder.collectCaptureAndEncodeError
// are written as numbers where they are reported, so it holds none; EZErrorCodeConstants implements it.
package com.oblatix.mediarecoder;

public interface CaptureAndEncodeErrorConstants {
}
