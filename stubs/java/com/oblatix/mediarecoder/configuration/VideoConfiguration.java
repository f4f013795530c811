// Stand-in for the capture/encode library's encoder configuration (com.oblatix.mediarecoder), which
// is not in the repository: a bean with a builder and a copy constructor, read by the encoder
// stand-ins (size, fps, key-frame interval, bitrate, mime).
package com.oblatix.mediarecoder.configuration;

public class VideoConfiguration {

    public int width;
    public int height;
    /** 码率，bit/s */
    public int bps;
    public int maxBps;
    public int fps;
    /** 关键帧间隔，秒 */
    public int ifi;
    /** "video/avc" 或 "video/hevc" */
    public String mime;
    public boolean useVBR;
    public boolean codecOnPreview;

    private VideoConfiguration(Builder builder) {
        width = builder.width;
        height = builder.height;
        bps = builder.bps;
        maxBps = builder.maxBps;
        fps = builder.fps;
        ifi = builder.ifi;
        mime = builder.mime;
        useVBR = builder.useVBR;
        codecOnPreview = builder.codecOnPreview;
    }

    public VideoConfiguration(VideoConfiguration other) {
        width = other.width;
        height = other.height;
        bps = other.bps;
        maxBps = other.maxBps;
        fps = other.fps;
        ifi = other.ifi;
        mime = other.mime;
        useVBR = other.useVBR;
        codecOnPreview = other.codecOnPreview;
    }

    public static VideoConfiguration createDefault() {
        return new Builder().build();
    }

    public static class Builder {
        private int width = 640;
        private int height = 480;
        private int bps = 500 * 1024;
        private int maxBps = 1000 * 1024;
        private int fps = 15;
        private int ifi = 2;
        private String mime = "video/avc";
        private boolean useVBR = false;
        private boolean codecOnPreview = true;

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setBps(int bps, int maxBps) {
            this.bps = bps;
            this.maxBps = maxBps;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setIfi(int ifi) {
            this.ifi = ifi;
            return this;
        }

        public Builder setMime(String mime) {
            this.mime = mime;
            return this;
        }

        public Builder setUseVBR(boolean useVBR) {
            this.useVBR = useVBR;
            return this;
        }

        public Builder setCodecOnPreview(boolean codecOnPreview) {
            this.codecOnPreview = codecOnPreview;
            return this;
        }

        public VideoConfiguration build() {
            return new VideoConfiguration(this);
        }
    }
}
