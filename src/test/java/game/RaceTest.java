package game;

import static game.Harness.DOWN;
import static game.Harness.FIRE;
import static game.Harness.RIGHT_SOFT;
import static game.Harness.UP;
import static game.Harness.cell;
import static game.Harness.find;
import static game.Harness.get;
import static game.Harness.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Controller;
import unnamed.MathUtil;
import unnamed.Player;
import unnamed.Seeker;
import unnamed.Vec2;

public class RaceTest {

    private static Player player(RaceScreen race) throws Exception {
        return (Player) get(race, "player");
    }

    private static void driveOnto(RaceScreen race, int flag) throws Exception {
        TileMap map = (TileMap) get(race, "trackView");
        int[] at = find(map, flag);
        Player p = player(race);
        p.moveTo(cell(at[0], at[1]));
        p.computeCorners();
        ((Controller) get(race, "raceProgress")).updatePlayer(map, p);
    }

    private static RaceScreen paused(RaceScreen race) throws Exception {
        press(race, RIGHT_SOFT);
        assertTrue((Boolean) get(race, "paused"));
        return race;
    }

    @Test
    public void modeCarAndTrackStartThatRace() throws Exception {
        RaceScreen race = Harness.startRace(0, 2, 3);
        assertEquals(3, race.trackIndex);
        assertEquals(2, IsoRace.selectedCar);
        DataInputStream map = new DataInputStream(getClass().getResourceAsStream("/track4.map"));
        assertEquals(map.readByte(), TileMap.mapWidth);
        assertEquals(map.readByte(), TileMap.mapHeight);
        assertEquals(3, ((Seeker[]) get(race, "aiCars")).length);
        assertEquals(4, ((java.util.Vector) get(race, "racers")).size());
    }

    @Test
    public void aFrameMovesThePlayerForward() throws Exception {
        RaceScreen race = Harness.startRace(0, 0, 0);
        Player p = player(race);
        Vec2 start = new Vec2(p.position.x, p.position.y);
        Harness.pause(400);
        Vec2 moved = new Vec2(p.position.x - start.x, p.position.y - start.y);
        assertTrue(moved.length() > unnamed.MathUtil.toFixed(4));
        // track 1 starts heading up and left, towards waypoint 1
        assertTrue(moved.x < 0 && moved.y < 0);
        assertTrue(p.speed > 0);
    }

    @Test
    public void aLapCountsAfterLineOneLineTwoAndTheFinish() throws Exception {
        RaceScreen race = paused(Harness.startRace(0, 0, 0));
        Player p = player(race);
        driveOnto(race, 8);
        driveOnto(race, 10);
        driveOnto(race, 8);
        assertEquals(1, p.combo);
        driveOnto(race, 9);
        driveOnto(race, 10);
        driveOnto(race, 8);
        assertEquals(2, p.combo);
        assertEquals("2", new String(((Controller) get(race, "raceProgress")).lapText));
    }

    @Test
    public void positionsFollowLapsAndTheStandingsBarFollowsWaypoints() throws Exception {
        RaceScreen race = Harness.startRace(0, 0, 0);
        Player p = player(race);
        Seeker[] bots = (Seeker[]) get(race, "aiCars");
        p.combo = 2;
        Harness.pause(150);
        assertEquals(1, p.direction);
        p.combo = 1;
        for (int i = 0; i < bots.length; i++) {
            bots[i].combo = 2;
        }
        Harness.pause(150);
        assertEquals(4, p.direction);
        int[] offsets = (int[]) get(race, "carOffsets");
        int bar = unnamed.ImageCache.getGame("/gfx/topline.png").getWidth();
        int length = ((Integer) get(race, "trackLength")).intValue();
        assertEquals(bots[1].waypoint * bar / length, offsets[2], bar / length);
    }

    @Test
    public void pickupsAreTakenOffTheMap() throws Exception {
        RaceScreen race = paused(Harness.startRace(0, 0, 0));
        Player p = player(race);
        TileMap map = (TileMap) get(race, "trackView");
        int[] points = find(map, 4);
        int before = Controller.pendingPoints;
        driveOnto(race, 4);
        assertEquals(before + 100, Controller.pendingPoints);
        assertEquals(0, map.getTileFlag(points[1], points[0]));
        assertTrue(p.bumped);

        p.speed = unnamed.MathUtil.toFixed(20);
        driveOnto(race, 2);
        assertTrue(p.boosting);
    }

    @Test
    public void aRoadSignShowsForTenFrames() throws Exception {
        RaceScreen race = paused(Harness.startRace(0, 0, 0));
        Controller rules = (Controller) get(race, "raceProgress");
        driveOnto(race, 41);
        assertEquals(10, rules.signTimer);
        assertEquals(1, rules.signIndex);
        press(race, FIRE);
        Harness.pause(600);
        assertEquals(0, rules.signTimer);
    }

