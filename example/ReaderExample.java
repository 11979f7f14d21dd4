/*
 * Runs one UsbReader through a whole session with a FingerprintModule under Robolectric and prints
 * each result. The reader's handler on the main looper records each message code in last. The
 * module is attached, its grant is recorded in the shadow UsbManager, and idling the looper
 * delivers the permission broadcast before OpenDevice. Capture, enrolment and generation each
 * finish in the background, so each is followed by waitFor with the code that ends it before
 * images or templates are read back.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.ellavo.fpdevice.UsbReader;
import com.ellavo.fpmodule.Finger;
import com.ellavo.fpmodule.FingerprintModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The host's part, run by Robolectric: mvn -q test -Dtest=ReaderExample
 * It attaches the stand-in module, lets the reader open it and runs each finger job.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	/**
	 * Holds the code of the most recent handler message; it is 0 until the first one arrives, and
	 * waitFor compares it with the awaited code and with 8.
	 */
	private int last = 0;

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UsbReader reader = new UsbReader();
		reader.SetContextHandler(context, new Handler(Looper.getMainLooper(), msg -> {
			System.out.println("message " + msg.what + "," + msg.arg1);
			last = msg.what;
			return true;
		}));
		reader.ResumeRegister();
		FingerprintModule module = FingerprintModule.attach(context, 0x0453, 0x9005, new byte[] { 1, 2, 0x12, 7 }, false);
		// the system records the grant, then sends the permission broadcast
		shadowOf((UsbManager)context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(module.device, true);
		context.sendBroadcast(new Intent(UsbReader.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, module.device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();

		Finger first = Finger.madeUp(1), second = Finger.madeUp(2);
		// The module answers one GetImage for each queued press, so the capture takes second, the
		// enrolment's two presses take first and first, and the generation takes the moved copy.
		module.press(second, first, first, first.moved(3, -2, 2));
		System.out.println("OpenDevice: " + reader.OpenDevice());
		System.out.println("CaptureImage: " + reader.CaptureImage());
		waitFor(4);
		// Room for the largest image, 256 × 360, plus 1078 bytes: a 54-byte BMP header and a
		// 1024-byte palette of 256 four-byte entries.
		byte[] bmp = new byte[256 * 360 + 1078];
		int[] size = new int[1];
		// size[0] receives the number of bytes filled, and only that many are written to the file.
		reader.GetBmpImage(bmp, size);
		try (FileOutputStream out = new FileOutputStream("target/example.bmp")) {
			out.write(bmp, 0, size[0]);
		}
		System.out.println("BMP of " + size[0] + " bytes written to target/example.bmp");
		System.out.println("EnrolTemplate: " + reader.EnrolTemplate());
		waitFor(6);
		System.out.println("GenerateTemplate: " + reader.GenerateTemplate());
		waitFor(5);
		// refdata holds the enrolled template and matdata the generated one, as TemplateTest loads
		// them.
		System.out.println("MatchTemplate: " + reader.MatchTemplate(reader.refdata, reader.matdata));
		System.out.println("MatchTemplateInModule: " + reader.MatchTemplateInModule(reader.refdata, 512, reader.matdata, 256));
		System.out.println("CloseDevice: " + reader.CloseDevice());
	}

	/** Runs the main looper until the job's result message, then lets the worker end. */
	private void waitFor(int what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// The loop ends on the awaited code, on 8, or after 20 seconds; each idle() hands queued
		// messages to the handler.
		while (last != what && last != 8 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Gives the worker time to end after its last message, so the next job does not start
		// while it still runs.
		Thread.sleep(100);
	}
}
