package app;

import java.io.File;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts app.AppMidlet in MicroEmulator's headless mode, on the test class path, with its records
 * in files under target/home, and drives its canvas the way the phone does: key presses through
 * the canvas's own keyPressed/keyReleased.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static AppMidlet midlet;

    /**
     * Synchronized so concurrent tests boot only once; later calls share the same running MIDlet.
     */
    static synchronized AppMidlet start() {
        if (midlet == null) {
            boot();
        }
        return midlet;
    }

    /** Ends the running MIDlet, if any, wipes the records and starts the game anew. */
    static void boot() {
        stop();
        // Records go to files under user.home with --rms file, so deleting this directory removes
        // all saved records before the next launch.
        wipe(new File(System.getProperty("user.home"), ".microemulator"));
        launch();
    }

    /** Ends the running MIDlet and starts it again, keeping the records. */
    static void restart() {
        stop();
        launch();
    }

    static void stop() {
        // Setting state to 0 asks the MIDlet to end; waiting until the bridge no longer reports it
        // as current keeps a new launch from finding the old one.
        if (midlet != null && midlet.state != 0) {
            midlet.state = 0;
            waitFor("the MIDlet to end", new Condition() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() != midlet;
                }
            });
        }
    }

    private static void launch() {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--device", "device/device.xml",
                "app.AppMidlet" });
        // Headless.main returns with the new MIDlet as the current one.
        midlet = (AppMidlet) MIDletBridge.getCurrentMIDlet();
    }

    private static void wipe(File f) {
        File[] in = f.listFiles();
        // listFiles gives null for plain files and missing paths, which ends the recursion; the
        // directory is emptied before its own delete.
        for (int i = 0; in != null && i < in.length; i++) {
            wipe(in[i]);
        }
        f.delete();
    }

    static GameCanvas game() {
        return start().game;
    }

    /** A second canvas of the same game, initialised but never shown, for tests of its rules. */
    static GameCanvas fresh() {
        GameCanvas g = new GameCanvas(start());
        g.init();
        return g;
    }

    /** Starts the game anew and plays the first run: title, language 1, intro, main menu. */
    static GameCanvas toMainMenu() {
        boot();
        waitScreen(2);
        press(FIRE);
        waitScreen(11);
        press(FIRE);
        waitScreen(3);
        return game();
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) {
        // Polls every 20 ms for up to 30 seconds, then fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Waits until the screen is shown and takes keys (menus: once their slide-in has ended). */
    static void waitScreen(final int screen) {
        final GameCanvas g = game();
        waitFor("screen " + screen + " (now " + g.currentScreen + ")", new Condition() {
            public boolean holds() {
                // Screens 2, 12, 18 and 21 take keys without waiting for slidePhase 1.
                return g.currentScreen == screen && g.activeScreen == screen && g.screenTicks > 2
                        && (g.slidePhase == 1 || screen == 2 || screen == 12 || screen == 18 || screen == 21);
            }
        });
    }

    /** A whole key press: down, then up after more than a frame of a level. */
    static void press(int keyCode) {
        GameCanvas g = game();
        g.keyPressed(keyCode);
        pause(150);
        g.keyReleased(keyCode);
        pause(150);
    }

    /** A soft key, as the phone hands it to the canvas's command listener. */
    static void command(javax.microedition.lcdui.Command c) {
        GameCanvas g = game();
        g.commandListener.commandAction(c, g);
        pause(200);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
