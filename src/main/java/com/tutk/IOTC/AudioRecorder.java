package com.tutk.IOTC;

import com.tutk.Logger.Glog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records PCM to a WAV file, in the audio environment that the stream reported.
 */
final class AudioRecorder {
	private int sampleRate = 8000;
	private int channels = 1;
	private int bitWidth = 16;
	private RandomAccessFile file;

	synchronized void setAudioEnvironment(int sampleRate, int channels, int bitWidth) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitWidth = bitWidth;
	}

	synchronized boolean isRecording() {
		return this.file != null;
	}

	// The 44-byte header is left blank until recording stops and the lengths are known.
	synchronized void startRecording(String path) throws IOException {
		this.file = new RandomAccessFile(path, "rw");
		this.file.setLength(0);
		this.file.write(new byte[44]);
	}

	synchronized void recordAudioFrame(byte[] pcm, int size, int timestamp) {
		try {
			this.file.write(pcm, 0, size);
		} catch (IOException e) {
			Glog.E("IOTCamera", "recordAudioFrame " + e);
		}
	}

	synchronized void stopRecording() throws IOException {
		int dataSize = (int) this.file.length() - 44;
		int blockAlign = this.channels * this.bitWidth / 8;
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
				.putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) this.channels).putInt(this.sampleRate).putInt(this.sampleRate * blockAlign)
				.putShort((short) blockAlign).putShort((short) this.bitWidth).put("data".getBytes()).putInt(dataSize);
		this.file.seek(0);
		this.file.write(header.array());
		this.file.close();
		this.file = null;
	}
}
