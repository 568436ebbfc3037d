import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: runs the game's MIDlet in MicroEmulator's windowless host, once a test JVM
public class Phone {
    /**
     * These are the MIDP key codes for the digit keys 2, 4, 5, 6 and 8.
     */
    public static final int KEY_UP = 50;
    public static final int KEY_LEFT = 52;
    public static final int KEY_FIRE = 53;
    public static final int KEY_RIGHT = 54;
    public static final int KEY_DOWN = 56;
    /**
     * Headless runs only once per JVM, so every test shares this MIDlet and its state.
     */
    static ResourceLoader midlet;

    public static ResourceLoader start() {
        if (midlet == null) {
            Headless.main(new String[]{"--usesystemclassloader", "ResourceLoader"});
            midlet = (ResourceLoader) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // The MIDlet at its menu, with the carousel shown
    public static ResourceLoader menu() {
        ResourceLoader m = start();
        // Waits until the splash has left state 0.
        waitFor("the splash to end", () -> m.state > 0);
        // An earlier test may have left another screen or state, so the canvas and the menu are
        // restored.
        if (m.state != 1) {
            Display.getDisplay(m).setCurrent(m.canvas);
            m.changeState(1);
        }
        // Without ready set, the first key would only reveal the carousel.
        m.canvas.ready = true;
        waitFor("the carousel to rest", () -> m.canvas.moveDirection == 0);
        return m;
    }

    // Play from the menu; once the level is loaded the test steps the race itself, a frame a call
    public static ResourceLoader race() {
        ResourceLoader m = menu();
        GameCanvas canvas = m.canvas;
        // the menu thread's repaints would race this thread's in MicroEmulator's event queue
        Thread menuThread = canvas.menuThread;
        // Clearing the field ends the menu thread, and the test waits for it to stop before
        // starting the race.
        canvas.menuThread = null;
        waitFor("the menu thread to end", () -> !menuThread.isAlive());
        m.commandAction(m.commands[0], canvas);
        Thread gameThread = canvas.gameThread;
        waitFor("the level", () -> !canvas.pendingLevelStart && !canvas.loading);
        // Clearing the field ends the game thread, so after this only the test calls updateGame.
        canvas.gameThread = null;
        waitFor("the game thread to end", () -> !gameThread.isAlive());
        return m;
    }

    public static void press(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 10 ms and gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
