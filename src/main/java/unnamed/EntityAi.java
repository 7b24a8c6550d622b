package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

public final class EntityAi implements Renderable {
    public static int loadState = 0;
    private static Sprite[] zoneSprites;
    private static short[] zoneShorts;
    private static short[] zoneCollision;
    private static short[] actCells;
    private static int mapWidth;
    private static int mapHeight;
    private static int actPixelW;
    private static int actPixelH;
    private static final int[][] flashColors = {{2621483, 2621483}, {3632, 3632}, {2181631, 2181631}};
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int scrollAccel;
    private static int scrollTimer;
    public static int cameraX;
    public static int cameraY;
    public static int actMaxX;
    public static int actMaxY;
    private static Sprite[][] commonSprites;
    private static int cameraX2;
    private static int cameraY2;
    private static int levelId;
    private static int spawnX;
    private static int spawnY;
    private static int lastCheckpoint;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int visibleCols;
    private static int visibleRows;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static boolean paused;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    private static int bonusTimer;
    private static int bonusCount;
    private static int bonusIndex;
    private static final int[][] menuLayouts;
    private static int jumpForce;
    private static int acceleration;
    private static int rollSpeed;
    private static int runSpeed;
    private static int topSpeed;
    public static int score;
    public static int rings;
    public static int lives;
    private static boolean dirtyFlag;
    private static int hudTimer;
    public static long levelStartTime;
    public static long elapsedTime;
    public static boolean timeFrozen;
    private static long pauseStartTime;
    private static boolean bossActive;
    private static int bossHealth;
    private static boolean bossDefeated;
    private static int bossTimer;
    private static boolean shieldActive;
    public static int continues;
    public static int emeralds;
    private static int comboCount;
    private static boolean invincible;
    private static final short[] frameOffsets;
    private static byte[] zoneTileMap;
    private static byte[] zoneHeights;
    private static Sprite[][] levelSprites;
    private static Sprite[][] enemySprites;
    private static Sprite[][] specialSprites;
    private static short[] objectOffsets;
    private static byte[] objectCounts;
    private static byte[] objectData;
    private static final int[] bounceSteps;
    private static int checkpointX;
    private static byte[] objectFlags;
    private static Sprite playerSprite;
    private static final int[][] animLayerIds;
    private static final int[] animResourceIds;
    private static final int animResourceCount;
    private static short[][] animatedTileSprites;
    private static byte[] animWidthBytes;
    private static byte[] animHeightBytes;
    private static final int[] kinds;
    private static final int[] kindSpriteIndices;
    private static final int[] kindRanges;
    private static int[] cellCodes;
    public static int[] objectIndices;
    private static Sprite[][] bossObjects;
    private static Sprite[][] backgroundSprites;
    private static int[] actorData;
    private static int spawnCount;
    private static int keyIndex;
    private static final byte[] blinkPattern;
    private static final byte[] wavePattern;
    private static final byte[] waveBuffer;
    private static int[] particleData;
    private static int particleCount;
    private static int waterLevel;
    private static int waterTarget;
    private static int exitX;
    private static Sprite[] numberSprites;
    private static Sprite livesSprite;
    private static Sprite ringsSprite;
    private static boolean dirty;
    private static boolean animating;
    public static int currentZone;
    public static int currentAct;
    public static int lastAct;
    public static boolean loading;
    public static int pendingZone;
    private static boolean gameOver;
    private static final int[][] skyColorSets;
    private static final int[][] bonusColorsB;
    private static final int[][] cloudColors;
    private static boolean bonusFlag;
    private static boolean debug;
    private static boolean needsSpriteRedraw;
    private static int[] entityIndex;
    private static final Random random;
    private static final int[] ringSlots;
    private static final int[][] hudPositions;
    private static int actionType;
    private static int actionState;
    private static int jumpHoldTime;
    private static int rollHoldTime;
    private static int ringSpawnTimer;
    private static int ringTimer;
    private static int lifeTimer;
    private static int scoreTimer;
    private static int blinkPhase;
    private static int flashTimer;
    private static int shakeTimer;
    private static boolean canPause;
    private static int messageId;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int tallyScore;
    private static int timeBonus;
    private static int ringBonus;
    private static int tallyStep;
    private static int tallyTimer;
    private static int tallyDelay;
    private static final short[] timeBonusTable;
    private static final short[] scoreSteps;
    public static int frameDelta;
    private static long lastTickNs;
    public static Vector messages;
    public static int[] messageDurations;
    private static long frameStartNs;
    private static short[] sineTable;

