/*
 * Holds a pair of grid coordinates as public integer fields.
 */
package unnamed;

public final class Point {
    public int gridX;
    public int gridY;

    public Point(int x, int y) {
        this.gridX = x;
        this.gridY = y;
    }
}
