/*
 * Integer-coded constants for stream state, network quality and reasons for being moved out of a
 * room. Each enum pairs a code with getValue, and the last two also carry a Chinese description.
 * NetQuality and MoveRoomReason provide make, which turns a raw integer back into a constant.
 */
package com.oblatix.videotalk.videomeeting;

public class ConstVideoMeeting {

    /**
     * 流状态
     */
    public enum StreamState {
        /**
         * invalid
         */
        BAV_STREAM_INVALID(0),
        /**
         * big video stream
         */
        BAV_SUB_STREAM_BIG_VIDEO(1),
        /**
         * 音频流
         */
        BAV_SUB_STREAM_AUDIO(2),
        /**
         * min video stream
         */
        BAV_SUB_STREAM_MIN_VIDEO(4),
        /**
         * both stream
         */
        BAV_SUB_STREAM_BOTH_VIDEO(5);
        /**
         * The codes are 0, 1, 2, 4 and 5, and no constant uses 3; BOTH_VIDEO's 5 equals
         * BIG_VIDEO's 1 plus MIN_VIDEO's 4.
         */
        private int value;

        StreamState(int value) {
            this.value = value;
        }

        /**
         * Returns the code set in the constructor; unlike the other two enums, StreamState has no
         * lookup from an int.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * 上下行网络质量
     */
    public enum NetQuality {
        BAV_NETWORK_QUALITY_UNKNOWN(0, "未知"),
        BAV_NETWORK_QUALITY_GOOD(1, "很好"),
        BAV_NETWORK_QUALITY_POOR(2, "一般"),
        BAV_NETWORK_QUALITY_BAD(3, "很差"),
        BAV_NETWORK_QUALITY_UNAVAILABLE(4, "非常差");

        private int value;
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
         * Maps a raw code to its constant. Case 0 shares the default branch, so an out-of-range
         * code such as -1 or 9 yields UNKNOWN instead of throwing an exception.
         */
        public static NetQuality make(int value) {
            switch (value) {
                case 0:
                default:
                    return BAV_NETWORK_QUALITY_UNKNOWN;
                case 1:
                    return BAV_NETWORK_QUALITY_GOOD;
                case 2:
                    return BAV_NETWORK_QUALITY_POOR;
                case 3:
                    return BAV_NETWORK_QUALITY_BAD;
                case 4:
                    return BAV_NETWORK_QUALITY_UNAVAILABLE;
            }
        }
    }

    public enum MoveRoomReason {
        BAV_MOVE_OUT_REPEAT_JOIN(0, "在其它地方加入"),  //重复加入
        BAV_MOVE_OUT_ADMIN(1, "被管理员剔出"),       ///< 管理员剔出

        BAV_MOVE_OUT_ROOM_DISSOLVED(2, "房间解散");    ///< 房间解散


        private int value;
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
         * Uses the same fallthrough as NetQuality.make, but falls back to REPEAT_JOIN, so a code
         * of 3 or -1 comes back as BAV_MOVE_OUT_REPEAT_JOIN and can't be told apart from a real 0.
         */
        public static MoveRoomReason make(int value) {
            switch (value) {
                case 0:
                default:
                    return BAV_MOVE_OUT_REPEAT_JOIN;
                case 1:
                    return BAV_MOVE_OUT_ADMIN;
                case 2:
                    return BAV_MOVE_OUT_ROOM_DISSOLVED;
            }
        }
    }
}
