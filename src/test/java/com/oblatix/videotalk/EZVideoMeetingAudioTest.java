/*
 * Checks that audio settings made on an EZVideoMeeting land in the fields of the AudioEngine
 * behind the member's audio recorder and its SoftAudioController, read by reflection. Further
 * tests check that room audio is played, handed to OnPCMListener, or sent from external capture.
 * Tests make members with member, enter them with enterAndMeet, and wait for the text lines
 * recorded by each member through its await. The last two tests drive a SoftAudioController
 * directly, with no meeting.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.mediaplayer.audio.AudioCodecParam;
import com.mediaplayer.audio.AudioEngine;
import com.mediaplayer.audio.AudioEngineParam;
import com.oblatix.mediarecoder.configuration.AECParam;
import com.oblatix.mediarecoder.configuration.AGCParam;
import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.videotalk.custom.SoftAudioController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Meeting audio settings reach SoftAudioController and the audio engine; the room's PCM
 * reaches OnPCMListener or is played; external capture is sent and handed to AudioDataCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class EZVideoMeetingAudioTest extends MeetingTestBase {
    /** The audio engine of the member's SoftAudioController. */
    private static AudioEngine engine(EZVideoMeetingMember member) throws Exception {
        // Follows mAudioRecorder, then its mAudioController, then that controller's mAudioEngine;
        // the result is null while the controller holds no engine, which the playback check waits
        // out.
        Object recorder = EZVideoMeetingMember.field(member.impl(), "mAudioRecorder");
        return (AudioEngine) EZVideoMeetingMember.field(EZVideoMeetingMember.field(recorder, "mAudioController"), "mAudioEngine");
    }

    private static Object engineField(EZVideoMeetingMember member, String name) throws Exception {
        return EZVideoMeetingMember.field(engine(member), name);
    }

    private static String describe(byte[] data, int size) {
        // The size plus a hash of only the first size bytes, so the same PCM gives the same line
        // on the sending and the receiving member.
        return size + " bytes #" + Arrays.hashCode(Arrays.copyOf(data, size));
    }

    private static EZVideoMeeting.OnPCMListener pcmListener(EZVideoMeetingMember member) {
        // Records each callback on the member: PCM as "pcm " plus describe, the format as "format
        // <rate> <bits>".
        return new EZVideoMeeting.OnPCMListener() {
            @Override
            public void onPCMCallback(byte[] data, int size) {
                member.record("pcm " + describe(data, size));
            }

            @Override
            public void onAudioFormat(int sampleRate, int sampleBit) {
                member.record("format " + sampleRate + " " + sampleBit);
            }
        };
    }

    @Test
    public void audioSettingsReachTheAudioEngineAndTheRoomIsPlayed() throws Exception {
        EZVideoMeetingMember a = member(11), b = member(12);
        AGCParam agcParam = new AGCParam();
        agcParam.agc_gain_level = 9;
        AECParam aecParam = new AECParam();
        aecParam.mDLFReq = 300;
        // Every member gets the same settings before entering, so a's capture engine and b's
        // playback engine are both built from them.
        for (EZVideoMeetingMember m : mMembers) {
            m.meeting.setOPUSFirst();
            m.meeting.setAudioConfiguration(new AudioConfiguration.Builder().setAec(false).build());
            m.meeting.setAgcType(3);
            m.meeting.setAGCParam(agcParam);
            m.meeting.setAECParam(aecParam);
            m.meeting.setPlayANREnable(false);
            m.meeting.setCaptureANREnable(false);
            m.meeting.setCaptureANRAlgorithm(AudioConfiguration.ANRAlgorithm.ANR_ALGORITHM_EZ, "voice.model");
            m.meeting.setRecordSource(7);
            m.meeting.setPlayStreamType(3);
        }
        enterAndMeet(7301);
        a.meeting.startAudio();
        // The engine's fields are read only after the ANR algorithm callback has been heard.
        a.await("anr ANR_ALGORITHM_EZ");

        AudioCodecParam record = (AudioCodecParam) engineField(a, "mRecordParam");
        // setOPUSFirst is expected to show as codec type 9 at 48000 Hz;
        // anEncodeTypeAskedForAfterReleaseIsUsedByTheNextStart expects the same 9 for OPUS.
        assertEquals(9, record.nCodecType);
        assertEquals(48000, record.nSampleRate);
        assertEquals(3, engineField(a, "mAgcType"));
        assertEquals(9, ((AudioCodecParam.AgcParam) engineField(a, "mAgcParam")).agc_gain_level);
        assertEquals(2, engineField(a, "mAecType"));
        assertEquals(300, ((AudioEngineParam) engineField(a, "mAecParam")).D_LFREQ);
        boolean[] anrOpen = (boolean[]) engineField(a, "mAnrOpen");
        // Both ANR switches were turned off, and indexes 1 and 2 of mAnrOpen are expected to be
        // false.
        assertFalse(anrOpen[1]);
        assertFalse(anrOpen[2]);
        // ANR_ALGORITHM_EZ is stored as 3, next to the model name passed with it.
        assertEquals(3, engineField(a, "m3AEZAlgorithm"));
        assertEquals("voice.model", engineField(a, "mEZ3AAlgorithmModel"));
        assertEquals(7, engineField(a, "mRecordSource"));

        // without the system's echo cancellation the room's PCM is played by the audio engine,
        // also for a member that only listens
        EZVideoMeetingMember.waitFor("room sound played", () -> engine(b) != null && engine(b).getPlayedBytes() > 0);
        assertEquals(48000, ((AudioCodecParam) engineField(b, "mPlayParam")).nSampleRate);
        assertEquals(3, engineField(b, "mPlayStreamType"));
        b.meeting.enableRoomSound(false);
        // Playing is expected to stop as soon as enableRoomSound(false) returns, with no wait.
        assertFalse((Boolean) engineField(b, "mPlaying"));

        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The audio mode stays normal while the meeting runs; only the speakerphone switch changes
        // below.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        b.meeting.setSpeakerPhoneOn(true);
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void pcmOfAnotherMemberReachesTheListenerAlsoAfterEnteringAgain() throws Exception {
        EZVideoMeetingMember a = member(11), b = member(12);
        b.meeting.setOnPCMListener(pcmListener(b));
        enterAndMeet(7302);
        a.meeting.startAudio();
        // The listener first hears the format, 16000 and 1, then PCM chunks of 640 bytes.
        b.await("format 16000 1");
        b.await("pcm 640 bytes");

        b.meeting.exitMeeting();
        a.await("quit 12");
        b.enter(7302);
        // A second join line for 12 shows b is back in the room.
        a.await("join 12", 2);
        // Counts the PCM lines heard before re-entering, so the next await needs one line newer
        // than those.
        int received = b.find("pcm").size();
        b.await("pcm", received + 1);
        // A second format line shows the listener was told the format again after re-entering.
        b.await("format 16000 1", 2);
    }

    @Test
    public void externalCaptureIsSentAndHandedToTheAudioDataCallback() throws Exception {
        EZVideoMeetingMember a = member(11), b = member(12);
        // With inner capture off, the PCM sent is the one given to inputAudioCaptureData.
        a.meeting.setAudioConfiguration(new AudioConfiguration.Builder().setCaptureInner(false).build());
        a.meeting.setAudioDataCallback((data, trackId) -> a.record("sent " + describe(data, data.length)));
        b.meeting.setOnPCMListener(pcmListener(b));
        enterAndMeet(7303);
        a.meeting.startAudio();
        byte[] pcm = new byte[640];
        // A fixed pattern, i times 7 cut to a byte, so the hash in describe identifies these exact
        // bytes.
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }

        a.meeting.inputAudioCaptureData(pcm, pcm.length);
        a.await("sent " + describe(pcm, pcm.length));
        // b must receive the same 640 bytes, as far as the hash tells.
        b.await("pcm " + describe(pcm, pcm.length));
    }

    @Test
    public void aPlayStartThatFailsLeavesNoEngineBehind() throws Exception {
        SoftAudioController controller = new SoftAudioController(RuntimeEnvironment.getApplication());
        // the engine takes no play parameters without a sample rate
        controller.startPlay(0);
        // After the failed start the controller keeps no engine.
        assertNull(EZVideoMeetingMember.field(controller, "mAudioEngine"));
    }

    @Test
    public void anEncodeTypeAskedForAfterReleaseIsUsedByTheNextStart() throws Exception {
        SoftAudioController controller = new SoftAudioController(RuntimeEnvironment.getApplication());
        controller.start();
        controller.release();
        // The encode type is set while no engine exists, between release and the next start.
        controller.resetEncodeType(AudioConfiguration.EZAudioType.AUDIO_TYPE_OPUS);
        controller.start();
        try {
            Object engine = EZVideoMeetingMember.field(controller, "mAudioEngine");
            // OPUS is expected as codec type 9 in the new engine's record parameters.
            assertEquals(9, ((AudioCodecParam) EZVideoMeetingMember.field(engine, "mRecordParam")).nCodecType);
        } finally {
            // In finally, so a failed assertion still releases the controller.
            controller.release();
        }
    }
}
