package com.oblatix.videotalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

import com.oblatix.mediarecoder.configuration.VideoConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 6, screen sharing in a two-way talk. */
@RunWith(RobolectricTestRunner.class)
public class EZVideoTalkShareScreenTest extends TalkTestBase {
    private static final int REQUEST = 7;

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void theScreenIsSharedRecordedAndStopped() throws Exception {
        TalkParty sharer = party();
        TalkParty viewer = party();
        connect(sharer, viewer);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        sharer.talk.setScreenRecordConfiguration(new VideoConfiguration.Builder().setFps(10).build());
        sharer.talk.startShareScreen(activity, REQUEST, "screen");
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(REQUEST, request.requestCode);
        sharer.talk.onActivityResult(REQUEST, Activity.RESULT_OK, projectionGrant());

        sharer.await("result 0,17");
        viewer.await("result 0,13");
        sharer.awaitMoreSent("sendShareVideoFrames", 3);

        File record = new File(mTmp.getRoot(), "screen/record.mp4");
        sharer.talk.startScreenRecord(record.getPath());
        sharer.awaitMoreSent("sendShareVideoFrames", 3);
        sharer.talk.stopScreenRecord();
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(Files.readAllBytes(record.toPath()), 4));

        sharer.talk.stopShareScreen();
        // the viewer is told that sharing is off, which a second "on" (1) would not do
        viewer.awaitCount("result 0,13", 2);
        // camera frames go out through the same handler after the screen frames queued before
        sharer.awaitMoreSent("sendBigVideoFrames", 3);
        long sent = sharer.sent("sendShareVideoFrames");
        sharer.awaitMoreSent("sendBigVideoFrames", 5);
        assertEquals(sent, sharer.sent("sendShareVideoFrames"));
    }

    /**
     * What the system's capture dialog gives back when the user agrees: a projection binder.
     * Robolectric has no projection service, so this one allows everything and does nothing.
     */
    private static Intent projectionGrant() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "projection grant";
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }
}
