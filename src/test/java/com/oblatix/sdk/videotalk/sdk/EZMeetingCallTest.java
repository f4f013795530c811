/*
 * Runs EZMeetingCall through multi-party meetings and cloud recording against the local
 * PlatformServer. Each test builds meetings through newMeeting, which records them so tearDown can
 * stop and release each one before the server goes down. Meeting callbacks become short strings on
 * a queue and are awaited by prefix with EZBaseCallTest.nextIn. Remote video is brought up by
 * handing a TextureView to the meeting and firing its surface listener by hand. Cloud-record calls
 * return the platform's JSON, which the tests parse directly.
 */
package com.oblatix.sdk.videotalk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.oblatix.sdk.videotalk.EvcErrorMessage;
import com.oblatix.sdk.videotalk.EvcLocalWindowView;
import com.oblatix.sdk.videotalk.EvcParam;
import com.oblatix.sdk.videotalk.common.ServerInfoManager;
import com.oblatix.videotalk.AudioRouting;
import com.oblatix.videotalk.JNAApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import platformserver.PlatformServer;

/**
 * Multi-party call and its cloud recording: EZMeetingCall against the platform
 * server stand-in and the loop-back engine.
 */
@RunWith(RobolectricTestRunner.class)
public class EZMeetingCallTest {

    /**
     * Robolectric's application, with both permissions granted in setUp.
     */
    private Application mApp;
    /**
     * Every meeting built in a test, stopped and released in tearDown.
     */
    private final List<EZMeetingCall> mMeetings = new ArrayList<>();
    /**
     * Textures made by show, released after the meetings are gone.
     */
    private final List<SurfaceTexture> mTextures = new ArrayList<>();

    /** what a meeting's CallBack gets, as short strings */
    static class Events implements EZMeetingCall.CallBack {
        /**
         * Written by the meeting's callback threads and read by the test through next.
         */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onError(int code, String message) {
            queue.add("error " + code + " " + message);
        }

        @Override
        public void onRoomCreated(int roomId, int clientId, String customId) {
            queue.add("room " + roomId + " client " + clientId + " " + customId);
        }

        @Override
        public void onJoinRoom(JNAApi.BavJoinInfo joinInfo, String customId) {
            queue.add("join " + joinInfo.m_uClientId);
        }

        @Override
        public void onFirstFrameDisplayed(int width, int height, int clientId) {
            queue.add("frame " + width + "x" + height + " client " + clientId);
        }

        @Override
        public void onQuitRoom(int roomId, int clientId) {
            queue.add("quit " + clientId);
        }

        /**
         * Network, volume and client-update callbacks are not checked, so they add nothing to the
         * queue.
         */
        @Override
        public void onBadNet(int delayTimeMs) {
        }

        @Override
        public void onClientStat(int clientId, int volume) {
        }

        @Override
        public void onClientUpdated(JNAApi.BavJoinInfo bavJoinInfo) {
        }

        /**
         * Waits up to 10 s for an event with this prefix, dropping earlier events, and fails if
         * none comes.
         */
        String next(String prefix) throws InterruptedException {
            String event = EZBaseCallTest.nextIn(queue, prefix, 10000);
            if (event == null) {
                throw new AssertionError("no event " + prefix);
            }
            return event;
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        PlatformServer.start();
    }

    @After
    public void tearDown() {
        // stopVideoTalk runs before release for every meeting, whether or not it ever started.
        for (EZMeetingCall meeting : mMeetings) {
            meeting.stopVideoTalk();
            meeting.release();
        }
        AudioRouting.settle();
        for (SurfaceTexture texture : mTextures) {
            texture.release();
        }
        PlatformServer.stop();
    }

    private EZMeetingCall newMeeting(String username, Events events) {
        // Each meeting gets a fresh EvcParam and default VideoCallParams; tests that need other
        // values build the meeting themselves.
        EZMeetingCall meeting = new EZMeetingCall(new EvcLocalWindowView(mApp), username, true, true, events,
                new EvcParam(), new VideoCallParams());
        mMeetings.add(meeting);
        return meeting;
    }

    /** a TextureView whose surface comes up, showing clientId of meeting */
    private void show(EZMeetingCall meeting, int clientId) {
        // Runs on Robolectric, so the view is never attached; its surface is simulated instead.
        TextureView view = new TextureView(mApp);
        // showJoinUser has to set the view's SurfaceTextureListener; the listener call below
        // depends on it.
        meeting.showJoinUser(view, clientId);
        SurfaceTexture texture = new SurfaceTexture(0);
        mTextures.add(texture);
        // Firing the listener by hand stands for the surface coming up at 480x640, which is the
        // size the frame event then reports.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
    }

    private static int number(String event, int word) {
        // Reads a space-separated word as a number; for "room 1001 client 3 alice", word 1 gives
        // 1001 and word 3 gives 3.
        return Integer.parseInt(event.split(" ")[word]);
    }

