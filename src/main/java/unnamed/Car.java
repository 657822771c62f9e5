package unnamed;

public class Car extends Entity {
    private int halfWidth;
    private int halfLength;
    private Vec2[] baseAxes;
    public Vec2[] points;
    public Vec2[] corners;
    public int[][] cornerPixels;
    private Vec2 center;

    public Car(int halfWidth, int halfLength) {
        this.baseAxes = new Vec2[2];
        this.corners = new Vec2[4];
        this.cornerPixels = new int[4][2];
        this.center = new Vec2();

        this.halfWidth = halfWidth;
        this.halfLength = halfLength;
        // Squared half diagonal in fixed point; the radius is its square root, so half extents
        // (3,4) give radius 5.
        int diagonalSq = MathUtil.add(MathUtil.pow(this.halfWidth, MathUtil.toFixed(2)), MathUtil.pow(this.halfLength, MathUtil.toFixed(2)));
        this.radius = MathUtil.sqrt(diagonalSq);
        this.rank = this.radius;
        // The rank is the radius scaled by 1.2, so it is set only after the radius is known.
        this.rank = MathUtil.multiply(MathUtil.parseFixed("1.2"), this.rank);

        this.mass = MathUtil.toFixed(1);
        // inertia grows with the squared half diagonal: diagonalSq * mass / 3, so with mass = 1,
        // half extents (3,4) give 25/3.
        this.inertia = MathUtil.divide(MathUtil.multiply(diagonalSq, this.mass), MathUtil.toFixed(3));
        // Also derives inverseMass and inverseInertia, which would divide by zero if the mass or
        // the inertia were zero, as the inertia is for half extents (0,0).
        this.setMass(this.mass, this.inertia, this.radius);

        this.offsets = new int[2];
        this.axes = new Vec2[2];
        this.points = new Vec2[2];

        for (int i = 0; i < this.axes.length; ++i) {
            this.baseAxes[i] = new Vec2();
            this.axes[i] = new Vec2();
            this.points[i] = new Vec2();
        }

        for (int i = 0; i < this.corners.length; ++i) {
            this.corners[i] = new Vec2();
        }

        // offsets[0] pairs with axes[0], the forward axis, and takes halfLength, while offsets[1]
        // takes halfWidth.
        this.offsets[0] = this.halfLength;
        this.offsets[1] = this.halfWidth;
        this.baseAxes[0].set(0, -1);
        this.baseAxes[1].set(1, 0);
        this.axes[0].set(0, 1);
        this.axes[1].set(1, 0);
    }

    /**
     * Rebuilds axes[0] from the fixed forward vector rotated by the current angle; axes[1] is kept
     * perpendicular to it.
     */
    public final void alignAxesToAngle() {
        // Rotate the base direction by the current angle; the second axis is its perpendicular
        this.transform.setAngle(this.angle);
        this.axes[0].assign(
            MathUtil.add(MathUtil.multiply(this.transform.cosA, this.forward.x), MathUtil.multiply(this.transform.negSinA, this.forward.y)),
            MathUtil.add(MathUtil.multiply(this.transform.sinA, this.forward.x), MathUtil.multiply(this.transform.cosD, this.forward.y))
        );
        this.axes[1].assign(-this.axes[0].y, this.axes[0].x);
    }

    /**
     * Aligns the primary axis with the current velocity instead of the angle; it is only unit
     * length if the velocity is.
     */
    public final void alignAxesToVelocity() {
        this.axes[0].setFrom(this.velocity);
        this.axes[1].assign(-this.axes[0].y, this.axes[0].x);
    }

    /**
     * Each point is its axis scaled by the matching half extent, so point[i] lies at the body face
     * along axis i.
     */
    public final void updatePoints() {
        for (int i = 0; i < this.points.length; ++i) {
            this.points[i].setScaled(this.offsets[i], this.axes[i]);
        }
    }

    public final void computeCorners() {
        int cornerIdx = -1;
        int[] dirs = new int[2];
        // The center is the position pushed five velocity lengths ahead; the corners below do not
        // use it.
        this.center.setScaled(MathUtil.toFixed(5), this.velocity);
        this.center.add(this.position);

        for (int i = 0; i < this.corners.length; ++i) {
            this.corners[i].assign(this.position.x, this.position.y);
        }

        // Each corner is the position plus/minus the half extents along both axes
        for (int i = -1; i < 2; i += 2) {
            dirs[0] = MathUtil.toFixed(i);
            for (int j = -1; j < 2; j += 2) {
                ++cornerIdx;
                dirs[1] = MathUtil.toFixed(j);
                for (int k = 0; k < this.axes.length; ++k) {
                    this.corners[cornerIdx].x  += MathUtil.multiply(MathUtil.multiply(dirs[k], this.offsets[k]), this.axes[k].x);
                    this.corners[cornerIdx].y  += MathUtil.multiply(MathUtil.multiply(dirs[k], this.offsets[k]), this.axes[k].y);
                }
            }
        }
    }
}
