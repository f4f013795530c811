/*
 * Views a native custom message: a client id, an inline 1024-byte buffer and a size. uMsgSize, not
 * the buffer length, tells how many of those bytes carry the message.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientSBavCustomMsg extends Structure {
    public BavClientSBavCustomMsg(Pointer p) {
        super(p);
    }

    //用户Id
    public int uClientId;
    //自定义消息内容
    public byte[] szMsg = new byte[1024];
    //消息大小
    public int uMsgSize;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "uClientId",
                "szMsg",
                "uMsgSize"
        );
    }
}
