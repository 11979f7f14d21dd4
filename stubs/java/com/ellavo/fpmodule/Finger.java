package com.ellavo.fpmodule;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in: a finger as the stand-in module's sensor sees it, its raw image and the minutiae that
 * the module's own extractor would find in it. Made-up fingers come from a seed.
 */
public class Finger {
	/** 256 × 360 raw bytes; a 256 × 288 capture takes the first 288 rows. */
	public final byte[] image;
	/** x, y, direction (256 steps a turn), type (1 ridge ending, 2 bifurcation). */
	public final int[][] minutiae;

	public Finger(byte[] image, int[][] minutiae) {
		this.image = image;
		this.minutiae = minutiae;
	}

	/** 30 minutiae at least 20 pixels apart, inside the 256 × 288 area. */
	public static Finger madeUp(long seed) {
		Random random = new Random(seed);
		byte[] image = new byte[256 * 360];
		random.nextBytes(image);
		List<int[]> found = new ArrayList<>();
		while (found.size() < 30) {
			int[] m = { 20 + random.nextInt(216), 20 + random.nextInt(248), random.nextInt(256), 1 + random.nextInt(2) };
			boolean apart = true;
			for (int[] o : found) apart &= (o[0] - m[0]) * (o[0] - m[0]) + (o[1] - m[1]) * (o[1] - m[1]) >= 400;
			if (apart) found.add(m);
		}
		return new Finger(image, found.toArray(new int[0][]));
	}

	/** The same finger pressed again, shifted by dx, dy and turned counter-clockwise by turn steps about the middle. */
	public Finger moved(int dx, int dy, int turn) {
		double c = Math.cos(turn * Math.PI / 128), s = Math.sin(turn * Math.PI / 128);
		List<int[]> kept = new ArrayList<>();
		for (int[] m : minutiae) {
			int x = (int)Math.round(128 + (m[0] - 128) * c + (m[1] - 144) * s) + dx;
			int y = (int)Math.round(144 - (m[0] - 128) * s + (m[1] - 144) * c) + dy;
			if (x >= 0 && x < 256 && y >= 0 && y < 288) kept.add(new int[] { x, y, (m[2] + turn) & 0xFF, m[3] });
		}
		return new Finger(image, kept.toArray(new int[0][]));
	}

	/** The STD template (FPFormat's layout) that the module's extractor writes for this finger. */
	public byte[] std(int imageHeight) {
		byte[] t = new byte[256];
		t[0] = 'S'; t[1] = 'T';
		t[2] = (byte)(imageHeight >> 8); t[3] = (byte)imageHeight;
		int n = Math.min(minutiae.length, 41);
		t[4] = (byte)n;
		for (int i = 0; i < n; i++) {
			int[] m = minutiae[i];
			byte[] b = { (byte)(m[0] >> 8), (byte)m[0], (byte)(m[1] >> 8), (byte)m[1], (byte)m[2], (byte)m[3] };
			System.arraycopy(b, 0, t, 6 + 6 * i, 6);
		}
		return t;
	}
}
