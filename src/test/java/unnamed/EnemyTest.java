/*
 * Checks enemy behaviour in zone 1 act 0 by reading raw slots of the actorData int array, using
 * the play, ticks, placeAt and record helpers of the other tests. Each enemy has twelve ints, and
 * actor finds its base. The tests read slot 0 as a state: −1 before the enemy starts, its type
 * once active, and 4 after a jump or an invincible touch defeats it. Slot 2 is x in 1/64 px, and
 * the tests check only the signs of slots 4, 6 and 7. watchFrom moves the player along the act
 * from enemy to enemy while contact does him no harm.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.MovementTest.get;
import static unnamed.MovementTest.play;
import static unnamed.MovementTest.ticks;
import static unnamed.ObjectTest.data;
import static unnamed.ObjectTest.placeAt;
import static unnamed.ObjectTest.record;

import org.junit.Before;
import org.junit.Test;

/** The enemies of zone 1 act 0: one of each type 11 to 15, on a floor at 672 px. */
public class EnemyTest {
    static final int FLOOR = 672;

    @Before
    public void startAct() throws Exception {
        // Every test reloads the act, so each enemy's slot 0 is back to −1. The first assertion of
        // the movement test depends on this.
        play(1, 0);
    }

    /** The actorData offset of the enemy record of this type. */
    static int actor(int type) throws Exception {
        // record(10, type) finds the first 9-byte objectData record with type byte 10 and id equal
        // to the enemy type. Byte 5 of that record, times 12 ints, gives the offset; for example,
        // a byte of 2 gives offset 24.
        return data()[record(10, type) + 5] * 12;
    }

    static int[] actors() throws Exception {
        return (int[]) Emulator.get("actorData");
    }

    /** Puts the player here, blinking after a hit so that touches do nothing, and runs n ticks. */
    static void watchFrom(int x, int n) throws Exception {
        placeAt(x, FLOOR, 0);
        // Setting both the blink flag and a long blink timer keeps touches harmless for the
        // following ticks. That is why the touch test calls resetHurtTimers before it expects a
        // hit.
        Emulator.set("blinking", true);
        Emulator.set("blinkTimer", 1000);
        ticks(n);
    }

    @Test
    public void eachEnemyTypeMovesItsOwnWay() throws Exception {
        int flyer = actor(11);
        assertEquals("not started while the player is far", -1, actors()[flyer]);
        watchFrom(650, 1);
        assertEquals(11, actors()[flyer]);
        // x is captured in 1/64 px. Within 15 ticks the flyer's slot 6 turns positive and its x
        // falls, so it heads left toward the player at 650 px.
        int x = actors()[flyer + 2];
        ticks(15);
        assertTrue("dashes at the player", actors()[flyer + 6] > 0);
        assertTrue(actors()[flyer + 2] < x);

        int patroller = actor(12);
        watchFrom(1100, 1);
        x = actors()[patroller + 2];
        ticks(10);
        assertTrue(actors()[patroller + 2] > x);

        int reacher = actor(13);
        watchFrom(1700, 100);
        assertTrue("turns at the end of its ground", actors()[reacher + 4] < 0);
        // 1504 << 6 is 96256, so the reacher must finish left of pixel 1504 after 100 ticks.
        assertTrue(actors()[reacher + 2] < 1504 << 6);
        // Shifting by 6 turns the reacher's x back into pixels. Standing 30 px to its left brings
        // its slot 7 above 1 within 12 ticks.
        watchFrom((actors()[reacher + 2] >> 6) - 30, 12);
        assertTrue("reaches for the player", actors()[reacher + 7] > 1);

        int left = actor(14);
        watchFrom(1750, 5);
        assertEquals(1, actors()[left + 6]);
        assertTrue("throws to the left", actors()[left + 7] < -8);

        int right = actor(15);
        watchFrom(2150, 5);
        assertEquals(1, actors()[right + 6]);
        // The two thresholds are not mirror images: the left thrower's slot 7 must be below −8,
        // and the right one's above 24 + 8 = 32.
        assertTrue("throws to the right", actors()[right + 7] > 24 + 8);
    }

    @Test
    public void aJumpDefeatsEnemiesWithARisingComboScoreAndABounce() throws Exception {
        int score = EntityAi.score;
        int[] targets = {14, 15};
        int[] at = {1812, 2112};
        for (int n = 0; n < 2; n++) {
            int enemy = actor(targets[n]);
            watchFrom(at[n], 1);
            // Once watchFrom has started the enemy, the player is lifted 40 px and put in action 8
            // with speedY 300. A positive speedY moves him down, while a negative one after the
            // hit counts as the bounce.
            placeAt(at[n], FLOOR - 40, 8);
            Emulator.set("speedY", 300);
            // Up to 10 ticks are allowed for the fall. The loop stops at the first tick where slot
            // 0 reads 4.
            for (int i = 0; i < 10 && actors()[enemy] != 4; i++) {
                ticks(1);
            }
            assertEquals(4, actors()[enemy]);
            // Byte 4 of the defeated enemy's objectData record must then read 2.
            assertEquals(2, data()[record(10, targets[n]) + 4]);
            assertTrue("bounced", get("speedY") < 0);
        }
        // The first defeat is worth 100 and the second, in the same run of defeats, 200, so the
        // score rises by 300 in all.
        assertEquals(score + 100 + 200, EntityAi.score);
    }

    @Test
    public void anEnemysTouchHurtsUnlessThePlayerIsInvincible() throws Exception {
        watchFrom(1700, 1);
        // resetHurtTimers ends the blink that watchFrom set, so the next touch hurts. The 5 rings
        // all go, action 10 follows, and the enemy keeps its type in slot 0.
        Emulator.call("resetHurtTimers");
        EntityAi.rings = 5;
        placeAt(1792, FLOOR, 0);
        ticks(1);
        assertEquals(10, get("playerAction"));
        assertEquals(0, get("rings"));
        assertEquals("the enemy stays", 14, actors()[actor(14)]);

        int score = EntityAi.score;
        Emulator.call("resetHurtTimers");
        // giveItem with 1 grants invincibility. With it, the touch at 2088 px defeats the type 15
        // enemy (state 4) and adds 100 to the score.
        Emulator.call("giveItem", 1);
        placeAt(2088, FLOOR, 0);
        ticks(1);
        assertEquals(4, actors()[actor(15)]);
        assertEquals(score + 100, EntityAi.score);
    }
}
