package game;

import static game.Harness.FIRE;
import static game.Harness.LEFT_SOFT;
import static game.Harness.RIGHT;
import static game.Harness.RIGHT_SOFT;
import static game.Harness.UP;
import static game.Harness.get;
import static game.Harness.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Controller;
import unnamed.Player;
import unnamed.Seeker;

public class ChampionshipTest {

    private static final int KEY_0 = 48;

    private static RaceScreen wonFirstTrack() throws Exception {
        RaceScreen race = Harness.startRace(1, 1, 0);
        assertEquals(0, race.trackIndex);
        Controller.pendingPoints = 300;
        press(race, KEY_0);
        assertEquals(10, ((Byte) get(race, "raceStatus")).intValue());
        assertTrue((Boolean) get(race, "advanceToNextTrack"));
        return race;
    }

    /** Fire on the result opens the shop, which keeps its cursor between visits: start it at the top. */
    private static Object shop(RaceScreen race) throws Exception {
        press(race, FIRE);
        Object shop = get(race, "overlay");
        Harness.set(shop, "focusArea", 0);
        Harness.set(shop, "selectedIndex", 0);
        Harness.set(shop, "selectedLevel", 0);
        return shop;
    }

    @Test
    public void aWinGivesPointsCashAndTheShop() throws Exception {
        IsoRace.currentSelectedTrack = 4;
        RaceScreen race = wonFirstTrack();
        // 0 again on the result counts nothing twice
        press(race, KEY_0);
        assertEquals(1300, Controller.points);
        assertEquals(1500, Controller.credits);
        assertEquals(0, Controller.pendingPoints);
        assertEquals(1, race.trackIndex);
        assertTrue(IsoRace.cfg_kontynuacja);
        press(race, FIRE);
        assertEquals(31, ((Integer) get(race, "state")).intValue());
    }

    @Test
    public void theShopSellsALevelRefusesWithoutCashAndTheNextCarHasIt() throws Exception {
        RaceScreen race = wonFirstTrack();
        Object shop = shop(race);
        press(race, UP, FIRE);
        assertEquals(1, Controller.upgradeLevels[0]);
        assertEquals(500, Controller.credits);
        press(race, RIGHT, FIRE);
        assertEquals(1, Controller.upgradeLevels[0]);
        assertEquals(500, Controller.credits);
        assertTrue((Boolean) get(shop, "showNoMoney"));
        press(race, KEY_0, FIRE);
        assertEquals(2, Controller.upgradeLevels[0]);
        assertEquals(1500, Controller.credits);

        press(race, LEFT_SOFT);
        assertEquals(20, ((Integer) get(race, "state")).intValue());
        Harness.go(race);
        Player p = (Player) get(race, "player");
        Player plain = new Player(null, null, null);
        plain.loadStats(1, false);
        Controller.upgradeLevels[0] = 2;
        assertEquals(((Integer) get(plain, "baseSpeed")) + 2 * unnamed.MathUtil.toFixed(5), get(p, "baseSpeed"));
    }

    @Test
    public void aLossShowsNotQualifiedAndFireRestartsTheTrack() throws Exception {
        RaceScreen race = Harness.startRace(1, 0, 0);
        Seeker[] bots = (Seeker[]) get(race, "aiCars");
        for (int i = 0; i < bots.length; i++) {
            bots[i].combo = 3;
        }
        Harness.pause(150);
        ((Player) get(race, "player")).combo = 3;
        Harness.pause(150);
        assertEquals(4, ((Player) get(race, "player")).direction);
        assertFalse((Boolean) get(race, "advanceToNextTrack"));
        press(race, FIRE);
        assertEquals(20, ((Integer) get(race, "state")).intValue());
        assertEquals(0, race.trackIndex);
    }

    @Test
    public void winningTheLastTrackSavesTheTypedNameWithTheScore() throws Exception {
        RaceScreen race = Harness.startRace(1, 0, 0);
        race.trackIndex = 9;
        Controller.points = 67000;
        press(race, KEY_0);
        MainMenu menu = Harness.screen(MainMenu.class);
        assertEquals(12, ((Byte) get(menu, "state")).intValue());
        assertFalse(IsoRace.cfg_kontynuacja);
        press(menu, '2', '2', '3', LEFT_SOFT, '9');
        press(menu, RIGHT_SOFT);
        assertEquals(1, ((Byte) get(menu, "state")).intValue());
        assertEquals("BW", IsoRace.cfg_nicks[1]);
        assertEquals(68000, IsoRace.cfg_scores[1]);
    }

    @Test
    public void continueResumesTheSavedChampionshipAfterARestart() throws Exception {
        RaceScreen race = wonFirstTrack();
        shop(race);
        press(race, UP, FIRE, LEFT_SOFT);
        Harness.go(race);
        press(race, RIGHT_SOFT, Harness.DOWN, FIRE);
        MainMenu menu = Harness.screen(MainMenu.class);

        menu.stop();
        IsoRace.cfg_kontynuacja = false;
        IsoRace.championshipTrack = 0;
        IsoRace.selectedCar = 0;
        Controller.credits = 0;
        Controller.upgradeLevels[0] = 0;
        Harness.restart();
        menu = Harness.screen(MainMenu.class);
        Harness.pause(3200);
        assertEquals("CONTINUE", ((String[]) get(menu, "menuItems"))[0]);
        assertEquals(0, ((Byte) get(menu, "selected")).intValue());
        press(menu, FIRE);
        race = Harness.screen(RaceScreen.class);
        assertEquals(1, race.trackIndex);
        assertEquals(1, IsoRace.cfg_game_mode);
        assertEquals(1, IsoRace.selectedCar);
        assertEquals(1, Controller.upgradeLevels[0]);
        assertEquals(500, Controller.credits);
    }
}
