// Stand-in for the capture/encode library's watermark bean (com.oblatix.mediarecoder), which is not
// in the repository. MyRenderer keeps the one it is given; nothing of it is read.
package com.oblatix.mediarecoder.entity;

public class Watermark {
}
