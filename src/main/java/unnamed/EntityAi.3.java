package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EntityAi implements Renderable {
    public  static int     state                 = 0;
    private  static Sprite[] sprites;
    private  static short[] cellSprites;
    private  static int levelWidthCells;
    private  static int     cameraX;
    private  static int     cameraY;
    private  static int cameraSpeed;
    public  static int levelWidth;
    public  static int levelHeight;
    public  static int spawnX;
    public  static int spawnY;
    private  static Sprite[][] playerAnims;
    private  static int playerAnimator;
    private  static int walkPhase;
    private  static int     levelId;
    private  static int actionTicks;
    private  static int playerX;
    private  static int playerY;
    private  static int prevX;
    private  static int prevY;
    private  static int speedX;
    private  static int pushSpeed;
    private  static int speedY;
    private  static int facing;
    private  static boolean boosting;
    public  static boolean freeMove;
    public  static boolean inputLocked;
    private  static int activeEntity;
    private  static int lastEntity;
    private  static int frameMove;
    private  static int freeMoveStep;
    private  static int startSpeed;
    private  static int     maxSpeed;
    private  static int boostSpeed;
    private  static int maxBoostSpeed;
    public  static int     timeBonus;
    public  static int     level;
    public  static int     bonus;
    private  static boolean dirtyFlag;
    private  static int hitTimer;
    public static long startTimeMillis;
    public static long endTimeMillis;
    public static boolean finished;
    private static long frozenTime;
    private  static boolean airborne;
    private  static boolean hitFlag;
    private  static boolean falling;
    public  static int     bestLevel;
    public  static int     coins;
    private  static Sprite[][] objectSprites;
    private  static byte[]   cellRecords;
    private  static short[][] cellTiles;
    private  static byte[]   animWidths;
    private  static byte[]   animHeights;
    private  static final int[]    objectTypeToTile;
    private  static int[]    cellCodes;
    private  static Sprite[][] backgroundObjects;
    private  static int[]    actorData;
    private  static int     objectIndex;
    private  static final byte[] cellOffsets;
    private  static int[]   bulletData;
    private  static int activeBullets;
    private  static int bulletEnd;
    private  static Sprite[] digitSprites;
    private  static Sprite   hudIcon;
    private  static Sprite   clockIcon;
    private  static boolean paused;
    private  static boolean animating;
    public  static int     currentAct;
    private  static boolean bonusFlag;
    private  static boolean debug;
    private  static boolean needsSpriteRedraw;
    public  static Vector messages;

    private static void drawObjects(Graphics graphics) {
        // Each actor occupies 12 consecutive ints; a type of -1 marks a free slot that is skipped.
        // Positions are stored with 6 fractional bits, so ">> 6" converts to pixels before the
        // camera offset is subtracted.
        for (int index = 0; index < actorData.length; index += 12) {
            int     type           = actorData[index + 0];
            if (type == -1) {
                continue;
            }
            int     cellX      = actorData[index + 2] >> 6;
            int     cellY      = actorData[index + 3] >> 6;
            int     sx             = cellX - cameraX;
            int     sy             = cellY - cameraY;
            int    spriteGroup = actorData[index + 9];
            int    spriteIndex = Animator.currentFrame[spriteGroup];
            Sprite sprite      = Animator.frames[spriteGroup][spriteIndex];
            switch (type) {
                case 11: {
                    Sprite trail    = backgroundObjects[2][0];
                    int endX = (actorData[index + 11] >> 6) - cameraX;
                    int endY = (actorData[index + 1] >> 6) - cameraY;
                    // The trail is spaced in sixths of the distance but drawn 8 times, so the
                    // later steps would overshoot the actor; the clamps below pin those dots at
                    // the actor's own position. Example: endX 60, sx 0 gives stepX 10, and step 7
                    // would land at -10 but is clamped to 0.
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
                    if (actorData[index + 6] == 2 && actorData[index + 8] % 2 == 0) {
                        graphics.setColor(16776960);
                        // Width and height are both (10 + field7 * 4) * 2, because the shift binds
                        // looser than the addition; field7 = 1 gives a 28 pixel circle. It flashes
                        // only on even values of field 8.
                        graphics.fillArc(sx, sy, 10 + (actorData[index + 7] << 2) << 1, 10 + (actorData[index + 7] << 2) << 1, 0, 360);
                        break;
                    }
                    break;
                }
                case 15: {
                    backgroundObjects[5][0].draw(graphics, sx, sy);
                    if (actorData[index + 6] != 2) {
                        int offX = actorData[index + 7];
                        int offY = actorData[index + 8];
                        // The second copy is shifted left by its own width so the pair sits
                        // mirrored around the offset point. The frame follows |offY| % 4, so
                        // vertical movement drives the animation.
                        int mirrorX = offX - backgroundObjects[6][0].width;
                        int mirrorY = offY;
                        int frame = Math.abs(offY) % 4;
                        backgroundObjects[6][frame].draw(graphics, sx + offX, sy + offY);
                        backgroundObjects[6][frame].draw(graphics, sx + mirrorX, sy + mirrorY);
                        break;
                    }
                    break;
                }
                case 14: {
                    backgroundObjects[3][0].draw(graphics, sx, sy);
                    if (actorData[index + 6] != 2) {
                        int offX = actorData[index + 7];
                        int offY = actorData[index + 8];
                        int mirrorX = offX - backgroundObjects[4][0].width;
                        int mirrorY = offY;
                        int frame = Math.abs(offY) % 4;
                        backgroundObjects[4][frame].draw(graphics, sx + offX, sy + offY);
                        backgroundObjects[4][frame].draw(graphics, sx + mirrorX, sy + mirrorY);
                        break;
                    }
                    break;
                }
                case 13: {
                    backgroundObjects[0][0].draw(graphics, sx, sy);
                    short spacing = backgroundObjects[1][0].width;
                    for (int count = 0; count < actorData[index + 7]; ++count) {
                        // The first copy starts one spacing to the right of sx (count 0 gives sx +
                        // spacing), and each later copy steps one width to the left.
                        backgroundObjects[1][0].draw(graphics, sx - (count - 1) * spacing, sy);
                    }
                    backgroundObjects[2][0].draw(graphics, sx - computeOffset(index), sy);
                    break;
                }
                case 4: {
                    sprite.draw(graphics, sx, sy);
                    break;
                }
            }
        }
    }

    private static void drawCellBlock(Graphics graphics, int cell, int x, int y) {
        // Records are 7 ints wide; the index stored at cell + 5 selects the record, and its first
        // int is the object code that picks the tile set.
        int recBase = cellRecords[cell + 5] * 7;
        int code  = cellCodes[recBase + 0];
        int tile      = objectTypeToTile[code];
        short[] tiles = cellTiles[tile];
        int      cols       = animWidths[tile];
        int      rows      = animHeights[tile];
        // Codes 24 and 25 are drawn as slopes when the cell flag is 1. Every half tile (32 pixels)
        // the draw position climbs 16 * pairIdx higher, but it is never allowed above the top of
        // its row. Code 24 walks the columns right to left starting at the far edge; code 25 walks
        // them left to right.
        if (code == 24 && cellRecords[cell + 4] == 1) {
            int shift = cellCodes[recBase + 4] >> 6;
            for (int row = rows - 1; row >= 0; --row) {
                // This is the x of the rightmost half tile: cols * 64 is the row width, and 32 is
                // taken off it.
                int     px = x + cols * 64 - 32;
                int     rowTop = y + row * 32;
                int     cy = y + shift + row * 32;
                int     pairIdx   = 0;
                for (int col = cols - 1; col >= 0; --col) {
                    int              cellIdx = tiles[row * cols + col] << 1;
                    int left  = cellSprites[cellIdx];
                    int right = cellSprites[cellIdx + 1];
                    Sprite rightSprite = sprites[right];
                    rightSprite.draw(graphics, px, cy);
                    pairIdx++;
                    int     rowY = cy - 16 * pairIdx;
                    if (rowY < rowTop) {
                        rowY = rowTop;
                    }
                    px -= 32;
                    sprites[left].draw(graphics, px, rowY);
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
        if (code == 25 && cellRecords[cell + 4] == 1) {
            int shift = cellCodes[recBase + 4] >> 6;
            for (int row = rows - 1; row >= 0; --row) {
                int     px = x;
                int     rowTop = y + row * 32;
                int     cy = y + shift + row * 32;
                int     pairIdx   = 0;
                for (int col = 0; col < cols; ++col) {
                    int              cellIdx = tiles[row * cols + col] << 1;
                    int left  = cellSprites[cellIdx];
                    int right = cellSprites[cellIdx + 1];
                    sprites[left].draw(graphics, px, cy);
                    pairIdx++;
                    int     rowY = cy - 16 * pairIdx;
                    if (rowY < rowTop) {
                        rowY = rowTop;
                    }
                    px += 32;
                    sprites[right].draw(graphics, px, rowY);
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
        // Only the entity currently carrying the player is drawn with the per-half cellOffsets,
        // which gives it its deformation. The cellOffsets table must hold at least 2 * cols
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
                    int left  = cellSprites[cellIdx];
                    int right = cellSprites[cellIdx + 1];
                    sprites[left].draw(graphics, px, rowY + cellOffsets[offIdx]);
                    sprites[right].draw(graphics, px + 32, rowY + cellOffsets[offIdx + 1]);
                    px += 64;
                    offIdx += 2;
                }
                rowY += 32;
            }
            return;
        }
        if (code == 30) {
            // Code 30 is clipped to a 128x32 box. The full 240x300 clip is restored at the end, so
            // any early return between the two calls leaves the small clip active.
            graphics.setClip(x, y, 128, 32);
        }
        int baseX = x + (cellCodes[recBase + 3] >> 6);
        int baseY = y + (cellCodes[recBase + 4] >> 6);
        // Anything starting past the right edge (240) or the bottom (250) is skipped. Rows lying
        // entirely above 0 still move tileIdx forward so the later rows stay aligned with their
        // tiles.
        if (baseX <= 240 && baseY <= 250) {
            int tileIdx   = 0;
            int rowY      = baseY;
            int rowsLeft = rows;
            while (--rowsLeft >= 0) {
                if (rowY > 250) {
                    return;
                }
                if (rowY + 32 < 0) {
                    tileIdx += cols;
                } else {
                    int px      = baseX;
                    int colsLeft = cols;
                    while (--colsLeft >= 0) {
                        // A half-tile pair is 64 pixels wide, so the pair is drawn only while part
                        // of it overlaps the 0..240 screen width.
                        if (px > -64 && px < 240) {
                            int              cellIdx = tiles[tileIdx] << 1;
                            int left  = cellSprites[cellIdx];
                            int right = cellSprites[cellIdx + 1];
                            sprites[left].draw(graphics, px, rowY);
                            sprites[right].draw(graphics, px + 32, rowY);
                        }
                        px += 64;
                        ++tileIdx;
                    }
                }
                rowY += 32;
            }
        }
        if (code == 30) {
            graphics.setClip(0, 0, 240, 300);
        }
    }

    private static void drawItems(Graphics graphics) {
        // Bullet records are 4 ints wide and the loop includes bulletEnd, which must therefore be
        // the start of the last used record. A y of 0 marks an empty slot.
        for (int n = 0; n <= bulletEnd; n += 4) {
            int itemY;
            if ((itemY = bulletData[n + 1]) == 0) {
                continue;
            }
            int sx = (bulletData[n + 0] >> 6) - cameraX;
            int sy = (itemY >> 6) - cameraY;
            int     spriteIdx = Animator.currentFrame[objectIndex];
            objectSprites[6][spriteIdx].draw(graphics, sx, sy);
        }
    }

    private static String formatTime(int millis) {
        // Example: 125000 ms becomes "2:05". The seconds get a leading zero, the minutes do not.
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(minutes);
        buffer.append(':');
        if (seconds < 10) {
            buffer.append(0);
        }
        buffer.append(seconds);
        return buffer.toString();
    }

    private static void drawText(Graphics graphics, String text, int x, int y, int flags) {
        char[] chars = text.toCharArray();
        if ((flags & 8) != 0x0) {
            // Flag 8 right-aligns the text: each glyph advances 9 pixels, and 2 pixels of trailing
            // space are removed. Only the characters '0' through '9' and the ':' that directly
            // follows them in the table are mapped; anything else indexes outside digitSprites.
            x -= chars.length * 9 - 2;
        }
        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            digitSprites[c - 48].draw(graphics, x, y);
            x += 9;
        }
    }

    private static void drawGradient(Graphics graphics, int x, int y) {
        int     color = Colors.barColors[0];
        // XOR with the difference swaps between the two colours on every line, giving 25 one-pixel
        // stripes drawn upward from y - 1.
        int     delta = (Colors.barColors[0] ^ Colors.barColors[1]);
        for (int row = y - 1; row >= y - 25; --row) {
            graphics.setColor(color);
            color ^= delta;
            graphics.fillRect(x, row, 120, 1);
        }
    }

    private static void drawGame(Graphics graphics) {
        graphics.setClip(0, 0, 240, 300);
        drawGradient(graphics, 120, 300);
        drawText(graphics, "" + bonus, 238 - Game.softKeyIcon.width - 2, 285, 8);
        graphics.setClip(0, 0, 240, 300);
        if (state != 5) {
            Game.softKeyIcon.drawAnchored(graphics, 238, 298, 40);
        }
        dirtyFlag = false;
        graphics.setClip(0, 0, 240, 300);
        drawGradient(graphics, 0, 25);
        clockIcon.draw(graphics, 2, 2);
        drawText(graphics, String.valueOf(level), 2 + clockIcon.width + 7, 2, 20);
        bonusFlag = false;
        graphics.setClip(0, 0, 240, 300);
        drawGradient(graphics, 0, 300);
        int     y             = 0;
        short   iconWidth    = hudIcon.width;
        hudIcon.draw(graphics, 2, 298 - hudIcon.height);
        drawText(graphics, "" + Math.max(timeBonus, 0), 2 + iconWidth + 2, 285, 4);
        debug   = false;
        graphics.setClip(0, 0, 240, 300);
        drawGradient(graphics, 120, 25);
        // The clock caps out at 9:59 (599000 ms). Action 12 shows frozenTime rather than the live
        // elapsed time.
        if (System.currentTimeMillis() - startTimeMillis >= 599000L) {
            String _time = formatTime(599000);
        } else if (levelId == 12) {
            String _time = formatTime((int) frozenTime);
        } else {
            String _time = formatTime((int)(System.currentTimeMillis() - startTimeMillis));
        }

        // Once finished, the timer text is not drawn and needsSpriteRedraw stays as it was.
        if (finished) {
            formatTime(599000);
            return;
        }

        String timeText;
        if (levelId == 12) {
            timeText = formatTime((int) frozenTime);
        } else {
            timeText = formatTime((int) (System.currentTimeMillis() - startTimeMillis));
        }
        
        drawText(graphics, timeText, 238, 2, 8);
        needsSpriteRedraw = false;
    }

    private static void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 300);
        if (state == 4) {
            int     y     = 0;
            if (!finished || timeBonus <= 0) {
                Game.drawString(graphics, Game.texts[30], 120, 125, 17);
                return;
            }
            Game.drawString(graphics, Game.texts[29], 120, 125, 17);
        } else {
            // Five text lines are centred vertically in a 250 pixel area: top = (250 - 5h) / 2.
            // Line one is skipped, so the three labels start at the fourth line, with their values
            // right-aligned at x = 230.
            int     top      = 250 - Renderer.font.getHeight() * 5 >> 1;
            int     lineHeight  = Renderer.font.getHeight();
            Game.drawString(graphics, Game.texts[28], 120, top, 17);
            int secondLine  = top + lineHeight;
            Game.drawString(graphics, Game.texts[35] + " " + (currentAct + 1), 120, secondLine, 17);
            int fourthLine  = secondLine + lineHeight;
            int thirdLine = fourthLine;
            Game.drawString(graphics, Game.texts[25], 10, thirdLine, 20);
            int fifthLine   = thirdLine + lineHeight;
            Game.drawString(graphics, Game.texts[26], 10, fifthLine, 20);
            Game.drawString(graphics, Game.texts[27], 10, fifthLine + lineHeight, 20);
            int rowA = thirdLine;
            Game.drawString(graphics, "" + bonus, 230, rowA, 24);
            int rowB = rowA + lineHeight;
            Game.drawString(graphics, "" + bestLevel, 230, rowB, 24);
            Game.drawString(graphics, "" + coins, 230, rowB + lineHeight, 24);
        }
    }

    // Switches the player to a new action and starts the matching animation for the current facing.
    private static void setAction(int action) {
        // While action 12 (the level-exit run) is active, every other action change is ignored,
        // which makes it terminal.
        if (levelId == 12) {
            return;
        }
        switch (action) {
            case 0:
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 4 : 14], 1);
                break;
            case 1:
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 5 : 15], 4);
                break;
            case 2:
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 1 : 11], 1);
                break;
            case 3:
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 0 : 10], 1);
                break;
            case 6:
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 9 : 19], 1);
                break;
            case 7:
                // Starting action 7 detaches the player from any carrying entity.
                activeEntity = -1;
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 6 : 16], 1);
                break;
            case 8:
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 9 : 19], 1);
                break;
            case 9:
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 3 : 13], 1);
                break;
            case 10:
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 2 : 12], 1);
                break;
            case 11:
                Animator.play(playerAnimator, playerAnims[20], 1);
                break;
            case 13:
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 24 : 23], 1);
                break;
            case 15:
                Animator.play(playerAnimator, playerAnims[facing == 1 ? 25 : 26], 1);
                pushSpeed = 0;
                speedY = 0;
                speedX = 0;
                break;
            default:
                break;
        }
        // levelId holds the current action number and is the value that updatePlayer switches on.
        // The action tick counter restarts with every change.
        levelId = action;
        actionTicks = 0;
    }

    private static void setDirection(int direction) {
        if (direction != facing) {
            facing = direction;
            // Replaying the current action reloads its animation for the new facing.
            setAction(levelId);
        }
    }

    private static void updatePlayer() {
        if (inputLocked) {
            return;
        }
        if (freeMove) {
            // Keys move the player directly, without physics.
            if (Game.isKeyDown(1)) {
                playerY -= freeMoveStep;
            }
            if (Game.isKeyDown(2)) {
                playerY += freeMoveStep;
            }
            if (Game.isKeyDown(4)) {
                playerX -= freeMoveStep;
            }
            if (Game.isKeyDown(8)) {
                playerX += freeMoveStep;
            }
            return;
        }
        // The previous position and frameMove are saved before anything moves, so collision code
        // can compare them against the new position.
        prevX = playerX;
        prevY = playerY;
        frameMove = 0;
        actionTicks++;
        boolean left = Game.isKeyDown(4);
        boolean right = Game.isKeyDown(8);
        // Holding both directions at once counts as holding neither.
        if (left && right) {
            right = false;
            left = false;
        }
        if (levelId != 10 && levelId != 15) {
            if (left) {
                setDirection(-1);
            }
            if (right) {
                setDirection(1);
            }
        }
        // Jump and the two other action keys can only start from the ground actions (below 7) or
        // from action 15.
        if (levelId < 7 || levelId == 15) {
            if (Game.isKeyPressed(1)) {
                triggerAction(1);
                return;
            }
            if (Game.isKeyPressed(256)) {
                triggerAction(0);
                return;
            }
            if (Game.isKeyPressed(512)) {
                triggerAction(2);
                return;
            }
        }
        switch (levelId) {
            case 0:
                if (checkSpecialMove()) {
                    return;
                }
                // After 30 ticks standing still, the idle animation switches to action 1, and then
                // the case 1 input handling runs in the same frame.
                if (actionTicks >= 30) {
                    setAction(1);
                }
                // falls through
            case 1:
                if (checkSpecialMove()) {
                    return;
                }
                if (Game.isKeyDown(16)) {
                    setAction(3);
                    handleMove(0);
                } else if (Game.isKeyDown(2)) {
                    setAction(2);
                    handleMove(1);
                } else {
                    if (left) {
                        speedX = -startSpeed;
                        setAction(5);
                        // This recursive call runs the walking logic for the new action within the
                        // same frame; setAction has already changed levelId, so it cannot loop
                        // back here.
                        updatePlayer();
                        return;
                    }
                    if (right) {
                        speedX = startSpeed;
                        setAction(5);
                        updatePlayer();
                        return;
                    }
                }
                break;
            case 2:
                if (Game.isKeyDown(16) && checkSpecialMove()) {
                    return;
                }
                if (Game.isKeyDown(2)) {
                    handleMove(1);
                    break;
                }
                setAction(0);
                break;
            case 3:
                if (Game.isKeyDown(16)) {
                    handleMove(0);
                    break;
                }
                setAction(0);
                break;
            case 5:
                {
                    if (Game.isKeyDown(2)) {
                        setAction(6);
                        updatePlayer();
                        return;
                    }
                    // The branch is chosen by the direction of travel, or by facing when speed is
                    // 0. Pressing against the motion brakes by 384 per tick, pressing with it
                    // accelerates by 48, and releasing decelerates by 48 until the player stops
                    // and returns to idle.
                    if (speedX <= 0 && (speedX != 0 || facing <= 0)) {
                        if (speedX < 0 || speedX == 0 && facing < 0) {
                            if (left) {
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
                            if (!boosting) {
                                if (speedX < -maxSpeed) {
                                    speedX = -maxSpeed;
                                }
                            } else {
                                if (speedX < -maxBoostSpeed) {
                                    speedX = -maxBoostSpeed;
                                }
                                // A boost ends once the speed falls back under the normal cap, and
                                // from then on the normal cap applies.
                                if (speedX > -maxSpeed) {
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
                            if (speedX > maxSpeed) {
                                speedX = maxSpeed;
                            }
                        } else {
                            if (speedX > maxBoostSpeed) {
                                speedX = maxBoostSpeed;
                            }
                            if (speedX < maxSpeed) {
                                boosting = false;
                            }
                        }
                    }
                    int speed;
                    if ((speed = speedX > 0 ? speedX : -speedX) >= maxSpeed) {
                        Animator.switchTo(playerAnimator, playerAnims[facing == 1 ? 8 : 18], 1);
                    } else {
                        Animator.switchTo(playerAnimator, playerAnims[facing == 1 ? 6 : 16], 1);
                    }
                    applyMovement();
                    break;
                }
            case 6:
                {
                    boolean stopped = false;
                    // Action 6 decelerates by 48 per tick no matter what input is held. On
                    // stopping, the player goes to crouch if down is held, otherwise to idle.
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
                        if (Game.isKeyDown(2)) {
                            setAction(2);
                        } else {
                            setAction(0);
                        }
                    }
                    applyMovement();
                    break;
                }
            case 9:
                if (speedY > 0) {
                    // Entering the descent sets animation mode 2 for the falling animation, and
                    // then shares the airborne update below.
                    setAction(7);
                    Animator.modes[playerAnimator] = 2;
                }
                // falls through
            case 7:
            case 8:
            case 10:
                updateAirborne();
                break;
            case 11:
                // Falling out of the level: lose a life or end the game.
                if ((playerY >> 6) - 30 > levelHeight) {
                    if (timeBonus > 0 && !finished) {
                        state = 3;
                    } else {
                        endTimeMillis = System.currentTimeMillis();
                        state = 4;
                    }
                }
                playerY += speedY;
                speedY += 224;
                break;
            case 12:
                setDirection(1);
                if (levelId == 12) {
                    speedX += 48;
                }
                if (speedX >= maxSpeed) {
                    Animator.switchTo(playerAnimator, playerAnims[8], 1);
                } else {
                    Animator.switchTo(playerAnimator, playerAnims[6], 1);
                }
                applyMovement();
                // The level ends once x passes one cell beyond the level width. A cell is 32
                // pixels, so 32 << 6 = 2048 fixed-point units.
                if (playerX > levelWidthCells + 1 << 11) {
                    endTimeMillis = System.currentTimeMillis();
                    state = 5;
                }
                break;
            case 13:
                // The special move charges while its keys are held. Releasing all of them launches
                // a boost at boostSpeed in the facing direction.
                if (!Game.isKeyDown(1024) && !Game.isKeyDown(2048) && !Game.isKeyDown(2)) {
                    boosting = true;
                    speedX = boostSpeed * facing;
                    setAction(6);
                    return;
                }
                break;
            default:
                break;
        }
        if (levelId != 5 && levelId != 6) {
            Animator.advance(playerAnimator);
            return;
        }
        // Walking animation frame follows the distance covered.
        int max = Math.max(speedX, maxSpeed >> 1);
        walkPhase += Math.abs(max);
        walkPhase %= maxSpeed * 12;
        int frame = walkPhase / maxSpeed;
        Animator.setFrame(playerAnimator, frame);
    }

    private static boolean checkSpecialMove() {
        // The move triggers on either dedicated key, or on down and key 16 held together. Those
        // dedicated keys also set the facing direction.
        if (!Game.isKeyDown(1024) && !Game.isKeyDown(2048) && (!Game.isKeyDown(2) || !Game.isKeyDown(16))) {
            return false;
        }
        facing = Game.isKeyDown(1024) ? -1 : facing;
        facing = Game.isKeyDown(2048) ? 1 : facing;
        setAction(13);
        updatePlayer();
        return true;
    }

    private static void resetPlayer() {
        falling = false;
        airborne = false;
        hitFlag = false;
        activeBullets = 0;
        hitTimer = 0;
        setPhase(0);
        boosting = false;
        activeEntity = -1;
        lastEntity = -1;
        frameMove = 0;
        prevX = playerX;
        prevY = playerY;
        pushSpeed = 0;
        speedY = 0;
        speedX = 0;
        setDirection(1);
    }
}
