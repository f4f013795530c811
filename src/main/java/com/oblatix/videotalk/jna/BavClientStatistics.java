/*
 * JNA view of native memory at a given pointer: three ints followed by a String, with a multi-line
 * toString.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BavClientStatistics extends Structure {
	public int m_uClientId;
	public int m_eType;
	public int m_iLength;
	/**
	 * JNA maps a String field to a native char pointer, not to an inline character array.
	 */
	public String m_strStatistics;

	public BavClientStatistics(Pointer peer) {
		super(peer);
	}

	protected List<String> getFieldOrder() {
		return Arrays.asList("m_uClientId", "m_eType", "m_iLength", "m_strStatistics");
	}

	@Override
	public String toString() {
		// Locale.CHINA affects only number formatting here, and m_iLength is left out of the
		// output.
		return String.format(Locale.CHINA, "m_uClientId:%d\nm_eType:%d\nm_strStatistics:%s", m_uClientId, m_eType, m_strStatistics);
	}
}
