/*
 * Draws and measures text from one image sheet of equal glyph cells, laid out row by row in the
 * order of chars. The cell width and line height come from the sheet size. setGlyphWidths must run
 * before any non-space glyph is measured or drawn, because advances come only from that array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image sheet = null;
    private String chars;
    private int columns = 0;
    private byte[] glyphWidths = null;
    public int lineHeight;
    private int cellWidth;
    private int spaceWidth = 0;
    public boolean enabled = false;

    public static BitmapFont create(Image image, String chars, int columns, int lineHeight) {
        return new BitmapFont(image, chars, columns);
    }

    private BitmapFont(Image image, String chars, int columns) {
        this.sheet = image;
        this.chars = chars;

        try {
            this.columns = columns;
            this.cellWidth = this.sheet.getWidth() / columns;
            this.spaceWidth = this.cellWidth / 2;

            // Rows round up to cover a partial last row. For example, 26 chars in 10 columns give
            // 3 rows, so a 36-pixel-tall sheet yields lineHeight 12.
            int rows = chars.length() / columns;
            if (chars.length() % columns != 0) {
                ++rows;
            }

            this.lineHeight = this.sheet.getHeight() / rows;
        } catch (Throwable e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Specified font is invalid: " + e);
        }
    }

    public final int measure(char[] text) {
        int width = 0;

        for(int i = text.length - 1; i >= 0; --i) {
            if (text[i] == ' ') {
                width += this.spaceWidth;
            } else {
                int index;
                // A character absent from chars gives index -1, and the width lookup then throws.
                index = this.chars.indexOf(text[i]);
                width += this.glyphWidths[index];
            }
        }

        return width;
    }

    public final int measureChar(char ch) {
        int index;
        index = this.chars.indexOf(ch);
        return this.glyphWidths[index];
    }

    public final int draw(Graphics g, char[] text, int x, int y, int anchor) {
        int initialX = 0;
        // Bits 8 and 1 are Graphics.RIGHT and HCENTER, and 32 and 2 are BOTTOM and VCENTER; with
        // none of them set, x and y are the top-left corner.
        if ((anchor & 8) != 0) {
            x -= this.measure(text);
        } else if ((anchor & 1) != 0) {
            x -= this.measure(text) / 2;
        }
        initialX = x;
        if ((anchor & 32) != 0) {
            y -= this.lineHeight;
        } else if ((anchor & 2) != 0) {
            y -= this.lineHeight / 2;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int glyphOffset = 0;

        for(int i = 0; i < text.length; ++i) {
            char ch;
            if ((ch = text[i]) == ' ') {
                x += this.spaceWidth;
            } else {
                int index;
                index = this.chars.indexOf(ch);
                // Only one cell is visible, so the sheet is shifted by the glyph's column and row.
                // With 10 columns and 8-pixel cells, index 13 is column 3, row 1, drawn at x-24,
                // y-lineHeight.
                g.setClip(x, y, this.cellWidth, this.lineHeight);
                if (index >= this.columns) {
                    g.drawImage(this.sheet, x - this.cellWidth * (index % this.columns), y - index / this.columns * this.lineHeight, 20);
                } else {
                    g.drawImage(this.sheet, x - this.cellWidth * index, y, 20);
                }

                // A missing width is ignored and leaves x unchanged, so the next glyph lands on
                // this one.
                try {
                    x += this.glyphWidths[index];
                } catch (Throwable e) {
                }
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
        return initialX;
    }

    public final void setGlyphWidths(byte[] widths) {
        this.glyphWidths = widths;
    }
}
