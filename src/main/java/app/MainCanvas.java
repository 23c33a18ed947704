/*
 * Turns key events into button bitmasks, both live and through a 16-slot press/release ring, that
 * each frame latches into held and newly pressed keys. It also streams a level in steps (tile
 * sheet, 4×4 tile patterns, block map, then a wrapping TiledLayer that is refilled at its leading
 * edge as a 240×266 view scrolls), loads the sprite and item tables, and stores settings and slot
 * progress as length-prefixed records. render is the per-frame entry: it steps the sound, image
 * and text loading phases until all three are done, then runs either the menu screen state
 * machine, where screens change through nextScreen after a slide-out, or the level loop. init must
 * run before the first render, and a level load runs loadNextAsset until it returns 100, then
 * loadBackground, loadSpriteData and initLevel in that order.
 */
package app;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * 游戏主画布类
 * 负责按键输入、地图渲染以及关卡数据的加载
 */
public abstract class MainCanvas extends Z.MainCanvas implements Runnable {

    // ==========================================
    // 核心成员变量
    // ==========================================
    public long timeStart;

    // ==========================================
    // 输入系统
    // ==========================================
    public int inputIndexRead;
    /**
     * Write slot of the key ring in keyDownQueue and keyUpQueue, 0..15; inputIndexRead just above
     * is the slot advanceKeyQueue consumes next, and clearKeys starts it one behind, at 15.
     */
    public int inputIndexWrite;

    // ==========================================
    // 渲染系统
    // ==========================================
    public long timeStamp;
    /**
     * Live button mask: pushKeyDown sets bits, pushKeyUp clears them, and latchKeys copies it into
     * keysHeld for the level screen.
     */
    public int keysPressed;
    /**
     * Button mask rebuilt by advanceKeyQueue one ring slot per frame, so a press and its release
     * that both arrive within one frame still show as held for one menu frame.
     */
    public int queuedKeys;

    // ==========================================
    // 游戏配置
    // ==========================================
    public byte defBitIndex = 0;

    /**
     * Mirrors keyPressed key for key, so every bit a press sets is cleared again on release. Bits
     * used elsewhere: 1 left, 2 right, 4 up, 8 down, 16 select, 128 back or pause; '1' gives 5 =
     * left|up, '9' gives 10 = right|down.
     */
    public void keyReleased(int keyCode) {
        // MIDP keypad codes equal the character codes, so '1' matches KEY_NUM1 (49).
        if (keyCode == '1') {
            pushKeyUp(5);
        } else if (keyCode == '2') {
            pushKeyUp(4);
        } else if (keyCode == '3') {
            pushKeyUp(6);
        } else if (keyCode == '4') {
            pushKeyUp(1);
        } else if (keyCode == '5') {
            pushKeyUp(16);
        } else if (keyCode == '6') {
            pushKeyUp(2);
        } else if (keyCode == '7') {
            pushKeyUp(9);
        } else if (keyCode == '8') {
            pushKeyUp(8);
        } else if (keyCode == '9') {
            pushKeyUp(10);
        } else if (keyCode == '0') {
            pushKeyUp(32);
        } else if (keyCode == '#') {
            pushKeyUp(128);
        } else if (keyCode == '*') {
            pushKeyUp(48);
        } else {
            // 处理游戏动作键
            int action = getGameAction(keyCode);
            if (action == UP) {
                pushKeyUp(4);
            } else if (action == DOWN) {
                pushKeyUp(8);
            } else if (action == LEFT) {
                pushKeyUp(1);
            } else if (action == RIGHT) {
                pushKeyUp(2);
            } else if (action == FIRE) {
                // 80 is 64|16: FIRE sets the select bit 16 plus bit 64.
                pushKeyUp(80);
            } else if (action == GAME_A) {
                // All four GAME keys release bit 16, the same bit as keypad 5.
                pushKeyUp(16);
            } else if (action == GAME_B) {
                pushKeyUp(16);
            } else if (action == GAME_C) {
                pushKeyUp(16);
            } else if (action == GAME_D) {
                pushKeyUp(16);
            }
        }
    }

    /**
     * Records the key for editName, which reads lastKeyCode and samePressCount for multi-tap
     * input, then queues the button bits that keyReleased later clears.
     */
    public void keyPressed(int keyCode) {

        // Stamps the frame count of the most recent press; clearKeys resets it to 0.
        lastKeyTick = screenTicks;
        // samePressCount counts consecutive presses of the same key code and restarts at 0 when the
        // code changes.
        if (lastKeyCode == keyCode) {
            ++samePressCount;
        } else {
            samePressCount = 0;
        }

        // Set after the comparison above, so the next press compares against this one.
        lastKeyCode = keyCode;
        if (keyCode == '1') {
            // 5 is 1|4, left and up together; '3', '7' and '9' give the other diagonals.
            pushKeyDown(5);
        } else if (keyCode == '2') {
            pushKeyDown(4);
        } else if (keyCode == '3') {
            pushKeyDown(6);
        } else if (keyCode == '4') {
            pushKeyDown(1);
        } else if (keyCode == '5') {
            pushKeyDown(16);
        } else if (keyCode == '6') {
            pushKeyDown(2);
        } else if (keyCode == '7') {
            pushKeyDown(9);
        } else if (keyCode == '8') {
            pushKeyDown(8);
        } else if (keyCode == '9') {
            pushKeyDown(10);
        } else if (keyCode == '0') {
            // 32 is a bit of its own; '*' below sends 48 = 32|16, which also sets select.
            pushKeyDown(32);
        } else if (keyCode == '#') //这里是键盘的井号
        {
            pushKeyDown(128);
        } else if (keyCode == '*') //这里是键盘的星号
        {
            pushKeyDown(48);
        } else {
            int action = getGameAction(keyCode);
            if (action == UP) {
                pushKeyDown(4);
            } else if (action == DOWN) {
                pushKeyDown(8);
            } else if (action == LEFT) {
                pushKeyDown(1);
            } else if (action == RIGHT) {
                pushKeyDown(2);
            } else if (action == FIRE) {
                pushKeyDown(80);
            } else if (action == GAME_A) {
                pushKeyDown(16);
            } else if (action == GAME_B) {
                pushKeyDown(16);
            } else if (action == GAME_C) {
                pushKeyDown(16);
            } else if (action == GAME_D) {
                pushKeyDown(16);
            }
        }
    }

    /**
     * Updates the live mask at once for latchKeys and ORs into the ring slot for advanceKeyQueue,
     * so two presses landing in one slot after a wrap both survive.
     */
    public void pushKeyDown(int button) {
        keysPressed |= button;
        keyDownQueue[inputIndexWrite] |= button;

        // + binds tighter than &, so this is (w + 1) & 15, a 16-slot ring: 15 wraps to 0. keyDownQueue
        // and keyUpQueue need at least 16 slots before any key event arrives.
        inputIndexWrite = inputIndexWrite + 1 & 15;
    }

    public void pushKeyUp(int button) {
        // 255 - button clears the button's bits in an 8-bit mask: for 48, 255 - 48 = 207 clears
        // bits 16 and 32 and keeps the rest.
        keysPressed &= 255 - button;
        // The release goes into the current write slot, which comes after the slot of its own
        // press, so the queue shows the press at least one frame before the release.
        keyUpQueue[inputIndexWrite] |= button;

        inputIndexWrite = inputIndexWrite + 1 & 15;
    }

    public int previousKeys;

    /**
     * Used by the level screen: takes the live mask directly instead of the ring. A pending
     * commandState is replayed as press and release with keysHeld read between them, so that key
     * counts as held for this frame only.
     */
    public void latchKeys() {
        if (commandState != 0) {
            // 处理命令输入
            keyPressed(commandState);
            keysHeld = keysPressed;
            keyReleased(commandState);
            commandState = 0;
        } else {
            keysHeld = keysPressed;
        }

        // Bits set now and clear last frame: previous 4 (up), now 6 (up and right) gives (6 ^ 4) &
        // 6 = 2, so only right is new.
        newKeys = (keysHeld ^ previousKeys) & keysHeld;
        previousKeys = keysHeld;
    }

    /**
     * Used by menu screens: consumes one ring slot per frame. Releases are removed before presses
     * are added, so a slot holding both leaves the button down; the slot is zeroed so a later wrap
     * starts from an empty slot.
     */
    public void advanceKeyQueue() {
        if (commandState != 0) {
            // Here the command key goes into the ring, so it is read on this and following frames
            // rather than at once.
            keyPressed(commandState);
            keyReleased(commandState);
            commandState = 0;
        }

        queuedKeys &= 255 - keyUpQueue[inputIndexRead];
        queuedKeys |= keyDownQueue[inputIndexRead];
        keyDownQueue[inputIndexRead] = 0;
        keyUpQueue[inputIndexRead] = 0;
        // The read index does not pass the write index, so an empty ring re-reads an empty slot.
        // After clearKeys, read 15 and write 0: the first call reads slot 15, then moves to 0.
        if (inputIndexRead != inputIndexWrite) {
            inputIndexRead = inputIndexRead + 1 & 15;
        }

        keysHeld = queuedKeys;
        newKeys = (keysHeld ^ previousKeys) & keysHeld;
        previousKeys = keysHeld;
    }

    /**
     * Empties both rings and every key field; keyDownQueue and keyUpQueue must exist, which init
     * ensures before its first call.
     */
    public void clearKeys() {

        // screenTicks serves as the loop counter and is left at 16, and keyPressed later copies it
        // into lastKeyTick.
        for (screenTicks = 0; screenTicks < 16; keyUpQueue[screenTicks++] = 0) {
            keyDownQueue[screenTicks] = 0;
        }

        // The chained assignment zeroes every field in the chain, from keysPressed back to
        // samePressCount.
        samePressCount = lastKeyTick = lastKeyCode = newKeys = previousKeys = keysHeld = queuedKeys = keysPressed = inputIndexWrite = 0;
        // One slot behind the write index 0, matching the rule in advanceKeyQueue that reading
        // stops at the write slot.
        inputIndexRead = 15;
    }

    ////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// 绘图 //////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     * 加载背景资源
     *
     * @param path 资源路径
     * @return 加载阶段码
     */
    public int loadBackground(StringBuffer path) {
        // With bgBaseY 0, setBackgroundOffset measures vertical parallax from the top of the
        // level.
        bgBaseY = 0;
        skyColor = 8643071; // SKY BLUE
        groundColor = 6596607;
        bgImage = loadImage(path.toString());

        // bgWidth and bgHeight take bgImageWidth and bgImageHeight as they stand after loadImage;
        // drawBackground uses them for wrapping and fill.
        bgWidth = bgImageWidth;
        bgHeight = bgImageHeight;
        // 100 is also the finished code of loadNextAsset; render does not use this return value.
        return 100; // 加载进度阶段码
    }

    /**
     * 绘制动态背景
     */
    public void drawBackground() {
        // 设置背景裁切区域
        backBuffer.setClip(0, 0, 240, 266);

        // 处理视差滚动偏移量，保持图像循环无缝平滑
        if (bgOffsetX < 0) {
            // Brings the offset into one image width: with bgWidth 200, -30 becomes 170 and the
            // modulo keeps it, while 450 becomes 50.
            bgOffsetX += bgWidth;
        }
        bgOffsetX %= bgWidth;

        // Tiles the image across the 240-pixel width: offset 50 and width 200 draw at -50 and 150,
        // then 350 ends the loop.
        int drawX = -bgOffsetX;
        // 快速循环填充横向视差背景
        do {
            backBuffer.drawImage(bgImage, drawX, -bgOffsetY, Graphics.TOP | Graphics.LEFT);
            drawX += bgWidth;
        } while (drawX < 240);

        // 填充背景顶部的垂直裁切空余
        if (bgOffsetY < 0) {
            // When the view is above the image top, the uncovered band from 0 to -bgOffsetY is
            // filled with skyColor.
            backBuffer.setColor(skyColor);
            backBuffer.fillRect(0, 0, 240, -bgOffsetY);
        }

        // 填充背景底部的垂直裁切空余作为地平线填充色
        if ((bgHeight - bgOffsetY) < 266) {
            // Start of the area below the image; clamped to 0 when the image is wholly above the
            // view, and the clip bounds the 266-pixel-tall fill.
            int fillY = bgHeight - bgOffsetY;
            if (fillY < 0) fillY = 0;
            backBuffer.setColor(groundColor);
            backBuffer.fillRect(0, fillY + layerTop, 240, 266);
        }
    }

