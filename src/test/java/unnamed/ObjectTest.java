/*
 * Checks the per-tick object update through objectData, a byte array of 9-byte records. In each
 * record, byte 0 is the type, byte 1 the id, byte 4 a state the tests watch, and byte 5 a value
 * whose use depends on the type. Each test places the player with placeAt, steps ticks, and reads
 * rings, lives, actions and record bytes back. The record, data and placeAt helpers and FLOOR are
 * shared with the enemy and platform tests. The game states seen are 2 while playing, 3 for one
 * tick on a restart, 4 after a last death or time over, and 0 after game over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MovementTest.get;
import static unnamed.MovementTest.play;
import static unnamed.MovementTest.press;
import static unnamed.MovementTest.release;
import static unnamed.MovementTest.ticks;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The object update: rings, item boxes, springs, checkpoints, hazards; hurt, death and lives. */
public class ObjectTest {
    static final int FLOOR = 1504; // zone 0 act 1, in pixels

    /** The offset of the first record of this type and id (any id if negative) in objectData. */
    static int record(int type, int id) throws Exception {
        return record(type, id, 0);
    }

    /** The offset of the record of this type and id that follows skip others in objectData. */
    static int record(int type, int id, int skip) throws Exception {
        byte[] data = (byte[]) Emulator.get("objectData");
        // The scan steps 9 bytes at a time, and skip counts down only on matching records. With
        // skip 1, the first match compares 1 and goes on, and the second compares 0 and is
        // returned.
        for (int i = 0; i < data.length; i += 9) {
            if (data[i] == type && (id < 0 || data[i + 1] == id) && skip-- == 0) {
                return i;
            }
        }
        // A missing record fails the calling test at once instead of yielding an offset.
        throw new AssertionError("no record " + type + "/" + id);
    }

    static byte[] data() throws Exception {
        return (byte[]) Emulator.get("objectData");
    }

    /** Puts the player at these pixels with the camera on him, in the given action. */
    static void placeAt(int x, int y, int action) throws Exception {
        Emulator.set("playerX", x << 6);
        // The previous position is set equal to the new one, so the next tick starts with no
        // difference between the two. updateCamera runs last so that it sees the new position.
        Emulator.set("prevPlayerX", x << 6);
        Emulator.set("playerY", y << 6);
        Emulator.set("prevPlayerY", y << 6);
        Emulator.call("setAction", action);
        Emulator.call("updateCamera");
    }

    @Test
    public void ringsAreTakenOneByOneAndAHundredGiveALife() throws Exception {
        play(0, 0);
        // A type 0 record with any id is a group of rings. Running right from 380 px for 8 ticks
        // takes one ring, and byte 1 then reads 6.
        int row = record(0, -1);
        placeAt(380, 1184, 0);
        press(Canvas.KEY_NUM6);
        ticks(8);
        assertEquals(1, get("rings"));
        assertEquals(6, data()[row + 1]);
        // By 470 px three rings are taken and byte 0 of the record reads −1.
        while (get("playerX") < 470 << 6) {
            ticks(1);
        }
        release(Canvas.KEY_NUM6);
        assertEquals(3, get("rings"));
        assertEquals(-1, data()[row]);

        int column = record(1, -1);
        int lives = get("lives");
        // Starting from 99, the one ring taken at 560 px makes 100 and adds a life. The type 1
        // record's byte 1 drops to 3.
        EntityAi.rings = 99;
        placeAt(560, 1184, 0);
        ticks(1);
        assertEquals(100, get("rings"));
        assertEquals(lives + 1, get("lives"));
        assertEquals("the lowest ring of the column is gone", 3, data()[column + 1]);
    }

    /** Puts the first scattered ring just over the player's head, hanging still. */
    static void dropOnThePlayer(int[] scattered) throws Exception {
        // The first scattered ring is re-placed before each check, taking slots 0 to 3 as its
        // position and speeds in 1/64 units.
        scattered[0] = get("playerX");
        scattered[1] = get("playerY") - 10 * 64;
        scattered[2] = 0;
        scattered[3] = -112;
    }

