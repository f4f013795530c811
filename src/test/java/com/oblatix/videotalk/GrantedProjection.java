package com.oblatix.videotalk;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

/**
 * The projection the system grants when the user agrees to its screen capture dialog; it allows
 * video and changes nothing. Robolectric has no such dialog, so the screen-share tests hand over
 * {@link #resultIntent()} as its result.
 */
public class GrantedProjection extends IMediaProjection.Stub {
    /** Whether the projection was stopped. */
    public volatile boolean stopped;

    /** The result Intent of a granted capture dialog: it carries a new projection token. */
    public static Intent resultIntent() {
        return new GrantedProjection().intent();
    }

    /** The result Intent of a granted capture dialog that carries this projection. */
    public Intent intent() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (IBinder) this);
    }

    @Override public void start(IMediaProjectionCallback callback) {}
    @Override public void stop() { stopped = true; }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) {}
    @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
    @Override public void setTaskId(int taskId) {}
    @Override public boolean isValid() { return true; }
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
