/*
 * Checks Line.intersect on pairs of segments, each given as an array of x1, y1, x2, y2. The result
 * is compared as an "x,y" string so that one assertion covers both coordinates. Crossings come
 * back as rounded points, touching ends count as hits, and misses, overlapping parallels and
 * zero-length segments give (-1,-1).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LineTest {

	static void check(int x, int y, int[] path, int[] edge) {
		Line a = new Line();
		a.setEnds(new Point(path[0], path[1]), new Point(path[2], path[3]));
		Line b = new Line();
		b.setEnds(new Point(edge[0], edge[1]), new Point(edge[2], edge[3]));
		Point p = Line.intersect(a, b);
		assertEquals(x + "," + y, p.x + "," + p.y);
	}

	@Test
	public void crossingGivesRoundedPoint() {
		check(5, 5, new int[] { 0, 0, 10, 10 }, new int[] { 0, 10, 10, 0 });
		// The segment (0,0)-(3,2) meets x=1 at y=2/3, and the expected result is 1.
		check(1, 1, new int[] { 0, 0, 3, 2 }, new int[] { 1, -5, 1, 5 });
		// The segment (0,0)-(-3,-4) meets x=-2 at y=-8/3, about -2.67, and the expected result is
		// -3, so rounding goes to the nearest integer rather than toward zero.
		check(-2, -3, new int[] { 0, 0, -3, -4 }, new int[] { -2, -5, -2, 5 });
	}

	@Test
	public void endsAndCornersHit() {
		check(6, 5, new int[] { 0, 5, 6, 5 }, new int[] { 6, 0, 6, 19 });
		check(10, 10, new int[] { 0, 0, 20, 20 }, new int[] { 10, 10, 24, 10 });
		check(24, 10, new int[] { 24, 0, 24, 30 }, new int[] { 10, 10, 24, 10 });
	}

	@Test
	public void missesParallelsAndPointsGiveMinusOne() {
		check(-1, -1, new int[] { 0, 0, 4, 4 }, new int[] { 6, 0, 6, 10 });
		check(-1, -1, new int[] { 0, 0, 10, 0 }, new int[] { 0, 1, 10, 1 });
		check(-1, -1, new int[] { 0, 0, 10, 0 }, new int[] { 5, 0, 15, 0 });
		check(-1, -1, new int[] { 3, 3, 3, 3 }, new int[] { 0, 3, 6, 3 });
		// The full lines would meet near x=7.14, which is past the first segment's end at x=5, so
		// this counts as a miss.
		check(-1, -1, new int[] { 0, 0, 5, 5 }, new int[] { 0, 10, 10, 6 });
	}
}
