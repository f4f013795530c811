/*
 * Drives real EZBaseCall instances through whole 1:1 calls against the local PlatformServer,
 * watching what each call reports through its EvcMsgCallback. Every callback becomes a short
 * string on a blocking queue, and tests wait on these strings by prefix with a deadline. Two other
 * sources are read as well: the "EZ_TALK_PARAM" line EZVideoTalk logs to ShadowLog when a talk
 * starts, and the engine's own log lines. Each test creates its calls and surfaces through helpers
 * that record them, so tearDown can release them all before the server stops.
 */
package com.oblatix.sdk.videotalk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.oblatix.mediarecoder.controller.EZMediaRecorder;
import com.oblatix.sdk.videotalk.EvcErrorMessage;
import com.oblatix.sdk.videotalk.EvcLocalWindowView;
import com.oblatix.sdk.videotalk.EvcMsgCallback;
import com.oblatix.sdk.videotalk.EvcParam;
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcAuthType;
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcClientType;
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcOperationEnum;
import com.oblatix.videotalk.AudioRouting;
import com.oblatix.videotalk.JNAApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platformserver.PlatformServer;

/**
 * 1:1 video call between EZBaseCall instances over the loop-back engine, with the
 * platform server stand-in for tokens and device servers.
 */
@RunWith(RobolectricTestRunner.class)
public class EZBaseCallTest {

    /**
     * Robolectric's application, set up fresh for each test; permissions are granted or denied on
     * it.
     */
    private Application mApp;
    /**
     * Every call made by newCall, so tearDown can release it.
     */
    private final List<EZBaseCall> mCalls = new ArrayList<>();
    /**
     * Surfaces handed to setDisplay, kept so tearDown can release them after the calls.
     */
    private final List<Surface> mSurfaces = new ArrayList<>();

    /** the events a call's EvcMsgCallback gets, as short strings */
    static class Events extends EvcMsgCallback {
        /**
         * Filled from the SDK's callback threads and drained by the test thread; the blocking
         * queue lets the test wait instead of polling.
         */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(int code, String msg) {
            // Errors and notices arrive as "message <code> <text>", so tests can match on the code
            // and the text together.
            queue.add("message " + code + " " + msg);
        }

        @Override
        public void onRoomCreated(int roomId) {
            queue.add("room " + roomId);
        }

        @Override
        public void onJoinRoom(JNAApi.BavJoinInfo info) {
            queue.add("join " + info.m_uClientId);
        }

        @Override
        public void onQuitRoom(int roomId, int clientId) {
            queue.add("quit " + clientId);
        }

        @Override
        public void onCallEstablished(int width, int height, int clientId) {
            queue.add("established " + width + "x" + height);
        }

        @Override
        public void onOtherRefused() {
            queue.add("refused");
        }

        @Override
        public void onOtherNoneAnswered() {
            queue.add("none answered");
        }

        @Override
        public void onOtherHangedUp() {
            queue.add("hanged up");
        }

        /** the next event starting with prefix; the ones before it are dropped */
        String next(String prefix) throws InterruptedException {
            // Waits at most 10 s; nextIn returns null only on timeout, and that null becomes a
            // test failure naming the prefix.
            String event = within(prefix, 10000);
            if (event == null) {
                throw new AssertionError("no event " + prefix);
            }
            return event;
        }

        /** the next event starting with prefix within ms, or null */
        String within(String prefix, long ms) throws InterruptedException {
            // Unlike next, a timeout yields null, so assertNull can check that an event never
            // arrived.
            return nextIn(queue, prefix, ms);
        }
    }

