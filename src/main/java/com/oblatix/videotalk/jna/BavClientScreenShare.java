/*
 * Views a native screen-share result made of a one-byte type and an int result. Under default
 * alignment the int starts at offset 4, after three padding bytes, so the block is 8 bytes.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientScreenShare extends Structure{
    
    public BavClientScreenShare(Pointer p) {
        super(p);
    }
    
    /**
     *  type = 1表示上报结果、type = 2表示请求结果、type = 3表示点击结果、type = 4表示断开结果、type = 5表示恢复流结果
     */
    public byte m_iType;
    /**
     * result = 0表示成功、result = -1表示失败
     */
    public int m_sResult;
    
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "m_iType",
                "m_sResult"
        );
    }
}
