/*
 * Runs the game's menu system on one full-screen canvas, with a byte `state` that picks the
 * screen: the splash, the main list, settings, help, language, scores, about, the game mode, the
 * track, the car, the exit confirmation and high-score name entry. The `run` loop asks for a
 * repaint about every 25 ms and moves from the splash to the main list after three seconds.
 * `keyPressed` changes selections and configuration, then calls `setState`, which prepares that
 * screen's data: wrapped text, the starting `subSelection` or a track grid. States 11 and 123 hand
 * control to `midlet.startRace`. `keyPressed` sets `keyBusy` and `paint` clears it, so only one
 * key is handled per drawn frame. The screens that draw arrows, flames or selector sprites need
 * `loadSprites` to have run first.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BitmapFont;
import unnamed.Controller;
import unnamed.ImageCache;
import unnamed.MathUtil;
import unnamed.MidletHost;
import unnamed.Sprite2;

public final class MainMenu extends Canvas implements Runnable{
    /**
     * Receives the music and sound start, stop, load and release calls when the settings screen
     * toggles audio.
     */
    private MidletHost sound;
    
    /**
     * Filled from the canvas only after `setFullScreenMode`, so it covers the whole screen; all
     * layout is computed from these two values.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Kept in the order that `loadMenuTexts` fills it; `selected` indexes it both for drawing and
     * for the lookup in `GameConfig.menuStates`.
     */
    private String[] menuItems = new String[8];
    private String[] langNames = new String[5];
    private String[] optionNames = new String[3];
    private String[] modeNames = new String[2];
    /**
     * Indexed by the car `subSelection`, which the car screen keeps in the range 0..3.
     */
    private String[] carNames = {
    	"Blue lightning".toUpperCase(), "Green fury".toUpperCase() ,"Red devil".toUpperCase(), "Yellow beast".toUpperCase()
    };
    
    private Sprite arrowSprite = null;
    private Sprite2 flameAnim = null;
    private Sprite2 selectArrows = null;
    
    /**
     * Rows of cell indices for the track being previewed; each cell picks an 18-pixel-wide column
     * of the track image in the track screen.
     */
    private int[][] trackGrid;
    
    private IsoRace midlet;
     
    /**
     * Ten editable name slots; the text is trimmed when saved, so unused slots left as spaces do
     * not reach the score table.
     */
    private char[] nickChars = "          ".toCharArray();
    /**
     * `nickIndex` is the slot being written and `charIndex` is the position inside the current
     * key's letter group; `lastKey` and `lastKeyTime` decide whether a press repeats that key or
     * starts a new slot.
     */
    private byte nickIndex = 0;
    private byte charIndex = 0;
    private long lastKeyTime = 0;
    private long lastKey = 0;
    
    private Thread thread; 
    
    /**
     * Selects both what `paint` draws and how `keyPressed` reacts; it is changed only through
     * `setState`, so each screen's setup runs.
     */
    private byte state = 0; 
    private byte selected = 0;
    
    /**
     * Set when the splash state starts; `run` compares it with the clock to leave the splash after
     * 3000 ms.
     */
    private long stateTime = 0;
    /**
     * Scroll state for the help and about texts: `wrapText` fills `lines`, `lineOffset` is the
     * first line shown, and `drawScrollText` sets `linesEnd` when the last line fits.
     */
    private boolean linesReady = false;
    private Vector lines = new Vector();
    private boolean linesEnd = false;
    private byte lineOffset = 0;
    
    /**
     * Highlighted row or choice inside the current sub-screen; its range depends on the state:
     * 0..2 for settings, 0..4 for language, 0..1 for mode, 0..3 for cars, or the track count.
     */
    private byte subSelection = 0;
    
    /**
     * -999 marks that no key is being handled; it is reset on key release.
     */
    private int gameAction = -999;
   
    /**
     * Set at the end of `keyPressed` and cleared at the end of `paint`, so keys arriving before
     * the next frame is drawn are dropped.
     */
    private boolean keyBusy = false;
    /**
     * 0 when continuing is possible, so `menuItems[0]` is listed; otherwise 1, which hides that
     * item and starts the list at the second entry.
     */
    private byte firstItem = 0;
    
    /**
     * Picks the splash (0) or the main list (1) as the first screen, loads the string bundle for
     * the configured language and fills the menu labels from it.
     */
    public MainMenu(IsoRace midlet, boolean intro, MidletHost sound){
        this.midlet = midlet;
        this.sound = sound;
        
        // `setState` runs while `width` is still 0, which matters only for the help and about
        // states that use it; the splash and main list set no width-based data.
        if (intro) {
            setState((byte) 1);
        } else setState((byte) 0);
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();        
        selected = 0;
        
        // The bundle has to be loaded before `loadMenuTexts`, because each label is read through
        // `IsoRace.getString`.
        this.midlet.getBoundleFile("/text/app_" + GameConfig.langCodes[IsoRace.cfg_lang] + ".txt.JUTF");
        loadMenuTexts();
                
        if(IsoRace.cfg_kontynuacja){
        	firstItem = 0;
        } else { 
        	firstItem = 1;
        }

        // With continuing hidden, a starting selection of 0 would point at an item that is not
        // drawn, so it moves to the first visible item.
        if(selected == 0 && firstItem == 1) selected++;
    }
   
    /**
     * Builds the three sprites from cached menu images; `arrowSprite` treats its sheet as three
     * frames side by side, `flameAnim` as three frames stacked vertically, and `selectArrows` as
     * two frames side by side.
     */
    public final void loadSprites(){
    	arrowSprite = new Sprite(ImageCache.getMenu("/menu/smallarrows.png"),ImageCache.getMenu("/menu/smallarrows.png").getWidth()/3 ,ImageCache.getMenu("/menu/smallarrows.png").getHeight());
    	arrowSprite.setFrameSequence(new int[]{0,1,2});
    	arrowSprite.defineReferencePixel(ImageCache.getMenu("/menu/smallarrows.png").getWidth()/2, ImageCache.getMenu("/menu/smallarrows.png").getHeight()/2);

    	flameAnim = new Sprite2(ImageCache.getMenu("/menu/flames.png"),ImageCache.getMenu("/menu/flames.png").getWidth(),ImageCache.getMenu("/menu/flames.png").getHeight()/3);
    	flameAnim.setFrames(new int[]{1,2,1}, 20);
    	flameAnim.setAnchor(Graphics.VCENTER|Graphics.HCENTER);
    	
    	selectArrows = new Sprite2(ImageCache.getMenu("/menu/select_arrows.png"), ImageCache.getMenu("/menu/select_arrows.png").getWidth()/2, ImageCache.getMenu("/menu/select_arrows.png").getHeight());
    	selectArrows.setAnchor(Graphics.VCENTER | Graphics.HCENTER);
    	selectArrows.setFrame(0);
    }

    /**
     * Stores the new state, then does the one-time setup that screen needs; `paint` and
     * `keyPressed` rely on these values being ready.
     */
    public final void setState(byte newState) {
        state = newState;
        
        // Text width for the help and about screens is four fifths of the screen, for example 192
        // pixels on a 240-pixel-wide screen.
        int scroolWidth = (4 * width) / 5;
        
        switch (state) {
            case 0:
                stateTime = System.currentTimeMillis();
                break;
            // Recomputed on each return to the main list, because confirming a track or a
            // championship car clears `cfg_kontynuacja`, which hides the continue item.
            case 1:
                if (IsoRace.cfg_kontynuacja) {
                    firstItem = 0;
                } else {
                    firstItem = 1;
                }
                if (selected == 0 && firstItem == 1) {
                    selected++;
                }
                break;
            case 2:
                break;
            case 3:
                // Text is wrapped once on entry, not on each frame; wrapping also resets the
                // scroll to the first line.
                wrapText(IsoRace.getString("help_text").toUpperCase(), scroolWidth, Fonts.baseFont);
                break;
            case 4:
                // The language list opens with the active language highlighted.
                subSelection = IsoRace.cfg_lang;
                break;
            case 5:
                break;
            case 6:
            	wrapText(IsoRace.getString("about_text").toUpperCase(), scroolWidth, Fonts.baseFont);
                break;
            case 7:
            	subSelection = IsoRace.cfg_game_mode;
                break;
            case 8:
            	subSelection = 0;
            	// The track screen always opens on track 0 and needs its grid before the first
            	// `paint`, which reads `trackGrid` without checking it.
            	trackGrid = GameConfig.loadTrackGrid(subSelection);
                break;
            case 9:
            	subSelection = 0;
                break;
            case 10:
                break;
            case 11:
            	// Both states hand off to the race with the same argument; the menu does nothing
            	// more for them.
            	midlet.startRace((byte) 20);
            	break;
            case 123: 
            	midlet.startRace((byte) 20);
            	break;
            case 12:
                break;
        }
    }
    
    /**
     * Full-screen fallback that the screens' catch blocks draw when one of them throws while
     * painting.
     */
    private void drawError(Graphics g){
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        g.setColor(255, 0, 0);
        g.drawString("ERROR; CLICK TO RESTORE", 10, height / 2, 0);
    }
    
    private void drawBackButton(Graphics g, BitmapFont font) {
        // Anchor 36 is `BOTTOM|LEFT` and anchor 40 in `drawNavButtons` is `BOTTOM|RIGHT`, which
        // puts the labels in the bottom-left and bottom-right corners.
        font.draw(g, IsoRace.getString("m_back").toCharArray(), 5, height - 3, 36);
    }
    
    private void drawNavButtons(Graphics g, BitmapFont font) {
        drawBackButton(g, font);        
        font.draw(g, IsoRace.getString("m_next").toCharArray(), width - 5, height - 3, 40);
    }
    
    /**
     * The `height` parameter is the row pitch and hides the field; the highlight centres on `y +
     * height*selected`, for example 80 + 18*2 = 116 for the third row.
     */
    private void drawSelectBar(Graphics g, int y, int height, int selected) {
    	// Each part has its own try, so a missing image for one part still lets the others draw.
    	try {
			g.drawImage(ImageCache.getMenu("/menu/selectbar.png"), this.width >> 1, y + height*selected, 3);
		} catch (Exception e) {
			System.out.println("BRAK FinalData.img_selectbar");
		}
  	  	try {
  	  		flameAnim.setPosition(this.width >> 1, y + height*selected);
  	  		flameAnim.draw(g);
		} catch (Exception e) {
			System.out.println("BRAK FinalData.img_flames");
		}
  	  	try {
  	  		// The right arrow sits 90 pixels right of centre and a mirrored copy 96 pixels left of
  	  		// it; the frame advances once per call, which animates the arrows.
  	  		arrowSprite.setPosition((this.width >> 1) + 90, y + height*selected -4);
  	  		arrowSprite.paint(g);

  	  		arrowSprite.setTransform(Sprite.TRANS_MIRROR);
  	  		arrowSprite.setPosition((this.width >> 1) - 96, y + height*selected -4);
  	  		arrowSprite.paint(g);
  	  		arrowSprite.nextFrame();
  	  		// The transform is reset because `drawScrollText` shares this sprite and sets its own
  	  		// transforms.
  	  		arrowSprite.setTransform(Sprite.TRANS_NONE);
		} catch (Exception e) {
			System.out.println("BRAK FinalData.img_smallarrows");
		}
  	  	
    }

    /**
     * Draws the shared background and top bar, then the screen for the current state, and finally
     * clears `keyBusy` so the next key press is accepted.
     */
    public final void paint(Graphics g) {
    	// paint() variable declaration
    	int i = 0;
    	int j = 0;
    	Image arrowsImage = null;

    	// additional variable declarations
    	int firstItemoffset = ((IsoRace.cfg_kontynuacja) ? 68 : 80);	// in-paint
        int offset = 48;
    	// Vertical steps for the name-entry screen: three increments to `yy`, then offsets for the
    	// underline and the score line.
    	int[] menuCarOffsets = new int[]{ 15, 30, 40, 28, 42 };
    	BitmapFont bfont = Fonts.baseFont;
    	BitmapFont bfont1 = Fonts.highlightFont;
    	BitmapFont bfont2 = Fonts.normalFont;
    	// Row pitch for every list; for example, a 26-pixel highlight font gives 18-pixel rows.
    	int lineHeight = Fonts.highlightFont.lineHeight -8;	// menuItems
    	
    	int posX1 = this.width/2 - 20;
	    String dots = "...........       ";
	    int posY = 58;
	    
	    try {
			// The splash covers the screen with its own image, so the background is skipped there;
			// if the background fails, a black fill is used instead.
			if (state != 0) {
				g.drawImage(ImageCache.getMenu(GameConfig.backgroundImage), 0, 0, 20);
		    	g.drawImage(ImageCache.getMenu("/menu/topbar.png"), 0, 5,20);
			}
    	} catch (Exception e) {
    		g.setColor(0, 0, 0);
    		g.fillRect(0, 0, width, height);
    	}
	    
	    int[] menuCarOffsets_inPaint = menuCarOffsets;
    	
	    switch (state) {
	    
	    	case 0:
	    		try {
	    			// Anchor 20 is `TOP|LEFT`, so the splash is drawn from the screen origin.
	    			g.drawImage(ImageCache.getMenu(GameConfig.splashImage), 0, 0, 20);
	    		} catch (Exception e) {
	    			System.out.println("BRAK img_splash");
	    		}
		        break;
	        case 1:
	
	        	try {
	        		try {
		      		  g.drawImage(ImageCache.getMenu("/menu/menu_font.png"), this.width >> 1, offset, 33); 
	        		} catch (Exception e) { System.out.println("BRAK FinalData.img_menu_font");}
	        		try {
		    	  	  	// Rows are counted from `firstItem`, so with the continue item hidden and
		    	  	  	// `selected` equal to 2 the bar goes on row 1.
		    	  	  	drawSelectBar(g, firstItemoffset, lineHeight, selected - firstItem);
	    	  	  	} catch (Exception e) {
	    	  	  		System.out.println("BRAK w drawFlamesMark() ");
	    	  	  	}
	    	  	  	try {
		    	  	  	
	        			for (i = firstItem; i < menuItems.length; i++) {
			    	  		
			    	  		// The selected item uses the highlight font and the others use the
			    	  		// normal font, all centred by anchor `VCENTER|HCENTER`.
			    	  		if (i == selected) {
			    	  			bfont1.draw(g, menuItems[i].toCharArray(), this.width >> 1, firstItemoffset + (i - firstItem) * lineHeight, Graphics.VCENTER | Graphics.HCENTER);
			    	  		}  else {
			    	  			bfont2.draw(g, menuItems[i].toCharArray(), this.width >> 1, firstItemoffset + (i - firstItem) * lineHeight, Graphics.VCENTER | Graphics.HCENTER);
			    	  		}
			    	  		
			    	  	}
				  	      
	        		} catch (Exception e) {
	        			System.out.println("BRAK fontow");
	        		}
	        	} catch (Exception e) {
	        		// Fallback list in the system font, drawn only when something escapes the
	        		// inner handlers.
	        		g.setColor(0, 0, 0);
	        		g.fillRect(0, 0, this.width, height);
    	
	    	  	   for (i = firstItem; i < menuItems.length; i++) {
	    	  		   if (i == selected) {
	    	  			   g.setColor(255, 255, 255);
	    	  		   } else {
	    	  			   g.setColor(255, 0, 0);
	    	  		   }
	    	  		   g.drawString(menuItems[i], (this.width >> 1) - 40, 50 + (i - firstItem) * lineHeight, 0);
	    	  	   }
	        	}
	  	       break;

	        case 2:
    	  	  	try {
    	  	  		// Anchor 33 (`HCENTER|BOTTOM`) puts the screen title's baseline edge at y 48;
    	  	  		// the other sub-screens repeat this.
    	  	  		Fonts.titleFont.draw(g, menuItems[selected].toCharArray(), this.width >> 1, 48, 33);
    	  	  	} catch (Exception e) {}
    	  	  	
    	  	  	String str = null;
    	  	  	BitmapFont bf1 = bfont1;
    	  	  	BitmapFont bf2 = bfont2;
    	  	  	
    	  	  	// `setState` does not reset `subSelection` for settings, so a value left by a
    	  	  	// longer list, such as language index 4, is clamped back to the first row.
    	  	  	if (subSelection > 2) {
    	  	  		subSelection = 0;
    	  	  	}

    	  	  	try {
    	  	  		drawSelectBar(g, 80, lineHeight, subSelection);
    	  	  	
    	  	  	
	    	  	  	for (i = 0; i < optionNames.length; i++) {
	    	  	  		
	    	  	  		if (i == 0) {
	    	  	  			// Each label is the option name plus the localized on or off word
	    	  	  			// taken from the matching config flag: music, sound, then vibration,
	    	  	  			// in the `optionNames` order.
	    	  	  			str = (IsoRace.cfg_music) ? optionNames[i] + " " + IsoRace.getString("op_on") : optionNames[i] + " " + IsoRace.getString("op_off");
	    	  	  		} else if (i == 1) {
	    	  	  			str = (IsoRace.cfg_sound) ? optionNames[i] + " " + IsoRace.getString("op_on") : optionNames[i] + " " + IsoRace.getString("op_off");
	    	  	  		} else if (i == 2){
	    	  	  			str = (IsoRace.cfg_vibration) ? optionNames[i] + " " + IsoRace.getString("op_on") : optionNames[i] + " " + IsoRace.getString("op_off");
	    	  	  		}
	    	  	  		
	    	  	  		if (i == subSelection) {
	    	  	  			bf1.draw(g, str.toCharArray(), this.width >> 1, 80 +  i * lineHeight, Graphics.VCENTER | Graphics.HCENTER);
	    	  	  		} else {
	    	  	  			bf2.draw(g, str.toCharArray(), this.width >> 1, 80 + i * lineHeight, Graphics.VCENTER | Graphics.HCENTER);
	    	  	  		}
	    	  	  	}
	    	  	  	
	    	  	  	drawBackButton(g, bfont);
	    	  	  	
    	  	  	} catch (Exception e) {
            		drawError(g);
            	}
	  	  	 break;
	  	  	 
	        case 3:
            	try {
            		
            		// Content
            		
                    Fonts.titleFont.draw(g, menuItems[selected].toCharArray(), this.width >> 1, 48, 33);
            		// Lines scroll from y 40 and stop once one passes y 260.
            		drawScrollText(g, this.width/2, 40 , 260, 17, Fonts.baseFont, -5);
            		
            		drawBackButton(g, bfont);
            	} catch (Exception e) {
            		drawError(g);
            	}
                break;	  	  	 

            case 4:
            	
            	try {
            		
            		// Content
            		
                    Fonts.titleFont.draw(g, menuItems[selected].toCharArray(), this.width >> 1, 48, 33);
                    // The language list uses the same 80-pixel top and row pitch as the settings
                    // list, so the bar and the rows line up.
                    drawSelectBar(g, 80, lineHeight, subSelection);
                    
	    	  	  	for (i = 0; i < langNames.length; i++) {
	    	  	  		
	    	  	  		if (i == subSelection) {
	    	  	  			bfont1.draw(g, langNames[i].toCharArray(), this.width >> 1, 80 +  i * lineHeight, Graphics.VCENTER | Graphics.HCENTER);
	    	  	  		} else {
	    	  	  			bfont2.draw(g, langNames[i].toCharArray(), this.width >> 1, 80 + i * lineHeight, Graphics.VCENTER | Graphics.HCENTER);
	    	  	  		}
	    	  	  	}
	    	  	  	
            		
            		drawBackButton(g, bfont);
            	} catch (Exception e) {
            		drawError(g);
            	}
                break;
                
            case 5:  
            	
            	try {
            		
            		Fonts.titleFont.draw(g, menuItems[selected].toCharArray(), this.width >> 1, 48, 33);
	        		// Scores are read straight from the shared config arrays; the loop expects at
	        		// least seven entries in each.
	        		String[] highScoreNick = IsoRace.cfg_nicks;
	        		int[] highScore = IsoRace.cfg_scores;
	        		
	        		int x = 35;
	        		// Rank numbers are drawn right-aligned to `x`, and the name starts one pixel
	        		// to the right of them.
	        		for (i = 0; i < 7; i++) {
	    	  	  		
	    	  	  		switch (i) {
	    	  	  			case 0:	x = 34; break;
	    	  	  			case 3:	x = 34; break;
	    	  	  			case 9: x = 41; break;
	    	  	  			default: x = 35; break;
	    	  	  		}
	    	  	  		
	    	  	  		// `posY` starts at 58 and moves down before each row, so the first row is
	    	  	  		// drawn at 58 + lineHeight - 2.
	    	  	  		posY += bfont.lineHeight - 2;
	    	  	  		bfont.draw(g, ((i+1) + ".").toCharArray(), x, posY, Graphics.RIGHT | Graphics.TOP);
	    	  	  		bfont.draw(g, highScoreNick[i].toCharArray(), x + 1, posY, Graphics.LEFT | Graphics.TOP);
	    	  	  		// The dot padding and the score start at `posX1`, which is 20 pixels left
	    	  	  		// of the screen centre.
	    	  	  		bfont.draw(g, (dots + highScore[i]).toCharArray(), posX1, posY, Graphics.LEFT | Graphics.TOP);
	    	  	  		
	    	  	  	}
	        		
	        		drawBackButton(g, bfont);
	        		
            	} catch (Exception e) {
            		drawError(g);
            	}
	        	
                break;
                
            case 6:
                try {
                	
                	// Content
                	
                	  Fonts.titleFont.draw(g, menuItems[selected].toCharArray(), this.width >> 1, 48, 33);
                	  // The about text starts lower than help (y 60) but uses the same wrapping
                	  // and scrolling.
                	  drawScrollText(g, this.width/2, 60 , 260, 17, Fonts.baseFont, -5);
                	  
                	  drawBackButton(g, bfont);
                  
                } catch (Exception e) {
                	drawError(g);
                }
                break;
            case 7:
    	  	  	
            	try {
            		// This try ignores errors, so a missing select bar still leaves the mode names
            		// drawn below.
            		Fonts.titleFont.draw(g, menuItems[selected].toCharArray(), this.width >> 1, 48, 33);
            		drawSelectBar(g, 80, lineHeight, subSelection);
            		
            	} catch (Exception e) {
            	}
            	
                BitmapFont bf11 = bfont1;
                BitmapFont bf22 = bfont2;
            	
            	try {
	    	  	  	for (i = 0; i < modeNames.length; i++) {
	   	  	  		
	    	  			
	    	  	  		if (i == subSelection) {
	    	  	  			bf11.draw(g, modeNames[i].toCharArray(), this.width >> 1, 80 + i * lineHeight, Graphics.VCENTER | Graphics.HCENTER);
	    	  	  		} else {
	    	  	  			bf22.draw(g, modeNames[i].toCharArray(), this.width >> 1, 80 + i * lineHeight, Graphics.VCENTER | Graphics.HCENTER);
	    	  	  		}
	    	  	  	}

            		drawNavButtons(g, bfont);
            		
            	} catch (Exception e) {
            		drawError(g);
            	}

            	break;
            case 8:
            	
            	int setY = 55;
            	
            	BitmapFont bfont3 = Fonts.titleFont;

            	try {
            		
            		switch (IsoRace.cfg_lang) {
            			case 4:
			  	  	  		bfont3.draw(g, IsoRace.getString("m_ch_lap" + 0).toCharArray(), this.width >> 1, offset, 33);
			  	  	  		bfont3.draw(g, IsoRace.getString("m_ch_lap" + 1).toCharArray(), this.width >> 1, offset + (bfont3.lineHeight*2)/3, 33);
			  	  	  		break;
            			default:
		  	  	  		bfont3.draw(g, IsoRace.getString("m_ch_lap").toCharArray(), this.width >> 1, offset, 33);
		  	  	  		break;
            		}
            		
            		// Anchor 3 (`HCENTER|VCENTER`) centres the bar and the "track N" label on y
            		// 193; the track number is shown from 1.
            		g.drawImage(ImageCache.getMenu("/menu/selectbar.png"), this.width >> 1, 193, 3);
	  	  	  		bfont.draw(g, (IsoRace.getString("track") + " " + (subSelection + 1)).toCharArray(), this.width >> 1, 193, 3);

	        		Image trackImage = null;
	        		trackImage = ImageCache.getMenu("/track_yellow.png");
		        		
	    	  	  	int cx, cy, cw, ch;
	    	  	  	
	    	  	  	// store Clip data
	    	  	  	
	    	  	  	cx = g.getClipX();
	    	  	  	cy = g.getClipY();
	    	  	  	cw = g.getClipWidth();
	    	  	  	ch = g.getClipHeight();
	    	  	  	
	    	  	  	for (i = 0; i < trackGrid.length; i++) {
	    	  	  		// Each row is centred using a 17-pixel pitch, although cells are placed 18
	    	  	  		// pixels apart; even rows move 9 pixels left and every row is 9 pixels
	    	  	  		// lower, which staggers the rows.
	    	  	  		int xx = (this.width>>1) - (trackGrid[0].length*17)/2;
	    	  	  		if(i%2 == 0 && i != 1) xx -= 9;
	    	  	  		for (j = 0; j < trackGrid[0].length; j++) {
	    	  	  			int cell = trackGrid[i][j];
	    	  	  			
	    	  	  			// set Clip region 
	    	  	  			g.setClip(xx, setY, 18, 18);
	    	  	  			
	    	  	  			// draw Image
	    	  	  			g.drawImage(trackImage, xx - cell * 18, setY, 20);
	    	  	  			xx += 18;
	    	  	  		}
	    	  	  		setY += 9;
	    	  	  	}

	    	  	  	// reset Clip data
	    	  	  	g.setClip(cx, cy, cw, ch);
	    	  	  	
	    	  	  	// The left and right selector arrows flank the track label and share one
	    	  	  	// sprite, moved and redrawn for each side.
	    	  	  	selectArrows.setFrame(0);
	    	  	  	selectArrows.setPosition(20, 192);
	    	  	  	selectArrows.drawWithOffset(g, 0);
	    	  	  	
	    	  	  	selectArrows.setFrame(0);
	    	  	  	selectArrows.setPosition(this.width - 20, 192);
	    	  	  	selectArrows.drawWithOffset(g, 2);
            		
            		drawNavButtons(g, bfont);
            		
            	} catch (Exception e) {
            		drawError(g);
            	}
            	
            	break;
            case 9:
        		
	            	j=0;
	            	int j1=0;
	            	int j2=0;
	            	int j3=0;
	            	
	            	try {
	            		// Picks the preview picture by car index in the same order as `carNames`;
	            		// if the index is outside 0..3 the image stays null.
	            		if (subSelection == 0) {
		        			arrowsImage = ImageCache.getMenu("/menu/menu_graycar.png");
		        		} else if (subSelection == 1){
		        			arrowsImage = ImageCache.getMenu("/menu/menu_greencar.png");
		        		} else if (subSelection == 2){
		        			arrowsImage = ImageCache.getMenu("/menu/menu_redcar.png");
		        		} else if (subSelection == 3) {
		        			arrowsImage = ImageCache.getMenu("/menu/menu_yellowcar.png");
		        		}
					} catch (Exception e) {}
		        	
		        	int posX=0;
		        	int posY1=0;
		        	
		        	BitmapFont bf13 = Fonts.highlightFont;
		        	BitmapFont bf23 = Fonts.baseFont;
		        	BitmapFont bf33 = Fonts.baseFont;
		        	
		        	int miniBarWidth=0;
		        			        	
		        	// X position where the stat bars start: 9/24 of the width for language 0 and
		        	// 11/24 otherwise, for example 90 or 110 pixels on a 240-pixel screen.
		        	switch (IsoRace.cfg_lang) {
		        	
		        		case 0:
		        			miniBarWidth = 9*this.width/24;
		        			break;
		        		default:
		        			miniBarWidth = 11*this.width/24;
		        			break;
		        	}
		        			        	
		        	int space = Fonts.baseFont.lineHeight;
		        	
		        	Fonts.titleFont.draw(g, IsoRace.getString("m_ch_car").toCharArray(), this.width >> 1, offset, 33);
	            	
	  	  		  	try {
	  	  		  		// Anchor 17 (`HCENTER|TOP`) puts the car picture's top edge 18 pixels
	  	  		  		// above the title baseline.
	  	  		  		g.drawImage(arrowsImage,this.width >> 1, offset - 18, 17);
	  	  		  		g.drawImage(ImageCache.getMenu("/menu/selectbar.png"), this.width >> 1, 146, 3);
	  	  		  		
	  	  			  	bf13.draw(g,carNames[subSelection].toCharArray(), this.width/2, 145, 3);
	  	  			} catch (Exception e) {
	  	  				drawError(g);
	  	  			}
	  	  		  	
	  	  		  	selectArrows.setFrame(0);
	  	  		  	selectArrows.setPosition(this.width/12, 145);
	  	  		  	selectArrows.drawWithOffset(g, 0);
	  	  		  	
	  	  		  	selectArrows.setFrame(0);
	  	  		  	selectArrows.setPosition(this.width-this.width/12, 145);
	  	  		  	selectArrows.drawWithOffset(g, 2);
	  	  		  	
	  	  		  	// The three stat labels are bottom-anchored at 180, then one and two font
	  	  		  	// lines lower, with 5 pixels of extra spacing.
	  	  		  	posY=180;																// first line
	  	  		  	bf23.draw(g, IsoRace.getString("t_speed").toCharArray(), this.width/6, posY, Graphics.LEFT | Graphics.BOTTOM);
	  	  		  	
	  	  		  	posY=175 + space + 5;													// second line
	  	  		  	bf33.draw(g, IsoRace.getString("t_boots").toCharArray(), this.width/6, posY, Graphics.LEFT | Graphics.BOTTOM);

	  	  		  	posY=175 + space*2 + 5;													// third line
	  	  		  	bf33.draw(g, IsoRace.getString("t_drive").toCharArray(), this.width/6, posY, Graphics.LEFT | Graphics.BOTTOM);
	  	  		  	
	  	  		  	// store Clip data
	  	  		  	j=g.getClipX();
	  	  		  	j1 = g.getClipY();
	  	  		  	j2 = g.getClipWidth();
	  	  		  	j3 = g.getClipHeight();

	  	  		  	// draw decorative line
	  	  		  	g.drawImage(ImageCache.getMenu("/menu/line.png"), this.width/6, 178, Graphics.LEFT | Graphics.BOTTOM);
	  	  		  	g.drawImage(ImageCache.getMenu("/menu/line.png"), this.width/6, 175 + space + 5 - 2, Graphics.LEFT | Graphics.BOTTOM);
	  	  		  	g.drawImage(ImageCache.getMenu("/menu/line.png"), this.width/6, 175 + space*2 + 5 - 2, Graphics.LEFT | Graphics.BOTTOM);
	  	  		  	
	  	  		  	// set Clip and draw Mini Bar
	  	  		  	g.setClip(miniBarWidth, 173,(MathUtil.round(GameConfig.speedBonus[subSelection])-60)<<1, 5);
	  	  		  	g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), miniBarWidth, 173, 20);
	  	  		  		  	
	  	  		  	// The boost bar is the stat in tenths of the bar image width; for example,
	  	  		  	// stat 7 with a 60-pixel image shows 42 pixels.
	  	  		  	g.setClip(miniBarWidth, 175 + space - 2, GameConfig.carBoostStats[subSelection] * ImageCache.getMenu("/menu/powerbar.png").getWidth()/10, 5);
	  	  		  	g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), miniBarWidth, 175 + space - 2, 20);

	  	  		  	// The third bar shrinks as `accelBonus` grows: `(95 - accelBonus) * 20`, so 93
	  	  		  	// shows 40 pixels.
	  	  		  	g.setClip(miniBarWidth, 175 + space*2 - 2, (95 - GameConfig.accelBonus[subSelection])*20, 5);
	  	  		  	g.drawImage(ImageCache.getMenu("/menu/powerbar.png"), miniBarWidth, 175 + space*2 - 2, 20);
	  	  		  	
	  	  		  	// reset Clip 
	  	  		  	g.setClip(j, j1, j2, j3);
	  	  		  	
	  	  		  	drawNavButtons(g, bfont);
	  	  		  	
		        	break;   
		            
            case 10:
            	try {
    	  	  		// The confirmation screen shows two lines of text and soft-key labels: the
    	  	  		// "no" label on the left to return and the "yes" label on the right to quit,
    	  	  		// matching `keyPressed`.
    	  	  		Fonts.titleFont.draw(g, IsoRace.getString("m_exitgame").toCharArray(), this.width>> 1, offset, 33);	// TITLE
    	  	  		bfont1.draw(g, IsoRace.getString("m_quit_confirm_1").toCharArray(), this.width >> 1, 88, 17);
    	  	  		bfont1.draw(g, IsoRace.getString("m_quit_confirm_2").toCharArray(), this.width >> 1, 88 + (bfont1.lineHeight+2), 17);
    	  	  		
    	  	  		bfont.draw(g, IsoRace.getString("sf_no").toCharArray(), 5, height - 3, 36);
    	  	  		bfont.draw(g, IsoRace.getString("sf_yes").toCharArray(), this.width - 5, height - 3, 40);
            	} catch (Exception e) {}

                    break;
                    
            case 12:
	            // The trophy is centred on the screen by subtracting its own size from the screen
	            // size and halving the result.
	            g.drawImage(ImageCache.getMenu("/menu/puchar.png"), (this.width - ImageCache.getMenu("/menu/puchar.png").getWidth()) / 2, (height - ImageCache.getMenu("/menu/puchar.png").getHeight()) / 2, 20);
	        	
	            int yy = offset;
	        	try {
	        		Fonts.titleFont.draw(g, IsoRace.getString("n_record").toCharArray(), this.width >> 1, yy, 33);
		        	
		        	// The lines are spaced by the `menuCarOffsets` steps: title, +15
		        	// congratulations, +30 prompt, +40 name; then the underline at +28 and the
		        	// score at +42 below the name.
		        	yy += menuCarOffsets_inPaint[0];
		        	Fonts.baseFont.draw(g, IsoRace.getString("congratulations").toCharArray(), this.width >> 1, yy, 17);
		        	
		        	yy += menuCarOffsets_inPaint[1];
		        	Fonts.baseFont.draw(g, IsoRace.getString("enter_name").toCharArray(), this.width >> 1, yy, 17);
	        	} catch (Exception e) {}
		        	
	        	yy += menuCarOffsets_inPaint[2];
	        	// The name is drawn from the live slot array, so each key press appears on the
	        	// next frame.
	        	Fonts.highlightFont.draw(g, nickChars, this.width >> 1, yy, 17);
	        	
	        	g.drawImage(ImageCache.getMenu("/menu/line.png"), this.width >> 1, yy + menuCarOffsets_inPaint[3],33);
	        	
	        	try {
		        	Fonts.highlightFont.draw(g, (IsoRace.getString("t_score") + " " + Controller.points).toCharArray(), this.width >> 1, yy + menuCarOffsets_inPaint[4], 17);

			  		bfont.draw(g, IsoRace.getString("t_delete").toCharArray(), 5, height - 3, 36);
	  	  			bfont.draw(g, IsoRace.getString("t_ok").toCharArray(), this.width - 5, height - 3, 40);
        		} catch (Exception e) {}
                break;
	    }
	    
	    // Releases the key guard only after a full frame has been drawn, so the screen always
	    // reflects one key before the next is taken.
	    keyBusy = false;
	}

    /**
     * Each call creates a new thread and stores it in `thread`; `run` continues only while it is
     * running on that stored thread.
     */
    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Clearing `thread` makes the `run` loop end on its next check, because the current thread no
     * longer matches.
     */
    public final synchronized void stop() {
        thread = null;
    }
    
    /**
     * Frame loop: checks the splash timeout, draws, then waits so each frame lasts about 25 ms, or
     * 2 ms when drawing took longer.
     */
    public final void run() {
        long time = 0;
        long time2 = 0;

        while (thread == Thread.currentThread()) {
            // The splash leaves by timeout only; for example, a `stateTime` taken 3001 ms ago
            // moves to the main list.
            if (state == 0 && System.currentTimeMillis() - stateTime > 3000) {
                setState((byte) 1);
            }
            time = System.currentTimeMillis();
            // `serviceRepaints` finishes the pending paint before `repaint` queues the next one,
            // so frames do not pile up.
            serviceRepaints();
            repaint();
            time2 = System.currentTimeMillis();
            try {
                if (((time2 - time) < 25)) {
                    // `wait` needs this object's monitor, which is why it sits in a synchronized
                    // block; it returns early if notified.
                    synchronized (this) {
                        wait(25 - (time2 - time));
                    }
                } else {
                    synchronized (this) {
                        wait(2);
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * Splits text into lines no wider than maxWidth; '^' forces a line break and is not drawn.
     * After an overflow it rescans from the last space, and a single word wider than maxWidth is
     * cut where it overflows. In the about state (6) only '^' breaks lines.
     */
    private void wrapText(String text, int maxWidth, BitmapFont font) {
    	// Lines from an earlier text are dropped first; the list is then replaced by the new
    	// vector at the end.
    	lines.removeAllElements();
    	Vector arr = new Vector();
        StringBuffer buff = new StringBuffer();
        int currentWidth = 0;
        int lastSpace = 0;
        int lastSpaceBuffPos = 0;
        int i = 0;
        char c = '\n';
        int len = text.length();
        
        while (i < len) {
            c = text.charAt(i);
            // Spaces and '^' add no width, so a line can end with a space that is later trimmed
            // without pushing it over the limit.
            if (c != ' ' && c != '^') {
                currentWidth += font.measureChar(c);
            }
            if (c == ' ') {
                lastSpace = i;
                lastSpaceBuffPos = buff.length();
            }
            i++;
            if (c == '^') {
                currentWidth = 0;
                lastSpaceBuffPos = 0;
                // A forced break trims the line and starts a new buffer with width zero; resetting
                // `lastSpaceBuffPos` keeps a space from the old line from being used as a break
                // point.
                arr.addElement(buff.toString().trim());
                buff = new StringBuffer();
            } else {
            buff.append(c);
            // Traced example with each letter 5 wide and a limit of 12 on "AB CD": the limit is
            // passed at C (15), the index goes back to the space, "AB" is stored, and the rescan
            // ends in the trimmed last line "CD".
            if (currentWidth > maxWidth && state != 6) {
                currentWidth = 0;
                // Sets i back to the last space; the loop then reprocesses that space, which
                // records it again as the break point. A line with no space after its start is
                // cut after this character instead.
                if (lastSpaceBuffPos > 0) {
                    i = lastSpace;
                    buff.setLength(lastSpaceBuffPos);
                }
                // Overflow lines are stored as the untrimmed buffer; `drawScrollText` turns each
                // element into a string with `toString`.
                arr.addElement(buff);
                buff = new StringBuffer();
            }
            }
        }
        // Whatever is left, even an empty string, becomes the last line.
        arr.addElement(buff.toString().trim());
        lines = arr;
        // New text always starts at the top with the end not yet reached; `drawScrollText` sets
        // `linesEnd` on the next frame.
        linesReady = true;
        linesEnd = false;
        lineOffset = 0; 
    }
    
    /**
     * Draws lines from `lineOffset` downward, each `lineHeight - 4` pixels lower, and stops after
     * the first line past `h` that still has lines below it.
     */
    private void drawScrollText(Graphics g, int x, int y, int h, int w, BitmapFont font, int lineSpace) {
        // draw the visible lines and the scroll arrows
    	byte gh = 5;
    	int ypos = y;
    	arrowSprite.nextFrame();
        // The up arrow appears only when lines have been scrolled off the top.
        if (lineOffset > 0) {
            arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
			arrowSprite.setPosition(width >> 1, y);
			arrowSprite.paint(g);
        }
        for (int i = lineOffset, total =  lines.size(); i < total; i++) {
            y+=font.lineHeight+1-gh;
            font.draw(g, lines.elementAt(i).toString().toCharArray(),x,y,17);          
            
            // `y + ypos > ypos + h` reduces to `y > h`; when this happens and lines remain, a down
            // arrow is drawn 20 pixels lower and the method returns with `linesEnd` false, which
            // allows scrolling down.
            if(y+ypos > ypos + h && i < total-1) {
            	linesEnd = false;
            	arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
    			arrowSprite.setPosition(width >> 1, y+20);
    			arrowSprite.paint(g);
            	return;
            }
            
        }
        // Reached only when the last line was drawn, so it blocks further downward scrolling.
        linesEnd = true;
    }

    /**
     * Dispatches by state: name entry is handled by raw key code first, then every state uses the
     * game action, falling back to the raw code for the number and soft keys.
     */
    protected final void keyPressed(int key){
    	
    	if (keyBusy) {
    		return;
    	}
    	
    	// ---
    	    	
    	if(state == 12) {
	    	// Multi-tap entry: a different key, or the same key after more than 1000 ms, moves to
	    	// the next slot and restarts the letter cycle at -1, so the first press writes letter
	    	// 0.
	    	if (key == Canvas.KEY_NUM0 || (key >= Canvas.KEY_NUM2 && key <= Canvas.KEY_NUM9)) { 
                if (lastKey != key) {
                    charIndex = -1;
                    // The slot stops at 9, so presses after the last slot keep overwriting it.
                    if (nickIndex < (nickChars.length - 1)) {
                        nickIndex++;
                    }
                } else if (lastKey == key && (System.currentTimeMillis() - lastKeyTime) > 1000) {
                    if (nickIndex < (nickChars.length - 1)) {
                        nickIndex++;
                        charIndex = -1;
                    }
                }
                
                // Repeated quick presses cycle through the key's letter group: keys 7 and 9 go
                // through four letters (0..3) and the others through three; for example, key 2
                // pressed four times writes letters 0, 1, 2 and then 0 again.
                switch (key) {
                	case KEY_NUM0:
                		nickChars[nickIndex] = ' ';
                		break;
                	case KEY_NUM2:
                		charIndex++;
                		if(charIndex > 2) charIndex = 0;
                		nickChars[nickIndex] = GameConfig.nickLetters[0].toCharArray()[charIndex];
                		break;
                	case KEY_NUM3:
                		charIndex++;
                		if(charIndex > 2) charIndex = 0;
                		nickChars[nickIndex] = GameConfig.nickLetters[1].toCharArray()[charIndex];
                		break;
                	case KEY_NUM4:
                		charIndex++;
                		if(charIndex > 2) charIndex = 0;
                		nickChars[nickIndex] = GameConfig.nickLetters[2].toCharArray()[charIndex];
                		break;
                	case KEY_NUM5:
                		charIndex++;
                		if(charIndex > 2) charIndex = 0;
                		nickChars[nickIndex] = GameConfig.nickLetters[3].toCharArray()[charIndex];
                		break;
                	case KEY_NUM6:
                		charIndex++;
                		if(charIndex > 2) charIndex = 0;
                		nickChars[nickIndex] = GameConfig.nickLetters[4].toCharArray()[charIndex];
                		break;
                	case KEY_NUM7:
                		charIndex++;
                		if(charIndex > 3) charIndex = 0;
                		nickChars[nickIndex] = GameConfig.nickLetters[5].toCharArray()[charIndex];
                		break;
                	case KEY_NUM8:
                		charIndex++;
                		if(charIndex > 2) charIndex = 0;
                		nickChars[nickIndex] = GameConfig.nickLetters[6].toCharArray()[charIndex];
                		break;
                	case KEY_NUM9:
                		charIndex++;
                		if(charIndex > 3) charIndex = 0;
                		nickChars[nickIndex] = GameConfig.nickLetters[7].toCharArray()[charIndex];
                		break;               		                		
                }
                
                lastKey = key;
                lastKeyTime = System.currentTimeMillis();
            }

            // Delete clears the current slot and steps back, not below 0; zeroing `lastKeyTime`
            // makes the next press of the same key count as a move to a new slot.
            if (key == IsoRace.L_FUNCTION && nickIndex >= 0) {
                nickChars[nickIndex] = ' ';
                nickIndex--;
                if (nickIndex < 0) {
                    nickIndex = 0;
                }
                lastKeyTime = 0;
            }

            // Saving needs at least one non-space character; it stores the trimmed name with the
            // current points, writes the configuration and returns to the main list.
            if (key == IsoRace.R_FUNCTION && !"".equals(String.valueOf(nickChars).trim())) {
                midlet.putHighScore(String.valueOf(nickChars).trim(), Controller.points);
                midlet.saveConfiguration(false);
                setState((byte) 1);
            }
            gameAction = -999;
    	}

        // ---
        try {
			// `getGameAction` throws `IllegalArgumentException` for key codes the device does not
			// map, and the raw code is used in that case.
			gameAction = this.getGameAction(key);
		} catch (Exception e1) {
			gameAction = key;
		}
        
        // A result of 0 means the key has no game action, so soft keys and `KEY_STAR` or
        // `KEY_POUND` can still match the checks below.
        if (gameAction == 0) gameAction = key;

    	switch (state) {
	    
			case 1:
				// Up and down wrap around within the visible items: above `firstItem` goes to the
				// last item, and past the last item goes back to `firstItem`.
				if (gameAction == Canvas.UP || gameAction == Canvas.KEY_NUM2) {
					selected--;
					if (selected < firstItem) {
						selected = (byte) (menuItems.length - 1);
					}
				}
				if (gameAction == Canvas.DOWN || gameAction == Canvas.KEY_NUM8) {
					selected++;
					if (selected == menuItems.length) {
						selected = firstItem;
					}
				}
		      
				if (gameAction == Canvas.FIRE || gameAction == Canvas.KEY_NUM5) {
					// The selected index chooses the next screen through `GameConfig.menuStates`,
					// so that table must follow the `menuItems` order.
					setState(GameConfig.menuStates[selected]);
				}
				break;
		      
			case 2:

				if(gameAction == Canvas.UP || gameAction == Canvas.KEY_NUM2) {
					subSelection--;
					if(subSelection < 0) subSelection = (byte) (optionNames.length - 1);
				}
    	  	  	if(gameAction == Canvas.DOWN || gameAction == Canvas.KEY_NUM8) {
    	  	  		subSelection++;
    	  	  		if(subSelection > optionNames.length - 1) subSelection = 0;
    	  	  	}
    	  	  	if(gameAction == Canvas.FIRE || gameAction == Canvas.KEY_NUM5) {
    	  	  		// Music and sound cannot both be on: turning one on first stops and releases
    	  	  		// the other before loading and playing the chosen one.
    	  	  		if (subSelection == 0) {
    	  	  			if (IsoRace.cfg_music) {
    	  	  				IsoRace.cfg_music = false;
    	  	  				sound.stopMusic();
    	  	  				sound.releaseMusic();
    	  	  			} else{
    	  	  				if(IsoRace.cfg_sound){
    	  	  					IsoRace.cfg_sound = false;
    	  	  					sound.stopSound();
    	  	  					sound.releaseSound();
							}
    	  	  				sound.loadMusic();
    	  	  				IsoRace.cfg_music = true;
    	  	  				sound.playMusic();
    	  	  			}
    	  	  		} else if (subSelection == 1){
    	  	  		    	  	  			
    	  	  			if (IsoRace.cfg_sound) {
	    	  	  			IsoRace.cfg_sound = false;
	    	  	  			sound.stopSound();
	    	  	  			sound.releaseSound();
    	  	  			} else {
	    	  	  			if(IsoRace.cfg_music){
	    	  	  				IsoRace.cfg_music = false;
	    	  	  				sound.stopMusic();
	    	  	  				sound.releaseMusic();
    	  	  				}
	    	  	  			sound.loadSound();
	    	  	  			IsoRace.cfg_sound = true;
	    	  	  			sound.playSound();
				  	  		}
    	  	  		}
    	  	  		// Turning vibration on calls `makeVibra(300)`; turning it off only clears the
    	  	  		// flag.
    	  	  		if (subSelection == 2) {
    	  	  			if(IsoRace.cfg_vibration) {
    	  	  				IsoRace.cfg_vibration = false;
    	  	  			} else {
	    	  	  			IsoRace.cfg_vibration = true;
	    	  	  			midlet.makeVibra(300);
    	  	  			}
    	  	  		}
    	  	  	}
    	  	  	if(gameAction == IsoRace.L_FUNCTION || gameAction == Canvas.KEY_STAR) {
    	  		  setState((byte) 1);
    	  	  	}
	    	  	break;
	    	  	
	      case 3:
		      if(gameAction == IsoRace.L_FUNCTION || gameAction == Canvas.KEY_STAR ){
		    	  setState((byte) 1);
		      } else {
		    	  
		    	  int key_ = gameAction;
			      // Scrolling waits for `wrapText`; down is allowed only while `drawScrollText`
			      // reports lines below the visible area.
			      if (linesReady) {
	                  if ((key_ == Canvas.UP || key_ == Canvas.KEY_NUM2) && lineOffset > 0) {
	                	  lineOffset--;
	                  }
	                  if ((key_ == Canvas.DOWN || key_ == Canvas.KEY_NUM8) && !linesEnd) {
	                	  lineOffset++;
	                  }
			      }
		      }
		      break;

	      case 4:  	  
		      if(gameAction == Canvas.UP || gameAction == Canvas.KEY_NUM2) {
			    subSelection--;
			    if (subSelection < 0) subSelection = (byte)(langNames.length - 1);
		      }
		      if(gameAction == Canvas.DOWN || gameAction == Canvas.KEY_NUM8) {
		    	  subSelection++;
		    	  if (subSelection > langNames.length - 1) subSelection = 0;
		      }
		      // Confirming loads the chosen bundle, stores the language index and refreshes the
		      // labels, but stays on this screen; `langNames` and `GameConfig.langCodes` therefore
		      // share indices.
		      if(gameAction == Canvas.FIRE || gameAction == Canvas.KEY_NUM5) {
				midlet.getBoundleFile("/text/app_" + GameConfig.langCodes[subSelection] + ".txt.JUTF");
				IsoRace.cfg_lang = subSelection;
				loadMenuTexts();
		      }
		      if(gameAction == IsoRace.L_FUNCTION || gameAction == Canvas.KEY_STAR) {
		    	  setState((byte) 1);
		      }
		      
		      break;
	      case 5:
	    	  if(gameAction == IsoRace.L_FUNCTION || gameAction == Canvas.KEY_STAR) {
	    		  setState((byte) 1);
	    	  }
	    	  break;
	    	  
	      case 10:
		      if(gameAction == IsoRace.L_FUNCTION || gameAction == Canvas.KEY_STAR) {
		    	  setState((byte) 1);
		      }

		      if(gameAction == IsoRace.R_FUNCTION || gameAction == Canvas.KEY_POUND) {
		    	  // The right soft key or `KEY_POUND` quits the application.
		    	  midlet.destroyApp(true);
		      }
		      
		      break;
	      case 6:
		      if(gameAction == IsoRace.L_FUNCTION || gameAction == Canvas.KEY_STAR ) {
		    	  setState((byte) 1);
		      }
		      break;
		      
	      case 7:
	    	  
		      if(gameAction == Canvas.UP || gameAction == Canvas.KEY_NUM2) {
		    	  subSelection--;
		    	  if(subSelection < 0) subSelection = 1;
			  }
		      
		      if(gameAction == Canvas.DOWN || gameAction == Canvas.KEY_NUM8) {
		    	  subSelection++;
		    	  if(subSelection > 1) subSelection = 0;
		      }
	    	  
		      // Both modes go on to car selection; the early return still sets `keyBusy`, so the
		      // key that confirmed is not also handled by the car screen before a repaint.
		      if(gameAction == Canvas.FIRE || gameAction == Canvas.KEY_NUM5 || gameAction == IsoRace.R_FUNCTION || gameAction == Canvas.KEY_POUND) {
		    	  switch(subSelection) {
		    	  	case 0:
		    	  		IsoRace.cfg_game_mode = 0;
		    	  		setState((byte) 9);
		    	  		keyBusy = true;
		    	  		return;
		    	  	case 1:
		    	  		IsoRace.cfg_game_mode = 1;
		    	  		setState((byte) 9);
		    	  		keyBusy = true;
		    	  		return;
		    	  	default:
		    	  		keyBusy = true;
		    	  		return;
		    	  }
		      }
		      if(gameAction == IsoRace.L_FUNCTION || gameAction == Canvas.KEY_STAR) {
		    	  setState((byte) 1);
		      }
		      break;
		      
		  case 8:
			  
			  // Left and right cycle through `GameConfig.tracks` with wrap-around and reload the
			  // preview grid on every change.
			  if(gameAction == Canvas.LEFT || gameAction == Canvas.KEY_NUM4) {
		    	  subSelection--;
		    	  if(subSelection < 0) subSelection = (byte) (GameConfig.tracks.length-1);
		    	  trackGrid = GameConfig.loadTrackGrid(subSelection);
		      }
		      
		      if(gameAction == Canvas.RIGHT || gameAction == Canvas.KEY_NUM6) {
		    	  subSelection++;
		    	  if(subSelection > GameConfig.tracks.length-1) subSelection = 0;
		    	  trackGrid = GameConfig.loadTrackGrid(subSelection);
		      }
			  
		      if(gameAction == IsoRace.L_FUNCTION || gameAction == Canvas.KEY_STAR) {
		    	  setState((byte) 7);
		      }

		      // Confirming stores the track, clears continuation and enters state 11, which starts
		      // the race.
		      if(gameAction == Canvas.FIRE || gameAction == Canvas.KEY_NUM5 || gameAction == IsoRace.R_FUNCTION || gameAction == Canvas.KEY_POUND) {
		    	  IsoRace.currentSelectedTrack = subSelection;
		    	  IsoRace.cfg_kontynuacja = false;
		    	  setState((byte) 11);
		      } 
		      
		      break;

        
		  case 9:
		    	  
		      if(gameAction == Canvas.LEFT || gameAction == Canvas.KEY_NUM4) {
		    	  subSelection--;
		    	  if(subSelection < 0) subSelection = 3;
			  }
		      
		      if(gameAction == Canvas.RIGHT || gameAction == Canvas.KEY_NUM6) {
		    	  subSelection++;
		    	  if(subSelection > 3) subSelection = 0;
		      }
	    	  
		      if(gameAction == IsoRace.L_FUNCTION || gameAction == Canvas.KEY_STAR) {
		    	  setState((byte) 7);
		      }

		      // Mode 1 starts the run of tracks from track 0 at once; mode 0 first opens track
		      // selection. Back from either goes to the mode screen.
		      if(gameAction == Canvas.FIRE || gameAction == Canvas.KEY_NUM5 || gameAction == IsoRace.R_FUNCTION || gameAction == Canvas.KEY_POUND) {
		    	  IsoRace.selectedCar = (byte) subSelection;
		    	  
		    	  System.out.println("  selected Car = " + IsoRace.selectedCar);
		    	  
		    	  if(IsoRace.cfg_game_mode == 1) {
		    		  IsoRace.cfg_kontynuacja = false;
		    		  IsoRace.championshipTrack = 0;
		    		  IsoRace.currentSelectedTrack = 0;
		    		  setState((byte) 11);
		    	  } else if(IsoRace.cfg_game_mode == 0) {
		    		  setState((byte) 8);
		    	  }
		    	  
		      } 

		      break;
		      
        }
        // Blocks further keys until `paint` has drawn the result of this one.
        keyBusy = true;
    }
    
    protected final void keyReleased(int key) {
    	// Releasing any key returns `gameAction` to the "no key" value.
    	gameAction = -999;
    }
    
    /**
     * Reads every label from the currently loaded bundle; the array orders must match the index
     * use elsewhere: `menuItems` with `menuStates`, `langNames` with `langCodes`, and
     * `optionNames` with the music, sound and vibration branches.
     */
    private void loadMenuTexts(){
    	 menuItems[0] = IsoRace.getString("m_continuation");
    	 menuItems[1] = IsoRace.getString("m_newgame");
         menuItems[2] = IsoRace.getString("m_settings");
         menuItems[3] = IsoRace.getString("m_help");
         menuItems[4] = IsoRace.getString("m_lang");
         menuItems[5] = IsoRace.getString("m_scores");
         menuItems[6] = IsoRace.getString("m_about");
         menuItems[7] = IsoRace.getString("m_exit");
         
         modeNames[0] = IsoRace.getString("mode_single");
         modeNames[1] = IsoRace.getString("mode_chap");     
         
         langNames[0] =  IsoRace.getString("lang_en");
         langNames[1] =  IsoRace.getString("lang_pl");
         langNames[2] =  IsoRace.getString("lang_it");
         langNames[3] =  IsoRace.getString("lang_sp");
         langNames[4] =  IsoRace.getString("lang_fr");
         
         optionNames[0] =  IsoRace.getString("op_music");
         optionNames[1] =  IsoRace.getString("op_sound");
         optionNames[2] =  IsoRace.getString("op_vibration");
         
    }

    
}
