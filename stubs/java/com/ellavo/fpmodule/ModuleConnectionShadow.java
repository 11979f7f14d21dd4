package com.ellavo.fpmodule;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in plumbing: a Robolectric shadow of UsbDeviceConnection that hands each bulk OUT and
 * control transfer to the attached FingerprintModule and answers each bulk IN with the module's
 * next bytes. Robolectric's own shadow can't answer a read. Registered in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ModuleConnectionShadow extends ShadowUsbDeviceConnection {
	static final Map<String, FingerprintModule> modules = new HashMap<>();
	@RealObject private UsbDeviceConnection realConnection;
	private boolean closed = false;

	private FingerprintModule module() {
		UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
		return closed ? null : modules.get(device.getDeviceName());
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		FingerprintModule module = module();
		if (module == null) return -1;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return module.read(buffer, length);
		module.write(buffer, length);
		return length;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return module() == null ? -1 : length;
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	@Resetter
	public static void reset() {
		modules.clear();
	}
}
