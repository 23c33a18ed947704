/*
 * Tests three parts of GameCanvas on their own: the sixteen-slot key ring, the little-endian
 * number helpers, and the record-store helpers. The key ring turns queued presses and releases
 * into one keysHeld and newKeys update for each advanceKeyQueue call.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class KeysAndStoreTest {
    @Test
    public void theKeyRingHandsOnePressAndOneReleasePerFrame() {
        GameCanvas g = Phone.fresh();
        // Three events are queued before any advance. Each advance reads one slot: the empty slot
        // 15, then the press of 4, its release, and the press of 16.
        g.pushKeyDown(4);
        g.pushKeyUp(4);
        g.pushKeyDown(16);
        g.advanceKeyQueue();                            // slot 15, left empty by clearKeys
        assertEquals(0, g.keysHeld);
        g.advanceKeyQueue();
        assertEquals(4, g.keysHeld);
        assertEquals(4, g.newKeys);
        // The release clears keysHeld, and newKeys is 0 as well because no key was newly pressed.
        g.advanceKeyQueue();
        assertEquals(0, g.keysHeld);
        assertEquals(0, g.newKeys);
        g.advanceKeyQueue();
        assertEquals(16, g.newKeys);
        g.advanceKeyQueue();                            // the read index waits at the write index
        assertEquals(16, g.keysHeld);
        assertEquals(0, g.newKeys);
        // The three pushes above left the write index at 3. Sixteen more go once round the ring
        // and land on 3 again.
        for (int i = 0; i < 16; i++) {
            g.pushKeyDown(1);
        }
        assertEquals(3, g.inputIndexWrite);             // sixteen slots, wrapping to 0
    }

    @Test
    public void numbersAreLittleEndian() {
        assertEquals(0x1234, GameCanvas.readShort(new ByteArrayInputStream(new byte[] { 0x34, 0x12 })));
        // The bytes 0xFE, 0xFF form 0xFFFE, which readShort returns sign-extended as -2.
        assertEquals(-2, GameCanvas.readShort(new ByteArrayInputStream(new byte[] { (byte) 0xFE, (byte) 0xFF })));
        byte[] b = new byte[6];
        // writeInt puts four bytes at offset 1, low byte first, and returns the offset after them,
        // 1 + 4 = 5. Bytes 0 and 5 keep their zeros.
        assertEquals(5, GameCanvas.writeInt(0x80C0FF01, b, 1));
        assertArrayEquals(new byte[] { 0, 1, (byte) 0xFF, (byte) 0xC0, (byte) 0x80, 0 }, b);
        assertEquals(0x80C0FF01, GameCanvas.readInt(b, 1));
        assertEquals(255, GameCanvas.toUnsigned((byte) -1));
    }

    @Test
    public void recordsArePaddedUpToTheirIdAndReadBack() {
        Phone.start();
        byte[] data = { 1, 2, 3 };
        // Saving id 2 into a new store returns the saved length, 3. The ids 0 and 1 are filled in
        // first to reach it.
        assertEquals(3, GameCanvas.saveRecord("T1", 2, 3, data));
        assertArrayEquals(data, GameCanvas.loadRecord("T1", 2));
        assertNull(GameCanvas.loadRecord("T1", 0));     // padded, holds no data
        assertNull(GameCanvas.loadRecord("T1", 3));     // past the last record
        assertNull(GameCanvas.loadRecord("T9", 0));     // no such store
    }
}
