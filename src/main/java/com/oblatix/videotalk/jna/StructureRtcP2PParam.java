/*
 * Holds the parameters for an RTC P2P session as a JNA struct whose byte arrays are fixed-size
 * text buffers, so the Java layout matches the native one field for field. Callers hand it to
 * native code through the ByReference or ByValue subclass, and toJson renders a copy for logging.
 */
package com.oblatix.videotalk.jna;

import com.oblatix.videotalk.utils.StringUtils;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * RTC P2P 参数结构体
 */
public class StructureRtcP2PParam extends Structure {

    public int m_iRoomId;

    public int m_uClientId;

    /**
     * These array lengths fix the native buffer sizes and so the struct size; replacing an array
     * with one of another length breaks the layout JNA computed.
     */
    public byte[] m_szCustomId = new byte[257];

    public byte[] m_szPassword = new byte[513];

    public byte[] m_szSecretKey = new byte[41];

    public byte m_iCltType;//客户端类型

    public byte[] m_szFilePath = new byte[513];

    public byte[] m_szExtensionParas = new byte[513];

    @Override
    protected List<String> getFieldOrder() {
        // JNA lays the fields out by this list, not by Java declaration order, so it must follow
        // the native declaration exactly.
        return Arrays.asList("m_iRoomId", "m_uClientId", "m_szCustomId", "m_szPassword", "m_szSecretKey", "m_iCltType", "m_szFilePath", "m_szExtensionParas");
    }

    /**
     * Used where the native signature takes a pointer to the struct.
     */
    public static class ByReference extends StructureRtcP2PParam implements Structure.ByReference {

    }

    /**
     * Used where the whole struct is copied into the native call's arguments.
     */
    public static class ByValue extends StructureRtcP2PParam implements Structure.ByValue {

    }

    /**
     * Builds JSON text by hand; byte buffers are turned into strings with
     * StringUtils.bytes2String. The text is logged, so the password and secret key are masked.
     */
    public String toJson() {
        return "{\n" +
                "\"m_iRoomId\": " + m_iRoomId + ",\n" +
                "\"m_uClientId\": " + m_uClientId + ",\n" +
                "\"m_szCustomId\": " + "\"" + StringUtils.bytes2String(m_szCustomId) + "\",\n" +
                "\"m_szPassword\": " + "\"***\",\n" +
                "\"m_szSecretKey\": " + "\"***\",\n" +
                "\"m_iCltType\": " + m_iCltType + ",\n" +
                "\"m_szFilePath\": " + "\"" + StringUtils.bytes2String(m_szFilePath) + "\",\n" +
                "\"m_szExtensionParas\": " + "\"" + StringUtils.bytes2String(m_szExtensionParas) + "\"\n" +
                "}";
    }

}
