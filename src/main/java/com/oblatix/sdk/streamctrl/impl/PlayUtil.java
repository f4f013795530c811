/*
 * Converts a Calendar into the compact timestamp text the stream client takes for playback begin
 * and end times.
 */
package com.oblatix.sdk.streamctrl.impl;

import com.videogo.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 拉流工具类
 */
public class PlayUtil {
    private static final String TAG = PlayUtil.class.getSimpleName();

    /**
     * 转换Calendar为萤石时间格式
     */
    public static String changeCalendarToOblatixTime(Calendar calendar) {
        String oblatixTime = null;
        // Formats in the JVM default time zone, not the Calendar's own zone. The space then
        // becomes T and Z is appended, giving yyyyMMddTHHmmssZ.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
        oblatixTime = simpleDateFormat.format(calendar.getTime());
        oblatixTime = oblatixTime.replace(" ", "T");
        oblatixTime += "Z";

        LogUtil.d(TAG, "changeCalendarToOblatixTime: ");
        LogUtil.d(TAG, "calendar: " + calendar.toString());
        LogUtil.d(TAG, "oblatixTime: " + oblatixTime);

        return oblatixTime;
    }
}
