/*
 * Runs the in-game part from static state: it loads a zone's tiles and an act's map and object
 * records, steps the player, level objects, platforms, enemies, the boss, scattered rings and the
 * camera each tick, and draws them under the HUD. tick() switches on gameState to start, respawn,
 * hold, end or tally an act, and in play calls updateFrame, which runs player, timers, objects,
 * actors, drop check, rings and camera in that order. Positions are in 1/64-pixel units, so a
 * 32-pixel cell is 2048 units and a 256-pixel block 16384. loadLevel must fill the arrays before
 * play.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the tables built by loadActObjects (objectData, platformSlots,
 * actorData) are shared directly by the update, collision and drawing methods below, and one game
 * runs at a time.
 */
public final class EntityAi implements Renderable {
    /**
     * Drives tick(): 0 starts a new game, 1 starts play after a load, 2 is play, 3 respawns, 4
     * shows the game-over or time-over text, 5 shows the act tally, 6 holds the loading screen
     * before play.
     */
    public static int gameState = 0;
    private static Sprite[] zoneSprites;
    /**
     * Two entries per chunk id, the left and right 32-pixel halves of a 64x32 chunk; each entry is
     * both a zoneSprites index for drawing and a cell code that getCell hands to tileShapes and
     * tileOffsets.
     */
    private static short[] chunkTiles;
    /**
     * Chunk ids, 32 per block id: 8 rows of 4 chunks, so one block covers 256x256 pixels.
     */
    private static short[] blockChunks;
    /**
     * Block ids of the act map in row-major order, mapWidth by mapHeight entries.
     */
    private static short[] actCells;
    /**
     * Counted in 256-pixel blocks, as is mapHeight.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * The act size counted in 32-pixel cells, eight per block; getCell bounds its lookups with
     * these.
     */
    private static int actWidthCells;
    private static int actHeightCells;
    /**
     * Indexed by currentZone; drawBackground reads only the first entry of each pair.
     */
    private static final int[][] backgroundColors = {{2621483, 2621483}, {3632, 3632}, {2181631, 2181631}};
    /**
     * Map pixel at the top-left of the play area, set by updateCamera and clamped to the act.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Pixel shift of the view added by the look keys; adjustTilt changes it in steps of 6 and
     * updateCamera eases it back once the key is released.
     */
    private static int cameraTilt;
    /**
     * Pixel y of the feet at take-off, 0 when none; updateCamera uses it to hold the view still
     * during a rise.
     */
    private static int jumpBaseY;
    /**
     * Pixel gap between the camera and its resting place after a landing, eased toward 0 by 20 per
     * tick.
     */
    private static int scrollOffset;
    /**
     * Last visible map pixel column, scrollX plus the view width minus 1; viewBottom is the same
     * for rows.
     */
    public static int viewRight;
    public static int viewBottom;
    /**
     * Largest scroll value on each axis: the act's pixel size minus the view size.
     */
    public static int actMaxX;
    public static int actMaxY;
    /**
     * Player animation sets: setAction takes set n for facing 1 and n+10 for facing -1 in most
     * actions; sets 21 and 22 are the overlays render draws while invincible or shielded.
     */
    private static Sprite[][] commonSprites;
    /**
     * Animator slot of the player's animation, taken first after Animator.reset in loadActObjects.
     */
    private static int playerAnim;
    private static int cameraY2;
    /**
     * Current action number; updatePlayer, the collision code and the enemy code all branch on it.
     */
    private static int playerAction;
    private static int spawnX;
    private static int spawnY;
    private static int lastCheckpoint;
    private static int tileOffsetX;
    private static int tileOffsetY;
    private static int visibleCols;
    private static int visibleRows;
    private static int drawOffsetX;
    private static int drawOffsetY;
    /**
     * Set by a charged release; while set, the speed cap is boostMaxSpeed instead of runMaxSpeed,
     * and it clears when speed falls back under runMaxSpeed.
     */
    private static boolean boosting;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    private static int bonusTimer;
    /**
     * objectData offset of a record that drawCell and updateCellObjects skip, so it is drawn last
     * and updated on its own; -1 for none.
     */
    private static int heldRecord;
    private static int bonusIndex;
    /**
     * Per zone, one (x, y) pair in 32-pixel cells per act; placePlayer shifts them left by 11 into
     * units.
     */
    private static final int[][] startPositions;
    /**
     * One cell, 32 pixels, per tick in free-move mode.
     */
    private static int freeMoveStep;
    private static int acceleration;
    /**
     * Speeds are units per tick, so runMaxSpeed 1536 is 24 pixels per tick.
     */
    private static int runMaxSpeed;
    private static int boostSpeed;
    private static int boostMaxSpeed;
    /**
     * score, rings and lives carry over between acts; tick state 0 sets lives to 3 and score to 0.
     */
    public static int score;
    public static int rings;
    public static int lives;
    private static boolean scoreDirty;
    private static int hudTimer;
    /**
     * Wall-clock ms of the act's start; the HUD clock, the time-over check and the time bonus all
     * measure from it.
     */
    public static long levelStartTime;
    /**
     * When state 4 or 5 began; those screens leave after 3000 ms or a key.
     */
    public static long endTime;
    public static boolean timeOver;
    /**
     * Elapsed ms captured when the act's end is met or the boss is finished; the HUD shows it
     * during action 12.
     */
    private static long frozenTime;
    private static boolean bossActive;
    private static int bossHealth;
    private static boolean bossDefeated;
    private static int bossTimer;
    private static boolean shieldActive;
    public static int continues;
    public static int emeralds;
    private static int comboCount;
    private static boolean invincible;
    /**
     * Surface angle in degrees per slope shape index, 0 for flat; moveAlongTrack and jump read it.
     */
    private static final short[] slopeAngles;
    /**
     * Maps a cell code to a slope shape index; shapes 0 to 18 are solid and any other value passes
     * through.
     */
    private static byte[] tileShapes;
    /**
     * Per cell code, a pixel offset added to the slope height, doubled at load like slopeTable.
     */
    private static byte[] tileOffsets;
    private static Sprite[][] levelSprites;
    private static Sprite[][] objectSprites;
    private static Sprite[][] bossSprites;
    /**
     * Per block, the byte offset of its first 9-byte record in objectData; objectCounts holds how
     * many follow.
     */
    private static short[] objectOffsets;
    private static byte[] objectCounts;
    /**
     * Object records of 9 bytes: type (-1 once removed), id, x and y inside the block at half
     * scale, state, slot or parameter, a counter, block column and row.
     */
    private static byte[] objectData;
    /**
     * Pixel lift of an item box at each bounce step; steps 1 to 6 rise and fall back to 0.
     */
    private static final int[] bounceSteps;
    private static int boxWidth;
    private static byte[] objectFlags;
    private static Sprite playerSprite;
    /**
     * Per zone, indices into animResourceIds of the shape layouts loadAnimatedTileLayers reads.
     */
    private static final int[][] animLayerIds;
    private static final int[] animResourceIds;
    private static final int animResourceCount;
    /**
     * Per shape, width*height chunk ids in row-major order; drawPlatform draws them and getTileAt
     * reads their first row as a surface.
     */
    private static short[][] animatedTileLayers;
    private static byte[] animWidths;
    private static byte[] animHeights;
    /**
     * Maps a platform kind to the behaviour category stepPlatform, landOn and movePlatform switch
     * on; -1 for kinds with none.
     */
    private static final int[] kindCategories;
    /**
     * Kind to its animatedTileLayers index, -1 for kinds drawn or measured without a shape.
     */
    private static final int[] kindSpriteIndices;
    /**
     * Kind to its width in pixels, which landOn and moveAlongObject use as the standable span.
     */
    private static final int[] kindWidths;
    /**
     * Seven ints per slotA object: kind, phase or direction, a counter or moved-this-tick flag, x
     * offset, y offset, x speed, y speed, the last four in units.
     */
    private static int[] platformSlots;
    /**
     * objectData offsets of records whose kind falls in category 2 or 3; updateObjects steps them
     * every tick even off screen.
     */
    public static int[] movingRecords;
    private static Sprite[][] effectSprites;
    private static Sprite[][] actorSprites;
    /**
     * Twelve ints per enemy slot: type (-1 free, 4 dying), home y, x, y, x speed, y speed, phase,
     * two counters, Animator slot, its objectData offset, home x.
     */
    private static int[] actorData;
    private static int ringAnim;
    private static int boxAnim;
    private static final byte[] blinkPattern;
    /**
     * Pixel drop of each 32-pixel half of a kind-0 platform while ridden; drawPlatform reads two
     * entries per chunk column.
     */
    private static final byte[] wavePattern;
    private static final byte[] waveBuffer;
    /**
     * Up to 32 scattered rings of four ints each: x, y, x speed and y speed in units.
     */
    private static int[] scatteredRings;
    /**
     * Scattered rings still live; drawing and stepping only run while it is above 0.
     */
    private static int scatteredCount;
    /**
     * Offset of the last record hurtPlayer wrote; the loops run up to and including it.
     */
    private static int lastScattered;
    /**
     * Ticks until every scattered ring vanishes; while above 45 the rings cannot be collected.
     */
    private static int scatterTimer;
    private static int ringWidth;
    private static Sprite[] numberSprites;
    private static Sprite livesSprite;
    private static Sprite ringsSprite;
    private static boolean dirty;
    private static boolean spritesLoaded;
    /**
     * -1 when no zone is loaded, which makes the next loadLevel load the zone resources.
     */
    public static int currentZone;
    public static int currentAct;
    /**
     * -1 makes loadLevel rebuild the object tables even when zone and act are unchanged.
     */
    public static int lastAct;
    public static boolean loading;
    public static int pendingZone;
    private static boolean gameOver;
    /**
     * Four tilt steps of three segment colours each; drawSeesaw indexes them by step, as it does
     * the two edge tables below.
     */
    private static final int[][] seesawColors;
    private static final int[][] seesawTopEdges;
    private static final int[][] seesawBottomEdges;
    private static boolean ringsDirty;
    private static boolean livesDirty;
    private static boolean timeDirty;
    /**
     * Per bar id, the objectData offset of the record that drives the swing.
     */
    private static int[] barLeads;
    private static final Random random;
    private static final int[] sparkOffsets;
    /**
     * Per boss sprite set, x,y draw offsets for up to two frames.
     */
    private static final int[][] bossPartOffsets;
    /**
     * Boss state number; resetLevel and the boss's start set 14, the rise.
     */
    private static int bossAction;
    /**
     * objectData offset of the last lit checkpoint; 0 means none, and placePlayer then uses
     * startPositions.
     */
    private static int checkpointRecord;
    private static int jumpHoldTime;
    private static int rollHoldTime;
    private static int invincibleTimer;
    private static int ringTimer;
    private static int lifeTimer;
    private static int scoreTimer;
    private static int blinkTimer;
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
    /**
     * Pairs of (seconds limit, bonus in thousands), checked in order by updateTimers.
     */
    private static final short[] timeBonusTable;
    /**
     * Score for the first, second, third and later enemy defeats in one combo.
     */
    private static final short[] scoreSteps;
    public static int frameDelta;
    private static long lastTickNs;
    /**
     * Digits typed so far, compared position by position with cheatSequence in tick.
     */
    public static Vector cheatKeys;
    public static int[] cheatSequence;
    /**
     * Ms when the loading hold began; 0 means play starts without the hold.
     */
    private static long holdStartMs;
    /**
     * Sine by whole degree with a peak near 1024; getSin and getCos index it after wrapping the
     * angle.
     */
    private static short[] sineTable;

    /**
     * Player position in units at the feet; the collision box reaches 30 pixels above it.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Position at the start of the tick; contactSide and landOn compare against it to learn the
     * direction of travel.
     */
    private static int prevPlayerX;
    private static int prevPlayerY;
    /**
     * Ground speed; airSpeedX is the horizontal speed in the air and speedY the vertical speed,
     * positive downward.
     */
    private static int speedX;
    private static int airSpeedX;
    private static int speedY;
    /**
     * 1 for right, -1 for left.
     */
    private static int facing;
    private static int walkPhase;
    /**
     * Ticks since the last setAction; idle (action 0) switches to action 1 at 30.
     */
    private static int actionTicks;
    public static boolean freeMove;
    public static boolean inputLocked;
    /**
     * objectData offset of the object the player stands on, -1 on the ground or in the air.
     */
    private static int activeEntity;
    private static int lastEntity;
    private static int frameMove;
    private static int hitTimer;
    private static boolean airborne;
    private static boolean hitFlag;
    private static boolean falling;
    private static int bobOffset;
    private static boolean blinking;
    private static boolean behindPlayer;
    private static Sprite bubbleSprite;
    /**
     * Boss body top-left in map pixels; bossTargetX is where a walk ends.
     */
    private static int bossX;
    private static int bossTargetX;
    private static int bossY;
    private static int bossTargetY;
    private static int bossTick;
    private static int bossFacing;
    private static int shotTimer;
    private static boolean bossFlipped;
    private static int shotX;
    private static int shotY;
    private static int bossBob;
    private static int bossBlink;
    private static int sparkTimer;
    private static boolean ringsLocked;
    public static int lastScore;
    private static long lastSecond;

    static {
        startPositions = new int[][]{{4, 37, 4, 47}, {4, 21, 4, 48, 4, 18}, {1, 10}};
        freeMoveStep = 2048;
        acceleration = 12;
        runMaxSpeed = 1536;
        boostSpeed = 1792;
        boostMaxSpeed = 1792;
        slopeAngles = new short[]{0, 0, 344, -1, 16, -1, 350, 350, 10, 10, 0, 338, 22, 0, 338, 354, 0, 0, 0};
        bounceSteps = new int[]{0, 2, 4, 6, 4, 2, 0};
        boxWidth = 0;
        animLayerIds = new int[][]{{1, 9, 10}, {1, 7, 11, 12}, {1}};
        animResourceIds = new int[]{44, 47, 50, 59, 62, 63, 64, 51, 61, 45, 46, 52, 53};
        animResourceCount = animResourceIds.length;
        kindCategories = new int[]{0, 1, 2, 3, 3, 0, 2, 4, 0, 3, 2, 5, -1, -1, -1, 2, 6, 7, 8, -1, -1, -1, 1, -1, 9, 9, 2, 10, 2,
                3, 11};
        kindSpriteIndices = new int[]{0, 1, 1, 1, 2, -1, -1, -1, -1, 3, 3, 3, -1, -1, -1, 4, 5, 6, 8, 7, -1, -1, 3, -1, 9,
                10, -1, -1, 11, 11, 12};
        kindWidths = new int[]{256, 64, 64, 64, 64, 64, 64, -1, 32, 64, 64, 64, 96, 96, 96, 64, 32, 192, 256, 384, 48, 48,
                64, 128, 64, 64, 32, 64, 64, 64, 128};
        // Doubles every height in the shared slope table once at class load, so half-scale data
        // becomes pixels of a 32-pixel cell; a second pass would double it again.
        for (int row = 0; row < Renderable.slopeTable.length; row++) {
            byte[] values = Renderable.slopeTable[row];
            for (int col = 0; col < values.length; col++) {
                Renderable.slopeTable[row][col] = (byte) (200 * Renderable.slopeTable[row][col] / 100);
            }
        }
        blinkPattern = new byte[]{0, 1, 3, 4};
        wavePattern = new byte[]{1, 2, 3, 3, 3, 3, 2, 1};
        waveBuffer = new byte[8];
        scatteredRings = new int[128];
        currentZone = -1;
        currentAct = -1;
        lastAct = -1;
        pendingZone = -1;
        seesawColors = new int[][]{{4210752, 8421504, 10526880}, {4210752, 10526880, 8421504},
                {8421504, 12632256, 6316128}, {6316128, 12632256, 12632256}};
        seesawTopEdges = new int[][]{{6316128, 10526880, 12632256}, {6316128, 12632256, 10526880},
                {10526880, 14737632, 8421504}, {8421504, 14737632, 14737632}};
        seesawBottomEdges = new int[][]{{3158064, 6316128, 8421504}, {2105376, 8421504, 6316128},
                {6316128, 10526880, 4210752}, {4210752, 10526880, 10526880}};
        barLeads = new int[10];
        random = new Random();
        sparkOffsets = new int[8];
        bossPartOffsets = new int[][]{{0, 0}, {0, 0}, {32, 90, 30, 90}, {30, 90, 28, 90}, {0, 0}, {0, 0, 0, 0},
                {82, 72, 86, 72}, {8, 0}, {32, 0}, {0, 40}, {42, 40}, {0, 0, 0, 0}, {50, 90, 48, 90}, {48, 90, 46, 90},
                {0, 74, 4, 74}};
        bossAction = 14;
        checkpointRecord = 0;
        jumpHoldTime = 0;
        rollHoldTime = 0;
        invincibleTimer = 0;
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
        timeBonusTable = new short[]{60, 50, 85, 10, 90, 5, 120, 4, 180, 3, 240, 2, 32767, 1};
        scoreSteps = new short[]{100, 200, 500, 1000};
        cheatKeys = new Vector<>(6);
        cheatSequence = new int[]{2, 2, 4, 2, 4, 4};
        sineTable = new short[360];
        // Builds a quarter sine wave by integration, then mirrors it over the full circle
        int velocity = 1024 * 57;
        int position = 0;
        // Velocity starts at 1024 times 57, about degrees per radian, so each step advances
        // roughly one degree: step 1 leaves position 1024 and sineTable[1] = 1024 / 57 = 17, close
        // to 1024·sin 1°.
        for (int angle = 0; angle <= 90; angle++) {
            int value = position / 57;
            sineTable[angle] = (short) value;
            velocity -= value;
            position += velocity / 57;
        }
        // Fills 91..180 by sin(90 + a) = sin(90 - a); angle 90 copies entry 0, so sineTable[180]
        // is 0.
        for (int angle = 1; angle <= 90; angle++) {
            sineTable[angle + 90] = sineTable[90 - angle];
        }
        // Fills 181..359 as the negated first half, since sin(180 + a) = -sin(a).
        for (int angle = 1; angle < 180; angle++) {
            sineTable[angle + 180] = (short) -sineTable[angle];
        }
    }

    /**
     * Loads the sprites shared by every zone; loadActObjects sizes the ring animation from
     * levelSprites[6], so this must run first.
     */
    private static void loadSharedSprites() throws Exception {
        livesSprite = new Sprite(2, "lives");
        ringsSprite = new Sprite(3, "rings");
        // Eleven glyphs: the digits and the colon that drawText indexes by character minus '0'.
        numberSprites = new Sprite(4, "numbers").split(11);

        commonSprites = GameCanvas.loadSpriteSet(8, 9, 40, -1);
        for (int set = 0; set < commonSprites.length; set++) {
            for (int frame = 0; frame < commonSprites[set].length; frame++) {
                // Prepares every frame of every player set once, after loading.
                commonSprites[set][frame].prepare();
            }
        }
        levelSprites = GameCanvas.loadSpriteSet(10, 11, 12, -1);
        // Frame 0 of set 0; boxWidth and ringWidth below likewise come from frame 0 of sets 1 and
        // 6.
        playerSprite = levelSprites[0][0];
        // The widths of the first frames of sprite sets 1 (the item box) and 6 (the ring).
        boxWidth = levelSprites[1][0].width;
        ringWidth = levelSprites[6][0].width;
        effectSprites = GameCanvas.loadSpriteSet(13, 14, 15, -1);
    }

    /**
     * Loads every per-zone table in a fixed order; collection is requested between steps so arrays
     * replaced by one step can be reclaimed before the next allocates.
     */
    private static void loadZoneResources(int zone) throws Exception {
        loadZoneSprites(zone);
        System.gc();
        Thread.yield();
        System.gc();
        Thread.yield();

        loadChunkTiles(zone);
        System.gc();
        Thread.yield();

        loadBlockChunks(zone);
        System.gc();
        Thread.yield();

        loadTileShapes(zone);
        System.gc();
        Thread.yield();

        loadTileOffsets(zone);
        System.gc();
        Thread.yield();

        loadAnimatedTileLayers();
        System.gc();
        Thread.yield();

        loadZoneActors(zone);
        System.gc();
        Thread.yield();

        loadZoneObjects(zone);
    }

    private static void loadZoneSprites(int zone) throws Exception {
        // Resource ids are bases plus zone, so each kind of data has three consecutive ids, one
        // per zone 0 to 2.
        zoneSprites = GameCanvas.loadTileSprites(16 + zone, 19 + zone, 41 + zone, LevelTables.zoneTilePalettes[zone],
                LevelTables.zoneTileCounts[zone]);
        for (int index = 0; index < zoneSprites.length; index++) {
            zoneSprites[index].prepare();
        }
    }

