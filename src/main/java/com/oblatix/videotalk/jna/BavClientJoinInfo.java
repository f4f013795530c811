/*
 * Reads a native room-join record laid over memory at a given pointer: ids, a custom id, a user
 * name, a join type, an avatar and an exit cause, in getFieldOrder's sequence.
 */
package com.oblatix.videotalk.jna;

import com.oblatix.videotalk.utils.StringUtils;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientJoinInfo extends Structure {

    /**
     *房间ID
     */
    public int m_uRoomId;

    /**
     *客户端ID
     */
    public int m_uClientId;

    /**
     *创建房间时填对方的customid，加入房间时填自己的customid,创建房间如果是双方，是对方的序列号，单方是uwid
     */
    public byte[] m_sCustomId = new byte[256];

    /**
     *用户名
     */
    public byte[] m_szUserName = new byte[64];

    /**
     *客户端类型
     */
    public short m_sJoinType;

    /**
     * 被分享者ID
     */
    public int m_uShareClientId;

    /**
     * 用户头像，自定义加入通知需要用
     */
    public byte[] m_strAvatarUrl = new byte[512];

    /**
     *客户端类型
     */
    public byte m_iCltType;

    /**
     *创建房间如果是双方，-1表示创建者取消，1表示被呼叫方取消
     * 自己取消成功或有人加入，都要改为0，除外但是无其他0，则变成其他
     */
    public byte m_iExitCause;

    public BavClientJoinInfo(Pointer p) {
        super(p);
    }

    /**
     * Layout under default alignment: the two ints sit at 0 and 4, m_sCustomId at 8 and
     * m_szUserName at 264. The short m_sJoinType lands at 328, and m_uShareClientId at 332 after
     * two padding bytes. The avatar starts at 336, and the two trailing bytes sit at 848 and 849.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "m_uRoomId",
                "m_uClientId",
                "m_sCustomId",
                "m_szUserName",
                "m_sJoinType",
                "m_uShareClientId",
                "m_strAvatarUrl",
                "m_iCltType",
                "m_iExitCause"
        );
    }

    /**
     * Shows only the room id, the client id and the custom id, with no separator between the
     * bracketed parts.
     */
    @Override
    public String toString() {
        return "m_uRoomId:[" + m_uRoomId + "]" +
                "m_uClientId:[" + m_uClientId + "]" +
                "customerId:[" + StringUtils.bytes2String(m_sCustomId) + "]";
    }
}
