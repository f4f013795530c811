/*
 * Mirrors native constants for the video meeting library: two authentication byte codes, then
 * enums that pair each native int with a Java constant. StreamState values are bit flags that can
 * be OR-ed, as BOTH_VIDEO shows. NetQuality and MoveRoomReason turn native ints back into
 * constants through make, which folds unknown values into a default instead of throwing.
 */
package com.oblatix.videotalk.videomeeting;

/**
 * Video Meeting Server #define常量
 */
public class ConstVideoMeeting {
    //用户认证类型
    public interface AuthType {
        //房间密码认证
        byte BAV_AUTH_ROOM_PWD = 0x16;
        //ERTC-token 认证
        byte BAV_AUTH_ERTC_TOKEN = 0x17;
    }


    /**
     * 码流状态
     */
    public enum StreamState {
        //停止音视频流
        BAV_STREAM_INVALID(0X00),
        //订阅高清视频流
        BAV_SUB_STREAM_BIG_VIDEO(0X01),
        //订阅音频流
        BAV_SUB_STREAM_AUDIO(0X02),
        //订阅普清视频流
        BAV_SUB_STREAM_MIN_VIDEO(0X04),
        //订阅高清和普清视频流
        BAV_SUB_STREAM_BOTH_VIDEO(BAV_SUB_STREAM_BIG_VIDEO.getValue() | BAV_SUB_STREAM_MIN_VIDEO.getValue()),
        //订阅共享流
        BAV_SUB_STREAM_SHARE_VEDIO(0X08);

        /**
         * Native value for this state; INVALID is 0, with no flag set.
         */
        private int value;

        /**
         * Enum constants are built in declaration order, so BIG_VIDEO and MIN_VIDEO already exist
         * when BOTH_VIDEO is formed: 0x01 | 0x04 gives 0x05.
         */
        StreamState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * 网络质量
     */
    public enum NetQuality {
        //网络状态未知
        BAV_NETWORK_QUALITY_UNKNOWN(0X00, "\u7f51\u7edc\u72b6\u6001\u672a\u77e5"),
        //当前网络非常好
        BAV_NETWORK_QUALITY_EXCELLENT(0X01, "\u5f53\u524d\u7f51\u7edc\u975e\u5e38\u597d"),
        //网络好
        BAV_NETWORK_QUALITY_GOOD(0X02, "\u7f51\u7edc\u597d"),
        //网络一般
        BAV_NETWORK_QUALITY_POOR(0X03, "\u7f51\u7edc\u4e00\u822c"),
        //网络差
        BAV_NETWORK_QUALITY_BAD(0X04, "\u7f51\u7edc\u5dee"),
        //网络非常差
        BAV_NETWORK_QUALITY_VBAD(0X05, "\u7f51\u7edc\u975e\u5e38\u5dee"),
        //网络不满足
        BAV_NETWORK_QUALITY_UNAVAILABLE(0X06, "\u7f51\u7edc\u4e0d\u6ee1\u8db3");

        private int value;
        /**
         * Text returned by getDesc for display.
         */
        private String desc;

        NetQuality(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public int getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Maps a native quality code to a constant. The value 0, and any value outside 0 to 6 such
         * as -1 or 9, yields UNKNOWN.
         */
        public static NetQuality make(int value) {
            switch (value) {
                case 1:
                    return BAV_NETWORK_QUALITY_EXCELLENT;
                case 2:
                    return BAV_NETWORK_QUALITY_GOOD;
                case 3:
                    return BAV_NETWORK_QUALITY_POOR;
                case 4:
                    return BAV_NETWORK_QUALITY_BAD;
                case 5:
                    return BAV_NETWORK_QUALITY_VBAD;
                case 6:
                    return BAV_NETWORK_QUALITY_UNAVAILABLE;
                case 0:
                    return BAV_NETWORK_QUALITY_UNKNOWN;
                default:
                    return BAV_NETWORK_QUALITY_UNKNOWN;
            }
        }
    }


    /**
     * 退出房间原因
     */
    public enum MoveRoomReason {
        //在其它地方加入
        BAV_MOVE_OUT_REPEAT_JOIN(0X00, "\u5728\u5176\u5b83\u5730\u65b9\u52a0\u5165"),
        //被管理员剔出
        BAV_MOVE_OUT_ADMIN(0X01,"\u88ab\u7ba1\u7406\u5458\u5254\u51fa"),
        //房间解散
        BAV_MOVE_OUT_ROOM_DISSOLVED(0X02,"\u623f\u95f4\u89e3\u6563"),
        //通话时长超时
        BAV_MOVE_OUT_CALL_OVERTIME(0X03,"\u901a\u8bdd\u65f6\u957f\u8d85\u65f6");

        private int value;
        /**
         * Text returned by getDesc for display.
         */
        private String desc;

        MoveRoomReason(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public int getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Unknown codes fall back to REPEAT_JOIN, so make(7) cannot be told apart from a real 0.
         */
        public static MoveRoomReason make(int value) {
            switch (value) {
                case 0:
                    return BAV_MOVE_OUT_REPEAT_JOIN;
                case 1:
                    return BAV_MOVE_OUT_ADMIN;
                case 2:
                    return BAV_MOVE_OUT_ROOM_DISSOLVED;
                case 3:
                    return BAV_MOVE_OUT_CALL_OVERTIME;
                default:
                    return BAV_MOVE_OUT_REPEAT_JOIN;
            }
        }
    }

    /**
     * 日志等级
     */
    public enum BavLogLevel {
        /**
         * Levels run from 0 for off up to 5 for trace.
         */
        BAV_LOG_LEVEL_OFF(0X00),
        BAV_LOG_LEVEL_ERROR(0X01),
        BAV_LOG_LEVEL_WARN(0X02),
        BAV_LOG_LEVEL_INFO(0X03),
        BAV_LOG_LEVEL_DEBUG(0X04),
        BAV_LOG_LEVEL_TRACE(0X05);

        private int value;

        BavLogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * 会议解码器拉伸类型
     */
    public enum ScaleType {
        //全窗口填充
        PLAYM4_ENUM_SCALE_FILL(0, "\u5168\u7a97\u53e3\u586b\u5145"),
        //窗口自适应
        PLAYM4_ENUM_SCALE_FIT(1, "\u7a97\u53e3\u81ea\u9002\u5e94"),
        //自适应裁剪
        PLAYM4_ENUM_SCALE_CENTER_CROP(2, "\u81ea\u9002\u5e94\u88c1\u526a");

        private int value;
        private String desc;

        ScaleType(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        /**
         * Returns this mode's code, 0 to 2 in declaration order.
         */
        public int getValue() {
            return value;
        }
    }
}
