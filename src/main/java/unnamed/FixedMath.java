package unnamed;

/**
 * 16.16 fixed point: 1.0 is 65536. Angles passed to cos, sin and returned by toAngle are radians
 * (the board passes 0 to pi/2 only).
 */
public class FixedMath {

	/** pi/2 rounded down, the top of toAngle's range. */
	static final int HALF_PI = 102943;

	public static int toFixed(int n) {
		return n << 16;
	}

	public static int toInt(int f) {
		return f >> 16;
	}

	public static int mul(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	public static int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	/** Square root of a non-negative fixed value, computed bit by bit on 64 bits. */
	public static int sqrt(int f) {
		// This shift makes the integer root of n the 16.16 root of f. For 4.0 (262144), n is 2^34
		// and the root is 2^17 (2.0).
		long n = (long) f << 16;
		long r = 0;
		long bit = 1L << 62;
		// The loop starts from the highest power of four not above n.
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= r + bit) {
				n -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return (int) r;
	}

	/** Sine and cosine sum their Taylor series in integers, so every machine gets the same value. */
	public static int sin(int rad) {
		return series((long) rad << 8, 1, rad);
	}

	public static int cos(int rad) {
		return series(1L << 24, 0, rad);
	}

	/** first - first * x^2 / ((k + 1)(k + 2)) + ..., with 24 fraction bits, rounded back to 16.16. */
	private static int series(long term, int k, int rad) {
		// This is rad squared with 24 fraction bits.
		long x2 = ((long) rad * rad) >> 8;
		long sum = term;
		for (; k < 14; k += 2) {
			// term times x2 has 48 fraction bits, and the shifted divisor brings the result back
			// to 24. Sine stops after x^13 and cosine after x^12.
			term = -term * x2 / ((long) (k + 1) * (k + 2) << 24);
			sum += term;
		}
		// Adding 128 rounds to the nearest value instead of truncating.
		return (int) ((sum + 128) >> 8);
	}

	/**
	 * Arcsine of a ratio in [0, 1.0]: the largest angle in [0, HALF_PI] whose sine does not
	 * exceed it, so toAngle(1.0) is HALF_PI and never rounds up past pi/2.
	 */
	public static int toAngle(int ratio) {
		int lo = 0;
		int hi = HALF_PI;
		while (lo < hi) {
			// Rounding mid up makes lo = mid always progress. Without it, the loop never ends once
			// hi is lo + 1.
			int mid = (lo + hi + 1) >> 1;
			if (sin(mid) <= ratio) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return lo;
	}

	public static int absFixed(int f) {
		return f < 0 ? -f : f;
	}

	/** Parses a non-negative decimal with a point, such as "0.1", truncating to 16.16. */
	public static int fromString(String s) {
		// The string must hold a point. "1.25" gives 65536 + 25 * 65536 / 100 = 81920.
		int dot = s.indexOf('.');
		String frac = s.substring(dot + 1);
		long scale = 1;
		for (int i = frac.length(); i > 0; i--) {
			scale *= 10;
		}
		return toFixed(Integer.parseInt(s.substring(0, dot)))
				+ (int) (((long) Integer.parseInt(frac) << 16) / scale);
	}
}
