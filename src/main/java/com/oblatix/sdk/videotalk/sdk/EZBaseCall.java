/*
 * Wraps an EZVideoTalk session around one local preview view. The constructor sets camera capture
 * and encoder settings from VideoCallParams and starts a private handler thread. startVideoTalk
 * checks an EvcParam, fills a native EZ_TALK_PARAM structure field by field and starts the talk,
 * while an inner listener relays engine events to the caller's EvcMsgCallback. The start, stop,
 * audio, video and release methods share the instance lock, and delayed or deferred work runs on
 * the handler thread. After the constructor, failures in permission checks, parameter checks,
 * token or server lookup are reported through the callback instead of thrown. release clears the
 * listener and the callback and quits the handler thread.
 */
package com.oblatix.sdk.videotalk.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.oblatix.mediarecoder.configuration.CameraConfiguration;
import com.oblatix.mediarecoder.configuration.VideoConfiguration;
import com.oblatix.mediarecoder.ui.CameraLivingView;
import com.oblatix.sdk.videotalk.EvcErrorMessage;
import com.oblatix.sdk.videotalk.EvcLocalWindowView;
import com.oblatix.sdk.videotalk.EvcMsgCallback;
import com.oblatix.sdk.videotalk.EvcParam;
import com.oblatix.sdk.videotalk.EvcParamValueEnum;
import com.oblatix.sdk.videotalk.bean.ServerInfo;
import com.oblatix.sdk.videotalk.common.ServerInfoManager;
import com.oblatix.sdk.videotalk.common.StreamTokenManager;
import com.oblatix.sdk.videotalk.exception.InitRuntimeException;
import com.oblatix.videotalk.EZErrorCodeConstants;
import com.oblatix.videotalk.EZMessageCallBack;
import com.oblatix.videotalk.EZVideoTalk;
import com.oblatix.videotalk.JNAApi;
import com.videogo.util.LogUtil;

import java.util.Arrays;

public class EZBaseCall {

    static {
        // Runs once, when the class is first loaded, and logs the module name and version tag.
        Log.i("ModuleInfo", "ModuleName:video-talk,ModuleVersion:v1.1.0.20201111.2030");
    }

    private static final String TAG = EZBaseCall.class.getSimpleName();
    /**
     * Native talk engine, created in the constructor around the local view; every media call in
     * this class forwards to it.
     */
    protected EZVideoTalk mEZVideoTalk = null;
    /**
     * Receives all results and events; it is set once in the constructor and stays non-null until
     * release sets it to null.
     */
    protected EvcMsgCallback mEvcMsgCallback = null;
    private Context mContext = null;
    protected HandlerThread mHandlerThread = null;
    /**
     * Bound to mHandlerThread's looper, so the delayed video start and stop and the stop after a
     * permission failure run on that thread, not on the caller's thread.
     */
    protected Handler mHandler = null;
    /**
     * Read only by setDefaultParams, so a change takes effect at the next startVideoTalk, not in a
     * running talk.
     */
    private boolean isSaveRtp = false;
    private CameraLivingView mView;
    /**
     * Kept for the bitrate bounds that setDefaultParams copies into each talk parameter; the
     * encoder settings in the constructor use the same bps and maxBps.
     */
    private VideoCallParams vcParams;

    /**
     * Private, so every instance goes through the checking constructor.
     */
    private EZBaseCall() {

    }

