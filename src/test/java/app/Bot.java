package app;

/**
 * Plays a level by keys as a person would: walks right, jumps where the level needs it, waits on
 * levers until the second figure has passed, keeps near the second figure so that its objects
 * stay in view, and answers signs.
 */
final class Bot {
    /**
     * X positions per level, indexed by level - 1, where UP is pressed. A jump starts when the
     * player is on the ground and no more than 5 px past the value.
     */
    static final int[][] JUMPS = { { 190, 280, 604 }, { 178, 470 }, { 370, 432 }, { 300 }, { 430 }, { 120, 180, 250, 400, 466 } };
    /**
     * Triples per level: from x, to x and a limit for the second figure. The player waits inside
     * the x range until the figure's x reaches the limit. An incomplete triple is ignored.
     */
    static final int[][] WAITS = { { 534, 550, 640 }, {}, {}, { 400, 416, 510 }, { 254, 270, 330 }, {} };

    /** From the main menu: play, the first slot, a new name, then the given level (1-6). */
    static GameCanvas startLevel(int level, int unlocked, int bonuses) {
        GameCanvas g = Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(13);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(17);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(19);
        g.highestUnlocked = (byte) unlocked;
        g.bonusCollected = (byte) bonuses;
        for (int i = 1; i < level; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        waitPlaying();
        return g;
    }

    /** Waits for the level to be loaded and its 3-2-1 countdown to end. */
    static void waitPlaying() {
        Phone.waitFor("the level to run", new Phone.Condition() {
            public boolean holds() {
                GameCanvas g = Phone.game();
                return g.currentScreen == 0 && g.levelLoaded == 1 && g.playerPos != null && (g.flags & 0x20) != 0;
            }
        });
    }

    static Phone.Condition screen(final int screen) {
        return new Phone.Condition() {
            public boolean holds() {
                return Phone.game().currentScreen == screen;
            }
        };
    }

    /** Plays until the condition holds; true when it did. */
    static boolean play(int level, boolean holdLevers, Phone.Condition done) {
        GameCanvas g = Phone.game();
        boolean right = false;
        // 1200 ticks of 100 ms bound a run to about two minutes before it gives up.
        for (int tick = 0; tick < 1200; tick++) {
            if (done.holds()) {
                g.keyReleased(Phone.RIGHT);
                return true;
            }
            Phone.pause(100);
            int[] pos = g.playerPos;
            // A sign stops play. RIGHT is let go so the next pass presses it afresh, and FIRE
            // closes the sign.
            if (g.currentScreen == 18 && g.signMessage != 0) {
                g.keyReleased(Phone.RIGHT);
                right = false;
                Phone.press(Phone.FIRE);
                continue;
            }
            if (g.currentScreen != 0 || pos == null) {
                continue;
            }
            int x = pos[0];
            // Bit 0 of flags is set while in the air.
            boolean onGround = (g.flags & 1) == 0;
            // Waiting also starts when the player is over 120 px ahead of the second figure, but
            // only on the ground.
            boolean wait = x > pos[2] + 120 && onGround;
            int[] waits = WAITS[level - 1];
            for (int j = 0; holdLevers && j + 2 < waits.length; j += 3) {
                wait |= x >= waits[j] && x <= waits[j + 1] && pos[2] < waits[j + 2];
            }
            // Keys are sent only when the wanted state differs from the held one. right is true
            // while RIGHT is held, and wait is true when it should not be.
            if (wait == right) {
                if (wait) {
                    g.keyReleased(Phone.RIGHT);
                } else {
                    g.keyPressed(Phone.RIGHT);
                }
                right = !wait;
            }
            int[] jumps = JUMPS[level - 1];
            for (int j = 0; j < jumps.length; j++) {
                if (x >= jumps[j] && x < jumps[j] + 6 && onGround) {
                    g.keyPressed(Phone.UP);
                    Phone.pause(100);
                    g.keyReleased(Phone.UP);
                }
            }
        }
        g.keyReleased(Phone.RIGHT);
        return false;
    }
}
