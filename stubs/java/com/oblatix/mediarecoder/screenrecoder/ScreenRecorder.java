// Stand-in for the capture/encode library's screen recorder (com.oblatix.mediarecoder), which is not
// in the repository. The virtual display is not read: while started it hands its listener the
// bitstream EZVideoRecorder builds from the configuration, by default of the display's size.
package com.oblatix.mediarecoder.screenrecoder;

import android.hardware.display.VirtualDisplay;
import android.util.DisplayMetrics;

import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.controller.EZVideoRecorder;

public class ScreenRecorder extends EZVideoRecorder {

    public ScreenRecorder(DisplayMetrics displayMetrics, VirtualDisplay virtualDisplay) {
        super();
        setVideoConfiguration(new VideoConfiguration.Builder()
                .setSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .build());
    }
}
