package unnamed;

/**
 * Per-zone resource ids and sizes: where each zone's act maps and object lists start, how many tile
 * frames a zone has, and the palette resource (or -1) that recolours its tiles and backgrounds.
 */
final class LevelTables {
    /**
     * Every array has one entry per zone, zones 0 to 2, in the same order.
     */
    static final int[] actMapBase = {77, 79, 82};
    static final int[] actObjectBase = {83, 85, 88};
    static final int[] zoneTileCounts = {82, 82, 82};
    static final int[] zoneTilePalettes = {-1, 48, 49};
    static final int[] zoneBackgroundPalettes = {-1, 54, -1};
}