    /**
     * 移动背景分层
     *
     * @param mapX 地图x坐标
     * @param mapY 地图y坐标
     */
    public void setBackgroundOffset(int mapX, int mapY) {
        // 横向按地图位移的 1/4 滚动
        bgOffsetX = mapX >> 2;
        // 纵向按地图位移的 1/8 滚动
        bgOffsetY = (mapY - bgBaseY) >> 3;
    }

    /**
     * 释放背景资源
     */
    public void releaseBackground() {
        // Dropping the reference before gc lets the image memory be reclaimed.
        bgImage = null;
        System.gc();
    }


    /**
     * 分阶段读取地图数据，每次调用完成一个阶段
     *
     * @param bgPath   图块图片路径
     * @param maps     地图数据文件路径
     * @param mapOff   地图数据偏移量
     * @param enemies  图块组合数据文件路径
     * @param enemyOff 图块组合数据偏移量
     * @return 下一个加载阶段码
     */
    public int loadNextAsset(StringBuffer bgPath, StringBuffer maps, int mapOff, StringBuffer enemies, int enemyOff) {
        // 状态机流水线式加载资源
        if (loadStage == 100) {
            // Stage 100 is both start and end: a call at 100 begins a load and the call at 80 sets
            // 100 again, so five calls return 20, 40, 60, 80 and 100, and the next level load
            // restarts from the top.
            tileSheet = loadImage(bgPath.toString());
            loadStage = 20;
            return 20;
        }

        if (loadStage == 20) {
            // Pattern file after enemyOff bytes: a pattern count byte, 16 tile bytes per pattern,
            // an unsigned attribute count byte, then that many attribute bytes.
            InputStream in = getResource(enemies.toString());
            skipBytes(in, enemyOff);
            byte patternCount = readByte(in);
            // 每个组合为 4x4 个图块
            this.tilePatterns = new byte[patternCount * 4 * 4];
            for (int i = 0; i < patternCount; ++i) {
                readFully(in, this.tilePatterns, i * 4 * 4, 16);
            }

            // toUnsigned lets the attribute count run 0..255.
            int attributeCount = toUnsigned(readByte(in));
            this.tileAttributes = new byte[attributeCount];
            readFully(in, this.tileAttributes, 0, attributeCount);
            closeStream(in);
            loadStage = 40;
            return 40;
        }

        if (loadStage == 40) {
            InputStream in = getResource(maps.toString());
            skipBytes(in, mapOff);

            // Map file after mapOff bytes: width and height in blocks, then one pattern number per
            // block, row-major.
            mapBlocksW = readByte(in);
            mapBlocksH = readByte(in);
            blockCount = mapBlocksW * mapBlocksH;
            blockIndex = new byte[blockCount];
            readFully(in, blockIndex, 0, blockCount);
            closeStream(in);

            // Each block is 4 tiles of 16 pixels, so 10 blocks across give a level 640 pixels
            // wide.
            levelWidth = mapBlocksW * 4 * 16;
            levelHeight = mapBlocksH * 4 * 16;
            viewX = 0;
            viewY = 0;
            loadStage = 60;
            return 60;
        }

        if (loadStage == 60) {
            // 16 columns make 256 pixels and 18 rows 288, more than the 240×266 view, so a column
            // and rows outside the view can be refilled before they scroll in.
            layerCols = 16;
            layerWidth = layerCols * 16;

            layerLeft = 0;
            layerRows = 17;
            ++layerRows;
            layerHeight = layerRows * 16;
            layerTop = 0;

            // A new TiledLayer starts with every cell empty (index 0); cells are filled later by
            // drawColumn, drawRow and redrawViewColumn.
            tileLayer = new TiledLayer(layerCols, layerRows, tileSheet, 16, 16);
            loadStage = 80;
            return 80;
        }

        // 终止加载循环流
        loadStage = 100;

        return 100;
    }


    /**
     * 释放地图资源
     */
    public void releaseMap() {
        this.tilePatterns = null;
        this.blockIndex = null;
        this.tileSheet = null;
        this.tileAttributes = null;
        this.tileLayer = null;
        System.gc();
    }



    /**
     * 视角直接移动到以 (x, y) 为中心的位置
     *
     * @param x 中心点横坐标
     * @param y 中心点纵坐标
     */
    public void centerViewAt(int x, int y) {
        // 120 and 133 are half of the 240×266 view. viewX and viewY are set first, so clampView
        // measures its 16-pixel step from this position instead of the old view.
        viewX = x - 120;
        viewY = y - 133;
        clampView(viewX, viewY);
    }

    /**
     * 视角逐步移动到以 (x, y) 为中心的位置
     *
     * @param x 中心点横坐标
     * @param y 中心点纵坐标
     */
    public void panViewTo(int x, int y) {
        // Leaves viewX and viewY unchanged, so clampView moves at most 16 pixels per call toward
        // the target.
        clampView(x - 120, y - 133);
    }

    /**
     * 根据关卡尺寸边缘移动画面
     *
     * @param x 视角左上角横坐标
     * @param y 视角左上角纵坐标
     */
    public void clampView(int x, int y) {
        int clampedX;
        int clampedY;
        int newX;
        int newY;

        // Keeps the view inside the level: for levelWidth 640 the left edge stays in 0..400.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        if (x > levelWidth - 240) {
            x = levelWidth - 240;
        }

        if (y > levelHeight - 266) // 防止超出地图边
        {
            y = levelHeight - 266;
        }

        // 每次最多移动 16 像素
        if (viewX <= x) {
            if (viewX + 16 < x) {
                x = viewX + 16;
            }
            clampedX = x + 240;
            newX = x;
        } else {
            if (viewX - 16 > x) {
                x = viewX - 16;
            }
            newX = x;
            clampedX = x;
        }

        viewX = newX;
        if (viewY <= y) {
            if (viewY + 16 < y) {
                y = viewY + 16;
            }
            clampedY = y + 266;
            newY = y;
        } else {
            if (viewY - 16 > y) {
                y = viewY - 16;
            }
            clampedY = y;
            newY = y;
        }

        viewY = newY;
        // A step of at most 16 pixels crosses at most one tile boundary, so refilling one column
        // and one row at the leading edges keeps the wrapping layer current.
        drawColumn(clampedX, viewY);
        drawRow(viewX, clampedY);

