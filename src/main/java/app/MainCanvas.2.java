package app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

/**
 * The game canvas: menus, name input, saved settings and resource loading.
 */
public class MainCanvas extends GameCanvas implements Runnable {
    public long lastTime;
    public Command command;
    public int keyRepeat = 0;
    /** Off-screen graphics the menus are drawn on. */
    public Graphics backBuffer;
    public Graphics screenGraphics;
    public int tick2 = 0;
    public int difficulty2 = 1;
    public byte loadedIndex;
    public byte soundCount;
    public byte[] dataBytes;
    public byte entryCount;
    public byte[] levelData2;
    public StringBuffer[] labels;
    public short[] entryOffsets;
    public Player[] players;
    public int soundMode = 0;
    public static Font font;
    public static int maxCharWidth;
    public static StringBuffer[] messages;
    public int mode;
    public int subMode;
    public int[] itemX;
    public int[] itemY;
    /** Keys currently held down. */
    public int cursorIndex;
    /** Keys pressed in this frame. */
    public int keyState;
    /** Key code of the last key press. */
    public int keyCode;
    public int animFrame2;
    public Random random;
    public Random randomB;
    public int counter;
    public int step;
    public TiledLayer tiledLayer;
    public Image image;
    public int[] values;
    public byte flag;
    public short[] shortData;
    public byte currentSelection = -1;
    public int stage;
    public byte[] cacheSlots;
    public short[][] frameOffsetX;
    public short[][] frameOffsetY;
    public short[][] frameWidths;
    public short[][] frameHeights;
    public short[][] frameAnchorX;
    public short[][] frameAnchorY;
    public Image[] sheetImages;
    public byte columnCount;
    /** Text bank loaded for each text slot, -1 when none. */
    public byte[] keyMap;
    public StringBuffer[][] textBanks;
    public int[][] pageOffsets;
    public int cursorOffset = 0;
    /** Three-letter player name. */
    public char[] charBuffer;
    public char[] charset;
    public int saveSlot;
    public byte highestUnlocked;
    public byte bonusCollected = 0;
    public byte defaultFlags = 0;
    public byte clipFlag = 0;
    public byte alphaLevel = 1;
    public byte doorFlag = 0;
    public byte initDone = 0;
    public byte armorFlag = 0;
    public int animStep = 0;
    public int focusIndex = 1;
    public int menuLeft = 0;
    public int itemCount = 0;
    public int[] itemPos;
    public int[] itemHitPos;
    public Image[] buttonImages;
    public int[] buttonSizes;
    public int[] enemyX2;
    public int[] colors;
    public int bgColor;
    public int selectedValue;
    public int nextValue;
    public int layoutMode = 2;
    public int[] itemTargetPos;
    public int coinCount;
    public int coinValue;
    public int cursorPos;
    public StringBuffer helpText;
    public int helpLine;
    public int helpLines;
    public int lastMenu = -1;
    public int lastSound = -1;
    public int loadRetries = 0;
    public byte flagBits;
    public byte startLevel;
    public int downHeld;
    private AppMidlet midlet;
    public boolean paused = false;

