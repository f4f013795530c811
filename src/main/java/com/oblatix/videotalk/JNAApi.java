/*
 * Binds a native library through JNA: each method of this interface maps by name to an exported C
 * function, and the nested Structure classes mirror the C structs passed to or read from it. A
 * caller fills an EZ_TALK_PARAM or a meeting parameter structure, starts a session through
 * ez_talk_create or ez_meeting_create with a MsgCallback (and optionally a LogCallback), and then
 * drives it through calls that mostly take a long handle as their first argument. The length
 * constants size the fixed byte arrays so the Java-side layout lines up with the C one.
 */
package com.oblatix.videotalk;

import com.oblatix.videotalk.jna.BavClientEZTalkStatusParam;
import com.oblatix.videotalk.jna.BavClientSpeedTestParams;
import com.oblatix.videotalk.jna.BavClientStructureConfluenceParam;
import com.oblatix.videotalk.jna.BavClientStructureInviteDev;
import com.oblatix.videotalk.jna.DisplayCallback;
import com.oblatix.videotalk.jna.PCMCallback;
import com.oblatix.videotalk.jna.StructureRtcP2PParam;
import com.oblatix.videotalk.p2ptalk.ByteArrayByReference;
import com.oblatix.videotalk.utils.StringUtils;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

/**
 * JNA接口
 */
public interface JNAApi extends Library {

    static final int STREAM_TOKEN_LEN = 512;//流服务自定义数据长度

    static final int SELFID_LEN = 256;//客户id长度,客服新协议，支持规则: [\\d\\w-_@. ]
    static final int STREAM_DEV_SERIAL_LEN = 32;

    static final int STREAM_SECRETKEY_LEN = 40;//流服务秘钥长度

    static final int CLIENT_STREAM_SVR_ADDR_LEN = 64;//流服务地址长度

    static final int CLIENT_STREAM_EXTENSION_LEN = 512;//扩展字段长度

    static final int SIGNAL_SECRETKEY_LEN = 128;//信令服务秘钥长度

    static final int FILE_PATH = 512;//文件路径

    static final int CUSTOMID_LEN = 256;//客服每个客户对应的长度



    /**
     * Interface fields are implicitly static and final, so the library is loaded once, when the
     * interface is first initialized, and JNA routes every method below to the native symbol with
     * the same name. If the library cannot be found, loading fails with UnsatisfiedLinkError
     * during that initialization, and the interface cannot be used afterwards.
     */
    static final JNAApi sJNAApi = (JNAApi) Native.loadLibrary("ezwatch", JNAApi.class);

    /**
     * Parameter block for ez_talk_create, written field by field into native memory before the
     * call. Each byte array is a fixed-size C char buffer with one extra byte so a full-length
     * string still ends in a zero byte; for example, m_szSelfId holds at most 32 characters in 33
     * bytes.
     */
    static class EZ_TALK_PARAM extends Structure {
        /**
         * ByReference makes JNA pass a pointer to this struct, which is what ez_talk_create takes;
         * ByValue would pass a copy of the whole struct instead.
         */
        public static class ByReference extends EZ_TALK_PARAM implements Structure.ByReference { }
        public static class ByValue extends EZ_TALK_PARAM implements Structure.ByValue { }
        /**
         * 客户端角色标记:CLIENT_ROLE_NULL - 空
         *             CLIENT_ROLE_CALLING - 主动发起通话
         *             CLIENT_ROLE_LISTENER - 被动接受通话
         *             CLIENT_ROLE_QUEUE_CALLING - 队列未响应，再次主动发起通话
         *<p>
         */
        public int m_iCltRole;
        /**
         * 取流类型 ：MEDIA_TYPE_TALK - (呼叫语音通话)
         *           MEDIA_TYPE_INTERCOM -（呼叫预览可视对讲)
         *<p>
         */
        public int m_iStreamType;
        /**
         *  是否是NPQ使用标记：CLIENT_NPQ_IS_USED （1）
         *                CLIENT_NPQ_ISNO_USED(0)
         *注：NPQ暂不支持，默认传0
         */
        public int m_szIsNpq;
        /**
         *  客户端类型：CLIENT_TYPE_NULL（0）- 空
         *            CLIENT_TYPE_CLOUD_DEV（1） - 云端设备(固定值代表萤石云)
         *            CLIENT_TYPE_LOCAL_DEV（2） - 本地设备
         *            CLIENT_TYPE_MOBILE_ANDROID（3） - 移动端Android
         *            CLIENT_TYPE_MOBILE_IOS（4） - 移动端IOS
         *            CLIENT_TYPE_PC（5） - PC端
         *            CLIENT_TYPE_CUSTOMER_SERVER（6） - 客户服务端标记()
         *            CLIENT_TYPE_CUSTOMER_AGENT（7） - 客户工作端
         *            CLIENT_TYPE_CUSTOMER_CUSTOMER（8）- 客户端
         *            CLIENT_TYPE_CLOUD_APP（9） -云平台应用
         *            CLIENT_TYPE_VANILLA（10） - 个人版
         *            CLIENT_TYPE_VIDEO_INTERCOM(11)-紧张环境可视对讲
         *           CLIENT_TYPE_OBLATIX_RONGYUN_SDK(22)--- 萤石云视频会议SDK标记,注：视频会议SDK独占type，不得改动4
         *<p>
         */

