/*
 * Receives audio frames for one camera channel and turns them into PCM for the camera's recorder,
 * its capture listener and its output stream. run first waits until the camera session and the
 * channel's AV index are both valid. It then clears old audio and queues request 768 on the
 * channel's I/O-control queue. It loops on avRecvAudioData, setting up the decoder once from the
 * first frame whose codec is supported. When the loop ends, run releases that decoder and queues
 * request 769 with the same index; another thread ends the loop through stopReceiving.
 */
package com.tutk.IOTC;

import com.tutk.Logger.Glog;

final class AudioReceiveThread extends Thread {
	/**
	 * Volatile because stopReceiving clears it from another thread while run reads it in both of
	 * its loops.
	 */
	private volatile boolean running = false;
	private Camera camera;
	private CameraChannel channel;
	private int lastResult = 0;
	private boolean recordToFile = false;

	public AudioReceiveThread(Camera camera, CameraChannel channel) {
		this.camera = camera;
		this.channel = channel;
	}

	public final void stopReceiving() {
		this.running = false;
	}

	public final void setRecordToFile(boolean recordToFile) {
		this.recordToFile = recordToFile;
	}

	@Override
	public final void run() {
		byte[] pcmBuffer = null;
		boolean needInitDecoder = true;
		boolean isAlreadyInitDecoder = false;
		int audioFPS = 0;
		int bitWidth = 0;
		int trackNum = 1;
		int sampleRate = 44100;
		int bitPerSample = 1;
		int channelNum = 0;
		this.running = true;

		// Waits in 100 ms steps on camera.lock, and a notify on that lock wakes it early; the loop
		// ends once both indexes are non-negative or once stopping is requested.
		while ((this.running) && ((this.camera.sessionId < 0) || (this.channel.getAvIndex() < 0))) {
			try {
				synchronized (this.camera.lock) {
					this.camera.lock.wait(100L);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		this.channel.audioDataSize = 0;
		byte[] frmData = new byte[1280];
		byte[] frmInfoBuf = new byte[24];
		int[] outIOTCFrmNo = new int[1];

		// Checked again because the wait loop above also ends when stopping is requested, before a
		// valid index exists.
		if ((this.camera.sessionId >= 0) && (this.channel.getAvIndex() >= 0)) {
			AVAPIs.avClientCleanAudioBuf(this.channel.getAvIndex());                 // clean audio frame buffer for the channel
		}
		this.channel.audioFrameQueue.removeAll();

		if ((this.running) && (this.camera.sessionId >= 0) && (this.channel.getAvIndex() >= 0)) {
			// Saved on the camera so that request 769, sent after the loop, carries the same index
			// as this request 768.
			this.camera.audioAvIndex = this.channel.getAvIndex();
			this.channel.ioCtrlQueue.enqueue(this.channel.getAvIndex(), 768,
					AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.camera.audioAvIndex));
		}
		while (this.running) {
			if ((this.camera.sessionId >= 0) && (this.channel.getAvIndex() >= 0)) {
				this.lastResult = AVAPIs.avRecvAudioData(this.channel.getAvIndex(), frmData, frmData.length, frmInfoBuf, frmInfoBuf.length, outIOTCFrmNo);
				if (this.lastResult > 0) {
					this.channel.audioDataSize += this.lastResult;
					byte[] frm = new byte[this.lastResult];
					System.arraycopy(frmData, 0, frm, 0, this.lastResult);
					AVFrame frame = new AVFrame(outIOTCFrmNo[0], (byte) 0, frmInfoBuf, frm, this.lastResult);
					this.channel.audioCodecId = frame.getCodecId();
					// Runs once, on the first frame whose codec passes the support check, unless
					// decoding is disabled; until then, frames only add to audioDataSize.
					if ((needInitDecoder) && (this.camera.audioDecodeDisabled == false)
							&& (AVFrame.MediaCodecSupportCheck(frame.getCodecId()))) {
						sampleRate = AVFrame.getSamplerate(frame.getFlags());
						// Example: flags with both low bits set give bitPerSample 1 and trackNum
						// 1, so channelNum 2 and bitWidth 16.
						bitPerSample = (((frame.getFlags() & 0x2) == 2) ? 1 : 0);
						trackNum = frame.getFlags() & 0x1;
						channelNum = trackNum == 0 ? 1 : 2;
						bitWidth = bitPerSample == 0 ? 8 : 16;
						this.camera.audioRecorder.setAudioEnvironment(sampleRate, channelNum, bitWidth);
						isAlreadyInitDecoder = this.camera.initAudioDecoder(sampleRate, trackNum, bitPerSample, frame.getCodecId());
						pcmBuffer = new byte[this.camera.audioCodec.mDecode.getOutputBufferSize()];
						// Integer playback rate in decoder buffers per second: 44100 Hz, 2
						// channels and 16 bits with a 2048-byte buffer give 176400 / 2048 = 86.
						audioFPS = sampleRate * (channelNum * bitWidth) / 8 / this.camera.audioCodec.mDecode.getOutputBufferSize();
						if (!isAlreadyInitDecoder) {
							// When setup fails, the receive loop ends; releaseAudioDecoder is then
							// skipped, but request 769 is still queued.
							break;
						}
						needInitDecoder = false;
					}

					if (pcmBuffer != null) {
						int size = this.camera.audioCodec.mDecode.decode(frmData, this.lastResult, pcmBuffer);
						if (size > 0) {
							if (this.camera.audioRecorder.isRecording()) {
								// Example: 2048 bytes of stereo 16-bit PCM give 2048 / (2 * 16) =
								// 64.
								int timestamp = size / (channelNum * bitWidth);
								this.camera.audioRecorder.recordAudioFrame(pcmBuffer, size, timestamp);
							}
							if (this.camera.audioCaptureListener != null) {
								this.camera.audioCaptureListener.Capture(pcmBuffer, size);
							}
							if (this.recordToFile == true) {
								this.camera.audioOutputStream.write(pcmBuffer, 0, size);
							}
							// Recomputed from the real decoded size so that the back-off sleep
							// below follows the stream's actual frame rate.
							audioFPS = sampleRate * (channelNum * bitWidth) / 8 / size;
						}
					}
				} else {
					// A result of zero or below means no audio arrived, so the listener is told of
					// an empty capture of half the decoder output size.
					if (this.camera.audioCaptureListener != null) {
						this.camera.audioCaptureListener.CaptureEmpty(this.camera.audioCodec.mDecode.getOutputBufferSize() / 2);
					}
					switch (this.lastResult) {
						case -20014:
							Glog.I("IOTCamera", "avRecvAudioData returns AV_ER_LOSED_THIS_FRAME");
							break;
						case AVAPIs.AV_ER_DATA_NOREADY:
							try {
								Thread.sleep(500L);
							} catch (InterruptedException interruptedException) {
								interruptedException.printStackTrace();
							}
							break;
						default:
							try {
								// Backs off for about one frame: 33 ms while audioFPS is 0, else
								// 1000 / audioFPS, so 86 gives 11 ms.
								Thread.sleep(audioFPS == 0 ? 33 : 1000 / audioFPS);
							} catch (InterruptedException interruptedException) {
								interruptedException.printStackTrace();
							}
							Glog.I("IOTCamera", "avRecvAudioData returns " + this.lastResult);
					}
				}
			}
		}

		if (isAlreadyInitDecoder) {
			this.camera.releaseAudioDecoder();
		}

		this.channel.ioCtrlQueue.enqueue(this.channel.getAvIndex(), 769,
				AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.camera.audioAvIndex));
		Glog.I("IOTCamera", "===ThreadRecvAudio exit===");
	}
}
