package unnamed;

public class Car extends Entity {
    private int cellX;
    private int cellY;
    private Vec2[] baseAxes;
    public Vec2[] points;
    public Vec2[] corners;
    public int[][] cellOffsets;
    private Vec2 center;

    public Car(int cellX, int cellY) {
        this.baseAxes = new Vec2[2];
        this.corners = new Vec2[4];
        this.cellOffsets = new int[4][2];
        this.center = new Vec2();

        this.cellX = cellX;
        this.cellY = cellY;
        // Squared distance of the cell from the origin in fixed point; the layer is its square
        // root, so cell (3,4) gives layer 5.
        int cellDistSq = MathUtil.add(MathUtil.pow(this.cellX, MathUtil.toFixed(2)), MathUtil.pow(this.cellY, MathUtil.toFixed(2)));
        this.layer = MathUtil.sqrt(cellDistSq);
        this.rank = this.layer;
        // The rank is the layer scaled by 1.2, so it is set from the layer only after the layer is
        // known.
        this.rank = MathUtil.multiply(MathUtil.parseFixed("1.2"), this.rank);

        this.fracX = MathUtil.toFixed(1);
        // fracY grows with the squared cell distance: cellDistSq * fracX / 3, so with fracX = 1,
        // cell (3,4) gives 25/3.
        this.fracY = MathUtil.divide(MathUtil.multiply(cellDistSq, this.fracX), MathUtil.toFixed(3));
        // Also derives invFracX and invFracY, which would divide by zero if either fraction were
        // zero, as it is for cell (0,0).
        this.setFractions(this.fracX, this.fracY, this.layer);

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

        // Half extents are stored swapped: offsets[0] pairs with axes[0] and takes cellY, while
        // offsets[1] takes cellX.
        this.offsets[0] = this.cellY;
        this.offsets[1] = this.cellX;
        this.baseAxes[0].set(0, -1);
        this.baseAxes[1].set(1, 0);
        this.axes[0].set(0, 1);
        this.axes[1].set(1, 0);
    }

    /**
     * Rebuilds axes[0] from the fixed gravity vector rotated by the current angle; axes[1] is kept
     * perpendicular to it.
     */
    public final void advance() {
        // Rotate the base direction by the current angle; the second axis is its perpendicular
        this.transform.setAngle(this.angle);
        this.axes[0].assign(
            MathUtil.add(MathUtil.multiply(this.transform.cosA, this.gravity.x), MathUtil.multiply(this.transform.negSinA, this.gravity.y)),
            MathUtil.add(MathUtil.multiply(this.transform.sinA, this.gravity.x), MathUtil.multiply(this.transform.cosD, this.gravity.y))
        );
        this.axes[1].assign(-this.axes[0].y, this.axes[0].x);
    }

    /**
     * Aligns the primary axis with the current velocity instead of the angle; it is only unit
     * length if the velocity is.
     */
    public final void steer() {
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
