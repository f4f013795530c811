/*
 * Drives StreamControlImplForPlayback end to end. Every test builds its instances through create,
 * which writes each native callback event, app message and app frame into synchronized lists.
 * Tests then poll those lists with waitFor until the expected state appears. The native callback
 * is wrapped, so mEvents shows the raw order while the original callback still receives every
 * event. syncWorker posts a latch to the work handler, so it returns only after all tasks posted
 * earlier have run; tests use it before counting frames after a stop. tearDown stops and
 * uninitialises every instance before it stops the platform server.
 */
package com.oblatix.sdk.streamctrl.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblatix.sdk.streamctrl.EscDataCallback;
import com.oblatix.sdk.streamctrl.EscMessageCallback;
import com.oblatix.sdk.streamctrl.StreamCallbackEx;
import com.videogo.errorlayer.ErrorLayer;
import com.videogo.openapi.EZConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import platformserver.PlatformServer;

/**
 * Playback of recorded video against the native stream client and platform server
 * stand-ins. Frames carry {media time ms, sequence, rate}; see stubs/native/ezstreamclient.h.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamControlImplForPlaybackTest {

    /**
     * Serial the platform server knows; DEV999999 is used as the unknown device, which yields
     * NOT_FOUND.
     */
    private static final String SERIAL = "DEV000001";

    /** what reaches the native callback ("msgN", "dataN"), in order */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
    /** codes that reach the app's EscMessageCallback */
    private final List<Integer> mMessages = Collections.synchronizedList(new ArrayList<>());
    /** frames that reach the app's EscDataCallback: media time, sequence, rate, arrival (ms) */
    private final List<long[]> mFrames = Collections.synchronizedList(new ArrayList<>());
    /**
     * Text of each data-type-1 callback, decoded as UTF-8; entry 0 is the header that describes
     * the requested segment.
     */
    private final List<String> mHeaders = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every instance created, so tearDown can stop and release each one even when an assertion
     * fails partway through.
     */
    private final List<StreamControlImplForPlayback> mPlaybacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
    }

    @After
    public void tearDown() throws Exception {
        for (StreamControlImplForPlayback playback : mPlaybacks) {
            playback.stop();
            playback.unInit();
        }
        PlatformServer.stop();
    }

    @Test
    public void playbackGetsMessageZeroThenTheSegmentsData() throws Exception {
        StreamControlImplForPlayback playback = create(SERIAL);
        playback.init();
        playback.setPlaybackParam(at(10, 0, 0), at(10, 0, 1));
        playback.start();

        // The one-second segment at 40 ms per frame gives exactly 25 frames. The 200 ms sleep
        // gives any extra frame time to show up before the count is checked.
        waitFor(() -> mFrames.size() >= 25);
        Thread.sleep(200);
        assertEquals(25, mFrames.size());
        // Code 0 must reach the native callback before any data, followed by the type-1 header and
        // then a type-2 data event.
        assertEquals(List.of("msg0", "data1", "data2"), new ArrayList<>(mEvents).subList(0, 3));
        // Channel 1 comes from create. The begin and end times carry the digits set by at(),
        // written with a Z suffix.
        assertEquals("serial=DEV000001;channel=1;route=1;begin=20240501T100000Z;end=20240501T100001Z",
                mHeaders.get(0));
        // Frame i carries media time start + 40·i ms and sequence i; for example, frame 24 sits at
        // start + 960 ms.
        for (int i = 0; i < 25; i++) {
            assertEquals(utc(10, 0, 0) + 40L * i, mFrames.get(i)[0]);
            assertEquals(i, mFrames.get(i)[1]);
        }
    }

    @Test
    public void seekAndRateChangeWhatArrivesAndStopEndsIt() throws Exception {
        StreamControlImplForPlayback playback = create(SERIAL);
        playback.init();
        playback.setPlaybackParam(at(10, 0, 0), at(11, 0, 0));
        playback.start();
        // Waits for a few frames first, so the seek hits a stream that is already running.
        waitFor(() -> mFrames.size() >= 3);

        playback.seek(at(10, 30, 0));
        // The first frame at 10:30 restarts its sequence at 0. A single msg0 shows the seek did
        // not reopen the stream with a new code-0 message.
        int seekFrame = waitForFrame(utc(10, 30, 0));
        assertEquals(0, mFrames.get(seekFrame)[1]);
        assertEquals(1, Collections.frequency(mEvents, "msg0"));

        // The rate change takes its position as a value converted by PlayUtil, not as a Calendar.
        playback.setPlaybackRate(EZConstants.EZPlaybackRate.RATE_16, PlayUtil.changeCalendarToOblatixTime(at(10, 45, 0)));
        int rateFrame = waitForFrame(utc(10, 45, 0));
        waitFor(() -> mFrames.size() > rateFrame + 80);
        // The third field of a frame is its rate, so the first frame at 10:45 must read 16.
        assertEquals(16, mFrames.get(rateFrame)[2]);
        // 80 frames are 3.2 s of media: at rate 16 they take 0.2 s
        assertTrue(mFrames.get(rateFrame + 80)[3] - mFrames.get(rateFrame)[3] < 1600);

        // syncWorker lets the queued stop task run. An unchanged count after another 300 ms shows
        // that no frame arrives later.
        playback.stop();
        syncWorker(playback);
        int count = mFrames.size();
        Thread.sleep(300);
        assertEquals(count, mFrames.size());
    }

    @Test
    public void afterTheSegmentEndsPlaybackStopsAndReportsTheTimeout() throws Exception {
        StreamControlImplForPlayback playback = create(SERIAL);
        playback.init();
        playback.setPlaybackParam(at(10, 0, 0), at(10, 0, 1));
        playback.start();

        // The expected app code is obtained through ErrorLayer rather than written as a literal.
        int timeout = ErrorLayer.getErrorLayer(2, 400906).errorCode;
        waitFor(() -> mMessages.contains(timeout));
        // All 25 frames of the one-second segment have arrived by the time the code is reported.
        assertEquals(25, mFrames.size());
        // stopped: the monitor, which fires every second until then, reports only once
        syncWorker(playback);
        // 1.5 s spans at least one more monitor period, so a second report would show up here.
        Thread.sleep(1500);
        assertEquals(List.of(timeout), mMessages);
    }

    @Test
    public void badSegmentAndUnknownDeviceAreReported() throws Exception {
        StreamControlImplForPlayback playback = create(SERIAL);
        playback.init();
        // An end time before the start time makes a bad segment: the error reaches the app and no
        // frame is delivered.
        playback.setPlaybackParam(at(10, 0, 10), at(10, 0, 0));
        playback.start();
        waitFor(() -> mMessages.contains(ErrorLayer.getErrorLayer(31, 1).errorCode));
        assertTrue(mFrames.isEmpty());

        // An unknown serial fails already during init, and the app receives the server's NOT_FOUND
        // code. This instance shares the test's lists and is cleaned up by tearDown.
        create("DEV999999").init();
        waitFor(() -> mMessages.contains(PlatformServer.NOT_FOUND));
    }

    @Test
    public void tokenCodesSevenAndEightRefreshTheToken() throws Exception {
        // A negative lifetime makes the token fetched during init already expired. syncWorker
        // waits for that fetch before the lifetime is restored to 60 s.
        PlatformServer.setTokenLifetime(-1000);
        StreamControlImplForPlayback playback = create(SERIAL);
        playback.init();
        syncWorker(playback);
        PlatformServer.setTokenLifetime(60000);
        playback.setPlaybackParam(at(10, 0, 0), at(11, 0, 0));

        // init got an expired token
        playback.start();
        waitFor(() -> !mFrames.isEmpty());
        // Code 8 on the native callback comes before the successful code 0: the token is refreshed
        // and the stream still opens.
        assertEquals(List.of("msg8", "msg0"), new ArrayList<>(mEvents).subList(0, 2));

        // the token opened one stream: the next start has none
        playback.stop();
        syncWorker(playback);
        mEvents.clear();
        mFrames.clear();
        // The second start sees code 7 and then 0. An empty mMessages shows that neither token
        // code was passed on to the app.
        playback.start();
        waitFor(() -> !mFrames.isEmpty());
        assertEquals(List.of("msg7", "msg0"), new ArrayList<>(mEvents).subList(0, 2));
        assertTrue(mMessages.isEmpty());
    }

    /**
     * Builds an instance for channel 1 and routes its app callbacks into the lists. A data
     * callback of type 1 is treated as text; any other type is read as one long and two ints
     * (ByteBuffer's default big-endian order) and stamped with its arrival time in ms.
     */
    private StreamControlImplForPlayback create(String serial) {
        StreamControlImplForPlayback playback = new StreamControlImplForPlayback(serial, 1);
        mPlaybacks.add(playback);
        playback.setMessageCallback(new EscMessageCallback() {
            @Override
            public void onMessage(int errorCode, String msg) {
                mMessages.add(errorCode);
            }
        });
        playback.setDataCallback(new EscDataCallback() {
            @Override
            public void onData(int dataType, byte[] data, int size) {
                if (dataType == 1) {
                    mHeaders.add(new String(data, 0, size, StandardCharsets.UTF_8));
                } else {
                    ByteBuffer frame = ByteBuffer.wrap(data);
                    mFrames.add(new long[]{frame.getLong(), frame.getInt(), frame.getInt(), System.currentTimeMillis()});
                }
            }
        });
        // Replaces the instance's native callback with a wrapper that logs each event and then
        // forwards it to the original, so playback behaves as before.
        final StreamCallbackEx callback = playback.mStreamCallback;
        playback.mStreamCallback = new StreamCallbackEx() {
            @Override
            public void onDataCallBack(int dataType, byte[] data, int size) {
                mEvents.add("data" + dataType);
                callback.onDataCallBack(dataType, data, size);
            }

            @Override
            public void onMessageCallBack(int msgType, int errorCode) {
                mEvents.add("msg" + errorCode);
                callback.onMessageCallBack(msgType, errorCode);
            }
        };
        return playback;
    }

    /** waits until the tasks posted to the worker so far have run */
    private static void syncWorker(StreamControlImplForPlayback playback) throws InterruptedException {
        // Relies on the handler running tasks in the order they were posted. The test fails if the
        // worker stays busy for 10 s.
        CountDownLatch latch = new CountDownLatch(1);
        playback.mWorkHandler.post(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails the test once 15 s have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** the index of the first frame of that media time */
    private int waitForFrame(long mediaTime) throws InterruptedException {
        // A one-element array lets the lambda write the index. The scan stops at the first match
        // and holds the list's lock, because frames are added from another thread.
        int[] index = {-1};
        waitFor(() -> {
            synchronized (mFrames) {
                for (int i = 0; i < mFrames.size() && index[0] < 0; i++) {
                    index[0] = mFrames.get(i)[0] == mediaTime ? i : -1;
                }
            }
            return index[0] >= 0;
        });
        return index[0];
    }

    /**
     * Fields are cleared first, so the time is in the default zone with 0 ms.
     */
    private static Calendar at(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MAY, 1, hour, minute, second);
        return calendar;
    }

    /** the media time the stream client gives those digits (it reads them as UTC) */
    private static long utc(int hour, int minute, int second) {
        // Same digits as at(), but read in UTC.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(2024, Calendar.MAY, 1, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