    @Test
    public void meetingIsCreatedJoinedShownAndQuit() throws Exception {
        Events aliceEvents = new Events();
        Events bobEvents = new Events();
        EZMeetingCall alice = newMeeting("alice", aliceEvents);
        EZMeetingCall bob = newMeeting("bob", bobEvents);

        // Alice's room event carries the room id, her client id and her custom id.
        alice.createMeeting("pw", "alice", "4");
        String created = aliceEvents.next("room ");
        int roomId = number(created, 1);
        int aliceId = number(created, 3);
        assertEquals("room " + roomId + " client " + aliceId + " alice", created);
        bob.joinMeeting(roomId, "pw", "bob");
        // The prefix includes the room id, so it only matches a room event for alice's room.
        int bobId = number(bobEvents.next("room " + roomId), 3);
        assertEquals("join " + bobId, aliceEvents.next("join "));
        assertEquals("join " + aliceId, bobEvents.next("join "));
        assertTrue(alice.isTalking() && bob.isTalking());
        // a member's mic switch is no error for the others
        bob.enableMic(false);
        bob.enableMic(true);
        assertNull(EZBaseCallTest.nextIn(aliceEvents.queue, "error ", 500));

        // Showing bob's client on alice's side produces a first-frame event for bob.
        show(alice, bobId);
        assertEquals("frame 480x640 client " + bobId, aliceEvents.next("frame "));
        // After leaveRoom, showing the same client again gives a new first frame, so the view can
        // be set up anew.
        alice.leaveRoom(bobId);
        show(alice, bobId);
        assertEquals("frame 480x640 client " + bobId, aliceEvents.next("frame "));

        // Bob sees alice's quit under her client id.
        alice.quitMeeting();
        assertEquals("quit " + aliceId, bobEvents.next("quit "));
        // isTalking turns false some time after quitMeeting returns, so the test polls it for up
        // to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (alice.isTalking() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(alice.isTalking());
    }

    @Test
    public void aCallbackAndParamSetAfterConstructionGetTheEvents() throws Exception {
        Events events = new Events();
        // Callback and param are both null at construction here; they are set before the meeting
        // is created.
        EZMeetingCall meeting = new EZMeetingCall(new EvcLocalWindowView(mApp), "alice", true, true, null,
                null, new VideoCallParams());
        mMeetings.add(meeting);
        meeting.setCallback(events);
        // Set after the callback and before createMeeting, so the room event goes to the events
        // set later.
        meeting.setParam(new EvcParam());
        meeting.createMeeting("pw", "alice", "4");
        assertTrue(events.next("room ").endsWith(" alice"));
    }

    @Test
    public void aMeetingThatCannotStartReportsAnError() throws Exception {
        Events events = new Events();
        // The param is null and never set, so createMeeting cannot start; the error is reported
        // with the UNKNOWN code.
        EZMeetingCall meeting = new EZMeetingCall(new EvcLocalWindowView(mApp), "alice", true, true, events,
                null, new VideoCallParams());
        mMeetings.add(meeting);
        meeting.createMeeting("pw", "alice", "4");
        assertTrue(events.next("error ").startsWith("error " + EvcErrorMessage.UNKNOWN.code + " "));
    }

    @Test
    public void serverRefusalsReachOnError() throws Exception {
        // Creates the room straight through ServerInfoManager with password "pw", so no meeting
        // owns it.
        int roomId = ServerInfoManager.getInstance().genRoomInfoByPassword("pw", "alice", "").conferenceInfos.roomId;
        Events events = new Events();
        // The same queue gets the events of all three meetings, so each error is awaited in turn.
        newMeeting("carol", events).joinMeeting(roomId, "bad", "carol");
        assertEquals("error 403 wrong password for room " + roomId, events.next("error "));
        // An id 100 past a real room is not found, and the code and text reach onError unchanged.
        newMeeting("dave", events).joinMeeting(roomId + 100, "pw", "dave");
        assertEquals("error 404 room " + (roomId + 100) + " not found", events.next("error "));
        // Meetings with device DEV000002 fail with MULTI_CALL_FAILED_DEVICE_ENCRYPT instead of
        // creating a room.
        newMeeting("erin", events).createMeetingWithDevice("DEV000002", 1, "pw", "erin", "");
        assertEquals("error " + EvcErrorMessage.MULTI_CALL_FAILED_DEVICE_ENCRYPT.code + " "
                + EvcErrorMessage.MULTI_CALL_FAILED_DEVICE_ENCRYPT.desc, events.next("error "));
        // None of the three failed attempts created a room.
        assertNull(EZBaseCallTest.nextIn(events.queue, "room ", 500));
    }

    @Test
    public void cloudRecordsAreKeptPerProject() throws Exception {
        EZMeetingCall meeting = newMeeting("alice", new Events());
        int roomId = ServerInfoManager.getInstance().genRoomInfoByPassword("pw", "alice", "").conferenceInfos.roomId;
        // Two projects are created so the search can show that records stay with their own
        // project.
        assertEquals("lobby", data(meeting.createProject("tok", "p1", "lobby")).getString("projectName"));
        meeting.createProject("tok", "p2", "yard");

        // Starting a record returns its file id and a "recording" status.
        JSONObject record = data(meeting.startConRecord("tok", roomId, "alice", "p1", "f1", "alice"));
        assertEquals("f1", record.getString("fileId"));
        assertEquals("recording", record.getString("status"));
        // Stopping reports how many recordings it stopped, here one.
        assertEquals(1, data(meeting.stopConRecord("tok", roomId, "alice")).getInt("stopped"));

        // Searching by project and file id returns the record as finished, with the room it was
        // made in.
        JSONArray found = new JSONObject(meeting.searchConRecord("tok", "p1", "f1")).getJSONArray("data");
        assertEquals(1, found.length());
        assertEquals(roomId, found.getJSONObject(0).getInt("roomId"));
        assertEquals("finished", found.getJSONObject(0).getString("status"));
        // The other project has no records, even when searched with an empty file id.
        assertEquals(0, new JSONObject(meeting.searchConRecord("tok", "p2", "")).getJSONArray("data").length());
    }

    private static JSONObject data(String answer) throws Exception {
        JSONObject root = new JSONObject(answer);
        // Fails unless meta.code is 200, then hands back the data object for further checks.
        assertEquals(200, root.getJSONObject("meta").getInt("code"));
        return root.getJSONObject("data");
    }
}
