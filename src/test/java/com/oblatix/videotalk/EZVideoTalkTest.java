/*
 * Each test builds TalkParty objects through TalkTestBase, which grants camera and microphone
 * permission first and releases every party afterwards. call() starts a talk and returns the room
 * id from the first roomCreated line. answer() joins that room with a reason code. Assertions wait
 * either on the callback lines a party has recorded or on send counters growing in the engine's
 * statistics.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;

import com.oblatix.mediarecoder.configuration.VideoConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Two-way video talk, and the onMsg and recorder branches it rests on. */
@RunWith(RobolectricTestRunner.class)
public class EZVideoTalkTest extends TalkTestBase {

    @Test
    public void callerAndAnswererSeeEachOtherUntilOneHangsUp() throws Exception {
        TalkParty caller = party();
        caller.talk.setVideoConfiguration(new VideoConfiguration.Builder().setSize(320, 240).build());
        TalkParty answerer = party();
        // The answerer gets a display surface and the caller gets none, so only the answerer is
        // checked for a first frame.
        answerer.talk.setDisplay(TalkParty.surface());

        int room = caller.call();
        answerer.answer(room, 0);

        caller.await("joinRoom ");
        // The answerer also reports roomCreated, with the room id it was given to answer.
        answerer.await("roomCreated " + room);
        answerer.await("joinRoom ");
        assertEquals("firstFrame 320x240", answerer.await("firstFrame "));
        for (TalkParty party : new TalkParty[]{caller, answerer}) {
            // awaitMoreSent counts from the value at the time of the call, so each side must send
            // new video and audio frames after both have joined.
            party.awaitMoreSent("sendBigVideoFrames", 1);
            party.awaitMoreSent("sendAudioFrames", 1);
        }

        caller.talk.stop();
        answerer.await("hangedUp");
    }

    @Test
    public void aSecondTalkOfTheSameInstanceSendsVideoAgain() {
        TalkParty caller = party();
        connect(caller, party());
        caller.talk.stop();

        TalkParty second = party();
        second.talk.setDisplay(TalkParty.surface());
        // Callback lines accumulate across talks, so call() would return the first talk's room id;
        // the second room id is read from the second roomCreated line instead.
        caller.call();
        caller.awaitCount("roomCreated ", 2);
        second.answer(Integer.parseInt(caller.lines("roomCreated ").get(1).substring("roomCreated ".length())), 0);
        second.await("firstFrame ");
    }

    @Test
    public void aRefusedOrUnansweredCallReachesTheCaller() {
        TalkParty refused = party();
        TalkParty unanswered = party();

        // Per TalkParty.answer, reason 50101 refuses the call and 50102 leaves it unanswered.
        party().answer(refused.call(), 50101);
        party().answer(unanswered.call(), 50102);

        refused.await("refused");
        unanswered.await("noneAnswered");
    }

    @Test
    public void withoutCameraPermissionResult20153Arrives() {
        // This revokes the camera permission that the base class granted before the test. The call
        // still reaches roomCreated and then reports result type 1 with status 20153.
        Shadows.shadowOf(mApp).denyPermissions(android.Manifest.permission.CAMERA);
        TalkParty caller = party();
        caller.call();
        caller.await("result 1,20153");
    }

    @Test
    public void anInvalidRoomStopsTheTalkAndIsReported() {
        TalkParty caller = party();
        TalkParty answerer = party();
        connect(caller, answerer);

        // Calling onMsg directly with 50011 makes the answerer report that code, and its talk
        // ends, which the caller sees as hangedUp.
        answerer.talk.onMsg(1, 50011, null, 0, 0, 0);

        answerer.await("result 1,50011");
        caller.await("hangedUp");
    }

    @Test
    public void aWindowForThePeerAsksItsCameraEncoderForAKeyFrame() throws Exception {
        TalkParty caller = party().withLogs();
        TalkParty answerer = party();
        connect(caller, answerer);
        // Video must already be flowing before the peer attaches a window.
        caller.awaitMoreSent("sendBigVideoFrames", 1);

        answerer.talk.setDisplay(TalkParty.surface());
        // The match uses the part argument to find a Java (log0) line that contains this text.
        caller.awaitCount("log0 ", 1, "强制I帧");
    }
}
