/*
 * Turns native meeting and talk events into calls on an EZVideoTalkLogReportManager for log
 * reporting. For a notification (eventType 0), onMsg lays the matching JNA structure over pData,
 * copies it in with read(), and forwards selected fields. These cover joins and room results,
 * removal from the room, local and remote audio and video statistics, audio subscribe changes,
 * stream-service logs, and subscription timings. One piece of state, the last unsubscribe string,
 * is saved from one event and handed on with a later audio-unsubscribe event. Error events
 * (eventType 1) within one code range end the join with that code.
 */
package com.oblatix.videotalk;

import android.text.TextUtils;

import com.oblatix.mediarecoder.utils.LogUtil;
import com.oblatix.videotalk.jna.BavClientAudioAvailable;
import com.oblatix.videotalk.jna.BavClientJoinInfo;
import com.oblatix.videotalk.jna.BavClientMoveOut;
import com.oblatix.videotalk.jna.BavClientRoomInfo;
import com.oblatix.videotalk.jna.BavClientSBavLocalAudioStats;
import com.oblatix.videotalk.jna.BavClientSBavLocalVideoStats;
import com.oblatix.videotalk.jna.BavClientSBavRemoteAudioStats;
import com.oblatix.videotalk.jna.BavClientSBavRemoteVideoStats;
import com.oblatix.videotalk.jna.BavClientStsDcLog;
import com.oblatix.videotalk.jna.VideoTalkDisPlayInfo;
import com.oblatix.videotalk.utils.StringUtils;
import com.sun.jna.Pointer;

import java.util.Collections;

import org.json.JSONArray;

class LogReportVideoMeetingCallBack implements JNAApi.MsgCallback {
    private static final String TAG = "LogReportVideoMeetingCa";
    private final EZVideoTalkLogReportManager logReportManager;

    LogReportVideoMeetingCallBack(EZVideoTalkLogReportManager logReportManager){
        this.logReportManager = logReportManager;
    }

    /**
     * Holds the last string from a VIDEO_TALK_EVENT_UNSUBSCRIBE_STATISTICS event. It is null until
     * the first such event, replaced by each new one, and passed to unsubscribeAudio whenever
     * audio becomes unavailable.
     */
    private String unSubscribeAudioData = null;

