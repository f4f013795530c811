// Stand-in for the vendor Open SDK's voice-talk player (com.videogo.openapi.EZPlayer). It keeps its
// state and posts to its Handler as the talk goes: 113 when startVoiceTalk connects, 114 when the
// talk ends by stopVoiceTalk. It sends and plays no audio; it logs its talk server, microphone
// changes and release.
package com.videogo.openapi;

import android.os.Handler;

import com.videogo.openapi.bean.EZQosParams;
import com.videogo.util.LogUtil;

public class EZPlayer {

    private static final String TAG = "EZPlayer";

    public static final int MSG_VOICETALK_SUCCESS = 113;
    public static final int MSG_VOICETALK_STOP = 114;

    private final String mDeviceSerial;
    private final int mCameraNo;
    private final EZQosParams mQosParams;
    private Handler mHandler;
    private boolean mSoundOn;
    private boolean mSpeakerphoneOn;
    private boolean mMicrophoneOn;
    private boolean mTalking;
    private boolean mReleased;

    EZPlayer(String deviceSerial, int cameraNo, EZQosParams qosParams) {
        mDeviceSerial = deviceSerial;
        mCameraNo = cameraNo;
        mQosParams = qosParams;
        LogUtil.i(TAG, "player " + deviceSerial + " camera " + cameraNo + " talk server "
                + qosParams.szQosTaklIP + ":" + qosParams.iQosTakPort);
    }

    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    public synchronized boolean openSound() {
        mSoundOn = true;
        return true;
    }

    public synchronized void setSpeakerphoneOn(boolean on) {
        mSpeakerphoneOn = on;
    }

    /**
     * @return false when released or already talking
     */
    public synchronized boolean startVoiceTalk() {
        if (mReleased || mTalking) {
            return false;
        }
        mTalking = true;
        mMicrophoneOn = true;
        post(MSG_VOICETALK_SUCCESS);
        return true;
    }

    /**
     * @return false when not talking
     */
    public synchronized boolean stopVoiceTalk() {
        if (!mTalking) {
            return false;
        }
        mTalking = false;
        mMicrophoneOn = false;
        post(MSG_VOICETALK_STOP);
        return true;
    }

    public synchronized boolean openVoiceTalkMicrophone() {
        mMicrophoneOn = mTalking;
        LogUtil.i(TAG, "microphone " + (mMicrophoneOn ? "on" : "off"));
        return mTalking;
    }

    public synchronized boolean closeVoiceTalkMicrophone() {
        mMicrophoneOn = false;
        LogUtil.i(TAG, "microphone off");
        return mTalking;
    }

    /**
     * Ends a talk without a message and drops the handler; the player cannot talk again.
     */
    public synchronized void release() {
        mTalking = false;
        mMicrophoneOn = false;
        mSoundOn = false;
        mHandler = null;
        mReleased = true;
        LogUtil.i(TAG, "released");
    }

    private void post(int what) {
        if (mHandler != null) {
            mHandler.obtainMessage(what, 0, 0).sendToTarget();
        }
    }
}
