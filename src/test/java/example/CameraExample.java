package example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Camera;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Uses the library as an app would, on each sample camera: connects, shows its video, takes a
 * snapshot, then listens to its audio while recording it to WAV and to raw PCM under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {
	@Test
	public void run() throws Exception {
		System.out.println("connect NO-SUCH-UID: " + new Camera().connect("NO-SUCH-UID"));
		for (String uid : new String[] { "H264", "HEVC", "MPEG4", "MJPEG" }) {
			Camera camera = new Camera();
			System.out.println("connect " + uid + ": " + camera.connect(uid));
			int avIndex = camera.start(0, "admin", "888888");
			camera.registerIOTCListener((cam, channel, bitmap) -> System.out.printf("frame: channel %d, %dx%d, centre %08x%n",
					channel, bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)));
			File snapshot = new File("target", uid + ".png");
			camera.snapshot(snapshot.getPath(), () -> System.out.println("snapshot complete"));
			camera.startShow(0);
			Thread.sleep(1000);
			camera.stopShow(0);
			byte[] png = Files.readAllBytes(snapshot.toPath());
			Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
			System.out.println("snapshot " + snapshot + ": " + image.getWidth() + "x" + image.getHeight());

			camera.setAudioCaptureListener(new Camera.AudioCaptureListener() {
				public void Capture(byte[] pcm, int size) {
					System.out.println("PCM: " + size + " bytes " + Arrays.toString(Arrays.copyOf(pcm, 6)) + "...");
				}

				public void CaptureEmpty(int size) {
				}
			});
			File wav = new File("target", uid + ".wav");
			File raw = new File("target", uid + ".pcm");
			camera.startRecording(wav.getPath());
			camera.startListening(0, raw.getPath());
			Thread.sleep(1500);
			camera.stopListening(0);
			camera.stopRecording();
			camera.disconnect();
			ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			System.out.printf("%s: %d bytes, %d Hz, %d channel(s), %d bits; %s: %d bytes%n", wav, wav.length(),
					header.getInt(24), header.getShort(22), header.getShort(34), raw, raw.length());
			System.out.println("IO controls the camera received: " + AVAPIs.avIOCtrlsReceived(avIndex));
		}
	}
}