    @Override
    public int onMsg(int eventType, int eventCode, Pointer pData, int nDataLen, long pUser,int clientId) {
        LogUtil.d(TAG, "onMsg eventType:"+eventType +" eventCode:"+eventCode+" clientId:"+clientId);
        // Any exception, whether from reading a bad pointer or parsing malformed JSON, is caught
        // below, so it never leaves the callback into native code.
        try {
            if (eventType == 0) {//通知事件
                switch (eventCode) {
                    case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_JOIN_ROOM: {//加入房间成功
                        // Each case builds its structure over pData and calls read() before using
                        // it; without read(), every field would still hold its default value.
                        BavClientJoinInfo bavClientJoinInfo = new BavClientJoinInfo(pData);
                        bavClientJoinInfo.read();
                        logReportManager.onJoinRoom(bavClientJoinInfo);
                        break;
                    }
                    case EZEventCodeConstants.BAV_CLIENT_EVENT_JOIN_ROOM_OK: {//房间信息
                        BavClientRoomInfo bavClientRoomInfo = new BavClientRoomInfo(pData);
                        bavClientRoomInfo.read();
                        // On success, the join timing ends with code 0 and the stream address
                        // taken from the room info.
                        String streamAddr = StringUtils.bytes2String(bavClientRoomInfo.m_szStreamAddr);
                        //加入房间成功
                        logReportManager.endJoinRoom(streamAddr, 0);
                        break;
                    }
                    case EZEventCodeConstants.BAV_CLIENT_EVENT_BAV_CLIENT_MOVE_OUT: {//被移出房间
                        BavClientMoveOut bavClientMoveOut = new BavClientMoveOut(pData);
                        bavClientMoveOut.read();
                        // Reports the removal to the manager with the fixed value 1.
                        logReportManager.quitRoom(1);
                        break;
                    }
                    case EZEventCodeConstants.BAV_CLIENT_EVENT_LOCAL_VIDEO_STATS: {//本地视频统计
                        BavClientSBavLocalVideoStats stats = new BavClientSBavLocalVideoStats(pData);
                        stats.read();
                        // The manager takes lists of video details, so the single stream in this
                        // event is wrapped in a one-element list, with null for the audio
                        // argument; the local audio case below does the reverse.
                        EZVideoTalkLogReportManager.VideoSendDetail sendDetail = new EZVideoTalkLogReportManager.VideoSendDetail();
                        sendDetail.encodeBitRate = stats.encBitrate;
                        sendDetail.sendBitRate = stats.sentBitrate;
                        sendDetail.packetLossRate = stats.packetLossRate;
                        sendDetail.frameRate = stats. sentFrameRate;
                        // The native stream type is converted to the manager's media type before
                        // reporting.
                        sendDetail.mediaType = EZVideoTalkLogReportManager.streamTypeMappingBav(stats.streamType);
                        logReportManager.reportSendDetail(Collections.singletonList(sendDetail),null,stats.rtt);
                        break;
                    }
                    case EZEventCodeConstants.BAV_CLIENT_EVENT_LOCAL_AUDIO_STATS: {//本地音频统计
                        BavClientSBavLocalAudioStats stats = new BavClientSBavLocalAudioStats(pData);
                        stats.read();
                        EZVideoTalkLogReportManager.AudioSendDetail sendDetail = new EZVideoTalkLogReportManager.AudioSendDetail();
                        sendDetail.encodeBitRate = stats.encBitrate;
                        sendDetail.sendBitRate = stats.sentBitrate;
                        sendDetail.packetLossRate = stats.packetLossRate;
                        sendDetail.inputLevel = stats.level;
                        logReportManager.reportSendDetail(null,sendDetail,stats.rtt);
                        break;
                    }
                    case EZEventCodeConstants.BAV_CLIENT_EVENT_REMOTE_VIDEO_STATS: {//远端视频统计
                        BavClientSBavRemoteVideoStats stats = new BavClientSBavRemoteVideoStats(pData);
                        stats.read();
                        EZVideoTalkLogReportManager.VideoReceiveDetail receiveDetail = new EZVideoTalkLogReportManager.VideoReceiveDetail();
                        receiveDetail.bitRate = stats.receivedBitrate;
                        receiveDetail.frameRate = stats.receivedFrameRate;
                        receiveDetail.packetLossRate = stats.packetLossRate;
                        receiveDetail.jitter = stats.recvJitter;
                        receiveDetail.delay = stats.delayMs;
                        receiveDetail.frozenTime = stats.totalFrozenTime;
                        receiveDetail.mediaType = EZVideoTalkLogReportManager.streamTypeMappingBav(stats.streamType);
                        // Remote stats are keyed by the sender's id from the struct,
                        // stats.clientId, not by the callback's clientId argument.
                        logReportManager.reportReceiveDetail(stats.clientId,Collections.singletonList(receiveDetail),null,stats.rtt);
                        break;
                    }
                    case EZEventCodeConstants.BAV_CLIENT_EVENT_REMOTE_AUDIO_STATS: {//远端音频统计
                        BavClientSBavRemoteAudioStats stats = new BavClientSBavRemoteAudioStats(pData);
                        stats.read();
                        EZVideoTalkLogReportManager.AudioReceiveDetail receiveDetail = new EZVideoTalkLogReportManager.AudioReceiveDetail();
                        receiveDetail.bitRate = stats.receivedBitrate;
                        receiveDetail.packetLossRate = stats.packetLossRate;
                        receiveDetail.jitter = stats.recvJitter;
                        receiveDetail.delay = stats.delayMs;
                        receiveDetail.frozenTime = stats.totalFrozenTime;
                        receiveDetail.outputLevel = stats.level;
                        logReportManager.reportReceiveDetail(stats.clientId,null,receiveDetail,stats.rtt);
                        break;
                    }
                    case EZEventCodeConstants.BAV_CLIENT_EVENT_CLIENT_AUDIO_SUBSCRIBE: {//音频可用通知
                        BavClientAudioAvailable bavClientAudioAvailable = new BavClientAudioAvailable(pData);
                        bavClientAudioAvailable.read();
                        // An m_sAvailable value of 1 subscribes to audio for that client. Any
                        // other value unsubscribes it, passing the string saved from the latest
                        // unsubscribe-statistics event, which is still null if none has arrived.
                        if(bavClientAudioAvailable.m_sAvailable == 1){
                            logReportManager.subscribeAudioEvent(bavClientAudioAvailable.m_uClientId);
                        }else {
                            logReportManager.unsubscribeAudio(bavClientAudioAvailable.m_uClientId,unSubscribeAudioData);
                        }
                        break;
                    }
                    case EZEventCodeConstants.BAV_CLIENT_EVENT_STS_DCLOG: {//流服务日志通知
                        BavClientStsDcLog bavClientStsDcLog = new BavClientStsDcLog(pData);
                        bavClientStsDcLog.read();
                        // Copies exactly logDataLen bytes from the buffer that logData points to.
                        // A null or empty result returns 0 early and reports nothing.
                        String arrayLog = StringUtils.bytes2String(bavClientStsDcLog.logData.getByteArray(0, bavClientStsDcLog.logDataLen));
                        if(TextUtils.isEmpty(arrayLog)){
                            return 0;
                        }
                        // The JSONArray constructor throws JSONException unless the text is a JSON
                        // array, for example when it is a single object; the outer catch then
                        // drops the event.
                        JSONArray jsonArray = new JSONArray(arrayLog);
                        logReportManager.reportStsDcLog(jsonArray);
                        break;
                    }
                    case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_DATA_COME://语音订阅完成
                        logReportManager.endSubscriptionVoiceTimeEvent();
                        break;
                    case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_DISPLAY: {//订阅完成
                        VideoTalkDisPlayInfo videoTalkDisPlayInfo = new VideoTalkDisPlayInfo(pData);
                        videoTalkDisPlayInfo.read();
                        // Only track 0 ends the plot subscription timing, keyed by the callback's
                        // clientId; other tracks are ignored.
                        if(videoTalkDisPlayInfo.trackId == 0){
                            logReportManager.endSubscriptionPlotTimeEvent(clientId);
                        }
                        break;
                    }
                    case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_UNSUBSCRIBE_STATISTICS: {//媒体变更流 做主动的取消订阅和重新订阅
                        // Reads pData as a zero-terminated string and only stores it, for use by
                        // the next audio-unavailable event.
                        String dataString = pData.getString(0);
                        LogUtil.d(TAG,"VIDEO_TALK_EVENT_UNSUBSCRIBE_STATISTICS dataString:"+dataString);
                        unSubscribeAudioData = dataString;
                        break;
                    }
                    case EZEventCodeConstants.VIDEO_TALK_EVENT_CODE.VIDEO_TALK_EVENT_USER_LEAVE_STATISTICS: {//用户离开
                        String unSubscribeVideo = pData.getString(0);
                        LogUtil.d(TAG,"VIDEO_TALK_EVENT_USER_LEAVE_STATISTICS dataString:"+unSubscribeVideo+", clientId:"+clientId);
                        // A null or empty string skips the video unsubscribe for this client.
                        if(!TextUtils.isEmpty(unSubscribeVideo)){
                            logReportManager.unsubscribeVideo(clientId,unSubscribeVideo);
                        }

                        break;
                    }
                }
            } else if (eventType == 1) {//错误事件
                // Codes 50006 to 50605 inclusive end the join with that code instead of the 0 used
                // on success; for example, 50010 ends it with 50010. Codes outside that range, and
                // any other event type, are ignored.
                if (eventCode >= 50006 && eventCode <= 50605) {
                    logReportManager.endJoinRoom("", eventCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is 0 for every event, handled or not, and also after a caught exception.
        return 0;
    }

}
