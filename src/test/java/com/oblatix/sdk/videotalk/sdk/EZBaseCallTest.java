package com.oblatix.sdk.videotalk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.oblatix.mediarecoder.controller.EZMediaRecorder;
import com.oblatix.sdk.videotalk.EvcErrorMessage;
import com.oblatix.sdk.videotalk.EvcLocalWindowView;
import com.oblatix.sdk.videotalk.EvcMsgCallback;
import com.oblatix.sdk.videotalk.EvcParam;
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcAuthType;
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcClientType;
import com.oblatix.sdk.videotalk.EvcParamValueEnum.EvcOperationEnum;
import com.oblatix.videotalk.JNAApi;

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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platformserver.PlatformServer;

/**
 * 1:1 video call (job 16) between EZBaseCall instances over the loop-back engine, with the
 * platform server stand-in for tokens and device servers.
 */
@RunWith(RobolectricTestRunner.class)
public class EZBaseCallTest {

    private Application mApp;
    private final List<EZBaseCall> mCalls = new ArrayList<>();

    /** the events a call's EvcMsgCallback gets, as short strings */
    static class Events extends EvcMsgCallback {
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(int code, String msg) {
            queue.add("message " + code + " " + msg);
        }

        @Override
        public void onRoomCreated(int roomId) {
            queue.add("room " + roomId);
        }

        @Override
        public void onJoinRoom(JNAApi.BavJoinInfo info) {
            queue.add("join " + info.m_uClientId);
        }

        @Override
        public void onQuitRoom(int roomId, int clientId) {
            queue.add("quit " + clientId);
        }

        @Override
        public void onCallEstablished(int width, int height, int clientId) {
            queue.add("established " + width + "x" + height);
        }

        @Override
        public void onOtherRefused() {
            queue.add("refused");
        }

        @Override
        public void onOtherNoneAnswered() {
            queue.add("none answered");
        }

        @Override
        public void onOtherHangedUp() {
            queue.add("hanged up");
        }

        /** the next event starting with prefix; the ones before it are dropped */
        String next(String prefix) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            for (long left; (left = deadline - System.currentTimeMillis()) > 0; ) {
                String event = queue.poll(left, TimeUnit.MILLISECONDS);
                if (event != null && event.startsWith(prefix)) {
                    return event;
                }
            }
            throw new AssertionError("no event " + prefix);
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        PlatformServer.start();
    }

    @After
    public void tearDown() {
        for (EZBaseCall call : mCalls) {
            call.release();
        }
        PlatformServer.stop();
    }

    private EZBaseCall newCall(Events events) {
        EZBaseCall call = new EZBaseCall(new EvcLocalWindowView(mApp), new VideoCallParams(), events);
        mCalls.add(call);
        return call;
    }

    private static EvcParam param(EvcOperationEnum operation, int roomId) {
        EvcParam param = new EvcParam();
        param.operation = operation;
        param.roomId = roomId;
        param.serverIp = "127.0.0.1";
        param.serverPort = 8660;
        param.password = "pw";
        return param;
    }

    private static int roomOf(String event) {
        return Integer.parseInt(event.substring("room ".length()));
    }

    @Test
    public void callAnsweredWithTheRoomIdConnectsBothAndHangUpReachesTheOther() throws Exception {
        Events callerEvents = new Events();
        Events answerEvents = new Events();
        EZBaseCall caller = newCall(callerEvents);
        EZBaseCall answerer = newCall(answerEvents);

        caller.startVideoTalk(param(EvcOperationEnum.CALL, 0));
        caller.setDisplay(new Surface(new SurfaceTexture(0)));
        int roomId = roomOf(callerEvents.next("room "));
        answerer.startVideoTalk(param(EvcOperationEnum.ANSWER, roomId));
        answerer.setDisplay(new Surface(new SurfaceTexture(0)));

        assertEquals("room " + roomId, answerEvents.next("room "));
        answerEvents.next("join ");
        callerEvents.next("join ");
        assertEquals("established 480x640", answerEvents.next("established "));
        assertEquals("established 480x640", callerEvents.next("established "));

        caller.stopVideoTalk();
        answerEvents.next("hanged up");
    }
}
