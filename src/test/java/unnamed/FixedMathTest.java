package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedMathTest {

	/** The board's constants 1143 (pi/180) and 3754936 (180/pi) only fit 16.16. */
	@Test
	public void scaleIsSixteenDotSixteen() {
		assertEquals(65536, FixedMath.toFixed(1));
		assertEquals(-65536, FixedMath.toFixed(-1));
		assertEquals(-3, FixedMath.toInt(FixedMath.toFixed(-3)));
		// 6/7 is 56173.71 in 16.16; the result is truncated.
		assertEquals(56173, FixedMath.div(FixedMath.toFixed(6), FixedMath.toFixed(7)));
		assertEquals(6553, FixedMath.fromString("0.1"));
		assertEquals(65536, FixedMath.cos(0));
		assertEquals(32768, FixedMath.sin(FixedMath.mul(1143, FixedMath.toFixed(30))), 40);
	}

	/** Products and roots whose intermediates do not fit 32 bits. */
	@Test
	public void productsAndRootsUseSixtyFourBits() {
		// 1143 * 5898240 is about 6.7e9, past 32 bits; the answer is 102870.
		assertEquals(1143 * 90, FixedMath.mul(1143, FixedMath.toFixed(90)));
		assertEquals(FixedMath.toFixed(90), FixedMath.mul(102943, 3754936), 64);
		assertEquals(FixedMath.toFixed(-200), FixedMath.mul(FixedMath.toFixed(-10), FixedMath.toFixed(20)));
		assertEquals(FixedMath.toFixed(3), FixedMath.sqrt(FixedMath.toFixed(9)));
		// The root of a 16.16 value needs it scaled by another 65536, here about 1.3e14.
		assertEquals(FixedMath.toFixed(173), FixedMath.sqrt(FixedMath.toFixed(29929)));
	}

	/** Above 102943, a shot fired straight up turns to a negative angle and stops rising. */
	@Test
	public void arcsineTopStaysUnderRightAngle() {
		int top = FixedMath.toAngle(65536);
		assertTrue(top > 102900 && top <= 102943);
		assertTrue(FixedMath.toFixed(90) - FixedMath.mul(top, 3754936) >= 4);
		assertEquals(0, FixedMath.toAngle(0));
		// asin(0.5) is pi/6, and 0.5236 * 65536 = 34315.
		assertEquals(34315, FixedMath.toAngle(32768), 2);
	}
}
