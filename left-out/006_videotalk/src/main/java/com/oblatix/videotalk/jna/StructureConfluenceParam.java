/*
 * Describes a native conference-join parameter block for JNA: room and client numbers, fixed-size
 * byte buffers for ids, password, addresses and paths, two ports and two type codes.
 * getFieldOrder() tells JNA how to lay the fields out in memory, and that order must match the
 * native declaration. toJson() builds a readable JSON-style dump of the current values. The nested
 * ByReference and ByValue subclasses let the same layout be passed as a pointer or as an inline
 * value.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class StructureConfluenceParam extends Structure {
		public int m_iRoomId;
		public int m_uClientId;
		/**
		 * Each array's length is part of the native layout, so changing a size moves every later
		 * field's offset.
		 */
		public byte[] m_szCustomId = new byte[257]; /* 自定义ID */
		public byte[] m_szPassword = new byte[513]; /* 共享密码 */
		public byte m_iCltType;/* 客户端类型 */
		/**
		 * Java short is signed, so a port above 32767 is stored as a negative value.
		 */
		public short m_iStsPort;
		public byte[] m_szStsAddr = new byte[65];
		public short m_iVcPort;
		public byte[] m_szVcAddr = new byte[65];
		public byte[] m_szFilePath = new byte[129];
		public byte[] m_szExtensionParas = new byte[513];
		public int m_audioType;

		@Override
		protected List<String> getFieldOrder() {
			// The list must name every public field by its exact name, in native declaration
			// order.
			return Arrays.asList("m_iRoomId",
					"m_uClientId",
					"m_szCustomId",
					"m_szPassword",
					"m_iCltType",
					"m_iStsPort",
					"m_szStsAddr",
					"m_iVcPort",
					"m_szVcAddr",
					"m_szFilePath",
					"m_szExtensionParas",
					"m_audioType");
		}
		
		public String toJson(){

			StringBuilder jsonStr = new StringBuilder();
			jsonStr.append('{');
			jsonStr.append("\n");

			jsonStr.append("\"m_iRoomId\": "+m_iRoomId);
			jsonStr.append(",");
			jsonStr.append("\n");

			jsonStr.append("\"m_uClientId\": "+m_uClientId);
			jsonStr.append(",");
			jsonStr.append("\n");

			// The key written here is m_szSelfId, and at 190 it is m_szAuthToken, not the field
			// names. new String decodes the whole buffer with the default charset, zero padding
			// included, and does not escape the text.
			jsonStr.append("\"m_szSelfId\": \""+new String(m_szCustomId));
			jsonStr.append("\"");
			jsonStr.append(",");
			jsonStr.append("\n");


			jsonStr.append("\"m_szAuthToken\": \""+new String(m_szPassword));
			jsonStr.append("\"");
			jsonStr.append(",");
			jsonStr.append("\n");

			jsonStr.append("\"m_iCltType\": "+m_iCltType);
			jsonStr.append(",");
			jsonStr.append("\n");

			jsonStr.append("\"m_iStsPort\": "+m_iStsPort);
			jsonStr.append(",");
			jsonStr.append("\n");

			jsonStr.append("\"m_szStsAddr\": \""+new String(m_szStsAddr));
			jsonStr.append("\"");
			jsonStr.append(",");
			jsonStr.append("\n");


			jsonStr.append("\"m_iVcPort\": \""+m_iVcPort);
			jsonStr.append("\"");
			jsonStr.append(",");
			jsonStr.append("\n");

			jsonStr.append("\"m_szVcAddr\": \""+new String(m_szVcAddr));
			jsonStr.append("\"");
			jsonStr.append(",");
			jsonStr.append("\n");


			jsonStr.append("\"m_szFilePath\": \""+new String(m_szFilePath));
			jsonStr.append("\"");
			jsonStr.append(",");
			jsonStr.append("\n");


			jsonStr.append("\"m_szExtensionParas\": \""+new String(m_szExtensionParas));
			jsonStr.append("\"");
			jsonStr.append(",");
			jsonStr.append("\n");

			// This is the only entry with no trailing comma, so the closing brace follows it
			// directly.
			jsonStr.append("\"m_audioType\": "+m_audioType);
			jsonStr.append("\n");

			jsonStr.append('}');
			return jsonStr.toString();
		}

		public static class ByReference extends StructureConfluenceParam implements Structure.ByReference {
		}

		public static class ByValue extends StructureConfluenceParam implements Structure.ByValue {
		}
}
