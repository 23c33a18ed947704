/*
 * Calls the menu, list, name-entry and save routines of GameCanvas directly, one frame at a time,
 * outside the running game loop. canvas() draws into an offscreen 240 by 266 image and sets screen
 * 3 with slidePhase 1. menu() feeds one set of new keys into one updateMenu call. A result of 0x80
 * or above means the menu stays open, a plain index means that item was chosen, and -1 means
 * cancel.
 */
package app;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuRulesTest {
    static GameCanvas canvas() {
        GameCanvas g = Phone.fresh();
        // The back buffer and the screen share one offscreen Graphics.
        Graphics gr = Image.createImage(240, 266).getGraphics();
        g.backBuffer = gr;
        g.screenGraphics = gr;
        g.currentScreen = 3;
        g.slidePhase = 1;
        return g;
    }

    static int menu(GameCanvas g, int keys) {
        g.newKeys = keys;
        return g.updateMenu(g.backBuffer, g.getMenuTable(0), 0, 4, 1, true, true);
    }

    @Test
    public void menusBuildOneItemAFrameThenWrapTheFocusAndCancel() {
        GameCanvas g = canvas();
        // startFocus[3] is the focus screen 3 keeps. It appears in the result, 0x80 | 3 = 0x83,
        // only once every item is built.
        g.startFocus[3] = 3;
        assertEquals(0x80, menu(g, 0));
        g.animStep = 1;                                 // frames go on while the items are built
        assertEquals(0x80, menu(g, 0));
        assertEquals(0x80, menu(g, 0));
        assertEquals(0x83, menu(g, 0));                 // built; the focus the screen keeps
        // In newKeys, 8 moves down, 4 up, 16 selects and 128 cancels, as the results show.
        assertEquals(0x80, menu(g, 8));                 // down wraps to the top
        assertEquals(0x83, menu(g, 4));                 // up wraps to the bottom
        assertEquals(3, menu(g, 16));
        assertEquals(-1, menu(g, 128));

        g.focusIndex = 0;
        // Menu table 10, the pause list, is handled by drawList. It returns 0x80 while open
        // whatever the focus, so focus changes are read from focusIndex.
        int[] pause = g.getMenuTable(10);
        // From focus 0, up wraps to 1 and down wraps back to 0, so this list has two items.
        g.newKeys = 4;
        assertEquals(0x80, g.drawList(g.backBuffer, pause));
        assertEquals(1, g.focusIndex);
        g.newKeys = 8;
        g.drawList(g.backBuffer, pause);
        assertEquals(0, g.focusIndex);
        g.newKeys = 16;
        assertEquals(0, g.drawList(g.backBuffer, pause));
        g.newKeys = 128;
        assertEquals(-1, g.drawList(g.backBuffer, pause));
    }

    /**
     * Simulates one tap. animStep counts frames, so each tap adds one to it. The press is consumed
     * by advanceKeyQueue before editName runs, and the release is consumed after, so the next tap
     * starts with no key held.
     */
    static int key(GameCanvas g, int code) {
        g.animStep++;
        g.keyPressed(code);
        g.advanceKeyQueue();
        int r = g.editName(g.playerName, 3);
        g.keyReleased(code);
        g.advanceKeyQueue();
        return r;
    }

    @Test
    public void nameEntryCyclesADigitsLettersAndStepsTheAlphabet() {
        GameCanvas g = canvas();
        g.playerName = "AAA".toCharArray();
        g.animStep = 0;
        assertEquals(0, g.editName(g.playerName, 3));
        g.advanceKeyQueue();                            // the empty slot before the first key
        // Three taps on 7 cycle the first letter to R.
        key(g, '7');
        key(g, '7');
        key(g, '7');
        assertEquals("RAA", g.nameText.toString());
        // A different digit accepts R, moves the cursor and starts its own cycle at W.
        key(g, '9');                                    // another digit accepts R and moves on
        assertEquals("RWA", g.nameText.toString());
        assertEquals(1, g.cursorPos);
        // UP steps the current letter forward, from W to X.
        key(g, Phone.UP);
        assertEquals("RXA", g.nameText.toString());
        key(g, Phone.RIGHT);
        key(g, Phone.DOWN);                             // A steps back to Z
        assertEquals("RXZ", g.nameText.toString());
        key(g, Phone.RIGHT);
        assertEquals(2, g.cursorPos);                   // the cursor stays on the last letter
        // LEFT returns to letter 1, and '2' starts a cycle there.
        key(g, Phone.LEFT);
        key(g, '2');
        // Sixteen frames without a key make editName return 0x80 and accept the letter.
        g.animStep += 16;
        assertEquals(0x80, g.editName(g.playerName, 3));
        assertEquals(2, g.cursorPos);                   // a pause accepts the letter too
        // '*' and FIRE both confirm with 1, and '#' cancels with -1. The edits live in nameText
        // only.
        assertEquals(1, key(g, '*'));
        assertEquals(1, key(g, Phone.FIRE));
        assertEquals(-1, key(g, '#'));
        assertEquals("AAA", new String(g.playerName));  // the name itself is left alone
    }

    @Test
    public void shortOrMissingRecordsGiveTheDefaults() {
        GameCanvas g = canvas();
        byte[] empty = new byte[4];                     // what a failed save leaves behind
        // A four-byte S0 record is too short for settings. loadSettings then sets the default
        // volume 1 over the 5 set before.
        GameCanvas.saveRecord("S0", 0, 4, empty);
        // Setting settingsRead to -1 before each loadSettings makes it read S0 again.
        g.settingsRead = -1;
        g.soundVolume = 5;
        g.loadSettings();
        assertEquals(1, g.soundVolume);
        g.soundVolume = 0;
        g.languageChoice = 3;
        // saveSettings stores volume 0 and language 3, and the next load restores both.
        g.saveSettings();
        g.settingsRead = -1;
        g.soundVolume = 5;
        g.loadSettings();
        assertEquals(0, g.soundVolume);
        assertEquals(3, g.languageChoice);

        // loadSlot(2) reads store S3. Its short record gives the new-game defaults: 3 lives and
        // name entry first.
        GameCanvas.saveRecord("S3", 0, 4, empty);
        g.loadedSlot = -1;
        g.savedLives = 0;
        g.loadSlot(2);
        assertEquals(3, g.savedLives);
        assertEquals(1, g.needsName);                   // no game yet: name entry comes first
        // loadName returns 1 when it fills playerName, here with the default AAA.
        assertEquals(1, g.loadName(2));
        assertEquals("AAA", new String(g.playerName));
        g.playerName = "QRS".toCharArray();
        g.highestUnlocked = 2;
        g.saveSlot = 2;
        // saveGame writes slot 2's name and highest level, which a fresh loadSlot(2) reads back.
        g.saveGame();
        g.loadedSlot = -1;
        g.loadSlot(2);
        assertEquals(2, g.highestUnlocked);
        assertEquals(0, g.needsName);
        g.loadName(1);
        assertEquals(1, g.loadName(2));
        assertEquals("QRS", new String(g.playerName));
        assertEquals(0, g.loadName(2));                 // three reads a run
    }
}
