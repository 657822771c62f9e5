/*
 * Draws one frame of a sprite, taken either from an array of separate images or from a single
 * image cut into equal frames laid side by side. The constructor decides which path runs: the
 * array constructor sets frames, and the others set image and the frame size. The position x, y
 * and the anchor bits decide where the frame lands. alignX and alignY turn the anchor into a
 * top-left offset using the stored width and height. setFrame selects the frame, and after release
 * any draw fails.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {

    private Image image;
    private Image[] frames;
    public int x = 0;
    public int y = 0;
    private int frame = 0;
    private int width;
    private int height;

    // Default anchor: top-left (0x14)
    private int anchor = 0x14;

    /**
     * Nulls both image references, so drawing after this throws.
     */
    public final void release() {
        frames = null;
        image = null;
    }

    // Constructor 1: single image, frame size is the whole image
    public Sprite2(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    // Constructor 2: image strip with given frame size; one side must match the image
    public Sprite2(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.width = frameWidth;
        this.height = frameHeight;

        // Only the check matters here: a frame size that matches neither image side throws
        // IllegalStateException.
        if (frameWidth == image.getWidth()) {
            image.getHeight();
        } else if (frameHeight == image.getHeight()) {
            image.getWidth();
        } else {
            throw new IllegalStateException("Wrong sprite image size.");
        }
    }

    // Constructor 3: array of images (instead of single atlas)
    public Sprite2(Image[] images) {
        this.frames = images;
    }

    // Draw the current frame at the sprite's position
    public final void draw(Graphics g) {
        // The array path divides x and y by 1000, so it expects the position in thousandths of a
        // pixel; the strip path below uses it as plain pixels.
        if (frames != null) {
            g.drawImage(frames[frame], x / 1000, y / 1000, anchor);
            return;
        }

        // The current clip is saved so it can be restored after clipping to a single frame.
        int aX = g.getClipX();
        int cY = g.getClipY();
        int g1 = g.getClipWidth();
        int h = g.getClipHeight();

        int finalX = this.alignX(x, anchor);
        int finalY = this.alignY(y, anchor);

        g.setClip(finalX, finalY, width, height);

        if (frame != 3) {
            // Frame n is the strip column starting at n*width; with width 20, frame 2 reads from x
            // 40. Frame 3 reuses column 2.
            g.drawRegion(image, frame * width, 0, width, height, 0, finalX, finalY, 0x14);
        } else {
            g.drawRegion(image, 2 * width, 0, width, height, 0, finalX, finalY, 0x14);
        }

        g.setClip(aX, cY, g1, h);
    }

    // Draw with transform (e.g., mirrored sprite)
    public final void drawWithOffset(Graphics g, int transform) {
        int finalX = this.alignX(x, anchor);
        int finalY = this.alignY(y, anchor);

        if (frames != null) {
            // Size is refreshed from the current image, since images in an array may differ in
            // size.
            width = frames[frame].getWidth();
            height = frames[frame].getHeight();
            g.drawRegion(frames[frame], 0, 0, width, height, transform, finalX, finalY, 0x14);
            return;
        }

        int aX = g.getClipX();
        int cY = g.getClipY();
        int g1 = g.getClipWidth();
        int h = g.getClipHeight();

        g.setClip(finalX, finalY, width, height);
        g.drawRegion(image, frame * width, 0, width, height, transform, finalX, finalY, 0x14);
        g.setClip(aX, cY, g1, h);
    }

    // Draw the current frame centered on the given point
    public final void drawAt(Graphics g, int transform, int x, int y) {
        // Needs the array constructor, because frames must be non-null. Anchor 3 centers the frame
        // on the aligned point, and width and height are overwritten with this frame's size.
        int finalX = this.alignX(x, anchor);
        int finalY = this.alignY(y, anchor);

        width = frames[frame].getWidth();
        height = frames[frame].getHeight();

        g.drawRegion(frames[frame], 0, 0, width, height, transform, finalX, finalY, 3);
    }

    // Draw centered on given point
    public final void drawCentered(Graphics g, int unused, int centerX, int centerY) {
        int aX = this.alignX(centerX, anchor);
        int cY = this.alignY(centerY, anchor);

        int finalX = aX - (width / 2);
        int finalY = cY - (height / 2);

        // The clip set here stays in force after the call returns.
        g.setClip(finalX, finalY, width, height);
        g.drawRegion(image, 0, 0, width, height, 0, aX, cY, 3);
    }

    // Like drawAt, then sets the drawing color to white
    public final void drawHighlighted(Graphics g, int transform, int x, int y) {
        int finalX = this.alignX(x, anchor);
        int finalY = this.alignY(y, anchor);

        width = frames[frame].getWidth();
        height = frames[frame].getHeight();
        g.drawRegion(frames[frame], 0, 0, width, height, transform, finalX, finalY, 3);
        g.setColor(255, 255, 255);
    }

    public final void setFrames(int[] frames, int unused) {
        // Only a one-element array changes the frame; a longer array leaves it as it was.
        if (frames.length == 1) {
            this.frame = frames[0];
        }
    }

    public final void setFrame(int nf) {
        this.frame = nf;
    }

    public final int getWidth2() {
        // Array sprites report the current image's size; strip sprites report the fixed frame
        // size.
        return frames != null ? frames[frame].getWidth() : width;
    }

    public final int getHeight2() {
        return frames != null ? frames[frame].getHeight() : height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setAnchor(int unusedanchor) {
        anchor = 3; // always centered, whatever is passed
    }

    // ---------------------------
    // Anchor calculators
    // ---------------------------
    private int alignY(int y, int anchor) {
        // The bits follow the Graphics constants, 32 for BOTTOM and 2 for VCENTER; a height of 30
        // with anchor 3 gives y - 15.
        if ((anchor & 32) != 0) {
            return y - height;        // bottom
        } else if ((anchor & 2) != 0) {
            return y - (height / 2);  // vcenter
        } else {
            return y;                 // top
        }
    }

    private int alignX(int x, int anchor) {
        // 8 is RIGHT and 1 is HCENTER; with anchor 3 and width 40 the result is x - 20.
        if ((anchor & 8) != 0) {
            return x - width;         // right
        } else if ((anchor & 1) != 0) {
            return x - (width / 2);   // hcenter
        } else {
            return x;                 // left
        }
    }
}
