package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Starts the MIDlet once in MicroEmulator's Headless host and reaches into EntityAi for the tests. */
final class Emulator {
    private Emulator() {
    }

    /** Starts the MIDlet (once) and leaves it at its menu, with no game running. */
    static GameMidlet start() throws Exception {
        if (GameCanvas.app == null) {
            // Headless blocks in main, so it runs on a daemon thread that ends with the test JVM.
            Thread host = new Thread() {
                public void run() {
                    // The system class loader lets the tests read the same static fields the
                    // MIDlet sets.
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "unnamed.GameMidlet"});
                }
            };
            host.setDaemon(true);
            host.start();
            // Until startApp has shown its own menu, a second one would race it in the host.
            for (int i = 0; i < 200 && (GameCanvas.app == null
                    || javax.microedition.lcdui.Display.getDisplay(GameCanvas.app).getCurrent() == null); i++) {
                Thread.sleep(50);
            }
        }
        // Every call returns to the first-start menu so each test begins with no game running; the
        // 100 ms sleep lets the menu show.
        GameCanvas.app.showMenu(false, false);
        Thread.sleep(100);
        return GameCanvas.app;
    }

    static GameCanvas canvas() throws Exception {
        Field f = GameMidlet.class.getDeclaredField("canvas");
        f.setAccessible(true);
        return (GameCanvas) f.get(GameCanvas.app);
    }

    /**
     * Polls every 25 ms up to 200 times (5 s) and returns even if the condition never holds.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
        }
    }

    /**
     * Takes the first declared method with that name and argument count; overloads of the same
     * arity are not told apart.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : EntityAi.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(String name) throws Exception {
        Field f = EntityAi.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = EntityAi.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
