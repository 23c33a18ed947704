/*
 * Plays whole levels through the emulated phone. Each test reaches a level with Bot.startLevel,
 * which goes from the main menu through the slot and name screens to level select. It then drives
 * keys directly or through Bot.play and checks positions, flags, counters and stored records.
 * playerPos holds the player's x and y at 0-1 and the second figure's x and y at 2-3. Timing rests
 * on sleeping, so frame counts below are only approximate.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {
    /**
     * Sleeps 100 ms for each of n frames.
     */
    static void frames(int n) {
        Phone.pause(100L * n);
    }

    @Test
    public void thePlayerWalksJumpsTwiceAndFiresWhileTheFigureWalksOn() {
        // Starts level 2 with level 1 unlocked and no bonuses.
        GameCanvas g = Bot.startLevel(2, 1, 0);
        assertEquals(2, g.currentLevel);
        int x = g.playerPos[0], figure = g.playerPos[2];
        g.keyPressed(Phone.RIGHT);
        frames(5);
        g.keyReleased(Phone.RIGHT);
        assertTrue(g.playerPos[0] >= x + 18);
        assertTrue(g.playerPos[2] > figure);            // the figure walks by itself
        // Two taps of UP one frame apart. The first sets flag bit 1, in the air. The second comes
        // while still airborne and sets bit 4.
        g.keyPressed(Phone.UP);
        frames(1);
        g.keyReleased(Phone.UP);
        assertEquals(1, g.flags & 1);                   // in the air
        frames(1);
        g.keyPressed(Phone.UP);
        frames(1);
        g.keyReleased(Phone.UP);
        assertEquals(4, g.flags & 4);                   // the second jump is used
        frames(15);
        assertEquals(0, g.flags & 1);                   // landed
        // Key '5' puts the player into state 5, firing.
        g.keyPressed('5');
        frames(1);
        assertEquals(5, g.playerState);                 // firing
        g.keyReleased('5');
        g.keyPressed(Phone.RIGHT);
        frames(15);
        g.keyReleased(Phone.RIGHT);
        frames(2);
        assertTrue(g.viewX > 0);                        // the view follows
        // playerPos[4] must equal x scaled to a 144-wide range. For example, x 384 in a 768-wide
        // level gives 384 * 144 / 768 = 72.
        assertEquals(g.playerPos[0] * 144 / g.levelWidth, g.playerPos[4]);
    }

    @Test
    public void coinsSignsAndTheBonusCountAndTheBonusIsKeptInTheSlot() {
        GameCanvas g = Bot.startLevel(1, 0, 0);
        // Two more coins bring the count to 50, which the test expects to add a life.
        g.coinCount = 48;
        g.keyPressed(Phone.RIGHT);
        Phone.waitFor("the first sign", new Phone.Condition() {
            public boolean holds() {
                return Phone.game().currentScreen == 18;
            }
        });
        g.keyReleased(Phone.RIGHT);
        assertEquals(1, g.signMessage);                 // sign text 196608 + 0
        frames(5);
        assertEquals(18, g.currentScreen);              // the game waits for a key
        Phone.press(Phone.FIRE);
        Bot.waitPlaying();
        int lives = g.lifeCount;
        // Holding the levers, Bot.play runs until screen 14, the level results.
        assertTrue(Bot.play(1, true, Bot.screen(14)));
        Phone.waitScreen(14);
        assertEquals(lives + 1, g.savedLives);          // 50 coins gave a life
        assertEquals(1, g.bonusBits & 1);
        assertEquals(1, g.bonusCollected);
        // Slot 1's record S1 keeps the bonus bits at byte 9 and the bonuses collected at byte 10.
        byte[] slot = GameCanvas.loadRecord("S1", 0);
        assertEquals(1, slot[9]);
        assertEquals(1, slot[10]);
    }

    @Test
    public void aBarrierLeftClosedCostsALifeWithItsSoundAndBothRestartFromTheCheckpoint() {
        final GameCanvas g = Bot.startLevel(1, 0, 0);
        final int lives = g.lifeCount;
        // Without holdLevers the bot walks past the levers, so the second figure reaches a closed
        // barrier. Play stops as soon as a life is lost.
        assertTrue(Bot.play(1, false, new Phone.Condition() {
            public boolean holds() {
                return g.lifeCount < lives;
            }
        }));
        assertEquals(1, g.companionState);              // the figure touched the barrier
        assertEquals(1, g.activePlayer);                // sound on: the lost life's sound started
        // companionState falls back to 0 once both figures have been restarted.
        Phone.waitFor("the restart", new Phone.Condition() {
            public boolean holds() {
                return g.companionState == 0;
            }
        });
        // Both figures come back at x 480, the respawn items after checkpoint 1, with one
        // checkpoint counted for each.
        assertEquals(480, g.playerPos[0]);              // the respawn items of checkpoint 1
        assertEquals(480, g.playerPos[2]);
        assertEquals(1, g.playerCheckpoints);
        assertEquals(1, g.companionCheckpoints);
    }

    @Test
    public void pauseResumesOrLeavesAndGameOverWithSoundOffLeadsToLevelSelect() {
        GameCanvas g = Bot.startLevel(2, 1, 0);
        // '#' pauses to screen 18, and FIRE on its first item resumes.
        Phone.press('#');
        Phone.waitScreen(18);
        Phone.press(Phone.FIRE);                         // resume
        Bot.waitPlaying();
        Phone.command(g.exitCommand);                    // the Exit soft key pauses too
        Phone.waitScreen(18);
        // The second pause item leaves for level select.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                         // leave
        Phone.waitScreen(19);
        Phone.press(Phone.FIRE);
        Bot.waitPlaying();
        g.soundVolume = 0;                              // sound off
        // With no lives left, moving the player down to y 300 makes the fall end the game on
        // screen 18. With the volume at 0, no sound starts.
        g.lifeCount = 0;
        g.playerPos[1] = 300;
        Phone.waitScreen(18);
        assertEquals(1, g.gameOver);                    // game over
        assertEquals(-1, g.activePlayer);               // the fall started no sound
        Phone.press(Phone.FIRE);
        Phone.waitScreen(19);
        // Confirming game over returns to level select with the slot's lives back at 3.
        assertEquals(3, g.savedLives);
    }

    @Test
    public void finishingALevelShowsTheResultsSavesAndUnlocksTheNextAndLevelSixEndsTheGame() {
        GameCanvas g = Bot.startLevel(2, 1, 0);
        assertTrue(Bot.play(2, true, Bot.screen(14)));
        // Both checkpoint counters read 0 by the time the results screen is reached.
        assertEquals(0, g.playerCheckpoints + g.companionCheckpoints);
        Phone.waitScreen(14);
        // On the results screen, messages[0] holds the level's name.
        assertEquals("Meadow 2", g.messages[0].toString());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(20);
        assertEquals(2, g.noticeIndex);                 // next level unlocked
        // Byte 11 of S1 stores the highest unlocked level, now 2.
        assertEquals(2, GameCanvas.loadRecord("S1", 0)[11]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(19);
        // Level select comes back focused on the newly opened third level, index 2.
        assertEquals(2, g.focusIndex);

        // Level 6 starts with five levels unlocked and five bonuses. Finishing it gives notice 3,
        // then screen 21, then the title screen 2.
        g = Bot.startLevel(6, 5, 5);
        assertTrue(Bot.play(6, true, Bot.screen(14)));
        Phone.waitScreen(14);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(20);
        assertEquals(3, g.noticeIndex);                 // the game is finished
        Phone.press(Phone.FIRE);
        Phone.waitScreen(21);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(2);
    }
}
