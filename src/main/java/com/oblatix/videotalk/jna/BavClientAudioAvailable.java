/*
 * JNA view of native memory at a given pointer: an int client id followed by a single availability
 * byte.
 */
package com.oblatix.videotalk.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BavClientAudioAvailable extends Structure {
	public int m_uClientId;
	public byte m_sAvailable;
	public BavClientAudioAvailable(Pointer peer) {
		super(peer);
	}
	protected List<String> getFieldOrder() {
		return Arrays.asList("m_uClientId", "m_sAvailable");
	}
}
