package game;

import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.ImageCache;

/**
 * The four text fonts, built from glyph sheets in the common image set, which is never released.
 * Each sheet holds the characters of CHARS row by row, COLUMNS cells a row, each glyph at the left
 * of its cell.
 */
public final class Fonts {

   public static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-+/()%&*#ĄĆĘŁŃÓŚŹŻÀÂÄÇÈÉÊËÎÏÌÍÒÔÖÙÚÛÜÑ¡¿";
   private static final int COLUMNS = 16;

   public static BitmapFont baseFont;
   public static BitmapFont normalFont;
   public static BitmapFont highlightFont;
   public static BitmapFont titleFont;

   public static void loadMenuFont() {
      normalFont = create("/fonts/normal.png");
      highlightFont = create("/fonts/highlight.png");
      titleFont = create("/fonts/title.png");
   }

   public static void loadGameFont() {
      baseFont = create("/fonts/base.png");
   }

   private static BitmapFont create(String path) {
      ImageCache.loadCommon(path);
      Image sheet = ImageCache.getCommon(path);
      BitmapFont font = BitmapFont.create(sheet, CHARS, COLUMNS, 0);
      // Each glyph advances by its drawn width, found from the last opaque column of its cell,
      // plus one pixel.
      int cellWidth = sheet.getWidth() / COLUMNS;
      int[] cell = new int[cellWidth * font.lineHeight];
      byte[] widths = new byte[CHARS.length()];
      for (int i = 0; i < widths.length; i++) {
         sheet.getRGB(cell, 0, cellWidth, (i % COLUMNS) * cellWidth, (i / COLUMNS) * font.lineHeight, cellWidth, font.lineHeight);
         int width = 0;
         for (int p = 0; p < cell.length; p++) {
            if ((cell[p] >>> 24) != 0 && p % cellWidth >= width) {
               width = p % cellWidth + 1;
            }
         }
         widths[i] = (byte) (width + 1);
      }
      font.setGlyphWidths(widths);
      return font;
   }
}
