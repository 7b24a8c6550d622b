package unnamed;

// The two stripe colours of the HUD bars.
final class Colors {
    /**
     * Values are 0xRRGGBB, the form Graphics.setColor takes.
     */
    static final int[] barColors = {0x202060, 0x303080};

    private Colors() {
    }
}
