// Stand-in for the capture/encode library's beauty-filter parameters (com.oblatix.mediarecoder),
// which is not in the repository. MyRenderer keeps the one it is given; nothing of it is read.
package com.oblatix.mediarecoder.video.effect;

public class BeautyParams {
}
