/*
 * Checks that TileMap.getTileCoords maps world points, given in whole units and turned into fixed
 * point, to the isometric cell that holds them.
 */
package game;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import unnamed.MathUtil;
import unnamed.Vec2;

public class TileMapTest {

    private static int[] at(int x, int y) {
        return TileMap.getTileCoords(new Vec2(MathUtil.toFixed(x), MathUtil.toFixed(y)));
    }

    @Test
    public void findsTheDiamondHoldingAWorldPoint() {
        new TileMap(GameConfig.cellSize, GameConfig.heightScale, 240, 320);
        // cell (3, 10) is an even row centred at (112, 176); its corners belong to odd rows
        assertArrayEquals(new int[] {3, 10}, at(112, 176));
        // Points 14 units off the centre along each diagonal fall in the four odd-row neighbours.
        // To the right the column stays 3; to the left it drops to 2.
        assertArrayEquals(new int[] {3, 11}, at(126, 190));
        assertArrayEquals(new int[] {2, 9}, at(98, 162));
        assertArrayEquals(new int[] {2, 11}, at(98, 190));
        assertArrayEquals(new int[] {3, 9}, at(126, 162));
    }
}
