/*
 * Simulates the fingerprint module on a Robolectric UsbDevice. attach builds a device with one
 * bulk IN and one bulk OUT endpoint, registers the module with ModuleConnectionShadow under the
 * device name, and adds it to the shadow UsbManager. Written bytes go to receive, which
 * reassembles frames, checks the 16-bit sum and runs command. Replies queue in reply and leave
 * through read; for types 1 and 2 they leave only as the host's USBC blocks ask for them. Each
 * queued press answers one image command, and a no-finger answer comes before the next.
 */
package com.ellavo.fpmodule;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the USB fingerprint module, a device these machines don't have. It speaks the
 * reader's frames (EF 01, address, type, length, content, 16-bit checksum) over the transport that
 * its vendor/product pair selects: type 0 takes bulk data after a vendor control request, types 1
 * and 2 wrap each transfer in a 31-byte "USBC" block and a 13-byte status.
 */
public class FingerprintModule {
	private static int count = 0;
	public final UsbDevice device;
	private final int type;
	private final byte[] model;
	private final int password;
	private final int imageHeight;
	public byte version = 0x21;
	public byte cardByte = 0x5A;
	private final byte[] config = new byte[2];
	private final byte[][] notepad = new byte[16][32];
	private final byte[][] buffers = new byte[4][512];
	/** Bytes the module has to send, and for types 1 and 2 the transfers the host has asked for. */
	private final ArrayDeque<Byte> reply = new ArrayDeque<>();
	private final ArrayDeque<Byte> toHost = new ArrayDeque<>();
	private byte[] frame = new byte[0];
	private byte[] block = null;
	private int blockData = 0;
	private int charTarget = 0, charLeft = 0;
	private final ArrayDeque<Finger> presses = new ArrayDeque<>();
	private boolean fingerOn = false;
	private Finger captured = null;

	private FingerprintModule(UsbDevice device, byte[] model, int password) {
		this.device = device;
		this.model = model.clone();
		this.password = password;
		int vid = device.getVendorId();
		type = vid == 0x0453 ? 0 : vid == 0x0483 ? 2 : 1;
		switch (model[2]) {
			case 0x13: case 0x15: case 0x16: case 0x17: imageHeight = 360; break;
			default: imageHeight = 288;
		}
	}

