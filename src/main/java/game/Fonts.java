package game;

import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.ImageCache;

/**
 * The four text fonts, built from glyph sheets in the common image set, which is never released.
 * Each sheet holds the characters of CHARS row by row, COLUMNS cells a row, every glyph one cell
 * wide.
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
      byte[] widths = new byte[CHARS.length()];
      for (int i = 0; i < widths.length; i++) {
         widths[i] = (byte) (sheet.getWidth() / COLUMNS);
      }
      font.setGlyphWidths(widths);
      return font;
   }
}
