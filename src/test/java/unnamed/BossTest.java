/*
 * Plays zone 2's boss act with the trial limit lifted and checks the boss by reading and setting
 * EntityAi fields. It rises, walks toward the player, and its shot costs the player's rings. A
 * drop onto its top takes one point of health and bounces the player, while touching its side
 * hurts the player. waitForTheBoss and jumpOntoTheBoss are also used by ActEndTest to finish the
 * last act.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MovementTest.get;
import static unnamed.MovementTest.play;
import static unnamed.MovementTest.ticks;
import static unnamed.ObjectTest.placeAt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The boss of zone 2's act, on a floor at 320 px; it stands at 800, 256 (64 by 64). Its defeat ending
 * the game is in ActEndTest, at the end of the walk through every act.
 */
public class BossTest {
    static final int FLOOR = 320;

    @Before
    public void startAct() throws Exception {
        Settings.restrictedMode = 0;
        play(2, 0);
    }

    @After
    public void asShipped() {
        Settings.restrictedMode = 1;
    }

    /** Ticks until the boss has risen and walks; the player waits far to its left, blinking. */
    static void waitForTheBoss() throws Exception {
        placeAt(100, FLOOR, 0);
        // Waits at most 100 ticks for bossAction to leave 14, the rising phase, setting blinking
        // again on each tick while the player waits.
        for (int i = 0; i < 100 && get("bossAction") == 14; i++) {
            Emulator.set("blinking", true);
            ticks(1);
        }
        assertEquals(256, get("bossY"));
        Emulator.set("blinking", false);
    }

    /** Drops the rolling player onto the boss's top. */
    static void jumpOntoTheBoss() throws Exception {
        int health = get("bossHealth");
        // Puts the player above the middle of the boss's 64 px width, 16 px over its top at 256,
        // in action 8 and falling at speedY 400.
        placeAt(get("bossX") + 32, 240, 8);
        Emulator.set("speedY", 400);
        for (int i = 0; i < 10 && get("bossHealth") == health; i++) {
            ticks(1);
        }
    }

    @Test
    public void itRisesWalksToThePlayerAndItsShotHurts() throws Exception {
        int y = 0;
        placeAt(600, FLOOR, 0);
        ticks(2);
        y = get("bossY");
        ticks(2);
        assertTrue("rises", get("bossY") < y);
        for (int i = 0; i < 100 && get("bossAction") == 14; i++) {
            Emulator.set("blinking", true);
            ticks(1);
        }
        Emulator.set("blinking", false);
        EntityAi.rings = 2;
        int x = get("bossX");
        ticks(5);
        assertEquals(4, get("bossAction"));
        assertTrue("walks toward the player", get("bossX") < x);
        // While the boss walks (action 4) the player is kept 80 px to its left, until a hit sets
        // blinking.
        for (int i = 0; i < 200 && !(Boolean) Emulator.get("blinking"); i++) {
            ticks(1);
            if (get("bossAction") == 4) {
                placeAt(get("bossX") - 80, FLOOR, 0);
            }
        }
        // Action 10 is the player's hurt state, and the hit takes all the rings.
        assertEquals("the shot hit", 10, get("bossAction"));
        assertEquals(0, get("rings"));
    }

    @Test
    public void aJumpOntoItIsAHitThatBouncesThePlayerAndItsTouchHurts() throws Exception {
        waitForTheBoss();
        jumpOntoTheBoss();
        assertEquals(5, get("bossHealth"));
        assertTrue("blinks", get("bossBlink") > 0);
        assertTrue("bounced", get("speedY") < 0);
        // The bounce sends the player -832 when bossFacing is 0, and 832 otherwise.
        assertEquals(get("bossFacing") == 0 ? -832 : 832, get("airSpeedX"));

        ticks(40);
        EntityAi.rings = 4;
        // Puts the player on the floor 10 px right of the boss's 64 px body. The next tick's
        // contact hurts the player (action 10) and leaves the boss's health at 5.
        placeAt(get("bossX") + 64 + 10, FLOOR, 0);
        ticks(1);
        assertEquals(10, get("playerAction"));
        assertEquals(0, get("rings"));
        assertEquals(5, get("bossHealth"));
    }
}
