/*
 * Checks meeting features beyond plain media among members of one room. A custom message sent by
 * one member must reach the other two and never come back to the sender. A speed test reports its
 * result through a callback. The statistics JSON must keep growing while frames are sent. Members
 * come from member(id), join with enterAndMeet(room), and the lines they record are looked for
 * with await and heard.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblatix.videotalk.jna.BavClientSpeedTestResult;
import com.oblatix.videotalk.videomeeting.SpeedTestParam;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Custom messages between meeting members; speed test and statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class EZVideoMeetingMessageTest extends MeetingTestBase {
    @Test
    public void customMessageReachesTheOtherTwo() throws Exception {
        EZVideoMeetingMember a = member(11), b = member(12), c = member(13);
        enterAndMeet(7201);

        // sendCustomMsg returns 0 on success; the text holds non-ASCII characters, so the expected
        // lines only match if they survive the trip intact.
        assertEquals(0, a.meeting.sendCustomMsg("hello 会议"));
        b.await("msg 11 hello 会议");
        c.await("msg 11 hello 会议");
        // heard checks only lines already recorded, so it runs after b and c have their copies, by
        // which time an echo to the sender would have had time to arrive.
        assertFalse(a.heard("msg"));
    }

    @Test
    public void speedTestAnswersWithTheRequestedBandwidth() throws Exception {
        EZVideoMeetingMember a = member(11);
        LinkedBlockingQueue<BavClientSpeedTestResult> results = new LinkedBlockingQueue<>();
        // The callback can run on another thread, so results go into a blocking queue; poll
        // returns null after the timeout, which would fail at result.success.
        a.meeting.setSpeedTestCallBack(results::add);
        SpeedTestParam param = new SpeedTestParam();
        param.stsServer = "127.0.0.1";
        param.stsPort = 6000;
        param.ticket = "ticket";
        param.upBandwidth = 2048;
        param.downBandwidth = 4096;

        assertEquals(0, a.meeting.startSpeedTest(param));
        BavClientSpeedTestResult result = results.poll(EZVideoMeetingMember.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertTrue(result.success);
        // The reported bandwidth equals what was asked for: 2048 up and 4096 down come back
        // unchanged.
        assertEquals(2048, result.availableUpBandwidth);
        assertEquals(4096, result.availableDownBandwidth);
        assertEquals(0, result.upLostRate);
        assertEquals(0, a.meeting.stopSpeedTest());
    }

    @Test
    public void statisticsCountTheFramesSent() throws Exception {
        EZVideoMeetingMember a = member(11);
        enterAndMeet(7202);
        a.meeting.startVideo();
        a.meeting.startAudio();
        // The counters start at zero, and waitFor re-reads the statistics until both the big-video
        // and audio frame counts are above zero.
        EZVideoMeetingMember.waitFor("frames sent", () -> stats(a).getLong("sendBigVideoFrames") > 0
                && stats(a).getLong("sendAudioFrames") > 0);
        JSONObject first = stats(a);

        // Comparing with the first snapshot proves the counters keep rising rather than being set
        // once.
        EZVideoMeetingMember.waitFor("more frames", () -> stats(a).getLong("sendBigVideoFrames") > first.getLong("sendBigVideoFrames")
                && stats(a).getLong("sendAudioFrames") > first.getLong("sendAudioFrames"));
        JSONObject later = stats(a);
        assertEquals(7202, later.getInt("roomId"));
        assertTrue(later.getLong("sendBigVideoBytes") > first.getLong("sendBigVideoBytes"));
    }

    /**
     * getStatistics returns a JSON string, and each call parses a fresh snapshot, so the lambdas
     * above see current values each time they are polled.
     */
    private static JSONObject stats(EZVideoMeetingMember member) throws Exception {
        return new JSONObject(member.meeting.getStatistics());
    }
}
