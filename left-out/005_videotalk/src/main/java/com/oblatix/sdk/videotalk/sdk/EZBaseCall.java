/*
 * Drives one video call on top of EZVideoTalk. The constructor checks the preview and callback,
 * configures the camera and encoder from VideoCallParams, and starts a private HandlerThread that
 * runs delayed video toggles and permission follow-ups. startVideoTalk checks runtime permissions,
 * fills a native EZ_TALK_PARAM struct with the server address, auth token, peer and self ids and
 * stop reason, then passes it to EZVideoTalk.start. Native events return through
 * MyEZMessageCallBack, which maps stop codes to EvcMsgCallback events and forwards every
 * unfiltered code as a message. release must come last, because it quits the thread and clears the
 * callback and view.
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
   private static final String TAG;
   protected EZVideoTalk mEZVideoTalk = null;
   protected EvcMsgCallback mEvcMsgCallback = null;
   private Context mContext = null;
   protected HandlerThread mHandlerThread = null;
   protected Handler mHandler = null;
   /**
    * When true, setDefaultParams passes the external storage path as m_szFilePath. The flag is
    * read only when a talk starts, so changing it affects the next startVideoTalk.
    */
   private boolean isSaveRtp = false;
   /**
    * Kept for setDefaultParams, which copies bps and maxBps into the native bitrate bounds on each
    * start.
    */
   private VideoCallParams vcParams;
	/**
	 * Set to null by release; after that, startVideo and stopVideo return at once.
	 */
	private CameraLivingView mView;

	static {
		Log.i("ModuleInfo", "ModuleName:video-talk,ModuleVersion:v1.1.0.20201111.2030");
		TAG = EZBaseCall.class.getSimpleName();
	}

	/**
	 * Hidden so that every instance goes through the checking constructor.
	 */
	private EZBaseCall(){}
	
	/**
	 * Throws InitRuntimeException when either the preview or the callback is null, before any SDK
	 * object or thread is created.
	 */
	public EZBaseCall(EvcLocalWindowView localPreview, VideoCallParams vcParams, EvcMsgCallback evcMsgCallback) throws InitRuntimeException {
		this.vcParams = vcParams;
		if(localPreview == null) {
			throw InitRuntimeException.create(EvcErrorMessage.FAILED_TO_INIT_VIDEO_CALL_OBJECT.code, "EvcLocalWindowView can not be null!");
		}
		if(evcMsgCallback == null) {
			throw InitRuntimeException.create(EvcErrorMessage.FAILED_TO_INIT_VIDEO_CALL_OBJECT.code, "EvcMsgCallback can not be null!");
		}
		mView = localPreview;
		// Hidden through post so the change runs on the view's UI thread. The preview stays
		// invisible until startVideo, or a talk with enableVideo, shows it.
		mView.post(new Runnable() {
			@Override
			public void run() {
				EZBaseCall.this.mView.setVisibility(View.INVISIBLE);
			}
		});
		//init call & sdk
		mContext = localPreview.getContext();
		mEZVideoTalk = new EZVideoTalk(localPreview, mContext);
		mEvcMsgCallback = evcMsgCallback;
		// config camera
		CameraConfiguration.Builder cameraCfgBld = new CameraConfiguration.Builder()
				.setFps(vcParams.fps)
				.setPreview(vcParams.cameraHeight, vcParams.cameraWidth)
				.setOrientation(CameraConfiguration.Orientation.PORTRAIT);
		mEZVideoTalk.setCameraConfiguration(cameraCfgBld.build());

		// config encoder
		VideoConfiguration.Builder encoderCfgBld = new VideoConfiguration.Builder()
				.setMime(vcParams.mime)
				.setSize(vcParams.encoderWidth, vcParams.encoderHeight)
				.setBps(vcParams.bps, vcParams.maxBps)
				.setFps(vcParams.fps)
				.setIfi(vcParams.IFI);
		mEZVideoTalk.setVideoConfiguration(encoderCfgBld.build());
		// Registered here and again on every start, because stopVideoTalk and release detach it.
		mEZVideoTalk.setOnTalkStatusChangeListener(new MyEZMessageCallBack());

		// Its Handler runs the delayed video start and stop and the permission follow-ups off the
		// caller's thread. release quits it, and later posts to it are dropped.
		mHandlerThread = new HandlerThread("video talk thread!");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	/**
	 * 静音接口
	 */
	public void mute(boolean on, int clientId) {
		LogUtil.d(TAG, "mute: " + on + " clientId: " + clientId);
		mEZVideoTalk.mute(on, clientId);
	}

	/**
	 * 翻转接口
	 */
	public void switchCamera() {
		mEZVideoTalk.switchCamera();
	}

	/**
	 * 重刷预览接口
	 */
	public void refreshWindow(int clientId) {
		mEZVideoTalk.refreshWindow(clientId);
	}

	/**
	 * 重刷预览接口
	 */
	public void refreshWindow() {
		// Passes -1 as clientId, the same value the one-argument setDisplay uses.
		mEZVideoTalk.refreshWindow(-1);
	}

	public void setDisplay(Surface surface, int clientId) {
		mEZVideoTalk.setDisplay(surface, clientId);
	}

	public void setDisplay(Surface surface) {
		setDisplay(surface, -1);
	}

	public void setLogPrintEnable(boolean enable) {
		mEZVideoTalk.setLogPrintEnable(enable);
	}

	/**
	 * Synchronized so a start cannot interleave with stopVideoTalk, the audio and video toggles or
	 * release on this instance.
	 */
	public synchronized void startVideoTalk(final EvcParam evcParam) {
		startVideoTalkNoLock(evcParam);
	}

	public synchronized void stopVideoTalk() {
		stopVideoTalkNoLock();
	}

	public synchronized void stopAudio() {
		// Only mutes local audio through muteLocal; the talk session keeps running.
		mEZVideoTalk.muteLocal(true);
	}

	public synchronized void startAudio() {
		mEZVideoTalk.muteLocal(false);
	}

	public synchronized void startVideo() {
		if (mView == null) {
			return;
		}
		// The preview is shown at once, but EZVideoTalk.startVideo runs 300 ms later on the
		// handler thread, so this method returns before video has started.
		mView.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mEZVideoTalk.startVideo();
			}
		}, 300);
	}

	public synchronized void stopVideo() {
		if (mView == null) {
			return;
		}
		// Hides the preview now and stops video 200 ms later on the handler thread.
		mView.setVisibility(View.INVISIBLE);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mEZVideoTalk.stopVideo();
			}
		},200);
	}

	public synchronized void release() {
		// The listener is detached first, so no native event reaches the callback that is cleared
		// below.
		mEZVideoTalk.setOnTalkStatusChangeListener(null);
		mEZVideoTalk.release();
		mEvcMsgCallback = null;
		mHandlerThread.quit();
		mView = null;
	}

	private void startVideoTalkNoLock(final EvcParam evcParam) {
		// A missing permission has already been reported through the callback, so the talk is
		// simply not started.
		if (!hasEnoughPermission()) {
			return;
		}

		// Enum fields go into the native struct as their numeric code. devStreamType is optional
		// and keeps its default when null.
		JNAApi.EZ_TALK_PARAM.ByReference params = new JNAApi.EZ_TALK_PARAM.ByReference();
		params.m_iCltRole = evcParam.operation.code;
		params.m_iRoomId = evcParam.roomId;
		params.m_iOtherCltType = evcParam.otherClientType.code;
		params.m_iCltType = evcParam.selfClientType.code;
		params.m_iStreamType = evcParam.streamType.code;
		params.m_iClientId = evcParam.clientId;
		if (evcParam.devStreamType != null) {
			params.m_iDevStreamType = evcParam.devStreamType.code;
		}

		// The result is ignored. An empty ip or a non-positive port leaves the address unset, and
		// a CALL to a child watch overwrites it later from the platform lookup.
		setServerInfo(params, evcParam.serverIp, evcParam.serverPort);

		setDefaultParams(params);

		// Without token auth, a fixed token string is copied and m_iAuthType keeps its default.
		// With ROOM_PASSWORD the token is a query string: roomId 12 and password abc give
		// roomId=12&password=abc, and a null password becomes empty.
		if (!evcParam.needToken) {
			String token = "test_token";
			System.arraycopy(token.getBytes(), 0, params.m_szAuthToken, 0, token.getBytes().length);
		} else {
			params.m_iAuthType = evcParam.authType.code;

			if (evcParam.authType == EvcParamValueEnum.EvcAuthType.ROOM_PASSWORD) {
				String token = "roomId=" + evcParam.roomId + "&password=" + (TextUtils.isEmpty(evcParam.password) ? "" : evcParam.password);
				System.arraycopy(token.getBytes(), 0, params.m_szAuthToken, 0, token.getBytes().length);
			} else if (!setStreamToken(params)) {
				mEvcMsgCallback.onMessage(EvcErrorMessage.FAILED_TO_GET_INFO_FROM_PLATFORM.code, "failed to get token");
				return;
			}
		}

		// The peer id and channel are copied only for meeting-device and child-watch peers; other
		// peer types ignore otherId.
		if (!TextUtils.isEmpty(evcParam.otherId)) {
			switch (evcParam.otherClientType) {
				case MEETING_DEVICE:
				case CHILD_WATCH:
					params.m_iChanel = evcParam.otherChannelId;
					String otherId = evcParam.otherId;
					System.arraycopy(otherId.getBytes(), 0, params.m_szOterId, 0, otherId.getBytes().length);
					break;
			}

		}

		if(!TextUtils.isEmpty(evcParam.selfId)) {
			String selfId = evcParam.selfId;
			System.arraycopy(selfId.getBytes(), 0, params.m_szSelfId, 0, selfId.getBytes().length);
		}

		//set reason
		switch (evcParam.operation) {
			// A CALL to a child watch replaces the server address with one looked up by otherId;
			// other calls keep the address set above.
			case CALL:
				if (evcParam.otherClientType == EvcParamValueEnum.EvcClientType.CHILD_WATCH) {
					if (!setServerInfoForChildWatch(params, evcParam.otherId)) {
						mEvcMsgCallback.onMessage(EvcErrorMessage.FAILED_TO_GET_INFO_FROM_PLATFORM.code, "failed to get video call server info");
						return;
					}
				}
				break;
			// REFUSE and NONE_ANSWER carry a stop reason in m_iReason; other operations leave it
			// at its default.
			case REFUSE:
				params.m_iReason = EZErrorCodeConstants.BAV_CLIENT_EVENT_STOP_REFUSE;
				break;
			case NONE_ANSWER:
				params.m_iReason = EZErrorCodeConstants.BAV_CLIENT_EVENT_STOP_NOANSWER;
				break;
		}
		// JNA write() copies the Java field values into native memory, so it must follow every
		// field assignment and come before start.
		params.write();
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
		mEZVideoTalk.configAV(evcParam.enableAudio, evcParam.enableVideo);
		// Re-registered because an earlier stopVideoTalk may have detached it.
		mEZVideoTalk.setOnTalkStatusChangeListener(new MyEZMessageCallBack());
		mEZVideoTalk.start(params);
	}

    public boolean isSaveRtp() {
        return isSaveRtp;
    }

    public void setSaveRtp(boolean saveRtp) {
        isSaveRtp = saveRtp;
    }

    private void stopVideoTalkNoLock() {
        // Detaching first means events raised while stopping are not forwarded to EvcMsgCallback.
        mEZVideoTalk.setOnTalkStatusChangeListener(null);
        mEZVideoTalk.stop();
    }

	/**
	 * Non-CALL operations need a positive roomId. A CALL to a meeting device or child watch needs
	 * otherId, and every other case needs a non-null serverIp and a positive serverPort. Each
	 * failure is reported through the callback before returning false.
	 */
	private boolean isValidParam(EvcParam evcParam) {

		if ((EvcParamValueEnum.EvcOperationEnum.CALL != evcParam.operation) && evcParam.roomId <= 0) {
			mEvcMsgCallback.onMessage(EvcErrorMessage.INVALID_VIDEO_CALL_PARAM.code, "invalid roomId: " + evcParam.roomId);
			return false;
		}

		if ((evcParam.operation == EvcParamValueEnum.EvcOperationEnum.CALL)
				&& (evcParam.otherClientType == EvcParamValueEnum.EvcClientType.MEETING_DEVICE
				|| evcParam.otherClientType == EvcParamValueEnum.EvcClientType.CHILD_WATCH)) {
			//去平台查询
			if (evcParam.otherId == null) {
				mEvcMsgCallback.onMessage(EvcErrorMessage.INVALID_VIDEO_CALL_PARAM.code, "otherId can not be null, when call a child watch.");
				return false;
			}
		} else {
			//直接使用ip:port校验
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

	private boolean hasEnoughPermission() {
		// Runtime permission checks apply only from Android M; below that, true is returned. Audio
		// is checked before camera, so only the first missing permission is reported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				mEvcMsgCallback.onMessage(EvcErrorMessage.LACK_OF_RECORD_AUDIO_PERMISSION.code, "lack of record permission");
				return false;
			}

			if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				mEvcMsgCallback.onMessage(EvcErrorMessage.LACK_OF_CAMERA_PERMISSION.code, "lack of camera permission");
				return false;
			}
		}

		return true;
	}

	/**
	 * 设置npq等默认信息
	 */
	private void setDefaultParams(JNAApi.EZ_TALK_PARAM.ByReference params) {
    	//默认启用NPQ
		params.m_szIsNpq = 1;
		params.m_iType = 0x1f;
		params.m_iAudio = 1;
		params.m_iVideo = 1;

		// The encoder's target bps becomes the native minimum bitrate, and maxBps the maximum.
		params.m_iMaxBitrate = vcParams.maxBps;
		params.m_iMinBitrate = vcParams.bps;

		if (isSaveRtp) {
            String filePath = Environment.getExternalStorageDirectory().getPath();
            Log.w(TAG, "open npq log,  log path is " + filePath);
            byte[] bytes = filePath.getBytes();
            System.arraycopy(bytes, 0, params.m_szFilePath, 0, bytes.length);
        }
	}

	/**
	 * 获取中心信息(child watch呼叫流程中)
	 */
	private boolean setServerInfoForChildWatch(JNAApi.EZ_TALK_PARAM.ByReference params, String otherId) {
		// Exceptions from the lookup are printed and become a false return, which the caller
		// reports as FAILED_TO_GET_INFO_FROM_PLATFORM.
		ServerInfo serverInfo = null;
		try {
			serverInfo = ServerInfoManager.getInstance().getServerInfo(otherId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (serverInfo != null) {
			return setServerInfo(params, serverInfo.domain, serverInfo.port);
		}
		return false;
	}

	/**
	 * Returns false without touching params when ip is empty or port is not positive. The buffer
	 * is zeroed first so a shorter address keeps no bytes of an earlier one: a 9-byte address
	 * written over a 12-byte one would otherwise keep its last 3 bytes.
	 */
	private boolean setServerInfo(JNAApi.EZ_TALK_PARAM.ByReference params, String ip, int port) {
    	if (!TextUtils.isEmpty(ip) && port > 0) {
			byte[] bytes = ip.getBytes();
			Arrays.fill(params.m_szStsAddr, (byte) 0);
			System.arraycopy(bytes, 0, params.m_szStsAddr, 0, bytes.length);
			params.m_iStsPort = port;
		} else {
    		return false;
		}
		return true;
	}

	/**
	 * An exception from StreamTokenManager is treated like a null token and yields false.
	 */
	private boolean setStreamToken(JNAApi.EZ_TALK_PARAM.ByReference params) {
    	String token = null;
		try {
			token = StreamTokenManager.getInstance().getToken();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (token != null) {
			System.arraycopy(token.getBytes(), 0, params.m_szAuthToken, 0, token.getBytes().length);
		} else {
			return false;
		}
		return true;
	}


	/**
	 * Each method logs and forwards to mEvcMsgCallback. That field is cleared only after release
	 * has detached this listener.
	 */
	private class MyEZMessageCallBack implements EZMessageCallBack {

		@Override
		public void onRoomCreated(int roomId) {
			LogUtil.d(TAG, "onRoomCreated: " + roomId);
			mEvcMsgCallback.onRoomCreated(roomId);
		}

		@Override
		public void onJoinRoom(int roomId, int clientId, String username) {
			LogUtil.d(TAG, "onJoinRoom: " + roomId + " clientId: " + clientId + " username: " + username);
			mEvcMsgCallback.onJoinRoom(roomId, clientId, username);
		}

		@Override
		public void onQuitRoom(int roomId, int clientId) {
			LogUtil.d(TAG, "onQuitRoom: " + roomId + " clientId: " + clientId);
			mEvcMsgCallback.onQuitRoom(roomId, clientId);
		}

	    /*
	     * 开始显示第一帧图像
	     * @param w,h 宽和高
	     */
		@Override
		public void onFirstFrameDisplayed(int width, int height, int clientId) {
			LogUtil.d(TAG, "onFirstFrameDisplayed width:" + width + " height:" + height + " clientId: " + clientId);
			// The first displayed frame is what reports the call as established, with that frame's
			// width and height.
			mEvcMsgCallback.onCallEstablished(width, height, clientId);
		}

	    /*
	     * 其它端拒绝了
	     */
		@Override
		public void onOtherRefused() {
			LogUtil.d(TAG, "onOtherRefused");
			mEvcMsgCallback.onOtherRefused();
		}

	    /*
	     * 另一端端已挂断
	     */
		@Override
		public void onOtherHangedUp() {
			LogUtil.d(TAG, "onOtherHangedUp");
			mEvcMsgCallback.onOtherHangedUp();
		}

	    /*
	     * 其它端无响应
	     */
		@Override
		public void onOtherNoneAnswered() {
			LogUtil.d(TAG, "onOtherNoneAnswered");
			mEvcMsgCallback.onOtherNoneAnswered();
		}

	    /*
	     * 视频通话通道接收到的的lucid信息
	     */
		@Override
		public void onRcvLucidMsg(String lucidMsg) {
			LogUtil.d(TAG, "onRcvLucidMsg" + lucidMsg);
			mEvcMsgCallback.onRcvLucidMsg(lucidMsg);
		}

		/**
		 * 网络差提示，需要告知用户
		 * @param badNetTime 网络差时长
		 */
		@Override
		public void onBadNet(int badNetTime) {
			LogUtil.d(TAG, "onBadNet " + badNetTime);
			mEvcMsgCallback.onBadNet(badNetTime);
		}

		@Override
		public void onBadNetStatistics(double coefficient) {
			LogUtil.d(TAG, "onBadNetStatistics" + coefficient);
			mEvcMsgCallback.onBadNetStatistics(coefficient);
		}

		@Override
		public void onResult(int result, int errorCode) {
			LogUtil.d(TAG, "onResult: " + result + " errorCode : " + errorCode);
			//如果是SDK内部错误码过滤
			if (hasFilteredBySDK(errorCode)) {
				return;
			}

			// Stop codes also raise the matching peer event. Every code that reaches this point,
			// mapped or not, is then forwarded as a message with its EvcErrorMessage description.
			switch (errorCode) {
				case EZErrorCodeConstants.BAV_CLIENT_EVENT_USER_STOPS:
				case EZErrorCodeConstants.BAV_CLIENT_EVENT_STOP_DISCONNECT:
					mEvcMsgCallback.onOtherHangedUp();
					break;
				case EZErrorCodeConstants.BAV_CLIENT_EVENT_DEV_RSP_TIMEOUT:
				case EZErrorCodeConstants.BAV_CLIENT_EVENT_STOP_NOANSWER:
					mEvcMsgCallback.onOtherNoneAnswered();
					break;
				case EZErrorCodeConstants.BAV_CLIENT_EVENT_STOP_REFUSE:
					mEvcMsgCallback.onOtherRefused();
					break;
			}
			mEvcMsgCallback.onMessage(errorCode, EvcErrorMessage.getMessage(errorCode).desc);
		}
	}

	/**
	 * Returns true for codes that skip onResult's normal path. The two permission codes are
	 * reported as the matching EvcErrorMessage, and the talk is stopped through a post to the
	 * handler thread, so stopVideoTalk, which takes the instance lock and detaches this listener,
	 * runs outside the callback. The other listed codes are only logged.
	 */
	private boolean hasFilteredBySDK(int errorCode) {
		switch (errorCode) {
			case 20150:
				//相机无权限
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mEvcMsgCallback.onMessage(EvcErrorMessage.LACK_OF_CAMERA_PERMISSION.code, EvcErrorMessage.LACK_OF_CAMERA_PERMISSION.desc);
						stopVideoTalk();
					}
				});
				return true;
			case 1001:
			case 30251:
			case 60032:
			case 60001:
				LogUtil.i(TAG, "filtered message code " + errorCode);
				return true;
			case 10151:
				//录音无权限
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mEvcMsgCallback.onMessage(EvcErrorMessage.LACK_OF_RECORD_AUDIO_PERMISSION.code, EvcErrorMessage.LACK_OF_RECORD_AUDIO_PERMISSION.desc);
						stopVideoTalk();
					}
				});
				return true;
		}
		return false;
	}
}