    static {
        int[] rowHeights = {25, 24, 24};
        menuLayouts = new int[][]{{4, 37, 4, 47}, {4, 21, 4, 48, 4, 18}, {1, 10}};
        jumpForce = 2048;
        acceleration = 12;
        rollSpeed = 1536;
        runSpeed = 1792;
        topSpeed = 1792;
        byte[] offsetsX = {0, 0, -14, -23, 14, 23, -14, 0, 14, 0, 0, -14, 14, 0, -14, -23, 0, 14, 23};
        byte[] offsetsY = {-32, -32, -28, -23, -28, -23, -28, -32, -28, -32, 0, -28, -28, -32, -28, -23, -32, -28, -23};
        frameOffsets = new short[]{0, 0, 344, -1, 16, -1, 350, 350, 10, 10, 0, 338, 22, 0, 338, 354, 0, 0, 0};
        bounceSteps = new int[]{0, 2, 4, 6, 4, 2, 0};
        checkpointX = 0;
        animLayerIds = new int[][]{{1, 9, 10}, {1, 7, 11, 12}, {1}};
        animResourceIds = new int[]{44, 47, 50, 59, 62, 63, 64, 51, 61, 45, 46, 52, 53};
        animResourceCount = animResourceIds.length;
        kinds = new int[]{0, 1, 2, 3, 3, 0, 2, 4, 0, 3, 2, 5, -1, -1, -1, 2, 6, 7, 8, -1, -1, -1, 1, -1, 9, 9, 2, 10, 2,
                3, 11};
        kindSpriteIndices = new int[]{0, 1, 1, 1, 2, -1, -1, -1, -1, 3, 3, 3, -1, -1, -1, 4, 5, 6, 8, 7, -1, -1, 3, -1, 9,
                10, -1, -1, 11, 11, 12};
        kindRanges = new int[]{256, 64, 64, 64, 64, 64, 64, -1, 32, 64, 64, 64, 96, 96, 96, 64, 32, 192, 256, 384, 48, 48,
                64, 128, 64, 64, 32, 64, 64, 64, 128};
        for (int row = 0; row < Renderable.slopeTable.length; row++) {
            byte[] values = Renderable.slopeTable[row];
            for (int col = 0; col < values.length; col++) {
                // Doubles every slope entry once, at class load. Integer math then a byte cast, so
                // source values outside -64..63 wrap instead of saturating.
                Renderable.slopeTable[row][col] = (byte) (200 * Renderable.slopeTable[row][col] / 100);
            }
        }
        int[] wideFrameCounts = {3, 4, 4, 3};
        int[] narrowFrameCounts = {3, 3, 3, 3};
        blinkPattern = new byte[]{0, 1, 3, 4};
        wavePattern = new byte[]{1, 2, 3, 3, 3, 3, 2, 1};
        waveBuffer = new byte[8];
        particleData = new int[128];
        currentZone = -1;
        currentAct = -1;
        lastAct = -1;
        pendingZone = -1;
        skyColorSets = new int[][]{{4210752, 8421504, 10526880}, {4210752, 10526880, 8421504},
                {8421504, 12632256, 6316128}, {6316128, 12632256, 12632256}};
        bonusColorsB = new int[][]{{6316128, 10526880, 12632256}, {6316128, 12632256, 10526880},
                {10526880, 14737632, 8421504}, {8421504, 14737632, 14737632}};
        cloudColors = new int[][]{{3158064, 6316128, 8421504}, {2105376, 8421504, 6316128},
                {6316128, 10526880, 4210752}, {4210752, 10526880, 10526880}};
        entityIndex = new int[10];
        random = new Random();
        ringSlots = new int[8];
        hudPositions = new int[][]{{0, 0}, {0, 0}, {32, 90, 30, 90}, {30, 90, 28, 90}, {0, 0}, {0, 0, 0, 0},
                {82, 72, 86, 72}, {8, 0}, {32, 0}, {0, 40}, {42, 40}, {0, 0, 0, 0}, {50, 90, 48, 90}, {48, 90, 46, 90},
                {0, 74, 4, 74}};
        actionType = 14;
        actionState = 0;
        jumpHoldTime = 0;
        rollHoldTime = 0;
        ringSpawnTimer = 0;
        ringTimer = 0;
        lifeTimer = 0;
        scoreTimer = 0;
        flashTimer = 0;
        shakeTimer = 0;
        timeBonus = 0;
        ringBonus = 0;
        tallyStep = 0;
        tallyTimer = 0;
        tallyDelay = 0;
        int[] fixedScales = {2048, 128, 1};
        timeBonusTable = new short[]{60, 50, 85, 10, 90, 5, 120, 4, 180, 3, 240, 2, 32767, 1};
        scoreSteps = new short[]{100, 200, 500, 1000};
        messages = new Vector<>(6);
        messageDurations = new int[]{2, 2, 4, 2, 4, 4};
        sineTable = new short[360];
        // Builds a quarter sine wave by integration, then mirrors it over the full circle
        int velocity = 1024 * 57;
        int position = 0;
        for (int angle = 0; angle <= 90; angle++) {
            int value = position / 57;
            sineTable[angle] = (short) value;
            velocity -= value;
            position += velocity / 57;
        }
        // Indices 91..180 mirror 89..0, so index 180 gets the value of index 0, which is zero.
        for (int angle = 1; angle <= 90; angle++) {
            sineTable[angle + 90] = sineTable[90 - angle];
        }
        // Indices 181..359 are the negated 1..179, giving the full 0..359 degree table; callers
        // must keep the angle within 0..359.
        for (int angle = 1; angle < 180; angle++) {
            sineTable[angle + 180] = (short) -sineTable[angle];
        }
        int[] sineDegrees = {0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2249, 2419, 2588,
                2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299,
                5446, 5592, 5736, 5878, 6018, 6156, 6293, 6428, 6560, 6691, 6820, 6946, 7071, 7193, 7313, 7431, 7547,
                7660, 7771, 7880, 7986, 8090, 8191, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135,
                9205, 9272, 9336, 9397, 9455, 9510, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925,
                9945, 9962, 9976, 9986, 9994, 9998, 10000};
    }

