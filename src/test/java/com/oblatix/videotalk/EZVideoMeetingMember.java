/*
 * Wraps one EZVideoMeeting and acts as its callback: each callback is turned into a text line
 * appended under a lock, and onLogReport also keeps the map in reports. Tests wait on those lines
 * with await, which blocks on the list's monitor and is woken by record's notifyAll, or poll any
 * condition with waitFor; both give up after TIMEOUT_MS. field reaches private state by
 * reflection, so tests can inspect the meeting's implementation and its audio objects. enter
 * builds a fixed VideoMeetingParam for a room.
 */
package com.oblatix.videotalk;

import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.oblatix.mediarecoder.configuration.AudioConfiguration;
import com.oblatix.videotalk.jna.BavClientAudioAvailable;
import com.oblatix.videotalk.jna.BavClientJoinInfo;
import com.oblatix.videotalk.jna.BavClientShareAvailable;
import com.oblatix.videotalk.jna.BavClientVideoAvailable;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;
import com.oblatix.videotalk.videomeeting.VideoMeetingParam;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One member of a meeting in the EZVideoMeeting*Test classes: its EZVideoMeeting, and what its
 * callback heard, as lines of text ("join 12", "frame 11 352x288", ...).
 */
class EZVideoMeetingMember extends EZVideoMeetingCallBack {
    /**
     * 20 seconds, shared by await and waitFor.
     */
    static final long TIMEOUT_MS = 20_000;

    final EZVideoMeeting meeting = new EZVideoMeeting(RuntimeEnvironment.getApplication());
    final int clientId;
    /**
     * Guarded by its own monitor: record writes it from callback threads, find reads it, and await
     * waits on it.
     */
    private final List<String> mEvents = new ArrayList<>();
    /** what reached onLogReport */
    final List<Map<String, Object>> reports = new ArrayList<>();

    EZVideoMeetingMember(int clientId) {
        this.clientId = clientId;
        // Registered at construction, so callbacks from the first enterMeeting are not missed.
        meeting.setMsgCallBack(this);
    }

    static Surface surface() {
        return new Surface(new SurfaceTexture(0));
    }

    /** A private field of target or of its superclasses, e.g. field(meeting, "impl"). */
    static Object field(Object target, String name) throws ReflectiveOperationException {
        // Walks up from the runtime class, and the first class declaring name wins, so a subclass
        // field hides a superclass one of the same name. If no class declares it, the
        // NoSuchFieldException from Object is rethrown.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed because the fields read are private.
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    EZVideoMeetingImpl impl() throws ReflectiveOperationException {
        return (EZVideoMeetingImpl) field(meeting, "impl");
    }

    /** Enters room roomId as client clientId, user "user" + clientId; servers are this machine. */
    void enter(int roomId) {
        VideoMeetingParam param = new VideoMeetingParam();
        param.roomId = roomId;
        param.clientId = clientId;
        param.customerId = "user" + clientId;
        // The ids follow the numbers, so client 31 in room 7501 is "user31" in "room7501", as the
        // log report test expects.
        param.userRoomId = "room" + roomId;
        // Both servers are the loopback address, on ports 6000 and 6001.
        param.stsServer = "127.0.0.1";
        param.stsPort = 6000;
        param.vcServer = "127.0.0.1";
        param.vcPort = 6001;
        meeting.enterMeeting(param);
    }

    void record(String event) {
        synchronized (mEvents) {
            mEvents.add(event);
            // Wakes every await blocked on mEvents, so each rechecks its prefix count.
            mEvents.notifyAll();
        }
    }

    /** Waits until condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms; an exception from condition propagates at once, and fail throws once
        // TIMEOUT_MS has passed.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until an event that starts with prefix has come, and returns the first. */
    String await(String prefix) throws InterruptedException {
        return await(prefix, 1);
    }

    /** Waits until times events that start with prefix have come, and returns the last. */
    String await(String prefix, int times) throws InterruptedException {
        // The deadline is fixed once, so wakeups for unrelated events do not extend the wait.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (mEvents) {
            while (true) {
                // find locks mEvents again, which works because the monitor is reentrant.
                List<String> found = find(prefix);
                if (found.size() >= times) {
                    // With times 2 the second matching line is returned, e.g. await("join 12", 2)
                    // after a member entered twice.
                    return found.get(times - 1);
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    // The message lists every line heard, to show what came instead.
                    fail("client " + clientId + " did not get " + times + " x \"" + prefix + "\"; got " + mEvents);
                }
                // wait releases the monitor so record can add; left is positive here, which
                // matters because wait(0) would wait without limit.
                mEvents.wait(left);
            }
        }
    }

    /** The events so far that start with prefix. */
    List<String> find(String prefix) {
        // A new list, so callers can use it after the lock is released.
        List<String> found = new ArrayList<>();
        synchronized (mEvents) {
            for (String event : mEvents) {
                if (event.startsWith(prefix)) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    boolean heard(String prefix) {
        return !find(prefix).isEmpty();
    }

    @Override
    public void onJoinSucceed() {
        record("joined");
    }

    @Override
    public void onJoinRoom(BavClientJoinInfo joinClient) {
        // m_sCustomId is decoded as UTF-8 and trimmed, which strips trailing NUL padding, giving
        // e.g. "join 12 user12".
        record("join " + joinClient.m_uClientId + " "
                + new String(joinClient.m_sCustomId, StandardCharsets.UTF_8).trim());
    }

    @Override
    public void onQuitRoom(int roomId, int clientId) {
        // The client comes first, so tests can await "quit 12" whatever the room.
        record("quit " + clientId + " room " + roomId);
    }

    @Override
    public void onMoveOut(ConstVideoMeeting.MoveRoomReason moveRoomReason) {
        record("moveout " + moveRoomReason);
    }

    @Override
    public void onClientVideoAvailable(BavClientVideoAvailable available) {
        record("video " + available.m_uClientId + " " + available.m_sAvailable);
    }

    @Override
    public void onClientAudioAvailable(BavClientAudioAvailable available) {
        record("audio " + available.m_uClientId + " " + available.m_sAvailable);
    }

    @Override
    public void onShareStateChange(BavClientShareAvailable available) {
        record("share " + available.m_uClientId + " " + available.m_sAvailable);
    }

    @Override
    public void onFirstFrameDisplayed(int width, int height, int clientId) {
        record("frame " + clientId + " " + width + "x" + height);
    }

    @Override
    public void onRecvCustomMsg(int clientId, byte[] msg, int length) {
        // Only the first length bytes of msg are decoded.
        record("msg " + clientId + " " + new String(msg, 0, length, StandardCharsets.UTF_8));
    }

    @Override
    public void onTrackCountChanged(int mask, int clientId) {
        record("tracks " + clientId + " " + mask);
    }

    @Override
    public void onForceStopShareScreen() {
        record("forcestop");
    }

    @Override
    public void onNotify(int notify) {
        record("notify " + notify);
    }

    @Override
    public void onANRAlgorithmUsed(AudioConfiguration.ANRAlgorithm algorithm) {
        record("anr " + algorithm);
    }

    @Override
    public void onLogReport(Map<String, Object> info) {
        synchronized (reports) {
            // The map is stored before the line is recorded, so a test that awaited "report X" can
            // then find the map in reports.
            reports.add(info);
        }
        record("report " + info.get("eventType"));
    }
}
