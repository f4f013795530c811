// Stand-in for the native stream client's playback segment (com.ez.stream.VideoStreamInfo).
package com.ez.stream;

public class VideoStreamInfo {
    /** yyyyMMddTHHmmssZ */
    public String beginTime;
    /** yyyyMMddTHHmmssZ */
    public String endTime;
}
