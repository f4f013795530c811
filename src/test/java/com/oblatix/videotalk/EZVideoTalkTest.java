package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;


import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.videotalk.jna.DisplayCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 2, two-way video talk, and the onMsg and recorder branches it rests on. */
@RunWith(RobolectricTestRunner.class)
public class EZVideoTalkTest extends TalkTestBase {

    @Test
    public void callerAndAnswererSeeEachOtherUntilOneHangsUp() throws Exception {
        TalkParty caller = party();
        caller.talk.setVideoConfiguration(new VideoConfiguration.Builder().setSize(320, 240).build());
        TalkParty answerer = party();
        answerer.talk.setDisplay(TalkParty.surface());

        int room = caller.call();
        answerer.answer(room, 0);

        caller.await("joinRoom ");
        answerer.await("roomCreated " + room);
        answerer.await("joinRoom ");
        assertEquals("firstFrame 320x240", answerer.await("firstFrame "));
        for (TalkParty party : new TalkParty[]{caller, answerer}) {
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
        caller.call();
        caller.awaitCount("roomCreated ", 2);
        second.answer(Integer.parseInt(caller.lines("roomCreated ").get(1).substring("roomCreated ".length())), 0);
        second.await("firstFrame ");
    }

    @Test
    public void aRefusedOrUnansweredCallReachesTheCaller() {
        TalkParty refused = party();
        TalkParty unanswered = party();

        party().answer(refused.call(), 50101);
        party().answer(unanswered.call(), 50102);

        refused.await("refused");
        unanswered.await("noneAnswered");
    }

    @Test
    public void withoutCameraPermissionResult20153Arrives() {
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

        answerer.talk.onMsg(1, 50011, null, 0, 0, 0);

        answerer.await("result 1,50011");
        caller.await("hangedUp");
    }

    @Test
    public void keyFrameAndBitrateCommandsReachTheCameraEncoder() throws Exception {
        TalkParty caller = party();
        caller.talk.setVideoConfiguration(new VideoConfiguration.Builder().setFps(10).setIfi(100).build());
        TalkParty answerer = party();
        connect(caller, answerer);
        // NAL type and length of each of the caller's frames the answerer's engine handle gets
        List<int[]> frames = new CopyOnWriteArrayList<>();
        DisplayCallback display = (uid, info) -> frames.add(new int[]{info.pData.getByte(4) & 0x1f, info.length});
        JNAApi.sJNAApi.ez_meeting_setDisplayCallback(answerer.handle(), display);
        TalkParty.waitFor(() -> frames.size() >= 3);
        int keyFrames = count(frames, 7);

        // a window for the caller makes the engine ask the caller for a key frame (SPS first)
        answerer.talk.setDisplay(TalkParty.surface());
        TalkParty.waitFor(() -> count(frames, 7) > keyFrames);

        // 80000 bps at 10 fps: 1000 bytes after the start code and the NAL header
        JNAApi.sJNAApi.ez_meeting_send_transport_bitrate(caller.handle(), 1, 80_000);
        TalkParty.waitFor(() -> frames.stream().anyMatch(f -> f[0] == 1 && f[1] == 1005));
        JNAApi.sJNAApi.ez_meeting_setDisplayCallback(answerer.handle(), null);
    }

    private static int count(List<int[]> frames, int nalType) {
        return (int) frames.stream().filter(f -> f[0] == nalType).count();
    }
}
