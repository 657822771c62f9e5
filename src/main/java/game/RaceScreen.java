/*
 * Runs one race of an isometric racer on a Canvas, as a track preview (state 20), the live race
 * (state 30) and an upgrade overlay between championship rounds (state 31), with a pause menu
 * drawn over the race. setState builds each phase, and setState(30) creates the player, three
 * bots, the cones and the track's waypoints. A separate thread in run advances physics, waypoint
 * tracking, standings and finish checks about every 30 ms, while paint reads the same fields to
 * draw the HUD and result boxes. keyPressed routes input by state and is limited to one press per
 * painted frame by a latch that paint clears. onRaceFinished scores the race and decides whether a
 * championship moves on to the next track.
 */
package game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BaseCanvas;
import unnamed.BitmapFont;
import unnamed.Car2;
import unnamed.Controller;
import unnamed.ImageCache;
import unnamed.MathUtil;
import unnamed.MidletHost;
import unnamed.Player;
import unnamed.Ranker;
import unnamed.Seeker;
import unnamed.TrackSprite;
import unnamed.UpgradeMenu;

/**
 *
 * Faza zawodów Formuły
 */
public final class RaceScreen extends BaseCanvas implements Runnable {

    /**
     * Sound and music service, handed to the Controller and the Player and used by the pause
     * menu's sound and music toggles.
     */
    private MidletHost host;
    /**
     * Owning MIDlet, used to return to menus, vibrate the device and save the configuration.
     */
    private IsoRace midlet = null;

    /**
     * Isometric tile map of the current track; it renders the scene, holds the start pole position
     * and is given the cars and cones to draw.
     */
    private TileMap trackView;

    /**
     * Player car, recreated by every setState(30); it is null until the first race starts, which
     * is why keyPressed checks it.
     */
    private Player player;

    /**
     * Always three bots, rebuilt for each race; bot i uses car frames i + 1 unless the player
     * chose that car.
     */
    private Seeker[] aiCars;
    /**
     * Cones of the current track, sized from TileMap.coneCount and updated and redrawn each tick.
     */
    private TrackSprite[] cones;

    /**
     * Uporządkowane pozycje wyścigowe
     */
    private Vector racers;

    /**
     * Punkty toru aktualnego etapu mistrzostw
     */
    private TrackData trackData;

    /**
     * Race controller holding the lap total, lap text, road-sign timer and transforms, and the
     * pickup, collision and tile checks for each car. Its static points, credits and pendingPoints
     * carry scores from race to race.
     */
    private Controller raceProgress;

    /**
     * Stan nakładki między etapami
     */
    private UpgradeMenu overlay;
    /**
     * Indeks etapu wyścigowego trwających mistrzostw
     */
    public byte trackIndex = 0;

    /**
     * Game ticks since the race started; paint shows the low-fuel text while frameCounter % 20 is
     * 11 to 19, so it blinks on for 9 of every 20 ticks.
     */
    private int frameCounter = 0;

    /**
     * Obecny stan Canvas
     */
    private int state = 0;

    /**
     * Last pressed action, either a game action or the raw key code when the key maps to none;
     * -999 means no key is held.
     */
    private int lastAction = -999;
    /**
     * Game action of the last released key, passed on to the player.
     */
    private int lastReleasedAction = -999;

    /**
     * Latch set at the end of keyPressed and cleared at the end of paint, so at most one key press
     * is acted on between two repaints.
     */
    private boolean inKeyHandling = false;

    /**
     * Kształt toru dla sterowania Botów
     */
    private int[][] waypoints;
    /**
     * Dane tekstowe rankingu
     */
    private char[] positionLabel;

    /**
     * Wczytany plik definicji mapy tła (poza trackView)
     */
    private int[][] trackTiles;

    /**
     * Status wyścigu
     */
    private byte raceStatus = 0;

    /**
     * Lap total label such as "/2", drawn under the lap counter in the small digit font.
     */
    private char[] lapLabel;

    /**
     * Czy wyświetlamy ostrzeżenie o braku paliwa
     */
    private boolean showFuelWarning;
    /**
     * Set by onRaceFinished when the player wins a championship round that is not the last; it
     * picks the result text and decides whether the confirm key opens the upgrade overlay or
     * replays the track.
     */
    private boolean advanceToNextTrack = false;

    /**
     * Odliczanie
     */
    private byte countdown = 0;
    /**
     * Start light drawn three times at the start pole: red during the countdown, yellow at one,
     * null once the race runs.
     */
    private Image startLight = null;

    /**
     * While true, run freezes the race and paint draws the pause menu; only the Continue entry
     * clears it.
     */
    private boolean paused = false;
    /**
     * Highlighted pause menu entry, 0 to 5, in the order paint lists the entries.
     */
    private byte menuIndex = 0;
    /**
     * Digit fonts built in loadFonts for the HUD: place and lap number, lap and place totals, and
     * speed.
     */
    private BitmapFont bigFont = null;
    private BitmapFont speedFont = null;
    private BitmapFont smallFont = null;
    /**
     * Animated arrow pointing at menuIndex in the pause menu, built by createMenuArrow.
     */
    private Sprite menuArrow = null;

    /**
     * Shared generator behind rollDie.
     */
    private static Random random = new Random();

    /**
     * Identity of the live game thread; run keeps looping only while this equals its own thread,
     * so replacing or nulling it ends the loop. Volatile, so the loop sees the change from other
     * threads.
     */
    private volatile Thread gameThread;

    /**
     * Squared distance, 60 × 60 px, at which a bot counts as having reached its target waypoint.
     */
    private int collisionRadiusSq = 3600;

    /**
     * Number of cars that have passed the lap total, handed to Ranker together with the list of
     * cars still racing.
     */
    private int finishedCount = 0;
    /**
     * Horizontal offset of each car icon on the standings bar, indexed by car icon rather than by
     * racer.
     */
    private int[] carOffsets = new int[4];

    /**
     * Number of waypoints of the current track; all waypoint indices wrap at this value.
     */
    private int trackLength;
    /**
     * Set by the '0' key so onRaceFinished treats the player as first instead of re-ranking the
     * field.
     */
    private boolean cheatFinish = false;

