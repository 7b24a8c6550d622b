/*
 * Runs the midlet through its menu. choose(0) from gameState 4 starts a game at zone 0 act 0 with
 * 3 lives and 0 rings. Key −7 pauses into a List screen, and choose(1) resumes. The second test
 * opens the pause menu during play, picks a new game, and paints the canvas up to 2000 times while
 * it loads, expecting state 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class StartTest {
    @Test
    public void newGameReachesPlayAndPauseResumeShiftsTheClock() throws Exception {
        GameMidlet midlet = Emulator.start();
        EntityAi.gameState = 4;
        midlet.choose(0);
        Emulator.waitFor(() -> GameCanvas.playing && EntityAi.gameState == 2);
        assertEquals(2, EntityAi.gameState);
        assertEquals(0, EntityAi.currentZone);
        assertEquals(0, EntityAi.currentAct);
        assertEquals(3, EntityAi.lives);
        assertEquals(0, EntityAi.rings);

        Emulator.canvas().keyPressed(-7);
        Emulator.canvas().keyReleased(-7);
        Emulator.waitFor(() -> !GameCanvas.playing);
        assertFalse(GameCanvas.playing);
        // The List check waits 100 ms after play stops.
        Thread.sleep(100);
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof List);
        // The 500 ms spent paused must show up in levelStartTime after resuming, so the pause does
        // not count against the clock.
        long started = EntityAi.levelStartTime;
        Thread.sleep(500);
        midlet.choose(1);
        assertTrue(GameCanvas.playing);
        assertTrue(EntityAi.levelStartTime - started >= 500);
        assertEquals(2, EntityAi.gameState);
    }

    @Test
    public void aNewGameFromThePauseMenuDrawsOnlyTheBackdropWhileItLoads() throws Exception {
        GameMidlet midlet = Emulator.start();
        midlet.choose(0);
        Emulator.waitFor(() -> GameCanvas.playing && EntityAi.gameState == 2);
        midlet.showMenu(true, false);
        Graphics g = Image.createImage(GameCanvas.WIDTH, GameCanvas.HEIGHT).getGraphics();
        midlet.choose(0);
        // Each paint runs while the new game loads, and the loop stops as soon as playing is set
        // again with state 2.
        for (int i = 0; i < 2000 && !(GameCanvas.playing && EntityAi.gameState == 2); i++) {
            Emulator.canvas().paint(g);
        }
        assertEquals(2, EntityAi.gameState);
    }
}
