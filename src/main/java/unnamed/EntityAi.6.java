package unnamed;

/**
 * Actor update logic for the level. All positions are fixed point: a value shifted left by 6 is a
 * pixel, by 11 a 32-pixel tile, by 14 a coarse map cell (16384 units = 256 pixels).
 */
public final class EntityAi implements Renderable {
    public static int sequence = 0;
    private static short[] shortTableA;
    private static short[] shortTableB;
    private static int mapHeight;
    private static final int[][] frameSizes = new int[][] {{2621483, 2621483}, {3632, 3632}, {2181631, 2181631}};
    private static int cameraX;
    private static int cameraY;
    private static int frameCount;
    public static int viewMaxX;
    public static int viewMaxY;
    private static Frame[][] frames;
    private static int levelId;
    private static int playerX;
    private static int playerY;
    private static int playerX2;
    private static int lastTurn;
    private static int accel;
    private static boolean paused;
    public static boolean running;
    public static boolean jumping;
    private static int activeEntity;
    private static final int[][] speeds;
    public static long elapsedTime;
    public static boolean soundEnabled;
    private static boolean busy;
    private static boolean canEscape;
    public static int coins;
    private static byte[] groundRows;
    private static byte[] actorBytes;
    private static final int[] kinds;
    private static final int[] objectSizes;
    private static int[] cellCodes;
    private static Frame[][] bossObjects;
    private static Frame[][] backgroundObjects;
    private static int[] actorData;
    private static boolean animating;
    private static boolean debug;