    /**
     * Konstruktor
     * @param midlet Klasa MIDlet gry
     */
    public RaceScreen(IsoRace midlet, MidletHost host, UpgradeMenu selectScreen) {
        this.midlet = midlet;
        this.host = host;
        // Teksty
        positionLabel = "/4".toCharArray();
        // The screen size is stored in shared statics before the tile map is built, because the
        // TileMap constructor and all layout code below read these values.
        IsoRace.SCREEN_WIDTH = getWidth();
        IsoRace.SCREEN_HEIGHT = getHeight();
        trackView = new TileMap(GameConfig.cellSize, GameConfig.heightScale, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
        // The controller is created once per screen and reused by every race, which resets its lap
        // total in setState(30).
        raceProgress = new Controller(host);
        // The upgrade menu comes from the caller; it is drawn and fed keys only in state 31.
        overlay = selectScreen;
    }

    public static int rollDie(int sides, int bonus) {
        // Takes the next int from the shared Random, folds it with Math.abs and modulo 6 and adds
        // one.
        return 1 + Math.abs(random.nextInt()) % 6;
    }

    /**
     * Odrysowuje obecny stan ekranu
     * @param g Kontekst graficzny
     */
    protected final void paint(Graphics g) {
        // Draws by state: 20 is the track preview, 30 the race with its HUD and result box, 31 the
        // upgrade overlay, and other states draw nothing here. Anchors are MIDP Graphics flags: 20
        // is TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
        switch (state) {

            case 20: {
                g.setColor(0x00000000);
                g.fillRect(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);

                // The clip is saved because each preview tile narrows it to an 18 × 18 window.
                int originalClipX = g.getClipX();
                int originalClipY = g.getClipY();
                int originalClipWidth = g.getClipWidth();
                int originalClipHeight = g.getClipHeight();
                BitmapFont font = Fonts.baseFont;
                int tsy = 30;
                // Baseline for the track title, 35 px below the screen centre; the title itself
                // goes 30 px lower still.
                int ty = IsoRace.SCREEN_HEIGHT / 2 + 35;
                // When an image or the tile grid is missing, setState(20) reloads the grid for
                // trackIndex; a missing image then throws inside the try below, which skips the
                // preview but still lets the start prompt draw.
                if ((ImageCache.getGame(GameConfig.backgroundImage) == null) || (ImageCache.getGame("/track_yellow.png") == null) || (trackTiles == null)) {
                    setState((byte) 20);
                }
                try {
                    g.drawImage(ImageCache.getGame(GameConfig.backgroundImage), 0, 0, 20);
                    Image trackImage = ImageCache.getGame("/track_yellow.png");
                    for (int y = 0; y < trackTiles.length; y++) {
                        // Each row is centred from its column count at 17 px per tile: 10 columns
                        // on a 240 px wide screen start at 120 - 85 = 35. Even rows then move 9 px
                        // left, so neighbouring rows are offset by half a tile.
                        int tx = (IsoRace.SCREEN_WIDTH >> 1) - (trackTiles[0].length) * 17 / 2;
                        if (y % 2 == 0 && y != 1) {
                            tx -= 9;
                        }
                        for (int x = 0; x < trackTiles[0].length; x++) {
                            // The grid value picks a column of the tile strip: the strip is drawn
                            // 18 × value px to the left so only that tile shows through the clip,
                            // e.g. value 3 shows strip pixels 54 to 71.
                            int trackClippingTile = trackTiles[y][x];
                            g.setClip(tx, tsy, 18, 18);
                            g.drawImage(trackImage, tx - trackClippingTile * 18, tsy, 20);
                            tx += 18;
                        }
                        // Rows advance by 9 px, half a tile, so they overlap into an isometric
                        // layout.
                        tsy += 9;
                    }
                    // The clip is restored before the title so the text is not cut to the last
                    // tile's window.
                    g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
                    String label = IsoRace.getString("track");
                    // trackIndex is zero-based, so the title shows it plus one.
                    String number = " " + (trackIndex + 1);
                    String text = label + number;
                    Fonts.titleFont.draw(g, text.toCharArray(), IsoRace.SCREEN_WIDTH >> 1, ty + 30, 17);
                } catch (Exception e) {
                }

                // Drawn outside the try, so the prompt appears even when the preview failed.
                font.draw(g, IsoRace.getCharArray("start_race"), IsoRace.SCREEN_WIDTH - 8, IsoRace.SCREEN_HEIGHT - 5, 40);
                break;
            }

            case 30: {
                // A full-screen clip undoes any narrower clip left by earlier drawing.
                g.setClip(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);

                trackView.render(g);

                // The standings bar goes over the map, then a black 5 px strip covers the very top
                // edge.
                drawCarStandings(g);

                g.setColor(0x000000);
                g.fillRect(0, 0, IsoRace.SCREEN_WIDTH, 5);
                if (showFuelWarning) {
                    if (frameCounter % 20 > 10) {
                        Fonts.baseFont.draw(g, IsoRace.getString("t_pickup_fuel").toCharArray(), IsoRace.SCREEN_WIDTH >> 1, 80, 17);
                    }
                }
                int position_x = IsoRace.SCREEN_WIDTH - 25;
                int position_y = IsoRace.SCREEN_HEIGHT - 5;

                // player.direction is drawn here as the race place next to the position caption,
                // and the result text below reads it the same way.
                bigFont.draw(g, String.valueOf(player.direction).toCharArray(), 17, IsoRace.SCREEN_HEIGHT / 32, 24);
                g.drawImage(ImageCache.getGame("/txt_pos.png"), 20, IsoRace.SCREEN_HEIGHT / 32, 20);
                // positionLabel is the "/4" total of cars in the race.
                smallFont.draw(g, positionLabel, 20, IsoRace.SCREEN_HEIGHT / 16, 20);

                // While combo is within the lap total it is drawn as the current lap; once it
                // passes the total, the controller's lapText is drawn instead.
                if (raceProgress.lapCount < player.combo) {
                    bigFont.draw(g, raceProgress.lapText, position_x, IsoRace.SCREEN_HEIGHT / 32, 24);
                } else {
                    bigFont.draw(g, String.valueOf(player.combo).toCharArray(), position_x, IsoRace.SCREEN_HEIGHT / 32, 24);
                }
                g.drawImage(ImageCache.getGame("/txt_lap.png"), position_x + 3, IsoRace.SCREEN_HEIGHT / 32, 20);
                smallFont.draw(g, lapLabel, position_x + 3, IsoRace.SCREEN_HEIGHT / 16, 20);

                // The road sign is drawn with the transform that signTransforms holds at the
                // controller's signIndex; the timer counts down once per repaint, not per game
                // tick.
                if (raceProgress.signTimer > 0) {
                    g.drawRegion(ImageCache.getGame("/roadSigns.png"), 0, 0, ImageCache.getGame("/roadSigns.png").getWidth(), ImageCache.getGame("/roadSigns.png").getHeight(), raceProgress.signTransforms[raceProgress.signIndex],  IsoRace.SCREEN_WIDTH / 2, IsoRace.SCREEN_HEIGHT / 8, 17);
                    raceProgress.signTimer--;
                }

                /* Wskaźnik paliwa */
                g.drawRegion(ImageCache.getGame("/fuel_speed_bar_BG.png"), 0, 0, ImageCache.getGame("/fuel_speed_bar_BG.png").getWidth(), ImageCache.getGame("/fuel_speed_bar_BG.png").getHeight(), 2, 5, position_y, 36);
                // The bar image is a strip of 11 frames and the fuel frame is energy / 1000, so a
                // full tank of 10000 shows frame 10 and 7500 shows frame 7. Transform 2 is
                // Sprite.TRANS_MIRROR, so the left gauge is the mirror image of the speed gauge on
                // the right.
                if (player.energy > 0) {
                    g.drawRegion(ImageCache.getGame("/fuel_speed_bar.png"), player.energy / 1000 * ImageCache.getGame("/fuel_speed_bar.png").getWidth() / 11, 0, ImageCache.getGame("/fuel_speed_bar.png").getWidth() / 11, ImageCache.getGame("/fuel_speed_bar.png").getHeight(), 2, 9, position_y - 4, 36);
                }
                g.drawImage(ImageCache.getGame("/txt_fuel.png"), 5, position_y, 36);

                /* Wskaźnik prędkości */

                g.drawRegion(ImageCache.getGame("/fuel_speed_bar_BG.png"), 0, 0, ImageCache.getGame("/fuel_speed_bar_BG.png").getWidth(), ImageCache.getGame("/fuel_speed_bar_BG.png").getHeight(), 0, IsoRace.SCREEN_WIDTH - 5, position_y, 40);
                // MathUtil.round turns speed into a whole number; the bar frame is speedLevel
                // capped at 10, the last frame, while the digits show the rounded speed itself.
                if (MathUtil.round(player.speed) > 0) {
                    g.drawRegion(ImageCache.getGame("/fuel_speed_bar.png"), Math.min(MathUtil.round(player.speedLevel), 10) * ImageCache.getGame("/fuel_speed_bar.png").getWidth() / 11, 0, ImageCache.getGame("/fuel_speed_bar.png").getWidth() / 11, ImageCache.getGame("/fuel_speed_bar.png").getHeight(), 0, IsoRace.SCREEN_WIDTH - 5 - 3, position_y - 4, 40);
                    speedFont.draw(g, String.valueOf(MathUtil.round(player.speed)).toCharArray(), IsoRace.SCREEN_WIDTH - 20, position_y, 40);
                } else {
                    speedFont.draw(g, "0".toCharArray(), IsoRace.SCREEN_WIDTH - 20, position_y, 40);
                }
                
                // Result screen, shown once raceStatus is 10 after a finish or an empty tank.
                if (raceStatus == 10) {                    
                    
                    int linePadding = 0;
                    int lineSpacing = 0;
                    // Language 4 gets tighter spacing, and several of its texts are split over two
                    // string keys.
                    switch (IsoRace.cfg_lang) {                        
                        case 4:
                            linePadding = 6;
                            lineSpacing = 1;
                            break;
                        default:
                            linePadding = 8;
                            lineSpacing = 2;
                    }

                    // These local aliases all point to the two shared fonts; only the title below
                    // uses titleFont.
                    BitmapFont smallFontB = Fonts.baseFont;
                    BitmapFont mediumFontB = Fonts.titleFont;
                    BitmapFont largeFontB = Fonts.baseFont;
                    BitmapFont specialFontB = Fonts.baseFont;
                    int modalWidth = IsoRace.SCREEN_WIDTH - 10;
                    
                    // An empty tank ends the race through run, which sets raceStatus without
                    // calling onRaceFinished, so this branch shows only the out-of-fuel text and a
                    // continue or restart hint by game mode.
                    if (player.energy <= 0) {
                        Fonts.baseFont.draw(g, IsoRace.getCharArray("nofuel"), IsoRace.SCREEN_WIDTH >> 1, 80, 17);
                        int currentY = 80 + Fonts.baseFont.lineHeight + 10;
                        Fonts.baseFont.draw(g, IsoRace.getCharArray("endrace"), IsoRace.SCREEN_WIDTH >> 1, currentY, 17);
                        currentY += Fonts.baseFont.lineHeight + 10;
                        if (IsoRace.cfg_game_mode == 0) {
                            drawClickHint("tocont", currentY, g, smallFontB);
                        } else {
                            drawClickHint("torestart", currentY, g, smallFontB);
                        }
                    } else {
                        // Race result modal
                        g.setColor(0x000B0B0B);
                        // Modal box: dark fill inside a yellow inner and a red outer rounded
                        // border, about 190 px tall from y 48.
                        g.fillRoundRect((IsoRace.SCREEN_WIDTH - modalWidth) / 2, 48, modalWidth, 191, 15, 15);
                        g.setColor(0xFFD200); // Orange border
                        g.drawRoundRect((IsoRace.SCREEN_WIDTH - modalWidth) / 2 + 1, 49, modalWidth - 2, 190, 15, 15);
                        g.setColor(0x00BE2602);
                        g.drawRoundRect((IsoRace.SCREEN_WIDTH - modalWidth) / 2, 48, modalWidth, 192, 15, 15);
                        
                        // Text starts at 40 plus twice the padding, e.g. 56 with the default
                        // padding of 8, and each line advances by a font height plus the language
                        // spacing.
                        int textY = 40 + linePadding * 2;
                        
                        // Title
                        mediumFontB.draw(g, IsoRace.getCharArray("t_rc_finished"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                        textY += Fonts.baseFont.lineHeight + linePadding * 4;
                        
                        if (IsoRace.cfg_game_mode == 0) {
                            // Single race mode - track finished
                            
                            // Result line
                            Fonts.baseFont.draw(g, IsoRace.getCharArray("youfinished"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                            textY += Fonts.baseFont.lineHeight + lineSpacing;
                            // The place line joins "t_in", the place number, a suffix looked up by
                            // that number as "num_suf_N", and "t_position".
                            Fonts.baseFont.draw(g, 
                                (IsoRace.getString("t_in") + " " + player.direction + IsoRace.getString("num_suf_" + player.direction) + " " + IsoRace.getString("t_position")).toCharArray(),
                                IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                            textY += Fonts.baseFont.lineHeight + lineSpacing;
                            Fonts.baseFont.draw(g, IsoRace.getCharArray("congratulations"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                            textY += Fonts.baseFont.lineHeight + linePadding * 2;
                            
                            drawClickHint("tocont", textY, g, smallFontB);
                        } else if (IsoRace.cfg_game_mode == 1) {
                            // Championship mode
                            if (advanceToNextTrack) {
                                switch (IsoRace.cfg_lang) {                                
                                    case 4:
                                        specialFontB.draw(g, IsoRace.getCharArray("youqualified1"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                        textY += specialFontB.lineHeight + lineSpacing;
                                        specialFontB.draw(g, IsoRace.getCharArray("youqualified2"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                        break;                                    
                                    default:
                                        specialFontB.draw(g, IsoRace.getCharArray("youqualified"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                }
                                
                                textY += specialFontB.lineHeight + lineSpacing;
                                specialFontB.draw(g, IsoRace.getCharArray("youfinished"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                textY += specialFontB.lineHeight + lineSpacing;
                                specialFontB.draw(g, 
                                    (IsoRace.getString("t_in") + " " + player.direction + IsoRace.getString("num_suf_" + player.direction) + " " + IsoRace.getString("t_position")).toCharArray(),
                                    IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                textY += specialFontB.lineHeight + lineSpacing;
                                // Controller.points already holds this race's bonus, added by
                                // onRaceFinished.
                                specialFontB.draw(g, 
                                    (IsoRace.getString("points") + " " + Controller.points).toCharArray(),
                                    IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                    
                                textY += Fonts.baseFont.lineHeight + linePadding * 2;
                                drawClickHint("tocont", textY, g, smallFontB);
                            } else {
                                // Only languages 0, 2 and 3 show a separate "sorry" line before
                                // the not-qualified text.
                                switch (IsoRace.cfg_lang) {
                                    case 0:
                                        Fonts.baseFont.draw(g, IsoRace.getCharArray("sorry"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                        textY += (Fonts.baseFont.lineHeight + lineSpacing);
                                        break;
                                    case 2:
                                        largeFontB.draw(g, IsoRace.getCharArray("sorry"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                        textY += (Fonts.baseFont.lineHeight + lineSpacing);
                                        break;
                                    case 3:
                                        largeFontB.draw(g, IsoRace.getCharArray("sorry"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                        textY += (Fonts.baseFont.lineHeight + lineSpacing);
                                        break;
                                    default:
                                        break;
                                }
                                switch (IsoRace.cfg_lang) {
                                    case 4:
                                        largeFontB.draw(g, IsoRace.getCharArray("noqualify1"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                        textY += (largeFontB.lineHeight + lineSpacing);
                                        largeFontB.draw(g, IsoRace.getCharArray("noqualify2"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                        break;
                                    default:
                                        largeFontB.draw(g, IsoRace.getCharArray("noqualify"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                        break;
                                }
                                textY += (largeFontB.lineHeight + lineSpacing);
                                
                                largeFontB.draw(g, IsoRace.getCharArray("tonextrace"), IsoRace.SCREEN_WIDTH >> 1, textY, 17);
                                textY += (largeFontB.lineHeight + lineSpacing);
                                
                                // The restart hint sits one extra line plus twice the padding
                                // lower than the previous text line.
                                drawClickHint("torestart", textY + (largeFontB.lineHeight + linePadding * 2), g, smallFontB);
                            }
                        }
                    }
                }

                // Start lights are hidden on the result and pause screens and on track index 5;
                // the three lamps step 10 px right and 5 px up along the pole.
                if ((raceStatus != 10) && (!paused)) {
                    if (startLight != null && trackIndex != 5) {
                        g.drawImage(startLight, trackView.startPoleX + 15, trackView.startPoleY + 51, 20);
                        g.drawImage(startLight, trackView.startPoleX + 25, trackView.startPoleY + 46, 20);
                        g.drawImage(startLight, trackView.startPoleX + 35, trackView.startPoleY + 41, 20);
                    }
                }
                break;
            }
            case 31: {
                try {
                    // The upgrade overlay draws itself; an IOException from it is printed and the
                    // frame is left as drawn so far.
                    overlay.render(g);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        // Pause menu, drawn after the state's own drawing; its six lines match menuIndex 0 to 5 in
        // handleMenuKey.
        if (paused) {
            int circleRadius = 15;
            int menuX = 0;
            switch (IsoRace.cfg_lang) {                
                case 4:
                    // Language 4 shifts the menu 5 px further left than the others.
                    menuX = (IsoRace.SCREEN_WIDTH >> 1) - 70;
                    break;
                default:
                    menuX = (IsoRace.SCREEN_WIDTH >> 1) - 65;
            }
            int modalWidth = IsoRace.SCREEN_WIDTH - 50;
            int lineSpacing = 1;
            BitmapFont smallFontD = Fonts.baseFont;

            // Background
            g.setColor(0x000B0B0B);
            g.fillRoundRect(25, 40, modalWidth, 181, circleRadius, circleRadius);
            
            // Orange border
            g.setColor(0xFFD200);
            g.drawRoundRect(26, 41, modalWidth - 2, 180, circleRadius, circleRadius);
            
            // Red outer border
            g.setColor(0x00BE2602);
            g.drawRoundRect(25, 40, modalWidth, 182, circleRadius, circleRadius);

            // Title
            Fonts.titleFont.draw(g, IsoRace.getString("pause").toCharArray(), IsoRace.SCREEN_WIDTH >> 1, 50, 17);

            int yPos = 50 + smallFontD.lineHeight + 15;

            // Draw arrow indicator
            menuArrow.setTransform(Sprite.TRANS_MIRROR);
            // The arrow sits 11 px left of the labels and moves down one line height plus 1 px for
            // each menu index.
            menuArrow.setPosition(menuX - 11, yPos + 5 + menuIndex * (smallFontD.lineHeight + lineSpacing));
            menuArrow.paint(g);

            // Continue Game
            smallFontD.draw(g, IsoRace.getString("backgame").toCharArray(), menuX, yPos, 20);
            yPos += smallFontD.lineHeight + lineSpacing;
            
            // Exit Race
            smallFontD.draw(g, IsoRace.getString("exittomenu").toCharArray(), menuX, yPos, 20);
            yPos += smallFontD.lineHeight + lineSpacing;
            
            // Vibration toggle
            smallFontD.draw(g, (IsoRace.cfg_vibration ? IsoRace.getString("vibra_on") : IsoRace.getString("vibra_off")).toCharArray(), menuX, yPos, 20);
            yPos += smallFontD.lineHeight + lineSpacing;
            
            // Sound toggle
            smallFontD.draw(g, (IsoRace.cfg_sound ? IsoRace.getString("sound_on") : IsoRace.getString("sound_off")).toCharArray(), menuX, yPos, 20);
            yPos += smallFontD.lineHeight + lineSpacing;
            
            // Music toggle
            smallFontD.draw(g, (IsoRace.cfg_music ? IsoRace.getString("music_on") : IsoRace.getString("music_off")).toCharArray(), menuX, yPos, 20);
            yPos += smallFontD.lineHeight + lineSpacing;
            
            // Restart Race
            smallFontD.draw(g, IsoRace.getString("restart").toCharArray(), menuX, yPos, 20);
        }

        // Clearing the latch lets keyPressed act on the next key once this frame is drawn.
        inKeyHandling = false;
    }

    /**
     * Draws the progress bar across the top: each car icon sits along topline.png at its
     * carOffsets value, starting half an icon width in from the bar's left edge.
     */
    private void drawCarStandings(Graphics g) {
        int bw = ImageCache.getGame(GameConfig.carIconPaths[0]).getWidth();
        int bh = ImageCache.getGame(GameConfig.carIconPaths[0]).getHeight();
        int x = (bw / 2) + 2 + ((IsoRace.SCREEN_WIDTH - ImageCache.getGame("/gfx/topline.png").getWidth()) / 2);
        g.drawImage(ImageCache.getGame("/gfx/topline.png"), IsoRace.SCREEN_WIDTH / 2 + 2, ImageCache.getGame("/gfx/topline.png").getHeight() / 2, 17);
        // Other cars are drawn first, from the last icon down, so the player's icon, drawn last,
        // stays on top.
        for (int i = GameConfig.carIconPaths.length - 1; i >= 0; i--) {
            if (i != IsoRace.selectedCar) {
                g.drawRegion(ImageCache.getGame(GameConfig.carIconPaths[i]), 0, 0, bw, bh, 0, carOffsets[i] + x, ImageCache.getGame("/gfx/topline.png").getHeight() / 2 - 1, 17);
            }
        }
        int activeAnim = 0;
        // Going the wrong way mirrors the player's icon with transform 2, TRANS_MIRROR.
        if (player.wrongWay) {
            activeAnim = 2;
        }
        g.drawRegion(ImageCache.getGame(GameConfig.carIconPaths[IsoRace.selectedCar]), 0, 0, bw, bh, activeAnim, carOffsets[IsoRace.selectedCar] + x, ImageCache.getGame("/gfx/topline.png").getHeight() / 2 - 1, 17);
    }

    /**
     * Obsługuje wciśnięcie klawisza w zależności od stanu ekranu
     * @param keyCode Kod klawisza
     */
    protected final void keyPressed(int keyCode) {
        // The raw key code is printed on the result and pause screens.
        if ((raceStatus == 10) || (paused)) {
            System.out.println("keyCode=" + keyCode);
        }
        // Further presses are ignored until paint clears the latch.
        if (inKeyHandling) {
            return;
        }
        try {
            // getGameAction may throw for an unknown code, and then the raw code is kept; a result
            // of 0, meaning no game action, also falls back to the raw code, so the KEY_NUM checks
            // below can match.
            lastAction = this.getGameAction(keyCode);
            // No player exists before the first race starts, on the first track preview.
            if (player != null) {
                player.onKeyPressed(lastAction);
            }
            // During the race the '0' key finishes the race at once, but not again while the result
            // is showing.
            if ((keyCode == Canvas.KEY_NUM0) && (state == 30) && (raceStatus != 10)) {
                cheatFinish = true;
                onRaceFinished();
            }
        } catch (Exception e) {
            lastAction = keyCode;
        }
        if (lastAction == 0) {
            lastAction = keyCode;
        }
        // In the overlay state the overlay handles the key itself, and the switch below has no
        // case for 31.
        if (state == 31) {
            overlay.handleInput(lastAction, advanceToNextTrack, this, midlet);
        }
        switch (state) {
            case 20: {
                // Confirm keys start the race only after the game images have loaded.
                if ((lastAction == IsoRace.R_FUNCTION || lastAction == Canvas.FIRE || lastAction == Canvas.KEY_NUM5) && ImageCache.loaded) {
                    setState((byte) 30);
                }
                break;
            }
            case 30: {
                if (raceStatus == 10) {
                    if (lastAction == IsoRace.R_FUNCTION || lastAction == Canvas.FIRE || lastAction == Canvas.KEY_NUM5) {
                        // A single race returns to the menu screen with code 1.
                        if (IsoRace.cfg_game_mode == 0) {
                            try {
                                this.midlet.startMenu(true, false, (byte) 1, host);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (IsoRace.cfg_game_mode == 1) {
                            if (advanceToNextTrack) {
                                // After a championship win the screen sits in state -25, which
                                // paint does not draw, while game images are released and
                                // selection images load; state 31 is then set directly, without
                                // going through setState.
                                if (trackIndex == GameConfig.tracks.length) {
                                    setState((byte) 33);
                                } else {
                                    setState((byte) -25);

                                    ImageCache.releaseGame();
                                    ImageCache.loaded = false;
                                    releaseResources();
                                    try {
                                        ImageCache.loadSelectImages();
                                        overlay.init();
                                        state = 31;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            } else {
                                // A lost championship round goes back to the preview of the same
                                // track, since onRaceFinished left trackIndex unchanged.
                                setState((byte) 20);
                            }
                        }
                    }
                } else if (lastAction == IsoRace.R_FUNCTION) {
                    paused = true;
                    break;
                }

                // While paused, the remaining keys move and select in the pause menu.
                if (paused) {
                    handleMenuKey(lastAction);
                }

                break;
            }
        }
        // Set last, so even ignored keys block further presses until the next paint.
        inKeyHandling = true;
    }

    protected final void keyReleased(int keyCode) {
        // Any release clears the held action.
        lastAction = -999;
        switch (state) {
            case 30: {
                try {
                    // During the race the released game action goes to the player; an exception
                    // here is ignored.
                    lastReleasedAction = this.getGameAction(keyCode);
                    player.onKeyReleased(lastReleasedAction);
                    return;
                } catch (Exception e) {
                }
                break;
            }
        }
    }

    /**
     * Starts a new game thread and makes it the live one; a thread started earlier sees the change
     * at its next loop check and leaves.
     */
    public final synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Terminuje wątek gry przez wyzerowanie jego głównego obiektu
     */
    public final synchronized void stopThread() {
        // The loop ends after finishing its current pass, including one last repaint and sleep.
        gameThread = null;
    }

    /**
     * Główna pętla gry
     */
    public final void run() {
        Thread thisThread = Thread.currentThread();
        while (thisThread == gameThread) {
            // Game logic runs only in the race state and while unpaused, but the repaint and the
            // 30 ms sleep run in every state, so previews, menus and results keep redrawing.
            if ((!paused) && (state == 30)) {
                // An empty tank ends the race at once, ahead of the status switch.
                if (player.energy <= 0) {
                    raceStatus = 10;
                }
                switch (raceStatus) {
                    // Finished race: nothing moves, only repaints continue.
                    case 10:
                    case 31: {
                        break;
                    }
                    case 21: {
                        // Each countdown step sleeps a full second, so during the countdown paint
                        // runs about once per step. Vibration grows each step: 80, 160 and 240 ms
                        // as countdown falls to 2, 1 and 0.
                        if (countdown > 0) {
                            try {
                                Thread.sleep(1000); // 1 second
                                countdown--;
                                if ((IsoRace.cfg_vibration) && (countdown >= 0)) {
                                    midlet.makeVibra((3 - countdown) * 80);
                                }
                                if (countdown == 1) {
                                    startLight = ImageCache.getGame("/startLight_yellow.png");
                                }
                            } catch (InterruptedException exception) {
                                exception.printStackTrace();
                            }
                        } else {
                            // When the count is already zero the race starts and the lights are
                            // cleared.
                            raceStatus = 0;
                            startLight = null;
                        }
                        break;
                    }
                    default: {
                        frameCounter++;
                        // Waypoint tracking and bot targets update first, so the place, the
                        // standings bar and the ranking use this tick's positions.
                        updateRacer(player);
                        for (int i = 0; i < aiCars.length; i++) {
                            updateRacer(aiCars[i]);
                            updateAiCar(aiCars[i]);
                        }

                        // Bar offsets scale the waypoint index to the bar width: waypoint 7 of a
                        // 14-point track on a 120 px bar gives 7 × 120 / 14 = 60. Icon slots
                        // follow setState's car assignment: the player's car is at selectedCar and
                        // bot i - 1 at slot i, except the bot that holds car 0's frames, which
                        // fills slot 0.
                        carOffsets[IsoRace.selectedCar] = player.waypoint;
                        carOffsets[IsoRace.selectedCar] = (carOffsets[IsoRace.selectedCar] * ImageCache.getGame("/gfx/topline.png").getWidth()) / trackLength;
                        if (IsoRace.selectedCar == 0) {
                            for (int i = 1; i < carOffsets.length; i++) {
                                carOffsets[i] = aiCars[i - 1].waypoint;
                                carOffsets[i] = (carOffsets[i] * ImageCache.getGame("/gfx/topline.png").getWidth()) / trackLength;
                            }
                        } else {
                            carOffsets[0] = aiCars[IsoRace.selectedCar - 1].waypoint;
                            carOffsets[0] = (carOffsets[0] * ImageCache.getGame("/gfx/topline.png").getWidth()) / trackLength;
                            for (int i = 1; i < carOffsets.length; i++) {
                                if (i != IsoRace.selectedCar) {
                                    carOffsets[i] = aiCars[i - 1].waypoint;
                                    carOffsets[i] = (carOffsets[i] * ImageCache.getGame("/gfx/topline.png").getWidth()) / trackLength;
                                }
                            }
                        }
                        // The field is re-ranked every tick from the fresh progress values.
                        sortRacers();
                        for (int i = 0; i < cones.length; i++) {
                            cones[i].update();
                        }

                        /**
                         * Podążanie samochodów BOT
                         */
                        for (int i = 0; i < aiCars.length; i++) {
                            aiCars[i].seek();
                            aiCars[i].drive();
                        }

                        /**
                         * Aktualizacja fizyki poruszającego się gracza
                         */
                        player.updateControls();
                        // The player's controls and movement update after the bots have steered
                        // and driven.
                        player.updateMovement();

                        // Pickups and bot collisions are resolved against the player before its
                        // position is integrated for this tick.
                        raceProgress.checkPickups(player, cones);
                        raceProgress.resolveBots(player, aiCars);

                        // Cone tile updates and bot moves follow the collision checks.
                        for (int i = 0; i < cones.length; i++) {
                            cones[i].updateTile();
                        }
                        for (int i = 0; i < aiCars.length; i++) {
                            aiCars[i].move();
                        }

                        Player p = player;
                        // The player's angle and position integrate over one fixed frame step,
                        // then its corners and heading are recomputed from the new state.
                        p.integrateAngle(GameConfig.frameTime);
                        p.integrate(GameConfig.frameTime);

                        p.computeCorners();

                        p.snapHeading();

                        // Przeliczenie narożników i pozycji na piksele ekranu
                        for (int i = 0; i < p.corners.length; i++) {
                            // Y is scaled by GameConfig.yScale while x is only rounded, giving the
                            // screen pixels of each corner.
                            p.cornerPixels[i][0] = (MathUtil.round(p.corners[i].x));
                            p.cornerPixels[i][1] = (MathUtil.round(MathUtil.multiply(p.corners[i].y, GameConfig.yScale)));
                        }

                        // The sprite position uses the same conversion as the corners.
                        p.sprite.x = (MathUtil.round(p.position.x));
                        p.sprite.y = (MathUtil.round(MathUtil.multiply(GameConfig.yScale, p.position.y)));

                        for (int i = 0; i < aiCars.length; i++) {
                            // Each car is checked by the controller against trackView once all
                            // positions for the tick are final.
                            raceProgress.updateBot(trackView, aiCars[i]);
                        }
                        raceProgress.updatePlayer(trackView, player);
                        // The bumped flag is cleared only when vibration is on, which gives one
                        // 200 ms pulse per bump.
                        if ((IsoRace.cfg_vibration) && (player.bumped)) {
                            midlet.makeVibra(200);
                            player.bumped = false;
                        }
                        // The camera follows the player after all movement.
                        TileMap.scrollToPlayer(player);

                        for (int i = 0; i < aiCars.length; i++) {
                            // A bot past the lap total stops, leaves the ranking list and is
                            // counted as finished; the finished flag keeps it from being counted
                            // twice.
                            if (aiCars[i].combo > raceProgress.lapCount) {
                                aiCars[i].cruiseSpeed = 0;
                                if (!aiCars[i].finished) {
                                    aiCars[i].setRunning(false);
                                    aiCars[i].finished = true;
                                    racers.removeElement(aiCars[i]);
                                    finishedCount++;
                                }
                            }
                        }

                        // The player is handled the same way and its engine sound also stops;
                        // onRaceFinished then sets raceStatus 10, so the next pass skips this
                        // whole block.
                        if (player.combo > raceProgress.lapCount) {
                            player.cruiseSpeed = 0;
                            if (player.soundPlaying) {
                                player.stopSound();
                            }
                            if (!player.finished) {
                                player.finished = true;
                                racers.removeElement(player);
                                finishedCount++;
                            }
                            onRaceFinished();
                        }

                        /* Ostrzeżenie o braku paliwa */
                        if ((player.energy < 2000) && (player.energy > 0) && (player.speed > 0)) {
                            showFuelWarning = true;
                        } else {
                            showFuelWarning = false;
                        }
                        
                        break;
                    }
                }
            }
            repaint();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Scores the end of a race. In championship mode, a first place on any track but the last adds
     * 1000 points plus pendingPoints, adds credits, advances trackIndex and saves the
     * configuration for continuing later; a first place on the last track adds the points, clears
     * the continuation and opens menu screen 12. Any other place discards pendingPoints, and
     * single race mode only sets raceStatus.
     */
    private void onRaceFinished() {
        raceStatus = 10;
        if ((1 == IsoRace.cfg_game_mode) && (trackIndex < GameConfig.tracks.length - 1)) {
            // Without the cheat the field is re-ranked before player.direction is read as the
            // place; the cheat sets it to 1 directly and clears itself.
            if (!cheatFinish) {
                sortRacers();
            } else {
                player.direction = (byte) 1;
                cheatFinish = false;
            }
            if (player.direction == 1) {
                advanceToNextTrack = true;
                trackIndex++;
                // The next track index and the continuation flag are stored before the
                // configuration is saved.
                IsoRace.championshipTrack = trackIndex;
                IsoRace.cfg_kontynuacja = true;
                this.midlet.saveConfiguration(false);
                Controller.points += 1000;
                Controller.points += Controller.pendingPoints;
                switch (player.direction) {
                    case 1:
                        // First place adds 1200 credits plus the same pendingPoints that went into
                        // the points.
                        Controller.credits += 1200;
                        Controller.credits += Controller.pendingPoints;
                        break;
                    case 2:
                        Controller.credits += 800;
                        Controller.credits += Controller.pendingPoints;
                        break;
                }
                // pendingPoints is consumed so it is not added again.
                Controller.pendingPoints = 0;
            } else {
                Controller.pendingPoints = 0;
            }
        } else if ((1 == IsoRace.cfg_game_mode) && (trackIndex == GameConfig.tracks.length - 1)) {
            if (cheatFinish) {
                player.direction = (byte) 1;
                cheatFinish = false;
            }
            if (player.direction == 1) {
                // setState(33) and the direct assignment both leave state at 33 before the menu
                // opens.
                setState((byte) 33);
                state = 33;
                Controller.points += 1000;
                Controller.points += Controller.pendingPoints;
                IsoRace.cfg_kontynuacja = false;
                // The championship resets to its first track.
                IsoRace.championshipTrack = 0;
                IsoRace.currentSelectedTrack = 0;
                trackIndex = 0;
                try {
                    this.midlet.startMenu(true, false, (byte) 12, host);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Controller.pendingPoints = 0;
            }
        }
    }

    private void sortRacers() {
        // Ranker gets the list of cars still racing together with the number already finished,
        // since finished cars have been removed from racers.
        Ranker.assignPriorities(racers, finishedCount);
    }

    /**
     * Switches the screen state: 20 loads the preview grid, 30 builds a full race for trackIndex,
     * and other values only set state. Lap total, pendingPoints, fuel and car positions are reset
     * here, so every race start and restart passes through it.
     */
    public final void setState(byte s) {
        switch (s) {
            case 20: {
                trackTiles = GameConfig.loadTrackGrid(trackIndex);
                break;
            }
            case 30: {
                System.gc();
                byte ti = trackIndex;
                System.out.println("  selected Car = " + IsoRace.selectedCar);
                // Player frames follow the selected car index, 0 to 3.
                if (IsoRace.selectedCar == 0) {
                    player = new Player(host, trackView, ImageCache.getCarFrames(0));
                }
                if (IsoRace.selectedCar == 1) {
                    player = new Player(host, trackView, ImageCache.getCarFrames(1));
                }
                if (IsoRace.selectedCar == 2) {
                    player = new Player(host, trackView, ImageCache.getCarFrames(2));
                }
                if (IsoRace.selectedCar == 3) {
                    player = new Player(host, trackView, ImageCache.getCarFrames(3));
                }
                // Single races and the first championship track load base stats and zero credits
                // and points; later championship tracks pass true to loadStats while the
                // continuation flag is set.
                if (IsoRace.cfg_game_mode == 0) {
                    player.loadStats(IsoRace.selectedCar, false);
                    Controller.credits = 0;
                    Controller.points = 0;
                } else if (IsoRace.cfg_game_mode == 1) {
                    if (ti == 0) {
                        player.loadStats(IsoRace.selectedCar, false);
                        Controller.credits = 0;
                        Controller.points = 0;
                    }
                    if ((ti > 0) && (IsoRace.cfg_kontynuacja)) {
                        player.loadStats(IsoRace.selectedCar, true);
                    }
                }

                frameCounter = 0;
                finishedCount = 0;
                racers = new Vector();

                /**
                 * Stwórz kształt toru i restart
                 */
                aiCars = new Seeker[3];
                // Map files are numbered from 1, so track index 0 loads /track1.map.
                trackView.load("/track" + (ti + 1) + ".map", "/tiles_base.png");
                // Every race is two laps, and a car finishes once its combo exceeds this.
                raceProgress.lapCount = 2;
                Controller.pendingPoints = 0;
                trackIndex = ti;
                trackData = new TrackData(aiCars.length);
                trackData.init(ti);
                TrackData track = trackData;
                // Each track's waypoints are tile coordinates in driving order, scaled to pixels
                // below, and its sign list holds transforms for the road-sign image. Every track
                // except index 0 also scrolls the camera to a starting tile.
                switch (ti) {
                    case 0: {
                        int[][] wps = {
                            {10, 66}, {9, 64}, {7, 56}, {7, 49}, {11, 36}, {20, 16}, {24, 13}, {28, 21}, {27, 33}, {18, 47}, {17, 57}, {21, 68}, {16, 77}, {13, 74}};
                        int[] nff = {0, 2, 5, 3, 1, 3, 6, 0};

                        track.waypoints = wps;
                        track.signTransforms = nff;
                        break;
                    }
                    case 1: {
                        int[][] wps = {
                            {14, 60}, {10, 53}, {3, 41}, {4, 31}, {13, 12}, {18, 14}, {33, 42}, {32, 57}, {24, 74}, {18, 71}
                        };
                        int[] nff = {0, 2, 5, 3, 6, 0};
                        track.waypoints = wps;
                        track.signTransforms = nff;
                        TileMap.scrollToTile(15, 59);
                        break;
                    }
                    case 2: {
                        int[][] wps = {
                            {13, 58}, {9, 51}, {6, 46}, {3, 39}, {4, 29}, {10, 17}, {18, 24}, {25, 15}, {31, 25}, {29, 40}, {32, 54}, {29, 67}, {24, 75}, {19, 70}
                        };
                        int[] nff = {0, 2, 5, 3, 1, 3, 3, 0};

                        track.waypoints = wps;
                        track.signTransforms = nff;
                        TileMap.scrollToTile(14, 57);
                        break;
                    }
                    case 3: {
                        int[][] wps = {
                            {9, 76}, {5, 70}, {4, 66}, {4, 60}, {29, 5}, {46, 40}, {41, 50}, {32, 42}, {17, 65}, {25, 82}, {18, 95}
                        };
                        int[] nff = {0, 2, 5, 3, 6, 2, 1, 3, 4, 0};


                        track.waypoints = wps;
                        track.signTransforms = nff;
                        TileMap.scrollToTile(10, 75);
                        break;
                    }
                    case 4: {
                        int[][] wps = {
                            {30, 43}, {28, 38}, {23, 32}, {17, 38}, {9, 52}, {5, 41}, {9, 27}, {19, 7}, {24, 8}, {33, 27}, {38, 43}, {38, 51}
                        };
                        int[] nff = {0, 2, 5, 3, 6, 2, 1, 3, 4, 0};

                        track.waypoints = wps;
                        track.signTransforms = nff;
                        TileMap.scrollToTile(31, 53);
                        break;
                    }
                    case 5: {
                        int[][] wps = {
                            {42, 36}, {32, 19}, {29, 22}, {10, 60}, {10, 74}, {17, 91}, {21, 89}, {21, 77}, {20, 70}, {20, 58}, {26, 62}, {33, 67}, {35, 59}, {34, 55}, {30, 47}, {30, 36}, {35, 37}, {43, 55}, {49, 56}, {47, 42}
                        };
                        int[] nff = {0, 2, 5, 3, 6, 2, 1, 3, 4, 0};

                        track.waypoints = wps;
                        track.signTransforms = nff;
                        TileMap.scrollToTile(41, 26);
                        break;
                    }
                    case 6: {
                        int[][] wps = {
                            {53, 41}, {44, 22}, {40, 14}, {33, 13}, {23, 38}, {18, 37}, {11, 25}, {4, 27}, {6, 42}, {17, 71}, {24, 68}, {35, 40}, {41, 42}, {47, 60}, {54, 57}
                        };
                        int[] nff = {0, 2, 5, 3, 6, 2, 1, 3, 4, 0};

                        track.waypoints = wps;
                        track.signTransforms = nff;
                        TileMap.scrollToTile(52, 41);
                        break;
                    }
                    case 7: {
                        int[][] wps = {
                            {53, 39}, {44, 20}, {40, 12}, {33, 12}, {23, 38}, {15, 34}, {11, 25}, {4, 27}, {6, 42}, {17, 71}, {27, 90}, {32, 80}, {28, 63}, {35, 40}, {41, 42}, {47, 60}, {54, 57}
                        };
                        int[] nff = {0, 2, 5, 3, 6, 2, 1, 3, 4, 0};

                        track.waypoints = wps;
                        track.signTransforms = nff;
                        TileMap.scrollToTile(54, 35);
                        break;
                    }
                    case 8: {
                        int[][] wps = {
                            {50, 63}, {44, 52}, {44, 50}, {46, 38}, {53, 25}, {51, 11}, {45, 13}, {39, 28}, {33, 24}, {27, 9}, {18, 13}, {19, 28}, {26, 38}, {24, 53}, {16, 66}, {17, 83}, {25, 84}, {32, 65}, {38, 66}, {44, 81}, {51, 79}
                        };
                        int[] nff = {0, 2, 5, 3, 6, 2, 1, 3, 4, 0};

                        track.waypoints = wps;
                        track.signTransforms = nff;
                        TileMap.scrollToTile(49, 65);
                        break;
                    }
                    case 9: {
                        int[][] wps = {
                            {36, 26}, {27, 10}, {21, 9}, {21, 20}, {26, 28}, {24, 42}, {17, 42}, {11, 26}, {4, 27}, {6, 43}, {26, 84}, {32, 87}, {31, 76}, {27, 69}, {28, 56}, {34, 55}, {43, 75}, {50, 74}, {52, 67}
                        };
                        int[] nff = {0, 2, 5, 3, 6, 2, 1, 3, 4, 0};

                        track.waypoints = wps;
                        track.signTransforms = nff;
                        TileMap.scrollToTile(39, 33);
                        break;
                    }
                }
                track.waypointCount = track.waypoints.length;
                int[][] wps = trackData.waypoints;
                int[] nff = trackData.signTransforms;
                raceProgress.signTransforms = nff;
                // Scaled once here so steering and tracking each tick work in pixels.
                waypoints = scaleWaypoints(wps);
                // The track length is the waypoint count, the value every waypoint index wraps at.
                trackLength = trackData.waypointCount;
                switch (ti) {
                    case 0:
                        // Only the first track clears the point total.
                        Controller.points = 0;
                        break;
                    default:
                        break;
                }
                // The player is placed at the raw start point, then moved to the scaled one; its
                // place starts at 2 and its heading index at 28, the same heading the bots get.
                player.position.set(trackData.playerPoint().x, trackData.playerPoint().y);
                player.setPosition(MathUtil.round(trackData.playerPoint().x), MathUtil.round(trackData.playerPoint().y));
                player.direction = 2;
                player.setHeadingIndex(28);
                trackData.scalePlayerPoint();
                player.moveTo(trackData.playerPoint());
                // A full tank of 10000 matches the last of the 11 fuel gauge frames.
                player.energy = 10000;
                player.resetForRace();
                racers.addElement(player);

                /* Inicjalizacja samochodów bota */

                for (int i = 0; i < aiCars.length; i++) {
                    // The bot in the slot of the player's car takes car 0's frames, so each of the
                    // four cars appears once.
                    if (i == IsoRace.selectedCar - 1) {
                        aiCars[i] = new Seeker(trackView, ImageCache.getCarFrames(0));
                    } else {
                        aiCars[i] = new Seeker(trackView, ImageCache.getCarFrames(i + 1));
                    }
                    // Like the player, each bot is set to its raw start point and then moved to
                    // the scaled one.
                    aiCars[i].setPosition(MathUtil.round(trackData.botPoint(i).x), MathUtil.round(trackData.botPoint(i).y));
                    aiCars[i].moveTo(trackData.botPoint(i));
                    trackData.scaleBotPoint(i);
                    aiCars[i].moveTo(trackData.botPoint(i));
                    aiCars[i].resetHeading(28);
                    /**
                     * Ustaw pierwszy punkt docelowy bota
                     */
                    aiCars[i].aimX = waypoints[aiCars[i].targetWaypoint][0];
                    // Aim Y is doubled to match the doubled Y of the distance test in updateAiCar.
                    aiCars[i].aimY = 2 * waypoints[aiCars[i].targetWaypoint][1];
                    aiCars[i].setRunning(true);
                    racers.addElement(aiCars[i]);
                }

                // The race opens with the red light, a three-step countdown under raceStatus 21
                // and the lap label built from the lap total.
                startLight = ImageCache.getGame("/startLight_red.png");
                lapLabel = ("/" + raceProgress.lapCount).toCharArray();
                raceStatus = (byte) 21;
                countdown = 3;
                advanceToNextTrack = false;
                // lapText starts as the player's starting combo.
                raceProgress.lapText = ("" + player.combo).toCharArray();

                /**
                 * Twórz pachołki
                 */
                cones = new TrackSprite[TileMap.coneCount];
                trackData.initCones();
                for (int i = 0; i < cones.length; i++) {
                    // Each cone gets the shared cone image and the value 10 converted by
                    // MathUtil.toFixed.
                    cones[i] = new TrackSprite(ImageCache.getGame("/cone.png"), MathUtil.toFixed(10));
                    cones[i].moveTo(trackData.conePoint(i));
                }

                // Cones and cars are registered with the map for drawing.
                trackView.setRacers(cones);
                trackView.setSprites(aiCars, player);
                TileMap.scrollToPlayer(player);
                // One tracking and steering pass runs before the first frame, so place, targets
                // and ranking are set while the countdown shows.
                updateRacer(player);
                for (int i = 0; i < aiCars.length; i++) {
                    updateRacer(aiCars[i]);
                    updateAiCar(aiCars[i]);
                }

                sortRacers();

                // All standings icons start together at the bar's left end.
                for (int i = 0; i < carOffsets.length; i++) {
                    carOffsets[i] = 0;
                }

                break;
            }
            default: {
                break;
            }

        }
        // state changes only after the chosen phase is built, and the game thread runs race logic
        // only while state is 30.
        state = s;

        if (state == 30) {
            /**
             * Zwolnij mapę kafelkową narysowaną na ekranie wyboru toru
             */
            trackTiles = null;
        }
    }

    public final void loadFonts() {
        // Builds the three HUD digit fonts from images; each glyph width array has one entry per
        // character of the font's string, in the same order.
        bigFont = BitmapFont.create(ImageCache.getGame("/gameFonts/bigNum.png"), "12345", 5, IsoRace.cfg_lang);
        bigFont.enabled = false;
        smallFont = BitmapFont.create(ImageCache.getGame("/gameFonts/smallNum.png"), "123456789/", 10, IsoRace.cfg_lang);
        smallFont.enabled = false;
        speedFont = BitmapFont.create(ImageCache.getGame("/gameFonts/speedNum.png"), "0123456789", 10, IsoRace.cfg_lang);
        speedFont.enabled = false;
        // Line heights are set by hand to match these images.
        bigFont.lineHeight = 25;
        byte[] bn = {7, 16, 16, 12, 16};
        smallFont.lineHeight = 16;
        byte[] sn = {6, 10, 10, 10, 10, 10, 9, 10, 10, 5};
        speedFont.lineHeight = 16;
        byte[] spb = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
        bigFont.setGlyphWidths(bn);
        smallFont.setGlyphWidths(sn);
        speedFont.setGlyphWidths(spb);
    }

    private static void drawClickHint(String item, int posy, Graphics g, BitmapFont mediumFontB) {
        // Draws a centred hint whose text key is "click" plus item, e.g. "clicktocont".
        mediumFontB.draw(g, IsoRace.getCharArray("click" + item), IsoRace.SCREEN_WIDTH >> 1, posy, 17);
    }

    private void handleMenuKey(int action) {
        // Up or 2 and down or 8 move the highlight with wrap-around between 0 and 5, and fire or 5
        // runs the highlighted entry.
        switch (action) {
            case Canvas.UP:
            case Canvas.KEY_NUM2: {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 5;
                }
                break;
            }
            case Canvas.DOWN:
            case Canvas.KEY_NUM8: {
                menuIndex++;
                if (menuIndex > 5) {
                    menuIndex = 0;
                }
                break;
            }
            case Canvas.FIRE:
            case Canvas.KEY_NUM5: {
                if (menuIndex == 0) { // Continue
                    paused = false;
                } else if (menuIndex == 1) { // Exit
                    try {
                        this.midlet.startMenu(true, false, (byte) 1, host);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (menuIndex == 2) {
                    // Turning vibration on gives a 300 ms pulse as feedback.
                    if (IsoRace.cfg_vibration) {
                        IsoRace.cfg_vibration = false;
                    } else {
                        IsoRace.cfg_vibration = true;
                        this.midlet.makeVibra(300);
                    }
                } else if (menuIndex == 3) {
                    // Sound and music exclude each other: turning one on first stops and releases
                    // the other.
                    if (IsoRace.cfg_sound) {
                        IsoRace.cfg_sound = false;
                        host.stopSound();
                        host.releaseSound();
                    } else {
                        if (IsoRace.cfg_music) {
                            IsoRace.cfg_music = false;
                            host.stopMusic();
                            host.releaseMusic();
                        }
                        host.loadSound();
                        IsoRace.cfg_sound = true;
                    }
                } else if (menuIndex == 4) {
                    if (IsoRace.cfg_music) {
                        IsoRace.cfg_music = false;
                        host.stopMusic();
                        host.releaseMusic();
                    } else {
                        if (IsoRace.cfg_sound) {
                            IsoRace.cfg_sound = false;
                            host.stopSound();
                            host.releaseSound();
                        }
                        host.loadMusic();
                        IsoRace.cfg_music = true;
                        host.playMusic();
                    }
                } else if (menuIndex == 5) { // Restart
                    // Restart drops unbanked points and returns to the preview of the same track;
                    // the race is rebuilt when that preview is confirmed.
                    Controller.pendingPoints = 0;
                    paused = false;
                    setState((byte) 20);
                }
                break;
            }
        }
        // The action is cleared so it is not reused.
        lastAction = -999;
    }

    /**
     * Skaluje tor wyścigowy, aby nie trzeba było tego robić podczas aktualizacji
     * @param waypoints Original waypoints (one point = one tile)
     * @return Scaled waypoints for pixel-precise positioning
     */
    private static int[][] scaleWaypoints(int[][] waypoints) {
        int[][] scaledWaypoints = new int[waypoints.length][2];
        for (int i = 0; i < scaledWaypoints.length; i++) {
            int tx = waypoints[i][0];
            int ty = waypoints[i][1];
            // Tiles form a staggered isometric grid: x scales by tileWidth, y by halfTileHeight,
            // and odd rows shift half a tile right. For {7, 49} the result is 7 × tileWidth +
            // halfTileWidth and 49 × halfTileHeight.
            scaledWaypoints[i][0] = tx * TileMap.tileWidth;
            scaledWaypoints[i][1] = ty * (TileMap.halfTileHeight);
            if (ty % 2 != 0) { // nieparzyste rzędy są przesunięte o pół kafla
                scaledWaypoints[i][0] += TileMap.halfTileWidth;
            }
        }
        return scaledWaypoints;
    }

    /**
     * Ciągle aktualizuje kierunek bota podążającego za trasą
     * @param car Samochód bota
     */
    private void updateAiCar(Seeker car) {
        // Target and car Y are both doubled before the distance test, the same doubling
        // updateRacer uses.
        int wx = waypoints[car.targetWaypoint][0];
        int wy = 2 * waypoints[car.targetWaypoint][1];
        int cx = car.sprite.x;
        int cy = 2 * car.sprite.y;
        int deltaXSq = Math.abs(cx - wx);
        deltaXSq *= deltaXSq;
        int deltaYSq = Math.abs(cy - wy);
        deltaYSq *= deltaYSq;
        int distSq = deltaXSq + deltaYSq;
        // Within 60 px the bot moves on to the next waypoint, wrapping to 0 after the last, and
        // aims there. A car at sprite (100, 50) with target (130, 60) gives dx 30 and dy 2 × 10 =
        // 20, so 900 + 400 = 1300 ≤ 3600 and it advances.
        if (distSq <= collisionRadiusSq) {
            car.targetWaypoint++;
            if (car.targetWaypoint == trackLength) {
                car.targetWaypoint = 0;
            }
            car.aimX = waypoints[car.targetWaypoint][0];
            car.aimY = 2 * waypoints[car.targetWaypoint][1];
        }
    }

    /**
     * Aktualizacja kluczowej pozycji toru
     * @param entity Poruszający się gracz lub bot
     */
    private void updateRacer(Car2 entity) {
        // Follows a car along the waypoints by comparing its distance to the previous, current and
        // next waypoint, all with Y doubled; each call steps at most one waypoint.
        int ex = entity.sprite.x;
        int ey = entity.sprite.y << 1;
        // At both ends of the list the neighbours wrap around the loop.
        if (entity.waypoint == 0) {
            entity.nextWaypoint = 1;
            entity.prevWaypoint = trackLength - 1;
        } else if (entity.waypoint == trackLength - 1) {
            entity.prevWaypoint = trackLength - 2;
            entity.nextWaypoint = 0;
        }

        int pwx = waypoints[entity.prevWaypoint][0];
        int pwy = waypoints[entity.prevWaypoint][1] << 1;
        int deltaXSq = Math.abs(ex - pwx);
        deltaXSq *= deltaXSq;
        int deltaYSq = Math.abs(ey - pwy);
        deltaYSq *= deltaYSq;
        int psDist = deltaXSq + deltaYSq;

        int cwx = waypoints[entity.waypoint][0];
        int cwy = waypoints[entity.waypoint][1] << 1;

        deltaXSq = Math.abs(ex - cwx);
        deltaXSq *= deltaXSq;
        deltaYSq = Math.abs(ey - cwy);
        deltaYSq *= deltaYSq;
        int diffDistSq = deltaXSq + deltaYSq;

        int fwx = waypoints[entity.nextWaypoint][0];
        int fwy = waypoints[entity.nextWaypoint][1] << 1;
        deltaXSq = Math.abs(ex - fwx);
        deltaXSq *= deltaXSq;
        deltaYSq = Math.abs(ey - fwy);
        deltaYSq *= deltaYSq;
        int fsDist = deltaXSq + deltaYSq;

        entity.nextWaypointDistSq = fsDist;

        // progress is the next waypoint index, plus trackLength once the car has passed the last
        // waypoint, so it keeps growing past the wrap; it is computed before this call's step, so
        // it lags one call.
        if (entity.lapWrapped) {
            entity.progress = trackLength + entity.nextWaypoint;
        } else {
            entity.progress = entity.nextWaypoint;
        }

        // Nearer to the next waypoint: step forward, and reaching the last waypoint sets
        // lapWrapped. With 14 waypoints, current 12 steps to 13 and next becomes 0.
        if (fsDist < diffDistSq) {
            entity.wrongWay = false;
            if (entity.waypoint == trackLength - 2) {
                entity.prevWaypoint = trackLength - 2;
                entity.waypoint = trackLength - 1;
                entity.nextWaypoint = 0;
                entity.lapWrapped = true;
            } else if (entity.waypoint == trackLength - 1) {
                entity.prevWaypoint = trackLength - 1;
                entity.waypoint = 0;
                entity.nextWaypoint = 1;
            } else if (entity.waypoint == 0) {
                entity.prevWaypoint = 0;
                entity.waypoint = 1;
                entity.nextWaypoint = 2;
            } else {
                entity.waypoint++;
                entity.nextWaypoint++;
                entity.prevWaypoint++;
            }
        } else if (psDist < diffDistSq) {
            entity.wrongWay = true;
            if (entity.waypoint == 1) {
                entity.prevWaypoint = trackLength - 1;
                entity.waypoint = 0;
                entity.nextWaypoint = 1;
            } else if (entity.waypoint == 0) {
                entity.prevWaypoint = trackLength - 2;
                entity.waypoint = trackLength - 1;
                entity.nextWaypoint = 0;
            } else if (entity.waypoint == trackLength - 1) {
                entity.prevWaypoint = trackLength - 3;
                entity.waypoint = trackLength - 2;
                entity.nextWaypoint = trackLength - 1;
            } else {
                entity.waypoint--;
                entity.nextWaypoint--;
                entity.prevWaypoint--;
            }
        }
    }

    /**
     * Drops race images and car sprites before the selection images load; the car objects stay
     * until the next setState(30) replaces them.
     */
    public final void releaseResources() {
        startLight = null;
        trackView.releaseImages();
        if (player != null) {
            player.dispose();
            player.sprite = null;
        }
        if (aiCars != null) {
            for (int i = 0; i < aiCars.length; i++) {
                if (aiCars[i] != null) {
                    aiCars[i].dispose();
                    aiCars[i].sprite = null;
                }
            }
        }
    }

    public final void createMenuArrow() {
        // Builds the pause menu arrow from 7 × 9 frames cycling 0, 1, 2; the reference pixel at
        // its right edge and vertical middle is the point setTransform keeps fixed when paint
        // mirrors it.
        menuArrow = new Sprite(ImageCache.getGame("/menu/smallarrows.png"), 7, 9);
        menuArrow.setFrameSequence(new int[]{0, 1, 2});
        menuArrow.defineReferencePixel(ImageCache.getGame("/menu/smallarrows.png").getWidth(), ImageCache.getGame("/menu/smallarrows.png").getHeight() / 2);
    }

}
