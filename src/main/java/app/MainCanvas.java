package app;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * 游戏主画布类
 * 负责按键输入、地图渲染以及关卡数据的加载
 */
public class MainCanvas extends GameCanvas implements Runnable {

    // ==========================================
    // 核心成员变量
    // ==========================================
    public long lastRepaint;
    public long timeStart;
    public Command backCommand2 = null;

    // ==========================================
    // 输入系统
    // ==========================================
    public Command okCommand;
    public Command exitCommand2;

    public int frameCount = 0;
    public int inputIndexRead;
    public int inputIndexWrite;
    public Graphics backBuffer; // 后台缓冲
    public Graphics screenGraphics; // 屏幕图形

    public Command backCommand, backCommand3;

    // ==========================================
    // 渲染系统
    // ==========================================
    public int tick2 = 0;
    public long timeStamp;
    public byte modeFlag;
    public byte[] levelData2;
    public int itemType; // 地图图层绘制的纵向起点
    public byte[] rawBuffer;
    public byte[] matchIndexes;
    public int[] itemX = null; // 按下按键的环形队列
    public int[] itemY = null; // 松开按键的环形队列
    public byte[] slotB;
    public int keysHeld;
    public int bossHealth;
    public int cullRight;
    public int cullTop;
    public int animTick;
    public int keysPressed;
    public int queuedKeys;
    public int keysReleased;
    public int energy = 0;
    public int animFrame2 = 0;
    public int hp = 0;
    public Image background; // 图块图片
    public int scrollX;

    // ==========================================
    // 资源缓存
    // ==========================================
    public int cameraY3; // 关卡总宽像素
    public int attackPower; // 关卡总高像素
    public int itemCount3; // 地图图层绘制的横向起点
    public TiledLayer tileLayer;
    public byte[] activeIdx; // 活跃实体索引

    // ==========================================
    // 游戏逻辑状态
    // ==========================================
    public int fadeSpeed = 100; // 资源加载阶段
    public int[] playerPos;
    public byte[] activeKinds;
    public byte[] effectSlots;
    public byte[] activeEntities;
    public byte[] effectTimers;
    public short[] enemyX;
    public short[] enemyY;
    public byte flags;
    public byte animFrame;
    public byte inputBits;
    public byte mode;
    public byte playerState;
    public byte fadeState = 0;
    public byte direction;
    public byte comboTimer;
    public byte jumpHeight;
    public byte lives2;
    public byte coins;
    public byte colCount;
    public byte eventCount;
    public byte loopIndex;
    public byte moveDir;
    public byte bitIndex = 0;

    public short[] glyphWidths;
    public short[] pendingEntries;
    public short enemyCount3;
    public short itemCount2;
    public byte[] spriteData;
    public byte[] itemData;

    public int fallSpeed;
    public int entityX;
    public int entityY;
    public int blinkTimer;
    public int cameraTargetX = 64;
    public int cameraTargetY = 150;

    // ==========================================
    // 游戏配置
    // ==========================================
    public byte currentLevel = 1;
    public byte defBitIndex = 0;
    public byte defFlags = 0;
    public byte clipFlag = 0;
    public byte flagBits;

