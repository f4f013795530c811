/*
 * Holds the call-setup parameters handed to native code as one C structure, copied by value or
 * passed by address through the two nested marker subclasses. Native offsets follow the order
 * getFieldOrder lists, not the order the fields are declared, so that list alone must match the
 * native definition. toJson renders the same values as text, turning each byte buffer into a
 * string through StringUtils.bytes2String.
 */
package com.oblatix.videotalk.jna;

import com.oblatix.videotalk.utils.StringUtils;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientEZTalkParam extends Structure {
    //透传
    public int m_iCltRole;

    public int m_iStreamType;

    public int m_szIsNpq;

    public int m_iCltType;

    public int m_iOtherCltType;

    public int m_iAuthType;

    public int m_iStsPort;

    public int m_iReason;

    public int m_iRoomId;

    public int m_iMaxBitrate;

    public int m_iMinBitrate;

    public int m_iType;

    public int m_iVideo;

    public int m_iAudio;

    /**
     * The byte arrays are inline buffers, and their lengths are part of the native layout, so
     * resizing one moves every field placed after it in getFieldOrder.
     */
    public byte[] m_szSelfId = new byte[33];

    public byte[] m_szOterId = new byte[33];

    public int m_iChanel;

    public int m_iDevStreamType;

    public int m_iClientId;

    public byte[] m_szAuthToken = new byte[513];

    public byte[] m_szStsAddr = new byte[65];

    public byte[] m_szExtensionParas = new byte[513];

    public byte[] m_szFilePath = new byte[513];

    public byte[] m_szVcAddr = new byte[65];

    public int m_iVcPort;



    /**
     * All seventeen ints come first, then the seven byte buffers, with m_iVcPort last. m_szSelfId
     * and m_szOterId are declared earlier but sit after m_iClientId. Worked example: 17 ints take
     * 68 bytes, so m_szSelfId starts at offset 68. The buffers total 1735 bytes and end at 1803,
     * so m_iVcPort is aligned to 1804 and the block is 1808 bytes.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "m_iCltRole",
                "m_iStreamType",
                "m_szIsNpq",
                "m_iCltType",
                "m_iOtherCltType",
                "m_iAuthType",
                "m_iStsPort",
                "m_iReason",
                "m_iRoomId",
                "m_iMaxBitrate",
                "m_iMinBitrate",
                "m_iType",
                "m_iVideo",
                "m_iAudio",
                "m_iChanel",
                "m_iDevStreamType",
                "m_iClientId",
                "m_szSelfId",
                "m_szOterId",
                "m_szAuthToken",
                "m_szStsAddr",
                "m_szExtensionParas",
                "m_szFilePath",
                "m_szVcAddr",
                "m_iVcPort"
        );
    }

    /**
     * Marker subclass: where a native function takes this structure by value, JNA copies the whole
     * block into the call instead of passing its address.
     */
    public static class ByValue extends BavClientEZTalkParam implements Structure.ByValue {

    }

    /**
     * Marker subclass for passing the structure as a pointer to its memory.
     */
    public static class ByReference extends BavClientEZTalkParam implements Structure.ByReference {

    }

    /**
     * Ints are written as bare numbers except m_iVcPort, which is quoted. Each byte buffer goes
     * through bytes2String and is placed inside quotes.
     */
    public String toJson() {
        return "{\n" +
                "\"m_iCltRole\": " + m_iCltRole + ",\n" +
                "\"m_iStreamType\": " + m_iStreamType + ",\n" +
                "\"m_szIsNpq\": " + m_szIsNpq + ",\n" +
                "\"m_iCltType\": " + m_iCltType + ",\n" +
                "\"m_iOtherCltType\": " + m_iOtherCltType + ",\n" +
                "\"m_iAuthType\": " + m_iAuthType + ",\n" +
                "\"m_iStsPort\": " + m_iStsPort + ",\n" +
                "\"m_iReason\": " + m_iReason + ",\n" +
                "\"m_iRoomId\": " + m_iRoomId + ",\n" +
                "\"m_iMaxBitrate\": " + m_iMaxBitrate + ",\n" +
                "\"m_iMinBitrate\": " + m_iMinBitrate + ",\n" +
                "\"m_iType\": " + m_iType + ",\n" +
                "\"m_iVideo\": " + m_iVideo + ",\n" +
                "\"m_iAudio\": " + m_iAudio + ",\n" +
                "\"m_szSelfId\": \"" + StringUtils.bytes2String(m_szSelfId) + "\",\n" +
                "\"m_szOterId\": \"" + StringUtils.bytes2String(m_szOterId) + "\",\n" +
                "\"m_iChanel\": " + m_iChanel + ",\n" +
                "\"m_iDevStreamType\": " + m_iDevStreamType + ",\n" +
                "\"m_iClientId\": " + m_iClientId + ",\n" +
                "\"m_szAuthToken\": \"" + StringUtils.bytes2String(m_szAuthToken) + "\",\n" +
                "\"m_szStsAddr\": \"" + StringUtils.bytes2String(m_szStsAddr) + "\",\n" +
                "\"m_szExtensionParas\": \"" + StringUtils.bytes2String(m_szExtensionParas) + "\",\n" +
                "\"m_szFilePath\": \"" + StringUtils.bytes2String(m_szFilePath) + "\",\n" +
                "\"m_szVcAddr\": \"" + StringUtils.bytes2String(m_szVcAddr) + "\",\n" +
                "\"m_iVcPort\": \"" + m_iVcPort + "\"\n" +
                "}";
    }
}
