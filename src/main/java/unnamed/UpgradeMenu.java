/*
 * Runs the car upgrade shop. It has three categories, each bought one level at a time with credits
 * and previewed both as a frame of a per-category image strip and as three bar lengths.
 * handleInput changes the focused row, the chosen category and the previewed level, and it spends
 * Controller.credits to raise Controller.upgradeLevels. render draws the screen from those same
 * fields and statics. init builds the three sprites and must run before render; leaving the screen
 * releases two of them, so init is needed again before the next render.
 */
package unnamed;

import game.Fonts;
import game.GameConfig;
import game.IsoRace;
import game.RaceScreen;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UpgradeMenu {
    private Sprite2 flameSprite;
    private Sprite2 arrowSprite;
    /**
     * Three categories; selectedIndex indexes this array, Controller.upgradeLevels and the
     * GameConfig upgrade arrays alike.
     */
    private char[][] menuLabels = {IsoRace.getCharArray("engine"), IsoRace.getCharArray("nitro"), IsoRace.getCharArray("suspension")};
    /**
     * 0 or 1. With 0, LEFT/RIGHT switch category; with 1, they move the previewed level and FIRE
     * buys.
     */
    private int focusArea = 0;
    private Sprite2 carSprite = null;
    private int selectedIndex = 0;
    /**
     * Previewed level of the current category; the key handlers keep it within 0..2.
     */
    private int selectedLevel = 0;
    /**
     * Bar lengths for speed, boost and handling, drawn as level * 20 pixels.
     */
    private int speedLevel = 1;
    private int boostLevel = 0;
    private int handlingLevel = 0;
    /**
     * Set when a purchase fails for lack of credits; every navigation key clears it.
     */
    private boolean showNoMoney = false;

    public UpgradeMenu(MidletHost midlet) {
        
    }

    public final void handleInput(int keyCode, boolean action, RaceScreen handler, IsoRace game) {
        if(keyCode == IsoRace.R_FUNCTION || keyCode == Canvas.FIRE){
            if(action){
                // The first confirm only moves focus to the level row; it never buys.
                if(focusArea == 0){
                    focusArea = 1;
                }   else if(selectedLevel == Controller.upgradeLevels[selectedIndex] && focusArea == 1){
                    // The price is (level + 1) * 1000. With owned level 1 the cost is 2000, so
                    // 2500 credits leave 500 and the owned level becomes 2, after which render
                    // labels this preview as bought.
                    if(Controller.credits >= (selectedLevel + 1) * 1000){
                        showNoMoney = false;
                        Controller.credits -= (selectedLevel + 1) * 1000;
                        Controller.upgradeLevels[selectedIndex]++;
                        switch(selectedIndex){
                        case 0: speedLevel = selectedLevel + 1; break;
                        case 1: boostLevel = selectedLevel + 1; break;
                        case 2: handlingLevel = selectedLevel + 1; break;
                        }
                    }   else{
                        showNoMoney = true;
                    }
                }
            }
        }else if(keyCode == Canvas.KEY_NUM0){
            // The 0 key adds 3000 cash with no check.
            Controller.credits += 3000;
        }else if(keyCode == IsoRace.L_FUNCTION || keyCode == Canvas.KEY_STAR){
            showNoMoney = false;
            // When trackIndex equals the number of tracks, the menu goes to state 33 without
            // saving or releasing anything.
            if(handler.trackIndex == GameConfig.tracks.length){
                handler.setState((byte) 33);
                return;
            }else{
                // Otherwise the settings are saved, state -25 is set while menu images are dropped
                // and game images are loaded, and state 20 follows even if loading threw
                // IOException.
                game.saveConfiguration(false);
                try{
                handler.setState((byte) -25);
                ImageCache.releaseMenu();
                this.flameSprite.release();
                this.flameSprite = null;
                this.carSprite.release();
                this.carSprite = null;
                ImageCache.loadGameImages();
                ImageCache.loaded = true;
                } catch (IOException e) {
                    System.out.println("clearing loading error");
                }
                System.gc();
            }
            handler.setState((byte) 20);
        }else if(keyCode == Canvas.LEFT){
            showNoMoney = false;
            // On the level row, stepping down updates only the current category's bar to the new
            // preview; boost going from level 2 to 1 shows a boost bar of 2.
            if(selectedLevel > 0 && focusArea == 1){
                selectedLevel--;
                switch(selectedIndex){
                case 0: speedLevel = selectedLevel + 1; break;
                case 1: boostLevel = selectedLevel + 1; break;
                case 2: handlingLevel = selectedLevel + 1; break;
                }
            }else if(focusArea == 0){
                // On the category row, LEFT wraps from 0 to 2 and resets the preview to the owned
                // level of the new category.
                selectedIndex--;
                if(selectedIndex < 0){
                 selectedIndex = 2;
                }
                selectedLevel = Controller.upgradeLevels[selectedIndex];
                // A new strip sprite is built for the newly chosen category from its image and
                // frame size.
                carSprite = new  Sprite2(ImageCache.getMenu(GameConfig.upgradeImages[selectedIndex]), GameConfig.upgradeFrameWidths[selectedIndex],GameConfig.upgradeFrameHeights[selectedIndex]);
                    // The chosen category's bar previews one level past owned, capped at 3, while
                    // the other bars show owned levels; owned {2,0,1} on category 0 gives bars 3,
                    // 0, 1.
                    switch(selectedIndex){
                    case 0: speedLevel = Controller.upgradeLevels[0] + 1; if(speedLevel > 3) speedLevel--; boostLevel = Controller.upgradeLevels[1]; handlingLevel = Controller.upgradeLevels[2];break;
                    case 1: speedLevel = Controller.upgradeLevels[0]; boostLevel = Controller.upgradeLevels[1] + 1; if(boostLevel > 3) boostLevel--; handlingLevel = Controller.upgradeLevels[2]; break;
                    case 2: speedLevel = Controller.upgradeLevels[0]; boostLevel = Controller.upgradeLevels[1]; handlingLevel = Controller.upgradeLevels[2] + 1; if(handlingLevel > 3) handlingLevel--; break;
                    }
            }
        }else if(keyCode == Canvas.RIGHT){
            showNoMoney = false;
            // The preview can rise to 2 at most.
            if(selectedLevel < 2 && focusArea == 1){
               selectedLevel++;
               switch(selectedIndex){
               case 0: speedLevel = selectedLevel + 1; break;
               case 1: boostLevel = selectedLevel + 1; break;
               case 2: handlingLevel = selectedLevel + 1; break;
               }
            }else if(focusArea == 0){
                selectedIndex++;
                // Wraps from the last label back to category 0.
                if(selectedIndex > menuLabels.length - 1){
                    selectedIndex = 0;
                }
                selectedLevel = Controller.upgradeLevels[selectedIndex];
                carSprite = new  Sprite2(ImageCache.getMenu(GameConfig.upgradeImages[selectedIndex]), GameConfig.upgradeFrameWidths[selectedIndex],GameConfig.upgradeFrameHeights[selectedIndex]);
                switch(selectedIndex){
                    case 0: speedLevel = Controller.upgradeLevels[0] + 1; if(speedLevel > 3) speedLevel--; boostLevel = Controller.upgradeLevels[1]; handlingLevel = Controller.upgradeLevels[2]; break;
                    case 1: speedLevel = Controller.upgradeLevels[0]; boostLevel = Controller.upgradeLevels[1] + 1; if(boostLevel > 3) boostLevel--; handlingLevel = Controller.upgradeLevels[2]; break;
                    case 2: speedLevel = Controller.upgradeLevels[0]; boostLevel = Controller.upgradeLevels[1]; handlingLevel = Controller.upgradeLevels[2] + 1; if(handlingLevel > 3) handlingLevel--; break;
                }
            }
        }else if(keyCode == Canvas.UP){
            showNoMoney = false;
            // UP and DOWN both simply toggle between the two rows.
            focusArea++;
            if(focusArea > 1){
                focusArea = 0;
            }
        }else if(keyCode == Canvas.DOWN){
            showNoMoney = false;
            focusArea--;
            if(focusArea < 0){
                focusArea = 1;
            }
        }
    }

    public final void render(Graphics g) throws IOException {
        Image sprite = null;
        Image arrowImg = null;
        Image barImg = null;
        Image lineImg = null;
        int menuX = 0;
        int spriteWidth = 0;
        int spriteHeight = 0;
        int boundWidth = 0;
        // Layout is in percentages of the screen; a height of 320 puts the cash line at 76 and the
        // top selection row at 118.
        int barY = 24 * IsoRace.SCREEN_HEIGHT / 100;
        int arrowY = 37 * IsoRace.SCREEN_HEIGHT / 100;
        int arrowYBottom = 83 * IsoRace.SCREEN_HEIGHT / 100;
        int barX = 11 * IsoRace.SCREEN_WIDTH / 24;
        // Language 0 indents the stat labels by a sixth of the width and other languages by a
        // ninth: 40 or 26 pixels on a 240-wide screen.
        switch(IsoRace.cfg_lang){
            case 0:
            menuX = IsoRace.SCREEN_WIDTH/6;
            break;
            default:
            menuX = IsoRace.SCREEN_WIDTH/9;
            break;
        }
        // Line spacing for the three-line not-enough-money message.
        int step = Fonts.baseFont.lineHeight - 5;


        g.setColor(0);
        g.fillRect(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
        g.drawImage(ImageCache.getMenu(GameConfig.backgroundImage), 0 ,0, Graphics.TOP|Graphics.LEFT);
        g.drawImage(ImageCache.getMenu("/menu/topbar.png"), 0 ,IsoRace.SCREEN_HEIGHT / 64, Graphics.TOP|Graphics.LEFT);

        Fonts.titleFont.draw(g, IsoRace.getCharArray("upgrade_car"), IsoRace.SCREEN_WIDTH >> 1, Fonts.titleFont.lineHeight / 20, Graphics.TOP|Graphics.HCENTER);
        String str1 = IsoRace.getString("your_cash");
        String str2 = " " + Controller.credits;
        str1 = str1 + str2;
        Fonts.baseFont.draw(g, str1.toCharArray(), 11 * IsoRace.SCREEN_WIDTH / 12, barY, Graphics.BOTTOM|Graphics.RIGHT);
        g.drawImage(ImageCache.getMenu("/menu/selectbar.png"), IsoRace.SCREEN_WIDTH >> 1, arrowY,Graphics.VCENTER|Graphics.HCENTER);

        flameSprite.setPosition(IsoRace.SCREEN_WIDTH >> 1, arrowY);
        flameSprite.draw(g);

        // Centers the car frame: x = (screen width - frame width) / 2, and y is half the frame
        // height above arrowY. A 100-wide frame on a 240 screen starts at x 70. carSprite keeps
        // the default top-left anchor.
        spriteWidth = IsoRace.SCREEN_WIDTH - carSprite.getWidth2();
        spriteHeight = carSprite.getHeight2();
        spriteWidth = spriteWidth >> 1;
        spriteHeight = spriteHeight >> 1;
        carSprite.setPosition(spriteWidth, arrowY - spriteHeight);

            // The frame index is the previewed level, so each strip column shows one upgrade
            // level.
            carSprite.setFrame(selectedLevel);
        carSprite.draw(g);

            // Levels below the owned count are labeled bought; at the owned count the message
            // appears only after a failed purchase.
            if(selectedLevel <= Controller.upgradeLevels[selectedIndex]){
                if(selectedLevel < Controller.upgradeLevels[selectedIndex]){
                Fonts.highlightFont.draw(g, IsoRace.getCharArray("bought"), IsoRace.SCREEN_WIDTH / 2, arrowY, Graphics.VCENTER|Graphics.HCENTER);
                }else if(selectedLevel == Controller.upgradeLevels[selectedIndex] && showNoMoney){
                    Fonts.baseFont.draw(g, IsoRace.getCharArray("nem_0"), IsoRace.SCREEN_WIDTH / 2, arrowY - 10, Graphics.VCENTER|Graphics.HCENTER);
                    Fonts.baseFont.draw(g, IsoRace.getCharArray("nem_1"), IsoRace.SCREEN_WIDTH / 2, arrowY - 10 + step, Graphics.VCENTER|Graphics.HCENTER);
                    Fonts.baseFont.draw(g, IsoRace.getCharArray("nem_2"), IsoRace.SCREEN_WIDTH / 2, arrowY - 10 + step * 2, Graphics.VCENTER|Graphics.HCENTER);
                }
            }

        // The left arrow uses frame 1 when the preview cannot go lower or when the category row is
        // focused.
        if(selectedLevel == 0 || focusArea == 0){
            arrowSprite.setFrame(1);
        }else{
            arrowSprite.setFrame(0);
        }
        arrowSprite.setPosition(IsoRace.SCREEN_WIDTH / 12, arrowY);
        arrowSprite.drawWithOffset(g, 0);
        // A preview of 3 is capped to 2 in the field itself before the right arrow frame is
        // chosen.
        if(selectedLevel == 3) selectedLevel = 2;
        if(selectedLevel == 2 || focusArea == 0){
            arrowSprite.setFrame(1);
        }else{
            arrowSprite.setFrame(0);

        }
        arrowSprite.setPosition(11 * IsoRace.SCREEN_WIDTH / 12, arrowY);
        // Transform 2 mirrors the arrow image for the right side.
        arrowSprite.drawWithOffset(g, 2);

        Fonts.baseFont.draw(g, IsoRace.getCharArray("t_speed"), menuX, 3 + 56 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
        Fonts.baseFont.draw(g, IsoRace.getCharArray("t_boots"), menuX, 3 + 62 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
        Fonts.baseFont.draw(g, IsoRace.getCharArray("t_drive"), menuX, 3 + 68 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
        Fonts.baseFont.draw(g, IsoRace.getCharArray("t_price"), menuX, 3 + 74 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
        // The price text starts right after the measured width of the price label.
        int width = Fonts.baseFont.measure(IsoRace.getCharArray("t_price"));
        String priceString = " " + (selectedLevel + 1) * 1000;
        Fonts.baseFont.draw(g, priceString.toCharArray(), menuX + width, 3 + 74 * IsoRace.SCREEN_HEIGHT / 100, Graphics.BOTTOM|Graphics.LEFT);
        // The clip is saved because the bars below are drawn through narrow clips.
        int xx = g.getClipX();
        int yy = g.getClipY();
        int widt= g.getClipWidth();
        int Height = g.getClipHeight();
        g.drawImage(ImageCache.getMenu("/menu/line.png"), menuX, 56 * IsoRace.SCREEN_HEIGHT / 100 , Graphics.BOTTOM|Graphics.LEFT);
        g.drawImage(ImageCache.getMenu("/menu/line.png"), menuX, 62 * IsoRace.SCREEN_HEIGHT / 100 , Graphics.BOTTOM|Graphics.LEFT);
        g.drawImage(ImageCache.getMenu("/menu/line.png"), menuX, 68 * IsoRace.SCREEN_HEIGHT / 100 , Graphics.BOTTOM|Graphics.LEFT);
        g.drawImage(ImageCache.getMenu("/menu/line.png"), menuX, 74 * IsoRace.SCREEN_HEIGHT / 100 , Graphics.BOTTOM|Graphics.LEFT);


            // Each bar clip starts at the top of the bar image, which is drawn bottom-aligned one
            // pixel above its row line. The clip shows the image's first 5 rows over level * 20
            // pixels, so level 3 shows 60 pixels.
            g.setClip(barX, 56 * IsoRace.SCREEN_HEIGHT / 100 - 1 - ImageCache.getMenu("/menu/powerbar.png").getHeight(), speedLevel * 20,5);
            g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), barX, 56 * IsoRace.SCREEN_HEIGHT / 100 - 1 , Graphics.BOTTOM|Graphics.LEFT);
            g.setClip(barX, 62 * IsoRace.SCREEN_HEIGHT / 100 - 1 - ImageCache.getMenu("/menu/powerbar.png").getHeight(), boostLevel * 20, 5);
            g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), barX, 62 * IsoRace.SCREEN_HEIGHT / 100 - 1 , Graphics.BOTTOM|Graphics.LEFT);
            g.setClip(barX, 68 * IsoRace.SCREEN_HEIGHT / 100 - 1 - ImageCache.getMenu("/menu/powerbar.png").getHeight(), handlingLevel * 20, 5);
            g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), barX, 68 * IsoRace.SCREEN_HEIGHT / 100 - 1 , Graphics.BOTTOM|Graphics.LEFT);
       
        g.setClip(xx, yy, widt, Height);

        g.drawImage(ImageCache.getMenu("/menu/line.png"), 0, arrowYBottom, Graphics.BOTTOM|Graphics.LEFT);


        // Both bottom-row arrows use frame 1 while the level row is focused.
        if(focusArea == 1){ // bottom
            arrowSprite.setFrame(1);
        }else{
            arrowSprite.setFrame(0);
        }
        arrowSprite.setPosition(IsoRace.SCREEN_WIDTH / 12, arrowYBottom);
        arrowSprite.drawWithOffset(g, 0);

        if(focusArea == 1){
            arrowSprite.setFrame(1);
        }else{
            arrowSprite.setFrame(0);
        }
        arrowSprite.setPosition(11 * IsoRace.SCREEN_WIDTH / 12, arrowYBottom);
        arrowSprite.drawWithOffset(g, 2);
        flameSprite.setPosition(IsoRace.SCREEN_WIDTH >> 1, arrowYBottom);
        flameSprite.draw(g);
        Fonts.titleFont.draw(g, menuLabels[selectedIndex], IsoRace.SCREEN_WIDTH >> 1, arrowYBottom, Graphics.VCENTER|Graphics.HCENTER);
        Fonts.baseFont.draw(g, IsoRace.getCharArray("continue"), 5, IsoRace.SCREEN_HEIGHT - 3, Graphics.BOTTOM|Graphics.LEFT);
        // The upgrade prompt appears under the same focus and level condition that lets FIRE buy,
        // whatever the credits.
        if(selectedLevel == Controller.upgradeLevels[selectedIndex] && focusArea == 1){
            Fonts.baseFont.draw(g, IsoRace.getCharArray("upgrade"), 0 + IsoRace.SCREEN_WIDTH / 2, IsoRace.SCREEN_HEIGHT - 3, Graphics.BOTTOM|Graphics.HCENTER);
        }
    }
    
    public final void init() {
        // The flames image holds three frames stacked vertically; the frame width equals the image
        // width, which passes the Sprite2 size check.
        flameSprite = new Sprite2(ImageCache.getMenu("/menu/flames.png"),ImageCache.getMenu("/menu/flames.png").getWidth()
                 ,ImageCache.getMenu("/menu/flames.png").getHeight() / 3);
        // Passing a three-element array to setFrames leaves the frame at 0.
        flameSprite.setFrames(new int[]{1, 2, 1},Graphics.TOP|Graphics.LEFT);
        flameSprite.setAnchor(Graphics.VCENTER|Graphics.HCENTER);
        // The arrow image holds two frames side by side.
        arrowSprite = new Sprite2(ImageCache.getMenu("/menu/select_arrows.png"),ImageCache.getMenu("/menu/select_arrows.png").getWidth() / 2
                ,ImageCache.getMenu("/menu/select_arrows.png").getHeight());
        arrowSprite.setAnchor(Graphics.VCENTER|Graphics.HCENTER);
        arrowSprite.setFrame(0);
        
        // Car strip for the current category; the arrow keys rebuild it whenever the category
        // changes.
        carSprite = new  Sprite2(ImageCache.getMenu(GameConfig.upgradeImages[selectedIndex]), GameConfig.upgradeFrameWidths[selectedIndex],GameConfig.upgradeFrameHeights[selectedIndex]);
    }
}
