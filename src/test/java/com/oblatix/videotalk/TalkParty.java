package com.oblatix.videotalk;

import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.oblatix.mediarecoder.ui.CameraLivingView;
import com.oblatix.videotalk.talk.TalkParam;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * One side of a two-way talk in a test: an EZVideoTalk on a CameraLivingView whose callbacks are
 * kept as lines ("roomCreated 100001", "firstFrame 320x240", "result 0,29", ...).
 */
class TalkParty implements EZMessageCallBack {
    static final long TIMEOUT_MS = 10_000;

    final CameraLivingView view;
    final EZVideoTalk talk;
    /** every callback line so far, in order */
    final List<String> seen = new ArrayList<>();

    TalkParty(Context context) {
        view = new CameraLivingView(context);
        talk = new EZVideoTalk(view, context);
        talk.setOnTalkStatusChangeListener(this);
    }

    /** From now on log lines come as callback lines too: "log0 ..." (Java), "log1 ..." (engine). */
    TalkParty withLogs() {
        talk.setLogCallBack((type, log) -> add("log" + type + " " + log));
        return this;
    }

    /** Calls with room 0 through a TalkParam; returns the room id onRoomCreated gives. */
    int call() {
        TalkParam param = new TalkParam();
        param.cltRole = 1;
        if (!talk.start(param)) fail("start failed");
        return Integer.parseInt(await("roomCreated ").substring("roomCreated ".length()));
    }

    /**
     * Answers room roomId the way EZBaseCall does, with an EZ_TALK_PARAM: reason 0 takes the call,
     * 50101 refuses it, 50102 is no answer.
     */
    void answer(int roomId, int reason) {
        JNAApi.EZ_TALK_PARAM.ByReference param = new JNAApi.EZ_TALK_PARAM.ByReference();
        param.m_iCltRole = 2;
        param.m_iRoomId = roomId;
        param.m_iReason = reason;
        if (!talk.start(param)) fail("start failed");
    }

    static Surface surface() {
        return new Surface(new SurfaceTexture(0));
    }

    /** Waits until a callback line starting with prefix has come; returns the first such. */
    String await(String prefix) {
        awaitCount(prefix, 1);
        synchronized (seen) {
            return seen.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
        }
    }

    /** The callback lines so far that start with prefix. */
    List<String> lines(String prefix) {
        synchronized (seen) {
            return seen.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
        }
    }

    /** Waits for an engine log line of this talk that contains part. */
    void awaitEngineLog(String part) {
        awaitCount("log1 [ezwatch]", 1, part);
    }

    /** Waits until n callback lines starting with prefix (and containing part) have come. */
    void awaitCount(String prefix, int n) {
        awaitCount(prefix, n, "");
    }

    void awaitCount(String prefix, int n, String part) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (seen) {
            while (seen.stream().filter(e -> e.startsWith(prefix) && e.contains(part)).count() < n) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) fail(n + " x \"" + prefix + "\" \"" + part + "\" not within " + TIMEOUT_MS + " ms; seen " + seen);
                try {
                    seen.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The talk's engine handle. */
    long handle() throws Exception {
        Field field = EZVideoTalk.class.getDeclaredField("mNative");
        field.setAccessible(true);
        return field.getLong(talk);
    }

    /** The engine stand-in's count of what this talk sent, e.g. "sendBigVideoFrames". */
    long sent(String key) throws Exception {
        return new JSONObject(JNAApi.sJNAApi.ez_meeting_get_statistics(handle())).getLong(key);
    }

    /** Waits until the count has grown by n from what it was when called. */
    void awaitMoreSent(String key, int n) throws Exception {
        long before = sent(key);
        waitFor(() -> {
            try {
                return sent(key) >= before + n;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met within " + TIMEOUT_MS + " ms");
            Thread.sleep(20);
        }
    }

    private void add(String event) {
        synchronized (seen) {
            seen.add(event);
            seen.notifyAll();
        }
    }

    @Override public void onRoomCreated(int roomId) { add("roomCreated " + roomId); }
    @Override public void onJoinRoom(JNAApi.BavJoinInfo info) { add("joinRoom " + info.m_uClientId); }
    @Override public void onQuitRoom(int roomId, int clientId) { add("quitRoom " + clientId); }
    @Override public void onFirstFrameDisplayed(int w, int h, int clientId) { add("firstFrame " + w + "x" + h); }
    @Override public void onOtherHangedUp() { add("hangedUp"); }
    @Override public void onOtherRefused() { add("refused"); }
    @Override public void onOtherNoneAnswered() { add("noneAnswered"); }
    @Override public void onRcvLucidMsg(String line) { add("msg " + line); }
    @Override public void onBadNet(int nTime) { add("badNet " + nTime); }
    @Override public void onBadNetStatistics(double value) { add("badNetStatistics " + value); }
    @Override public void onClientStat(int clientId, int status) { add("clientStat " + clientId + "," + status); }
    @Override public void onClientUpdated(JNAApi.BavJoinInfo info) { add("clientUpdated " + info.m_uClientId); }
    @Override public void onResult(int type, int status) { add("result " + type + "," + status); }
}
