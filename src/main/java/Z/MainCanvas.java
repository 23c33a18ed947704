/*
 * Runs one physics tick for two figures, a player and a companion, and advances chained sprite
 * animations, then serves frames and strings from banks that are cached in a few slots and loaded
 * on demand. moveFigures applies gravity and probes tiles through getTileAt. It hands collisions,
 * sprite movement and checkpoints to the abstract hooks, then calls updateLinkedSprites, which
 * steps animation along chains of neighbouring sprites in the shared spriteData table (8 bytes per
 * sprite). Frame and text lookups take an int with the bank in the high 16 bits and the entry in
 * the low 16. A bank with no slot is loaded into slot 0, which evicts the bank held there.
 * stepImageLoad and stepTextLoad walk the four banks one per call, so loading progress can be
 * reported.
 */
package Z;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

/**
 * Subclasses supply tile lookup, collision, sprite movement and text loading; this class fixes the
 * per-tick order in which those hooks run.
 */
public abstract class MainCanvas extends GameCanvas implements Runnable
{
    /**
     * Bank images are named by appending the bank number and IMG_FILE_EXT, so bank 2 loads from
     * /Z/BS2.png.
     */
    private static final String IMG_FILE = "/Z/BS";
    private static final String IMG_FILE_EXT = ".png";
    /**
     * A relative resource name, so getResourceAsStream resolves it against this class's package.
     */
    private static final String DATA_FILE = "D0";

    // shared cache slot used when no free slot is left
    private static final int BS_CACHE = 0;

    public long startTime;
    public long lastTime;

    public int ticks = 0;
    public byte musicState = 0;

    public int viewWidth;
    public int viewHeight;

    public byte menuIndex;

    public short[] spriteIds;

    public int frameCount;

    /**
     * Written by updateLinkedSprites when the slot 2 chain meets a type 4 sprite stacked above it;
     * that method never sets it back to -1.
     */
    public byte touchedSprite = -1;

    // scratch coordinates for sprite searches
    public int baseX;
    public int baseY;
    public int otherX;
    public int otherY;

    //////////////////////////////////////////////////////////////////////////////
    // IMAGES

    public int imageLoadIndex = 0;

    /**
     * Cursor for stepTextLoad, advanced by one bank per call and left at 4 once every bank has
     * been visited.
     */
    public int textLoadIndex = 0;

