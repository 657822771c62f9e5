/*
 * Loads images by resource path into static caches: one Hashtable each for common, menu and game
 * images, plus a 4 by 17 array of car animation frames. Each load method skips a key already
 * present, so repeat calls are cheap. The batch loaders replace the menu or game table before
 * filling it, and the release methods null those tables. A menu or game getter, or getCarFrames,
 * therefore needs a batch load after the last release.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import game.Fonts;
import game.GameConfig;

public final class ImageCache {
    public static boolean loaded = false;
    private static Hashtable commonImages = new Hashtable();
    private static Hashtable menuImages = new Hashtable();
    private static Hashtable gameImages = new Hashtable();
    /**
     * The first index is the colour 0 to 3, as loadGameImages assigns gray, green, red and yellow;
     * the second is the frame 0 to 16.
     */
    private static Image[][] carImages = new Image[4][17];

    /**
     * On IOException this returns null. Hashtable rejects null values, so the put in each caller
     * then throws NullPointerException.
     */
    private static Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    public static final void loadCommon(String path) {
        if (!commonImages.containsKey(path)) {
            commonImages.put(path, loadImage(path));
        }
    }

    private static void loadMenu(String path) {
        if (!menuImages.containsKey(path)) {
            menuImages.put(path, loadImage(path));
        }
    }

    private static void loadGame(String path) {
        if (!gameImages.containsKey(path)) {
            gameImages.put(path, loadImage(path));
        }
    }

    /**
     * This stores the image under a key distinct from its path, such as img_tree1 for
     * /tree1_1.png, so getGame must be given the key.
     */
    private static void loadGameAs(String key, String path) {
        if (!gameImages.containsKey(key)) {
            gameImages.put(key, loadImage(path));
        }
    }

    public static final Image getCommon(String path) {
        return (Image)commonImages.get(path);
    }

    public static final Image getMenu(String path) {
        return (Image)menuImages.get(path);
    }

    public static final Image getGame(String key) {
        return (Image)gameImages.get(key);
    }

    /**
     * Nulling the references lets the images be collected by System.gc; loadGameImages makes new
     * containers.
     */
    public static void releaseGame() {
        gameImages.clear();
        gameImages = null;
        carImages = null;
        System.gc();
    }

    public static void releaseMenu() {
        menuImages.clear();
        menuImages = null;
        System.gc();
    }

    /**
     * Loads frames 0 to 16 into the colour's row, naming each prefix + frame + .png; for example,
     * /cars/red/red_ with frame 3 gives /cars/red/red_3.png.
     */
    private static void loadCarFrames(String prefix, int color, int frames) {
        for(int frame = 0; frame < 17; ++frame) {
            carImages[color][frame] = loadImage(prefix + "" + frame + ".png");
        }

    }

    /**
     * Returns the cached row itself, so writes into it change the cache.
     */
    public static final Image[] getCarFrames(int color) {
        return carImages[color];
    }

    public static void loadGameImages() throws IOException {
        gameImages = new Hashtable();
        carImages = new Image[4][17];
        System.out.println("****LOADING GAME IMAGES****");
        loadGame("/gameFonts/bigNum.png");
        loadGame("/gameFonts/smallNum.png");
        loadGame("/gameFonts/speedNum.png");
        loadGame("/txt_lap.png");
        loadGame("/txt_pos.png");
        loadGame("/txt_fuel.png");
        loadGame("/menu/smallarrows.png");
        loadGame("/fuel_speed_bar.png");
        loadGame("/fuel_speed_bar_BG.png");
        loadGame("/colectible_items.png");
        loadGame("/elements32.png");
        loadGame("/elements64.png");
        loadGame("/cone.png");
        loadGame("/peoples.png");
        loadGameAs("img_tree1", "/tree1_1.png");
        loadGameAs("img_tree2", "/tree2_1.png");
        loadGameAs("img_tree3", "/tree3_1.png");
        loadGame("/startpole_1.png");
        loadGame("/startLight_yellow.png");
        loadGame("/startLight_red.png");
        loadGame("/roadSigns.png");
        loadGame("/gfx/topline.png");

        int i;
        // Car icons come from GameConfig and are keyed by their own paths.
        for(i = 0; i < GameConfig.carIconPaths.length; ++i) {
            loadGame(GameConfig.carIconPaths[i]);
        }

        loadCarFrames("/cars/gray/gray_", 0, 17);
        loadCarFrames("/cars/green/green_", 1, 17);
        loadCarFrames("/cars/red/red_", 2, 17);
        loadCarFrames("/cars/yellow/yellow_", 3, 17);
        loadGame(GameConfig.backgroundImage);
        loadGame("/track_yellow.png");
        System.out.println("****GAME IMAGES LOADED****");
        System.gc();
    }

    public static void loadMenuImages(boolean withFonts) throws IOException {
        menuImages = new Hashtable();
        System.out.println("****LOADING MENU IMAGES*******************");

        // Each try block stops at its first failed image, so the rest of that group is skipped
        // while later groups still load.
        try {
            loadMenu(GameConfig.splashImage);
            loadMenu(GameConfig.backgroundImage);
            loadMenu("/menu/topbar.png");
            loadMenu("/menu/menu_font.png");
            loadMenu("/menu/smallarrows.png");
            loadMenu("/menu/selectbar.png");
            loadMenu("/menu/flames.png");
            loadMenu("/menu/line.png");
            loadMenu("/menu/powerbar.png");
            loadMenu("/menu/puchar.png");
        } catch (Exception e) {
        }

        try {
            loadMenu("/menu/select_arrows.png");
        } catch (Exception e) {
        }

        // If the block above succeeded, select_arrows.png is already cached, so its second load
        // here adds nothing.
        try {
            loadMenu("/menu/menu_yellowcar.png");
            loadMenu("/menu/menu_redcar.png");
            loadMenu("/menu/menu_greencar.png");
            loadMenu("/menu/menu_graycar.png");
            loadMenu("/menu/select_arrows.png");
            loadMenu("/track_yellow.png");
            loadMenu("/track_gray.png");
        } catch (Exception e) {
        }

        // Font load failures are printed and swallowed, so the method still completes.
        if(withFonts) {
            try {
                Fonts.loadMenuFont();
                Fonts.loadGameFont();
            } catch (Exception e) {
                System.out.println("FONTY NIEZALOADOWANE");
                System.out.println("" + e.getMessage());
            }
        }

        System.out.println("****MENU IMAGES LOADED****************");
        System.gc();
    }

    public static void loadSelectImages() throws IOException {
        // Replaces the menu table, dropping any menu images loaded before. Unlike loadMenuImages,
        // it lets a load failure propagate.
        menuImages = new Hashtable();
        loadMenu(GameConfig.backgroundImage);
        loadMenu("/menu/topbar.png");
        loadMenu("/menu/selectbar.png");
        loadMenu("/menu/line.png");
        loadMenu("/menu/powerbar.png");
        loadMenu("/menu/menu_font.png");
        loadMenu("/menu/flames.png");
        loadMenu("/menu/select_arrows.png");

        for(int i = 0; i < GameConfig.upgradeImages.length; ++i) {
            loadMenu(GameConfig.upgradeImages[i]);
        }

    }
}
