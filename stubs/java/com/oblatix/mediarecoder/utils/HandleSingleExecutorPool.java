// Stand-in for the capture/encode library's single-thread executor (com.oblatix.mediarecoder),
// which is not in the repository: a named HandlerThread whose looper runs the posted tasks.
package com.oblatix.mediarecoder.utils;

import android.os.HandlerThread;

public class HandleSingleExecutorPool extends HandlerThread {

    public HandleSingleExecutorPool(String name) {
        super(name);
    }
}