    /**
     * Steps one actor record in actorBytes (record starts at index) and its seven-int slot in
     * cellCodes (slot number read from byte index+5). When this actor is the one under the player,
     * it also moves the player and may end the ride via setMode(7).
     */
    private static void updateActor(int index, int scale, int x, int y) {
        // Doubles the percentage scale: scale 50 gives 100, scale -50 gives -100; the sign later
        // decides the facing used by the hit check.
        int scaled = 200 * scale / 100;
        int reset = 0;
        int moving;
        boolean hit = false;
        int base = actorBytes[index + 5] * 7;
        int type = cellCodes[base + 0];
        switch (moving = kinds[type]) {
            case 5: {
                // Target speed in sub-pixel units, e.g. scaled 100 becomes 6400.
                scaled <<= 6;
                int speed;
                if ((speed = cellCodes[base + 3]) != scaled) {
                    // Ramps speed toward the target by 288 per tick in the target's direction; the
                    // clamp below stops it overshooting.
                    int step = (scaled > 0) ? 288 : -288;
                    int next = speed + step;
                    if ((step > 0 && next > scaled) || (step < 0 && next < scaled)) {
                        next = scaled;
                    }
                    // The rider moves with the platform by the same delta, so the player does not
                    // slide off while it accelerates.
                    if (activeEntity == index) {
                        playerX += next - cellCodes[base + 3];
                        playerY += Math.abs(next / 2) - cellCodes[base + 4];
                        // Keeps the player's coarse position but takes the low 7 bits from the new
                        // speed value.
                        playerX = (playerX & ~127) | (next & 127);
                    }
                    cellCodes[base + 3] = next;
                    cellCodes[base + 4] = Math.abs(next / 2);
                    // While still accelerating, gravity from the case below is not applied this
                    // tick.
                    break;
                }
                x += cellCodes[base + 3] >> 6;
                y += cellCodes[base + 4] >> 6;
            }
            // once at the target speed, continues into the case 1 handling
            case 1: {
                // Gravity: vertical speed in slot 6 grows by 224 per tick and is added to the
                // vertical offset in slot 4.
                cellCodes[base + 6] += 224;
                cellCodes[base + 4] += cellCodes[base + 6];
                int size = objectSizes[type];
                if (x >= cameraX - size && x <= viewMaxX && y >= cameraY - 32 && y <= viewMaxY) {
                    if (activeEntity == index) {
                        // Above 1344 the platform is falling too fast to ride: the player's own
                        // fall takes over with that speed and the ride ends.
                        if (cellCodes[base + 6] > 1344) {
                            accel = 1344;
                            reset = 1;
                        } else {
                            playerY += cellCodes[base + 6];
                        }
                    }
                } else {
                    // Off screen: convert y to sub-pixels with the fall offset added; below the
                    // map bottom the actor is reset, kind 1 to state 0 and kind 5 to state 2.
                    if ((y = (y << 6) + cellCodes[base + 4]) >> 14 > mapHeight) {
                        cellCodes[base + 4] = 0;
                        cellCodes[base + 6] = 0;
                        actorBytes[index + 4] = (byte) ((moving == 1) ? 0 : 2);
                    }
                    // Leaving the visible area always ends the ride even if the actor has not yet
                    // fallen off the map.
                    reset = 1;
                }
                break;
            }
            // Kinds 8, 6, 7, 3 and 2 only test contact; 8 uses a smaller box than the others.
            case 8:
                hit = checkCollision(x, y, scaled, index, 8, 48, 6);
                break;
            // Four-phase cycle driven by slot 1: accelerate down to offset 2048, wait 20 ticks,
            // accelerate back to 0, wait 20 ticks, repeat. Slot 2 is the wait counter.
            case 4: {
                int offset = cellCodes[base + 4];
                int speed = cellCodes[base + 6];
                switch (cellCodes[base + 1]) {
                    case 0:
                        speed += 128;
                        offset += speed;
                        // Offset is clamped at 2048 (32 pixels) so the lower end of the travel
                        // never goes past that.
                        if (offset > 2048) {
                            offset = 2048;
                            cellCodes[base + 2] = 20;
                            cellCodes[base + 1] = 1;
                        }
                        break;
                    case 1:
                        cellCodes[base + 2]--;
                        if (cellCodes[base + 2] == 0) {
                            // Speed is zeroed at each wait so the next leg starts from rest.
                            speed = 0;
                            cellCodes[base + 1] = 2;
                        }
                        break;
                    case 2:
                        speed += 128;
                        offset -= speed;
                        if (offset <= 0) {
                            offset = 0;
                            cellCodes[base + 2] = 20;
                            cellCodes[base + 1] = 3;
                        }
                        break;
                    case 3:
                        cellCodes[base + 2]--;
                        if (cellCodes[base + 2] == 0) {
                            speed = 0;
                            cellCodes[base + 1] = 0;
                        }
                        break;
                    default:
                        break;
                }
                cellCodes[base + 4] = offset;
                cellCodes[base + 6] = speed;
                break;
            }
            // Phase 0 arms a 5-tick delay, phase 1 counts it down, phase 2 falls with gravity 168
            // per tick until below the map, then resets to phase 0 with state byte 2.
            case 9: {
                int phase;
                if ((phase = cellCodes[base + 1]) == 2) {
                    cellCodes[base + 6] += 168;
                    cellCodes[base + 4] += cellCodes[base + 6];
                    if ((y = (y << 6) + cellCodes[base + 4]) >> 14 > mapHeight) {
                        cellCodes[base + 4] = 0;
                        cellCodes[base + 6] = 0;
                        actorBytes[index + 4] = 2;
                        cellCodes[base + 1] = 0;
                    }
                    if (activeEntity == index) {
                        // A rider falling faster than 448 is released with the current fall speed
                        // as its own.
                        if (cellCodes[base + 6] > 448) {
                            accel = cellCodes[base + 6];
                            reset = 1;
                        } else {
                            playerY += cellCodes[base + 6];
                        }
                    }
                }
                // Tested after the fall so a reset to 0 during this tick re-arms on the same tick.
                if (phase == 0) {
                    cellCodes[base + 1] = 1;
                    cellCodes[base + 2] = 5;
                } else if (phase == 1) {
                    cellCodes[base + 2]--;
                    if (cellCodes[base + 2] == 0) {
                        cellCodes[base + 1] = 2;
                    }
                }
                break;
            }
            // Only acts while ridden: the player's horizontal speed turns the actor, and slot 2
            // holds a rotation step wrapped into 0..19.
            case 10:
                if (activeEntity == index) {
                    // Speed per 256 units gives the turn; any nonzero speed adds 2 more in the
                    // opposite direction, e.g. playerX2 = 512 gives -2 - 2 = -4.
                    int turn = -(playerX2 / 256);
                    if (playerX2 != 0) {
                        turn += (playerX2 > 0) ? -2 : 2;
                    }
                    // Only turns while the offset stays within the limit set by byte index+1
                    // (times 32 pixels); past it the ride ends.
                    if (cellCodes[base + 4] + (turn / 2 << 6) <= actorBytes[index + 1] * 32 << 6) {
                        // Adding 20 before the modulo keeps the step in range when turn is
                        // negative.
                        cellCodes[base + 2] = (cellCodes[base + 2] + 20 + turn) % 20;
                        cellCodes[base + 4] += turn / 2 << 6;
                    } else {
                        reset = 1;
                    }
                    // Pins the player to the actor's surface at its current horizontal position.
                    playerY = (y << 6) + cellCodes[base + 4] + surfaceOffset(type, playerX - (x << 6));
                    hit = true;
                }
                break;
            case 6:
                hit = checkCollision(x, y, scaled, index, 32, 288, 9);
                break;
            case 7:
                hit = checkCollision(x, y, scaled, index, 32, 288, 9);
                break;
            case 3:
                hit = checkCollision(x, y, scaled, index, 32, 288, 9);
                break;
            case 2:
                hit = checkCollision(x, y, scaled, index, 32, 288, 9);
                break;
            // Origin comes from the record's coarse bytes (times 256) plus doubled fine bytes. A
            // 128-pixel margin on each side decides whether it counts as off screen.
            case 11: {
                int originX = (actorBytes[index + 7] << 8) + actorBytes[index + 2] * 200 / 100;
                int originY = (actorBytes[index + 8] << 8) + actorBytes[index + 3] * 200 / 100;
                boolean offScreen = !(originX >= cameraX - 128 && originX <= viewMaxX + 128
                        && originY >= cameraY - 32 && originY <= viewMaxY);
                // While active (state 1), slot 3 moves by slot 5 per tick until it reaches -8192
                // or 8192 depending on direction byte index+1. Once at the limit and off screen,
                // it resets to 0 and goes inactive.
                if (actorBytes[index + 4] == 1) {
                    if (actorBytes[index + 1] == 0 && cellCodes[base + 3] > -8192) {
                        cellCodes[base + 3] += cellCodes[base + 5];
                        break;
                    }
                    if (actorBytes[index + 1] == 1 && cellCodes[base + 3] < 8192) {
                        cellCodes[base + 3] += cellCodes[base + 5];
                        break;
                    }
                    if (offScreen) {
                        cellCodes[base + 3] = 0;
                        actorBytes[index + 4] = 0;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Contact checks below apply only to the actor the player stands on.
        if (activeEntity == index) {
            if (hit && levelId != 10) {
                boolean forward = scaled > 0;
                boolean rising = (cellCodes[base + 1] == 1 || cellCodes[base + 1] == 2);
                // Only counts the hit when facing and phase agree, or for cell code 27, and the
                // tile just above the player is solid; then the player switches to state 4 and
                // nothing else runs.
                if (((forward && rising) || (!forward && !rising) || cellCodes[base + 0] == 27)
                        && tileType(tileIndex(playerX >> 11, playerY - 1920 >> 11)) != -1) {
                    updateState(4);
                    return;
                }
            }
            // On ride end the current horizontal speed is kept as lastTurn before the mode change.
            if (reset != 0) {
                lastTurn = playerX2;
                accel = 0;
                setMode(7);
                if (moving == 10) {
                    moveByVelocity();
                }
            }
        }
    }

    /**
     * Fills a 12-int actorData record at base: 0 type/state, 1 and 11 home y and x, 2 and 3
     * current position, 6 phase, 9 sprite, 10 source record. It then runs one update pass.
     */
    private static void initActor(int x, int y, int base, int index) {
        actorData[base + 1] = y;
        actorData[base + 11] = x;
        actorData[base + 2] = x;
        actorData[base + 3] = y;
        byte type = actorBytes[index + 1];
        actorData[base + 0] = type;
        actorData[base + 6] = 0;
        actorData[base + 10] = index;
        // Each actor gets its own sprite; the animation depends on the type.
        int sprite = Sprites.allocate();
        switch (type) {
            case 11:
                Sprites.setAnimation(sprite, backgroundObjects[0]);
                actorData[base + 7] = 0;
                break;
            case 12:
                actorData[base + 7] = 20;
                Sprites.setAnimation(sprite, backgroundObjects[4]);
                break;
            case 13:
                actorData[base + 4] = 176;
                actorData[base + 7] = 1;
                Sprites.setAnimation(sprite, backgroundObjects[0]);
                break;
            case 14:
                Sprites.setAnimation(sprite, backgroundObjects[3]);
                break;
            case 15:
                Sprites.setAnimation(sprite, backgroundObjects[5]);
                break;
            default:
                break;
        }
        actorData[base + 9] = sprite;
        updateActors();
    }

    /**
     * Steps every 12-int actor record. Level 11 has no active actors here.
     */
    private static void updateActors() {
        if (levelId == 11) {
            return;
        }
        int idx = 0;
        while (idx < actorData.length) {
            int state;
            // State -1 marks a free slot.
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
            // Actors are parked only when more than 8 coarse cells from the player and also
            // outside the view plus a 32-pixel margin. Either being near keeps them running.
            if ((Math.abs(tileX - playerTileX) > 8 || Math.abs(tileY - playerTileY) > 8) && (cellX + 32 < cameraX || cellX > viewMaxX || cellY + 32 < cameraY || cellY > viewMaxY)) {
                setActorState(idx, false);
                idx += 12;
                continue;
            }
            int spriteId = actorData[idx + 9];
            Object marker = null;
            int spriteIndex = Sprites.currentFrame[spriteId];
            Frame frame = Sprites.animations[spriteId][spriteIndex];
            int counter = 0;
            int frameOffset = frame.height << 6;
            int hitIndex;
            // Contact with the player. On most levels it defeats the actor if canEscape is set,
            // otherwise it hurts the player unless busy. Levels 8, 6 and 13 behave differently.
            if (state != 4 && levelId != 10 && (hitIndex = hitTest(cellX, cellY, frame.width, frame.height)) != -1) {
                if (levelId != 8 && levelId != 6 && levelId != 13) {
                    if (canEscape) {
                        setActorState(idx + 0, true);
                    } else if (!busy) {
                        updateState(0);
                        // Returning here skips the rest of the pass, so later actors are not
                        // stepped this frame.
                        return;
                    }
                } else if (state == 12 && actorData[idx + 6] == 2 && !busy && !canEscape) {
                    updateState(0);
                } else {
                    if (levelId == 8 && accel >= 0) {
                        setBusy(false);
                    }
                    setActorState(idx + 0, true);
                }
            }
            switch (actorData[idx + 0]) {
                // Defeated actor: moves with gravity 224 per tick, and only while falling checks
                // ground under its feet.
                case 4: {
                    Sprites.advance(spriteId);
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
                    int rowCode = tileType(rowIndex = tileIndex(gridX, gridY));
                    int depth = (probeY >> 6) - (gridY << 5);
                    // Tile codes 0..18 count as ground; depth is pixels into the 32-pixel tile,
                    // compared with that tile's surface row.
                    if (rowCode < 0 || rowCode >= 19 || depth < groundRows[rowIndex]) {
                        break;
                    }
                    // Pushes it up to one pixel above the surface, then bounces it up and back.
                    actorData[idx + 3] -= depth - (groundRows[rowIndex]) + 1 << 6;
                    actorData[idx + 4] = -592;
                    actorData[idx + 5] = -1280;
                    // The animation changes only on the first bounce, while phase 6 is still 0.
                    if (actorData[idx + 6] != 0) {
                        break;
                    }
                    Sprites.setAnimation(spriteId, bossObjects[2]);
                    break;
                }
                // Flyer around its home point. Phase 0 waits 10 ticks and then, if the player is
                // within 118 pixels on both axes, dashes toward them. It flies until more than 60
                // pixels from home, waits 20 ticks, then reverses back.
                case 11: {
                    Sprites.advance(spriteId);
                    int homeY = actorData[idx + 1];
                    int homeX = actorData[idx + 11];
                    switch (actorData[idx + 6]) {
                        case 0: {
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
                            // Farther than 59 pixels on an axis gives speed 1024, otherwise 512.
                            // The vertical test is biased 8 pixels upward.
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
                                    Sprites.setAnimation(spriteId, backgroundObjects[1]);
                                } else {
                                    Sprites.setAnimation(spriteId, backgroundObjects[0]);
                                }
                            }
                            break;
                        }
                        case 1: {
                            actorData[idx + 2] += actorData[idx + 4];
                            actorData[idx + 3] += actorData[idx + 5];
                            // Distance is taken from the position read before this tick's move.
                            int dx = homeX - ax >> 6;
                            int dy;
                            if ((dy = homeY - ay >> 6) < 0) {
                                dy = -dy;
                            }
                            if (dx < 0) {
                                dx = -dx;
                            }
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
                            // Only an exact return to home, in whole pixels, snaps it back and
                            // restarts. Because the distance uses the pre-move position, the snap
                            // lands one tick late.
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
                // Patrols within 8192 units (128 pixels) of its home x, heading toward the player
                // while inside that range. The vertical speed is 17 shifted by a random 0..3, i.e.
                // 17 to 136.
                case 12:
                    Sprites.advance(spriteId);
                    switch (actorData[idx + 6]) {
                        case 0: {
                            int dx;
                            if ((dx = playerX - ax >> 6) < 0) {
                                if (ax >= actorData[idx + 11] - 8192) {
                                    actorData[idx + 4] = -208;
                                    Sprites.setAnimation(spriteId, backgroundObjects[4]);
                                } else {
                                    actorData[idx + 4] = 208;
                                    Sprites.setAnimation(spriteId, backgroundObjects[5]);
                                }
                            } else if (ax > actorData[idx + 11] + 8192) {
                                actorData[idx + 4] = -208;
                                Sprites.setAnimation(spriteId, backgroundObjects[4]);
                            } else {
                                actorData[idx + 4] = 208;
                                Sprites.setAnimation(spriteId, backgroundObjects[5]);
                            }
                            int dy;
                            if ((dy = playerY - ay >> 6) < 0) {
                                actorData[idx + 5] = -17 << Rng.nextInt(4);
                            } else {
                                actorData[idx + 5] = 17 << Rng.nextInt(4);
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
                            // Beyond 40 pixels slot 7 counts down, and at zero it rests (phase 2).
                            // Beyond 60 pixels it turns around.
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
                            actorData[idx + 8]--;
                            if (actorData[idx + 8] < 0) {
                                actorData[idx + 8] = 10;
                                actorData[idx + 7]++;
                                // After three 10-tick rests it patrols again with the counter
                                // refilled to 20.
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
                // Walks until the tile ahead and below is no longer code 1, then snaps to the tile
                // edge and reverses. It charges while the player is within sightRange to its left.
                case 13: {
                    switch (actorData[idx + 6]) {
                        case 0: {
                            int fw = frame.width << 6;
                            int fh = frame.height << 6;
                            actorData[idx + 2] += actorData[idx + 4];
                            int px = actorData[idx + 2];
                            int gx = actorData[idx + 4] < 0 ? px >> 11 : px + fw - 1 >> 11;
                            int gy;
                            int rowCode;
                            boolean changed;
                            if (changed = (rowCode = tileType(gy = tileIndex(gx, ay + fh + 1024 >> 11))) != 1) {
                                if (actorData[idx + 4] < 0) {
                                    actorData[idx + 2] = gx + 1 << 11;
                                } else {
                                    // Places its right edge against the tile boundary: tile times
                                    // 32 pixels minus its width.
                                    actorData[idx + 2] = (gx << 5) - (frame.width) << 6;
                                }
                                actorData[idx + 4] = -actorData[idx + 4];
                            }
                            if (playerX > px - sightRange(idx) && playerX < px) {
                                actorData[idx + 6] = 1;
                            }
                            break;
                        }
                        case 1:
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
                    if (levelId == 10) {
                        break;
                    }
                    // Extra hit box reaching reachWidth pixels to the left of the actor.
                    int shift = reachWidth(idx);
                    int hitCell;
                    if ((hitCell = hitTest(cellX - shift, cellY, shift, frame.height)) != -1) {
                        if (canEscape) {
                            setActorState(idx + 0, true);
                            break;
                        }
                        if (!busy) {
                            updateState(0);
                            break;
                        }
                    }
                    break;
                }
                // Throws a projectile when the player is within 96 pixels to its left and between
                // 32 above and 64 below. Slot 7 and 8 hold the projectile offset, with the
                // vertical part following a sine arc.
                case 14:
                    switch (actorData[idx + 6]) {
                        case 0:
                            actorData[idx + 7] = 0;
                            actorData[idx + 8] = 8;
                            if (playerX > ax - 6144 && playerX < ax && playerY > ay - 2048 && playerY < ay + 4096) {
                                actorData[idx + 6] = 1;
                                actorData[idx + 7] = 0;
                                actorData[idx + 8] = 0;
                            }
                            break;
                        case 1: {
                            actorData[idx + 7] -= 4;
                            actorData[idx + 8] += 4 * sine(4 * actorData[idx + 7]) >> 10;
                            int hitCell;
                            if ((hitCell = hitTest(cellX + actorData[idx + 7], cellY + actorData[idx + 8], 2 * backgroundObjects[4][0].width,
                                    backgroundObjects[4][0].height)) != -1 && !busy && !canEscape) {
                                updateState(0);
                            }
                            int rx = cellX + actorData[idx + 7] - cameraX;
                            int ry = cellY + actorData[idx + 8] - cameraY;
                            // Beyond 240 by 300 pixels from the camera, the projectile ends (phase
                            // 2).
                            if (rx < 0 || rx > 240 || ry < 0 || ry > 300) {
                                actorData[idx + 6] = 2;
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                // Mirror of type 14 toward the right, starting from the sprite's width.
                case 15:
                    switch (actorData[idx + 6]) {
                        case 0:
                            actorData[idx + 7] = backgroundObjects[3][0].width;
                            actorData[idx + 8] = 8;
                            if (playerX < ax + 6144 && playerX > ax && playerY > ay - 2048 && playerY < ay + 4096) {
                                actorData[idx + 6] = 1;
                                actorData[idx + 7] = backgroundObjects[3][0].width;
                                actorData[idx + 8] = 0;
                            }
                            break;
                        case 1: {
                            actorData[idx + 7] += 4;
                            actorData[idx + 8] += 4 * sine(4 * actorData[idx + 7]) >> 10;
                            int hitCell;
                            if ((hitCell = hitTest(cellX + actorData[idx + 7], cellY + actorData[idx + 8], 2 * backgroundObjects[6][0].width,
                                    backgroundObjects[6][0].height)) != -1 && !busy && !canEscape) {
                                updateState(0);
                            }
                            int rx = cellX + actorData[idx + 7] - cameraX;
                            int ry = cellY + actorData[idx + 8] - cameraY;
                            if (rx < 0 || rx > 240 || ry < 0 || ry > 300) {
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
}
