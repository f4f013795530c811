/*
 * Runs a two-way voice talk with one device through the Ezviz player API and reports call events
 * to an EvcMsgCallback. startVideoTalk checks the record permission, looks up the talk server for
 * the device, builds a player with those QoS settings and starts talk. The other public methods
 * act on that stored player and do nothing before one exists. Player events come back through
 * VoiceHandler, which maps message codes to callback methods, and every public method synchronizes
 * on the instance.
 */
package com.oblatix.sdk.videotalk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.oblatix.sdk.videotalk.bean.ServerInfo;
import com.oblatix.sdk.videotalk.common.ServerInfoManager;
import com.oblatix.sdk.videotalk.exception.InitRuntimeException;
import com.videogo.exception.BaseSdkRuntimeException;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZQosParams;
import com.videogo.util.LogUtil;

public class OblatixVoiceCall {

    private Context mContext;

    private EvcMsgCallback msgCallback;

    private ServerInfo mServerInfo;
    private EZPlayer mEZPlayer;

    public OblatixVoiceCall(EvcMsgCallback callBack) throws InitRuntimeException {
        msgCallback = callBack;
    }

    public synchronized void  startVideoTalk(Context context, String deviceSerial) {

        mContext = context;

        // Without RECORD_AUDIO the callback gets an onMessage error and the method returns
        // quietly, with no player created.
        if (!hasEnoughPermission()) {
            return;
        }

        EZQosParams ezQosParams = new EZQosParams();
        // A lookup failure is caught inside getServerInfoForDevice and comes back as null, which
        // the else branch turns into a runtime exception.
        mServerInfo = getServerInfoForDevice(deviceSerial);
        if (mServerInfo != null) {
            ezQosParams.iQosTakPort         = mServerInfo.port;
            ezQosParams.szQosTaklIP         = mServerInfo.domain;
            ezQosParams.iQosTalkVersion     = 1;
            ezQosParams.qosRepTimeout = 60;
            // A player from an earlier start is released before it is replaced.
            if (mEZPlayer != null) {
                mEZPlayer.release();
            }
            mEZPlayer = EzvizAPI.getInstance().createPlayer(deviceSerial, 1, ezQosParams);
            mEZPlayer.openSound();
            mEZPlayer.setSpeakerphoneOn(true);
            // The handler is bound to the context's main looper, so callback methods run on the UI
            // thread.
            mEZPlayer.setHandler(new VoiceHandler(context));
            mEZPlayer.startVoiceTalk();
        } else {
            throw new BaseSdkRuntimeException("获取 Qos Server 失败");
        }
    }

    public synchronized void stopVoiceTalk() {
        if (null != mEZPlayer) {
            mEZPlayer.stopVoiceTalk();
        }
    }

    public synchronized void stopAudio() {
        if (null != mEZPlayer){
            mEZPlayer.closeVoiceTalkMicrophone();
        }
    }

    public synchronized void openAudio(){
        if (null != mEZPlayer){
            mEZPlayer.openVoiceTalkMicrophone();
        }
    }

    public synchronized void release() {
        if (null != mEZPlayer) {
            mEZPlayer.release();
            // The callback is cleared only when a player exists, so events still queued in
            // VoiceHandler reach no listener after release.
            msgCallback = null;
        }
    }

    /**
     * Turns any exception from the lookup into a null return after printing its stack trace.
     */
    private ServerInfo getServerInfoForDevice(String deviceSerial){
        ServerInfo serverInfo = null;
        try {
            serverInfo = ServerInfoManager.getInstance().getServerInfo(deviceSerial);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverInfo;
    }

    class VoiceHandler extends Handler {

        private Context mContext;

        public VoiceHandler(Context context) {
            super(context.getMainLooper());
            this.mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {

            if (null != msgCallback) {

                switch (msg.what) {
                    // Code 113 calls onCallEstablished with all-zero arguments, 114 picks
                    // no-answer or hang-up by arg1, and 115 calls onOtherRefused. Any other code
                    // only reaches the logging below.
                    case 113:
                        msgCallback.onCallEstablished(0, 0, 0);
                        break;
                    case 114:
                        // 320015: the other side did not answer
                        if (msg.arg1 == 320015) {
                            msgCallback.onOtherNoneAnswered();
                        } else {
                            msgCallback.onOtherHangedUp();
                        }
                        break;
                    case 115:
                        msgCallback.onOtherRefused();
                        break;
                    default:
                        break;
                }

            }
            // Logging and the toast run even when the callback is null.
            LogUtil.d("VoiceHandler", msg.what + "   " + msg.arg1);
            // Every message, mapped or not, is shown as a long toast of what and arg1 on the
            // handler's context.
            Toast.makeText(mContext, msg.what + "   " + msg.arg1, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasEnoughPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before Android M permissions are granted at install time, so only M and later check
            // at run time.
            if(mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                msgCallback.onMessage(EvcErrorMessage.LACK_OF_RECORD_AUDIO_PERMISSION.code, "lack of record permission");
                return false;
            }
        }
        return true;
    }

}
