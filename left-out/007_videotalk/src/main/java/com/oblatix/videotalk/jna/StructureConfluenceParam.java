/*
 * JNA structure that holds meeting connection settings as fixed-size byte buffers and small
 * integers, laid out in the sequence getFieldOrder gives. It can go to native code through the
 * ByReference or ByValue subclass, and toJson renders every field as text.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class StructureConfluenceParam extends Structure {

	/**
	 * The list must name every field exactly once and in native layout order, because JNA computes
	 * the offsets from this list and not from the order of the declarations.
	 */
	protected List<String> getFieldOrder() {
		return Arrays.asList("m_iRoomId", "m_uClientId", "m_szCustomId", "m_szPassword", "m_iCltType", "m_iStsPort",
				"m_szStsAddr", "m_iVcPort", "m_szVcAddr", "m_szFilePath", "m_szExtensionParas");
	}

	/**
	 * ByReference and ByValue are JNA markers that decide whether a native call receives a pointer
	 * to the struct or a copy of it.
	 */
	public static class ByReference extends StructureConfluenceParam implements Structure.ByReference {
	};

	public static class ByValue extends StructureConfluenceParam implements Structure.ByValue {
	};


	public StructureConfluenceParam() {
		super();
	}

	public int m_iRoomId;
	public int m_uClientId;
	/**
	 * The array lengths are part of the native layout, so changing any one of them shifts the
	 * offset of every field after it.
	 */
	public byte[] m_szCustomId = new byte[257];
	public byte[] m_szPassword = new byte[513];

	/**
	 * This is a signed Java byte, so a native value above 127 reads back as a negative number.
	 */
	public byte m_iCltType;
	public short m_iStsPort;
	public byte[] m_szStsAddr = new byte[65];
	public short m_iVcPort;
	public byte[] m_szVcAddr = new byte[65];
	public byte[] m_szFilePath = new byte[129];
	public byte[] m_szExtensionParas = new byte[513];

	/**
	 * Concatenates the fields into JSON-shaped text, decoding each byte array in full with the
	 * default charset. The custom id and the password appear under the keys m_szSelfId and
	 * m_szAuthToken, not under their field names.
	 */
	public String toJson() {
		return "{\n" +
				"\"m_iRoomId\": " + m_iRoomId + ",\n" +
				"\"m_uClientId\": " + m_uClientId + ",\n" +
				"\"m_szSelfId\": \"" + new String(m_szCustomId) + "\",\n" +
				"\"m_szAuthToken\": \"" + new String(m_szPassword) + "\",\n" +
				"\"m_iCltType\": " + m_iCltType + ",\n" +
				"\"m_iStsPort\": " + m_iStsPort + ",\n" +
				"\"m_szStsAddr\": \"" + new String(m_szStsAddr) + "\",\n" +
				"\"m_iVcPort\": \"" + m_iVcPort + "\",\n" +
				"\"m_szVcAddr\": \"" + new String(m_szVcAddr) + "\",\n" +
				"\"m_szFilePath\": \"" + new String(m_szFilePath) + "\",\n" +
				"\"m_szExtensionParas\": \"" + new String(m_szExtensionParas) + "\"\n" +
				"}";
	}
}
