/*
 * Checks that after enableLogReport, meeting events, engine messages and subscription changes come
 * out of onLogReport as maps keyed by eventType, with an rtcStats value holding the details.
 * report polls the member's reports list under that list's lock until a map with the asked
 * eventType is there and returns the first such map. Two tests inject engine messages straight
 * into the implementation's onMsg, after building the JNA structures in native memory.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblatix.videotalk.jna.BavClientAudioAvailable;
import com.oblatix.videotalk.jna.BavClientStsDcLog;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting.StreamState;
import com.sun.jna.Memory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * With enableLogReport the meeting's messages become reports that reach onLogReport.
 */
@RunWith(RobolectricTestRunner.class)
public class EZVideoMeetingLogReportTest extends MeetingTestBase {
    /** Waits for the first report of eventType. */
    private static Map<String, Object> report(EZVideoMeetingMember member, String eventType) throws Exception {
        List<Map<String, Object>> found = new ArrayList<>();
        // found carries the match out of the lambda; add returns true, which also ends the wait.
        EZVideoMeetingMember.waitFor("report " + eventType, () -> {
            synchronized (member.reports) {
                // Read under the list's own lock, the lock onLogReport holds while it adds.
                for (Map<String, Object> report : member.reports) {
                    if (eventType.equals(report.get("eventType"))) {
                        return found.add(report);
                    }
                }
            }
            return false;
        });
        return found.get(0);
    }

    @Test
    public void meetingEventsOfTheReportingMemberReachOnLogReport() throws Exception {
        // the last meeting made is the one its media report to (EZVideoTalkLogReportManager.getInstance())
        EZVideoMeetingMember b = member(32), a = member(31);
        a.meeting.enableLogReport("uuid-7501", "meeting", "1.2.3");
        b.meeting.startVideo();
        a.enter(7501);
        b.enter(7501);
        a.await("join 32");
        a.meeting.startAudio();
        // Subscribing to 32's big video is expected to produce the subscribe report, and a's
        // startAudio the publish report.
        a.meeting.subScribe(32, StreamState.BAV_SUB_STREAM_BIG_VIDEO, true);

        Map<String, Object> publish = report(a, "publish");
        assertEquals("uuid-7501", publish.get("roomUuid"));
        assertEquals("1.2.3", publish.get("clientVersion"));
        // mediaType 3 for the publish after startAudio; the last test uses the same value to find
        // the audio unsubscribe.
        assertEquals(3, ((EZVideoTalkLogReportManager.PublishEvent) publish.get("rtcStats")).mediaType);
        Map<String, Object> subscribe = report(a, "subscribe");
        assertEquals("user32", ((EZVideoTalkLogReportManager.SubscribeEvent) subscribe.get("rtcStats")).peerId);
        a.await("frame 32");
        report(a, "subscription_plot_time");

        a.meeting.exitMeeting();
        Map<String, Object> quit = report(a, "quit_room");
        assertEquals("user31", quit.get("userId"));
        // The rtcStats of quit_room and unsubscribe are read as JSON through toString, while
        // publish and subscribe are cast.
        assertEquals("room7501", new JSONObject(quit.get("rtcStats").toString()).getString("roomId"));
        assertEquals("user32", new JSONObject(report(a, "unsubscribe").get("rtcStats").toString()).getString("peerId"));
    }

    @Test
    public void stsLogEntriesAreReportedAsTheyCome() throws Exception {
        EZVideoMeetingMember a = member(31);
        a.meeting.enableLogReport("uuid-7502", "meeting", "1.2.3");
        byte[] log = "[{\"eventType\":\"sts_dclog\",\"value\":5}]".getBytes(StandardCharsets.UTF_8);
        // The report text is copied into native memory, and a BavClientStsDcLog points at it.
        Memory text = new Memory(log.length);
        text.write(0, log, 0, log.length);
        Memory data = new Memory(16);
        BavClientStsDcLog stsDcLog = new BavClientStsDcLog(data);
        stsDcLog.logData = text;
        stsDcLog.logDataLen = log.length;
        // write copies the Java fields into the 16-byte block, so onMsg reads them from data.
        stsDcLog.write();

        // Code 42 with the filled block is expected to report the JSON entry under its own
        // eventType, with value 5 kept as a number.
        a.impl().onMsg(0, 42, data, 16, 0, 31);
        assertEquals(5, report(a, "sts_dclog").get("value"));
    }

    @Test
    public void quitRoomEndsTheAudioSubscriptionOfAVideoClientAsQuitRoom() throws Exception {
        EZVideoMeetingMember b = member(34), a = member(33);
        a.meeting.enableLogReport("uuid-7503", "meeting", "1.2.3");
        b.meeting.startVideo();
        enterAndMeet(7503);
        a.meeting.subScribe(34, StreamState.BAV_SUB_STREAM_BIG_VIDEO, true);
        a.await("frame 34");
        // the engine tells that the audio of 34 is there: an audio subscription
        BavClientAudioAvailable audio = new BavClientAudioAvailable(new Memory(16));
        audio.m_uClientId = 34;
        audio.m_sAvailable = 1;
        audio.write();
        // Code 39 delivers the availability structure; a second subscribe report then shows an
        // audio subscription was opened.
        a.impl().onMsg(0, 39, audio.getPointer(), 16, 0, 34);
        a.await("report subscribe", 2);
        // Moves Robolectric's clock 1500 ms ahead, so the audio subscription's totalTime has a
        // known lower bound.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));

        a.meeting.exitMeeting();
        a.await("report quit_room");
        EZVideoTalkLogReportManager.Unsubscribe audioEnd = null;
        synchronized (a.reports) {
            // The last Unsubscribe with mediaType 3 is kept as the end of the audio subscription.
            for (Map<String, Object> report : a.reports) {
                Object stats = report.get("rtcStats");
                if (stats instanceof EZVideoTalkLogReportManager.Unsubscribe && ((EZVideoTalkLogReportManager.Unsubscribe) stats).mediaType == 3) {
                    audioEnd = (EZVideoTalkLogReportManager.Unsubscribe) stats;
                }
            }
        }
        // If no such report came, audioEnd is still null and reading reason fails the test.
        assertEquals(EZVideoTalkLogReportManager.ERTCUnsubscribeReason.ERTCUnsubscribeReasonQuitRoom.ordinal(), audioEnd.reason);
        assertTrue(audioEnd.totalTime >= 1500);
    }
}
