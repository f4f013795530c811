// Stand-in for the vendor Open SDK's constants (com.videogo.openapi.EZConstants): the playback rates.
package com.videogo.openapi;

public class EZConstants {

    /**
     * Playback speed; value is the speed multiple the native stream client takes.
     */
    public enum EZPlaybackRate {
        RATE_1(1),
        RATE_2(2),
        RATE_4(4),
        RATE_8(8),
        RATE_16(16);

        public final int value;

        EZPlaybackRate(int value) {
            this.value = value;
        }
    }
}
