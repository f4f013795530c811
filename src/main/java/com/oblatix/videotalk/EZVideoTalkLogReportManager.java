/*
 * Collects timing and quality records for a video meeting session and hands each one, as a flat
 * parameter map, to the meeting's callback through reportLog. Public calls read the clocks on the
 * caller's thread and then queue their work on one background HandlerThread created by initInner,
 * so most reads and writes of commonParams, eventCache and the per-client maps happen on that
 * thread. Paired calls are linked through eventCache: a start call stores a timing object under a
 * string key, and the matching end call removes it and reports the difference. Nothing is reported
 * until enableLogReport has run, and nothing is queued before initInner or after release's task
 * has run.
 */
package com.oblatix.videotalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.oblatix.mediarecoder.utils.LogUtil;
import com.oblatix.videotalk.jna.BavClientJoinInfo;
import com.oblatix.videotalk.utils.StringUtils;
import com.oblatix.videotalk.videomeeting.ConstVideoMeeting;
import com.oblatix.videotalk.videomeeting.VideoMeetingParam;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the display listener so onDisplay can receive per-client frame callbacks; the gaps
 * between those frames feed the render stall rate computed in reportRenderInfo.
 */
public class EZVideoTalkLogReportManager implements EZVideoMeeting.OnDisplayListener {

    private static final String TAG = "EZVideoTalkLogReportMan";

    /**
     * Keys of the flat map handed to the callback. This group is filled into commonParams by
     * enableLogReport and startJoinRoom and then copied into most reports.
     */
    private static final String KEY_COMMON_PLATFORM="platform";
    private static final String KEY_COMMON_SERIAL_NUMBER="serialNumbers";
    private static final String KEY_COMMON_MACHINE_MODEL="machineModel";
    private static final String KEY_COMMON_CLIENT_VERSION="clientVersion";
    private static final String KEY_COMMON_APP_ID="appID";
    private static final String KEY_COMMON_USER_ID="userId";
    private static final String KEY_COMMON_ROOM_UUID="roomUuid";
    private static final String KEY_COMMON_SESSION_ID="sessionId";

    /**
     * Per-record keys. dataTime holds wall-clock milliseconds and elapseTime holds a difference of
     * elapsedRealtime readings, so any startTime passed to startPublish or startJoinRoom must come
     * from SystemClock.elapsedRealtime().
     */
    private static final String KEY_COMMON_BUSINESS_TYPE="businessType";
    private static final String KEY_COMMON_DATE_TIME="dataTime";
    private static final String KEY_COMMON_ERROR_CODE="errorCode";
    private static final String KEY_COMMON_EVENT_TYPE="eventType";
    private static final String KEY_COMMON_RTC_STATUS="rtcStats";
    private static final String KEY_COMMON_SEND_USER_ID="sendUserId";
    private static final String KEY_COMMON_SYSTEM_NAME="systemName";

    private static final String KEY_COMMON_ELAPSE_TIME="elapseTime";

    /**
     * Application context from initInner, used only to reach the SharedPreferences that hold the
     * serial number.
     */
    private Context applicationContext;

    /**
     * Null until initInner and again after release's task has run; post silently drops work while
     * it is null.
     */
    private Handler handler = null;

    /**
     * Shared fields copied into each event report. They are written only inside posted tasks
     * (enableLogReport, startJoinRoom, release).
     */
    private final Map<String,Object> commonParams = new HashMap<>();

    /**
     * Pending timing objects keyed by event type plus a suffix: publish_<m>, publish_time_<m> and
     * unpublish_<m> per mapped media type; subscribe_time_<clientId> for video and
     * subscribe_time_<clientId>_3 for audio; subscription_plot_time_<clientId>; and one
     * subscription_voice_time entry. A start call puts an entry and the matching end call removes
     * it. Putting the same key again replaces the earlier start.
     */
    private final Map<String,Object> eventCache = new HashMap<>(64);

    /**
     * Package-private. The instance cannot record anything until initInner supplies the context,
     * meeting and handler.
     */
    EZVideoTalkLogReportManager() {
    }

    /**
     * Callback shape that takes one report's parameter map, the same map reportLog hands to
     * onLogReport.
     */
    public interface LogReportCallBack {
        void onLogReport(Map<String, Object> params);
    }

    /**
     * Set by initInner. Supplies the callback read on every report, the native handle for the
     * TransApi queries, and the log-report message hook.
     */
    private EZVideoMeetingImpl ezVideoMeeting;

    /**
     * Runs on whichever thread calls it, usually the handler thread. Drops the map while reporting
     * is disabled. It reads the callback afresh on each call, so a callback set later still
     * receives reports; with no callback the map is only logged.
     */
    private void reportLog(Map<String,Object> params){
        if (!isEnableLogReport) {
            return;
        }
        EZVideoMeetingCallBack mCallBack = ezVideoMeeting.mCallBack;

        LogUtil.d(TAG,"reportLog: " + params.toString());
        if (mCallBack != null){
            mCallBack.onLogReport(params);
        }
    }
    /**
     * Only the ordinal reaches native code, as the TransApi operation: GETSUMMARY is 1 and
     * GETALLSUBREMOTE is 2. Reordering the constants changes what is requested.
     */
    public enum BAVTransType {
        BAV_TRANS_SUBSCRIBE,
        BAV_TRANS_GETSUMMARY,
        BAV_TRANS_GETALLSUBREMOTE
    }

    /**
     * The ordinal is what Unsubscribe.reason carries: user is 0, quit room is 1 and error is 2.
     * Reordering the constants changes the reported values.
     */
    public enum ERTCUnsubscribeReason{
        ERTCUnsubscribeReasonUser,
        ERTCUnsubscribeReasonQuitRoom,
        ERTCUnsubscribeReasonError,
    }

    /**
     * Built on the handler thread by startJoinRoom and held in joinRoomEvent until endJoinRoom
     * reports it. At that point serverIp may be replaced by a non-empty address passed to
     * endJoinRoom.
     */
    public static class JoinRoomEvent extends ReportEvent implements Serializable {
        public static final String EVENT_TYPE = "join_room";
        String roomId;
        String osVersion;
        String serverIp;
        String sdkVersion;
        String businessType;

