import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs tests inside the game: MicroEmulator (headless, in-memory record stores) starts MainMIDlet
 * once per test JVM, and each test method runs again in the MIDlet's class loader, so that it
 * sees the game's own classes and statics while the MIDlet's thread ticks GameScreen.
 */
public final class InGame {

    private static ClassLoader gameLoader;

    /**
     * Call first in a test method: outside the game it runs the same method of a new instance
     * loaded by the game's class loader and returns true (the caller then returns); inside it
     * returns false and the method goes on.
     */
    public static boolean outside(Object test, String method) throws Throwable {
        if (test.getClass().getClassLoader().getClass().getName().endsWith("MIDletClassLoader")) {
            return false;
        }
        Object inner = loader().loadClass(test.getClass().getName()).newInstance();
        try {
            inner.getClass().getMethod(method).invoke(inner);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        return true;
    }

    private static synchronized ClassLoader loader() throws Exception {
        if (gameLoader == null) {
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "MainMIDlet"});
                }
            }).start();
            MIDlet midlet = null;
            for (int i = 0; i < 300 && midlet == null; i++) {
                Thread.sleep(100);
                midlet = MIDletBridge.getCurrentMIDlet();
            }
            gameLoader = midlet.getClass().getClassLoader();
        }
        return gameLoader;
    }

    // ---- used inside the game ----

    /** A condition polled by waitFor. */
    public abstract static class Until {
        public abstract boolean met();
    }

    /** Polls until the condition holds; fails after the given milliseconds. */
    public static void waitFor(String what, long ms, Until until) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!until.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key as the device does (codes as in GameScreen.keyPressed). */
    public static void tap(int keyCode) throws InterruptedException {
        Game.canvas.keyPressed(keyCode);
        Thread.sleep(60);
        Game.canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }
}
