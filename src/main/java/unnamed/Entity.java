package unnamed;

public class Entity {
    public int fracX;
    public int invFracX;
    protected int fracY;
    public int invFracY;
    public int layer;
    public Vec2[] axes;
    public int[] offsets;
    public int rank;
    protected Rotation transform;
    public Vec2 force;
    protected Vec2 velocity;
    public Vec2 impulse;
    public Vec2 position;
    public Vec2 acceleration;
    public int mass;
    public int timeStep;
    protected int angle;
    /**
     * Base direction (0, -1); rotating it by the angle gives the heading.
     */
    protected final Vec2 gravity = new Vec2(MathUtil.toFixed(0), MathUtil.toFixed(-1));

    /**
     * The fields are still zero here, so these conversions yield fixed-point zero; subclasses set
     * real values afterwards.
     */
    public Entity() {
        new Vec2(MathUtil.toFixed(1), MathUtil.toFixed(0));
        this.timeStep = MathUtil.toFixed(this.timeStep);
        this.angle = MathUtil.toFixed(this.angle);
        this.fracX = MathUtil.toFixed(this.fracX);
        this.invFracX = MathUtil.toFixed(this.invFracX);
        this.fracY = MathUtil.toFixed(this.fracY);
        this.invFracY = MathUtil.toFixed(this.invFracY);
        this.layer = MathUtil.toFixed(this.layer);
        this.mass = MathUtil.toFixed(this.mass);
        this.position = new Vec2();
        this.acceleration = new Vec2();
        this.velocity = new Vec2();
        this.force = new Vec2();
        this.impulse = new Vec2();
        this.transform = new Rotation();
        this.transform.setAngle(this.angle);
    }

    protected final void setFractions(int fracX, int fracY, int layer) {
        this.fracX = fracX;
        this.invFracX = MathUtil.divide(MathUtil.toFixed(1), fracX);
        this.fracY = fracY;
        this.invFracY = MathUtil.divide(MathUtil.toFixed(1), fracY);
        this.layer = layer;
    }

    protected final void rotateVelocity() {
        int currentAngle = this.angle;
        Vec2 target = this.velocity;
        Vec2 base = this.gravity;
        this.transform.setAngle(currentAngle);
        target.assign(MathUtil.add(MathUtil.multiply(this.transform.cosA, base.x), MathUtil.multiply(this.transform.negSinA, base.y)), MathUtil.add(MathUtil.multiply(this.transform.sinA, base.x), MathUtil.multiply(this.transform.cosD, base.y)));
    }

    /**
     * Damping scales the old acceleration, then velocity times power times invFracX times dt is
     * added.
     */
    public final void accumulateAcceleration(int dt, int power, int damping) {
        this.acceleration.x = MathUtil.add(MathUtil.multiply(damping, this.acceleration.x), MathUtil.multiply(MathUtil.multiply(this.velocity.x, power), MathUtil.multiply(this.invFracX, dt)));
        this.acceleration.y = MathUtil.add(MathUtil.multiply(damping, this.acceleration.y), MathUtil.multiply(MathUtil.multiply(this.velocity.y, power), MathUtil.multiply(this.invFracX, dt)));
    }

    /**
     * Acceleration is used as the rate of change of position, integrated with explicit Euler.
     */
    public final void integrate(int dt) {
        this.position.x = MathUtil.add(this.position.x, MathUtil.multiply(this.acceleration.x, dt));
        this.position.y = MathUtil.add(this.position.y, MathUtil.multiply(this.acceleration.y, dt));
    }

    public final void integrateAngle(int dt) {
        this.angle = MathUtil.add(this.angle, MathUtil.multiply(this.timeStep, dt));
    }

    /**
     * Sets the position to the target instead of adding it.
     */
    public final void moveBy(Vec2 target) {
        this.position.assign(target.x, target.y);
    }
}
