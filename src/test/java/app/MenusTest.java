/*
 * Drives the emulated phone through the menus with key presses and soft-key commands. After each
 * step it waits for currentScreen to reach the expected number, and it checks the values kept in
 * the record store. The screens used are: 2 title, 3 main menu, 6 help, 7 help text, 4 about, 8
 * options, 10 sound, 11 language, 12 intro, 13 slots, 16 confirm, 17 name entry, 19 level select
 * and 20 notice. The main menu's items are Play, Help, Options and Exit, at indexes 0 to 3.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest {
    static final int FIRE = Phone.FIRE, UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;

    @Test
    public void firstRunChoosesALanguageKeptInS0AndShowsTheIntroThenTheMenu() {
        // A boot goes from the title through language choice and the intro to the main menu.
        Phone.boot();
        GameCanvas g = Phone.game();
        Phone.waitScreen(2);
        Phone.press(FIRE);
        Phone.waitScreen(11);
        // DOWN then FIRE picks language 1, which is stored and becomes the text language.
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitScreen(12);
        Phone.waitScreen(3);
        assertEquals(1, g.languageChoice);
        assertEquals(1, g.textLanguage);                // texts reloaded for language 1
        // S0 starts with an int read as 7, and byte 6 holds the chosen language.
        byte[] s0 = GameCanvas.loadRecord("S0", 0);
        assertEquals(7, GameCanvas.readInt(s0, 0));
        assertEquals(1, s0[6]);
    }

    @Test
    public void mainMenuMovesTheFocusSelectsAndGoesBack() {
        GameCanvas g = Phone.toMainMenu();
        Phone.press(DOWN);
        assertEquals(1, g.focusIndex);
        Phone.command(g.selectCommand);                 // the OK soft key selects
        Phone.waitScreen(6);
        Phone.command(g.backCommand);                   // the Back soft key
        Phone.waitScreen(3);
        // Two UPs from Help pass Play and wrap to Exit, item 3.
        Phone.press(UP);
        Phone.press(UP);
        assertEquals(3, g.focusIndex);                  // wraps from the top to Exit
        Phone.press(FIRE);
        Phone.waitScreen(16);
        Phone.press('#');
        Phone.waitScreen(3);
        assertEquals(3, g.focusIndex);                  // the focus it was left with
        // '5' selects like FIRE: UP from Exit reaches Options, screen 8.
        Phone.press(UP);
        Phone.press('5');
        Phone.waitScreen(8);
        Phone.press('#');
        Phone.waitScreen(3);
        // Two DOWNs from Options pass Exit and wrap to Play, which opens the slot list.
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitScreen(13);
        Phone.press('#');
        Phone.waitScreen(3);
        Phone.press('#');
        Phone.waitScreen(2);
    }

    @Test
    public void anEmptySlotAsksForANameAndASavedOneOffersContinue() {
        GameCanvas g = Phone.toMainMenu();
        Phone.press(FIRE);
        Phone.waitScreen(13);
        // messages[1] is the second slot's line, showing the default name for an empty slot.
        assertEquals("AAA", g.messages[1].toString());
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitScreen(17);
        Phone.press('2');
        Phone.press('2');                               // multi-tap: A, B
        Phone.press('3');                               // another key moves on: D
        Phone.press(UP);                                // E
        Phone.press(RIGHT);
        Phone.press(DOWN);                              // A steps back to Z
        // '*' confirms the name, saves the new game and goes on to level select.
        Phone.press('*');
        Phone.waitScreen(19);
        // S2 starts with an int read as 13. The three name characters sit at bytes 4-6 and the
        // lives at byte 7.
        byte[] s2 = GameCanvas.loadRecord("S2", 0);
        assertEquals(13, GameCanvas.readInt(s2, 0));
        assertEquals("BEZ", new String(s2, 4, 3));
        assertEquals(3, s2[7]);                         // lives of a new game
        Phone.press('#');
        Phone.waitScreen(13);
        assertEquals("BEZ", g.messages[1].toString());
        // A saved slot opens confirm screen 16. Its second item asks for a new name, and its first
        // continues to level select.
        Phone.press(FIRE);
        Phone.waitScreen(16);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitScreen(17);                           // new name
        Phone.press('#');
        Phone.waitScreen(13);
        Phone.press(FIRE);
        Phone.waitScreen(16);
        Phone.press(FIRE);
        Phone.waitScreen(19);                           // continue
    }

    @Test
    public void levelSelectCrossesSixLevelsAndRefusesALockedOne() {
        GameCanvas g = Phone.toMainMenu();
        Phone.press(FIRE);
        Phone.waitScreen(13);
        // FIRE on the empty first slot, then FIRE on the name, starts a game with only level 1
        // open.
        Phone.press(FIRE);
        Phone.waitScreen(17);
        Phone.press(FIRE);
        Phone.waitScreen(19);
        assertEquals(0, g.focusIndex);
        assertEquals(0, g.highestUnlocked);
        Phone.press(LEFT);
        assertEquals(5, g.focusIndex);                  // wraps across the six levels
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        assertEquals(1, g.focusIndex);
        // Level 2 is locked while highestUnlocked is 0. FIRE shows notice 0 and returns with the
        // focus still on it.
        Phone.press(FIRE);
        Phone.waitScreen(20);                           // locked
        assertEquals(0, g.noticeIndex);
        Phone.press(FIRE);
        Phone.waitScreen(19);
        assertEquals(1, g.focusIndex);
    }

    @Test
    public void helpShowsTheChosenTopicScrolledByKeysAndOptionsLeadToAbout() {
        GameCanvas g = Phone.toMainMenu();
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitScreen(6);
        // The second help topic opens screen 7 with help table 7. focusIndex is -1 while the text
        // shows.
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitScreen(7);
        assertEquals(7, g.helpTable);                   // table 6 + row 1
        assertEquals(-1, g.focusIndex);
        // DOWN scrolls the text, which moves menuScroll below zero.
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.pause(300);
        assertTrue(g.menuScroll < 0);                   // scrolled up by the text
        Phone.press('#');
        Phone.waitScreen(6);
        Phone.press('#');
        Phone.waitScreen(3);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitScreen(8);
        // UP from Sound wraps past Language to the last options item, which opens about with help
        // table 8.
        Phone.press(UP);
        Phone.press(FIRE);
        Phone.waitScreen(4);
        assertEquals(8, g.helpTable);
        Phone.press('#');
        Phone.waitScreen(8);
    }

    @Test
    public void soundAndLanguageChosenInOptionsAreKeptInS0() {
        GameCanvas g = Phone.toMainMenu();
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitScreen(8);
        // Options item 1 opens the sound choice. It starts focused on item 1 because sound is on.
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.waitScreen(10);
        assertEquals(1, g.focusIndex);                  // sound on
        // Item 0 turns sound off, and the choice is written to S0 byte 5 at once.
        Phone.press(UP);
        Phone.press(FIRE);
        Phone.waitScreen(8);
        assertEquals(0, g.soundVolume);
        assertEquals(0, GameCanvas.loadRecord("S0", 0)[5]);
        Phone.press(UP);
        Phone.press(FIRE);
        Phone.waitScreen(11);
        // UP from the current language wraps to index 4. The choice is stored at S0 byte 6 and the
        // screen returns to options.
        Phone.press(UP);
        Phone.press(FIRE);
        Phone.waitScreen(8);                            // back to options
        assertEquals(4, g.languageChoice);
        assertEquals(4, GameCanvas.loadRecord("S0", 0)[6]);
    }

    @Test
    public void exitIsConfirmedBeforeTheMidletEnds() {
        GameCanvas g = Phone.toMainMenu();
        AppMidlet m = Phone.midlet;
        Phone.press(UP);
        Phone.press(FIRE);
        Phone.waitScreen(16);
        // The confirm screen's first item goes back, and its second ends the MIDlet.
        Phone.press(FIRE);                              // no, go back
        Phone.waitScreen(3);
        Phone.press(FIRE);
        Phone.waitScreen(16);
        Phone.press(DOWN);
        Phone.press(FIRE);
        // The emulator's MIDletBridge stops reporting Phone.midlet once it has ended. Its state
        // field must then read 0.
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Phone.midlet;
            }
        });
        assertEquals(0, m.state);
    }

    @Test
    public void pausingClearsTheKeysAndResumingRedrawsTheScreen() {
        GameCanvas g = Phone.toMainMenu();
        // A DOWN still held when hideNotify and pauseApp run must be cleared, so keysPressed reads
        // 0.
        g.keyPressed(DOWN);
        g.hideNotify();
        Phone.midlet.pauseApp();
        assertTrue(g.paused);
        assertEquals(0, g.keysPressed);
        // After startApp and showNotify, paused turns false once the screen is redrawn. The menu
        // comes back with focus 0, so the held DOWN was not applied.
        Phone.midlet.startApp();
        g.showNotify();
        Phone.waitFor("the redraw", new Phone.Condition() {
            public boolean holds() {
                return !Phone.game().paused;
            }
        });
        Phone.waitScreen(3);
        assertEquals(0, g.focusIndex);
    }

    @Test
    public void aRestartKeepsLanguageSoundNamesAndProgress() {
        GameCanvas g = Phone.toMainMenu();
        // Slot 2, language 2 and sound off are written to the store before Phone.restart builds a
        // new canvas, which must read them back.
        g.saveSlot = 2;
        g.playerName = "XYZ".toCharArray();
        g.highestUnlocked = 3;
        g.saveGame();
        g.languageChoice = 2;
        g.soundVolume = 0;
        g.saveSettings();
        Phone.restart();
        GameCanvas h = Phone.game();
        assertNotSame(g, h);
        Phone.waitScreen(2);
        Phone.press(FIRE);
        Phone.waitScreen(11);
        assertEquals(2, h.focusIndex);                  // the kept language has the focus
        Phone.press(FIRE);
        Phone.waitScreen(3);
        assertEquals(2, h.textLanguage);
        assertEquals(0, h.soundVolume);
        Phone.press(FIRE);
        Phone.waitScreen(13);
        // messages[2] lists the saved name of slot 2.
        assertEquals("XYZ", h.messages[2].toString());
        // UP from the first slot wraps to slot 2. On a saved slot, FIRE opens screen 16, and FIRE
        // again continues with level 3 unlocked.
        Phone.press(UP);
        Phone.press(FIRE);
        Phone.waitScreen(16);
        Phone.press(FIRE);
        Phone.waitScreen(19);
        assertEquals(3, h.highestUnlocked);
    }
}
