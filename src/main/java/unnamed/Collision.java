/*
 * Builds two contacts between a pair of Car bodies. First, each car's axes are turned to face the
 * other car. The corner of each car nearest the other is then found as the sum of its axis-scaled
 * half extents. That corner's coordinates in the other car's frame are clamped to the other car's
 * half extents. The clamped coordinates pass through the inherited applyWeights and moveBody, and
 * one contact per direction is filled from the resulting vectors. Both entities must be Car
 * instances.
 */
package unnamed;

public final class Collision extends Kinematics {
    private Car firstCar;
    private Car secondCar;
    private int pointCount = 4;
    private int axisCount = 2;
    private int sideCount = 2;
    /**
     * Per side, this holds the axis index on which clampToAxis last clamped; it picks that side's
     * contact normal.
     */
    private int[] supportIndex = new int[2];
    private int[] depths = new int[3];
    private Vec2[] contactNormals = new Vec2[3];

    public Collision() {
        this.impulses = new Vec2[this.sideCount];
        this.offsets = new Vec2[this.sideCount];
        this.tangents = new Vec2[this.sideCount];
        this.limits = new Vec2[this.pointCount];
        this.edges = new Vec2[this.pointCount];
        this.bounds = new Vec2[this.axisCount];

        for (int i = 0; i < this.edges.length; ++i) {
            this.edges[i] = new Vec2();
            this.limits[i] = new Vec2();
        }

        for (int i = 0; i < this.bounds.length; ++i) {
            this.bounds[i] = new Vec2();
        }

        for (int i = 0; i < this.sideCount; ++i) {
            this.impulses[i] = new Vec2();
            this.tangents[i] = new Vec2();
            this.offsets[i] = new Vec2();
        }

        this.rotated = new Vec2();

        for (int i = 0; i < this.contactNormals.length; ++i) {
            this.contactNormals[i] = new Vec2();
        }
    }

    /**
     * contacts must hold at least two Contact objects, since indexes 0 and 1 are filled.
     */
    public final void resolve(Contact[] contacts, Entity entityA, Entity entityB, int contactCount) {
        this.firstCar = (Car) entityA;
        this.secondCar = (Car) entityB;

        Entity bodyA = this.firstCar;
        Entity bodyB = this.secondCar;

        // force is posA minus posB, pointing from B to A; it is reused below as the offset between
        // the two frames.
        this.force.setDifference(bodyA.position, bodyB.position);

        // Orient each body's axes to face the other body
        for (int i = 0; i < bodyA.axes.length; ++i) {
            // A's axes are scaled by the negated sign and B's by the sign, so the two sets face
            // opposite ways along force.
            bodyA.axes[i].scale(-Kinematics.signOf(this.force.dot(bodyA.axes[i])));
        }

        for (int i = 0; i < bodyB.axes.length; ++i) {
            bodyB.axes[i].scale(Kinematics.signOf(this.force.dot(bodyB.axes[i])));
        }

        Car carA = this.firstCar;
        Car carB = this.secondCar;
        int[] deltaArr = this.deltas;
        int[] weightArr = this.weights;
        Vec2 sumA = this.edges[0];
        Vec2 sumB = this.edges[1];
        Vec2 center = this.force;

        sumA.set(0, 0);
        sumB.set(0, 0);

        // updatePoints must follow the axis flip, since points are offsets times the current axes.
        carA.updatePoints();
        carB.updatePoints();

        // Each sum is the corner of that car facing the other car, relative to its own position.
        for (int i = 0; i < carA.points.length; ++i) {
            sumA.add(carA.points[i]);
            sumB.add(carB.points[i]);
        }

        // weights holds A's corner in B's frame: sumA plus (posA - posB), projected on B's axes.
        // deltas holds B's corner in A's frame: sumB minus that offset, projected on A's axes.
        for (int i = 0; i < weightArr.length; ++i) {
            Vec2 shiftedA = new Vec2();
            shiftedA.setSum(sumA, center);
            weightArr[i] = shiftedA.dot(carB.axes[i]);
            Vec2 shiftedB = new Vec2();
            shiftedB.setDifference(sumB, center);
            deltaArr[i] = shiftedB.dot(carA.axes[i]);
        }

        // Side 0 clamps B's corner against A's extents and side 1 clamps A's corner against B's;
        // each writes supportIndex for its own side.
        this.clampToAxis(this.firstCar, this.deltas, this.clamped, 0);
        this.applyWeights(this.firstCar, this.clamped, this.offsets[0], this.impulses[0], this.tangents[0]);
        this.moveBody(this.firstCar, this.edges[0], this.limits[0], this.bounds[0]);

        this.clampToAxis(this.secondCar, this.weights, this.coords, 1);
        this.applyWeights(this.secondCar, this.coords, this.offsets[1], this.impulses[1], this.tangents[1]);
        this.moveBody(this.secondCar, this.edges[1], this.limits[1], this.bounds[1]);

        // Each depth is the length between two vectors the helpers produced for opposite sides.
        this.depths[0] = this.limits[1].distanceTo(this.impulses[0]);
        this.contactNormals[0].setFrom(this.firstCar.axes[this.supportIndex[0]]);
        this.depths[1] = this.limits[0].distanceTo(this.impulses[1]);
        this.contactNormals[1].setFrom(this.secondCar.axes[this.supportIndex[1]]);

        // contacts[0] takes the second car as bodyA and contacts[1] takes the first; flags is
        // always 0.
        contacts[0].set(this.secondCar, this.firstCar, this.limits[1], this.impulses[0], this.edges[1], this.offsets[0], this.bounds[1], this.tangents[0], this.contactNormals[0], this.depths[0], 0);
        contacts[1].set(this.firstCar, this.secondCar, this.limits[0], this.impulses[1], this.edges[0], this.offsets[1], this.bounds[0], this.tangents[1], this.contactNormals[1], this.depths[1], 0);
    }

    /**
     * Both arguments are stored as Car fields before the inherited test, so a non-Car argument
     * throws ClassCastException.
     */
    public final boolean collides(Entity a, Entity b) {
        this.firstCar = (Car) a;
        this.secondCar = (Car) b;

        return super.collides(this.firstCar, this.secondCar);
    }

    public final boolean checkContact(Contact contact, int contactCount) {
        return super.checkContact(contact, contactCount);
    }

    // Clamps each projection to the body's half extent and records which axis was hit
    private void clampToAxis(Entity entityA, int[] values, int[] target, int side) {
        // For example, in the same units, offsets {4, 2} and values {5, -1} give target {4, -1}
        // and supportIndex 0. If both axes clamp, axis 1 wins; if none clamps, supportIndex keeps
        // its earlier value.
        for (int axis = 0; axis < values.length; ++axis) {
            if (values[axis] >= entityA.offsets[axis]) {
                target[axis] = entityA.offsets[axis];
                this.supportIndex[side] = axis;
            } else if (values[axis] <= -entityA.offsets[axis]) {
                target[axis] = -entityA.offsets[axis];
                this.supportIndex[side] = axis;
            } else if (Math.abs(values[axis]) < entityA.offsets[axis]) {
                target[axis] = values[axis];
            }
        }
    }
}
