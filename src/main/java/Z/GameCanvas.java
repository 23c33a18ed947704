/*
 * Runs the frame loop for a MIDP game canvas and gives its subclasses shared helpers for soft
 * keys, sound, byte and stream decoding, record store saves, wrapped text drawing, image loading
 * and progress bars. run() calls the abstract render on each frame, flushes the off-screen buffer,
 * then waits out the rest of frameDelay, until midlet.state becomes 0. The command listener only
 * records soft-key results in commandState and midlet.state, and the loop picks them up on its
 * next pass. Sound uses songTable, entryOffsets, soundTypes and labels to pull each sound's bytes
 * out of the resource S0 into the sounds array, which allocatePlayers must size first. setLanguage
 * and setCommands depend on the subclass text-bank methods for the soft-key labels.
 */
package Z;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.AppMidlet;

/**
 * Subclasses supply render and the text-bank methods; run loops on whatever thread the canvas is
 * handed to as a Runnable.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
	// frame timing
	public long frameTime;
	/**
	 * Target length of one frame in milliseconds; run waits out whatever time render and the flush
	 * leave unused.
	 */
	public long frameDelay;
	public long frameStart;
	// soft keys commands
	public Command firstCommand = null;
	public Command secondCommand = null;
	public Command okCommand;
	public Command quitCommand;
	public Command selectCommand;
	public Command backCommand;
	public Command exitCommand;
	/**
	 * Set to 42 after select or OK and to 35 after back or exit; quit leaves it unchanged.
	 */
	public int commandState = 0;
	/**
	 * The listener acts on nothing directly: quit only sets midlet.state to 0, so the loop in run
	 * ends on its next check and stops sound and destroys the midlet from that thread.
	 */
	public CommandListener commandListener = new CommandListener() {
		public void commandAction(Command c, Displayable d) {
			if (c == selectCommand || c == okCommand) {
				commandState = 42;
			} else if (c == backCommand || c == exitCommand) {
				commandState = 35;
			} else if (c == quitCommand) {
				midlet.state = 0;
			}
		}
	};
	public int screenTicks = 0;

	/** Off-screen graphics the menus are drawn on. */
	public Graphics backBuffer;
	public Graphics screenGraphics;

	public int loadedPhases = 0;

	public int loadProgress = 0;

	public int soundVolume = 1;

	// sound
	public byte currentSong;
	/**
	 * Set to 1 by every playSound call that gets past its early returns, even when starting the
	 * player failed.
	 */
	public byte musicDirty = 0;
	public byte songCount;
	public byte[] songTable;
	public byte entryCount;
	public byte[] soundTypes;
	public StringBuffer[] labels;
	/**
	 * Two shorts per sound id: the byte offset of its data inside resource S0, then its size.
	 */
	public short[] entryOffsets;
	/**
	 * Number of sounds of the current song that loadNextSound has loaded so far; stopSong(true)
	 * resets it to 0.
	 */
	public int loadedCount = 0;
	// MEDIA
	public Player[] sounds;
	/**
	 * Index in sounds of the player last started, or -1; setVolume and stopActivePlayer act only
	 * on this one.
	 */
	public int activePlayer;
	public int playerCount = 0;
	public int soundMode = 0;
	/**
	 * Used by updateVibration as the time in milliseconds after which a running vibration is
	 * stopped.
	 */
	public long lastRepaint;

	public int tickCounter = 0;

	public static Font font;
	/**
	 * Width in pixels of the widest line drawn or measured by the last drawWrappedText pass.
	 */
	public static int maxCharWidth;
	// game texts
	public static StringBuffer[] messages;

	// size of the last image loaded by loadImage
	public static int bgImageWidth;
	public static int bgImageHeight;
	public int scrollX;
	public int keyWriteIndex;
	public int cameraX;
	public int cameraY;

	public int[] keyDownQueue;
	public int[] keyUpQueue;

	/** Keys currently held down. */
	public int keysHeld;
	public int keysPrev;
	/** Keys pressed in this frame. */
	public int newKeys;
	/** Key code of the last key press. */
	public int lastKeyCode;
	public int lastKeyTick;
	public int samePressCount;
	public int lives = 0;

	public Random random;
	public Random randomB;
	public int bgWidth;
	public int bgHeight;
	public int bgOffsetX;
	public int bgOffsetY;
	public int skyColor;
	public int groundColor;
	public int bgBaseY;
	public Image bgImage;

	public int viewX;
	public int viewY;
	public int layerCols;

	public int layerRows;
	public int layerWidth;

	public int layerHeight;
	public int mapBlocksW;
	public int mapBlocksH;
	public int levelWidth;
	public int levelHeight;

	public int blockCount;
	public int cullLeft;
	public int cullRight;
	public int cullTop;
	public int cullBottom;

	public byte[] tilePatterns;
	public byte[] blockIndex;

	public byte[] tileAttributes;
	public int layerLeft;
	public int layerTop;
	public TiledLayer tileLayer;

	public Image tileSheet;

	public int loadStage = 100;
	// player x, y, then companion x, y
	public int[] playerPos;
	// tile and hit probes around player and companion
	public byte[] probeCodes;
	public byte animFrame;
	public byte companionFrame;
	public byte gameOver;
	public byte signMessage;
	public byte lifeCount;
	public byte coinCount;
	public byte bonusFound;

	public short spriteCount;

	public short levelItemCount;
	// 8 bytes per sprite: 0 frame, 2 type, 3 flags, 5 y offset, 6 extra, 7 state
	public byte[] spriteData;
	public byte[] itemData;
	public byte[] playerSprites;

	public byte[] companionSprites;
	public byte playerSpriteCount;
	public byte companionSpriteCount;

	public byte jumpPhase;
	public byte restartCheckpoint;
	public byte playerCheckpoints;
	public byte companionCheckpoints;

	public byte titleMode = 0;

	public short[] checkpointList;
	public short[] pendingEntries;
	public short[] spriteX;
	public short[] spriteY;

	public int moveSpeed = 3;

	// Per frame type: x offset, y offset, width, height
	public byte[] hitBoxes = new byte[] { 4, 11, 24, 17, 16, 20, 32, 20, 0, 0, 20, 16, 2, 1, 32, 72, 5, 12, 32,
			81, 7, 16, 14, 16, 4, 8, 17, 17, 12, 10, 26, 12, -10, 26, 24, 20, 16, 14, 28, 20 };

	public int pauseFlag;
	public int tileLine;
	public int blockCol;
	public int blockRow;

	public int actorCount;
	public int tileAttr;
	public byte chainSprite = -1;
	public byte lastAction = -1;
	// sprites linked to the three slots and their timers
	public byte[] linkedSprites;
	public byte[] linkedTimers;
	public byte[] movingPlatforms;
	public byte currentSelection = -1;

	public byte activeSprite = -1;

	public byte[] effectSlots;
	public byte[] effectTimers;
	public byte fallCount = -1;
	public byte companionFallCount = -1;
	public byte jumpDirection = 0;
	public byte idleTimer = 0;
	public byte loopIndex;
	public byte platformSlot;

	public byte playerLeverHeld;
	public byte companionLeverHeld;

	public int spriteOffset;
	public int entityX;
	public int entityY;

	public int distance;
	public int messageIndex;
	public int chainIndex;
	public int creditIndex;
	public byte flags;
	public byte companionFlags;
	public int blinkTimer;

	public byte actionTicks;
	public byte playerState;

	public byte companionState;
	public byte companionActive;
	public byte onFloor;

	public byte hitDeltaY;
	public byte firstHitIndex;
	public byte hitWindow;

	public int fallSpeed;

	public int tileX;
	public int tileY;
	public int levelLoaded = 0;
	public int cameraTargetX = 64;
	public int cameraTargetY = 150;

	public byte currentLevel = 1;
	public byte idleTicks;

	// animation
	// image bank memory cache slot assignments
	public byte[] cacheSlots;
	// data tables for image banks
	public short[][] frameOffsetX;
	public short[][] frameOffsetY;
	public short[][] frameWidths;
	public short[][] frameHeights;
	public short[][] frameAnchorX;
	public short[][] frameAnchorY;
	// image bank cache
	public Image[] sheetImages;

	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;
	public int frameIndex = 0;
	// language of the loaded texts, set by setLanguage
	public byte textLanguage;
	/** Text bank loaded for each text slot, -1 when none. */
	public byte[] textSlots;
	public StringBuffer[][] textBanks;
	public int lineIndex = 0;
	public int[][] menuTables;

	public int hitCount = 0;
	public int panelY = 0;
	public int panelSpeedIn;
	public int panelSpeedOut;
	public int showHeader;
	public int cursorOffset = 0;
	public byte splashIndex = 0;
	public int[] colorPalette = { 0x020000, 0x020001, 0x020002 };

	public int redrawHeader = 0;
	public int noticeIndex;
	/** Three-letter player name. */
	public char[] playerName;
	public char[] slotNames;
	public int saveSlot;
	public byte levelIndex = 0;

	public byte highestUnlocked;
	public byte bonusCollected = 0;
	public byte savedCoins = 0;
	public byte savedLives = 0;
	public int levelUnlocked = 0;
	public int bonusesMissing = 0;
	public byte currentScreen = 1;

	public byte activeScreen = 0;

	public byte nextScreen = 1;
	public byte previousScreen;
	public byte slidePhase = 0;
	public byte menuBuilt = 0;

	public byte languageChoice = 0;
	public int animStep = 0;
	public int helpTable = 0;
	public int focusIndex = 1;

	public int drawnFocus = 1;
	public int menuTop = 0;
	public int itemCount = 0;
	public int[] itemPos;
	public int[] itemHitPos;

	public Image[] buttonImages;
	public int[] buttonSizes;
	public int[] startFocus;
	public int[] colors;

	public int bgColor;
	public int leftArrowFrame;
	public int rightArrowFrame;
	public int layoutMode = 2;

	public int[] itemTargetPos;
	public int menuScroll;
	public int menuScrollTarget;

	public int cursorPos;
	public StringBuffer nameText;
	public int lastDigitStep;
	public int lastDigitKey;
	public int startTitleSong = 0;
	public int settingsRead = -1;
	public int lastSong = -1;
	public int loadedSlot = -1;
	public int loadRetries = 0;
	public int timeTotal = 0;
	public byte bonusBits;
	public byte needsName;
	public int finishedLevel;
	public int popupLeft;

	public AppMidlet midlet;

	public boolean paused = false;

	public void run() {
		// This is the main game loop
		Graphics g = this.getGraphics();
		while (midlet.state != 0) {
			// The yield lets the loop see the canvas being shown; without a call here the
			// compiled loop may keep a stale answer and spin forever.
			if (!this.isShown()) {
				Thread.yield();
				continue;
			}

			// Example: with frameDelay 50 and render plus flush taking 30 ms, the wait below lasts
			// 20 ms and frameTime is measured again at about 50; a frame slower than frameDelay
			// gets no wait.
			frameStart = System.currentTimeMillis();
			render(g);
			// Flush the offscreen graphics buffer to the screen
			this.flushGraphics();

			frameTime = System.currentTimeMillis() - frameStart;
			if (frameTime < frameDelay) {
				try {
					// wait needs the canvas monitor, and a notify on the canvas can end the pause
					// early; an interrupt lands in the empty catch.
					synchronized (this) {
						wait(frameDelay - frameTime);
					}
					frameTime = System.currentTimeMillis() - frameStart;
				} catch (Exception e) {
				}
			}
			// Gives other threads, such as the one delivering commands, a turn between frames.
			Thread.yield();
		}

		// Runs only after quit has set midlet.state to 0, so playback is muted and stopped before
		// the midlet is destroyed.
		stopAllSound();

		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	public void setCommands(Command first, Command second) {
		// A null okCommand means the command texts must be rebuilt, as setLanguage does after the
		// text tables change. The old soft keys are removed and both slots cleared so the adds
		// below run.
		if (okCommand == null) {
			// build the soft key commands from the text bank
			ensureTextBank(0);
			okCommand = new Command(getText(1).toString(), Command.OK, 1);
			quitCommand = new Command(getText(2).toString(), Command.EXIT, 1);
			selectCommand = new Command(getText(3).toString(), Command.OK, 1);
			backCommand = new Command(getText(4).toString(), Command.BACK, 1);
			exitCommand = new Command(getText(0).toString(), Command.STOP, 1);
			releaseTextBank(0);
			if (firstCommand != null) {
				removeCommand(firstCommand);
			}
			if (secondCommand != null) {
				removeCommand(secondCommand);
			}
			secondCommand = null;
			firstCommand = null;
		}
		// Slots are compared by identity and only changed slots are touched, so a soft key that
		// stays the same is neither removed nor added again.
		if (firstCommand != null && firstCommand != first) {
			removeCommand(firstCommand);
		}
		if (secondCommand != null && secondCommand != second) {
			removeCommand(secondCommand);
		}
		// Passing null clears the slot and leaves that soft key empty.
		if (firstCommand != first) {
			firstCommand = first;
			if (firstCommand != null) {
				addCommand(firstCommand);
			}
		}
		if (secondCommand != second) {
			secondCommand = second;
			if (secondCommand != null) {
				addCommand(secondCommand);
			}
		}
	}

	public void setLanguage(int newLanguage) {
		if (textLanguage != newLanguage) {
			// Must come before setCommands below, because a null okCommand makes it rebuild the
			// labels from the newly loaded texts and drop the old soft keys; the canvas then shows
			// no soft keys until setCommands is called with real commands.
			okCommand = null;
			releaseTextTables();
			textLanguage = (byte) newLanguage;
			loadAllText();
			setCommands(null, null);
		}
	}

	// songTable starts with one 2-byte little-endian offset per song; the byte at that offset is
	// the song's sound count, and the sound ids follow it.
	public int songOffset(int id) {
		// Example: for id 2 it reads bytes 4 and 5; 0x10 and 0x01 give 16 + 256 = 272. Only the
		// low byte is made unsigned, so offsets must stay below 32768.
		return toUnsigned(songTable[id << 1]) + (songTable[(id << 1) + 1] << 8);
	}

	public int getSoundCount() {
		if (currentSong == -1) {
			return 0;
		}
		return songTable[songOffset(currentSong)];
	}

	// loads one more sound of the current song; true when all are loaded
	public boolean loadNextSound() {
		if (currentSong == -1) {
			return true;
		}
		int offset = songOffset(currentSong);
		byte i = songTable[offset + 1 + loadedCount];
		try {
			InputStream in = this.getClass().getResourceAsStream("S0");
			in.skip(entryOffsets[i << 1]);
			// A slot that already holds a player is counted as loaded without being recreated.
			createPlayer(i, in, entryOffsets[1 + (i << 1)]);
			loadedCount++;
		} catch (Exception ee) {
		}
		return loadedCount == getSoundCount();
	}

	/**
	 * Creates the players for all of the song's sounds at once but starts none; playSound starts
	 * them. The same id returns without reloading anything.
	 */
	public void playSong(int id) {
		if (currentSong == id) {
			return;
		}
		// Ids at or beyond songCount are ignored.
		if (id >= songCount) {
			return;
		}
		// Closes the previous song's players before the new ones are created, so both sets never
		// sit in memory together.
		if (currentSong != -1) {
			stopSong(false);
		}
		int offset = songOffset(id);
		try {
			int k = songTable[offset++];
			while (k-- > 0) {
				byte next = songTable[offset++];
				InputStream in = this.getClass().getResourceAsStream("S0");
				in.skip(entryOffsets[next << 1]);
				createPlayer(next, in, entryOffsets[1 + (next << 1)]);
			}
		} catch (Exception ee) {
		}
		currentSong = (byte) id;
	}

	/**
	 * Mutes and stops the active player, then closes and clears every player of the current song,
	 * so createPlayer builds them again next time. keepSong true keeps currentSong and resets
	 * loadedCount, so loadNextSound reloads the same song from its first sound.
	 */
	public void stopSong(boolean keepSong) {
		if (currentSong == -1) {
			return;
		}
		setVolume(0, 0);
		setVolume(1, 0);
		stopActivePlayer(0);
		stopActivePlayer(1);
		int offset = songOffset(currentSong);
		int k = songTable[offset++];
		while (k > 0) {
			int next = songTable[offset++];
			closePlayer(next);
			k--;
		}
		if (!keepSong) {
			currentSong = -1;
		} else {
			loadedCount = 0;
		}
	}

	/**
	 * A count of zero or less keeps the current array; otherwise a fresh all-null array replaces
	 * it and no player counts as active.
	 */
	public void allocatePlayers(int id, int n) {
		if (n <= 0) {
			return;
		}
		sounds = new Player[n];
		playerCount = n;
		activePlayer = -1;
		for (int i = 0; i < playerCount; i++) {
			sounds[i] = null;
		}
	}

	/**
	 * Only an empty slot gets a new player, using the content type labels[soundTypes[id]].
	 * Exceptions reach the caller, and each caller catches them.
	 */
	public void createPlayer(int id, InputStream in, int size) throws Exception {
		if (sounds[id] == null) {
			sounds[id] = Manager.createPlayer(in, labels[soundTypes[id]].toString());
			sounds[id].realize();
			// Spins with yields until the player reports REALIZED before the method returns.
			while (sounds[id].getState() != Player.REALIZED) {
				Thread.yield();
			}
		}
	}

	public void playSound(int id, int opts, int volume, int loop) {
		if (sounds == null) {
			return;
		}
		// A volume of 0 skips playback entirely instead of playing muted.
		if (volume == 0) {
			return;
		}
		if (id > playerCount) {
			return;
		}
		if (sounds[id] == null) {
			return;
		}
		try {
			// Switching to another sound first stops and deallocates the old one. Replaying the
			// same sound only stops it, which leaves it PREFETCHED, so the wait below passes at
			// once.
			if (id != activePlayer) {
				stopActivePlayer(opts);
				sounds[id].prefetch();
			} else {
				sounds[id].stop();
			}
			while (sounds[id].getState() != Player.PREFETCHED) {
				Thread.yield();
			}
			sounds[id].setLoopCount(loop);
			sounds[id].start();
			while (sounds[id].getState() != Player.STARTED) {
				Thread.yield();
			}
			activePlayer = id;
			// The level is volume times 99; for example, the default soundVolume of 1 gives level
			// 99 on the 0–100 VolumeControl scale.
			setVolume(opts, volume * 99);
		} catch (Exception ee) {
			// On failure no player counts as active, so later setVolume and stopActivePlayer calls
			// return early.
			activePlayer = -1;
		}
		musicDirty = 1;
	}

	/**
	 * Zero both mutes the player and sets its level to 0; any other value unmutes it first. A
	 * missing VolumeControl ends in the empty catch.
	 */
	public void setVolume(int opts, int volume) {
		if (sounds == null) {
			return;
		}
		if (activePlayer == -1) {
			return;
		}
		if (sounds[activePlayer] != null) {
			try {
				VolumeControl vc = (VolumeControl) sounds[activePlayer].getControl("VolumeControl");
				if (volume == 0) {
					vc.setMute(true);
				} else {
					vc.setMute(false);
				}
				vc.setLevel(volume);
			} catch (Exception ee) {
			}
		}
	}

	/**
	 * Steps the player down one state at a time, STARTED to PREFETCHED to REALIZED to CLOSED,
	 * waiting at each step; a player already in a lower state skips the steps above it. If an
	 * exception is thrown, the slot keeps its player.
	 */
	public void closePlayer(int id) {
		if (sounds == null) {
			return;
		}
		try {
			if (sounds[id] != null) {
				if (sounds[id].getState() == Player.STARTED) {
					sounds[id].stop();
					while (sounds[id].getState() != Player.PREFETCHED) {
						Thread.yield();
					}
				}
				if (sounds[id].getState() == Player.PREFETCHED) {
					sounds[id].deallocate();
					while (sounds[id].getState() != Player.REALIZED) {
						Thread.yield();
					}
				}
				if (sounds[id].getState() == Player.REALIZED) {
					sounds[id].close();
					while (sounds[id].getState() != Player.CLOSED) {
						Thread.yield();
					}
				}
				sounds[id] = null;
			}
		} catch (Exception ee) {
		}
	}

	/**
	 * Like closePlayer but stops at REALIZED, so the player stays in its slot and playSound can
	 * prefetch it again. activePlayer becomes -1 even when an exception was thrown.
	 */
	public void stopActivePlayer(int opts) {
		if (sounds == null) {
			return;
		}
		if (activePlayer == -1) {
			return;
		}
		try {
			if (sounds[activePlayer] != null) {
				if (sounds[activePlayer].getState() == Player.STARTED) {
					sounds[activePlayer].stop();
					while (sounds[activePlayer].getState() != Player.PREFETCHED) {
						Thread.yield();
					}
				}
				if (sounds[activePlayer].getState() == Player.PREFETCHED) {
					sounds[activePlayer].deallocate();
					while (sounds[activePlayer].getState() != Player.REALIZED) {
						Thread.yield();
					}
				}
			}
		} catch (Exception ee) {
		}
		activePlayer = -1;
	}

	/**
	 * Only the active player is muted and stopped; other loaded players stay allocated.
	 */
	public void stopAllSound() {
		setVolume(0, 0);
		setVolume(1, 0);
		stopActivePlayer(0);
		stopActivePlayer(1);
	}

	public void stopVibration() {
		// Clearing tickCounter keeps updateVibration from calling this again until something sets
		// it back to 1.
		tickCounter = 0;

		try {
			// In MIDP, vibrate(0) stops any vibration in progress.
			midlet.display.vibrate(0);
		} catch (Exception e) {
		}
	}

	public void updateVibration() {
		// tickCounter 1 marks a running vibration, and lastRepaint holds the time at which it
		// should stop.
		if (tickCounter == 1 && System.currentTimeMillis() > lastRepaint) {
			stopVibration();
		}
	}

	public static int toUnsigned(byte b) {
		// Example: -1 becomes 255 & 0xff = 255; 5 becomes 261 & 0xff = 5.
		return (b + 256) & 0xff;
	}

	// little-endian 32-bit int
	public static int readInt(byte[] data, int i) {
		int data1 = data[i++];
		if (data1 < 0) {
			data1 = 256 + data1;
		}
		int data2 = data[i++];
		if (data2 < 0) {
			data2 = 256 + data2;
		}
		int data3 = data[i++];
		if (data3 < 0) {
			data3 = 256 + data3;
		}
		// The top byte stays signed, so its shift supplies the sign; bytes 0x01, 0x00, 0x00, 0x80
		// give -2147483647, which is what writeInt stores for that value.
		int data4 = data[i];
		return data1 | (data2 << 8) | (data3 << 16) | (data4 << 24);
	}

	// little-endian 32-bit int; returns the index after the written bytes
	public static int writeInt(int d, byte[] data, int i) {
		// Example: 300 is written as 0x2C, 0x01, 0x00, 0x00, and the returned index is i + 4.
		data[i++] = (byte) (d & 0xFF);
		data[i++] = (byte) ((d >> 8) & 0xFF);
		data[i++] = (byte) ((d >> 16) & 0xFF);
		data[i++] = (byte) ((d >> 24) & 0xFF);
		return i;
	}

	public InputStream getResource(String name) {
		return this.getClass().getResourceAsStream(name);
	}

	public static byte readByte(InputStream in) {
		try {
			// At end of stream read gives -1, which casts to the same byte as a real 0xFF.
			return (byte) in.read();
		} catch (Exception e) {
			return -1;
		}
	}

	public static short readShort(InputStream in) {
		short value = 0;
		try {
			// Low byte first: 0x34 then 0x12 give 0x1234.
			value = (short) in.read();
			value |= in.read() << 8;
		} catch (Exception e) {
		}
		return value;

	}

	public static void readFully(InputStream in, byte[] data, int offset, int count) {
		try {
			for (int i = 0; i < count; i++) {
				// End of stream is not detected, so missing bytes are stored as -1.
				data[offset++] = readByte(in);
			}
		} catch (Exception e) {
		}
	}

	public static int skipBytes(InputStream in, int count) {
		try {
			// May skip fewer bytes than asked for; the caller gets the actual count, or -1 on an
			// I/O error.
			return (int) in.skip(count); //returns bytes skipped
		} catch (Exception e) {
			return -1;
		}
	}

	public static void closeStream(InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	public static int saveRecord(String name, int record, int length, byte[] data) {
		// Callers pass 0-based indices and record ids start at 1. Example: record 2 in a store
		// holding one record adds empty records 2 and 3, then writes into 3. This assumes ids 1..n
		// are all present.
		++record;//starts at 1
		try {
			//Open or create
			RecordStore store = RecordStore.openRecordStore(name, true);

			//Add needed records
			int recordCount = store.getNumRecords();
			for (int i = recordCount; i < record; i++) {
				store.addRecord(null, 0, 0);
			}

			//Check size
			int newSize = length;
			int avail = store.getSizeAvailable();
			int oldSize = store.getRecordSize(record);
			// The old record's bytes are freed when it is overwritten, so they count toward the
			// space available. If the data still does not fit, nothing is written and -1 is
			// returned.
			if (avail + oldSize < newSize) {
				store.closeRecordStore();
				return -1;
			}

			//Write record
			store.setRecord(record, data, 0, newSize);
			store.closeRecordStore();

			return newSize;
		} catch (RecordStoreException e) {
			return -1;
		}
	}

	public static byte[] loadRecord(String name, int record) {
		++record;//starts at 1
		byte[] data;
		try {
			//Open existing
			RecordStore store = RecordStore.openRecordStore(name, false);

			//Get data
			int recordCount = store.getNumRecords();
			if (recordCount < record) {
				store.closeRecordStore();
				return null;
			}
			// getRecord returns a new array, or null for a record with no data, such as the empty
			// ones saveRecord adds as padding.
			data = store.getRecord(record);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			data = null;
		}
		return data;
	}

	public static void drawOutlinedString(String string, Graphics g, int x, int y, int anchor) {
		// Draws the text nine times at offsets from -1 to 1 on both axes; callers then draw the
		// text once more in another color on top.
		for (int x2 = -1; x2 < 2; x2++) {
			for (int y2 = -1; y2 < 2; y2++) {
				g.drawString(string, x + x2, y + y2, anchor);
			}
		}
	}

	// Word-wraps the text to width and returns the y below the last line.
	// Style bit 1 draws an outline in color2, bit 2 centres the block vertically on y.
	// With a null Graphics only the lines are measured.
	public static int drawWrappedText(StringBuffer textInput, Graphics g, int x,
		int y, int anchor, int face, int style, int size, int spacing,
		int width, int color, int backgroundStyles,  int color2) {

		// wraped is the index of the next unread character, and charCount counts characters
		// already drawn or consumed as codes. The loop ends when charCount reaches textLength.
		String text = textInput.toString();

		font = Font.getFont(face, style, size);
		if (g != null) {
			g.setFont(font);
		}

		String word = "";
		int charCount = 0;
		int wordWidth;
		int wraped = 0;
		int textLength = text.length();

		StringBuffer line = new StringBuffer();
		maxCharWidth = 0;
		// extra width per character
		int max = 0;
		int startY = y;

		if ((backgroundStyles & 2) != 0) {
			y = 0;
		}
		while (charCount < textLength) {
			// Each word runs up to and including its trailing space, or to the end of the text.
			wordWidth = text.indexOf(' ', wraped);
			if (wordWidth == -1) {
				wordWidth = text.length() - 1;
			}
			word = text.substring(wraped, wordWidth + 1);

			// '@' forces a line break, '&n' inserts message n
			int codePos = word.indexOf('@');
			int wordCodePos = word.indexOf('&');
			if (codePos != -1) {
				word = word.substring(0, codePos);
				charCount++;
			} else if (wordCodePos != -1) {
				int idx = 0;
				int shift = 1;
				// Digits are read from index 1 of the word, so the '&' must start it. Example:
				// "&12 " selects messages[11], which replaces "&12" in text while the space stays;
				// charCount gains the 3 code characters, and the inserted text is read on the
				// following passes.
				while (shift < word.length() && word.charAt(shift) != ' ') {
					idx = 10 * idx + (word.charAt(shift) - '0');
					shift++;
				}

				StringBuffer destWord = messages[idx - 1];

				text
					= text.substring(0, wraped)
					+ destWord.toString()
					+ text.substring(wraped + shift);

				textLength = textLength + destWord.length();
				charCount = charCount + shift;
				word = "";
			} else {
				wraped += word.length();
			}

			// A line is emitted when adding the word would exceed width, when all text is used up,
			// or at '@'. A word that overflows is not drawn on this line but starts the next one
			// through the append below.
			if ((font.stringWidth(word + line.toString())
				+ max * line.length() > width)
				|| (charCount + line.length() >= textLength) || (codePos != -1))
				{

				// The text before '@' joins the line only if it fits; only then does wraped move
				// past the '@'.
				if (codePos != -1) {
					if (font.stringWidth(word + line.toString())
						+ max * line.length() < width) {
						line.append(word);
						wraped += codePos + 1; //cuts @
					}
					word = "";
				}
				// In the measuring pass of a centred block nothing is drawn and maxCharWidth is
				// left alone; only y advances.
				if ((backgroundStyles & 2) == 0) {
					if (g != null) {
						int extraShift = 0;
						if ((anchor & Graphics.HCENTER) != 0) {
							extraShift = max * line.length() >> 1;
						}
						if ((backgroundStyles & 1) != 0) {
							g.setColor(color2);
							drawOutlinedString(line.toString(), g, x - extraShift, y, anchor);
						}
						g.setColor(color);
						g.drawString(line.toString(), x - extraShift, y, anchor);
					}
					wordWidth = font.stringWidth(line.toString())
						+ max * line.length();
					if (wordWidth > maxCharWidth)
						maxCharWidth = wordWidth;
				}
				charCount += line.length();
				line.setLength(0);
				y += spacing;
			}
			line.append(word);
		}

		// The measuring pass started at y = 0, so y now holds the block height. Example: 3 lines
		// with spacing 12 give 36, and the drawing pass starts 18 pixels above the original y.
		if ((backgroundStyles & 2) != 0) {
			return drawWrappedText(textInput, g, x, startY - (y >> 1), anchor,
				face, style, size, spacing, width, color, backgroundStyles
				& ~2, color2);
		}

		return y;
	}

	// Loads an image from /Z/ and stores its size in bgImageWidth, bgImageHeight
	public static Image loadImage(String resName) {
		String resName2 = "/Z/" + resName;
		try {
			// On failure null is returned and bgImageWidth and bgImageHeight keep the previous
			// image's size.
			Image image = Image.createImage(resName2);
			bgImageWidth = image.getWidth();
			bgImageHeight = image.getHeight();
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	public static void drawProgressBar(int x, int y, int barWidth, int barHeight,
		int progress, int maxProgress, int outlineColor, int fillColor, Graphics g) {
		int maxWidth = barWidth - 4;
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, barWidth, barHeight);
		g.setColor(outlineColor);
		g.drawRect(x, y, barWidth - 1, barHeight - 1);
		// maxProgress must be non-zero. Example: barWidth 104 with progress 25 of 100 fills 25 of
		// the 100 inner pixels, inset 2 pixels from the outline.
		int width = (progress * maxWidth) / maxProgress;
		g.setColor(fillColor);
		g.fillRect(x + 2, y + 2, width, barHeight - 4);
	}
	public GameCanvas(boolean suppressKeyEvents) {
		// With true, the MIDP GameCanvas stops delivering key events for the game keys.
		super(suppressKeyEvents);
	}

	// implemented by the subclasses
	public abstract void render(Graphics g);

	/**
	 * setCommands reads indices 0 to 4 from bank 0, between ensureTextBank(0) and
	 * releaseTextBank(0).
	 */
	public abstract StringBuffer getText(int index);

	public abstract int ensureTextBank(int bankID);

	public abstract void releaseTextBank(int bankID);

	/**
	 * setLanguage calls releaseTextTables, then sets textLanguage, then calls this, so the new
	 * tables are loaded in the new language.
	 */
	public abstract void loadAllText();

	public abstract void releaseTextTables();
}
