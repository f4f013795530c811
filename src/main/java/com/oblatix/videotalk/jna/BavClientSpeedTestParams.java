/*
 * Collects the settings for a network speed test that Java fills in and hands to native code, by
 * value or by address through the nested marker subclasses. Fields are laid out in getFieldOrder's
 * sequence with the byte buffers inline, and toJson gives a text view of the settings.
 */
package com.oblatix.videotalk.jna;

import com.oblatix.videotalk.utils.StringUtils;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 实时网络测速sdk
 */
public class BavClientSpeedTestParams extends Structure {
    /**
     * Unlike the other structures here, which are laid over an existing pointer, this constructor
     * lets JNA allocate native memory of its own, sized for the structure.
     */
    public BavClientSpeedTestParams() {
    }

    /**
     * 信令服务器端口
     */
    public short m_iStsPort;

    /**
     * 信令服务器地址
     */
    public byte[] m_szStsAddr = new byte[65];

    /**
     * 密码
     */
    public byte[] m_szPassword = new byte[513];

    /**
     * 公钥
     */
    public byte[] m_szPublicKey = new byte[129];

    /**
     * 公钥版本
     */
    public int m_iPublicKeyVersion;

    //期望的上行带宽，下传0即可
    public int m_expectedUpBandwidth;

    //期望的下行带宽，下传0即可
    public int m_expectedDownBandwidth;

    //上报测速结果的间隔，默认传2000ms
    public int m_testInterval;

    /**
     * 扩展参数
     */
    public byte[] m_szExtensionParas = new byte[513];

    /**
     * Layout example: the short port sits at 0, m_szStsAddr at 2, m_szPassword at 67 and
     * m_szPublicKey at 580. That buffer ends at 709, so padding moves m_iPublicKeyVersion to 712.
     */
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList(
                "m_iStsPort",
                "m_szStsAddr",
                "m_szPassword",
                "m_szPublicKey",
                "m_iPublicKeyVersion",
                "m_expectedUpBandwidth",
                "m_expectedDownBandwidth",
                "m_testInterval",
                "m_szExtensionParas"
        );
    }

    public static class ByValue extends BavClientSpeedTestParams implements Structure.ByValue {

    }

    public static class ByReference extends BavClientSpeedTestParams implements Structure.ByReference {

    }

    /**
     * m_iStsPort is the only bare number; every other value is written inside quotes.
     */
    public String toJson() {

        return "{\n" +
                "\"m_iStsPort\": " + m_iStsPort + ",\n" +
                "\"m_szStsAddr\": \"" + StringUtils.bytes2String(m_szStsAddr) + "\",\n" +
                "\"m_szPassword\": \"" + StringUtils.bytes2String(m_szPassword) + "\",\n" +
                "\"m_iPublicKeyVersion\": \"" + m_iPublicKeyVersion + "\",\n" +
                "\"m_expectedUpBandwidth\": \"" + m_expectedUpBandwidth + "\",\n" +
                "\"m_expectedDownBandwidth\": \"" + m_expectedDownBandwidth + "\",\n" +
                "\"m_testInterval\": \"" + m_testInterval+ "\",\n" +
                "\"m_szExtensionParas\": \"" + StringUtils.bytes2String(m_szExtensionParas) + "\"\n" +
                "}";
    }
}
