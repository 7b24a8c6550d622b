package unnamed;

import javax.microedition.lcdui.Graphics;

// A short colour wipe: two bars covering the screen that open toward the top and bottom edges.
final class Transition {
    private static int cover;
    private static int step;
    private static int color;

    private Transition() {
    }

    /**
     * Each bar starts at half the screen, 160 px; speed 1 shrinks it 8 px per frame, so 20 frames.
     * Only colors[0] is used.
     */
    static void start(int speed, int[] colors) {
        cover = GameCanvas.HEIGHT / 2;
        step = speed * 8;
        color = colors[0];
    }

    static boolean active() {
        return cover > 0;
    }

    static void draw(Graphics g) {
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        g.setColor(color);
        g.fillRect(0, 0, GameCanvas.WIDTH, cover);
        g.fillRect(0, GameCanvas.HEIGHT - cover, GameCanvas.WIDTH, cover);
        // Shrinks on every draw; once cover is 0 or below, active() turns false.
        cover -= step;
    }
}
