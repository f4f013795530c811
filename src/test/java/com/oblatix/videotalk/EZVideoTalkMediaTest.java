/*
 * Checks a two-way talk between TalkParty instances: messages in text and bytes, stopping and
 * starting video, muting, speaker, camera switch, display window, audio-only and video-only
 * setups, a JPEG screenshot of the local view and a local record file. Sent-frame counts, read by
 * sent and waited on by awaitMoreSent, act as a clock: assertNoMoreSent lets one count advance
 * while proving another stands still. The failure cases cover a talk with no view or not started,
 * paths that cannot be made, and a delta frame given to MediaProcessor before any codec config.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import com.oblatix.mediarecoder.camera.CameraHolder;
import com.oblatix.mediarecoder.configuration.CameraConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Messages, media control and local capture to file during a two-way talk. */
@RunWith(RobolectricTestRunner.class)
public class EZVideoTalkMediaTest extends TalkTestBase {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void eachMessageReachesThePeerWithItsTextOrBytes() {
        TalkParty caller = party();
        TalkParty answerer = party();
        connect(caller, answerer);

        assertEquals(0, caller.talk.sendTransferData("transfer text"));
        // Only the first 14 bytes go out: "transfer bytes" is 14 characters, so " and more" never
        // reaches the peer.
        assertEquals(0, caller.talk.sendTransferData("transfer bytes and more".getBytes(StandardCharsets.UTF_8), 14));
        assertEquals(0, caller.talk.sendCustomMsg("custom text"));
        assertEquals(0, caller.talk.sendCustomMsg("custom bytes".getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, answerer.talk.sendTransferData("answer"));

        answerer.await("msg transfer text");
        answerer.await("msg transfer bytes");
        answerer.await("msg custom text");
        answerer.await("msg custom bytes");
        caller.await("msg answer");
        // The four messages must arrive in the order sent, with none doubled, before the
        // answerer's own message line list is compared.
        assertEquals(Arrays.asList("msg transfer text", "msg transfer bytes", "msg custom text", "msg custom bytes"),
                answerer.lines("msg "));
    }

    @Test
    public void videoStopsAndComesBackAndMutingTheMicStopsAudio() throws Exception {
        TalkParty caller = party().withLogs();
        connect(caller, party());
        // Video is running before it is stopped, so the stop is checked against a live stream.
        caller.awaitMoreSent("sendBigVideoFrames", 1);

        caller.talk.stopVideo();
        // With video stopped, audio frames keep flowing and serve as the clock while the video
        // count must stand still.
        assertNoMoreSent(caller, "sendBigVideoFrames", "sendAudioFrames");
        caller.talk.startVideo();
        caller.awaitMoreSent("sendBigVideoFrames", 5);

        caller.talk.muteLocal(true);
        // The engine log confirms the mute before checking; then video is the clock and the audio
        // count must stop.
        caller.awaitEngineLog("syncMuteStat 1");
        assertNoMoreSent(caller, "sendAudioFrames", "sendBigVideoFrames");
    }

    @Test
    public void speakerPeerMuteCameraAndWindowControlsTakeEffect() throws Exception {
        TalkParty caller = party().withLogs();
        TalkParty answerer = party().withLogs();
        connect(caller, answerer);

        caller.talk.setSpeakerOn(false);
        assertFalse(caller.talk.isSpeakerphoneOn());
        caller.talk.setSpeakerOn(true);
        assertTrue(caller.talk.isSpeakerphoneOn());

        caller.talk.mute(true);
        caller.awaitEngineLog("ez_talk_mute -1 client"); // JNA passes true as -1

        // CameraHolder.instance() returns the same holder each time here, so the facing read
        // before the switch can be compared with the one after.
        CameraConfiguration.Facing facing = CameraHolder.instance().getFacing();
        caller.talk.switchCamera();
        assertNotEquals(facing, CameraHolder.instance().getFacing());

        // a window set once the peer is known is used at once
        answerer.talk.setDisplay(TalkParty.surface());
        // A display set after connect shows the peer's first frame at 640x480.
        answerer.await("firstFrame 640x480");
        answerer.talk.refreshWindow();
        answerer.awaitEngineLog("ez_talk_refreshWindow client");
    }