        // The cull fields hold the view rectangle grown by 24 pixels on every side.
        cullLeft = viewX - 24;
        cullTop = viewY - 24;
        cullRight = viewX + 240 + 24;
        cullBottom = viewY + 266;
        cullBottom += 24;
    }

    /**
     * 重绘视角中图层数据
     */
    public void redrawViewColumn() {
        // Refills the whole layer for the current view: each of the layerRows calls fills one tile
        // row, 16 pixels below the last. Needed after a jump such as centerViewAt.
        for (int row = 0; row < layerRows; row++) {
            drawRow(viewX, viewY + (row << 4));
        }
    }

    /**
     * 绘制图层中一列数据
     *
     * @param x 列的横坐标
     * @param y 列开始绘制的纵坐标
     */
    public void drawColumn(int x, int y) {
        int tileCol;
        int tileRow;
        int blockX;
        int blockY;
        int tileBase;
        int tileIdx;
        int rowsToDraw;
        int row;

        // Negative coordinates are mirrored to positive ones before tile lookup.
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        // x is clamped to the last pixel column; no such clamp is applied to y here.
        if (x >= levelWidth) // 防止超出地图右边
        {
            x = levelWidth - 1;
        }

        // blockX and blockY first hold tile coordinates, tileBase then takes the block by dividing
        // by 4, and & 3 keeps the tile position inside that block. The layer cell is the tile
        // column modulo layerCols.
        tileCol = (blockX = x >> 4) % layerCols;
        tileRow = (blockY = y >> 4) % layerRows;
        tileBase = (blockX >> 2) + (blockY >> 2) * mapBlocksW;
        blockX &= 3;
        blockY &= 3;

        // Map tile address: blockIndex holds one pattern number per 4×4 block, row-major with
        // mapBlocksW blocks per row, and each pattern has 16 bytes in tilePatterns. For x=200, y=100:
        // tile (12,6), block (3,1), in-block (0,2), so the index is pattern*16 + 0 + 8. Pattern
        // numbers are signed bytes, so only 0..127 give a valid index.
        tileIdx = (blockIndex[tileBase] << 4) + blockX + (blockY << 2);
        // 至少需要绘制的片的行数
        rowsToDraw = levelHeight - 1 - y >> 4;

        // 设置这一列的地图数据。
        if (rowsToDraw >= layerRows) // 最多绘制图层的一整列。
        {
            rowsToDraw = layerRows;
        }

        for (row = 0; row < rowsToDraw; row++) {
            setTileCell(tileCol, tileRow, tilePatterns[tileIdx]);

            // The layer row wraps at layerRows, the same ring drawMapLayer draws with its modulo.
            tileRow++;
            // 依次获取
            if (tileRow == layerRows) // 更新到第一行
            {
                tileRow = 0;
            }

            // After 4 tiles the column moves into the block below, mapBlocksW entries further on
            // in blockIndex.
            if (++blockY == 4) {
                tileBase += mapBlocksW;
                // (blockY = 0) resets the in-block row and adds nothing to the index.
                tileIdx = (blockIndex[tileBase] << 4) + blockX + ((blockY = 0) << 2);
            } else {
                // The next tile row of the same pattern is 4 bytes further on.
                tileIdx += 4;
            }
        }
    }

    /**
     * 绘制图层中一行数据
     *
     * @param x 行开始绘制的横坐标
     * @param y 行的纵坐标
     */
    public void drawRow(int x, int y) {
        int tileCol;
        int tileRow;
        int blockX;
        int blockY;
        int tileBase;
        int tileIdx;
        int colsToDraw;
        int col;

        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        // y is clamped to the last pixel row; x is not clamped here.
        if (y >= levelHeight) // 防止超出地图下边
        {
            y = levelHeight - 1;
        }

        tileCol = (blockX = x >> 4) % layerCols;
        tileRow = (blockY = y >> 4) % layerRows;
        tileBase = (blockX >> 2) + (blockY >> 2) * mapBlocksW;
        blockX &= 3;
        blockY &= 3;

        tileIdx = (blockIndex[tileBase] << 4) + blockX + (blockY << 2);
        // 至少需要绘制的片的列数
        colsToDraw = levelWidth - 1 - x >> 4;

        // 设置这一行的地图数据。
        if (colsToDraw >= layerCols) // 最多绘制图层的一整行。
        {
            colsToDraw = layerCols;
        }

        for (col = 0; col < colsToDraw; col++) {
            setTileCell(tileCol, tileRow, tilePatterns[tileIdx]);

            tileCol++;
            // 依次获取
            if (tileCol == layerCols) // 更新到第一列
            {
                tileCol = 0;
            }

            // After 4 tiles the row moves into the next block to the right, one entry on in
            // blockIndex.
            if (++blockX == 4) {
                tileIdx = (blockIndex[++tileBase] << 4) + (blockX = 0) + (blockY << 2);
            } else {
                // The next tile in the same pattern row is the next byte.
                tileIdx++;
            }
        }
    }

    /**
     * 设置行列上的图片
     *
     * @param col  列
     * @param row  行
     * @param tile 图块编号（按无符号字节处理）
     */
    public void setTileCell(int col, int row, int tile) {
        // Pattern bytes are signed, so -1 becomes 255 and values run 0..255.
        if (tile < 0) {
            tile = tile + 256;
        }

        // Value 0 is an empty cell. TiledLayer counts tiles from 1, so value n sets index n + 1,
        // the sheet's tile n counted from 0, and sheet tile 0 is never shown.
        if (tile != 0) {
            tileLayer.setCell(col, row, tile + 1);
        } else {
            tileLayer.setCell(col, row, 0);
        }
    }

    /**
     * 绘制图层数据。
     */
    public void drawMapLayer() {
        // Clips to the view rectangle at the layer origin so the extra copies below draw no
        // further.
        backBuffer.setClip(layerLeft, layerTop, 240, 266);

        // The layer is a wrapping ring of tiles, so it is placed at the camera position modulo its
        // own size. For viewX = 300: 300 % 256 = 44, so the layer is drawn at -44 and ends at
        // 212. That is short of 240, so a second copy is painted to its right.
        int xOffset = viewX % layerWidth;
        int yOffset = viewY % layerHeight;

        tileLayer.setPosition(layerLeft - xOffset, layerTop - yOffset);
        tileLayer.paint(backBuffer);

        // Example for rows: viewY 40 with layerHeight 288 gives 248, less than 266, so a copy
        // below fills the bottom; viewY 300 gives offset 12 and 276, so none is needed.
        if (layerWidth - xOffset < 240) {
            tileLayer.setPosition(layerLeft - xOffset + layerWidth, layerTop - yOffset);
            tileLayer.paint(backBuffer);
        }

        if (layerHeight - yOffset < 266) {
            tileLayer.setPosition(layerLeft - xOffset, layerTop - yOffset + layerHeight);
            tileLayer.paint(backBuffer);

            // The fourth copy fills the lower right corner when both the horizontal and the
            // vertical copy were needed.
            if (layerWidth - xOffset < 240) {
                tileLayer.setPosition(layerLeft - xOffset + layerWidth, layerTop - yOffset + layerHeight);
                tileLayer.paint(backBuffer);
            }
        }
    }

    /**
     * 图块组合数据。
     */

    /**
     * 读取关卡精灵数据。
     */
    public void loadSpriteData() {
        InputStream in;
        // Levels 1 to 6 each have their own sprite file; any other level number falls back to the
        // first one.
        if (currentLevel == 1) {
            in = getResource("D4");
        } else if (currentLevel == 2) {
            in = getResource("D7");
        } else if (currentLevel == 3) {
            in = getResource("D9");
        } else if (currentLevel == 4) {
            in = getResource("D12");
        } else if (currentLevel == 5) {
            in = getResource("D15");
        } else if (currentLevel == 6) {
            in = getResource("D17");
        } else {
            in = getResource("D4");
        }
        // Each sprite record in the file is x and y as shorts, then 8 data bytes.
        spriteCount = readShort(in);

        spriteData = new byte[8 * spriteCount];
        spriteX = new short[spriteCount];
        spriteY = new short[spriteCount];
        // Byte 7 is read in the loop update after bytes 0..6 in the body, so the file order is x,
        // y, bytes 0 to 7. The loop counter is the field loopIndex.
        for (loopIndex = 0; loopIndex < spriteCount; spriteData[loopIndex * 8 + 7] = readByte(in), ++loopIndex) {
            spriteX[loopIndex] = readShort(in);
            spriteY[loopIndex] = readShort(in);

            spriteData[loopIndex * 8 + 0] = readByte(in);
            spriteData[loopIndex * 8 + 1] = readByte(in);
            spriteData[loopIndex * 8 + 2] = readByte(in);
            spriteData[loopIndex * 8 + 3] = readByte(in);
            spriteData[loopIndex * 8 + 4] = readByte(in);
            spriteData[loopIndex * 8 + 5] = readByte(in);
            spriteData[loopIndex * 8 + 6] = readByte(in);
        }

        levelItemCount = readShort(in);

        // Items are read as raw 8-byte records; initLevel reads byte 6 as the item type and byte 7
        // as a value it clears.
        itemData = new byte[8 * levelItemCount];
        readFully(in, itemData, 0, 8 * levelItemCount);

        // The first item's bytes 0-1 and 2-3 are little-endian 16-bit coordinates: bytes 0x34,
        // 0x12 give 0x1234.
        entityX = toUnsigned(itemData[0]);
        entityX += toUnsigned(itemData[1]) << 8;
        entityY = toUnsigned(itemData[2]);
        entityY += toUnsigned(itemData[3]) << 8;
        closeStream(in);
    }


    /**
     * 初始化关卡资源。
     */
    public void initLevel() {
        // Needs spriteData, spriteX, itemData and the map from loadSpriteData and loadNextAsset,
        // and fills the layer through centerViewAt at the end.
        fallSpeed = 4;
        // 初始化普通数据。
        playerPos = new int[6];

        probeCodes = new byte[11];
        linkedSprites = new byte[3];
        linkedTimers = new byte[3];
        effectSlots = new byte[2];
        movingPlatforms = new byte[2];
        effectTimers = new byte[2];
        pendingEntries = new short[18];
        checkpointList = new short[18];
        playerLeverHeld = 0;
        companionLeverHeld = 0;
        jumpDirection = 0;

        if (currentLevel == 1) {
            // Level 1 loads text bank 3 here and unloadLevel releases it again.
            ensureTextBank(3);
        }

        playerSprites = new byte[30];
        companionSprites = new byte[30];

        // Six (index, x, flag) triples in each 18-element array, empty ones marked -1, -1, 0.
        for (int i = 0; i < 6; ++i) {
            checkpointList[3 * i + 0] = -1;
            checkpointList[3 * i + 1] = -1;
            checkpointList[3 * i + 2] = 0;
            pendingEntries[3 * i + 0] = -1;
            pendingEntries[3 * i + 1] = -1;
            pendingEntries[3 * i + 2] = 0;
        }

        for (int i = 0; i < 3; ++i) {
            linkedTimers[i] = -1;
            linkedSprites[i] = -1;
        }

        for (int i = 0; i < 2; ++i) {
            effectSlots[i] = -1;
            effectTimers[i] = -1;
        }

        playerPos[4] = 0;
        playerPos[5] = 0;

        signMessage = 0;
        gameOver = 0;

        // Lives and coins for play start from the slot values that saveGame stores.
        lifeCount = savedLives;
        coinCount = savedCoins;
        animFrame = 0;
        companionFrame = 0;
        companionFlags = 0;
        playerState = 1;
        companionState = 0;
        flags = 0;
        companionActive = 1;
        restartCheckpoint = 0;
        playerCheckpoints = 0;
        companionCheckpoints = 0;
        bonusFound = 0;

        playerSpriteCount = 0;
        movingPlatforms[0] = 0;
        // movingPlatforms[0] counts type-25 sprites during the scan below and is the number of
        // filled pendingEntries.
        movingPlatforms[1] = -1;

        moveSpeed = 3;

        for (int i = 0; i < spriteCount; ++i) {
            // Clears bits 8 and 64 of byte 3 on every sprite so state from an earlier run of the
            // level is dropped.
            spriteData[i * 8 + 3] &= ~8;
            spriteData[i * 8 + 3] &= ~64;

            // Byte 2 is the sprite type: type 25 is recorded as (index, x, 1 if byte 5 is
            // non-zero).
            if (spriteData[i * 8 + 2] == 25) {
                pendingEntries[3 * movingPlatforms[0] + 0] = (short) i;
                pendingEntries[3 * movingPlatforms[0] + 1] = spriteX[i];

                if (spriteData[i * 8 + 5] != 0) {
                    pendingEntries[3 * movingPlatforms[0] + 2] = 1;
                }
                movingPlatforms[0]++;
            }

            if (spriteData[i * 8 + 2] == 27) {
                spriteData[i * 8 + 1] = 0;
            }

            // Sprites that isOnScreen accepts at load go into playerSprites, which holds 30
            // entries.
            if (isOnScreen(spriteX[i], 100) != 0) {
                playerSprites[playerSpriteCount] = (byte) i;
                playerSpriteCount++;
            }

            // Type 33 gets bit 1 of byte 3 when this level's bit is set in bonusBits.
            if (spriteData[i * 8 + 2] == 33 && (bonusBits & 1 << levelIndex) != 0) {
                spriteData[i * 8 + 3] = (byte) (spriteData[i * 8 + 3] | 1);
            }
        }

        // 按横坐标从小到大排序
        short minX = 10000;
        // Selection sort by x, with linkedSprites[0] borrowed as the output position and
        // restartCheckpoint as the chosen index. x values 300, 100, 200 are copied out as 100,
        // 200, 300, each taken entry set to x 10000 so it is not chosen again.
        linkedSprites[0] = 0;
        while (linkedSprites[0] < movingPlatforms[0]) {
            for (int k = 0; k < movingPlatforms[0]; ++k) {
                if (pendingEntries[3 * k + 1] < minX) {
                    minX = pendingEntries[3 * k + 1];
                    checkpointList[3 * linkedSprites[0] + 0] = pendingEntries[3 * k + 0];
                    checkpointList[3 * linkedSprites[0] + 1] = pendingEntries[3 * k + 1];
                    checkpointList[3 * linkedSprites[0] + 2] = pendingEntries[3 * k + 2];
                    restartCheckpoint = (byte) k;
                }
            }
            pendingEntries[3 * restartCheckpoint + 0] = -1;
            pendingEntries[3 * restartCheckpoint + 1] = 10000;
            pendingEntries[3 * restartCheckpoint + 2] = 0;
            minX = 10000;
            linkedSprites[0]++;
        }

        // playerCheckpoints and companionCheckpoints are both 0 here, so the loop below always
        // takes the branch for item types 0 and 1.
        restartCheckpoint = 0;
        companionCheckpoints = 0;
        linkedSprites[0] = -1;
        movingPlatforms[0] = -1;

        for (int i1 = 0; i1 < levelItemCount; ++i1) {
            // Byte 7 of every item except type 14 is cleared.
            if (itemData[i1 * 8 + 6] != 14) {
                itemData[i1 * 8 + 7] = 0;
            }

            if (playerCheckpoints + companionCheckpoints > 0) {
                if (itemData[i1 * 8 + 6] == restartCheckpoint) {
                    readPlayerStart(i1);
                }

                if (itemData[i1 * 8 + 6] == restartCheckpoint + 1) {
                    readCompanionStart(i1);
                }
            } else {
                if (itemData[i1 * 8 + 6] == 0) {
                    readPlayerStart(i1);
                }

                if (itemData[i1 * 8 + 6] == 1) {
                    readCompanionStart(i1);
                }
            }

        }

        // The target is read only after the item loop, which runs readPlayerStart.
        cameraTargetX = playerPos[0];
        cameraTargetY = playerPos[1];
        // 滚动。
        centerViewAt(cameraTargetX, cameraTargetY);
        redrawViewColumn();
    }

    /**
     * Releases what initLevel and loadSpriteData allocated, then the map and background, so the
     * next level loads from scratch.
     */
    public void unloadLevel() {
        // 卸载一些数据。
        playerPos = null;
        probeCodes = null;
        linkedSprites = null;
        linkedTimers = null;
        playerSprites = null;
        companionSprites = null;
        itemData = null;
        spriteData = null;
        effectSlots = null;
        movingPlatforms = null;
        effectTimers = null;
        checkpointList = null;
        pendingEntries = null;
        spriteX = null;
        spriteY = null;

        if (currentLevel == 1) {
            // Pairs with ensureTextBank(3) in initLevel.
            releaseTextBank(3);
        }

        releaseMap();
        releaseBackground();
        blinkTimer = 0;
        System.gc();
    }

    public Command command;
    public Player[] players;
    public int subMode;
    public int counter;
    public int step;
    public TiledLayer tiledLayer;
    public Image image;
    public int[] values;
    public byte flag;
    public short[] shortData;
    public int stage;

    /**
     * Loads a list of texts into a text bank.
     * 
     * @param level Index of the text entry, or -2 to load the first list of the index.
     * @param bank  Text bank to fill.
     * @return The bank.
     */
    public int loadText(int level, int bank) {
        // Four banks, created on first use.
        if (textBanks == null)
            textBanks = new StringBuffer[4][];

        int k = 0;

        // The bank is reloaded, so no slot refers to it any more
        for (; k < 4; k++) {
            if (textSlots[k] == bank) {
                textSlots[k] = -1;
            }
        }
        // Clears each string before dropping the bank so its memory can be reclaimed by the gc
        // call.
        if (textBanks[bank] != null) {
            for (k = 0; k < textBanks[bank].length; k++)
                textBanks[bank][k] = null;
            textBanks[bank] = null;
            System.gc();
        }

        try {
            // For level -2 only bnum is read below, so table and num keep these starting values.
            int bnum = 499;
            int num = 499;
            int table = 5;

            // Read the file list index
            InputStream file = getClass().getResourceAsStream("D18");
            // Each index entry is 16 bytes: a text count, then five triples of file number and
            // 16-bit little-endian offset. Only the triple at textLanguage counts, since later
            // reads overwrite earlier ones. The padding loop skips the unused triples.
            file.skip(6872);
            int j;
            // For level n the loop walks entries 0..n and keeps the last, giving entry n's text
            // count and its file number and offset for textLanguage. The single read before it
            // skips one byte.
            if (level != -2) {
                file.read();

                for (j = 0; j <= level; j++) {
                    table = file.read();
                    for (k = 0; k <= textLanguage; k++) {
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
                // With level -2 the byte right after the skip is taken as the file number.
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
                    // Each byte becomes one char, so texts hold single-byte character codes.
                    code = (char) read;
                    textBanks[bank][j].append(code);
                }
            }
            file.close();
        } catch (IOException e) {
        }

        // textSlots has four slots, so a level of 0 or more must be below 4 here.
        if (level >= 0) {
            textSlots[level] = (byte) bank;
        }
        return bank;
    }

    /** Load the static data file if not loaded. */
    public int[] getMenuTable(int index) {
        // Loaded once and kept: 13 tables, each a 16-bit little-endian count followed by that many
        // 16-bit little-endian values.
        if (menuTables == null) {
            menuTables = new int[13][];
            try {
                InputStream file = getClass().getResourceAsStream("D18");
                file.skip(6937);
                int i = 0, j, val, count;
                for (; i < 13; i++) {
                    count = file.read() | (file.read() << 8);
                    menuTables[i] = new int[count];
                    for (j = 0; j < count; j++) {
                        val = file.read() | (file.read() << 8);
                        // Shift the upper 6 bits up, keep the lower 10 bits
                        menuTables[i][j] = (val & 0xfc00) << 6 | (val & 0x3ff);
                    }
                }
                file.close();
            } catch (IOException e) {
            }
        }
        return menuTables[index];
    }

    /** Save the sound and language settings to the record store. */
    public void saveSettings() {
        byte[] strBff = new byte[7];

        strBff[5] = (byte) soundVolume;
        strBff[4] = (byte) soundMode;
        strBff[6] = languageChoice;
        // Layout: bytes 0–3 hold the length 7, byte 4 the sound mode, byte 5 the sound volume, byte
        // 6 the language.
        writeInt(strBff.length, strBff, 0);
        // If saveRecord does not report all 7 bytes written, a 4-byte record with length 0
        // replaces it, which loadSettings rejects as absent.
        if (saveRecord("S0", 0, strBff.length, strBff) != strBff.length) {
            writeInt(0, strBff, 0);
            saveRecord("S0", 0, 4, strBff);
        }
    }

    /** Read the settings from the record store, once. */
    public void loadSettings() {
        // settingsRead works as a loaded-once mark here. init leaves it at -1, so the first call reads
        // the store.
        if (settingsRead == 1)
            return;
        settingsRead = 1;

        byte[] strBff = loadRecord("S0", 0);

        // A record whose length field is not 7 counts as absent. languageChoice keeps its value in that
        // case.
        if (strBff != null && readInt(strBff, 0) == 7) {
            // Each value is read back as a signed byte.
            soundVolume = strBff[5];

            soundMode = strBff[4];

            languageChoice = strBff[6];

        } else {
            // default settings
            soundVolume = 1;
            soundMode = 0;
        }
    }

    /** Save the current player data to the record of the selected slot. */
    public void saveGame() {
        // Bytes 4–6 hold the name and bytes 7–11 the progress fields. Byte 12 is written as 0 and
        // loadSlot reads it back as needsName.
        byte[] strBff = new byte[13];
        // Each name character keeps only its low byte.
        for (int i = 0; i < 3; i++) {
            strBff[4 + i] = (byte) playerName[i];
        }

        strBff[7] = savedLives;
        strBff[8] = savedCoins;
        strBff[9] = bonusBits;
        strBff[10] = bonusCollected;
        strBff[11] = highestUnlocked;
        strBff[12] = 0;

        // The first four bytes hold the record length
        writeInt(strBff.length, strBff, 0);
        // Slot 0 uses record "S1"; "S0" holds the settings.
        String recordName = "S" + (saveSlot + 1);
        // Same fallback as saveSettings: a length of 0 fails the 13-byte check in loadSlot and
        // loadName.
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
        // loadedSlot holds the slot last read, so asking for the same slot again keeps the current
        // fields.
        if (slot == loadedSlot)
            return;
        String recordName = "S" + (slot + 1);

        // loadedSlot is set before the read, so a slot whose record is missing gives its defaults
        // and is not read again until another slot is loaded.
        loadedSlot = slot;
        byte[] strBff = loadRecord(recordName, 0);

        // Only a 13-byte record with a matching length field is used. A missing or short record
        // gives the defaults, with needsName 1.
        if (strBff == null || readInt(strBff, 0) != 13) {
            // Default settings
            bonusCollected = 0;
            savedCoins = 0;
            savedLives = 3;
            bonusBits = 0;
            highestUnlocked = 0;
            // needsName 1 makes screen 13 open the name editor (screen 17) instead of the
            // confirmation screen.
            needsName = 1;
        } else {
            savedLives = strBff[7];
            savedCoins = strBff[8];
            bonusBits = strBff[9];
            bonusCollected = strBff[10];
            highestUnlocked = strBff[11];
            needsName = strBff[12];

        }
    }

    /** Load the three-letter name of a save slot to the playerName. */
    public int loadName(int slot) {
        // Only three attempts are made
        if (loadRetries == 3)
            return 0;

        String recordName = "S" + (slot + 1);
        // Every call counts, not just failures: screen 3 calls this for slots 0, 1 and 2, and
        // after those three calls it returns 0 and leaves playerName unchanged.
        loadRetries++;
        byte[] strBff = loadRecord(recordName, 0);

        if (strBff == null || readInt(strBff, 0) != 13) {
            // A missing record gives the name "AAA" and still returns 1, so the slot shows a name.
            playerName[0] = 'A';
            playerName[1] = 'A';
            playerName[2] = 'A';
            return 1;
        } else {
            for (int i = 0; i < 3; i++) {
                playerName[i] = (char) strBff[4 + i];
            }

            return 1;
        }
    }

    public void clearImages() {
        // 15 matches the size of buttonImages allocated in init.
        for (int k = 0; k < 15; ++k) {
            buttonImages[k] = null;
        }
        System.gc();
    }

    /** Render a menu item into its own image and set its start and target positions. */
    public int buildItemImage(Graphics g, int helpId, int k, int startY, int type, int maxWIDTH) {
        // The first call gets no Graphics and its result is used as the text height.
        int itemH = drawWrappedText(getText(helpId), null, 120, 0, 17, 0, 0, 16, 24, maxWIDTH, -1, 0, 0) + 1;

        // Height rounded up to a multiple of 8: 21 gives (21 + 7) >> 3 << 3 = 24.
        int imageH = (itemH + 7) >> 3 << 3;

        itemH += 2;

        // Vertical margin for the text: image 24 and itemH 23 give y 0.
        int y = (imageH - itemH) >> 1;
        int maxW = 6 + 7;
        // Width from maxCharWidth plus 13, rounded down to a multiple of 8: 100 gives 112.
        maxW = (maxCharWidth + maxW) >> 3 << 3;
        // render passes type 1, so items are centered: maxWIDTH 230 and maxW 112 give ((230 - 112)
        // >> 1) + 5 = 64.
        if (type == 0) // Left
        {
            itemPos[k << 1] = 15;
        } else if (type == 2) // Right
        {
            // Right-aligned: 240 - 10 - 112 - 5 = 113 for a 112-pixel item.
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

        // The target starts at the final position; the mode below then replaces one coordinate
        // with an off-screen value.
        itemTargetPos[k << 1] = itemPos[k << 1];
        itemTargetPos[(k << 1) + 1] = itemPos[(k << 1) + 1];

        // Off-screen position the item slides in from
        if (layoutMode == 3) {
            // Mode 3 starts right of the screen (240 for width 230), 2 left of it at -maxW, 0
            // above at -imageH and 1 below at 266.
            itemTargetPos[k << 1] = 10 + maxWIDTH;
        } else if (layoutMode == 2) {
            itemTargetPos[k << 1] = -maxW;
        } else if (layoutMode == 0) {
            itemTargetPos[(k << 1) + 1] = -imageH;
        } else if (layoutMode == 1) {
            itemTargetPos[(k << 1) + 1] = 266;
        }

        // buttonSizes keeps the width and height in pairs, indexed like itemPos.
        buttonSizes[k << 1] = maxW;
        buttonSizes[(k << 1) + 1] = imageH;
        return imageH;
    }

    public void drawMenuItem(int k, boolean shaking, boolean selectable) {
        int x = itemPos[k << 1];
        int y = itemPos[(k << 1) + 1];

        // Slide-in over 10 steps from the off-screen point: target 240, position 64 and animStep 5
        // give 240 + (-176 * 5) / 10 = 152; at step 10 the item reaches 64.
        if (slidePhase == 0) {
            x = itemTargetPos[k << 1] + (x - itemTargetPos[k << 1]) * (animStep) / 10;
            y = itemTargetPos[(k << 1) + 1] + (y - itemTargetPos[(k << 1) + 1]) * (animStep) / 10;
        } else if (slidePhase == 2) {
            // Slide-out runs the other way over 5 steps, from the position toward the off-screen
            // point.
            x = x + (itemTargetPos[(k << 1)] - x) * (animStep) / 5;
            y = y + (itemTargetPos[(k << 1) + 1] - y) * (animStep) / 5;

        }

        backBuffer.setColor(bgColor);

        // menuScroll is the vertical scroll offset added to every drawn item.
        backBuffer.fillRect(0, y + menuScroll, 240, buttonImages[k].getHeight());

        backBuffer.setColor(0xFFFFFF);
        // White lines mark the row's top and bottom edges.
        backBuffer.drawLine(0, y + menuScroll - 1, 240, y + menuScroll - 1);
        backBuffer.drawLine(0, y + menuScroll + buttonImages[k].getHeight(), 240, y + menuScroll + buttonImages[k].getHeight());
        if (shaking) {
            // nextInt() % 2 is -1, 0 or 1, a one-pixel jitter.
            x = x + random.nextInt() % 2;
            y = y + random.nextInt() % 2;
        }

        // Arrows on both sides of the focused item
        if (k == focusIndex && selectable) {
            // cursorOffset & 3 makes the arrows bounce between 0 and 3 pixels. Both arrows take
            // their height from leftArrowFrame.
            drawFrame(x - getFrameWidth(leftArrowFrame) + ((cursorOffset & 3)), y + buttonImages[k].getHeight() / 2 + menuScroll - 3 * (getFrameHeight(leftArrowFrame) / 4), leftArrowFrame, backBuffer, screenGraphics);
            drawFrame(x + buttonImages[k].getWidth() + getFrameWidth(rightArrowFrame) - ((cursorOffset & 3)), y + buttonImages[k].getHeight() / 2 + menuScroll - 3 * (getFrameHeight(leftArrowFrame) / 4), rightArrowFrame, backBuffer, screenGraphics);
        }
        backBuffer.drawImage(buttonImages[k], x, y + menuScroll, 0);
        // The drawn position before menuScroll; screens 14 and 19 use itemHitPos - itemPos as the
        // slide offset for their extra drawings.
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
        // While building, one item image is made per call and 0x80 is returned until the requested
        // count is reached, so a long menu spreads its work over several frames.
        if (menuBuilt == 0) {
            // Only the first build call, at animStep 0, drops the old images and restarts the
            // count.
            if (animStep == 0) {
                for (int k = 0; k < 15; ++k) {
                    buttonImages[k] = null;
                }

                this.itemCount = 0;
            }
            System.gc();

            int posY = menuTop;
            if (this.itemCount != 0) {
                // Each item starts 4 pixels below the bottom of the previous one; the first starts
                // at menuTop.
                posY = itemPos[1 + ((this.itemCount - 1) << 1)] + buttonSizes[1 + ((this.itemCount - 1) << 1)] + 4;
            }
            buildItemImage(g, infos[this.itemCount + id], this.itemCount, posY, underlayFrame, 240 - 10);

            ++this.itemCount;
            // The parameter itemCount is the requested count and this.itemCount the number built
            // so far.
            if (this.itemCount != itemCount) {
                return 0x80;
            }

            menuBuilt = 1;

            // Center the items vertically when they fit on the screen
            if (alignToBottom) {
                // Shifts all items by half of the free space: menuTop 45 and items spanning
                // 45..145 give 261 - 45 - 100 = 116, a shift of 58, so they span 103..203.
                int yLimit = 266 - 5;
                if (itemPos[1 + ((this.itemCount - 1) << 1)] + buttonSizes[1 + ((this.itemCount - 1) << 1)] < yLimit) {
                    int yOffset = yLimit - menuTop - ((itemPos[1 + ((this.itemCount - 1) << 1)] + buttonSizes[1 + ((this.itemCount - 1) << 1)]) - itemPos[1]);
                    for (int k = 0; k < this.itemCount; ++k) {
                        itemPos[1 + (k << 1)] += yOffset >> 1;
                        // Modes 2 and 3 slide horizontally, so their target y moves with the item;
                        // modes 0 and 1 keep their off-screen target y.
                        if (layoutMode == 2 || layoutMode == 3) {
                            itemTargetPos[1 + (k << 1)] += yOffset >> 1;
                        }
                    }
                }
            }

            // Restarts the step counter so the slide-in counts from 0 after building.
            animStep = 0;
            // startFocus holds the focus to start with for each currentScreen. -1 means a list without
            // focus that only scrolls.
            focusIndex = startFocus[currentScreen];
            menuScroll = 0;
            menuScrollTarget = 0;
        }

        if (slidePhase == 1) {
            // Scroll so that the focused item is visible
            if (focusIndex != -1) {
                menuScrollTarget = 0;
                // Example: a focused item ending at 300 gives a target of 261 - 300 = -39, lifting
                // it just above the bottom margin.
                if (itemPos[(focusIndex << 1) + 1] + buttonSizes[(focusIndex << 1) + 1] > 266 - 5) {
                    menuScrollTarget = 266 - 5 - (itemPos[(focusIndex << 1) + 1] + buttonSizes[(focusIndex << 1) + 1]);
                }
            }
            int diff = menuScroll - menuScrollTarget;
            if (diff != 0) {
                // Closes half of the remaining gap each frame: a gap of 40 moves 20, then 10.
                menuScroll -= diff >> 1;
            }
        }

        for (int k = 0; k < this.itemCount; ++k) {
            drawMenuItem(k, false, selectable);
        }

        if (focusIndex != -1) {
            // Keys: 128 cancels, 8 moves down, 4 up and 16 selects. Focus wraps at both ends using
            // the requested item count.
            if ((newKeys & 1 << 7) != 0) {
                return -1;
            } else if ((newKeys & 1 << 3) != 0) {
                ++focusIndex;
            } else if ((newKeys & 1 << 2) != 0) {
                --focusIndex;
            } else if ((newKeys & 1 << 4) != 0) {
                return focusIndex;
            }
            if (focusIndex < 0) {
                focusIndex = itemCount - 1;
            } else if (focusIndex == itemCount) {
                focusIndex = 0;
            }

            // Bit 0x80 marks "still choosing"; callers test (choice & 0x80) == 0 for a final
            // choice.
            return focusIndex | 0x80;
        }

        // Without focus, a new up or down press scrolls 8 pixels, a held key 2 per frame, and any
        // other new key returns -1.
        if ((newKeys & 1 << 2) != 0) {
            menuScrollTarget += 8;
        } else if ((newKeys & 1 << 3) != 0) {
            menuScrollTarget -= 8;
        } else if ((keysHeld & 1 << 2) != 0) {
            menuScrollTarget += 2;
        } else if ((keysHeld & 1 << 3) != 0) {
            menuScrollTarget -= 2;
        } else if (newKeys != 0) {
            return -1;
        }
        // Scrolling is only allowed when the first item is taller than the space below menuTop.
        // The offset is then kept between bottom-aligned and 0.
        if (buttonSizes[1] > 266 - menuTop) {
            if (menuScrollTarget + itemPos[1] + buttonSizes[1] + 5 < 266) {
                menuScrollTarget = 266 - 5 - itemPos[1] - buttonSizes[1];
            }
            if (menuScrollTarget > 0) {
                menuScrollTarget = 0;
            }
        } else {
            menuScrollTarget = 0;
        }

        return 0;
    }

    /** Draw a popup list and return the actual choice. */
    public int drawList(Graphics g, int[] infos) {
        // The popup is centered on 120, 133 with 28-pixel rows: 2 items give h 60, top 103 and
        // rows at 107 and 135.
        int itemCount = infos.length;
        int x = 120;
        int y = 133;
        y -= (itemCount * 28 + 4) / 2;

        int[] ys = new int[itemCount]; // Y coordinates
        int maxLen = 0;
        // The font is chosen on the first frame and kept in the field for later frames.
        if (animStep == 0) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            if (g != null)
                g.setFont(font);
        }

        // Calculate the max len of the string in the menu
        for (int k = 0; k < itemCount; k++) {
            ys[k] = y + 4 + k * 28;
            if (font.stringWidth(getText(infos[k]).toString()) > maxLen) {
                maxLen = font.stringWidth(getText(infos[k]).toString());
            }
        }
        int w = maxLen + 40;
        int h = itemCount * 28 + 4;
        // The first frame draws border, fill and texts; later frames repaint only the 20-pixel
        // cursor column so the cursor can move.
        if (animStep == 0) {
            // popupLeft keeps the popup's left edge, which later frames need to redraw the cursor
            // column.
            popupLeft = x - (w >> 1) - 1;
            g.setColor(0);
            g.drawRect(x - (w >> 1) - 1, y - 1, w + 1, h + 1);
        }

        g.setColor(bgColor);
        // The whole popup on the first frame, later only the cursor column
        if (animStep == 0)
            g.fillRect(x - (w >> 1), y, w, h);
        else if (itemCount > 1)
            g.fillRect(popupLeft + 1, y, 20, h);

        for (int k = 0; k < itemCount; k++) {
            // Draw the cursor
            if (k == focusIndex && itemCount > 1)
                drawFrame(popupLeft + 1, ys[k] + 12 - 12, 65549, g, screenGraphics);

            // Draw lines
            if (animStep == 0)
                drawWrappedText(getText(infos[k]), g, x, ys[k], 17, 0, 0, 16, 24, 240, 0xFFFFFF, 0, 0);
        }

        // Same keys as updateMenu, but here anything except a choice or cancel returns 0x80.
        if (focusIndex != -1) {
            if ((newKeys & 1 << 7) != 0) {
                return -1;
            } else if ((newKeys & 1 << 3) != 0) {
                ++focusIndex;
            } else if ((newKeys & 1 << 2) != 0) {
                --focusIndex;
            } else if ((newKeys & 1 << 4) != 0) {
                return focusIndex;
            }
            if (focusIndex < 0) {
                focusIndex = itemCount - 1;
            } else if (focusIndex == itemCount) {
                focusIndex = 0;
            }
        }

        return 0x80;
    }

    /** Draw the status bar at the given offset. */
    public void drawStatus(int x, int y, int topY, int countY, int bonusX, int bonusY) {
        // Digit frames are 65536 plus the digit, used for lives, both coin digits and
        // bonusCollected.
        drawFrame(x + 2, y + topY, 65556, backBuffer, screenGraphics);
        drawFrame(x + 2, y + 266 - 28, 65549, backBuffer, screenGraphics);
        drawFrame(x + 240 - 2 - 21 - 33 - 4, y + topY, 65555, backBuffer, screenGraphics);
        drawFrame(x + 2 + 19 + 2, y + topY + 4, 65536 + savedLives, backBuffer, screenGraphics);
        // Two digits
        drawFrame(x + 2 + 16 + 2, y + countY, 65536 + savedCoins / 10, backBuffer, screenGraphics);
        drawFrame(x + 32, y + countY, 65536 + savedCoins % 10, backBuffer, screenGraphics);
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
        // The first frame only copies namearr. The edited name is kept in nameText and namearr is
        // not changed.
        if (animStep == 0) {
            cursorPos = 0;
            nameText = new StringBuffer().append(namearr);
            return 0;
        }

        // Multi-tap: three presses of '2' give samePressCount 0, 1 and 2 through keyPressed and
        // pick the key list's characters 0, 1 and 2 in the same cell.
        if (newKeys != 0) {
            // Key codes '0' to '9' are the digit keys. Each digit key has its own character list from
            // getText.
            if (lastKeyCode >= '0' && lastKeyCode <= '9') {
                int number = lastKeyCode - '0';

                // Characters assigned to this digit key
                StringBuffer sb = getText(number + 65554);
                // A different digit accepts the pending character and moves right. lastDigitKey holds
                // the last digit key code, 0 when none, and lastDigitStep the animStep of that press.
                if (lastDigitKey != lastKeyCode) {
                    // The cursor advances only when a digit was pending and it is not on the last
                    // character.
                    if (lastDigitKey != 0 && cursorPos < length - 1)
                        ++cursorPos;
                    samePressCount = 0;
                    lastDigitKey = lastKeyCode;
                    lastDigitStep = animStep;
                }
                // samePressCount picks the character from the key's list and wraps with the modulo.
                nameText.setCharAt(cursorPos, sb.charAt(samePressCount % sb.length()));
                return 0;
            } else
                lastDigitKey = 0;
            // Compared with the raw key code, so '#' and '*' act before any game action.
            if (lastKeyCode == '#') {
                // Cancel
                return -1;
            } else if (lastKeyCode == '*') {
                // OK
                return 1;
            }

            int k = 0;
            int action = getGameAction(lastKeyCode);
            if (action == Canvas.FIRE) {
                return 1;
            }
            // Characters selectable with up and down
            String charset = getText(65553).toString();

            // Move cursor
            if (cursorPos > 0 && action == Canvas.LEFT) {
                --cursorPos;
            }
            if (cursorPos < length - 1 && action == Canvas.RIGHT) {
                ++cursorPos;
            }

            // Change character
            if (action == Canvas.UP || action == Canvas.DOWN) {
                // UP picks the next character and DOWN the previous: ++k then -2 gives k - 1. A
                // character not in charset gives indexOf -1, so UP selects charset's first
                // character and DOWN wraps to its last.
                k = charset.indexOf(nameText.charAt(cursorPos));
                ++k; // Select the next character
                if (action == Canvas.DOWN) {
                    k -= 2; // Select the previous character
                }
                if (k >= charset.length()) {
                    k = 0;
                }
                if (k < 0) {
                    k = charset.length() - 1;
                }
                nameText.setCharAt(cursorPos, charset.charAt(k));

                return 0;
            }
        } else if (animStep - lastDigitStep > 10 + 5 && cursorPos < length - 1 && lastDigitKey != 0) {
            // No key for a while: accept the character and move on
            lastDigitKey = 0;
            samePressCount = 0;
            ++cursorPos;
        }

        return 0x80;
    }

    public MainCanvas(AppMidlet app) {
        super(false);
        // render and the screens read midlet, and clear its busy field.
        midlet = app;
    }

    /**
     * Stops sound and vibration and marks the canvas paused so render redraws the screen from
     * scratch. screenTicks -1 becomes 0 at the next render's increment.
     */
    public void hideNotify() {
        stopAllSound();
        loadProgress = 0;
        stopVibration();
        paused = true;
        clearKeys();
        screenTicks = -1;
    }

    public void showNotify() {
        clearKeys();
        // Same reset as hideNotify, so the next render frame counts as tick 0.
        screenTicks = -1;
    }

    /** This is where all initialization happens. */
    public void init() {
        setCommandListener(commandListener);
        currentSong = -1;

        try {
            // "SB" layout: a song count byte, a short length and that many song bytes, an entry
            // count, one type byte per entry, two shorts per entry, then a label count byte and
            // zero-terminated labels.
            InputStream file = getClass().getResourceAsStream("SB");
            songCount = (byte) file.read();
            songTable = new byte[readShort(file)];
            for (int i = 0; i < songTable.length; ++i)
                songTable[i] = (byte) file.read();
            entryCount = (byte) file.read();
            soundTypes = new byte[entryCount];
            for (int i = 0; i < entryCount; ++i)
                soundTypes[i] = (byte) file.read();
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

        allocatePlayers(2, entryCount);
        // The rings must exist before clearKeys below and before any key event.
        keyDownQueue = new int[16];
        keyUpQueue = new int[16];

        clearKeys();

        setClip(0, 0, 240, 266);

        // Four cache slots for frame data, each with its own offset, size and anchor arrays and
        // sheet image.
        cacheSlots = new byte[4];
        frameOffsetX = new short[4][];
        frameOffsetY = new short[4][];
        frameWidths = new short[4][];
        frameHeights = new short[4][];
        frameAnchorX = new short[4][];
        frameAnchorY = new short[4][];
        sheetImages = new Image[4];

        for (int i = 0; i < 4; i++) {
            // -1 marks an empty cache slot, and textSlots uses -1 for a slot without a text bank.
            cacheSlots[i] = -1;
        }
        textSlots = new byte[4];
        textLanguage = 0;
        for (int i = 0; i < 4; ++i)
            textSlots[i] = -1;

        messages = new StringBuffer[20];
        // One start focus per screen number, 0..21.
        startFocus = new int[22];

        // 30 ints are 15 items × 2 coordinates, matching the 15 buttonImages.
        itemPos = new int[30];
        itemTargetPos = new int[30];
        itemHitPos = new int[30];
        buttonSizes = new int[30];
        buttonImages = new Image[15];
        colors = new int[9];
        playerName = new char[3];
        // Three slots × three characters.
        slotNames = new char[9];

        ensureImageBank(1);

        // A palette of nine colors; leaving the splash picks bgColor from it at random.
        colors[0] = 0xFA0067;
        colors[1] = 0xD90057;
        colors[2] = 0x810070;
        colors[3] = 0x006181;
        colors[4] = 0x005CC3;
        colors[5] = 0x198100;
        colors[6] = 0x008157;
        colors[7] = 0xD9AC00;
        colors[8] = 0x757575;

        // Runs after textSlots and the arrays exist, and while settingsRead is still -1, so the
        // settings are read.
        loadSettings();

        random = new Random();
        randomB = new Random();

        // Cleared here and at the end of every render.
        midlet.busy = 0;
    }

	/**
	* Draws one frame: the loading progress, the current menu screen or the running level.
	*/
	public void render(Graphics graphics) {
		// Frame counter of the current screen; setting it to -1 elsewhere makes the next frame
		// tick 0.
		screenTicks++;
		// Graphics is kept in fields only for this frame and cleared at the end.
		backBuffer = graphics;
		screenGraphics = graphics;

		backBuffer.setClip(0, 0, 240, 266);
		// A screen change is detected here rather than where currentScreen is assigned. The old
		// screen is kept in previousScreen so screens can branch on where they came from, and screenTicks
		// restarts so first-frame setup runs once.
		if (activeScreen != currentScreen) {
			clearKeys();
			previousScreen = activeScreen;
			activeScreen = currentScreen;
			screenTicks = 0;
		}
		// The level (screen 0) reads live keys via latchKeys; menus read the queue so quick taps
		// are not lost.
		if (currentScreen == 0) {
			latchKeys();
		} else {
			advanceKeyQueue();
		}

		// Until all three load phases are done, each frame advances one loading step and draws a
		// progress bar instead of a screen.
		if (loadedPhases != 7) {
			// The first loading frame removes both commands and clears the screen to white.
			if (screenTicks == 0) {
				if (firstCommand != null) {
					removeCommand(firstCommand);
				}
				if (secondCommand != null) {
					removeCommand(secondCommand);
				}
				secondCommand = null;
				firstCommand = null;
				backBuffer.setColor(0xFFFFFF);
				backBuffer.fillRect(0, 0, 240, 266);
			}
			frameDelay = 0;
			// Total steps for the bar; loadProgress counts frames and is set to the total when
			// loading ends.
			int total = 1 + getSoundCount() + 1 + getBankCount() + 1 + getTextBankCount();
			// loadedPhases is a bitmask of finished loading phases (1 sounds, 2 images, 4 texts).
			// Each unfinished phase is stepped in order until one reports completion; that
			// completion sets its bit and skips the later phases for this frame.
			if ((loadedPhases & 1) == 0 && loadNextSound()) {
				loadedPhases |= 1;
			} else if ((loadedPhases & 2) == 0 && stepImageLoad()) {
				loadedPhases |= 2;
			} else if ((loadedPhases & 4) == 0 && stepTextLoad()) {
				loadedPhases |= 4;  // 4 + 2 + 1 = 7
			}
			if (loadedPhases == 7) {
				loadProgress = total;
				screenTicks = -1;
			} else {
				loadProgress++;
			}

			// A 20-pixel bar along the bottom of the 266-pixel screen.
			drawProgressBar(0, 246, 240, 20, loadProgress, total, 0, 0, backBuffer);

		} else {
			// After a pause the current screen redraws from scratch. In menus redrawHeader forces
			// the header to be drawn again.
			if (paused) {
				if (firstCommand != null) {
					removeCommand(firstCommand);
				}
				if (secondCommand != null) {
					removeCommand(secondCommand);
				}
				secondCommand = null;
				firstCommand = null;
				backBuffer.setColor(0xFFFFFF);
				backBuffer.fillRect(0, 0, 240, 266);
				if (currentScreen == 0) {
					clearKeys();
				} else {
					redrawHeader = 1;
				}
				screenTicks = 0;
			}
			if (currentScreen != 0) {
				// Menus use frameDelay 55, the level 100 and loading 0.
				frameDelay = 55;
				if (screenTicks == 0) {
					// The first frame of a screen applies the language and restarts its slide and
					// build state.
					setLanguage(languageChoice);
					animStep = 0;
					menuBuilt = 0;
					slidePhase = 0;
					// The header panel is reset only when coming from the title, the level or the
					// start (-1); other screens keep its position.
					if (previousScreen == 2 || previousScreen == 0 || previousScreen == -1) {
						cursorOffset = 0;
						panelY = -40;
						panelSpeedIn = 4;
						panelSpeedOut = 8;
						menuTop = 45;
					}
				}
				// Screens 1, 2, 18 and 21 draw their own backgrounds; the others get the common
				// background, the header, and a clip below the 44-pixel header.
				if (currentScreen != 1 && currentScreen != 2 && currentScreen != 18 && currentScreen != 21) {
					cursorOffset++;
					showHeader = 1;
					// slidePhase is the transition phase: 0 sliding in, 1 shown and taking input, 2
					// sliding out. A key press cuts the slide-in short.
					if (slidePhase == 0) {
						if (menuBuilt == 1) {
							// From -40 at 4 pixels per frame, the panel reaches 0 after 10 frames,
							// the same step at which slide-in ends.
							panelY += panelSpeedIn;
							if (panelY >= 0) {
								panelY = 0;
							}
							if (animStep == 10 || newKeys != 0) {
								panelY = 0;
								slidePhase = 1;
								newKeys = 0;
							}
						}
					} else if (slidePhase == 2) {
						panelY -= panelSpeedOut;
						if (panelY <= -40) {
							panelY = -40;
						}
						// Slide-out ends at animStep 5, the step at which the screen switch below
						// happens; a key press jumps there at once.
						if (animStep == 5 || newKeys != 0) {
							animStep = 5;
							newKeys = 0;
						}
					} else if (animStep == 0) {
						panelY = 0;
					}

					setClip(0, 0, 240, 266);
					drawFrame(0 + 240 / 2, 0 + 266 / 2, 196611, backBuffer, screenGraphics);
					if (showHeader == 1 || redrawHeader == 1) {
						drawFrame(0 + 240 / 2, 0 + 44 / 2, 196609, backBuffer, screenGraphics);
					}

					backBuffer.setClip(0, 44, 240, 222);
					setClip(0, 44, 240, 222);
				}
				switch (currentScreen) {
					case 1:
						// splashIndex counts splash images 0..2. Each is drawn once and held until
						// animStep reaches 24; resetting it to -1 makes the end-of-frame increment
						// restart it at 0.
						if (splashIndex == 3) {
							splashIndex = 0;
							nextScreen = 2;
							currentScreen = 2;
							// abs of nextInt() % 9 gives 0..8, an index into colors.
							bgColor = colors[Math.abs(random.nextInt() % 9)];
							leftArrowFrame = 65550;
							rightArrowFrame = 65549;
						} else if (animStep == 0 && slidePhase == 0) {
							setCommands(null, null);
							backBuffer.setClip(0, 0, 240, 266);
							backBuffer.setColor(0xFFFFFF);
							backBuffer.fillRect(0, 0, 240, 266);

							drawFrame(0 + 240 / 2, 0 + 266 / 2, 131072 + splashIndex, backBuffer, screenGraphics);
							// The third splash image also gets a text line at the top.
							if ((131072 + splashIndex) == 131074) {
								drawWrappedText(getText(65537), backBuffer, 0 + 240 / 2, 2, 17, 0, 0, 16, 24, 240, 0, 0, 0);
							}
						} else if (animStep == 24) {
							splashIndex++;
							animStep = -1;
						}
						break;
					case 2:
						if (animStep == 0 && slidePhase == 0) {
							loadSettings();
							setCommands(okCommand, null);
							showHeader = 0;
							backBuffer.setClip(0, 0, 240, 266);
							setClip(0, 0, 240, 266);

							drawFrame(0 + 240 / 2, 0 + 266 / 2, 196611, backBuffer, screenGraphics);
							drawFrame(0 + 240 / 2, 0 + 266 / 2, 196608, backBuffer, screenGraphics);
							startTitleSong = 1;
						}
						// Music starts only when the first-frame setup coincides with screenTicks 0,
						// so re-entering within the same frame count does not restart it.
						if (startTitleSong == 1 && screenTicks == 0) {
							playSong(0);
							playSound(0, 0, 1, 1);
							startTitleSong = 0;
						}
						// Any new key leaves the title: to the main menu, or to language choice
						// (11) when the title followed the splash.
						if (newKeys != 0) {
							setVolume(0, 0);
							stopActivePlayer(0);
							if (previousScreen != 1) {
								nextScreen = 3;
							} else {
								nextScreen = 11;
							}
						}
						break;
					case 11: {
						if (animStep == 0 && slidePhase == 0) {
							// Focus starts on the current language.
							startFocus[currentScreen] = languageChoice;
							loadSpecialText();
							for (int i = 0; i < 5; i++) {
								messages[i] = new StringBuffer().append(textBanks[0][i]);
							}
							if (previousScreen == 8) {
								setCommands(selectCommand, backCommand);
							} else {
								setCommands(selectCommand, null);
							}
						}
						if (slidePhase == 2) {
							setCommands(null, null);
						}
						int choice = updateMenu(backBuffer, getMenuTable(12), 0, 5, 1, true, true);
						// Cancel works only when coming from options (8); on first run the
						// language must be chosen.
						if (choice == -1) {
							if (previousScreen == 8) {
								nextScreen = 8;
							}
						} else if ((choice & 0x80) == 0) {
							// A final choice sets and saves the language, then goes back to
							// options or, on first run, to screen 12.
							languageChoice = (byte) (choice & 0x7F);
							setLanguage(languageChoice);
							if (previousScreen == 8) {
								nextScreen = 8;
							} else {
								nextScreen = 12;
							}
							saveSettings();
						}
						break;
					}
					case 12:
						if (animStep == 0) {
							setCommands(null, null);
						}
						drawWrappedText(getText(65536), backBuffer, 0 + 240 / 2, 53 + 144 / 2, 65, 0, 0, 16, 48, 232, -1, 1, 0);
						// Screen 12 stays for 24 frames, then opens the main menu.
						if (animStep == 24) {
							nextScreen = 3;
						}
						break;
					case 3: {
						if (animStep == 0 && slidePhase == 0) {
							setCommands(selectCommand, backCommand);
							for (int i = 0; i < 3; i++) {
								// loadName fills playerName, copied into the slot's three places
								// in slotNames.
								if (loadName(i) == 1) {
									// slotNames holds three 3-character names back to back; slot i
									// occupies indices 3i..3i+2.
									for (int k = i * 3; k < 3 * (1 + i); k++) {
										slotNames[k] = playerName[k - i * 3];
									}
								}
							}
							loadSettings();
						}
						int choice = updateMenu(backBuffer, getMenuTable(0), 0, getMenuTable(0).length, 1, true, true);
						if (choice == -1) {
							nextScreen = 2;
						} else if (choice == 0) {
							nextScreen = 13;
						} else if (choice == 1) {
							nextScreen = 6;
						} else if (choice == 2) {
							nextScreen = 8;
						} else if (choice == 3) {
							// noticeIndex 3 selects the menu table for the confirmation on screen
							// 16, where choice 1 sets midlet.state to 0.
							noticeIndex = 3;
							nextScreen = 16;
						}
						break;
					}
					case 13: {
						if (animStep == 0 && slidePhase == 0) {
							setCommands(selectCommand, backCommand);
							for (int i = 0; i < 3; i++) {
								// Each slot's three characters from slotNames become one menu
								// line.
								messages[i] = new StringBuffer();
								for (int k = 0; k < 3; k++) {
									messages[i].append(slotNames[i * 3 + k]);
								}
							}
						}
						int choice = updateMenu(backBuffer, getMenuTable(12), 0, 3, 1, true, true);
						if (choice == -1) {
							nextScreen = 3;
						} else if (0 <= choice && choice < 0 + 3) {
							// Choosing another slot restarts level selection at the first level.
							if (saveSlot != choice) {
								levelIndex = 0;
								saveSlot = choice;
							}
							loadSlot(saveSlot);
							for (int k = 0; k < 3; k++) {
								playerName[k] = messages[saveSlot].charAt(k);
							}
							// A named slot goes to the confirmation screen 16, an unnamed one to
							// the name editor.
							if (needsName == 0) {
								noticeIndex = 4;
								nextScreen = 16;
							} else {
								nextScreen = 17;
							}
						}
						break;
					}
					case 14: {
						if (screenTicks == 0) {
							setCommands(selectCommand, null);
						}
						// The redrawHeader check keeps the end-of-level setup and save from
						// running again when a pause resets animStep.
						if (animStep == 0 && slidePhase == 0 && redrawHeader == 0) {
							finishedLevel = levelIndex;
							bonusesMissing = 0;
							levelUnlocked = 0;
							levelLoaded = 0;
							System.gc();
							// finishedLevel / 3 selects the group and % 3 + 1 the level within it;
							// slot 4 gives group 1, level 2.
							int level = Math.abs(finishedLevel % 3) + 1;
							messages[0] = new StringBuffer().append(getText(65547 + finishedLevel / 3)).append(new StringBuffer().append(" ").append(level).toString());
							messages[1] = new StringBuffer().append(getText(65578));
							// On level 5, fewer than 5 bonuses marks the bonus notice.
							if (currentLevel == 5 && bonusCollected < 0 + 5) {
								bonusesMissing = 1;
							}
							// Progress unlocks only when finishing the highest unlocked level
							// outside the bonus case, or when bonusBits is 31 with bonusFound 1.
							// levelIndex stops following once it is 5.
							if ((finishedLevel == highestUnlocked && bonusesMissing == 0) || (bonusBits == 31 && bonusFound == 1)) {
								highestUnlocked++;
								if (levelIndex != 0 + 5) {
									levelIndex = highestUnlocked;
								}
								levelUnlocked = 1;
							}
							savedCoins = coinCount;
							savedLives = lifeCount;

							saveGame();
						}
						// A list without selection returns 0 when a key leaves it; the notice then
						// depends on bonuses, the last level or an unlock.
						if (updateMenu(backBuffer, getMenuTable(12), 0, 2, 1, false, false) == 0) {
							noticeIndex = -1;
							if (bonusesMissing == 1) {
								noticeIndex = 1;
								nextScreen = 20;
							} else if (currentLevel == 6) {
								noticeIndex = 3;
								nextScreen = 20;
							} else if (levelUnlocked == 1) {
								noticeIndex = 2;
								nextScreen = 20;
							} else {
								nextScreen = 19;
							}
						}

						drawFrame(itemHitPos[0] + buttonSizes[0] / 2, (266 + itemHitPos[3] + buttonSizes[3]) / 2, 65553 + finishedLevel / 3, backBuffer, screenGraphics);
						if ((bonusBits & 1 << finishedLevel) != 0) {
							drawFrame(110 + (itemHitPos[0] - itemPos[0]), (266 + itemHitPos[3] + buttonSizes[3] - 15) / 2, 65555, backBuffer, screenGraphics);
						}
						drawStatus(itemHitPos[0] - itemPos[0], itemHitPos[3] - itemPos[3],
								itemHitPos[3] + buttonSizes[3] + 6, 242, 215, itemHitPos[3] + buttonSizes[3] + 6 + 3);
						break;
					}
					case 16: {
						if (animStep == 0) {
							setCommands(selectCommand, backCommand);
							startFocus[currentScreen] = 0;
							layoutMode = 0;
						}

						int choice = updateMenu(backBuffer, getMenuTable(noticeIndex), 0, 2, 1, true, true);
						// The same two-item list means quit or back after the main menu, and start
						// or rename after slot choice.
						if (previousScreen == 3) {
							if (choice == 1) {
								midlet.state = 0;
							}
							else if (choice == 0 || choice == -1) {
								nextScreen = 3;
							}
						} else if (previousScreen == 13) {
							if (choice == -1) {
								nextScreen = 13;
							}
							if (choice == 0) {
								nextScreen = 19;
							} else if (choice == 1) {
								nextScreen = 17;
							}
						}
						break;
					}
					case 17: {
						if (animStep == 0 && slidePhase == 0) {
							setCommands(selectCommand, backCommand);
						}
						int choice = editName(playerName, 3);
						if (choice == 1) {
							// Confirming a name starts a fresh game in the slot: progress is reset
							// and saved before level selection.
							for (int i = 0; i < 3; i++) {
								playerName[i] = nameText.charAt(i);
								slotNames[i + saveSlot * 3] = nameText.charAt(i);
							}
							savedLives = 3;
							highestUnlocked = 0;
							levelIndex = 0;
							needsName = 0;
							bonusCollected = 0;
							bonusBits = 0;
							savedCoins = 0;
							saveGame();
							nextScreen = 19;
						} else if (choice == -1) {
							nextScreen = 13;
						} else if ((choice & 0x80) == 0) {
							layoutMode = 1;
							messages[0] = nameText;
							buildItemImage(backBuffer, 65583, 0, 133, 1, 230);
							menuBuilt = 1;
						}
						drawMenuItem(0, false, false);
						// blinking frame around the character being edited
						if (slidePhase == 1 && (animStep & 2) == 2) {
							int whole = font.stringWidth(nameText.toString());
							int part = font.stringWidth(nameText.toString().substring(0, cursorPos));
							// Cursor x: the centered text's left edge plus the width of the
							// characters before the cursor.
							int xPos = (buttonSizes[0] - whole >> 1) + itemPos[0] + part - 1;
							backBuffer.setColor(0xFFFFFF);
							backBuffer.drawRect(xPos, 133, font.stringWidth(nameText.toString().substring(cursorPos, cursorPos + 1)) + 2, buttonSizes[1] - 2);
						}
						break;
					}
					case 18:
						if (animStep == 0 && slidePhase == 0) {
							setCommands(selectCommand, null);
							focusIndex = 0;
							// Redraws the level behind the pause screen when a level is loaded.
							if (levelLoaded == 1) {
								renderFrame();
							}
						}
						// A non-zero signMessage first shows message 196608 + signMessage - 1 until
						// a key is pressed, then resumes the level.
						if (gameOver == 0) {
							if (signMessage != 0) {
								if (animStep == 0 && slidePhase == 0) {
									slidePhase = 1;
									buildItemImage(backBuffer, 196608 + (signMessage - 1), 0, 133, 1, 230);
								}
								drawMenuItem(0, false, false);
								if (newKeys != 0) {
									slidePhase = 2;
									signMessage = 0;
									clearKeys();
									nextScreen = 0;
									currentScreen = 0;
								}
							} else {
								// Pause list: 0 resumes the level, 1 unloads it and goes to level
								// selection.
								int choice = drawList(backBuffer, getMenuTable(10));
								if (choice == 0) {
									setCommands(exitCommand, null);
									clearKeys();
									nextScreen = 0;
									currentScreen = 0;
								} else if (choice == 1) {
									levelLoaded = 0;
									unloadLevel();
									nextScreen = 19;
									currentScreen = 19;
								}
							}
						} else if (drawList(backBuffer, getMenuTable(11)) == 0) {
							unloadLevel();
							savedLives = 3;
							savedCoins = 0;
							nextScreen = 19;
							currentScreen = 19;
						}
						break;
					case 19: {
						int locked = 0;
						// locked uses the focus before this frame's key handling.
						if (focusIndex > highestUnlocked) {
							locked = 1;
						}
						if (animStep == 0 && slidePhase == 0) {
							setCommands(selectCommand, backCommand);
							focusIndex = levelIndex;
							menuBuilt = 1;
							levelLoaded = 0;
						}
						if (slidePhase == 1) {
							if ((newKeys & 0x80) != 0) {
								nextScreen = 13;
							} else if ((newKeys & 1) != 0) {
								focusIndex--;
							} else if ((newKeys & 0x2) != 0) {
								focusIndex++;
							} else if ((newKeys & 0x10) != 0) {
								// An unlocked level starts: currentLevel is the index plus 1, so
								// index 0 loads level 1.
								if (focusIndex <= highestUnlocked) {
									levelIndex = (byte) focusIndex;
									currentLevel = levelIndex;
									currentLevel++;
									nextScreen = 0;
								} else {
									levelIndex = (byte) focusIndex;
									noticeIndex = 0;
									// For index 5 (level 6) with fewer than 5 bonuses while index
									// 4 is the highest unlocked, the next notice table is shown.
									if (focusIndex + 1 == 6 && bonusCollected < 0 + 5 && highestUnlocked == 0 + 4) {
										noticeIndex++;
									}
									nextScreen = 20;
								}
							}
							// Focus wraps within the six levels, 0..5.
							if (focusIndex < 0) {
								focusIndex = 5;
							} else if (focusIndex == 6) {
								focusIndex = 0;
							}
						}
						if (slidePhase != 2) {
							int group = -1;
							int n;
							// group is n / 3 for the focused level: focus 4 gives group 1.
							for (n = 0; n < 6; n++) {
								if (n % 3 == 0) {
									group++;
								}
								if (focusIndex == n) {
									break;
								}
							}
							// The item image is rebuilt only on the first frame or when the focus
							// differs from the one last drawn.
							if ((animStep == 0 && slidePhase == 0) || drawnFocus != focusIndex) {
								int level = Math.abs(focusIndex % 3) + 1;
								messages[0] = new StringBuffer().append(level);
								buildItemImage(backBuffer, 65549 + group, 0, menuTop, 1, 230);
							}
							drawMenuItem(0, false, false);
							drawFrame(itemHitPos[0] - 24 + (cursorOffset & 0x3), itemHitPos[1] + buttonImages[0].getHeight() / 2 + menuScroll, 65552, backBuffer, screenGraphics);
							drawFrame(itemHitPos[0] + buttonImages[0].getWidth() + 24 - (cursorOffset & 0x3), itemHitPos[1] + buttonImages[0].getHeight() / 2 + menuScroll, 65551, backBuffer, screenGraphics);
							drawFrame(0 + 240 / 2 + (itemHitPos[0] - itemPos[0]), (266 + itemHitPos[1] + buttonImages[0].getHeight()) / 2, 65553 + group, backBuffer, screenGraphics);
							if ((bonusBits & 1 << focusIndex) != 0) {
								drawFrame(110 + (itemHitPos[0] - itemPos[0]), (266 + itemHitPos[1] + buttonImages[0].getHeight() - 15) / 2, 65555, backBuffer, screenGraphics);
							}
							// hatch the entry of a level that is not unlocked yet
							if (locked != 0) {
								int startX = 97;
								int startY = (266 - (itemHitPos[1] + buttonImages[0].getHeight())) / 2 + itemHitPos[1] + buttonImages[0].getHeight() - 29;
								backBuffer.setColor(0);
								int offset;
								for (offset = 3; offset < getFrameWidth(65553 + group); offset += 2) {
									backBuffer.drawLine(startX + offset + (itemHitPos[0] - itemPos[0]), startY - 2, startX + offset + (itemHitPos[0] - itemPos[0]), startY - 2 - 1 + 58 + (itemHitPos[1] - itemPos[1]));
								}
							}
							drawStatus(itemHitPos[0] - itemPos[0], itemHitPos[1] - itemPos[1], itemHitPos[1]
									+ buttonImages[0].getHeight() + 6, 242, 215, itemHitPos[1] + buttonImages[0].getHeight() + 6 + 3);
						}
						break;
					}
					case 20:
						if (animStep == 0 && slidePhase == 0) {
							setCommands(selectCommand, null);
						}
						if (updateMenu(backBuffer, getMenuTable(5), noticeIndex, 1, 1, false, true) == 0) {
							// noticeIndex 3 leads to the final screen 21, any other notice back to
							// level selection.
							if (noticeIndex == 3) {
								nextScreen = 21;
							} else {
								nextScreen = 19;
							}
						}
						break;
					case 21:
						if (animStep == 0 && slidePhase == 0) {
							setCommands(selectCommand, null);
							showHeader = 0;
							backBuffer.setClip(0, 0, 240, 266);
							setClip(0, 0, 240, 266);
							drawFrame(0 + 240 / 2, 0 + 266 / 2, 196611, backBuffer, screenGraphics);
							drawFrame(0 + 240 / 2, 0 + 266 / 2, 196610, backBuffer, screenGraphics);
						}
						// Only select (16) leaves the final screen, back to the title.
						if ((newKeys & 0x10) != 0) {
							nextScreen = 2;
						}
						break;
					case 8: {
						if (animStep == 0 && slidePhase == 0) {
							setCommands(selectCommand, backCommand);
						}
						int choice = updateMenu(backBuffer, getMenuTable(2), 0, getMenuTable(2).length, 1, true, true);
						if (choice == -1) {
							nextScreen = 3;
						} else if (choice == 0) {
							nextScreen = 11;
						} else if (choice == 1) {
							nextScreen = 10;
						} else if (choice == 2) {
							nextScreen = 4;
						}
						break;
					}
					case 6: {
						if (animStep == 0 && slidePhase == 0) {
							setCommands(selectCommand, backCommand);
						}
						int choice = updateMenu(backBuffer, getMenuTable(1), 0, getMenuTable(1).length, 1, true, true);
						if (choice == -1) {
							nextScreen = 3;
						} else if ((choice & 0x80) == 0) {
							// Help tables start at 6, so choice 1 shows table 7; screen 4 uses
							// table 8.
							helpTable = 6 + (choice & 0x7F);
							nextScreen = 7;
						}
						break;
					}
					case 10: {
						if (animStep == 0 && slidePhase == 0) {
							setCommands(selectCommand, backCommand);
							// Focus starts on the current volume, and a choice stores the focused
							// index as the new volume.
							startFocus[10] = soundVolume;
						}
						int choice = updateMenu(backBuffer, getMenuTable(9), 0, getMenuTable(9).length, 1, true, true);
						if (choice == -1) {
							nextScreen = 8;
						} else if ((choice & 0x80) == 0) {
							soundVolume = focusIndex;
							nextScreen = 8;
							saveSettings();
						}
						break;
					}
					case 7:
					case 4:
						if (animStep == 0 && slidePhase == 0) {
							if (currentScreen == 4) {
								helpTable = 8;
							}
							setCommands(backCommand, null);
						}
						// -1 makes the help text a focusless list that scrolls and closes with any
						// other key.
						startFocus[currentScreen] = -1;
						if (updateMenu(backBuffer, getMenuTable(helpTable), 0, 1, 1, true, true) == -1) {
							if (currentScreen == 4) {
								nextScreen = 8;
							} else {
								nextScreen = 6;
							}
						}
						break;
				}
				// While sliding out, menuScroll halves each frame. On the fifth frame the target
				// screen in nextScreen becomes current and its slide-in starts from step 0.
				if (currentScreen != 1 && currentScreen != 2 && slidePhase == 2) {
					menuScroll >>= 1;
					if (animStep == 5) {
						menuScroll = 0;
						menuBuilt = 0;
						previousScreen = currentScreen;
						currentScreen = nextScreen;
						animStep = 0;
						slidePhase = 0;
						itemCount = 0;
						// nextInt() % 4 is -3..3 and the sign flip gives 0..3, choosing the next
						// slide direction.
						layoutMode = random.nextInt() % 4;
						if (layoutMode < 0) {
							layoutMode = -layoutMode;
						}
					}
				}
				// animStep counts menu frames and drives slides, timeouts and blinking.
				animStep++;
				redrawHeader = 0;
				// Entering a level tears down menu state. activeScreen is set to 0 so the next frame
				// does not see a screen change, and screenTicks -1 gives the level a fresh frame
				// count.
				if (currentScreen == 0) {
					backBuffer.setClip(0, 0, 240, 266);
					setClip(0, 0, 240, 266);
					stopActivePlayer(0);
					setCommands(null, null);
					clearImages();
					if (previousScreen != 5) {
						activeScreen = 0;
						screenTicks = -1;
					}
				} else if (nextScreen != currentScreen) {
					// Leaving a screen first stores its focus in startFocus, so returning restores
					// it, then starts the slide-out; the title switches at once.
					if (currentScreen != 2) {
						startFocus[currentScreen] = focusIndex;
						if (slidePhase != 2) {
							slidePhase = 2;
							animStep = 0;
						}
					} else {
						menuBuilt = 0;
						currentScreen = nextScreen;
						animStep = 0;
						slidePhase = 0;
						itemCount = 0;
						layoutMode = random.nextInt() % 4;
						if (layoutMode < 0) {
							layoutMode = -layoutMode;
						}
					}
				} else if (focusIndex != drawnFocus) {
					// drawnFocus tracks the focus drawn, which screen 19 compares to rebuild its
					// item.
					drawnFocus = focusIndex;
				}
			} else {
				// levelLoaded 0 means the level is still loading; loadNextAsset reports percent, and
				// 100 finishes the load and places the view.
				if (levelLoaded == 0) {
					int progress = 0;
					if (currentLevel == 1) {
						// Levels 1-3 share one tile sheet and pattern file and levels 4-6 another;
						// each level has its own map file.
						progress = loadNextAsset(new StringBuffer("D6"), new StringBuffer("D5"), 0, new StringBuffer("D3"), 0);
					} else if (currentLevel == 2) {
						progress = loadNextAsset(new StringBuffer("D6"), new StringBuffer("D8"), 0, new StringBuffer("D3"), 0);
					} else if (currentLevel == 3) {
						progress = loadNextAsset(new StringBuffer("D6"), new StringBuffer("D10"), 0, new StringBuffer("D3"), 0);
					} else if (currentLevel == 4) {
						progress = loadNextAsset(new StringBuffer("D14"), new StringBuffer("D13"), 0, new StringBuffer("D11"), 0);
					} else if (currentLevel == 5) {
						progress = loadNextAsset(new StringBuffer("D14"), new StringBuffer("D16"), 0, new StringBuffer("D11"), 0);
					} else if (currentLevel == 6) {
						progress = loadNextAsset(new StringBuffer("D14"), new StringBuffer("D18"), 0, new StringBuffer("D11"), 0);
					}
					// Order matters: background, then sprite and item data, then initLevel, which
					// reads them, then the view is set and the layer filled.
					if (progress == 100) {
						if (currentLevel < 4) {
							loadBackground(new StringBuffer("D1"));
						} else {
							loadBackground(new StringBuffer("D2"));
						}
						setClip(0, 0, 240, 266);
						loadSpriteData();
						initLevel();
						centerViewAt(layerWidth >> 1, playerPos[1]);
						redrawViewColumn();
						levelLoaded = 1;
						// The first play frame is tick 0, which sets the exit command.
						screenTicks = -1;
					}
					drawProgressBar(0, 246, 240, 20, progress, 100, 0, -16711936, backBuffer);
					// idleTicks 0 lets the level loop run on the next frame.
					idleTicks = 0;
				} else {
					if (screenTicks == 0) {

						setCommands(exitCommand, null);
					}
					// With idleTicks 0 the level runs a full frame; otherwise only the pause key
					// is handled.
					if (idleTicks == 0) {
						if ((newKeys & 0x80) != 0) {
							currentScreen = 18;
							nextScreen = 18;
						}
						if (companionCheckpoints == 5) {
							moveSpeed = 0;
							companionFrame = 3;
						}
						if ((flags & 0x20) != 0) {
							updatePlayer();
						}
						// Each running frame moves figures, saves the slot and draws, after
						// updatePlayer when flag 0x20 is set.
						moveFigures();
						saveGame();
						renderFrame();
					} else if ((newKeys & 0x80) != 0) {
						currentScreen = 18;
						nextScreen = 18;
					}
					// When the checkpoint counts reach 10 together, the level ends: a sound plays,
					// the level is unloaded and the results screen 14 opens.
					if (playerCheckpoints + companionCheckpoints == 10) {
						companionCheckpoints = 0;
						playerCheckpoints = 0;
						playSound(3, 0, soundVolume, 1);
						unloadLevel();
						nextScreen = 14;
						currentScreen = 14;
					}
				}
				frameDelay = 100;
			}
			// The pause redraw lasts one frame.
			paused = false;
		}
		updateVibration();

		// Drops the frame's Graphics so nothing draws with it after render returns.
		backBuffer = null;
		screenGraphics = null;
		midlet.busy = 0;
	}


    /**
     * Static access to the midlet of a given canvas.
     */
    public static AppMidlet getMidlet(MainCanvas c) {
        return c.midlet;
    }
    // implemented by the subclasses
    public abstract int isOnScreen(int x, int referenceMode);

    /**
     * Called by initLevel for the item whose type byte matches the player start; initLevel reads
     * playerPos right after for the view.
     */
    public abstract void readPlayerStart(int loopIndex);

    /**
     * Called by initLevel for the item whose type byte matches the companion start.
     */
    public abstract void readCompanionStart(int loopIndex);

    /**
     * Called each running level frame while flags bit 0x20 is set.
     */
    public abstract void updatePlayer();

    /**
     * Draws the running level; called each running frame and when the pause screen opens over a
     * loaded level.
     */
    public abstract void renderFrame();
}
