package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class HighScoreTest {

    private final String[] nicks = IsoRace.cfg_nicks;
    private final int[] scores = IsoRace.cfg_scores;

    @After
    public void restoreTable() {
        IsoRace.cfg_nicks = nicks;
        IsoRace.cfg_scores = scores;
    }

    @Test
    public void insertsBeforeTheFirstScoreItBeatsAndDropsTheLast() {
        IsoRace.cfg_nicks = new String[] {"A", "B", "C"};
        IsoRace.cfg_scores = new int[] {300, 200, 100};
        IsoRace race = Harness.midlet();

        assertTrue(race.isNewRecord(101));
        assertFalse(race.isNewRecord(100));

        race.putHighScore("TIE", 200);
        assertArrayEquals(new int[] {300, 200, 200}, IsoRace.cfg_scores);
        assertEquals("TIE", IsoRace.cfg_nicks[2]);

        race.putHighScore("TOP", 400);
        assertArrayEquals(new String[] {"TOP", "A", "B"}, IsoRace.cfg_nicks);
        assertArrayEquals(new int[] {400, 300, 200}, IsoRace.cfg_scores);

        race.putHighScore("LOW", 50);
        assertArrayEquals(new int[] {400, 300, 200}, IsoRace.cfg_scores);
    }
}
