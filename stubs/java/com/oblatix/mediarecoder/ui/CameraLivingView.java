// Stand-in for the capture/encode library's local preview view (com.oblatix.mediarecoder), which is
// not in the repository. A plain View: while the preview runs it draws a gray picture in place of
// the camera image, and capturePicture() returns what it draws.
package com.oblatix.mediarecoder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.video.MyRenderer;

public class CameraLivingView extends View {

    private MyRenderer mRenderer;
    private boolean mPreviewing;

    public CameraLivingView(Context context) {
        super(context);
    }

    public CameraLivingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void setRenderer(MyRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Starts the preview; its texture is available from now on.
     */
    public void startVideo() {
        synchronized (this) {
            mPreviewing = true;
            notifyAll();
        }
        postInvalidate();
    }

    /**
     * Waits at most timeoutMs for the preview texture.
     *
     * @return whether the texture is available
     */
    public synchronized boolean waitTextureAvailable(int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        long left;
        while (!mPreviewing && (left = deadline - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mPreviewing;
    }

    public void stop() {
        synchronized (this) {
            mPreviewing = false;
        }
        postInvalidate();
    }

    public void release() {
        stop();
        setRenderer(null);
    }

    /**
     * The camera itself is switched by the renderer; the view only redraws.
     */
    public void switchCamera() {
        postInvalidate();
    }

    /**
     * @return a picture of the view's size, or of the camera preview size while the view has not
     * been laid out
     */
    public Bitmap capturePicture() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            CameraConfiguration configuration = CameraHolder.instance().getConfiguration();
            width = configuration.width;
            height = configuration.height;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean previewing;
        synchronized (this) {
            previewing = mPreviewing;
        }
        if (previewing) {
            canvas.drawColor(Color.GRAY);
        }
    }
}
