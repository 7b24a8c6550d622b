package unnamed;

// Backdrop colour pairs (top, bottom) per zone, and the pair in use.
final class SpriteBank {
    static final int[][] zoneSets = {
        {0x1860C0, 0x206020},
        {0x602080, 0x302040},
        {0x404048, 0x802010}
    };
    /**
     * Points at a row of zoneSets, not a copy; drawBackdrop reads [0] for the top and [1] for the
     * bottom.
     */
    static int[] activeSet = zoneSets[0];

    private SpriteBank() {
    }
}
