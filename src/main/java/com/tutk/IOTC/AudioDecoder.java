package com.tutk.IOTC;

/**
 * Decodes received audio to 16-bit little-endian PCM: G.711 mu-law and A-law are expanded, and PCM
 * passes through.
 */
final class AudioDecoder {
	private final int codecId;
	private final int outputBufferSize;

	AudioDecoder(int codecId, int outputBufferSize) {
		this.codecId = codecId;
		this.outputBufferSize = outputBufferSize;
	}

	int getOutputBufferSize() {
		return this.outputBufferSize;
	}

	int decode(byte[] in, int size, byte[] out) {
		if (this.codecId == AVFrame.MEDIA_CODEC_AUDIO_PCM) {
			System.arraycopy(in, 0, out, 0, size);
			return size;
		}
		for (int i = 0; i < size; i++) {
			int sample = (this.codecId == AVFrame.MEDIA_CODEC_AUDIO_ULAW) ? ulaw(in[i]) : alaw(in[i]);
			out[2 * i] = (byte) sample;
			out[2 * i + 1] = (byte) (sample >> 8);
		}
		return 2 * size;
	}

	static int ulaw(byte code) {
		int u = ~code & 0xff;
		int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
		return ((u & 0x80) != 0) ? (0x84 - t) : (t - 0x84);
	}

	static int alaw(byte code) {
		int a = (code ^ 0x55) & 0xff;
		int segment = (a & 0x70) >> 4;
		int t = ((a & 0x0f) << 4) + ((segment == 0) ? 8 : 0x108);
		if (segment > 1)
			t <<= segment - 1;
		return ((a & 0x80) != 0) ? t : -t;
	}
}
