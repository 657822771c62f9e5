/*
 * Draws an isometric tile map whose rows sit half a tile height apart, with odd rows shifted half
 * a tile width right. setBufferPos turns a pixel position into a starting cell and an offset
 * within a tile, and the other methods read those shared fields. drawBuffer paints the whole
 * visible grid from a tile sheet. scrollBuffer shifts an existing back buffer by whole tiles and
 * repaints only the exposed edge. drawMap lets TileMap paint each cell's entities and flagged
 * tile, then its trees. bufCol and bufRow track which cell the back buffer currently shows.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {

   /**
    * Grid size in tiles across and rows down, fixed at construction.
    */
   private int cols;
   private int rows;
   /**
    * Cell under the current position, set by setBufferPos.
    */
   private int startCol;
   private int startRow;
   /**
    * Offset within a tile plus one full tile width, so rows start drawing one tile further left.
    */
   private int offsetX;
   private int tileValue;
   private int tileId;
   private int drawX;
   private int drawY;
   private int firstRow;
   private int endRow;
   private int firstCol;
   private int endCol;
   private int posX;
   private int posY;
   /**
    * Cell the back buffer was last aligned to; scrollBuffer compares these with startCol and
    * startRow.
    */
   public int bufCol;
   public int bufRow;
   /**
    * Tile sheet cell chosen by drawTile.
    */
   private int cellCol;
   private int cellRow;

   public MapView(int cols, int rows) {
      this.cols = cols;
      this.rows = rows;
   }

   /**
    * Zeros the position state, so the next scrollBuffer treats the buffer as aligned to cell 0,0;
    * cols and rows are kept.
    */
   public final void reset() {
      offsetX = 0;
      startCol = 0;
      startRow = 0;
      tileValue = 0;
      tileId = 0;
      drawX = 0;
      drawY = 0;
      firstRow = 0;
      endRow = 0;
      firstCol = 0;
      endCol = 0;
      posX = 0;
      posY = 0;
      bufCol = 0;
      bufRow = 0;
   }

   /**
    * Rows are half a tile high, so the row divides by halfTileHeight while the column divides by
    * tileWidth. For example, tileWidth 32, halfTileHeight 8 and position (70, 20) give column 2,
    * row 2 and offsetX 6+32 = 38. An exception such as a zero tile size is only printed, leaving
    * the fields set before it in place.
    */
   public final void setBufferPos(int posX, int posY) {
      try {
         this.posX = posX;
         this.posY = posY;
         startCol = this.posX / TileMap.tileWidth;
         startRow = this.posY / TileMap.halfTileHeight;
         offsetX = this.posX % TileMap.tileWidth + TileMap.tileWidth;
      } catch (Exception e) {
         System.out.println("SET BUFFER POS ERROR");
      }

   }

   /**
    * Steps the back buffer one tile at a time until bufCol and bufRow match the cell from
    * setBufferPos. Each step copies the buffer onto itself through clips one column or row wide,
    * then draws the newly exposed tiles from backgroundImage. Each edge row is drawn for both the
    * edge cell and its neighbour, because the half-tile shift of odd rows makes a tile overlap two
    * columns.
    */
   public final void scrollBuffer(TileMap map, Image backgroundImage, Graphics g, Graphics bbg, Image buffer) {
      int mvx = -posX;
      int mvy = -posY;
      int startCellX = startCol;
      int startCellY = startRow;
      if (startCellX != bufCol) {
         int mapX;
         // Moving content one tile right, columns are copied from right to left, so each copy
         // reads a column that has not yet been overwritten.
         while (startCellX < bufCol) { //scroll left
            --bufCol;

            for (mapX = cols - 1; mapX > 0; --mapX) {
               bbg.setClip(mapX * TileMap.tileWidth, 0, TileMap.tileWidth, buffer.getHeight());
               bbg.drawImage(buffer, TileMap.tileWidth, 0, Graphics.TOP | Graphics.LEFT);
            }

            bbg.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
            // Drawing needs column bufCol-1, so nothing is painted once bufCol reaches 0.
            if (bufCol > 0) {
               for (mapX = 0; mapX < rows; ++mapX) {
                  if (mapX + bufRow >= TileMap.mapHeight) {
                     break;
                  }

                  tileId = map.getTileType(bufRow + mapX, bufCol);
                  // Odd map rows start half a tile right; for example, row 3 with halfTileWidth 16
                  // gives rowShift 16.
                  int rowShift = (bufRow + mapX) % 2 * TileMap.halfTileWidth;
                  drawX = 0 * TileMap.tileWidth + rowShift;
                  drawY = mapX * TileMap.halfTileHeight;
                  drawTile(bbg, backgroundImage, drawX, drawY, tileId);
                  tileId = map.getTileType(bufRow + mapX, bufCol - 1);
                  drawX = -1 * TileMap.tileWidth + rowShift;
                  drawTile(bbg, backgroundImage, drawX, drawY, tileId);
               }
            }
         }

         while (startCellX > bufCol) { //scroll right
            ++bufCol;

            // Moving content left, the copy runs left to right for the same reason.
            for (mapX = 0; mapX < cols - 1; ++mapX) {
               bbg.setClip(mapX * TileMap.tileWidth, 0, TileMap.tileWidth, buffer.getHeight());
               bbg.drawImage(buffer, -TileMap.tileWidth, 0, Graphics.TOP | Graphics.LEFT);
            }

            bbg.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
            // The edge is repainted only while the new right column is still inside the map.
            if (bufCol + cols - 1 < TileMap.mapWidth) {
               for (mapX = 0; mapX < rows; ++mapX) {
                  if (mapX + bufRow >= TileMap.mapHeight) {
                     break;
                  }

                  tileId = map.getTileType(bufRow + mapX, bufCol + cols - 1);
                  int rowShift = (bufRow + mapX) % 2 * TileMap.halfTileWidth;
                  drawX = (cols - 1) * TileMap.tileWidth + rowShift;
                  drawY = mapX * TileMap.halfTileHeight;
                  drawTile(bbg, backgroundImage, drawX, drawY, tileId);
                  tileId = map.getTileType(bufRow + mapX, bufCol + cols - 2);
                  drawX = (cols - 2) * TileMap.tileWidth + rowShift;
                  drawTile(bbg, backgroundImage, drawX, drawY, tileId);
               }
            }
         }
      }

      if (startCellY != bufRow) {
         int mapX;
         while (startCellY < bufRow) { //scroll up
            --bufRow;

            // Moving content down, rows are copied bottom to top.
            for (mapX = rows - 1; mapX > 0; --mapX) {
               bbg.setClip(0, mapX * TileMap.halfTileHeight, buffer.getWidth(), TileMap.halfTileHeight);
               bbg.drawImage(buffer, 0, TileMap.halfTileHeight, Graphics.TOP | Graphics.LEFT);
            }

            bbg.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
            int rowShift = bufRow % 2 * TileMap.halfTileWidth;
            // mapX holds the shift for the row above, which has the other parity; it is used only
            // when bufRow >= 1, so the remainder is never negative.
            mapX = (bufRow - 1) % 2 * TileMap.halfTileWidth;
            if (bufRow >= 1) {
               for (int mapY = 0; mapY < cols; ++mapY) {
                  if (mapY + bufCol >= TileMap.mapWidth) {
                     break;
                  }

                  tileId = map.getTileType(bufRow, bufCol + mapY);
                  drawX = mapY * TileMap.tileWidth + rowShift;
                  drawY = 0 * TileMap.halfTileHeight;
                  drawTile(bbg, backgroundImage, drawX, drawY, tileId);
                  tileId = map.getTileType(bufRow - 1, bufCol + mapY);
                  drawX = mapY * TileMap.tileWidth + mapX;
                  drawY = -1 * TileMap.halfTileHeight;
                  drawTile(bbg, backgroundImage, drawX, drawY, tileId);
               }
            }
         }

         while (startCellY > bufRow) { //scroll down
            ++bufRow;

            // Moving content up, rows are copied top to bottom.
            for (mapX = 0; mapX < rows; ++mapX) {
               bbg.setClip(0, mapX * TileMap.halfTileHeight, buffer.getWidth(), TileMap.halfTileHeight);
               bbg.drawImage(buffer, 0, -TileMap.halfTileHeight, Graphics.TOP | Graphics.LEFT);
            }

            bbg.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
            int rowShift = (bufRow + rows - 1) % 2 * TileMap.halfTileWidth;
            mapX = (bufRow + rows - 2) % 2 * TileMap.halfTileWidth;
            // The edge is repainted only while the new bottom row is still inside the map.
            if (bufRow + rows - 1 < TileMap.mapHeight) {
               for (int mapY = 0; mapY < cols; ++mapY) {
                  if (mapY + bufCol >= TileMap.mapWidth) {
                     break;
                  }

                  tileId = map.getTileType(bufRow + rows - 1, bufCol + mapY);
                  drawX = mapY * TileMap.tileWidth + rowShift;
                  drawY = (rows - 1) * TileMap.halfTileHeight;
                  drawTile(bbg, backgroundImage, drawX, drawY, tileId);
                  tileId = map.getTileType(bufRow + rows - 2, bufCol + mapY);
                  drawX = mapY * TileMap.tileWidth + mapX;
                  drawY = (rows - 2) * TileMap.halfTileHeight;
                  drawTile(bbg, backgroundImage, drawX, drawY, tileId);
               }
            }
         }
      }

      // The target cell is stored even when edge repaints were skipped at the map border.
      bufCol = startCellX;
      bufRow = startCellY;
      // g stays translated by minus the pixel position after this method returns.
      g.translate(mvx, mvy);
   }

   /**
    * Repaints every visible cell into g from tileSheet, clipped to the view size. Where possible
    * it adds one row above the first, since rows overlap by half a tile. Odd rows start one column
    * earlier, shifted half a tile left, so the left edge is covered.
    */
   public final void drawBuffer(Graphics g, Image tileSheet, TileMap map) {
      tileId = 0;
      tileValue = 0;
      map.treeCount = 0;
      firstRow = Math.max(startRow, 0);
      endRow = Math.min(startRow + rows, TileMap.mapHeight);
      firstCol = Math.max(startCol, 0);
      endCol = Math.min(startCol + cols, TileMap.mapWidth);
      drawX = 0;
      drawY = 0;
      g.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
      int baseY;
      if (firstRow >= 1) {
         --firstRow;
         // In Java the remainder keeps the sign of -posY. For example, halfTileHeight 8 and posY
         // 20 give -20 % 8 = -4, so baseY is -12 and the extra row starts one row higher.
         baseY = -posY % TileMap.halfTileHeight - TileMap.halfTileHeight;
      } else {
         baseY = -posY % TileMap.halfTileHeight;
      }

      for (int r = firstRow; r < endRow; ++r) {
         int drawX;
         this.drawY = (r - firstRow) * TileMap.halfTileHeight + baseY;
         // Even rows restore firstCol because the odd-row branch decrements it.
         if (r % 2 == 0 && r != 1) {
            drawX = -offsetX;
            firstCol = Math.max(startCol, 0);
         } else if (firstCol >= 1) {
            --firstCol;
            drawX = -offsetX - TileMap.halfTileWidth;
         } else {
            // At the map's left edge there is no earlier column, so the odd row shifts half a tile
            // right instead.
            drawX = -offsetX + TileMap.halfTileWidth;
         }

         for (int c = firstCol; c < endCol; ++c) {
            this.drawX = (c - firstCol) * TileMap.tileWidth + drawX;
            tileId = map.getTileType(r, c);
            drawTile(g, tileSheet, this.drawX, this.drawY, tileId);
         }
      }

   }

   /**
    * Uses the same row layout as drawBuffer but starts one column further left. For each cell,
    * TileMap first renders the entities there and then draws the flagged tile. treeCount is zeroed
    * before the walk, and trees are rendered last, over everything else.
    */
   public final void drawMap(Graphics g, TileMap map) {
      g.setClip(0, 0, IsoRace.SCREEN_WIDTH, IsoRace.SCREEN_HEIGHT);
      drawX = 0;
      drawY = 0;
      map.treeCount = 0;
      firstRow = Math.max(startRow, 0);
      endRow = Math.min(startRow + rows, TileMap.mapHeight);
      firstCol = Math.max(startCol - 1, 0);
      endCol = Math.min(startCol + cols, TileMap.mapWidth);
      if (firstRow >= 1) {
         --firstRow;
         drawY = -posY % TileMap.halfTileHeight - TileMap.halfTileHeight;
      } else {
         drawY = -posY % TileMap.halfTileHeight;
      }

      for (int r = firstRow; r < endRow; ++r) {
         if (r % 2 == 0 && r != 1) {
            drawX = -offsetX;
            firstCol = Math.max(startCol - 1, 0);
         } else if (firstCol >= 1) {
            --firstCol;
            drawX = -offsetX - TileMap.halfTileWidth;
         } else {
            drawX = -offsetX + TileMap.halfTileWidth;
         }

         for (int c = firstCol; c < endCol; ++c) {
            tileValue = map.getTileFlag(r, c);
            map.renderEntitiesAt(g, c, r);
            map.drawTile(g, tileValue, drawX, drawY, r, endRow);
            // Positions accumulate, so drawX is reset per row by the branch above while drawY
            // keeps growing.
            drawX += TileMap.tileWidth;
         }

         drawY += TileMap.halfTileHeight;
      }

      map.renderTrees(g);
   }

   /**
    * Clips to one tile and draws the whole sheet shifted so only the wanted cell shows. For
    * example, tile 23 is column 3, row 2, so the sheet is drawn at x-3*tileWidth, y-2*tileHeight.
    */
   private void drawTile(Graphics g, Image tileSheet, int x, int y, int tile) {
      g.setClip(x, y, TileMap.tileWidth, TileMap.tileHeight);
      // the tile sheet is laid out 10 tiles per row
      cellCol = tile % 10;
      cellRow = tile / 10;
      g.drawImage(tileSheet, x - cellCol * TileMap.tileWidth, y - cellRow * TileMap.tileHeight, Graphics.TOP | Graphics.LEFT);
   }
}
