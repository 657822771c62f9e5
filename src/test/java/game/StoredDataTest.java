/*
 * Checks the settings record that the midlet keeps as record 1 of the "cfgvb36" record store, and
 * the loading of text bundles. Each settings test changes static fields of IsoRace and Controller,
 * then saves or plants a record and restarts the harness so the fields are read back from the
 * store. The after-method puts the defaults back, saves them and restarts, so each test starts
 * from the same record. The bundle test writes its own bundle files and loads them by resource
 * path.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import unnamed.Controller;

/** The settings record in the record store and the text bundles. */
public class StoredDataTest {

    /**
     * JUnit builds a new instance for each test, so these hold the high-score table as it stood
     * before that test. They are clones so that writes into the live arrays during the test do not
     * reach them.
     */
    private final String[] nicks = IsoRace.cfg_nicks.clone();
    private final int[] scores = IsoRace.cfg_scores.clone();

    @After
    public void restore() throws Exception {
        // The arrays and flags are put back before the save below, so the store holds the defaults
        // rather than whatever the test left.
        IsoRace.cfg_nicks = nicks;
        IsoRace.cfg_scores = scores;
        IsoRace.cfg_lang = 0;
        IsoRace.cfg_kontynuacja = false;
        IsoRace.cfg_sound = false;
        IsoRace.cfg_music = false;
        // Stops the running menu, writes the restored values into the store, then restarts so the
        // next test loads them.
        Harness.mainMenu().stop();
        Harness.midlet().saveConfiguration(false);
        Harness.restart();
    }

    /**
     * Reads record 1 raw. Passing true creates the store if it is missing, and the store is closed
     * again afterwards.
     */
    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("cfgvb36", true);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return bytes;
    }

    /**
     * setRecord needs record 1 to exist already. The harness is restarted afterwards, so the
     * midlet loads its settings from exactly these bytes.
     */
    private static void restart(byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("cfgvb36", true);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        Harness.mainMenu().stop();
        Harness.restart();
    }

    @Test
    public void settingsAreWrittenAndReadByteForByte() throws Exception {
        IsoRace midlet = Harness.midlet();
        Harness.mainMenu();
        IsoRace.cfg_lang = 3;
        IsoRace.cfg_sound = true;
        IsoRace.cfg_music = false;
        IsoRace.cfg_vibration = false;
        IsoRace.cfg_kontynuacja = true;
        IsoRace.selectedCar = 2;
        Controller.upgradeLevels[0] = 1;
        Controller.upgradeLevels[1] = 2;
        Controller.upgradeLevels[2] = 0;
        Controller.credits = 4500;
        Controller.points = 12000;
        IsoRace.championshipTrack = 4;
        IsoRace.currentSelectedTrack = 6;
        midlet.saveConfiguration(false);

        byte[] saved = record();
        // Expected layout: a language byte, then four booleans (sound, music, vibration, continue
        // flag). Next come the car byte, three upgrade bytes, and credits and points as ints. Then
        // the championship-track and selected-track bytes, a byte of 9, and ten nick and score
        // pairs.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        assertEquals(3, in.readByte());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(2, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals(0, in.readByte());
        assertEquals(4500, in.readInt());
        assertEquals(12000, in.readInt());
        assertEquals(4, in.readByte());
        assertEquals(6, in.readByte());
        assertEquals(9, in.readByte());
        for (int i = 0; i < 10; i++) {
            assertEquals(IsoRace.cfg_nicks[i], in.readUTF());
            assertEquals(IsoRace.cfg_scores[i], in.readInt());
        }
        // read() returning -1 proves nothing follows the last score.
        assertEquals(-1, in.read());

        // These fields are cleared so the asserts after the restart can only pass if the values
        // came back from the record.
        IsoRace.cfg_lang = 0;
        IsoRace.selectedCar = 0;
        Controller.credits = 0;
        IsoRace.championshipTrack = 0;
        restart(saved);
        assertEquals(3, IsoRace.cfg_lang);
        assertEquals(2, IsoRace.selectedCar);
        assertEquals(4500, Controller.credits);
        assertEquals(4, IsoRace.championshipTrack);
        assertTrue(IsoRace.cfg_kontynuacja);
        // The string lookup follows the reloaded language, so language 3 gives this text.
        assertEquals("CONTINUAR", IsoRace.getString("m_continuation"));
    }

    @Test
    public void aRecordThatEndsEarlyKeepsWhatItHolds() throws Exception {
        // Builds a record by hand that follows the saved layout but stops inside the second
        // high-score pair.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeByte(3);
        // Upgrade levels 0, 0 and 1.
        out.write(new byte[] {0, 0, 1});
        out.writeInt(700);
        out.writeInt(2100);
        out.writeByte(0);
        out.writeByte(2);
        out.writeByte(9);
        out.writeUTF("ZED");
        out.writeInt(123456);
        // This nick has no score after it, so the record ends in the middle of a pair.
        out.writeUTF("CUT");
        restart(bytes.toByteArray());

        // Every field before the cut is taken from the record: language 1, music on, car 3, third
        // upgrade 1, points 2100.
        assertEquals(1, IsoRace.cfg_lang);
        assertTrue(IsoRace.cfg_music);
        assertEquals(3, IsoRace.selectedCar);
        assertEquals(1, Controller.upgradeLevels[2]);
        assertEquals(2100, Controller.points);
        // a continue flag without a championship track to resume is dropped
        assertFalse(IsoRace.cfg_kontynuacja);
        assertEquals("ZED", IsoRace.cfg_nicks[0]);
        assertEquals(123456, IsoRace.cfg_scores[0]);
        // the nick read without its score keeps the old score, the rest keep their entries
        assertEquals("CUT", IsoRace.cfg_nicks[1]);
        assertEquals(scores[1], IsoRace.cfg_scores[1]);
        assertEquals(nicks[2], IsoRace.cfg_nicks[2]);
    }

    @Test
    public void aBundleStopsAtAnEntryWithoutEqualsAndReplacesTheLastOne() throws Exception {
        // A bundle is a run of writeUTF strings in key=value form. The files go under
        // target/test-classes so the resource paths below find them.
        writeBundle("target/test-classes/broken.JUTF", "hello=World", "broken", "late=never");
        writeBundle("target/test-classes/ended.JUTF", "first=one", "//#[ende]", "late=never");
        IsoRace midlet = Harness.midlet();

        midlet.getBoundleFile("/broken.JUTF");
        // The value comes back upper-cased. Reading stops at "broken", so the entry after it is
        // never stored.
        assertEquals("WORLD", IsoRace.getString("hello"));
        assertNull(IsoRace.getString("late"));

        // the end marker stops a bundle too; no key of the bundle before survives
        midlet.getBoundleFile("/ended.JUTF");
        assertEquals("ONE", IsoRace.getString("first"));
        assertNull(IsoRace.getString("hello"));
        assertNull(IsoRace.getString("late"));
    }

    /**
     * Each entry gets a two-byte length prefix in modified UTF-8, the form readUTF reads back.
     */
    private static void writeBundle(String path, String... entries) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
        for (int i = 0; i < entries.length; i++) {
            out.writeUTF(entries[i]);
        }
        out.close();
    }
}
