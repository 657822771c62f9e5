package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Controller;
import unnamed.MathUtil;
import unnamed.Player;
import unnamed.Seeker;
import unnamed.TrackSprite;
import unnamed.Vec2;

/**
 * Walls, bounds, contacts, pickups and timers on a small road map: 8 x 16 cells of road with a
 * wall at (3, 8), fuel at (5, 4) and (5, 10), a power-up at (5, 6) and damage ground at (1, 12).
 */
public class RaceRulesTest {

    private static final int ROAD = 10, WALL = 1, DAMAGE = 93;

    private TileMap map;
    private Controller rules;
    private Player car;

    @BeforeClass
    public static void writeMap() throws Exception {
        byte[][] types = new byte[16][8];
        byte[][] flags = new byte[16][8];
        for (int row = 0; row < 16; row++) {
            java.util.Arrays.fill(types[row], (byte) ROAD);
        }
        types[8][3] = WALL;
        types[12][1] = (byte) DAMAGE;
        flags[4][5] = 3;
        flags[10][5] = 3;
        flags[6][5] = 2;
        DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/rules.map"));
        out.writeByte(8);
        out.writeByte(16);
        for (int row = 0; row < 16; row++) {
            out.write(types[row]);
        }
        for (int row = 0; row < 16; row++) {
            out.write(flags[row]);
        }
        out.close();
    }

    @Before
    public void load() throws Exception {
        Harness.mainMenu();
        map = new TileMap(GameConfig.cellSize, GameConfig.heightScale, 240, 320);
        map.load("/rules.map", "/tiles_base.png");
        rules = new Controller(new unnamed.MidletHost(false, false));
        car = new Player(null, map, null);
        car.loadStats(0, false);
        car.resetForRace();
    }

    private void place(Player p, int x, int y, int heading) {
        p.setHeadingIndex(heading);
        p.moveTo(new Vec2(MathUtil.toFixed(x), MathUtil.toFixed(y)));
        p.computeCorners();
    }

    private static Vec2 velocity(Object car) throws Exception {
        return (Vec2) Harness.get(car, "velocity");
    }

    @Test
    public void wallsPushOutAndLetTheCarSlideAndTheMapEdgeHolds() throws Exception {
        // the wall diamond is centred at (112, 144); the car, heading west just below and right of
        // it, has its front corner inside
        place(car, 124, 156, 24);
        rules.updatePlayer(map, car);
        assertTrue(car.position.x > MathUtil.toFixed(127) && car.position.y > MathUtil.toFixed(159));
        Vec2 away = new Vec2(MathUtil.toFixed(1), MathUtil.toFixed(1));
        away.normalize();
        assertEquals(0, velocity(car).dot(away), 300);
        assertTrue(velocity(car).length() > MathUtil.parseFixed("0.3"));

        place(car, 20, 128, 24);
        rules.updatePlayer(map, car);
        assertTrue(car.position.x > MathUtil.toFixed(20));
        assertEquals(0, velocity(car).x);

        // world y is twice the screen y: the bottom edge is 16 rows x 16 = 256 down
        place(car, 128, 200, 24);
        rules.updatePlayer(map, car);
        assertArrayEquals(new int[] {MathUtil.toFixed(128), MathUtil.toFixed(200)}, new int[] {car.position.x, car.position.y});
        place(car, 128, 240, 24);
        rules.updatePlayer(map, car);
        assertTrue(car.position.y < MathUtil.toFixed(240));
    }

    /** A computer car at (x, y) heading down and to the right, across the player's way. */
    private Seeker bot(int x, int y) {
        Seeker bot = new Seeker(map, null);
        bot.moveTo(new Vec2(MathUtil.toFixed(x), MathUtil.toFixed(y)));
        bot.resetHeading(28);
        bot.setHeadingIndex(16);
        bot.computeCorners();
        return bot;
    }

    @Test
    public void touchingCarsBumpAndFarCarsDoNot() throws Exception {
        place(car, 100, 100, 28);
        Seeker near = bot(90, 90);
        rules.resolveBots(car, new Seeker[] {near});
        assertTrue((Boolean) Harness.get(car, "recovering"));
        assertTrue((Boolean) Harness.get(near, "recovering"));
        assertTrue(car.bumped);
        // the car, heading up and to the left, is knocked back against its heading
        assertTrue(velocity(car).x > -2900 && velocity(car).y > -2890);

        Player other = new Player(null, map, null);
        place(other, 100, 100, 28);
        Seeker far = bot(60, 60);
        rules.resolveBots(other, new Seeker[] {far});
        assertFalse((Boolean) Harness.get(other, "recovering"));
        assertFalse((Boolean) Harness.get(far, "recovering"));
    }

    @Test
    public void aHitConeIsPushedAndSlidesToAStop() {
        TrackSprite cone = new TrackSprite(unnamed.ImageCache.getCommon("/fonts/base.png"), MathUtil.toFixed(10));
        cone.moveTo(new Vec2(MathUtil.toFixed(140), MathUtil.toFixed(138)));
        TrackSprite[] cones = {cone};
        place(car, 200, 200, 28);
        int moved = 0;
        for (int frame = 0; frame < 120; frame++) {
            int x = cone.position.x;
            car.updateControls();
            car.updateMovement();
            rules.checkPickups(car, cones);
            cone.update();
            cone.updateTile();
            car.integrateAngle(GameConfig.frameTime);
            car.integrate(GameConfig.frameTime);
            car.computeCorners();
            moved = cone.position.x - x;
        }
        assertTrue(cone.position.x < MathUtil.toFixed(139));
        assertEquals(0, moved, 20);
    }

    @Test
    public void fuelDrainsWithSpeedAndRefillsOnlyWhenLow() {
        car.speed = MathUtil.toFixed(20);
        car.updateControls();
        assertEquals(9996, car.energy);

        car.energy = 5000;
        place(car, 5 * 32 + 16, 5 * 16, 0);
        rules.updatePlayer(map, car);
        assertEquals(7000, car.energy);
        assertEquals(0, map.getTileFlag(4, 5));

        car.energy = 9000;
        place(car, 5 * 32 + 16, 11 * 16, 0);
        rules.updatePlayer(map, car);
        assertEquals(9000, car.energy);
        assertEquals(3, map.getTileFlag(10, 5));
    }

    @Test
    public void boostAndDizzinessLastTheirTimers() throws Exception {
        int base = ((Integer) Harness.get(car, "baseSpeed")).intValue();
        car.speed = MathUtil.toFixed(20);
        place(car, 5 * 32 + 16, 7 * 16, 0);
        rules.updatePlayer(map, car);
        assertTrue(car.boosting);
        assertEquals(base + MathUtil.toFixed(10), Harness.get(car, "baseSpeed"));
        for (int i = 0; i < 50; i++) {
            car.updateControls();
        }
        assertTrue(car.boosting);
        car.updateControls();
        assertFalse(car.boosting);
        assertEquals(base, Harness.get(car, "baseSpeed"));

        place(car, 1 * 32 + 16, 13 * 16, 0);
        rules.updatePlayer(map, car);
        assertTrue(car.dizzy);
        assertEquals(0, car.cruiseSpeed);
        for (int i = 0; i < 20; i++) {
            car.updateControls();
        }
        assertTrue(car.dizzy);
        car.updateControls();
        assertFalse(car.dizzy);
        assertEquals(base, car.cruiseSpeed);
    }
}
