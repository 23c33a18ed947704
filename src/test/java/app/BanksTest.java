package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * Ids are bank * 65536 + index, so 65536 + 47 is entry 47 of bank 1 and 196608 + 1 is entry 1 of
 * bank 3.
 */
public class BanksTest {
    @Test
    public void textBanksLoadTheLanguagesTripleAndMessagesReplaceTheirCodes() {
        GameCanvas g = Phone.fresh();
        assertEquals("Select", g.getText(3).toString());
        assertEquals(0, g.textSlots[0]);                // a missing bank goes into slot 0
        // Bank 1 goes into slot 0 as well, so bank 0 has to be loaded again the next time it is
        // used.
        assertEquals("&1", g.getText(65536 + 47).toString());
        assertEquals(0, g.textSlots[1]);                // and evicts the bank that was there
        assertEquals(-1, g.textSlots[0]);
        assertEquals(1, g.ensureTextBank(3));           // a free slot is taken when asked for
        g.loadSpecialText();
        assertEquals("Language 5", g.textBanks[0][4].toString());

        GameCanvas.messages[0] = new StringBuffer("ABC");
        // The code &1 is put at the end and then at the start of a line; maxCharWidth is checked
        // against the width of the text after messages[0] replaces it.
        GameCanvas.drawWrappedText(new StringBuffer("Name: &1"), null, 0, 0, 20, 0, 0, 16, 24, 240, 0, 0, 0);
        Font font = Font.getFont(0, 0, 16);
        assertEquals(font.stringWidth("Name: ABC"), GameCanvas.maxCharWidth);
        GameCanvas.drawWrappedText(new StringBuffer("&1 wins"), null, 0, 0, 20, 0, 0, 16, 24, 240, 0, 0, 0);
        assertEquals(font.stringWidth("ABC wins"), GameCanvas.maxCharWidth);
    }

    @Test
    public void imageBanksReadTheirFrameTablesAndShareCacheSlotZero() {
        GameCanvas g = Phone.fresh();
        assertEquals(1, g.cacheSlots[1]);               // init loads bank 1 into slot 1
        assertEquals(100, g.getFrameWidth(65536 + 17));
        assertEquals(58, g.getFrameHeight(65536 + 17));
        assertEquals(-1, g.cacheSlots[2]);
        assertEquals(160, g.getFrameWidth(131072 + 1)); // bank 2 on demand, into the shared slot
        assertEquals(0, g.cacheSlots[2]);
        assertEquals(240, g.getFrameWidth(196608 + 1)); // bank 3 takes the slot over from bank 2
        assertEquals(0, g.cacheSlots[3]);
        assertEquals(-1, g.cacheSlots[2]);
        assertEquals(1, g.cacheSlots[1]);
        assertEquals(2, g.ensureImageBank(0));          // ensure looks for a free slot first
        assertNull(g.sheetImages[3]);
    }
}
