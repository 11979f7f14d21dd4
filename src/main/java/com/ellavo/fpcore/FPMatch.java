package com.ellavo.fpcore;

/**
 * Matches two STD templates (see FPFormat). Each pair of minutiae, one from each template, whose
 * directions differ by at most MAX_TURN, sets an alignment: the turn between the two directions and
 * the shift between the two positions. The alignment that lays the most minutiae of one template on
 * minutiae of the other wins, and the score is 100 * paired² / (countA * countB), 0 to 100.
 * A 512-byte template is scored by the better of its two presses.
 */
public class FPMatch {
	private final static int MAX_TURN = 32;//45 degrees
	private final static int MAX_DIST = 12;//pixels
	private final static int MAX_ANGLE = 16;//22.5 degrees
	private static final FPMatch instance = new FPMatch();
	private double[] cosTable = null;
	private double[] sinTable = null;

	public static FPMatch getInstance() {
		return instance;
	}

	//Builds the turn tables; MatchTemplate builds them on first use when this has not run
	public synchronized int InitMatch(int reserved) {
		if (cosTable == null) {
			double[] c = new double[256], s = new double[256];
			for (int i = 0; i < 256; i++) {
				c[i] = Math.cos(i * Math.PI / 128);
				s[i] = Math.sin(i * Math.PI / 128);
			}
			sinTable = s;
			cosTable = c;
		}
		return 1;
	}

	//Score 0 to 100; 0 when either template is not STD
	public int MatchTemplate(byte[] featureA, byte[] featureB) {
		if (FPFormat.getInstance().GetDataType(featureA) != FPFormat.STD_TEMPLATE
				|| FPFormat.getInstance().GetDataType(featureB) != FPFormat.STD_TEMPLATE) return 0;
		InitMatch(0);
		int best = 0;
		for (int a = 0; a < featureA.length; a += FPFormat.STD_SIZE) {
			if (!FPFormat.IsStd(featureA, a)) continue;
			for (int b = 0; b < featureB.length; b += FPFormat.STD_SIZE) {
				if (FPFormat.IsStd(featureB, b)) best = Math.max(best, Score(featureA, a, featureB, b));
			}
		}
		return best;
	}

	private int Score(byte[] ta, int oa, byte[] tb, int ob) {
		int[][] a = Minutiae(ta, oa), b = Minutiae(tb, ob);
		if (a.length == 0 || b.length == 0) return 0;
		int best = 0;
		for (int[] ma : a) {
			for (int[] mb : b) {
				int turn = (mb[2] - ma[2]) & 0xFF;
				if (AngleDiff(turn, 0) <= MAX_TURN) best = Math.max(best, Paired(a, b, ma, mb, turn));
			}
		}
		return best * best * 100 / (a.length * b.length);
	}

	//How many minutiae of a land on one of b when ma is laid on mb and a is turned by turn
	private int Paired(int[][] a, int[][] b, int[] ma, int[] mb, int turn) {
		boolean[] used = new boolean[b.length];
		double c = cosTable[turn], s = sinTable[turn];
		int paired = 0;
		for (int[] m : a) {
			int dx = m[0] - ma[0], dy = m[1] - ma[1];
			// y grows downwards, so a counter-clockwise turn is this rotation
			double x = mb[0] + dx * c + dy * s;
			double y = mb[1] - dx * s + dy * c;
			int dir = (m[2] + turn) & 0xFF;
			for (int j = 0; j < b.length; j++) {
				if (used[j]) continue;
				double ex = b[j][0] - x, ey = b[j][1] - y;
				if (ex * ex + ey * ey <= MAX_DIST * MAX_DIST && AngleDiff(dir, b[j][2]) <= MAX_ANGLE) {
					used[j] = true;
					paired++;
					break;
				}
			}
		}
		return paired;
	}

	private static int AngleDiff(int a, int b) {
		int d = (a - b) & 0xFF;
		return Math.min(d, 256 - d);
	}

	private static int[][] Minutiae(byte[] t, int offset) {
		int[][] m = new int[t[offset + 4] & 0xFF][];
		for (int i = 0; i < m.length; i++) {
			int p = offset + 6 + 6 * i;
			m[i] = new int[] { ((t[p] & 0xFF) << 8) | (t[p + 1] & 0xFF), ((t[p + 2] & 0xFF) << 8) | (t[p + 3] & 0xFF), t[p + 4] & 0xFF };
		}
		return m;
	}
}
