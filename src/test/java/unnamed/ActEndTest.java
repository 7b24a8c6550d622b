/*
 * Drives whole games through the end of an act. The player is placed near the act's end object and
 * right is held until gameState reaches 5, the tally. Pressing 5 then moves on to state 6, the
 * next act's title, or to the closing menu. Helpers from MovementTest and ObjectTest play a level,
 * tick frames, press keys and read EntityAi fields. runToTheEnd, select and menuTitle are reused
 * by the walk through every act, and the @After hook restores the trial limit and the cheat
 * switch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MovementTest.get;
import static unnamed.MovementTest.play;
import static unnamed.MovementTest.press;
import static unnamed.MovementTest.release;
import static unnamed.MovementTest.ticks;
import static unnamed.ObjectTest.data;
import static unnamed.ObjectTest.placeAt;
import static unnamed.ObjectTest.record;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Test;

/** The end of an act: exit run, tally, next act and zone, the trial limit, the cheat. */
public class ActEndTest {
    @After
    public void asShipped() {
        Settings.restrictedMode = 1;
        Settings.cheatsEnabled = false;
    }

    /** Runs the player from just before the act's end into the tally (state 5). */
    static void runToTheEnd() throws Exception {
        // record(15, -1) locates the act-end object's bytes. Its x is a high byte in +7 plus a low
        // byte stored halved in +2: 7 and 10 give 7 * 256 + 20 = 1812. Its y is built the same way
        // from +8 and +3, and the floor is 32 below it.
        int end = record(15, -1);
        byte[] data = data();
        int x = (data[end + 7] << 8) + (data[end + 2] * 2 & 255);
        int floor = (data[end + 8] << 8) + (data[end + 3] * 2 & 255) + 32;
        placeAt(x - 60, floor, 0);
        press(Canvas.KEY_NUM6);
        // At most 400 ticks, and the loop stops as soon as the state leaves 2, so the assertion
        // below fails if the end was never reached.
        for (int i = 0; i < 400 && EntityAi.gameState == 2; i++) {
            ticks(1);
        }
        release(Canvas.KEY_NUM6);
        assertEquals(5, EntityAi.gameState);
    }

    static void select() throws Exception {
        press(Canvas.KEY_NUM5);
        ticks(1);
        release(Canvas.KEY_NUM5);
    }

    /**
     * menu is private in GameMidlet, so its title is read through reflection.
     */
    static String menuTitle() throws Exception {
        Field f = GameMidlet.class.getDeclaredField("menu");
        f.setAccessible(true);
        return ((List) f.get(GameCanvas.app)).getTitle();
    }

    @Test
    public void theExitRunEndsTheActTheTallyIsAddedAndTheNextActFollowsItsTitle() throws Exception {
        // Lifts the trial limit so the game carries on past the first act.
        Settings.restrictedMode = 0;
        play(0, 0);
        EntityAi.rings = 12;
        int end = record(15, -1);
        // The player starts at x 1800 on the floor at y 1184, close enough to the end to reach it
        // within 20 ticks.
        placeAt(1800, 1184, 0);
        press(Canvas.KEY_NUM6);
        for (int i = 0; i < 20 && get("playerAction") != 12; i++) {
            ticks(1);
        }
        release(Canvas.KEY_NUM6);
        assertEquals(12, get("playerAction"));
        // Byte 4 of the end object becomes 1 once the player has reached it.
        assertEquals(1, data()[end + 4]);
        for (int i = 0; i < 400 && EntityAi.gameState == 2; i++) {
            ticks(1);
            // Action 12 holds on every tick of the exit run, so the player never regains control
            // before the tally.
            assertEquals(12, get("playerAction"));
        }
        assertEquals(5, EntityAi.gameState);
        assertTrue(get("playerX") > (64 + 1) << 11);
        // 12 rings give a 1200 ring bonus (12 x 100). Together with the 50000 time bonus, the
        // score rises by 51200 once the tally is left.
        assertEquals(1200, get("ringBonus"));
        assertEquals(50000, get("timeBonus"));
        int score = EntityAi.score;
        ticks(5);
        // Five more ticks (200 ms) leave the tally showing.
        assertEquals("held for 3 seconds", 5, EntityAi.gameState);
        select();
        assertEquals(score + 51200, EntityAi.score);
        assertEquals(6, EntityAi.gameState);
        assertEquals(0, EntityAi.currentZone);
        assertEquals(1, EntityAi.currentAct);
        // Backdates holdStartMs by just over 2 seconds, so the next tick ends the act title
        // instead of waiting in real time.
        Emulator.set("holdStartMs", System.currentTimeMillis() - 2001);
        ticks(1);
        assertEquals(2, EntityAi.gameState);
        // playerX keeps 11 fraction bits, so 4 << 11 means the new act starts at x 4.
        assertEquals(4 << 11, get("playerX"));
    }

