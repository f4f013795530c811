package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;

import com.oblatix.videotalk.jna.BavClientStsDcLog;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting.StreamState;
import com.sun.jna.Memory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Job 12: with enableLogReport the meeting's messages become reports that reach onLogReport.
 */
@RunWith(RobolectricTestRunner.class)
public class EZVideoMeetingLogReportTest extends MeetingTestBase {
    /** Waits for the first report of eventType. */
    private static Map<String, Object> report(EZVideoMeetingMember member, String eventType) throws Exception {
        List<Map<String, Object>> found = new ArrayList<>();
        EZVideoMeetingMember.waitFor("report " + eventType, () -> {
            synchronized (member.reports) {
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
        a.meeting.subScribe(32, StreamState.BAV_SUB_STREAM_BIG_VIDEO, true);

        Map<String, Object> publish = report(a, "publish");
        assertEquals("uuid-7501", publish.get("roomUuid"));
        assertEquals("1.2.3", publish.get("clientVersion"));
        assertEquals(3, ((EZVideoTalkLogReportManager.PublishEvent) publish.get("rtcStats")).mediaType);
        Map<String, Object> subscribe = report(a, "subscribe");
        assertEquals("user32", ((EZVideoTalkLogReportManager.SubscribeEvent) subscribe.get("rtcStats")).peerId);
        a.await("frame 32");
        report(a, "subscription_plot_time");

        a.meeting.exitMeeting();
        Map<String, Object> quit = report(a, "quit_room");
        assertEquals("user31", quit.get("userId"));
        assertEquals("room7501", new JSONObject(quit.get("rtcStats").toString()).getString("roomId"));
        assertEquals("user32", new JSONObject(report(a, "unsubscribe").get("rtcStats").toString()).getString("peerId"));
    }

    @Test
    public void stsLogEntriesAreReportedAsTheyCome() throws Exception {
        EZVideoMeetingMember a = member(31);
        a.meeting.enableLogReport("uuid-7502", "meeting", "1.2.3");
        byte[] log = "[{\"eventType\":\"sts_dclog\",\"value\":5}]".getBytes(StandardCharsets.UTF_8);
        Memory text = new Memory(log.length);
        text.write(0, log, 0, log.length);
        Memory data = new Memory(16);
        BavClientStsDcLog stsDcLog = new BavClientStsDcLog(data);
        stsDcLog.logData = text;
        stsDcLog.logDataLen = log.length;
        stsDcLog.write();

        a.impl().onMsg(0, 42, data, 16, 0, 31);
        assertEquals(5, report(a, "sts_dclog").get("value"));
    }
}
