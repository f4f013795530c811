package com.oblatix.videotalk;

import android.Manifest;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Parties of two-way talks with camera and mic permission; each is released after the test. */
abstract class TalkTestBase {
    Application mApp;
    private final List<TalkParty> mParties = new ArrayList<>();

    @Before
    public void grantPermissions() {
        mApp = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void releaseParties() {
        for (TalkParty party : mParties) party.talk.release();
        AudioRouting.settle();
    }

    TalkParty party() {
        TalkParty party = new TalkParty(mApp);
        mParties.add(party);
        return party;
    }

    /** The caller calls, the answerer takes the call, and both see the other join. */
    static void connect(TalkParty caller, TalkParty answerer) {
        answerer.answer(caller.call(), 0);
        caller.await("joinRoom ");
        answerer.await("joinRoom ");
    }
}
