/*
 * JNA structure made of a fixed-size serial buffer, two ints and a token buffer, which can be
 * passed by pointer or by value; toJson renders it as text.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientStructureInviteDev extends Structure {

	protected List<String> getFieldOrder() {
		return Arrays.asList("m_szDevSerial", "m_sChannel", "m_sDevStreamType"
				, "m_szAuthToken");
	}

	public static class ByReference extends BavClientStructureInviteDev implements Structure.ByReference {
	};

	public static class ByValue extends BavClientStructureInviteDev implements Structure.ByValue {
	};


	public BavClientStructureInviteDev() {
		super();
	}

	/**
	 * The 33- and 513-byte lengths belong to the native layout, so resizing either one moves every
	 * field after it.
	 */
	public byte[] m_szDevSerial = new byte[33];
	public int m_sChannel;
	public int m_sDevStreamType;
	public byte[] m_szAuthToken = new byte[513];

	/**
	 * Each byte array is decoded in full, across its whole buffer length, with the default
	 * charset.
	 */
	public String toJson() {
		return "{\n" +
				"\"m_szDevSerial\": \"" + new String(m_szDevSerial) + "\",\n" +
				"\"m_sChannel\": " + m_sChannel + ",\n" +
				"\"m_sDevStreamType\": " + m_sDevStreamType + ",\n" +
				"\"m_szAuthToken\": \"" + new String(m_szAuthToken) + "\"\n" +
				"}";
	}
}
