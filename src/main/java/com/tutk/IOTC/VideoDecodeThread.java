/*
 * Takes AVFrames from the channel's video queue, can drop frames while decoding lags, and decodes
 * them to RGB565 bitmaps for the camera's listeners. Codecs 76, 78 and 80 go through a native
 * FFmpeg decoder into a shared direct output buffer, and codec 79 is decoded whole by
 * BitmapFactory. Each shown frame is paced against its timestamp, using frameABSTime and
 * systemTimeBase as a paired stream and wall-clock base. The first decoded frame only sets that
 * base and is not delivered. When running is cleared, the native decoder is destroyed on a
 * separate thread and the snapshot bitmap is recycled.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.codec.avc.FFmpegDecoder;
import com.tutk.Logger.Glog;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class VideoDecodeThread extends Thread {
	/**
	 * Cleared by waitForFrame from another thread, which ends the decode loop.
	 */
	private volatile boolean running = false;
	private Camera camera;
	private CameraChannel channel;
	private boolean dropEnabled;

	// for record timestamp
	private long lastTimeStamp;
	// for measure decode performance
	private long decodeLag;
	/**
	 * Stays true after a drop, so later non-I frames and codec 79 frames are dropped as well,
	 * until a frame is decoded or a codec 79 frame sees lag of 1000 ms or less.
	 */
	private boolean dropping = false;
	private int decoderCodecId;

	public VideoDecodeThread(Camera camera, CameraChannel channel, boolean dropEnabled) {
		this.camera = camera;
		this.channel = channel;
		this.dropEnabled = dropEnabled;
	}

	// Blocks until decoding has started, then signals the decode loop to stop.
	public final void waitForFrame() {
		// Polls every 500 ms, so it never returns if run never starts.
		while (!this.running)
			try {
				sleep(500L);
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
		this.running = false;
	}

	@Override
	public final void run() {
		long avDecoder = -1L;
		long frameABSTime = 0L;
		long systemTimeBase = 0L;
		long lastCounterResetTime = 0L;

		System.gc();

		// Counters and timing state are reset on every start, because the camera and channel
		// objects outlive this thread.
		this.camera.decodeFrameCount = 0;
		this.lastTimeStamp = 0L;
		this.decodeLag = 0L;

		// Input staging buffer of 512 KiB. A larger frame gets a buffer of its own size below.
		ByteBuffer decodeInBuf = ByteBuffer.allocateDirect(512 * 1024);
		ByteBuffer decodeOutBuf = null;
		int[] outWidth = new int[1];
		int[] outHeight = new int[1];
		int[] inFrameSize = new int[1];
		boolean isInitDecoder = false;
		Bitmap frameImage = null;
		boolean frameDelivered = false;

		this.channel.videoFrameCount = 0;
		this.running = true;
		// Makes the first decoded frame set the time base without being delivered.
		this.camera.skipFirstFrame = true;
		System.gc();
		this.dropping = false;

		while (this.running) {
			if (decodeOutBuf == null)
				try {
					// Two bytes per pixel for RGB565 at the 1920x1088 size the decoder is created
					// with; when allocation fails, the loop collects garbage and tries again.
					decodeOutBuf = ByteBuffer.allocateDirect(1920 * 1088 * 2);
				} catch (OutOfMemoryError e) {
					Glog.D("decodeOutputBuffer allocateDirect", "decodeOutputBuffer OutOfMemoryError" + e);
					System.gc();
					continue;
				}
			if (this.channel.videoFrameQueue.getCount() > 0) {
				AVFrame frame = this.channel.videoFrameQueue.removeHead();
				if (frame == null)
					continue;

				int frmSize = frame.getFrmSize();

				if ((frame.getCodecId() == 79) && (this.decodeLag > 1000L))
					System.gc();

				// drop frame to release cpu source
				// 1. if: non-I frame and decode lag > 2000ms
				// 2. else if: MJPEG and decode lag > 2000ms
				// 3. stop dropping: MJPEG and decode lag <= 1000ms
				// 4. else if: previous frame dropped,
				// drop current: non-I frame or MJPEG
				if (this.dropEnabled) {
					boolean isDropFrame = false;
					// Example: with decodeLag 2500 and lastTimeStamp 10000, a P frame stamped
					// 10040 is dropped, and decodeLag falls to 2460.
					if (((frame.isIFrame() == false) && (this.decodeLag > 2000L))
							|| ((frame.getCodecId() == 79) && (this.decodeLag > 2000L))) {
						long curSkip = frame.getTimeStamp() - this.lastTimeStamp;
						Glog.I("IOTCamera", "case 1. low decode performance, drop "
								+ ((frame.isIFrame()) ? "I" : "P")
								+ " frame, skip time: "
								+ (frame.getTimeStamp() - this.lastTimeStamp)
								+ ", total skip: " + curSkip);
						this.lastTimeStamp = frame.getTimeStamp();
						this.decodeLag -= curSkip;
						isDropFrame = true;
						this.dropping = true;
					} else {
						if ((frame.getCodecId() == 79)
								&& (this.decodeLag <= 1000L)) {
							this.dropping = false;
						}
						if ((((frame.isIFrame() == false) && (this.dropping)))
								|| ((frame.getCodecId() == 79) && (this.dropping))) {

							long curSkip = frame.getTimeStamp() - this.lastTimeStamp;
							Glog.I("IOTCamera", "case 2. low decode performance, drop "
									+ ((frame.isIFrame()) ? "I" : "P")
									+ " frame, skip time: "
									+ (frame.getTimeStamp() - this.lastTimeStamp)
									+ ", total skip: " + curSkip);
							this.lastTimeStamp = frame.getTimeStamp();
							this.decodeLag -= curSkip;
							isDropFrame = true;
						}
					}

					if (isDropFrame)
						continue;
				}

				// before frame decoding
				if (frmSize > 0) {
					inFrameSize[0] = 0;
					outWidth[0] = 0;
					outHeight[0] = 0;
					this.dropping = false;
					Glog.I("IOTCamera", "decode frame: "
							+ (frame.isIFrame() ? "I" : "P"));

					switch (frame.getCodecId()) {
					case 76:
					case 78:
					case 80:
						// Init MPEG4/H264/HEVC decoder
						if (isInitDecoder == false) {
							decoderCodecId = FFmpegDecoder.CODEC_ID_H264;
							if (frame.getCodecId() == 76) {
								decoderCodecId = FFmpegDecoder.CODEC_ID_MPEG4;
							} else if (frame.getCodecId() == 80) {
								decoderCodecId = FFmpegDecoder.CODEC_ID_HEVC;
							}
		                    try {
		                        Glog.D("TestTool", "Try FFmpegDecoder.create2(" + decoderCodecId + ").");
		                        synchronized (this.camera.lock) {
									// Created under camera.lock, the lock other camera threads
									// also wait on.
									avDecoder = FFmpegDecoder.create2(1920, 1088, 16, 4, decoderCodecId);
								}
		                        Glog.D("TestTool", "Try FFmpegDecoder.create2(" + decoderCodecId + ").(Done)");
		                    }catch(Exception e) {
								e.printStackTrace();
								Glog.D("TestTool", "Thread:" + this.getName() + ",Try FFmpegDecoder.create2(" + decoderCodecId + ").(Failed)" + e);
		                    }
							// Both 0 and -1 count as failure; decoderIndex -1 then skips decoding
							// for every later frame of this codec group.
							if ((avDecoder == 0) || (avDecoder == -1L)) {
								this.channel.decoderIndex = -1;
								Glog.E("IOTCamera", "InitDecoderV2 failed! ErrCode:" + avDecoder + "L");
							} else {
								this.channel.decoderIndex = 0;
								Glog.D("MultiView", "[" + this.channel.viewId + "] InitDecoderV2 idx:" + this.channel.decoderIndex + " retVal:" + avDecoder + "L");
								isInitDecoder = true;
							}
						}

						if (this.channel.decoderIndex >= 0) {
							if (frame.frmData.length > decodeInBuf.capacity())
								decodeInBuf = ByteBuffer.allocateDirect(frame.frmData.length);
							((Buffer) decodeInBuf).clear();
							decodeInBuf.put(frame.frmData);
							FFmpegDecoder.decodeToBuffer(avDecoder, decodeInBuf, 0, frame.frmData.length, decodeOutBuf, outWidth,
									outHeight);
						}
						break;
					case 79:
						frameImage = BitmapFactory.decodeByteArray(frame.frmData, 0, frmSize);
						// An image that will not decode is skipped without counting or delivery.
						if (frameImage == null) {
							continue;
						}
						try {
							// Fixed 32 ms pause after each codec 79 decode, on top of the
							// timestamp pacing below.
							Thread.sleep(32L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if ((frame.getCodecId() == 76) || (frame.getCodecId() == 78) || (frame.getCodecId() == 80)) {
						// Expected RGB565 byte count: 1280x720 gives 1280 * 720 << 1 = 1843200,
						// and it stays 0 when the decoder returned no picture.
						inFrameSize[0] = (outWidth[0] * outHeight[0] << 1);
					}

					// The size checks apply only to decoder output; a codec 79 frame always goes
					// on, because its bitmap already exists.
					if ((inFrameSize[0] > 0) && (outWidth[0] > 0) && (outHeight[0] > 0) || (frame.getCodecId() == 79)) {
						int inWidth = outWidth[0];
						int inHeight = outHeight[0];
						// set bitmap parameter
						if (frame.isIFrame() && (frame.getCodecId() != 79)) {
							// A key frame releases the bitmap that was already handed to
							// listeners, but only after at least one non-null frame has been
							// delivered. An MJPEG frame's bitmap is already its own new image.
							if ((frameImage != null)
									&& (frameImage.isRecycled() == false)
									&& (frameDelivered != false)) {
								frameImage.recycle();
								System.gc();
								frameDelivered = false;
								frameImage = null;
							}
						}

						// Recycles the bitmap handed out last time and allocates a new one at the
						// decoded size; the dimensions are also published in the static view_Width
						// and view_Height.
						if ((this.camera.mEnableDither == false) || (frame.getCodecId() == 76)) {
							if (frameImage != null) {
								frameImage.recycle();
							}
							try {
								Camera.view_Width = inWidth;
								Camera.view_Height = inHeight;
								frameImage = Bitmap.createBitmap(inWidth, inHeight,
										Bitmap.Config.RGB_565);
							} catch (OutOfMemoryError e) {
								Glog.D("createBitmap MPEG4", "OutOfMemoryError"
										+ e);
								System.gc();
							}
						} else if (frame.getCodecId() != 79) {
							System.gc();
							try {
								BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
								bitmapFactoryOptions.inPurgeable = true;
								try {
									BitmapFactory.Options.class.getField(
											"inNativeAlloc").setBoolean(
											bitmapFactoryOptions, true);
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (NoSuchFieldException e) {
									e.printStackTrace();
								}
								frameImage = Bitmap.createBitmap(inWidth, inHeight,
										Bitmap.Config.RGB_565);
							} catch (OutOfMemoryError e) {
								Glog.D("createBitmap 264", "OutOfMemoryError" + e);
								System.gc();
							}
						}

						// copy data to bitmap
						if ((frame.getCodecId() != 79) &&
							(frameImage != null) &&
							(frameImage.isRecycled() == false) &&
							(decodeOutBuf != null)) {
							((Buffer) decodeOutBuf).rewind();
							frameImage.copyPixelsFromBuffer(decodeOutBuf);
						}

						// sync timestamp
						long lastupdateTimeTmp;
						if ((frame != null) && (frameABSTime != 0L) && (systemTimeBase != 0L)) {
							lastupdateTimeTmp = System.currentTimeMillis();
							// Stream time elapsed minus wall time elapsed: with base 1000, stamp
							// 1100, systemTimeBase 50000 and a clock of 50060, this sleeps 40 ms
							// and sets decodeLag to -40.
							long waitTime = frame.getTimeStamp() - frameABSTime + systemTimeBase - lastupdateTimeTmp;
							this.decodeLag = -1L * waitTime;
							if (waitTime >= 0L) {

								// set new sync base timestamp
								if (frame.getTimeStamp() - this.lastTimeStamp > 1000L) {
									frameABSTime = frame.getTimeStamp();
									Glog.I("IOTCamera", "RESET base timestamp");
									if (waitTime > 1000L) {
										waitTime = 33L;
									}
								} else{
									// Otherwise the wall base is kept, so later waits are measured
									// from the same origin.
									lastupdateTimeTmp = systemTimeBase;
								}

								// No frame ever waits more than one second.
								if (waitTime > 1000L) {
									waitTime = 1000L;
								}
								try {
									Thread.sleep(waitTime);
								} catch (Exception ignored) {
								}
							} else {
								lastupdateTimeTmp = systemTimeBase;
							}

							this.lastTimeStamp = frame.getTimeStamp();
						} else {
							lastupdateTimeTmp = systemTimeBase;
						}

						// On the first frame, both bases start from this frame's stamp and the
						// current clock.
						if ((frameABSTime == 0L) || (lastupdateTimeTmp == 0L)) {
							this.lastTimeStamp = (frameABSTime = frame.getTimeStamp());
							lastupdateTimeTmp = System.currentTimeMillis();
						}

						this.channel.videoFrameCount += 1;

						Camera.nFlow_total_FPS_count += 1;
						Camera.nFlow_total_FPS_count_noClear += 1;
						this.camera.decodeFrameCount += 1;
						if (this.camera.skipFirstFrame) {
							this.camera.skipFirstFrame = false;
							systemTimeBase = lastupdateTimeTmp;
							// The first frame only fixes systemTimeBase and is not delivered or
							// snapshotted.
							continue;
						}

						synchronized (this.camera.listeners) {
							for (int i = 0; i < this.camera.listeners.size(); i++) {
								this.camera.listeners.get(i).receiveFrameData(this.camera,
										this.channel.getChannel(), frameImage);
							}
						}

						if (frameImage != null) {
							frameDelivered = true;
						}

						if (this.camera.snapshotRequested) {
							this.camera.snapshotBitmap = frameImage;
							if ((Camera.saveSnapshot(this.camera, this.camera.snapshotBitmap))
									&& (this.camera.snapshotListener != null)) {
								this.camera.snapshotListener.OnSnapshotComplete();
							}
							// Cleared whether or not the save worked, so each request is tried
							// once.
							Camera.setSnapshotRequested(this.camera, false);
						}

						channel.lastFrame = frameImage;

						// reset frame counters once a minute
						long systemTime = System.currentTimeMillis();
						if (systemTime - lastCounterResetTime > 60000L) {
							this.camera.receivedFrameCount = 0;
							this.camera.decodeFrameCount = 0;
							lastCounterResetTime = systemTime;
						}

						// Moves the wall base forward only when the timing above chose a new one.
						systemTimeBase = lastupdateTimeTmp;
					}
				}
				// Drops the frame data reference once the frame has been handled.
				frame.frmData = null;
			} else {
				try {
					// Short poll while the queue is empty.
					Thread.sleep(4L);
				} catch (InterruptedException interruptedException) {
					interruptedException.printStackTrace();
				}
			}
		}
		if (avDecoder != -1L) {
			// The native decoder is destroyed on its own thread, so run exits without waiting for
			// it.
			Thread destroyAvDecoderThread = new Thread(
					new DestroyDecoderRunnable(this, avDecoder));
			destroyAvDecoderThread.start();
		}
		if (this.camera.snapshotBitmap != null) {
			this.camera.snapshotBitmap.recycle();
			this.camera.snapshotBitmap = null;
		}
		Glog.I("IOTCamera", "===ThreadSoftwareDecodeVideo exit===");

		long totalTimeMsec = System.currentTimeMillis() - this.camera.getIpCamStartTime();
		// Average rate over time since the camera started, from a static counter shared by all
		// cameras.
		Glog.D("TestTool", "Total Decode Frame:" + Camera.nFlow_total_FPS_count
			+ ", average FPS:" + Camera.nFlow_total_FPS_count * 1000L / totalTimeMsec
			+ ".");
	}
}
