/*
 * Holds one contact between two bodies: the bodies, a normal, a penetration depth, and two each of
 * anchors, arms and velocities.
 */
package unnamed;

public final class Contact {
    public Entity bodyA;
    public Entity bodyB;
    public Vec2 normal;
    private Vec2[] anchors = new Vec2[2];
    public Vec2[] arms = new Vec2[2];
    public Vec2[] velocities = new Vec2[2];
    public int depth;

    public Contact() {
        this.reset();
    }

    private void reset() {
        this.anchors[0] = new Vec2();
        this.anchors[1] = new Vec2();
        this.arms[0] = new Vec2();
        this.arms[1] = new Vec2();
        this.velocities[0] = new Vec2();
        this.velocities[1] = new Vec2();
        this.normal = new Vec2();
    }

    /**
     * Every vector is copied into new Vec2 objects made by reset. Later changes to the caller's
     * vectors, or to references taken before this call, are therefore not reflected. flags is not
     * stored.
     */
    public final void set(Entity bodyA, Entity bodyB, Vec2 anchorA, Vec2 anchorB, Vec2 armA, Vec2 armB, Vec2 velocityA, Vec2 velocityB, Vec2 normal, int depth, int flags) {
        this.reset();
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.depth = depth;
        this.anchors[0].setFrom(anchorA);
        this.anchors[1].setFrom(anchorB);
        this.arms[0].setFrom(armA);
        this.arms[1].setFrom(armB);
        this.velocities[0].setFrom(velocityA);
        this.velocities[1].setFrom(velocityB);
        this.normal.setFrom(normal);
    }
}
