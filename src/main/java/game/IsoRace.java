/*
 * Runs the lifecycle of a racing game. On first start it restores settings, upgrade levels,
 * credits, points, track progress and a ten-entry high-score table from a record store, then shows
 * the main menu. startRace and startMenu swap between the menu and race screens. Each swap
 * releases one screen's images through ImageCache before loading the other's, and startMenu saves
 * the configuration on the way back. All settings live in static fields so every screen reads the
 * same values, and saveConfiguration writes them in the exact order startApp reads them.
 * getBoundleFile fills the shared string table that getString and getCharArray read.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Controller;
import unnamed.ImageCache;
import unnamed.MidletHost;
import unnamed.UpgradeMenu;

public class IsoRace extends MIDlet {

   private MidletHost audio;
   /**
    * drawMap in MapView clips to these two values, so they must be set before the map is drawn.
    */
   public static int SCREEN_WIDTH = 0;
   public static int SCREEN_HEIGHT = 0;
   public static int R_FUNCTION = -7;
   public static int L_FUNCTION = -6;
   public static byte cfg_lang = 0;
   public static byte cfg_game_mode = 0;
   public static byte currentSelectedTrack = 0;
   public static byte championshipTrack = 0;
   /**
    * Default used only when no saved record exists; otherwise the stored byte replaces it.
    */
   public static byte cfg_unlockedTrack = 9;
   public static byte selectedCar = 0;
   /**
    * Parallel to cfg_scores: index i of one belongs to index i of the other, and putHighScore
    * keeps the pairs ordered from highest score down.
    */
   public static String[] cfg_nicks = {"HENRIK", "FREDY", "ALEX", "JOHN", "BELLA", "TONNY", "ANDY", "BOLEK", "LOLEK", "MORYC"};
   public static int[] cfg_scores = {99000, 67890, 13560, 12345, 900, 800, 400, 300, 100, 80};
   /**
    * True when a championship can be resumed; startRace then starts at championshipTrack and
    * forces game mode 1.
    */
   public static boolean cfg_kontynuacja;
   public static boolean cfg_vibration = true;
   public static boolean cfg_sound = false;
   public static boolean cfg_music = false;
   /**
    * Filled by getBoundleFile, with values stored upper-cased.
    */
   private static Hashtable strings = new Hashtable();
   private RaceScreen raceScreen = null;
   private MainMenu menuScreen = null;
   /**
    * Created once in startApp and handed to every RaceScreen that startRace builds.
    */
   private UpgradeMenu gameState = null;

   /**
    * Reads record 1, whose layout must match saveConfiguration byte for byte: language, four
    * flags, car, three upgrade levels, credits, points, three track bytes, then ten name and score
    * pairs. If the store does not exist, openRecordStore throws, the exception is printed and the
    * static defaults stay.
    */
   public void startApp() {
      // startApp runs again when the platform resumes the MIDlet; the screens already running stay.
      if (audio != null) {
         return;
      }
      RecordStore sRecord = null;
      try {
         if ((sRecord = RecordStore.openRecordStore("cfgvb36", false)) != null && sRecord.getNumRecords() > 0) {
            byte[] sRec = sRecord.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(sRec, 0, sRec.length));
            cfg_lang = in.readByte();
            cfg_sound = in.readBoolean();
            cfg_music = in.readBoolean();
            cfg_vibration = in.readBoolean();
            cfg_kontynuacja = in.readBoolean();
            selectedCar = in.readByte();
            Controller.upgradeLevels[0] = in.readByte();
            Controller.upgradeLevels[1] = in.readByte();
            Controller.upgradeLevels[2] = in.readByte();
            Controller.credits = in.readInt();
            Controller.points = in.readInt();
            System.out.println("upgradeLevel[0]=" + Controller.upgradeLevels[0]);
            System.out.println("upgradeLevel[1]=" + Controller.upgradeLevels[1]);
            System.out.println("upgradeLevel[2]=" + Controller.upgradeLevels[2]);
            System.out.println("playerCash=" + Controller.credits);
            System.out.println("playerScore=" + Controller.points);
            championshipTrack = in.readByte();
            currentSelectedTrack = in.readByte();
            cfg_unlockedTrack = in.readByte();
            // A resume flag with no championship track to resume from is dropped.
            if (cfg_kontynuacja && championshipTrack == 0) {
               cfg_kontynuacja = false;
            }

            // The score table has its own try, so a record too short to hold it keeps the settings
            // already read; pairs read before the failure stay replaced.
            try {
               for (int i = 0; i < cfg_nicks.length; ++i) {
                  cfg_nicks[i] = in.readUTF();
                  cfg_scores[i] = in.readInt();
               }
            } catch (Exception e) {
               ;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // The store is closed whether or not reading succeeded.
         if (sRecord != null) {
            try {
               sRecord.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }

      }

      // sound effects and music cannot be enabled together
      if (cfg_music && cfg_sound) {
         cfg_sound = false;
      }
      // Built once; its non-null value is what the guard at the top of startApp checks.
      audio = new MidletHost(cfg_sound, cfg_music);
      ImageCache.loaded = false;
      
      menuScreen = new MainMenu(this, false, audio);

      // A failed image load is only printed and the menu still starts; loadSprites runs after this
      // load.
      try {
         ImageCache.loadMenuImages(true);
      } catch (IOException e) {
         e.printStackTrace();
      }

      menuScreen.loadSprites();
      menuScreen.serviceRepaints();
      menuScreen.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(menuScreen);
      menuScreen.setState((byte) 0);
      menuScreen.start();
      // A race needs this object, so startRace can only run after startApp has finished.
      gameState = new UpgradeMenu(audio);
      System.gc();
   }

   public void pauseApp() {
   }

   /**
    * Drops the race screen and saves with onlyCreate false, so an existing record is overwritten;
    * any failure is only printed.
    */
   public void destroyApp(boolean unconditional) {
      try {
         raceScreen = null;
         saveConfiguration(false);
         notifyDestroyed();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Clears the table first, so keys from an earlier file are lost. Each entry is a UTF string of
    * the form key=value, read until the end marker or until an exception such as end of stream,
    * which is printed.
    */
   public void getBoundleFile(String file) {
      strings.clear();
      DataInputStream dis = null;

      try {
         dis = new DataInputStream(getClass().getResourceAsStream(file));

         String buf;
         while ((buf = dis.readUTF()) != null && !"//#[ende]".equals(buf)) {
            if (buf == null) {
               break;
            }

            // Splits at the first '=' only, so any later '=' stays in the value; for example
            // "TITLE=Go=On" stores TITLE as "GO=ON".
            strings.put(buf.substring(0, buf.indexOf("=")), buf.substring(buf.indexOf("=") + 1).toUpperCase());
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (dis != null) {
               dis.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Stops the menu before the race is built: the menu gets state -25, its thread stops, and its
    * images are released before the game images load, so both image sets are never held at once.
    */
   public void startRace(byte state) {
      ImageCache.loaded = false;
      menuScreen.setState((byte) -25);
      menuScreen.stop();
      menuScreen = null;
      ImageCache.releaseMenu();
      raceScreen = new RaceScreen(this, audio, gameState);

      try {
         ImageCache.loadGameImages();
         raceScreen.loadFonts();
         raceScreen.createMenuArrow();
         // Marked loaded only when every load above succeeded.
         ImageCache.loaded = true;
      } catch (IOException e) {
         e.printStackTrace();
      }

      // A resumable championship starts at championshipTrack in game mode 1; otherwise the
      // selected track runs and championship progress resets to 0.
      if (cfg_kontynuacja) {
         cfg_game_mode = 1;
         raceScreen.trackIndex = championshipTrack;
      } else {
         raceScreen.trackIndex = currentSelectedTrack;
         championshipTrack = 0;
      }

      Display.getDisplay(this).setCurrent(raceScreen);
      raceScreen.startThread();
      raceScreen.setState(state);
      System.gc();
   }

   /**
    * Needs a live raceScreen, so it is only valid after startRace. In game mode 1, a track index
    * above 0 is kept as championship progress; for example, index 3 saves championshipTrack 3 with
    * the resume flag set. Every other case clears the flag.
    */
   public void startMenu(boolean menuFlag, boolean extraFlag, byte state, MidletHost audio2) throws IOException {
      if (cfg_game_mode == 1) {
         if (raceScreen.trackIndex > 0) {
            cfg_kontynuacja = true;
            championshipTrack = (byte) raceScreen.trackIndex;
         } else {
            cfg_kontynuacja = false;
         }
      } else {
         cfg_kontynuacja = false;
      }

      try {
         // Saving happens before the race screen is released, and any failure is ignored so the
         // menu still appears.
         saveConfiguration(false);
      } catch (Exception e) {
         ;
      }

      raceScreen.setState((byte) -25);
      raceScreen.stopThread();
      raceScreen.releaseResources();
      ImageCache.releaseGame();
      ImageCache.loaded = false;
      raceScreen = null;
      // The audio2 argument, not the audio field, goes to the new menu.
      menuScreen = new MainMenu(this, menuFlag, audio2);

      try {
         ImageCache.loadMenuImages(false);
      } catch (IOException e) {
         e.printStackTrace();
      }

      menuScreen.loadSprites();
      menuScreen.serviceRepaints();
      menuScreen.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(menuScreen);
      menuScreen.start();
      menuScreen.setState(state);
      System.gc();
   }

   public static String getString(String key) {
      // Hashtable returns null for a key that was never loaded.
      return (String) strings.get(key);
   }

   public static char[] getCharArray(String key) {
      // The key must be present in the loaded table.
      return ((String) strings.get(key)).toCharArray();
   }

   /**
    * Uses a fixed 20 ms pulse; any Throwable from the display is swallowed.
    */
   public final void makeVibra() {
      try {
         Display.getDisplay(this).vibrate(20);
      } catch (Throwable e) {
         ;
      }

   }

   public final void makeVibra(int duration) {
      try {
         Display.getDisplay(this).vibrate(duration);
      } catch (Throwable e) {
         ;
      }

   }

   /**
    * Builds the whole record in memory, then stores it as record 1. An empty store always gets a
    * new record. With onlyCreate true an existing record is left untouched, and with false it is
    * overwritten. Any failure is dropped without a message.
    */
   public void saveConfiguration(boolean onlyCreate) {
      RecordStore sRecord = null;
      try {
         sRecord = RecordStore.openRecordStore("cfgvb36", true);
         // The initial size of 1 is only a starting capacity; the stream grows as bytes are
         // written.
         ByteArrayOutputStream bos = new ByteArrayOutputStream(1);
         DataOutputStream dos = new DataOutputStream(bos);
         dos.writeByte(cfg_lang);
         dos.writeBoolean(cfg_sound);
         dos.writeBoolean(cfg_music);
         dos.writeBoolean(cfg_vibration);
         dos.writeBoolean(cfg_kontynuacja);
         dos.writeByte(selectedCar);
         dos.writeByte(Controller.upgradeLevels[0]);
         dos.writeByte(Controller.upgradeLevels[1]);
         dos.writeByte(Controller.upgradeLevels[2]);
         dos.writeInt(Controller.credits);
         dos.writeInt(Controller.points);
         dos.writeByte(championshipTrack);
         dos.writeByte(currentSelectedTrack);
         dos.writeByte(cfg_unlockedTrack);
         for (int i = 0; i < cfg_nicks.length; ++i) {
            dos.writeUTF(cfg_nicks[i]);
            dos.writeInt(cfg_scores[i]);
         }
         dos.flush();
         dos.close();
         byte[] sRec = bos.toByteArray();
         if (sRecord.getNumRecords() == 0) {
            sRecord.addRecord(sRec, 0, sRec.length);
         } else if (!onlyCreate) {
            sRecord.setRecord(1, sRec, 0, sRec.length);
         }
      } catch (Exception e) {
         ;
      } finally {
         if (sRecord != null) {
            try {
               sRecord.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }
      }
   }

   /**
    * Finds the first entry with a strictly lower score, shifts that entry and all later ones down
    * by one, dropping the last, and inserts the new pair there. Equal scores land below existing
    * ones. For example, with the default table, 500 goes to index 6 ahead of 400, and 80 falls off
    * the end.
    */
   public void putHighScore(String nick, int score) {
      int index = -1;

      for (int i = 0; i < cfg_nicks.length; ++i) {
         if (score > cfg_scores[i]) {
            index = i;
            break;
         }
      }

      if (index > -1) {
         for (int i = cfg_nicks.length - 1; i > index; --i) {
            cfg_nicks[i] = cfg_nicks[i - 1];
            cfg_scores[i] = cfg_scores[i - 1];
         }

         cfg_nicks[index] = nick;
         cfg_scores[index] = score;
      }

   }

   /**
    * Uses the same strict comparison as putHighScore, so true means putHighScore will insert the
    * score.
    */
   public boolean isNewRecord(int score) {
      for (int i = 0; i < cfg_nicks.length; ++i) {
         if (score > cfg_scores[i]) {
            return true;
         }
      }

      return false;
   }
}
