// Stand-in for the vendor Open SDK's local settings holder (com.videogo.util.LocalInfo): the
// application and app key it was initialised with.
package com.videogo.util;

import android.app.Application;

public class LocalInfo {

    private static LocalInfo sInstance;

    private final Application mApplication;
    private final String mAppKey;

    private LocalInfo(Application application, String appKey) {
        mApplication = application;
        mAppKey = appKey;
    }

    /**
     * @return the holder, or null before init
     */
    public static synchronized LocalInfo getInstance() {
        return sInstance;
    }

    public static synchronized void init(Application application, String appKey) {
        sInstance = new LocalInfo(application, appKey);
    }
}
