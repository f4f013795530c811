/*
 * JNA view of native memory at a given pointer, holding one int result field.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientOpenMic extends Structure {
	public BavClientOpenMic(Pointer peer) {
		super(peer);
	}
	protected List<String> getFieldOrder() {
	    return Arrays.asList("m_sResult");
	}
	public int m_sResult;
}
