/*
 * Checks screen sharing within a two-way talk. The sharer starts sharing through an Activity
 * request and a granted result, and the viewer gets frames of the screen size. A screen record is
 * written while sharing, and stopping the share returns the sharer to camera frames. Two more
 * tests check that the GrantedProjection is stopped by stopShareScreen after an unrelated activity
 * result, and by the talk's stop(). The share helper connects the parties and waits for share
 * frames before returning the projection.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.oblatix.mediarecoder.configuration.VideoConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Screen sharing in a two-way talk. */
@RunWith(RobolectricTestRunner.class)
public class EZVideoTalkShareScreenTest extends TalkTestBase {
    /**
     * Request code for the share permission; REQUEST + 1 stands for a result of some other
     * request.
     */
    private static final int REQUEST = 7;

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void theScreenIsSharedRecordedAndStopped() throws Exception {
        TalkParty sharer = party().withLogs();
        TalkParty viewer = party();
        connect(sharer, viewer);
        viewer.talk.setDisplay(TalkParty.surface());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The share configuration is set before the share starts, so the capture begins at 10 fps.
        sharer.talk.setScreenRecordConfiguration(new VideoConfiguration.Builder().setFps(10).build());
        sharer.talk.startShareScreen(activity, REQUEST, "screen");
        // Robolectric records the permission request instead of showing a dialog; its code must be
        // REQUEST so the result below matches it.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(REQUEST, request.requestCode);
        sharer.talk.onActivityResult(REQUEST, Activity.RESULT_OK, GrantedProjection.resultIntent());

        sharer.await("result 0,17");
        viewer.await("firstFrame 320x470"); // the shared screen, of Robolectric's screen size
        sharer.awaitMoreSent("sendShareVideoFrames", 3);

        File record = new File(mTmp.getRoot(), "screen/record.mp4");
        sharer.talk.startScreenRecord(record.getPath());
        sharer.awaitMoreSent("sendShareVideoFrames", 3);
        sharer.talk.stopScreenRecord();
        // The record opens with the start code 0 0 0 1, the first bytes of the shared video
        // frames.
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(Files.readAllBytes(record.toPath()), 4));

        sharer.talk.stopShareScreen();
        // the engine is told that sharing is off (0), not "on" (1) again
        sharer.awaitEngineLog("ez_talk_shareScreen screen type 0");
        // camera frames go out through the same handler after the screen frames queued before
        sharer.awaitMoreSent("sendBigVideoFrames", 3);
        // After the stop, camera frames rise by 5 while the share count stays equal, so no more
        // screen frames are going out.
        long sent = sharer.sent("sendShareVideoFrames");
        sharer.awaitMoreSent("sendBigVideoFrames", 5);
        assertEquals(sent, sharer.sent("sendShareVideoFrames"));
    }

    @Test
    public void aResultForAnotherRequestLeavesTheShareToBeStopped() throws Exception {
        TalkParty sharer = party();
        GrantedProjection projection = share(sharer, party());
        // A result for another request code with null data must neither stop nor replace the
        // running share; stopShareScreen afterwards still stops the projection.
        sharer.talk.onActivityResult(REQUEST + 1, Activity.RESULT_OK, null);
        sharer.talk.stopShareScreen();
        assertTrue(projection.stopped);
    }

    @Test
    public void stopEndsTheShare() throws Exception {
        TalkParty sharer = party();
        GrantedProjection projection = share(sharer, party());
        // The talk's stop() alone must also stop the projection.
        sharer.talk.stop();
        assertTrue(projection.stopped);
    }

    /** Connects the two and has the sharer share its screen until its first frames are sent. */
    private GrantedProjection share(TalkParty sharer, TalkParty viewer) throws Exception {
        connect(sharer, viewer);
        GrantedProjection projection = new GrantedProjection();
        sharer.talk.startShareScreen(Robolectric.buildActivity(Activity.class).setup().get(), REQUEST, "screen");
        // The result carries this projection's own Intent, so its stopped flag shows when the talk
        // stops that projection.
        sharer.talk.onActivityResult(REQUEST, Activity.RESULT_OK, projection.intent());
        sharer.awaitMoreSent("sendShareVideoFrames", 3);
        return projection;
    }
}