    /**
     * Loads a list of texts into a text bank.
     * 
     * @param level Index of the text entry, or -2 to load the first list of the index.
     * @param bank  Text bank to fill.
     * @return The bank.
     */
    public int loadText(int level, int bank) {
        if (textBanks == null)
            textBanks = new StringBuffer[4][];

        int k = 0;

        // The bank is reloaded, so no slot refers to it any more
        for (; k < 4; k++) {
            // A slot still pointing at this bank would see the old texts, or null while the bank
            // is rebuilt.
            if (keyMap[k] == bank) {
                keyMap[k] = -1;
            }
        }
        if (textBanks[bank] != null) {
            for (k = 0; k < textBanks[bank].length; k++)
                textBanks[bank][k] = null;
            textBanks[bank] = null;
            System.gc();
        }

        try {
            int bnum = 499;
            int num = 499;
            int table = 5;

            // Read the file list index
            InputStream file = getClass().getResourceAsStream("D18");
            // Each index entry is 16 bytes: a text count, then five triples of file number and
            // 16-bit little-endian offset. Only the triple at columnCount counts, since later
            // reads overwrite earlier ones. The padding loop skips the unused triples.
            file.skip(6872);
            int j;
            if (level != -2) {
                file.read();

                for (j = 0; j <= level; j++) {
                    table = file.read();
                    for (k = 0; k <= columnCount; k++) {
                        bnum = file.read();
                        num = file.read() | (file.read() << 8);
                    }
                    for (; k < 5; k++) {
                        file.read();
                        file.read();
                        file.read();
                    }
                }
            } else {
                // With -2 the first byte of the index is the file number, and the offset and count
                // stay at 499 and 5.
                bnum = file.read();
            }

            file.close();

            // Load the indexed text data
            file = getClass().getResourceAsStream("D" + Integer.toString(bnum));

            file.skip(num);
            textBanks[bank] = new StringBuffer[table];
            char code;
            for (j = 0; j < table; j++) {
                textBanks[bank][j] = new StringBuffer();
                // Each text ends with a zero byte
                for (int read = file.read(); read != 0; read = file.read()) {
                    code = (char) read;
                    textBanks[bank][j].append(code);
                }
            }
            file.close();
        } catch (IOException e) {
        }

        // keyMap has four slots, so a level of 0 or more must be below 4 here.
        if (level >= 0) {
            keyMap[level] = (byte) bank;
        }
        return bank;
    }

    /** Load the static data file if not loaded. */
    public int[] getTileData(int index) {
        // The 13 tables are read once, and later calls only index the cache. If the read fails,
        // the tables not yet read stay null.
        if (pageOffsets == null) {
            pageOffsets = new int[13][];
            try {
                InputStream file = getClass().getResourceAsStream("D18");
                file.skip(6937);
                int i = 0, j, val, count;
                for (; i < 13; i++) {
                    count = file.read() | (file.read() << 8);
                    pageOffsets[i] = new int[count];
                    for (j = 0; j < count; j++) {
                        val = file.read() | (file.read() << 8);
                        // Shift the upper 6 bits up, keep the lower 10 bits
                        pageOffsets[i][j] = (val & 0xfc00) << 6 | (val & 0x3ff);
                    }
                }
                file.close();
            } catch (IOException e) {
            }
        }
        return pageOffsets[index];
    }

    /** Save the difficulty and sound settings to the record store. */
    public void saveSettings() {
        byte[] strBff = new byte[7];

        strBff[5] = (byte) difficulty2;
        strBff[4] = (byte) soundMode;
        strBff[6] = armorFlag;
        // Layout: bytes 0–3 hold the length 7, byte 4 the sound mode, byte 5 the difficulty, byte
        // 6 armorFlag.
        writeInt(strBff.length, strBff, 0);
        if (saveRecord("S0", 0, strBff.length, strBff) != strBff.length) {
            // After a short write the length field is set to 0, so loadSettings rejects the record
            // and uses the defaults.
            writeInt(0, strBff, 0);
            saveRecord("S0", 0, 4, strBff);
        }
    }

    /** Read the settings from the record store, once. */
    public void loadSettings() {
        // lastMenu works as a loaded-once mark here. init leaves it at -1, so the first call reads
        // the store.
        if (lastMenu == 1)
            return;
        lastMenu = 1;

        byte[] strBff = loadRecord("S0", 0);

        // A record whose length field is not 7 counts as absent. armorFlag keeps its value in that
        // case.
        if (strBff != null && readInt(strBff, 0) == 7) {
            difficulty2 = strBff[5];

            soundMode = strBff[4];

            armorFlag = strBff[6];

        } else {
            // default settings
            difficulty2 = 1;
            soundMode = 0;
        }
    }