    /**
     * Returns the first queued string starting with prefix before the deadline, or null; an empty
     * prefix matches any event. Every non-matching string taken along the way is dropped for good,
     * so waiting for "room " when "join 3" is ahead of it also removes "join 3".
     */
    static String nextIn(LinkedBlockingQueue<String> queue, String prefix, long ms) throws InterruptedException {
        // A single deadline for the whole wait: time spent on skipped events counts against ms, so
        // each extra poll gets only what is left.
        long deadline = System.currentTimeMillis() + ms;
        for (long left; (left = deadline - System.currentTimeMillis()) > 0; ) {
            // poll returns null when left runs out, and the loop condition then ends the wait.
            String event = queue.poll(left, TimeUnit.MILLISECONDS);
            if (event != null && event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Every test starts with both permissions; the permission test denies them itself and
        // grants them back.
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The call paths under test fetch tokens and server info from this server, so it has to be
        // up before any call starts.
        PlatformServer.start();
    }

    @After
    public void tearDown() {
        // Release runs for every call, including ones that never started or already stopped.
        for (EZBaseCall call : mCalls) {
            call.release();
        }
        // Calls are released before the audio routing is settled, and surfaces only after that;
        // the server stops last, once no call is left.
        AudioRouting.settle();
        for (Surface surface : mSurfaces) {
            surface.release();
        }
        PlatformServer.stop();
    }

    private EZBaseCall newCall(Events events) {
        // Every call gets its own local window view and default VideoCallParams; only the callback
        // differs between calls.
        EZBaseCall call = new EZBaseCall(new EvcLocalWindowView(mApp), new VideoCallParams(), events);
        mCalls.add(call);
        return call;
    }

    private Surface surface() {
        // A surface on a detached texture is enough for setDisplay, which needs no real window.
        Surface surface = new Surface(new SurfaceTexture(0));
        mSurfaces.add(surface);
        return surface;
    }

    private static EvcParam param(EvcOperationEnum operation, int roomId) {
        EvcParam param = new EvcParam();
        param.operation = operation;
        param.roomId = roomId;
        // Loop-back engine address; tests that need the address to come from the platform blank
        // serverIp and serverPort.
        param.serverIp = "127.0.0.1";
        param.serverPort = 8660;
        // The password shows up in the auth token, as "&password=pw" in tokenFollowsTheAuthType.
        param.password = "pw";
        return param;
    }

    private static int roomOf(String event) {
        // Parses the id from a "room <id>" event, for example "room 1001" gives 1001.
        return Integer.parseInt(event.substring("room ".length()));
    }

    /** a field of the last EZ_TALK_PARAM that EZVideoTalk logged when it started */
    private static String talkParam(String field) {
        // Scans from the newest log entry backward, so after several starts the most recent talk
        // is the one read.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EZVideoTalk");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith("start----EZ_TALK_PARAM")) {
                // Takes the value after "field": up to the next quote or comma, with or without
                // opening quotes; for example "m_iStsPort": 8555, yields 8555. The tests that read
                // it switch log printing on before starting the call.
                Matcher m = Pattern.compile("\"" + field + "\": \"?([^\",]*)").matcher(logs.get(i).msg);
                // A matching start line that lacks the field fails with the field's name as the
                // message.
                assertTrue(field, m.find());
                return m.group(1);
            }
        }
        throw new AssertionError("no talk started");
    }

    /** the lines the engine logs for call from now on, without their "[ezwatch][N] " head */
    private static LinkedBlockingQueue<String> engineLog(EZBaseCall call) {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Sets the call's engine log callback, so only lines logged after this call reach the
        // queue.
        call.mEZVideoTalk.setLogCallBack((type, log) -> {
            // Only type 1 lines are kept; all other types are ignored.
            if (type == 1) {
                // Strips the leading tag and counter, so "[ezwatch][12] syncMuteStat 1" becomes
                // "syncMuteStat 1" and can be matched by prefix.
                lines.add(log.replaceFirst("^\\[ezwatch\\]\\[\\d+\\] ", ""));
            }
        });
        return lines;
    }

