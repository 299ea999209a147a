package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One received video or audio frame: its data and what its 24-byte frame info says of it.
 */
public class AVFrame {
	public static final int MEDIA_CODEC_AUDIO_ALAW = 137;
	public static final int MEDIA_CODEC_AUDIO_ULAW = 138;
	public static final int MEDIA_CODEC_AUDIO_PCM = 140;
	// Audio flags: sample rate index << 2, then bit 0x2 for 16-bit and bit 0x1 for stereo.
	private static final int[] SAMPLE_RATES = { 8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000 };

	private final short codecId;
	private final byte flags;
	private final long timeStamp;
	private final int frmSize;
	public byte[] frmData;

	public AVFrame(int frmNo, byte frmState, byte[] frameInfo, byte[] frmData, int frmSize) {
		ByteBuffer info = ByteBuffer.wrap(frameInfo).order(ByteOrder.LITTLE_ENDIAN);
		this.codecId = info.getShort(0);
		this.flags = info.get(2);
		this.timeStamp = info.getLong(8);
		this.frmData = frmData;
		this.frmSize = frmSize;
	}

	// Frame info layout, little-endian: codec id (short) at 0, flags at 2, timestamp in ms (long) at 8.
	public static void writeInfo(byte[] frameInfo, int codecId, int flags, long timeStamp) {
		ByteBuffer.wrap(frameInfo).order(ByteOrder.LITTLE_ENDIAN).putShort(0, (short) codecId).put(2, (byte) flags)
				.putLong(8, timeStamp);
	}

	public static boolean MediaCodecSupportCheck(int codecId) {
		return (codecId == MEDIA_CODEC_AUDIO_ALAW) || (codecId == MEDIA_CODEC_AUDIO_ULAW) || (codecId == MEDIA_CODEC_AUDIO_PCM);
	}

	public static int getSamplerate(int flags) {
		return SAMPLE_RATES[(flags & 0xff) >>> 2];
	}

	public int getFrmSize() {
		return this.frmSize;
	}

	public int getCodecId() {
		return this.codecId;
	}

	public int getFlags() {
		return this.flags;
	}

	// Video flag bit 0x1 marks a key frame.
	public boolean isIFrame() {
		return (this.flags & 0x1) == 1;
	}

	public long getTimeStamp() {
		return this.timeStamp;
	}
}
