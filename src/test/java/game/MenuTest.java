package game;

import static game.Harness.DOWN;
import static game.Harness.FIRE;
import static game.Harness.LEFT_SOFT;
import static game.Harness.get;
import static game.Harness.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import unnamed.BitmapFont;

public class MenuTest {

    @After
    public void english() throws Exception {
        MainMenu menu = Harness.mainMenu();
        menu.setState((byte) 4);
        Harness.set(menu, "subSelection", (byte) 0);
        press(menu, FIRE);
    }

    @Test
    public void mainListOpensTheStateOfEachEntry() throws Exception {
        IsoRace.cfg_kontynuacja = false;
        MainMenu menu = Harness.mainMenu();
        assertArrayEquals(new String[] {"NEW GAME", "SETTINGS", "HELP", "LANGUAGE", "HIGH SCORES", "ABOUT", "EXIT"},
                java.util.Arrays.copyOfRange((String[]) get(menu, "menuItems"), 1, 8));
        assertEquals(1, ((Byte) get(menu, "selected")).intValue());
        int[] opened = {7, 2, 3, 4, 5, 6, 10};
        for (int i = 0; i < opened.length; i++) {
            Harness.set(menu, "selected", (byte) (i + 1));
            press(menu, FIRE);
            assertEquals(opened[i], ((Byte) get(menu, "state")).intValue());
            press(menu, LEFT_SOFT);
            assertEquals(1, ((Byte) get(menu, "state")).intValue());
        }
        // the list wraps from the last entry to the first shown one, past the hidden continue
        Harness.set(menu, "selected", (byte) 7);
        press(menu, DOWN);
        assertEquals(1, ((Byte) get(menu, "selected")).intValue());
    }

    @Test
    public void settingsToggleMusicAgainstSoundAndVibration() throws Exception {
        MainMenu menu = Harness.mainMenu();
        IsoRace.cfg_music = false;
        IsoRace.cfg_sound = true;
        IsoRace.cfg_vibration = true;
        menu.setState((byte) 2);
        Harness.set(menu, "subSelection", (byte) 0);
        press(menu, FIRE);
        assertTrue(IsoRace.cfg_music);
        assertFalse(IsoRace.cfg_sound);
        press(menu, DOWN, DOWN, FIRE);
        assertFalse(IsoRace.cfg_vibration);
        press(menu, FIRE);
        assertTrue(IsoRace.cfg_vibration);
        press(menu, Harness.UP, FIRE);
        assertTrue(IsoRace.cfg_sound);
        assertFalse(IsoRace.cfg_music);
    }

    @Test(timeout = 20000)
    public void helpIsWrappedToTheScreenAndScrolls() throws Exception {
        MainMenu menu = Harness.mainMenu();
        menu.setState((byte) 3);
        Vector lines = (Vector) get(menu, "lines");
        assertTrue(lines.size() > 10);
        for (int i = 0; i < lines.size(); i++) {
            // spaces are not counted against the width
            char[] glyphs = lines.elementAt(i).toString().replace(" ", "").toCharArray();
            assertTrue(lines.elementAt(i).toString(), Fonts.baseFont.measure(glyphs) <= 4 * menu.getWidth() / 5);
        }
        Harness.pause(100);
        press(menu, DOWN);
        assertEquals(1, ((Byte) get(menu, "lineOffset")).intValue());

        // a word wider than the screen is cut where it overflows, and no text is lost
        String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        Method wrap = MainMenu.class.getDeclaredMethod("wrapText", String.class, int.class, BitmapFont.class);
        wrap.setAccessible(true);
        wrap.invoke(menu, "GO " + word + "^" + word, 4 * menu.getWidth() / 5, Fonts.baseFont);
        lines = (Vector) get(menu, "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i).toString().trim());
        }
        assertEquals("GO" + word + word, text.toString());
    }

    @Test
    public void languageSwitchRelabelsTheMenu() throws Exception {
        MainMenu menu = Harness.mainMenu();
        menu.setState((byte) 4);
        press(menu, DOWN, FIRE);
        assertEquals(1, IsoRace.cfg_lang);
        assertEquals("NOWA GRA", ((String[]) get(menu, "menuItems"))[1]);
        assertEquals("WRÓĆ", IsoRace.getString("m_back"));
    }
}
