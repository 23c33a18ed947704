package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLoadingAndSplashToTheTitleWithItsSoftKeyAndSong() {
        Phone.boot();
        GameCanvas g = Phone.game();
        // No work should be pending right after boot, before the title screen is reached.
        assertEquals(0, Phone.midlet.busy);
        Phone.waitScreen(2);
        assertEquals(7, g.loadedPhases);     // sounds, images and texts all loaded
        assertEquals(1, g.previousScreen);   // reached from the splash screen
        assertNotNull(g.okCommand);
        // The title's OK command must also be its first command.
        assertSame(g.okCommand, g.firstCommand);
        assertEquals("OK", g.okCommand.getLabel());
        for (int i = 0; i < 4; i++) {
            assertNotNull(g.sounds[i]);       // song 0's four players
        }
        assertEquals(0, g.activePlayer);     // its first sound started
    }
}