    @Test
    public void configAVLeavesOutAudioOrVideo() throws Exception {
        TalkParty videoOnly = party();
        // configAV takes audio first and video second: (false, true) sends only video, (true,
        // false) only audio.
        videoOnly.talk.configAV(false, true);
        TalkParty audioOnly = party();
        audioOnly.talk.configAV(true, false);
        audioOnly.talk.setDisplay(TalkParty.surface());
        connect(videoOnly, audioOnly);

        // The audio-only party still receives the peer's video, so a first frame reaches its
        // surface.
        audioOnly.await("firstFrame ");
        audioOnly.awaitMoreSent("sendAudioFrames", 25);
        videoOnly.awaitMoreSent("sendBigVideoFrames", 5);
        // The left-out medium stays at 0 even after the other party has sent 25 audio or 5 video
        // frames.
        assertEquals(0, videoOnly.sent("sendAudioFrames"));
        assertEquals(0, audioOnly.sent("sendBigVideoFrames"));
    }

    @Test
    public void screenshotIsAJpegOfTheViewAndTheLocalRecordHoldsTheVideo() throws Exception {
        TalkParty caller = party();
        caller.call();
        // Laying out the view at 320x180 gives the screenshot a known size; the folders
        // shots/today do not exist yet, so localScreenshot must create them.
        caller.view.layout(0, 0, 320, 180);

        File shot = new File(mTmp.getRoot(), "shots/today/shot.jpg");
        assertTrue(caller.talk.localScreenshot(shot.getPath()));
        BufferedImage image = ImageIO.read(shot);
        assertEquals(320, image.getWidth());
        assertEquals(180, image.getHeight());

        File record = new File(mTmp.getRoot(), "records/today/record.mp4");
        assertTrue(caller.talk.startLocalVideoRecord(record.getPath()));
        caller.awaitMoreSent("sendBigVideoFrames", 5);
        assertTrue(caller.talk.stopLocalVideoRecord());
        // Robolectric's MediaMuxer writes the samples of the added track as they come, without the
        // MP4 boxes: the file holds the H.264 frames
        byte[] bytes = Files.readAllBytes(record.toPath());
        // More than 20 bytes must be written, and the file must open with the 4-byte start code 0
        // 0 0 1 of the first frame.
        assertTrue(bytes.length > 5 * 4);
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(bytes, 4));
    }

    @Test
    public void withoutAViewOrATalkCaptureAndMessagesFail() throws Exception {
        // With no view, both screenshot and record return false; release sits in finally so the
        // talk is freed even when an assertion fails.
        EZVideoTalk noView = new EZVideoTalk(mApp);
        try {
            assertFalse(noView.localScreenshot(new File(mTmp.getRoot(), "a.jpg").getPath()));
            assertFalse(noView.startLocalVideoRecord(new File(mTmp.getRoot(), "a.mp4").getPath()));
        } finally {
            noView.release();
        }

        // A party that never connected or called: record start fails and every send returns -1.
        EZVideoTalk notStarted = party().talk;
        assertFalse(notStarted.startLocalVideoRecord(new File(mTmp.getRoot(), "b.mp4").getPath()));
        assertEquals(-1, notStarted.sendTransferData("x"));
        assertEquals(-1, notStarted.sendTransferData(new byte[]{1}, 1));
        assertEquals(-1, notStarted.sendCustomMsg("x"));
        assertEquals(-1, notStarted.sendCustomMsg(new byte[]{1}));
    }

    @Test
    public void aFolderThatCannotBeMadeOrAFileThatCannotBeOpenedFails() throws Exception {
        TalkParty caller = party();
        caller.call();
        // newFile makes a plain file, so no folder can be made under it; a folder named record.mp4
        // cannot be opened as the output file.
        File notAFolder = mTmp.newFile("file");

        assertFalse(caller.talk.localScreenshot(new File(notAFolder, "sub/shot.jpg").getPath()));
        assertFalse(caller.talk.startLocalVideoRecord(new File(notAFolder, "sub/record.mp4").getPath()));
        assertFalse(caller.talk.startLocalVideoRecord(mTmp.newFolder("record.mp4").getPath()));
    }

    @Test
    public void aDeltaFrameBeforeTheCodecConfigIsTaken() {
        MediaProcessor processor = new MediaProcessor(1, new Handler(Looper.getMainLooper()));
        byte[] frame = {0, 0, 0, 1, 0x41, 1, 2, 3};
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, size 8, presentation time 40000 microseconds, and flags 0, so it is neither
        // key frame nor codec config; the test passes as long as onVideoEncode takes it without
        // throwing.
        info.set(0, frame.length, 40_000, 0);
        processor.onVideoEncode(ByteBuffer.wrap(frame), info, 0);
    }

    /** Once what was queued is sent, count key stands still while count clock goes on. */
    private static void assertNoMoreSent(TalkParty party, String key, String clock) throws Exception {
        // The first wait drains frames queued before the stop, which could still raise key; only
        // then is key read while the clock advances 10 more frames.
        party.awaitMoreSent(clock, 8);
        long before = party.sent(key);
        party.awaitMoreSent(clock, 10);
        assertEquals(before, party.sent(key));
    }
}