        public int m_iCltType;
        /**<对端客户端类型*/
        public int m_iOtherCltType;
        /** 认证类型：AUTH_TYPE_DEV_ENCRYPT - 设备发送密钥或者收到密钥都是AUTH_TYPE_DEV_ENCRYPT模式
         *            AUTH_TYPE_DEV_NO_ENCRYPT - 设备发送密钥或者收到密钥都是AUTH_TYPE_DEV_NO_ENCRYPT模式
         *            AUTH_TYPE_EZOPEN_ENCRYPT - 设备发送密钥模式为AUTH_TYPE_EZOPEN_ENCRYPT模式，EZOPEN Token密文收到后替换为AUTH_TYPE_DEV_ENCRYPT模式
         *            AUTH_TYPE_EZOPEN_NO_ENCRYPT - 设备发送密钥模式为AUTH_TYPE_EZOPEN_NO_ENCRYPT模式，EZOPEN Token明文收到后替换为AUTH_TYPE_DEV_NO_ENCRYPT模式
         *            AUTH_TYPE_USER_TOKEN = 2 - 用户Token
         *            AUTH_TYPE_RSA = 3 - 设备独立RSA方式,默认1024
         *            AUTH_TYPE_AES = 4 - AES方式
         *            AUTH_TYPE_DEV_ENCRYPT_2048 = 5 - 设备发送密钥或者收到密钥都是AUTH_TYPE_DEV_ENCRYPT_2048模式
         *            AUTH_TYPE_DEV_NO_ENCRYPT_2048 = 6 - 设备发送密钥或者收到密钥都是AUTH_TYPE_DEV_NO_ENCRYPT_2048模式
         *            AUTH_TYPE_DEV_ENCRYPT_SS = 8 - 通过短密钥加密
         *            AUTH_TYPE_DEV_ENCRYPT_SS_AES = 9 - 通过短密钥加密AES
         *
         *            OBLATIX_RONGYUN_SDK_TOKEN(30)-萤石云视频会议SDK标记
         *<p>
         */
        public int m_iAuthType;

        /** 下载PQTServer做路由时使用m_iStsPort传递m_szStsAddr的端口*/
        public int m_iStsPort;

        public int m_iReason;
        public int m_iRoomId;
        public int m_iMaxBitrate;
        public int m_iMinBitrate;
        public int m_iType;
        public int m_iVideo;
        public int m_iAudio;
        /**
         * Both id buffers are sized from the serial length, not from SELFID_LEN, so an id must fit
         * in 32 bytes and the last byte must stay zero.
         */
        public byte m_szSelfId[] = new byte[STREAM_DEV_SERIAL_LEN + 1];
        public byte m_szOterId[] = new byte[STREAM_DEV_SERIAL_LEN + 1];
        public int m_iChanel;
        public int m_iDevStreamType;
        public int m_iClientId;
        /** 必填字段,客户端认证token*/
        public byte m_szAuthToken[] = new byte[STREAM_TOKEN_LEN + 1];

        /**
         *  流服务地址,如: 203.0.113.12,最后一个字节（char类型）请使用’\0’
         *<p>
         */

        public byte m_szStsAddr[] = new byte[CLIENT_STREAM_SVR_ADDR_LEN + 1];

        /**
         *  扩展参数 //选填
         * adr: Android/iOS代表手机端双向视频 rol: int 代表客户端角色 rc1:int 代表接收视频状态
         *<p>
         */

        public byte m_szExtensionParas[] = new byte[CLIENT_STREAM_EXTENSION_LEN + 1];

