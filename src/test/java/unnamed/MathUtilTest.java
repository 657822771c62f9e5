/*
 * Checks MathUtil's fixed-point arithmetic, where one unit is 4096 (twelve fraction bits), and the
 * Vec2 length built on it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

    private static final int ONE = MathUtil.toFixed(1);

    @Test
    public void parsesAndRoundsTwelveBitFixedPoint() {
        // 1.5 × 4096 = 6144 and -0.25 × 4096 = -1024.
        assertEquals(6144, MathUtil.parseFixed("1.5"));
        assertEquals(-1024, MathUtil.parseFixed("-0.25"));
        assertEquals(MathUtil.toFixed(7), MathUtil.parseFixed("7"));
        // Halves go away from zero, so 1.5 gives 2 and -1.5 gives -2. Other values go to the
        // nearest integer: -1.2 to -1, -0.2 to 0 and 1.49 to 1.
        assertEquals(2, MathUtil.round(6144));
        assertEquals(-2, MathUtil.round(-6144));
        assertEquals(-1, MathUtil.round(MathUtil.parseFixed("-1.2")));
        assertEquals(0, MathUtil.round(MathUtil.parseFixed("-0.2")));
        assertEquals(1, MathUtil.round(MathUtil.parseFixed("1.49")));
    }

    @Test
    public void multipliesAndDividesFixedPoint() {
        // 1.5 × 2.5 = 3.75, and 3.75 × 4096 = 15360; the sign carries through.
        assertEquals(15360, MathUtil.multiply(6144, 10240));
        assertEquals(-15360, MathUtil.multiply(-6144, 10240));
        assertEquals(MathUtil.toFixed(12), MathUtil.multiply(MathUtil.toFixed(3), MathUtil.toFixed(4)));
        // 1 / 1.5 = 0.666…, which is 2730.67 units, cut down to 2730. 5 / 10 is 0.5 = 2048, and -3
        // / 1.5 is exactly -2.
        assertEquals(2730, MathUtil.divide(ONE, 6144));
        assertEquals(2048, MathUtil.divide(MathUtil.toFixed(5), MathUtil.toFixed(10)));
        assertEquals(-MathUtil.toFixed(2), MathUtil.divide(MathUtil.toFixed(-3), 6144));
    }

    @Test(expected = ArithmeticException.class)
    public void divisionByZeroThrows() {
        MathUtil.divide(ONE, 0);
    }

    @Test
    public void rootsPowersAndAngles() {
        // sqrt and the trigonometric functions are approximations, so results only need to fall
        // within a few units. Half of PI_REF serves as a right angle.
        assertClose(MathUtil.toFixed(5), MathUtil.sqrt(MathUtil.toFixed(25)), 4);
        assertEquals(0, MathUtil.sqrt(0));
        assertEquals(MathUtil.toFixed(9), MathUtil.pow(MathUtil.toFixed(3), MathUtil.toFixed(2)));
        assertClose(ONE, MathUtil.sin(MathUtil.PI_REF / 2), 40);
        assertClose(-ONE, MathUtil.sin(-MathUtil.PI_REF / 2), 40);
        assertClose(ONE, MathUtil.cos(0), 40);
        assertClose(0, MathUtil.cos(MathUtil.PI_REF / 2), 40);
        assertClose(MathUtil.toFixed(5), new Vec2(MathUtil.toFixed(3), MathUtil.toFixed(-4)).length(), 4);
    }

    /**
     * Fails with both numbers in the message when they differ by more than the tolerance.
     */
    private static void assertClose(int expected, int actual, int tolerance) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) <= tolerance);
    }
}
