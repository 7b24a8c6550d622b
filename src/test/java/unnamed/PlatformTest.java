/*
 * Checks moving objects in zone 0 act 1, and one ledge in act 0. Each test drops the player onto
 * an object with dropOnto and watches activeEntity, which holds the objectData offset of what he
 * stands on, or −1. slot reads four ints of the object's 7-int entry in platformSlots. The tests
 * take slot()[2] and [3] as x and y displacements in 1/64 px, and slot()[1] as a turn value. Each
 * test starts from a fresh act through the @Before method.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MovementTest.get;
import static unnamed.MovementTest.play;
import static unnamed.MovementTest.press;
import static unnamed.MovementTest.release;
import static unnamed.MovementTest.ticks;
import static unnamed.ObjectTest.FLOOR;
import static unnamed.ObjectTest.data;
import static unnamed.ObjectTest.placeAt;
import static unnamed.ObjectTest.record;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** Platforms, swinging bars, the seesaw, a crusher and the pistons of zone 0 act 1. */
public class PlatformTest {
    @Before
    public void startAct() throws Exception {
        play(0, 1);
    }

    /** Drops the player from these pixels onto what is below, until he stands on it. */
    static void dropOnto(int x, int y, int index) throws Exception {
        // Action 7 with speedY 0 starts a fall from rest. Up to 20 ticks are allowed, and the
        // assertion fails unless the player stands on the given record.
        placeAt(x, y, 7);
        Emulator.set("speedY", 0);
        for (int i = 0; i < 20 && get("activeEntity") != index; i++) {
            ticks(1);
        }
        assertEquals(index, get("activeEntity"));
    }

    static int[] slot(int index) throws Exception {
        // A byte 5 of 3 gives base 21, and the returned array holds entries 22 to 25.
        int base = data()[index + 5] * 7;
        int[] codes = (int[]) Emulator.get("platformSlots");
        return new int[] {codes[base + 1], codes[base + 2], codes[base + 3], codes[base + 4]};
    }

    @Test
    public void aMovingPlatformCarriesThePlayer() throws Exception {
        int platform = record(24, -1);
        dropOnto(2330, 1400, platform);
        int x = get("playerX");
        ticks(20);
        assertEquals(platform, get("activeEntity"));
        // After 20 ticks, both the platform's x displacement and the player's travel exceed 20 px.
        assertTrue(slot(platform)[2] > 20 * 64);
        assertTrue(get("playerX") > x + 20 * 64);
    }

    @Test
    public void aPlatformStoodOnFallsAndLetsThePlayerGoOnceFast() throws Exception {
        int platform = record(7, -1);
        dropOnto(2830, 1400, platform);
        int y = get("playerY");
        ticks(2);
        // Within 2 ticks the platform reaches state 1 and the player sinks with it. He leaves it
        // falling (action 7) once it is more than 64 px down.
        assertEquals(1, data()[platform + 4]);
        assertTrue(get("playerY") > y);
        for (int i = 0; i < 20 && get("activeEntity") == platform; i++) {
            ticks(1);
        }
        assertEquals(7, get("playerAction"));
        assertTrue(slot(platform)[3] > 64 * 64);
    }

    @Test
    public void aLedgeStoodOnWaitsAMomentThenFallsAndIsGone() throws Exception {
        play(0, 0);
        int ledge = record(21, -1);
        dropOnto(1330, 1080, ledge);
        // The ledge is in state 1 as soon as he stands on it, holds still for 4 ticks, then drops
        // him, and reaches state 2 within 200 ticks.
        assertEquals(1, data()[ledge + 4]);
        int y = get("playerY");
        ticks(4);
        assertEquals("waits", y, get("playerY"));
        for (int i = 0; i < 20 && get("activeEntity") == ledge; i++) {
            ticks(1);
        }
        assertEquals(7, get("playerAction"));
        assertTrue(get("playerY") > y);
        for (int i = 0; i < 200 && data()[ledge + 4] != 2; i++) {
            ticks(1);
        }
        assertEquals(2, data()[ledge + 4]);
    }

    @Test
    public void theBarsSwingDownCarryThePlayerAndDropHimAsTheyRise() throws Exception {
        int left = record(74, 0);
        int right = record(75, 0);
        placeAt(3100, FLOOR, 0);
        // Standing at 3100 px for 31 ticks swings the left bar's byte 5 to 90 and the right bar's
        // to −90. The player rides the left bar until it rises below 90, and 40 ticks later both
        // bars read 0.
        ticks(31);
        assertEquals(90, data()[left + 5]);
        assertEquals(-90, data()[right + 5]);
        dropOnto(3130, 1400, left);
        for (int i = 0; i < 200 && get("activeEntity") == left; i++) {
            ticks(1);
        }
        assertEquals(7, get("playerAction"));
        assertTrue(data()[left + 5] < 90);
        ticks(40);
        assertEquals(0, data()[left + 5]);
        assertEquals(0, data()[right + 5]);
    }

    @Test
    public void runningTurnsTheSeesawWhichSinksToItsLimitAndLetsGo() throws Exception {
        int seesaw = record(84, -1);
        dropOnto(3532, 1400, seesaw);
        int x = get("playerX");
        // Holding LEFT on the seesaw leaves x unchanged for 5 ticks while the turn value and the y
        // displacement change. Within 300 ticks it lets go, with the seesaw more than 28 px down.
        press(Canvas.KEY_NUM4);
        ticks(5);
        assertEquals(x, get("playerX"));
        assertTrue(slot(seesaw)[1] != 0);
        assertTrue(slot(seesaw)[3] > 0);
        for (int i = 0; i < 300 && get("activeEntity") == seesaw; i++) {
            ticks(1);
        }
        release(Canvas.KEY_NUM4);
        assertEquals(-1, get("activeEntity"));
        assertTrue(slot(seesaw)[3] > 28 * 64);
    }

    @Test
    public void aRisingBlockCrushesItsRiderAgainstTheCeiling() throws Exception {
        int block = record(56, -1);
        int lives = get("lives");
        dropOnto(3830, 1400, block);
        // The block carries its rider up until action 11. A life is lost, and the block ends more
        // than 60 px above where it started.
        for (int i = 0; i < 300 && get("playerAction") != 11; i++) {
            ticks(1);
        }
        assertEquals(11, get("playerAction"));
        assertEquals(lives - 1, get("lives"));
        assertTrue(slot(block)[3] < -60 * 64);
    }

    @Test
    public void pistonsGoOutAndBackAndHurtOnTouch() throws Exception {
        int[] pistons = {record(79, -1), record(88, -1)};
        int[] under = {4408, 4604};
        for (int p = 0; p < 2; p++) {
            EntityAi.rings = 1;
            Emulator.call("resetHurtTimers");
            // A tick at 4300 px comes before the piston's byte 5 is read as its start value.
            placeAt(4300, FLOOR, 0);
            ticks(1);
            int start = data()[pistons[p] + 5];
            boolean moved = false;
            placeAt(under[p], FLOOR, 0);
            for (int i = 0; i < 200 && !(Boolean) Emulator.get("blinking"); i++) {
                // Each tick sets action 0 again, and the loop stops at the first blink. With the
                // single ring given, that hit must leave 0 rings.
                Emulator.call("setAction", 0);
                ticks(1);
                moved |= data()[pistons[p] + 5] != start;
            }
            assertTrue(moved);
            assertEquals(0, get("rings"));
        }
    }
}
