/*
 * Runs one level screen with two figures. resetLevel rebuilds entity flags and start positions,
 * renderFrame paints a frame back to front, and updatePlayer turns held keys into states,
 * animation frames and 6-pixel steps for the figure at playerPos[0..1]. Entities live in
 * spriteData as 8-byte records: field 2 is the type, field 3 holds bit flags, and fields 0, 1, 5
 * and 7 carry per-type values. Level items live in itemData as 8-byte records. The collision
 * helpers write tile and hit codes into probeCodes, which updatePlayer and drawCompanion read on
 * later calls, while levers and switches act on the entry whose index sits in field 1 of their own
 * record. Many methods reuse the loopIndex, entityX, entityY and distance fields as scratch, so
 * calling one from inside another's loop over those fields overwrites the caller's position.
 */
package app;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen state and per-frame logic. resetLevel restores a level's entities, renderFrame draws
 * one frame, and updatePlayer applies the input bits held in keysHeld.
 */
public class GameCanvas extends GameScreen implements Runnable {
    public long timestamp;
    public int stateCounter = 0;
    public long lastTickTime;
    public byte hudState = 0;

    /**
     * Called from drawPlayer and drawCompanion when a rising figure has left the view and lives
     * remain. The order is fixed: clear transient state, clear per-entity bits, make both
     * checkpoint counts equal, re-mark checkpoint entities, compute restartCheckpoint, place both
     * figures from item records, then reset states and the view.
     */
    public void resetLevel() {
        int i = 0;
        // With both held values at 0, drawObjects may call releaseLever on any visible type 28
        // entity from the next frame on.
        this.playerLeverHeld = 0;
        this.companionLeverHeld = 0;
        this.companionFlags = 0;
        this.jumpDirection = 0;
        int loopIndex;
        // -1 marks a free slot. pressSwitch later fills linkedSprites with an entity index.
        for (loopIndex = 0; loopIndex < 3; ++loopIndex) {
            this.linkedTimers[loopIndex] = -1;
            this.linkedSprites[loopIndex] = -1;
        }
        // moveSprites skips any movingPlatforms slot holding -1, so no platform keeps moving into
        // the new attempt.
        for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
            this.effectSlots[loopIndex] = -1;
            this.effectTimers[loopIndex] = -1;
            this.movingPlatforms[loopIndex] = -1;
        }
        // moveSprites steps by this amount, or by twice it on outward moves. With 3, a platform
        // moves 3 or 6 units per frame.
        this.moveSpeed = 3;
        // All 11 probe codes are cleared so updatePlayer and drawCompanion don't act on collision
        // results left over from before the reset.
        for (loopIndex = 0; loopIndex < 11; ++loopIndex) {
            this.probeCodes[loopIndex] = 0;
        }
        // Each entity record starts at index * 8, so entity 4 uses bytes 32..39.
        for (loopIndex = 0; loopIndex < this.spriteCount; ++loopIndex) {
            // -2 is every bit except 0x1, so this unhides the entity. Type 33 may be hidden again
            // further down.
            this.spriteData[loopIndex * 8 + 3] &= (byte) -2;
            // Clears 0x10, the bit pressLever sets on a lever once it has claimed a platform slot,
            // so each lever can start its platform again.
            this.spriteData[loopIndex * 8 + 3] &= (byte) -17;
            // Field 0 is a frame offset for most types and the x offset for type 27, so every
            // entity returns to its base frame and position.
            this.spriteData[loopIndex * 8 + 0] = 0;
            // Type 27 keeps field 7, because moveSprites multiplies it by 16 to get the platform's
            // travel limit.
            if (this.spriteData[loopIndex * 8 + 2] != 27) {
                this.spriteData[loopIndex * 8 + 7] = 0;
            }
            // Field 5 is the vertical offset that pressLever, releaseLever and moveSprites change,
            // so lowered or moved entities return to their base height.
            this.spriteData[loopIndex * 8 + 5] = 0;
            // For type 27, field 1 is the return-phase flag that moveSprites tests. Clearing it
            // puts the platform back in its outward phase.
            if (this.spriteData[loopIndex * 8 + 2] == 27) {
                this.spriteData[loopIndex * 8 + 1] = 0;
            }
            // This reads restartCheckpoint from before this reset, because it is recomputed further
            // down. Moving this loop after that would change which entities keep bit 0x8.
            if (this.restartCheckpoint == 0) {
                this.spriteData[loopIndex * 8 + 3] &= (byte) -9;
            }
            // Type 33 starts hidden (bit 0x1 skips collecting and drawing) when bit levelIndex of
            // bonusBits is set.
            if (this.spriteData[loopIndex * 8 + 2] == 33 && (this.bonusBits & 1 << this.levelIndex) != 0x0) {
                this.spriteData[loopIndex * 8 + 3] |= 0x1;
            }
        }
        // Both end up as the smaller of the two. For example, companionCheckpoints 3 and
        // playerCheckpoints 2 both become 2.
        if (this.companionCheckpoints > this.playerCheckpoints) {
            // Only the larger count changes. If both are equal, the else branch assigns a value to
            // itself.
            this.companionCheckpoints = this.playerCheckpoints;
        } else {
            this.playerCheckpoints = this.companionCheckpoints;
        }
        // From here on, the two while loops use the shared field this.loopIndex, not the local
        // counter declared above.
        this.loopIndex = 0;
        // checkpointList is read as six triples: element 0 is a spriteData entity index, and element
        // 1 is -1 for an unused triple. All markers are cleared before any are set, so a lower
        // playerCheckpoints removes markers set earlier.
        while (this.loopIndex < 6) {
            // Clearing 0x8 and 0x40 in a separate pass means each marker ends up set only by the
            // pass that follows.
            if (this.checkpointList[3 * this.loopIndex + 1] != -1) {
                this.spriteData[this.checkpointList[3 * this.loopIndex + 0] * 8 + 3] &= (byte) -9;
                // 0xFFFFFFBF clears bit 0x40. The compound assignment narrows the result back to a
                // byte.
                this.spriteData[this.checkpointList[3 * this.loopIndex + 0] * 8 + 3] &= 0xFFFFFFBF;
            }
            ++this.loopIndex;
        }
        this.loopIndex = 0;
        while (this.loopIndex < 6) {
            if (this.checkpointList[3 * this.loopIndex + 1] != -1) {
                // Only the first playerCheckpoints triples get 0x8 and 0x40. playerCheckpoints 2
                // marks triples 0 and 1, and 0 marks none. drawObjects overlays these markers on
                // type 25.
                if (this.playerCheckpoints - 1 >= 0) {
                    if (this.loopIndex <= this.playerCheckpoints - 1) {
                        this.spriteData[this.checkpointList[3 * this.loopIndex + 0] * 8 + 3] |= 0x8;
                        this.spriteData[this.checkpointList[3 * this.loopIndex + 0] * 8 + 3] |= 0x40;
                    }
                }
            }
            ++this.loopIndex;
        }
        // After the counts are made equal the sum is twice playerCheckpoints. So 1 to 4
        // checkpoints each map to 2, 4, 6 or 8, and 0 or 5 and above give 0. For example, two
        // counts of 3 give 6.
        if (this.playerCheckpoints + this.companionCheckpoints == 2) {
            this.restartCheckpoint = 2;
        } else if (this.playerCheckpoints + this.companionCheckpoints == 4) {
            this.restartCheckpoint = 4;
        } else if (this.playerCheckpoints + this.companionCheckpoints == 6) {
            this.restartCheckpoint = 6;
        } else if (this.playerCheckpoints + this.companionCheckpoints == 8) {
            this.restartCheckpoint = 8;
        } else {
            this.restartCheckpoint = 0;
        }
        // Items whose offset 6 equals restartCheckpoint go to readPlayerStart, and those one above
        // it go to readCompanionStart. With a sum above 8, restartCheckpoint is 0, so both branches
        // compare against 0 and 1.
        for (loopIndex = 0; loopIndex < this.levelItemCount; ++loopIndex) {
            // A sum of zero or less takes the else branch. That branch selects the same items that
            // restartCheckpoint 0 would.
            if (this.playerCheckpoints + this.companionCheckpoints > 0) {
                if (this.itemData[loopIndex * 8 + 6] == this.restartCheckpoint) {
                    this.readPlayerStart(loopIndex);
                }
                if (this.itemData[loopIndex * 8 + 6] == this.restartCheckpoint + 1) {
                    this.readCompanionStart(loopIndex);
                }
            } else {
                if (this.itemData[loopIndex * 8 + 6] == 0) {
                    this.readPlayerStart(loopIndex);
                }
                if (this.itemData[loopIndex * 8 + 6] == 1) {
                    this.readCompanionStart(loopIndex);
                }
            }
        }
        // The camera target snaps to the start position just read, so the first panViewTo of the
        // new attempt starts from there.
        this.cameraTargetX = this.playerPos[0];
        this.cameraTargetY = this.playerPos[1];
        // Clearing every flag also clears 0x20. This lets drawHud run its start countdown again
        // and holds companionFrame at 3 until the countdown ends.
        this.flags = 0;
        this.animFrame = 0;
        // State 1 draws with frame base 10 in drawPlayer. initState picks 0 instead only when flag
        // 0x8 is set, and that flag was just cleared.
        this.playerState = 1;
        this.companionFrame = 0;
        this.companionState = 0;
        // blinkTimer 0 starts drawHud's countdown from its first frame. It also lets drawHud
        // follow the player's y again.
        this.blinkTimer = 0;
        this.companionActive = 1;
        // playerState and companionState were just set to 1 and 0, so only restartCheckpoint
        // decides here. With 0 the view centres on layerWidth >> 1 (240 gives 120); otherwise it
        // centres on the camera target.
        if (this.restartCheckpoint == 0) {
            if (this.playerState == 1 && this.companionState == 0) {
                // layerWidth >> 1 centres the view horizontally on the layer, not on the player's
                // x.
                this.centerViewAt(this.layerWidth >> 1, this.cameraTargetY);
                this.redrawViewColumn();
            }
        } else if (this.playerState == 1 && this.companionState == 0) {
            this.centerViewAt(this.cameraTargetX, this.cameraTargetY);
            this.redrawViewColumn();
        }
    }

    /**
     * Later calls paint over earlier ones. drawCompanionSprites uses the companionSprites list that
     * drawObjects fills in the same frame, so it must come after it. drawHud picks the camera
     * target after panViewTo has run, so the view follows one frame behind.
     */
    public void renderFrame() {
        // viewX here still holds the value from the previous frame, because panViewTo is only
        // called two lines below.
        this.setBackgroundOffset(this.viewX, 0);
        this.drawBackground();
        this.panViewTo(this.cameraTargetX, this.cameraTargetY);
        this.drawMapLayer();
        this.drawObjects();
        this.drawPlayer();
        this.drawCompanionSprites();
        this.drawCompanion();
        this.drawHud();
    }

    /**
     * The frame base depends on playerState: 0 uses 18, 1 uses 10, 2 uses 36, 3 uses 26, 5 uses 46
     * and 6 uses 67, each plus animFrame. The sprite is drawn 10 px above playerPos[1], relative
     * to viewX and viewY. Any other state draws nothing.
     */
    public void drawPlayer() {
        if (this.playerState == 0) {
            this.drawFrame(this.playerPos[0] - this.viewX, this.playerPos[1] - 10 - this.viewY, 18 + this.animFrame, this.backBuffer, this.screenGraphics);
        } else if (this.playerState == 1) {
            this.drawFrame(this.playerPos[0] - this.viewX, this.playerPos[1] - 10 - this.viewY, 10 + this.animFrame, this.backBuffer, this.screenGraphics);
        } else if (this.playerState == 2 || this.playerState == 3) {
            // Flag 0x1 is set while airborne. Rising (fallSpeed < 0) counts animFrame up to 5 and
            // falling counts it up to 7, one step per frame.
            if ((this.flags & 0x1) != 0x0) {
                if (this.fallSpeed < 0 && this.animFrame < 5) {
                    ++this.animFrame;
                }
                if (this.fallSpeed > 0 && this.animFrame < 7) {
                    ++this.animFrame;
                }
                if (this.jumpPhase == 3) {
                    if (this.animFrame == 9) {
                        this.animFrame = 3;
                        this.jumpPhase = 0;
                    }
                    if (this.animFrame == 8) {
                        this.animFrame = 9;
                    }
                    if (this.jumpPhase != 0 && this.animFrame < 9) {
                        this.animFrame = 8;
                    }
                }
            } else if (this.onFloor == 1) {
                // On the floor, animFrame counts down, and any value still above 4 after the step
                // jumps straight to 1. For example, 7 goes to 6, is set to 1, then becomes 0.
                if (this.animFrame > 0) {
                    --this.animFrame;
                }
                if (this.animFrame > 4) {
                    this.animFrame = 1;
                }
            }
            if (this.playerState == 2) {
                this.drawFrame(this.playerPos[0] - this.viewX, this.playerPos[1] - 10 - this.viewY, 36 + this.animFrame, this.backBuffer, this.screenGraphics);
            }
            if (this.playerState == 3) {
                this.drawFrame(this.playerPos[0] - this.viewX, this.playerPos[1] - 10 - this.viewY, 26 + this.animFrame, this.backBuffer, this.screenGraphics);
            }
        } else if (this.playerState == 5) {
            this.drawFrame(this.playerPos[0] - this.viewX, this.playerPos[1] - 10 - this.viewY, 46 + this.animFrame, this.backBuffer, this.screenGraphics);
        } else if (this.playerState == 6) {
            // While y is below viewY, the figure rises 4 px per frame, but only while
            // cameraTargetX lies strictly inside viewX..viewX+layerWidth. Setting
            // blinkTimer to 1 stops drawHud from following y.
            if (this.playerPos[1] > this.viewY) {
                // Setting blinkTimer to a nonzero value also keeps drawHud's countdown out of its
                // first band. That countdown runs only while flag 0x20 is clear.
                this.blinkTimer = 1;
                this.drawFrame(this.playerPos[0] - this.viewX, this.playerPos[1] - 10 - this.viewY, 67 + this.animFrame, this.backBuffer, this.screenGraphics);
                // The condition reads cameraTargetX, which drawHud sets to playerPos[0] while
                // playerState is 6.
                if (this.viewX < this.cameraTargetX && this.cameraTargetX < this.viewX + this.layerWidth) {
                    this.playerPos[1] -= 4;
                }
                if (this.animFrame < 1) {
                    ++this.animFrame;
                } else {
                    this.animFrame = 0;
                }
            } else if (this.lifeCount > 0) {
                // Restarting keeps the current checkpoint counts, so resetLevel derives the
                // restart point from them.
                this.resetLevel();
            } else {
                // With no lives left, coins and the restart point are cleared and both screen
                // fields are set to 18.
                this.gameOver = 1;
                this.coinCount = 0;
                this.restartCheckpoint = 0;
                this.nextScreen = 18;
                this.currentScreen = 18;
            }
        }
    }

    /**
     * Returns 1 when x lies in the window, bounds included. referenceMode 0 uses player
     * x-128..x+32; any other value uses viewX-120..viewX+240.
     */
    public int isOnScreen(final int x, final int referenceMode) {
        // checkSigns passes 100, so its calls always use the camera window. For viewX 200, that
        // window is x 80..440.
        if (referenceMode == 0) {
            if (x < this.playerPos[0] - 128 || x > this.playerPos[0] + 32) {
                return 0;
            }
        } else if (x < this.viewX - 120 || x > this.viewX + 240) {
            return 0;
        }
        return 1;
    }

    /**
     * Fills playerSprites with entities near the player that have bit 0x2 clear, and
     * companionSprites with entities near the figure at [2] that have it set. Both windows exclude
     * their bounds. The arrays must hold spriteCount entries, and because loopIndex is a byte this
     * works only while spriteCount is at most 127.
     */
    public void collectNearbyObjects() {
        // Both counters restart at 0 on every call, so the lists hold only this pass's results.
        this.companionSpriteCount = 0;
        this.playerSpriteCount = 0;
        this.loopIndex = 0;
        while (this.loopIndex < this.spriteCount) {
            // An entity at or beyond 64 px to the larger-x side of both figures is skipped before
            // any further work. Index 26 on currentLevel 6 is the one exception and always goes on
            // to the full test.
            if (this.spriteX[this.loopIndex] >= this.playerPos[0] + 64 && this.spriteX[this.loopIndex] >= this.playerPos[2] + 64 && (this.currentLevel != 6 || this.loopIndex != 26)) {
                ++this.loopIndex;
                continue;
            }
            // distance is reused here as the byte offset of the entity's record.
            this.distance = this.loopIndex * 8;
            this.entityX = this.spriteX[this.loopIndex];
            this.entityY = this.spriteY[this.loopIndex];
            // Entities hidden with bit 0x1, such as type 33 hidden by resetLevel or items hidden
            // by collectItem, never enter either list.
            if ((this.spriteData[this.distance + 3] & 0x1) != 0x0) {
                ++this.loopIndex;
                continue;
            }
            // Type 27 platforms are shifted on both axes by fields 0 and 5, which moveSprites
            // changes. Types 34 and 35 are shifted only while field 0 is -25 or -18, and every
            // other type shifts y by field 5.
            if (this.spriteData[this.distance + 2] == 27) {
                this.entityX += this.spriteData[this.distance + 0];
                this.entityY += this.spriteData[this.distance + 5];
            } else if (this.spriteData[this.distance + 2] == 35 || this.spriteData[this.distance + 2] == 34) {
                if (this.spriteData[this.distance + 0] == -25 || this.spriteData[this.distance + 0] == -18) {
                    this.entityX += this.spriteData[this.distance + 1];
                    this.entityY += this.spriteData[this.distance + 5];
                }
            } else {
                this.entityY += this.spriteData[this.distance + 5];
            }
            // For player x 500, an entity lands in playerSprites when its x is in 373..531.
            if (this.entityX > this.playerPos[0] - 128 && this.entityX < this.playerPos[0] + 32 && (this.spriteData[this.distance + 3] & 0x2) == 0x0) {
                this.playerSprites[this.playerSpriteCount] = this.loopIndex;
                ++this.playerSpriteCount;
            }
            if (this.entityX > this.playerPos[2] - 128 && this.entityX < this.playerPos[2] + 32 && (this.spriteData[this.distance + 3] & 0x2) != 0x0) {
                this.companionSprites[this.companionSpriteCount] = this.loopIndex;
                ++this.companionSpriteCount;
                if (this.loopIndex == 26) {}
            }
            ++this.loopIndex;
        }
    }

    /**
     * State 0 draws frame 2 + companionFrame. State 1 repeats drawPlayer's state-6 rise using
     * playerPos[3] and frame base 69.
     */
    public void drawCompanion() {
        if (this.companionState == 0) {
            // Like the player, the companion is drawn 10 px above its stored y.
            this.drawFrame(this.playerPos[2] - this.viewX, this.playerPos[3] - 10 - this.viewY, 2 + this.companionFrame, this.backBuffer, this.screenGraphics);
            // companionFrame holds at 3 until flag 0x20 is set, then cycles 0..7. It pauses while
            // probeCodes[10] is 22 or input bit 0x10 is set.
            if ((this.flags & 0x20) == 0x0) {
                this.companionFrame = 3;
            } else if (this.probeCodes[10] != 22 && (this.companionFlags & 0x10) == 0x0) {
                if (this.companionFrame < 7) {
                    ++this.companionFrame;
                } else {
                    this.companionFrame = 0;
                }
            }
        } else if (this.companionState == 1) {
            // The rise is gated on cameraTargetX lying inside the view. drawHud sets that target
            // to playerPos[2] while companionState is 1.
            if (this.playerPos[3] > this.viewY) {
                this.blinkTimer = 1;
                this.drawFrame(this.playerPos[2] - this.viewX, this.playerPos[3] - 10 - this.viewY, 69 + this.companionFrame, this.backBuffer, this.screenGraphics);
                if (this.viewX < this.cameraTargetX && this.cameraTargetX < this.viewX + this.layerWidth) {
                    this.playerPos[3] -= 4;
                }
                if (this.companionFrame < 1) {
                    ++this.companionFrame;
                } else {
                    this.companionFrame = 0;
                }
            } else if (this.lifeCount > 0) {
                // A restart from here goes through the same resetLevel path as the player's.
                this.resetLevel();
            } else {
                this.gameOver = 1;
                this.coinCount = 0;
                this.restartCheckpoint = 0;
                this.nextScreen = 18;
                this.currentScreen = 18;
            }
        }
    }

    /**
     * Sets the camera target for the next frame, then draws the progress bar, lives, coins and the
     * start countdown. In companion state 1 or player state 6, the target's y is frozen once
     * blinkTimer is nonzero, which the rising draw sets.
     */
    public void drawHud() {
        int baseX = 0;
        int marginX = 0;
        int drawY = 0;
        int barLeft = 71;
        int barRight = 215;
        if (this.companionState == 1) {
            this.cameraTargetX = this.playerPos[2];
            if (this.blinkTimer == 0) {
                this.cameraTargetY = this.playerPos[3];
            }
        } else if (this.playerState == 6) {
            this.cameraTargetX = this.playerPos[0];
            if (this.blinkTimer == 0) {
                this.cameraTargetY = this.playerPos[1];
            }
        } else {
            this.cameraTargetX = this.playerPos[0];
            this.cameraTargetY = this.playerPos[1];
        }
        // Bar end caps sit at x 71 and x 216, one pixel past barRight.
        this.drawFrame(barLeft, 4, 1, this.backBuffer, this.screenGraphics);
        this.drawFrame(barRight + 1, 4, 1, this.backBuffer, this.screenGraphics);
        // Only one block of 50 converts per frame. 120 coins become 70 with one extra life, and
        // the next frame gives 20 and another life.
        if (this.coinCount >= 50) {
            this.coinCount -= 50;
            ++this.lifeCount;
        }
        this.backBuffer.setColor(0);
        // Black strip from x 85, 138 px wide and 6 px high at y 10. The white 2 px line at y 12
        // runs inside it.
        this.backBuffer.fillRect(barLeft + 8 + 6, 10, barRight - (barLeft + 6), 6);
        this.backBuffer.setColor(16777215);
        this.backBuffer.fillRect(barLeft + 8 + 6, 12, barRight - (barLeft + 6), 2);
        // Progress markers on the bar, scaled from the level width
        this.playerPos[4] = this.playerPos[0] * (barRight - barLeft) / this.levelWidth;
        // The bar span is 215-71 = 144 px. For example, x 600 with levelWidth 1200 gives
        // 600*144/1200 = 72. levelWidth must be non-zero, or the division throws
        // ArithmeticException.
        this.playerPos[5] = this.playerPos[2] * (barRight - barLeft) / this.levelWidth;
        // The marker for the figure at playerPos[2] is drawn first, so the player's marker at y -2
        // paints over it where they overlap.
        this.drawFrame(barLeft + this.playerPos[5], 0, 0, this.backBuffer, this.screenGraphics);
        this.drawFrame(barLeft + this.playerPos[4], -2, 65556, this.backBuffer, this.screenGraphics);
        drawY = 0;
        int drawX = baseX + 0;
        this.drawFrame(drawX, drawY, 66, this.backBuffer, this.screenGraphics);
        drawY = 8;
        drawX = baseX + 16 + 16;
        // The clamp writes back to lifeCount, so any lives above 9 are dropped, not just hidden.
        if (this.lifeCount > 9) {
            this.lifeCount = 9;
        }
        // 65536 plus a digit selects the digit frame, so a count of 4 draws frame 65540.
        this.drawFrame(drawX, drawY, 65536 + this.lifeCount, this.backBuffer, this.screenGraphics);
        marginX = 0;
        drawX = baseX + 0;
        drawY = 234;
        this.drawFrame(drawX, drawY, 65549, this.backBuffer, this.screenGraphics);
        // Tens and units are drawn as two digits. 37 coins give tens 3 and units 7, drawn as
        // frames 65539 and 65543.
        final int coinTens = this.coinCount / 10;
        drawX = baseX + 16 + 8;
        drawY = 242;
        this.drawFrame(drawX, drawY, 65536 + coinTens, this.backBuffer, this.screenGraphics);
        drawX = baseX + 16 + 16 + 4;
        drawY = 242;
        this.drawFrame(drawX, drawY, 65536 + (this.coinCount - coinTens * 10), this.backBuffer, this.screenGraphics);
        // The countdown runs only while neither figure is rising out of view and flag 0x20 is
        // still clear.
        if (this.companionState != 1 && this.playerState != 6 && (this.flags & 0x20) == 0x0) {
            // blinkTimer 0..4 draws frame 65539, 5..9 draws 65538 and 10..14 draws 65537. From 15
            // the else branch ends the countdown.
            if (this.blinkTimer >= 0 && this.blinkTimer < 5) {
                drawY = 120;
                drawX = 120;
                this.drawFrame(drawX, drawY, 65539, this.backBuffer, this.screenGraphics);
            } else if (this.blinkTimer >= 5 && this.blinkTimer < 10) {
                drawY = 120;
                drawX = 120;
                this.drawFrame(drawX, drawY, 65538, this.backBuffer, this.screenGraphics);
            } else if (this.blinkTimer >= 10 && this.blinkTimer < 15) {
                drawY = 120;
                drawX = 120;
                this.drawFrame(drawX, drawY, 65537, this.backBuffer, this.screenGraphics);
            } else {
                // Setting 0x20 ends the countdown for good until resetLevel clears the flags. It
                // also lets drawCompanion start cycling companionFrame.
                this.flags |= 0x20;
                if (this.playerState == 1 || this.playerState == 0) {
                    this.animFrame = 0;
                }
                // A jump state that has settled to animFrame 0 is returned to standing or walking
                // by initState, using the facing flag 0x8.
                if (this.playerState == 2 || this.playerState == 3) {
                    if ((this.flags & 0x10) != 0x0 && this.animFrame == 1) {
                        this.flags &= -17;
                        this.fallCount = -1;
                    }
                    // This branch runs only after the countdown ends. If the player is still in a
                    // jump pose then, the jump is finished here.
                    if (this.animFrame == 0) {
                        this.jumpPhase = 0;
                        this.flags &= -17;
                        this.initState();
                    }
                }
            }
            // The increment also runs in the frame that sets 0x20. Later frames skip this block,
            // so blinkTimer stops at 16 unless it is reset.
            ++this.blinkTimer;
        }
    }

    /**
     * A cheap ±480 test comes first, then the draw window viewX-120..viewX+240 with bounds
     * excluded. This refills the same lists as collectNearbyObjects but uses the camera, so
     * whichever runs last owns playerSprites and companionSprites.
     */
    public void drawObjects() {
        // Both counters restart, overwriting whatever collectNearbyObjects stored in the same
        // arrays.
        this.companionSpriteCount = 0;
        this.playerSpriteCount = 0;
        this.loopIndex = 0;
        while (this.loopIndex < this.spriteCount) {
            if (this.spriteX[this.loopIndex] < this.viewX + 480 && this.spriteX[this.loopIndex] > this.viewX - 480) {
                this.entityX = this.spriteX[this.loopIndex];
                this.entityY = this.spriteY[this.loopIndex];
                this.distance = this.loopIndex * 8;
                // Same position adjustment per type as in collectNearbyObjects, so both passes
                // agree on where an entity is.
                if (this.spriteData[this.distance + 2] == 27) {
                    this.entityX += this.spriteData[this.distance + 0];
                    this.entityY += this.spriteData[this.distance + 5];
                } else if (this.spriteData[this.distance + 2] == 35 || this.spriteData[this.distance + 2] == 34) {
                    if (this.spriteData[this.distance + 0] == -25 || this.spriteData[this.distance + 0] == -18) {
                        this.entityX += this.spriteData[this.distance + 1];
                        this.entityY += this.spriteData[this.distance + 5];
                    }
                } else {
                    this.entityY += this.spriteData[this.distance + 5];
                }
                // Hidden entities (bit 0x1) are neither drawn nor listed.
                if (this.entityX > this.viewX - 120 && this.entityX < this.viewX + 240 && (this.spriteData[this.distance + 3] & 0x1) == 0x0) {
                    // Entries with 0x2 clear are drawn now. Those with 0x2 set are only listed
                    // here, and drawCompanionSprites draws them after both figures.
                    if ((this.spriteData[this.distance + 3] & 0x2) == 0x0) {
                        // For type 27, field 0 is the x offset already applied above, so it isn't
                        // added to the frame. Other types add field 0 to the frame, which is how
                        // switches and barriers show a different frame.
                        if (this.spriteData[this.distance + 2] == 27) {
                            this.drawFrame(this.entityX - this.viewX, this.entityY - this.viewY, 50 + this.spriteData[this.distance + 2], this.backBuffer, this.screenGraphics);
                        } else {
                            this.drawFrame(this.entityX - this.viewX, this.entityY - this.viewY, 50 + this.spriteData[this.distance + 2] + this.spriteData[this.distance + 0], this.backBuffer, this.screenGraphics);
                        }
                        // Overlays from the playerCheckpoints markers set in resetLevel.
                        if (this.spriteData[this.distance + 2] == 25) {
                            if ((this.spriteData[this.distance + 3] & 0x8) != 0x0) {
                                this.drawFrame(this.entityX - this.viewX, this.entityY - this.viewY, 50 + 30, this.backBuffer, this.screenGraphics);
                            }
                            if ((this.spriteData[this.distance + 3] & 0x40) != 0x0) {
                                this.drawFrame(this.entityX - this.viewX, this.entityY - this.viewY, 50 + 37, this.backBuffer, this.screenGraphics);
                            }
                        }
                        this.playerSprites[this.playerSpriteCount] = this.loopIndex;
                        // The index is stored before the type 28 check so that the check reads
                        // this entity. Release happens only while playerLeverHeld is 0 and no figure is
                        // rising out of view.
                        if (this.playerLeverHeld == 0 && this.companionState != 1 && this.playerState != 6 && this.spriteData[this.playerSprites[this.playerSpriteCount] * 8 + 2] == 28) {
                            this.cameraTargetX = this.playerPos[0];
                            this.cameraTargetY = this.playerPos[1];
                            this.releaseLever(this.playerSprites[this.playerSpriteCount]);
                        }
                        ++this.playerSpriteCount;
                    } else {
                        // These entries are not drawn here. drawCompanionSprites draws them after
                        // drawPlayer, so they appear over the player.
                        this.companionSprites[this.companionSpriteCount] = this.loopIndex;
                        // Unlike the player branch, this release leaves the camera target where it
                        // is.
                        if (this.companionLeverHeld == 0 && this.companionState != 1 && this.playerState != 6 && this.spriteData[this.companionSprites[this.companionSpriteCount] * 8 + 2] == 28) {
                            this.releaseLever(this.companionSprites[this.companionSpriteCount]);
                        }
                        ++this.companionSpriteCount;
                    }
                }
            }
            ++this.loopIndex;
        }
    }

    /**
     * Draws the companion list filled by drawObjects in this frame, after drawPlayer, so these
     * entries cover the player. Only type 27 gets its x shifted by field 0 here. Types 34 and 35
     * don't get drawObjects' field 1 shift.
     */
    public void drawCompanionSprites() {
        this.loopIndex = 0;
        while (this.loopIndex < this.companionSpriteCount) {
            // The 0x2 test repeats drawObjects' own filter, so every listed entry passes it.
            if ((this.spriteData[this.companionSprites[this.loopIndex] * 8 + 3] & 0x2) != 0x0) {
                this.entityX = this.spriteX[this.companionSprites[this.loopIndex]];
                this.entityY = this.spriteY[this.companionSprites[this.loopIndex]];
                this.entityY += this.spriteData[this.companionSprites[this.loopIndex] * 8 + 5];
                if (this.spriteData[this.companionSprites[this.loopIndex] * 8 + 2] == 27) {
                    this.entityX += this.spriteData[this.companionSprites[this.loopIndex] * 8 + 0];
                }
                if (this.spriteData[this.companionSprites[this.loopIndex] * 8 + 2] == 27) {
                    this.drawFrame(this.entityX - this.viewX, this.entityY - this.viewY, 50 + this.spriteData[this.companionSprites[this.loopIndex] * 8 + 2], this.backBuffer, this.screenGraphics);
                } else {
                    this.drawFrame(this.entityX - this.viewX, this.entityY - this.viewY, 50 + this.spriteData[this.companionSprites[this.loopIndex] * 8 + 2] + this.spriteData[this.companionSprites[this.loopIndex] * 8 + 0], this.backBuffer, this.screenGraphics);
                }
            }
            ++this.loopIndex;
        }
    }

    /**
     * keysHeld bits: 0x1 moves toward smaller x, 0x2 toward larger x, 0x4 jumps and 0x10 fires.
     * Steps are 6 px.
     */
    public void updatePlayer() {
        // idleTimer counts airborne frames with jump released. When it reaches 4, the direction
        // latched in jumpDirection is dropped.
        if ((this.keysHeld & 0x4) == 0x0 && (this.flags & 0x1) != 0x0) {
            // Releasing jump while airborne in phase 1 moves to phase 2. Only phase 2 allows the
            // second jump further down, so that jump needs a release and a new press.
            if (this.jumpPhase == 1) {
                this.jumpPhase = 2;
            }
            ++this.idleTimer;
        }
        // Jump plus a direction latches jumpDirection (3 for larger x, 1 for smaller) and leaves
        // firing for the matching jump state.
        if ((this.keysHeld & 0x4) != 0x0 && (this.keysHeld & 0x2) != 0x0) {
            // Flag 0x8 marks facing toward smaller x: initState picks state 0 and a jump picks
            // state 2 while it is set.
            this.flags &= 0xFFFFFFF7;
            this.jumpDirection = 3;
            this.idleTimer = 0;
            // Flag 0x2 is set while firing. Jumping with a direction ends the firing state and
            // switches to the jump state for the current facing.
            if ((this.flags & 0x2) != 0x0) {
                this.flags &= 0xFFFFFFFD;
                if ((this.flags & 0x8) != 0x0) {
                    this.playerState = 2;
                } else {
                    this.playerState = 3;
                }
                this.actionTicks = 0;
            }
        } else if ((this.keysHeld & 0x4) != 0x0 && (this.keysHeld & 0x1) != 0x0) {
            // The (byte) cast keeps flags in byte range when the bit is OR'ed in.
            this.flags = (byte) (this.flags | 0x8);
            this.jumpDirection = 1;
            this.idleTimer = 0;
            if ((this.flags & 0x2) != 0x0) {
                this.flags &= 0xFFFFFFFD;
                if ((this.flags & 0x8) != 0x0) {
                    this.playerState = 2;
                } else {
                    this.playerState = 3;
                }
                this.actionTicks = 0;
            }
        }
        if (this.idleTimer == 4) {
            this.jumpDirection = 0;
        }
        // jumpDirection 1 forces the smaller-x branch and 3 the larger-x branch, even with no
        // direction held.
        if ((this.keysHeld & 0x1) == 0x0 && this.jumpDirection != 1) {
            // With jumpDirection 3, this branch keeps stepping toward larger x for up to four
            // airborne frames after the key is released.
            if ((this.keysHeld & 0x2) != 0x0 || this.jumpDirection == 3) {
                this.flags &= 0xFFFFFFF7;
                if (this.jumpDirection == 1) {
                    this.jumpDirection = 0;
                }
                // A step must leave 6 px before levelWidth. With levelWidth 1200, x up to 1187 steps;
                // anything higher clamps to 1194.
                if (this.playerPos[0] + 6 < this.levelWidth - 6 && (this.probeCodes[4] == 4 || this.probeCodes[0] == 4)) {
                    // A right probe or ground probe code of 4 adds 6 to y along with the step.
                    this.playerPos[1] += 6;
                }
                // The bound is tested against x before the step, so with levelWidth 1200 x reaches
                // 1193 and is then clamped to 1194.
                if (this.playerPos[0] + 6 < this.levelWidth - 6) {
                    // Walking toward larger x sets state 1 and cycles animFrame 0..7, one frame
                    // per call.
                    if (this.playerState == 1 || this.playerState == 0) {
                        this.playerState = 1;
                        if (this.animFrame < 7) {
                            ++this.animFrame;
                        } else {
                            this.animFrame = 0;
                        }
                        if ((this.flags & 0x10) != 0x0) {
                            this.flags &= -17;
                        }
                        // The step is blocked when the right tile probe [4] is 6 or an entity
                        // probe [6] or [7] is 5. A ground probe [0] of 6 overrides all three.
                        if (this.probeCodes[4] != 6 && this.probeCodes[6] != 5 && this.probeCodes[7] != 5 || this.probeCodes[0] == 6) {
                            this.playerPos[0] += 6;
                        }
                    }
                    // In a jump state, an animFrame of 1 with flag 0x10 set clears 0x10 and sets
                    // fallCount to -1.
                    if (this.playerState == 2 || this.playerState == 3) {
                        if ((this.flags & 0x10) != 0x0 && this.animFrame == 1) {
                            this.flags &= -17;
                            this.fallCount = -1;
                        }
                        // Landed with animFrame 0 switches to walking. Otherwise the air state 3
                        // keeps moving with the same blocking rules.
                        if (this.animFrame == 0 && (this.flags & 0x1) == 0x0) {
                            this.playerState = 1;
                        } else {
                            this.playerState = 3;
                            if (this.probeCodes[6] != 5 && this.probeCodes[4] != 6 && this.probeCodes[7] != 5 || this.probeCodes[0] == 6) {
                                this.playerPos[0] += 6;
                            }
                        }
                    }
                    // While firing (state 5), a step resets actionTicks to 1. Here the ground
                    // probe doesn't override a blocked step.
                    if (this.playerState == 5) {
                        this.actionTicks = 1;
                        if (this.probeCodes[6] != 5 && this.probeCodes[4] != 6 && this.probeCodes[7] != 5) {
                            this.playerPos[0] += 6;
                        }
                    }
                } else {
                    // x snaps to 6 px before the level edge, and a standing figure shows frame 0.
                    this.playerPos[0] = this.levelWidth - 6;
                    if (this.playerState != 5 && (this.flags & 0x1) == 0x0) {
                        this.animFrame = 0;
                    }
                }
            }
        } else {
            // Moving toward smaller x sets the facing flag 0x8 and drops a latched larger-x
            // direction.
            this.flags = (byte) (this.flags | 0x8);
            if (this.jumpDirection == 3) {
                this.jumpDirection = 0;
            }
            // Only the ground probe is checked here: code 4 lowers y by 6 alongside the step.
            if (this.playerPos[0] - 6 > 0) {
                if (this.probeCodes[0] == 4) {
                    this.playerPos[1] -= 6;
                }
            } else {
                // The step test uses x before moving, so x 7 steps to 1 and the next call snaps it
                // to 6.
                this.playerPos[0] = 6;
            }
            // Mirror of the larger-x branch: state 0 for walking, state 2 in the air, and the left
            // probe [3] or entity probe code 6 blocks the step.
            if (this.playerPos[0] - 6 > 0) {
                if (this.playerState == 0 || this.playerState == 1) {
                    if ((this.flags & 0x10) != 0x0) {
                        this.flags &= -17;
                    }
                    this.playerState = 0;
                    if (this.animFrame < 7) {
                        ++this.animFrame;
                    } else {
                        this.animFrame = 0;
                    }
                    if (this.probeCodes[3] != 6 && this.probeCodes[6] != 6 && this.probeCodes[7] != 6 || this.probeCodes[0] == 6) {
                        this.playerPos[0] -= 6;
                    }
                }
                if (this.playerState == 2 || this.playerState == 3) {
                    if ((this.flags & 0x10) != 0x0 && this.animFrame == 1) {
                        this.flags &= -17;
                        this.fallCount = -1;
                    }
                    if (this.animFrame == 0 && (this.flags & 0x1) == 0x0) {
                        this.playerState = 0;
                    } else {
                        this.playerState = 2;
                        // In the air toward smaller x, the ground probe doesn't override a blocked
                        // step.
                        if (this.probeCodes[6] != 6 && this.probeCodes[3] != 6 && this.probeCodes[7] != 6) {
                            this.playerPos[0] -= 6;
                        }
                    }
                }
                if (this.playerState == 5) {
                    this.actionTicks = 1;
                    // Unlike the air case, firing movement toward smaller x keeps the ground-probe
                    // override.
                    if (this.probeCodes[6] != 6 && this.probeCodes[3] != 6 && this.probeCodes[7] != 6 || this.probeCodes[0] == 6) {
                        this.playerPos[0] -= 6;
                    }
                }
            } else {
                this.playerPos[0] = 6;
                if (this.playerState != 5 && (this.flags & 0x1) == 0x0) {
                    this.animFrame = 0;
                }
            }
        }
        // Jump has priority over fire: fire is read only when jump is not held.
        if ((this.keysHeld & 0x4) != 0x0) {
            // Already airborne, or all four probes reading 0, allows only the second jump.
            // Otherwise the figure is touching something and may start a fresh jump.
            if ((this.flags & 0x1) != 0x0 || (this.probeCodes[0] == 0 && this.probeCodes[3] == 0 && this.probeCodes[4] == 0 && this.probeCodes[6] == 0)) {
                // Second jump while still airborne
                if ((this.flags & 0x4) == 0x0 && (this.flags & 0x1) != 0x0 && this.jumpPhase == 2) {
                    this.blinkTimer = 0;
                    this.probeCodes[0] = 0;
                    this.flags = (byte) (this.flags | 0x4);
                    this.flags = (byte) (this.flags | 0x1);
                    // The second jump is weaker than the first (-14 against -18). Flag 0x4 blocks
                    // a third jump until it is cleared elsewhere.
                    this.fallSpeed = -14;
                    this.jumpPhase = 3;
                }
            } else {
                // Only standing or walking states start a jump. animFrame 1 starts the rising
                // count that drawPlayer advances.
                if (this.playerState == 1 || this.playerState == 0) {
                    this.flags = (byte) (this.flags | 0x1);
                    this.blinkTimer = 0;
                    this.jumpPhase = 1;
                    this.probeCodes[0] = 0;
                    this.fallSpeed = -18;
                    if ((this.flags & 0x8) != 0x0) {
                        this.playerState = 2;
                        this.animFrame = 1;
                    } else {
                        this.playerState = 3;
                        this.animFrame = 1;
                    }
                }
                // Holding jump in a jump state that has settled to animFrame 0 ends the jump
                // through initState instead of starting a new one.
                if (this.playerState == 2 || this.playerState == 3) {
                    if ((this.flags & 0x10) != 0x0 && this.animFrame == 1) {
                        this.flags &= -17;
                        this.fallCount = -1;
                    }
                    if (this.animFrame == 0) {
                        this.jumpPhase = 0;
                        this.initState();
                    }
                }
            }
        } else if ((this.keysHeld & 0x10) != 0x0 && (this.jumpDirection != 3 && this.jumpDirection != 1)) {
            // The first fire press enters state 5 with animFrame 0. While flag 0x2 stays set,
            // holding fire only restarts actionTicks.
            if ((this.flags & 0x2) == 0x0) {
                this.flags = (byte) (this.flags | 0x2);
                this.actionTicks = 0;
                this.playerState = 5;
                this.animFrame = 0;
            } else {
                this.actionTicks = 0;
            }
        }
        // This repeats the phase 1 to 2 change from the top of the method. It covers a jump that
        // started during this same call.
        if ((this.keysHeld & 0x4) == 0x0 && (this.flags & 0x1) != 0x0 && this.jumpPhase == 1) {
            this.jumpPhase = 2;
        }
        // With no keys held, on one of the listed contact codes and not jumping, double-jumping or
        // firing, the animation settles back to rest.
        if (this.keysHeld == 0 && (this.probeCodes[6] == 1 || this.probeCodes[0] == 1 || this.probeCodes[0] == 4 || this.probeCodes[0] == 6) && (this.flags & 0x1) == 0x0 && (this.flags & 0x4) == 0x0 && (this.flags & 0x2) == 0x0) {
            if (this.playerState == 1 || this.playerState == 0) {
                this.animFrame = 0;
            }
            if (this.playerState == 2 || this.playerState == 3) {
                if ((this.flags & 0x10) != 0x0 && this.animFrame == 1) {
                    this.flags &= -17;
                    this.fallCount = -1;
                }
                if (this.animFrame == 0) {
                    this.jumpPhase = 0;
                    this.flags &= -17;
                    this.initState();
                }
            }
        }
    }

    public Command scoreCommand;
    public StringBuffer[] strBufs;
    public int scrollOffset;
    public int dataOffset;
    public int slotBar;
    /**
     * getTileAt uses tileCol as scratch: first the tile column, then the block column.
     */
    public int tileCol;
    /**
     * getTileAt stores the block index here before looking it up in blockIndex.
     */
    public int tick;

    /**
     * Called once per frame. A slot moves its entry by s per frame and is freed with -1 when its
     * travel ends. Each moving frame adds moveSpeed to playerPos[2] and holds companionFrame at 3.
     */
    public void moveSprites() {
        int s = moveSpeed;
        // At most two entries move at once, one per movingPlatforms slot; -1 marks a free slot.
        // Each entry is 8 bytes of spriteData, with field 4 selecting the movement mode.
        for (byte k = 0; k < 2; k++) {
            if (movingPlatforms[k] != -1) {
                // Mode 1 lowers field 5 until it reaches -field7*16. With field 7 at 2 and s 3 it
                // runs 11 frames to -33, and the slot is freed on the 12th call.
                if (spriteData[movingPlatforms[k] * 8 + 4] == 1) {
                    if (spriteData[movingPlatforms[k] * 8 + 5] > -spriteData[movingPlatforms[k] * 8 + 7] * 16) {
                        spriteData[movingPlatforms[k] * 8 + 5] -= s;
                        companionFrame = 3;
                        playerPos[2] += moveSpeed;

                    } else {
                        movingPlatforms[k] = -1;
                    }
                } else if (spriteData[movingPlatforms[k] * 8 + 4] == 2) {
                    // Mode 2 mirrors mode 1, raising field 5 up to field7*16.
                    if (spriteData[movingPlatforms[k] * 8 + 5] < spriteData[movingPlatforms[k] * 8 + 7] * 16) {
                        spriteData[movingPlatforms[k] * 8 + 5] += s;
                        companionFrame = 3;
                        playerPos[2] += moveSpeed;
                    } else {
                        movingPlatforms[k] = -1;
                    }
                } else if (spriteData[movingPlatforms[k] * 8 + 4] == 3) {
                    // Mode 3: field 1 equal to 1 is the return phase, which raises field 0 back
                    // above 0 and then frees the slot. Otherwise field 0 moves out by 2s to
                    // -field7*16 and the slot stays claimed.
                    if (spriteData[movingPlatforms[k] * 8 + 1] == 1) {
                        if (spriteData[movingPlatforms[k] * 8 + 0] <= 0) {
                            spriteData[movingPlatforms[k] * 8 + 0] += s;
                            companionFrame = 3;
                            playerPos[2] += moveSpeed;
                        } else {
                            spriteData[movingPlatforms[k] * 8 + 1] = 0;
                            movingPlatforms[k] = -1;
                        }
                    } else if (spriteData[movingPlatforms[k] * 8 + 0] > -spriteData[movingPlatforms[k] * 8 + 7] * 16) {
                        spriteData[movingPlatforms[k] * 8 + 0] -= (s << 1);
                    }
                } else if (spriteData[movingPlatforms[k] * 8 + 4] == 4) {
                    // Mode 4 mirrors mode 3 toward positive x, and its return phase lowers field 0
                    // back below 0.
                    if (spriteData[movingPlatforms[k] * 8 + 1] == 1) {
                        if (spriteData[movingPlatforms[k] * 8 + 0] >= 0) {
                            spriteData[movingPlatforms[k] * 8 + 0] -= s;
                            companionFrame = 3;
                            playerPos[2] += moveSpeed;
                        } else {
                            spriteData[movingPlatforms[k] * 8 + 1] = 0;
                            movingPlatforms[k] = -1;
                        }
                    } else if (spriteData[movingPlatforms[k] * 8 + 0] < spriteData[movingPlatforms[k] * 8 + 7] * 16) {
                        spriteData[movingPlatforms[k] * 8 + 0] += (s << 1);
                    }

                } else if (spriteData[movingPlatforms[k] * 8 + 4] == 8) {
                    // distance becomes field 7 rounded down to tens. Field 7 of 23 gives 20, so
                    // the units digit sets x travel (3*16 = 48) and the tens digit sets y travel
                    // (2*16 = 32).
                    distance = spriteData[movingPlatforms[k] * 8 + 7] / 10;
                    distance *= 10;
                    // The return phase undoes y first, moving playerPos[3] with it, then x. The
                    // slot is freed only once both are back at 0.
                    if (spriteData[movingPlatforms[k] * 8 + 1] == 1) {
                        if (spriteData[movingPlatforms[k] * 8 + 5] > 0) {
                            spriteData[movingPlatforms[k] * 8 + 5] -= s;
                            playerPos[3] -= moveSpeed;
                            companionFrame = 3;
                        } else if (spriteData[movingPlatforms[k] * 8 + 0] < 0) {
                            spriteData[movingPlatforms[k] * 8 + 0] += s;
                            playerPos[2] += moveSpeed;
                            companionFrame = 3;
                        } else {
                            spriteData[movingPlatforms[k] * 8 + 1] = 0;
                            movingPlatforms[k] = -1;
                        }
                    } else if (spriteData[movingPlatforms[k] * 8 + 0] > -((spriteData[movingPlatforms[k] * 8 + 7] - distance) * 16)) {
                        // Outward, x moves first by 2s to -(units*16), then y by 2s up to tens*16.
                        spriteData[movingPlatforms[k] * 8 + 0] -= (s << 1);
                    } else if (spriteData[movingPlatforms[k] * 8 + 5] < (spriteData[movingPlatforms[k] * 8 + 7] / 10) * 16) {
                        spriteData[movingPlatforms[k] * 8 + 5] += (s << 1);
                    }
                }

            }

        }
    }//moveSprites()

    /**
     * Scans every item for a sign under x and shows the first match as a message screen. Later
     * matches in the same scan overwrite signMessage.
     */
    public void checkSigns(int x, int y) {
        for (loopIndex = 0; loopIndex < levelItemCount; loopIndex++) {
            // Positions are two unsigned bytes, low byte first. Bytes 44 and 1 give 44 + 256 =
            // 300.
            entityX = toUnsigned(itemData[(loopIndex << 3) + 0]);
            entityX += (toUnsigned(itemData[(loopIndex << 3) + 1]) << 8);
            entityY = toUnsigned(itemData[(loopIndex << 3) + 2]);
            entityY += (toUnsigned(itemData[(loopIndex << 3) + 3]) << 8);
            // An item counts only if byte 7 is not -1, its type byte 6 is 14, and x lies strictly
            // between its x and x plus its byte 4. Value-5 items are also skipped while bit
            // levelIndex of bonusBits is set.
            if (itemData[(loopIndex << 3) + 7] != -1 && isOnScreen(entityX, 100) != 0 && x > entityX && x < entityX + itemData[(loopIndex << 3) + 4]
                    && itemData[(loopIndex << 3) + 6] == 14 && ((bonusBits & (1 << levelIndex)) == 0 || itemData[(loopIndex << 3) + 7] != 5)) {
                // Writing -1 to byte 7 fails the first test from then on, so each sign opens only
                // once per level load.
                signMessage = itemData[(loopIndex << 3) + 7];
                itemData[(loopIndex << 3) + 7] = -1;
                currentScreen = 18;
                nextScreen = 18;

            }
        }//Loop for each item
    }//checkSigns()

    /**
     * x is a spriteData entity index. Field 1 of the switch names the target entity, and field 0
     * of the switch records whether it has fired.
     */
    public void pressSwitch(int x) {
        // Only a switch with field 0 equal to 0 acts. It is set to 1 at the end whatever happens,
        // so it fires once.
        if (spriteData[(x << 3) + 0] == 0) {
            if (spriteData[(spriteData[(x << 3) + 1] << 3) + 2] == 3 || spriteData[(spriteData[(x << 3) + 1] << 3) + 2] == 6) {
                // All three linked slots get the same index, so the loop below acts on one entity
                // three times and only its first pass changes anything.
                linkedSprites[0] = spriteData[(x << 3) + 1];
                linkedSprites[1] = linkedSprites[0];
                linkedSprites[2] = linkedSprites[0];
                for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                    if (spriteData[(linkedSprites[loopIndex] << 3) + 2] == 3
                            && spriteData[(linkedSprites[loopIndex] << 3) + 0] != 18) {
                        // A type 3 target gets frame offset 18.
                        spriteData[(linkedSprites[loopIndex] << 3) + 0] = 18;
                    }
                }
                // A type 6 target that is still at field 0 = 0 gets field 7 set to 1.
                if (spriteData[(linkedSprites[0] << 3) + 2] == 6
                        && spriteData[(linkedSprites[0] << 3) + 0] == 0) {
                    spriteData[(linkedSprites[0] << 3) + 7] = 1;
                }
            }
        }//If not already actioned

        spriteData[(x << 3) + 0] = 1;

    }//pressSwitch()

    public void triggerBridge(int myIndex) {
        // Only one bridge at a time: chainSprite must be -1, and this entity's field 7 must be 0.
        // Setting field 7 to 1 stops it from triggering again.
        if (chainSprite == -1 && spriteData[(myIndex << 3) + 7] == 0) {
            spriteData[(myIndex << 3) + 7] = 1;
            spriteData[(myIndex << 3) + 0] = 29;
            // chainSprite takes the linked entity index from field 1.
            chainSprite = spriteData[(myIndex << 3) + 1];
        }
    }//triggerBridge

    /**
     * Acts on the entry named by field 1 of the lever, depending on that entry's type. Type 26 is
     * pushed down, type 24 starts a barrier run with frame 12, and type 27 claims a
     * moving-platform slot.
     */
    public void pressLever(int myIndex) {
        if (spriteData[(spriteData[(myIndex << 3) + 1] << 3) + 2] == 26) {
            // Steps field 5 down by 8 per call and stops at -64, e.g. eight calls from 0.
            // releaseLever steps it back by 8 toward 0.
            if (spriteData[(spriteData[(myIndex << 3) + 1] << 3) + 5] > -64) {
                spriteData[(spriteData[(myIndex << 3) + 1] << 3) + 5] -= 8;
            }
        } else if (spriteData[(spriteData[(myIndex << 3) + 1] << 3) + 2] == 24)
        {
            setBarrierRun(spriteData[(myIndex << 3) + 1], 12);
        }
        else if (spriteData[(spriteData[(myIndex << 3) + 1] << 3) + 2] == 27) {
            // platformSlot is a shared field. The first free slot is taken, and with both slots
            // busy the press does nothing.
            for (platformSlot = 0; platformSlot < 2; platformSlot++) {
                // Bit 0x10 on the lever marks a platform already started, so holding the lever
                // can't claim a second slot. resetLevel clears it.
                if (movingPlatforms[platformSlot] == -1 && (spriteData[(myIndex << 3) + 3] & 16) == 0) {
                    movingPlatforms[platformSlot] = spriteData[(myIndex << 3) + 1];
                    // Field 1 of the platform set to 0 puts moveSprites in the outward phase.
                    spriteData[(movingPlatforms[platformSlot] << 3) + 1] = 0;
                    spriteData[(myIndex << 3) + 3] |= (1 << 4);
                    break;
                }
            }
        }
    }//pressLever()

    /**
     * Sets field 0 of the barrier entry at first, and of the type-24 entries that follow it, to
     * frame: 12 turns the columns on, 0 off. The run continues while consecutive entries are type
     * 24, up to the last entry.
     */
    public void setBarrierRun(int first, int frame) {
        spriteData[(first << 3) + 0] = (byte) frame;
        chainIndex = first;
        // Example: with first 10, where entries 11 and 12 are type 24 and 13 is not, entries
        // 10..12 get the frame. chainIndex is left at the last one changed.
        while (chainIndex + 1 < spriteCount && spriteData[((chainIndex + 1) << 3) + 2] == 24) {
            spriteData[((chainIndex + 1) << 3) + 0] = (byte) frame;
            chainIndex++;
        }//close while neighbor exists
    }//setBarrierRun()

    /**
     * drawObjects calls this every frame for a visible type 28 entry while its lever is not held.
     * So a pushed-down type 26 target rises 8 per frame, taking eight frames back from -64.
     */
    public void releaseLever(int myIndex) {
        // A field 1 of -1 means the lever has no target and nothing happens.
        if (spriteData[(myIndex << 3) + 2] == 28 && spriteData[(myIndex << 3) + 1] > -1) {
            spriteData[(myIndex << 3) + 0] = 0;
            if (spriteData[(spriteData[(myIndex << 3) + 1] << 3) + 5] < 0) {
                spriteData[(spriteData[(myIndex << 3) + 1] << 3) + 5] += 8;
            }
            // Releasing a lever on a barrier turns the whole run off with frame 0.
            if (spriteData[(spriteData[(myIndex << 3) + 1] << 3) + 2] == 24) {
                setBarrierRun(spriteData[(myIndex << 3) + 1], 0);
            }

            if (spriteData[(spriteData[(myIndex << 3) + 1] << 3) + 2] == 27) {
                // For a platform lever, field 0 shows bit 0x10: frame 1 once its platform has been
                // started, 0 otherwise.
                if ((spriteData[(myIndex << 3) + 3] & 16) == 0) {
                    spriteData[(myIndex << 3) + 0] = 0;
                }
                else {
                    spriteData[(myIndex << 3) + 0] = 1;
                }
            }
        }
    }//releaseLever()

    public void checkEntityCollision() {
        //Computes collisions between every active entity and the player's two hit boxes.
        for (loopIndex = 0; loopIndex < playerSpriteCount; loopIndex++) {
            // playerSprites holds only entries with 0x2 clear when drawObjects filled it, but the
            // bit is tested again here because it may have changed since.
            if ((spriteData[(playerSprites[loopIndex] << 3) + 3] & 2) == 0) {
                // The first box is only probed while probeCodes[6] is 0. A nonzero value on
                // entry sends every entity straight to the second-box test.
                if (probeCodes[6] == 0) {
                    // While firing, the box is 30 px wide from x-12, otherwise 20 px from x-10.
                    // Both are 40 px high and shifted down by fallSpeed.
                    if (playerState == 5)
                    {
                        probeCodes[6] = computeHitType(playerPos[0] - 12, playerPos[1] + fallSpeed, (byte) 30,
                                (byte) 40, playerSprites[loopIndex],
                                spriteData[(playerSprites[loopIndex] << 3) + 6], (byte) 1);
                    } else {
                        probeCodes[6] = computeHitType(playerPos[0] - 10, playerPos[1] + fallSpeed, (byte) 20,
                                (byte) 40, playerSprites[loopIndex],
                                spriteData[(playerSprites[loopIndex] << 3) + 6], (byte) 1);
                    }
                    processSpriteState(loopIndex, 1, 6);
                    // After a first-box hit the scan restarts for the second box. The loop's
                    // increment resumes it at index 1.
                    if (probeCodes[6] != 0) {
                        firstHitIndex = loopIndex; //first box connected, remember which entity
                        loopIndex = 0;
                    }
                } else {
                    // The second box sits 1 px above playerPos[1] without fallSpeed. It skips the
                    // entity that hit the first box and stops probing once it has a result.
                    if (probeCodes[7] == 0 && firstHitIndex != loopIndex)
                    {
                        if (playerState == 5) {
                            probeCodes[7] = computeHitTypeQuick(playerPos[0] - 12, playerPos[1] - 1, (byte) 30,
                                    (byte) 40, playerSprites[loopIndex],
                                    spriteData[(playerSprites[loopIndex] << 3) + 6], (byte) 1);
                        } else {
                            probeCodes[7] = computeHitTypeQuick(playerPos[0] - 10, playerPos[1] - 1, (byte) 20,
                                    (byte) 40, playerSprites[loopIndex],
                                    spriteData[(playerSprites[loopIndex] << 3) + 6], (byte) 1);
                        }
                    }//end if
                    // Only code 15 from the second box is handed on to processSpriteState.
                    if (probeCodes[7] == 15) {
                        processSpriteState(loopIndex, 1, 7);
                    }
                }
                if (probeCodes[6] != 0 && probeCodes[7] != 0) //If both boxes have hit escape
                {
                    break;
                }
            }
        }//end for each entity

    }//end function

    /**
     * Probes 6 px to each side at playerPos[1]-1. A code of 6 on either side pushes x back by the
     * same 6 px, undoing a step into that tile.
     */
    public void checkWallCollision() {

        probeCodes[3] = getTileAt(playerPos[0] - 6, playerPos[1] - 1);//Left Checks
        probeCodes[4] = getTileAt(playerPos[0] + 6, playerPos[1] - 1);//Right Checks
        // Checkpoints are tested 40 px above the feet.
        markPassedCheckpoints(playerPos[0], playerPos[1] - 40, 1);
        if (probeCodes[3] == 6) {
            playerPos[0] += 6;
        }
        if (probeCodes[4] == 6) {
            playerPos[0] -= 6;
        }

        // Ground code 2 is consumed here, so later reads of probeCodes[0] see 0.
        if (probeCodes[0] == 2)
        {
            probeCodes[0] = 0;
        }

    }//checkWallCollision

    /**
     * figure 1 counts for the player and anything else for the companion. index selects a triple
     * in checkpointList.
     */
    public void passCheckpoint(int figure, int index) {
        if (figure == 1) {
            playerCheckpoints++;
        } else {
            companionCheckpoints++;
        }
        // The sound plays each time the counts become equal.
        if (playerCheckpoints == companionCheckpoints) {
            playSound(2, 0, soundVolume, 1);
        }

        // Only even sums 2 to 8 change restartCheckpoint. Odd sums keep the previous level, and the sum
        // is read before any forcing to 5 below.
        if (playerCheckpoints + companionCheckpoints == 2) {
            restartCheckpoint = 2;
        } else if (playerCheckpoints + companionCheckpoints == 4) {
            restartCheckpoint = 4;
        } else if (playerCheckpoints + companionCheckpoints == 6) {
            restartCheckpoint = 6;
        } else if (playerCheckpoints + companionCheckpoints == 8) {
            restartCheckpoint = 8;
        }

        // When the triple's third element is 1, the passing figure's count jumps to 5. If both
        // counts end up at 5, resetLevel marks triples 0..4 and its sum of 10 maps
        // restartCheckpoint to 0.
        if (checkpointList[(3 * index + 2)] == 1)
        {
            if (figure == 1) {
                playerCheckpoints = 5;
            } else {
                companionCheckpoints = 5;
            }
        }
    }//passCheckpoint

    /**
     * The parameter playerState shadows the field, so only playerPos[0] and the return value
     * change. entityX must already hold the hit entity's x.
     */
    public int pushBeside(int playerState, int myState) {
        if (playerState == 6) {
            // hitBoxes holds 4 bytes per state and the third is added here. For myState = 1
            // that is 32, so x = entityX + 42.
            playerPos[0] = entityX + hitBoxes[(myState << 2) + 2] + 10;
            playerState =  6;
        } else {
            // Any other input puts x 10 px before entityX and returns 5.
            playerPos[0] = entityX - 10;
            playerState = 5;
        }
        return playerState;
    }//pushBeside

    /**
     * side is passed to pushBeside as its playerState argument, so a side of 6 pushes past the
     * entity and any other value stops just before it.
     */
    public int classifySideHit(int side, int base, int kind, int effect) {
        // An entry whose type plus field 0 is 12 to 15 classifies as 0, unless its type is 27.
        // base is the byte offset of the entry, already multiplied by 8.
        if (spriteData[base + 2] != 27 && (spriteData[base + 2] + spriteData[base + 0] == 12
                || spriteData[base + 2] + spriteData[base + 0] == 13 || spriteData[base + 2] + spriteData[base + 0] == 14 || spriteData[base + 2] + spriteData[base + 0] == 15)) {
            return 0;
        } else {
            // Flag 0x2 is set while firing. Only then do the per-type codes apply, and a type not
            // listed falls to the final return 0.
            if ((flags & 2) != 0)
            {
                // While firing, type 0 gives 8, type 35 gives 24, type 34 gives 25, and types 1
                // and 11 give side back unchanged.
                if (spriteData[base + 2] == 0) {
                    return 8;
                } else if (spriteData[base + 2] == 35) {
                    return 24;
                } else if (spriteData[base + 2] == 34) {
                    return 25;
                } else if (spriteData[base + 2] == 1)
                {
                    return side;
                } else if (spriteData[base + 2] == 11)
                {
                    return side;
                } else if (spriteData[base + 2] == 2) {
                    // Type 2 with field 7 equal to 0 gives 10. Otherwise kind 1 pushes beside and
                    // any other kind gives 2.
                    if (spriteData[base + 7] == 0) {
                        return 10;
                    }
                    else if (kind == 1) {

                        return pushBeside(side, effect);
                    }
                    else {
                        return 2;
                    }
                }
                else if (spriteData[base + 2] == 4)
                {
                    // Type 4 with field 0 equal to 0 gives 15, and otherwise behaves like type 2.
                    if (spriteData[base + 0] == 0) {
                        return 15;
                    } else if (kind == 1) {
                        return pushBeside(side, effect);
                    }
                    else {
                        return 2;
                    }
                }
            }

            else {
                // When not firing, every entity not excluded above pushes beside for kind 1 and
                // gives 2 otherwise.
                if (kind == 1) {
                    return pushBeside(side, effect);
                }
                else {
                    return 2;
                }
            }//end else

        }//end else
        return 0;
    }//classifySideHit

    /**
     * spriteStart is a byte offset into spriteData, already multiplied by 8.
     */
    public int collectItem(int spriteStart) {
        if (spriteData[spriteStart + 2] == 10) {
            return 7;
        } else if (spriteData[spriteStart + 2] == 35) {
            // Type 35 is worth 9 coins. drawHud turns each 50 into a life.
            coinCount += 9;
            return 7;
        } else if (spriteData[spriteStart + 2] == 33) {
            return 23;
        } else {
            // Any other type is hidden with bit 0x1 and retyped to 0, so the scans and drawObjects
            // skip it from then on. It adds one life.
            spriteData[spriteStart + 3] |= 1;
            spriteData[spriteStart + 2] = 0;
            lifeCount++;
            return 0;
        }
    }//collectItem

    /**
     * The loopIndex parameter shadows the field. It is an item index, and its record starts at
     * loopIndex << 3.
     */
    public void readCompanionStart(int loopIndex) {
        // x is two unsigned bytes, low byte first. Bytes 32 and 3 give 32 + 768 = 800.
        playerPos[2] = toUnsigned(itemData[(loopIndex << 3) + 0]);
        playerPos[2] += toUnsigned(itemData[(loopIndex << 3) + 1]) << 8;
        playerPos[3] = toUnsigned(itemData[(loopIndex << 3) + 2]);
        playerPos[3] += toUnsigned(itemData[(loopIndex << 3) + 3]) << 8;
        // Byte 4 is added to y. For example, y bytes 180 and 0 with byte 4 equal to 16 give 196.
        playerPos[3] += toUnsigned(itemData[(loopIndex << 3) + 4]);
    }//readCompanionStart()

    public void readPlayerStart(int loopIndex) {
        playerPos[0] = toUnsigned(itemData[(loopIndex << 3) + 0]);
        playerPos[0] += toUnsigned(itemData[(loopIndex << 3) + 1]) << 8;
        playerPos[1] = toUnsigned(itemData[(loopIndex << 3) + 2]);
        playerPos[1] += toUnsigned(itemData[(loopIndex << 3) + 3]) << 8;
        // Same layout as readCompanionStart, but the result goes to playerPos[0..1] instead of [2..3].
        playerPos[1] += toUnsigned(itemData[(loopIndex << 3) + 4]);
    }//readPlayerStart()

    /**
     * Facing flag 0x8 selects state 0, otherwise state 1. animFrame restarts at 0 either way.
     */
    public void initState() {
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
        // y=70: tile (6,4), in-block (2,0), block (1,1), tileX=96, tileY=64.
        tileCol = x >> 4;
        // tileLine, blockCol, blockRow, tileAttr, tileX and tileY are shared fields, so each call
        // overwrites the previous call's results.
        tileLine = y >> 4;
        blockCol = (tileCol & 3);
        blockRow = (tileLine & 3);
        // From here, tileCol and tileLine hold block coordinates, 64 px per block.
        tileCol = tileCol >> 2;
        tileLine = tileLine >> 2;
        // blockIndex is laid out row-major with mapBlocksW blocks per row.
        tick = tileCol + ((tileLine) * mapBlocksW);
        // Each block owns 16 bytes of tilePatterns, one per tile, ordered by row then column.
        tileAttr = (blockIndex[tick] << 4) + blockCol + (blockRow << 2);

        // Two lookups: the pattern byte gives the tile id, and its attribute entry is masked to
        // 0..15.
        tileAttr = tilePatterns[tileAttr];
        tileAttr = tileAttributes[tileAttr] & 15;
        // tileY receives the tile's top pixel row.
        tileY = (tileLine << 6) + (blockRow << 4);
        tileX = (tileCol << 6) + (blockCol << 4);
        return (byte) tileAttr;
    }//getTileAt

    
    public GameCanvas(AppMidlet app) {
        // Passes the application object on to GameScreen unchanged.
        super(app);
    }
}
