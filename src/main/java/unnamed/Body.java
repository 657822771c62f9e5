package unnamed;

public class Body extends Entity {
    public Body(int spin) {
        this.layer = spin;
        this.rank = this.layer;

        // fracX 0.05 gives invFracX 20, so forces act twenty times more strongly on acceleration.
        this.fracX = MathUtil.parseFixed("0.05");
        this.invFracY = MathUtil.toFixed(0);
        this.invFracX = MathUtil.divide(MathUtil.toFixed(1), this.fracX);
    }
}