    /** Save the current player data to the record of the selected slot. */
    public void saveGame() {
        // Bytes 4–6 hold the name and bytes 7–11 the progress fields. Byte 12 is written as 0 and
        // loadSlot reads it back as startLevel.
        byte[] strBff = new byte[13];
        for (int i = 0; i < 3; i++) {
            strBff[4 + i] = (byte) charBuffer[i];
        }

        strBff[7] = clipFlag;
        strBff[8] = defaultFlags;
        strBff[9] = flagBits;
        strBff[10] = bonusCollected;
        strBff[11] = highestUnlocked;
        strBff[12] = 0;

        // The first four bytes hold the record length
        writeInt(strBff.length, strBff, 0);
        String recordName = "S" + (saveSlot + 1);
        if (saveRecord(recordName, 0, strBff.length, strBff) != strBff.length) {
            writeInt(0, strBff, 0);

            saveRecord(recordName, 0, 4, strBff);
        }
    }

    /**
     * Load data of the given save slot, unless it is already loaded.
     * 
     * @param slot Save slot index.
     */
    public void loadSlot(int slot) {
        // lastSound holds the slot last read, so asking for the same slot again keeps the current
        // fields.
        if (slot == lastSound)
            return;
        String recordName = "S" + (slot + 1);

        lastSound = slot;
        byte[] strBff = loadRecord(recordName, 0);

        // Only a 13-byte record with a matching length field is used. A missing or short record
        // gives the defaults, with startLevel 1.
        if (strBff == null || readInt(strBff, 0) != 13) {
            // Default settings
            bonusCollected = 0;
            defaultFlags = 0;
            clipFlag = 3;
            flagBits = 0;
            highestUnlocked = 0;
            startLevel = 1;
        } else {
            clipFlag = strBff[7];
            defaultFlags = strBff[8];
            flagBits = strBff[9];
            bonusCollected = strBff[10];
            highestUnlocked = strBff[11];
            startLevel = strBff[12];

        }
    }

    /** Load the three-letter name of a save slot to the charBuffer. */
    public int loadName(int slot) {
        // Only three attempts are made
        if (loadRetries == 3)
            return 0;

        String recordName = "S" + (slot + 1);
        loadRetries++;
        byte[] strBff = loadRecord(recordName, 0);

        if (strBff == null || readInt(strBff, 0) != 13) {
            charBuffer[0] = 'A';
            charBuffer[1] = 'A';
            charBuffer[2] = 'A';
            return 1;
        } else {
            for (int i = 0; i < 3; i++) {
                charBuffer[i] = (char) strBff[4 + i];
            }

            return 1;
        }
    }

    public void clearImages() {
        for (int k = 0; k < 15; ++k) {
            buttonImages[k] = null;
        }
        System.gc();
    }

