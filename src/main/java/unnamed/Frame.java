package unnamed;

public class Frame extends Entity {
    public Vec2[] vertices;

    /**
     * The inverse mass and inertia are zero, so accumulateMotion adds nothing to its motion.
     */
    public Frame() {
        this.inverseInertia = MathUtil.toFixed(0);
        this.inverseMass = MathUtil.toFixed(0);
    }
}
