import org.newdawn.slick.geom.Line;

/**
 * A ball with a position and a speed per logic step
 */
public strictfp class Ball {

	/** The share of the speed that a ball keeps when it bounces */
	public static final float BOUNCE_KEEP = 0.6f;

	/** The x position */
	public float x;
	/** The y position */
	public float y;
	/** The x speed per logic step */
	public float xs;
	/** The y speed per logic step */
	public float ys;
	/** The logic steps since the last bounce */
	public int airtime = 0;

	/**
	 * Creates a new ball
	 *
	 * @param x The x position
	 * @param y The y position
	 * @param xs The x speed per logic step
	 * @param ys The y speed per logic step
	 */
	public Ball(float x, float y, float xs, float ys) {
		this.x = x;
		this.y = y;
		this.xs = xs;
		this.ys = ys;
	}

	/**
	 * Reflects the speed off a wall and keeps only a share of it
	 *
	 * @param wall The wall that the ball hits
	 */
	public void bounce(Line wall) {
		// For a flat wall with dx 1 and dy 0, a speed of (1, 2) gives along 1 and leaves as (0.6,
		// -1.2).
		float dx = wall.getDX();
		float dy = wall.getDY();

		// The part of the speed along the wall, as a share of the wall's direction
		float along = (xs*dx+ys*dy)/(dx*dx+dy*dy);

		// Twice the part along the wall less the whole speed keeps the part along it and turns
		// the part across it around.
		xs = (2*along*dx-xs)*BOUNCE_KEEP;
		// This uses along from before xs changed, so the order of the two lines does not change
		// the result.
		ys = (2*along*dy-ys)*BOUNCE_KEEP;

		airtime = 0;
	}
}
