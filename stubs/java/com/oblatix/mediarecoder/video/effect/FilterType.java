// Stand-in for the capture/encode library's filter type (com.oblatix.mediarecoder), which is not in
// the repository. MyRenderer keeps the one it is given.
package com.oblatix.mediarecoder.video.effect;

public enum FilterType {
}
