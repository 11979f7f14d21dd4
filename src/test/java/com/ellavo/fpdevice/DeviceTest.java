/*
 * Checks UsbReader's device-level calls against FingerprintModule. The tests cover opening on four
 * vendor/product pairs, failure without a device, password or permission, the messages sent for
 * USB broadcasts, and closing. They also cover capability flags that depend on the model bytes,
 * the card serial, sensor init, the configuration round trip and error texts. Most tests open
 * through ReaderTestBase.openOn, and a test that opens a second module first removes the earlier
 * device from the shadow UsbManager.
 */
package com.ellavo.fpdevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.ellavo.fpmodule.FingerprintModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends ReaderTestBase {
	@Test
	public void opensAndKeepsNotesOnEachTransport() {
		// Each row gives a vendor id, a product id and the model byte placed at model[2]. The
		// module picks its transport from the vendor id (0x0453 gives type 0, 0x0483 type 2, any
		// other type 1), so all three transports are exercised.
		int[][] pairs = { { 0x0453, 0x9005, 0x12 }, { 0x2009, 0x7638, 0x15 }, { 0x2109, 0x7638, 0x02 }, { 0x0483, 0x5720, 0x17 } };
		byte[] note = new byte[32];
		// The bytes run 0x70, 0x75, … and wrap past 0xFF; all 32 are distinct and non-zero, so a
		// round trip that drops or shifts a byte fails.
		for (int i = 0; i < 32; i++) note[i] = (byte)(0x70 + i * 5);
		for (int[] pair : pairs) {
			byte[] model = { 1, 0, (byte)pair[2], 9 };
			FingerprintModule module = openOn(pair[0], pair[1], model);
			// The expected value packs model[3], model[2], model[1] and model[0] from high byte to
			// low. For example, pair[2] = 0x12 gives 0x09120001.
			assertEquals(0x09000001 | pair[2] << 16, reader.GetDeviceModel());
			assertEquals(256, reader.ImageWidth);
			// The module reports 360 rows for model bytes 0x13, 0x15, 0x16 and 0x17 and 288 rows
			// for any other, so here only 0x15 and 0x17 expect 360.
			assertEquals(pair[2] == 0x15 || pair[2] == 0x17 ? 360 : 288, reader.ImageHeight);
			assertEquals(0, reader.WriteUserInfo(note));
			byte[] back = new byte[32];
			assertEquals(0, reader.ReadUserInfo(back));
			assertArrayEquals(note, back);
			// Removing the device leaves only the next pass's module in the shadow UsbManager.
			shadowOf(usbManager).removeUsbDevice(module.device);
		}
	}

	@Test
	public void openFailsWithoutDevicePasswordOrPermission() {
		// No module is attached yet, and the test expects -3.
		assertEquals(-3, reader.OpenDevice());
		// This module is permitted but requires link password 0x8BADF00D: opening without it gives
		// -1, and opening after SetLinkPassword gives 0.
		FingerprintModule locked = FingerprintModule.attach(context, 0x2009, 0x7638, MODEL, 0x8BADF00D, true);
		assertEquals(-1, reader.OpenDevice());
		reader.SetLinkPassword(0x8BADF00D);
		assertEquals(0, reader.OpenDevice());
		shadowOf(usbManager).removeUsbDevice(locked.device);

		// The second module is attached without permission, so OpenDevice gives -3 until the grant
		// is added. The password is reset to 0 to match this module.
		reader.ResumeRegister();
		FingerprintModule module = FingerprintModule.attach(context, 0x0453, 0x9005, MODEL, 0, false);
		reader.SetLinkPassword(0);
		assertEquals(-3, reader.OpenDevice());
		shadowOf(usbManager).addOrUpdateUsbDevice(module.device, true);
		assertEquals(0, reader.OpenDevice());
	}

	/**
	 * Idling the main looper lets the registered receivers run before the next assertion reads
	 * messages.
	 */
	void broadcast(Intent intent, FingerprintModule module) {
		context.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, module.device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void followsUsbEvents() {
		reader.ResumeRegister();
		FingerprintModule module = FingerprintModule.attach(context, 0x0483, 0x5720, MODEL, true);
		Intent permission = new Intent(UsbReader.ACTION_USB_PERMISSION);
		broadcast(new Intent(permission).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true), module);
		// Messages are recorded as "what,arg1". For what 1, this test expects arg1 0 on a granted
		// permission, 2 on detach, -2 on a refusal and 1 on attach. InitSensor gives 1 only while
		// the device is attached.
		assertEquals(Arrays.asList("1,0"), messages);
		assertEquals(1, reader.InitSensor());
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), module);
		assertEquals("1,2", messages.get(1));
		assertEquals(0, reader.InitSensor());
		broadcast(new Intent(permission).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false), module);
		assertEquals("1,-2", messages.get(2));
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), module);
		assertEquals("1,1", messages.get(3));
		assertEquals(1, reader.InitSensor());
		reader.PauseUnRegister();
		// Once PauseUnRegister has run, this detach adds no message, so the count stays at 4.
		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), module);
		assertEquals(4, messages.size());
	}

	@Test
	public void closeDeviceEndsTheLink() {
		openOn(0x2109, 0x7638, MODEL);
		// After closing, InitSensor gives 0, as it does after a detach.
		assertEquals(0, reader.CloseDevice());
		assertEquals(0, reader.InitSensor());
	}

	@Test
	public void tellsWhatTheModelSupports() {
		FingerprintModule module = openOn(0x0453, 0x9005, MODEL);
		// Both modules in this test use the same vendor/product pair, so the different capability
		// answers come from the model bytes alone.
		assertEquals(1, reader.IsSupportCard());
		assertEquals(0, reader.IsSupportFlash());
		assertEquals(1, reader.IsSupportBluetooth());
		byte[] version = new byte[1];
		assertEquals(0, reader.FPGetDeviceVer(0xFFFFFFFF, version));
		// 0x21 is the version byte that a FingerprintModule has unless a test changes it.
		assertEquals(0x21, version[0]);
		shadowOf(usbManager).removeUsbDevice(module.device);
		openOn(0x0453, 0x9005, new byte[] { 5, 0, 0x13, 0 });
		assertEquals(0, reader.IsSupportCard());
		assertEquals(1, reader.IsSupportFlash());
		assertEquals(0, reader.IsSupportBluetooth());
	}

	@Test
	public void readsCardSerialInitsSensorAndKeepsConfig() {
		FingerprintModule module = openOn(0x2009, 0x7638, MODEL);
		byte[] serial = new byte[5];
		assertEquals(1, reader.ReadCardSn(serial));
		// The expected serial is the four model bytes followed by the module's card byte, the same
		// five data bytes that the module's 0x50 reply carries.
		assertArrayEquals(new byte[] { 1, 2, 0x12, 7, module.cardByte }, serial);
		assertEquals(1, reader.InitSensor());
		assertEquals(0, reader.SetDeviceConfig((byte)1, (byte)0x82));
		byte[] config = new byte[2];
		assertEquals(0, reader.FPGetUpConfig(0xFFFFFFFF, config));
		// The module stores both configuration bytes and returns them unchanged.
		assertArrayEquals(new byte[] { 1, (byte)0x82 }, config);
	}

	@Test
	public void explainsErrorCodes() {
		openOn(0x0453, 0x9005, MODEL);
		// The module opened by openOn has password 0, so verifying with 1 fails, and that failure
		// code maps to "password is incorrect". Code 99 has no text of its own.
		assertEquals("password is incorrect", reader.FPErr2Str(reader.FPVfyDev(0xFFFFFFFF, new byte[] { 0, 0, 0, 1 })));
		assertEquals("unknown error", reader.FPErr2Str(99));
	}
}