    /**
     * This mapping must match keyPressed bit for bit. Otherwise a bit set on press is never
     * cleared from keysPressed.
     */
    public void keyReleased(int keyCode) {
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
                pushKeyUp(80);
            } else if (action == GAME_A) {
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

    public void keyPressed(int keyCode) {

        energy = keyRepeat;
        // animFrame2 counts consecutive presses of the same key code and restarts at 0 when the
        // code changes.
        if (hp == keyCode) {
            ++animFrame2;
        } else {
            animFrame2 = 0;
        }

        hp = keyCode;
        // Several keys set combined bits: '1' = 1|4, '3' = 2|4, '7' = 1|8, '9' = 2|8, '*' = 16|32,
        // FIRE = 16|64. Digits share bits with game actions, such as '2' and UP both giving 4.
        if (keyCode == '1') {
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

    public void pushKeyDown(int button) {
        keysPressed |= button;
        itemX[inputIndexWrite] |= button;

        // + binds tighter than &, so this is (w + 1) & 15, a 16-slot ring: 15 wraps to 0. itemX
        // and itemY need at least 16 slots before any key event arrives.
        inputIndexWrite = inputIndexWrite + 1 & 15;
    }

    public void pushKeyUp(int button) {
        // 255 - button equals 255 ^ button for button values of 0..255, clearing only those bits.
        // For 48 it gives 207, dropping 16 and 32.
        keysPressed &= 255 - button;
        itemY[inputIndexWrite] |= button;

        inputIndexWrite = inputIndexWrite + 1 & 15;
    }

    public int keysQueued;
    public int keyRepeat = 0;
    public int commandState = 0;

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

        // Bits set now that were not set at the previous sample. Held 0101 and previous 0001 give
        // 0100.
        keysReleased = (keysHeld ^ keysQueued) & keysHeld;
        keysQueued = keysHeld;
    }

    public void advanceKeyQueue() {
        if (commandState != 0) {
            keyPressed(commandState);
            keyReleased(commandState);
            commandState = 0;
        }

        // Release bits of the slot are removed before press bits are added. A command's press and
        // release are pushed into two consecutive slots, so here the key is held for exactly one
        // call. In latchKeys it shows only in the sample taken between them.
        queuedKeys &= 255 - itemY[inputIndexRead];
        queuedKeys |= itemX[inputIndexRead];
        itemX[inputIndexRead] = 0;
        itemY[inputIndexRead] = 0;
        // The read index stops at the write index and does not overtake it. The slot there is
        // still consumed and zeroed.
        if (inputIndexRead != inputIndexWrite) {
            inputIndexRead = inputIndexRead + 1 & 15;
        }

        keysHeld = queuedKeys;
        keysReleased = (keysHeld ^ keysQueued) & keysHeld;
        keysQueued = keysHeld;
    }

    public void clearKeys() {

        // keyRepeat serves as the loop counter and is left at 16, and keyPressed later copies it
        // into energy.
        for (keyRepeat = 0; keyRepeat < 16; itemY[keyRepeat++] = 0) {
            itemX[keyRepeat] = 0;
        }

        animFrame2 = energy = hp = keysReleased = keysQueued = keysHeld = queuedKeys = keysPressed = inputIndexWrite = 0;
        // The read index starts one behind the zero write index. The first call reads the empty
        // slot 15 and then moves to slot 0, where the first new key lands.
        inputIndexRead = 15;
    }

    ////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// 绘图 //////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    public static Font font;
    public static int bgImageWidth;
    public static int bgImageHeight;

    public Image bgImage;
    public int bgWidth;
    public int bgHeight;
    public int groundColor;

    public int bgOffsetY;
    public int bgOffsetX;
    public int bgBaseY;

    public int pageIndex; // 天空填充色

    /**
     * 加载背景资源
     *
     * @param path 资源路径
     * @return 加载阶段码
     */
    public int loadBackground(StringBuffer path) {
        bgBaseY = 0;
        pageIndex = 8643071; // SKY BLUE
        groundColor = 6596607;
        bgImage = loadImage(path.toString());

        bgWidth = bgImageWidth;
        bgHeight = bgImageHeight;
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
            bgOffsetX += bgWidth;
        }
        bgOffsetX %= bgWidth;

        int drawX = -bgOffsetX;
        // 快速循环填充横向视差背景
        do {
            backBuffer.drawImage(bgImage, drawX, -bgOffsetY, Graphics.TOP | Graphics.LEFT);
            drawX += bgWidth;
        } while (drawX < 240);

        // 填充背景顶部的垂直裁切空余
        if (bgOffsetY < 0) {
            backBuffer.setColor(pageIndex);
            backBuffer.fillRect(0, 0, 240, -bgOffsetY);
        }

        // 填充背景底部的垂直裁切空余作为地平线填充色
        if ((bgHeight - bgOffsetY) < 266) {
            int fillY = bgHeight - bgOffsetY;
            if (fillY < 0) fillY = 0;
            backBuffer.setColor(groundColor);
            backBuffer.fillRect(0, fillY + itemType, 240, 266);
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
        bgImage = null;
        System.gc();
    }

    public int mapCols;
    public int mapBlocksH;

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
        if (fadeSpeed == 100) {
            background = loadImage(bgPath.toString());
            fadeSpeed = 20;
            return 20;
        }

        if (fadeSpeed == 20) {
            InputStream in = getResource(enemies.toString());
            skipBytes(in, enemyOff);
            // The pattern count is read as a signed byte, so only 0..127 are usable. The later
            // object count is taken unsigned (0..255).
            byte healthEntries = readByte(in);
            // 每个组合为 4x4 个图块
            this.levelData = new byte[healthEntries * 4 * 4];
            for (int i = 0; i < healthEntries; ++i) {
                readFully(in, this.levelData, i * 4 * 4, 16);
            }

            int patternCount = toUnsigned(readByte(in));
            this.objectData = new byte[patternCount];
            readFully(in, this.objectData, 0, patternCount);
            closeStream(in);
            fadeSpeed = 40;
            return 40;
        }

        if (fadeSpeed == 40) {
            InputStream in = getResource(maps.toString());
            skipBytes(in, mapOff);

            dragOffset = readByte(in);
            mapBlocksH = readByte(in);
            blockCount = dragOffset * mapBlocksH;
            blockIndex = new byte[blockCount];
            readFully(in, blockIndex, 0, blockCount);
            closeStream(in);

            // Level size in pixels is blocks × 4 tiles × 16 px. For example, 10 blocks across give
            // 640 px.
            cameraY3 = dragOffset * 4 * 16;
            attackPower = mapBlocksH * 4 * 16;
            cameraX2 = 0;
            cameraY2 = 0;
            fadeSpeed = 60;
            return 60;
        }

        // The layer is 16 × 18 tiles of 16 px (256 × 288). That is one tile wider than the 15
        // columns of a 240 px view and covers the 17 partly visible rows of 266 px, so a scrolled
        // view never shows an unset edge.
        if (fadeSpeed == 60) {
            mapCols = 16;
            actionTimer = mapCols * 16;

            itemCount3 = 0;
            animPhase = 17;
            ++animPhase;
            enemyCount2 = animPhase * 16;
            itemType = 0;

            tileLayer = new TiledLayer(mapCols, animPhase, background, 16, 16);
            fadeSpeed = 80;
            return 80;
        }

        // 终止加载循环流
        fadeSpeed = 100;

        return 100;
    }

    public int dragOffset; // 地图横向块数

    /**
     * 释放地图资源
     */
    public void releaseMap() {
        this.levelData = null;
        this.blockIndex = null;
        this.background = null;
        this.objectData = null;
        this.tileLayer = null;
        System.gc();
    }

    public int actionTimer; // 图层宽度像素
    public int animPhase; // 图层行数
    public int enemyCount2; // 图层高度像素
    public int blockCount;
    public byte[] blockIndex;
    public byte[] objectData;
    public int cameraY2;

    public int cameraX2;

    /**
     * 视角直接移动到以 (x, y) 为中心的位置
     *
     * @param x 中心点横坐标
     * @param y 中心点纵坐标
     */
    public void centerViewAt(int x, int y) {
        // 120 and 133 are half of the 240 × 266 view, putting (x, y) at its centre.
        cameraX2 = x - 120 - 0;
        cameraY2 = y - 133 - 0;
        clampView(cameraX2, cameraY2);
    }

    /**
     * 视角逐步移动到以 (x, y) 为中心的位置
     *
     * @param x 中心点横坐标
     * @param y 中心点纵坐标
     */
    public void panViewTo(int x, int y) {
        // The camera is not assigned first here, so clampView's 16 px step limit applies.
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

        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        // The upper bounds are checked after the zero bounds. For a level smaller than the view,
        // the bound goes negative and wins.
        if (x > cameraY3 - 240) {
            x = cameraY3 - 240;
        }

        if (y > attackPower - 266) // 防止超出地图边
        {
            y = attackPower - 266;
        }

        // 每次最多移动 16 像素
        if (cameraX2 <= x) {
            if (cameraX2 + 16 < x) {
                x = cameraX2 + 16;
            }
            // Moving right or down, the fresh edge is the far side of the view (x + 240, y + 266).
            // Moving left or up, it is the view origin itself.
            clampedX = x + 240;
            newX = x;
        } else {
            if (cameraX2 - 16 > x) {
                x = cameraX2 - 16;
            }
            newX = x;
            clampedX = x;
        }

        cameraX2 = newX;
        if (cameraY2 <= y) {
            if (cameraY2 + 16 < y) {
                y = cameraY2 + 16;
            }
            clampedY = y + 266;
            newY = y;
        } else {
            if (cameraY2 - 16 > y) {
                y = cameraY2 - 16;
            }
            clampedY = y;
            newY = y;
        }

        cameraY2 = newY;
        drawColumn(clampedX, cameraY2);
        drawRow(cameraX2, clampedY);

        // The cull box extends 24 px beyond every view edge.
        bossHealth = cameraX2 - 24;
        cullTop = cameraY2 - 24;
        cullRight = cameraX2 + 240 + 24;
        animTick = cameraY2 + 266;
        animTick += 24;
    }

    /**
     * 重绘视角中图层数据
     */
    public void redrawViewColumn() {
        for (int row = 0; row < animPhase; row++) {
            drawRow(cameraX2, cameraY2 + (row << 4));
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

        // Negative coordinates are mirrored rather than clamped to zero.
        if (x < 0) {
            x = -x;
        }

        if (y < 0) {
            y = -y;
        }

        if (x >= cameraY3) // 防止超出地图右边
        {
            x = cameraY3 - 1;
        }

        tileCol = (blockX = x >> 4) % mapCols;
        tileRow = (blockY = y >> 4) % animPhase;
        tileBase = (blockX >> 2) + (blockY >> 2) * dragOffset;
        blockX &= 3;
        blockY &= 3;

        // Map tile address: blockIndex holds one pattern number per 4×4 block, row-major with
        // dragOffset blocks per row, and each pattern has 16 bytes in levelData. For x=200, y=100:
        // tile (12,6), block (3,1), in-block (0,2), so the index is pattern*16 + 0 + 8. Pattern
        // numbers are signed bytes, so only 0..127 give a valid index.
        tileIdx = (blockIndex[tileBase] << 4) + blockX + (blockY << 2);
        // 至少需要绘制的片的行数
        rowsToDraw = attackPower - 1 - y >> 4;

        // 设置这一列的地图数据。
        if (rowsToDraw >= animPhase) // 最多绘制图层的一整列。
        {
            rowsToDraw = animPhase;
        }

        for (row = 0; row < rowsToDraw; row++) {
            setTileCell(tileCol, tileRow, levelData[tileIdx]);

            tileRow++;
            // 依次获取
            if (tileRow == animPhase) // 更新到第一行
            {
                tileRow = 0;
            }

            // Stepping down inside a block adds 4. Past the fourth row it moves one block row down
            // in blockIndex.
            if (++blockY == 4) {
                tileBase += dragOffset;
                tileIdx = (blockIndex[tileBase] << 4) + blockX + ((blockY = 0) << 2);
            } else {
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

        if (y >= attackPower) // 防止超出地图下边
        {
            y = attackPower - 1;
        }

        tileCol = (blockX = x >> 4) % mapCols;
        tileRow = (blockY = y >> 4) % animPhase;
        tileBase = (blockX >> 2) + (blockY >> 2) * dragOffset;
        blockX &= 3;
        blockY &= 3;

        tileIdx = (blockIndex[tileBase] << 4) + blockX + (blockY << 2);
        // 至少需要绘制的片的列数
        colsToDraw = cameraY3 - 1 - x >> 4;

        // 设置这一行的地图数据。
        if (colsToDraw >= mapCols) // 最多绘制图层的一整行。
        {
            colsToDraw = mapCols;
        }

        for (col = 0; col < colsToDraw; col++) {
            setTileCell(tileCol, tileRow, levelData[tileIdx]);

            tileCol++;
            // 依次获取
            if (tileCol == mapCols) // 更新到第一列
            {
                tileCol = 0;
            }

            // Stepping right inside a block adds 1. Past the fourth column it moves to the next
            // block in blockIndex.
            if (++blockX == 4) {
                tileIdx = (blockIndex[++tileBase] << 4) + (blockX = 0) + (blockY << 2);
            } else {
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
        if (tile < 0) {
            tile = tile + 256;
        }

        // TiledLayer treats cell 0 as empty. Any other map value n is stored as n + 1, so 5
        // becomes cell 6 and 255 becomes 256.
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
        backBuffer.setClip(itemCount3, itemType, 240, 266);

        // The layer is a wrapping ring of tiles, so it is placed at the camera position modulo its
        // own size. For cameraX2 = 300: 300 % 256 = 44, so the layer is drawn at -44 and ends at
        // 212. That is short of 240, so a second copy is painted to its right.
        int xOffset = cameraX2 % actionTimer;
        int yOffset = cameraY2 % enemyCount2;

        tileLayer.setPosition(itemCount3 - xOffset, itemType - yOffset);
        tileLayer.paint(backBuffer);

        if (actionTimer - xOffset < 240) {
            tileLayer.setPosition(itemCount3 - xOffset + actionTimer, itemType - yOffset);
            tileLayer.paint(backBuffer);
        }

        if (enemyCount2 - yOffset < 266) {
            tileLayer.setPosition(itemCount3 - xOffset, itemType - yOffset + enemyCount2);
            tileLayer.paint(backBuffer);

            if (actionTimer - xOffset < 240) {
                tileLayer.setPosition(itemCount3 - xOffset + actionTimer, itemType - yOffset + enemyCount2);
                tileLayer.paint(backBuffer);
            }
        }
    }

    /**
     * 图块组合数据。
     */
    public byte[] levelData = null;

    /**
     * 读取关卡精灵数据。
     */
    public void loadSpriteData() {
        InputStream in;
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
        enemyCount3 = readShort(in);

        spriteData = new byte[8 * enemyCount3];
        enemyX = new short[enemyCount3];
        enemyY = new short[enemyCount3];
        // Per enemy the stream holds x, y as shorts, then bytes 0..6 in the body and byte 7 in the
        // update clause. loopIndex is a byte, so counts up to 127 are handled.
        for (loopIndex = 0; loopIndex < enemyCount3; spriteData[loopIndex * 8 + 7] = readByte(in), ++loopIndex) {
            enemyX[loopIndex] = readShort(in);
            enemyY[loopIndex] = readShort(in);

            spriteData[loopIndex * 8 + 0] = readByte(in);
            spriteData[loopIndex * 8 + 1] = readByte(in);
            spriteData[loopIndex * 8 + 2] = readByte(in);
            spriteData[loopIndex * 8 + 3] = readByte(in);
            spriteData[loopIndex * 8 + 4] = readByte(in);
            spriteData[loopIndex * 8 + 5] = readByte(in);
            spriteData[loopIndex * 8 + 6] = readByte(in);
        }

        itemCount2 = readShort(in);

        itemData = new byte[8 * itemCount2];
        readFully(in, itemData, 0, 8 * itemCount2);

        // The first item's bytes 0..3 are two little-endian 16-bit values: 0x10, 0x02 gives 528.
        // At least one item is required.
        entityX = toUnsigned(itemData[0]);
        entityX += toUnsigned(itemData[1]) << 8;
        entityY = toUnsigned(itemData[2]);
        entityY += toUnsigned(itemData[3]) << 8;
        closeStream(in);
    }

    public byte comboMultiplier;
    public byte difficulty;
    public byte bossPhase;
    public int moveSpeed = 3;
    public byte cursorBlink;
    public byte enemyCount;

    /**
     * 初始化关卡资源。
     */
    public void initLevel() {
        fallSpeed = 4;
        // 初始化普通数据。
        playerPos = new int[6];

        rawBuffer = new byte[11];
        matchIndexes = new byte[3];
        slotB = new byte[3];
        effectSlots = new byte[2];
        activeEntities = new byte[2];
        effectTimers = new byte[2];
        pendingEntries = new short[18];
        glyphWidths = new short[18];
        colCount = 0;
        eventCount = 0;
        fadeState = 0;

        if (currentLevel == 1) {
            ensureTextBank(3);
        }

        activeIdx = new byte[30];
        activeKinds = new byte[30];

        // Six entries of three shorts each: sprite index, x, flag. At most six type-25 sprites
        // fit.
        for (int i = 0; i < 6; ++i) {
            glyphWidths[3 * i + 0] = -1;
            glyphWidths[3 * i + 1] = -1;
            glyphWidths[3 * i + 2] = 0;
            pendingEntries[3 * i + 0] = -1;
            pendingEntries[3 * i + 1] = -1;
            pendingEntries[3 * i + 2] = 0;
        }

        for (int i = 0; i < 3; ++i) {
            slotB[i] = -1;
            matchIndexes[i] = -1;
        }

        for (int i = 0; i < 2; ++i) {
            effectSlots[i] = -1;
            effectTimers[i] = -1;
        }

        playerPos[4] = 0;
        playerPos[5] = 0;

        jumpHeight = 0;
        moveDir = 0;

        lives2 = clipFlag;
        coins = defFlags;
        animFrame = 0;
        comboTimer = 0;
        inputBits = 0;
        playerState = 1;
        mode = 0;
        flags = 0;
        direction = 1;
        comboMultiplier = 0;
        bossPhase = 0;
        difficulty = 0;
        cursorBlink = 0;

        enemyCount = 0;
        activeEntities[0] = 0;
        activeEntities[1] = -1;

        moveSpeed = 3;

        for (int i = 0; i < enemyCount3; ++i) {
            // Bits 8 and 64 of byte 3 are cleared on every level start.
            spriteData[i * 8 + 3] = (byte) (spriteData[i * 8 + 3] &= ~8);
            spriteData[i * 8 + 3] = (byte) (spriteData[i * 8 + 3] &= ~64);

            if (spriteData[i * 8 + 2] == 25) {
                pendingEntries[3 * activeEntities[0] + 0] = (short) i;
                pendingEntries[3 * activeEntities[0] + 1] = enemyX[i];

                if (spriteData[i * 8 + 5] != 0) {
                    pendingEntries[3 * activeEntities[0] + 2] = 1;
                }
                activeEntities[0]++;
            }

            if (spriteData[i * 8 + 2] == 27) {
                spriteData[i * 8 + 1] = 0;
            }

            if (isOnScreen(enemyX[i], 100) != 0) {
                activeIdx[enemyCount] = (byte) i;
                enemyCount++;
            }

            if (spriteData[i * 8 + 2] == 33 && (flagBits & 1 << bitIndex) != 0) {
                spriteData[i * 8 + 3] = (byte) (spriteData[i * 8 + 3] | 1);
            }
        }

        // 按横坐标从小到大排序
        short minX = 10000;
        matchIndexes[0] = 0;
        while (matchIndexes[0] < activeEntities[0]) {
            for (int k = 0; k < activeEntities[0]; ++k) {
                if (pendingEntries[3 * k + 1] < minX) {
                    minX = pendingEntries[3 * k + 1];
                    glyphWidths[3 * matchIndexes[0] + 0] = pendingEntries[3 * k + 0];
                    glyphWidths[3 * matchIndexes[0] + 1] = pendingEntries[3 * k + 1];
                    glyphWidths[3 * matchIndexes[0] + 2] = pendingEntries[3 * k + 2];
                    comboMultiplier = (byte) k;
                }
            }
            pendingEntries[3 * comboMultiplier + 0] = -1;
            pendingEntries[3 * comboMultiplier + 1] = 10000;
            pendingEntries[3 * comboMultiplier + 2] = 0;
            minX = 10000;
            matchIndexes[0]++;
        }

        // bossPhase and difficulty are both 0 here, so the loop below always takes the branch for
        // item types 0 and 1.
        comboMultiplier = 0;
        difficulty = 0;
        matchIndexes[0] = -1;
        activeEntities[0] = -1;

        for (int i1 = 0; i1 < itemCount2; ++i1) {
            if (itemData[i1 * 8 + 6] != 14) {
                itemData[i1 * 8 + 7] = 0;
            }

            if (bossPhase + difficulty > 0) {
                if (itemData[i1 * 8 + 6] == comboMultiplier) {
                    readEntityPosition(i1);
                }

                if (itemData[i1 * 8 + 6] == comboMultiplier + 1) {
                    readEntityBox(i1);
                }
            } else {
                if (itemData[i1 * 8 + 6] == 0) {
                    readEntityPosition(i1);
                }

                if (itemData[i1 * 8 + 6] == 1) {
                    readEntityBox(i1);
                }
            }

        }

        // The target is read only after the item loop, which runs readEntityPosition.
        cameraTargetX = playerPos[0];
        cameraTargetY = playerPos[1];
        // 滚动。
        centerViewAt(cameraTargetX, cameraTargetY);
        // Fills every layer row from the camera, since centring only refreshes one row and column.
        redrawViewColumn();
    }

    public void unloadLevel() {
        // 卸载一些数据。
        playerPos = null;
        rawBuffer = null;
        matchIndexes = null;
        slotB = null;
        activeIdx = null;
        activeKinds = null;
        itemData = null;
        spriteData = null;
        effectSlots = null;
        activeEntities = null;
        effectTimers = null;
        glyphWidths = null;
        pendingEntries = null;
        enemyX = null;
        enemyY = null;

        // Released under the same level condition under which initLevel acquired it.
        if (currentLevel == 1) {
            releaseTextBank(3);
        }

        releaseMap();
        releaseBackground();
        blinkTimer = 0;
        System.gc();
    }

}