    /** lets the call's delayed work of the next ms run, and waits for it */
    private static void runDelayed(EZBaseCall call, long ms) throws InterruptedException {
        // Moves Robolectric's clock forward so that messages posted with a delay up to ms become
        // due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        CountDownLatch latch = new CountDownLatch(1);
        // The handler runs messages in order, so the latch is counted down only after the work
        // that fell due before it has run.
        call.mHandler.post(latch::countDown);
        // Fails the test if the handler does not reach the latch within 5 s.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void callAnsweredWithTheRoomIdConnectsBothAndHangUpReachesTheOther() throws Exception {
        Events callerEvents = new Events();
        Events answerEvents = new Events();
        EZBaseCall caller = newCall(callerEvents);
        EZBaseCall answerer = newCall(answerEvents);

        // Room id 0 with CALL lets the server assign a room, which arrives as the first "room "
        // event.
        caller.startVideoTalk(param(EvcOperationEnum.CALL, 0));
        caller.setDisplay(surface());
        int roomId = roomOf(callerEvents.next("room "));
        // The answerer must use the id the caller got, or it would not join the same room.
        answerer.startVideoTalk(param(EvcOperationEnum.ANSWER, roomId));
        answerer.setDisplay(surface());

        assertEquals("room " + roomId, answerEvents.next("room "));
        answerEvents.next("join ");
        callerEvents.next("join ");
        // Both sides report the same 480x640 size once media flows; each side's queue is checked
        // on its own.
        assertEquals("established 480x640", answerEvents.next("established "));
        assertEquals("established 480x640", callerEvents.next("established "));

        // Only the caller stops; the answerer learns of it through onOtherHangedUp.
        caller.stopVideoTalk();
        answerEvents.next("hanged up");
    }

    @Test
    public void refuseAndNoAnswerReachTheCaller() throws Exception {
        Events callerEvents = new Events();
        EZBaseCall caller = newCall(callerEvents);
        caller.startVideoTalk(param(EvcOperationEnum.CALL, 0));
        // Refuse and no-answer need no window: each is one start on a fresh call aimed at the
        // caller's room.
        int roomId = roomOf(callerEvents.next("room "));

        // The callee's events are not watched; only the caller's reaction is checked.
        newCall(new Events()).startVideoTalk(param(EvcOperationEnum.REFUSE, roomId));
        callerEvents.next("refused");
        newCall(new Events()).startVideoTalk(param(EvcOperationEnum.NONE_ANSWER, roomId));
        callerEvents.next("none answered");
    }

    @Test
    public void audioAndVideoSwitchesReachTheEngine() throws Exception {
        Events callerEvents = new Events();
        Events answerEvents = new Events();
        EZBaseCall caller = newCall(callerEvents);
        EZBaseCall answerer = newCall(answerEvents);
        // Log printing is switched on so the engine's lines reach the callback set by engineLog.
        caller.setLogPrintEnable(true);
        // Set before the call starts so the queue also catches lines logged during the start.
        LinkedBlockingQueue<String> engineLog = engineLog(caller);
        EvcParam call = param(EvcOperationEnum.CALL, 0);
        // The caller starts without video, so the established event further down can come only
        // from startVideo.
        call.enableVideo = false;
        caller.startVideoTalk(call);
        int roomId = roomOf(callerEvents.next("room "));
        answerer.startVideoTalk(param(EvcOperationEnum.ANSWER, roomId));
        Surface window = surface();
        answerer.setDisplay(window);
        answerEvents.next("join ");

        caller.stopAudio();
        // The mute state shows in the engine log as "syncMuteStat 1" when muted and "syncMuteStat
        // 0" after startAudio.
        assertEquals("syncMuteStat 1", nextIn(engineLog, "syncMuteStat", 5000));
        caller.startAudio();
        assertEquals("syncMuteStat 0", nextIn(engineLog, "syncMuteStat", 5000));
        // the switch is no message for the other side
        assertNull(answerEvents.within("message ", 500));

        caller.startVideo();
        // The video start is delayed work on the caller's handler; without advancing the clock it
        // would never run.
        runDelayed(caller, 300);
        assertEquals("established 480x640", answerEvents.next("established "));
        // After stopVideo and its delayed work, the answerer's display is removed and set again to
        // see whether video still arrives.
        caller.stopVideo();
        runDelayed(caller, 200);
        answerer.setDisplay(null);
        answerer.setDisplay(window);
        // No "established" within 1 s shows that the caller's video is off.
        assertNull(answerEvents.within("established ", 1000));
    }

