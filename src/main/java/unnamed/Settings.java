package unnamed;

// Build-time switches read by the game logic.
public final class Settings {
    /**
     * Set once from the Cheats property at first start; the tests also toggle it.
     */
    public static boolean cheatsEnabled;
    // The game's trial limit: stays above 0 as shipped; nothing in the product lowers it.
    public static int restrictedMode = 1;

    private Settings() {
    }
}
