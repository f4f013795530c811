/*
 * Tests switch logging on and off through DebugUtils, EZGlobalSDK and a talk's own switch, then
 * check which lines arrive. Parties that use withLogs record Java log lines as "log0" and engine
 * lines as "log1". The test also checks which Java lines end up in the external-storage log file.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Environment;

import com.oblatix.videotalk.debug.DebugUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The log switches, the log callback (Java lines 0, engine lines 1) and the log file (Java lines). */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest extends TalkTestBase {

    @After
    public void restoreLogging() {
        // Saving to file and the print switch are global, so both are reset here to keep one test
        // from affecting the next.
        DebugUtils.stopSaveLogToFile();
        EZGlobalSDK.setLogPrintEnable(true);
    }

    @Test
    public void bothKindsOfLineReachTheCallbackAndJavaLinesTheFile() throws Exception {
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DebugUtils.startSaveLogToFile(mApp);
        assertTrue(DebugUtils.isSavingLogToFile());

        TalkParty caller = party().withLogs();
        caller.call();
        caller.await("log0 ");
        caller.awaitEngineLog("ez_talk_start");
        DebugUtils.stopSaveLogToFile();
        assertFalse(DebugUtils.isSavingLogToFile());
        // This call starts after saving has stopped, so its start line must not reach the file.
        party().withLogs().call();

        String file = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "1_confluence/video_talk_log.txt").toPath()), StandardCharsets.UTF_8);
        // The split keeps trailing empty parts because of -1, so the count is parts minus one; one
        // occurrence gives two parts, and the count is 1.
        assertEquals(file, 1, file.split("/EZVideoTalk: start version", -1).length - 1);
        // Engine lines reach the callback but are not written to the file.
        assertFalse(file, file.contains("ez_talk_start"));
    }

    @Test
    public void noLinesWhilePrintingIsOff() {
        TalkParty caller = party().withLogs();
        // Printing is off when the talk starts, so its start lines must never arrive.
        EZGlobalSDK.setLogPrintEnable(false);
        caller.call();
        // The per-talk switch turns printing back on; mute then produces both an engine line and a
        // Java line.
        caller.talk.setLogPrintEnable(true);
        caller.talk.mute(true, 0);
        caller.awaitEngineLog("ez_talk_mute");
        caller.await("log0 ");

        // The "log" prefix covers both Java and engine lines.
        List<String> lines = caller.lines("log");
        assertTrue(lines.toString(), lines.stream().noneMatch(e -> e.contains("ez_talk_start") || e.contains("start version")));
    }

    @Test
    public void withoutStoragePermissionNoFileIsKept() {
        DebugUtils.startSaveLogToFile(mApp);
        assertFalse(DebugUtils.isSavingLogToFile());
    }
}
