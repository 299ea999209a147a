package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The contents of the IO controls that the library sends to a camera.
 */
public class AVIOCTRLDEFs {
	public static class SMsgAVIoctrlAVStream {
		// The channel (int, little-endian), then four reserved bytes.
		public static byte[] parseContent(int channel) {
			return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).array();
		}
	}
}
