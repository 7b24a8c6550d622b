/*
 * Holds the helpers that the enemy, object and platform tests import: play starts an act, press
 * and release feed keys to the canvas, ticks steps the game, and get reads an int field. It then
 * uses them on zone 0 act 0 to check running, braking, camera tilt, jumps, rolls and the camera
 * bounds. Positions and speeds come back in 1/64 px, so shifting right by 6 gives pixels. A
 * pressed key stays down across ticks until release is called.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class MovementTest {
    /**
     * Keys 1, 3 and 9 are used directly below: 3 and 1 jump up-right and up-left, and 9 charges
     * the special move.
     */
    private static final int UP = Canvas.KEY_NUM2;
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int LEFT = Canvas.KEY_NUM4;
    private static final int RIGHT = Canvas.KEY_NUM6;
    private static final int SELECT = Canvas.KEY_NUM5;

    @Before
    public void startAct() throws Exception {
        play(0, 0);
    }

    static void play(int zone, int act) throws Exception {
        Emulator.start();
        // Releasing buffers before loading lets play be called again in the middle of a test, as
        // two tests do.
        EntityAi.releaseBuffers();
        EntityAi.loadLevel(zone, act);
        Emulator.set("shieldActive", false); // a shield outlives a new game (see the notes)
        // From gameState 0, one tick must reach state 2, which is asserted. A second tick follows
        // before the test starts.
        EntityAi.gameState = 0;
        EntityAi.tick();
        assertEquals(2, EntityAi.gameState);
        EntityAi.tick();
    }

    static void press(int key) throws Exception {
        Emulator.canvas().keyPressed(key);
    }

    static void release(int key) throws Exception {
        Emulator.canvas().keyReleased(key);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            EntityAi.tick();
        }
    }

    static int get(String field) throws Exception {
        return (Integer) Emulator.get(field);
    }

    @Test
    public void runsUpToMaxSpeedBrakesAndSlowsToIdle() throws Exception {
        int x = get("playerX");
        press(RIGHT);
        ticks(1);
        assertEquals(5, get("playerAction"));
        // The first tick gives 12 + 48 = 60, and three more give 12 + 4 · 48 = 204. So each
        // running tick adds 48 on top of an initial 12.
        assertEquals(12 + 48, get("speedX"));
        ticks(3);
        assertEquals(12 + 4 * 48, get("speedX"));
        // The frame array is compared by reference with the commonSprites sets: set 6 while
        // speeding up, set 8 at top speed.
        assertTrue(Animator.frames[get("playerAnim")] == ((Sprite[][]) Emulator.get("commonSprites"))[6]);
        ticks(40);
        // After 44 ticks the speed is capped at 1536, which is 24 px per tick.
        assertEquals(1536, get("speedX"));
        assertTrue(Animator.frames[get("playerAnim")] == ((Sprite[][]) Emulator.get("commonSprites"))[8]);
        assertTrue(get("playerX") > x + 20 * 1536);
        release(RIGHT);
        press(LEFT);
        ticks(1);
        // Pushing against the motion brakes by 384 per tick, and letting go coasts down by 48 per
        // tick: 1536 − 384 − 48 = 1104.
        assertEquals(1536 - 384, get("speedX"));
        release(LEFT);
        ticks(1);
        assertEquals(1536 - 384 - 48, get("speedX"));
        // 1104 / 48 = 23 ticks of coasting reach 0, well within the 30 given. Then action 0
        // returns.
        ticks(30);
        assertEquals(0, get("speedX"));
        assertEquals(0, get("playerAction"));
    }

    @Test
    public void crouchAndLookUpTiltTheCameraThenEaseBack() throws Exception {
        // scrollY is taken at rest. Select (action 3) must tilt the camera below −50 and DOWN
        // (action 2) above 50, and each must ease back to exactly 0 within 20 ticks of release.
        int viewBottom = get("scrollY");
        press(SELECT);
        ticks(20);
        assertEquals(3, get("playerAction"));
        assertTrue(get("cameraTilt") < -50);
        assertTrue(get("scrollY") < viewBottom - 50);
        release(SELECT);
        ticks(20);
        assertEquals(0, get("cameraTilt"));
        assertEquals(viewBottom, get("scrollY"));
        press(DOWN);
        ticks(20);
        assertEquals(2, get("playerAction"));
        assertTrue(get("cameraTilt") > 50);
        release(DOWN);
        ticks(20);
        assertEquals(0, get("cameraTilt"));
        assertEquals(0, get("playerAction"));
    }

    @Test
    public void jumpsStraightAndSidewaysCutShortAndSteered() throws Exception {
        int floor = get("playerY");
        press(UP);
        ticks(1);
        assertEquals(8, get("playerAction"));
        assertEquals(0, get("airSpeedX"));
        int top = floor;
        // The loop tracks the smallest y while action 8 lasts, for at most 60 ticks. Holding UP
        // until landing gives the full jump, which must exceed 64 · 64 units, or 64 px.
        for (int i = 0; i < 60 && get("playerAction") == 8; i++) {
            ticks(1);
            top = Math.min(top, get("playerY"));
        }
        release(UP);
        assertEquals(floor, get("playerY"));
        int fullHeight = floor - top;
        assertTrue(fullHeight > 64 * 64);

        // Releasing UP one tick after the press cuts the jump. Its height must stay under two
        // thirds of the full one.
        ticks(2);
        press(UP);
        ticks(1);
        release(UP);
        top = floor;
        for (int i = 0; i < 60 && get("playerAction") == 8; i++) {
            ticks(1);
            top = Math.min(top, get("playerY"));
        }
        assertTrue(floor - top < fullHeight * 2 / 3);

        press(Canvas.KEY_NUM3);
        ticks(1);
        release(Canvas.KEY_NUM3);
        // airSpeedX is taken right after the up-right jump. Holding LEFT for three ticks in the
        // air must lower it, and the later up-left jump must start at exactly its negative.
        int upRight = get("airSpeedX");
        assertTrue(upRight > 0);
        press(LEFT);
        ticks(3);
        release(LEFT);
        assertTrue(get("airSpeedX") < upRight);
        ticks(60);
        press(Canvas.KEY_NUM1);
        ticks(1);
        release(Canvas.KEY_NUM1);
        assertEquals(-upRight, get("airSpeedX"));

        ticks(60);
        ObjectTest.placeAt(200, 1100, 0);
        press(UP);
        ticks(1);
        release(UP);
        assertEquals("a jump with no ground below is a straight one", 8, get("playerAction"));
        assertEquals(0, get("airSpeedX"));
    }

    @Test
    public void rollsAndBoostsPastMaxSpeedWithTheSpecialMove() throws Exception {
        press(RIGHT);
        ticks(20);
        press(DOWN);
        ticks(1);
        // DOWN while running starts a roll (action 6). With RIGHT released, the roll loses 48 per
        // tick, stops within 60 ticks and leaves the player crouched (action 2) while DOWN is
        // held.
        assertEquals(6, get("playerAction"));
        release(RIGHT);
        int speed = get("speedX");
        ticks(1);
        assertEquals(speed - 48, get("speedX"));
        ticks(60);
        assertEquals(0, get("speedX"));
        assertEquals(2, get("playerAction"));
        release(DOWN);
        ticks(2);
        // Holding 9 for 10 ticks charges in place (action 13, speed 0). Releasing it launches a
        // roll faster than the 1536 running cap and sets boosting.
        press(Canvas.KEY_NUM9);
        ticks(10);
        assertEquals(13, get("playerAction"));
        assertEquals(0, get("speedX"));
        release(Canvas.KEY_NUM9);
        ticks(1);
        assertEquals(6, get("playerAction"));
        assertTrue(get("speedX") > 1536);
        assertTrue((Boolean) Emulator.get("boosting"));
    }

    @Test
    public void cameraFollowsThePlayerAndStaysInsideTheAct() throws Exception {
        press(RIGHT);
        ticks(30);
        // While running, scrollX stays 120 px left of the player. After 200 more ticks it is
        // clamped to actMaxX − 1, and the view spans 240 px, from scrollX to scrollX + 239.
        assertEquals((get("playerX") >> 6) - 120, get("scrollX"));
        ticks(200);
        release(RIGHT);
        assertEquals(get("actMaxX") - 1, get("scrollX"));
        assertTrue(get("scrollY") < get("actMaxY"));
        assertEquals(get("scrollX") + 239, get("viewRight"));
    }

    @Test
    public void followsSlopesFallsOffTheLedgeHitsTheCeilingAndStopsAtTheWall() throws Exception {
        // Holding RIGHT across zone 0 act 1, the loop records the slope's highest point between
        // 330 and 450 px and a fall (action 7) between 864 and 1000 px. It ends when speed reaches
        // 0 after the first 10 ticks, or after 400 ticks.
        play(0, 1);
        int floor = get("playerY");
        int slopeTop = floor;
        int jumpTop = floor;
        boolean fell = false;
        boolean landed = false;
        boolean jumped = false;
        press(RIGHT);
        for (int i = 0; i < 400 && !(get("speedX") == 0 && i > 10); i++) {
            ticks(1);
            int x = get("playerX") >> 6;
            if (x > 330 && x < 450) {
                slopeTop = Math.min(slopeTop, get("playerY"));
            }
            if (x > 864 && x < 1000 && get("playerAction") == 7) {
                fell = true;
            }
            // A landing counts only once the player is running again (action 5) at exactly the
            // starting floor height.
            if (fell && get("playerAction") == 5 && get("playerY") == floor) {
                landed = true;
            }
            // UP is pressed once, past 1060 px and only after the landing. So the ceiling check,
            // which needs a peak under 32 px before 1152 px, measures this jump alone.
            if (landed && !jumped && x > 1060) {
                press(UP);
                jumped = true;
            }
            if (jumped && x < 1152) {
                jumpTop = Math.min(jumpTop, get("playerY"));
            }
        }
        release(UP);
        release(RIGHT);
        assertTrue("climbs the slope", slopeTop <= floor - 16 * 64);
        assertTrue("falls off the ledge", fell);
        assertTrue("lands", landed);
        assertTrue("the ceiling stops the jump", jumped && floor - jumpTop < 32 * 64);
        assertEquals("stops at the wall", 0, get("speedX"));
        // The bounds are 37 · 32 · 64 = 75776 and 38 · 32 · 64 = 77824, which puts the player
        // inside tile column 37 of 32 px tiles.
        assertTrue(get("playerX") < 38 * 32 * 64 && get("playerX") > 37 * 32 * 64);
    }
}
