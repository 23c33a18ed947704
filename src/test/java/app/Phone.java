package app;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts app.AppMidlet once in MicroEmulator's headless mode, on the test class path, and drives
 * its canvas the way the phone does: key presses through the canvas's own keyPressed/keyReleased.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static AppMidlet midlet;

    static synchronized AppMidlet start() {
        if (midlet == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml", "app.AppMidlet" });
            midlet = (AppMidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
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

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Waits until the screen is shown and takes keys. */
    static void waitScreen(final int screen) {
        final GameCanvas g = game();
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return g.alphaLevel == screen && g.prevState == screen && g.keyRepeat > 2
                        && (g.doorFlag == 1 || screen == 2 || screen == 0 || screen == 12);
            }
        });
    }

    /** A whole key press: down, one frame, up. */
    static void press(int keyCode) {
        GameCanvas g = game();
        g.keyPressed(keyCode);
        pause(80);
        g.keyReleased(keyCode);
        pause(120);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static int action(int gameAction) {
        return game().getKeyCode(gameAction);
    }

    static final int[] ACTIONS = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
}
