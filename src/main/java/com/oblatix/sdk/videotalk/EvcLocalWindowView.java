/*
 * Camera preview view that EZBaseCall builds its talk engine on and shows or hides as video starts
 * and stops.
 */
package com.oblatix.sdk.videotalk;

import android.content.Context;
import android.util.AttributeSet;

import com.oblatix.mediarecoder.ui.CameraLivingView;

/**
 * 本地摄像头预览窗口
 */
public class EvcLocalWindowView extends CameraLivingView {

    public EvcLocalWindowView(Context context) {
        super(context);
    }

    public EvcLocalWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
