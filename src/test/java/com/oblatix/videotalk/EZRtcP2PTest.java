/*
 * Drives two EZRtcP2P parties in one Robolectric process through a peer-to-peer talk and checks
 * what their callbacks and log callbacks receive. Each Party registers itself in mParties, turns
 * callbacks into short event strings in a blocking queue and keeps log lines in a list. start
 * configures windows, media and a P2PTalkParam, and join then swaps the punch info of the two
 * parties. Tests read events in arrival order with next, or poll the logs with await until a
 * condition holds. tearDown stops and releases every party and its surfaces, then calls
 * AudioRouting.settle last.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.videotalk.jna.BavClientJoinInfo;
import com.oblatix.videotalk.p2ptalk.P2PPunchInfoResp;
import com.oblatix.videotalk.p2ptalk.P2PTalkParam;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * P2P talk: two EZRtcP2P parties in one process, joined by their punch info through the
 * engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EZRtcP2PTest {

    /**
     * Room id every party starts with; first-frame and quit events embed it, so expected strings
     * are built from it.
     */
    private static final int ROOM = 7001;
    /**
     * Passed in every P2PTalkParam; startLogsNeitherThePasswordNorTheSecretKey searches the logs
     * for this exact string.
     */
    private static final String SECRET_KEY = "0123456789abcdef0123456789abcdef01234567";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Filled by the Party constructor, so tearDown reaches every party a test created, even when
     * the test failed early.
     */
    private final List<Party> mParties = new ArrayList<>();

    /** One party: its callback events ("join 2", "first 7001 320x240", ...) and log lines ("1 ..."). */
    private class Party implements EZEZRtcP2PCallback {
        final EZRtcP2P p2p = new EZRtcP2P(RuntimeEnvironment.getApplication());
        final int clientId;
        /**
         * A blocking queue, so next can wait for callbacks that arrive on other threads; each
         * callback adds one line.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Lets the log callback add lines while hasLog streams over them without a
         * ConcurrentModificationException.
         */
        final List<String> logs = new CopyOnWriteArrayList<>();
        /**
         * Each party owns its local and remote Surface; tearDown releases both only after the
         * session is released.
         */
        final Surface local = new Surface(new SurfaceTexture(0));
        final Surface remote = new Surface(new SurfaceTexture(1));

        Party(int clientId) {
            this.clientId = clientId;
            // Added before any start, so a party whose start assertion fails is still cleaned up.
            mParties.add(this);
            p2p.setMsgCallBack(this);
            // Stored as type, a space, then the text, so a native line reads "1 [ezwatch]..." and
            // a Java line "0 I/...".
            p2p.setLogCallback((type, log) -> logs.add(type + " " + log));
        }

        /** Windows, configuration and start, as an app does before the punch info is exchanged. */
        void start(int width, int height, boolean audio, boolean video) {
            p2p.setLocalIP("127.0.0.1");
            p2p.setLocalWindow(local, null);
            p2p.setRemoteWindow(remote);
            p2p.setCameraConfiguration(CameraConfiguration.createDefault());
            // Each party sends at its own size, so the size in the peer's first-frame event shows
            // whose video arrived.
            p2p.setVideoConfiguration(new VideoConfiguration.Builder().setSize(width, height).setFps(15).build());
            p2p.setAudioConfiguration(AudioConfiguration.createDefault());
            // Chooses which media this party sends; configAvSendsOnlyTheEnabledMedia relies on it.
            p2p.configAV(audio, video);
            P2PTalkParam param = new P2PTalkParam();
            param.roomId = ROOM;
            param.clientId = clientId;
            param.password = "pass" + clientId;
            param.secretKey = SECRET_KEY;
            param.customerId = "party" + clientId;
            // A nonzero return fails the test here, before any punch info is fetched.
            assertEquals(0, p2p.start(param));
        }

        String next() throws InterruptedException {
            // Returns null when nothing arrives within 5 seconds, so an assertEquals against it
            // fails instead of hanging.
            return events.poll(5, TimeUnit.SECONDS);
        }

        boolean hasLog(String part) {
            // Substring match over every line seen so far; the order of lines is not checked.
            return logs.stream().anyMatch(l -> l.contains(part));
        }

        /**
         * Each callback maps to one line whose first word names it, e.g. onJoinRoom for client 2
         * gives "join 2".
         */
        @Override public void onJoinRoom(BavClientJoinInfo info) { events.add("join " + info.m_uClientId); }
        @Override public void onQuitRoom(int roomId, int reason) { events.add("quit " + roomId); }
        @Override public void onFirstFrameDisplayed(int roomId, int width, int height) {
            events.add("first " + roomId + " " + width + "x" + height);
        }
        @Override public void onBadNet(int roomId, int evt) { events.add("badnet " + roomId + " " + evt); }
        @Override public void onError(int evt) { events.add("error " + evt); }
        @Override public void onNotify(int notify) { events.add("notify " + notify); }
    }

    @After
    public void tearDown() {
        for (Party party : mParties) {
            // stop(0) comes before release for every party, including parties a test already
            // stopped.
            party.p2p.stop(0);
            party.p2p.release();
            party.local.release();
            party.remote.release();
        }
        // Kept after every release, as AudioRouting.settle requires.
        AudioRouting.settle();
    }

    @Test
    public void twoPartiesJoinSendMediaSeeEachOtherRecordAndQuit() throws Exception {
        Party a = new Party(1);
        Party b = new Party(2);
        a.p2p.setLogPrintEnable(true);
        a.start(640, 480, true, true);
        b.start(320, 240, true, true);
        // After the swap each party's first queued event is the other's join.
        join(a, b);

        assertEquals("join 2", a.next());
        assertEquals("join 1", b.next());
        // First-frame events are read only after both parties have logged first video and audio
        // frames.
        await(() -> a.hasLog("first video frame on channel 1")
                && a.hasLog("first audio frame") && b.hasLog("first video frame on channel 1")
                && b.hasLog("first audio frame"));
        // a started at 640x480 and b at 320x240, so each first displayed frame has the other
        // party's size.
        assertEquals("first " + ROOM + " 320x240", a.next());
        assertEquals("first " + ROOM + " 640x480", b.next());
        // Java lines go, as type 0, to the log callback set last; native ones as 1 to their own
        assertTrue(b.logs.stream().anyMatch(l -> l.startsWith("0 ") && l.contains("I/EZRtcP2PImpl: p2pTalk Start")));
        assertTrue(a.logs.stream().anyMatch(l -> l.startsWith("1 [ezwatch]")));

        // The facing is read from the shared CameraHolder before and after the switch and must
        // differ.
        CameraConfiguration.Facing facing = CameraHolder.instance().getFacing();
        a.p2p.switchCamera();
        assertNotEquals(facing, CameraHolder.instance().getFacing());

        File mp4 = new File(mTmp.getRoot(), "a.mp4");
        a.p2p.startLocalVideoRecord(mp4.getPath());
        // The file has a nonzero length only once recorded data is written; await fails after 5
        // seconds otherwise.
        await(() -> mp4.length() > 0);
        a.p2p.stopLocalVideoRecord();

        // Stopping a alone must make b see the room quit.
        a.p2p.stop(0);
        assertEquals("quit " + ROOM, b.next());
    }

    @Test
    public void configAvSendsOnlyTheEnabledMedia() throws Exception {
        Party audioOnly = new Party(1);
        Party videoOnly = new Party(2);
        // Only audioOnly sends audio and only videoOnly sends video.
        audioOnly.start(640, 480, true, false);
        videoOnly.start(320, 240, false, true);
        join(audioOnly, videoOnly);

        await(() -> audioOnly.hasLog("first audio frame") && videoOnly.hasLog("first video frame"));
        assertEquals("join 2", audioOnly.next());
        // audioOnly sees videoOnly's 320x240 video, the only video sent in this talk.
        assertEquals("first " + ROOM + " 320x240", audioOnly.next());
        audioOnly.p2p.stop(0);
        videoOnly.p2p.stop(0);
        // each handle's lines come in order: once its stop is logged, everything it sent was
        await(() -> audioOnly.hasLog("ez_p2p_stop") && videoOnly.hasLog("ez_p2p_stop"));
        // Neither party may have received the medium the other turned off.
        assertFalse(audioOnly.hasLog("first video frame"));
        assertFalse(videoOnly.hasLog("first audio frame"));
    }

    @Test
    public void releaseEndsTheSessionOfAPartyStillInTheTalk() throws Exception {
        Party a = new Party(1);
        Party b = new Party(2);
        // No media either way; only the room events are checked.
        a.start(640, 480, false, false);
        b.start(640, 480, false, false);
        join(a, b);
        assertEquals("join 1", b.next());

        // release without a prior stop must still end a's session, so that b gets the quit.
        a.p2p.release();
        assertEquals("quit " + ROOM, b.next());
    }

    @Test
    public void startLogsNeitherThePasswordNorTheSecretKey() {
        Party a = new Party(1);
        a.start(640, 480, false, false);
        // The start line is present, so the absence checks below do not pass merely on an empty
        // log.
        assertTrue(a.hasLog("p2pStart"));
        // "pass1" is the password start built for client 1.
        assertFalse(a.hasLog("pass1"));
        assertFalse(a.hasLog(SECRET_KEY));
    }

    /** Codes the engine stand-in never sends, given to onMsg as the engine would. */
    @Test
    public void onMsgGivesBadNetTheRoomAndDelayAndFiltersOrForwardsTheRest() throws Exception {
        Party a = new Party(1);
        Party b = new Party(2);
        a.start(640, 480, false, false);
        b.start(640, 480, false, false);
        join(a, b);
        assertEquals("join 2", a.next());
        // The implementation is read from the private mPImpl field, so that onMsg can be called
        // directly.
        EZRtcP2PImpl impl = ReflectionHelpers.getField(a.p2p, "mPImpl");

        // Code 1004 is expected to become onBadNet with the room and the fourth argument as evt:
        // "badnet 7001 250". poll does not wait, so the event must already be queued when onMsg
        // returns.
        impl.onMsg(0, 1004, null, 250, 0, 2);
        assertEquals("badnet " + ROOM + " 250", a.events.poll());
        // Codes 7 and 1001 are expected to be filtered out; 50011 and 99 to be forwarded as
        // onError and onNotify.
        impl.onMsg(0, 7, null, 0, 0, 2);
        impl.onMsg(1, 1001, null, 0, 0, 2);
        impl.onMsg(1, 50011, null, 0, 0, 0);
        impl.onMsg(0, 99, null, 0, 0, 2);
        // a filtered code, had it been forwarded, would come before these (one handler, in order)
        List<String> rest = List.of(a.next(), a.next());
        // The list's toString is the failure message, so a failure shows what arrived instead,
        // including a null from a next that timed out.
        assertTrue(rest.toString(), rest.containsAll(List.of("error 50011", "notify 99")));
    }

    /** Each party gets its punch info and sets the other's. */
    private static void join(Party a, Party b) {
        // a asks as sender and b as receiver; only a's return code is asserted.
        P2PPunchInfoResp infoA = a.p2p.getPunchInfo(EZRtcP2P.EZ_P2P_ROLE.P2P_ROLE_SEND);
        P2PPunchInfoResp infoB = b.p2p.getPunchInfo(EZRtcP2P.EZ_P2P_ROLE.P2P_ROLE_RECV);
        assertEquals(0, infoA.ret);
        // Each side gets the other's punch data, which lets the two sessions connect and report
        // each other's join.
        a.p2p.setPeerConnection(infoB.data);
        b.p2p.setPeerConnection(infoA.data);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" once 5 seconds pass without the condition
        // holding; a condition that already holds returns without sleeping.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