        @Override
        public String getEventType() {
            return EVENT_TYPE;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("roomId", roomId);
                jsonObject.put("osVersion", osVersion);
                jsonObject.put("serverIp", serverIp);
                jsonObject.put("businessType", businessType);
                jsonObject.put("sdkVersion", sdkVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Carries only the room id. The reason passed to quitRoom travels in the params map as
     * errorCode, not inside this object.
     */
    public static class QuitRoomEvent extends ReportEvent implements Serializable {

        private String roomId;

        @Override
        public String getEventType() {
            return "quit_room";
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("roomId", roomId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Holds an elapsedRealtime reading and is never reported itself; it is only read back to
     * compute Unsubscribe.totalTime. Its own startTime field hides ReportEvent's transient one, so
     * it is written and read through this type.
     */
    public static class SubscribeStartTimeEvent extends ReportEvent implements Serializable {
        public static final String EVENT_TYPE = "subscribe_time";
        long startTime;

        @Override
        public String getEventType() {
            return EVENT_TYPE;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("startTime", startTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Stored by endPublish after the publish record is reported and consumed by startUnpublish to
     * give UnpublishEvent.totalTime. It is never reported itself.
     */
    public static class PublishStartTimeEvent extends ReportEvent implements Serializable {
        public static final String EVENT_TYPE = "publish_time";
        long startTime;

        @Override
        public String getEventType() {
            return EVENT_TYPE;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("startTime", startTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Created by startPublish and reported by endPublish. Its startTime is the inherited transient
     * field, so it stays out of the JSON and only feeds elapseTime.
     */
    public static class PublishEvent extends ReportEvent implements Serializable {
        public static final String EVENT_TYPE = "publish";
        int mediaType;

        @Override
        public String getEventType() {
            return EVENT_TYPE;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mediaType", mediaType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * totalTime is the span from endPublish to startUnpublish, while the reported elapseTime is
     * the span from startUnpublish to endUnpublish.
     */
    public static class UnpublishEvent extends ReportEvent implements Serializable {
        public static final String EVENT_TYPE = "unpublish";
        int mediaType;

        long totalTime;

        @Override
        public String getEventType() {
            return EVENT_TYPE;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mediaType", mediaType);
                jsonObject.put("totalTime", totalTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * One instance per video-subscribed client stays in subscribeVideoEventMap. A repeated
     * subscribeVideoEvent changes its mediaType in place, and unsubscribeVideo reads that value.
     */
    public static class SubscribeEvent extends ReportEvent implements Serializable {
        public static final String EVENT_TYPE = "subscribe";
        int mediaType;
        String  peerId;
        //客户端id
        String clientId;

        @Override
        public String getEventType() {
            return EVENT_TYPE;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mediaType", mediaType);
                jsonObject.put("peerId", peerId);
                jsonObject.put("clientId", clientId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * The metric fields are boxed so that the ones left null are dropped by JSONObject.put, which
     * removes a key whose value is null. An audio record therefore carries no video metrics, and a
     * video record carries no audio metrics.
     */
    public static class Unsubscribe extends ReportEvent implements Serializable {
        public static final String EVENT_TYPE = "unsubscribe";
        String  peerId;
        int mediaType;
        long totalTime;
        Integer audioFrozenRate;
        Integer videoFrozenRate;
        Integer audioAverageDelay;
        Integer videoAverageDelay;
        Integer audioRenderFrozenRate;
        Integer videoRenderFrozenRate;
        Integer audioAverageMos;
        /**
         * Ordinal of ERTCUnsubscribeReason.
         */
        int reason;

        @Override
        public String getEventType() {
            return EVENT_TYPE;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("peerId", peerId);
                jsonObject.put("mediaType", mediaType);
                jsonObject.put("totalTime", totalTime);
                jsonObject.put("audioFrozenRate", audioFrozenRate);
                jsonObject.put("videoFrozenRate", videoFrozenRate);
                jsonObject.put("audioAverageDelay", audioAverageDelay);
                jsonObject.put("videoAverageDelay", videoAverageDelay);
                jsonObject.put("audioRenderFrozenRate", audioRenderFrozenRate);
                jsonObject.put("videoRenderFrozenRate", videoRenderFrozenRate);
                jsonObject.put("audioAverageMos", audioAverageMos);
                jsonObject.put("reason", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Measures from a video subscription to the endSubscriptionPlotTimeEvent call for that client.
     * Its own transient startTime hides ReportEvent's field and, unlike the base field, is written
     * into the JSON.
     */
    public static class SubscriptionPlotTimeEvent extends ReportEvent implements Serializable {
        public static final String EVENT_TYPE = "subscription_plot_time";
        //peerId
        String peerId;
        //订阅时间
        transient long startTime;
        @Override
        public String getEventType() {
            return EVENT_TYPE;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("peerId", peerId);
                jsonObject.put("startTime", startTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Measures from an audio subscription to endSubscriptionVoiceTimeEvent, at most once per
     * enableLogReport. peerId is filled with the meeting's userRoomId rather than with a client's
     * user id.
     */
    public static class SubscriptionVoiceTimeEvent extends ReportEvent implements Serializable {
        public static final String EVENT_TYPE = "subscription_voice_time";
        String peerId;
        transient long startTime;
        @Override
        public String getEventType() {
            return EVENT_TYPE;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("peerId",peerId);
                jsonObject.put("startTime", startTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Built by reportRenderInfo at unsubscribe time. Only peerId, mediaType and possibly
     * videoRenderFrozenRate are filled there; the other metrics stay 0.
     */
    public static class RenderInfo extends ReportEvent implements Serializable {
        public static final String EVENT_TYPE = "render_info";
        public String peerId;
        public int mediaType;
        public int audioRenderFrozenRate;
        public int videoRenderFrozenRate;
        public int audioRenderDelay;
        public int videoRenderDelay;

        @Override
        public String getEventType() {
            return EVENT_TYPE;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("peerId", peerId);
                jsonObject.put("mediaType", mediaType);
                jsonObject.put("audioRenderFrozenRate", audioRenderFrozenRate);
                jsonObject.put("videoRenderFrozenRate", videoRenderFrozenRate);
                jsonObject.put("audioRenderDelay", audioRenderDelay);
                jsonObject.put("videoRenderDelay", videoRenderDelay);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Base of every reported event. systemName is the report stream name, and the send and receive
     * detail constructors override it. Both base fields are transient and left out of each toJson;
     * the base startTime only feeds elapseTime or totalTime arithmetic.
     */
    public static abstract class ReportEvent implements Serializable{

        transient String systemName = "app_ezrtc_events_detail";

        //event start time, ignore, not serialized
        transient long startTime;

        public abstract String getEventType();

        public abstract String toJson();
    }

    /**
     * Send sample for one video stream, supplied already filled by callers of reportSendDetail.
     * The fields are package-private, so only code in this package can set them.
     */
    public static class VideoSendDetail implements Serializable{

        //编码后码率
        long encodeBitRate;
        //实际发送码率
        long sendBitRate;
        //发送帧率
        int frameRate;
        //丢包率
        int packetLossRate;
        // 1 主流，2 副流
        int mediaType;

        public String toJson(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("encodeBitRate",encodeBitRate);
                jsonObject.put("sendBitRate",sendBitRate);
                jsonObject.put("frameRate",frameRate);
                jsonObject.put("packetLossRate",packetLossRate);
                jsonObject.put("mediaType",mediaType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Audio part of a send sample, passed to reportSendDetail beside the video list.
     */
    public static class AudioSendDetail implements Serializable{
        //编码后码率
        long encodeBitRate;
        //实际发送码率
        long sendBitRate;
        //丢包率
        int packetLossRate;
        //输入声音大小
        int inputLevel;

        public String toJson(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("encodeBitRate",encodeBitRate);
                jsonObject.put("sendBitRate",sendBitRate);
                jsonObject.put("packetLossRate",packetLossRate);
                jsonObject.put("inputLevel",inputLevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Reported without an event type key; its distinct systemName is what separates these samples
     * from the event records. The video list and audio object are held by reference as passed to
     * reportSendDetail.
     */
    private static class SendDetailEvent extends ReportEvent implements Serializable {
        List<VideoSendDetail> video;
        AudioSendDetail audio;

        public int rtt;

        SendDetailEvent(){
            systemName  = "app_ezrtc_send_detail";
        }

        @Override
        public String getEventType() {
            return null;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("video",video);
                jsonObject.put("audio",audio);
                jsonObject.put("rtt",rtt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Receive sample for one video stream of one remote client, filled by the caller of
     * reportReceiveDetail.
     */
    public static class VideoReceiveDetail implements Serializable{
        //视频总码率
        long bitRate;
        //视频帧率
        int frameRate;
        //视频丢包率
        int packetLossRate;
        //视频抖动
        int jitter;
        //视频延迟
        int delay;
        //视频卡顿时长
        long frozenTime;
        // 1 主流，2 副流
        int mediaType;

        public String toJson(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("bitRate",bitRate);
                jsonObject.put("frameRate",frameRate);
                jsonObject.put("packetLossRate",packetLossRate);
                jsonObject.put("jitter",jitter);
                jsonObject.put("delay",delay);
                jsonObject.put("frozenTime",frozenTime);
                jsonObject.put("mediaType",mediaType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Audio part of a receive sample, passed to reportReceiveDetail beside the video list.
     */
    public static class AudioReceiveDetail implements Serializable{
        long bitRate;
        long packetLossRate;
        int jitter;
        int delay;
        int frozenTime;
        int outputLevel;

        public String toJson(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("bitRate",bitRate);
                jsonObject.put("packetLossRate",packetLossRate);
                jsonObject.put("jitter",jitter);
                jsonObject.put("delay",delay);
                jsonObject.put("frozenTime",frozenTime);
                jsonObject.put("outputLevel",outputLevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();

        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Like SendDetailEvent but under the receive systemName. The sender is identified in the
     * params map by sendUserId, not inside the event.
     */
    private static class ReceiveDetailEvent extends ReportEvent implements Serializable {
        List<VideoReceiveDetail> video;
        AudioReceiveDetail audio;

        public int rtt;

        ReceiveDetailEvent(){
            systemName = "app_ezrtc_recv_detail";
        }
        @Override
        public String getEventType() {
            return null;
        }

        @Override
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("video",video);
                jsonObject.put("audio",audio);
                jsonObject.put("rtt",rtt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    /**
     * Keys the pending PublishEvent by the mapped media type, so streamType 11 is stored as
     * publish_2. A second start before the matching end overwrites the first.
     */
    public void startPublish(final int streamType,final long startTime) {
        post(new Runnable() {
            @Override
            public void run() {
                PublishEvent event = new PublishEvent();
                event.mediaType = streamTypeMapping(streamType);
                event.startTime = startTime;
                eventCache.put(event.getEventType()+"_"+streamTypeMapping(streamType), event);
            }
        });
    }

    /**
     * The lookup on the caller's thread only avoids posting when nothing is pending. The task
     * looks the entry up again before using it.
     */
    public void endPublish(final int streamType){
        final int realStreamType = streamTypeMapping(streamType);
        Object ev = eventCache.get("publish_" + realStreamType);
        if (ev == null){
            return ;
        }
        // Both clocks are read at call time, not when the task runs, so queue delay does not
        // inflate the reported figures.
        final long elapseTime = SystemClock.elapsedRealtime();
        final long currentTimeMillis = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                PublishEvent publishEvent = (PublishEvent) (eventCache.get("publish_" + realStreamType));
                if (publishEvent != null){
                    eventCache.remove("publish_" + realStreamType);
                    Map<String,Object> params = new HashMap<>(commonParams);
                    params.put(KEY_COMMON_DATE_TIME, currentTimeMillis);
                    params.put(KEY_COMMON_EVENT_TYPE,publishEvent.getEventType());
                    params.put(KEY_COMMON_RTC_STATUS,publishEvent);
                    params.put(KEY_COMMON_SYSTEM_NAME,publishEvent.systemName);
                    params.put(KEY_COMMON_ERROR_CODE,0);
                    // Example: startPublish with startTime 10000 and endPublish at 10350 give
                    // elapseTime 350.
                    params.put(KEY_COMMON_ELAPSE_TIME,elapseTime - publishEvent.startTime);
                    reportLog(params);
                    // Reporting the publish also starts the publish_time_<m> clock that
                    // startUnpublish reads. Without endPublish, startUnpublish finds nothing and
                    // no unpublish is reported.
                    PublishStartTimeEvent publishStartTimeEvent = new PublishStartTimeEvent();
                    publishStartTimeEvent.startTime = elapseTime;
                    eventCache.put(publishStartTimeEvent.getEventType()+"_" + realStreamType, publishStartTimeEvent);
                }
            }
        });
    }

    /**
     * The subscription list is fetched from native code synchronously on the caller's thread,
     * together with both clock readings, and then processed on the handler thread.
     */
    public void quitRoom(final int reason) {
        final long currentTimeMillis = System.currentTimeMillis();
        final String dataJson = getTransApiInfoWhenExitRoom();
        final long currentTime = SystemClock.elapsedRealtime();
        post(new Runnable() {
            @Override
            public void run() {
                // Without a prior startJoinRoom there is no room id, so neither the pending
                // unsubscribes nor the quit record are reported.
                if(videoMeetingParam == null){
                    return;
                }
                // getTransApiInfoWhenExitRoom returns "{}" on failure. That string is not empty,
                // but reportUnsubscribeList then finds no code and returns.
                if(!TextUtils.isEmpty(dataJson)){
                    reportUnsubscribeList(dataJson, currentTime);
                }
                QuitRoomEvent event = new QuitRoomEvent();
                event.roomId = videoMeetingParam.userRoomId;
                Map<String,Object> params = new HashMap<>(commonParams);
                params.put(KEY_COMMON_DATE_TIME, currentTimeMillis);
                params.put(KEY_COMMON_EVENT_TYPE,event.getEventType());
                // The quit reason is sent as the record's errorCode.
                params.put(KEY_COMMON_ERROR_CODE,reason);
                params.put(KEY_COMMON_RTC_STATUS,event);
                params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                reportLog(params);
            }
        });
    }

    /**
     * Turns the native list of current subscriptions into Unsubscribe records with the quit-room
     * reason, consuming each client's start-time entries and both subscription map entries. It
     * runs on the calling thread. From quitRoom that is the handler thread, so the nested
     * reportRenderInfo runs inline before the video record is reported. Any exception ends the
     * whole loop.
     */
    public void reportUnsubscribeList(String dataJson, long currentTime) {
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            // A missing code and an explicit -1 are treated alike, and nothing is reported.
            int code = jsonObject.optInt("code",-1);
            if(code == -1){
                return;
            }
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            if(jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject subInfo = jsonArray.optJSONObject(i);
                    if (subInfo == null) {
                        continue;
                    }
                    int clientId = subInfo.optInt("clientId");
                    final int mediaType;
                    // clientId 0 is given mediaType 4, the value streamStateMapping gives the
                    // share stream. Other entries map their streamType, and unknown types become
                    // 0.
                    if(clientId == 0){
                        mediaType = 4;
                    }else {
                        mediaType = streamTypeMappingBav(subInfo.optInt("streamType", 0));
                    }
                    Unsubscribe event = new Unsubscribe();
                    event.peerId = getUserIdByClientId(clientId);
                    event.mediaType = mediaType;
                    if(mediaType == 3){
                        event.audioAverageDelay = subInfo.optInt("audioAverageDelay",0);
                        event.audioAverageMos = subInfo.optInt("audioAverageMos",0);
                        event.audioFrozenRate = subInfo.optInt("audioFrozenRate",0);
                        event.audioRenderFrozenRate = subInfo.optInt("audioRenderFrozenRate",0);
                    }else{
                        event.videoFrozenRate = subInfo.optInt("videoFrozenRate",0);
                        event.videoAverageDelay = subInfo.optInt("videoAverageDelay",0);
                        event.videoRenderFrozenRate = subInfo.optInt("videoRenderFrozenRate",0);
                    }
                    event.reason = ERTCUnsubscribeReason.ERTCUnsubscribeReasonQuitRoom.ordinal();
                    final String timeStartKey;
                    // Audio start times are keyed with a _3 suffix and video ones by clientId
                    // alone, matching the keys written by subscribeAudioEvent and
                    // subscribeVideoEvent.
                    if(mediaType == 3){
                        timeStartKey = SubscribeStartTimeEvent.EVENT_TYPE + "_" + clientId + "_" + mediaType;
                    }else {
                        timeStartKey = SubscribeStartTimeEvent.EVENT_TYPE + "_" + clientId;
                    }
                    Object ev = eventCache.get(timeStartKey);
                    if (ev instanceof SubscribeStartTimeEvent){
                        SubscribeStartTimeEvent startTimeEvent = (SubscribeStartTimeEvent) ev;
                        // totalTime uses the clock at processing time. With no stored start it
                        // stays 0, which later makes reportRenderInfo skip the rate.
                        event.totalTime = SystemClock.elapsedRealtime() - startTimeEvent.startTime;
                        eventCache.remove(timeStartKey);
                    }
                    final Map<String,Object> params = new HashMap<>(commonParams);
                    params.put(KEY_COMMON_DATE_TIME, System.currentTimeMillis());
                    params.put(KEY_COMMON_EVENT_TYPE,event.getEventType());
                    params.put(KEY_COMMON_RTC_STATUS,event);
                    params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                    // No per-record errorCode is put here, so the 0 copied from commonParams
                    // stands.
                    params.put(KEY_COMMON_ELAPSE_TIME,0);
                    // Each non-audio entry also yields an audio record built from the same entry's
                    // audio fields. That record is reported only if subscribeAudioEvent had
                    // recorded this client, but its audio start entry is removed either way.
                    if(mediaType != 3){
                        Unsubscribe audioEvent = new Unsubscribe();
                        audioEvent.peerId = getUserIdByClientId(clientId);
                        audioEvent.mediaType = 3;
                        audioEvent.audioAverageDelay = subInfo.optInt("audioAverageDelay",0);
                        audioEvent.audioAverageMos = subInfo.optInt("audioAverageMos",0);
                        audioEvent.audioRenderFrozenRate = subInfo.optInt("audioRenderFrozenRate",0);
                        audioEvent.audioFrozenRate = subInfo.optInt("audioFrozenRate",0);
                        audioEvent.reason = event.reason;
                        final String audioTimeStartKey = SubscribeStartTimeEvent.EVENT_TYPE + "_" + clientId + "_" + 3;
                        Object audioEv = eventCache.remove(audioTimeStartKey);
                        if (audioEv instanceof SubscribeStartTimeEvent) {
                            audioEvent.totalTime = SystemClock.elapsedRealtime() - ((SubscribeStartTimeEvent) audioEv).startTime;
                        }
                        // The audio params copy shares the timestamp and event type of the video
                        // record and only swaps the event object.
                        Map<String,Object> audioParams = new HashMap<>(params);
                        audioParams.put(KEY_COMMON_RTC_STATUS,audioEvent);
                        if (subscribeAudioEventMap.containsKey(clientId)) {
                            reportLog(audioParams);
                        }
                        // 渲染信息
                        reportRenderInfo(clientId, audioEvent.peerId, mediaType, event.totalTime, currentTime);
                    }
                    // Both entries are dropped even for an audio entry, so a later
                    // subscribeVideoEvent for the client is reported as a new subscription.
                    subscribeVideoEventMap.remove(clientId);
                    subscribeAudioEventMap.remove(clientId);
                    reportLog(params);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds its map from scratch with only user, session and room uuid taken from commonParams,
     * so the device, app and event-type keys are absent. An empty video list is left as null in
     * the event.
     */
    public void reportSendDetail(final List<VideoSendDetail> video, final AudioSendDetail audio, final int rtt) {
        final long currentTimeMillis = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                SendDetailEvent event = new SendDetailEvent();
                if (null != video && !video.isEmpty()) {
                    event.video = video;
                }
                if (null != audio) {
                    event.audio = audio;
                }
                event.rtt = rtt;
                // 上报
                Map<String, Object> params = new HashMap<>();
                params.put(KEY_COMMON_USER_ID,commonParams.get(KEY_COMMON_USER_ID));
                params.put(KEY_COMMON_SESSION_ID,commonParams.get(KEY_COMMON_SESSION_ID));
                params.put(KEY_COMMON_ROOM_UUID,commonParams.get(KEY_COMMON_ROOM_UUID));
                params.put(KEY_COMMON_DATE_TIME, currentTimeMillis);
                params.put(KEY_COMMON_RTC_STATUS,event);
                params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                params.put(KEY_COMMON_ELAPSE_TIME,0L);
                reportLog(params);
            }
        });
    }

    /**
     * Same shape as reportSendDetail plus sendUserId, which is resolved from clientId when the
     * task runs. A client not yet seen by onJoinRoom gives null.
     */
    public void reportReceiveDetail(final int clientId, final List<VideoReceiveDetail> video, final AudioReceiveDetail audio, final int rtt) {
        final long currentTimeMillis = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                ReceiveDetailEvent event = new ReceiveDetailEvent();
                if (null != video && !video.isEmpty()) {
                    event.video = video;
                }
                if (null != audio) {
                    event.audio = audio;
                }
                event.rtt = rtt;
                String sendUserId = getUserIdByClientId(clientId);
                // 上报
                Map<String, Object> params = new HashMap<>();
                params.put(KEY_COMMON_USER_ID,commonParams.get(KEY_COMMON_USER_ID));
                params.put(KEY_COMMON_SESSION_ID,commonParams.get(KEY_COMMON_SESSION_ID));
                params.put(KEY_COMMON_ROOM_UUID,commonParams.get(KEY_COMMON_ROOM_UUID));
                params.put(KEY_COMMON_DATE_TIME, currentTimeMillis);
                params.put(KEY_COMMON_SEND_USER_ID,sendUserId);
                params.put(KEY_COMMON_RTC_STATUS,event);
                params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                params.put(KEY_COMMON_ELAPSE_TIME,0L);
                reportLog(params);
            }
        });
    }

    /**
     * totalTime here is the publishing span, from endPublish's clock reading to now. For example,
     * publish confirmed at 20000 and this task processed at 80000 give totalTime 60000. The
     * event's startTime is the call time, which endUnpublish uses.
     */
    public void startUnpublish(final int streamType) {
        final long endTime = SystemClock.elapsedRealtime();
        post(new Runnable() {
            @Override
            public void run() {
                // No publish_time entry means no reported publish, so nothing is staged.
                PublishStartTimeEvent ev = (PublishStartTimeEvent)eventCache.get("publish_time_" + streamTypeMapping(streamType));
                if (null == ev) {
                    return ;
                }
                UnpublishEvent event = new UnpublishEvent();
                event.mediaType = streamTypeMapping(streamType);
                event.startTime = endTime;
                eventCache.remove("publish_time_" + streamTypeMapping(streamType));
                event.totalTime = SystemClock.elapsedRealtime() - ev.startTime;
                eventCache.put(event.getEventType()+"_" + streamTypeMapping(streamType), event);
            }
        });
    }

    /**
     * Reports the staged UnpublishEvent with elapseTime from the startUnpublish call to this call;
     * for example, calls at 80000 and 80250 give 250. Without a staged event it does nothing.
     */
    public void endUnpublish(final int streamType) {
        final long endTime = SystemClock.elapsedRealtime();
        final long currentTimeMillis = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                final String eventKey = "unpublish_" + streamTypeMapping(streamType);
                UnpublishEvent event = (UnpublishEvent)eventCache.get(eventKey);
                if (null != event){
                    eventCache.remove(eventKey);
                    Map<String,Object> params = new HashMap<>(commonParams);
                    params.put(KEY_COMMON_DATE_TIME, currentTimeMillis);
                    params.put(KEY_COMMON_EVENT_TYPE,event.getEventType());
                    params.put(KEY_COMMON_RTC_STATUS,event);
                    params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                    params.put(KEY_COMMON_ELAPSE_TIME,endTime - event.startTime);
                    reportLog(params);
                }
            }
        });
    }

    /**
     * Unlike the video path there is no duplicate check: each call reports a subscribe record,
     * replaces the client's audio entry and restarts its audio clock. The first audio subscription
     * after enableLogReport also starts the voice-time measure.
     */
    public void subscribeAudioEvent(int clientId) {
        final long startTime = SystemClock.elapsedRealtime();
        long currentTimeMillis = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                SubscribeEvent event = new SubscribeEvent();
                event.peerId = getUserIdByClientId(clientId);
                event.clientId = clientId + "";
                int mediaType = 3;
                event.mediaType = mediaType;
                final Map<String,Object> params = new HashMap<>(commonParams);
                params.put(KEY_COMMON_DATE_TIME, currentTimeMillis);
                params.put(KEY_COMMON_EVENT_TYPE,event.getEventType());
                params.put(KEY_COMMON_RTC_STATUS,event);
                params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                params.put(KEY_COMMON_ERROR_CODE,0);
                // This entry is what reportUnsubscribeList checks before reporting a client's
                // audio unsubscribe.
                subscribeAudioEventMap.put(clientId, event);
                reportLog(params);


                SubscribeStartTimeEvent subscribeStartTimeEvent = new SubscribeStartTimeEvent();
                subscribeStartTimeEvent.startTime = startTime;
                eventCache.put(subscribeStartTimeEvent.getEventType() + "_" + clientId + "_" + mediaType, subscribeStartTimeEvent);
                // Runs inline, because post detects that it is already on the handler thread.
                startSubscriptionVoiceTimeEvent(startTime);
            }
        });
    }

    // avoid watching the same stream repeatedly, unless unsubscribed
    private final Map<Integer,SubscribeEvent> subscribeVideoEventMap = new HashMap<>();
    /**
     * Clients with a reported audio subscribe. Filled by subscribeAudioEvent and cleared per
     * client in reportUnsubscribeList.
     */
    private final Map<Integer,SubscribeEvent> subscribeAudioEventMap = new HashMap<>();
    /**
     * A repeat for an already subscribed client only updates the stored mediaType, for example
     * from 1 to 2 when the big stream is swapped for the small one. It reports nothing and keeps
     * the original start time, so totalTime covers the whole subscription.
     */
    public void subscribeVideoEvent(int clientId, ConstVideoMeeting.StreamState streamState) {
        final long startTime = SystemClock.elapsedRealtime();
        long currentTimeMillis = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                SubscribeEvent subscribedEvent = subscribeVideoEventMap.get(clientId);
                if (subscribedEvent != null){
                    LogUtil.d(TAG, "subscribeVideoEvent: clientId:"+clientId + " streamState:"+streamState.getValue() + " 已经订阅过了");
                    subscribedEvent.mediaType = streamStateMapping(streamState);
                    return;
                }


                final SubscribeEvent event = new SubscribeEvent();
                event.peerId = getUserIdByClientId(clientId);
                event.clientId = clientId + "";
                event.mediaType = streamStateMapping(streamState);
                final Map<String,Object> params = new HashMap<>(commonParams);
                params.put(KEY_COMMON_DATE_TIME, currentTimeMillis);
                params.put(KEY_COMMON_EVENT_TYPE,event.getEventType());
                params.put(KEY_COMMON_RTC_STATUS,event);
                params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                params.put(KEY_COMMON_ERROR_CODE,0);

                // Recording the client before reporting makes any later call a repeat until
                // reportUnsubscribeList removes the entry.
                subscribeVideoEventMap.put(clientId, event);
                reportLog(params);


                SubscribeStartTimeEvent subscribeStartTimeEvent = new SubscribeStartTimeEvent();
                subscribeStartTimeEvent.startTime = startTime;
                eventCache.put(subscribeStartTimeEvent.getEventType()+ "_" + clientId, subscribeStartTimeEvent);
                // The plot-time measure shares this start reading; its nested post runs inline on
                // the handler thread.
                startSubscriptionPlotTimeEvent(clientId, startTime);
            }
        });
    }

    /**
     * Accepts any elapsedRealtime reading as the start. A second start for the same client
     * replaces the first.
     */
    public void startSubscriptionPlotTimeEvent(int clientId, long startTime) {
        post(new Runnable() {
            @Override
            public void run() {
                SubscriptionPlotTimeEvent event = new SubscriptionPlotTimeEvent();
                event.peerId = getUserIdByClientId(clientId);
                event.startTime = startTime;
                eventCache.put(event.getEventType() + "_" + clientId, event);
            }
        });
    }

    /**
     * Reports once per start: the entry is removed, so further calls do nothing until the next
     * start. For example, a subscription at 30000 and a call at 30420 give elapseTime 420.
     */
    public void endSubscriptionPlotTimeEvent(int clientId) {
        final long endTime = SystemClock.elapsedRealtime();
        long currentTimeMillis = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                SubscriptionPlotTimeEvent event = (SubscriptionPlotTimeEvent)eventCache.get(SubscriptionPlotTimeEvent.EVENT_TYPE + "_" + clientId);
                if (null != event){
                    eventCache.remove(SubscriptionPlotTimeEvent.EVENT_TYPE + "_" + clientId);
                    Map<String,Object> params = new HashMap<>(commonParams);
                    params.put(KEY_COMMON_DATE_TIME, currentTimeMillis);
                    params.put(KEY_COMMON_EVENT_TYPE,event.getEventType());
                    params.put(KEY_COMMON_RTC_STATUS,event);
                    params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                    params.put(KEY_COMMON_ERROR_CODE,0);
                    params.put(KEY_COMMON_ELAPSE_TIME,endTime - event.startTime);
                    reportLog(params);
                }
            }
        });
    }
    /**
     * True from enableLogReport until the first endSubscriptionVoiceTimeEvent task runs. It is
     * volatile because both callers' threads and the handler thread read it.
     */
    private volatile boolean flagAudioLogFirstReport = true;

    /**
     * While the flag holds, each call replaces the single cached entry, so the measure starts at
     * the latest audio subscription made before the end call.
     */
    public void startSubscriptionVoiceTimeEvent(long startTime) {
        if (!flagAudioLogFirstReport){
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                SubscriptionVoiceTimeEvent event = new SubscriptionVoiceTimeEvent();
                // Uses the room id set by startJoinRoom.
                event.peerId = videoMeetingParam.userRoomId;
                event.startTime = startTime;
                eventCache.put(event.getEventType(), event);
            }
        });
    }

    /**
     * The flag is checked before posting to skip the work early, and again on the handler thread
     * because several end calls may already be queued. Only the first of them clears the flag and
     * reports.
     */
    public void endSubscriptionVoiceTimeEvent() {
        if (!flagAudioLogFirstReport){
            return;
        }
        final long endTime = SystemClock.elapsedRealtime();
        final long currentTimeMillis = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                if (!flagAudioLogFirstReport){
                    return;
                }
                // Cleared even when no start was cached, so no voice time is reported again until
                // enableLogReport rearms the flag.
                flagAudioLogFirstReport = false;

                SubscriptionVoiceTimeEvent event = (SubscriptionVoiceTimeEvent) eventCache.get(SubscriptionVoiceTimeEvent.EVENT_TYPE);
                if (null != event){
                    eventCache.remove(SubscriptionVoiceTimeEvent.EVENT_TYPE);
                    Map<String,Object> params = new HashMap<>(commonParams);
                    params.put(KEY_COMMON_DATE_TIME, currentTimeMillis);
                    params.put(KEY_COMMON_ELAPSE_TIME,endTime - event.startTime);
                    params.put(KEY_COMMON_EVENT_TYPE,event.getEventType());
                    params.put(KEY_COMMON_RTC_STATUS,event);
                    params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                    params.put(KEY_COMMON_ERROR_CODE,0);
                    reportLog(params);
                }
            }
        });
    }

    /**
     * Parses the metrics on the caller's thread; malformed JSON is caught and printed there and
     * nothing is posted. An empty string reports nothing.
     */
    public void unsubscribeAudio(int clientId, String dataJson) {
        try {
            if(TextUtils.isEmpty(dataJson)){
                LogUtil.d(TAG, "unsubscribeAudio dataJson is empty");
                return;
            }

            JSONObject jsonObject = new JSONObject(dataJson);

            int audioAverageDelay = jsonObject.optInt("audioAverageDelay", 0);
            int audioAverageMos = jsonObject.optInt("audioAverageMos", 0);
            int audioFrozenRate = jsonObject.optInt("audioFrozenRate", 0);
            int audioRenderFrozenRate = jsonObject.optInt("audioRenderFrozenRate", 0);

            post(new Runnable() {
                @Override
                public void run() {
                    final Unsubscribe event = new Unsubscribe();
                    event.peerId = getUserIdByClientId(clientId);
                    event.mediaType = streamStateMapping(ConstVideoMeeting.StreamState.BAV_SUB_STREAM_AUDIO);
                    event.audioAverageDelay = audioAverageDelay;
                    event.audioAverageMos = audioAverageMos;
                    event.audioFrozenRate = audioFrozenRate;
                    event.audioRenderFrozenRate = audioRenderFrozenRate;
                    event.reason = ERTCUnsubscribeReason.ERTCUnsubscribeReasonUser.ordinal();
                    // Matches the _3 key written by subscribeAudioEvent; without that entry
                    // totalTime stays 0.
                    final String timeStartKey = SubscribeStartTimeEvent.EVENT_TYPE + "_" + clientId + "_" + 3;
                    Object ev = eventCache.get(timeStartKey);
                    if (ev instanceof SubscribeStartTimeEvent){
                        SubscribeStartTimeEvent startTimeEvent = (SubscribeStartTimeEvent) ev;
                        event.totalTime = SystemClock.elapsedRealtime() - startTimeEvent.startTime;
                        eventCache.remove(timeStartKey);
                    }
                    final Map<String,Object> params = new HashMap<>(commonParams);
                    params.put(KEY_COMMON_DATE_TIME, System.currentTimeMillis());
                    params.put(KEY_COMMON_EVENT_TYPE,event.getEventType());
                    params.put(KEY_COMMON_RTC_STATUS,event);
                    params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                    params.put(KEY_COMMON_ERROR_CODE,0);
                    reportLog(params);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no JSON given, the per-client summary is fetched from native code. Its "{}" failure
     * result is not empty, so the record is then reported with all three metrics at 0.
     */
    public void unsubscribeVideo(int clientId, String dataJson) {
        if(TextUtils.isEmpty(dataJson)){
            dataJson = getTransApiInfo(clientId);
        }
        if(TextUtils.isEmpty(dataJson)){
            LogUtil.d(TAG, "unsubscribeVideo dataJson is empty");
            return;
        }

        // Captured at the call, so the tail gap in reportRenderInfo is measured against the
        // unsubscribe moment rather than the processing moment.
        final long currentTime = SystemClock.elapsedRealtime();
        String finalDataJson = dataJson;
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    final SubscribeEvent subscribedEvent = subscribeVideoEventMap.get(clientId);
                    // Only clients reported by subscribeVideoEvent produce a record. The stored
                    // event gives the mediaType, which reflects any later stream switch.
                    if (subscribedEvent == null ){
                        LogUtil.e(TAG, "unsubscribeVideo clientId:"+clientId + " 没有订阅过");
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(finalDataJson);

                    int videoRenderFrozenRate = jsonObject.optInt("videoRenderFrozenRate", 0);
                    int videoFrozenRate = jsonObject.optInt("videoFrozenRate", 0);
                    int videoAverageDelay = jsonObject.optInt("videoAverageDelay", 0);

                    final Unsubscribe event = new Unsubscribe();
                    event.peerId = getUserIdByClientId(clientId);
                    event.mediaType = subscribedEvent.mediaType;
                    event.videoRenderFrozenRate = videoRenderFrozenRate;
                    event.videoFrozenRate = videoFrozenRate;
                    event.videoAverageDelay = videoAverageDelay;
                    event.reason = ERTCUnsubscribeReason.ERTCUnsubscribeReasonUser.ordinal();
                    final String timeStartKey = SubscribeStartTimeEvent.EVENT_TYPE + "_" + clientId;
                    Object ev = eventCache.get(timeStartKey);
                    if (ev instanceof SubscribeStartTimeEvent){
                        SubscribeStartTimeEvent startTimeEvent = (SubscribeStartTimeEvent) ev;
                        // 订阅总时长
                        event.totalTime = SystemClock.elapsedRealtime() - startTimeEvent.startTime;
                        eventCache.remove(timeStartKey);
                    }
                    final Map<String,Object> params = new HashMap<>(commonParams);
                    params.put(KEY_COMMON_DATE_TIME, System.currentTimeMillis());
                    params.put(KEY_COMMON_EVENT_TYPE,event.getEventType());
                    params.put(KEY_COMMON_RTC_STATUS,event);
                    params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                    // Reported before the render info, which then runs inline on the handler
                    // thread.
                    reportLog(params);
                    reportRenderInfo(clientId, event.peerId, event.mediaType,
                            event.totalTime, currentTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Adds the gap between the client's last displayed frame and currentTime, when it exceeds
     * LAG_TIME_THRESHOLD, to the stalls collected by onDisplay. The total is reported as a
     * percentage of totalTime in videoRenderFrozenRate, using integer division. Example: stalls of
     * 1200, a last frame 900 before the stop and totalTime 60000 give (1200+900)*100/60000 = 3.
     * With no stall recorded by onDisplay, the rate stays 0 even if the tail gap is long.
     */
    public void reportRenderInfo(int clientId, String peerId, int mediaType, long totalTime, long currentTime) {
        post(new Runnable() {
            @Override
            public void run() {
                RenderInfo event = new RenderInfo();
                event.peerId = peerId;
                event.mediaType = mediaType;
                if (totalTime > 0){
                    /**
                     * 计算订阅最后一帧回调的时间点到订阅停止的时间点 的卡顿时长 如果在LAG_TIME_THRESHOLD以内则不计入统计
                     */
                    Long lastTime = clientIdTimeMap.get(clientId);
                    long disTime = 0;
                    if (lastTime != null && currentTime - lastTime > LAG_TIME_THRESHOLD){
                        // 停止订阅到最后一帧回调的时间点 相差 超过订阅阈值
                        disTime = (currentTime - lastTime);
                    }
                    Long lagTimeMs = lagTimeMap.get(clientId);
                    if (lagTimeMs != null){
                        lagTimeMs += disTime;
                        int renderFrozenRate = (int) (lagTimeMs * 100 / totalTime);
                        event.videoRenderFrozenRate = renderFrozenRate;
                    }
                }
                // Both per-client maps are cleared whether or not a rate was computed, so the next
                // subscription starts its stall count from zero.
                lagTimeMap.remove(clientId);
                clientIdTimeMap.remove(clientId);
                final Map<String,Object> params = new HashMap<>(commonParams);
                params.put(KEY_COMMON_DATE_TIME, System.currentTimeMillis());
                params.put(KEY_COMMON_EVENT_TYPE,event.getEventType());
                params.put(KEY_COMMON_RTC_STATUS,event);
                params.put(KEY_COMMON_SYSTEM_NAME,event.systemName);
                params.put(KEY_COMMON_ERROR_CODE,0);
                reportLog(params);
            }
        });
    }

    /**
     * Shared media-type codes: big video 1, small video 2, audio 3, share 4, and anything else 0.
     */
    public static int streamStateMapping(ConstVideoMeeting.StreamState streamStateEnum){
        switch (streamStateEnum){
            // 主流
            case BAV_SUB_STREAM_BIG_VIDEO:
                return 1;
            // 子流
            case BAV_SUB_STREAM_MIN_VIDEO:
                return 2;
            case BAV_SUB_STREAM_AUDIO:
                return 3;
            // 共享流
            case BAV_SUB_STREAM_SHARE_VEDIO:
                return 4;


        }
        return 0;
    }

    /**
     * Maps the numeric stream type of the publish calls onto the same codes: 1 to 1, 11 to 2, 2 to
     * 3, 7 to 4, and other values to 0. All unmapped types therefore share the publish_0 keys.
     */
    public static int streamTypeMapping(int streamType){
        switch (streamType){
            // 主流
            case 1:
                return 1;
            // 子流
            case 11:
                return 2;
            case 2:
                return 3;
            // 共享流
            case 7:
                return 4;
        }
        return 0;
    }

    /**
     * Gives the same codes as streamStateMapping, but from the raw StreamState value found in the
     * native list.
     */
    public static int streamTypeMappingBav(int streamType){
        if(streamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_BIG_VIDEO.getValue()){
            return 1;
        }else if(streamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_MIN_VIDEO.getValue()){
            return 2;
        }else if(streamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_AUDIO.getValue()){
            return 3;
        }else if(streamType == ConstVideoMeeting.StreamState.BAV_SUB_STREAM_SHARE_VEDIO.getValue()){
            return 4;
        }
        return 0;
    }

    /**
     * Asks native code for one client's summary. The request JSON goes into a NUL-terminated
     * native buffer, and native code writes a pointer to its result into data and the result's
     * length into len. A non-zero return, a non-positive length or any exception yields "{}".
     */
    public String getTransApiInfo(int clientId){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clientId", clientId);
            jsonObject.put("type", 1);
            // The extra byte leaves room for the terminating NUL that setString writes.
            Pointer pJson = new Memory(jsonObject.toString().length() + 1);
            pJson.setString(0, jsonObject.toString());
            Pointer data = new Memory(Native.getNativeSize(Pointer.class));
            IntByReference len = new IntByReference(0);
            int ret = JNAApi.sJNAApi.ez_get_bav_TransApi(ezVideoMeeting.mNative,BAVTransType.BAV_TRANS_GETSUMMARY.ordinal(),pJson,data, len);
            if (ret != 0 || len.getValue() <= 0) {
                return "{}";
            }
            // The string is copied into Java before ez_free_bav_TransBuf releases the native
            // buffer.
            String s = data.getPointer(0).getString(0);
            JNAApi.sJNAApi.ez_free_bav_TransBuf(ezVideoMeeting.mNative, data.getPointer(0));
            return s;
        }catch (Exception e){
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Uses the same protocol with a null request body and returns the list that
     * reportUnsubscribeList reads.
     */
    public String getTransApiInfoWhenExitRoom(){
        try {
            Pointer data = new Memory(Native.getNativeSize(Pointer.class));
            IntByReference len = new IntByReference(0);
            int ret = JNAApi.sJNAApi.ez_get_bav_TransApi(ezVideoMeeting.mNative,BAVTransType.BAV_TRANS_GETALLSUBREMOTE.ordinal(),null,data, len);
            if (ret != 0 || len.getValue() <= 0) {
                return "{}";
            }
            String s = data.getPointer(0).getString(0);
            JNAApi.sJNAApi.ez_free_bav_TransBuf(ezVideoMeeting.mNative, data.getPointer(0));
            return s;
        }catch (Exception e){
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Gate checked by reportLog and startJoinRoom. It is volatile because callers on any thread
     * read it.
     */
    private volatile boolean isEnableLogReport = false;

    /**
     * Copied into each JoinRoomEvent.
     */
    private String businessType;

    /**
     * Regenerated on every enableLogReport call. It is sent in the reports and, through
     * startJoinRoom, in the meeting extensions.
     */
    private volatile String sessionId;

    /**
     * Room uuid from enableLogReport, merged into the meeting extensions by startJoinRoom.
     */
    private volatile String roomUUID;

    /**
     * Must follow initInner: it uses ezVideoMeeting, and its commonParams setup is posted, so
     * before initInner that setup would be dropped. Calling it again starts a new session id and
     * rearms the one-off voice-time report.
     */
    public synchronized void enableLogReport(String roomUuid, String businessType, String businessVersion) {
        isEnableLogReport = true;
        this.businessType = businessType;
        ezVideoMeeting.setBavMsgLogReport(new LogReportVideoMeetingCallBack(this));
        roomUUID = roomUuid;
        sessionId = UUID.randomUUID().toString();

        post(new Runnable() {
            @Override
            public void run() {
                flagAudioLogFirstReport = true;
                commonParams.put(KEY_COMMON_PLATFORM,3);
                commonParams.put(KEY_COMMON_SERIAL_NUMBER,getSerialNumber());
                commonParams.put(KEY_COMMON_MACHINE_MODEL,android.os.Build.MODEL);
                commonParams.put(KEY_COMMON_CLIENT_VERSION,businessVersion);
                commonParams.put(KEY_COMMON_ROOM_UUID,roomUuid);
                commonParams.put(KEY_COMMON_SESSION_ID,sessionId);
                commonParams.put(KEY_COMMON_ELAPSE_TIME,0L);
                commonParams.put(KEY_COMMON_ERROR_CODE,0);
            }
        });
    }

    /**
     * Clears the static instance at once, so getInstance returns null immediately. The cache
     * clearing and thread shutdown run on the handler thread after the tasks already queued. Once
     * that task runs, handler is null and every later post is dropped.
     */
    public synchronized void release(){
        sInstance = null;
        post(new Runnable() {
            @Override
            public void run() {
                commonParams.clear();
                eventCache.clear();
                if(null != handler){
                    handler.getLooper().quitSafely();
                    handler = null;
                }
            }
        });
    }

    /**
     * Every queued task goes through this wrapper. On the handler thread it runs inline, which
     * keeps nested calls in order; from any other thread it is queued. Exceptions are printed and
     * never reach the caller, and with no handler the task is dropped.
     */
    private void post(Runnable runnable){
        if(handler!= null){
            if(handler.getLooper().getThread() == Thread.currentThread()){
                try {
                    runnable.run();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }

    /**
     * In-memory copy of the persisted identifier reported as serialNumbers.
     */
    private String serialNumber;

    /**
     * Looks in the field first, then in SharedPreferences; otherwise it creates a random UUID and
     * saves it asynchronously with apply. The same value is therefore reported across app restarts
     * as long as the stored preference remains.
     */
    private String getSerialNumber(){
        if (!TextUtils.isEmpty(serialNumber)) {
            return serialNumber;
        }
        SharedPreferences sp = applicationContext.getSharedPreferences("VideoTalk",Context.MODE_PRIVATE);
        String serialNumbers = sp.getString("serialNumbers_LogReport",null);
        if (TextUtils.isEmpty(serialNumbers)){
            serialNumbers = UUID.randomUUID().toString();
            sp.edit().putString("serialNumbers_LogReport",serialNumbers).apply();
        }
        serialNumber = serialNumbers;
        return serialNumbers;
    }

    /**
     * Package-private entry point that must run before anything else. A previous handler's looper
     * is quit safely, letting its due tasks finish, and a new thread is started, so a repeated
     * call leaves one new worker.
     */
    synchronized void initInner(Context context, EZVideoMeetingImpl impl){
        applicationContext = context.getApplicationContext();
        ezVideoMeeting = impl;
        sInstance = this;
        if(handler!= null){
            if(handler.getLooper().getThread().isAlive()){
                handler.getLooper().quitSafely();
            }
        }
        HandlerThread handlerThread = new HandlerThread("VideoTalk_LogReportThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Pending join record, set on the handler thread and read by endJoinRoom on the caller's
     * thread; volatile for that handoff.
     */
    private volatile JoinRoomEvent joinRoomEvent = null;

    /**
     * Set on the caller's thread by startJoinRoom and read by quitRoom and by the voice-time
     * measure.
     */
    private VideoMeetingParam videoMeetingParam;

    /**
     * When reporting is enabled, roomUuid and sessionId are merged into the parameter's extensions
     * JSON, so enableLogReport must come first for the ids to appear. Invalid extensions JSON is
     * logged and the extensions are left unchanged.
     */
    public void startJoinRoom(final long startTime, final VideoMeetingParam videoMeetingParam){
        this.videoMeetingParam = videoMeetingParam;
        try {
            if (isEnableLogReport){
                JSONObject jsonObject = null;
                if (!TextUtils.isEmpty(videoMeetingParam.extensions)) {
                    jsonObject = new JSONObject(videoMeetingParam.extensions);
                } else {
                    jsonObject = new JSONObject();
                }
                jsonObject.put("roomUuid",roomUUID);
                jsonObject.put("sessionId",sessionId);
                videoMeetingParam.extensions = jsonObject.toString();
            }
        }catch (Exception e){
            LogUtil.d(TAG, "startJoinRoom: " + e.getMessage());
        }

        post(new Runnable() {
            @Override
            public void run() {
                // The userId set here is what the detail reports copy from commonParams.
                commonParams.put(KEY_COMMON_APP_ID,videoMeetingParam.appId);
                commonParams.put(KEY_COMMON_USER_ID,videoMeetingParam.customerId);
                JoinRoomEvent event = new JoinRoomEvent();
                event.businessType = businessType;
                // Must be an elapsedRealtime reading, because endJoinRoom subtracts it from one.
                event.startTime = startTime;
                //房间号
                event.roomId = videoMeetingParam.userRoomId;
                //系统版本
                event.osVersion = Build.VERSION.SDK_INT + "";
                //服务端地址
                event.serverIp = videoMeetingParam.stsServer;
                event.sdkVersion = EZVideoTalk.getSdkVersionInfo();
                joinRoomEvent = event;
            }
        });
    }

    /**
     * Returns without reporting when no join is pending, which includes a call made before
     * startJoinRoom's task has run. Example: startTime 5000 and a call at 5800 report elapseTime
     * 800 with the given errorCode.
     */
    public void endJoinRoom(final String serverIp, final int errorCode){
        final JoinRoomEvent event = joinRoomEvent;
        if (event == null) {
            return;
        }
        final long elapseTime = SystemClock.elapsedRealtime();
        final long currentTimeMillis = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                // Cleared so that later endJoinRoom calls find nothing pending.
                joinRoomEvent = null;
                if (!TextUtils.isEmpty(serverIp)) {
                    event.serverIp = serverIp;
                }
                Map<String,Object> params = new HashMap<>(commonParams);
                params.put(KEY_COMMON_DATE_TIME, currentTimeMillis);
                params.put(KEY_COMMON_EVENT_TYPE, event.getEventType());
                params.put(KEY_COMMON_ERROR_CODE, errorCode);
                params.put(KEY_COMMON_RTC_STATUS, event);
                params.put(KEY_COMMON_SYSTEM_NAME, event.systemName);
                params.put(KEY_COMMON_ELAPSE_TIME, elapseTime - event.startTime);
                reportLog(params);
            }
        });
    }


    /**
     * Records each remote client's custom id so later records can name peers. It is synchronized
     * with getUserIdByClientId, which is read from the handler thread.
     */
    public synchronized void onJoinRoom(BavClientJoinInfo info) {
        clientIdUserIdMap.put(info.m_uClientId,StringUtils.bytes2String(info.m_sCustomId));
    }

    private Map<Integer,String> clientIdUserIdMap = new HashMap<>();

    /**
     * Returns null for a client not yet seen by onJoinRoom.
     */
    public synchronized String getUserIdByClientId(int clientId){
        return clientIdUserIdMap.get(clientId);
    }

    /**
     * Set by initInner and cleared by release; volatile so getInstance sees the change from any
     * thread.
     */
    private static volatile EZVideoTalkLogReportManager sInstance = null;

    public static EZVideoTalkLogReportManager getInstance() {
        return sInstance;
    }

    /**
     * Shallow copy: nested objects and arrays stay as org.json values in the map. Returns null on
     * JSONException.
     */
    public Map<String, Object> jsonToMap(JSONObject json) {
        try {
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                map.put(key, value);
            }
            return map;
        } catch (JSONException e) {
            LogUtil.e(TAG, "jsonToMap: " + e.getMessage());
            return null;
        }
    }

    /**
     * getJSONObject throws on a non-object element, and the catch ends the loop there, skipping
     * the remaining elements.
     */
    public void reportStsDcLog(JSONArray logs){
        try {
            for (int i = 0; i < logs.length(); i++) {
                JSONObject object = logs.getJSONObject(i);
                if(object != null){
                    reportStsDcLog(object);
                }
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "reportStsDcLog: " + e.getMessage());
        }
    }

    /**
     * Forwarded as-is on the caller's thread: no commonParams, timestamps or posting are added.
     */
    public void reportStsDcLog(JSONObject log){
        Map<String, Object> params = jsonToMap(log);
        if(params != null){
            reportLog(params);
        }
    }

    /**
     * Time of the last displayed frame per client in elapsedRealtime ms, touched only inside
     * posted tasks.
     */
    private Map<Integer, Long> clientIdTimeMap = new HashMap<>();
    /**
     * Sum per client of the frame gaps above the threshold.
     */
    private Map<Integer, Long> lagTimeMap = new HashMap<>();
    /**
     * A frame gap longer than this many milliseconds counts as a stall, and the whole gap is
     * added.
     */
    private static final long LAG_TIME_THRESHOLD = 600;
    /**
     * Example: frames at 1000, 1040 and 1800 give gaps of 40 and 760. Only 760 exceeds the
     * threshold, so 760 ms is added. A client's first frame only sets the reference time.
     */
    @Override
    public void onDisplay(int clientId, int decT) {
        // Read before posting so that queue delay does not create false gaps.
        final long currentTime = SystemClock.elapsedRealtime();
        post(new Runnable() {
            @Override
            public void run() {
                Long lastTime = clientIdTimeMap.get(clientId);
                if (lastTime != null){
                    long disTime = (currentTime - lastTime);
                    if (disTime > LAG_TIME_THRESHOLD){
                        Long lagTimeMs = lagTimeMap.get(clientId);
                        if (lagTimeMs == null){
                            lagTimeMs = 0L;
                        }
                        lagTimeMs = lagTimeMs + disTime;
                        lagTimeMap.put(clientId, lagTimeMs);
                    }
                }
                clientIdTimeMap.put(clientId, currentTime);
            }
        });
    }
}
