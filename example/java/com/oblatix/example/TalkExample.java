/*
 * Runs TalkActivity under Robolectric: it grants camera and microphone permissions, waits until
 * both parties show a first frame, has the caller hang up, then waits until the answerer hears it.
 * Each wait fails with an AssertionError after 10 s, and the finally block tears the activity down
 * either way.
 */
package com.oblatix.example;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

/**
 * Runs TalkActivity under Robolectric with the stand-ins:
 * mvn -B test -Dtest=TalkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TalkExample {

    @Test
    public void talk() throws InterruptedException {
        // Granted before setup, because setup runs onCreate, which starts the call.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<TalkActivity> controller = Robolectric.buildActivity(TalkActivity.class).setup();
        try {
            runUiUntil(controller.get().mSeeEachOther);
            controller.get().hangUp();
            runUiUntil(controller.get().mHungUp);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper, as Android would, until the latch opens (at most 10 s). */
    private static void runUiUntil(CountDownLatch latch) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < deadline) {
            // Idling runs queued main-thread tasks, such as the answer the caller's onRoomCreated
            // posts through runOnUiThread; without it the answerer never starts.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (latch.getCount() > 0) throw new AssertionError("the talk did not get that far within 10 s");
    }
}
