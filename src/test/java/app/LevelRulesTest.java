package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * spriteData has 8 bytes per sprite, at sprite * 8. In these tests byte 2 gives the kind, bit 0 of
 * byte 3 marks a sprite as gone, and bit 3 marks a checkpoint as passed.
 */
public class LevelRulesTest {
    // level 1's sprites: coins 0-2, stompable 3, bonus 4, checkpoint 5, lever 6, barrier 7,
    // spring 8, final checkpoint 9; its items: starts 0-1, respawn after checkpoint 1 at 2-3, signs
    static GameCanvas level1() {
        GameCanvas g = Phone.fresh();
        g.currentLevel = 1;
        // loadNextAsset is called until it reports 100, which this loop takes as loading done.
        while (g.loadNextAsset(new StringBuffer("D6"), new StringBuffer("D5"), 0, new StringBuffer("D3"), 0) != 100) {
        }
        g.loadBackground(new StringBuffer("D1"));
        g.loadSpriteData();
        g.initLevel();
        return g;
    }

    static byte hit(GameCanvas g, int x, int feet, int sprite) {
        g.playerPos[0] = x;
        g.playerPos[1] = feet;
        // The probe is a 20 by 40 box starting 10 px left of x. Its bottom is lowered by
        // fallSpeed, so a landing is found one step early.
        return g.computeHitType(x - 10, feet + g.fallSpeed, (byte) 20, (byte) 40, (byte) sprite, g.spriteData[sprite * 8 + 6], (byte) 1);
    }

    @Test
    public void tilesAnswerTheirAttributeAndOrigin() {
        GameCanvas g = level1();
        assertEquals(1, g.getTileAt(40, 240));          // the player's floor
        // tileX and tileY hold the origin of the 16 px tile last looked up: 40 lies in the tile
        // that starts at 32.
        assertEquals(32, g.tileX);
        assertEquals(240, g.tileY);
        assertEquals(2, g.getTileAt(40, 260));          // the second figure's floor
        assertEquals(6, g.getTileAt(220, 220));         // the wall
        assertEquals(4, g.getTileAt(390, 196));         // the slope
        assertEquals(384, g.tileX);
        assertEquals(192, g.tileY);
        assertEquals(0, g.getTileAt(40, 100));
        assertEquals(768, g.levelWidth);
        assertEquals(320, g.levelHeight);
    }

    @Test
    public void hitCodesForLandingSidesAndPickups() {
        GameCanvas g = level1();
        g.fallSpeed = 4;
        // With fallSpeed 4, feet at 222 probe down to 226, below the stompable's top, and are set
        // back to 224.
        assertEquals(8, hit(g, 310, 222, 3));           // landing on the stompable
        assertEquals(224, g.playerPos[1]);              // feet snapped to its top
        assertEquals(5, hit(g, 295, 240, 3));           // walking into its left side
        assertEquals(290, g.playerPos[0]);              // pushed back
        assertEquals(9, hit(g, 630, 222, 8));           // the spring
        assertEquals(7, hit(g, 185, 240, 0));           // a coin
        assertEquals(23, hit(g, 365, 192, 4));          // the bonus
        assertEquals(21, hit(g, 545, 240, 6));          // the lever
        assertEquals(0, hit(g, 100, 240, 3));           // nowhere near
        g.playerPos[0] = 310;
        g.playerPos[1] = 222;
        assertEquals(8, g.computeHitTypeQuick(300, 226, (byte) 20, (byte) 40, (byte) 3, (byte) 2, (byte) 1));
        g.fallSpeed = 0;
        // With no fall speed, feet resting exactly on the top at 224 are not a hit.
        assertEquals(0, g.computeHitTypeQuick(300, 224, (byte) 20, (byte) 40, (byte) 3, (byte) 2, (byte) 1));
        g.playerPos[2] = 610;                           // the second figure walks into the barrier
        g.playerPos[3] = 256;
        // The last argument 0 probes the second figure, whose x and feet are playerPos[2] and [3].
        assertEquals(18, g.computeHitType(600, 264, (byte) 20, (byte) 40, (byte) 7, (byte) 3, (byte) 0));
    }