    @Test
    public void childWatchCallTakesItsDevicesServerFromThePlatform() throws Exception {
        Events events = new Events();
        EZBaseCall call = newCall(events);
        // Enables the log line that talkParam reads.
        call.setLogPrintEnable(true);
        EvcParam param = param(EvcOperationEnum.CALL, 0);
        // For a child watch with no server address, the call takes the streaming server from the
        // platform by otherId.
        param.otherClientType = EvcClientType.CHILD_WATCH;
        param.otherId = "DEV000003";
        param.serverIp = "";
        param.serverPort = 0;
        call.startVideoTalk(param);
        events.next("room ");
        // The address, the port and the other id all come from the EZ_TALK_PARAM the talk started
        // with; the field names are read exactly as logged.
        assertEquals("127.0.0.1", talkParam("m_szStsAddr"));
        assertEquals("8555", talkParam("m_iStsPort"));
        assertEquals("DEV000003", talkParam("m_szOterId"));
        call.stopVideoTalk();

        // An id the platform does not know makes the start fail with
        // FAILED_TO_GET_INFO_FROM_PLATFORM instead of a room.
        param.otherId = "DEV999999";
        call.startVideoTalk(param);
        assertEquals("message " + EvcErrorMessage.FAILED_TO_GET_INFO_FROM_PLATFORM.code
                + " failed to get video call server info", events.next("message "));
    }

    @Test
    public void tokenFollowsTheAuthType() throws Exception {
        Events events = new Events();
        EZBaseCall call = newCall(events);
        call.setLogPrintEnable(true);
        // A fixed room id 77 shows whether the room id is added to the token.
        EvcParam param = param(EvcOperationEnum.CALL, 77);
        param.enableVideo = false;
        call.startVideoTalk(param);
        // With needToken left at its default the token is test_token plus the password, and no
        // server is asked for one.
        assertEquals("test_token&password=pw", talkParam("m_szAuthToken"));
        events.next("room "); // the talk's own events are over before it stops
        call.stopVideoTalk();

        // From here the token comes from the platform: an "st-" value with a 36-character
        // hex-and-dash id, followed by the password.
        param.needToken = true;
        param.authType = EvcAuthType.ROOM_PASSWORD;
        call.startVideoTalk(param);
        // ROOM_PASSWORD also appends the room id and gives auth type 30.
        assertTrue(talkParam("m_szAuthToken").matches("st-[0-9a-f-]{36}&password=pw&roomId=77"));
        assertEquals("30", talkParam("m_iAuthType"));
        events.next("room ");
        call.stopVideoTalk();

        // DEVICE_TOKEN leaves out the room id and gives auth type 2.
        param.authType = EvcAuthType.DEVICE_TOKEN;
        call.startVideoTalk(param);
        assertTrue(talkParam("m_szAuthToken").matches("st-[0-9a-f-]{36}&password=pw"));
        assertEquals("2", talkParam("m_iAuthType"));
        events.next("room ");
        call.stopVideoTalk();

        // With the server down, both auth types fail with the same "failed to get token" message.
        PlatformServer.stop();
        call.startVideoTalk(param);
        assertEquals("message " + EvcErrorMessage.FAILED_TO_GET_INFO_FROM_PLATFORM.code + " failed to get token",
                events.next("message "));
        param.authType = EvcAuthType.ROOM_PASSWORD;
        call.startVideoTalk(param);
        assertEquals("message " + EvcErrorMessage.FAILED_TO_GET_INFO_FROM_PLATFORM.code + " failed to get token",
                events.next("message "));
    }

