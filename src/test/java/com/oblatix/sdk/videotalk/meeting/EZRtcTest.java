/*
 * Exercises EZRtc and EZRtcImpl against the platform server. Each user gets an Events callback
 * that turns every EZRtcCallback event into a string in a blocking queue. Tests call expect to
 * wait for one string while passing over others. Instances made by create, or added to mImpls, are
 * released in tearDown, before AudioRouting.settle runs and the server stops. Most tests go
 * through ordering, entering and leaving rooms and toggling media. One test calls EZRtcImpl's
 * native event handlers directly, with join info built in native memory.
 */
package com.oblatix.sdk.videotalk.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.oblatix.sdk.videotalk.sdk.EZRtc;
import com.oblatix.videotalk.AudioRouting;
import com.oblatix.videotalk.GrantedProjection;
import com.oblatix.videotalk.jna.BavClientJoinInfo;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;
import com.sun.jna.Memory;
import com.videogo.exception.BaseException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import platformserver.PlatformServer;

/**
 * The RTC meeting facade over the engine and platform server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class EZRtcTest {

    /**
     * Kept so that tearDown releases every instance even after a failed assertion.
     */
    private final List<EZRtc> mRtcs = new ArrayList<>();
    private final List<EZRtcImpl> mImpls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
    }

    @After
    public void tearDown() {
        for (EZRtc rtc : mRtcs) {
            rtc.release();
        }
        for (EZRtcImpl impl : mImpls) {
            impl.release();
        }
        AudioRouting.settle();
        PlatformServer.stop();
    }

    @Test
    public void twoUsersMeetInARoomTheServerOrdered() throws Exception {
        Events alice = new Events();
        Events bob = new Events();
        EZRtc aliceRtc = create(alice);
        EZRtc bobRtc = create(bob);
        // Only the first user sets encode parameters, using createDefault.
        aliceRtc.setVideoEncodeParam(EZRtcParam.EncodeParam.createDefault());

        // orderRoom takes a password and the number 2; a positive id means the server created the
        // room.
        int roomId = aliceRtc.orderRoom("alice", "pw", 2);
        assertTrue(roomId > 0);
        // Each user waits for its own joinSucceed. Each side then hears a join event that names
        // the other by the custom id it entered with.
        aliceRtc.enterRoom(roomId, "pw", "alice");
        alice.expect("joinSucceed");
        bobRtc.enterRoom(roomId, "pw", "bob");
        bob.expect("joinSucceed");
        bob.expect("join alice");
        alice.expect("join bob");

        // The 480x640 local window is the size the other user later reports in its first-frame
        // event. The audio result comes back through the lambda.
        aliceRtc.setLocalWindow(surface(), 480, 640);
        aliceRtc.enableLocalVideo(true);
        aliceRtc.enableLocalSmallVideo(true);
        aliceRtc.enableLocalAudio(true, result -> alice.add("audio applied " + result));
        alice.expect("audio applied true");
        // The remote side reports video state 5 and audio open once local main video, small video
        // and audio are enabled.
        bob.expect("video alice 5");
        bob.expect("audio alice true");
        bobRtc.setRemoteWindow(surface(), "alice", EZRtcParam.StreamType.MAIN);
        bob.expect("frame alice 480x640");

        // The other user hears the quit.
        bobRtc.exitRoom();
        alice.expect("quit bob");
        // out of the room the microphone is not started
        bobRtc.enableLocalAudio(true, result -> bob.add("audio applied " + result));
        bob.expect("audio applied false");
        // Re-entering with the same room id works. Dissolving the room moves the other user out
        // with the dissolved reason.
        bobRtc.enterRoom(roomId, "pw", "bob");
        alice.expect("join bob");
        aliceRtc.dissolveRoom();
        bob.expect("moveOut BAV_MOVE_OUT_ROOM_DISSOLVED");

        // what alice sent, as the engine counted it when she left, reaches the server
        JSONObject stats = statisticsOf("alice");
        // statisticsOf polls for up to 10 s, so the upload may arrive after the user has left.
        assertEquals(roomId, stats.getInt("roomId"));
        assertTrue(stats.toString(), stats.getLong("sendBigVideoFrames") > 0);
        assertTrue(stats.toString(), stats.getLong("sendSmallVideoFrames") > 0);
        assertTrue(stats.toString(), stats.getLong("sendAudioFrames") > 0);
        // The second user's upload is found by its userId.
        assertEquals("bob", statisticsOf("bob").getString("userId"));
    }

    @Test
    public void enteringARoomTheServerDoesNotKnowRaisesItsError() {
        // An unknown room id makes enterRoom throw a BaseException that carries the server's
        // NOT_FOUND code and its message.
        EZRtc rtc = create(new Events());
        try {
            rtc.enterRoom(999999, "pw", "alice");
            fail("entered an unknown room");
        } catch (BaseException e) {
            assertEquals(PlatformServer.NOT_FOUND, e.getErrorCode());
            assertEquals("room 999999 not found", e.getMessage());
        }
    }

    /** The activity result carries no Service: the share runs on the application context. */
    @Test
    public void screenShareStartsWithoutAServiceAndTheOtherUserSeesIt() throws Exception {
        Events alice = new Events();
        Events bob = new Events();
        EZRtc aliceRtc = create(alice);
        EZRtc bobRtc = create(bob);
        // An empty password and 0 as the third argument are accepted too.
        int roomId = aliceRtc.orderRoom("alice", "", 0);
        aliceRtc.enterRoom(roomId, "", "alice");
        bobRtc.enterRoom(roomId, "", "bob");
        bob.expect("join alice");

        // Starting the share first launches an activity for result with request code 7. Passing
        // the same code with RESULT_OK and the granted intent to onActivityResult completes the
        // share.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        aliceRtc.startScreenShareWithName(activity, 7, "alice's screen", result -> alice.add("share applied " + result));
        assertEquals(7, Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
        aliceRtc.onActivityResult(7, Activity.RESULT_OK, GrantedProjection.resultIntent());
        alice.expect("share applied true");
        bob.expect("share alice true");
        // the window of the shared screen shows whoever shares, as client 0 (no user)
        bobRtc.setScreenShareWindow(surface());
        bob.expect("frame  320x470"); // the size of Robolectric's screen
        // Stopping the share reaches the viewer as share false.
        aliceRtc.stopScreenShare();
        bob.expect("share alice false");
    }

    @Test
    public void eventsNameUsersByTheCustomIdTheyJoinedWith() throws Exception {
        Events events = new Events();
        // This instance joins no room: its native event handlers are called directly.
        EZRtcImpl impl = new EZRtcImpl(RuntimeEnvironment.getApplication());
        mImpls.add(impl);
        impl.setMsgCallback(events);

        // Joining maps client id 7 to its custom id, which later events use as the user name.
        impl.onJoinRoom(joinInfo(7, "carol"));
        events.expect("join carol");
        impl.onClientVolume(7, 40);
        events.expect("volume carol 40");
        // Two quality values are passed, and the event carries the first one.
        impl.onClientNetQuality(7, ConstVideoMeeting.NetQuality.BAV_NETWORK_QUALITY_POOR,
                ConstVideoMeeting.NetQuality.BAV_NETWORK_QUALITY_BAD);
        events.expect("net carol BAV_NETWORK_QUALITY_POOR");
        // The client id is the second argument; quitting removes its mapping.
        impl.onQuitRoom(1001, 7);
        events.expect("quit carol");
        // once she has quit, her client id names nobody
        impl.onClientVolume(7, 40);
        // An unmapped id prints as an empty name, so the event has two spaces.
        events.expect("volume  40");
    }

    private EZRtc create(Events events) {
        EZRtc rtc = new EZRtc(RuntimeEnvironment.getApplication());
        mRtcs.add(rtc);
        rtc.setMsgCallback(events);
        return rtc;
    }

    /**
     * A Surface over a SurfaceTexture with texture name 0 serves as the window.
     */
    private static Surface surface() {
        return new Surface(new SurfaceTexture(0));
    }

    /**
     * Lays the struct over 2048 zeroed bytes, so unset fields and the end of the custom id stay
     * zero. The id is copied with its char count as the byte length, and the two match for ASCII
     * ids.
     */
    private static BavClientJoinInfo joinInfo(int clientId, String customId) {
        Memory memory = new Memory(2048);
        memory.clear();
        BavClientJoinInfo info = new BavClientJoinInfo(memory);
        info.m_uClientId = clientId;
        System.arraycopy(customId.getBytes(), 0, info.m_sCustomId, 0, customId.length());
        return info;
    }

    /** the session statistics uploaded for userId */
    private static JSONObject statisticsOf(String userId) throws Exception {
        // Polls the submitted logs every 20 ms for up to 10 s. Each log's statistics field is
        // parsed as JSON before its type is checked. On failure, the error lists the last logs
        // seen.
        long deadline = System.currentTimeMillis() + 10000;
        List<Map<String, String>> logs;
        do {
            logs = PlatformServer.submittedLogs();
            for (Map<String, String> log : logs) {
                JSONObject stats = new JSONObject(log.get("statistics"));
                if ("rtc_statistics".equals(log.get("type")) && userId.equals(stats.optString("userId"))) {
                    return stats;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("no statistics of " + userId + " in " + logs);
    }

    /** the events one user hears, as text */
    private static final class Events implements EZRtcCallback {
        /**
         * Unbounded queue, filled from callback threads and drained by expect.
         */
        private final BlockingQueue<String> mQueue = new LinkedBlockingQueue<>();

        void add(String event) {
            mQueue.add(event);
        }

        /** waits for event, passing over the others before it */
        void expect(String event) throws InterruptedException {
            // The 10 s deadline covers the whole wait, not each event. Polled events are consumed,
            // so a later expect cannot see events passed over here; the failure message lists
            // them.
            long deadline = System.currentTimeMillis() + 10000;
            List<String> seen = new ArrayList<>();
            for (long left; (left = deadline - System.currentTimeMillis()) > 0; ) {
                String e = mQueue.poll(left, TimeUnit.MILLISECONDS);
                if (event.equals(e)) {
                    return;
                }
                if (e != null) {
                    seen.add(e);
                }
            }
            fail("no " + event + "; heard " + seen);
        }

        /**
         * Each callback becomes a space-separated string, the exact form expect compares against.
         */
        @Override public void onJoinSucceed() { add("joinSucceed"); }
        @Override public void onMoveOut(EZRtcParam.MoveRoomReason reason) { add("moveOut " + reason); }
        @Override public void onUserJoinRoom(String userId) { add("join " + userId); }
        @Override public void onUserQuitRoom(String userId) { add("quit " + userId); }
        @Override public void onFirstFrameDisplayed(int width, int height, String userId) { add("frame " + userId + " " + width + "x" + height); }
        @Override public void onUserVolume(String userId, int volume) { add("volume " + userId + " " + volume); }
        @Override public void onUserVideoStateChanged(String userId, int state) { add("video " + userId + " " + state); }
        @Override public void onUserAudioStateChanged(String userId, boolean open) { add("audio " + userId + " " + open); }
        @Override public void onShareStateChanged(String userId, boolean state) { add("share " + userId + " " + state); }
        @Override public void onUserNetQualityChanged(String userId, EZRtcParam.NetQuality netQuality) { add("net " + userId + " " + netQuality); }
        @Override public void onError(int errorCode) { add("error " + errorCode); }
    }
}