    static void react(GameCanvas g, int code, int sprite) {
        // processSpriteState(0, 1, 6) reads the hit code from probeCodes[6] and the sprite from
        // playerSprites[0].
        g.probeCodes[6] = (byte) code;
        g.playerSprites[0] = (byte) sprite;
        g.processSpriteState(0, 1, 6);
    }

    @Test
    public void spritesReactToTheirHitCodes() {
        GameCanvas g = level1();
        react(g, 7, 0);
        assertEquals(1, g.coinCount);
        assertEquals(1, g.spriteData[0 * 8 + 3] & 1);   // the coin is taken
        react(g, 23, 4);
        assertEquals(1, g.bonusBits);
        assertEquals(1, g.bonusCollected);
        react(g, 9, 8);
        assertEquals(-18, g.fallSpeed);                 // the spring
        assertEquals(1, g.flags & 1);
        // The spring left the in-air bit set; clearing it lets the stomp start on the ground.
        g.flags = 0;
        react(g, 8, 3);
        assertEquals(-9, g.fallSpeed);                  // the stompable bounces the player
        assertEquals(32, g.spriteData[3 * 8]);
        g.updateLinkedSprites();
        g.updateLinkedSprites();
        assertEquals(1, g.spriteData[3 * 8 + 3] & 1);   // and is gone two ticks later
        react(g, 21, 6);
        assertEquals(12, g.spriteData[7 * 8]);          // the lever opens the barrier
        assertEquals(1, g.playerLeverHeld);
        g.releaseLever(6);
        assertEquals(0, g.spriteData[7 * 8]);           // and closes it when left
        react(g, 18, 7);
        assertEquals(16, g.probeCodes[0]);              // a deadly code loses the player
    }

    @Test
    public void platformsRiseToTheirLimitAndChainsStopAtTheLastSprite() {
        GameCanvas g = level1();
        g.spriteData[7 * 8 + 2] = 27;                   // the lever's barrier made a platform
        g.spriteData[7 * 8 + 4] = 1;                    // that rises 16 px
        g.spriteData[7 * 8 + 7] = 1;
        react(g, 21, 6);
        assertEquals(7, g.movingPlatforms[0]);
        for (int i = 0; i < 6; i++) {
            g.moveSprites();
        }
        assertEquals(-18, g.spriteData[7 * 8 + 5]);
        g.moveSprites();
        assertEquals(-1, g.movingPlatforms[0]);         // at its limit the slot is free

        g = level1();
        g.spriteData[9 * 8 + 2] = 3;                    // the last sprite a hazard
        g.spriteData[6 * 8 + 1] = 9;                    // that the lever clears
        g.pressSwitch(6);
        // Sprite 9 is the last sprite of level 1, so the chain started by the lever has to end at
        // it.
        for (int i = 0; i < 5; i++) {
            g.updateLinkedSprites();
        }
        assertEquals(1, g.spriteData[9 * 8 + 3] & 1);

        g = level1();
        g.spriteData[8 * 8 + 2] = 24;                   // the last two sprites a barrier
        g.spriteData[9 * 8 + 2] = 24;
        g.spriteData[6 * 8 + 1] = 8;                    // that the lever opens
        react(g, 21, 6);
        assertEquals(12, g.spriteData[9 * 8]);
        g.releaseLever(6);
        assertEquals(0, g.spriteData[9 * 8]);
    }

