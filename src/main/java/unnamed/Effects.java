/*
 * Vibrates the phone for 200 ms, but only when vibration is switched on and the MIDlet has
 * registered itself in GameCanvas.app.
 */
package unnamed;

import javax.microedition.lcdui.Display;

// Phone vibration feedback.
final class Effects {
    private Effects() {
    }

    static void play() {
        if (EntityAi.vibrationEnabled && GameCanvas.app != null) {
            Display.getDisplay(GameCanvas.app).vibrate(200);
        }
    }
}
