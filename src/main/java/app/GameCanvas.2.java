package app;

import javax.microedition.lcdui.Command;

public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {

    public long frameTime;
    public long frameDelay;
    public Command scoreCommand;
    public int tick2 = 0;
    public int difficulty2 = 1;
    public byte[] dataBytes;
    public StringBuffer[] strBufs;
    public long lastRepaint;
    public int scrollOffset;
    public int keyState;
    public int dataOffset;
    public int dragOffset;
    public int bgOffsetY;
    public int slotBar;
    public byte[] levelData;
    public byte[] blockIndex;
    public byte[] objectData;
    public int[] playerPos;
    public byte[] collisionBits;
    public byte animFrame;
    public byte comboTimer;
    public byte jumpHeight;
    public byte lives2;
    public byte coinCount;
    public short enemyCount3;
    public short itemCount2;
    public byte[] spriteData;
    public byte[] itemData;
    public byte[] activeIdx;
    public byte enemyCount;
    public byte comboLevel;
    public byte comboMultiplier;
    public byte difficulty;
    public short[] glyphWidths;
    public int moveSpeed = 3;
    public byte[] frameOffsets = {4, 11, 24, 17, 16, 20, 32, 20, 0, 0, 20, 16, 2, 1, 32, 72, 5, 12, 32, 81, 7, 16, 14, 16, 4, 8, 17, 17,
        12, 10, 26, 12, -10, 26, 24, 20, 16, 14, 28, 20};
    public int tileCol;
    public int nextScene;
    public int sceneCount;
    public int subRow;
    public int tick;
    public int scoreBonus;
    public byte chainSprite = -1;
    public byte lastAction = -1;
    public byte[] matchIndexes;
    public byte[] activeEntities;
    public byte loopIndex;
    public byte rowCount;
    public int entityX;
    public int entityY;
    public int distance;
    public int chainIndex;
    public byte flags;
    public byte playerState;
    public byte cheatFlags;
    public int fallSpeed;
    public int pixelX;
    public int endX;
    public byte bitIndex = 0;
    public byte alphaLevel = 1;
    public byte glowFlag = 1;
    public byte flagBits;

    public void moveSprites() {
        int s = moveSpeed;
        // At most two entries move at once, one per activeEntities slot; -1 marks a free slot.
        // Each entry is 8 bytes of spriteData, with field 4 selecting the movement mode.
        for (byte k = 0; k < 2; k++) {
            if (activeEntities[k] != -1) {
                if (spriteData[activeEntities[k] * 8 + 4] == 1) {
                    if (spriteData[activeEntities[k] * 8 + 5] > -spriteData[activeEntities[k] * 8 + 7] * 16) {
                        spriteData[activeEntities[k] * 8 + 5] += s;
                        comboTimer = 3;
                        playerPos[2] += moveSpeed;

                    } else {
                        activeEntities[k] = -1;
                    }
                } else if (spriteData[activeEntities[k] * 8 + 4] == 2) {
                    if (spriteData[activeEntities[k] * 8 + 5] < spriteData[activeEntities[k] * 8 + 7] * 16) {
                        spriteData[activeEntities[k] * 8 + 5] += s;
                        comboTimer = 3;
                        playerPos[2] += moveSpeed;
                    } else {
                        activeEntities[k] = -1;
                    }
                } else if (spriteData[activeEntities[k] * 8 + 4] == 3) {
                    if ((byte) spriteData[activeEntities[k] * 8 + 1] == 1) {
                        if (spriteData[activeEntities[k] * 8 + 0] <= 0) {
                            spriteData[activeEntities[k] * 8 + 0] += s;
                            comboTimer = 3;
                            playerPos[2] += moveSpeed;
                        } else {
                            spriteData[activeEntities[k] * 8 + 1] = 0;
                            activeEntities[k] = -1;
                        }
                    } else if (spriteData[activeEntities[k] * 8 + 0] > -spriteData[activeEntities[k] * 8 + 7] * 16) {
                        spriteData[activeEntities[k] * 8 + 0] -= (s << 1);
                    }
                } else if (spriteData[activeEntities[k] * 8 + 4] == 4) {
                    if ((byte) spriteData[activeEntities[k] * 8 + 1] == 1) {
                        if (spriteData[activeEntities[k] * 8 + 0] >= 0) {
                            spriteData[activeEntities[k] * 8 + 0] -= s;
                            comboTimer = 3;
                            playerPos[2] += moveSpeed;
                        } else {
                            spriteData[activeEntities[k] * 8 + 1] = 0;
                            activeEntities[k] = -1;
                        }
                    } else if (spriteData[activeEntities[k] * 8 + 0] < spriteData[activeEntities[k] * 8 + 7] * 16) {
                        spriteData[activeEntities[k] * 8 + 0] += (s << 1);
                    }

                } else if (spriteData[activeEntities[k] * 8 + 4] == 8) {
                    // Mode 8 packs two limits into field 7: the tens digit scales the vertical
                    // travel and the units digit the horizontal. For field 7 = 23, distance = 20,
                    // field 0 travels to -(23-20)*16 = -48 and then field 5 to (23/10)*16 = 32.
                    distance = spriteData[activeEntities[k] * 8 + 7] / 10;
                    distance *= 10;
                    // Field 1 == 1 means the entry is returning. It undoes the outward path in
                    // reverse: field 5 first, then field 0. Only when both are home does it clear
                    // field 1 and free the slot.
                    if ((byte) spriteData[activeEntities[k] * 8 + 1] == 1) {
                        if (spriteData[activeEntities[k] * 8 + 5] > 0) {
                            spriteData[activeEntities[k] * 8 + 5] -= s;
                            playerPos[3] -= moveSpeed;
                            comboTimer = 3;
                        } else if (spriteData[activeEntities[k] * 8 + 0] < 0) {
                            spriteData[activeEntities[k] * 8 + 0] += s;
                            playerPos[2] += moveSpeed;
                            comboTimer = 3;
                        } else {
                            spriteData[activeEntities[k] * 8 + 1] = 0;
                            activeEntities[k] = -1;
                        }
                    } else if (spriteData[activeEntities[k] * 8 + 0] > -((spriteData[activeEntities[k] * 8 + 7] - distance) * 16)) {
                        spriteData[activeEntities[k] * 8 + 0] -= (s << 1);
                    } else if (spriteData[activeEntities[k] * 8 + 5] < (spriteData[activeEntities[k] * 8 + 7] / 10) * 16) {
                        spriteData[activeEntities[k] * 8 + 5] += (s << 1);
                    }
                }

            }

        }
    }//moveSprites()

    public void checkItemHits(int x, int y) {
        for (loopIndex = 0; loopIndex < itemCount2; loopIndex++) {
            // Coordinates are 16-bit little-endian: low byte plus high byte shifted by 8.
            entityX = toUnsigned(itemData[(loopIndex << 3) + 0]);
            entityX += (toUnsigned(itemData[(loopIndex << 3) + 1]) << 8);
            entityY = toUnsigned(itemData[(loopIndex << 3) + 2]);
            entityY += (toUnsigned(itemData[(loopIndex << 3) + 3]) << 8);
            // An item counts only if byte 7 is not -1, its type byte 6 is 14, and x lies strictly
            // between its x and x plus its byte 4. Value-5 items are also skipped while bit
            // bitIndex of flagBits is set.
            if ((byte) itemData[(loopIndex << 3) + 7] != -1 && isOnScreen(entityX, 100) != 0 && x > entityX && x < entityX + (byte) itemData[(loopIndex << 3) + 4]
                    && (byte) itemData[(loopIndex << 3) + 6] == 14 && (((byte) flagBits & (1 << (byte) bitIndex)) == 0 || (byte) itemData[(loopIndex << 3) + 7] != 5)) {
                jumpHeight = itemData[(loopIndex << 3) + 7];
                // Marking byte 7 as -1 makes each item fire once.
                itemData[(loopIndex << 3) + 7] = -1;
                alphaLevel = 18;
                glowFlag = 18;

            }
        }//Loop for each item
    }//checkItemHits()

    public void startAction(int x) {
        // Field 0 == 0 means not yet actioned. The linked effect runs only on that first call,
        // because field 0 is always set to 1 below.
        if ((byte) spriteData[(x << 3) + 0] == 0) {
            if ((byte) spriteData[((byte) spriteData[(x << 3) + 1] << 3) + 2] == 3 || (byte) spriteData[((byte) spriteData[(x << 3) + 1] << 3) + 2] == 6) {
                matchIndexes[0] = (byte) spriteData[(x << 3) + 1];
                matchIndexes[1] = matchIndexes[0];
                matchIndexes[2] = matchIndexes[0];
                for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                    if ((byte) spriteData[(matchIndexes[loopIndex] << 3) + 2] == 3
                            && (byte) spriteData[(matchIndexes[loopIndex] << 3) + 0] != 18) {
                        spriteData[(matchIndexes[loopIndex] << 3) + 0] = 18;
                    }
                }
                if ((byte) spriteData[(matchIndexes[0] << 3) + 2] == 6
                        && (byte) spriteData[(matchIndexes[0] << 3) + 0] == 0) {
                    spriteData[(matchIndexes[0] << 3) + 7] = 1;
                }
            }
        }//If not already actioned

        spriteData[(x << 3) + 0] = 1;

    }//startAction()

    public void triggerFall(int myIndex) {
        // One chain at a time: nothing happens while chainSprite is set. Field 7 = 1 keeps the
        // same entry from triggering twice.
        if (chainSprite == -1 && (byte) spriteData[(myIndex << 3) + 7] == 0) {
            spriteData[(myIndex << 3) + 7] = 1;
            spriteData[(myIndex << 3) + 0] = 29;
            chainSprite = (byte) spriteData[(myIndex << 3) + 1];
        }
    }//triggerFall

    public void applyEffect(int myIndex) {
        if ((byte) spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 2] == 26) {
            // Steps field 5 down by 8 per call and stops at -64, e.g. eight calls from 0.
            // releaseEntity steps it back by 8 toward 0.
            if (spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 5] > -64) {
                spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 5] -= 8;
            }
        } else if ((byte) spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 2] == 24)
        {
            spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 0] = 12;
            //Now Check for any other columns to turn on.
            chainIndex = (byte) spriteData[(myIndex << 3) + 1] ;
            // The bound is checked only once, before the loop. The run continues while consecutive
            // entries are type 24.
            if (chainIndex + 1 < enemyCount3) {
                while ((byte) spriteData[((chainIndex + 1) << 3) + 2] == 24) {
                    spriteData[((chainIndex + 1) << 3) + 0] = 12;
                    chainIndex++;
                }//close while neighbor exists
            }//close location check loop
        }
        else if ((byte) spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 2] == 27) {
            for (rowCount = 0; rowCount < 2; rowCount++) {
                // Bit 4 of this entry's field 3 makes the claim happen once. If both slots are
                // taken, nothing is claimed and the bit stays clear.
                if ((byte) activeEntities[rowCount] == -1 && ((byte) spriteData[(myIndex << 3) + 3] & 16) == 0) {
                    activeEntities[rowCount] = (byte) spriteData[(myIndex << 3) + 1];
                    // Clearing field 1 starts the linked entry on its outward leg in moveSprites.
                    spriteData[(activeEntities[rowCount] << 3) + 1] = 0;
                    spriteData[(myIndex << 3) + 3] |= (1 << 4);
                    break;
                }
            }
        }
    }//applyEffect()

    public void releaseEntity(int myIndex) {
        if ((byte) spriteData[(myIndex << 3) + 2] == 28 && (byte) spriteData[(myIndex << 3) + 1] > -1) {
            spriteData[(myIndex << 3) + 0] = 0;
            if (spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 5] < 0) {
                spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 5] += 8;
            }
            if ((byte) spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 2] == 24) {
                spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 0] = 0;
                //Now Check for any other columns to turn off.
                chainIndex = (byte) spriteData[(myIndex << 3) + 1] ;
                if (chainIndex + 1 < enemyCount3) {
                    while ((byte) spriteData[((chainIndex + 1) << 3) + 2] == 24) {
                        spriteData[((chainIndex + 1) << 3) + 0] = 0;
                        chainIndex++;
                    }//close while neighbor exists  
                }//close location check loop
            }

            // For a type-27 link, field 0 ends as 1 once the one-time claim bit is set, and 0
            // otherwise.
            if ((byte) spriteData[((byte) spriteData[(myIndex << 3) + 1] << 3) + 2] == 27) {
                if (((byte) spriteData[(myIndex << 3) + 3] & 16) == 0) {
                    spriteData[(myIndex << 3) + 0] = 0;
                }
                else {
                    spriteData[(myIndex << 3) + 0] = 1;
                }
            }
        }
    }//releaseEntity()

    public void fireProjectiles() {
        //Computes collisions between every active entity and the player's two hit boxes.
        for (loopIndex = 0; loopIndex < enemyCount; loopIndex++) {
            if (((byte) spriteData[(activeIdx[loopIndex] << 3) + 3] & 2) == 0) {
                // The first box is only probed while collisionBits[6] is 0. A nonzero value on
                // entry sends every entity straight to the second-box test.
                if (collisionBits[6] == 0) {
                    if (playerState == 5)
                    {
                        collisionBits[6] = computeHitType(playerPos[0] - 12, playerPos[1] + fallSpeed, (byte) 30,
                                (byte) 40, (byte) activeIdx[loopIndex],
                                (byte) spriteData[(activeIdx[loopIndex] << 3) + 6], (byte) 1);
                    } else {
                        collisionBits[6] = computeHitType(playerPos[0] - 10, playerPos[1] + fallSpeed, (byte) 20,
                                (byte) 40, (byte) activeIdx[loopIndex],
                                (byte) spriteData[(activeIdx[loopIndex] << 3) + 6], (byte) 1);
                    }
                    processSpriteState(loopIndex, 1, 6);
                    if (collisionBits[6] != 0) {
                        cheatFlags = loopIndex; //first box connected, remember which entity
                        // Restarts the scan so the second hit box is tested against the other
                        // entities. Because the for-increment runs next, the rescan begins at
                        // index 1.
                        loopIndex = 0;
                    }
                } else {
                    if (collisionBits[7] == 0 && cheatFlags != loopIndex)
                    {
                        if (playerState == 5) {
                            collisionBits[7] = computeHitTypeQuick(playerPos[0] - 12, playerPos[1] - 1, (byte) 30,
                                    (byte) 40, (byte) activeIdx[loopIndex],
                                    (byte) spriteData[(activeIdx[loopIndex] << 3) + 6], (byte) 1);
                        } else {
                            collisionBits[7] = computeHitTypeQuick(playerPos[0] - 10, playerPos[1] - 1, (byte) 20,
                                    (byte) 40, (byte) activeIdx[loopIndex],
                                    (byte) spriteData[(activeIdx[loopIndex] << 3) + 6], (byte) 1);
                        }
                    }//end if
                    // Only a second-box result of 15 is passed on to processSpriteState; other
                    // nonzero values just count toward the early exit.
                    if (collisionBits[7] == 15) {
                        processSpriteState(loopIndex, 1, 7);
                    }
                }
                if (collisionBits[6] != 0 && collisionBits[7] != 0) //If both boxes have hit escape
                {
                    break;
                }
            }
        }//end for each entity

    }//end function

    public void checkWallCollision() {

        // Probes 6 pixels either side, one pixel above the player's y. A type-6 tile pushes the
        // player back by the same 6 pixels.
        collisionBits[3] = getTileAt(playerPos[0] - 6, playerPos[1] - 1);//Left Checks
        collisionBits[4] = getTileAt(playerPos[0] + 6, playerPos[1] - 1);//Right Checks
        // Triggers are checked at the top of the 40-pixel-high player box.
        activateTriggers(playerPos[0], playerPos[1] - 40, 1);
        if (collisionBits[3] == 6) {
            playerPos[0] += 6;
        }
        if (collisionBits[4] == 6) {
            playerPos[0] -= 6;
        }

        if (collisionBits[0] == 2)
        {
            collisionBits[0] = 0;
        }

    }//checkWallCollision

    public void updateCombo(int attackType, int type) {
        if (attackType == 1) {
            comboMultiplier++;
        } else {
            difficulty++;
        }
        if (comboMultiplier == difficulty) {
            playSound(2, 0, difficulty2, 1);
        }

        // Only even sums 2 to 8 change comboLevel. Odd sums keep the previous level, and the sum
        // is read before any forcing to 5 below.
        if (comboMultiplier + difficulty == 2) {
            comboLevel = 2;
        } else if (comboMultiplier + difficulty == 4) {
            comboLevel = 4;
        } else if (comboMultiplier + difficulty == 6) {
            comboLevel = 6;
        } else if (comboMultiplier + difficulty == 8) {
            comboLevel = 8;
        }

        if (glyphWidths[(3 * type + 2)] == 1)
        {
            if (attackType == 1) {
                comboMultiplier = 5;
            } else {
                difficulty = 5;
            }
        }
    }//updateCombo

    /**
     * The parameter shadows the field, so the field playerState is never changed here; only
     * playerPos[0] is. It relies on entityX already holding the entity's x.
     */
    public int getFacing(int playerState, int myState) {
        if (playerState == 6) {
            // frameOffsets holds 4 bytes per state and the third is added here. For myState = 1
            // that is 32, so x = entityX + 42.
            playerPos[0] = entityX + (byte) frameOffsets[(myState << 2) + 2] + 10;
            playerState =  6;
        } else {
            playerPos[0] = entityX - 10;
            playerState = 5;
        }
        return playerState;
    }//getFacing

    public int classifyTile(int playerState, int mapIndex, int isOnScreen, int i) {
        // An entry whose type plus field 0 is 12 to 15 classifies as 0, unless its type is 27.
        // mapIndex is a byte offset already multiplied by 8.
        if ((byte) spriteData[mapIndex + 2] != 27 && ((byte) spriteData[mapIndex + 2] + (byte) spriteData[mapIndex + 0] == 12
                || (byte) spriteData[mapIndex + 2] + (byte) spriteData[mapIndex + 0] == 13 || (byte) spriteData[mapIndex + 2] + (byte) spriteData[mapIndex + 0] == 14 || (byte) spriteData[mapIndex + 2] + (byte) spriteData[mapIndex + 0] == 15)) {
            return 0;
        } else {
            if ((flags & 2) != 0)
            {
                if ((byte) spriteData[mapIndex + 2] == 0) {
                    return 8;
                } else if ((byte) spriteData[mapIndex + 2] == 35) {
                    return 24;
                } else if ((byte) spriteData[mapIndex + 2] == 34) {
                    return 25;
                } else if ((byte) spriteData[mapIndex + 2] == 1)
                {
                    return playerState;
                } else if ((byte) spriteData[mapIndex + 2] == 11)
                {
                    return playerState;
                } else if ((byte) spriteData[mapIndex + 2] == 2) {
                    if ((byte) spriteData[mapIndex + 7] == 0) {
                        return 10;
                    }
                    else if (isOnScreen == 1) {

                        return getFacing(playerState, i);
                    }
                    else {
                        return 2;
                    }
                }
                else if ((byte) spriteData[mapIndex + 2] == 4)
                {
                    if ((byte) spriteData[mapIndex + 0] == 0) {
                        return 15;
                    } else if (isOnScreen == 1) {
                        return getFacing(playerState, i);
                    }
                    else {
                        return 2;
                    }
                }
            }

            else {
                if (isOnScreen == 1) {
                    return getFacing(playerState, i);
                }
                else {
                    return 2;
                }
            }//end else

        }//end else
        // Reached only when flags bit 2 is set and the type matches none of the cases above.
        return 0;
    }//classifyTile

    public int killEntity(int spriteStart) {
        if ((byte) spriteData[spriteStart + 2] == 10) {
            return 7;
        } else if ((byte) spriteData[spriteStart + 2] == 35) {
            // coinCount is a byte, so totals above 127 wrap negative.
            coinCount += 9;
            return 7;
        } else if ((byte) spriteData[spriteStart + 2] == 33) {
            return 23;
        } else {
            // Bit 1 of field 3 and type 0 mark the entry as spent.
            spriteData[spriteStart + 3] |= 1;
            spriteData[spriteStart + 2] = 0;
            lives2++;
            return 0;
        }
    }//killEntity

    public void readEntityBox(int loopIndex) {
        playerPos[2] = toUnsigned(itemData[(loopIndex << 3) + 0]);
        playerPos[2] += toUnsigned(itemData[(loopIndex << 3) + 1]) << 8;
        playerPos[3] = toUnsigned(itemData[(loopIndex << 3) + 2]);
        playerPos[3] += toUnsigned(itemData[(loopIndex << 3) + 3]) << 8;
        // Byte 4 is added to y, so playerPos[3] holds the lower edge. For y bytes 200,0 and byte 4
        // = 40, the result is 240.
        playerPos[3] += toUnsigned(itemData[(loopIndex << 3) + 4]);
    }//readEntityBox()

    public void readEntityPosition(int loopIndex) {
        playerPos[0] = toUnsigned(itemData[(loopIndex << 3) + 0]);
        playerPos[0] += toUnsigned(itemData[(loopIndex << 3) + 1]) << 8;
        playerPos[1] = toUnsigned(itemData[(loopIndex << 3) + 2]);
        playerPos[1] += toUnsigned(itemData[(loopIndex << 3) + 3]) << 8;
        // Same layout as readEntityBox, but the result goes to playerPos[0..1] instead of [2..3].
        playerPos[1] += toUnsigned(itemData[(loopIndex << 3) + 4]);
    }//readEntityPosition()

    public void initState() {
        // animFrame is reset in both branches; only the starting state depends on flags bit 8.
        if ((flags & 8) != 0) {
            playerState = 0;
            animFrame = 0;
        } else {
            playerState = 1;
            animFrame = 0;
        }
    }//initState

    // Returns the low four attribute bits of the tile at pixel (x, y) and stores its pixel origin.
    public byte getTileAt(int x, int y) {
        // Splits a pixel position into 16-pixel tiles, and those tiles into 4x4 blocks. For x=100,
        // y=70: tile (6,4), in-block (2,0), block (1,1), pixelX=96, endX=64.
        tileCol = x >> 4;
        nextScene = y >> 4;
        sceneCount = (tileCol & 3);
        subRow = (nextScene & 3);
        tileCol = tileCol >> 2;
        nextScene = nextScene >> 2;
        // blockIndex is laid out row-major with dragOffset blocks per row.
        tick = tileCol + ((nextScene) * dragOffset);
        // Each block owns 16 bytes of levelData, one per tile, ordered by row then column.
        scoreBonus = (blockIndex[tick] << 4) + sceneCount + (subRow << 2);

        scoreBonus = levelData[scoreBonus];
        scoreBonus = objectData[scoreBonus] & 15;
        // endX receives the tile's top pixel row, not an x coordinate.
        endX = (nextScene << 6) + (subRow << 4);
        pixelX = (tileCol << 6) + (sceneCount << 4);
        return (byte) scoreBonus;
    }//getTileAt

    
}