        /** 录制文件存储路径，注意路径如果包含中文，必须使用utf-8编码*/
        public byte m_szFilePath[] = new byte[FILE_PATH + 1];


        /**
         * 真实视频模式的原始地址，为了传递PQT的地址给流服务来做路由，这样PQT的实时码流传输在流服务中直接进行转发保证了NPQ的对称性。
         */
        public byte m_szVcAddr[] = new byte[CLIENT_STREAM_SVR_ADDR_LEN + 1];

        /** 真实视频模式的原始地址端口*/
        public int m_iVcPort;

        /**
         * JNA lays the struct out in this list's order, not in declaration order. All ints come
         * first, with m_iChanel, m_iDevStreamType and m_iClientId moved ahead of the byte arrays,
         * and m_iVcPort comes last. A new field must be both declared and listed here, at the
         * position the native struct has; otherwise every later field shifts and native code reads
         * the wrong bytes.
         */
        protected List<String> getFieldOrder() {
            String[] sortNames = { "m_iCltRole", "m_iStreamType", "m_szIsNpq", "m_iCltType",
                    "m_iOtherCltType", "m_iAuthType","m_iStsPort", "m_iReason", "m_iRoomId", "m_iMaxBitrate", "m_iMinBitrate",
                    "m_iType", "m_iVideo", "m_iAudio", "m_iChanel","m_iDevStreamType","m_iClientId",
                    "m_szSelfId","m_szOterId", "m_szAuthToken",
                    "m_szStsAddr", "m_szExtensionParas", "m_szFilePath","m_szVcAddr","m_iVcPort" };
            return Arrays.asList(sortNames);
        }

        /**
         * Renders every field as multi-line JSON text for logging. Byte arrays go through
         * StringUtils.bytes2String, and the order here is independent of the memory layout.
         */
        public String toJson() {
            return new StringBuilder()
                    .append("{\n")
                    .append("\"m_iCltRole\": ").append(m_iCltRole).append(",\n")
                    .append("\"m_iStreamType\": ").append(m_iStreamType).append(",\n")
                    .append("\"m_szIsNpq\": ").append(m_szIsNpq).append(",\n")
                    .append("\"m_iCltType\": ").append(m_iCltType).append(",\n")
                    .append("\"m_iOtherCltType\": ").append(m_iOtherCltType).append(",\n")
                    .append("\"m_iAuthType\": ").append(m_iAuthType).append(",\n")
                    .append("\"m_iStsPort\": ").append(m_iStsPort).append(",\n")
                    .append("\"m_iReason\": ").append(m_iReason).append(",\n")
                    .append("\"m_iRoomId\": ").append(m_iRoomId).append(",\n")
                    .append("\"m_iMaxBitrate\": ").append(m_iMaxBitrate).append(",\n")
                    .append("\"m_iMinBitrate\": ").append(m_iMinBitrate).append(",\n")

                    .append("\"m_iType\": ").append(m_iType).append(",\n")
                    .append("\"m_iVideo\": ").append(m_iVideo).append(",\n")
                    .append("\"m_iAudio\": ").append(m_iAudio).append(",\n")
                    .append("\"m_szSelfId\": \"").append(StringUtils.bytes2String(m_szSelfId)).append("\",\n")
                    .append("\"m_szOterId\": \"").append(StringUtils.bytes2String(m_szOterId)).append("\",\n")
                    .append("\"m_iChanel\": ").append(m_iChanel).append(",\n")
                    .append("\"m_iDevStreamType\": ").append(m_iDevStreamType).append(",\n")
                    .append("\"m_iClientId\": ").append(m_iClientId).append(",\n")

                    .append("\"m_szAuthToken\": \"").append(StringUtils.bytes2String(m_szAuthToken)).append("\",\n")
                    .append("\"m_szStsAddr\": \"").append(StringUtils.bytes2String(m_szStsAddr)).append("\",\n")
                    .append("\"m_szExtensionParas\": \"").append(StringUtils.bytes2String(m_szExtensionParas)).append("\",\n")
                    .append("\"m_szFilePath\": \"").append(StringUtils.bytes2String(m_szFilePath)).append("\",\n")
                    .append("\"m_szVcAddr\": \"").append(StringUtils.bytes2String(m_szVcAddr)).append("\",\n")
                    .append("\"m_iVcPort\": \"").append(m_iVcPort).append("\"\n")

                    .append("}").toString();
        }
    }

