/*
 * Collision tests between a box and the level object in a slot return byte hit codes, and
 * processSpriteState then acts on codes held in probeCodes. Both hit tests start the same way:
 * they read the object's position from spriteX and spriteY, add a four-byte row of hitBoxes chosen
 * by effect, and leave entityX, entityY, spriteOffset, hitDeltaY and hitWindow in fields. The
 * reactions that depend on the level are left to subclasses, which get slots or byte offsets into
 * spriteData, where each slot owns 8 bytes. markPassedCheckpoints walks checkpointList and calls
 * passCheckpoint at most once per entry for each figure bit. playerPos, flags and fallSpeed are
 * shared between the tests and the reactions.
 */
package app;

/**
 * Main game canvas: collision tests between the player and level objects and
 * the reactions to the resulting hit codes.
 */
public abstract class GameScreen extends MainCanvas implements Runnable {

    /**
     * Tests the box at (x, y) of size w by h against the object in the given slot
     * and returns a hit code, 0 for no hit.
     */
    public byte computeHitType(int x, int y, byte w, byte h, byte slot, byte effect, byte kind) {
        // Each slot owns 8 bytes in spriteData: byte 2 is the type, byte 0 is added to the type in
        // the sum tests, and byte 5 shifts y. entityX, entityY, spriteOffset, hitDeltaY and
        // hitWindow are fields, so after the call they hold this test's values.
        spriteOffset = slot * 8;
        // A hitBoxes row starts at effect << 2 and holds an x offset, a y offset, a width and a
        // height. For example, effect 2 reads hitBoxes[8] through hitBoxes[11].
        entityX = spriteX[slot];
        entityY = spriteY[slot];
        entityX += hitBoxes[(effect << 2) + 0];
        // Only type 27 also shifts x by byte 0. The y term is the same in both branches.
        if (spriteData[spriteOffset + 2] == 27) {
            entityX += spriteData[spriteOffset + 0];
            entityY += hitBoxes[(effect << 2) + 1] + spriteData[spriteOffset + 5];
        } else {
            entityY += hitBoxes[(effect << 2) + 1] + spriteData[spriteOffset + 5];
        }
        // Kind 1 pushes the top edge down by 8 and other kinds push it down by 4, so the same
        // object sits at a different height for each kind.
        if (kind == 1) {
            entityY += 8;
        } else {
            entityY += 4;
        }
        // Four cases skip the main test and go to the item branch: type 10, type 33, and a type
        // plus byte 0 equal to 10 or 16, unless the type is 27. For example, type 12 with byte 0
        // at 4 sums to 16 and is treated as an item.
        if (spriteData[spriteOffset + 2] != 10
                && (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] != 10 || spriteData[spriteOffset + 2] == 27)
                && spriteData[spriteOffset + 2] != 33
                && (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] != 16 || spriteData[spriteOffset + 2] == 27)) {
            // The box overlaps horizontally when its left edge lies inside the object, its right
            // edge lies inside, or it spans the whole width. For example, with entityX 100 and
            // width 20, a box at x 95 with w 10 ends at 105, which lies inside 100..120.
            if (x >= entityX && x <= entityX + hitBoxes[(effect << 2) + 2]
                    || x + w >= entityX && x + w <= entityX + hitBoxes[(effect << 2) + 2]
                    || x < entityX && x + w >= entityX + hitBoxes[(effect << 2) + 2]) {
                // The difference is narrowed to a byte, so it only stays exact between -128 and
                // 127.
                hitDeltaY = (byte) (y - entityY);
                if (kind == 1) {
                    hitWindow = (byte) fallSpeed;
                } else {
                    hitWindow = 8;
                }
                // A landing needs y to be at most hitWindow below the top edge and less than 4
                // above it. For kind 0 with entityY 60, a y of 66 gives 6, which is at most 8, so
                // it counts as landing. For kind 1 the window is fallSpeed, so a fallSpeed of -4
                // or less allows no landing.
                if (hitDeltaY <= hitWindow && hitDeltaY > -4) {
                    // For kinds other than 1, these types return before the centre test below,
                    // which means their result does not depend on playerPos[0].
                    if (kind != 1) {
                        if (spriteData[spriteOffset + 2] == 4 && spriteData[spriteOffset + 0] == 0) {
                            return 15;
                        }
                        if (spriteData[spriteOffset + 2] == 2) {
                            // Kinds other than 1 snap playerPos[3] to the top edge, and kind 1
                            // snaps playerPos[1].
                            playerPos[3] = entityY;
                            return 10;
                        }
                        if (spriteData[spriteOffset + 2] == 27) {
                            playerPos[3] = entityY;
                            spriteData[spriteOffset + 1] = 1;
                            // Sets byte 1 of the object to 1. Code 22 is given only when the slot
                            // is one of the two in movingPlatforms; other type 27 objects give code
                            // 2.
                            if (movingPlatforms[0] != slot && movingPlatforms[1] != slot) {
                                return 2;
                            }
                            return 22;
                        }
                        if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 14 && spriteData[spriteOffset + 2] != 27
                                || spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 15 && spriteData[spriteOffset + 2] != 27) {
                            if (y > entityY + 17) {
                                return 0;
                            }
                            playerPos[3] = entityY;
                            return 2;
                        }
                    }
                    // The second horizontal test uses playerPos[0] - 5 and half the width instead
                    // of x. For example, playerPos[0] 110 and w 10 test 105..110 against the
                    // object. When this test fails, the method returns 0 even inside the landing
                    // window.
                    int deltaX = playerPos[0] - 5;
                    if (deltaX + (w >> 1) >= entityX && deltaX + (w >> 1) <= entityX + hitBoxes[(effect << 2) + 2]
                            || deltaX < entityX && deltaX + (w >> 1) >= entityX + hitBoxes[(effect << 2) + 2]
                            || deltaX >= entityX && deltaX <= entityX + hitBoxes[(effect << 2) + 2]
                            || deltaX >= entityX && deltaX + (w >> 1) <= entityX + hitBoxes[(effect << 2) + 2]) {
                        // Types 25 and 28 return 20 and 21 without snapping. Every other type
                        // snaps to the top edge unless bit 0 of flags is set, and then goes
                        // through the chain below.
                        if (spriteData[spriteOffset + 2] != 25 && spriteData[spriteOffset + 2] != 28) {
                            if ((flags & 1) == 0) {
                                if (kind == 1) {
                                    playerPos[1] = entityY;
                                } else {
                                    playerPos[3] = entityY;
                                }
                            }
                        } else {
                            if (spriteData[spriteOffset + 2] == 25) {
                                return 20;
                            }
                            if (spriteData[spriteOffset + 2] == 28) {
                                return 21;
                            }
                        }
                        // The first match wins. Exact type checks are mixed with sums of the type
                        // and byte 0, so changing the order changes which code an object gives.
                        if (spriteData[spriteOffset + 2] == 0) {
                            return 8;
                        }
                        if (spriteData[spriteOffset + 2] == 35) {
                            return 24;
                        }
                        if (spriteData[spriteOffset + 2] == 34) {
                            return 25;
                        }
                        if (spriteData[spriteOffset + 2] == 27) {
                            if (kind == 1) {
                                playerPos[1] = entityY;
                                return 22;
                            }
                            playerPos[3] = entityY;
                            spriteData[spriteOffset + 1] = 1;
                            if (movingPlatforms[0] != slot && movingPlatforms[1] != slot) {
                                return 2;
                            }
                            return 22;
                        }
                        if (spriteData[spriteOffset + 2] == 1) {
                            return 9;
                        }
                        if (spriteData[spriteOffset + 2] == 2) {
                            return 10;
                        }
                        // Codes 1 and 2 are the generic landing results for kind 1 and other
                        // kinds. Type 11 gives them directly, and the fallback at the end of the
                        // chain gives them too.
                        if (spriteData[spriteOffset + 2] == 11) {
                            if (kind == 1) {
                                return 1;
                            }
                            return 2;
                        }
                        if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 14 && spriteData[spriteOffset + 2] != 27
                                || spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 15 && spriteData[spriteOffset + 2] != 27) {
                            if (kind == 1) {
                                return 1;
                            }
                            if (y > entityY + 17) {
                                return 0;
                            }
                            playerPos[3] = entityY;
                            return 2;
                        }
                        // A sum of 12 or 13 gives code 12 on a landing, but in the side branch the
                        // same sums give 0.
                        if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 12 && spriteData[spriteOffset + 2] != 27
                                || spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 13 && spriteData[spriteOffset + 2] != 27) {
                            return 12;
                        }
                        if (spriteData[spriteOffset + 2] == 3) {
                            return 13;
                        }
                        if (spriteData[spriteOffset + 2] == 6) {
                            return 14;
                        }
                        if (spriteData[spriteOffset + 2] == 4) {
                            return 15;
                        }
                        // A sum of 24 gives 18, and a sum of 36 gives 0 even though the boxes
                        // overlap.
                        if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 24 && spriteData[spriteOffset + 2] != 27) {
                            return 18;
                        }
                        if (spriteData[spriteOffset + 2] == 26) {
                            return 19;
                        }
                        if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 36 && spriteData[spriteOffset + 2] != 27) {
                            return 0;
                        }
                        if (kind == 1) {
                            return 1;
                        }
                        return 2;
                    }
                } else if ((entityY < y || entityY < y - h)
                        && (entityY + hitBoxes[(effect << 2) + 3] > y || entityY + hitBoxes[(effect << 2) + 3] > y - h)) {
                    // This branch is reached with horizontal overlap but no landing. It needs the
                    // object's span from entityY to entityY plus its height to reach past y or y -
                    // h. For example, entityY 60 with height 16, and y 70 with h 20: 60 < 70 and
                    // 76 > 70, so the box is touching a side.
                    if (kind != 1) {
                        if (spriteData[spriteOffset + 2] == 2) {
                            playerPos[3] = entityY;
                            return 10;
                        }
                        if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 14 && spriteData[spriteOffset + 2] != 27
                                || spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 15 && spriteData[spriteOffset + 2] != 27) {
                            if (y > entityY + 17) {
                                return 0;
                            }
                            playerPos[3] = entityY;
                            return 2;
                        }
                    }
                    // Type 28 gives 21 for any kind. Type 25 gives 20 only for kind 1; for other
                    // kinds it continues down to classifySideHit.
                    if (spriteData[spriteOffset + 2] == 28) {
                        return 21;
                    }
                    if (spriteData[spriteOffset + 2] == 25 && kind == 1) {
                        return 20;
                    }
                    if (spriteData[spriteOffset + 2] == 26) {
                        return 19;
                    }
                    if (spriteData[spriteOffset + 2] == 6) {
                        return 14;
                    }
                    if (spriteData[spriteOffset + 2] == 3) {
                        return 13;
                    }
                    if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 24 && spriteData[spriteOffset + 2] != 27) {
                        return 18;
                    }
                    if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 36 && spriteData[spriteOffset + 2] != 27) {
                        return 0;
                    }
                    if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 14 && spriteData[spriteOffset + 2] != 27
                            || spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 15 && spriteData[spriteOffset + 2] != 27) {
                        if (kind == 1) {
                            return 0;
                        }
                        if (y > entityY + 17) {
                            return 0;
                        }
                        playerPos[3] = entityY;
                        return 2;
                    }
                    if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 12 && spriteData[spriteOffset + 2] != 27
                            || spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 13 && spriteData[spriteOffset + 2] != 27) {
                        return 0;
                    }
                    // Side hits on anything but type 27 go to classifySideHit with 5 when the box
                    // starts left of the object, and with 6 otherwise.
                    if (spriteData[spriteOffset + 2] != 27) {
                        if (x < entityX) {
                            return (byte) classifySideHit(5, spriteOffset, kind, effect);
                        }
                        return (byte) classifySideHit(6, spriteOffset, kind, effect);
                    }
                    // On a type 27 side contact, kind 1 gets 0. Other kinds shift entityX right by
                    // 4, and that shifted value stays in the field after the call. They then
                    // repeat the centre test using x and half of w.
                    if (kind != 1) {
                        entityX += 4;
                        // For example, entityX 100 becomes 104. With width 20 and x 110, w 10, the
                        // point x + 5 = 115 lies inside 104..124, so the object is marked and the
                        // box snaps.
                        if (x + (w >> 1) >= entityX && x + (w >> 1) <= entityX + hitBoxes[(effect << 2) + 2]
                                || x < entityX && x + (w >> 1) >= entityX + hitBoxes[(effect << 2) + 2]
                                || x >= entityX && x <= entityX + hitBoxes[(effect << 2) + 2]
                                || x >= entityX && x + (w >> 1) <= entityX + hitBoxes[(effect << 2) + 2]) {
                            playerPos[3] = entityY;
                            spriteData[spriteOffset + 1] = 1;
                            if (movingPlatforms[0] != slot && movingPlatforms[1] != slot) {
                                return 2;
                            }
                            return 22;
                        }
                    }
                }
            }
        } else {
            // hitWindow is reused as padding. When type plus byte 0 is 16, the 20 by 16 box
            // grows to 24 by 20.
            hitWindow = 0;
            if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 16) {
                hitWindow = 4;
            }
            // y is the box's bottom and y - h its top. The item is touched when its top edge or
            // its padded bottom edge lies strictly between them. For example, entityY 50 with y 60
            // and h 20 gives 40 < 50 < 60, so it is a hit.
            if ((x >= entityX && x <= entityX + hitBoxes[10] + hitWindow
                    || x + w >= entityX && x + w <= entityX + hitBoxes[10] + hitWindow
                    || x < entityX && x + w >= entityX + hitBoxes[10] + hitWindow)
                    && (entityY < y && entityY > y - h
                            || entityY + (hitBoxes[11] + hitWindow) < y && entityY + (hitBoxes[11] + hitWindow) > y - h)) {
                // collectItem receives the byte offset slot * 8, not the slot, and its int result
                // is narrowed to a byte.
                return (byte) collectItem(spriteOffset);
            }
        }
        return 0;
    }

    /**
     * Reduced collision test used for the upward direction; returns a hit code,
     * 0 for no hit.
     */
    public byte computeHitTypeQuick(int x, int y, byte w, byte h, byte slot, byte effect, byte kind) {
        // Unlike computeHitType, kinds other than 1 get no extra 4 on y, hitWindow is set to
        // fallSpeed for every kind, and hitDeltaY is set before the type test.
        spriteOffset = slot * 8;
        entityX = spriteX[slot];
        entityY = spriteY[slot];
        entityX += hitBoxes[(effect << 2) + 0];
        if (spriteData[spriteOffset + 2] == 27) {
            entityX += spriteData[spriteOffset + 0];
            entityY += hitBoxes[(effect << 2) + 1] + spriteData[spriteOffset + 5];
        } else {
            entityY += hitBoxes[(effect << 2) + 1] + spriteData[spriteOffset + 5];
        }
        if (kind == 1) {
            entityY += 8;
        }
        hitWindow = (byte) fallSpeed;
        hitDeltaY = (byte) (y - entityY);
        // Only type 10, and a sum of 10 other than type 27, go to the item branch here. Type 33
        // and a sum of 16 go through the main test.
        if (spriteData[spriteOffset + 2] != 10
                && (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] != 10 || spriteData[spriteOffset + 2] == 27)) {
            if (x >= entityX && x <= entityX + hitBoxes[(effect << 2) + 2]
                    || x + w >= entityX && x + w <= entityX + hitBoxes[(effect << 2) + 2]
                    || x < entityX && x + w >= entityX + hitBoxes[(effect << 2) + 2]) {
                // A landing needs a difference strictly above 0 and at most fallSpeed. For
                // example, fallSpeed 6 with entityY 60 and y 63 gives 3, which is a landing. With
                // fallSpeed at 0 or below, only the side test can match.
                if (hitDeltaY <= fallSpeed && hitDeltaY > 0) {
                    int deltaX = playerPos[0] - 5;
                    if (deltaX + (w >> 1) >= entityX && deltaX + (w >> 1) <= entityX + hitBoxes[(effect << 2) + 2]
                            || deltaX < entityX && deltaX + (w >> 1) >= entityX + hitBoxes[(effect << 2) + 2]
                            || deltaX >= entityX && deltaX <= entityX + hitBoxes[(effect << 2) + 2]
                            || deltaX >= entityX && deltaX + (w >> 1) <= entityX + hitBoxes[(effect << 2) + 2]) {
                        // The snap writes playerPos[1] whatever the kind. Type 28 neither snaps
                        // nor returns here, so it continues through the chain.
                        if (spriteData[spriteOffset + 2] != 25 && spriteData[spriteOffset + 2] != 28) {
                            if ((flags & 1) == 0) {
                                playerPos[1] = entityY;
                            }
                        } else if (spriteData[spriteOffset + 2] == 25) {
                            return 20;
                        }
                        if (spriteData[spriteOffset + 2] == 0) {
                            return 8;
                        }
                        if (spriteData[spriteOffset + 2] == 35) {
                            return 24;
                        }
                        if (spriteData[spriteOffset + 2] == 34) {
                            return 25;
                        }
                        // Type 27 gives 1 here instead of 22 or 2, and byte 1 of the object is
                        // left unchanged.
                        if (spriteData[spriteOffset + 2] == 27) {
                            return 1;
                        }
                        if (spriteData[spriteOffset + 2] == 1) {
                            return 9;
                        }
                        if (spriteData[spriteOffset + 2] == 2) {
                            return 10;
                        }
                        if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 14 && spriteData[spriteOffset + 2] != 27
                                || spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 15 && spriteData[spriteOffset + 2] != 27
                                || spriteData[spriteOffset + 2] == 11) {
                            return 1;
                        }
                        if (spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 12 && spriteData[spriteOffset + 2] != 27
                                || spriteData[spriteOffset + 2] + spriteData[spriteOffset + 0] == 13 && spriteData[spriteOffset + 2] != 27) {
                            return 12;
                        }
                        if (spriteData[spriteOffset + 2] == 3) {
                            return 13;
                        }
                        if (spriteData[spriteOffset + 2] == 6) {
                            return 14;
                        }
                        if (spriteData[spriteOffset + 2] == 4) {
                            return 15;
                        }
                        // Every landing that no case above matches gives code 1.
                        return 1;
                    }
                } else if ((entityY < y || entityY < y - h)
                        && (entityY + hitBoxes[(effect << 2) + 3] > y || entityY + hitBoxes[(effect << 2) + 3] > y - h)) {
                    // On a side contact, types 6 and 3 give 14 and 13. Every other type, type 27
                    // included, goes to classifySideHit.
                    if (spriteData[spriteOffset + 2] == 6) {
                        return 14;
                    }
                    if (spriteData[spriteOffset + 2] == 3) {
                        return 13;
                    }
                    if (x < entityX) {
                        // classifySideHit always gets kind 1 here, whatever kind was passed.
                        return (byte) classifySideHit(5, spriteOffset, 1, effect);
                    }
                    return (byte) classifySideHit(6, spriteOffset, 1, effect);
                }
            }
        } else if ((x >= entityX && x <= entityX + hitBoxes[10] || x + w >= entityX && x + w <= entityX + hitBoxes[10])
                && (entityY < y && entityY > y - h || entityY + hitBoxes[11] < y && entityY + hitBoxes[11] > y - h)) {
            // This item test has no padding, and its horizontal test has no case for a box that
            // spans the whole item.
            return (byte) collectItem(spriteOffset);
        }
        return 0;
    }

    /**
     * Each of the 6 entries in checkpointList takes 3 shorts, with the slot first and x second; an x
     * of -1 skips the entry. An entry whose x is below figureX gets a bit in byte 3 of its object: 8
     * when figure is 1, 0x40 otherwise.
     */
    public void markPassedCheckpoints(int figureX, int figureY, int figure) {
        for (loopIndex = 0; loopIndex < 6; ++loopIndex) {
            // The -1 test has to come first in effect: -1 is below any figureX of 0 or more, so
            // the x test alone would not skip the entry.
            if (checkpointList[3 * loopIndex + 1] != -1 && checkpointList[3 * loopIndex + 1] < figureX) {
                if (figure == 1) {
                    if ((spriteData[checkpointList[3 * loopIndex + 0] * 8 + 3] & 8) == 0) {
                        // The bit is tested and set before passCheckpoint, so passCheckpoint runs once
                        // per entry and bit, not once per frame. loopIndex is a field, so any
                        // write to it during passCheckpoint changes which entries this loop visits.
                        spriteData[checkpointList[3 * loopIndex + 0] * 8 + 3] |= 8;
                        passCheckpoint(figure, loopIndex);
                    }
                } else if ((spriteData[checkpointList[3 * loopIndex + 0] * 8 + 3] & 0x40) == 0) {
                    // Figures other than 1 use bit 0x40 and figure 1 uses bit 8, so each figure
                    // passes the same checkpoint independently, once.
                    spriteData[checkpointList[3 * loopIndex + 0] * 8 + 3] |= 0x40;
                    passCheckpoint(figure, loopIndex);
                }
            }
        }
    }

    /**
     * A figure of 1 reads the code from probeCodes[hit] and the slot from playerSprites[index].
     * Any other value reads probeCodes[10] and companionSprites[index], and signals through
     * probeCodes[8] instead of probeCodes[0].
     */
    public void processSpriteState(int index, int figure, int hit) {
        if (figure == 1) {
            // Codes 7 and 23 both set bit 0 of byte 3 of the object. Code 7 also counts a coin,
            // and code 23 sets bit levelIndex of bonusBits, for example 0x08 when levelIndex is 3.
            if (probeCodes[hit] == 7 || probeCodes[hit] == 23) {
                spriteData[playerSprites[index] * 8 + 3] |= 1;
                if (probeCodes[hit] == 7) {
                    coinCount++;
                } else {
                    // The compound assignment narrows to byte, so a levelIndex from 8 to 31 leaves
                    // bonusBits unchanged.
                    bonusBits |= 1 << levelIndex;
                    ++bonusCollected;
                    bonusFound = 1;
                }
            } else if (probeCodes[hit] == 24 || probeCodes[hit] == 25
                    || probeCodes[hit] == 8) {
                // Codes 24, 25 and 8 start a jump with fallSpeed -9, but only while bit 1 of flags
                // is clear. playerState becomes 2 when bit 3 of flags is set and 3 otherwise.
                if ((flags & 2) == 0) {
                    flags |= 1;
                    flags &= ~4;
                    jumpPhase = 1;
                    blinkTimer = 0;
                    fallSpeed = -9;
                    jumpDirection = 0;
                    if ((flags & 8) != 0) {
                        playerState = 2;
                    } else {
                        playerState = 3;
                    }
                    animFrame = 0;
                    probeCodes[0] = 0;
                }

                // The code is read again after probeCodes[0] was cleared above, so when
                // hit is 0 a 24 or 25 lands in the last branch and sets byte 0 to 32.
                if (probeCodes[hit] == 24) {
                    // Byte 5 is the y shift added in both hit tests, so setting it to 8 moves this
                    // object's hit box down by 8.
                    spriteData[playerSprites[index] * 8 + 0] = -3;
                    spriteData[playerSprites[index] * 8 + 1] = 10;
                    spriteData[playerSprites[index] * 8 + 5] = 8;
                } else if (probeCodes[hit] == 25) {
                    spriteData[playerSprites[index] * 8 + 1] = 10;
                    spriteData[playerSprites[index] * 8 + 5] = 8;
                    spriteData[playerSprites[index] * 8 + 0] = -2;
                } else {
                    spriteData[playerSprites[index] * 8 + 0] = 32;
                }

                // The object takes the first of the two effectSlots that holds -1, and its timer
                // starts at 0. When both slots are taken, nothing is recorded.
                for (loopIndex = 0; loopIndex < 2; ++loopIndex) {
                    if (effectSlots[loopIndex] == -1) {
                        effectSlots[loopIndex] = playerSprites[index];
                        effectTimers[loopIndex] = 0;
                        break;
                    }
                }
            } else if (probeCodes[hit] == 9) {
                // Code 9 jumps twice as hard as codes 24, 25 and 8, with fallSpeed -18. It also
                // clears bit 1 of flags and actionTicks.
                if ((flags & 4) != 0) {
                    flags &= ~4;
                }
                flags |= 1;
                flags &= ~4;
                jumpPhase = 1;
                blinkTimer = 0;
                fallSpeed = -18;
                probeCodes[0] = 0;
                // Because the code is rewritten to 1, a repeat call with the same hit takes the
                // final branch instead of jumping again.
                probeCodes[hit] = 1;
                animFrame = 0;
                jumpDirection = 0;
                flags &= ~2;
                actionTicks = 0;
                if ((flags & 8) != 0) {
                    playerState = 2;
                } else {
                    playerState = 3;
                }
            } else if (probeCodes[hit] == 21) {
                // After the code is cleared to 0, a repeat call takes the final branch, which
                // clears playerLeverHeld again for a type 28 object, unless the code is set again
                // in between.
                playerLeverHeld = 1;
                spriteData[playerSprites[index] * 8 + 0] = 1;
                probeCodes[hit] = 0;
                // Byte 1 of the lever object is read as another slot number, and that slot's type
                // is tested.
                if (spriteData[spriteData[playerSprites[index] * 8 + 1] * 8 + 2] == 26
                        || spriteData[spriteData[playerSprites[index] * 8 + 1] * 8 + 2] == 24) {
                    // The camera moves only when playerPos[2] is within 90 of playerPos[0]. For
                    // example, 100 and 160 give a distance of 60, so the target becomes 160, and y
                    // becomes playerPos[3] - 40.
                    distance = playerPos[2] - playerPos[0];
                    if (distance < 0) {
                        distance = -distance;
                    }
                    if (distance < 90) {
                        cameraTargetX = playerPos[2];
                        cameraTargetY = playerPos[3] - 40;
                    }
                }
                // pressLever runs after byte 0 is set to 1 and after the camera update, so it sees
                // both.
                pressLever(playerSprites[index]);
            } else if (probeCodes[hit] == 15) {
                // Codes 15 and 10 hand the slot to a subclass and rewrite the code to 1.
                pressSwitch(playerSprites[index]);
                probeCodes[hit] = 1;
            } else if (probeCodes[hit] == 10) {
                triggerBridge(playerSprites[index]);
                probeCodes[hit] = 1;
            } else if (probeCodes[hit] == 13 || probeCodes[hit] == 14) {
                linkedSprites[0] = playerSprites[index];
                probeCodes[hit] = 0;
                // The code is cleared and probeCodes[0] is set to 16, after linkedSprites[0] has
                // taken the slot.
                probeCodes[0] = 16;
            } else if (probeCodes[hit] == 22) {
                // Code 22 is left in probeCodes, so each call with the same hit records the slot
                // again.
                activeSprite = playerSprites[index];
            } else if (probeCodes[hit] == 18 || probeCodes[hit] == 19) {
                probeCodes[hit] = 0;
                probeCodes[0] = 16;
            } else {
                // Any other code, including 1, resets activeSprite to -1. It also clears
                // playerLeverHeld for type 28, and zeroes byte 0 for type 25.
                if (spriteData[playerSprites[index] * 8 + 2] == 28) {
                    playerLeverHeld = 0;
                }
                activeSprite = -1;
                if (spriteData[playerSprites[index] * 8 + 2] == 25) {
                    spriteData[playerSprites[index] * 8 + 0] = 0;
                }
            }
        } else if (probeCodes[10] == 21) {
            // For other figures the code comes from probeCodes[10]. Here 15 and 10 are rewritten
            // to 2 instead of 1, and codes 13 and 14 signal 17 through probeCodes[8].
            companionLeverHeld = 1;
            spriteData[companionSprites[index] * 8 + 0] = 1;
            probeCodes[10] = 0;
            pressLever(companionSprites[index]);
        } else if (probeCodes[10] == 15) {
            pressSwitch(companionSprites[index]);
            probeCodes[10] = 2;
        } else if (probeCodes[10] == 12) {
            // Code 12 is cleared with no other effect.
            probeCodes[10] = 0;
        } else if (probeCodes[10] == 13 || probeCodes[10] == 14) {
            probeCodes[10] = 0;
            probeCodes[8] = 17;
            linkedSprites[0] = companionSprites[index];
        } else if (probeCodes[10] == 10) {
            triggerBridge(companionSprites[index]);
            probeCodes[10] = 2;
        } else if (probeCodes[10] == 18 || probeCodes[10] == 19) {
            // probeCodes[10] keeps 18 or 19, so this branch runs again on each call until the
            // code changes.
            probeCodes[8] = 17;
        } else if (probeCodes[10] != 22 && spriteData[companionSprites[index] * 8 + 2] == 28) {
            // Unlike the figure 1 branch, this case leaves activeSprite unchanged and only clears
            // companionLeverHeld for a type 28 object.
            companionLeverHeld = 0;
        }
    }

    /**
     * The app object is passed on unchanged to MainCanvas.
     */
    public GameScreen(AppMidlet app) {
        super(app);
    }

    // implemented by the subclasses
    public abstract void pressSwitch(int x);

    /**
     * Receives a slot number, not a byte offset. The caller then rewrites the code to 1 or 2.
     */
    public abstract void triggerBridge(int myIndex);

    /**
     * Receives a slot number after byte 0 of that object has been set to 1 and the held flag for
     * the figure has been raised.
     */
    public abstract void pressLever(int myIndex);

    /**
     * Receives the entry index 0 to 5 in checkpointList, not the slot, and runs after the figure's
     * bit has been set.
     */
    public abstract void passCheckpoint(int figure, int index);

    /**
     * side is 5 when the box starts left of the object and 6 otherwise. base is the byte offset
     * slot * 8, and the int result is narrowed to a byte by both callers.
     */
    public abstract int classifySideHit(int side, int base, int kind, int effect);

    /**
     * Receives the byte offset slot * 8 of the touched object, and its result becomes the hit code
     * once narrowed to a byte.
     */
    public abstract int collectItem(int spriteStart);
}
