/*
 * Holds base rigid-body state in MathUtil fixed point: mass and inertia with their inverses,
 * position, motion, heading angle, spin, and a forward vector rotated by the angle.
 * accumulateMotion builds motion from velocity, and integrate then adds that motion to position.
 * integrateAngle does the same for the angle using spin. Subclasses fill axes and offsets for
 * collision.
 */
package unnamed;

public class Entity {
    public int mass;
    public int inverseMass;
    protected int inertia;
    public int inverseInertia;
    public int radius;
    public Vec2[] axes;
    public int[] offsets;
    public int rank;
    protected Rotation transform;
    public Vec2 force;
    protected Vec2 velocity;
    public Vec2 impulse;
    public Vec2 position;
    public Vec2 motion;
    public int spin;
    protected int angle;
    protected final Vec2 forward = new Vec2(MathUtil.toFixed(0), MathUtil.toFixed(-1));

    /**
     * Each converted field starts at its default 0 and is passed through toFixed before use.
     */
    public Entity() {
        this.spin = MathUtil.toFixed(this.spin);
        this.angle = MathUtil.toFixed(this.angle);
        this.mass = MathUtil.toFixed(this.mass);
        this.inverseMass = MathUtil.toFixed(this.inverseMass);
        this.inertia = MathUtil.toFixed(this.inertia);
        this.inverseInertia = MathUtil.toFixed(this.inverseInertia);
        this.radius = MathUtil.toFixed(this.radius);
        this.position = new Vec2();
        this.motion = new Vec2();
        this.velocity = new Vec2();
        this.force = new Vec2();
        this.impulse = new Vec2();
        this.transform = new Rotation();
        this.transform.setAngle(this.angle);
    }

    /**
     * The inverses are computed as 1/mass and 1/inertia, so both values must be nonzero.
     */
    protected final void setMass(int mass, int inertia, int radius) {
        this.mass = mass;
        this.inverseMass = MathUtil.divide(MathUtil.toFixed(1), mass);
        this.inertia = inertia;
        this.inverseInertia = MathUtil.divide(MathUtil.toFixed(1), inertia);
        this.radius = radius;
    }

    protected final void rotateVelocity() {
        this.transform.setAngle(this.angle);
        // Multiplies forward (0, -1) by the matrix [cosA negSinA; sinA cosD] from transform, so
        // velocity becomes (-negSinA, -cosD).
        this.velocity.assign(MathUtil.add(MathUtil.multiply(this.transform.cosA, this.forward.x), MathUtil.multiply(this.transform.negSinA, this.forward.y)), MathUtil.add(MathUtil.multiply(this.transform.sinA, this.forward.x), MathUtil.multiply(this.transform.cosD, this.forward.y)));
    }

    /**
     * Damping scales the old motion, then velocity times power times inverseMass times dt is
     * added.
     */
    public final void accumulateMotion(int dt, int power, int damping) {
        this.motion.x = MathUtil.add(MathUtil.multiply(damping, this.motion.x), MathUtil.multiply(MathUtil.multiply(this.velocity.x, power), MathUtil.multiply(this.inverseMass, dt)));
        this.motion.y = MathUtil.add(MathUtil.multiply(damping, this.motion.y), MathUtil.multiply(MathUtil.multiply(this.velocity.y, power), MathUtil.multiply(this.inverseMass, dt)));
    }

    public final void integrate(int dt) {
        // This is an explicit Euler step: each axis moves by motion times dt, so motion 2 with dt
        // 0.5 moves it by 1.
        this.position.x = MathUtil.add(this.position.x, MathUtil.multiply(this.motion.x, dt));
        this.position.y = MathUtil.add(this.position.y, MathUtil.multiply(this.motion.y, dt));
    }

    public final void integrateAngle(int dt) {
        // The heading advances by spin times dt in the same way.
        this.angle = MathUtil.add(this.angle, MathUtil.multiply(this.spin, dt));
    }

    /**
     * Sets the position to the target.
     */
    public final void moveTo(Vec2 target) {
        this.position.assign(target.x, target.y);
    }
}