    /**
     * Mirror of a room-join struct. Its only constructor takes a Pointer, so it can only be laid
     * over existing native memory. The layout comes from getFieldOrder, where m_uShareClientId
     * sits after m_sJoinType rather than after m_uClientId as declared, and m_iCltType takes a
     * single byte.
     */
    @Deprecated
    public static class BavJoinInfo extends Structure{
        public int m_uRoomId;//区分房间号，如一般就收到房间号，或者收到0为公用房间号

        public int m_uClientId;//作为客户端Id，应用层可以作为唯一标示客户id使用

        public int m_uShareClientId;//共享源Id
        /**
         * 客服新协议，支持规则: [\\d\\w-_@. ]
         */
        public byte m_sCustomId[] = new byte[CUSTOMID_LEN];

        public byte m_szUserName[] = new byte[64];//此内存的内容与业务层，客户端自行决定
        public short m_sJoinType;

        public byte m_strAvatarUrl[] = new byte[STREAM_TOKEN_LEN];

        public byte m_iCltType;

        protected List<String> getFieldOrder(){
            String[] sortNames = { "m_uRoomId", "m_uClientId" ,"m_sCustomId", "m_szUserName", "m_sJoinType","m_uShareClientId", "m_strAvatarUrl" ,"m_iCltType"};
            return Arrays.asList(sortNames);
        }

        @Override
        public String toString() {
            // Includes only the room id, client id and custom id; the name, join type, share id,
            // avatar and type are left out.
            return "m_uRoomId:[" + m_uRoomId +
                    "]"
                    + "m_uClientId:[" + m_uClientId
                    + "]"
                    + "customerId:[" + StringUtils.bytes2String(m_sCustomId)
                    + "]";
        }

        /**
         * Wraps memory at the given address; the fields keep their default values until read()
         * copies them from that memory.
         */
        public BavJoinInfo(Pointer pointer) {
            super(pointer);
        }
    }

    /**
     * Event sink handed to ez_meeting_create and ez_talk_create. Native code calls onMsg through a
     * JNA stub, so the Java object must stay strongly referenced for as long as native code may
     * call it; otherwise the garbage collector can reclaim it while native code still holds the
     * stub.
     */
    public static interface MsgCallback extends Callback {
        int onMsg(int eventType,int eventCode,Pointer pData,int nDataLen,long pUser,int clientId);
    }

    /**
     * Takes the log text as a pointer plus a byte length and falls under the same reachability
     * rule as MsgCallback.
     */
    public static interface LogCallback extends Callback {
        void onLog(Pointer pLog, int nLogLen, long lpUserData);
    }

    /**
     * Returns a long of the same type as the handle argument taken by the ez_meeting_* calls
     * below.
     */
    public long ez_meeting_create(MsgCallback cb, LogCallback logCb);

    /**
     * JNA writes the structure's Java fields to native memory before the call and reads them back
     * after it, so changes made by native code appear in the Java object.
     */
    public int ez_meeting_enter(long handle, BavClientStructureConfluenceParam.ByReference param);

    /**
     * A plain Structure parameter is passed by pointer as well, with the same write-before and
     * read-after sync as the ByReference arguments.
     */
    public int ez_meeting_startSpeedTest(long handle, BavClientSpeedTestParams param);


    public int ez_meeting_stopSpeedTest(long handle);

    public int ez_meeting_exit(long handle, int action);

    public int ez_meeting_setRemoteVideoStreamType(long handle,int clientId, int streamType);

    public int ez_meeting_sync_stream_state(long handle,int mute);

    public int ez_meeting_send_transport_bitrate(long handle,int bitrate,int audioBitrate);

    public int ez_meeting_invite_dev(long handle,BavClientStructureInviteDev.ByReference param);

    public void ez_meeting_dissolve(long handle);

    public void ez_meeting_setScaleType(long handle,int displayMode, int siteId);

    /**
     * JNA copies the returned C string into a new Java String using the platform default encoding,
     * and a null pointer comes back as null.
     */
    public String ez_meeting_get_statistics(long handle);

    public void ez_meeting_enableAudioVolumeEvaluation(long handle, int enable);

    public void ez_meeting_setPCMCallback(long handle, PCMCallback cb);

    public void ez_set_play_agc_enable(long handle, int enable);

    public void ez_set_play_anr_enable(long handle, int enable);

