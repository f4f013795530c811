/*
 * Gathers the parameters a client passes to native code to enter a room: app and room identifiers,
 * credentials, server addresses and ports, media file paths, key material and feature switches.
 * The structure owns its memory and is handed over by value or by address through the nested
 * marker subclasses. getFieldOrder fixes the native layout.
 */
package com.oblatix.videotalk.jna;

import com.oblatix.videotalk.utils.StringUtils;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientStructureConfluenceParam extends Structure {

    /**
     * 应用ID
     */
    public byte[] m_szAppId = new byte[257];

    /**
     * 自定义房间号
     */
    public byte[] m_szUserRoomId = new byte[257];
    /**
     * 房间ID（服务器分配）
     */
    public int m_iRoomId;
    /**
     * 客户端ID（服务器分配）
     */
    public int m_uClientId;
    /**
     * 客户Id（自定义）将对应自己的customerId字段上报
     */
    public byte[] m_szCustomId = new byte[257];
    /**
     * 密码/appsecret
     */
    public byte[] m_szPassword = new byte[513];
    /**
     * 认证方式
     */
    public byte m_iAuthType;
    /**
     * 客户端类型
     */
    public byte m_iCltType;

    /**
     * 信令服务器端口
     */
    public short m_iStsPort;
    /**
     * 信令服务器地址
     */
    public byte[] m_szStsAddr = new byte[65];

    /**
     * 客户端自定义媒体数据sdk服务器的端口, 默认为iStsPort + 1, 国内如果端口和ip不匹配，则需设置为20088
     */
    public short m_iVcPort;

    /**
     * 客户端自定义媒体数据web服务器的选数据时服务器地址，如果设为“”，则为默认服务器地址
     */
    public byte[] m_szVcAddr = new byte[65];

    /**
     *  音频文件路径
     */
    public byte[] m_szAudioFilePath = new byte[512+1];

    /**
     *  视频文件路径
     */
    public byte[] m_szVideoFilePath = new byte[512+1];

    /**
     * Under default alignment, m_audioType starts at offset 2460, after three padding bytes that
     * follow the video path ending at 2457.
     */
    public int m_audioType;

    /**
     * 公钥
     */
    public byte[] m_szPublicKey = new byte[128+1];
    /**
     * Aligned to offset 2596, three bytes past the end of the 129-byte public key at 2593.
     */
    public int m_iPublicKeyVersion;

    /**
     * 扩展参数，目前可只支持一个外部streamid：字段名为"externalStreamid"（详见bav_client_struct.cpp），是字符串类型
     */
    public byte[] m_szExtensionParas = new byte[512+1];

    /**
     * 服务参数
     */
    public byte[] m_szAdaptParas = new byte[512+1];

    /**
     * 控制是否支持H265
     * 0不支持H265
     * 1支持H265
     */
    public byte m_iSupportHEVC;

    /**
     * 控制是否启用AAC压LTV或OPUS
     * 0不启用
     * 1启用
     */
    public byte m_iEnableAACOPUS;

    /**
     * 启动STS数据上报能力
     * 0不启用
     * 1启用
     */
    public byte m_iEnableStsDclog;

    /**
     * Example offsets under default alignment: m_iRoomId at 516 after two padding bytes,
     * m_iStsPort at 1296, and m_iVcPort at 1364 after one padding byte. The three flag bytes sit
     * at 3626 to 3628, which rounds the block up to 3632 bytes.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "m_szAppId",
                "m_szUserRoomId",
                "m_iRoomId",
                "m_uClientId",
                "m_szCustomId",
                "m_szPassword",
                "m_iAuthType",
                "m_iCltType",
                "m_iStsPort",
                "m_szStsAddr",
                "m_iVcPort",
                "m_szVcAddr",
                "m_szAudioFilePath",
                "m_szVideoFilePath",
                "m_audioType",
                "m_szPublicKey",
                "m_iPublicKeyVersion",
                "m_szExtensionParas",
                "m_szAdaptParas",
                "m_iSupportHEVC",
                "m_iEnableAACOPUS",
                "m_iEnableStsDclog"
        );
    }

    /**
     * Byte arrays pass through StringUtils.bytes2String. m_szCustomId is written under the key
     * m_szSelfId. The text is logged, so the password is masked.
     */
    public String toJson() {
        // Numeric values up to m_iStsPort are written bare, with the byte fields printed as
        // decimals. m_iVcPort and every value after it is quoted.
        return "{\n" +
                "\"m_szAppId\": \"" + StringUtils.bytes2String(m_szAppId) + "\",\n" +
                "\"m_szUserRoomId\": \"" + StringUtils.bytes2String(m_szUserRoomId) + "\",\n" +
                "\"m_iRoomId\": " + m_iRoomId + ",\n" +
                "\"m_uClientId\": " + m_uClientId + ",\n" +
                "\"m_szSelfId\": \"" + StringUtils.bytes2String(m_szCustomId) + "\",\n" +
                "\"m_szAuthToken\": \"***\",\n" +
                "\"m_iAuthType\": " + m_iAuthType + ",\n" +
                "\"m_iCltType\": " + m_iCltType + ",\n" +
                "\"m_iStsPort\": " + m_iStsPort + ",\n" +
                "\"m_szStsAddr\": \"" + StringUtils.bytes2String(m_szStsAddr) + "\",\n" +
                "\"m_iVcPort\": \"" + m_iVcPort + "\",\n" +
                "\"m_szVcAddr\": \"" + StringUtils.bytes2String(m_szVcAddr) + "\",\n" +
                "\"m_szAudioFilePath\": \"" + StringUtils.bytes2String(m_szAudioFilePath) + "\",\n" +
                "\"m_szVideoFilePath\": \"" + StringUtils.bytes2String(m_szVideoFilePath) + "\",\n" +
                "\"m_audioType\": \"" + m_audioType + "\",\n" +
                "\"m_iPublicKeyVersion\": \"" + m_iPublicKeyVersion + "\",\n" +
                "\"m_szExtensionParas\": \"" + StringUtils.bytes2String(m_szExtensionParas) + "\",\n" +
                "\"m_iSupportHEVC\": \"" + m_iSupportHEVC + "\",\n" +
                "\"m_iEnableAACOPUS\": \"" + m_iEnableAACOPUS + "\",\n" +
                "\"m_iEnableStsDclog\": \"" + m_iEnableStsDclog + "\"\n" +
                "}";
    }

    /**
     * Marker subclass, so a native function declared to take this structure by value receives a
     * copy of all its bytes.
     */
    public static class ByValue extends BavClientStructureConfluenceParam implements Structure.ByValue {

    }

    /**
     * Marker subclass for passing or embedding the structure as a pointer to its memory.
     */
    public static class ByReference extends BavClientStructureConfluenceParam implements Structure.ByReference {

    }


}
