package com.tutk.IOTC;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One AV channel of a camera: its frame and IO-control queues, its counters and its threads.
 */
final class CameraChannel {
	static final class FrameQueue extends ConcurrentLinkedQueue<AVFrame> {
		int getCount() {
			return size();
		}

		AVFrame removeHead() {
			return poll();
		}

		void removeAll() {
			clear();
		}
	}

	record IOCtrl(int avIndex, int type, byte[] data) {
	}

	static final class IOCtrlQueue extends ConcurrentLinkedQueue<IOCtrl> {
		void enqueue(int avIndex, int type, byte[] data) {
			add(new IOCtrl(avIndex, type, data));
		}
	}

	final FrameQueue videoFrameQueue = new FrameQueue();
	final FrameQueue audioFrameQueue = new FrameQueue();
	final IOCtrlQueue ioCtrlQueue = new IOCtrlQueue();
	int videoFrameCount;
	int decoderIndex = -1;
	int viewId;
	int audioDataSize;
	int audioCodecId;
	Bitmap lastFrame;
	private final int channel;
	volatile int avIndex;
	Thread receiveVideoThread;
	Thread sendIOCtrlThread;
	VideoDecodeThread videoDecodeThread;
	AudioReceiveThread audioReceiveThread;

	CameraChannel(int channel, int avIndex) {
		this.channel = channel;
		this.avIndex = avIndex;
	}

	int getChannel() {
		return this.channel;
	}

	int getAvIndex() {
		return this.avIndex;
	}
}