    @Test
    public void aHitScattersTheRingsWhichCanBeCaughtAfterAMomentAndThenVanish() throws Exception {
        play(0, 0);
        EntityAi.rings = 5;
        Emulator.call("hurtPlayer", 0);
        assertEquals(0, get("rings"));
        assertEquals(5, get("scatteredCount"));
        assertEquals(10, get("playerAction"));
        assertTrue((Boolean) Emulator.get("blinking"));
        int[] scattered = (int[]) Emulator.get("scatteredRings");
        ticks(1);
        // A ring dropped on the player two ticks after the hit is not taken, but one dropped after
        // 14 more ticks is. 60 more ticks clear all scattered rings, and 20 after that end the
        // blink.
        dropOnThePlayer(scattered);
        ticks(1);
        assertEquals("not yet", 0, get("rings"));
        ticks(14);
        dropOnThePlayer(scattered);
        ticks(1);
        assertEquals(1, get("rings"));
        ticks(60);
        assertEquals(0, get("scatteredCount"));
        ticks(20);
        assertFalse("the blink ends", (Boolean) Emulator.get("blinking"));
    }

    @Test
    public void anItemBoxIsSolidCarriesThePlayerAndAJumpBreaksItForTenRings() throws Exception {
        play(0, 1);
        int box = record(2, 0);
        placeAt(1300, FLOOR, 0);
        press(Canvas.KEY_NUM6);
        ticks(20);
        release(Canvas.KEY_NUM6);
        // Running into box 0 from 1300 px stops the player 13 to 14.75 px left of 1344 px, that
        // is, 832 to 944 units.
        assertTrue(get("playerX") <= (1344 << 6) - 832 && get("playerX") >= (1344 << 6) - 896 - 48);

        // Falling (action 7) from (1360, 1400) lands on the box within 10 ticks. activeEntity
        // becomes its offset, and y becomes 1472 px plus 128 units, or 2 px.
        placeAt(1360, 1400, 7);
        ticks(10);
        assertEquals(box, get("activeEntity"));
        assertEquals((1472 << 6) + 128, get("playerY"));
        ticks(1);
        assertEquals(1, data()[box + 4]);

        // A jump off the box and the fall back break it: state 3, an upward bounce, and heldRecord
        // set to the box. After 14 ticks, state 4 pays 10 rings. After 40 more, state 2 comes with
        // heldRecord back to −1.
        press(Canvas.KEY_NUM2);
        ticks(1);
        release(Canvas.KEY_NUM2);
        for (int i = 0; i < 60 && data()[box + 4] < 3; i++) {
            ticks(1);
        }
        assertEquals(3, data()[box + 4]);
        assertTrue("bounced off", get("speedY") < 0);
        assertEquals(box, get("heldRecord"));
        ticks(14);
        assertEquals(4, data()[box + 4]);
        assertEquals(10, get("rings"));
        ticks(40);
        assertEquals(2, data()[box + 4]);
        assertEquals(-1, get("heldRecord"));

        int floorBox = record(2, 1);
        // From the box with id 1, running right must step down without a fall: action 5 and y
        // exactly at FLOOR.
        PlatformTest.dropOnto(1488, 1400, floorBox);
        press(Canvas.KEY_NUM6);
        for (int i = 0; i < 20 && get("activeEntity") == floorBox; i++) {
            ticks(1);
        }
        assertEquals("steps down off the box", 5, get("playerAction"));
        ticks(1);
        release(Canvas.KEY_NUM6);
        assertEquals(FLOOR << 6, get("playerY"));
    }

