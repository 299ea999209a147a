package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A camera reached by its UID. Each AV channel opened on it can show video, take snapshots, listen
 * to audio and record it, each through threads of its own.
 */
public class Camera {
	public interface SnapshotListener {
		void OnSnapshotComplete();
	}

	public interface AudioCaptureListener {
		void Capture(byte[] pcm, int size);

		void CaptureEmpty(int size);
	}

	static final class AudioCodec {
		AudioDecoder mDecode = new AudioDecoder(AVFrame.MEDIA_CODEC_AUDIO_PCM, 640);
	}

	static int view_Width;
	static int view_Height;
	static long nFlow_total_FPS_count;
	static long nFlow_total_FPS_count_noClear;

	final Object lock = new Object();
	final List<IRegisterIOTCListener> listeners = new ArrayList<>();
	final Map<Integer, CameraChannel> channels = new HashMap<>();
	final AudioRecorder audioRecorder = new AudioRecorder();
	AudioCodec audioCodec = new AudioCodec();
	volatile int sessionId = -1;
	int audioAvIndex = -1;
	int decodeFrameCount;
	int receivedFrameCount;
	boolean skipFirstFrame;
	boolean mEnableDither = true;
	boolean audioDecodeDisabled;
	volatile boolean snapshotRequested;
	Bitmap snapshotBitmap;
	SnapshotListener snapshotListener;
	AudioCaptureListener audioCaptureListener;
	PrintStream audioOutputStream;
	private String snapshotPath;
	private long ipCamStartTime;

	// Returns the session id, or a negative error code when no camera answers to the UID.
	public int connect(String uid) {
		this.ipCamStartTime = System.currentTimeMillis();
		this.sessionId = AVAPIs.avConnect(uid);
		return this.sessionId;
	}

	public void disconnect() {
		for (Integer channel : new ArrayList<>(this.channels.keySet()))
			stop(channel);
		AVAPIs.avDisconnect(this.sessionId);
		this.sessionId = -1;
	}

	// Opens the AV channel and starts its IO-control sender. Returns the channel's AV index, or a
	// negative error code.
	public int start(int channel, String account, String password) {
		int avIndex = AVAPIs.avStartChannel(this.sessionId, account, password, channel);
		if (avIndex >= 0) {
			CameraChannel ch = new CameraChannel(channel, avIndex);
			ch.sendIOCtrlThread = new Thread(() -> sendIOCtrl(ch));
			ch.sendIOCtrlThread.start();
			this.channels.put(channel, ch);
		}
		return avIndex;
	}

	// Stops showing and listening, sends the IO controls still queued, then closes the channel.
	public void stop(int channel) {
		stopShow(channel);
		stopListening(channel);
		CameraChannel ch = this.channels.remove(channel);
		int avIndex = ch.avIndex;
		ch.avIndex = -1;
		join(ch.sendIOCtrlThread);
		AVAPIs.avStopChannel(avIndex);
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		synchronized (this.listeners) {
			this.listeners.add(listener);
		}
	}

	public void unregisterIOTCListener(IRegisterIOTCListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}

	public void startShow(int channel) {
		CameraChannel ch = this.channels.get(channel);
		ch.receiveVideoThread = new Thread(() -> receiveVideo(ch));
		ch.videoDecodeThread = new VideoDecodeThread(this, ch, true);
		ch.receiveVideoThread.start();
		ch.videoDecodeThread.start();
	}

	public void stopShow(int channel) {
		CameraChannel ch = this.channels.get(channel);
		if (ch.videoDecodeThread == null)
			return;
		ch.receiveVideoThread.interrupt();
		ch.videoDecodeThread.waitForFrame();
		join(ch.receiveVideoThread);
		join(ch.videoDecodeThread);
		ch.videoFrameQueue.removeAll();
		ch.videoDecodeThread = null;
	}

	// The next frame that a showing channel delivers is saved to the file, then the listener is told.
	public void snapshot(String path, SnapshotListener listener) {
		this.snapshotPath = path;
		this.snapshotListener = listener;
		setSnapshotRequested(this, true);
	}

	public void setAudioCaptureListener(AudioCaptureListener listener) {
		this.audioCaptureListener = listener;
	}

	// A pcmPath that is not null also gets the decoded PCM as it is.
	public void startListening(int channel, String pcmPath) throws FileNotFoundException {
		CameraChannel ch = this.channels.get(channel);
		ch.audioReceiveThread = new AudioReceiveThread(this, ch);
		if (pcmPath != null) {
			this.audioOutputStream = new PrintStream(pcmPath);
			ch.audioReceiveThread.setRecordToFile(true);
		}
		ch.audioReceiveThread.start();
	}

	public void stopListening(int channel) {
		CameraChannel ch = this.channels.get(channel);
		if (ch.audioReceiveThread == null)
			return;
		ch.audioReceiveThread.stopReceiving();
		join(ch.audioReceiveThread);
		ch.audioReceiveThread = null;
		if (this.audioOutputStream != null) {
			this.audioOutputStream.close();
			this.audioOutputStream = null;
		}
	}

	// Records the listening channel's PCM to a WAV file until stopRecording.
	public void startRecording(String wavPath) throws IOException {
		this.audioRecorder.startRecording(wavPath);
	}

	public void stopRecording() throws IOException {
		this.audioRecorder.stopRecording();
	}

	long getIpCamStartTime() {
		return this.ipCamStartTime;
	}

	static void setSnapshotRequested(Camera camera, boolean requested) {
		camera.snapshotRequested = requested;
	}

	static boolean saveSnapshot(Camera camera, Bitmap bitmap) {
		try (FileOutputStream out = new FileOutputStream(camera.snapshotPath)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Glog.E("IOTCamera", "saveSnapshot " + e);
			return false;
		}
	}

	boolean initAudioDecoder(int sampleRate, int trackNum, int bitPerSample, int codecId) {
		if (!AVFrame.MediaCodecSupportCheck(codecId))
			return false;
		// The output buffer holds 40 ms of PCM, one frame of the camera's.
		this.audioCodec.mDecode = new AudioDecoder(codecId, sampleRate / 25 * (trackNum + 1) * (bitPerSample + 1));
		return true;
	}

	void releaseAudioDecoder() {
		this.audioCodec = new AudioCodec();
	}

	private void receiveVideo(CameraChannel channel) {
		byte[] frmData = new byte[1920 * 1088 * 2];
		byte[] frmInfoBuf = new byte[24];
		int[] outFrmNo = new int[1];
		try {
			while (!Thread.interrupted()) {
				int size = AVAPIs.avRecvFrameData(channel.getAvIndex(), frmData, frmData.length, frmInfoBuf,
						frmInfoBuf.length, outFrmNo);
				if (size > 0) {
					this.receivedFrameCount += 1;
					channel.videoFrameQueue.add(
							new AVFrame(outFrmNo[0], (byte) 0, frmInfoBuf, Arrays.copyOf(frmData, size), size));
				} else
					Thread.sleep(10L);
			}
		} catch (InterruptedException ignored) {
		}
	}

	// Runs until the channel is closed and its queue is empty.
	private void sendIOCtrl(CameraChannel channel) {
		while ((channel.getAvIndex() >= 0) || !channel.ioCtrlQueue.isEmpty()) {
			CameraChannel.IOCtrl ctrl = channel.ioCtrlQueue.poll();
			if (ctrl != null)
				AVAPIs.avSendIOCtrl(ctrl.avIndex(), ctrl.type(), ctrl.data(), ctrl.data().length);
			else
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
	}

	private static void join(Thread thread) {
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
