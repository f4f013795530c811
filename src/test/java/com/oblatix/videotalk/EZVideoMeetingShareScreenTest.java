package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.oblatix.videotalk.videomeeting.ConstVideoMeeting.StreamState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 10: screen share in a meeting. No system dialog grants a projection under Robolectric, so
 * the result Intent carries a projection token made here, as the system's would.
 */
@RunWith(RobolectricTestRunner.class)
public class EZVideoMeetingShareScreenTest {
    private final List<EZVideoMeetingMember> mMembers = new ArrayList<>();

    /** The projection the system grants; it allows video and changes nothing. */
    static class GrantedProjection extends IMediaProjection.Stub {
        @Override public void start(IMediaProjectionCallback callback) {}
        @Override public void stop() {}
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

    public static class ShareService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @After
    public void tearDown() {
        for (EZVideoMeetingMember member : mMembers) {
            member.meeting.stopShareScreen();
            member.meeting.release();
        }
    }

    @Test
    public void sharedScreenReachesTheOthersAndTheyCanForceItClosed() throws Exception {
        EZVideoMeetingMember a = new EZVideoMeetingMember(21), b = new EZVideoMeetingMember(22);
        mMembers.add(a);
        mMembers.add(b);
        a.enter(7401);
        b.enter(7401);
        a.await("join 22");
        b.await("join 21");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        a.meeting.initShareScreen("screen of 21", code -> a.record("shareresult " + code));
        a.meeting.requestShareScreenPermission(activity, 100);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertEquals(manager.createScreenCaptureIntent().getComponent(), request.intent.getComponent());
        Intent granted = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (IBinder) new GrantedProjection());
        a.meeting.onActivityResult(100, Activity.RESULT_OK, granted, Robolectric.setupService(ShareService.class));
        a.await("shareresult 1");
        b.await("share 21 1");

        DisplayMetrics screen = new DisplayMetrics();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(screen);
        b.meeting.setRemoteWindow(EZVideoMeetingMember.surface(), 21, StreamState.BAV_SUB_STREAM_SHARE_VEDIO);
        b.await("frame 21 " + screen.widthPixels + "x" + screen.heightPixels);

        b.meeting.forceCloseOtherScreenShare();
        a.await("forcestop");
        b.await("share 21 0");
    }
}
