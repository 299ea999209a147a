package com.tutk.IOTC;

import com.android.codec.avc.FFmpegDecoder;

/**
 * Releases a video decoder once the thread that used it has ended.
 */
final class DestroyDecoderRunnable implements Runnable {
	private final Thread decodeThread;
	private final long avDecoder;

	DestroyDecoderRunnable(Thread decodeThread, long avDecoder) {
		this.decodeThread = decodeThread;
		this.avDecoder = avDecoder;
	}

	@Override
	public void run() {
		try {
			this.decodeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		FFmpegDecoder.release(this.avDecoder);
	}
}
