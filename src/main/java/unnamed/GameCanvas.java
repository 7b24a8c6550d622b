/*
 * Drives the game from one background thread. run ticks EntityAi while playing is set, repaints
 * synchronously and sleeps out the rest of a 40 ms frame. paint draws either the zone and act
 * backdrop while loading or EntityAi's scene, with any Transition on top. Key events are folded
 * into two bit masks guarded by the class lock. Static helpers load the text lines and sprite
 * sheets (optionally recoloured by swapping the PNG palette) and draw shadowed text and clipped
 * regions for the other classes.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen game canvas: frame loop, key state, texts and shared drawing/loading helpers.
public final class GameCanvas extends Canvas implements Runnable {
    static final int WIDTH = 240;
    static final int HEIGHT = 320;
    static final int PLAY_HEIGHT = 250;
    static final int FRAME_MS = 40;

    static GameMidlet app;
    static String[] texts;
    static Sprite softKeyIcon;
    static int phase;
    static long lastPlayTickMs;
    static long levelLoadedMs;
    static boolean ready;
    static volatile boolean playing;

    /**
     * keyDown holds the keys currently held; keyPending latches each press until wasKeyPressed or
     * forgetPress clears it, so a tap shorter than one frame is still seen.
     */
    private static int keyDown;
    private static int keyPending;
    private static final int[] crcTable = new int[256];

    private volatile boolean running;
    private Thread thread;

    static {
        // Builds the standard CRC-32 lookup table used by PNG chunk checksums, so replacePalette
        // can rewrite the PLTE chunk's CRC after changing its data.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
        }
    }

    GameCanvas() throws IOException {
        setFullScreenMode(true);
        // Texts are loaded before anything paints, since drawBackdrop and GameMidlet's menu index
        // straight into this array.
        texts = loadTexts(0);
        softKeyIcon = new Sprite(5, "softkey");
    }

    void start() {
        // Only the first call starts a thread; thread is never cleared, so a call after stop does
        // not start a new loop.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            if (playing) {
                EntityAi.tick();
            }
            repaint();
            // serviceRepaints blocks until paint has finished, so the time measured below covers
            // both the tick and the drawing.
            serviceRepaints();
            phase++;
            // Sleeps only what is left of the 40 ms frame; a frame that took longer goes straight
            // into the next one, with no catch-up.
            long wait = FRAME_MS - (System.currentTimeMillis() - begin);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupt ends the frame loop for good.
                    return;
                }
            }
        }
    }

    protected void paint(Graphics g) {
        if (EntityAi.loading || !ready) {
            // A negative zone (none loaded yet) is shown as zone 0, and the act is passed 1-based.
            drawBackdrop(g, EntityAi.currentZone < 0 ? 0 : EntityAi.currentZone, EntityAi.currentAct + 1, true);
        } else {
            EntityAi.render(g);
        }
        if (Transition.active()) {
            Transition.draw(g);
        }
    }

    protected void keyPressed(int keyCode) {
        int mask = maskFor(keyCode);
        // The class lock is the same one the static synchronized readers hold, so a press cannot
        // slip in between wasKeyPressed's read and its clear.
        synchronized (GameCanvas.class) {
            keyDown |= mask;
            keyPending |= mask;
        }
    }

    protected void keyReleased(int keyCode) {
        int mask = maskFor(keyCode);
        synchronized (GameCanvas.class) {
            keyDown &= ~mask;
        }
    }

    /**
     * Number keys map straight to bits; any other code falls back to its game action, so the arrow
     * and fire keys set the same bits as 2, 8, 4, 6 and 5. A code matching neither gives 0 and
     * changes no state.
     */
    private int maskFor(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 16;
            case KEY_NUM0:
                return 32;
            case -6:
            case -7:
            case KEY_POUND:
                return 128;
            case KEY_NUM1:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM7:
                return 1024;
            case KEY_NUM9:
                return 2048;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Reads the held mask without the lock; it is a single int read.
     */
    static boolean isKeyDown(int mask) {
        return (keyDown & mask) != 0;
    }

    /**
     * Reads and clears the given bits together, so each press is reported once: after pressing 5,
     * wasKeyPressed(16) returns true, then false.
     */
    static synchronized boolean wasKeyPressed(int mask) {
        boolean pressed = (keyPending & mask) != 0;
        keyPending &= ~mask;
        return pressed;
    }

    static synchronized void forgetPress(int mask) {
        keyPending &= ~mask;
    }

    /**
     * Clears both held and pending keys, so keys pressed during loading do not act in the new
     * level.
     */
    static synchronized void onLevelLoad() {
        keyDown = 0;
        keyPending = 0;
    }

    /**
     * Marks the canvas ready, which lets paint switch to EntityAi.render; pending presses are
     * dropped but held keys are kept.
     */
    static synchronized void onLevelReset() {
        ready = true;
        keyPending = 0;
    }

    static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(Renderer.font);
        g.setColor(0x101010);
        // A dark copy one pixel down and right goes under the white text to give it a drop shadow.
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Clips to the part of the rectangle inside the 240 by 250 play area: x 230 with width 20
     * gives left 230 and width 10, and a rectangle wholly outside gives a zero-size clip.
     */
    static void setClip(Graphics g, int x, int y, int w, int h) {
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        int right = Math.min(x + w, WIDTH);
        int bottom = Math.min(y + h, PLAY_HEIGHT);
        g.setClip(left, top, Math.max(right - left, 0), Math.max(bottom - top, 0));
    }

    static void drawBackdrop(Graphics g, int zone, int act, boolean loading) {
        int lineHeight = Renderer.font.getHeight();
        g.setClip(0, 0, WIDTH, HEIGHT);
        // The top half uses the active zone's first colour and the bottom half its second; the two
        // label lines sit just above and just below the middle.
        g.setColor(SpriteBank.activeSet[0]);
        g.fillRect(0, 0, WIDTH, HEIGHT / 2);
        g.setColor(SpriteBank.activeSet[1]);
        g.fillRect(0, HEIGHT / 2, WIDTH, HEIGHT - HEIGHT / 2);
        int anchor = Graphics.TOP | Graphics.HCENTER;
        // The zone is stored 0-based and shown 1-based.
        drawString(g, texts[8] + " " + (zone + 1), WIDTH / 2, HEIGHT / 2 - lineHeight - 2, anchor);
        drawString(g, texts[35] + " " + act, WIDTH / 2, HEIGHT / 2 + 2, anchor);
        if (loading) {
            drawString(g, texts[10], WIDTH / 2, HEIGHT - 3 * lineHeight, anchor);
        }
    }

    /**
     * The sets resource is read as unsigned bytes: a set count, then for each set a frame count
     * followed by that many rectangle indexes. For example, the bytes 2, 1, 5, 2, 0, 3 give two
     * sets, the first holding rectangle 5 and the second rectangles 0 and 3.
     */
    static Sprite[][] loadSpriteSet(int imageId, int rectsId, int setsId, int palette) throws IOException {
        Image sheet = loadImage(imageId, palette);
        short[] rects = Resources.loadShorts(rectsId);
        byte[] sets = Resources.loadBytes(setsId);
        Sprite[][] result = new Sprite[sets[0] & 0xFF][];
        int pos = 1;
        for (int s = 0; s < result.length; s++) {
            result[s] = new Sprite[sets[pos++] & 0xFF];
            for (int k = 0; k < result[s].length; k++) {
                result[s][k] = region(sheet, rects, sets[pos++] & 0xFF);
            }
        }
        return result;
    }

    static Sprite[] loadTileSprites(int imageId, int rectsId, int mapId, int palette, int count) throws IOException {
        Image sheet = loadImage(imageId, palette);
        short[] rects = Resources.loadShorts(rectsId);
        byte[] map = Resources.loadBytes(mapId);
        Sprite[] result = new Sprite[count];
        for (int i = 0; i < count; i++) {
            // Byte i of map is the rectangle index for tile i.
            result[i] = region(sheet, rects, map[i] & 0xFF);
        }
        return result;
    }

    private static Sprite region(Image sheet, short[] rects, int index) {
        // Each rectangle is four consecutive shorts (x, y, width, height), so index 3 reads
        // rects[12] to rects[15].
        int r = index * 4;
        return new Sprite(sheet, rects[r], rects[r + 1], rects[r + 2], rects[r + 3]);
    }

    private static Image loadImage(int imageId, int palette) throws IOException {
        byte[] png = Resources.loadBytes(imageId);
        // A palette id of -1 keeps the PNG's own palette.
        if (palette != -1) {
            replacePalette(png, Resources.loadBytes(palette));
        }
        return Image.createImage(png, 0, png.length);
    }

    // Overwrites the PLTE chunk data and rewrites that chunk's CRC.
    private static void replacePalette(byte[] png, byte[] rgb) {
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, its data
        // and a 4-byte CRC, hence the step of length + 12.
        int pos = 8;
        while (pos < png.length) {
            int length = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // Copies exactly the chunk's length in bytes, so the chunk size is unchanged and
                // the palette resource must hold at least that many bytes.
                System.arraycopy(rgb, 0, png, pos + 8, length);
                // The CRC covers the type and the data, hence it starts at pos + 4 and spans
                // length + 4 bytes; it is written big-endian right after the data.
                int crc = crc32(png, pos + 4, length + 4);
                int at = pos + 8 + length;
                png[at] = (byte) (crc >>> 24);
                png[at + 1] = (byte) (crc >>> 16);
                png[at + 2] = (byte) (crc >>> 8);
                png[at + 3] = (byte) crc;
                return;
            }
            pos += length + 12;
        }
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 0xFF) << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | (b[pos + 3] & 0xFF);
    }

    private static int crc32(byte[] b, int offset, int length) {
        // Table-driven CRC-32: the register starts with all bits set, is updated one byte at a
        // time and is inverted at the end.
        int c = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++) {
            c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    private static String[] loadTexts(int id) throws IOException {
        String all = new String(Resources.loadBytes(id), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        // Splits on '\n' and drops a trailing '\r' from each line, so files with either line
        // ending give the same array. The text after the last newline is always added, so a final
        // newline yields a trailing empty string.
        for (int end = all.indexOf('\n'); end >= 0; end = all.indexOf('\n', start)) {
            lines.addElement(trimCr(all.substring(start, end)));
            start = end + 1;
        }
        lines.addElement(trimCr(all.substring(start)));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String trimCr(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }
}