    /** Render a menu item into its own image and set its start and target positions. */
    public int buildItemImage(Graphics g, int helpId, int k, int startY, int type, int maxWIDTH) {
        // Passing null graphics only measures the wrapped text height. The same call with a
        // Graphics draws it below.
        int itemH = drawWrappedText(getText(helpId), null, 120, 0, 17, 0, 0, 16, 24, maxWIDTH, -1, 0, 0) + 1;

        // The height is rounded up to a multiple of 8, e.g. a text height of 20 gives 21 and then
        // 24.
        int imageH = (itemH + 7) >> 3 << 3;

        itemH += 2;

        int y = (imageH - itemH) >> 1;
        int maxW = 6 + 7;
        // The width depends on maxCharWidth, not on the text, and is rounded down to a multiple of
        // 8, e.g. 40 + 13 = 53 gives 48.
        maxW = (maxCharWidth + maxW) >> 3 << 3;
        if (type == 0) // Left
        {
            // itemPos keeps x at 2k and y at 2k+1, so k must stay below 15 for the 30-entry
            // arrays.
            itemPos[k << 1] = 15;
        } else if (type == 2) // Right
        {
            // Right-aligned items end 15 pixels from the 240-pixel screen width, e.g. a 48-wide
            // item starts at x 177.
            itemPos[(k << 1)] = 240 - 10 - maxW - 5;
        } else // Center
        {
            itemPos[k << 1] = ((maxWIDTH - maxW) >> 1) + 5;
        }
        itemPos[(k << 1) + 1] = startY;

        buttonImages[k] = Image.createImage(maxW, imageH);

        Graphics ig = buttonImages[k].getGraphics();
        ig.setColor(bgColor);
        ig.fillRect(0, 0, buttonImages[k].getWidth(), buttonImages[k].getHeight());

        ig.setColor(bgColor);
        ig.drawRect(0, 0, buttonImages[k].getWidth() - 1, buttonImages[k].getHeight() - 1);

        drawWrappedText(getText(helpId), ig, buttonImages[k].getWidth() >> 1, y + 1, 17, 0, 0, 16, 24, maxWIDTH, -1, 1, 0);

        itemTargetPos[k << 1] = itemPos[k << 1];
        itemTargetPos[(k << 1) + 1] = itemPos[(k << 1) + 1];

        // Off-screen position the item slides in from
        if (layoutMode == 3) {
            // itemTargetPos is first set to the resting place, then one axis is moved off-screen:
            // layout 3 from the right, 2 from the left, 0 from above, 1 from below the 266-pixel
            // height.
            itemTargetPos[k << 1] = 10 + maxWIDTH;
        } else if (layoutMode == 2) {
            itemTargetPos[k << 1] = -maxW;
        } else if (layoutMode == 0) {
            itemTargetPos[(k << 1) + 1] = -imageH;
        } else if (layoutMode == 1) {
            itemTargetPos[(k << 1) + 1] = 266;
        }

        buttonSizes[k << 1] = maxW;
        buttonSizes[(k << 1) + 1] = imageH;
        return imageH;
    }

    public void drawMenuItem(int k, boolean focusAwble, boolean selectable) {
        int x = itemPos[k << 1];
        int y = itemPos[(k << 1) + 1];

        if (doorFlag == 0) {
            // While sliding in, the item moves from the off-screen position to its place over
            // animStep 0..10. E.g. from -48 to 15 at step 5 it is at -48 + 63*5/10 = -17.
            x = itemTargetPos[k << 1] + (x - itemTargetPos[k << 1]) * (animStep) / 10;
            y = itemTargetPos[(k << 1) + 1] + (y - itemTargetPos[(k << 1) + 1]) * (animStep) / 10;
        } else if (doorFlag == 2) {
            // While sliding out, it moves from its place to the off-screen position over animStep
            // 0..5.
            x = x + (itemTargetPos[(k << 1)] - x) * (animStep) / 5;
            y = y + (itemTargetPos[(k << 1) + 1] - y) * (animStep) / 5;

        }

        backBuffer.setColor(bgColor);

        // coinCount is the vertical scroll offset added to every drawn item.
        backBuffer.fillRect(0, y + coinCount, 240, buttonImages[k].getHeight());

        backBuffer.setColor(0xFFFFFF);
        backBuffer.drawLine(0, y + coinCount - 1, 240, y + coinCount - 1);
        backBuffer.drawLine(0, y + coinCount + buttonImages[k].getHeight(), 240, y + coinCount + buttonImages[k].getHeight());
        if (focusAwble) {
            // nextInt() % 2 is -1, 0 or 1, so a focused item shakes by up to a pixel.
            x = x + random.nextInt() % 2;
            y = y + random.nextInt() % 2;
        }

        // Arrows on both sides of the focused item
        if (k == focusIndex && selectable) {
            // cursorOffset & 3 makes the arrows bounce between 0 and 3 pixels. Both arrows take
            // their height from selectedValue.
            drawFrame(x - getFrameWidth(selectedValue) + ((cursorOffset & 3)), y + buttonImages[k].getHeight() / 2 + coinCount - 3 * (getFrameHeight(selectedValue) / 4), selectedValue, backBuffer, screenGraphics);
            drawFrame(x + buttonImages[k].getWidth() + getFrameWidth(nextValue) - ((cursorOffset & 3)), y + buttonImages[k].getHeight() / 2 + coinCount - 3 * (getFrameHeight(selectedValue) / 4), nextValue, backBuffer, screenGraphics);
        }
        backBuffer.drawImage(buttonImages[k], x, y + coinCount, 0);
        // itemHitPos stores the drawn position without the scroll offset.
        itemHitPos[k << 1] = x;
        itemHitPos[(k << 1) + 1] = y;
    }

