/*
 * JNA mapping of a native struct with one int field, the maximum bit rate. getFieldOrder names
 * that single field.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 编码参数，按值嵌在 BavClientSBavCmd 中
 */
public class BavClientSBavEcodeParam extends Structure {

    public int m_iMaxBitRate;

    public BavClientSBavEcodeParam() {
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("m_iMaxBitRate");
    }
}