	/** Builds the device, adds it to the UsbManager with or without permission and returns its module. */
	public static FingerprintModule attach(Context context, int vendorId, int productId, byte[] model, int password, boolean permitted) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "fingerprint", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "fingerprint", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++count), vendorId, productId, 0, 0, 0,
				"stand-in", "fingerprint module", "1.0", new UsbConfiguration[] { configuration }, null,
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "0"; }
				});
		FingerprintModule module = new FingerprintModule(device, model, password);
		ModuleConnectionShadow.modules.put(device.getDeviceName(), module);
		shadowOf((UsbManager)context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
		return module;
	}

	public static FingerprintModule attach(Context context, int vendorId, int productId, byte[] model, boolean permitted) {
		return attach(context, vendorId, productId, model, 0, permitted);
	}

	/** Queues presses: each answers one GetImage, and the finger is lifted before the next. */
	public synchronized void press(Finger... fingers) {
		presses.addAll(Arrays.asList(fingers));
	}

	/** A bulk IN transfer: the next bytes, or -1 when the module has nothing to send. */
	synchronized int read(byte[] buffer, int length) {
		ArrayDeque<Byte> from = type == 0 ? reply : toHost;
		int n = 0;
		while (n < length && !from.isEmpty()) buffer[n++] = from.poll();
		return n == 0 ? -1 : n;
	}

	/** A bulk OUT transfer. */
	synchronized void write(byte[] buffer, int length) {
		if (type == 0) {
			receive(buffer, 0, length);
		}
		else if (blockData > 0) {
			int n = Math.min(length, blockData);
			blockData -= n;
			receive(buffer, 0, n);
			if (blockData == 0) status();
		}
		else if (length == 31 && buffer[0] == 'U' && buffer[1] == 'S' && buffer[2] == 'B' && buffer[3] == 'C') {
			block = Arrays.copyOf(buffer, 12);
			int n = (buffer[8] & 0xFF) | (buffer[9] & 0xFF) << 8 | (buffer[10] & 0xFF) << 16 | (buffer[11] & 0xFF) << 24;
			if ((buffer[12] & 0x80) != 0) {
				for (int i = 0; i < n; i++) toHost.add(reply.isEmpty() ? 0 : reply.poll());
				status();
			}
			else if ((blockData = n) == 0) status();
		}
	}

	private void status() {
		block[3] = 'S';
		for (byte b : block) toHost.add(b);
		toHost.add((byte)0);
	}

	/** Bytes that reach the module: the 512 raw bytes after DownChar, else frames. */
	private void receive(byte[] data, int offset, int length) {
		if (charLeft > 0) {
			int n = Math.min(length, charLeft);
			System.arraycopy(data, offset, buffers[charTarget], 512 - charLeft, n);
			charLeft -= n;
			offset += n;
			length -= n;
		}
		if (length == 0) return;
		int old = frame.length;
		frame = Arrays.copyOf(frame, old + length);
		System.arraycopy(data, offset, frame, old, length);
		while (frame.length >= 9) {
			if ((frame[0] & 0xFF) != 0xEF || frame[1] != 0x01) {
				frame = Arrays.copyOfRange(frame, 1, frame.length);
				continue;
			}
			int end = 9 + ((frame[7] & 0xFF) << 8 | (frame[8] & 0xFF));
			if (frame.length < end) return;
			byte[] whole = Arrays.copyOf(frame, end);
			frame = Arrays.copyOfRange(frame, end, frame.length);
			int sum = 0;
			for (int i = 6; i < end - 2; i++) sum += whole[i] & 0xFF;
			if ((sum & 0xFFFF) != ((whole[end - 2] & 0xFF) << 8 | (whole[end - 1] & 0xFF))) answer(0x01);
			else command(Arrays.copyOfRange(whole, 9, end - 2));
		}
	}

	/** Carries out one command; content[0] is the command code. */
	private void command(byte[] content) {
		int page = content.length > 1 ? content[1] & 0xFF : 0;
		switch (content[0] & 0xFF) {
			case 0x13: {
				int given = (content[1] & 0xFF) << 24 | (content[2] & 0xFF) << 16 | (content[3] & 0xFF) << 8 | (content[4] & 0xFF);
				answer(given == password ? 0 : 0x13);
				break;
			}
			case 0x50: answer(0, model[0], model[1], model[2], model[3], cardByte); break;
			case 0x51: answer(0, version); break;
			case 0x42: config[0] = content[1]; config[1] = content[2]; answer(0, config[0], config[1]); break;
			case 0x43: answer(0, config[0], config[1]); break;
			case 0x18:
				if (page >= notepad.length) { answer(0x1C); break; }
				System.arraycopy(content, 2, notepad[page], 0, 32);
				answer(0);
				break;
			case 0x19:
				if (page >= notepad.length) { answer(0x1C); break; }
				byte[] text = new byte[33];
				System.arraycopy(notepad[page], 0, text, 1, 32);
				answer(text);
				break;
			case 0xD0: answer(0); break;
			case 0x01: case 0x30:
				if (!fingerOn && !presses.isEmpty()) {
					captured = presses.poll();
					fingerOn = true;
					answer(0);
					break;
				}
				fingerOn = false;
				try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
				answer(0x02);
				break;
			case 0x0A: send(Arrays.copyOf(captured == null ? new byte[0] : captured.image, 256 * 288)); break;
			case 0x31: send(Arrays.copyOf(captured == null ? new byte[0] : captured.image, 256 * 360)); break;
			case 0x02: case 0x32:
				if (captured == null) { answer(0x15); break; }
				buffers[page & 3] = Arrays.copyOf(captured.std(imageHeight), 512);
				answer(0);
				break;
			case 0x05:
				if (compare(buffers[1], buffers[2]) < 40) { answer(0x0A); break; }
				System.arraycopy(buffers[2], 0, buffers[1], 256, 256);
				answer(0);
				break;
			case 0x03: {
				int score = compare(buffers[1], buffers[2]);
				answer(score >= 40 ? 0 : 0x08, (byte)(score >> 8), (byte)score);
				break;
			}
			case 0x08: send(buffers[page & 3]); break;
			case 0x09: charTarget = page & 3; charLeft = 512; break;
			default: answer(0x01);
		}
	}

	/** The module's plain comparison of two buffers' first templates, with no search over shifts and turns. */
	private static int compare(byte[] a, byte[] b) {
		int na = a[4] & 0xFF, nb = b[4] & 0xFF, paired = 0;
		if (a[0] != 'S' || b[0] != 'S' || na == 0 || nb == 0) return 0;
		for (int i = 6; i < 6 + 6 * na; i += 6) {
			for (int j = 6; j < 6 + 6 * nb; j += 6) {
				int dx = word(a, i) - word(b, j), dy = word(a, i + 2) - word(b, j + 2), turn = (a[i + 4] - b[j + 4]) & 0xFF;
				if (dx * dx + dy * dy <= 64 && Math.min(turn, 256 - turn) <= 16) { paired++; break; }
			}
		}
		return paired * paired * 100 / (na * nb);
	}

	private static int word(byte[] b, int i) {
		return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
	}

	private void answer(int code, byte... data) {
		byte[] content = new byte[data.length + 1];
		content[0] = (byte)code;
		System.arraycopy(data, 0, content, 1, data.length);
		answer(content);
	}

	/** One reply frame, padded to the 64 bytes that the reader reads. */
	private void answer(byte[] content) {
		int len = content.length + 2;
		byte[] out = new byte[Math.max(64, 9 + len)];
		byte[] head = { (byte)0xEF, 0x01, -1, -1, -1, -1, 0x07, (byte)(len >> 8), (byte)len };
		System.arraycopy(head, 0, out, 0, 9);
		System.arraycopy(content, 0, out, 9, content.length);
		int sum = 0;
		for (int i = 6; i < 9 + content.length; i++) sum += out[i] & 0xFF;
		out[7 + len] = (byte)(sum >> 8);
		out[8 + len] = (byte)sum;
		send(out);
	}

	private void send(byte[] data) {
		for (byte b : data) reply.add(b);
	}
}