    @Test
    public void checkpointsCountAndALostFigureRestartsBothFromTheLastOneBothPassed() {
        GameCanvas g = level1();
        // checkpointList holds three values per checkpoint: the second is the x and the third
        // marks the final one.
        assertEquals(470, g.checkpointList[1]);         // checkpoints sorted by x
        assertEquals(720, g.checkpointList[4]);
        assertEquals(1, g.checkpointList[5]);           // the second is the final one
        g.markPassedCheckpoints(500, 0, 1);             // the player passes the first
        // Passing the same checkpoint again does not count twice.
        g.markPassedCheckpoints(500, 0, 1);
        assertEquals(1, g.playerCheckpoints);
        g.markPassedCheckpoints(480, 0, 0);             // the second figure too
        assertEquals(1, g.companionCheckpoints);
        assertEquals(2, g.restartCheckpoint);
        g.markPassedCheckpoints(730, 0, 1);             // the player passes the final one
        assertEquals(5, g.playerCheckpoints);
        g.playerPos[0] = 700;
        g.playerPos[2] = 600;
        g.resetLevel();
        assertEquals(1, g.playerCheckpoints);           // back to what both passed
        assertEquals(1, g.companionCheckpoints);
        // Both restart at x 480, each on its own floor at y 240 and y 256.
        assertEquals(480, g.playerPos[0]);
        assertEquals(240, g.playerPos[1]);
        assertEquals(480, g.playerPos[2]);
        assertEquals(256, g.playerPos[3]);
        assertEquals(8, g.spriteData[5 * 8 + 3] & 8);   // the first checkpoint stays passed
        assertEquals(0, g.spriteData[9 * 8 + 3] & 8);
    }

    @Test
    public void theViewStepsAtMost16PixelsAndStaysInsideTheLevel() {
        GameCanvas g = level1();
        int x = g.viewX;
        g.clampView(700, 0);
        assertEquals(x + 16, g.viewX);
        for (int i = 0; i < 60; i++) {
            g.clampView(700, 700);
        }
        // 768 - 240 and 320 - 266 are the level size less the 240 by 266 view.
        assertEquals(768 - 240, g.viewX);
        assertEquals(320 - 266, g.viewY);
        for (int i = 0; i < 60; i++) {
            g.clampView(-50, -50);
        }
        assertEquals(0, g.viewX);
        assertEquals(0, g.viewY);
    }

    @Test
    public void columnsAndRowsCopyTheMapIntoTheWrappingLayer() {
        GameCanvas g = level1();
        g.drawRow(600, 240);                            // map value v shows as cell v + 1
        // The layer holds 16 columns and 18 rows of 16 px tiles, so a map position lands at ((x >>
        // 4) % 16, (y >> 4) % 18).
        assertEquals(2, g.tileLayer.getCell((600 >> 4) % 16, (240 >> 4) % 18));
        g.drawColumn(216, 0);
        assertEquals(4, g.tileLayer.getCell((216 >> 4) % 16, (224 >> 4) % 18));   // the wall
        assertEquals(0, g.tileLayer.getCell((216 >> 4) % 16, (100 >> 4) % 18));
        assertEquals(3, g.tileLayer.getCell((216 >> 4) % 16, (256 >> 4) % 18));
        g.drawRow(392, 192);
        assertEquals(5, g.tileLayer.getCell((392 >> 4) % 16, (192 >> 4) % 18));    // the slope
    }

    @Test
    public void aSignFiresOnceWhenThePlayerIsInsideItsWidth() {
        GameCanvas g = level1();
        g.checkSigns(100, 240);                         // the left edge does not count
        assertEquals(1, g.currentScreen);
        g.checkSigns(110, 240);
        assertEquals(18, g.currentScreen);
        assertEquals(1, g.signMessage);
        g.currentScreen = 0;
        g.signMessage = 0;
        // The same sign does not fire a second time.
        g.checkSigns(110, 240);
        assertEquals(0, g.currentScreen);
        g.viewX = 200;
        g.bonusBits = 1;                                // the bonus sign is skipped once it is taken
        g.checkSigns(340, 192);
        assertEquals(0, g.currentScreen);
        g.bonusBits = 0;
        g.checkSigns(340, 192);
        assertEquals(18, g.currentScreen);
        assertEquals(5, g.signMessage);
    }
}
