package com.oblatix.example;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.widget.LinearLayout;

import com.oblatix.mediarecoder.ui.CameraLivingView;
import com.oblatix.videotalk.EZMessageCallBack;
import com.oblatix.videotalk.EZVideoTalk;
import com.oblatix.videotalk.JNAApi;
import com.oblatix.videotalk.talk.TalkParam;

import java.util.concurrent.CountDownLatch;

/**
 * A two-way video talk between a caller and an answering party in one room: each has its own
 * preview view and talk; the caller calls with room 0 and the answering party answers the room id
 * the caller got. Every callback is printed.
 */
public class TalkActivity extends Activity {
    /** both parties saw the other's first frame */
    final CountDownLatch mSeeEachOther = new CountDownLatch(2);
    /** the answering party heard the caller hang up */
    final CountDownLatch mHungUp = new CountDownLatch(1);

    private EZVideoTalk mCaller;
    private EZVideoTalk mAnswerer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraLivingView callerView = new CameraLivingView(this);
        CameraLivingView answererView = new CameraLivingView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.addView(callerView);
        layout.addView(answererView);
        setContentView(layout);

        mCaller = new EZVideoTalk(callerView, this);
        mCaller.setOnTalkStatusChangeListener(new Printer("caller"));
        mCaller.setDisplay(remoteSurface());
        mAnswerer = new EZVideoTalk(answererView, this);
        mAnswerer.setOnTalkStatusChangeListener(new Printer("answerer"));
        mAnswerer.setDisplay(remoteSurface());

        TalkParam call = new TalkParam();
        call.cltRole = 1; // calling, room 0: the engine makes a room
        mCaller.start(call);
    }

    /** In an app the room id reaches the other phone through the app's own signalling. */
    private void answer(int roomId) {
        TalkParam answer = new TalkParam();
        answer.cltRole = 2; // listening
        answer.roomId = roomId;
        mAnswerer.start(answer);
    }

    void hangUp() {
        mCaller.stop();
    }

    @Override
    protected void onDestroy() {
        mCaller.release();
        mAnswerer.release();
        super.onDestroy();
    }

    /** Robolectric draws no TextureView, so the surface one would hand over is made here. */
    private static Surface remoteSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    private class Printer implements EZMessageCallBack {
        private final String mName;

        Printer(String name) {
            mName = name;
        }

        private void print(String line) {
            System.out.println("[" + mName + "] " + line);
        }

        @Override
        public void onRoomCreated(int roomId) {
            print("onRoomCreated " + roomId);
            if (this.mName.equals("caller")) runOnUiThread(() -> answer(roomId));
        }

        @Override
        public void onJoinRoom(JNAApi.BavJoinInfo info) {
            print("onJoinRoom client " + info.m_uClientId);
        }

        @Override
        public void onQuitRoom(int roomId, int clientId) {
            print("onQuitRoom room " + roomId + " client " + clientId);
        }

        @Override
        public void onFirstFrameDisplayed(int width, int height, int clientId) {
            print("onFirstFrameDisplayed " + width + "x" + height + " client " + clientId);
            mSeeEachOther.countDown();
        }

        @Override
        public void onOtherHangedUp() {
            print("onOtherHangedUp");
            mHungUp.countDown();
        }

        @Override
        public void onOtherRefused() {
            print("onOtherRefused");
        }

        @Override
        public void onOtherNoneAnswered() {
            print("onOtherNoneAnswered");
        }

        @Override
        public void onRcvLucidMsg(String line) {
            print("onRcvLucidMsg " + line);
        }

        @Override
        public void onBadNet(int nTime) {
            print("onBadNet " + nTime);
        }

        @Override
        public void onBadNetStatistics(double dbSendKbpsValue) {
            print("onBadNetStatistics " + dbSendKbpsValue);
        }

        @Override
        public void onClientStat(int clientId, int status) {
            print("onClientStat client " + clientId + " status " + status);
        }

        @Override
        public void onClientUpdated(JNAApi.BavJoinInfo info) {
            print("onClientUpdated client " + info.m_uClientId);
        }

        @Override
        public void onResult(int type, int status) {
            print("onResult " + type + "," + status);
        }
    }
}
