/*
 * Starts, stops and queries the saving of logs to a fixed file under external storage, handing
 * each request to LogFileService; starting first checks for permission.
 */
package com.oblatix.videotalk.debug;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

public class DebugUtils {
    private static final String TAG = "@@@" + DebugUtils.class.getSimpleName();

    public static void startSaveLogToFile(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23 on; if the grant is missing, the method
            // logs an error and returns without starting.
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "startSaveLogToFile failed: lack of Manifest.permission.WRITE_EXTERNAL_STORAGE");
                return;
            }
        }
        // The path is the external storage root followed by a fixed relative folder and file name.
        String logFileNameWithPath = Environment.getExternalStorageDirectory().getPath() + "/1_confluence/video_talk_log.txt";
        LogFileService.start(logFileNameWithPath);
    }

    public static void stopSaveLogToFile() {
        LogFileService.stop();
    }

    public static boolean isSavingLogToFile() {
        return LogFileService.isStarted();
    }

}
