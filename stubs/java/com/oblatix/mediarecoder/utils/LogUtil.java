// Stand-in for the capture/encode library's logger (com.oblatix.mediarecoder), which is not in the
// repository. Lines go to android.util.Log, to the log callback and to the log file while one is
// open; the print switch turns all three off.
package com.oblatix.mediarecoder.utils;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

    public interface LogCallback {
        void onRcvLog(String log);
    }

    private static volatile boolean sPrintEnable = true;
    private static volatile LogCallback sLogCallback;
    private static Writer sFileWriter;
    private static String sFilePath;

    private LogUtil() {
    }

    public static void setLogPrintEnable(boolean enable) {
        sPrintEnable = enable;
    }

    public static void setLogCallback(LogCallback callback) {
        sLogCallback = callback;
    }

    /**
     * Appends every later line to the file at path; null closes the current file. When the file
     * cannot be opened, logging to file is off.
     */
    public static synchronized void setLogFile(String path) {
        if (sFileWriter != null) {
            try {
                sFileWriter.close();
            } catch (IOException e) {
                Log.w("LogUtil", "close log file failed: " + e);
            }
            sFileWriter = null;
            sFilePath = null;
        }
        if (path == null) {
            return;
        }
        try {
            sFileWriter = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8);
            sFilePath = path;
        } catch (IOException e) {
            Log.e("LogUtil", "open log file failed: " + e);
        }
    }

    /**
     * @return the file lines are written to, or null
     */
    public static synchronized String getLogFile() {
        return sFilePath;
    }

    /**
     * @return the local time as yyyyMMdd_HHmmss_SSS, usable as a file name
     */
    public static String getCurrentDatetime() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, "D", tag, msg);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, "I", tag, msg);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, "W", tag, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, "E", tag, msg);
    }

    private static void print(int priority, String level, String tag, String msg) {
        if (!sPrintEnable) {
            return;
        }
        Log.println(priority, tag, msg);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + "/" + tag + ": " + msg;
        LogCallback callback = sLogCallback;
        if (callback != null) {
            callback.onRcvLog(line);
        }
        writeLogFile(line);
    }

    /**
     * Appends the line as it is to the log file while one is open.
     */
    private static void writeLogFile(String line) {
        synchronized (LogUtil.class) {
            if (sFileWriter != null) {
                try {
                    sFileWriter.write(line);
                    sFileWriter.write('\n');
                    sFileWriter.flush();
                } catch (IOException e) {
                    Log.w("LogUtil", "write log file failed: " + e);
                }
            }
        }
    }
}