    private static void loadChunkTiles(int zone) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Resources.loadBytes(65 + zone)));
        // The first short is the chunk count; each chunk has two entries, so the array holds count
        // << 1 shorts read next.
        chunkTiles = new short[stream.readShort() << 1];
        for (int index = 0; index < chunkTiles.length; index++) {
            chunkTiles[index] = stream.readShort();
        }
    }

    private static void loadBlockChunks(int zone) throws Exception {
        blockChunks = Resources.loadShorts(68 + zone);
    }

    private static void loadTileShapes(int zone) throws Exception {
        tileShapes = Resources.loadBytes(71 + zone);
    }

    private static void loadTileOffsets(int zone) throws Exception {
        tileOffsets = Resources.loadBytes(74 + zone);
        for (int index = 0; index < tileOffsets.length; index++) {
            // Same doubling as slopeTable in the static block, keeping offsets and heights on one
            // scale.
            tileOffsets[index] = (byte) (tileOffsets[index] * 200 / 100);
        }
    }

    private static void loadAnimatedTileLayers() throws Exception {
        // Sized for every shape, but only this zone's entries are filled; the others stay null.
        animatedTileLayers = new short[animResourceCount][];
        animWidths = new byte[animResourceCount];
        animHeights = new byte[animResourceCount];
        int[] resourceIds = animLayerIds[currentZone];

        for (int index = 0; index < resourceIds.length; index++) {
            int resourceId = resourceIds[index];
            int rawResourceId = animResourceIds[resourceId];

            if (rawResourceId != -1) {
                DataInputStream stream = Resources.openStream(rawResourceId);
                // Each layout starts with its width and height in chunks, then one unsigned byte
                // per chunk id.
                byte width = stream.readByte();
                byte height = stream.readByte();
                animWidths[resourceId] = width;
                animHeights[resourceId] = height;
                animatedTileLayers[resourceId] = new short[width * height];

                for (int cell = 0; cell < width * height; cell++) {
                    animatedTileLayers[resourceId][cell] = (short) stream.readUnsignedByte();
                }
            }
        }
    }

    private static void loadZoneActors(int zone) throws Exception {
        // Zone 2 loads no actor set, leaving actorSprites as it was.
        if (zone != 2) {
            actorSprites = GameCanvas.loadSpriteSet(22 + zone, 25 + zone, 28 + zone,
                    LevelTables.zoneBackgroundPalettes[zone]);
        }
    }

    private static void loadZoneObjects(int zone) throws Exception {
        // Zones other than 0 and 2 leave objectSprites and bossSprites unchanged.
        if (zone == 0) {
            objectSprites = GameCanvas.loadSpriteSet(31, 34, 37, -1);
        }

        if (zone == 2) {
            objectSprites = GameCanvas.loadSpriteSet(33, 36, 39, -1);
            bossSprites = GameCanvas.loadSpriteSet(96, 97, 95, -1);
        }
    }

    private static void loadActResources(int zone, int act) throws Exception {
        // levelData[0] and [1] are the width and height in blocks; the block ids follow row by
        // row.
        short[] levelData = Resources.loadShorts(LevelTables.actMapBase[zone] + act);
        mapWidth = levelData[0];
        mapHeight = levelData[1];
        actCells = new short[mapWidth * mapHeight];
        System.arraycopy(levelData, 2, actCells, 0, actCells.length);

        actWidthCells = mapWidth << 3;
        actHeightCells = mapHeight << 3;
        // Pixel width is mapWidth << 8; subtracting the view width gives the largest scrollX.
        actMaxX = (mapWidth << 8) - GameCanvas.WIDTH;
        actMaxY = (mapHeight << 8) - GameCanvas.PLAY_HEIGHT;
    }

    private static void loadActObjects(int zone, int act) throws Exception {
        // Animator.reset frees every animation slot, so the player, box and ring slots are taken
        // again in this order and enemy slots from an earlier act are gone; actorData is rebuilt
        // below to match.
        Animator.reset();
        playerAnim = Animator.allocate();
        boxAnim = Animator.allocate();
        Animator.setSize(boxAnim, 2);
        ringAnim = Animator.allocate();
        // Sized from the level sprite set, so loadSharedSprites must have run before this method.
        Animator.setSize(ringAnim, levelSprites[6].length);
        DataInputStream stream = Resources.openStream(LevelTables.actObjectBase[zone] + act);
        // One count byte per block in map order; offsets are running byte totals, count times 9.
        objectOffsets = new short[stream.readShort()];
        objectCounts = new byte[objectOffsets.length];
        int offset = 0;

        for (int cell = 0; cell < objectOffsets.length; cell++) {
            int count = stream.read();
            objectOffsets[cell] = (short) offset;
            objectCounts[cell] = (byte) count;
            offset += count * 9;
        }

        // Each object record takes 9 bytes; bytes 7 and 8 hold the column and row of its cell
        objectData = new byte[stream.readShort() * 9];
        int objIdx = 0;
        int cellPos = 0;
        int groupIndex = 0;
        // groupLeft counts records still due in the current block; the inner loop skips blocks
        // with none, keeping cellPos on the block that owns the record.
        int groupLeft = objectCounts[0];
        byte slotA = 0;
        byte slotB = 0;
        byte slotC = 0;
        int objNum = 0;

        while (objNum < objectData.length / 9) {
            while (groupLeft == 0) {
                groupIndex++;
                groupLeft = objectCounts[groupIndex];
                cellPos++;
            }

            // Only type, id, x and y come from the stream; bytes 4 to 8 are filled in here.
            stream.read(objectData, objIdx, 4);
            // cellPos is a block index split into column and row, e.g. block 130 on a 50-wide map
            // is column 30, row 2.
            int col = cellPos % mapWidth;
            int row = cellPos / mapWidth;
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
                    // consecutive indices from one counter, which later sizes platformSlots.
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
                    // A negative id starts the piston head at its full reach, |id|·32, matching
                    // the limit updateObject uses.
                    if (objectData[objIdx + 1] < 0) {
                        slot = -objectData[objIdx + 1] * 32;
                    }
                    break;
                case 80:
                    slot = 6;
                    break;
                case 88:
                    // Type 88 starts at -64, the far end of the travel updateObject reverses at.
                    slot = -64;
                    break;
            }

            objectData[objIdx + 4] = 0;
            // The slot is stored as a byte, so it must fit in -128..127; it indexes 7-int groups
            // of platformSlots for slotA types.
            objectData[objIdx + 5] = (byte) slot;
            objNum++;
            objIdx += 9;
            groupLeft--;
        }

        // One 12-int actor group per type-10 record; -1 in the first int marks a group as free.
        actorData = new int[slotB * 12];

        for (int pos = 0; pos < actorData.length; pos += 12) {
            actorData[pos] = -1;
        }

        platformSlots = new int[slotA * 7];
        Vector indices = new Vector();

        for (int pos = 0; pos < objectData.length; pos += 9) {
            // base means something only for slotA types, which are the only ones that set kind
            // below.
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
                    // A later record with the same id overwrites this entry, so the last bar of an
                    // id in the data drives the swing.
                    barLeads[objectData[pos + 1]] = pos;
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
                platformSlots[base + 0] = kind;
                // Categories 2 and 3 are the kinds updateObjects keeps stepping off screen.
                if (kindCategories[kind] == 2 || kindCategories[kind] == 3) {
                    indices.addElement(new Integer(pos));
                }
            }
        }

        movingRecords = new int[indices.size()];

        for (int idx = 0; idx < indices.size(); idx++) {
            movingRecords[idx] = (Integer) indices.elementAt(idx);
        }

        // Three bytes per slotC object, each seeded from randomInt(6).
        objectFlags = new byte[slotC * 3];

        for (int idx = 0; idx < objectFlags.length; idx++) {
            objectFlags[idx] = (byte) randomInt(6);
        }
    }

    /**
     * Loads only what changed: zone resources when the zone differs, the act map when zone or act
     * differs, object tables when the act changed or lastAct is -1. It returns true on every path
     * that does not throw, and a throw leaves loading set.
     */
    public static boolean loadLevel(int zone, int act) throws Exception {
        loading = true;
        GameCanvas.ready = false;
        boolean zoneChanged = currentZone != zone;
        boolean actChanged = currentZone != zone || currentAct != act;
        boolean objectsNeeded;
        // lastAct is -1 after releaseBuffers, which forces the object tables to be rebuilt for an
        // unchanged act.
        if (!actChanged && lastAct != -1) {
            objectsNeeded = false;
        } else {
            objectsNeeded = true;
        }

        currentZone = zone;
        currentAct = act;
        lastAct = act;
        GameCanvas.onLevelLoad();
        // Shared sprites load once and stay until unloadLevel(0) clears spritesLoaded.
        if (!spritesLoaded) {
            loadSharedSprites();
            spritesLoaded = true;
        }

        if (zoneChanged) {
            // Must follow the currentZone assignment, since loadAnimatedTileLayers reads currentZone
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
     * Depth 0 drops shared sprites, zone data and the act map; 1 drops zone data and the act map;
     * 2 only the act map. Clearing currentZone or currentAct makes the next loadLevel reload that
     * level.
     */
    public static void unloadLevel(int depth) {
        if (depth == 0) {
            livesSprite = null;
            ringsSprite = null;
            numberSprites = null;
            commonSprites = null;
            levelSprites = null;
            playerSprite = null;
            effectSprites = null;
            spritesLoaded = false;
        }

        if (depth <= 1) {
            zoneSprites = null;
            chunkTiles = null;
            blockChunks = null;
            tileShapes = null;
            tileOffsets = null;
            actorSprites = null;
            objectSprites = null;
            bossSprites = null;
            animatedTileLayers = null;
            animWidths = null;
            animHeights = null;
            currentZone = -1;
        }

        if (depth <= 2) {
            actCells = null;
            currentAct = -1;
        }

        System.gc();
    }

    /**
     * Drops the act's object tables, returns to state 0 so the next tick starts a new game, and
     * sets lastAct to -1 so loadLevel rebuilds the tables.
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
        platformSlots = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        gameState = 0;
        lastAct = -1;
    }

    /**
     * With reloadObjects (respawn) the object tables are rebuilt so taken rings and broken items
     * return; without it (a fresh act) the clock, combo and hurt timers are cleared. Both paths
     * then place the player and centre the camera.
     */
    private static void resetLevel(boolean reloadObjects) {
        playerAction = 0;
        if (reloadObjects) {
            loading = true;

            try {
                loadActObjects(currentZone, currentAct);
            } catch (Exception ex) {
            }

            loading = false;
            // The act clock restarts on either path, so a respawn begins again from 0:00.
            levelStartTime = System.currentTimeMillis();
        } else {
            levelStartTime = System.currentTimeMillis();
            timeOver = false;
            comboCount = 0;
            setAction(0);
            resetHurtTimers();
        }

        // resetPlayer copies the old position into prevPlayerX/Y before placePlayer sets the new
        // one and, for a checkpoint, its own previous values.
        resetPlayer();
        bossAction = 14;
        scrollOffset = 0;
        jumpBaseY = 0;
        cameraTilt = 0;
        placePlayer();
        // The camera follows the new start before the first frame draws it.
        updateCamera();
        setDirtyFlags();
        GameCanvas.onLevelReset();
        Transition.start(3, SpriteBank.zoneSets[currentZone]);
    }

    /**
     * Resets the timers of the hurt blink and the invincibility.
     */
    private static void resetHurtTimers() {
        blinking = false;
        blinkTimer = 0;
        invincible = false;
        invincibleTimer = 0;
    }

    /**
     * Resets the per-life state before the player is placed: no record is held to be drawn last.
     */
    private static void resetState() {
        heldRecord = -1;
    }

    /**
     * Updates one object record near the view; x and y are the pixels of its cell's top-left, and
     * the record's types and states are those the drawing draws.
     */
    private static void updateObject(int index, int x, int y) {
        int type = objectData[index + 0];
        if (type < 0) {
            return;
        }
        int id = objectData[index + 1];
        // State byte meanings depend on type; each case below reads and writes its own.
        int state = objectData[index + 4];
        // The in-cell offsets are stored at half scale, as the drawing reads them.
        x += (objectData[index + 2] * 200 / 100) & 255;
        y += (objectData[index + 3] * 200 / 100) & 255;
        // The solid records (9, 2, 4) set their frame and the side the player meets them from.
        Sprite size = null;
        int side = -1;
        switch (type) {
            // Rings: one bit of the id byte each, placed as the drawing places them; 0 means all.
            // A record whose last ring is taken is no longer drawn.
            case 0:
            case 1:
            case 50: {
                // An id of 0 means the full set: 7 is three ring bits for types 0 and 1, 63 is six
                // bits for type 50, laid out in rows of 1, 2 and 3.
                int mask = id != 0 ? id : type == 50 ? 63 : 7;
                int row = 0;
                int first = 0;
                for (int bit = 0; mask >> bit != 0; bit++) {
                    int rx = type == 1 ? x : x + 24 * bit;
                    int ry = type == 1 ? y + 24 * bit : y;
                    if (type == 50) {
                        // Row r holds r + 1 rings: bits 0, then 1-2, then 3-5, so row bumps at
                        // bits 1 and 3.
                        if (bit - first > row) {
                            row++;
                            first = bit;
                        }
                        // Each row is centred: row 1 starts 12 pixels left of row 0, row 2 24
                        // pixels left.
                        rx = x + 24 - 12 * row + 24 * (bit - first);
                        ry = y + 24 * row;
                    }
                    if ((mask >> bit & 1) != 0 && hitTest(rx, ry, ringWidth, levelSprites[6][0].height) != -1) {
                        mask &= ~(1 << bit);
                        setRings(rings + 1);
                    }
                }
                // The remaining mask is written back so taken rings stay gone; drawing reads the
                // same byte.
                objectData[index + 1] = (byte) mask;
                if (mask == 0) {
                    objectData[index + 0] = -1;
                }
                return;
            }
            // Checkpoint: the first touch lights it and makes it the respawn point placePlayer reads.
            case 8:
                if (state == 0 && hitTest(x, y, levelSprites[4][0].width, levelSprites[4][0].height) != -1) {
                    objectData[index + 4] = 1;
                    // Stores the record's offset; placePlayer reads its block and in-block
                    // position on the next respawn.
                    checkpointRecord = index;
                }
                return;
            // Spring: met from above it throws the player up (action 9) and stays sprung (state 1).
            case 9:
                size = levelSprites[7][0];
                side = hitTest(x, y, size.width, size.height);
                if (side == 0) {
                    // Puts the feet on the spring's top and launches upward at 2560 units per
                    // tick.
                    playerY = y << 6;
                    speedY = -2560;
                    activeEntity = -1;
                    objectData[index + 4] = 1;
                    setAction(9);
                    return;
                }
                break;
            // Item box: 0 closed (byte 5 steps bounceSteps after a knock from below), 1 stood on, 3
            // its content rising by byte 5, 4 risen (byte 6 counts), 2 broken. A jump or a roll
            // breaks it and the content gives giveItem(id) once risen.
            case 2:
                size = levelSprites[1][0];
                if (state >= 3) {
                    // Rising by 4 per tick, the content reaches 56 after 14 ticks, pays out, then
                    // state 4 holds it 30 more ticks.
                    if (state == 3 && (objectData[index + 5] += 4) >= 56) {
                        objectData[index + 4] = 4;
                        giveItem(id);
                    } else if (state == 4 && ++objectData[index + 6] > 30) {
                        objectData[index + 4] = 2;
                    }
                    return;
                }
                if (state == 2) {
                    return;
                }
                // A positive bounce step advances 1 to 6 and wraps to 0, ending the bounce.
                if (objectData[index + 5] > 0) {
                    objectData[index + 5] = (byte) ((objectData[index + 5] + 1) % bounceSteps.length);
                }
                // While stood on the box only shows state 1; it cannot be broken from above
                // without a jump.
                if (activeEntity == index) {
                    objectData[index + 4] = 1;
                    return;
                }
                objectData[index + 4] = 0;
                side = hitTest(x, y, size.width, size.height);
                // Rolling or charging breaks it from any side; a jump breaks it from any side but
                // below.
                if (side != -1 && (playerAction == 6 || playerAction == 13 || playerAction == 8 && side != 2)) {
                    objectData[index + 4] = 3;
                    objectData[index + 5] = 0;
                    heldRecord = index;
                    // A player falling onto it in a jump bounces off instead of landing.
                    if (playerAction == 8 && speedY >= 0) {
                        bounceOff(false);
                    }
                    return;
                }
                // A knock from below starts the bounce at step 1.
                if (side == 2) {
                    objectData[index + 5] = 1;
                }
                break;
            // The act's end (id: its frame set): met or passed, in the air as well, it holds the
            // clock at that time (state 1); on the ground it starts the exit run (action 12) off
            // the act's right edge.
            case 15:
                size = levelSprites[12 + id][0];
                // Passing the end to the right also counts, so a fast player cannot skip it.
                if (state == 0 && (hitTest(x, y, size.width, size.height) != -1 || playerX >> 6 > x + size.width)) {
                    frozenTime = System.currentTimeMillis() - levelStartTime;
                    objectData[index + 4] = 1;
                    state = 1;
                }
                // The exit run waits until the player is grounded, in actions below 7 or 13.
                if (state == 1 && (playerAction < 7 || playerAction == 13)) {
                    setAction(12);
                }
                return;
            // Platforms and blocks with a 7-int slot in platformSlots (its kind): each steps once a
            // frame (stepPlatform), the falling kindCategories only once stood on (state 1), and carries a
            // player landing on it (landOn). State 2 is gone.
            case 7:
            case 21:
            case 22:
            case 23:
            case 24:
            case 56:
            case 57:
            case 63:
            case 78:
            case 81:
            case 84:
            case 85:
            case 86: {
                // Reads the kind from the record's 7-int platform slot.
                int kind = platformSlots[objectData[index + 5] * 7];
                if (state == 2) {
                    return;
                }
                // Falling categories 1 and 9 stay still until stood on; every other kind moves
                // every frame.
                if (kindCategories[kind] != 1 && kindCategories[kind] != 9 || state == 1) {
                    stepPlatform(index, id, x, y);
                }
                // Only tries to land the player when not already riding this record and the record
                // has not gone.
                if (activeEntity != index && objectData[index + 4] != 2) {
                    landOn(index, kind, x, y);
                    // For category 9 the first landing sets state 1, starting the crumble timer in
                    // stepPlatform.
                    if (activeEntity == index && kindCategories[kind] == 9) {
                        objectData[index + 4] = 1;
                    }
                }
                return;
            }
            // Enemies: a record starts its actor (slot byte 5) when the player comes within 320 px
            // (approxDistance), unless defeated (state 2); updateActors moves it and parks it again
            // far away.
            case 10:
                // Starts the actor only if its slot is free, so a parked enemy restarts when the
                // player returns within range.
                if (state == 0 && actorData[objectData[index + 5] * 12] == -1
                        && approxDistance((x << 6) - playerX, (y << 6) - playerY) < 320 << 6) {
                    initActor(x << 6, y << 6, objectData[index + 5] * 12, index);
                }
                return;
            // The swinging bars 74 and 75 turn about a pivot 128 px below them (byte 5 the angle: 0
            // raised, 90 or -90 lowered to the left or right). The record barLeads keeps for
            // their id swings (byte 4 the phase, byte 6 the wait), the other follows it. Lowered,
            // a bar carries the player over kind 23's span, where moveAlongObject places him.
            case 74:
            case 75: {
                int lead = barLeads[id];
                int angle = Math.abs(objectData[lead + 5]);
                // Only the lead record moves the angle; a follower copies the lead's magnitude
                // with its own sign.
                if (lead == index) {
                    // Phase cycle: 0 lowers 3 degrees per tick to 90, 1 waits 100 ticks, 2 raises
                    // to 0, 3 waits 50, then (state + 1) & 3 wraps to 0.
                    if (state == 0 && (angle += 3) >= 90) {
                        angle = 90;
                        objectData[index + 4] = 1;
                        objectData[index + 6] = 100;
                    } else if (state == 2 && (angle -= 3) <= 0) {
                        angle = 0;
                        objectData[index + 4] = 3;
                        objectData[index + 6] = 50;
                    } else if ((state & 1) == 1 && --objectData[index + 6] <= 0) {
                        objectData[index + 4] = (byte) ((state + 1) & 3);
                    }
                }
                // Type 74 keeps a positive angle and 75 a negative one, so the pair swings to
                // opposite sides.
                objectData[index + 5] = (byte) (type == 74 ? angle : -angle);
                // A bar that starts rising drops its rider into a fall with its ground speed.
                if (angle != 90 && activeEntity == index) {
                    activeEntity = -1;
                    airSpeedX = speedX;
                    speedY = 0;
                    setAction(7);
                } else if (angle == 90 && activeEntity != index) {
                    // Lowered, the bar's walkway lies 128 pixels below; type 74 reaches 128 pixels
                    // left of x and 75 starts 16 pixels right.
                    landOn(index, 23, type == 74 ? x - 128 : x + 16, y + 128);
                }
                return;
            }
            // Pistons: 79's head (byte 5 its offset in 2 px, up to 32 a step of its negative id)
            // and 88's block (byte 5 its offset in its 64-px window) go out and back (byte 6 the
            // way); a touch of the head or of the block in its window hurts.
            case 79:
            case 88: {
                boolean head = type == 79;
                int way = objectData[index + 6];
                // The head steps 1 per tick (2 pixels), the block 2 pixels, in the direction byte
                // 6 holds.
                int offset = objectData[index + 5] + (way == 0 ? 1 : -1) * (head ? 1 : 2);
                // Reverses at the far end (|id|·32 for the head, 48 for the block) or back at the
                // start (0, or -64 for the block).
                if (way == 0 ? offset >= (head ? Math.abs(id) * 32 : 48) : offset <= (head ? 0 : -64)) {
                    objectData[index + 6] = (byte) (1 - way);
                }
                objectData[index + 5] = (byte) offset;
                size = objectSprites[head ? 3 : 0][0];
                int top = head ? offset * 2 : offset;
                // The block hurts only while part of it is inside its window, top above -height;
                // the head always can.
                if ((head || top > -size.height) && hitTest(x, y + top, size.width, size.height) != -1) {
                    hurtPlayer(0);
                }
                return;
            }
            // The boss (zone 2): drawn from bossAction and the fields beside it. Started once (byte 4)
            // at the record's place (its body's top-left), it rises into it (14), walks to where
            // the player was (4 left, 5 right, bossFacing 0 or 1), throws a shot from its side (10:
            // shotTimer counts, shotX and shotY its offset), and walks again. A jump or a
            // roll onto it is a hit (it blinks while bossBlink counts and the player bounces off);
            // any other touch hurts. After its last hit it sparks (1, sparkTimer) and the exit run
            // ends the act once the player is on the ground.
            case 80: {
                size = bossSprites[0][0];
                if (state == 0) {
                    objectData[index + 4] = 1;
                    bossX = x;
                    // The boss starts 256 pixels below its place and rises 4 pixels per tick to
                    // it.
                    bossY = y + 256;
                    bossAction = 14;
                    bossHealth = 6;
                    bossDefeated = false;
                    bossBlink = 0;
                    heldRecord = index;
                }
                bossTick++;
                if (bossBlink > 0) {
                    bossBlink--;
                }
                if (bossAction == 14 && (bossY -= 4) <= y) {
                    bossY = y;
                    bossAction = 10;
                    // shotTimer starts at 49, already past 48, so the first tick after rising
                    // picks a walk target.
                    shotTimer = 49;
                } else if (bossAction == 4 || bossAction == 5) {
                    bossX += bossAction == 4 ? -2 : 2;
                    bossBob = (bossTick & 8) >> 2;
                    // Arrival within 2 pixels starts a shot from the side the boss faces.
                    if (Math.abs(bossX - bossTargetX) < 2) {
                        bossAction = 10;
                        shotTimer = 0;
                        shotX = bossFacing == 0 ? 0 : size.width - 16;
                        shotY = 20;
                    }
                } else if (bossAction == 10) {
                    shotX += bossFacing == 0 ? -5 : 5;
                    // The shot flies 5 pixels per tick sideways and falls faster as shotTimer
                    // grows: +0 for 16 ticks, then +1, then +2.
                    shotY += shotTimer++ >> 4;
                    if (shotTimer < 48 && hitTest(bossX + shotX, bossY + shotY, 16, 16) != -1) {
                        hurtPlayer(0);
                    }
                    if (shotTimer >= 48) {
                        // The target is 32 pixels left of the player, clamped between 64 pixels
                        // and 128 short of the act's right edge.
                        bossTargetX = Math.max(64, Math.min((playerX >> 6) - 32, (mapWidth << 8) - 128));
                        bossTargetY = bossY;
                        bossFacing = bossTargetX < bossX ? 0 : 1;
                        bossAction = bossFacing == 0 ? 4 : 5;
                    }
                } else if (bossAction == 1 && sparkTimer > 0) {
                    sparkTimer--;
                } else if (bossAction == 1 && (playerAction < 7 || playerAction == 13)) {
                    frozenTime = System.currentTimeMillis() - levelStartTime;
                    setAction(12);
                }
                // No contact while rising or after defeat.
                if (bossDefeated || bossAction == 14 || hitTest(bossX, bossY, size.width, size.height) == -1) {
                    return;
                }
                // A hit starts 32 blink ticks, during which further contact does nothing; six hits
                // defeat it.
                if (bossBlink == 0 && (playerAction == 8 || playerAction == 6 || playerAction == 13)) {
                    bossBlink = 32;
                    bounceOff(true);
                    if (--bossHealth == 0) {
                        bossDefeated = true;
                        bossAction = 1;
                        sparkTimer = 60;
                        bossBob = 0;
                    }
                } else if (bossBlink == 0) {
                    hurtPlayer(0);
                }
                return;
            }
            // Hazard: any touch hurts; while the player blinks or is invincible it is only solid.
            case 4:
                // The sprite set depends on the low two bits of id, as in drawEntity.
                size = levelSprites[16 + (id & 3)][0];
                side = hitTest(x, y, size.width, size.height);
                if (!blinking && !invincible && side != -1) {
                    hurtPlayer(0);
                    return;
                }
                break;
            default:
                return;
        }
        // Solid records: landed on from above (landOn), pushed out of at the sides and below.
        if (activeEntity == index) {
            return;
        }
        // From above it is a standing surface of kind 8; if landOn rejects the landing, the
        // contact turns into a side push by which half the player is on.
        if (side == 0) {
            landOn(index, 8, x, y);
            if (activeEntity != index) {
                side = playerX < x << 6 ? 3 : 1;
            }
        }
        // Side -2 (no direction) and -1 push nothing.
        if (side > 0) {
            pushOut(side, x, y, size.width, size.height, true);
        }
    }

    public static void selectBackdropColors() {
        SpriteBank.activeSet = SpriteBank.zoneSets[currentZone];
    }

    public static void setDirtyFlags() {
        dirty = true;
        livesDirty = true;
        ringsDirty = true;
        timeDirty = true;
        scoreDirty = true;
    }

	

	/**
	 * Picks the spawn point: with no pending action the start comes from startPositions for the
	 * current zone and act, otherwise from the level record at offset checkpointRecord.
	 */
	private static void placePlayer()
	{
		resetState();
		if(checkpointRecord == 0)
		{
			playerX = startPositions[currentZone][currentAct << 1];
			playerY = startPositions[currentZone][(currentAct << 1) + 1];
			playerX <<= 11;
			playerY <<= 11;
			setAction(0);
			resetHurtTimers();
		}
		else
		{
			int col = objectData[checkpointRecord + 7];
			int row = objectData[checkpointRecord + 8];
			playerX = (col << 8) + (objectData[checkpointRecord + 2] * 200 / 100 & 255);
			playerY = (row << 8) + (objectData[checkpointRecord + 3] * 200 / 100 & 255);
			playerX <<= 6;
			playerY <<= 6;
			playerY += ((levelSprites[4][0].height + 2) << 6);
			prevPlayerX = playerX;
			prevPlayerY = playerY - 2048;
			setAction(0);
		}
	}
	
	/**
	 * Moves the start time forward by a pause during play so the clock does not count it.
	 */
	public static void addElapsed(long pausedMs)
	{
		if(gameState == 2)
		{
			levelStartTime += pausedMs;
			moveAlongTrack();
		}
		
	}
				
	public static void render(Graphics g)
	{
		if(loading || gameState == 6)
		{
			GameCanvas.drawBackdrop(g, currentZone, currentAct + 1, false);
		}
		else
		{
			g.translate(0, 25);//0,25 is topleft
			g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.PLAY_HEIGHT);
			drawBackground(g);
			drawTiles(g);
			// Player position on screen in pixels; sprites are drawn 26 left and 48 above it.
			int screenX = (playerX >> 6) - scrollX;
			int screenY = (playerY >> 6) - scrollY;
			// The object layer is drawn twice: with behindPlayer set it draws the level entities
			// behind the player, then cleared it draws only the boss overlay in front.
			behindPlayer = true;
			drawObjectsLayer(g);
			drawActors(g);
			// playerAnim selects the player's animation row in Animator, so it must stay a valid row
			// index.
			int frame = Animator.currentFrame[playerAnim];
			if(gameState == 2)
			{
				// While blinking, the player is drawn only on even blinkTimer ticks.
				if(!blinking || (blinkTimer & 1) == 0)
					Animator.frames[playerAnim][frame].draw(g, screenX - 26, (screenY + bobOffset) - 48);
				// The overlays alternate two frames with GameCanvas.phase; invincibility hides the
				// shield.
				if(shieldActive && !invincible)
					commonSprites[22][GameCanvas.phase & 1].draw(g, screenX - 26, (screenY + bobOffset) - 48);
				if(invincible)
					commonSprites[21][GameCanvas.phase & 1].draw(g, screenX - 26, (screenY + bobOffset) - 48);
			}
			if(scatteredCount > 0)
				drawScatteredRings(g);
			behindPlayer = false;
			drawObjectsLayer(g);
			if(gameState == 4 || gameState == 5)
				drawResult(g);
			// Undoes the 25-pixel shift so the HUD bars draw at screen edges.
			g.translate(0, -25);
			drawHud(g);
			
			dirty = false;

			return;
		}
		
	}
	
	private static void drawBackground(Graphics g)
	{
		g.setColor(backgroundColors[currentZone][0]);
		g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.PLAY_HEIGHT);
	}
	
	private static void drawTiles(Graphics g)
	{
		// tx0/ty0 are block indices, cx0 a 64-pixel chunk column, cy0 a 32-pixel chunk row; cx1
		// and cy1 are the chunk column and row inside the first block.
		int tx0 = scrollX >> 8;
		int ty0 = scrollY >> 8;
		int cx0 = scrollX >> 6;//chunks
		int cy0 = scrollY >> 5;
		int cx1 = cx0 % 4;//chunks
		int cy1 = cy0 % 8;
		int tx1 = scrollX + (GameCanvas.WIDTH - 1); //pixels
		int ty1 = scrollY + (GameCanvas.PLAY_HEIGHT - 1);
		int bx = tx1 >> 8;//blocks
		int by = ty1 >> 8;
		int cx0Draw = cx1 << 6;
		int cy0Draw = cy1 << 5;
		int cy0Draw2 = cy1 << 2;
		// Starting screen x and y of the first chunk; e.g. scrollX 300 gives block 1, chunk column
		// 0 and x = -(300 % 64) = -44, i.e. pixel 256 drawn at 256 - 300.
		int my = -(scrollX % 64);
		int dy = -(scrollY % 32);
		int ly0 = my;
		int ly1 = dy;

		// Only the first block row starts at chunk row cy1; later rows start at 0.
		for(int ty = ty0; ty <= by; ty++)
		{
			int cx = cx1;
			int cx0Draw2 = cx0Draw;
			int tx = ty * mapWidth;
			for(int x = tx0; x <= bx; x++)
			{
				short map = actCells[tx + x];
				// Index of the first chunk to draw: block base plus row offset (cy1·4) plus chunk
				// column.
				int tindex = (map << 5) + cy0Draw2 + cx;
				int dy2 = ly1;
				for(int cy = cy1; cy < 8; cy++)
				{
					int dx = ly0;
					for(int cx2 = cx; cx2 < 4; cx2++)
					{
						short id = blockChunks[tindex++];
						// Chunks past the right edge are skipped, moving tindex to the end of this
						// chunk row.
						if(dx >= GameCanvas.WIDTH)
						{
							tindex += (4 - cx2) - 1;
							break;
						}
						int index = id << 1;
						// Chunk ids whose pair would fall outside chunkTiles are skipped without
						// advancing dx.
						if(index < chunkTiles.length && index + 1 < chunkTiles.length)
						{
							short next = chunkTiles[index];
							short next2 = chunkTiles[index + 1];
							g.setColor(0xff0000);
							try
							{
								if(next != -1)
									zoneSprites[next].draw(g, dx, dy2);
								if(next2 != -1)
									zoneSprites[next2].draw(g, dx + 32, dy2);
							}
							catch(Exception e)
							{
							}
							dx += 64;
						}
					}
		
					dy2 += 32;
					if(dy2 >= GameCanvas.PLAY_HEIGHT)
						break;
					// After drawing columns cx..3, adding cx reaches the next row's column cx.
					tindex += cx;
				}
	
				// The next block's left edge is this block's left edge plus 256; the pixels
				// skipped in the first block (cx0Draw2) are subtracted.
				ly0 += 256 - cx0Draw2;
				cx0Draw2 = 0;
				cx = 0;
			}
	
			ly0 = my;
			// Same for rows: the next block row starts 256 below this block's top, less the rows
			// skipped.
			ly1 += 256 - cy0Draw;
			cy1 = 0;
			cy0Draw2 = 0;
			cy0Draw = 0;
		}
	
	}
	
	/**
	 * The range widens by up to two blocks left, one up, one right and three down so entities
	 * rooted off screen but reaching into view are still drawn.
	 */
	private static void drawObjectsLayer(Graphics g)
	{
		int bx0 = scrollX >> 8;
		int by0 = scrollY >> 8;
		int bx1 = viewRight >> 8;
		int by1 = viewBottom >> 8;
		// Screen position of the first block's top-left, negative when scrolled into it.
		int screenX = -(scrollX % 256);
		int screenY = -(scrollY % 256);
		if(bx0 > 1)
		{
			bx0 -= 2;
			screenX -= 512;
		} else
		if(bx0 > 0)
		{
			bx0 -= 1;
			screenX -= 256;
		}
	
		if(by0 > 0)
		{
			by0 -= 1;
			screenY -= 256;
		}
		if(bx1 < mapWidth - 1)
			bx1 += 1;
		// Extends up to three more block rows down, never beyond the last map row.
		int ym = mapHeight - by1;
		int ym1 = Math.min(ym, 4);
		if(ym1 > 1)
			by1 += ym1 - 1;
		int rowStartX = screenX;
		for(int by = by0; by <= by1; by++)
		{
			int index = by * mapWidth + bx0;
			for(int bx = bx0; bx <= bx1; bx++)
			{
				drawCell(g, index, screenX, screenY);
				screenX += 256;
				index++;
			}
	
			screenX = rowStartX;
			screenY += 256;
		}
	
		// The record at heldRecord is skipped by drawCell and drawn last so it appears above the
		// other entities.
		if(heldRecord != -1)
			drawEntity(g, heldRecord, objectData[heldRecord + 7] * 256 - scrollX, objectData[heldRecord + 8] * 256 - scrollY);
	}
	
	private static void drawCell(Graphics g, int cell, int screenX, int screenY)
	{
		if(cell >= objectOffsets.length)
			return;
		// objectCounts gives how many 9-byte records belong to the cell, starting at offset
		// objectOffsets[cell] in objectData.
		byte size = objectCounts[cell];
		int start = objectOffsets[cell];
		// entity records are 9 bytes apart
		for(int j = 0; j < size;)
		{
			if(start != heldRecord)
				drawEntity(g, start, screenX, screenY);
			j++;
			start += 9;
		}
	}
	
	/**
	 * The three segments are (step+1)*8, 32 and (3-step)*8 wide, always 64 in total; step must be
	 * 0..3 to keep widths non-negative and the color rows in range.
	 */
	private static void drawSeesaw(Graphics g, int x, int y, int step)
	{
		// For step 1 the segments are 16, 32 and 16 pixels wide at x, x+16 and x+48; each gets a
		// top and bottom edge line.
		g.setColor(seesawColors[step][0]);
		g.fillRect(x, y, (step + 1) * 8, 24);
		g.setColor(seesawColors[step][1]);
		g.fillRect(x + (step + 1) * 8, y, 32, 24);
		g.setColor(seesawColors[step][2]);
		g.fillRect(x + (step + 1 + 4) * 8, y, (3 - step) * 8, 24);
	
		g.setColor(seesawTopEdges[step][0]);
		g.fillRect(x, y, (step + 1) * 8, 1);
		g.setColor(seesawTopEdges[step][1]);
		g.fillRect(x + (step + 1) * 8, y, 32, 1);
		g.setColor(seesawTopEdges[step][2]);
		g.fillRect(x + (step + 1 + 4) * 8, y, (3 - step) * 8, 1);
	
		g.setColor(seesawBottomEdges[step][0]);
		g.fillRect(x, y + 24, (step + 1) * 8, 1);
		g.setColor(seesawBottomEdges[step][1]);
		g.fillRect(x + (step + 1) * 8, y + 24, 32, 1);
		g.setColor(seesawBottomEdges[step][2]);
		g.fillRect(x + (step + 1 + 4) * 8, y + 24, (3 - step) * 8, 1);
	
	}
	
	private static void drawEntity(Graphics g, int record, int dx, int dy)
	{
		int sway;
		byte type;
		// record layout: type, id, x in cell, y in cell, state, parameter, ..., cell x, cell y
		if((type = objectData[record + 0]) < 0)
			return;
		int id = objectData[record + 1];
		int state = objectData[record + 4];
		int param = objectData[record + 5];
		int offsetX = objectData[record + 2];
		int offsetY = objectData[record + 3];
		// In-block offsets are stored at half scale and doubled, masked to 0..255.
		dx += (offsetX * 200 / 100) & 255;
		dy += (offsetY * 200 / 100) & 255;
		// The front pass draws no records; for each one visited it draws only the boss overlay for
		// bossAction 7/12 or 8/13.
		if(!behindPlayer)
		{
			if(bossAction == 7 || bossAction == 12)
			{
				int w = (playerX >> 6) - scrollX - (bossSprites[11][0].width / 2);
				int h = ((playerY >> 6) - scrollY - 30) - (bossSprites[11][0].height / 2);
				bossSprites[11][bossTick & 1].draw(g, w, h);
			} else 
			if(bossAction == 8 || bossAction == 13)
			{
				int w = bossTargetX - scrollX + (bossSprites[0][0].width >> 1);
				int h = (bossTargetY - scrollY) + bossSprites[0][0].height;
				bossSprites[11][0].draw(g, w, h);
			}
			return;
		}
		int index;
		switch(type)
		{
		case 0:
			// An id of 0 draws all three rings, as updateObject treats it.
			if(id == 0)
				id = 7;
			index = Animator.currentFrame[ringAnim];
			// Each bit draws a ring 24 pixels further right; type 1 below goes down instead.
			for(int bits = id; bits > 0; dx += 24)
			{
				if((bits & 1) > 0)
					levelSprites[6][index].draw(g, dx, dy);
				bits >>= 1;
			}
	
			break;
	
		case 1:
			if(id == 0)
				id = 7;
			index = Animator.currentFrame[ringAnim];
			for(int bits = id; bits > 0; dy += 24)
			{
				if((bits & 1) > 0)
					levelSprites[6][index].draw(g, dx, dy);
				bits >>= 1;
			}
	
			break;
	
		case 15:
			levelSprites[12 + id][0].draw(g, dx, dy);
			break;
	
		case 9:
			if(state == 1)
				levelSprites[8][0].draw(g, dx, dy);
			else
				levelSprites[7][0].draw(g, dx, dy);
			break;
	
		case 7:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 49:
		case 63:
		case 66:
		case 81:
		case 85:
		case 86:
		case 87:
			// Records in state 2 are gone and draw nothing.
			if(state != 2)
				drawPlatform(g, record, dx, dy);
			break;
	
		case 5:
			drawPlatform(g, record, dx, dy);
			break;
	
		// Parameter byte 5 selects a 7-int record in platformSlots; entries 3 and 4 are a fixed-point
		// offset shifted by 6 to pixels.
		case 56:
		case 57:
			// state is reused as the slot base; the four quarters are drawn at the slot's offset,
			// 2 pixels higher.
			state = objectData[record + 5] * 7;
			int x = dx + (platformSlots[state + 3] >> 6);
			int y = dy + (platformSlots[state + 4] >> 6) - 2;
			objectSprites[4][0].draw(g, x, y);
			objectSprites[4][1].draw(g, x + 32, y);
			objectSprites[4][2].draw(g, x, y + 32);
			objectSprites[4][3].draw(g, x + 32, y + 32);
			break;
	
		case 8:
			levelSprites[4][0].draw(g, dx, dy);
			if(state == 1)
				levelSprites[5][0].draw(g, dx, dy);
			break;
	
		case 50:
			if(id == 0)
				id = 63;
			// Rows of 1, 2 and 3 rings, each centred 12 pixels left of the last, matching the
			// layout updateObject collects.
			int right = dx + 24;
			index = Animator.currentFrame[ringAnim];
			int count = 1;
			for(int l = id; l > 0; dy += 24)
			{
				int middle = right - 12 * (count - 1);
				for(int col = 0; col < count; col++)
				{
					if((l & 1) != 0)
						levelSprites[6][index].draw(g, middle, dy);
					l >>= 1;
					middle += 24;
				}
	
				count++;
			}
	
			break;
	
		case 74:
		case 75:
			int angle = objectData[record + 5];
			int cos = getCos(angle);
			int sin = getSin(angle);
			// Eight links from 128 down to 16 pixels from the pivot, which sits 128 pixels below
			// dy; angle 0 draws the bar straight up and 90 straight left.
			for(int l = 0; l < 8; l++)
			{
				int radius = 128;
				int dist = radius - l * 16;
				int rx = 0 * cos - dist * sin;
				int ry = dist * cos + 0 * sin;
				objectSprites[0][0].draw(g, dx + (rx >> 10), dy + 128 - (ry >> 10));
			}
	
			break;
	
		case 76:
			int h = 0;
			objectSprites[1][0].draw(g, dx, dy);
			h += objectSprites[1][0].height;
			objectSprites[2][0].draw(g, dx, dy + h);
			h += objectSprites[2][0].height;
			objectSprites[3][0].draw(g, dx, dy + h);
			break;
	
		case 88:
			// Clips to the 64-pixel window so the block hides outside it, then restores the full
			// 300-pixel clip.
			g.setClip(0, dy, GameCanvas.WIDTH, 64);
			objectSprites[0][0].draw(g, dx, dy + objectData[record + 5]);
			g.setClip(0, 0, GameCanvas.WIDTH, 300);
			break;
	
		case 78:
			int slot = objectData[record + 5];
			int base = slot * 7;
			// Slot y offset in pixels; a cap, three shafts and a base are stacked 32 pixels apart
			// below it.
			int dh = platformSlots[base + 4] >> 6;
			zoneSprites[70].draw(g, dx, dy + dh);
			int lineY = dh + 32;
			for(int j = 0; j < 3; j++)
			{
				zoneSprites[53].draw(g, dx, dy + lineY);
				lineY += 32;
			}
	
			zoneSprites[73].draw(g, dx, dy + lineY);
			break;
	
		case 79:
			// Head at twice byte 5, then shaft pairs upward until the offset passes -64.
			int offset = objectData[record + 5] * 2;
			objectSprites[3][0].draw(g, dx, dy + offset);
			offset -= 32;
			for(h = 0; offset > -64; h++)
			{
				objectSprites[2][0].draw(g, dx, dy + offset);
				offset -= 32;
				objectSprites[1][0].draw(g, dx, dy + offset);
				offset -= 32;
			}
	
			break;
	
		case 84:
			int type2 = objectData[record + 5] * 7;
			// The 0..19 tilt counter becomes a colour step 0..3, the range drawSeesaw needs.
			int colorIndex = platformSlots[type2 + 2] / 5;
			int panelY = platformSlots[type2 + 4] >> 6;
			drawSeesaw(g, dx, dy + panelY, colorIndex);
			break;
	
		case 3:
			GameCanvas.setClip(g, dx, dy, 48, 32);
			for(int l5 = 0; l5 < 3; l5++)
			{
				bubbleSprite.draw(g, dx, dy);
				dx += 16;
			}
	
			g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.PLAY_HEIGHT);
			break;
	
		case 2:
			// States 0 and 1 draw the closed form; state 0 lifts it by bounceSteps[step] when the
			// step byte is positive.
			if(state != 0 && state != 1)
				levelSprites[2][0].draw(g, dx, dy);
			else
			{
				if(state == 0)
				{
					int step = objectData[record + 5];
					if(step > 0)
						dy -= bounceSteps[step];
				}
				levelSprites[1][0].draw(g, dx, dy);
				if(Animator.currentFrame[boxAnim] == 0)
					levelSprites[3][0].draw(g, dx, dy);
				else
					levelSprites[1][1 + id].draw(g, dx, dy);
			}
			if(state == 3)
				levelSprites[1][1 + id].draw(g, dx, dy - param);
			else
			if(state == 4)
				levelSprites[1][1 + id].draw(g, dx, dy - 56);
			break;
	
		case 4:
			levelSprites[16 + (id & 3)][0].draw(g, dx, dy);
			break;
		case 80:
			// During the rise (and bossAction 3) clipping hides the boss below the screen row 512
			// - scrollY.
			if(bossAction == 3 || bossAction == 14)
				g.setClip(0, 0, GameCanvas.WIDTH, 512 - scrollY);

			dx = bossX - scrollX;
			dy = bossY - scrollY;
			int index1 = 0;
			// While walking, the limbs sway between -5 and 5 with the tick count.
			sway = bossAction != 4 && bossAction != 5 ? 0 : Math.abs((bossTick % 20) - 10) - 5;
			if(bossAction == 4 || bossAction == 5)
			{
				dy += bossBob;
				index1 = 0;
			}
	
			// On odd bossBlink values the boss is skipped to blink, except in level 11.
			if((bossBlink & 1) == 1 && playerAction != 11)
			{
				return;
			}
	
			if(bossAction != 1 && bossAction != 8 && bossAction != 13)
			{
				if(bossAction == 6 || bossAction == 11 || bossAction == 3 || bossAction == 15)
				{
					// Some actions draw an extra part set (6 or 14) before the set drawn for all
					// others (2/3 or 12/13), alternating two frames by tick.
					index1 = bossFacing != 0 ? 14 : 6;
					int extraFrame = (bossTick & 1) * 2;
					bossSprites[index1][extraFrame / 2].draw(g, dx + bossPartOffsets[index1][extraFrame], dy + bossPartOffsets[index1][extraFrame + 1]);
					index1 = bossFacing != 0 ? 13 : 3;
				}
				else
				{
					index1 = bossFacing != 0 ? 12 : 2;
				}
				int frame = (bossTick & 1) * 2;
				bossSprites[index1][frame / 2].draw(g, dx + bossPartOffsets[index1][frame], dy + bossPartOffsets[index1][frame + 1]);
			}
	
			if(bossAction == 10)
			{
				if(shotTimer > 0 && shotTimer < 3)
				{
					int blink = shotTimer & 1;
					bossSprites[5][1 - blink].draw(g, dx + shotX, dy + shotY);
				}
				else
				{
					bossSprites[4][0].draw(g, dx + shotX, dy + shotY);
				}
			}
	
			// Types 9 and 16 swing one side's part by shotX; the sign follows bossFacing.
			int x1 = 0;
			int y1 = 0;
			if(bossAction == 9)
				x1 = shotX;
			if(bossAction == 16)
				y1 = shotX;
			if(bossFacing == 0)
			{
				x1 = -x1;
				y1 = -y1;
			}
	
			index1 = bossFacing != 0 ? 10 : 9;
			// Back limb, body, then front limb, each set chosen by bossFacing; the limbs sway in
			// opposite directions.
			int wpx = bossX + bossPartOffsets[index1][0] + sway + y1;
			int wpy = bossY + bossPartOffsets[index1][1] + bossBob;
			if(bossAction == 16)
				wpy += !bossFlipped ? Math.abs(y1 / 4) : -Math.abs(y1 / 4);
			bossSprites[index1][0].draw(g, wpx - scrollX, wpy - scrollY);
	
			index1 = bossFacing != 0 ? 1 : 0;
			bossSprites[index1][0].draw(g, dx, dy);
	
			index1 = bossFacing != 0 ? 10 : 9;
			wpx = bossX + bossPartOffsets[index1][0] - sway + x1;
			wpy = bossY + bossPartOffsets[index1][1] + bossBob;
			if(bossAction == 9)
				wpy += !bossFlipped ? Math.abs(x1 / 4) : -Math.abs(x1 / 4);
			bossSprites[index1][0].draw(g, wpx - scrollX, wpy - scrollY);
			if(bossAction == 1)
			{
				// Defeated, it shows set 7 or 8 and sparks while sparkTimer counts, more of them
				// while above 30.
				index1 = bossFacing != 0 ? 8 : 7;
				bossSprites[index1][0].draw(g, dx + bossPartOffsets[index1][0], dy + bossPartOffsets[index1][1]);
	
				if(sparkTimer > 0)
				{
					bossSprites[5][0].draw(g, dx + sparkOffsets[0], dy + sparkOffsets[1]);
					bossSprites[5][1].draw(g, dx + sparkOffsets[2], dy + sparkOffsets[3]);
				}
				if(sparkTimer > 30)
				{
					bossSprites[5][0].draw(g, dx + sparkOffsets[4], dy + sparkOffsets[5]);
					bossSprites[5][1].draw(g, dx + sparkOffsets[6], dy + sparkOffsets[7]);
				}
			}
			if(bossAction == 3)
				g.setClip(0, 0, GameCanvas.WIDTH, 300);
			break;
	
		default:
			break;
		}
	}

    private static void drawActors(Graphics graphics) {
        for (int index = 0; index < actorData.length; index += 12) {
            int     type           = actorData[index + 0];
            if (type == -1) {
                continue;
            }
            // Actor positions are in units; shifting by 6 gives map pixels.
            int     cellX      = actorData[index + 2] >> 6;
            int     cellY      = actorData[index + 3] >> 6;
            int     sx             = cellX - scrollX;
            int     sy             = cellY - scrollY;
            int    spriteGroup = actorData[index + 9];
            // Each actor draws the current frame of its own Animator slot.
            int    spriteIndex = Animator.currentFrame[spriteGroup];
            Sprite sprite      = Animator.frames[spriteGroup][spriteIndex];
            switch (type) {
                case 11: {
                    Sprite trail    = actorSprites[2][0];
                    // Draws eight trail sprites from home toward the actor, a sixth of the gap
                    // apart; the clamps stop the last two at the actor.
                    int endX = (actorData[index + 11] >> 6) - scrollX;
                    int endY = (actorData[index + 1] >> 6) - scrollY;
                    int stepX = (endX - sx) / 6;
                    int stepY = (endY - sy) / 6;
                    for (int step = 0; step < 8; ++step) {
                        int px = endX - stepX * step;
                        if (stepX < 0) {
                            px = (px <= sx) ? px : sx;
                        } else {
                            px = (px >= sx) ? px : sx;
                        }
                        int py = endY - stepY * step;
                        if (stepY < 0) {
                            py = (py <= sy) ? py : sy;
                        } else {
                            py = (py >= sy) ? py : sy;
                        }
                        trail.draw(graphics, px, py);
                    }
                    sprite.draw(graphics, sx, sy);
                    break;
                }
                case 12: {
                    sprite.draw(graphics, sx, sy);
                    // In phase 2 a circle flashes on even countdown values, growing 8 pixels
                    // across per step of counter 7.
                    if (actorData[index + 6] == 2 && actorData[index + 8] % 2 == 0) {
                        graphics.setColor(16776960);
                        graphics.fillArc(sx, sy, 10 + (actorData[index + 7] << 2) << 1, 10 + (actorData[index + 7] << 2) << 1, 0, 360);
                        break;
                    }
                    break;
                }
                case 15: {
                    actorSprites[5][0].draw(graphics, sx, sy);
                    if (actorData[index + 6] != 2) {
                        // Counters 7 and 8 are the projectile's offset; a second copy is drawn one
                        // sprite width further left.
                        int offX = actorData[index + 7];
                        int offY = actorData[index + 8];
                        int mirrorX = offX - actorSprites[6][0].width;
                        int mirrorY = offY;
                        int frame = Math.abs(offY) % 4;
                        actorSprites[6][frame].draw(graphics, sx + offX, sy + offY);
                        actorSprites[6][frame].draw(graphics, sx + mirrorX, sy + mirrorY);
                        break;
                    }
                    break;
                }
                case 14: {
                    actorSprites[3][0].draw(graphics, sx, sy);
                    if (actorData[index + 6] != 2) {
                        int offX = actorData[index + 7];
                        int offY = actorData[index + 8];
                        int mirrorX = offX - actorSprites[4][0].width;
                        int mirrorY = offY;
                        int frame = Math.abs(offY) % 4;
                        actorSprites[4][frame].draw(graphics, sx + offX, sy + offY);
                        actorSprites[4][frame].draw(graphics, sx + mirrorX, sy + mirrorY);
                        break;
                    }
                    break;
                }
                case 13: {
                    actorSprites[0][0].draw(graphics, sx, sy);
                    short spacing = actorSprites[1][0].width;
                    // Links step leftward by the link width; the head sits at reachWidth to the
                    // left.
                    for (int count = 0; count < actorData[index + 7]; ++count) {
                        actorSprites[1][0].draw(graphics, sx - (count - 1) * spacing, sy);
                    }
                    actorSprites[2][0].draw(graphics, sx - reachWidth(index), sy);
                    break;
                }
                case 4: {
                    sprite.draw(graphics, sx, sy);
                    break;
                }
            }
        }
    }

    private static void drawPlatform(Graphics graphics, int cell, int x, int y) {
        // The record's slot gives the kind, whose shape layout sets the columns (64 pixels each)
        // and rows (32 pixels).
        int recBase = objectData[cell + 5] * 7;
        int code  = platformSlots[recBase + 0];
        int tile      = kindSpriteIndices[code];
        short[] tiles = animatedTileLayers[tile];
        int      cols       = animWidths[tile];
        int      rows      = animHeights[tile];
        // A stood-on kind 24 crumbles from the right: the first piece drops the full slot offset,
        // and each later one is lifted 16 more per piece than the last, never above its row top.
        if (code == 24 && objectData[cell + 4] == 1) {
            int shift = platformSlots[recBase + 4] >> 6;
            for (int row = rows - 1; row >= 0; --row) {
                int     px = x + cols * 64 - 32;
                int     rowTop = y + row * 32;
                int     cy = y + shift + row * 32;
                int     pairIdx   = 0;
                for (int col = cols - 1; col >= 0; --col) {
                    int              cellIdx = tiles[row * cols + col] << 1;
                    int left  = chunkTiles[cellIdx];
                    int right = chunkTiles[cellIdx + 1];
                    Sprite rightSprite = zoneSprites[right];
                    rightSprite.draw(graphics, px, cy);
                    pairIdx++;
                    int     rowY = cy - 16 * pairIdx;
                    if (rowY < rowTop) {
                        rowY = rowTop;
                    }
                    px -= 32;
                    zoneSprites[left].draw(graphics, px, rowY);
                    pairIdx++;
                    cy = rowY - 16 * pairIdx;
                    if (cy < rowTop) {
                        cy = rowTop;
                    }
                    px -= 32;
                }
            }
            return;
        }
        // Kind 25 crumbles the same way from the left.
        if (code == 25 && objectData[cell + 4] == 1) {
            int shift = platformSlots[recBase + 4] >> 6;
            for (int row = rows - 1; row >= 0; --row) {
                int     px = x;
                int     rowTop = y + row * 32;
                int     cy = y + shift + row * 32;
                int     pairIdx   = 0;
                for (int col = 0; col < cols; ++col) {
                    int              cellIdx = tiles[row * cols + col] << 1;
                    int left  = chunkTiles[cellIdx];
                    int right = chunkTiles[cellIdx + 1];
                    zoneSprites[left].draw(graphics, px, cy);
                    pairIdx++;
                    int     rowY = cy - 16 * pairIdx;
                    if (rowY < rowTop) {
                        rowY = rowTop;
                    }
                    px += 32;
                    zoneSprites[right].draw(graphics, px, rowY);
                    pairIdx++;
                    cy = rowY - 16 * pairIdx;
                    if (cy < rowTop) {
                        cy = rowTop;
                    }
                    px += 32;
                }
            }
            return;
        }
        // Only the entity currently carrying the player is drawn with the per-half wavePattern,
        // which gives it its deformation. The wavePattern table must hold at least 2 * cols
        // entries.
        if (code == 0 && cell == activeEntity) {
            int    tileIdx   = 0;
            int rowY      = y;
            int    rowsLeft = rows;
            while (--rowsLeft >= 0) {
                int px      = x;
                int    colsLeft = cols;
                int    offIdx   = 0;
                while (--colsLeft >= 0) {
                    int              cellIdx   = tiles[tileIdx++] << 1;
                    int left  = chunkTiles[cellIdx];
                    int right = chunkTiles[cellIdx + 1];
                    zoneSprites[left].draw(graphics, px, rowY + wavePattern[offIdx]);
                    zoneSprites[right].draw(graphics, px + 32, rowY + wavePattern[offIdx + 1]);
                    px += 64;
                    offIdx += 2;
                }
                rowY += 32;
            }
            return;
        }
        if (code == 30) {
            graphics.setClip(x, y, 128, 32);
        }
        // Other kinds draw at their slot's x and y offsets.
        int baseX = x + (platformSlots[recBase + 3] >> 6);
        int baseY = y + (platformSlots[recBase + 4] >> 6);
        // Rows below the screen stop the loop; rows above it and columns off either side are
        // skipped.
        if (baseX <= GameCanvas.WIDTH && baseY <= GameCanvas.PLAY_HEIGHT) {
            int tileIdx   = 0;
            int rowY      = baseY;
            int rowsLeft = rows;
            while (--rowsLeft >= 0) {
                if (rowY > GameCanvas.PLAY_HEIGHT) {
                    return;
                }
                if (rowY + 32 < 0) {
                    tileIdx += cols;
                } else {
                    int px      = baseX;
                    int colsLeft = cols;
                    while (--colsLeft >= 0) {
                        if (px > -64 && px < GameCanvas.WIDTH) {
                            int              cellIdx = tiles[tileIdx] << 1;
                            int left  = chunkTiles[cellIdx];
                            int right = chunkTiles[cellIdx + 1];
                            zoneSprites[left].draw(graphics, px, rowY);
                            zoneSprites[right].draw(graphics, px + 32, rowY);
                        }
                        px += 64;
                        ++tileIdx;
                    }
                }
                rowY += 32;
            }
        }
        if (code == 30) {
            graphics.setClip(0, 0, GameCanvas.WIDTH, 300);
        }
    }

    private static void drawScatteredRings(Graphics graphics) {
        // Scattered ring records are 4 ints wide and the loop includes lastScattered, which must
        // therefore be the start of the last used record. A y of 0 marks an empty slot.
        for (int n = 0; n <= lastScattered; n += 4) {
            int itemY;
            if ((itemY = scatteredRings[n + 1]) == 0) {
                continue;
            }
            int sx = (scatteredRings[n + 0] >> 6) - scrollX;
            int sy = (itemY >> 6) - scrollY;
            int     spriteIdx = Animator.currentFrame[ringAnim];
            levelSprites[6][spriteIdx].draw(graphics, sx, sy);
        }
    }

    /**
     * Whole minutes and zero-padded seconds, e.g. 75300 ms gives 1:15.
     */
    private static String formatTime(int millis) {
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        StringBuffer buffer = new StringBuffer();
        buffer.append(minutes);
        buffer.append(':');
        if (seconds < 10) {
            buffer.append(0);
        }
        buffer.append(seconds);
        return buffer.toString();
    }

    private static void drawText(Graphics graphics, String text, int x, int y, int flags) {
        char[] chars = text.toCharArray();
        if ((flags & Graphics.RIGHT) != 0) {
            // Flag 8 right-aligns the text: each glyph advances 9 pixels, and 2 pixels of trailing
            // space are removed. Only the characters '0' through '9' and the ':' that directly
            // follows them in the table are mapped; anything else indexes outside numberSprites.
            x -= chars.length * 9 - 2;
        }
        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            numberSprites[c - 48].draw(graphics, x, y);
            x += 9;
        }
    }

    private static void drawGradient(Graphics graphics, int x, int y) {
        // XORing with delta toggles between the two bar colours, so the 25 rows above y alternate,
        // 120 pixels wide.
        int     color = Colors.barColors[0];
        int     delta = (Colors.barColors[0] ^ Colors.barColors[1]);
        for (int row = y - 1; row >= y - 25; --row) {
            graphics.setColor(color);
            color ^= delta;
            graphics.fillRect(x, row, 120, 1);
        }
    }

    /**
     * Draws four 120x25 corner bars: score bottom right, rings top left, lives bottom left, time
     * top right, and clears each part's dirty flag.
     */
    private static void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.WIDTH, 300);
        drawGradient(graphics, 120, 300);
        // Right-aligned score left of the soft key icon, which state 5 hides.
        drawText(graphics, "" + score, 238 - GameCanvas.softKeyIcon.width - 2, 285, Graphics.RIGHT);
        graphics.setClip(0, 0, GameCanvas.WIDTH, 300);
        if (gameState != 5) {
            GameCanvas.softKeyIcon.drawAnchored(graphics, 238, 298, Graphics.BOTTOM | Graphics.RIGHT);
        }
        scoreDirty = false;
        graphics.setClip(0, 0, GameCanvas.WIDTH, 300);
        drawGradient(graphics, 0, 25);
        ringsSprite.draw(graphics, 2, 2);
        drawText(graphics, String.valueOf(rings), 2 + ringsSprite.width + 7, 2, Graphics.TOP | Graphics.LEFT);
        ringsDirty = false;
        graphics.setClip(0, 0, GameCanvas.WIDTH, 300);
        drawGradient(graphics, 0, 300);
        short   iconWidth    = livesSprite.width;
        livesSprite.draw(graphics, 2, 298 - livesSprite.height);
        drawText(graphics, "" + Math.max(lives, 0), 2 + iconWidth + 2, 285, Graphics.LEFT);
        livesDirty   = false;
        graphics.setClip(0, 0, GameCanvas.WIDTH, 300);
        drawGradient(graphics, 120, 25);
        // Once finished, the timer text is not drawn and timeDirty stays as it was.
        if (timeOver) {
            return;
        }

        // Action 12 shows frozenTime rather than the live elapsed time.
        String timeText;
        if (playerAction == 12) {
            timeText = formatTime((int) frozenTime);
        } else {
            timeText = formatTime((int) (System.currentTimeMillis() - levelStartTime));
        }
        
        drawText(graphics, timeText, 238, 2, Graphics.RIGHT);
        timeDirty = false;
    }

    private static void drawResult(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.WIDTH, 300);
        if (gameState == 4) {
            // Game over shows text 30; time over with lives left shows text 29.
            if (!timeOver || lives <= 0) {
                GameCanvas.drawString(graphics, GameCanvas.texts[30], 120, 125, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            GameCanvas.drawString(graphics, GameCanvas.texts[29], 120, 125, Graphics.TOP | Graphics.HCENTER);
        } else {
            // The tally is centred vertically as five lines: title, act number, then score, time
            // bonus and ring bonus with their labels.
            int     top      = GameCanvas.PLAY_HEIGHT - Renderer.font.getHeight() * 5 >> 1;
            int     lineHeight  = Renderer.font.getHeight();
            GameCanvas.drawString(graphics, GameCanvas.texts[28], 120, top, Graphics.TOP | Graphics.HCENTER);
            int secondLine  = top + lineHeight;
            GameCanvas.drawString(graphics, GameCanvas.texts[35] + " " + (currentAct + 1), 120, secondLine, Graphics.TOP | Graphics.HCENTER);
            int fourthLine  = secondLine + lineHeight;
            int thirdLine = fourthLine;
            GameCanvas.drawString(graphics, GameCanvas.texts[25], 10, thirdLine, Graphics.TOP | Graphics.LEFT);
            int fifthLine   = thirdLine + lineHeight;
            GameCanvas.drawString(graphics, GameCanvas.texts[26], 10, fifthLine, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawString(graphics, GameCanvas.texts[27], 10, fifthLine + lineHeight, Graphics.TOP | Graphics.LEFT);
            int rowA = thirdLine;
            GameCanvas.drawString(graphics, "" + score, 230, rowA, Graphics.TOP | Graphics.RIGHT);
            int rowB = rowA + lineHeight;
            GameCanvas.drawString(graphics, "" + timeBonus, 230, rowB, Graphics.TOP | Graphics.RIGHT);
            GameCanvas.drawString(graphics, "" + ringBonus, 230, rowB + lineHeight, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // Switches the player to a new action and starts the matching animation for the current facing.
    private static void setAction(int action) {
        // Once the exit run (action 12) starts, no other action can replace it.
        if (playerAction == 12) {
            return;
        }
        switch (action) {
            case 0:
                Animator.play(playerAnim, commonSprites[facing == 1 ? 4 : 14], 1);
                break;
            case 1:
                Animator.play(playerAnim, commonSprites[facing == 1 ? 5 : 15], 4);
                break;
            case 2:
                Animator.play(playerAnim, commonSprites[facing == 1 ? 1 : 11], 1);
                break;
            case 3:
                Animator.play(playerAnim, commonSprites[facing == 1 ? 0 : 10], 1);
                break;
            case 6:
                Animator.play(playerAnim, commonSprites[facing == 1 ? 9 : 19], 1);
                break;
            case 7:
                // Falling always leaves any object the player stood on.
                activeEntity = -1;
                Animator.play(playerAnim, commonSprites[facing == 1 ? 6 : 16], 1);
                break;
            case 8:
                Animator.play(playerAnim, commonSprites[facing == 1 ? 9 : 19], 1);
                break;
            case 9:
                Animator.play(playerAnim, commonSprites[facing == 1 ? 3 : 13], 1);
                break;
            case 10:
                Animator.play(playerAnim, commonSprites[facing == 1 ? 2 : 12], 1);
                break;
            case 11:
                Animator.play(playerAnim, commonSprites[20], 1);
                break;
            case 13:
                Animator.play(playerAnim, commonSprites[facing == 1 ? 24 : 23], 1);
                break;
            case 15:
                Animator.play(playerAnim, commonSprites[facing == 1 ? 25 : 26], 1);
                // Action 15 stops all movement.
                airSpeedX = 0;
                speedY = 0;
                speedX = 0;
                break;
            default:
                break;
        }
        // playerAction holds the current action number and is the value that updatePlayer switches on.
        // The action tick counter restarts with every change.
        playerAction = action;
        actionTicks = 0;
    }

    /**
     * Reapplies the current action so its animation matches the new facing; this also restarts
     * actionTicks.
     */
    private static void setDirection(int direction) {
        if (direction != facing) {
            facing = direction;
            setAction(playerAction);
        }
    }

    private static void updatePlayer() {
        // With input locked the player is not updated at all, so prevPlayerX/Y keep the values
        // updateFrame copied.
        if (inputLocked) {
            return;
        }
        if (freeMove) {
            // Keys move the player directly, without physics.
            if (GameCanvas.isKeyDown(1)) {
                playerY -= freeMoveStep;
            }
            if (GameCanvas.isKeyDown(2)) {
                playerY += freeMoveStep;
            }
            if (GameCanvas.isKeyDown(4)) {
                playerX -= freeMoveStep;
            }
            if (GameCanvas.isKeyDown(8)) {
                playerX += freeMoveStep;
            }
            return;
        }
        // Saved before any movement so collision code can tell the direction of this tick's
        // motion.
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        frameMove = 0;
        actionTicks++;
        boolean left = GameCanvas.isKeyDown(4);
        boolean right = GameCanvas.isKeyDown(8);
        // Holding both left and right counts as neither.
        if (left && right) {
            right = false;
            left = false;
        }
        // Recoil (10) and action 15 keep their facing.
        if (playerAction != 10 && playerAction != 15) {
            if (left) {
                setDirection(-1);
            }
            if (right) {
                setDirection(1);
            }
        }
        // Jumps are only taken from ground actions (below 7) or action 15; key bit 1 jumps
        // straight, 256 leftward and 512 rightward.
        if (playerAction < 7 || playerAction == 15) {
            if (GameCanvas.wasKeyPressed(1)) {
                jump(1);
                return;
            }
            if (GameCanvas.wasKeyPressed(256)) {
                jump(0);
                return;
            }
            if (GameCanvas.wasKeyPressed(512)) {
                jump(2);
                return;
            }
        }
        switch (playerAction) {
            case 0:
                if (checkSpecialMove()) {
                    return;
                }
                if (actionTicks >= 30) {
                    setAction(1);
                }
                // falls through
            case 1:
                if (checkSpecialMove()) {
                    return;
                }
                // Key bit 16 enters action 3 and tilts the view up; key bit 2 enters action 2 and
                // tilts it down.
                if (GameCanvas.isKeyDown(16)) {
                    setAction(3);
                    adjustTilt(0);
                } else if (GameCanvas.isKeyDown(2)) {
                    setAction(2);
                    adjustTilt(1);
                } else {
                    if (left) {
                        speedX = -acceleration;
                        setAction(5);
                        // This recursive call runs the walking logic for the new action within the
                        // same frame; setAction has already changed playerAction, so it cannot loop
                        // back here.
                        updatePlayer();
                        return;
                    }
                    if (right) {
                        speedX = acceleration;
                        setAction(5);
                        updatePlayer();
                        return;
                    }
                }
                break;
            case 2:
                // In action 2, adding key 16 can start a charge.
                if (GameCanvas.isKeyDown(16) && checkSpecialMove()) {
                    return;
                }
                if (GameCanvas.isKeyDown(2)) {
                    adjustTilt(1);
                    break;
                }
                setAction(0);
                break;
            case 3:
                if (GameCanvas.isKeyDown(16)) {
                    adjustTilt(0);
                    break;
                }
                setAction(0);
                break;
            case 5:
                {
                    if (GameCanvas.isKeyDown(2)) {
                        setAction(6);
                        updatePlayer();
                        return;
                    }
                    // This branch covers moving left, or standing with facing -1.
                    if (speedX <= 0 && (speedX != 0 || facing <= 0)) {
                        if (speedX < 0 || speedX == 0 && facing < 0) {
                            if (left) {
                                // Holding the way of travel adds 48 per tick; the opposite key
                                // brakes by 384; no key slows by 48, e.g. 1536 reaches 0 after 32
                                // ticks.
                                speedX -= 48;
                            } else if (right) {
                                speedX += 384;
                            } else {
                                speedX += 48;
                                if (speedX >= 0) {
                                    speedX = 0;
                                    setAction(0);
                                    return;
                                }
                            }
                            // The normal cap applies unless boosting; a boost ends once speed
                            // falls under runMaxSpeed.
                            if (!boosting) {
                                if (speedX < -runMaxSpeed) {
                                    speedX = -runMaxSpeed;
                                }
                            } else {
                                if (speedX < -boostMaxSpeed) {
                                    speedX = -boostMaxSpeed;
                                }
                                if (speedX > -runMaxSpeed) {
                                    boosting = false;
                                }
                            }
                        }
                    } else {
                        if (right) {
                            speedX += 48;
                        } else if (left) {
                            speedX -= 384;
                        } else {
                            speedX -= 48;
                            if (speedX <= 0) {
                                speedX = 0;
                                setAction(0);
                                return;
                            }
                        }
                        if (!boosting) {
                            if (speedX > runMaxSpeed) {
                                speedX = runMaxSpeed;
                            }
                        } else {
                            if (speedX > boostMaxSpeed) {
                                speedX = boostMaxSpeed;
                            }
                            if (speedX < runMaxSpeed) {
                                boosting = false;
                            }
                        }
                    }
                    // At full running speed the fast-run set plays, otherwise the walk set.
                    if ((speedX > 0 ? speedX : -speedX) >= runMaxSpeed) {
                        Animator.switchTo(playerAnim, commonSprites[facing == 1 ? 8 : 18], 1);
                    } else {
                        Animator.switchTo(playerAnim, commonSprites[facing == 1 ? 6 : 16], 1);
                    }
                    moveAlongTrack();
                    break;
                }
            case 6:
                {
                    // Rolling only slows by 48 per tick; on stopping it becomes action 2 if the
                    // down key is held, else idle.
                    boolean stopped = false;
                    if (speedX <= 0 && (speedX != 0 || facing <= 0)) {
                        if (speedX < 0 || speedX == 0 && facing < 0) {
                            speedX += 48;
                            if (speedX >= 0) {
                                stopped = true;
                            }
                        }
                    } else {
                        speedX -= 48;
                        if (speedX <= 0) {
                            stopped = true;
                        }
                    }
                    if (stopped) {
                        speedX = 0;
                        if (GameCanvas.isKeyDown(2)) {
                            setAction(2);
                        } else {
                            setAction(0);
                        }
                    }
                    moveAlongTrack();
                    break;
                }
            case 9:
                // A spring launch becomes a normal fall once speedY turns downward.
                if (speedY > 0) {
                    // Entering the descent plays the falling animation at 2 ticks a frame, and
                    // then shares the airborne update below.
                    setAction(7);
                    Animator.ticksPerFrame[playerAnim] = 2;
                }
                // falls through
            case 7:
            case 8:
            case 10:
                updateAirborne();
                break;
            case 11:
                // Falling out of the level: lose a life or end the game.
                if ((playerY >> 6) - 30 > viewBottom) {
                    if (lives > 0 && !timeOver) {
                        gameState = 3;
                    } else {
                        endTime = System.currentTimeMillis();
                        gameState = 4;
                    }
                }
                // The death fall ignores collision and adds gravity of 224 per tick.
                playerY += speedY;
                speedY += 224;
                break;
            case 12:
                setDirection(1);
                if (playerAction == 12) {
                    // The exit run accelerates by 48 per tick with no cap.
                    speedX += 48;
                }
                if (speedX >= runMaxSpeed) {
                    Animator.switchTo(playerAnim, commonSprites[8], 1);
                } else {
                    Animator.switchTo(playerAnim, commonSprites[6], 1);
                }
                moveAlongTrack();
                // Ends the act when the player is one cell past the act's right edge.
                if (playerX > actWidthCells + 1 << 11) {
                    endTime = System.currentTimeMillis();
                    gameState = 5;
                }
                break;
            case 13:
                // Releasing keys 1024, 2048 and 2 launches the charge at boostSpeed in the facing
                // direction as a roll.
                if (!GameCanvas.isKeyDown(1024) && !GameCanvas.isKeyDown(2048) && !GameCanvas.isKeyDown(2)) {
                    boosting = true;
                    speedX = boostSpeed * facing;
                    setAction(6);
                    return;
                }
                break;
            default:
                break;
        }
        if (playerAction != 5 && playerAction != 6) {
            Animator.advance(playerAnim);
            return;
        }
        // Walking animation frame follows the distance covered.
        int max = Math.max(speedX, runMaxSpeed >> 1);
        walkPhase += Math.abs(max);
        walkPhase %= runMaxSpeed * 12;
        int frame = walkPhase / runMaxSpeed;
        Animator.setFrame(playerAnim, frame);
    }

    /**
     * A charge starts on key 1024 or 2048, or on keys 2 and 16 together; facing is set directly,
     * then the rest of the tick runs as action 13.
     */
    private static boolean checkSpecialMove() {
        if (!GameCanvas.isKeyDown(1024) && !GameCanvas.isKeyDown(2048) && (!GameCanvas.isKeyDown(2) || !GameCanvas.isKeyDown(16))) {
            return false;
        }
        facing = GameCanvas.isKeyDown(1024) ? -1 : facing;
        facing = GameCanvas.isKeyDown(2048) ? 1 : facing;
        setAction(13);
        updatePlayer();
        return true;
    }

    /**
     * Clears movement, rings and riding state before placing the player; setDirection(1) reapplies
     * the action if facing was -1.
     */
    private static void resetPlayer() {
        falling = false;
        airborne = false;
        hitFlag = false;
        scatteredCount = 0;
        hitTimer = 0;
        setRings(0);
        boosting = false;
        activeEntity = -1;
        lastEntity = -1;
        frameMove = 0;
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        airSpeedX = 0;
        speedY = 0;
        speedX = 0;
        setDirection(1);
    }

	/**
	 * Moves the grounded player by speedX one cell at a time, re-reading the height map per cell
	 * so the position follows the surface; hands over to moveAlongObject while standing on an
	 * object.
	 */
	private static void moveAlongTrack() {
		if (activeEntity >= 0) {
			moveAlongObject();
			return;
		}

		int cellX = playerX >> 11;
		int cellY = playerY >> 11;
		int inX = playerX - (cellX << 11);

		// dist is the move size this tick and limit the units left to the cell's edge in the
		// move's direction.
		int dir = speedX > 0 ? 1 : -1;
		int dist = speedX * dir;
		int limit = speedX < 0 ? inX : 2048 - (inX + 1);

		boolean looping = true;
		while (looping) {
			int tile;
			int cell = getCell(cellX, cellY);

			if ((tile = getTile(cell)) == -1) {
				// Standing exactly on a cell's top with an empty cell means the ground is in the
				// cell above; otherwise the cell below is checked, and an empty one starts a fall.
				if (playerY - (cellY << 11) == 0) {
					cellY--;
				} else {
					cellY++;
					if (getTile(getCell(cellX, cellY)) == -1) {
						playerX += dir;
						// Ground speed carries over as horizontal air speed, and speedY is set to
						// 224, the same gravity step added each airborne frame in
						// updateAirborne.
						airSpeedX = speedX;
						speedY = 224;
						if (playerAction == 6) {
							setAction(8);
						} else {
							setAction(7);
						}
						return;
					}
				}
				continue;
			}

			int rowBase = cellY << 11;
			byte[] heights = Renderable.slopeTable[tile];
			int inX2;
			if ((inX2 = playerX - (cellX << 11)) >= 0 && inX2 < 2048) {
				// Feet follow the slope: the height at this pixel column plus the cell's offset,
				// from the cell's top.
				playerY = rowBase + (heights[inX2 >> 6] + tileOffsets[cell] << 6);
				int turn;
				// For a sloped tile, facing one way scales speedX by the sine of angle + 90 (344 +
				// 90 wraps to 74, about 0.96) and facing the other adds 24 toward the facing.
				if ((turn = slopeAngles[tile]) != 0) {
					turn += 90;
					if ((turn > 180 && facing == 1) || (turn < 180 && facing == -1)) {
						speedX = (getSin(turn) * speedX) >> 10;
					} else if (turn > 180 && facing == -1) {
						speedX -= 24;
					} else if (turn < 180 && facing == 1) {
						speedX += 24;
					}
				}
			}

			if (dist == 0) {
				return;
			}
			// A move past the cell edge goes to the edge, then probe decides: -1 no ground so
			// fall, 0 a wall so stop, otherwise carry on a whole cell at a time.
			if (dist > limit) {
				playerX += limit * dir;
				int inX3 = inX2 + limit * dir;
				dist -= limit;

				playerY = rowBase + (heights[inX3 >> 6] + tileOffsets[cell] << 6);

				switch (probe(playerX, playerY, dir, 0, true)) {
					case -1 -> {
						playerX += dir;
						airSpeedX = speedX;
						speedY = 224;
						if (playerAction == 6) {
							setAction(8);
						} else {
							setAction(7);
						}
						looping = false;
						dist = 0;
					}
					case 0 -> {
						speedX = 0;
						dist = 0;
					}
					default -> {
						limit = 2048;
						cellX += dir;
					}
				}
			} else {
				playerX += dir * dist;
				dist = 0;
			}

			cellY = playerY >> 11;
		}
	}

	/**
	 * Moves the player along the object in activeEntity instead of the tile map; objectData holds
	 * records where +2/+3 are low position bytes, +7/+8 high bytes and +5 an index into platformSlots
	 * or actorData.
	 */
	private static void moveAlongObject() {
		byte type = objectData[activeEntity + 0];
		
		// Object origin in units: block position plus the doubled in-block offset.
		int startX = (((objectData[activeEntity + 2] * 200 / 100) & 0xFF) + (objectData[activeEntity + 7] << 8)) << 6;
		int startY = (((objectData[activeEntity + 3] * 200 / 100) & 0xFF) + (objectData[activeEntity + 8] << 8)) << 6;
		
		// The bars' walkways match updateObject: 128 pixels left for 74 and 16 right for 75, both
		// 128 pixels below.
		if (objectData[activeEntity + 0] == 74) {
			startX -= 8192;
			startY += 8192;
		} else {
			if (objectData[activeEntity + 0] == 75) {
				startX += 1024;
				startY += 8192;
			}
		}

		int kind = 0;
		int span = -1;

		switch (type) {
			// Boxes, goals and hazards act as flat kind 8; type 3 uses a fixed 48-pixel span.
			case 4, 15, 2 -> kind = 8;
			case 5 -> kind = 0;
			case 3 -> {
				kind = 7;
				span = 3072;
			}
			case 10 -> {
				int idx = objectData[activeEntity + 5] * 12;
				kind = actorData[idx + 7];
			}
			default -> {
				int idx = objectData[activeEntity + 5] * 7;
				kind = platformSlots[idx + 0];
				startX += platformSlots[idx + 3];
				startY += platformSlots[idx + 4];
			}
			case 74,
				75 -> kind = 23;
		}

		// span stays -1 unless the type sets an explicit span, so only then is the kind's width
		// looked up in kindWidths.
		if (span == -1) {
			span = kindWidths[kind] << 6;
		}

		int dir = speedX > 0 ? 1 : -1;
		int remain = speedX * dir;
		
		while (remain > 0) {
			int cellX = playerX >> 11;
			int inX = playerX - (cellX << 11);
			// Steps cell by cell as moveAlongTrack does; probe 0 blocks, 1 means solid ground to
			// step onto, which ends the ride.
			int step = speedX < 0 ? inX : 2048 - (inX + 1);

			if (remain > step) {
				playerX += step * dir;
				remain -= step;

				switch (probe(playerX, playerY, dir, 0, true)) {
					case 0 -> {
						speedX = 0;
						remain = 0;
					}
					case 1 -> {
						playerX += 64 * dir;
						activeEntity = -1;
						snapToGround();
						setAction(5);
						return;
					}
					default -> {
						playerX += dir;
						remain--;
					}
				}
			} else {
				playerX += dir * remain;
				remain = 0;
			}
		}

		// Leaving the object's span starts a fall, keeping ground speed as air speed.
		if (playerX < startX || playerX > startX + span) {
			activeEntity = -1;
			airSpeedX = speedX;
			speedY = 224;
			if (playerAction == 6) {
				setAction(8);
			} else {
				setAction(7);
			}
			return;
		}

		// On kind 84 the player is held 32 pixels in from its left edge.
		if (type == 84) {
			playerX = startX + 2048;
		}
		playerY = startY + surfaceHeight(kind, playerX - startX);
	}

	private static void jump(int direction) {
		short val;

		// Riding an object or in action 15 the jump is straight up from a flat angle.
		if (activeEntity >= 0 || playerAction == 15) {
			val = slopeAngles[0];
		} else {
			int cellX = playerX >> 11;
			int cellY = playerY >> 11;
			int tile;
			
			// On an empty cell the slope is taken from the cell below; with no ground there, the
			// slope of tile 0
			if ((tile = getTile(getCell(cellX, cellY))) == -1) {
				int below = getCell(cellX, cellY + 1);
				tile = getTile(below);
			}
			
			// No solid cell below either (-1 or -2) uses shape 0's angle.
			val = slopeAngles[Math.max(tile, 0)];
		}
		
		// Action 15 first lifts the player 10 pixels.
		if (playerAction == 15) playerY -= 640;

		// All jumps use power 1664; launch splits it by the slope angle.
		launch(direction, val, 1664);
	}

	/**
	 * Splits power into horizontal and vertical parts by the surface angle and adds the current
	 * ground speed; direction 0 or 2 adds a further 96 sideways.
	 */
	private static void launch(int direction, int angle, int power) {
		// Flat ground gives sin 0 = 0 and cos near 1024, so airSpeedX = speedX and speedY about
		// -1664.
		airSpeedX = ((getSin(angle) * power >> 10) + speedX);
		speedY = -(getCos(angle) * power >> 10);
		
		if (playerAction == 15) {
			// From action 15 the upward part is 1/16 stronger.
			speedY = -(getCos(angle) * (power + (power >> 4)) >> 10);
		}

		if (direction == 0) {
			airSpeedX -= 96;
		} else {
			if (direction == 2) {
				airSpeedX += 96;
			}
		}

		activeEntity = -1;
		// Records the take-off height so the camera holds still during the rise.
		saveJumpBase();
		setAction(8);
		// Runs one air step at once, so the jump moves on the tick it starts.
		updateAirborne();
	}

	private static void updateAirborne() {
		// Reaching the last cell row of the act kills the player via cause 4.
		if (playerY >= ((actHeightCells - 1) << 11)) {
			hurtPlayer(4);
			return;
		}

		boolean left = GameCanvas.isKeyDown(4);
		boolean right = GameCanvas.isKeyDown(8);

		if (left && right) {
			right = false;
			left = false;
		}

		// Keys 256 and 512 steer and turn the player in the air too.
		if (GameCanvas.isKeyDown(256) && !right) {
			left = true;
			setDirection(-1);
		} else {
			if (GameCanvas.isKeyDown(512) && !left) {
				right = true;
				setDirection(1);
			}
		}

		if (playerAction != 10 && playerAction != 11) {
			if (playerAction != 9 && !boosting) {
				// While still rising faster than 896, letting go of every jump key cuts the rise
				// to 896, giving a shorter jump.
				if (-896 > speedY) {
					// Releasing all jump keys cuts the upward speed
					if (!GameCanvas.isKeyDown(1) && !GameCanvas.isKeyDown(256) && !GameCanvas.isKeyDown(512)) {
						speedY = -896;
					}
				} else {
					GameCanvas.forgetPress(1);
					GameCanvas.forgetPress(256);
					GameCanvas.forgetPress(512);
				}
			}
			// Air control adds 96 per tick; from standstill 192; when reversing a further 192.
			if (left) {
				if (airSpeedX == 0) {
					airSpeedX -= 192;
				} else {
					airSpeedX -= 96;
					if (airSpeedX > 0) {
						airSpeedX -= 192;
					}
				}
			} else if (right) {
				if (airSpeedX == 0) {
					airSpeedX += 192;
				} else {
					airSpeedX += 96;
					if (airSpeedX < 0) {
						airSpeedX += 192;
					}
				}
			}
		}

		// boostMaxSpeed applies while boosting is set, runMaxSpeed otherwise.
		if (airSpeedX > runMaxSpeed && !boosting) {
			airSpeedX = runMaxSpeed;
		} else {
			if (airSpeedX > boostMaxSpeed && boosting) {
				airSpeedX = boostMaxSpeed;
			}
		}

		if ((airSpeedX < -runMaxSpeed) && (!boosting)) {
			airSpeedX = -runMaxSpeed;
		} else {
			if ((airSpeedX < -boostMaxSpeed) && (boosting)) {
				airSpeedX = -boostMaxSpeed;
			}
		}

		int baseX = playerX;
		int baseY = playerY;

		// While rising, collision is traced from the head, 30 pixels above the feet.
		if (speedY < 0) {
			baseY -= 30 << 6;
		}

		int cellX = baseX >> 11;
		int cellY = baseY >> 11;
		int inX = baseX - (cellX << 11);
		int inY = baseY - (cellY << 11);

		// stepX and stepY are the units left to the next cell edge in each axis.
		int stepX = airSpeedX <= 0 ? inX : 2048 - (inX + 1);
		int stepY = speedY <= 0 ? inY : 2048 - (inY + 1);

		int dirX = airSpeedX == 0 ? 0 : airSpeedX < 0 ? -1 : 1;
		int dirY = speedY == 0 ? 0 : speedY < 0 ? -1 : 1;

		int remX = airSpeedX;
		int remY = speedY;

		if (remX < 0) remX = -remX;
		if (remY < 0) remY = -remY;

		boolean landed = false;

		// Already on ground while falling lands at once.
		if (speedY > 0 && scanCollision(playerX, playerY, 0, 1, false) == 1) {
			landed = true;
		}

		while (remX > 0 || remY > 0) {
			if (landed) {
				boolean snapped = snapToGround();

				setAction(5);

				if (snapped) {
					moveAlongTrack();
				}
				updateScrollOffset();
				break;
			}

			// A move that stays inside the current cell needs no checks.
			if (remX <= stepX && remY <= stepY) {
				playerX += remX * dirX;
				playerY += remY * dirY;
				break;
			}

			// Compares stepX·remY with stepY·remX to find which edge is reached first without
			// division; e.g. stepX 300, remX 600, stepY 100, remY 400 gives 120000 against 60000,
			// so the y edge comes first and x moves 60000/400 = 150.
			int tx = stepX * remY;
			int ty = stepY * remX;

			if (tx < ty) {
				playerX += stepX * dirX;
				int moveY = remX == 0 ? 0 : tx / remX;

				playerY += moveY * dirY;
				remX -= stepX;
				remY -= moveY;

				stepX = 2048;
				stepY -= moveY;

				int hitX;
				// At a side edge: 0 is a wall, which stops horizontal motion; 1 is ground, which
				// lands.
				if ((hitX = probe(playerX, playerY, dirX, 0, false)) == 0) {
					remX = 0;
					airSpeedX = 0;
				} else if (hitX == 1) {
					playerX += dirX;
					landed = true;
				}
			} else {
				playerY += stepY * dirY;
				int moveX = remY == 0 ? 0 : ty / remY;
				playerX += moveX * dirX;

				remX -= moveX;
				remY -= stepY;

				stepX -= moveX;
				stepY = 2048;

				int hitY;
				// At a top or bottom edge: 0 stops vertical motion (a ceiling or floor); 1 lands
				// and walks the rest at ground speed.
				if ((hitY = probe(playerX, playerY, 0, dirY, false)) == 0) {
					remY = 0;
					speedY = 0;
				} else if (hitY == 1) {
					playerY += dirY;
					landed = true;

					speedX = airSpeedX;
					moveAlongTrack();
				}
			}
		}

		// Gravity of 224 per tick is added only while still airborne.
		if (!landed) {
			speedY += 224;
		}
	}

	/**
	 * Puts the feet on the slope surface of the current cell; returns false when the cell has no
	 * solid shape.
	 */
	private static boolean snapToGround() {
		int cellX = playerX >> 11;
		int cellY = playerY >> 11;

		int tile;
		int cell;

		if (!((tile = getTile(cell = getCell(cellX, cellY))) < 0 || tile >= 19)) {
			// Pixel column inside the 32-pixel cell, 0 to 31.
			int inX = (playerX >> 6) - (cellX << 5);
			playerY = ((cellY << 5) + (tileOffsets[cell] + Renderable.slopeTable[tile][inX])) << 6;
			updateScrollOffset();
			comboCount = 0;
			return true;
		}
		return false;
	}

	/**
	 * Handles a hit or death: a cause can clear blinking, invincible and shieldActive first; if
	 * blinking or invincible is still set nothing else happens.
	 */
	private static void hurtPlayer(int cause) {
		// Causes 1 to 4 clear protections in turn; 3 and 4 also remove the shield, and 4 removes
		// the rings, so it always kills.
		if (cause == 1) {
			blinking = false;
		}
		if (cause == 2) {
			blinking = false;
			invincible = false;
		}
		if (cause == 3 || cause == 4) {
			blinking = false;
			invincible = false;
			shieldActive = false;
		}
		if (cause == 4) {
			setRings(0);
		}
		if (invincible || blinking)
			return;
		// A shield absorbs the hit: the player recoils away from the facing and blinks for 70
		// ticks, keeping rings.
		if (shieldActive) {
			shieldActive = false;
			airSpeedX = (facing * -512);
			speedY = -1024;
			blinking = true;
			blinkTimer = 70;
			activeEntity = -1;
			setAction(10);
			updatePlayer();
			return;
		}

		comboCount = 0;

		// With no rings the hit kills: lives drop and the death fall (action 11) starts.
		if (rings == 0) {
			lives--;
			livesDirty = true;
			dirty = true;

			blinking = false;
			airSpeedX = 0;
			speedY = -1360;
			setAction(11);
		} else {
			int count;
			if ((count = rings) > 32) {
				count = 32;
			}

			int bi = 0;
			scatteredCount = count;
			lastScattered = (count - 1) * 4;

			// Scatter up to 32 pieces in two rings, alternating left and right
			int k = 0;
			for (; k < count; k++) {
				int radius;
				int slot;

				// Rings 0 to 16 fly out at radius 1024, later ones at 512; each pair shares an
				// angle mirrored left and right.
				if (k > 16) {
					radius = 512;
					slot = k - 16;
				} else {
					radius = 1024;
					slot = k;
				}

				// Angles are in hundredths of a degree: k = 0 gives 1125, i.e. 11 degrees, and k =
				// 1 its mirror 348.
				int ang = (slot >> 1) * 2250 + 1125;
				if ((k & 1) == 1) {
					ang = 36000 - ang;
				}

				int deg = (ang / 100);

				int sx = sineTable[deg] * radius >> 10;
				int sy = getCos(deg) * radius >> 10;

				// Rings start 2 pixels left of the feet and 34 above, the y offset also keeping
				// them clear of the 0 that marks a free slot.
				scatteredRings[bi + 0] = playerX - 128;
				scatteredRings[bi + 1] = playerY - (30 << 6) - 256;
				scatteredRings[bi + 2] = sx;
				scatteredRings[bi + 3] = -sy;
				bi += 4;
			}

			// The rings last 60 ticks; the player recoils and blinks 70 ticks.
			scatterTimer = 60;
			activeEntity = -1;
			setRings(0);

			blinking = true;
			blinkTimer = 70;

			airSpeedX = facing * -512;
			speedY = -1024;
			setDirection(facing * -1);
			setAction(10);
		}

		Effects.play();
	}

	// Returns -2 outside the map, -1 for an empty cell
	private static int getCell(int cellX, int cellY) {
		if (cellX < 0 || cellY < 0) return -2;
		if (cellY >= actHeightCells) return -2;
		
		// Columns past the act's right edge repeat the last two, e.g. width 80 maps 85 to 83, 81,
		// then 79.
		if (cellX >= actWidthCells) {
			return getCell(cellX - 2, cellY);
		}

		// The map is made of 8x8-cell blocks; each blockChunks entry covers two horizontally
		// adjacent cells, chosen by the low bit of subX.
		int tx = cellX >> 3;
		int ty = cellY >> 3;
        
		int blockIdx = tx + (ty * mapWidth);
		int base = actCells[blockIdx] << 5;

		int subX = cellX - (tx << 3);
		int subY = cellY - (ty << 3);

		int nibble = subX & 1;
		short glyph = blockChunks[base + (subX >> 1) + (subY << 2)];
		short cell = -1;

		// A negative chunk id is empty; codes 255 and 127 are also read as empty.
		if (glyph >= 0) {
			if (((glyph << 1) + nibble) >= chunkTiles.length) return -1; // Check bounds
			if ((cell = chunkTiles[(glyph << 1) + nibble]) == 255) cell = -1;
			if (cell == 127) cell = -1;
		}

		return cell;
	}

	/**
	 * Passes -1 and -2 through and returns -1 for codes beyond tileShapes.
	 */
	private static int getTile(int cell) {
		int tile = cell;
		if(cell >= tileShapes.length) return -1;
		if (cell >= 0) {
			tile = tileShapes[cell];
		}
		return tile;
	}

	/**
	 * Tests a point nudged by (dx, dy): the floor check when dy is not negative, the head or wall
	 * check when it is not positive. 0 means blocked, 1 ground to stand on, -1 nothing.
	 */
	private static int probe(int x, int y, int dx, int dy, boolean checkOnly) {
		int nx = x + dx;
		int ny = y + dy;
		int hit = -1;

		if (dy >= 0 && (hit = scanCollision(nx, ny, dy, 1, checkOnly)) == 0) {
			return 0;
		}

		if (dy <= 0 && scanCollision(nx, ny, dy, 0, checkOnly) == 0) {
			return 0;
		}

		return hit;
	}

	/**
	 * The third argument is the vertical direction probe passed and the fourth the mode, 1 for
	 * floor, 0 for head or wall; the point is in units.
	 */
	private static int scanCollision(int x, int y, int dx, int dy, boolean checkOnly) {
		int cx = x >> 6;
		int cy = y >> 6;

		// In mode 0 the test point rises 15 pixels for a sideways check or 30 (head height) for a
		// vertical one.
		if (dy == 0) {
			if (dx == 0) {
				cy -= 15;
			} else {
				cy -= 30;
			}
		}

		int tileX = cx >> 5;
		int tileY = cy >> 5;
		int inX = cx - (tileX << 5);
		int inY = cy - (tileY << 5);

        int cell;
		int tile = getTile(cell = getCell(tileX, tileY));
		int out = -1;

		// On a cell boundary the neighbouring slope cell is checked instead
		if (checkOnly && dy == 1 && tile == -1) {
			if (inY == 0) {
				int upCell;
				int upTile;
				// At a cell's top row the cell above is tried if its offset is not negative;
				// elsewhere the cell below if its offset is not positive, so slopes crossing cell
				// edges are found.
				if ((upTile = getTile(upCell = getCell(tileX, tileY - 1))) >= 0 && upTile < 19 && tileOffsets[upCell] >= 0) {
					cell = upCell;
					tile = upTile;
					inY += 32;
				}
			} else {
				int downCell;
				int downTile;
				if ((downTile = getTile(downCell = getCell(tileX, tileY + 1))) >= 0 && downTile < 19 && tileOffsets[downCell] <= 0) {
					cell = downCell;
					tile = downTile;
					inY -= 32;
				}
			}
		}

		if (tile != -2) {
			if (tile == -1 || tile >= 19) return out;
            
			// Surface height in pixels from the cell's top.
			int surface = Renderable.slopeTable[tile][inX] + tileOffsets[cell];
			
			if (checkOnly) {
				// A solid cell above the tested one means a wall.
				if (getTile(getCell(tileX, tileY - 1)) != -1) return 0;

				if (dy == 1) {
					// Ground counts when the point is at most 12 pixels below the surface, which
					// lets the player walk up small steps.
					if (inY <= surface + 12) return 1;
					return 0;
				} 
				if (inY > surface) {
					out = 0;
				}
				return out;
			}
			
			int belowTile = getTile(getCell(tileX, tileY + 1));
			if (getTile(getCell(tileX, tileY - 1)) != -1) return 0;

			// Shapes 15 and 18 always land.
			if (tile == 15 || tile == 18) return 1;
			if (currentZone == 0 && dx < 0) {
				if(tile != -1) out = 0;
			}

			if (dy != 1) return out;

			// In the air, a floor counts only while falling.
			if (inY <= surface + 12 && speedY > 0) return 1;
			if (speedY <= 0 && belowTile != 0) return out;
		}
		return 0;
	}

	/**
	 * Lands the player on an object whose surface top-left is (tx, ty) in pixels when the player
	 * is inside its span and close enough in height; sets activeEntity and the matching ground
	 * action.
	 */
	private static void landOn(int objIndex, int type, int tx, int ty) {
		int baseX = tx << 6;
		int baseY = ty << 6;
		int w;

		// The default takes the width from kindWidths and adds the slot's x and y offsets; the
		// listed kinds differ.
		switch (type) {
			default -> {
				w = kindWidths[type] << 6;

				int idx = objectData[objIndex + 5] * 7;
				baseX += platformSlots[idx + 3];
				baseY += platformSlots[idx + 4];
			}
			case 8, 19, 23 -> w = kindWidths[type] << 6;
			case 30 -> {
				int idx = objectData[objIndex + 5] * 7;
				w = (kindWidths[type] << 6) - Math.abs(platformSlots[idx + 3]);
				if (objectData[objIndex + 1] == 1) {
					baseX += platformSlots[idx + 3];
				}
			}
			case 7 -> {
				w = 3;
				byte b;
				if ((b = objectData[objIndex + 1]) == -1) {
					w = 17;
				} else {
					int low = b & 3;
					if (b > 0) {
						w = low;
					}
				}
				// Widths for type 7 are in 16-pixel steps: id -1 gives 17 (272 pixels), id 0 gives
				// 3 (48), and a positive id its low two bits, e.g. 2 gives 32 pixels.
				w *= 16 << 6;
			}
			case 18 -> {
				w = kindWidths[type] << 6;
				// In act 1 kind 18 is three times as wide and only its y offset applies.
				if (currentAct == 1) w *= 3;

				baseY += platformSlots[(objectData[objIndex + 5] * 7) + 4];
			}
		}

		// The span is half-open, so a player at baseX + w is off it.
		if (playerX < baseX || playerX >= (baseX + w)) {
			return;
		}

        int topY = -1;
		// If the previous x was also on the object, topY is the surface there and the player must
		// have been at or above it.
		if (prevPlayerX >= baseX && prevPlayerX < (baseX + w) && (topY = surfaceHeight(type, prevPlayerX - baseX)) >= 0) {
			topY += baseY;
		}

		int floorY = surfaceHeight(type, playerX - baseX) + baseY;
		// Otherwise the feet may be up to 18 pixels (1152 units) below the surface; they may never
		// be more than 18 pixels above it.
		boolean aboveFloor = (topY < 0) && (playerY <= (floorY + 1152)) || prevPlayerY <= topY;
		boolean belowFloor = playerY >= (floorY - 1152);

		if (!aboveFloor || !belowFloor) {
			return;
		}

		// Stood-on crumbling kinds 24 and 25 no longer snap the feet.
		if (type != 24 && type != 25) {
			playerY = floorY;
		} else if (objectData[objIndex + 4] != 1) {
			playerY = floorY;
		}
		
		// Landing from the air keeps the horizontal air speed as ground speed.
		if (playerAction != 5 && playerAction != 6) {
			speedX = airSpeedX;
		}
		
		activeEntity = objIndex;
		updateScrollOffset();
		comboCount = 0;

        int kind;
		// Categories 1, 5 and 6 start moving on the first landing.
		if (((kind = kindCategories[type]) == 1 || kind == 5 || kind == 6) && objectData[objIndex + 4] == 0) {
			objectData[objIndex + 4] = 1;
		}

		// Kinds 20 and 21 keep the player rolling, 16 and 9 make him stand, all others walk.
		if (type == 20 || type == 21) {
			if (playerAction != 8) {
				setAction(8);
				return;
			}
		} else {
			if (type == 16 || type == 9) {
				setAction(0);
				return;
			}
			setAction(5);
		}
	}

	/**
	 * Returns the surface height in units from the object's top at a horizontal offset in units;
	 * shapeless kinds return 2 pixels (128), or 0 for kind 7.
	 */
	private static int surfaceHeight(int type, int offset) {
		if (kindSpriteIndices[type] == -1) {
			if (type != 6 &&
					type != 4 &&
					type != 23 &&
					type != 27) {
				if (type == 7) {
					return 0;
				}
				return 128;
			}
			return 128;
		}

		// Kind 18 uses the offset stored for cell code 80.
		if (type == 18) {
			return tileOffsets[80] << 6;
		} else {
			if (type != 6 && type != 4) {
                int cell;
				if ((cell = getTileAt(type, offset)) == -1) {
					return 0;
				}

				int tile = getTile(cell);
                int col;
                // colBase rounds the pixel column down to its cell, so col - colBase is 0..31.
                int colBase = (col = offset >> 6) >> 5 << 5;
				return (tileOffsets[cell] + Renderable.slopeTable[tile][col - colBase]) << 6;
			} else {
				return 128;
			}
		}
	}

	/**
	 * Finds the solid cell code under a horizontal offset (units) in the first row of the kind's
	 * shape layout; -1 if not solid.
	 */
	private static int getTileAt(int type, int offset) {
		int shape = kindSpriteIndices[type];
		short[] rows = animatedTileLayers[shape];
        int col;
        // rows holds one entry per 64 pixels, i.e. two cells; half selects which of the two
        // chunkTiles codes applies.
        int half = ((col = offset >> 6) >> 5) & 1;

        short cellRef;
		int tile;
		// col >> 6 picks the 64-pixel chunk and half its 32-pixel half.
		if ((tile = getTile(cellRef = chunkTiles[(rows[col >> 6] << 1) + half])) >= 0 && tile < 19) {
			return cellRef;
		}

		return -1;
	}

	/**
	 * Converts a pixel rectangle into units for contactSide.
	 */
	private static int hitTest(int x, int y, int dx, int dy) {
		return contactSide(x << 6, y << 6, dx << 6, dy << 6);
	}

	// Returns the side (0-3) through which the player meets the given rectangle,
	// -1 if there is no overlap and -2 if no side can be chosen.
	private static int contactSide(int x,int y,int w,int h) {
		int exit=-1;
		int ex=x+w;
		int ey=y+h;
		// The player's box is taken as reaching 832 right and 1152 left of playerX, and 1920 up to
		// 64 up from playerY, so these offsets must match the values pushOut uses.
		boolean inx = (playerX + 832 >= x && playerX - 1152 < ex);
		boolean iny = (playerY - 64 >= y && playerY - 1920 < ey);
		if(inx && iny){
			int dx=-1;
			int dy=-1;
			
			// Motion this tick decides the side: left and top are the horizontal and vertical
			// moves.
			int left=playerX-prevPlayerX;
			int top=playerY-prevPlayerY;
			if(left > 0)
				dx = (x+left)-(playerX+832);
			else if(left < 0)
				dx = (playerX-1152)-((left+ex));
			if(top > 0)
				dy = (y+top)-(playerY-64);
			else if(top < 0)
				dy = (playerY-1920)-((top+ey));
			// When both axes qualify, dx·|top| against dy·|left| (cross-multiplied to avoid
			// division) picks one and drops the other.
			if(dx >= 0 && dy >= 0){
				if(dx*(top>0?top:-top) > dy*(left>0?left:-left))
					dx=-1;
				else
					dy=-1;	
			}
			// 0 landed from above, 2 hit from below, 3 moved right into it, 1 moved left into it,
			// -2 no motion to judge by.
			if(dy >= 0)
				exit = top>0?0:2;
			else if (dx >= 0)
				exit = left>0?3:1;
			else
				exit	= -2;
		}
		return exit;
	}	
	/**
	 * Moves the player out of a rectangle through the given side, sized in pixels, and stops the
	 * matching speed when asked.
	 */
	private static void pushOut(int side,int left,int top,int width,int height,boolean resetVelocity){
		int x=left<<6;
		int y=top<<6;
		int w=width<<6;
		int h=height<<6;
		switch(side) {
		case 0:
			playerY=y;
			if(resetVelocity)
				speedY=0;
			break;
		case 1:
			playerX=x+w+1152;
			if(resetVelocity)
				speedX=airSpeedX=0;
			break;
		case 2:
			playerY=y+h+1920;
			playerY=prevPlayerY;
			// Hitting from below restores the previous y and reverses three quarters of the speed,
			// e.g. -800 becomes 600.
			if(resetVelocity)
				speedY=-(speedY-(speedY>>2));
			break;
		case 3:
			playerX=x-896;
			if(resetVelocity)
				speedX=airSpeedX=0;
			break;
		}		
	}
	/**
	 * Throws the player up at 1664 and back into a jump: away from the boss by 832 when
	 * fromFacing, else with air speed capped to 416 either way.
	 */
	private static void bounceOff(boolean fromFacing) {
		if(fromFacing){
			if(bossFacing==0)
				airSpeedX=-832;
			else if(bossFacing==1)
				airSpeedX=832;
				speedY=-1664;
		}else{
			if(airSpeedX<0)
				airSpeedX=Math.max(airSpeedX,-416);
			else if(airSpeedX>0)
				airSpeedX=Math.min(airSpeedX,416);
				speedY=-1664;
		}
		setAction(8);
		updateAirborne();

	}	
	/**
	 * Updates objects in blocks within 4 of the view, then off-screen moving platforms, then the
	 * held record, then the ring and box animations.
	 */
	private static void updateObjects(){
		int left=scrollX>>8;
		int top=scrollY >> 8;
		int right=viewRight >> 8;
		int bottom=viewBottom >> 8;
		left-=4;
		top-=4;
		right+=4;
		bottom+=4;
		if(left<0)
			left=0;
		if(top<0)
			top=0;
		if(right>=mapWidth)
			right=mapWidth-1;
		if(bottom>=mapHeight)
			bottom=mapHeight-1;
		int j=top;
		while(j<=bottom){
			int i=left;
			while(i<=right){
				updateCellObjects(i,j);
				i++;
			}
			j++;
		}
		// A moving record still flagged 0 was not stepped by updateObject this tick, so it steps
		// here with x and y 0; the flag is cleared for the next tick.
		for(int i=0;i<movingRecords.length;i++){
			int index=movingRecords[i];
			int	count=objectData[index+1];
			int code=objectData[index+5]*7;
			if(platformSlots[code+2]==0)
				stepPlatform(index, count, 0, 0);
			platformSlots[code+2]=0;
		}
		// The held record drops its hold once it reaches state 2.
		if(heldRecord!=-1){
			if(objectData[heldRecord+4]==2)
				heldRecord=-1;
			else{
				updateObject(heldRecord,objectData[heldRecord+7]<<8,objectData[heldRecord+8]<<8);	
			}
		}
		Animator.advance(ringAnim);
		Animator.advance(boxAnim);
	}
	/**
	 * Updates every record of one block except the held one, passing the block's pixel top-left.
	 */
	private static void updateCellObjects(int col,int row) {
		int index=0;
		if(
		(index=col+row*mapWidth) < objectCounts.length){	
			int count=objectCounts[index];
			int spriteDataIndex=objectOffsets[index];				
			int x=col<<8;
			int y=row<<8;
			for(int k=0;k<count;k++,spriteDataIndex+=9)
				if(spriteDataIndex!=heldRecord)
					updateObject(spriteDataIndex, x, y);	
		}
	}

    /**
     * Steps one actor record in objectData (record starts at index) and its seven-int slot in
     * platformSlots (slot number read from byte index+5). When this actor is the one under the player,
     * it also moves the player and may end the ride via setAction(7).
     */
    private static void stepPlatform(int index, int scale, int x, int y) {
        // scaled is the id doubled, in pixels, used as range or target.
        int scaled = 200 * scale / 100;
        int reset = 0;
        int moving;
        boolean hit = false;
        int base = objectData[index + 5] * 7;
        int type = platformSlots[base + 0];
        switch (moving = kindCategories[type]) {
            // Category 5 slides out diagonally: x moves toward scaled·64 by 288 per tick and y is
            // half of |x|, e.g. id 32 needs 15 ticks to reach 4096.
            case 5: {
                scaled <<= 6;
                int speed;
                if ((speed = platformSlots[base + 3]) != scaled) {
                    int step = (scaled > 0) ? 288 : -288;
                    int next = speed + step;
                    if ((step > 0 && next > scaled) || (step < 0 && next < scaled)) {
                        next = scaled;
                    }
                    if (activeEntity == index) {
                        playerX += next - platformSlots[base + 3];
                        playerY += Math.abs(next / 2) - platformSlots[base + 4];
                        playerX = (playerX & ~127) | (next & 127);
                    }
                    platformSlots[base + 3] = next;
                    platformSlots[base + 4] = Math.abs(next / 2);
                    break;
                }
                x += platformSlots[base + 3] >> 6;
                y += platformSlots[base + 4] >> 6;
            }
            // once at the target speed, continues into the case 1 handling
            case 1: {
                // Falling: speed grows 224 per tick and the y offset by the speed.
                platformSlots[base + 6] += 224;
                platformSlots[base + 4] += platformSlots[base + 6];
                int size = kindWidths[type];
                if (x >= scrollX - size && x <= viewRight && y >= scrollY - 32 && y <= viewBottom) {
                    if (activeEntity == index) {
                        // The rider is released once the fall exceeds 1344 per tick, otherwise
                        // carried down.
                        if (platformSlots[base + 6] > 1344) {
                            speedY = 1344;
                            reset = 1;
                        } else {
                            playerY += platformSlots[base + 6];
                        }
                    }
                } else {
                    // Off screen, a fall past the map bottom resets the offset; category 1 returns
                    // to state 0 to fall again later, others are gone (state 2).
                    if ((y = (y << 6) + platformSlots[base + 4]) >> 14 > mapHeight) {
                        platformSlots[base + 4] = 0;
                        platformSlots[base + 6] = 0;
                        objectData[index + 4] = (byte) ((moving == 1) ? 0 : 2);
                    }
                    reset = 1;
                }
                break;
            }
            case 8:
                hit = movePlatform(x, y, scaled, index, 8, 48, 6);
                break;
            case 4: {
                int offset = platformSlots[base + 4];
                int speed = platformSlots[base + 6];
                // Category 4 phases: 0 sinks with speed growing 128 per tick to 32 pixels, 1 waits
                // 20 ticks, 2 rises back, 3 waits 20.
                switch (platformSlots[base + 1]) {
                    case 0:
                        speed += 128;
                        offset += speed;
                        if (offset > 2048) {
                            offset = 2048;
                            platformSlots[base + 2] = 20;
                            platformSlots[base + 1] = 1;
                        }
                        break;
                    case 1:
                        platformSlots[base + 2]--;
                        if (platformSlots[base + 2] == 0) {
                            speed = 0;
                            platformSlots[base + 1] = 2;
                        }
                        break;
                    case 2:
                        speed += 128;
                        offset -= speed;
                        if (offset <= 0) {
                            offset = 0;
                            platformSlots[base + 2] = 20;
                            platformSlots[base + 1] = 3;
                        }
                        break;
                    case 3:
                        platformSlots[base + 2]--;
                        if (platformSlots[base + 2] == 0) {
                            speed = 0;
                            platformSlots[base + 1] = 0;
                        }
                        break;
                    default:
                        break;
                }
                platformSlots[base + 4] = offset;
                platformSlots[base + 6] = speed;
                break;
            }
            case 9: {
                int phase;
                // Category 9 crumbles: phase 0 becomes 1 with a 5-tick countdown, then phase 2
                // falls with gravity 168.
                if ((phase = platformSlots[base + 1]) == 2) {
                    platformSlots[base + 6] += 168;
                    platformSlots[base + 4] += platformSlots[base + 6];
                    if ((y = (y << 6) + platformSlots[base + 4]) >> 14 > mapHeight) {
                        platformSlots[base + 4] = 0;
                        platformSlots[base + 6] = 0;
                        objectData[index + 4] = 2;
                        platformSlots[base + 1] = 0;
                    }
                    if (activeEntity == index) {
                        // The rider falls on his own once the fall speed passes 448.
                        if (platformSlots[base + 6] > 448) {
                            speedY = platformSlots[base + 6];
                            reset = 1;
                        } else {
                            playerY += platformSlots[base + 6];
                        }
                    }
                }
                if (phase == 0) {
                    platformSlots[base + 1] = 1;
                    platformSlots[base + 2] = 5;
                } else if (phase == 1) {
                    platformSlots[base + 2]--;
                    if (platformSlots[base + 2] == 0) {
                        platformSlots[base + 1] = 2;
                    }
                }
                break;
            }
            case 10:
                if (activeEntity == index) {
                    // Speed per 256 units gives the turn; any nonzero speed adds 2 more in the
                    // opposite direction, e.g. speedX = 512 gives -2 - 2 = -4.
                    int turn = -(speedX / 256);
                    if (speedX != 0) {
                        turn += (speedX > 0) ? -2 : 2;
                    }
                    if (platformSlots[base + 4] + (turn / 2 << 6) <= objectData[index + 1] * 32 << 6) {
                        // The tilt counter stays 0..19 (adding 20 keeps it non-negative); the y
                        // offset moves half the turn in pixels.
                        platformSlots[base + 2] = (platformSlots[base + 2] + 20 + turn) % 20;
                        platformSlots[base + 4] += turn / 2 << 6;
                    } else {
                        reset = 1;
                    }
                    // Feet follow the tilted surface at the player's offset.
                    playerY = (y << 6) + platformSlots[base + 4] + surfaceHeight(type, playerX - (x << 6));
                    hit = true;
                }
                break;
            case 6:
                hit = movePlatform(x, y, scaled, index, 32, 288, 9);
                break;
            case 7:
                hit = movePlatform(x, y, scaled, index, 32, 288, 9);
                break;
            case 3:
                hit = movePlatform(x, y, scaled, index, 32, 288, 9);
                break;
            case 2:
                hit = movePlatform(x, y, scaled, index, 32, 288, 9);
                break;
            case 11: {
                // Category 11 origin in pixels, with a 128-pixel side margin for the screen test.
                int originX = (objectData[index + 7] << 8) + objectData[index + 2] * 200 / 100;
                int originY = (objectData[index + 8] << 8) + objectData[index + 3] * 200 / 100;
                boolean offScreen = !(originX >= scrollX - 128 && originX <= viewRight + 128
                        && originY >= scrollY - 32 && originY <= viewBottom);
                if (objectData[index + 4] == 1) {
                    // In state 1 the x offset moves by slot 5 each tick until 128 pixels out (left
                    // for id 0, right for id 1); off screen it resets to state 0.
                    if (objectData[index + 1] == 0 && platformSlots[base + 3] > -8192) {
                        platformSlots[base + 3] += platformSlots[base + 5];
                        break;
                    }
                    if (objectData[index + 1] == 1 && platformSlots[base + 3] < 8192) {
                        platformSlots[base + 3] += platformSlots[base + 5];
                        break;
                    }
                    if (offScreen) {
                        platformSlots[base + 3] = 0;
                        objectData[index + 4] = 0;
                    }
                }
                break;
            }
            default:
                break;
        }
        if (activeEntity == index) {
            if (hit && playerAction != 10) {
                boolean forward = scaled > 0;
                boolean rising = (platformSlots[base + 1] == 1 || platformSlots[base + 1] == 2);
                // When the move reports a hit, certain combinations of range sign and slot 1, or
                // kind 27 always, kill the rider with cause 4 if the cell at head height, 30
                // pixels up, is solid.
                if (((forward && rising) || (!forward && !rising) || platformSlots[base + 0] == 27)
                        && getTile(getCell(playerX >> 11, playerY - 1920 >> 11)) != -1) {
                    hurtPlayer(4);
                    return;
                }
            }
            // On ride end the current horizontal speed is kept as airSpeedX before the mode change.
            if (reset != 0) {
                airSpeedX = speedX;
                speedY = 0;
                setAction(7);
                if (moving == 10) {
                    updateAirborne();
                }
            }
        }
    }

    /**
     * Fills an actor group from its record: home and position from x and y in units, type from the
     * record's id, then per-type counters and animation set; runs an actor step at once.
     */
    private static void initActor(int x, int y, int base, int index) {
        actorData[base + 1] = y;
        actorData[base + 11] = x;
        actorData[base + 2] = x;
        actorData[base + 3] = y;
        byte type = objectData[index + 1];
        actorData[base + 0] = type;
        actorData[base + 6] = 0;
        actorData[base + 10] = index;
        int sprite = Animator.allocate();
        switch (type) {
            case 11:
                // Type 13 starts with reach 176 in slot 4 and one link; type 12 with countdown 20.
                Animator.start(sprite, actorSprites[0]);
                actorData[base + 7] = 0;
                break;
            case 12:
                actorData[base + 7] = 20;
                Animator.start(sprite, actorSprites[4]);
                break;
            case 13:
                actorData[base + 4] = 176;
                actorData[base + 7] = 1;
                Animator.start(sprite, actorSprites[0]);
                break;
            case 14:
                Animator.start(sprite, actorSprites[3]);
                break;
            case 15:
                Animator.start(sprite, actorSprites[5]);
                break;
            default:
                break;
        }
        actorData[base + 9] = sprite;
        updateActors();
    }

    private static void updateActors() {
        // During the death fall no actor moves or touches.
        if (playerAction == 11) {
            return;
        }
        int idx = 0;
        while (idx < actorData.length) {
            int state;
            if ((state = actorData[idx + 0]) == -1) {
                idx += 12;
                continue;
            }
            int ax = actorData[idx + 2];
            int ay = actorData[idx + 3];
            int tileX = ax >> 14;
            int tileY = ay >> 14;
            int cellX = ax >> 6;
            int cellY = ay >> 6;
            int playerTileX = playerX >> 14;
            int playerTileY = playerY >> 14;
            // An actor more than 8 blocks from the player on either axis and outside the view by
            // its own margin is freed; its record restarts it when the player returns.
            if ((Math.abs(tileX - playerTileX) > 8 || Math.abs(tileY - playerTileY) > 8) && (cellX + 32 < scrollX || cellX > viewRight || cellY + 32 < scrollY || cellY > viewBottom)) {
                endActor(idx, false);
                idx += 12;
                continue;
            }
            int spriteId = actorData[idx + 9];
            int spriteIndex = Animator.currentFrame[spriteId];
            Sprite frame = Animator.frames[spriteId][spriteIndex];
            int frameOffset = frame.height << 6;
            // Contact with the player. On most levels it defeats the actor if invincible is set,
            // otherwise it hurts the player unless blinking. Levels 8, 6 and 13 behave differently.
            if (state != 4 && playerAction != 10 && hitTest(cellX, cellY, frame.width, frame.height) != -1) {
                // Walking or standing contact: invincibility defeats the actor, otherwise the
                // player is hurt unless blinking.
                if (playerAction != 8 && playerAction != 6 && playerAction != 13) {
                    if (invincible) {
                        endActor(idx + 0, true);
                    } else if (!blinking) {
                        hurtPlayer(0);
                        return;
                    }
                } else if (state == 12 && actorData[idx + 6] == 2 && !blinking && !invincible) {
                    hurtPlayer(0);
                } else {
                    if (playerAction == 8 && speedY >= 0) {
                        bounceOff(false);
                    }
                    endActor(idx + 0, true);
                }
            }
            switch (actorData[idx + 0]) {
                case 4: {
                    Animator.advance(spriteId);
                    // Dying: gravity 224 per tick; on reaching solid ground it is lifted out and
                    // thrown up again.
                    actorData[idx + 5] += 224;
                    actorData[idx + 2] += actorData[idx + 4];
                    actorData[idx + 3] += actorData[idx + 5];
                    int px = actorData[idx + 2];
                    int py = actorData[idx + 3];
                    if (actorData[idx + 5] <= 0) {
                        break;
                    }
                    int probeY = py + frameOffset;
                    int gridX = px >> 11;
                    int gridY = probeY >> 11;
                    int rowIndex;
                    int rowCode = getTile(rowIndex = getCell(gridX, gridY));
                    int depth = (probeY >> 6) - (gridY << 5);
                    // Only shapes 0 to 18 count, and only once the probe point is below the cell's
                    // offset.
                    if (rowCode < 0 || rowCode >= 19 || depth < tileOffsets[rowIndex]) {
                        break;
                    }
                    actorData[idx + 3] -= depth - (tileOffsets[rowIndex]) + 1 << 6;
                    actorData[idx + 4] = -592;
                    actorData[idx + 5] = -1280;
                    if (actorData[idx + 6] != 0) {
                        break;
                    }
                    Animator.start(spriteId, effectSprites[2]);
                    break;
                }
                case 11: {
                    Animator.advance(spriteId);
                    int homeY = actorData[idx + 1];
                    int homeX = actorData[idx + 11];
                    switch (actorData[idx + 6]) {
                        case 0: {
                            // Type 11 waits over 10 ticks, then dashes if the player is within 118
                            // pixels on both axes, at 1024 per axis beyond 59 pixels, else 512.
                            if (actorData[idx + 7]++ <= 10) {
                                break;
                            }
                            int dx = playerX - homeX >> 6;
                            int dy = playerY - homeY >> 6;
                            int ax2 = dx;
                            int ay2 = dy;
                            if (ax2 < 0) {
                                ax2 = -ax2;
                            }
                            if (ay2 < 0) {
                                ay2 = -ay2;
                            }
                            actorData[idx + 4] = 0;
                            actorData[idx + 5] = 0;
                            if (ay2 < 118 && ax2 < 118) {
                                if (ax2 > 59) {
                                    if (dx > 0) {
                                        actorData[idx + 4] = 1024;
                                    } else {
                                        actorData[idx + 4] = -1024;
                                    }
                                } else if (dx > 0) {
                                    actorData[idx + 4] = 512;
                                } else {
                                    actorData[idx + 4] = -512;
                                }
                                if (ay2 > 59) {
                                    if (dy > 0) {
                                        actorData[idx + 5] = 1024;
                                    } else {
                                        actorData[idx + 5] = -1024;
                                    }
                                } else if (dy - 8 > 0) {
                                    actorData[idx + 5] = 512;
                                } else {
                                    actorData[idx + 5] = -512;
                                }
                                actorData[idx + 6]++;
                                if (dx > 0) {
                                    Animator.start(spriteId, actorSprites[1]);
                                } else {
                                    Animator.start(spriteId, actorSprites[0]);
                                }
                            }
                            break;
                        }
                        case 1: {
                            actorData[idx + 2] += actorData[idx + 4];
                            actorData[idx + 3] += actorData[idx + 5];
                            int dx = homeX - ax >> 6;
                            int dy;
                            if ((dy = homeY - ay >> 6) < 0) {
                                dy = -dy;
                            }
                            if (dx < 0) {
                                dx = -dx;
                            }
                            // Dashing ends 60 pixels from home; phase 2 waits 20 ticks and
                            // reverses; phase 3 returns until home.
                            if (dy > 60 || dx > 60) {
                                actorData[idx + 7] = 0;
                                actorData[idx + 6]++;
                            }
                            break;
                        }
                        case 2:
                            if (actorData[idx + 7]++ > 20) {
                                actorData[idx + 5] = -actorData[idx + 5];
                                actorData[idx + 4] = -actorData[idx + 4];
                                actorData[idx + 6]++;
                            }
                            break;
                        case 3: {
                            actorData[idx + 2] += actorData[idx + 4];
                            actorData[idx + 3] += actorData[idx + 5];
                            int dx = homeX - ax >> 6;
                            int dy;
                            if ((dy = homeY - ay >> 6) < 0) {
                                dy = -dy;
                            }
                            if (dx < 0) {
                                dx = -dx;
                            }
                            if (dy <= 0 && dx <= 0) {
                                actorData[idx + 3] = homeY;
                                actorData[idx + 2] = actorData[idx + 11];
                                actorData[idx + 7] = 0;
                                actorData[idx + 6] = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 12:
                    Animator.advance(spriteId);
                    switch (actorData[idx + 6]) {
                        case 0: {
                            // Type 12 heads toward the player but not more than 128 pixels (8192)
                            // beyond home; vertical speed is 17 shifted by a random 0..3 (17 to
                            // 136) toward the player.
                            if ((playerX - ax >> 6) < 0) {
                                if (ax >= actorData[idx + 11] - 8192) {
                                    actorData[idx + 4] = -208;
                                    Animator.start(spriteId, actorSprites[4]);
                                } else {
                                    actorData[idx + 4] = 208;
                                    Animator.start(spriteId, actorSprites[5]);
                                }
                            } else if (ax > actorData[idx + 11] + 8192) {
                                actorData[idx + 4] = -208;
                                Animator.start(spriteId, actorSprites[4]);
                            } else {
                                actorData[idx + 4] = 208;
                                Animator.start(spriteId, actorSprites[5]);
                            }
                            if ((playerY - ay >> 6) < 0) {
                                actorData[idx + 5] = -17 << randomInt(4);
                            } else {
                                actorData[idx + 5] = 17 << randomInt(4);
                            }
                            actorData[idx + 6]++;
                            break;
                        }
                        case 1: {
                            actorData[idx + 2] += actorData[idx + 4];
                            actorData[idx + 3] += actorData[idx + 5];
                            int dx;
                            if ((dx = playerX - ax >> 6) < 0) {
                                dx = -dx;
                            }
                            // Farther than 40 pixels the countdown runs; at below 0 it charges
                            // (phase 2); farther than 60 it re-aims.
                            if (dx > 40) {
                                actorData[idx + 7]--;
                                if (actorData[idx + 7] < 0) {
                                    actorData[idx + 7] = 0;
                                    actorData[idx + 8] = 10;
                                    actorData[idx + 6] = 2;
                                }
                                if (dx > 60) {
                                    actorData[idx + 6] = 0;
                                }
                            }
                            break;
                        }
                        case 2:
                            // Charging, counter 7 grows every 11 ticks; past 2 it returns to phase
                            // 0 with countdown 20.
                            actorData[idx + 8]--;
                            if (actorData[idx + 8] < 0) {
                                actorData[idx + 8] = 10;
                                actorData[idx + 7]++;
                                if (actorData[idx + 7] > 2) {
                                    actorData[idx + 6] = 0;
                                    actorData[idx + 7] = 20;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 13: {
                    switch (actorData[idx + 6]) {
                        case 0: {
                            int fw = frame.width << 6;
                            int fh = frame.height << 6;
                            actorData[idx + 2] += actorData[idx + 4];
                            int px = actorData[idx + 2];
                            // The probe column is the leading edge: left edge going left, right
                            // edge going right.
                            int gx = actorData[idx + 4] < 0 ? px >> 11 : px + fw - 1 >> 11;
                            // The cell 16 pixels below the feet must have shape 1; anything else
                            // turns the patrol around at the cell edge.
                            if (getTile(getCell(gx, ay + fh + 1024 >> 11)) != 1) {
                                if (actorData[idx + 4] < 0) {
                                    actorData[idx + 2] = gx + 1 << 11;
                                } else {
                                    actorData[idx + 2] = (gx << 5) - (frame.width) << 6;
                                }
                                actorData[idx + 4] = -actorData[idx + 4];
                            }
                            // The player within sightRange to the left starts extending links.
                            if (playerX > px - sightRange(idx) && playerX < px) {
                                actorData[idx + 6] = 1;
                            }
                            break;
                        }
                        case 1:
                            // Phase 1 grows to 8 links, phase 2 shrinks to 2 and re-checks sight.
                            if (actorData[idx + 7] < 8) {
                                actorData[idx + 7]++;
                                break;
                            }
                            actorData[idx + 6] = 2;
                            break;
                        case 2:
                            if (actorData[idx + 7] > 2) {
                                actorData[idx + 7]--;
                            } else if (playerX > ax - sightRange(idx) && playerX < ax) {
                                actorData[idx + 6] = 1;
                            } else {
                                actorData[idx + 6] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (playerAction == 10) {
                        break;
                    }
                    // The reach hurts over its full width to the left of the actor.
                    int shift = reachWidth(idx);
                    if (hitTest(cellX - shift, cellY, shift, frame.height) != -1) {
                        if (invincible) {
                            endActor(idx + 0, true);
                            break;
                        }
                        if (!blinking) {
                            hurtPlayer(0);
                            break;
                        }
                    }
                    break;
                }
                case 14:
                    switch (actorData[idx + 6]) {
                        case 0:
                            actorData[idx + 7] = 0;
                            actorData[idx + 8] = 8;
                            // Type 14 fires when the player is within 96 pixels to its left, from
                            // 32 above to 64 below.
                            if (playerX > ax - 6144 && playerX < ax && playerY > ay - 2048 && playerY < ay + 4096) {
                                actorData[idx + 6] = 1;
                                actorData[idx + 7] = 0;
                                actorData[idx + 8] = 0;
                            }
                            break;
                        case 1: {
                            actorData[idx + 7] -= 4;
                            // The shot moves 4 pixels left per tick and bobs by the sine of four
                            // times its offset.
                            actorData[idx + 8] += 4 * getSin(4 * actorData[idx + 7]) >> 10;
                            if (hitTest(cellX + actorData[idx + 7], cellY + actorData[idx + 8], 2 * actorSprites[4][0].width,
                                    actorSprites[4][0].height) != -1 && !blinking && !invincible) {
                                hurtPlayer(0);
                            }
                            int rx = cellX + actorData[idx + 7] - scrollX;
                            int ry = cellY + actorData[idx + 8] - scrollY;
                            // Leaving the screen ends the shot (phase 2).
                            if (rx < 0 || rx > GameCanvas.WIDTH || ry < 0 || ry > 300) {
                                actorData[idx + 6] = 2;
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 15:
                    switch (actorData[idx + 6]) {
                        case 0:
                            actorData[idx + 7] = actorSprites[3][0].width;
                            actorData[idx + 8] = 8;
                            // Type 15 mirrors type 14, firing to the right.
                            if (playerX < ax + 6144 && playerX > ax && playerY > ay - 2048 && playerY < ay + 4096) {
                                actorData[idx + 6] = 1;
                                actorData[idx + 7] = actorSprites[3][0].width;
                                actorData[idx + 8] = 0;
                            }
                            break;
                        case 1: {
                            actorData[idx + 7] += 4;
                            actorData[idx + 8] += 4 * getSin(4 * actorData[idx + 7]) >> 10;
                            if (hitTest(cellX + actorData[idx + 7], cellY + actorData[idx + 8], 2 * actorSprites[6][0].width,
                                    actorSprites[6][0].height) != -1 && !blinking && !invincible) {
                                hurtPlayer(0);
                            }
                            int rx = cellX + actorData[idx + 7] - scrollX;
                            int ry = cellY + actorData[idx + 8] - scrollY;
                            if (rx < 0 || rx > GameCanvas.WIDTH || ry < 0 || ry > 300) {
                                actorData[idx + 6] = 2;
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            idx += 12;
        }
    }

	/**
	 * Pixel reach of a link chain: head width plus links beyond two times the link width.
	 */
	private static int reachWidth(int actor) {
		short stride = actorSprites[1][0].width;
		return actorSprites[2][0].width
				+ (actorData[actor + 7] - 2) * stride;
	}

	/**
	 * Reach plus 64 pixels, in units.
	 */
	private static int sightRange(int actor) {
		return reachWidth(actor) + 0x40 << 6;
	}

	private static void endActor(int actor, boolean defeated) {
		// A defeat marks its record state 2 so it never restarts, turns it into the dying type 4
		// thrown up at 1280, and moves it a quarter of its frame toward its centre.
		if (defeated) {
			objectData[actorData[actor + 10] + 4] = 2;
			actorData[actor + 0] = 4;
			actorData[actor + 6] = 0;
			actorData[actor + 4] = 0;
			actorData[actor + 5] = -1280;

			int dAnim = actorData[actor + 9];
			int dFrame = Animator.currentFrame[dAnim];
			Sprite dObj = Animator.frames[dAnim][dFrame];
			int dW = dObj.width << 6;
			int dH = dObj.height << 6;
			actorData[actor + 2] += (dW >> 1) - (dW >> 2);
			actorData[actor + 3] += (dH >> 1) - (dH >> 2);
			Animator.start(dAnim, effectSprites[1]);
			// Each defeat in a row takes the next scoreSteps entry; comboCount is clamped to the
			// last entry so the index never runs past the end of the table.
			score += scoreSteps[comboCount++];
			scoreDirty = true;
			if (comboCount == scoreSteps.length) {
				--comboCount;
			}
		} else {
			// Parking frees the slot and its animation; the record stays state 0 so updateObject
			// can restart it.
			actorData[actor + 0] = -1;
			Animator.stop(actorData[actor + 9]);
		}
	}

	/**
	 * In zone 1, standing on cell code 80 or 81 hurts unless blinking or on an object.
	 */
	private static void checkDropTrigger() {
		int tile;
		if ((playerAction < 7 || playerAction == 13) && currentZone == 1
				&& !blinking) {
			if (activeEntity != -1) {
				return;
			}
			tile = getCell(playerX >> 11, playerY >> 11);
			if (tile == 80 || tile == 81) {
				hurtPlayer(0);
			}
		}
	}

	private static void updateScatteredRings() {
		// When the shared countdown reaches zero all scattered rings expire at once, whatever their state.
		if (--scatterTimer == 0) {
			scatteredCount = 0;
			return;
		}

		// Ring width in units, used as the ring's extent in both axes.
		int ringShift = ringWidth << 6;
		int last = lastScattered;
		// Scattered rings are 4-int records (x, y, dx, dy); a y of 0 marks a free slot, so a ring
		// sitting exactly at y = 0 is skipped.
		for (int idx = 0; idx <= last; idx += 4) {
			int bx = scatteredRings[idx + 0];
			int by;
			if ((by = scatteredRings[idx + 1]) == 0) {
				continue;
			}
			int bdx = scatteredRings[idx + 2];
			// Gravity adds 112 per tick.
			int bdy = scatteredRings[idx + 3] + 7 * 16;
			int nx = bx + bdx;
			int ny = by + bdy;

			int cellX0;
			int cellX1;
			// The leading edge picks the cell column: right edge when moving right, left edge
			// otherwise.
			if (bdx > 0) {
				cellX0 = (bx + ringShift) >> 11;
				cellX1 = (nx + ringShift) >> 11;
			} else {
				cellX0 = bx >> 11;
				cellX1 = nx >> 11;
			}
			int cellY0 = (by + ringShift) >> 11;
			int cellY1 = (ny + ringShift) >> 11;

			boolean hit = false;
			int code;
			if ((code = getTile(getCell(cellX1, cellY1))) >= 0 && code < 19) {
				// Entering a solid cell from above bounces: e.g. 400 becomes -(200 + 100) = -300.
				if (cellY1 > cellY0) {
					// On landing, dy becomes -3/4 of itself; once the bounce speed drops to
					// between -128 and 0 the ring counts as settled and is removed.
					bdy = -((bdy >> 1) + (bdy >> 2));
					ny = (cellY1 << 11) - ringShift;
					if (bdy < 0 && bdy > -128) {
						hit = true;
					}
				} else if (cellX1 > cellX0 && cellY1 == cellY0) {
					bdx = -bdx;
					nx = bx;
				} else if (cellX1 < cellX0) {
					bdx = -bdx;
					nx = bx;
				}
			}

			// The collection box follows the player box: 18 pixels left, 13 right, 30 up to 1
			// above the feet, widened by the ring size.
			int left = playerX - 18 * 64 - ringShift;
			int right = playerX + 13 * 64;
			int top = playerY - 30 * 64 - ringShift;
			int bottom = playerY - 1 * 64;
			// For the first ticks after spawning (scatterTimer above 45) scattered rings cannot be collected.
			boolean late = scatterTimer > 45;
			if (hit) {
				scatteredRings[idx + 1] = 0;
				--scatteredCount;
			} else if (!late && nx > left && nx < right && ny > top && ny < bottom) {
				setRings(rings + 1);
				scatteredRings[idx + 1] = 0;
				--scatteredCount;
			} else {
				scatteredRings[idx + 0] = nx;
				scatteredRings[idx + 1] = ny;
				scatteredRings[idx + 2] = bdx;
				scatteredRings[idx + 3] = bdy;
			}
		}

	}

	private static void setRings(int value) {
		if (value > rings) {
			// Every time rings crosses a multiple of 100, lives goes up by one; for 95 -> 105
			// that is 1 - 0 = 1.
			lives += value / 100 - rings / 100;
			livesDirty = true;
		}

		rings = value;
		ringsDirty = true;
		dirty = true;
		// With ringsLocked set, rings is forced back to 1 after the bonus check.
		if (ringsLocked) {
			rings = 1;
		}

	}

	/**
	 * 0 gives ten rings, 1 invincibility for 350 ticks, 2 the shield, 3 a life.
	 */
	private static void giveItem(int event) {
		switch (event) {
			case 1: {
				invincible = true;
				invincibleTimer = 350;
				break;
			}
			case 0: {
				setRings(rings + 10);
				break;
			}
			case 2: {
				shieldActive = true;
				break;
			}
			case 3: {
				++lives;
				livesDirty = true;
				dirty = true;
			}
		}
	}

	// Octagonal approximation of the vector length.
	private static int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		if (dy < dx) {
			int tmp = dx;
			dx = dy;
			dy = tmp;
		}
		// Longer axis plus 5/16 of the shorter, e.g. 300 and 400 gives 400 + 93 = 493 against a
		// true 500.
		return dy + (5 * dx >> 4);
	}

	/**
	 * Direction 0 moves the view up, 1 down, 6 pixels per tick while under the limit.
	 */
	private static void adjustTilt(int direction) {
		if (direction == 0) {
			if (cameraTilt <= 0 && cameraTilt > -62) {
				cameraTilt -= 6;
			}
		} else if (cameraTilt >= 0 && cameraTilt < 93) {
			cameraTilt += 6;
		}
	}

	/**
	 * Take-off height in pixels, read by updateCamera and updateScrollOffset.
	 */
	private static void saveJumpBase() {
		jumpBaseY = playerY >> 6;

	}

	private static void updateScrollOffset() {
		if (jumpBaseY != 0) {
			// The resting scrollY is the feet minus 157 (219 in zone 2), as updateCamera computes;
			// the gap is eased out afterward.
			int baseY = (playerY >> 6) - (62 * 2 + 1) - 32;
			if (currentZone == 2) {
				baseY = (playerY >> 6) - 187 - 32;
			}
			scrollOffset = scrollY - baseY;
			jumpBaseY = 0;
		}

	}

	/**
	 * Eases the tilt and landing gap, then places the view 120 pixels right of the player and
	 * above him by 157 (219 in zone 2), plus tilt, lift and gap.
	 */
	private static void updateCamera() {
		if ((cameraTilt > 0) && !GameCanvas.isKeyDown(2)) {
			if ((cameraTilt -= 6) < 0) {
				cameraTilt = 0;
			}
		} else if ((cameraTilt < 0) && !GameCanvas.isKeyDown(16)) {
			if ((cameraTilt += 6) > 0) {
				cameraTilt = 0;
			}
		}
		if (scrollOffset > 0) {
			if ((scrollOffset -= 20) < 0) {
				scrollOffset = 0;
			}
		} else if (scrollOffset < 0) {
			if ((scrollOffset += 20) > 0) {
				scrollOffset = 0;
			}
		}
		// During a rise, lift cancels the player's climb up to 62 pixels, so small jumps leave the
		// view still; dropping below take-off ends it.
		int lift = 0;
		if (jumpBaseY != 0) {
			if ((lift = jumpBaseY - (playerY >> 6)) > 62) {
				lift = 62;
			} else if (lift < 0) {
				jumpBaseY = lift = 0;
			}
		}

		scrollX = (playerX >> 6) - 120;

		if (currentZone == 2) {
			scrollY = ((playerY >> 6) - 187 - 32) + cameraTilt + lift
					+ scrollOffset;
		} else {
			scrollY = ((playerY >> 6) - 125 - 32) + cameraTilt + lift
					+ scrollOffset;
		}

		// x and y are clamped separately to [0, actMaxX) and [0, actMaxY); the view rectangle
		// is then a fixed 240 x 250 from that corner.
		if (scrollX < 0) {
			scrollX = 0;
		} else if (scrollX >= actMaxX) {
			scrollX = actMaxX - 1;
		}

		if (scrollY < 0) {
			scrollY = 0;
		} else if (scrollY >= actMaxY) {
			scrollY = actMaxY - 1;
		}
		viewRight = scrollX + GameCanvas.WIDTH - 1;
		viewBottom = scrollY + GameCanvas.PLAY_HEIGHT - 1;

	}

	private static void updateTimers() {
		if (gameState == 5) {
			// Ring bonus is 100 per ring.
			ringBonus = rings * 100;

			long tOffset = System.currentTimeMillis() - levelStartTime;
			for (int i = 0; i < timeBonusTable.length; i += 2) {
				// timeBonusTable holds (seconds limit, bonus) pairs checked in order; the first limit
				// that is not yet reached gives timeBonus, and past all limits timeBonus keeps its
				// earlier value.
				if (tOffset < timeBonusTable[i] * 1000) {
					timeBonus = timeBonusTable[i + 1] * 1000;
					break;
				}
			}
		} else {
			// Blinking and invincibility count down once per tick.
			if (blinking && --blinkTimer == 0) {
				blinking = false;
			}
			if (invincible && --invincibleTimer == 0) {
				invincible = false;
			}

			// After 10 minutes the time runs out: the player dies by cause 4, once.
			if ((System.currentTimeMillis() - levelStartTime > 10 * 60 * 1000)
					&& !timeOver && playerAction != 12) {
				timeOver = true;
				hurtPlayer(4);
				timeDirty = true;
				dirty = true;
			}
			long nowSeconds;
			// The time text is marked for redraw each 900 ms interval.
			nowSeconds = System.currentTimeMillis() / 900;
			if ((nowSeconds != lastSecond) && !timeOver) {
				timeDirty = true;
				dirty = true;
				lastSecond = nowSeconds;
			}

			// A life for each 50000 boundary crossed since the last check, e.g. 49000 to 101000
			// gives 2.
			if (scoreDirty) {
				int prevBonusStep;
				int bonusStep;
				prevBonusStep = lastScore / 50000;
				// One lives is awarded for each 50000 boundary crossed since the last check.
				if ((bonusStep = score / 50000) > prevBonusStep) {
					lives += bonusStep - prevBonusStep;
					livesDirty = true;
					dirty = true;
				}
				lastScore = score;
			}

		}
	}

	/**
	 * Saves the previous position, then steps the player and timers; during the death fall the
	 * world stays frozen; the camera moves last so the view matches this tick.
	 */
	private static void updateFrame() {
		prevPlayerX = playerX;
		prevPlayerY = playerY;
		updatePlayer();
		updateTimers();
		if (playerAction == 11) {
			return;
		}

		updateObjects();

		updateActors();

		checkDropTrigger();

		if (scatteredCount > 0) {
			updateScatteredRings();
		}

		updateCamera();
	}

	public static void tick() {
		long now;
		switch (gameState) {
			case 1:
				break;
			case 2: {
				// The digit keys 2 and 4 build a code; a mismatch at any position clears it, and
				// six matching keys end the act.
				if (Settings.cheatsEnabled) {
					if (GameCanvas.wasKeyPressed(50)) {
						cheatKeys.addElement(new Integer(2));
					} else if (GameCanvas.wasKeyPressed(52)) {
						cheatKeys.addElement(new Integer(4));
					}

					int idx = 0;
					for (; idx < cheatKeys.size(); ++idx) {
						Integer rec = (Integer) cheatKeys.elementAt(idx);
						if (rec.intValue() != cheatSequence[idx]) {
							cheatKeys.removeAllElements();
						}
					}

					if (cheatKeys.size() == 6) {
						endTime = System.currentTimeMillis();
						gameState = 5;
						cheatKeys.removeAllElements();
					}
				}

				{
					GameCanvas.lastPlayTickMs = System.currentTimeMillis();
					// Keeps the start time from lying in the future.
					if (System.currentTimeMillis()
							- levelStartTime <= 0) {
						levelStartTime = System.currentTimeMillis();
					}
					if (GameCanvas.wasKeyPressed(128)) {
						GameCanvas.app.showMenu(true, false);
						return;
					}
				}

				updateFrame();
				return;
			}
			case 4: {
				// After 3 seconds or key 16 or 32 the result screen moves on: to the menu on game
				// over, or to a respawn with the clock reset.
				if ((System.currentTimeMillis() - endTime > 3000 || GameCanvas
						.wasKeyPressed(16) || GameCanvas
								.wasKeyPressed(32))) {
					if (!timeOver || lives <= 0) {
						gameState = 0;
						GameCanvas.app.showMenu(false, false);
					} else {
						gameState = 3;
						timeOver = false;
					}
				}
				return;
			}
			case 5: {
				if (System.currentTimeMillis() - endTime > 3000
						|| GameCanvas.wasKeyPressed(16)
						|| GameCanvas.wasKeyPressed(32)) {
					Sound.play(1);
					checkpointRecord = 0;

					// The final act of zone 2, or restricted mode, returns to the menu instead of
					// loading.
					if (currentZone == 2
							&& currentAct == Renderable.actsPerZone[currentZone] - 1
							|| Settings.restrictedMode > 0) {
						GameCanvas.app.showMenu(false, true);
					} else {
						// Bonuses are added only when another act follows.
						score += ringBonus;
						score += timeBonus;

						try {
							// The next zone or act is read before unloadLevel clears currentZone or
							// currentAct.
							int next;
							boolean loaded;
							holdStartMs = System.currentTimeMillis();
							if (currentAct == Renderable.actsPerZone[currentZone] - 1) {
								next = currentZone + 1;
								unloadLevel(1);
								loaded = loadLevel(next, 0);
							} else {
								next = currentAct + 1;
								unloadLevel(2);
								loaded = loadLevel(currentZone, next);
							}
							// State 1 then ticks at once into resetLevel and the hold, since
							// holdStartMs is now set.
							if (loaded) {
								gameState = 1;
								tick();
							}
						} catch (Exception ex) {
						}
					}
				}

				return;
			}
			case 0: {
				// A new game resets lives, score and checkpoint, then starts play without the
				// hold.
				lives = 3;
				score = 0;
				lastScore = 0;
				checkpointRecord = 0;
				holdStartMs = 0;
				break;
			}
			case 3: {
				// A respawn reloads the act's objects and returns to play.
				resetLevel(true);
				gameState = 2; // MODE_PLAYING
				return;
			}
			case 6: {
				now = System.currentTimeMillis();
				// holdStartMs is in milliseconds, so this waits 2 seconds.
				if (now - holdStartMs > 2000) {
					gameState = 2; // MODE_PLAYING
					loading = false;
					levelStartTime = System.currentTimeMillis();
				}
				return;
			}
			default:
				return;
		}
		// States 0 and 1 reach here: reset the act, then play at once or hold for 2 seconds.
		resetLevel(false);
		GameCanvas.levelLoadedMs = System.currentTimeMillis();
		// A zero holdStartMs, set by mode 0, skips the 2-second mode 6 hold and starts play at
		// once.
		if (holdStartMs == 0) {
			loading = false;
			gameState = 2; // MODE_PLAYING
			return;
		}
		gameState = 6;
	}

	/**
	 * Wraps any angle into 0..359, e.g. -30 gives 330 and -400 gives 320.
	 */
	private static int getSin(int angle) {
		if (angle >= 360) {
			angle %= 360;
		} else if (angle < 0) {
			if (angle < -360) {
				angle %= 360;
			}
			angle += 360;
		}
		return sineTable[angle];
	}

	/**
	 * Cosine as sine shifted by 90 degrees, wrapped the same way.
	 */
	private static int getCos(int angle) {
		angle += 90;
		if (angle >= 360) {
			angle %= 360;
		} else if (angle < 0) {
			if (angle < -360) {
				angle %= 360;
			}
			angle += 360;
		}
		return sineTable[angle];
	}

	/**
	 * Moves a platform slot out to its range and back with acceleration and braking, carrying a
	 * rider; returns true only for kinds 6 and 26 on the vertical axis, which stepPlatform's crush
	 * check reads.
	 */
	private static boolean movePlatform(int tileX, int tileY, int range, int entity, int accelStep, int maxSpeed, int brakeDistance) {
		// Each platform record in platformSlots is 7 ints: kind index, direction flag (0 outbound, 1
		// returning), a moved-this-tick flag, x offset, y offset, x velocity, y velocity.
		int base = 7 * objectData[entity + 5];
		int kindIdx = platformSlots[base + 0];
		int kind = kindCategories[kindIdx];
		boolean outside = false;

		// range (pixels) becomes units; positive ranges travel 0 to +range, negative ones 0 to
		// -range.
		int lowerLimit = range << 6;
		int pos;
		int vel;
		// These kindCategories move on the y axis and read the y slots; every other kind moves on the x
		// axis.
		if (kind == 2 || kind == 6 || kind == 7 || kind == 8 || kind == 26) {
			pos = platformSlots[base + 4];
			vel = platformSlots[base + 6];
		} else {
			pos = platformSlots[base + 3];
			vel = platformSlots[base + 5];
		}

		// A rider's low 7 bits of position are replaced by the platform's, on x for category 3 and
		// y for others.
		if (activeEntity == entity) {
			if (kind == 3) {
				playerX = (playerX & 0xffffff80) | (pos & 0x7f);
			} else {
				playerY = (playerY & 0xffffff80) | (pos & 0x7f);
			}
		}

		int newPos;
		if (lowerLimit > 0) {
			// Outbound it speeds up by accelStep to maxSpeed and, within brakeDistance of the end,
			// slows until stopped, then turns back.
			if (platformSlots[base + 1] == 0) {
				if (pos > lowerLimit - brakeDistance) {
					if ((vel -= accelStep) <= 0) {
						vel = 0;
						platformSlots[base + 1] = 1;
					}
				} else if (vel < maxSpeed && (vel += accelStep) > maxSpeed) {
					vel = maxSpeed;
				}
			} else if (pos <= brakeDistance) {
				if ((vel += accelStep) > 0) {
					vel = 0;
					if (kind == 6 && activeEntity != entity) {
						if (kind == 6 && objectData[entity + 1] > 0) {
							objectData[entity + 4] = 0;
						}
					} else {
						platformSlots[base + 1] = 0;
					}
				}
			} else if (kindIdx == 26) {
				if (vel > -4 * maxSpeed && (vel -= 4 * accelStep) < -4 * maxSpeed) {
					vel = -4 * maxSpeed;
				}
			} else if (vel > -maxSpeed && (vel -= accelStep) < -maxSpeed) {
				vel = -maxSpeed;
			}
			// Clamps to the travel range and folds the overshoot out of the speed.
			if ((newPos = pos + vel) > lowerLimit) {
				vel -= newPos - lowerLimit;
				newPos = lowerLimit;
			}
			if (newPos < 0) {
				vel -= newPos;
				newPos = 0;
			}
		} else {
			if (platformSlots[base + 1] == 0) {
				if (pos < lowerLimit + brakeDistance) {
					if ((vel += accelStep) >= 0) {
						vel = 0;
						platformSlots[base + 1] = 1;
					}
				} else if (vel > -maxSpeed && (vel -= accelStep) < -maxSpeed) {
					vel = -maxSpeed;
				}
			} else if (pos >= -brakeDistance) {
				if ((vel -= accelStep) < 0) {
					vel = 0;
					if (kind == 6 && activeEntity != entity) {
						if (kind == 6 && objectData[entity + 1] < 0) {
							objectData[entity + 4] = 0;
						}
					} else {
						platformSlots[base + 1] = 0;
					}
				}
			} else if (kindIdx == 26) {
				if (vel < 4 * maxSpeed && (vel += 4 * accelStep) > 4 * maxSpeed) {
					vel = 4 * maxSpeed;
				}
			} else if (vel < maxSpeed && (vel += accelStep) > maxSpeed) {
				vel = maxSpeed;
			}
			if ((newPos = pos + vel) < lowerLimit) {
				vel -= newPos - lowerLimit;
				newPos = lowerLimit;
			}
			if (newPos > 0) {
				vel -= newPos;
				newPos = 0;
			}
		}

		// Vertical kinds place a rider on the surface at the new height.
		if (kind == 2 || kind == 6 || kind == 7 || kind == 8 || kind == 26) {
			platformSlots[base + 4] = newPos;
			platformSlots[base + 6] = vel;
			if (activeEntity == entity) {
				playerY = (tileY << 6) + newPos
						+ surfaceHeight(kindIdx, playerX - (tileX << 6));
			}
			outside = platformSlots[base + 0] == 6 || platformSlots[base + 0] == 26;
		} else {
			platformSlots[base + 3] = newPos;
			platformSlots[base + 5] = vel;

			if (activeEntity == entity) {
				int nextX = playerX + vel;
				int dirSign = vel > 0 ? 1 : -1;
				int result;
				// The rider is carried along only when probe returns neither 0 nor 1 for
				// the new x.
				if ((result = probe(nextX, playerY, dirSign, 0, true)) != 0 && result != 1) {
					playerX = nextX;
				} else {
					// The rider is pushed off the platform.
					activeEntity = -1;
					if (playerAction == 6) {
						setAction(8);
					} else {
						setAction(7);
					}
					speedY = 0;
					airSpeedX = 0;
					updateAirborne();
					platformSlots[base + 2] = 1;
					return false;
				}
			}
		}

		// Marks the slot as moved this tick so updateObjects does not step it again.
		platformSlots[base + 2] = 1;
		return outside;
	}

	// Uniform value in [0, maxExclusive), rejecting the biased tail.
	private static int randomInt(int maxExclusive) {
		// Zero or negative bounds are rejected.
		if (maxExclusive <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}
		int value;
		int result;
		// A non-negative 31-bit value taken modulo the bound.
		do {
			result = (value = random.nextInt() >>> 1) % maxExclusive;
		} while (value - result + (maxExclusive - 1) < 0);
		return result;
	}
}
