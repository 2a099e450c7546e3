package unnamed;

/** A segment between two points, copied when set. */
public class Line {
	int x1;
	int y1;
	int x2;
	int y2;

	public void setEnds(Point a, Point b) {
		x1 = a.x;
		y1 = a.y;
		x2 = b.x;
		y2 = b.y;
	}

	/**
	 * Where the two segments cross, ends included, rounded to whole pixels; (-1, -1) when they
	 * miss, are parallel or one has no length.
	 */
	public static Point intersect(Line path, Line edge) {
		long dx = path.x2 - path.x1;
		long dy = path.y2 - path.y1;
		long ex = edge.x2 - edge.x1;
		long ey = edge.y2 - edge.y1;
		// d is the cross product of the directions. Zero means parallel lines or a segment with no
		// length.
		long d = dx * ey - dy * ex;
		long sx = edge.x1 - path.x1;
		long sy = edge.y1 - path.y1;
		long t = sx * ey - sy * ex;
		long u = sx * dy - sy * dx;
		// Flipping all three signs together keeps t/d and u/d the same while making d positive for
		// the range tests.
		if (d < 0) {
			d = -d;
			t = -t;
			u = -u;
		}
		// t/d and u/d are the fractions along path and edge. Both must lie in [0, 1].
		if (d == 0 || t < 0 || t > d || u < 0 || u > d) {
			return new Point(-1, -1);
		}
		return new Point(path.x1 + round(t * dx, d), path.y1 + round(t * dy, d));
	}

	/** n / d rounded to the nearest integer, halves away from zero (d > 0). */
	private static int round(long n, long d) {
		// round(5, 2) is 3 and round(-5, 2) is -3.
		return (int) ((2 * n + (n < 0 ? -d : d)) / (2 * d));
	}
}
