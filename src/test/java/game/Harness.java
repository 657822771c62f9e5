package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.MathUtil;
import unnamed.Vec2;

/**
 * Starts game.IsoRace once in a headless MicroEmulator inside the test JVM (the MIDlet's classes
 * come from the test class path) and drives its screens with the key codes a phone sends.
 */
final class Harness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static IsoRace midlet;

    static synchronized IsoRace midlet() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "game.IsoRace"});
            midlet = (IsoRace) MIDletBridge.getCurrentMIDlet();
            screen(MainMenu.class);
        }
        return midlet;
    }

    /** Waits until the display shows a screen of the given class. */
    static <T> T screen(Class<T> type) {
        for (int i = 0; i < 200; i++) {
            Object current = Display.getDisplay(midlet()).getCurrent();
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            pause(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on the display");
    }

    /** Starts the MIDlet again as a new one (no sound host yet), reading the settings record. */
    static void restart() throws Exception {
        set(midlet(), "audio", null);
        midlet.startApp();
    }

    /** The main list, whatever screen is showing. */
    static MainMenu mainMenu() throws Exception {
        Object current = Display.getDisplay(midlet()).getCurrent();
        if (current instanceof RaceScreen) {
            // the shop has released the race: leave it the way a player does, into the next race
            RaceScreen race = (RaceScreen) current;
            if (((Integer) get(race, "state")).intValue() == 31) {
                press(race, LEFT_SOFT);
            }
            if (((Integer) get(race, "state")).intValue() == 20) {
                press(race, RIGHT_SOFT);
            }
            midlet.startMenu(true, false, (byte) 1, (unnamed.MidletHost) get(midlet, "audio"));
        }
        MainMenu menu = screen(MainMenu.class);
        menu.setState((byte) 1);
        return menu;
    }

    /** Presses and releases a key, then waits for the repaint that lets the next key in. */
    static void press(Canvas canvas, int keyCode) throws Exception {
        String busy;
        if (canvas instanceof MainMenu) {
            ((MainMenu) canvas).keyPressed(keyCode);
            ((MainMenu) canvas).keyReleased(keyCode);
            busy = "keyBusy";
        } else {
            ((RaceScreen) canvas).keyPressed(keyCode);
            ((RaceScreen) canvas).keyReleased(keyCode);
            busy = "inKeyHandling";
        }
        for (int i = 0; i < 100 && Boolean.TRUE.equals(get(canvas, busy)); i++) {
            pause(10);
        }
    }

    static void press(Canvas canvas, int... keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            press(canvas, keyCodes[i]);
        }
    }

    /** From the main list: new game, a mode, a car and (single race) a track, to the running race. */
    static RaceScreen startRace(int mode, int car, int track) throws Exception {
        MainMenu menu = mainMenu();
        set(menu, "selected", (byte) 1);
        IsoRace.cfg_game_mode = (byte) mode;
        press(menu, FIRE, FIRE);
        for (int i = 0; i < car; i++) {
            press(menu, RIGHT);
        }
        press(menu, FIRE);
        if (mode == 0) {
            for (int i = 0; i < track; i++) {
                press(menu, RIGHT);
            }
            press(menu, FIRE);
        }
        RaceScreen race = screen(RaceScreen.class);
        return go(race);
    }

    /** From the track preview into the race by fire, with the countdown cut short. */
    static RaceScreen go(RaceScreen race) throws Exception {
        while (((Integer) get(race, "state")).intValue() != 20) {
            pause(20);
        }
        press(race, FIRE);
        set(race, "countdown", (byte) 0);
        while (((Byte) get(race, "raceStatus")).byteValue() != 0) {
            pause(20);
        }
        return race;
    }

    /** World position of the centre of a map cell (the same sum as Bumper.placeMarker). */
    static Vec2 cell(int col, int row) {
        int x = row % 2 == 0 ? col * 32 + 16 : col * 32 + 32;
        return new Vec2(MathUtil.toFixed(x), MathUtil.toFixed((row + 1) * 16));
    }

    /** The first cell of the loaded map that carries the flag, as {col, row}. */
    static int[] find(TileMap map, int flag) {
        for (int row = 0; row < TileMap.mapHeight; row++) {
            for (int col = 0; col < TileMap.mapWidth; col++) {
                if (map.getTileFlag(row, col) == flag) {
                    return new int[] {col, row};
                }
            }
        }
        throw new AssertionError("no flag " + flag);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Harness() {
    }
}
