package unnamed;

/**
 * Rotation represents a 2x2 rotation matrix like so:
 * 
 *        F  G
 * M = E [   ]
 *        H  I
 */

public final class Rotation {

	/** cos(a) = E = I */
	public int cosA;

	/** -sin(a) = F = -H */
	public int negSinA;

	/** sin(a) = H = -F */
	public int sinA;

	/** cos(a) = E = I */
	public int cosD;

	/**
	 * The fields start at 0, and toFixed(0) is 0, so the matrix starts all zero.
	 */
	public Rotation() {
		cosA = MathUtil.toFixed(cosA);
		negSinA = MathUtil.toFixed(negSinA);
		sinA = MathUtil.toFixed(sinA);
		cosD = MathUtil.toFixed(cosD);
	}

	/**
	 * Sets the rotation matrix using the given angle.
	 * 
	 * This method takes an angle and computes the sine and cosine of the angle.
	 * 
	 * @param angle  the angle by which to rotate (in fixed-point radians)
	 */
	public final void setAngle(int angle) {
		// Set the rotational values by finding the Sin and Cos of the fixed-point angle
		cosA = MathUtil.cos(angle);
		negSinA = -MathUtil.sin(angle);
		sinA = -negSinA;
		cosD = cosA;
	}
}
