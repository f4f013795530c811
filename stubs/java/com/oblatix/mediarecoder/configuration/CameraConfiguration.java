// Stand-in for the capture/encode library's camera configuration (com.oblatix.mediarecoder), which
// is not in the repository: a bean with a builder, read by CameraHolder.
package com.oblatix.mediarecoder.configuration;

public class CameraConfiguration {

    public enum Facing {
        FRONT, BACK
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    public Facing facing;
    public Orientation orientation;
    /** 预览高 */
    public int height;
    /** 预览宽 */
    public int width;
    public int fps;

    private CameraConfiguration(Builder builder) {
        facing = builder.facing;
        orientation = builder.orientation;
        height = builder.height;
        width = builder.width;
        fps = builder.fps;
    }

    public static CameraConfiguration createDefault() {
        return new Builder().build();
    }

    public static class Builder {
        private Facing facing = Facing.FRONT;
        private Orientation orientation = Orientation.PORTRAIT;
        private int height = 720;
        private int width = 1280;
        private int fps = 15;

        public Builder setFacing(Facing facing) {
            this.facing = facing;
            return this;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * 设置预览尺寸，注意参数顺序为先高后宽
         */
        public Builder setPreview(int height, int width) {
            this.height = height;
            this.width = width;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