    void ez_meeting_setDisplayCallback(long handle,DisplayCallback cb);
    //获取屏幕的解码方式
    public int ez_meeting_get_decode_engine(long handle,int clientId);
    void ez_meeting_check_hard_condition(int type);
    /**
     * 开启noAnc功能
     * @param enable
     * 传0关闭，1打开，2自动
     */
    void ez_meeting_enable_room_sound(long handle,int enable);

    /**
     * The three-argument form also registers a LogCallback, which is subject to the same
     * reachability rule as the message callback.
     */
    public long ez_talk_create(EZ_TALK_PARAM.ByReference talkParam,MsgCallback msgCb,LogCallback logCb);

    /**
     * Calls the same native symbol as the overload above but passes only two arguments; JNA
     * resolves methods by name and does not check the argument count against the C prototype.
     */
    public long ez_talk_create(EZ_TALK_PARAM.ByReference talkParam,MsgCallback msgCb);


    /** VideoTalk呼叫请求推流 */
    public int ez_talk_start(long handle);


    public void ez_talk_stop(long handle, int reason);


    public void ez_talk_destroy(long handle);
    /**
     * JNA passes a Java boolean as a 32-bit int, 1 for true and 0 for false; the same holds for
     * isMute in ez_talk_mute.
     */
    public void ez_talk_setLogPrintEnable(boolean bEnable);

    /**
     * Returned by value: JNA copies the whole native struct into a new ByValue object, so later
     * native changes do not show up in it.
     */
    public BavClientEZTalkStatusParam.ByValue ez_talk_getStatusParam(long handle);

    public void ez_talk_setSoundMode(long handle,int streamType, int soundMode);

    public int ez_talk_setDisplayRegion(long handle,int streamType, int wndSizeWidth, int wndSizeHeight, int xpos, int ypos,int alpha);

    public float ez_get_last_scale(long handle,int nIndex, int streamType);
    /**
     * 缩放后移动
     * @param streamType 可通过VTDisplayWndInfo.m_eStreamType 获得
     * @param displayRegionWidth 可通过VTDisplayWndInfo.m_uWidth 获得
     * @param displayRegionHeight 可通过VTDisplayWndInfo.m_uHeight 获得
     */
    public int ez_talk_zoom_move(long handle,int streamType, int action, float x, float y,int displayRegionWidth, int displayRegionHeight);
    /**
     * 缩放
     * @param windowRegionWidth 可通过VTRGBCall获得
     * @param windowRegionHeight 可通过VTRGBCall获得
     */
    public int ez_talk_zoom_scale(long handle,int streamType, int action, float scale, float x, float y,int windowRegionWidth, int windowRegionHeight);

    void ez_talk_setHardDecode(int enable);

    public void ez_talk_setHardDecodeForPlayer(long handle,int player, int enable);

    void ez_talk_mute(long handle,boolean isMute, int streamTypeOfRecevie);

    void ez_talk_refreshWindow(long handle,int streamType);

    /**
     * JNA turns shareSize into a temporary zero-terminated C string in the default encoding, valid
     * only for the duration of the call.
     */
    void ez_talk_shareScreen(long handle,String shareSize, int nDegree);

    void ez_set_bavLogLevel(int level);

    public void ez_set_qualityInterval(int moveQuality);

    int ez_p2p_start(long handle, StructureRtcP2PParam.ByReference structureRtcP2PParam);

    int ez_p2p_stop(long handle,int nRet);

    int ez_p2p_set_local_ip(long handle,String strLocalIp);

    /**
     * ByteArrayByReference and IntByReference give native code pointers to write through; the
     * caller reads data and dataLen after the call returns.
     */
    int ez_p2p_getPunchInfo(long handle,int role, ByteArrayByReference data, IntByReference dataLen);

    /**
     * Passes a raw address and a byte count; nConnInfoLen must not exceed the bytes actually
     * readable at pConnInfo, because native code reads that many.
     */
    int ez_p2p_setPeerConnectInfo(long handle,Pointer pConnInfo, int nConnInfoLen);

    int initPlayerSDKLog(int logLevel);

    public void set_network_change(int networkType);

    public int ez_set_bav_config(int configType, int configValue);

    /**
     * inData and outData go to native code as bare addresses with no size attached; only
     * outLenPointer carries a length back.
     */
    public int ez_get_bav_TransApi(long handle,int type, Pointer inData, Pointer outData, IntByReference outLenPointer);
    void ez_free_bav_TransBuf(long handle,Pointer data);
}
