/*
 * Views native room details over memory at a given pointer: signalling and media server ports and
 * addresses, plus the room and client ids.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientRoomInfo extends Structure {
    /**
     * 信令服务器端口
     */
    public short m_iStsPort;

    /**
     * 房间ID
     */
    public int m_iRoomId;

    /**
     * 客户端ID
     */
    public int m_uClientId;

    /**
     * 媒体流服务器端口
     */
    public short m_iStreamPort;

    /**
     * 信令服务器地址
     */
    public byte[] m_szStsAddr = new byte[65];

    /**
     * 媒体流服务器地址
     */
    public byte[] m_szStreamAddr = new byte[65];

    public BavClientRoomInfo(Pointer p) {
        super(p);
    }

    /**
     * Layout example: the short is at 0, followed by two padding bytes. The ints sit at 4 and 8
     * and the second short at 12. The 65-byte addresses start at 14 and 79, ending at 144.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "m_iStsPort",
                "m_iRoomId",
                "m_uClientId",
                "m_iStreamPort",
                "m_szStsAddr",
                "m_szStreamAddr"
        );
    }
}
