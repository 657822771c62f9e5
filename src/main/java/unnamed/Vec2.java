/*
 * A two-component vector in MathUtil fixed point, with in-place arithmetic used by the physics
 * classes. set converts whole-number arguments with toFixed, while assign and setFrom store values
 * already in fixed point. So set(1, 0) and assign(toFixed(1), toFixed(0)) give the same vector.
 */
package unnamed;

public final class Vec2 {
    public int x;
    public int y;

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vec2() {
        this.x = MathUtil.toFixed(this.x);
        this.y = MathUtil.toFixed(this.y);
    }

    public final void setFrom(Vec2 other) {
        this.assign(other.x, other.y);
    }

    public final void set(int x, int y) {
        this.x = MathUtil.toFixed(x);
        this.y = MathUtil.toFixed(y);
    }

    public final void assign(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Takes the square root of x squared plus y squared, using MathUtil.pow with exponent 2, so
     * (3, 4) gives 5.
     */
    public final int length() {
        return MathUtil.sqrt(MathUtil.add(MathUtil.pow(MathUtil.abs(this.x), MathUtil.toFixed(2)), MathUtil.pow(MathUtil.abs(this.y), MathUtil.toFixed(2))));
    }

    public final void scale(int factor) {
        this.x = MathUtil.multiply(this.x, factor);
        this.y = MathUtil.multiply(this.y, factor);
    }

    public final Vec2 scaledCopy(int factor) {
        Vec2 copy = new Vec2();
        copy.setFrom(this);
        copy.scale(factor);
        return copy;
    }

    /**
     * The factor comes first here, unlike in scale and scaledCopy; this vector becomes other times
     * factor.
     */
    public final void setScaled(int factor, Vec2 other) {
        this.x = MathUtil.multiply(other.x, factor);
        this.y = MathUtil.multiply(other.y, factor);
    }

    public final void setSum(Vec2 a, Vec2 b) {
        this.assign(MathUtil.add(a.x, b.x), MathUtil.add(a.y, b.y));
    }

    public final void setDifference(Vec2 a, Vec2 b) {
        this.assign(MathUtil.subtract(a.x, b.x), MathUtil.subtract(a.y, b.y));
    }

    public final void normalize() {
        int len = this.length();
        // Both components are divided by the length, so (3, 4) becomes (0.6, 0.8).
        this.x = MathUtil.divide(this.x, len);
        this.y = MathUtil.divide(this.y, len);
    }

    public final int cross(Vec2 other) {
        // Returns x*other.y - y*other.x, the signed area of the parallelogram the two vectors
        // span.
        return MathUtil.subtract(MathUtil.multiply(this.x, other.y), MathUtil.multiply(this.y, other.x));
    }

    public final int dot(Vec2 other) {
        return MathUtil.add(MathUtil.multiply(this.x, other.x), MathUtil.multiply(this.y, other.y));
    }

    public final int distanceTo(Vec2 other) {
        // A temporary vector is allocated for the difference on each call.
        Vec2 diff = new Vec2();
        diff.setDifference(this, other);
        return diff.length();
    }

    public final void add(Vec2 other) {
        this.x = MathUtil.add(other.x, this.x);
        this.y = MathUtil.add(other.y, this.y);
    }

    public final void subtract(Vec2 other) {
        this.x = MathUtil.subtract(this.x, other.x);
        this.y = MathUtil.subtract(this.y, other.y);
    }
}
