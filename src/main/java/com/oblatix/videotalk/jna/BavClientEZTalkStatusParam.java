/*
 * JNA mapping of a native struct that holds only the talk room id. The ByValue subclass lets a
 * native function return the struct by value.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 对讲状态，ez_talk_getStatusParam 按值返回
 */
public class BavClientEZTalkStatusParam extends Structure {

    public static class ByValue extends BavClientEZTalkStatusParam implements Structure.ByValue {
    }

    public int iRoomId;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("iRoomId");
    }
}
