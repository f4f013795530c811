package com.oblatix.videotalk;

/**
 * Each session posts its audio-routing init to its handler thread, and release lets that thread
 * run what is already queued, so on a slow machine the init can come after the last stop's or
 * release's uninit. Robolectric forgets the registered receivers at the end of each test, so such
 * a late init would make every later uninit on the shared EZAudioManager throw. Called last in a
 * tearDown: waits for the released sessions' handler threads to end, then undoes a late init
 * while this test's receiver is still registered.
 */
public final class AudioRouting {

    private AudioRouting() {
    }

    public static void settle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("EZVideoTalkHandler")) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        EZAudioManager.getInstance().uninit();
    }
}
