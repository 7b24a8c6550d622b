/*
 * Starts the canvas thread once and switches the display between the canvas and an implicit List
 * menu. showMenu stops play and rebuilds the menu. Choosing an entry resumes play, starts a new
 * game on a separate thread, toggles sound or vibration, or exits. The menu rows are stored as
 * text indexes in entries, so a selected row maps back to a fixed action in choose.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The MIDlet: owns the canvas and the main menu.
public final class GameMidlet extends MIDlet implements CommandListener, Runnable {
    private GameCanvas canvas;
    private Displayable screen;
    private List menu;
    private int[] entries;
    private boolean paused;
    private boolean finished;
    private boolean gamePlayed;
    private long pauseStart;

    protected void startApp() throws MIDletStateChangeException {
        // When the app is resumed after a pause everything is already built, so this only shows
        // again the screen that was current.
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(screen);
            return;
        }
        GameCanvas.app = this;
        String cheats = getAppProperty("Cheats");
        // Cheats are on only when the Cheats application property is "true" or "1"; any other
        // value, or none, leaves them off.
        Settings.cheatsEnabled = "true".equals(cheats) || "1".equals(cheats);
        try {
            canvas = new GameCanvas();
        } catch (java.io.IOException e) {
            // A missing text or image resource makes startup fail instead of running without them.
            throw new MIDletStateChangeException(e.toString());
        }
        canvas.start();
        showMenu(false, false);
    }

    protected void pauseApp() {
        // Only a running game is interrupted; when the menu is already up nothing changes.
        if (GameCanvas.playing) {
            showMenu(true, false);
        }
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    public void showMenu(boolean paused, boolean finished) {
        GameCanvas.playing = false;
        this.paused = paused;
        this.finished = finished;
        // The moment the menu appears is kept so that resuming can hand the time spent in the menu
        // to EntityAi.addElapsed.
        pauseStart = System.currentTimeMillis();
        buildMenu();
    }

    private void buildMenu() {
        String[] texts = GameCanvas.texts;
        // Text 31 is the title for a finished game and 30 for the menu after a game has been
        // played (unless paused); otherwise text 7 is used.
        int title = 7;
        if (finished) {
            title = 31;
        } else if (!paused && gamePlayed) {
            title = 30;
        }
        // A pause menu puts entry 1 (resume) first. The sound and vibration rows show text 2 or 3
        // and 4 or 5 depending on the current setting, and choose treats each pair the same way.
        entries = paused
                ? new int[] {1, 0, EntityAi.soundEnabled ? 2 : 3, EntityAi.vibrationEnabled ? 4 : 5, 6}
                : new int[] {0, EntityAi.soundEnabled ? 2 : 3, EntityAi.vibrationEnabled ? 4 : 5, 6};
        menu = new List(texts[title], List.IMPLICIT);
        for (int i = 0; i < entries.length; i++) {
            menu.append(texts[entries[i]], null);
        }
        menu.setCommandListener(this);
        show(menu);
    }

    private void show(Displayable d) {
        screen = d;
        Display.getDisplay(this).setCurrent(d);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            // The selected row is mapped through entries to its text index.
            choose(entries[menu.getSelectedIndex()]);
        }
    }

    // Loads a new game off the UI thread, so the canvas shows the loading backdrop meanwhile.
    public void run() {
        try {
            // Loading on this thread lets the canvas keep painting the loading backdrop, since
            // paint checks EntityAi.loading and ready.
            EntityAi.releaseBuffers();
            EntityAi.loadLevel(0, 0);
            EntityAi.gameState = 0;
            // Play starts only after loadLevel returns; if it throws, playing stays false.
            GameCanvas.playing = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void choose(int textIndex) {
        switch (textIndex) {
            case 1:
                EntityAi.addElapsed(System.currentTimeMillis() - pauseStart);
                show(canvas);
                GameCanvas.playing = true;
                break;
            case 0:
                gamePlayed = true;
                show(canvas);
                // ready is cleared before the loader thread starts, so paint shows the backdrop
                // until onLevelReset sets ready again.
                GameCanvas.ready = false;
                new Thread(this).start();
                break;
            case 2:
            case 3:
                EntityAi.soundEnabled = !EntityAi.soundEnabled;
                // Rebuilding the menu swaps the text of the toggled row.
                buildMenu();
                break;
            case 4:
            case 5:
                EntityAi.vibrationEnabled = !EntityAi.vibrationEnabled;
                buildMenu();
                break;
            case 6:
                destroyApp(true);
                notifyDestroyed();
                break;
            default:
                break;
        }
    }
}
