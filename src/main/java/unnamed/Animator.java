/*
 * Keeps up to 64 animation handles in parallel arrays indexed by handle. allocate claims the
 * lowest free handle, and play, start and setSize reset a handle's frame list and counters through
 * restart. switchTo swaps the frames but keeps the frame position. advance steps the current frame
 * once every ticksPerFrame calls, wrapping at the frame count, and stop and reset free handles.
 */
package unnamed;

// Animation handles: each cycles through a frame list at a set number of ticks per frame.
final class Animator {
    static final int HANDLES = 64;

    public static Sprite[][] frames = new Sprite[HANDLES][];
    public static int[] currentFrame = new int[HANDLES];
    public static int[] ticksPerFrame = new int[HANDLES];
    private static int[] frameCount = new int[HANDLES];
    private static int[] ticks = new int[HANDLES];
    private static boolean[] used = new boolean[HANDLES];

    private Animator() {
    }

    static void reset() {
        for (int h = 0; h < HANDLES; h++) {
            stop(h);
        }
    }

    static int allocate() {
        int h = 0;
        // Takes the lowest free handle; when all 64 are in use the scan reaches used[64] and
        // throws ArrayIndexOutOfBoundsException.
        while (used[h]) {
            h++;
        }
        restart(h, null, 0, 1);
        return h;
    }

    static void setSize(int h, int n) {
        restart(h, null, n, 1);
    }

    static void play(int h, Sprite[] f, int perFrame) {
        restart(h, f, f.length, perFrame);
    }

    private static void restart(int h, Sprite[] f, int count, int perFrame) {
        used[h] = true;
        frames[h] = f;
        frameCount[h] = count;
        ticksPerFrame[h] = perFrame;
        currentFrame[h] = 0;
        ticks[h] = 0;
    }

    static void switchTo(int h, Sprite[] f, int perFrame) {
        if (frames[h] == f) {
            return;
        }
        used[h] = true;
        frames[h] = f;
        frameCount[h] = f.length;
        ticksPerFrame[h] = perFrame;
        // Keeps the position inside the new list, so frame 5 switching to a 4-frame list becomes
        // frame 1; ticks are not cleared, so the tick count toward the next step carries over.
        currentFrame[h] %= f.length;
    }

    static void start(int h, Sprite[] f) {
        play(h, f, 1);
    }

    static void stop(int h) {
        used[h] = false;
        frames[h] = null;
        frameCount[h] = 0;
        currentFrame[h] = 0;
        ticks[h] = 0;
    }

    static void advance(int h) {
        // A handle with no frames (freed, or sized 0) stays still, which also keeps the modulo
        // below from dividing by zero.
        if (frameCount[h] == 0) {
            return;
        }
        if (++ticks[h] >= ticksPerFrame[h]) {
            ticks[h] = 0;
            currentFrame[h] = (currentFrame[h] + 1) % frameCount[h];
        }
    }

    static void setFrame(int h, int frame) {
        currentFrame[h] = frame % frameCount[h];
    }
}