    @Test
    public void aRollBreaksBoxesForInvincibilityAShieldAndALife() throws Exception {
        play(0, 1);
        int lives = get("lives");
        for (int id = 1; id <= 3; id++) {
            // Boxes 1 to 3 stand at 1472, 1600 and 1728 px. A roll (action 6) at speed 1000 from
            // 20 px short breaks each one in a single tick, and their contents set invincible, set
            // shieldActive and add a life.
            int x = 1344 + 128 * id;
            placeAt(x - 20, FLOOR, 6);
            Emulator.set("speedX", 1000);
            ticks(1);
            assertEquals(3, data()[record(2, id) + 4]);
            ticks(20);
        }
        assertTrue((Boolean) Emulator.get("invincible"));
        assertTrue((Boolean) Emulator.get("shieldActive"));
        assertEquals(lives + 1, get("lives"));
    }

    @Test
    public void aBoxKnockedFromBelowBouncesAndSendsThePlayerDown() throws Exception {
        play(0, 1);
        // Skip 1 takes the second box with id 0.
        int box = record(2, 0, 1);
        placeAt(1424, FLOOR, 0);
        press(Canvas.KEY_NUM2);
        // UP is held until speedY turns positive, which means the player is falling back after
        // hitting the box from below. By then he must be below 1461 px.
        for (int i = 0; i < 20 && get("speedY") <= 0; i++) {
            ticks(1);
        }
        release(Canvas.KEY_NUM2);
        assertTrue(get("playerY") > (1432 + 29) << 6);
        // The box keeps state 0, but its byte 5 goes to 1 and back to 0 within 6 ticks.
        assertEquals(0, data()[box + 4]);
        assertEquals(1, data()[box + 5]);
        ticks(6);
        assertEquals(0, data()[box + 5]);
    }

    @Test
    public void aSpringThrowsThePlayerUpAndACheckpointBecomesTheRespawnPoint() throws Exception {
        play(0, 1);
        int spring = record(9, 0);
        // Falling from 1470 px at speedY 448 onto spring 0 gives action 9 and spring state 1. Over
        // 40 ticks, the peak must be more than 160 px above the floor.
        placeAt(2000, 1470, 7);
        Emulator.set("speedY", 448);
        for (int i = 0; i < 10 && get("playerAction") == 7; i++) {
            ticks(1);
        }
        assertEquals(9, get("playerAction"));
        assertEquals(1, data()[spring + 4]);
        int top = FLOOR << 6;
        for (int i = 0; i < 40; i++) {
            ticks(1);
            top = Math.min(top, get("playerY"));
        }
        assertTrue("higher than a jump", top < (FLOOR - 160) << 6);

        int checkpoint = record(8, 0);
        // Standing at 1850 px sets checkpoint 0 to state 1 and its offset into checkpointRecord.
        placeAt(1850, FLOOR, 0);
        ticks(1);
        assertEquals(1, data()[checkpoint + 4]);
        assertEquals(checkpoint, get("checkpointRecord"));

        // hurtPlayer with 4 gives action 11. The game then passes through state 3 and back to 2.
        Emulator.call("hurtPlayer", 4);
        assertEquals(11, get("playerAction"));
        for (int i = 0; i < 100 && EntityAi.gameState == 2; i++) {
            ticks(1);
        }
        assertEquals(3, EntityAi.gameState);
        ticks(1);
        assertEquals(2, EntityAi.gameState);
        // The respawn is at the checkpoint: x 1856 px and y 1456 + 48 + 2 = 1506 px.
        assertEquals(1856 << 6, get("playerX"));
        assertEquals((1456 + 48 + 2) << 6, get("playerY"));
    }

