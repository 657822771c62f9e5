package unnamed;

public class Body extends Entity {
    public Body(int radius) {
        this.radius = radius;
        this.rank = this.radius;

        // mass 0.05 gives inverseMass 20, so forces act twenty times more strongly on motion.
        this.mass = MathUtil.parseFixed("0.05");
        this.inverseInertia = MathUtil.toFixed(0);
        this.inverseMass = MathUtil.divide(MathUtil.toFixed(1), this.mass);
    }
}
