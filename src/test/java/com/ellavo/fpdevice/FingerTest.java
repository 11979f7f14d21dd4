/*
 * Checks UsbReader's finger jobs against FingerprintModule. The tests capture 288- and 360-row
 * images as raw bytes and as a BMP, enrol from two presses and reject two different fingers, and
 * generate a template that the host matcher compares. They also match inside the module, cancel a
 * waiting capture, and enrol with image upload turned off. Presses are queued with module.press
 * before a job starts, and await returns every handler message up to the job's last one, so each
 * expected list fixes the whole message sequence.
 */
package com.ellavo.fpdevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ellavo.fpcore.FPFormat;
import com.ellavo.fpmodule.Finger;
import com.ellavo.fpmodule.FingerprintModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FingerTest extends ReaderTestBase {
	/**
	 * Model byte 0x15 makes the module report 360 rows.
	 */
	static final byte[] LARGE = { 1, 2, 0x15, 7 };
	final Finger finger = Finger.madeUp(11);

	@Test
	public void capturesAnImageOfEitherSize() throws Exception {
		for (byte[] model : new byte[][] { MODEL, LARGE }) {
			// MODEL is tested over the type 0 transport (0x0453) and LARGE over type 2 (0x0483).
			FingerprintModule module = openOn(model == MODEL ? 0x0453 : 0x0483, model == MODEL ? 0x9005 : 0x5720, model);
			int size = 256 * reader.ImageHeight;
			module.press(finger);
			reader.CaptureImage();
			assertEquals(Arrays.asList("2,1", "7,0", "4,1"), await("4,1"));
			byte[] raw = new byte[256 * 360];
			int[] length = new int[1];
			reader.GetRawImage(raw, length);
			assertEquals(size, length[0]);
			// Only the first ImageHeight rows of the finger's 256 × 360 image are expected.
			assertArrayEquals(Arrays.copyOf(finger.image, size), Arrays.copyOf(raw, size));
			byte[] bmp = new byte[256 * 360 + 1078];
			reader.GetBmpImage(bmp, length);
			assertEquals(size + 1078, length[0]);
			assertEquals("BM", new String(bmp, 0, 2));
			// The BMP height field at offset 22 must be minus the image height; a negative height
			// means rows are stored top-down, in the same order as the raw image.
			assertEquals(-reader.ImageHeight, (bmp[22] & 0xFF) | (bmp[23] & 0xFF) << 8 | bmp[24] << 16 | bmp[25] << 24);
			// Palette entry 9 starts at 54 + 4 × 9 and is checked to hold blue, green and red 9
			// with a zero fourth byte.
			assertArrayEquals(new byte[] { 9, 9, 9, 0 }, Arrays.copyOfRange(bmp, 54 + 36, 58 + 36));
			assertArrayEquals(Arrays.copyOf(finger.image, size), Arrays.copyOfRange(bmp, 1078, 1078 + size));
			if (model == MODEL) shadowOf(usbManager).removeUsbDevice(module.device);
		}
		reader.CaptureImage();
		// The LARGE module is still attached but no press is queued, and the test expects this
		// capture to end with "8,0" and no image message.
		assertEquals(Arrays.asList("2,1", "8,0"), await("8,0"));
	}

	@Test
	public void enrolsFromTwoPressesOfOneFinger() throws Exception {
		FingerprintModule module = openOn(0x2009, 0x7638, MODEL);
		// The module merges the two presses when its comparison of the first templates scores at
		// least 40. The merged 512 bytes hold the second press's template after the first.
		module.press(finger, finger);
		reader.EnrolTemplate();
		assertEquals(Arrays.asList("2,1", "3,1", "7,0", "2,2", "3,1", "7,0", "6,1"), await("6,1"));
		byte[] template = new byte[512];
		int[] length = new int[1];
		reader.GetTemplateByEnl(template, length);
		assertEquals(512, length[0]);
		// 288 is MODEL's image height, which the module writes into bytes 2–3 of the template.
		byte[] std = finger.std(288);
		assertArrayEquals(std, Arrays.copyOf(template, 256));
		assertArrayEquals(std, Arrays.copyOfRange(template, 256, 512));
		byte[] back = new byte[256];
		// AnsiIsoToStd reads only the first finger view, so the ISO form converts back to one
		// press.
		assertTrue(FPFormat.getInstance().AnsiIsoToStd(reader.GetIsoTemplateByEnl(), back, FPFormat.ISO_19794_2005));
		assertArrayEquals(std, back);

		// A different second finger fails the module's 40-point merge, and the test expects the
		// seventh message to be "6,0".
		module.press(finger, Finger.madeUp(12));
		reader.EnrolTemplate();
		assertEquals("6,0", await("6,0").get(6));
	}

	@Test
	public void generatedTemplateMatchesTheEnrolledFinger() throws Exception {
		FingerprintModule module = openOn(0x0483, 0x5720, LARGE);
		// This press is shifted by 8 and -5 and turned 4 steps. The host matcher searches over
		// shifts and turns, so it must still score at least 60.
		Finger moved = finger.moved(8, -5, 4);
		module.press(finger, finger, moved);
		reader.EnrolTemplate();
		await("6,1");
		reader.GenerateTemplate();
		assertEquals(Arrays.asList("2,1", "3,1", "7,0", "5,1"), await("5,1"));
		byte[] template = new byte[256];
		int[] length = new int[1];
		reader.GetTemplateByGen(template, length);
		assertEquals(256, length[0]);
		// The generated template must be the moved finger's STD template with LARGE's height of
		// 360.
		assertArrayEquals(moved.std(360), template);
		int same = reader.MatchTemplate(reader.refdata, reader.matdata);
		assertTrue("same finger scored " + same, same >= 60);

		module.press(Finger.madeUp(13));
		reader.GenerateTemplate();
		await("5,1");
		int other = reader.MatchTemplate(reader.refdata, reader.matdata);
		assertTrue("other finger scored " + other, other < 20);
	}

	@Test
	public void matchesInTheModule() {
		openOn(0x2109, 0x7638, MODEL);
		// The enrolled side is a 512-byte buffer whose second half is left at zero.
		byte[] enrolled = Arrays.copyOf(finger.std(288), 512);
		byte[] same = Arrays.copyOf(finger.moved(2, 1, 0).std(288), 512);
		// moved(2, 1, 0) shifts every minutia by a squared distance of 5, within the module's
		// limit of 64. All 30 minutiae pair, and the score is 30 × 30 × 100 / (30 × 30) = 100.
		assertEquals(100, reader.MatchTemplateInModule(enrolled, 512, same, 256));
		// The generated side may also be passed as a bare 256-byte array.
		assertEquals(100, reader.MatchTemplateInModule(enrolled, 512, finger.moved(2, 1, 0).std(288), 256));
		assertEquals(0, reader.MatchTemplateInModule(enrolled, 512, Arrays.copyOf(Finger.madeUp(14).std(288), 512), 256));
	}

	@Test
	public void stopWorkCancelsAWaitingCapture() throws Exception {
		// No press is queued, so the capture keeps waiting for a finger. The loop ensures the job
		// has posted its first message before StopWork.
		openOn(0x0453, 0x9005, MODEL);
		reader.CaptureImage();
		while (messages.isEmpty()) shadowOf(Looper.getMainLooper()).idle();
		reader.StopWork();
		assertEquals(Arrays.asList("2,1"), await("2,1"));
	}

	@Test
	public void enrolsWithoutUploadingImages() throws Exception {
		FingerprintModule module = openOn(0x0483, 0x5720, LARGE);
		// With image upload off, the "7,0" messages that follow each press in
		// enrolsFromTwoPressesOfOneFinger must not appear.
		reader.SetUpImage(false);
		module.press(finger, finger);
		reader.EnrolTemplate();
		assertEquals(Arrays.asList("2,1", "3,1", "2,2", "3,1", "6,1"), await("6,1"));
	}
}