    /**
     * Builds the menu one item per call, then draws it and handles the keys.
     * 
     * @return 0x80 while building, -1 on cancel, the chosen index, the focused
     *         index ORed with 0x80, or 0 for a list without focus.
     */
    public int updateMenu(Graphics g, int[] infos, int id, int itemCount, int underlayFrame, boolean selectable, boolean alignToBottom) {
        // One item image is built per call, returning 0x80, so a long menu is spread over several
        // frames. animStep 0 starts a fresh build.
        if (initDone == 0) {
            if (animStep == 0) {
                for (int k = 0; k < 15; ++k) {
                    buttonImages[k] = null;
                }

                this.itemCount = 0;
            }
            System.gc();

            int posY = menuLeft;
            if (this.itemCount != 0) {
                // Each next item starts 4 pixels below the previous one.
                posY = itemPos[1 + ((this.itemCount - 1) << 1)] + buttonSizes[1 + ((this.itemCount - 1) << 1)] + 4;
            }
            buildItemImage(g, infos[this.itemCount + id], this.itemCount, posY, underlayFrame, 240 - 10);

            ++this.itemCount;
            if (this.itemCount != itemCount) {
                return 0x80;
            }

            initDone = 1;

            // Center the items vertically when they fit on the screen
            if (alignToBottom) {
                // All items are moved down by half the free space above y 261, which centres the
                // block. Vertical slide targets are left as they are because they lie off-screen.
                int yLimit = 266 - 5;
                if (itemPos[1 + ((this.itemCount - 1) << 1)] + buttonSizes[1 + ((this.itemCount - 1) << 1)] < yLimit) {
                    int yOffset = yLimit - menuLeft - ((itemPos[1 + ((this.itemCount - 1) << 1)] + buttonSizes[1 + ((this.itemCount - 1) << 1)]) - itemPos[1]);
                    for (int k = 0; k < this.itemCount; ++k) {
                        itemPos[1 + (k << 1)] += yOffset >> 1;
                        if (layoutMode == 2 || layoutMode == 3) {
                            itemTargetPos[1 + (k << 1)] += yOffset >> 1;
                        }
                    }
                }
            }

            animStep = 0;
            // enemyX2 holds the focus to start with for each alphaLevel. -1 means a list without
            // focus that only scrolls.
            focusIndex = enemyX2[alphaLevel];
            coinCount = 0;
            coinValue = 0;
        }

        if (doorFlag == 1) {
            // Scroll so that the focused item is visible
            if (focusIndex != -1) {
                coinValue = 0;
                if (itemPos[(focusIndex << 1) + 1] + buttonSizes[(focusIndex << 1) + 1] > 266 - 5) {
                    coinValue = 266 - 5 - (itemPos[(focusIndex << 1) + 1] + buttonSizes[(focusIndex << 1) + 1]);
                }
            }
            int diff = coinCount - coinValue;
            if (diff != 0) {
                // The scroll offset moves half of the remaining distance each frame.
                coinCount -= diff >> 1;
            }
        }

        for (int k = 0; k < this.itemCount; ++k) {
            drawMenuItem(k, false, selectable);
        }

        if (focusIndex != -1) {
            // Key bits: 7 cancels, 3 moves down, 2 moves up, 4 selects.
            if ((keyState & 1 << 7) != 0) {
                return -1;
            } else if ((keyState & 1 << 3) != 0) {
                ++focusIndex;
            } else if ((keyState & 1 << 2) != 0) {
                --focusIndex;
            } else if ((keyState & 1 << 4) != 0) {
                return focusIndex;
            }
            // Focus wraps at both ends using the itemCount parameter.
            if (focusIndex < 0) {
                focusIndex = itemCount - 1;
            } else if (focusIndex == itemCount) {
                focusIndex = 0;
            }

            return focusIndex | 0x80;
        }

        // A fresh press scrolls 8 pixels and a held key 2. Any other press leaves the list with
        // -1.
        if ((keyState & 1 << 2) != 0) {
            coinValue += 8;
        } else if ((keyState & 1 << 3) != 0) {
            coinValue -= 8;
        } else if ((cursorIndex & 1 << 2) != 0) {
            coinValue += 2;
        } else if ((cursorIndex & 1 << 3) != 0) {
            coinValue -= 2;
        } else if (keyState != 0) {
            return -1;
        }
        // Scrolling is only allowed when the first item is taller than the space below menuLeft.
        // The offset is then kept between bottom-aligned and 0.
        if (buttonSizes[1] > 266 - menuLeft) {
            if (coinValue + itemPos[1] + buttonSizes[1] + 5 < 266) {
                coinValue = 266 - 5 - itemPos[1] - buttonSizes[1];
            }
            if (coinValue > 0) {
                coinValue = 0;
            }
        } else {
            coinValue = 0;
        }

        return 0;
    }