    private static void initZoneObjects() throws Exception {
        livesSprite = new Sprite(2, "lives");
        ringsSprite = new Sprite(3, "rings");
        numberSprites = new Sprite(4, "numbers").split(11);

        commonSprites = GameCore.loadSpriteSet(8, 9, 40, -1);
        for (int set = 0; set < commonSprites.length; set++) {
            for (int frame = 0; frame < commonSprites[set].length; frame++) {
                commonSprites[set][frame].prepare();
            }
        }
        levelSprites = GameCore.loadSpriteSet(10, 11, 12, -1);
        playerSprite = levelSprites[0][0];
        // Checkpoint and exit positions are offset by the widths of the first frames of sprite
        // sets 1 and 6.
        checkpointX = levelSprites[1][0].width;
        exitX = levelSprites[6][0].width;
        bossObjects = GameCore.loadSpriteSet(13, 14, 15, -1);
    }

    private static void loadZoneResources(int zone) throws Exception {
        new StringBuffer().append("*** loadZoneResources(").append(zone).append(")");

        // Each stage is followed by gc and yield so the previous stage's temporary buffers can be
        // reclaimed before the next allocation, keeping peak memory lower.
        loadZoneSprites(zone);
        System.gc();
        Thread.yield();
        System.gc();
        Thread.yield();

        loadZoneShorts(zone);
        System.gc();
        Thread.yield();

        loadZoneCollision(zone);
        System.gc();
        Thread.yield();

        loadZoneTileMap(zone);
        System.gc();
        Thread.yield();

        loadZoneHeightMap(zone);
        System.gc();
        Thread.yield();

        loadAnimationFrames();
        System.gc();
        Thread.yield();

        loadZoneEnemies(zone);
        System.gc();
        Thread.yield();

        loadZoneItems(zone);
    }

