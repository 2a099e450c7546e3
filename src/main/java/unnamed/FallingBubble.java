package unnamed;

/** A bird dropped by an 'a': it falls straight down, faster every tick. */
public class FallingBubble {
	/** Straight down. */
	static int fallAngle = FixedMath.toFixed(180);
	/** Added to the fall speed every tick (fixed px/tick). */
	static int radiusGrowth = FixedMath.toFixed(1);

	public int x;
	public int y;
	public int deltaX;
	public int deltaY;
	/** The current fall speed (fixed px/tick). */
	public int radius;

	/**
	 * The fall speed and both deltas start at zero.
	 */
	public FallingBubble(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
