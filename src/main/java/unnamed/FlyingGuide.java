package unnamed;

/**
 * Steers the guided multi shot along a straight leg at a constant speed. After each advance,
 * position holds that step's displacement in pixels, not the point reached.
 */
public class FlyingGuide {
	public Point position = new Point();
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	private int atX;
	private int atY;
	/** Pixels per unit of time. */
	private int speed;
	/** Fixed pixels covered on the current leg, and its length. */
	private int travelled;
	private int length;
	private boolean repeat;
	private boolean bounce;
	private boolean finished;

	/** A leg from one point to the other at speed pixels per unit of time, delay units late. */
	public void start(Point from, Point to, int speed, int delay) {
		fromX = atX = from.x;
		fromY = atY = from.y;
		toX = to.x;
		toY = to.y;
		this.speed = speed;
		int dx = toX - fromX;
		int dy = toY - fromY;
		// sqrt treats the integer sum as a raw 16.16 value and returns 256 times its root. The
		// shift by 8 makes the length fixed: dx 3, dy 4 gives 1280 << 8 = 5.0.
		length = FixedMath.sqrt(dx * dx + dy * dy) << 8;
		// The negative start holds the shot at from until speed * delay pixels of travel have
		// passed.
		travelled = -FixedMath.toFixed(speed * delay);
		finished = false;
	}

	/** Whether a new leg follows each arrival. */
	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	/** Whether that new leg runs back, rather than again from the start. */
	public void setBounce(boolean bounce) {
		this.bounce = bounce;
	}

	/** Moves on by dt (fixed) units of time. */
	public void advance(int dt) {
		travelled += speed * dt;
		int nx = fromX;
		int ny = fromY;
		if (travelled >= length) {
			travelled = length;
			// finished stays true through any later repeated legs.
			finished = true;
			nx = toX;
			ny = toY;
		} else if (travelled > 0) {
			// Long keeps the product of pixels and fixed distance from overflowing.
			nx += (int) ((long) (toX - fromX) * travelled / length);
			ny += (int) ((long) (toY - fromY) * travelled / length);
		}
		position.set(nx - atX, ny - atY);
		atX = nx;
		atY = ny;
		if (travelled == length && repeat) {
			// The overshoot past length is dropped rather than carried into the next leg.
			travelled = 0;
			if (bounce) {
				// Without bounce, from is unchanged, so the next step's displacement jumps back
				// from the end to the start.
				toX = fromX;
				toY = fromY;
				fromX = nx;
				fromY = ny;
			}
		}
	}

	/** True once the first leg has been covered. */
	public boolean isFinished() {
		return finished;
	}
}
