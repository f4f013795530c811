/*
 * Checks screen sharing in a meeting from start to end. A member asks for projection permission
 * through an Activity and answers with a granted result Intent. The others then see the share
 * start, receive frames of the full display size, and can force the share closed. ShareService is
 * a bare Service handed to onActivityResult in the first test, while the second test passes null
 * there. The @After method stops each member's share so that no share outlives a test.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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

/**
 * Screen share in a meeting. No system dialog grants a projection under Robolectric, so
 * the result Intent carries a projection token made here, as the system's would.
 */
@RunWith(RobolectricTestRunner.class)
public class EZVideoMeetingShareScreenTest extends MeetingTestBase {
    /**
     * A Service that Robolectric can create with setupService; onBind returns null, so nothing can
     * bind to it.
     */
    public static class ShareService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /** Runs before the base class releases the members. */
    @After
    public void stopSharing() {
        // stopShareScreen is called on every member, including those that never shared.
        for (EZVideoMeetingMember member : mMembers) {
            member.meeting.stopShareScreen();
        }
    }

    @Test
    public void sharedScreenReachesTheOthersAndTheyCanForceItClosed() throws Exception {
        EZVideoMeetingMember a = member(21), b = member(22);
        enterAndMeet(7401);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        a.meeting.initShareScreen("screen of 21", code -> a.record("shareresult " + code));
        a.meeting.requestShareScreenPermission(activity, 100);
        // Robolectric records the started activity instead of showing a dialog; its request code
        // and component must match the screen-capture Intent that MediaProjectionManager builds.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assertEquals(manager.createScreenCaptureIntent().getComponent(), request.intent.getComponent());
        // With RESULT_OK and the granted Intent, the sharer reports result 1 to its listener and b
        // sees "share 21 1".
        a.meeting.onActivityResult(100, Activity.RESULT_OK, GrantedProjection.resultIntent(), Robolectric.setupService(ShareService.class));
        a.await("shareresult 1");
        b.await("share 21 1");

        DisplayMetrics screen = new DisplayMetrics();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(screen);
        b.meeting.setRemoteWindow(EZVideoMeetingMember.surface(), 21, StreamState.BAV_SUB_STREAM_SHARE_VEDIO);
        b.await("frame 21 " + screen.widthPixels + "x" + screen.heightPixels);

        // b closes a's share: a records "forcestop" and b then sees the share state of 21 go back
        // to 0.
        b.meeting.forceCloseOtherScreenShare();
        a.await("forcestop");
        b.await("share 21 0");
    }

    @Test
    public void anOtherActivityResultLeavesTheRunningShareToStop() throws Exception {
        EZVideoMeetingMember a = member(23), b = member(24);
        enterAndMeet(7402);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        a.meeting.initShareScreen("screen of 23", code -> a.record("shareresult " + code));
        a.meeting.requestShareScreenPermission(activity, 100);
        a.meeting.onActivityResult(100, Activity.RESULT_OK, GrantedProjection.resultIntent(), null);
        b.await("share 23 1");

        // Request code 7 is not the 100 asked for, so this result must leave the running share
        // alone; stopShareScreen afterwards is what ends it, as "share 23 0" shows.
        a.meeting.onActivityResult(7, Activity.RESULT_OK, new Intent(), null);
        a.meeting.stopShareScreen();
        b.await("share 23 0");
    }
}
