/*
 * Holds one drawable frame, either a whole image or a rectangle of a shared sheet, and draws it
 * with drawImage or drawRegion to match. prepare copies the rectangle into an image of its own, so
 * later draws take the whole-image path. split cuts a frame into equal-width side-by-side pieces
 * that still point into the same sheet.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One image frame: a whole PNG, or a rectangle of a sprite sheet.
final class Sprite {
    public short width;
    public short height;
    private Image image;
    private int sourceX;
    private int sourceY;
    private boolean whole;

    Sprite(int resourceId, String name) throws IOException {
        byte[] data = Resources.loadBytes(resourceId);
        image = Image.createImage(data, 0, data.length);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
        whole = true;
    }

    /**
     * Region sprites leave whole false, so drawing uses drawRegion with these source coordinates.
     */
    Sprite(Image sheet, int x, int y, int w, int h) {
        image = sheet;
        sourceX = x;
        sourceY = y;
        width = (short) w;
        height = (short) h;
    }

    void draw(Graphics g, int x, int y) {
        drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawAnchored(Graphics g, int x, int y, int anchor) {
        if (whole) {
            g.drawImage(image, x, y, anchor);
        } else {
            g.drawRegion(image, sourceX, sourceY, width, height, 0, x, y, anchor);
        }
    }

    void prepare() {
        image = Image.createImage(image, sourceX, sourceY, width, height,
                javax.microedition.lcdui.game.Sprite.TRANS_NONE);
        sourceX = 0;
        sourceY = 0;
        whole = true;
    }

    Sprite[] split(int n) {
        Sprite[] parts = new Sprite[n];
        // Integer division drops the remainder: a 50-pixel-wide frame split in 3 gives three
        // 16-pixel parts and leaves out the last 2 pixels.
        int w = width / n;
        for (int i = 0; i < n; i++) {
            parts[i] = new Sprite(image, sourceX + i * w, sourceY, w, height);
        }
        return parts;
    }
}
