/*
 * Runs members of one meeting room through the main media flow: joining, publishing big and small
 * video streams and audio, showing and re-subscribing remote video, stopping and restarting media,
 * leaving and dissolving. One test checks that calls after release return -1. Another holds the
 * meeting's Handler to prove that a size change still queued when video stops applies at the next
 * start. Expected frame sizes are 352x288 when configured, 320x240 for the small stream and
 * 640x480 when no size is set.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting.StreamState;
import com.oblatix.videotalk.videomeeting.SpeedTestParam;
import com.oblatix.videotalk.videomeeting.VideoMeetingParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * EZVideoMeeting members in one room of the engine stand-in: join and quit, local video
 * (big and small stream) and audio, remote windows and subscriptions, exit, dissolve, release.
 */
@RunWith(RobolectricTestRunner.class)
public class EZVideoMeetingTest extends MeetingTestBase {
    @Test
    public void threeMembersMeetSeeTheVideoOfOneAndLeave() throws Exception {
        EZVideoMeetingMember a = member(11), b = member(12), c = member(13);
        // Config, dual-stream mode, local view and video start are all set before joining, so they
        // must take effect on entering the room.
        a.meeting.setVideoConfig(new VideoConfiguration.Builder().setSize(352, 288).build());
        a.meeting.enableDualVideoStreamMode(true);
        a.meeting.setLocalView(EZVideoMeetingMember.surface());
        a.meeting.startVideo();
        enterAndMeet(7001);
        a.meeting.startAudio();
        // big (1) and small (4) stream
        b.await("video 11 5");
        c.await("video 11 5");
        b.await("audio 11 1");
        c.await("audio 11 1");

        // setRemoteWindow returns 0, and b's first frame from 11 has the configured size.
        assertEquals(0, b.meeting.setRemoteWindow(EZVideoMeetingMember.surface(), 11, StreamState.BAV_SUB_STREAM_BIG_VIDEO));
        b.await("frame 11 352x288");
        // setRemoteView with stream 0 also gives 352x288 frames; reSubscribeStream then moves c to
        // the small stream, whose frames are 320x240.
        assertEquals(0, c.meeting.setRemoteView(EZVideoMeetingMember.surface(), 11, 0));
        c.await("frame 11 352x288");
        assertEquals(0, c.meeting.reSubscribeStream(11, StreamState.BAV_SUB_STREAM_MIN_VIDEO));
        c.await("frame 11 320x240");
        // The scale is kept per client and stream, so getLastScale(11, 0) returns exactly the 2
        // just set.
        assertEquals(0, c.meeting.zoomScale(11, 0, 2f, 10f, 10f, 352, 288));
        assertEquals(2f, c.meeting.getLastScale(11, 0), 0f);
        assertEquals(0, c.meeting.setVideoTrackCount(11, 2));
        c.meeting.setRemoteScaleType(11, ConstVideoMeeting.ScaleType.PLAYM4_ENUM_SCALE_FIT);
        c.meeting.subScribeAudio(11, false);

        // After a leaves, b and c both see 11 quit room 7001; b's dissolve then moves c out, while
        // b, who dissolved the room, gets no moveout line.
        a.meeting.exitMeeting();
        b.await("quit 11 room 7001");
        c.await("quit 11 room 7001");
        b.meeting.dissolveMeeting();
        c.await("moveout BAV_MOVE_OUT_ROOM_DISSOLVED");
        assertFalse(b.heard("moveout"));
    }

    @Test
    public void stoppedVideoAndAudioAreSeenByTheOthersAndVideoStartsAgain() throws Exception {
        EZVideoMeetingMember a = member(11), b = member(12);
        enterAndMeet(7002);
        a.meeting.startVideo();
        a.meeting.startAudio();
        b.await("video 11 1");
        b.await("audio 11 1");
        a.meeting.stopVideo();
        a.meeting.stopAudio();
        b.await("video 11 0");
        b.await("audio 11 0");

        a.meeting.startVideo();
        // The count of 2 skips the "video 11 1" seen at the first start and waits for the restart.
        b.await("video 11 1", 2);
        b.meeting.subScribe(11, StreamState.BAV_SUB_STREAM_BIG_VIDEO, true);
        b.await("frame 11 640x480");
    }

    @Test
    public void callsBeforeTheNativeHandleExistsFail() throws Exception {
        // Built directly instead of through member(). After release() each call below must return
        // -1 without reaching the engine, and getLastScale falls back to 1.
        EZVideoMeetingMember a = new EZVideoMeetingMember(11);
        EZVideoMeetingImpl impl = a.impl();
        a.meeting.release();
        VideoMeetingParam param = new VideoMeetingParam();
        param.stsServer = param.vcServer = "127.0.0.1";
        SpeedTestParam speedTestParam = new SpeedTestParam();
        speedTestParam.stsServer = "127.0.0.1";
        speedTestParam.ticket = "ticket";

        assertEquals(-1, impl.enterMeeting(param));
        assertEquals(-1, impl.sendCustomMsg("hello"));
        assertEquals(-1, impl.startSpeedTest(speedTestParam));
        assertEquals(-1, impl.zoomMove(11, 0, 1f, 1f, 10, 10));
        assertEquals(1f, impl.getLastScale(11, 0), 0f);
    }

    @Test
    public void aResolutionChangeStillQueuedWhenVideoStopsIsKeptForTheNextStart() throws Exception {
        EZVideoMeetingMember a = member(11), b = member(12);
        enterAndMeet(7003);
        a.meeting.startVideo();
        // Waits until startVideo has built mVideoRecorder, so the size change below meets a
        // running recorder.
        EZVideoMeetingMember.waitFor("camera recorder", () -> EZVideoMeetingMember.field(a.impl(), "mVideoRecorder") != null);
        // holds the meeting's looper so that the change is still queued when video stops
        Handler looper = (Handler) EZVideoMeetingMember.field(a.impl(), "mHandler");
        CountDownLatch stopped = new CountDownLatch(1);
        // This task blocks the looper until stopped counts down, so the change from setVideoConfig
        // stays queued behind it while stopVideo runs.
        looper.post(() -> {
            try {
                stopped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        a.meeting.setVideoConfig(new VideoConfiguration.Builder().setSize(352, 288).build());
        a.meeting.stopVideo();
        stopped.countDown();
        // A task posted last runs only after every earlier one, so its latch proves the queued
        // change has been handled before video starts again.
        CountDownLatch ran = new CountDownLatch(1);
        looper.post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        a.meeting.startVideo();
        b.meeting.subScribe(11, StreamState.BAV_SUB_STREAM_BIG_VIDEO, true);
        // The 352x288 from the change handled after the stop shows in b's frames once video runs
        // again.
        b.await("frame 11 352x288");
    }
}
