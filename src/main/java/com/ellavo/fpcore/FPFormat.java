package com.ellavo.fpcore;

import android.util.Base64;

/**
 * Template formats. A STD template is the module's own template of 256 bytes:
 * <pre>
 * 0-1   mark 'S' 'T'
 * 2-3   image height, high byte first (the width is always 256)
 * 4     minutiae count, at most 41
 * 5     0
 * 6..   6 bytes a minutia: x (2 bytes, high first), y (2 bytes, high first),
 *       direction (256 steps a turn, counter-clockwise from the x axis, as in ISO 19794-2),
 *       type (1 ridge ending, 2 bifurcation, 0 other)
 * </pre>
 * The rest is zero. A template of 512 bytes holds two such templates, the two presses that
 * RegModule merged, or one template followed by zeros.
 */
public class FPFormat {
	public final static int STD_TEMPLATE = 1;
	public final static int ISO_19794_2005 = 2;
	final static int STD_SIZE = 256;
	final static int MAX_MINUTIAE = 41;
	private final static int ISO_HEAD = 24;
	private final static int ISO_VIEW_HEAD = 4;
	private static final FPFormat instance = new FPFormat();

	public static FPFormat getInstance() {
		return instance;
	}

	//STD_TEMPLATE, ISO_19794_2005, or 0 for anything else
	public int GetDataType(byte[] data) {
		if (data == null) return 0;
		if ((data.length == STD_SIZE || data.length == STD_SIZE * 2) && IsStd(data, 0)) return STD_TEMPLATE;
		if (IsoMinutiaeCount(data) >= 0) return ISO_19794_2005;
		return 0;
	}

	static boolean IsStd(byte[] data, int offset) {
		return data.length >= offset + STD_SIZE && data[offset] == 'S' && data[offset + 1] == 'T'
				&& (data[offset + 4] & 0xFF) <= MAX_MINUTIAE;
	}

	//STD template to an ISO/IEC 19794-2:2005 record with one finger view; null if data is not STD
	public byte[] To_Iso19794_2005(byte[] data) {
		if (GetDataType(data) != STD_TEMPLATE) return null;
		int n = data[4] & 0xFF;
		int len = ISO_HEAD + ISO_VIEW_HEAD + 6 * n + 2;
		byte[] iso = new byte[len];
		iso[0] = 'F'; iso[1] = 'M'; iso[2] = 'R';
		iso[4] = ' '; iso[5] = '2'; iso[6] = '0';
		PutInt(iso, 8, len, 4);
		PutInt(iso, 14, STD_SIZE, 2);
		iso[16] = data[2]; iso[17] = data[3];
		PutInt(iso, 18, 197, 2);//500 dpi in pixels per cm
		PutInt(iso, 20, 197, 2);
		iso[22] = 1;//finger views
		iso[27] = (byte)n;
		for (int i = 0; i < n; i++) {
			int s = 6 + 6 * i, d = ISO_HEAD + ISO_VIEW_HEAD + 6 * i;
			iso[d] = (byte)(((data[s + 5] & 0x03) << 6) | (data[s] & 0x3F));
			iso[d + 1] = data[s + 1];
			iso[d + 2] = (byte)(data[s + 2] & 0x3F);
			iso[d + 3] = data[s + 3];
			iso[d + 4] = data[s + 4];
		}
		return iso;
	}

	public String To_Iso19794_2005_Base64(byte[] data) {
		byte[] iso = To_Iso19794_2005(data);
		if (iso == null) return null;
		return Base64.encodeToString(iso, Base64.NO_WRAP);
	}

	//ISO record to a 256-byte STD template in std; false if data is not such a record
	public boolean AnsiIsoToStd(byte[] data, byte[] std, int type) {
		if (type != ISO_19794_2005 || std == null || std.length < STD_SIZE) return false;
		int n = IsoMinutiaeCount(data);
		if (n < 0) return false;
		for (int i = 0; i < STD_SIZE; i++) std[i] = 0;
		n = Math.min(n, MAX_MINUTIAE);
		std[0] = 'S'; std[1] = 'T';
		std[2] = data[16]; std[3] = data[17];
		std[4] = (byte)n;
		for (int i = 0; i < n; i++) {
			int s = ISO_HEAD + ISO_VIEW_HEAD + 6 * i, d = 6 + 6 * i;
			std[d] = (byte)(data[s] & 0x3F);
			std[d + 1] = data[s + 1];
			std[d + 2] = (byte)(data[s + 2] & 0x3F);
			std[d + 3] = data[s + 3];
			std[d + 4] = data[s + 4];
			std[d + 5] = (byte)((data[s] >> 6) & 0x03);
		}
		return true;
	}

	//minutiae count of the first finger view, or -1 if data is not an ISO 19794-2:2005 record
	private int IsoMinutiaeCount(byte[] data) {
		if (data.length < ISO_HEAD + ISO_VIEW_HEAD + 2) return -1;
		byte[] head = { 'F', 'M', 'R', 0, ' ', '2', '0', 0 };
		for (int i = 0; i < head.length; i++)
			if (data[i] != head[i]) return -1;
		long len = ((data[8] & 0xFFL) << 24) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
		if (len > data.length || data[22] < 1) return -1;
		int n = data[ISO_HEAD + 3] & 0xFF;
		if (ISO_HEAD + ISO_VIEW_HEAD + 6 * n + 2 > len) return -1;
		return n;
	}

	private static void PutInt(byte[] buf, int offset, int value, int size) {
		for (int i = 0; i < size; i++) buf[offset + i] = (byte)(value >> (8 * (size - 1 - i)));
	}
}