    /** Draw a popup list and return the actual choice. */
    public int drawList(Graphics g, int[] infos) {
        int itemCount = infos.length;
        int x = 120;
        int y = 133;
        // The popup is centred on y 133, half of 266, with rows of 28 pixels, e.g. 3 items start
        // at 133 - 44 = 89.
        y -= (itemCount * 28 + 4) / 2;

        int[] ys = new int[itemCount]; // Y coordinates
        int maxLen = 0;
        if (animStep == 0) {
            font = Font.getFont(0, 0 /* style */, 16 /* size */);
            if (g != null)
                g.setFont(font);
        }

        // Calculate the max len of the string in the menu
        for (int k = 0; k < itemCount; k++) {
            ys[k] = y + 4 + k * 28;
            if (font.stringWidth(getText(infos[k]).toString()) > maxLen) {
                maxLen = font.stringWidth(getText(infos[k]).toString()) + 0 * getText(infos[k]).length();
            }
        }
        int w = maxLen + 40;
        int h = itemCount * 28 + 4;
        if (animStep == 0) {
            // downHeld keeps the popup's left edge, which later frames need to redraw the cursor
            // column.
            downHeld = x - (w >> 1) - 1;
            g.setColor(0);
            g.drawRect(x - (w >> 1) - 1, y - 1, w + 1, h + 1);
        }

        // After the first frame only the 20-pixel cursor column is repainted, and only when there
        // is more than one item.
        g.setColor(bgColor);
        // The whole popup on the first frame, later only the cursor column
        if (animStep == 0)
            g.fillRect(x - (w >> 1), y, w, h);
        else if (itemCount > 1)
            g.fillRect(downHeld + 1, y, 20, h);

        for (int k = 0; k < itemCount; k++) {
            // Draw the cursor
            if (k == focusIndex && itemCount > 1)
                drawFrame(downHeld + 1, ys[k] + 12 - 12, 65549, g, screenGraphics);

            // Draw lines
            if (animStep == 0)
                drawWrappedText(getText(infos[k]), g, x, ys[k], 17, 0, 0, 16, 24, 240, 0xFFFFFF, 0, 0);
        }

        if (focusIndex != -1) {
            if ((keyState & 1 << 7) != 0) {
                return -1;
            } else if ((keyState & 1 << 3) != 0) {
                ++focusIndex;
            } else if ((keyState & 1 << 2) != 0) {
                --focusIndex;
            } else if ((keyState & 1 << 4) != 0) {
                return focusIndex;
            }
            if (focusIndex < 0) {
                focusIndex = itemCount - 1;
            } else if (focusIndex == itemCount) {
                focusIndex = 0;
            }
        }

        // 0x80 means still open. Cancel gives -1 and a choice gives the focused index.
        return 0x80;
    }

