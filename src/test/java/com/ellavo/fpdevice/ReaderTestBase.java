/*
 * Gives the reader tests a shared fixture: a fresh UsbReader whose main-looper handler appends
 * each message to messages as "what,arg1". openOn attaches a permitted module and requires
 * OpenDevice to succeed. await idles the looper until the awaited message has arrived and no
 * thread runs inside UsbReader's WorkThread, then clears messages so the next job starts with an
 * empty list.
 */
package com.ellavo.fpdevice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.ellavo.fpmodule.FingerprintModule;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

abstract class ReaderTestBase {
	/**
	 * The 0x12 at index 2 makes FingerprintModule report 288 rows.
	 */
	static final byte[] MODEL = { 1, 2, 0x12, 7 };
	final Context context = RuntimeEnvironment.getApplication();
	final UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
	final List<String> messages = new ArrayList<>();
	final UsbReader reader = new UsbReader();

	ReaderTestBase() {
		reader.SetContextHandler(context, new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what + "," + msg.arg1)));
	}

	FingerprintModule openOn(int vendorId, int productId, byte[] model) {
		FingerprintModule module = FingerprintModule.attach(context, vendorId, productId, model, true);
		assertEquals(0, reader.OpenDevice());
		return module;
	}

	/** Idles the main looper until message last comes and the worker has ended; returns the messages. */
	List<String> await(String last) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// The wait gives up after 20 seconds, and the caller's assertion then fails on whatever
		// was collected.
		while ((!messages.contains(last) || working()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// One last idle delivers any message posted while the worker was ending.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> seen = new ArrayList<>(messages);
		messages.clear();
		return seen;
	}

	/**
	 * Scans the stacks of all live threads for a frame whose class name ends with
	 * UsbReader$WorkThread.
	 */
	static boolean working() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().endsWith("UsbReader$WorkThread")) return true;
		return false;
	}
}