    @Test
    public void theFinishShowsTheResultAndFireReturnsToTheMenu() throws Exception {
        RaceScreen race = Harness.startRace(0, 0, 0);
        player(race).combo = 3;
        Harness.pause(150);
        assertEquals(10, ((Byte) get(race, "raceStatus")).intValue());
        assertTrue(player(race).finished);
        press(race, FIRE);
        assertEquals(1, ((Byte) get(Harness.screen(MainMenu.class), "state")).intValue());
    }

    @Test
    public void runningOutOfFuelEndsTheRace() throws Exception {
        RaceScreen race = Harness.startRace(0, 0, 0);
        player(race).energy = 0;
        Harness.pause(150);
        assertEquals(10, ((Byte) get(race, "raceStatus")).intValue());
    }

    /**
     * On every track a car at top speed along the waypoint line, taking fuel by the race's own
     * rules frame by frame, ends both laps with at least 2000 fuel.
     */
    @Test
    public void everyTracksCansCarryACarAlongItsLineThroughBothLaps() throws Exception {
        int step = MathUtil.multiply(GameConfig.baseSpeed, GameConfig.frameTime);
        for (int track = 0; track < 10; track++) {
            RaceScreen race = paused(Harness.startRace(0, 0, track));
            TileMap map = (TileMap) get(race, "trackView");
            Controller rules = (Controller) get(race, "raceProgress");
            int[][] line = (int[][]) get(race, "waypoints");
            Player p = player(race);
            for (int i = 0; i < 2 * line.length; i++) {
                int[] from = line[i % line.length], to = line[(i + 1) % line.length];
                int dx = to[0] - from[0], dy = 2 * (to[1] - from[1]);
                int frames = (MathUtil.toFixed((int) Math.hypot(dx, dy)) + step - 1) / step;
                for (int f = 1; f <= frames; f++) {
                    p.moveTo(new Vec2(MathUtil.toFixed(from[0] + dx * f / frames), MathUtil.toFixed(2 * from[1] + dy * f / frames)));
                    p.computeCorners();
                    p.speed = GameConfig.baseSpeed;
                    p.updateControls();
                    rules.updatePlayer(map, p);
                }
            }
            assertTrue("track " + (track + 1) + " ends with fuel " + p.energy, p.energy >= 2000);
        }
    }

    @Test
    public void pauseMenuTogglesAndResumes() throws Exception {
        IsoRace.cfg_vibration = true;
        IsoRace.cfg_music = true;
        IsoRace.cfg_sound = false;
        RaceScreen race = paused(Harness.startRace(0, 0, 0));
        // the platform pauses the MIDlet (a call) and resumes it: the race stays on
        Harness.midlet().pauseApp();
        Harness.midlet().startApp();
        assertSame(race, Display.getDisplay(Harness.midlet()).getCurrent());
        press(race, DOWN, DOWN, FIRE);
        assertFalse(IsoRace.cfg_vibration);
        press(race, DOWN, FIRE);
        assertTrue(IsoRace.cfg_sound);
        assertFalse(IsoRace.cfg_music);
        press(race, UP, UP, UP, FIRE);
        assertFalse((Boolean) get(race, "paused"));

        paused(race);
        press(race, UP, FIRE);
        assertEquals(20, ((Integer) get(race, "state")).intValue());
        IsoRace.cfg_sound = false;
    }

    @Test
    public void scrollingLeftRedrawsEveryRowOfTheTrackBuffer() throws Exception {
        RaceScreen race = paused(Harness.startRace(0, 0, 0));
        TileMap map = (TileMap) get(race, "trackView");
        int cols = (Integer) get(map, "viewTilesX");
        int rows = (Integer) get(map, "viewTilesY");
        int w = TileMap.tileWidth;
        int h = TileMap.halfTileHeight;
        // the column scrolled in, over two fills: every row of it is drawn, so no fill shows
        int[][] strip = new int[2][w * rows * h];
        for (int i = 0; i < 2; i++) {
            Image buffer = Image.createImage(cols * w, rows * h);
            Graphics g = buffer.getGraphics();
            g.setColor(i == 0 ? 0xff00ff : 0x00ff00);
            g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            MapView view = new MapView(cols, rows);
            view.bufCol = 4;
            view.setBufferPos(3 * w, 0);
            view.scrollBuffer(map, (Image) get(map, "tilesImage"), g, g, buffer);
            buffer.getRGB(strip[i], 0, w, 0, 0, w, rows * h);
        }
        // the top edge is left to the row above, which the buffer does not hold
        for (int y = h; y < rows * h; y++) {
            for (int x = 0; x < w; x++) {
                assertEquals("pixel " + x + "," + y, strip[0][y * w + x], strip[1][y * w + x]);
            }
        }
    }
}