    @Test
    public void aHazardHurtsAShieldTakesTheHitAndInvincibilityIgnoresIt() throws Exception {
        play(0, 1);
        EntityAi.rings = 3;
        // On the first touch of the hazard at 2100 px, the shield takes the hit: shieldActive
        // turns off and the 3 rings stay, yet the action is 10.
        Emulator.set("shieldActive", true);
        placeAt(2100, FLOOR, 0);
        ticks(1);
        assertFalse((Boolean) Emulator.get("shieldActive"));
        assertEquals(3, get("rings"));
        assertEquals(10, get("playerAction"));

        // The blink is cleared by hand, so the second touch meets only the invincibility from
        // giveItem 1. No ring is lost or scattered.
        Emulator.set("blinking", false);
        Emulator.call("giveItem", 1);
        placeAt(2100, FLOOR, 0);
        ticks(1);
        assertEquals(3, get("rings"));
        assertEquals(0, get("scatteredCount"));

        // After resetHurtTimers, the same touch scatters all 3 rings, so that call also ends the
        // invincibility given above.
        Emulator.call("resetHurtTimers");
        placeAt(2100, FLOOR, 0);
        ticks(1);
        assertEquals(0, get("rings"));
        assertEquals(3, get("scatteredCount"));

        play(1, 0);
        // The spot at tile 12, row 21 of zone 1 act 0, plus 8 px, gives action 11 on the first
        // tick.
        placeAt(12 * 32 + 8, 21 * 32, 0);
        ticks(1);
        assertEquals(11, get("playerAction"));
    }

    @Test
    public void theHurtBounceLandsOnAFrameOfThePlayersFrameSet() throws Exception {
        play(0, 0);
        EntityAi.rings = 3;
        // walkPhase is set to 8 · 1536 = 12288 before the hit. Once the bounce ends in action 5,
        // the current frame index must still lie inside the player's frame array.
        Emulator.set("walkPhase", 8 * 1536);
        Emulator.call("hurtPlayer", 0);
        for (int i = 0; i < 100 && get("playerAction") == 10; i++) {
            ticks(1);
        }
        assertEquals(5, get("playerAction"));
        int h = get("playerAnim");
        assertTrue(Animator.currentFrame[h] < Animator.frames[h].length);
    }

    @Test
    public void withNoRingsAHitIsDeathTheActRestartsAndTheLastLifeEndsTheGame() throws Exception {
        play(0, 1);
        int lives = get("lives");
        // With no rings, the hazard gives action 11 and takes a life at once.
        placeAt(2100, FLOOR, 0);
        ticks(1);
        assertEquals(11, get("playerAction"));
        assertEquals(lives - 1, get("lives"));
        for (int i = 0; i < 100 && EntityAi.gameState == 2; i++) {
            ticks(1);
        }
        assertEquals(3, EntityAi.gameState);
        ticks(1);
        // A restart without a checkpoint puts x at 4 << 11 = 8192 units, which is 128 px, and box
        // 0 is back in state 0.
        assertEquals(4 << 11, get("playerX"));
        assertEquals(0, data()[record(2, 0) + 4]);

        // With 0 lives, the death leads to state 4, and pressing 5 then gives state 0.
        EntityAi.lives = 0;
        Emulator.call("hurtPlayer", 4);
        for (int i = 0; i < 100 && EntityAi.gameState == 2; i++) {
            ticks(1);
        }
        assertEquals(4, EntityAi.gameState);
        press(Canvas.KEY_NUM5);
        ticks(1);
        release(Canvas.KEY_NUM5);
        assertEquals(0, EntityAi.gameState);
    }

    @Test
    public void afterTenMinutesTimeIsOverAndALifeIsLost() throws Exception {
        play(0, 1);
        int lives = get("lives");
        // Setting the start 600001 ms back, just over ten minutes, sets timeOver on the next tick.
        // The death then ends in state 4 with a life lost.
        EntityAi.levelStartTime = System.currentTimeMillis() - 600001;
        ticks(1);
        assertTrue(EntityAi.timeOver);
        assertEquals(11, get("playerAction"));
        for (int i = 0; i < 100 && EntityAi.gameState == 2; i++) {
            ticks(1);
        }
        assertEquals(4, EntityAi.gameState);
        assertEquals(lives - 1, get("lives"));
        // Moving endTime back by 3001 ms ends the state 4 wait. State 3 follows on the next tick,
        // then state 2 with timeOver cleared.
        EntityAi.endTime -= 3001;
        ticks(1);
        assertEquals(3, EntityAi.gameState);
        ticks(1);
        assertFalse(EntityAi.timeOver);
        assertEquals(2, EntityAi.gameState);
    }
}