    private static void loadZoneSprites(int zone) throws Exception {
        zoneSprites = GameCore.loadTileSprites(16 + zone, 19 + zone, 41 + zone, LevelTables.zoneTilePalettes[zone],
                LevelTables.zoneTileCounts[zone]);
        for (int index = 0; index < zoneSprites.length; index++) {
            zoneSprites[index].prepare();
        }
    }

    private static void loadZoneShorts(int zone) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Resources.loadBytes(65 + zone)));
        // The leading count is in pairs, so the array holds twice that many shorts; a count of 5
        // reads 10 shorts.
        zoneShorts = new short[stream.readShort() << 1];
        for (int index = 0; index < zoneShorts.length; index++) {
            zoneShorts[index] = stream.readShort();
        }
    }

    private static void loadZoneCollision(int zone) throws Exception {
        zoneCollision = Resources.loadShorts(68 + zone);
    }

    private static void loadZoneTileMap(int zone) throws Exception {
        zoneTileMap = Resources.loadBytes(71 + zone);
    }

    private static void loadZoneHeightMap(int zone) throws Exception {
        zoneHeights = Resources.loadBytes(74 + zone);
        for (int index = 0; index < zoneHeights.length; index++) {
            // Heights are doubled the same way as the slope table, on the freshly loaded zone
            // bytes; values outside -64..63 wrap when cast back to byte.
            zoneHeights[index] = (byte) (((int) zoneHeights[index]) * 200 / 100);
        }
    }

    private static void loadAnimationFrames() throws Exception {
        animatedTileSprites = new short[animResourceCount][];
        animWidthBytes = new byte[animResourceCount];
        animHeightBytes = new byte[animResourceCount];
        // Only the current zone's animation layers are read; the other entries of the three arrays
        // stay null or zero.
        int[] resourceIds = animLayerIds[currentZone];

        for (int index = 0; index < resourceIds.length; index++) {
            int resourceId = resourceIds[index];
            int rawResourceId = animResourceIds[resourceId];

            if (rawResourceId != -1) {
                DataInputStream stream = Resources.openStream(rawResourceId);
                byte width = stream.readByte();
                byte height = stream.readByte();
                animWidthBytes[resourceId] = width;
                animHeightBytes[resourceId] = height;
                // Width and height are signed bytes, so each must be 0..127 for the cell count to
                // be non-negative.
                animatedTileSprites[resourceId] = new short[((int) width) * ((int) height)];

                for (int cell = 0; cell < ((int) width) * ((int) height); cell++) {
                    animatedTileSprites[resourceId][cell] = (short) stream.readUnsignedByte();
                }
            }
        }
    }

    private static void loadZoneEnemies(int zone) throws Exception {
        // Zone 2 loads no background set, leaving backgroundSprites as it was.
        if (zone != 2) {
            backgroundSprites = GameCore.loadSpriteSet(22 + zone, 25 + zone, 28 + zone,
                    LevelTables.zoneBackgroundPalettes[zone]);
        }
    }

    private static void loadZoneItems(int zone) throws Exception {
        // Zones other than 0 and 2 leave enemySprites and specialSprites unchanged.
        if (zone == 0) {
            enemySprites = GameCore.loadSpriteSet(31, 34, 37, -1);
        }

        if (zone == 2) {
            enemySprites = GameCore.loadSpriteSet(33, 36, 39, -1);
            specialSprites = GameCore.loadSpriteSet(96, 97, 95, -1);
        }
    }

    private static void loadActResources(int zone, int act) throws Exception {
        new StringBuffer().append("*** loadActResources(").append(zone).append(",").append(act).append(")");

        // Act data starts with width and height in cells, followed by width*height cell values in
        // row-major order.
        short[] levelData = Resources.loadShorts(LevelTables.actMapBase[zone] + act);
        mapWidth = levelData[0];
        mapHeight = levelData[1];
        actCells = new short[mapWidth * mapHeight];
        System.arraycopy(levelData, 2, actCells, 0, actCells.length);

        // One cell is 8 pixels here, so a 100-cell-wide act is 800 pixels wide.
        actPixelW = mapWidth << 3;
        actPixelH = mapHeight << 3;
        // Camera limits use 256 units per cell minus the view size; width 100 gives 25600 - 240 =
        // 25360.
        actMaxX = (mapWidth << 8) - 240;
        actMaxY = (mapHeight << 8) - 250;
    }

    private static void loadActObjects(int zone, int act) throws Exception {
        new StringBuffer().append("*** loadActObjects(").append(zone).append(",").append(act).append(")");
        // Pool slots are taken in a fixed order after reset, so the handles stored here stay valid
        // only until the next reset.
        ObjectPool.reset();
        cameraX2 = ObjectPool.allocate();
        keyIndex = ObjectPool.allocate();
        ObjectPool.setSize(keyIndex, 2);
        spawnCount = ObjectPool.allocate();
        // Sized from the level sprite set, so initZoneObjects must have run before this method.
        ObjectPool.setSize(spawnCount, levelSprites[6].length);
        DataInputStream stream = Resources.openStream(LevelTables.actObjectBase[zone] + act);
        // Header gives one entry per map cell; each cell stores the byte offset of its first
        // record and how many records it has.
        objectOffsets = new short[stream.readShort()];
        objectCounts = new byte[objectOffsets.length];
        int offset = 0;

        for (int cell = 0; cell < objectOffsets.length; cell++) {
            int count = stream.read();
            objectOffsets[cell] = (short) offset;
            objectCounts[cell] = (byte) count;
            // Offsets advance 9 bytes per record; counts 2, 0, 3 give offsets 0, 18, 18.
            offset += count * 9;
        }

        // Each object record takes 9 bytes; bytes 7 and 8 hold the column and row of its cell
        objectData = new byte[stream.readShort() * 9];
        int objIdx = 0;
        int cellPos = 0;
        int groupIndex = 0;
        int groupLeft = objectCounts[0];
        byte slotA = 0;
        byte slotB = 0;
        byte slotC = 0;
        int objNum = 0;

        while (objNum < objectData.length / 9) {
            // Skips cells with no records; cellPos advances with groupIndex so it always names the
            // cell of the current record.
            while (groupLeft == 0) {
                groupIndex++;
                groupLeft = objectCounts[groupIndex];
                cellPos++;
            }

            // Only the first 4 bytes of a record come from the stream; bytes 4, 5, 7 and 8 are
            // filled here and byte 6 is left zero.
            stream.read(objectData, objIdx, 4);
            int col = cellPos % mapWidth;
            int row = cellPos / mapWidth;
            // Column and row are stored as signed bytes, so values above 127 read back negative.
            objectData[objIdx + 7] = (byte) col;
            objectData[objIdx + 8] = (byte) row;
            int slot = 0;

            switch (objectData[objIdx]) {
                case 3:
                case 23:
                case 63:
                case 66:
                case 81:
                    // slotA is shared with the larger case group below, so all these types draw
                    // consecutive indices from one counter, which later sizes cellCodes.
                    slot = slotA++;
                    break;
                case 10:
                    slot = slotB++;
                    break;
                case 21:
                case 24:
                case 25:
                case 57:
                case 56:
                case 53:
                case 85:
                case 84:
                case 87:
                case 86:
                case 7:
                case 49:
                case 22:
                case 59:
                case 5:
                case 78:
                    slot = slotA++;
                    break;
                case 61:
                    slot = slotC++;
                    break;
                case 79:
                    if (objectData[objIdx + 1] < 0) {
                        // A negative second byte selects a slot in steps of 32; -2 gives 64.
                        // Non-negative values leave slot 0.
                        slot = -objectData[objIdx + 1] * 32;
                    }
                    break;
                case 80:
                    slot = 6;
                    break;
                case 88:
                    slot = -64;
                    break;
            }

            objectData[objIdx + 4] = 0;
            // The slot is stored as a byte, so it must fit in -128..127; it indexes 7-int groups
            // of cellCodes for slotA types.
            objectData[objIdx + 5] = (byte) slot;
            objNum++;
            objIdx += 9;
            groupLeft = 0 + groupLeft - 1;
        }

        // Each slotB object gets 12 ints; a first int of -1 marks the entry as unused.
        actorData = new int[slotB * 12];

        for (int pos = 0; pos < actorData.length; pos += 12) {
            actorData[pos] = -1;
        }

        cellCodes = new int[slotA * 7];
        Vector indices = new Vector();

        for (int pos = 0; pos < objectData.length; pos += 9) {
            // Uses the slot assigned in the first pass, so record types here must match those that
            // took a slotA index.
            int base = objectData[pos + 5] * 7;
            int kind = -1;

            switch (objectData[pos]) {
                case 3:
                    kind = 7;
                    break;
                case 5:
                    kind = 0;
                    break;
                case 7:
                    kind = 1;
                    break;
                case 10:
                    break;
                case 21:
                    kind = 24;
                    break;
                case 22:
                    kind = 25;
                    break;
                case 23:
                    kind = 2;
                    break;
                case 24:
                    kind = 3;
                    break;
                case 25:
                    kind = 5;
                    break;
                case 49:
                    kind = 11;
                    break;
                case 56:
                    kind = 6;
                    break;
                case 57:
                    kind = 4;
                    break;
                case 59:
                    kind = 16;
                    break;
                case 74:
                case 75:
                    // The second byte selects the entry, so it must be in 0..9; a later record
                    // with the same byte overwrites the earlier one.
                    entityIndex[objectData[pos + 1]] = pos;
                    break;
                case 79:
                    break;
                case 84:
                    kind = 27;
                    break;
                case 85:
                    kind = 28;
                    break;
                case 86:
                    kind = 29;
                    break;
                case 87:
                    kind = 30;
                    break;
                case 63:
                case 81:
                    kind = 19;
                    break;
                case 66:
                    kind = 22;
                    break;
                case 78:
                    kind = 26;
            }

            if (kind != -1) {
                cellCodes[base + 0] = kind;
                // Records whose kind maps to category 2 or 3 are listed by their byte position in
                // objectData.
                if (kinds[kind] == 2 || kinds[kind] == 3) {
                    indices.addElement(new Integer(pos));
                }
            }
        }

        objectIndices = new int[indices.size()];

        for (int idx = 0; idx < indices.size(); idx++) {
            objectIndices[idx] = (Integer) indices.elementAt(idx);
        }

        // Three bytes per slotC object, each seeded from GameCore.randomInt(6).
        objectFlags = new byte[slotC * 3];

        for (int idx = 0; idx < objectFlags.length; idx++) {
            objectFlags[idx] = (byte) GameCore.randomInt(6);
        }
    }

    public static boolean loadLevel(int zone, int act) throws Exception {
        new StringBuffer().append("*** loadLevel(zone=").append(zone).append(", act=").append(act).append(")");
        loading = true;
        GameCore.ready = false;
        // Both flags are computed before currentZone and currentAct are overwritten below; a zone
        // change always counts as an act change.
        boolean zoneChanged = currentZone != zone;
        boolean actChanged = currentZone != zone || currentAct != act;
        boolean objectsNeeded;
        // lastAct of -1 (set by releaseBuffers) forces the objects to reload even when the act is
        // unchanged.
        if (!actChanged && lastAct != -1) {
            objectsNeeded = false;
        } else {
            objectsNeeded = true;
        }

        currentZone = zone;
        currentAct = act;
        lastAct = act;
        GameCore.onLevelLoad();
        // Shared sprites load once and stay until unloadLevel(0) clears animating.
        if (!animating) {
            initZoneObjects();
            animating = true;
        }

        if (zoneChanged) {
            // Must follow the currentZone assignment, since loadAnimationFrames reads currentZone
            // rather than its argument.
            loadZoneResources(zone);
        }

        if (actChanged) {
            loadActResources(zone, act);
        }

        if (objectsNeeded) {
            loadActObjects(zone, act);
        }

        loading = false;
        return true;
    }

    /**
     * Levels are cumulative: 0 drops everything, 1 drops zone and act data, 2 drops only act data.
     * Setting currentZone or currentAct to -1 makes the next loadLevel reload that level.
     */
    public static void unloadLevel(int depth) {
        if (depth == 0) {
            livesSprite = null;
            ringsSprite = null;
            numberSprites = null;
            commonSprites = (Sprite[][]) null;
            levelSprites = (Sprite[][]) null;
            playerSprite = null;
            bossObjects = (Sprite[][]) null;
            animating = false;
        }

        if (depth <= 1) {
            zoneSprites = null;
            zoneShorts = null;
            zoneCollision = null;
            zoneTileMap = null;
            zoneHeights = null;
            backgroundSprites = (Sprite[][]) null;
            enemySprites = (Sprite[][]) null;
            specialSprites = (Sprite[][]) null;
            animatedTileSprites = (short[][]) null;
            animWidthBytes = null;
            animHeightBytes = null;
            currentZone = -1;
        }

        if (depth <= 2) {
            actCells = null;
            currentAct = -1;
        }

        System.gc();
    }

    /**
     * Clears the per-act object buffers; lastAct = -1 makes the next loadLevel rebuild them even
     * for the same act.
     */
    public static void releaseBuffers() {
        objectOffsets = null;
        System.gc();
        objectCounts = null;
        System.gc();
        objectData = null;
        System.gc();
        actorData = null;
        System.gc();
        cellCodes = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        loadState = 0;
        lastAct = -1;
    }

    /**
     * With reloadObjects the act objects are rebuilt from data and only the start time is reset;
     * otherwise the objects are kept and timer, combo and mode are reset instead.
     */
    private static void resetLevel(boolean reloadObjects) {
        levelId = 0;
        if (reloadObjects) {
            loading = true;

            try {
                loadActObjects(currentZone, currentAct);
            } catch (Exception ex) {
                new StringBuffer().append("ex in resetLevel: ").append(ex.toString());
            }

            loading = false;
            levelStartTime = System.currentTimeMillis();
        } else {
            levelStartTime = System.currentTimeMillis();
            timeFrozen = false;
            comboCount = 0;
            setMode(0);
            checkTimer();
        }

        resetPlayer();
        actionType = 14;
        scrollTimer = 0;
        scrollAccel = 0;
        scrollSpeed = 0;
        resetObjects();
        setDirtyFlags();
        GameCore.onLevelReset();
        // Must run after the state resets above, as it starts the transition with the current
        // zone's sprite set.
        Transition.start(3, SpriteBank.zoneSets[currentZone]);
    }

    public static void selectLevelSprites() {
        SpriteBank.activeSet = SpriteBank.zoneSets[currentZone];
    }

    /**
     * Sets every redraw flag so the next frame repaints all parts.
     */
    public static void setDirtyFlags() {
        dirty = true;
        debug = true;
        bonusFlag = true;
        needsSpriteRedraw = true;
        dirtyFlag = true;
    }
}