    @Test
    public void startWithoutPermissionOrWithAnInvalidParamIsReportedAndNothingStarts() throws Exception {
        Events events = new Events();
        EZBaseCall call = newCall(events);
        // Both permissions are denied here, so the first start checks the record permission.
        Shadows.shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        call.startVideoTalk(param(EvcOperationEnum.CALL, 0));
        // Record permission is checked first; once it is granted, the missing camera permission is
        // reported next.
        assertEquals("message 10152 lack of record permission", events.next("message "));
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call.startVideoTalk(param(EvcOperationEnum.CALL, 0));
        assertEquals("message 20153 lack of camera permission", events.next("message "));
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);

        int invalid = EvcErrorMessage.INVALID_VIDEO_CALL_PARAM.code;
        // ANSWER needs a room id, so 0 is rejected, while CALL with 0 is valid elsewhere.
        call.startVideoTalk(param(EvcOperationEnum.ANSWER, 0));
        assertEquals("message " + invalid + " invalid roomId: 0", events.next("message "));
        EvcParam noPort = param(EvcOperationEnum.CALL, 0);
        noPort.serverPort = 0;
        call.startVideoTalk(noPort);
        assertEquals("message " + invalid + " invalid serverPort: 0", events.next("message "));
        EvcParam noWatch = param(EvcOperationEnum.CALL, 0);
        noWatch.otherClientType = EvcClientType.CHILD_WATCH;
        noWatch.otherId = null;
        call.startVideoTalk(noWatch);
        assertEquals("message " + invalid + " otherId can not be null, when call a child watch.", events.next("message "));
        // An empty prefix matches any event, so this checks that none of the rejected starts
        // produced a room, a join or any other event.
        assertNull(events.within("", 500));
    }

    @Test
    public void resultCodesAreFilteredOrMappedBeforeTheApp() throws Exception {
        Events events = new Events();
        newCall(events);
        // Feeds codes straight into the error path shared by EZMediaRecorder and the newest call.
        // Ten codes produce nine events, so some codes are filtered out and others are turned into
        // callbacks or into messages with mapped codes and texts. next("") takes whatever comes
        // first, so the assertions below check the exact order in which events arrive.
        for (int code : new int[] {1001, 30251, 60001, 60032, 50016, 50101, 50201, 50801, 12345, 10151}) {
            EZMediaRecorder.collectCaptureAndEncodeError(code);
        }
        String unknown = EvcErrorMessage.UNKNOWN.desc;
        // Some results reach the app as callbacks (none answered, refused, hung up), not as
        // messages.
        assertEquals("none answered", events.next(""));
        assertEquals("message 50016 " + unknown, events.next(""));
        assertEquals("refused", events.next(""));
        assertEquals("message 50101 " + unknown, events.next(""));
        assertEquals("hanged up", events.next(""));
        assertEquals("message 50201 " + unknown, events.next(""));
        assertEquals("message 50801 " + EvcErrorMessage.INVALID_VIDEO_CALL_PARAM.desc, events.next(""));
        assertEquals("message 12345 " + unknown, events.next(""));
        assertEquals("message 10152 " + EvcErrorMessage.LACK_OF_RECORD_AUDIO_PERMISSION.desc, events.next(""));

        // Once a second call exists, the next code reaches only that call's callback; the first
        // queue stays empty.
        Events second = new Events();
        newCall(second);
        EZMediaRecorder.collectCaptureAndEncodeError(20150);
        assertEquals("message 20153 " + EvcErrorMessage.LACK_OF_CAMERA_PERMISSION.desc, second.next(""));
        // Confirms the 20150 code did not reach the first call as well.
        assertNull(events.within("", 300));
    }
}
