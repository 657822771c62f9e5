package unnamed;

public class Frame extends Entity {
    public Vec2[] vertices;

    /**
     * Both inverse fractions are zero, so accumulateAcceleration adds nothing to its acceleration.
     */
    public Frame() {
        this.invFracY = MathUtil.toFixed(0);
        this.invFracX = MathUtil.toFixed(0);
    }
}
