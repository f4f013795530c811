/*
 * Declares JNI entry points into native media code, and loads the libraries they bind to when the
 * class is first initialised. The static block loads jnidispatch, PlayCtrl and ezwatch in that
 * order, then starts the SDK and passes it the Android API level. Most calls take a long native
 * handle as their first argument, and feed media data, displays or subscriptions for it.
 */
package com.oblatix.videotalk;

import android.os.Build;
import android.view.Surface;

import com.oblatix.videotalk.bean.EZEcdhKeyInfo;

public final class NativeAPI {
    static {
        try {
            System.loadLibrary("jnidispatch");
            System.loadLibrary("PlayCtrl");
            System.loadLibrary("ezwatch");
            // initSDK and setSDKVersion run only when all three loads succeed; if one load fails,
            // every later step is skipped.
            initSDK();
            setSDKVersion(Build.VERSION.SDK_INT);
        } catch (UnsatisfiedLinkError e) {
            // Load failures are only printed, so the class still initialises, but each native
            // method then throws UnsatisfiedLinkError when called.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    static native void initSDK();

    static native void setSDKVersion(int sdkVersion);

    /**
     * The pts is in ms since entering the room. channel_id is the stream type: 2 for audio.
     */
    public static native void inputData(long handle, byte[] data, int offset, int length, int channel_id, long pts);

    public static native void inputAudioData(long handle, byte[] data, int offset, int length, int channel_id, long pts, int db, int codec_type);

    /**
     * For codec_type, 4 means H.264 and 5 means HEVC, as set in MediaProcessor.
     */
    public static native void inputVideoData(long handle, byte[] data, int offset, int length, int channel_id, long pts, int rotate, int codec_type);

    public static native int setDisplay(long handle, Surface surface, int frame_type, int channel_id);

    /**
     * Works like setDisplay, with an extra display_enable flag passed through to native code.
     */
    public static native int setDisplayEx(long handle, Surface surface, int frame_type, int channel_id, int display_enable);

    public static native int sendTransferData(long handle, byte[] data, int length);

    public static native int getAudioLevel(long handle, byte[] data, int length);

    public static native int sendCustomMsg(long handle, byte[] data, int length);

    public static native int subScribe(long handle, int channel_id, int mask, int sub);

    public static native void subScribeAudio(long handle, int channel_id, int mask);

    public static native void syncMuteStat(long handle, boolean is_mute);

    public static native int setVideoTrackCount(long handle, int channel, int numOfVideoTrack);

    public static native int generateECDHKey(EZEcdhKeyInfo saltInfo);

    public static native void setClientECDHKey(byte[] partnerType, int len, byte[] sessionId, int idLen);
}
