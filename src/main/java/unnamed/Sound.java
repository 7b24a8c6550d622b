/*
 * Plays sound effect id as a WAV loaded from resource 90 + id, only while sound is switched on; a
 * failure to load or start the player is silently ignored.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

// Plays the short WAV sound effects.
final class Sound {
    static final int FIRST_RESOURCE = 90;

    private Sound() {
    }

    static void play(int id) {
        if (!EntityAi.soundEnabled) {
            return;
        }
        try {
            Manager.createPlayer(Resources.openStream(FIRST_RESOURCE + id), "audio/x-wav").start();
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }
}
