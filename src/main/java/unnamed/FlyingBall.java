package unnamed;

/** A dart thrown out of a '2'; ShooterBoard moves it and drops it after five ticks. */
public class FlyingBall {
	/** Step length of every dart (fixed). */
	static int speed;

	public int x;
	public int y;
	/** Direction in fixed degrees, clockwise from up. */
	public int angle;
	public int deltaX;
	public int deltaY;
	public int age;
	public int trailX;
	public int trailY;

	public FlyingBall(int x, int y, int angle, int speed) {
		this.x = x;
		this.y = y;
		this.angle = angle;
		// Every new dart resets the shared speed, so all darts step at the latest value.
		FlyingBall.speed = speed;
	}
}
