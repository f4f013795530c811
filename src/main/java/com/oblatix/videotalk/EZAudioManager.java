/*
 * A process-wide singleton in which every method that touches state, and the headset receiver's
 * callback, locks the one instance, so routing changes from any thread are serialized.
 * mAudioManager doubles as the initialised flag: init fills it, uninit clears it, and the setters
 * check it to choose between applying now and only storing. A receiver registered by
 * enableAutoRouter stays until uninit.
 */
package com.oblatix.videotalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.oblatix.mediarecoder.utils.LogUtil;

/**
 * 通话期间的音频路由：回声消除时使用通话模式并外放，否则为普通模式；插入耳机时关闭外放。
 * init 保存系统原来的模式和外放状态，uninit 恢复。setAudioMode、setSpeakerPhoneOn 可以在 init 之前调用，
 * init 时生效；未 init 时 uninit 不做任何事。
 */
public class EZAudioManager {
    private static final String TAG = "EZAudioManager";
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final EZAudioManager sInstance = new EZAudioManager();

    /**
     * The application context is kept, so the singleton does not pin an Activity.
     */
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Captured in init before any change is made, and written back by uninit.
     */
    private int mSavedMode;
    private boolean mSavedSpeakerOn;
    /**
     * Null until setAudioMode is first called. uninit does not clear it, so a later init reapplies
     * the last mode.
     */
    private Boolean mAec;
    /** 用户选择的外放状态，null 表示按模式决定 */
    private Boolean mSpeakerOn;
    /**
     * Non-null exactly while the receiver is registered, which keeps enableAutoRouter from
     * registering twice.
     */
    private BroadcastReceiver mHeadsetReceiver;

    private EZAudioManager() {
    }

    public static EZAudioManager getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        // A second init is ignored, so the saved values stay those from before the first init.
        if (mAudioManager != null) {
            return;
        }
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mSavedMode = mAudioManager.getMode();
        mSavedSpeakerOn = mAudioManager.isSpeakerphoneOn();
        // A stored mode wins, and applyAudioMode also honours mSpeakerOn. A stored speaker choice
        // is applied on its own only when no mode was set.
        if (mAec != null) {
            applyAudioMode();
        } else if (mSpeakerOn != null) {
            mAudioManager.setSpeakerphoneOn(mSpeakerOn);
        }
        LogUtil.i(TAG, "init mode " + mSavedMode + " speaker " + mSavedSpeakerOn);
    }

    /**
     * @param aec true 通话模式并外放，false 普通模式
     */
    public synchronized void setAudioMode(boolean aec) {
        mAec = aec;
        if (mAudioManager != null) {
            applyAudioMode();
        }
    }

    /**
     * Needs mAec and mAudioManager non-null, which both callers ensure. Example: with aec true, no
     * user choice and a wired headset in, the speaker goes off. With aec false and no user choice,
     * it is also off.
     */
    private void applyAudioMode() {
        if (mAec) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(mSpeakerOn != null ? mSpeakerOn : !mAudioManager.isWiredHeadsetOn());
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(mSpeakerOn != null && mSpeakerOn);
        }
    }

    /**
     * 插拔有线耳机时自动切换外放
     */
    public synchronized void enableAutoRouter() {
        // Needs init first. Without it, or when the receiver is already registered, nothing
        // happens.
        if (mAudioManager == null || mHeadsetReceiver != null) {
            return;
        }
        mHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The plug broadcast carries state 1 for plugged. A missing extra counts as
                // unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                LogUtil.i(TAG, "headset plugged " + plugged);
                synchronized (EZAudioManager.this) {
                    // Checked under the lock, since uninit may have cleared mAudioManager. Normal
                    // mode is left alone, and a user speaker choice is overridden here.
                    if (mAudioManager != null && mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                        mAudioManager.setSpeakerphoneOn(!plugged);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        // API 33 and above need an export flag. A not-exported receiver still gets this system
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mHeadsetReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mHeadsetReceiver, filter);
        }
    }

    public synchronized void setSpeakerPhoneOn(boolean on) {
        // Stored either way, so it overrides the mode's default in applyAudioMode until uninit
        // clears it.
        mSpeakerOn = on;
        if (mAudioManager != null) {
            mAudioManager.setSpeakerphoneOn(on);
        }
    }

    public synchronized void uninit() {
        if (mAudioManager == null) {
            return;
        }
        if (mHeadsetReceiver != null) {
            // Unregistered before mContext is cleared, because it was registered on that context.
            mContext.unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }
        mAudioManager.setMode(mSavedMode);
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerOn);
        mAudioManager = null;
        mContext = null;
        // The speaker choice resets to following the mode, while mAec is kept.
        mSpeakerOn = null;
        LogUtil.i(TAG, "uninit");
    }
}
