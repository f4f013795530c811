// Stand-in for the capture/encode library's AAC encoder helper (com.oblatix.mediarecoder), which is
// not in the repository. Only the ADTS header writer is used.
package com.oblatix.mediarecoder.audio;

public class AudioEncoder {
    /** AAC LC */
    private static final int PROFILE = 2;
    /** 16000 Hz */
    private static final int FREQ_INDEX = 8;
    /** mono */
    private static final int CHANNELS = 1;

    private AudioEncoder() {
    }

    /**
     * Writes the 7-byte ADTS header (AAC LC, 16 kHz, mono, no CRC) at packet[0..6].
     *
     * @param packetLen the whole frame length, header included
     */
    public static void addADTStoPacket(byte[] packet, int packetLen) {
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;
        packet[2] = (byte) (((PROFILE - 1) << 6) + (FREQ_INDEX << 2) + (CHANNELS >> 2));
        packet[3] = (byte) (((CHANNELS & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }
}