    /**
     * Advances three chain slots, one chain-reaction index and two effect slots once per tick.
     * Each linkedSprites entry is a sprite index (-1 idle) with a tick counter in linkedTimers. In
     * spriteData byte 0 is the value this method steps, byte 2 the type, byte 3 flag bits, byte 5
     * a y adjustment and byte 7 a state that must be 0 before the chain advances.
     */
    public void updateLinkedSprites() {
        for (byte slot = 0; slot < 3; slot++) {
            if (linkedSprites[slot] != -1) {
                // Byte 7 zero runs the timed sequence: a timer of 0 or less resets byte 0 to its
                // start value, ticks 1 and 2 step it, and tick 3 or later marks the sprite and
                // hands the chain to a neighbour.
                if (spriteData[linkedSprites[slot] * 8 + 7] == 0) {
                    if (linkedTimers[slot] > 0) {
                        if (linkedTimers[slot] < 3) {
                            // On tick 1 a type 3 sprite jumps to 18 before the step below, so
                            // ticks 1 and 2 give 19 then 20; a type 6 sprite reset to 15 gives 16
                            // then 17.
                            if (linkedTimers[slot] == 1 && spriteData[linkedSprites[slot] * 8 + 2] == 3 && spriteData[linkedSprites[slot] * 8 + 0] != 18) {
                                spriteData[linkedSprites[slot] * 8 + 0] = 18;
                            }
                            if (spriteData[linkedSprites[slot] * 8 + 2] == 3 && spriteData[linkedSprites[slot] * 8 + 0] < 20) {
                                spriteData[linkedSprites[slot] * 8 + 0]++;
                            }
                            if (spriteData[linkedSprites[slot] * 8 + 2] == 6 && spriteData[linkedSprites[slot] * 8 + 0] < 17) {
                                spriteData[linkedSprites[slot] * 8 + 0]++;
                            }
                        } else {
                            // Sets bit 0 of byte 3 on the sprite the chain is leaving.
                            spriteData[linkedSprites[slot] * 8 + 3] |= 1;
                            // Slot 2 climbs to a sprite stacked above; slots 0 and 1 walk the
                            // sprite array down and up by one index.
                            if (slot != 0 && slot != 1) {
                                // look for a sprite stacked right above the current one
                                baseX = spriteX[linkedSprites[2]];
                                baseY = spriteY[linkedSprites[2]];
                                byte previous = linkedSprites[2];
                                // A candidate must share baseX exactly and its y plus byte 5 must
                                // lie 1 to 31 px above baseY; e.g. baseY 100 accepts an adjusted y
                                // of 69 to 99. Types 3 and 6 continue the chain at timer 0, and
                                // type 4 is stored in touchedSprite instead.
                                for (byte other = 0; other < spriteCount; other++) {
                                    otherX = spriteX[other];
                                    otherY = spriteY[other];
                                    otherY += spriteData[other * 8 + 5];
                                    if (linkedSprites[2] != other && baseX == otherX && baseY - otherY > 0 && baseY - otherY < 32) {
                                        if (spriteData[other * 8 + 2] == 6 || spriteData[other * 8 + 2] == 3) {
                                            linkedSprites[2] = other;
                                            linkedTimers[slot] = 0;
                                            break;
                                        }
                                        if (spriteData[other * 8 + 2] == 4) {
                                            touchedSprite = other;
                                            break;
                                        }
                                    }
                                }
                                // An unchanged index means no type 3 or 6 sprite was taken (a type
                                // 4 find counts as none), which ends the chain.
                                if (previous == linkedSprites[2]) {
                                    linkedTimers[slot] = -1;
                                    linkedSprites[2] = -1;
                                }
                            } else {
                                // The old position is kept before the index moves so the
                                // neighbour's distance can be measured from it.
                                baseX = spriteX[linkedSprites[slot]];
                                baseY = spriteY[linkedSprites[slot]];
                                if (slot == 0) {
                                    if (linkedSprites[slot] > 0) {
                                        linkedSprites[slot]--;
                                    }
                                } else if (linkedSprites[slot] < spriteCount - 1) {
                                    linkedSprites[slot]++;
                                }
                                // Only types 3 and 6 carry the chain; any other type clears the
                                // slot.
                                if (spriteData[linkedSprites[slot] * 8 + 2] != 6 && spriteData[linkedSprites[slot] * 8 + 2] != 3) {
                                    linkedSprites[slot] = -1;
                                    linkedTimers[slot] = -1;
                                } else {
                                    otherX = spriteX[linkedSprites[slot]];
                                    otherY = spriteY[linkedSprites[slot]];
                                    // otherY is reused to hold the horizontal distance |baseX -
                                    // otherX|; e.g. x 96 and 128 give 32, which ends the chain,
                                    // while 31 keeps it.
                                    otherY = baseX - otherX;
                                    if (otherY < 0) {
                                        otherY = -otherY;
                                    }
                                    if (otherY < 32) {
                                        // -1 here becomes 0 after the increment at the end, so on
                                        // the next tick the neighbour is first reset to its start
                                        // value and only then starts stepping.
                                        linkedTimers[slot] = -1;
                                    } else {
                                        linkedSprites[slot] = -1;
                                        linkedTimers[slot] = -1;
                                    }
                                }
                            }
                        }
                    } else {
                        // Timer 0 or below sets the start value the stepping above counts up from:
                        // 18 for type 3, 15 for type 6.
                        if (spriteData[linkedSprites[slot] * 8 + 2] == 3) {
                            spriteData[linkedSprites[slot] * 8 + 0] = 18;
                        }
                        if (spriteData[linkedSprites[slot] * 8 + 2] == 6) {
                            spriteData[linkedSprites[slot] * 8 + 0] = 15;
                        }
                    }
                    // The increment comes after the branch, so a timer set to 0 above reads 1 on
                    // the next tick.
                    linkedTimers[slot]++;
                } else if ((spriteData[linkedSprites[slot] * 8 + 2] == 3 || spriteData[linkedSprites[slot] * 8 + 2] == 6)
                        && (slot == 1 && linkedSprites[1] != linkedSprites[0] || slot == 0 || slot == 2 && linkedSprites[2] != linkedSprites[0])) {
                    // Byte 7 non-zero on a type 3 or 6 sprite that slot 0 does not also hold: byte
                    // 0 counts up to 3, then byte 7 is cleared and byte 0 set to 15, so the timed
                    // sequence takes over on the next tick.
                    if (spriteData[linkedSprites[slot] * 8 + 0] < 3) {
                        spriteData[linkedSprites[slot] * 8 + 0]++;
                    } else {
                        spriteData[linkedSprites[slot] * 8 + 7] = 0;
                        spriteData[linkedSprites[slot] * 8 + 0] = 15;
                    }
                }
            }
        }
        // chainSprite moves forward one index per tick through type 12 sprites, setting byte 0 to
        // 2 on each; it stops after doing the same to a type 13 sprite, or at once on any other
        // type.
        if (chainSprite != -1) {
            if (spriteData[chainSprite * 8 + 2] != 13 && spriteData[chainSprite * 8 + 2] != 12) {
                chainSprite = -1;
            } else if (spriteData[chainSprite * 8 + 2] != 13 && spriteData[chainSprite * 8 + 2] == 12) {
                spriteData[chainSprite * 8 + 0] = 2;
                chainSprite++;
            } else {
                spriteData[chainSprite * 8 + 0] = 2;
                chainSprite = -1;
            }
        }
        // Each effect slot acts on the tick its timer reaches 2: type 34 sets byte 0 to -18, type
        // 35 to -25, type 0 sets bit 0 of byte 3, and each of these frees the slot.
        for (byte slot = 0; slot < 2; slot++) {
            if (effectSlots[slot] != -1) {
                effectTimers[slot]++;
                if (effectTimers[slot] == 2) {
                    if (spriteData[effectSlots[slot] * 8 + 2] == 34) {
                        spriteData[effectSlots[slot] * 8 + 0] = -18;
                        effectSlots[slot] = -1;
                        effectTimers[slot] = -1;
                    } else if (spriteData[effectSlots[slot] * 8 + 2] == 35) {
                        spriteData[effectSlots[slot] * 8 + 0] = -25;
                        effectSlots[slot] = -1;
                        effectTimers[slot] = -1;
                    } else if (spriteData[effectSlots[slot] * 8 + 2] == 0) {
                        spriteData[effectSlots[slot] * 8 + 3] |= 1;
                        effectSlots[slot] = -1;
                        effectTimers[slot] = -1;
                    }
                }
            }
        }
    }

