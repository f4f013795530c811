/*
 * Tests OblatixVoiceCall under Robolectric. setUp grants the record permission, starts the
 * platform server and records every callback into mEvents as text. The player's work shows up as
 * log lines under the EZPlayer tag, which player() reads after running the main looper. tearDown
 * releases the call and stops the server.
 */
package com.oblatix.sdk.videotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.videogo.exception.BaseSdkRuntimeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import platformserver.PlatformServer;

/**
 * Device voice talk: OblatixVoiceCall with the platform server and EZPlayer stand-ins.
 * The player posts to the main looper, which the test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class OblatixVoiceCallTest {

    private Application mApp;
    private final List<String> mEvents = new ArrayList<>();
    private OblatixVoiceCall mCall;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PlatformServer.start();
        mCall = new OblatixVoiceCall(new EvcMsgCallback() {
            @Override
            public void onMessage(int code, String msg) {
                mEvents.add("message " + code + " " + msg);
            }

            @Override
            public void onCallEstablished(int width, int height, int clientId) {
                mEvents.add("established");
            }

            @Override
            public void onOtherHangedUp() {
                mEvents.add("hanged up");
            }
        });
    }

    @After
    public void tearDown() {
        mCall.release();
        PlatformServer.stop();
    }

    /** the player's lines since the last call, after the main looper has run */
    private static List<String> player() {
        // Idling the main looper first lets posted player work log its lines. Clearing the log
        // afterwards means each call sees only new lines.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EZPlayer")) {
            lines.add(item.msg);
        }
        ShadowLog.clear();
        return lines;
    }

    @Test
    public void voiceTalkRunsOnAPlayerForTheDevicesServer() {
        mCall.startVideoTalk(mApp, "DEV000003");
        // The player is made for the serial on camera 1, using the talk server address the test
        // expects for that device.
        assertEquals(List.of("player DEV000003 camera 1 talk server 127.0.0.1:8555"), player());
        assertEquals(List.of("established"), mEvents);

        // Stopping and then reopening audio turns the microphone off and then on, in that order.
        mCall.stopAudio();
        mCall.openAudio();
        assertEquals(List.of("microphone off", "microphone on"), player());
        // Ending the talk reports "hanged up" to the callback, after the earlier "established".
        mCall.stopVoiceTalk();
        player();
        assertEquals(List.of("established", "hanged up"), mEvents);
        mCall.release();
        assertEquals(List.of("released"), player());
    }

    @Test
    public void unknownDeviceThrowsAndNoRecordPermissionMakesNoPlayer() {
        try {
            // An unknown serial throws instead of reporting through the callback.
            mCall.startVideoTalk(mApp, "DEV999999");
            fail("no BaseSdkRuntimeException");
        } catch (BaseSdkRuntimeException expected) {
        }
        // Without the record permission no player line is logged, and the callback gets the
        // permission error code with its message.
        Shadows.shadowOf(mApp).denyPermissions(Manifest.permission.RECORD_AUDIO);
        mCall.startVideoTalk(mApp, "DEV000001");
        assertEquals(List.of(), player());
        assertEquals(List.of("message " + EvcErrorMessage.LACK_OF_RECORD_AUDIO_PERMISSION.code
                + " lack of record permission"), mEvents);
    }
}
