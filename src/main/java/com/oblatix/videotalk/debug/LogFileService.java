package com.oblatix.videotalk.debug;

import com.oblatix.mediarecoder.utils.LogUtil;

import java.io.File;

/**
 * 把 SDK 的日志行（LogUtil 打印的每一行）追加写入文件
 */
public class LogFileService {

    private LogFileService() {
    }

    /**
     * Creates the file's folder when missing. When the file cannot be opened nothing is written
     * and isStarted() stays false.
     */
    public static void start(String fileNameWithPath) {
        File parent = new File(fileNameWithPath).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        LogUtil.setLogFile(fileNameWithPath);
    }

    public static void stop() {
        LogUtil.setLogFile(null);
    }

    public static boolean isStarted() {
        return LogUtil.getLogFile() != null;
    }
}
