package com.tutk.IOTC;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Camera camera = new Camera();
	// Each delivered frame as channel, width, height and the colour at its centre.
	private final List<int[]> frames = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

	@After
	public void disconnect() {
		this.camera.disconnect();
		System.clearProperty("iotc.cameras");
	}

	private int open(String uid) {
		this.camera.registerIOTCListener((camera, channel, bitmap) -> this.frames
				.add(new int[] { channel, bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixel(32, 24) }));
		this.camera.setAudioCaptureListener(new Camera.AudioCaptureListener() {
			public void Capture(byte[] data, int size) {
				CameraTest.this.pcm.write(data, 0, size);
			}

			public void CaptureEmpty(int size) {
			}
		});
		assertTrue(this.camera.connect(uid) >= 0);
		return this.camera.start(0, "admin", "888888");
	}

	private void show(String uid, int colour) throws InterruptedException {
		open(uid);
		this.camera.startShow(0);
		for (int i = 0; (i < 100) && (this.frames.size() < 4); i++)
			Thread.sleep(100);
		this.camera.stopShow(0);
		// The first of the camera's five frames only sets the clock.
		assertEquals(4, this.frames.size());
		int[] frame = this.frames.get(3);
		assertArrayEquals(new int[] { 0, 64, 48 }, Arrays.copyOf(frame, 3));
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(colour >> shift & 0xff, frame[3] >> shift & 0xff, 12);
	}

	private int listen(String uid, String pcmPath) throws Exception {
		int avIndex = open(uid);
		this.camera.startListening(0, pcmPath);
		Thread.sleep(1500);
		this.camera.stop(0);
		return avIndex;
	}

	@Test
	public void connectsByUidAndRefusesUnknownOnes() {
		assertTrue(open("H264") >= 0);
		Camera unknown = new Camera();
		assertTrue(unknown.connect("NO-SUCH-UID") < 0);
		assertTrue(unknown.start(0, "admin", "888888") < 0);
	}

	@Test
	public void showsH264FramesToListeners() throws Exception {
		// A key frame over 512 KiB, padded with the zero bytes that the byte stream allows.
		File big = this.folder.newFolder("H264");
		for (File file : new File("cameras/H264").listFiles())
			Files.copy(file.toPath(), new File(big, file.getName()).toPath());
		Files.write(new File(big, "f01.h264").toPath(), new byte[600 * 1024], StandardOpenOption.APPEND);
		System.setProperty("iotc.cameras", this.folder.getRoot().getPath());
		show("H264", Color.RED);
	}

	@Test
	public void showsMjpegFrames() throws Exception {
		show("MJPEG", Color.YELLOW);
	}

	@Test
	public void showsMpeg4Frames() throws Exception {
		show("MPEG4", Color.BLUE);
	}

	@Test
	public void dropsNonKeyFramesWhileDecodingLagsThenResumes() throws Exception {
		open("H264");
		CameraChannel channel = new CameraChannel(0, 0);
		// After the first frame, timestamps 3 s behind the clock: the P frames go, the last I frame shows.
		long[] times = { 10000, 7000, 7040, 7080, 7120 };
		String[] files = { "f01", "f01", "f02", "f03", "f01" };
		for (int i = 0; i < times.length; i++) {
			byte[] info = new byte[24];
			byte[] data = Files.readAllBytes(Paths.get("cameras/H264/" + files[i] + ".h264"));
			AVFrame.writeInfo(info, 78, files[i].equals("f01") ? 1 : 0, times[i]);
			channel.videoFrameQueue.add(new AVFrame(i, (byte) 0, info, data, data.length));
		}
		VideoDecodeThread thread = new VideoDecodeThread(this.camera, channel, true);
		thread.start();
		while (channel.videoFrameQueue.getCount() > 0)
			Thread.sleep(10);
		thread.waitForFrame();
		thread.join();
		assertEquals(2, this.frames.size());
	}

	@Test
	public void savesSnapshotOfNextFrame() throws Exception {
		File file = this.folder.newFile("snapshot.png");
		int[] completed = new int[1];
		this.camera.snapshot(file.getPath(), () -> completed[0]++);
		show("H264", Color.RED);
		assertEquals(1, completed[0]);
		byte[] png = Files.readAllBytes(file.toPath());
		Bitmap snapshot = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertArrayEquals(new int[] { 64, 48 }, new int[] { snapshot.getWidth(), snapshot.getHeight() });
	}

	@Test
	public void decodesMuLawAudioBetweenStartAndStop() throws Exception {
		int avIndex = listen("H264", null);
		assertArrayEquals(getClass().getResourceAsStream("/ulaw.s16").readAllBytes(), this.pcm.toByteArray());
		assertEquals(List.of(768, 769), AVAPIs.avIOCtrlsReceived(avIndex));
	}

	@Test
	public void expandsG711Laws() {
		int[] ulaw = { 0xff, 0, 0x00, -32124, 0x80, 32124, 0xf0, 120 };
		int[] alaw = { 0xd5, 8, 0x55, -8, 0xaa, 32256, 0x2a, -32256, 0xc5, 264 };
		for (int i = 0; i < ulaw.length; i += 2)
			assertEquals(ulaw[i + 1], AudioDecoder.ulaw((byte) ulaw[i]));
		for (int i = 0; i < alaw.length; i += 2)
			assertEquals(alaw[i + 1], AudioDecoder.alaw((byte) alaw[i]));
	}

	@Test
	public void countsUnsupportedAudioWithoutDecoding() throws Exception {
		open("MPEG4");
		CameraChannel channel = this.camera.channels.get(0);
		this.camera.startListening(0, null);
		Thread.sleep(1500);
		this.camera.stopListening(0);
		assertTrue(channel.audioDataSize > 0);
		assertEquals(0, this.pcm.size());
	}

	@Test
	public void recordsListeningPcmToWav() throws Exception {
		File wav = this.folder.newFile("audio.wav");
		this.camera.startRecording(wav.getPath());
		listen("H264", null);
		this.camera.stopRecording();
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertArrayEquals(new int[] { 36 + this.pcm.size(), 1, 8000, 16, this.pcm.size() }, new int[] {
				header.getInt(4), header.getShort(22), header.getInt(24), header.getShort(34), header.getInt(40) });
		assertArrayEquals(this.pcm.toByteArray(), Arrays.copyOfRange(header.array(), 44, header.capacity()));
	}

	@Test
	public void writesListeningPcmToFile() throws Exception {
		File raw = this.folder.newFile("audio.pcm");
		listen("MJPEG", raw.getPath());
		assertArrayEquals(Files.readAllBytes(Paths.get("cameras/MJPEG/audio.pcm")), this.pcm.toByteArray());
		assertArrayEquals(this.pcm.toByteArray(), Files.readAllBytes(raw.toPath()));
	}
}
