/*
 * Groups the enums and plain settings objects used to configure and report a room session.
 * NetQuality.make and MoveRoomReason.make turn raw numbers into constants and fall back to a
 * default on unmatched input. The encode and camera classes carry defaults that callers override
 * field by field.
 */
package com.oblatix.sdk.videotalk.meeting;

public class EZRtcParam {
    public enum StreamType {
        NONE(0), MAIN(1), SUB(2);

        public int value;

        StreamType(int value){
            this.value = value;
        }
    }
    public enum State {
        INIT, JOINING, SUCCEED, FAILED;
    }
    public enum NetQuality {

        BAV_NETWORK_QUALITY_UNKNOWN(0, "未知"),     // 未知
        BAV_NETWORK_QUALITY_GOOD(1, "很好"),		// 很好
        BAV_NETWORK_QUALITY_POOR(2, "一般"),		// 一般
        BAV_NETWORK_QUALITY_BAD(3, "很差"),		// 很差
        BAV_NETWORK_QUALITY_UNAVAILABLE(4, "非常差");	//非常差

        private int value;
        private String desc;

        NetQuality(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Values 1 to 4 map to the matching constants; 0, negatives and anything above 4, such as
         * 7, give BAV_NETWORK_QUALITY_UNKNOWN.
         */
        public static NetQuality make(int value) {
            switch (value) {
                case 1:
                    return BAV_NETWORK_QUALITY_GOOD;
                case 2:
                    return BAV_NETWORK_QUALITY_POOR;
                case 3:
                    return BAV_NETWORK_QUALITY_BAD;
                case 4:
                    return BAV_NETWORK_QUALITY_UNAVAILABLE;
                default:
                    return BAV_NETWORK_QUALITY_UNKNOWN;
            }
        }
    }
    public enum MoveRoomReason {
        BAV_MOVE_OUT_REPEAT_JOIN(0, "在其它地方加入"),	// 在其它地方加入
        BAV_MOVE_OUT_ADMIN(1, "被管理员剔出"),		    // 被管理员剔出
        BAV_MOVE_OUT_ROOM_DISSOLVED(2, "房间解散");		// 房间解散

        private int value;
        private String desc;

        MoveRoomReason(int type, String desc) {
            this.value = type;
            this.desc = desc;
        }

        public int getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Only 1 and 2 are matched; 0 and every other value, such as 5, give
         * BAV_MOVE_OUT_REPEAT_JOIN.
         */
        public static MoveRoomReason make(int type) {
            switch (type) {
                case 1:
                    return BAV_MOVE_OUT_ADMIN;
                case 2:
                    return BAV_MOVE_OUT_ROOM_DISSOLVED;
                default:
                    return BAV_MOVE_OUT_REPEAT_JOIN;
            }
        }
    }
    public static class EncodeParam {

        /**
         * Defaults are 480 by 640 at 15 fps, with bitrate 409600 and ifi 4.
         */
        public int width = 480;
        public int height = 640;
        public int fps = 15;
        public int bitrate = 400 * 1024;
        public int ifi = 4;

        public static EncodeParam createDefault() {
            return new EncodeParam();
        }
    }

    public static class ScreenEncodeParam {

        /**
         * Screen defaults carry no size: fps 10, bitrate 1048576, ifi 4.
         */
        public int fps = 10;
        public int bitrate = 1024 * 1024;
        public int ifi = 4;
    }

    public static class CameraParam {
        public boolean front = true;
        public boolean portrait = true;
    }
}