    /** Jumps from x on act (0, 0)'s floor, right held, into the tally; the action the end was met in. */
    static int jumpOverTheEndFrom(int x) throws Exception {
        play(0, 0);
        int end = record(15, -1);
        placeAt(x, 1184, 0);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM2);
        int metIn = -1;
        for (int i = 0; i < 400 && EntityAi.gameState == 2; i++) {
            ticks(1);
            // Records the player's action on the first tick on which the end object's flag turns
            // 1.
            if (metIn == -1 && data()[end + 4] == 1) {
                metIn = get("playerAction");
            }
        }
        release(Canvas.KEY_NUM2);
        release(Canvas.KEY_NUM6);
        assertEquals(5, EntityAi.gameState);
        return metIn;
    }

    @Test
    public void aJumpOverTheActsEndLandsIntoTheExitRunAndTheTally() throws Exception {
        // Jumps from 1835 and from 1790 must both still reach the tally, meeting the end in action
        // 8.
        assertEquals("met in the air", 8, jumpOverTheEndFrom(1835));
        assertEquals("passed high over it", 8, jumpOverTheEndFrom(1790));
    }

    @Test
    public void everyActEndsInItsOwnExitThroughTheZonesToTheBossAndTheEndOfTheGame() throws Exception {
        Settings.restrictedMode = 0;
        play(0, 0);
        // Every act in order: two in zone 0, three in zone 1 and zone 2's single boss act.
        int[][] acts = {{0, 0}, {0, 1}, {1, 0}, {1, 1}, {1, 2}, {2, 0}};
        for (int[] act : acts) {
            assertEquals(act[0], EntityAi.currentZone);
            assertEquals(act[1], EntityAi.currentAct);
            if (act[0] == 2) {
                // Zone 2 has no exit run: with the boss's health set to 1, one jump defeats it,
                // and ticking on lets the game reach its end.
                BossTest.waitForTheBoss();
                Emulator.set("bossHealth", 1);
                BossTest.jumpOntoTheBoss();
                assertEquals("defeated", 1, get("bossAction"));
                for (int i = 0; i < 300 && EntityAi.gameState == 2; i++) {
                    ticks(1);
                }
            } else {
                runToTheEnd();
            }
            select();
            // State 6 shows the next act's title; after the last act the closing menu comes up
            // instead, and no tick is needed.
            if (EntityAi.gameState == 6) {
                assertTrue("the camera is on the new act", get("scrollY") < get("actMaxY"));
                Emulator.set("holdStartMs", System.currentTimeMillis() - 2001);
                ticks(1);
            }
        }
        // Text 31 is the title GameMidlet uses for a finished game.
        assertEquals(GameCanvas.texts[31], menuTitle());
        assertEquals(2, EntityAi.currentZone);
    }

    @Test
    public void theTrialEndsTheGameAfterTheFirstActsTally() throws Exception {
        // With the trial limit as shipped (1), leaving the first tally ends the game.
        play(0, 0);
        runToTheEnd();
        int score = EntityAi.score;
        select();
        assertEquals(GameCanvas.texts[31], menuTitle());
        assertEquals(0, EntityAi.currentAct);
        // The tally bonus is not added when the trial limit ends the game.
        assertEquals(score, EntityAi.score);
    }

    @Test
    public void theCheatKeysEndTheActOnlyWhenCheatsAreOnAndInTheirOrder() throws Exception {
        play(0, 0);
        // The cheat sequence is 8, 8, 4, 8, 4, 4; with cheats off it leaves the game running.
        int[] keys = {Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM8, Canvas.KEY_NUM4,
            Canvas.KEY_NUM4};
        for (int key : keys) {
            press(key);
            ticks(1);
            release(key);
        }
        assertEquals(2, EntityAi.gameState);

        Settings.cheatsEnabled = true;
        for (int i = 0; i < keys.length; i++) {
            // Replaces the third key with 8, which breaks the sequence after two correct keys.
            int key = i == 2 ? Canvas.KEY_NUM8 : keys[i];
            press(key);
            ticks(1);
            release(key);
        }
        assertEquals("a wrong key starts over", 2, EntityAi.gameState);
        for (int key : keys) {
            press(key);
            ticks(1);
            release(key);
        }
        assertEquals(5, EntityAi.gameState);
    }
}
