/*
 * Views a native log record, laid over a given pointer, that points to the log bytes rather than
 * holding them. logDataLen gives how many bytes to read from logData.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientStsDcLog extends Structure {
    /**
     * 日志内容
     */
    public Pointer logData;
    /**
     * 日志内容长度
     */
    public int logDataLen;

    public BavClientStsDcLog(Pointer p) {
        super(p);
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "logData",
                "logDataLen"
        );
    }
}
