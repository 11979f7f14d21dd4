/*
 * Checks UsbReader's template handling on the host, with no device attached. Templates are copied
 * straight into refdata and matdata, then matched, turned into ISO 19794-2 records and Base64 and
 * back, and rejected when they are in neither format. The STD and ISO forms of the same pair must
 * give the same score.
 */
package com.ellavo.fpdevice;

import static org.junit.Assert.*;

import com.ellavo.fpcore.FPFormat;
import com.ellavo.fpmodule.Finger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
	private final UsbReader reader = new UsbReader();
	private final Finger finger = Finger.madeUp(1);

	private void load(Finger enrolled, Finger generated) {
		// Only the first 256 bytes of each array are written, and any bytes after them keep their
		// earlier values.
		System.arraycopy(enrolled.std(288), 0, reader.refdata, 0, 256);
		System.arraycopy(generated.std(288), 0, reader.matdata, 0, 256);
	}

	@Test
	public void matchesOneFingerAndTellsTwoApart() {
		// The shift of 9 and -6 with a 5-step turn (about 7 degrees) is well inside FPMatch's
		// 45-degree alignment limit, so the same finger must score at least 60.
		load(finger, finger.moved(9, -6, 5));
		int same = reader.MatchTemplate(reader.refdata, reader.matdata);
		assertTrue("same finger scored " + same, same >= 60);
		// The test expects InitMatch to return false and the score to stay the same after the
		// call.
		assertFalse(reader.InitMatch());
		assertEquals(same, reader.MatchTemplate(reader.refdata, reader.matdata));
		// The ISO records carry the same minutiae as the STD templates, so they must give the same
		// score.
		assertEquals(same, reader.MatchTemplate(reader.GetIsoTemplateByEnl(), reader.GetIsoTemplateByGen()));

		load(finger, Finger.madeUp(2));
		int other = reader.MatchTemplate(reader.refdata, reader.matdata);
		assertTrue("other finger scored " + other, other < 20);
		assertEquals(other, reader.MatchTemplate(reader.GetIsoTemplateByEnl(), reader.GetIsoTemplateByGen()));
	}

	@Test
	public void isoRecordsGoBackToTheSameMinutiae() {
		Finger generated = Finger.madeUp(3);
		load(finger, generated);
		byte[] iso = reader.GetIsoTemplateByEnl();
		assertEquals("FMR", new String(iso, 0, 3));
		// The record is 24 + 4 header bytes, 6 bytes for each of the 30 minutiae that madeUp
		// gives, and 2 trailing bytes: 210 in all.
		assertEquals(24 + 4 + 6 * 30 + 2, iso.length);
		assertEquals(FPFormat.ISO_19794_2005, FPFormat.getInstance().GetDataType(iso));
		byte[] std = new byte[256];
		assertTrue(FPFormat.getInstance().AnsiIsoToStd(iso, std, FPFormat.ISO_19794_2005));
		assertArrayEquals(finger.std(288), std);
		assertTrue(FPFormat.getInstance().AnsiIsoToStd(reader.toBytes(reader.GetIsoBase64ByGen()), std, FPFormat.ISO_19794_2005));
		assertArrayEquals(generated.std(288), std);
		assertArrayEquals(reader.GetIsoTemplateByEnl(), reader.toBytes(reader.GetIsoBase64ByEnl()));
		assertArrayEquals(reader.GetIsoTemplateByGen(), reader.toBytes(reader.GetIsoBase64ByGen()));
	}

	@Test
	public void refusesDataOfNeitherFormat() {
		byte[] junk = new byte[256];
		Arrays.fill(junk, (byte)7);
		FPFormat format = FPFormat.getInstance();
		assertEquals(0, format.GetDataType(junk));
		// refdata, as a new reader holds it, is neither STD nor ISO, so the ISO getters return
		// null.
		assertEquals(0, format.GetDataType(reader.refdata));
		assertNull(reader.GetIsoTemplateByEnl());
		assertNull(reader.GetIsoBase64ByGen());
		assertFalse(format.AnsiIsoToStd(junk, new byte[256], FPFormat.ISO_19794_2005));
		byte[] iso = format.To_Iso19794_2005(finger.std(288));
		// Dropping 8 bytes makes the record shorter than the length stored at bytes 8–11, so it is
		// rejected.
		byte[] cut = Arrays.copyOf(iso, iso.length - 8);
		assertEquals(0, format.GetDataType(cut));
		assertEquals(0, reader.MatchTemplate(junk, finger.std(288)));
		// MatchTemplate gives 0 when either side is unrecognised, even when the other is a valid
		// ISO record.
		assertEquals(0, reader.MatchTemplate(cut, iso));
	}
}
