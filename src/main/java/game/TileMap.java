/*
 * Loads an isometric race track from a two-layer byte map and draws it through an offscreen tile
 * buffer and a MapView. The constructor must run first: it fixes tile and view sizes in static
 * fields that every instance and the static helpers share, so building a second TileMap changes
 * them for all. load then reads the ground layer and the object layer, converts object codes,
 * counts cones and builds the buffer. Each frame, the scroll methods set scrollX/scrollY, render
 * copies the buffer and hands this map to MapView.drawMap, and drawTile queues some trees for
 * renderTrees to draw later.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ImageCache;
import unnamed.MathUtil;
import unnamed.Player;
import unnamed.Point;
import unnamed.Seeker;
import unnamed.TrackSprite;
import unnamed.Vec2;

public final class TileMap
{
  private MapView mapView;
  /**
   * Unit vectors along the two diamond diagonals, (1,1) and (1,-1), normalized in the constructor;
   * getTileCoords projects offsets onto them.
   */
  private static Vec2[] directions = new Vec2[2];
  private boolean dirty;
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * Number of object cells that load converted to code 30; renderEntitiesAt also uses it as the
   * loop bound over racers.
   */
  public static int coneCount = 0;
  /**
   * Filled by load with one Point(column, row) per code-30 cell, in row-major order.
   */
  public static Vector cones;
  private TrackSprite[] racers;
  private Player player;
  private Seeker[] sprites;
  /**
   * Ground layer indexed [row][column], holding the raw bytes from the map file.
   */
  private int[][] tileTypes = null;
  /**
   * Object layer indexed [row][column], holding substituted codes plus the markers that
   * markTileTypes adds.
   */
  private int[][] tileFlags = null;

  public static int tileWidth;
  public static int tileHeight;
  public static int halfTileWidth;
  public static int halfTileHeight;
  public static int mapWidth = 0;
  public static int mapHeight = 0;
  /**
   * Visible tile counts, padded with spare columns and rows so the buffer also covers tiles cut by
   * the screen edges.
   */
  private static int viewTilesX = 0;
  private static int viewTilesY = 0;
  private static int worldWidth = 1;
  private static int worldHeight = 1;
  public static int viewWidth = 0;
  public static int viewHeight = 0;
  private static int halfViewWidth = 0;
  private static int halfViewHeight = 0;
  /**
   * Range the scroll position can cover, world size minus view size; it is negative when the map
   * is smaller than the view.
   */
  private static int anchorSpaceWidth = 0;
  private static int anchorSpaceHeight = 0;
  public static int fixedWorldWidth;
  public static int fixedWorldHeight;
  /**
   * Pixel offset of the view into the world, set by scrollToTile and scrollToPlayer and subtracted
   * from racer positions when drawing.
   */
  public static int scrollX = 0;
  public static int scrollY = 0;
  private int drawX;
  private int drawY;
  private Image tilesImage = null;
  private int doubleTileHeight = 0;

  /**
   * Queue of deferred tree draws, up to 10 entries, filled by the marker cases in drawTile and
   * read by renderTrees.
   */
  private int[] treeX = new int[10];
  private int[] treeY = new int[10];
  private int[] treeType = new int[10];

  int treeCount = 0;

  /**
   * Screen position where drawTile last drew the start pole; load resets it to 0.
   */
  public int startPoleX = 0;
  public int startPoleY = 0;

  /**
   * Buffer is null afterwards, so the next load takes its first branch; load also recreates
   * tilesImage.
   */
  public final void releaseImages()
  {
    tilesImage = null;
    buffer = null;
  }

  public TileMap(int tileWidth, int tileHeight, int viewWidth, int viewHeight)
  {
    TileMap.tileWidth = tileWidth;
    TileMap.tileHeight = tileHeight;
    TileMap.halfTileWidth = tileWidth >> 1;
    TileMap.halfTileHeight = tileHeight >> 1;

    // Added in the tree and start pole cases of drawTile to move the image down by two tile
    // heights.
    doubleTileHeight = tileHeight + tileHeight;

    TileMap.viewWidth = viewWidth;
    TileMap.viewHeight = viewHeight;
    TileMap.halfViewWidth = (viewWidth >> 1);
    TileMap.halfViewHeight = (viewHeight >> 1);

    // Example: tileWidth 32 and viewWidth 176 give 176/32 + 2 = 7, and the remainder 16 is at
    // least halfTileWidth 16, so 8 columns.
    TileMap.viewTilesX = (viewWidth / TileMap.tileWidth + 1 + 1);
    // Rows are halfTileHeight apart in isometric layout, so tileHeight 16 and viewHeight 208 give
    // 208/8 + 3 = 29 rows.
    TileMap.viewTilesY = (viewHeight / (TileMap.tileHeight >> 1) + 3);
    if (viewWidth % TileMap.tileWidth >= TileMap.halfTileWidth)
      TileMap.viewTilesX += 1;
    // The two diagonals of a diamond tile; getTileCoords decides which side of an edge a point
    // lies on by the sign of the projection.
    directions[0] = new Vec2();
    directions[1] = new Vec2();
    directions[0].set(1, 1);
    directions[0].normalize();
    directions[1].set(1, -1);
    directions[1].normalize();
  }

  /**
   * Expected file layout: a width byte and a height byte, then width*height ground bytes row by
   * row, then width*height object bytes in the same order. readByte is signed, so sizes above 127
   * read as negative. Any exception is printed and load stops, leaving whatever state it had
   * already changed.
   */
  public final void load(String mapFileName, String tilesImageFileName)
  {
    startPoleX = 0;
    startPoleY = 0;

    try
    {
      dirty = false;

      tilesImage = Image.createImage(tilesImageFileName);
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(mapFileName));

      // Read map dimensions
      TileMap.mapWidth = stream.readByte();
      TileMap.mapHeight = stream.readByte();
      TileMap.worldWidth = TileMap.mapWidth * TileMap.tileWidth;
      // Consecutive isometric rows are offset by half a tile, so the world is mapHeight *
      // halfTileHeight pixels tall, not mapHeight * tileHeight.
      TileMap.worldHeight = TileMap.mapHeight * TileMap.halfTileHeight;
      TileMap.fixedWorldWidth = MathUtil.toFixed(TileMap.worldWidth);
      // World y is twice the screen y, so this is the screen height in fixed point divided by
      // the vertical scale.
      TileMap.fixedWorldHeight = MathUtil.divide(MathUtil.toFixed(TileMap.worldHeight), GameConfig.yScale);
      // Example: 20 columns of 32 px make a 640 px world; with a 176 px view the scroll range is
      // 464.
      TileMap.anchorSpaceWidth = TileMap.worldWidth - TileMap.viewWidth;
      TileMap.anchorSpaceHeight = TileMap.worldHeight - TileMap.viewHeight;
      TileMap.scrollX = 0;
      TileMap.scrollY = 0;

      System.out.println("Map size: " + TileMap.mapWidth + "x" + TileMap.mapHeight);
      System.out.println("Tile size: " + TileMap.tileWidth + "x" + TileMap.tileHeight);
      System.out.println("World size: " + TileMap.worldWidth + "x" + TileMap.worldHeight);
      System.out.println("View space size: " + TileMap.viewWidth + "x" + TileMap.viewHeight);
      System.out.println("Half view space size: " + TileMap.halfViewWidth + "x" + TileMap.halfViewHeight);
      System.out.println("View tiles: " + TileMap.viewTilesX + "x" + TileMap.viewTilesY);
      System.out.println("Anchor space size: " + TileMap.anchorSpaceWidth + "x" + TileMap.anchorSpaceHeight);
      // Allocate map arrays
      this.tileTypes = new int[TileMap.mapHeight][TileMap.mapWidth];
      this.tileFlags = new int[TileMap.mapHeight][TileMap.mapWidth];

      // Read map data
      for (int i = 0; i < TileMap.mapHeight; i++)
        for (int j = 0; j < TileMap.mapWidth; j++)
          tileTypes[i][j] = (stream.readByte());

      TileMap.coneCount = 0;
      cones = new java.util.Vector();

      for (int i = 0; i < TileMap.mapHeight; i++)
      {
        for (int j = 0; j < TileMap.mapWidth; j++)
        {
          // substituteTileType may write a tree marker into a row above the current one. Rows are
          // read top-down, so the marker lands in a row that is already filled and is not
          // overwritten later; a marker aimed at a lower row would be replaced when that row is
          // read.
          tileFlags[i][j] = substituteTileType(stream.readByte(), j, i);

          // The check runs after substitution, so it counts cells whose input byte was 9.
          if (tileFlags[i][j] == 30)
          {
            TileMap.coneCount += 1;

            Point c = new Point(j, i);
            cones.addElement(c);
          }
        }

      }

      stream.close();

      // Runs after both layers are complete, because it tests tileFlags against the ground layer.
      markTileTypes();

      // Both branches build a new buffer and MapView and fill the buffer; only the second calls
      // reset first.
      if (buffer == null)
      {
        buffer = Image.createImage(TileMap.viewTilesX * TileMap.tileWidth, TileMap.viewTilesY * TileMap.halfTileHeight);

        bufferGraphics = buffer.getGraphics();

        mapView = new MapView(TileMap.viewTilesX, TileMap.viewTilesY);

        mapView.drawBuffer(bufferGraphics, tilesImage, this);

      }
      else
      {
        buffer = Image.createImage(TileMap.viewTilesX * TileMap.tileWidth, TileMap.viewTilesY * TileMap.halfTileHeight);

        bufferGraphics = buffer.getGraphics();

        mapView = new MapView(TileMap.viewTilesX, TileMap.viewTilesY);
        mapView.reset();

        mapView.drawBuffer(bufferGraphics, tilesImage, this);
      }

      System.out.println("numberOfCones=" + TileMap.coneCount);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Gives empty object cells a code derived from the ground tile: ground 1 to 4 becomes 43, and
   * the listed ground codes become 42. Cells that already hold a nonzero code, including tree
   * markers, are left alone.
   */
  private void markTileTypes()
  {
    for (int i = 0; i < TileMap.mapHeight; i++)
    {
      for (int j = 0; j < TileMap.mapWidth; j++)
      {
        int tl = tileTypes[i][j];

        if (tileFlags[i][j] == 0)
        {
          // No ground value in 1 to 4 appears in the list below, so a cell set to 43 is never
          // changed again to 42.
          if ((tl == 1) || (tl == 2) || (tl == 3) || (tl == 4))
            tileFlags[i][j] = 43;

          if ((tl == 0) || (tl == 34) || (tl == 31) || (tl == 28) || (tl == 25) || (tl == 80) || (tl == 78) || (tl == 46) || (tl == 49) || (tl == 52) || (tl == 61) || (tl == 76) || (tl == 43) || (tl == 89))
          {
            tileFlags[i][j] = 42;
            continue;
          }
        }
      }
    }
  }

  /**
   * Maps a raw object byte to the code that drawTile and the game use. Input bytes with no
   * explicit case fall through to the ground-layer checks at the end. Tree inputs also write a
   * marker code into a row above, as far above as that tree is tall in rows.
   */
  private int substituteTileType(int inputTileType, int tileX, int tileY)
  {
    if (inputTileType == 1) // collectible item 1
      return 1;
    if (inputTileType == 2) // collectible item 2
      return 2;
    if (inputTileType == 3) // collectible item 3
      return 3;
    if (inputTileType == 4) // collectible item 4
      return 4;
    if (inputTileType == 5) // tree 1, marker 12 rows above
    {
      // The test is strictly greater than 0, so row 0 never gets a marker; a tree of type 5 in row
      // 12 or above gets none.
      if (tileY - 12 > 0)
      {
        tileFlags[(tileY - 12)][tileX] = 60;
      }
      return 64;
    }
    if (inputTileType == 6) // tree 2, marker 8 rows above
    {
      if (tileY - 8 > 0)
      {
        tileFlags[(tileY - 8)][tileX] = 61;
      }

      return 65;
    }
    // The result is above 100; drawTile subtracts 100 and uses the remainder as the frame index in
    // the people strip.
    if (inputTileType == 8) // people
      return 100 + RaceScreen.rollDie(1, 6);
    if (inputTileType == 9) // cone
      return 30;
    if (inputTileType == 10) // elements32 frame 1
      return 67;
    if (inputTileType == 11) // elements32 frame 2
      return 69;
    if (inputTileType == 12) // elements32 frame 3
      return 70;
    if (inputTileType == 13) // elements32 frame 4
      return 68;
    if (inputTileType == 14) // elements32 frame 5
      return 71;
    if (inputTileType == 15) // elements32 frame 6
      return 72;
    if (inputTileType == 16) // elements32 frame 7
      return 73;
    if (inputTileType == 17) // elements32 frame 8
      return 74;
    if (inputTileType == 18) // elements32 frame 9
      return 75;
    if (inputTileType == 20) // start pole
      return 80;
    if (inputTileType == 21) // tree 3, marker 6 rows above
    {
      if (tileY - 6 > 0)
      {
        tileFlags[(tileY - 6)][tileX] = 62;
      }
      return 66;
    }
    if (inputTileType == 22) // elements64 frame 0
      return 76;
    if (inputTileType == 23) // elements64 frame 2
      return 77;
    if (inputTileType == 24) // elements64 frame 4
      return 78;
    if (inputTileType == 25) // elements64 frame 6
      return 79;
    if (inputTileType == 29)
      return 9;
    if (inputTileType == 30)
      return 10;

    // An empty object cell on ground 5, 6, 7, 15, 16 or 17 becomes 8.
    if (inputTileType == 0)
    {
      if ((tileTypes[tileY][tileX] == 5) || (tileTypes[tileY][tileX] == 6) || (tileTypes[tileY][tileX] == 7) || (tileTypes[tileY][tileX] == 15) || (tileTypes[tileY][tileX] == 16) || (tileTypes[tileY][tileX] == 17))
        return 8;
    }
    // Ground values from 93 to 98 replace the input code: 98 gives 7 and 93 to 97 give 5. Any
    // other ground value keeps the input, so input 0 on ground 40 stays 0.
    if (((tileTypes[tileY][tileX] < 93) || (tileTypes[tileY][tileX] > 97)) && (tileTypes[tileY][tileX] != 98))
      return inputTileType;

    if (tileTypes[tileY][tileX] == 98)
      return 7;

    return 5;
  }

  /**
   * Scrolls so that the given tile keeps the same relative place in the world as in the scroll
   * range.
   */
  public static void scrollToTile(int tileX, int tileY)
  {

    // The upper bound is inclusive, so tileX equal to mapWidth passes; it maps to the far edge of
    // the world.
    if ((tileX < 0) || (tileX > TileMap.mapWidth))
      throw new IllegalStateException("Argument 'tileX' is out of map range. Missing value:" + tileX);
    if ((tileY < 0) || (tileY > TileMap.mapHeight))
      throw new IllegalStateException("Argument 'tileY' is out of map range. Missing value:" + tileY);

    tileY *= TileMap.halfTileHeight;
    tileX *= TileMap.tileWidth;

    // Maps world position 0..world proportionally onto 0..anchor range. Example: tile column 10
    // with 32 px tiles is 320 px; 320 * (640 - 176) / 640 = 232.
    TileMap.scrollX = (tileX * (TileMap.worldWidth - TileMap.viewWidth) / TileMap.worldWidth);
    TileMap.scrollY = (tileY * (TileMap.worldHeight - TileMap.viewHeight) / TileMap.worldHeight);

    // A result less than half the view snaps to 0, so the example value 232 is kept but 80 would
    // become 0.
    if (TileMap.scrollX < (TileMap.viewWidth >> 1))
    {
      TileMap.scrollX = 0;

    }

    if (TileMap.scrollY < (TileMap.viewHeight >> 1))
    {
      TileMap.scrollY = 0;
    }
  }

  /**
   * Uses the same proportional mapping as scrollToTile but with no range check and no snapping to
   * 0.
   */
  public static final void scrollToPlayer(Player player)
  {
    // The sprite holds the player's screen position in pixels.
    TileMap.scrollX = (player.sprite.x * (TileMap.worldWidth - TileMap.viewWidth) / TileMap.worldWidth);
    TileMap.scrollY = (player.sprite.y * (TileMap.worldHeight - TileMap.viewHeight) / TileMap.worldHeight);
  }

  private static int anchorTileX;
  private static int anchorTileY;

  /**
   * Draws one frame: clears to white, lets MapView bring the buffer up to date for the current
   * scroll, copies it to the screen, then draws the map on top at an untranslated origin.
   */
  public final void render(Graphics g)
  {
    // Blank out the screen
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);

    mapView.setBufferPos(scrollX, scrollY);
    mapView.scrollBuffer(this, tilesImage, g, bufferGraphics, buffer);

    // Buffer column and row from MapView are turned into the pixel position for the buffer copy:
    // column times tileWidth, row times halfTileHeight.
    anchorTileX = mapView.bufCol;
    anchorTileY = mapView.bufRow;

    // Draw tiles
    g.drawImage(buffer, anchorTileX * TileMap.tileWidth, anchorTileY * TileMap.halfTileHeight, Graphics.LEFT | Graphics.TOP);

    // Reset the translation
    g.translate(-g.getTranslateX(), -g.getTranslateY());

    // The translate call above returns the origin to (0,0), so drawMap works in plain screen
    // coordinates.
    mapView.drawMap(g, this);

    // drawTile and renderTrees narrow the clip for each image; this restores the full screen for
    // later drawing.
    g.setClip(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
    return;
  }

  public final void setRacers(TrackSprite[] racers)
  {
    this.racers = racers;
  }

  public final void setSprites(Seeker[] s, Player player)
  {
    this.player = player;
    this.sprites = s;
  }

  /**
   * Draws every racer, the player and each seeker whose grid cell equals the given tile. setRacers
   * and setSprites must have been called first, and racers needs at least coneCount entries
   * because that count bounds the first loop.
   */
  public final void renderEntitiesAt(Graphics g, int tileX, int tileY)
  {

    for (int i = 0; i < TileMap.coneCount; i++)
    {
      if ((tileY == racers[i].getTileY()) && (tileX == racers[i].getTileX()))
      {
        // Racer sprites hold world pixels, so the scroll offset is subtracted to get screen
        // coordinates.
        racers[i].sprite.drawCentered(g, 0, racers[i].sprite.x - TileMap.scrollX, racers[i].sprite.y - TileMap.scrollY);
      }
    }

    if ((tileY == player.getGridY()) && (tileX == player.getGridX()))
    {
      player.paint(g);
    }

    for (int i = 0; i < sprites.length; i++)
    {
      if ((tileY == sprites[i].getGridY()) && (tileX == sprites[i].getGridX()))
      {
        sprites[i].paint(g);
      }
    }
  }

  /**
   * Draws the trees that drawTile queued, in queue order. Each is clipped to a fixed box for its
   * type, 96x144, 96x117 or 64x82, so only that part of the image shows.
   */
  public final void renderTrees(Graphics g)
  {

    for (int i = 0; i < treeCount; i++)
    {
      if (treeType[i] == 64)
      {
        g.setClip(treeX[i], treeY[i], 96, 144);
        g.drawImage(ImageCache.getGame("img_tree1"), treeX[i], treeY[i], Graphics.LEFT | Graphics.TOP);
      }
      else if (treeType[i] == 65)
      {
        g.setClip(treeX[i], treeY[i], 96, 117);
        g.drawImage(ImageCache.getGame("img_tree2"), treeX[i], treeY[i], Graphics.LEFT | Graphics.TOP);
      }
      else if (treeType[i] == 66)
      {
        g.setClip(treeX[i], treeY[i], 64, 82);
        g.drawImage(ImageCache.getGame("img_tree3"), treeX[i], treeY[i], Graphics.LEFT | Graphics.TOP);
      }
    }

  }

  /**
   * Draws the object code of one tile at screen position (x, y). Codes 1 to 4 are collectibles,
   * codes above 100 are people, and the switch handles the start pole, the three trees and their
   * markers, and the two element sheets. Most images sit in horizontal strips: the clip is set to
   * one frame and the strip is drawn shifted left so the wanted frame falls inside it.
   */
  public final void drawTile(Graphics g, int tileType, int x, int y, int tileX, int tileY)
  {

    // Example: code 3 with 32 px tiles shows frame 2, so the strip is drawn at x - 64 and the clip
    // shows its pixels 64 to 95. The anchor 0x10 | 0x04 is Graphics.TOP | Graphics.LEFT.
    if ((tileType > 0) && (tileType < 5))
    {
      drawY = (y - TileMap.tileHeight);
      drawX = x;

      g.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileWidth + 1);
      g.drawImage(ImageCache.getGame("/colectible_items.png"), drawX - (tileType - 1) * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
    }
    else if (tileType > 100)
    {
      // People frames are tileHeight wide, so frame n starts n * tileHeight pixels into the strip.
      tileType -= 100;
      drawY = (y - (TileMap.tileHeight + 6));
      drawX = (x + TileMap.halfTileHeight);

      g.setClip(drawX, drawY, TileMap.tileHeight, TileMap.tileWidth + 6);
      g.drawImage(ImageCache.getGame("/peoples.png"), drawX - tileType * TileMap.tileHeight, drawY, 0x00 | 0x10 | 0x04);
    }
    else
    {
      switch (tileType)
      {
        case 30:
          drawY = (y - TileMap.tileHeight);
          drawX = x;
          break;
        case 80:
          // Centres the pole on the tile and raises it by its image height; the pixel corrections
          // are fixed to this image.
          drawY = (y - (ImageCache.getGame("/startpole_1.png").getHeight() - 2) + doubleTileHeight);
          drawX = (x + TileMap.halfTileWidth - (ImageCache.getGame("/startpole_1.png").getWidth() - 8) / 2);

          g.setClip(drawX, drawY, ImageCache.getGame("/startpole_1.png").getWidth(), ImageCache.getGame("/startpole_1.png").getHeight());
          g.drawImage(ImageCache.getGame("/startpole_1.png"), drawX, drawY, 0x00 | 0x10 | 0x04);

          // Saved so that other code can read where the pole was last drawn on screen.
          startPoleX = drawX;
          startPoleY = drawY;
          break;
        case 64:
          drawY = (y - (ImageCache.getGame("img_tree1").getHeight() + 3) + doubleTileHeight);
          drawX = (x + TileMap.halfTileWidth - ImageCache.getGame("img_tree1").getWidth() / 2);

          g.setClip(drawX, drawY, ImageCache.getGame("img_tree1").getWidth(), ImageCache.getGame("img_tree1").getHeight() + 7);
          g.drawImage(ImageCache.getGame("img_tree1"), drawX, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 60:
          // The tree is queued only when column + 12 is at least the row. Example: a marker at
          // column 3, row 20 gives 15 < 20, so nothing is queued.
          if (tileX + 12 >= tileY)
          {
            // Same placement as case 64 plus 6 * tileHeight: the marker is 12 rows up and rows are
            // halfTileHeight apart, so 12 * halfTileHeight moves the image back down to the tree's
            // own row.
            treeY[treeCount] = (y - (ImageCache.getGame("img_tree1").getHeight() + 3) + doubleTileHeight + 6 * TileMap.tileHeight);
            treeX[treeCount] = (x + TileMap.halfTileWidth - ImageCache.getGame("img_tree1").getWidth() / 2);
            treeType[treeCount] = 64;
            treeCount += 1;
          }
          break;
        case 65:
          drawY = (y - (ImageCache.getGame("img_tree2").getHeight() + 1) + doubleTileHeight);
          drawX = (x + TileMap.halfTileWidth - ImageCache.getGame("img_tree2").getWidth() / 2);

          g.setClip(drawX, drawY, ImageCache.getGame("img_tree2").getWidth(), ImageCache.getGame("img_tree2").getHeight());
          g.drawImage(ImageCache.getGame("img_tree2"), drawX, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 61:
          if (tileX + 8 >= tileY)
          {
            // The marker is 8 rows above its tree, so 4 * tileHeight matches the tree's row.
            treeY[treeCount] = (y - (ImageCache.getGame("img_tree2").getHeight() + 1) + doubleTileHeight + 4 * TileMap.tileHeight);
            treeX[treeCount] = (x + TileMap.halfTileWidth - ImageCache.getGame("img_tree2").getWidth() / 2);
            treeType[treeCount] = 65;
            treeCount += 1;
          }
          break;
        case 66:
          drawY = (y - (ImageCache.getGame("img_tree3").getHeight() - TileMap.tileHeight));
          drawX = (x - TileMap.halfTileWidth);

          g.setClip(drawX, drawY, ImageCache.getGame("img_tree3").getWidth(), ImageCache.getGame("img_tree3").getHeight());
          g.drawImage(ImageCache.getGame("img_tree3"), drawX, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 62:
          if (tileX + 6 >= tileY)
          {
            // With a marker 6 rows up, doubleTileHeight plus 2 * tileHeight equals the tree's own
            // offset of tileHeight plus 3 * tileHeight for six rows.
            treeY[treeCount] = (y - ImageCache.getGame("img_tree3").getHeight() + doubleTileHeight + 2 * TileMap.tileHeight);
            treeX[treeCount] = (x - TileMap.halfTileWidth);
            treeType[treeCount] = 66;
            treeCount += 1;
          }
          break;
        // Codes 67 to 75 select square frames from elements32: 67 gives frame 1, 69 frame 2, 70
        // frame 3, 68 frame 4, and 71 to 75 frames 5 to 9.
        case 67:
          drawY = (y - TileMap.tileHeight);
          drawX = x;

          g.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileWidth);
          g.drawImage(ImageCache.getGame("/elements32.png"), drawX - TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 68:
          drawY = (y - TileMap.tileHeight);
          drawX = x;

          g.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileWidth);
          g.drawImage(ImageCache.getGame("/elements32.png"), drawX - 4 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 69:
          drawY = (y - TileMap.tileHeight);
          drawX = x;

          g.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileWidth);
          g.drawImage(ImageCache.getGame("/elements32.png"), drawX - 2 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 70:
          drawY = (y - TileMap.tileHeight);
          drawX = x;

          g.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileWidth);
          g.drawImage(ImageCache.getGame("/elements32.png"), drawX - 3 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 71:
          drawY = (y - TileMap.tileHeight);
          drawX = x;

          g.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileWidth);
          g.drawImage(ImageCache.getGame("/elements32.png"), drawX - 5 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 72:
          drawY = (y - TileMap.tileHeight);
          drawX = x;

          g.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileWidth);
          g.drawImage(ImageCache.getGame("/elements32.png"), drawX - 6 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 73:
          drawY = (y - TileMap.tileHeight);
          drawX = x;

          g.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileWidth);
          g.drawImage(ImageCache.getGame("/elements32.png"), drawX - 7 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 74:
          drawY = (y - TileMap.tileHeight);
          drawX = x;

          g.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileWidth);
          g.drawImage(ImageCache.getGame("/elements32.png"), drawX - 8 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 75:
          drawY = (y - TileMap.tileHeight);
          drawX = x;

          g.setClip(drawX, drawY, TileMap.tileWidth, TileMap.tileWidth);
          g.drawImage(ImageCache.getGame("/elements32.png"), drawX - 9 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 76:
          // elements64 frames are two tiles wide, so codes 76 to 79 shift the strip by 0, 2, 4 or
          // 6 tile widths; the image is centred on the tile and its bottom sits one tileHeight
          // below y.
          drawY = (y - (ImageCache.getGame("/elements64.png").getHeight() - TileMap.tileHeight));
          drawX = (x - TileMap.halfTileWidth);

          g.setClip(drawX, drawY, 2 * TileMap.tileWidth, ImageCache.getGame("/elements64.png").getHeight());
          g.drawImage(ImageCache.getGame("/elements64.png"), drawX, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 77:
          drawY = (y - (ImageCache.getGame("/elements64.png").getHeight() - TileMap.tileHeight));
          drawX = (x - TileMap.halfTileWidth);

          g.setClip(drawX, drawY, 2 * TileMap.tileWidth, ImageCache.getGame("/elements64.png").getHeight());
          g.drawImage(ImageCache.getGame("/elements64.png"), drawX - 2 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 78:
          drawY = (y - (ImageCache.getGame("/elements64.png").getHeight() - TileMap.tileHeight));
          drawX = (x - TileMap.halfTileWidth);

          g.setClip(drawX, drawY, 2 * TileMap.tileWidth, ImageCache.getGame("/elements64.png").getHeight());
          g.drawImage(ImageCache.getGame("/elements64.png"), drawX - 4 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
          break;
        case 79:
          drawY = (y - (ImageCache.getGame("/elements64.png").getHeight() - TileMap.tileHeight));
          drawX = (x - TileMap.halfTileWidth);

          g.setClip(drawX, drawY, 2 * TileMap.tileWidth, ImageCache.getGame("/elements64.png").getHeight());
          g.drawImage(ImageCache.getGame("/elements64.png"), drawX - 6 * TileMap.tileWidth, drawY, 0x00 | 0x10 | 0x04);
      }
    }
  }

  // Finds the isometric tile containing the given position
  public static final int[] getTileCoords(Vec2 s)
  {
    // First finds a coarse square cell of tileWidth pixels, using an even row index, then compares
    // the point with that cell's centre to see whether it lies in the centre diamond or past one
    // of its four edges.
    int[] res = new int[2];
    int[] dots = new int[2];
    Vec2 tileCentre = new Vec2();
    Vec2 cornerOffset = new Vec2();

    int tileX = MathUtil.round(s.x) / TileMap.tileWidth;
    // Dividing y by tileWidth and doubling gives the even row of the coarse cell, since isometric
    // rows alternate every half cell.
    int tileY = 2 * (MathUtil.round(s.y) / TileMap.tileWidth);

    // tileHeight is added on both axes as the offset from the cell corner to the point used as the
    // diamond's centre.
    tileCentre.set(TileMap.tileWidth * tileX + TileMap.tileHeight, TileMap.tileWidth * (tileY / 2) + TileMap.tileHeight);

    cornerOffset.setDifference(s, tileCentre);


    dots[0] = cornerOffset.dot(directions[0]);
    dots[1] = cornerOffset.dot(directions[1]);

    // Both projections within limit means the point lies inside the centre diamond. One projection
    // past -limit or +limit with the other within limit picks the neighbour on that side, in an
    // odd row above or below.
    if ((MathUtil.abs(dots[0]) <= GameConfig.limit) && (MathUtil.abs(dots[1]) <= GameConfig.limit))
    {
      res[0] = tileX;
      res[1] = tileY;
    }
    else if ((dots[0] < -GameConfig.limit) && (MathUtil.abs(dots[1]) <= GameConfig.limit))
    {
      res[0] = (tileX - 1);
      res[1] = (tileY - 1);
    }
    else if ((MathUtil.abs(dots[0]) <= GameConfig.limit) && (dots[1] < -GameConfig.limit))
    {
      res[0] = (tileX - 1);
      res[1] = (tileY + 1);
    }
    else if ((MathUtil.abs(dots[0]) <= GameConfig.limit) && (dots[1] > GameConfig.limit))
    {
      res[0] = tileX;
      res[1] = (tileY - 1);
    }
    else if ((dots[0] > GameConfig.limit) && (MathUtil.abs(dots[1]) <= GameConfig.limit))
    {
      res[0] = tileX;
      res[1] = (tileY + 1);
    }
    // A point past limit on both diagonals matches no branch and returns {0, 0}.
    return res;
  }

  public final int getTileType(int tileX, int tileY)
  {
    // The first argument indexes the outer array, which is the row, and the second the column,
    // unlike getTileFlagClamped.
    return tileTypes[tileX][tileY];
  }

  public final int getTileFlag(int tileX, int tileY)
  {
    // Indexed like getTileType: first argument is the row, second the column.
    return tileFlags[tileX][tileY];
  }

  public final int getTileFlagClamped(int tileX, int tileY)
  {
    // Only negative values are clamped, to 0; example (-3, 5) reads row 5, column 0. Values past
    // the map edge throw ArrayIndexOutOfBoundsException.
    if (tileX < 0)
      tileX = 0;
    if (tileY < 0)
      tileY = 0;
    return tileFlags[tileY][tileX];
  }

  public final void clearTileFlag(int tileX, int tileY)
  {
    // markTileTypes does not run again, so a cleared cell stays 0 instead of getting 42 or 43.
    tileFlags[tileY][tileX] = 0;
  }
}