    /**
     * One physics tick. The player uses playerPos[0] and [1] and ground tile codes 1, 4 and 6; the
     * companion uses playerPos[2] and [3] with codes 2 and 5. A figure that falls out of the level
     * enters its dead state (playerState 6, companionState 1) and may cost a life.
     */
    public void moveFigures() {
        // Player physics runs only while neither figure is dead; probe slots 6 and 7 are cleared
        // so only entity contacts found during this tick count.
        if (playerState != 6 && companionState != 1) {
            probeCodes[6] = 0;
            probeCodes[7] = 0;
            // Flag value 2 runs a short action animation: ticks 1 to 3 cycle animFrame through 0
            // to 3. The fourth tick clears the flag and either calls initState on the ground or
            // returns to airborne state 2 or 3, chosen by flag value 8.
            if ((flags & 2) != 0) {
                actionTicks++;
                if (actionTicks < 4) {
                    if (animFrame < 3) {
                        animFrame++;
                    } else {
                        animFrame = 0;
                    }
                } else {
                    actionTicks = 0;
                    flags &= ~2;
                    if ((flags & 1) == 0) {
                        initState();
                    } else {
                        if ((flags & 8) != 0) {
                            playerState = 2;
                        } else {
                            playerState = 3;
                        }
                        // Moves animFrame one step towards 5 while rising or 7 while falling.
                        if (fallSpeed < 0 && animFrame < 5) {
                            animFrame++;
                        }
                        if (fallSpeed > 0 && animFrame < 7) {
                            animFrame++;
                        }
                    }
                }
            }
            if ((flags & 1) != 0) {
                // in the air
                playerPos[1] += fallSpeed;
                fallSpeed += 4;
                if (fallSpeed > 8) {
                    fallSpeed = 8;
                }
                // Wall checks and slope snapping run only when x is more than 14 px from the left
                // edge and less than levelWidth - 20; near the edges only the tile below is
                // probed.
                if (playerPos[0] - 6 - 8 > 0 && playerPos[0] + 6 + 8 < levelWidth - 6) {
                    // The probe looks at where the figure will be after the next fall step, so a
                    // floor is found before the figure passes through it.
                    probeCodes[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
                    // Tile 4 is a slope that drops 1 px for each px to the right of tileX.
                    if (probeCodes[0] == 4 && playerPos[0] - tileX >= 0 && playerPos[1] >= tileY + (playerPos[0] - tileX)) {
                        playerPos[1] = tileY + (playerPos[0] - tileX);
                    }
                    checkWallCollision();
                } else {
                    probeCodes[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
                }
                checkEntityCollision();
            } else {
                // On the ground the probe below snaps y onto flat tiles 1 and 6 or along slope 4.
                if (playerPos[0] - 6 - 8 > 0 && playerPos[0] + 6 + 8 < levelWidth - 6) {
                    probeCodes[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
                    if (probeCodes[0] == 1 || probeCodes[0] == 6) {
                        playerPos[1] = tileY;
                    }
                    if (probeCodes[0] == 4 && playerPos[0] - tileX > 0) {
                        playerPos[1] = tileY + (playerPos[0] - tileX);
                    }
                    byte groundTile = probeCodes[0];
                    // A second probe one pixel above the feet catches a slope the figure has sunk
                    // into; an empty result falls back to the tile below.
                    probeCodes[0] = getTileAt(playerPos[0], playerPos[1] - 1);
                    if (probeCodes[0] == 0) {
                        probeCodes[0] = groundTile;
                    }
                    if (probeCodes[0] == 4 && playerPos[0] - tileX > 0) {
                        playerPos[1] = tileY + (playerPos[0] - tileX);
                    }
                    checkWallCollision();
                    // Tile 6 stops counting as ground when side probe 3 or 4 also reports 6.
                    if (probeCodes[0] == 6 && (probeCodes[3] == 6 || probeCodes[4] == 6)) {
                        probeCodes[0] = 0;
                    }
                } else {
                    probeCodes[0] = getTileAt(playerPos[0], playerPos[1] + fallSpeed);
                }
                checkEntityCollision();
                if (probeCodes[0] == 0) {
                    // The test reduces to: probe 6 is neither 22 nor 1 and probe 7 is not 1, i.e.
                    // no entity holds the figure up.
                    if (probeCodes[6] != 22 && probeCodes[7] != 1 && (probeCodes[6] != 1 || probeCodes[6] == 6 || probeCodes[6] == 5)) {
                        // nothing below: fall
                        fallSpeed += 4;
                        playerPos[1] += fallSpeed;
                        // Gravity is added before moving here, unlike the airborne branch. Once
                        // fallCount passes 2, flag 0x10 marks a real fall with state 2 or 3 and
                        // animFrame 3.
                        fallCount++;
                        if (fallCount > 2) {
                            flags |= 0x10;
                        }
                        if ((flags & 0x10) != 0) {
                            if ((flags & 8) != 0) {
                                playerState = 2;
                            } else {
                                playerState = 3;
                            }
                            animFrame = 3;
                        }
                        if (fallSpeed > 8) {
                            fallSpeed = 8;
                        }
                    }
                } else if ((flags & 0x10) != 0) {
                    if (animFrame == 3) {
                        animFrame = 2;
                    } else {
                        animFrame = 1;
                    }
                }
            }
        }
        // Sprite updates run every tick, even while a figure is dead.
        updateLinkedSprites();
        moveSprites();
        // Signs are only checked on level 1.
        if (currentLevel == 1) {
            checkSigns(playerPos[0], playerPos[1]);
        }
        // onFloor is 1 on ground tiles 1, 4 or 6 or when an entity probe reports 1; touching down
        // while moving downward clears flag values 1 and 4 and jumpDirection.
        if (probeCodes[0] != 1 && probeCodes[0] != 4 && probeCodes[0] != 6 && probeCodes[6] != 1 && probeCodes[7] != 1) {
            onFloor = 0;
        } else {
            onFloor = 1;
            if (fallSpeed > 0) {
                flags &= ~1;
                flags &= ~4;
                jumpDirection = 0;
            }
        }
        // Any y below levelHeight - 32 is forced to fall-out code 16; e.g. with levelHeight 240, y
        // 209 triggers it.
        if (playerPos[1] > levelHeight - 32) {
            probeCodes[0] = 16;
        }
        if (probeCodes[0] == 16 && playerState != 6) {
            // player fell out of the level
            if (lifeCount > 0 && companionState != 1) {
                lifeCount--;
                flags &= ~0x20;
            }
            blinkTimer = 0;
            animFrame = 0;
            playerState = 6;
            playSound(1, 0, soundVolume, 1);
        }
        // Companion update: the same ground probing as the player, but with codes 2 and 5, the
        // foot probe 8 px lower, and no wall checks.
        if (companionActive != 0 && companionActive == 1) {
            probeCodes[8] = getTileAt(playerPos[2], playerPos[3] + 8);
            if (probeCodes[8] == 2) {
                playerPos[3] = tileY;
            }
            if (probeCodes[8] == 5 && playerPos[2] - tileX > 0) {
                playerPos[3] = tileY + (playerPos[2] - tileX);
            }
            byte footTile = probeCodes[8];
            probeCodes[8] = getTileAt(playerPos[2], playerPos[3] - 1);
            // Code 1 at the upper probe is treated like empty space, so the companion keeps its
            // foot tile.
            if (probeCodes[8] == 0 || probeCodes[8] == 1) {
                probeCodes[8] = footTile;
            }
            if (probeCodes[8] == 5 && playerPos[2] - tileX > 0) {
                playerPos[3] = tileY + (playerPos[2] - tileX);
            }
            // Only sprites with bit value 2 in byte 3 can carry the companion. The hit box is 20
            // by 40 px, starting 10 px left of its x and 8 px below its y, and the first non-zero
            // hit ends the search.
            for (int i = 0; i < companionSpriteCount; i++) {
                if ((spriteData[companionSprites[i] * 8 + 3] & 2) != 0) {
                    probeCodes[10] = computeHitType(playerPos[2] - 10, playerPos[3] + 8, (byte) 20, (byte) 40, companionSprites[i], spriteData[companionSprites[i] * 8 + 6], (byte) 0);
                    processSpriteState(i, 0, 10);
                    if (probeCodes[10] != 0) {
                        break;
                    }
                }
            }
            // Unsupported, the companion drops a fixed 4 px per tick. Support sets the count to
            // -1, so flag 0x10 and frame 3 appear on the fourth unsupported tick (0, 1, 2, then
            // 3).
            if (probeCodes[8] != 2 && probeCodes[8] != 5 && probeCodes[10] == 0) {
                playerPos[3] += 4;
                companionFallCount++;
                if (companionFallCount > 2) {
                    companionFlags |= 0x10;
                    companionFrame = 3;
                }
            } else {
                companionFlags &= ~0x10;
                companionFallCount = -1;
            }
            // While player flag 0x20 is set and the companion stands on ground or a carrying
            // sprite (hit code 22 excluded), it walks right by moveSpeed, clamped at levelWidth -
            // moveSpeed; e.g. width 320, speed 4 and x 314 give 316.
            if ((flags & 0x20) != 0 && probeCodes[10] != 22 && (probeCodes[8] == 2 || probeCodes[10] == 2 || probeCodes[8] == 5 || probeCodes[8] == 6)) {
                if (playerPos[2] + moveSpeed < levelWidth - moveSpeed) {
                    playerPos[2] += moveSpeed;
                } else {
                    playerPos[2] = levelWidth - moveSpeed;
                }
            }
            // Checkpoints are tested at the companion's feet with figure id 0.
            markPassedCheckpoints(playerPos[2], playerPos[3] + 8, 0);
        }
        // The companion's fall-out line is levelHeight - 16, 16 px lower than the player's.
        if (playerPos[3] > levelHeight - 16) {
            probeCodes[8] = 17;
        }
        // Same life rule as the player; companionActive 0 also stops the companion block above on
        // later ticks.
        if (probeCodes[8] == 17 && companionState != 1) {
            // companion fell out of the level
            if (lifeCount > 0 && playerState != 6) {
                lifeCount--;
                flags &= ~0x20;
            }
            companionFrame = 0;
            blinkTimer = 0;
            playSound(1, 0, soundVolume, 1);
            companionState = 1;
            companionActive = 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // IMAGES

    /**
     *  Number of image banks
     */
    public int getBankCount() {
        // Matches the four-entry loops below and the check of imageLoadIndex against 4.
        return 4;
    }

    /**
     * Incrementally load image banks allows reporting loading progress
     * for image data
     * @return true after last bank is loaded
     */
    public boolean stepImageLoad() {
        // Only banks with an assigned slot (0 or more) are loaded now; banks at -1 are left for
        // on-demand loading. imageLoadIndex is not reset, so a second pass needs it set back to 0.
        if (cacheSlots[imageLoadIndex] >= 0)
            loadImageBank(imageLoadIndex, cacheSlots[imageLoadIndex]);
        imageLoadIndex++;
        if(imageLoadIndex==4) return true;
        else return false;
    }

    /**
     * Load image bank to memory
     * @param frame image bank ID
     * @return cache slot index
     */
    public int ensureImageBank(int frame) {
        if (cacheSlots[frame] > 0) 
            return cacheSlots[frame];
            
        // find unused slot
        for (int i = 1; i < 4; i++) 
            if (sheetImages[i] == null) 
                return loadImageBank(frame, i); 
            
        // With slots 1 to 3 all holding images, slot 0 is overwritten, and loadImageBank unassigns
        // the bank that held it.
        return loadImageBank(frame, BS_CACHE);
    }

    /**
     * Load image bank binary and PNG files into memory
     * @param frame image bank ID
     * @param slot cache slot index
     * @return cache slot index
     */
    public int loadImageBank(int frame, int slot) {
    
        // invalidate all frame to slot assignments pointing to this cache slot (unload frames)
        for (int i = 0; i < 4; i++) 
            if (cacheSlots[i] == slot) 
                cacheSlots[i] = -1;
            
        // deallocate frame data
        sheetImages[slot] = null;
        // Dropping the image and all six tables before System.gc lets their memory be reclaimed
        // before the new bank is allocated.
        frameOffsetX[slot] = frameOffsetY[slot] = frameWidths[slot] = frameHeights[slot] = frameAnchorX[slot] = frameAnchorY[slot] = null;
        
        // reclaim dead data
        System.gc();            
        
        try 
        {                
            // load binary data
            InputStream is = this.getClass().getResourceAsStream(DATA_FILE);

            // Data file layout: 656 bytes skipped, then four little-endian 16-bit frame counts,
            // then 12-byte frame records for every bank in bank order.
            is.skip(656L);
                                        
            // skip headers of previous lengths
            int offset = 0;
            // offset sums the frame counts of earlier banks; e.g. counts 10 and 20 for banks 0 and
            // 1 give offset 30 for bank 2, so 360 bytes of records are skipped.
            for (int i = 0; i < frame; i++)
                offset += is.read() | (is.read() << 8);
                
            // read length
            int len = is.read() | (is.read() << 8);
                
            // skip headers of next banks
            for (int i = 0; i < (4 - frame - 1) * 2; i++)
                is.read();
                                
            // skip previous image banks
            is.skip(offset * 12);
                        
            // allocate data tables
            frameOffsetX[slot] = new short[len];
            frameOffsetY[slot] = new short[len];
            frameWidths[slot] = new short[len];
            frameHeights[slot] = new short[len];
            frameAnchorX[slot] = new short[len];
            frameAnchorY[slot] = new short[len];
                        
            // read tables
            for (int i = 0; i < len; i++) 
            {
                // Each record is six little-endian shorts: source x, source y, width, height,
                // anchor x, anchor y. The high bit of width marks a mirrored frame, so widths and
                // heights are masked with 0x7FFF wherever they are used as sizes.
                frameOffsetX[slot][i] = (short) is.read();
                frameOffsetX[slot][i] |= is.read() << 8;
                
                frameOffsetY[slot][i] = (short) is.read();
                frameOffsetY[slot][i] |= is.read() << 8;
                        
                frameWidths[slot][i] = (short) is.read();
                frameWidths[slot][i] |= is.read() << 8;
                
                frameHeights[slot][i] = (short) is.read();
                frameHeights[slot][i] |= is.read() << 8;
                
                frameAnchorX[slot][i] = (short) is.read();
                frameAnchorX[slot][i] |= is.read() << 8;
                
                frameAnchorY[slot][i] = (short) is.read();
                frameAnchorY[slot][i] |= is.read() << 8;
            }
                        
            is.close();
           
            // load image bank
            sheetImages[slot] = Image.createImage(IMG_FILE + frame + IMG_FILE_EXT);
            
        } catch (IOException e) {
        }

        // assign cache slot
        cacheSlots[frame] = (byte) slot;
        return slot;
    }

    /**
     * Index 0x20005 means frame 5 of bank 2; an unloaded bank is loaded into slot 0, evicting the
     * bank held there.
     */
    public int getFrameWidth(int index) {
        int bank = index >> 16;
        index &= 0xFFFF;
    
        int slot = cacheSlots[bank];
        
        if (slot < 0) 
            slot = loadImageBank(bank, BS_CACHE);
        
        return frameWidths[slot][index] & 0x7FFF;
    }
        
    /**
     * Same lookup as getFrameWidth, returning the height.
     */
    public int getFrameHeight(int index) {
        int bank = index >> 16;
        index &= 0xFFFF;
    
        int slot = cacheSlots[bank];
        
        if (slot < 0) 
            slot = loadImageBank(bank, BS_CACHE);
    
        return frameHeights[slot][index] & 0x7FFF;
    }
    
    /**
     * Stored only for drawFrame, which clips by shrinking the source region rather than setting a
     * clip on the Graphics.
     */
    public void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Draws the frame with its anchor at (x, y), cutting the source rectangle to the area set by
     * setClip.
     */
    public void drawFrame(int x, int y, int index, Graphics g, Graphics g2) {
        int bank = index >> 16;
        index &= 0xFFFF;
 
        int slot = cacheSlots[bank];
        if (slot < 0) 
            slot = loadImageBank(bank, BS_CACHE);
        
        int transform = 0;
       
        // high bit of the width marks a mirrored frame
        if ((frameWidths[slot][index] & 0x8000) != 0) {
            transform = Sprite.TRANS_MIRROR;
        }

        // Subtracting the anchor gives the frame's top-left corner on screen.
        x -= frameAnchorX[slot][index];
        y -= frameAnchorY[slot][index];
        
        int xNew = x, yNew = y, nClipWidth = 0, nClipHeight = 0;
        nClipWidth = frameWidths[slot][index] & 0x7FFF;
        nClipHeight = frameHeights[slot][index] & 0x7FFF;
        
        // Right and bottom edges only shrink the size; left and top edges shrink it and move the
        // destination. E.g. with the clip spanning x 0 to 100, a 20 px frame at x 90 keeps 10 px,
        // and at x -5 it keeps 15 px drawn from x 0.
        if ((xNew + nClipWidth) > (clipX + clipW)) 
           nClipWidth = (clipX + clipW) - xNew;
        
        if ((yNew + nClipHeight) > (clipY + clipH)) 
           nClipHeight = (clipY + clipH) - yNew;
                
        if (xNew < clipX) 
        {
           nClipWidth -= (clipX - xNew);
           xNew = clipX;
        }
        
        if (yNew < clipY) 
        {
           nClipHeight -= (clipY - yNew);
           yNew = clipY;
        }

        // Nothing is drawn when the frame lies fully outside the clip.
        if (nClipWidth > 0 && nClipHeight > 0) 
        {
           // Mirrored frames take their visible columns from the source's left end, since the
           // screen's left columns come from the source's right. E.g. width 20 with 5 px cut on
           // the left gives source x offsetX + 0 and width 15, where the unmirrored case uses
           // offsetX + 5.
           if (transform != 0)
           {
               g.drawRegion(sheetImages[slot], frameOffsetX[slot][index] + ((frameWidths[slot][index] & 0x7FFF) - xNew + x) - nClipWidth, frameOffsetY[slot][index] + yNew - y, nClipWidth, nClipHeight, transform, xNew, yNew, 0);
           }
           else
           {
               g.drawRegion(sheetImages[slot], frameOffsetX[slot][index] + xNew - x, frameOffsetY[slot][index] + yNew - y, nClipWidth, nClipHeight, transform, xNew, yNew, 0);
           }
       }
    }

    ////////////////////////////////////////////////////////////////////////////
    // TEXT

    /**
     *  Number of text banks
     */
    public int getTextBankCount() {
        return 4;
    }
    
    /**
     * Incrementally load text banks
     * @return true after last bank is loaded
     */
    public boolean stepTextLoad() {
        // incrementally load bank if needed
        if (textSlots[textLoadIndex] != -1) 
            loadText(textLoadIndex, textSlots[textLoadIndex]);
        
         // When textSlots[0] is -2 the special table is loaded as well, into slot 0.
         if (textLoadIndex == 0 && textSlots[0] == -2)
            loadSpecialText();
        
        // Like imageLoadIndex, the cursor is not reset and ends at 4.
        textLoadIndex++;
        
       if(textLoadIndex == 4) return true;
       else   return false;
    }
    
    /**
     * Free text resources
     */
    public void releaseTextTables() {
        // Returns at once when no table array exists, so repeated calls do nothing.
        if (textBanks == null)
            return;

        // unload banks
        for (int i = 0; i < 4; i++) {
            if (textBanks[i] != null) {
                // Entries are cleared before the bank, so any caller still holding the bank array
                // no longer reaches its strings.
                for (int j = 0; j < textBanks[i].length; j++)
                    textBanks[i][j] = null;
                
                textBanks[i] = null;
            }
        }

        textBanks = null;
        
        // reclaim dead data
        System.gc();
    }
    
    /**
     * Load all remaining text banks at once
     */
    public void loadAllText() {
        // Loads every bank with an assigned slot, then the special table when bank 0 is marked -2.
        for (int i = 0; i < 4; i++) {
            if (textSlots[i] != -1) 
                loadText(i, textSlots[i]);
        }
        
        if (textSlots[0] == -2) 
            loadSpecialText();
    }

    public void releaseTextBank(int bankID) {
        // The bank is unassigned only if it had a slot; System.gc runs either way.
        int slot = textSlots[bankID];
         
        if (slot != -1)
        {
            for (int j = 0; j < textBanks[slot].length; j++)
                textBanks[slot][j] = null;
            
            textBanks[slot] = null;
            textSlots[bankID] = -1;
        }
        
        // reclaim dead data
        System.gc();
    }

    /**
     * Load the special text table
     * @return 5
     */
    public int loadSpecialText() {
        // Loads with level -2 into slot 0; the returned 5 does not depend on the load.
        loadText(-2, 0);
        return 5;
    }

    /**
     * @param index bank in the high 16 bits, entry in the low 16 bits
     * @return string object to be drawn as text
     */
    public StringBuffer getText(int index) {
        // An unassigned bank is loaded into slot 0. The stored StringBuffer itself is returned, so
        // changes made by the caller alter the cached text.
        int bank = index >> 16;
        int slot = textSlots[bank];
        
        if (slot < 0)
           slot = loadText(bank, 0);
        
        return textBanks[slot][index & 0xFFFF];
    }

    /**
     * Load text bank to memory
     * @param bankID text bank ID
     * @return cache slot index
     */
    public int ensureTextBank(int bankID) {
        // As in ensureImageBank, slots 1 to 3 are tried first and slot 0 is the fallback; a null
        // textBanks counts slot 1 as free.
        if (textSlots[bankID] > 0) 
            return textSlots[bankID];

        // find unused slot
        for (int i = 1; i < 4; i++) 
            if (textBanks == null || textBanks[i] == null) 
                return loadText(bankID, i); 

        return loadText(bankID, BS_CACHE);
    }
    /**
     * suppressKeyEvents is passed unchanged to the superclass constructor.
     */
    public MainCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    // implemented by the subclasses
    public abstract int loadText(int level, int bank);

    /**
     * Returns the tile code at a pixel; moveFigures reads tileX and tileY right after each call
     * and relies on them describing the tile just probed.
     */
    public abstract byte getTileAt(int x, int y);

    /**
     * Called by moveFigures only away from the level's side edges, after the floor probe.
     */
    public abstract void checkWallCollision();

    /**
     * Called on every player tick after tile probing; moveFigures then reads probe slots 6 and 7.
     */
    public abstract void checkEntityCollision();

    /**
     * Called once per tick after updateLinkedSprites, whether or not the figures moved.
     */
    public abstract void moveSprites();

    /**
     * Called when the action animation ends while the player is on the ground.
     */
    public abstract void initState();

    public abstract void checkSigns(int x, int y);

    /**
     * moveFigures stores the result in probe slot 10, where 0 means no contact, 2 supports the
     * companion and 22 stops its walk.
     */
    public abstract byte computeHitType(int x, int y, byte w, byte h, byte slot, byte effect, byte kind);

    /**
     * Called with the companion loop index, figure 0 and probe slot 10 right after each hit test.
     */
    public abstract void processSpriteState(int index, int figure, int hit);

    /**
     * Called with the companion's foot position and figure 0.
     */
    public abstract void markPassedCheckpoints(int figureX, int figureY, int figure);
}
