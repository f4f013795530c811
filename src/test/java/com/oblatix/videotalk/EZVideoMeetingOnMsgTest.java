/*
 * Drives EZVideoMeetingImpl.onMsg directly with hand-built JNA structs and checks what each branch
 * changes: encoder commands per stream type, codec consult, audio bitrate percent, screen-share
 * results and a track-count event. Each struct is laid over a zeroed 2048-byte Memory block and
 * its fields are set. write() copies them to native memory, and onMsg gets the pointer and size.
 * Effects are read back through the SDK log lines recorded in setUp, through recorder fields read
 * with EZVideoMeetingMember.field, or through lines the member records.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.videotalk.jna.BavClientAudioAbr;
import com.oblatix.videotalk.jna.BavClientCodecConsult;
import com.oblatix.videotalk.jna.BavClientSBavCmd;
import com.oblatix.videotalk.jna.BavClientScreenShare;
import com.oblatix.videotalk.videomeeting.VideoMeetingParam;
import com.sun.jna.Memory;
import com.sun.jna.Structure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The branches of EZVideoMeetingImpl.onMsg the meeting jobs rest on, for messages the engine
 * stand-in does not send in these forms: encoder commands per stream, codec consult, audio ABR,
 * screen-share results, track count. The structs are built in JNA memory.
 */
@RunWith(RobolectricTestRunner.class)
public class EZVideoMeetingOnMsgTest extends MeetingTestBase {
    private EZVideoMeetingMember a;
    private EZVideoMeetingImpl impl;

    @Before
    public void setUp() throws Exception {
        a = member(41);
        impl = a.impl();
        // the SDK's own log lines, without time and tag
        a.meeting.setLogCallback((type, log) -> {
            if (type == 0) {
                // indexOf finds the first ": ", so a line without one loses only its first
                // character, since -1 + 2 = 1.
                a.record("log " + log.substring(log.indexOf(": ") + 2));
            }
        });
    }

    private static Memory memory() {
        // JNA Memory is not zeroed on allocation; clear() makes every field the test leaves unset
        // read as 0.
        Memory memory = new Memory(2048);
        memory.clear();
        return memory;
    }

    private void onMsg(int eventCode, Structure struct) {
        // write() copies the Java fields into the native block; without it onMsg would read the
        // zeroed memory instead of the values the caller set.
        struct.write();
        impl.onMsg(0, eventCode, struct.getPointer(), struct.size(), 0, 41);
    }

    /**
     * Sends the command as event code 2; stream type 4 reaches the small recorder and stream type
     * 1 the big one, as the test below shows.
     */
    private void encoderCommand(int infoType, int maxBitRate, int streamType) {
        BavClientSBavCmd cmd = new BavClientSBavCmd(memory());
        cmd.m_enInfoType = infoType;
        cmd.m_struEncode.m_iMaxBitRate = maxBitRate;
        cmd.m_eStreamType = streamType;
        onMsg(2, cmd);
    }

    /**
     * Reads a field of a field: first the named recorder held by impl, then the named field inside
     * that recorder.
     */
    private Object recorderField(String recorder, String name) throws Exception {
        return EZVideoMeetingMember.field(EZVideoMeetingMember.field(impl, recorder), name);
    }

    @Test
    public void encoderCommandsReachTheRecorderOfTheirStream() throws Exception {
        a.meeting.setVideoConfig(new VideoConfiguration.Builder().setIfi(60).build());
        a.meeting.enableDualVideoStreamMode(true);
        enterAndMeet(7601);
        a.meeting.startVideo();
        // the engine grants the bitrates asked for at start (stream types 1 and 4)
        a.await("log meeting onMsg m_enInfoType = 0 cmd.m_eStreamType = 1");
        a.await("log meeting onMsg m_enInfoType = 0 cmd.m_eStreamType = 4");
        a.await("log send I Frame videoType = 1 ");

        // Info type 0 with 300000 for stream type 4 must change only the small recorder's mBps;
        // the big one keeps 500 * 1024 = 512000.
        encoderCommand(0, 300_000, 4);
        EZVideoMeetingMember.waitFor("small stream bitrate", () -> (int) recorderField("mSmallVideoRecorder", "mBps") == 300_000);
        assertEquals(500 * 1024, recorderField("mVideoRecorder", "mBps"));

        // Counts the key-frame lines seen so far, so the await below needs exactly one more after
        // info type 1 on stream 1.
        int keyFrames = a.find("log send I Frame videoType = 1 ").size();
        encoderCommand(1, 0, 1);
        a.await("log send I Frame videoType = 1 ", keyFrames + 1);
    }