    /** Draw the status bar at the given offset. */
    public void drawStatus(int x, int y, int topY, int countY, int bonusX, int bonusY) {
        drawFrame(x + 2, y + topY, 65556, backBuffer, screenGraphics);
        drawFrame(x + 2, y + 266 - 28, 65549, backBuffer, screenGraphics);
        drawFrame(x + 240 - 2 - 21 - 33 - 4, y + topY, 65555, backBuffer, screenGraphics);
        drawFrame(x + 2 + 19 + 2, y + topY + 4, 65536 + clipFlag, backBuffer, screenGraphics);
        // Two digits
        drawFrame(x + 2 + 16 + 2, y + countY, 65536 + defaultFlags / 10, backBuffer, screenGraphics);
        drawFrame(x + 32, y + countY, 65536 + defaultFlags % 10, backBuffer, screenGraphics);
        drawFrame(x + bonusX - 11, y + bonusY, 65536 + bonusCollected, backBuffer, screenGraphics);
        drawFrame(x + bonusX, y + bonusY, 65547, backBuffer, screenGraphics);
        drawFrame(x + bonusX + 11, y + bonusY, 65541, backBuffer, screenGraphics);
    }

    /**
     * Name editor
     * 
     * @param namearr Initial name.
     * @return -1: cancelled, 1: confirmed, 0 or 0x80: still editing.
     */
    public int editName(char[] namearr, int length) {
        // The first frame only copies namearr. The edited name is kept in helpText and namearr is
        // not changed.
        if (animStep == 0) {
            cursorPos = 0;
            helpText = new StringBuffer().append(namearr);
            return 0;
        }

        if (keyState != 0) {
            // Key codes 48–57 are the digit keys. Each digit key has its own character list from
            // getText.
            if (keyCode >= 48 && keyCode <= 57) {
                int number = keyCode - 48;

                // Characters assigned to this digit key
                StringBuffer sb = getText(number + 65554);
                // A different digit accepts the pending character and moves right. helpLines holds
                // the last digit key code, 0 when none, and helpLine the animStep of that press.
                if (helpLines != keyCode) {
                    if (helpLines != 0 && cursorPos < length - 1)
                        ++cursorPos;
                    animFrame2 = 0;
                    helpLines = keyCode;
                    helpLine = animStep;
                }
                // animFrame2 picks the character from the key's list and wraps with the modulo.
                helpText.setCharAt(cursorPos, sb.charAt(animFrame2 % sb.length()));
                return 0;
            } else
                helpLines = 0;
            if (keyCode == 35 /* '#' */) {
                // Cancel
                return -1;
            } else if (keyCode == 42 /* '*' */) {
                // OK
                return 1;
            }

            int k = 0;
            int action = getGameAction(keyCode);
            if (action == Canvas.FIRE) {
                return 1;
            }
            // Characters selectable with up and down
            String charset = new String(getText(65553).toString());

            // Move cursor
            if (cursorPos > 0 && action == Canvas.LEFT) {
                --cursorPos;
            }
            if (cursorPos < length - 1 && action == Canvas.RIGHT) {
                ++cursorPos;
            }

            // Change character
            if (action == Canvas.UP || action == Canvas.DOWN) {
                // A character missing from the list gives -1, so UP selects the first character
                // and DOWN wraps to the last.
                k = charset.indexOf(helpText.charAt(cursorPos));
                ++k; // Select the next character
                if (action == Canvas.DOWN) {
                    // +1 - 2 gives the previous character.
                    k -= 2; // Select the previous character
                }
                if (k >= charset.length()) {
                    k = 0;
                }
                if (k < 0) {
                    k = charset.length() - 1;
                }
                helpText.setCharAt(cursorPos, charset.charAt(k));

                return 0;
            }
        } else if (animStep - helpLine > 10 + 5 && cursorPos < length - 1 && helpLines != 0) {
            // No key for a while: accept the character and move on
            helpLines = 0;
            animFrame2 = 0;
            ++cursorPos;
        }

        return 0x80;
    }