    public EZBaseCall(EvcLocalWindowView localView, VideoCallParams params, EvcMsgCallback evcMsgCallback)
            throws InitRuntimeException {
        vcParams = params;
        // A null view or callback fails fast with an InitRuntimeException carrying the
        // init-failure code, before any engine object or thread is created.
        if (localView == null) {
            throw InitRuntimeException.create(EvcErrorMessage.FAILED_TO_INIT_VIDEO_CALL_OBJECT.code, "EvcLocalWindowView can not be null!");
        }
        if (evcMsgCallback == null) {
            throw InitRuntimeException.create(EvcErrorMessage.FAILED_TO_INIT_VIDEO_CALL_OBJECT.code, "EvcMsgCallback can not be null!");
        }
        mView = localView;
        // Posted so the hide runs on the view's UI thread; the preview stays hidden until
        // startVideo or a talk with video enabled shows it.
        localView.post(new Runnable() {
            @Override
            public void run() {
                mView.setVisibility(View.INVISIBLE);
            }
        });
        mContext = localView.getContext();
        mEZVideoTalk = new EZVideoTalk(localView, mContext);
        mEvcMsgCallback = evcMsgCallback;
        // Capture and encoder settings are fixed here, once per instance; fps feeds both, and the
        // preview size is passed height first, then width, with portrait orientation.
        CameraConfiguration.Builder cameraCfgBld = new CameraConfiguration.Builder()
                .setFps(params.fps)
                .setPreview(params.cameraHeight, params.cameraWidth)
                .setOrientation(CameraConfiguration.Orientation.PORTRAIT);
        mEZVideoTalk.setCameraConfiguration(cameraCfgBld.build());
        VideoConfiguration.Builder encoderCfgBld = new VideoConfiguration.Builder().setMime(params.mime).setSize(params.encoderWidth, params.encoderHeight)
                .setBps(params.bps, params.maxBps).setFps(params.fps).setIfi(params.IFI);
        mEZVideoTalk.setVideoConfiguration(encoderCfgBld.build());

        // Registered here and again in every startVideoTalk, because stopVideoTalk and release
        // clear it.
        mEZVideoTalk.setOnTalkStatusChangeListener(new MyEZMessageCallBack());

        // The thread is started before its looper is read; HandlerThread.getLooper waits until the
        // started thread has created its looper.
        mHandlerThread = new HandlerThread("video talk thread!");
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Forwards straight to the engine without the instance lock, unlike the audio and video
     * toggles below.
     */
    public void mute(final boolean mute,int clientId){
        LogUtil.d(TAG,"mute: "+mute+" clientId: "+clientId);
        mEZVideoTalk.mute(mute,clientId);
    }

    public void switchCamera(){
        mEZVideoTalk.switchCamera();
    }

    public void refreshWindow(final int clientId){
        mEZVideoTalk.refreshWindow(clientId);
    }

    /**
     * Forwards -1 as the clientId, the same value setDisplay(Surface) passes.
     */
    public void refreshWindow(){
        refreshWindow(-1);
    }

    public void setDisplay(Surface surface,int clientId){
        mEZVideoTalk.setDisplay(surface,clientId);
    }
    public void setDisplay(Surface surface){
        setDisplay(surface,-1);
    }

    public void setLogPrintEnable(boolean enable) {
        mEZVideoTalk.setLogPrintEnable(enable);
    }

    /**
     * The lock is on this instance. The talk thread's stop after a permission failure takes it
     * too.
     */
    public synchronized void startVideoTalk(final EvcParam evcParam) {
        startVideoTalkNoLock(evcParam);
    }

    /**
     * Goes through stopVideoTalkNoLock, which clears the listener before stopping, so events
     * raised during the stop do not reach the callback.
     */
    public synchronized void stopVideoTalk() {
        stopVideoTalkNoLock();
    }

    /**
     * Mutes only through muteLocal, with no clientId; the clientId-based mute method takes one.
     */
    public synchronized void stopAudio() {
        mEZVideoTalk.muteLocal(true);
    }

    public synchronized void startAudio() {
        mEZVideoTalk.muteLocal(false);
    }

    /**
     * Does nothing after release, since release sets mView to null. Visibility changes on the
     * calling thread, and the engine call runs 300 ms later on the talk thread, after this method
     * has returned and released the lock.
     */
    public synchronized void startVideo() {
        if (mView == null) {
            return;
        }
        mView.setVisibility(View.VISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEZVideoTalk.startVideo();
            }
        }, 300); //底层窗口显示view状态有延时, 延迟接口调用
    }

    /**
     * Same pattern as startVideo, but the view is hidden first and the engine call waits 200 ms
     * instead of 300 ms.
     */
    public synchronized void stopVideo() {
        if (mView == null) {
            return;
        }
        mView.setVisibility(View.INVISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEZVideoTalk.stopVideo();
            }
        }, 200); //底层窗口显示view状态有延时, 延迟接口调用
    }

    /**
     * The listener is cleared before the engine is released, so no event arrives during the
     * release. Quitting the handler thread then drops any video start or stop still pending, and
     * the visibility methods become no-ops because mView is null.
     */
    public synchronized void release() {
        mEZVideoTalk.setOnTalkStatusChangeListener(null);
        mEZVideoTalk.release();
        mEvcMsgCallback = null;
        mHandlerThread.quit();
        mView = null;
    }

    private void startVideoTalkNoLock(final EvcParam evcParam) {
        // Runs first, so a missing permission or an invalid param is reported through the callback
        // and no native parameters are built. Below API 23 permissions are granted at install, so
        // the check passes.
        if (!hasEnoughPermission() || !isValidParam(evcParam)) {
            return;
        }

        // Every native field is set on this one JNA structure and reaches native memory only
        // through write() at the end, so each early return below leaves the engine untouched and
        // reports through the callback.
        JNAApi.EZ_TALK_PARAM.ByReference ezTalkParam = new JNAApi.EZ_TALK_PARAM.ByReference();

        ezTalkParam.m_iCltRole = evcParam.operation.code;
        ezTalkParam.m_iRoomId = evcParam.roomId;
        ezTalkParam.m_iOtherCltType = evcParam.otherClientType.code;
        ezTalkParam.m_iCltType = evcParam.selfClientType.code;
        ezTalkParam.m_iStreamType = evcParam.streamType.code;
        ezTalkParam.m_iClientId = evcParam.clientId;
        // The address is copied as default-charset bytes; they must fit in m_szVcAddr, otherwise
        // System.arraycopy throws IndexOutOfBoundsException, and the bytes after the copy stay
        // zero. The same size rule applies to every later byte copy into the structure.
        byte[] vcAddrs = evcParam.m_VcAddr.getBytes();
        Arrays.fill(ezTalkParam.m_szVcAddr, (byte) 0);
        System.arraycopy(vcAddrs, 0, ezTalkParam.m_szVcAddr, 0, vcAddrs.length);
        ezTalkParam.m_iVcPort = evcParam.m_Port;

        // Left at the structure's default when no device stream type is given.
        if (evcParam.devStreamType != null) {
            ezTalkParam.m_iDevStreamType = evcParam.devStreamType.code;
        }
        // The return value is ignored: with an empty serverIp or a non-positive serverPort the STS
        // fields stay unset here, which isValidParam allows only for a CALL to a meeting device or
        // child watch; for a child watch they are filled later from ServerInfoManager.
        setServerInfo(ezTalkParam, evcParam.serverIp, evcParam.serverPort);

        // Uses vcParams and the current isSaveRtp value at the time of this call.
        setDefaultParams(ezTalkParam);

        if (!evcParam.needToken) {
            //认证token: test_token&password=xxx
            String token = "test_token&password=" + evcParam.password;
            System.arraycopy(token.getBytes(), 0, ezTalkParam.m_szAuthToken, 0, token.getBytes().length);
        } else {

            // The token source depends on authType: ROOM_PASSWORD builds it from the platform
            // stream token, the password and the roomId, and any other type uses setStreamToken,
            // which leaves out the roomId. For example, an empty password and roomId 12 give the
            // stream token followed by "&password=&roomId=12".
            ezTalkParam.m_iAuthType = evcParam.authType.code;
            if (evcParam.authType == EvcParamValueEnum.EvcAuthType.ROOM_PASSWORD) {
                String token = null;
                try {
                    token = StreamTokenManager.getInstance().getToken()+"&password="+(TextUtils.isEmpty(evcParam.password)?"":evcParam.password)+"&roomId="+evcParam.roomId;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The concatenation never yields null, so token is null only when
                // StreamTokenManager threw; that exception is only printed, and the start is
                // abandoned with FAILED_TO_GET_INFO_FROM_PLATFORM.
                if (token == null) {
                    mEvcMsgCallback.onMessage(EvcErrorMessage.FAILED_TO_GET_INFO_FROM_PLATFORM.code, "failed to get token");
                    return;
                }
                System.arraycopy(token.getBytes(), 0, ezTalkParam.m_szAuthToken, 0, token.getBytes().length);
            } else {
                if (!setStreamToken(ezTalkParam, evcParam)) {
                    mEvcMsgCallback.onMessage(EvcErrorMessage.FAILED_TO_GET_INFO_FROM_PLATFORM.code, "failed to get token");
                    return;
                }
            }
        }

        // The peer id and channel are copied only when the peer is a meeting device or child
        // watch; for other client types a non-empty otherId is ignored.
        if (!TextUtils.isEmpty(evcParam.otherId)) {
            switch (evcParam.otherClientType) {
                case MEETING_DEVICE:
                case CHILD_WATCH:
                    ezTalkParam.m_iChanel = evcParam.otherChannelId;
                    String otherId = evcParam.otherId;
                    System.arraycopy(otherId.getBytes(), 0, ezTalkParam.m_szOterId, 0, otherId.getBytes().length);
                    break;
                default:
                    break;
            }

        }
        // The self id is copied for any peer type when it is non-empty.
        if (!TextUtils.isEmpty(evcParam.selfId)) {
            String selfId = evcParam.selfId;
            System.arraycopy(selfId.getBytes(), 0, ezTalkParam.m_szSelfId, 0, selfId.getBytes().length);
        }



        // For a CALL to a child watch, the STS address is looked up by otherId and overwrites
        // anything set from serverIp. REFUSE and NONE_ANSWER carry a stop reason code instead.
        switch (evcParam.operation) {
            case CALL:
                 if (evcParam.otherClientType == EvcParamValueEnum.EvcClientType.CHILD_WATCH) {
                     if(!setServerInfoForChildWatch(ezTalkParam, evcParam.otherId)){
                         mEvcMsgCallback.onMessage(EvcErrorMessage.FAILED_TO_GET_INFO_FROM_PLATFORM.code, "failed to get video call server info");
                         return;
                     }
                 }
                break;
            case REFUSE:
                ezTalkParam.m_iReason = EZErrorCodeConstants.BAV_CLIENT_EVENT_STOP_REFUSE;
                break;
            case NONE_ANSWER:
                ezTalkParam.m_iReason = EZErrorCodeConstants.BAV_CLIENT_EVENT_STOP_NOANSWER;
                break;
            default:
                break;
        }

        // JNA Structure.write copies the Java-side fields into native memory, so it must follow
        // every field assignment above; the visibility post and configAV below do not touch the
        // structure.
        ezTalkParam.write();
                // Posted to the UI thread; the preview is shown only when this talk enables video.
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (evcParam.enableVideo) {
                            mView.setVisibility(View.VISIBLE);
                        } else {
                            mView.setVisibility(View.INVISIBLE);
                        }
                    }
                });

        // Audio and video are switched per talk here, while setDefaultParams always sets m_iAudio
        // and m_iVideo to 1.
        mEZVideoTalk.configAV(evcParam.enableAudio, evcParam.enableVideo);
        // Re-registered because an earlier stop set the listener to null; each start creates a new
        // listener that still forwards to the same mEvcMsgCallback.
        mEZVideoTalk.setOnTalkStatusChangeListener(new MyEZMessageCallBack());
        mEZVideoTalk.start(ezTalkParam);
    }

    public boolean isSaveRtp() {
        return isSaveRtp;
    }

    public void setSaveRtp(boolean saveRtp) {
        isSaveRtp = saveRtp;
    }

    /**
     * Called only from stopVideoTalk, so the instance lock is always held here.
     */
    private void stopVideoTalkNoLock() {
                mEZVideoTalk.setOnTalkStatusChangeListener(null);
                mEZVideoTalk.stop();
    }

    /**
     * Checks depend on the operation. A non-CALL operation needs roomId above 0, a non-null
     * serverIp and a positive serverPort. A CALL to a meeting device or child watch needs only a
     * non-null otherId, and any other CALL needs serverIp and serverPort. For example, REFUSE with
     * roomId 0 fails with "invalid roomId: 0". The first failing check reports once through the
     * callback and ends the checks.
     */
    private boolean isValidParam(EvcParam evcParam) {

        if (EvcParamValueEnum.EvcOperationEnum.CALL != evcParam.operation) {
            if (evcParam.roomId <= 0) {
                mEvcMsgCallback.onMessage(EvcErrorMessage.INVALID_VIDEO_CALL_PARAM.code, "invalid roomId: " + evcParam.roomId);
                return false;
            }
        }

        if (evcParam.operation == EvcParamValueEnum.EvcOperationEnum.CALL) {
            if (evcParam.otherClientType == EvcParamValueEnum.EvcClientType.MEETING_DEVICE
                    || evcParam.otherClientType == EvcParamValueEnum.EvcClientType.CHILD_WATCH) {
                if (evcParam.otherId == null) {
                    mEvcMsgCallback.onMessage(EvcErrorMessage.INVALID_VIDEO_CALL_PARAM.code, "otherId can not be null, when call a child watch.");
                    return false;
                }
            } else {
                if (evcParam.serverIp == null) {
                    mEvcMsgCallback.onMessage(EvcErrorMessage.INVALID_VIDEO_CALL_PARAM.code, "empty serverIp");
                    return false;
                }

                if (evcParam.serverPort <= 0) {
                    mEvcMsgCallback.onMessage(EvcErrorMessage.INVALID_VIDEO_CALL_PARAM.code, "invalid serverPort: " + evcParam.serverPort);
                    return false;
                }
            }

        } else {
            if (evcParam.serverIp == null) {

                mEvcMsgCallback.onMessage(EvcErrorMessage.INVALID_VIDEO_CALL_PARAM.code, "empty serverIp");
                return false;
            }

            if (evcParam.serverPort <= 0) {
                mEvcMsgCallback.onMessage(EvcErrorMessage.INVALID_VIDEO_CALL_PARAM.code, "invalid serverPort: " + evcParam.serverPort);
                return false;
            }
        }

        return true;
    }

    /**
     * Record-audio is checked before camera, so when both are missing only the audio error is
     * reported.
     */
    private boolean hasEnoughPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;
        }

        if (PackageManager.PERMISSION_GRANTED != mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)) {
            mEvcMsgCallback.onMessage(EvcErrorMessage.LACK_OF_RECORD_AUDIO_PERMISSION.code, "lack of record permission");
            return false;
        }

        if (PackageManager.PERMISSION_GRANTED != mContext.checkSelfPermission(Manifest.permission.CAMERA)) {
            mEvcMsgCallback.onMessage(EvcErrorMessage.LACK_OF_CAMERA_PERMISSION.code, "lack of camera permission");
            return false;
        }

        return true;
    }

    /**
     * Fixed engine settings shared by every talk; the minimum bitrate comes from bps and the
     * maximum from maxBps of the VideoCallParams given at construction.
     */
    private void setDefaultParams(JNAApi.EZ_TALK_PARAM.ByReference ezTalkParam) {

        ezTalkParam.m_szIsNpq = 1;
        ezTalkParam.m_iType = 31;
        ezTalkParam.m_iAudio = 1;
        ezTalkParam.m_iVideo = 1;
        ezTalkParam.m_iMaxBitrate = vcParams.maxBps;
        ezTalkParam.m_iMinBitrate = vcParams.bps;

        // When isSaveRtp is set, the external storage root path is passed to the engine in
        // m_szFilePath and logged at warning level.
        if (isSaveRtp) {
            String path = Environment.getExternalStorageDirectory().getPath();
            Log.w(TAG, "open npq log,  log path is " + path);
            byte[] bytes = path.getBytes();
            System.arraycopy(bytes, 0, ezTalkParam.m_szFilePath, 0, bytes.length);
        }
    }

    /**
     * Returns false when the lookup throws, when it yields null, or when the domain or port is
     * unusable, so the caller reports a single failure for all three cases.
     */
    private boolean setServerInfoForChildWatch(JNAApi.EZ_TALK_PARAM.ByReference ezTalkParam, String otherId) {
        //设置服务信息
        ServerInfo ezServerInfo = null;
        try {
            ezServerInfo = ServerInfoManager.getInstance().getServerInfo(otherId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ezServerInfo != null) {
            return setServerInfo(ezTalkParam, ezServerInfo.domain, ezServerInfo.port);
        }

        return false;
    }


    /**
     * Rejects an empty domain or a port of zero or below without touching the structure; otherwise
     * the STS buffer is zeroed before the copy.
     */
    private boolean setServerInfo(JNAApi.EZ_TALK_PARAM.ByReference ezTalkParam, String domain, int port) {

        if (TextUtils.isEmpty(domain) || port <= 0) {

            return false;
        }
        byte[] stsAddrs = domain.getBytes();
        Arrays.fill(ezTalkParam.m_szStsAddr, (byte) 0);
        System.arraycopy(stsAddrs, 0, ezTalkParam.m_szStsAddr, 0, stsAddrs.length);
        ezTalkParam.m_iStsPort = port;

        return true;
    }

    /**
     * Builds the stream token followed by "&password=" and the password; it returns false only
     * when StreamTokenManager throws, since the concatenation itself never yields null.
     */
    private boolean setStreamToken(JNAApi.EZ_TALK_PARAM.ByReference ezTalkParam, EvcParam evcParam) {
        String token = null;
        try {
            token = StreamTokenManager.getInstance().getToken() + "&password=" + evcParam.password;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (token != null) {
            System.arraycopy(token.getBytes(), 0, ezTalkParam.m_szAuthToken, 0, token.getBytes().length);
            return true;
        }

        return false;
    }

    /**
     * Relays engine events to mEvcMsgCallback, logging most of them; onFirstFrameDisplayed is
     * passed on as onCallEstablished. An instance is registered in the constructor and again at
     * each start.
     */
    private class MyEZMessageCallBack implements EZMessageCallBack {

        @Override
        public void onRoomCreated(int roomId) {
            LogUtil.d(TAG, "onRoomCreated: " + roomId);
            mEvcMsgCallback.onRoomCreated(roomId);

        }

        @Override
        public void onJoinRoom(JNAApi.BavJoinInfo bavJoinInfo) {
            LogUtil.d(TAG, "onJoinRoom: " + bavJoinInfo.m_uRoomId + " clientId: " + bavJoinInfo.m_uClientId + " username: "
                    + new String(bavJoinInfo.m_szUserName));
            mEvcMsgCallback.onJoinRoom(bavJoinInfo);
        }

        @Override
        public void onQuitRoom(int roomId, int clientId) {
            LogUtil.d(TAG, "onQuitRoom: " + roomId + " clientId: " + clientId);
            mEvcMsgCallback.onQuitRoom(roomId, clientId);
        }

        @Override
        public void onFirstFrameDisplayed(int width, int height,int clientId) {
            LogUtil.d(TAG, "onFirstFrameDisplayed width:" + width + " height:" + height+" clientId: "+clientId);
            mEvcMsgCallback.onCallEstablished(width, height,clientId);
        }

        @Override
        public void onOtherRefused() {
            LogUtil.d(TAG, "onOtherRefused");
            mEvcMsgCallback.onOtherRefused();
        }

        @Override
        public void onOtherHangedUp() {
            LogUtil.d(TAG, "onOtherHangedUp");
            mEvcMsgCallback.onOtherHangedUp();
        }

        @Override
        public void onOtherNoneAnswered() {
            LogUtil.d(TAG, "onOtherNoneAnswered");
            mEvcMsgCallback.onOtherNoneAnswered();
        }

        @Override
        public void onRcvLucidMsg(String lucidMsg) {
            LogUtil.d(TAG, "onRcvLucidMsg" + lucidMsg);
            mEvcMsgCallback.onRcvLucidMsg(lucidMsg);
        }

        @Override
        public void onBadNet(int delayTimeMs) {
            LogUtil.d(TAG, "onBadNet " + delayTimeMs);
            mEvcMsgCallback.onBadNet(delayTimeMs);
        }

        @Override
        public void onBadNetStatistics(double delayRate) {
            LogUtil.d(TAG, "onBadNetStatistics" + delayRate);
            mEvcMsgCallback.onBadNetStatistics(delayRate);
        }

        @Override
        public void onClientStat(int clientId, int volume) {
            mEvcMsgCallback.onClientStat(clientId, volume);
        }

        @Override
        public void onClientUpdated(JNAApi.BavJoinInfo client) {
            mEvcMsgCallback.onClientUpdated(client);
        }

        /**
         * Filtered codes end here. Any other code may first map to a specific peer event, and then
         * every unfiltered code is also sent to onMessage with its description, so a refusal code
         * gives onOtherRefused followed by onMessage.
         */
        @Override
        public void onResult(int result, int code) {
            LogUtil.d(TAG, "onResult: " + result + " errorCode : " + code);
            if (hasFilteredBySDK(code)) {
                return;
            }

            // DEV_RSP_TIMEOUT and STOP_NOANSWER both become onOtherNoneAnswered, and USER_STOPS
            // and STOP_DISCONNECT both become onOtherHangedUp.
            switch (code) {
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_DEV_RSP_TIMEOUT:
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_STOP_NOANSWER:
                    mEvcMsgCallback.onOtherNoneAnswered();
                    break;
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_STOP_REFUSE:
                    mEvcMsgCallback.onOtherRefused();
                    break;
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_USER_STOPS:
                case EZErrorCodeConstants.BAV_CLIENT_EVENT_STOP_DISCONNECT:
                    mEvcMsgCallback.onOtherHangedUp();
                    break;
                default:
                    break;
            }
                    mEvcMsgCallback.onMessage(code, EvcErrorMessage.getMessage(code).desc);

        }
    }

    /**
     * 底层一些特定的message在SDK中做过滤处理，不必将message传递给客户端
     * @param code 消息码
     * @return 是否过滤
     */
    private boolean hasFilteredBySDK(int code) {
        boolean hasFiltered = false;

        // Four codes are dropped with only a log line. Two others are also withheld but replaced:
        // each posts a permission error and a full stop to the talk thread, so the stop takes the
        // instance lock there rather than on the thread that delivered this event.
        switch (code) {
            case 1001:
            case 30251:
            case 60001:
            case 60032:
                hasFiltered = true;
                LogUtil.i(TAG, "filtered message code " + code);
                break;
            case 10151:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mEvcMsgCallback.onMessage(EvcErrorMessage.LACK_OF_RECORD_AUDIO_PERMISSION.code, EvcErrorMessage.LACK_OF_RECORD_AUDIO_PERMISSION.desc);
                        // stopVideoTalk is synchronized, so this waits for any start or stop
                        // running on another thread, and it clears the listener, so no further
                        // events follow.
                        stopVideoTalk();
                    }
                });

                hasFiltered = true;
                break;
            case 20150:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mEvcMsgCallback.onMessage(EvcErrorMessage.LACK_OF_CAMERA_PERMISSION.code, EvcErrorMessage.LACK_OF_CAMERA_PERMISSION.desc);
                        stopVideoTalk();
                    }
                });

                hasFiltered = true;
                break;
            default:
                break;
        }

        return hasFiltered;
    }
}