    @Test
    public void codecConsultFallsBackToH264AndAac() throws Exception {
        // HEVC video and OPUS first give the consult something to switch away from; the first
        // await confirms the encoder really started as video/hevc.
        a.meeting.setVideoConfig(new VideoConfiguration.Builder().setMime("video/hevc").build());
        a.meeting.setOPUSFirst();
        enterAndMeet(7601);
        a.meeting.startVideo();
        a.meeting.startAudio();
        a.await("log onVideoFormatChanged mime = video/hevc");

        BavClientCodecConsult consult = new BavClientCodecConsult(memory());
        consult.videoType = 4;
        consult.audioType = 6;
        // Event 40 with video type 4 and audio type 6 must restart the video encoder as video/avc
        // and reset the audio engine to codec 6.
        onMsg(40, consult);
        a.await("log onVideoFormatChanged mime = video/avc");
        a.await("log [AudioEngine]resetEncodeType codec 6");
    }

    @Test
    public void audioAbrPicksOneOfThreeBitrates() throws Exception {
        enterAndMeet(7601);
        a.meeting.startAudio();
        a.await("anr");
        // The engine field is read only after the "anr" line, once startAudio has built the audio
        // chain.
        Object engine = EZVideoMeetingMember.field(recorderField("mAudioRecorder", "mAudioController"), "mAudioEngine");
        // Each pair maps a percent to the output bitrate expected after event 31: 40 gives 16000,
        // 60 gives 32000 and 95 gives 64000. Each step waits for its value before the next is
        // sent.
        int[][] percentToBps = {{40, 16000}, {60, 32000}, {95, 64000}};
        for (int[] step : percentToBps) {
            BavClientAudioAbr abr = new BavClientAudioAbr(memory());
            abr.uBitratePercent = step[0];
            onMsg(31, abr);
            EZVideoMeetingMember.waitFor("audio bitrate " + step[1],
                    () -> (int) EZVideoMeetingMember.field(engine, "mOutputBitrate") == step[1]);
        }
    }

    private void screenShare(int type, int result) {
        BavClientScreenShare share = new BavClientScreenShare(memory());
        // m_iType is a byte in the struct, so the int is narrowed; the values 1 and 3 used here
        // pass unchanged.
        share.m_iType = (byte) type;
        share.m_sResult = result;
        onMsg(17, share);
    }

    @Test
    public void screenShareResultsReachTheListenerAndALateOneIsDropped() throws Exception {
        enterAndMeet(7601);
        a.meeting.initShareScreen("screen", code -> a.record("shareresult " + code));
        // Type 1 carries a start result for the listener given to initShareScreen, while type 3
        // with result 1 produces the "forcestop" line instead.
        screenShare(1, 0);
        a.await("shareresult 0");
        screenShare(1, 1);
        a.await("shareresult 1");
        screenShare(3, 1);
        a.await("forcestop");

        // After stopShareScreen the type 1 result is dropped, so "shareresult 1" is still seen
        // only once, while type 3 still gives a second "forcestop".
        a.meeting.stopShareScreen();
        screenShare(1, 1);
        screenShare(3, 1);
        a.await("forcestop", 2);
        assertEquals(1, a.find("shareresult 1").size());
    }

    @Test
    public void trackCountChangeGoesOnlyToOnTrackCountChanged() throws Exception {
        // Event 1008 carries a 4-byte int, here 3, for client 42; it must show up only as "tracks
        // 42 3", while event 1006 with no body becomes a notify line.
        Memory mask = memory();
        mask.setInt(0, 3);
        impl.onMsg(0, 1008, mask, 4, 0, 42);
        impl.onMsg(0, 1006, null, 0, 0, 42);
        a.await("tracks 42 3");
        a.await("notify 1006");
        // heard checks at once, so it runs after both awaits, when both messages have been
        // handled.
        assertFalse(a.heard("notify 1008"));
    }

    /** The room password given to enterMeeting stays out of the log. */
    @Test
    public void enterMeetingLogsNotThePassword() throws Exception {
        VideoMeetingParam param = new VideoMeetingParam();
        param.roomId = 4100;
        param.clientId = 41;
        param.password = "pass41";
        param.stsServer = "127.0.0.1";
        param.vcServer = "127.0.0.1";
        a.meeting.enterMeeting(param);
        // The await lets the enterConfluence line arrive before the whole recorded log is scanned
        // for the password.
        a.await("log enterConfluence");
        assertTrue(a.find("log ").stream().noneMatch(l -> l.contains("pass41")));
    }
}