    public MainCanvas(AppMidlet app) {
        super(false);
        midlet = app;
    }

    public void hideNotify() {
        // paused is only set here. showNotify clears the keys but leaves paused as it is.
        stopAllSound();
        tick2 = 0;
        stopVibration();
        paused = true;
        clearKeys();
        keyRepeat = -1;
    }

    public void showNotify() {
        clearKeys();
        keyRepeat = -1;
    }

    /** This is where all initialization happens. */
    public void init() {
        setCommandListener(commandListener);
        loadedIndex = -1;

        try {
            InputStream file = getClass().getResourceAsStream("SB");
            // "SB" layout: sound count, a data block with a short length, entry count, one byte
            // per entry, two shorts per entry, then zero-terminated labels.
            soundCount = (byte) file.read();
            dataBytes = new byte[readShort(file)];
            for (int i = 0; i < dataBytes.length; ++i)
                dataBytes[i] = (byte) file.read();
            entryCount = (byte) file.read();
            levelData2 = new byte[entryCount];
            for (int i = 0; i < entryCount; ++i)
                levelData2[i] = (byte) file.read();
            entryOffsets = new short[entryCount << 1];
            for (int i = 0; i < entryCount << 1; ++i)
                entryOffsets[i] = readShort(file);
            // Zero-terminated labels
            int size = file.read();
            labels = new StringBuffer[size];
            for (int i = 0; i < size; ++i) {
                labels[i] = new StringBuffer();
                int ch;
                for (ch = file.read(); ch != 0; ch = file.read())
                    labels[i].append((char) ch);
            }
            file.close();
        } catch (IOException e) {
        }

        // Must come after the file is read, since it needs entryCount.
        allocatePlayers(2, entryCount);
        itemX = new int[16];
        itemY = new int[16];

        clearKeys();

        setClip(0, 0, 240, 266);

        cacheSlots = new byte[4];
        frameOffsetX = new short[4][];
        frameOffsetY = new short[4][];
        frameWidths = new short[4][];
        frameHeights = new short[4][];
        frameAnchorX = new short[4][];
        frameAnchorY = new short[4][];
        sheetImages = new Image[4];

        for (int i = 0; i < 4; i++) {
            // -1 marks an empty cache slot, and keyMap uses -1 for a slot without a text bank.
            cacheSlots[i] = -1;
        }
        keyMap = new byte[4];
        columnCount = 0;
        for (int i = 0; i < 4; ++i)
            keyMap[i] = -1;

        messages = new StringBuffer[20];
        enemyX2 = new int[22];

        // Two ints per menu item, for the 15 items that buttonImages can hold.
        itemPos = new int[30];
        itemTargetPos = new int[30];
        itemHitPos = new int[30];
        buttonSizes = new int[30];
        buttonImages = new Image[15];
        colors = new int[9];
        charBuffer = new char[3];
        charset = new char[9];

        ensureImageBank(1);

        colors[0] = 0xFA0067;
        colors[1] = 0xD90057;
        colors[2] = 0x810070;
        colors[3] = 0x006181;
        colors[4] = 0x005CC3;
        colors[5] = 0x198100;
        colors[6] = 0x008157;
        colors[7] = 0xD9AC00;
        colors[8] = 0x757575;

        // Runs after keyMap and the arrays exist, and while lastMenu is still -1, so the settings
        // are read.
        loadSettings();

        random = new Random();
        randomB = new Random();

        midlet.state = 0;
    }
}
