package app;

import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

public class MainCanvas extends GameCanvas implements Runnable {

	public long frameTime;
	public long frameDelay;

	public Command firstCommand = null;
	public Command backCommand2 = null;
	public Command okCommand;
	public Command exitCommand2;
	public Command backCommand;
	public Command backCommand3;
	public Command exitCommand;
	public int keyRepeat = 0;

	public Graphics backBuffer;
	public Graphics screenGraphics;

	public int cursorRow = 0;
	public int tick2 = 0;
	public int difficulty2 = 1;
	public byte modeFlag;
	public Player[] sounds;
	public int loadStep = 0;
	public static Font font;
	public static StringBuffer[] messages;
	public int scrollX;
	public int cursorIndex;
	public int keyState;
	public int hp;
	public int animFrame2;
	public int lives = 0;
	public Random random;
	public int bgOffsetX;
	public int bgOffsetY;
	public int actionTimer;
	public int mapBlocksH;
	public int cameraY3;
	public byte[] objectData;
	public TiledLayer tileLayer;
	public Image background;
	public int[] playerPos;
	public byte comboTimer;
	public byte moveDir;
	public byte jumpHeight;
	public byte lives2;
	public byte coinCount;
	public byte cursorBlink;
	public byte[] itemData;
	public byte bossPhase;
	public byte difficulty;
	public int moveSpeed = 3;

	public byte currentSelection = -1;

	public byte flags;
	public byte crouch;

	public int menuFlag = 0;    // displaying in-game
	public byte currentLevel = 1;
	public byte idleTicks;
	public StringBuffer[][] labelTable;
	public int jumpOffset = 0;
	public int bulletCount;
	public int comboCount;
	public int maxCombo;
	public int cursorOffset = 0;
	public byte bgmEnabled = 0;
	public int enemyKills = 0;
	public int lastSaved;
	public char[] charBuffer;
	public char[] charset;
	public int saveSlot;
	public byte bitIndex = 0;
	public byte highestUnlocked;
	public byte bonusCollected = 0;
	public byte defaultFlags = 0;
	public byte clipFlag = 0;
	public int newRecord = 0;
	public int isBonus = 0;
	public byte alphaLevel = 1;
	public byte prevState = 0;
	public byte glowFlag = 1;
	public byte ammo;
	public byte doorFlag = 0;
	public byte initDone = 0;
	public byte armorFlag = 0;

	public int animStep = 0;
	public int minHp = 0;
	public int focusIndex = 1;
	public int divisor = 1;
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
	public int coinCount2;
	public int cursorPos;
	public StringBuffer helpText;
	public int fillLevel = 0;

	public byte flagBits;
	public byte leftHeld;
	public int levelSlot;
	private GameMidlet midlet;
	public boolean paused = false;

	/**
	* Draws one frame: the loading progress, the current menu screen or the running level.
	*/
	public void render(Graphics graphics) {
		keyRepeat++;
		backBuffer = graphics;
		screenGraphics = graphics;

		backBuffer.setClip(0, 0, 240, 266);
		// A screen change is detected here rather than where alphaLevel is assigned. The old
		// screen is kept in ammo so screens can branch on where they came from, and keyRepeat
		// restarts so first-frame setup runs once.
		if (prevState != alphaLevel) {
			clearKeys();
			ammo = prevState;
			prevState = alphaLevel;
			keyRepeat = 0;
		}
		if (alphaLevel == 0) {
			latchKeys();
		} else {
			advanceKeyQueue();
		}

		if (cursorRow != 7) {
			if (keyRepeat == 0) {
				if (firstCommand != null) {
					removeCommand(firstCommand);
				}
				if (backCommand2 != null) {
					removeCommand(backCommand2);
				}
				backCommand2 = null;
				firstCommand = null;
				backBuffer.setColor(0xFFFFFF);
				backBuffer.fillRect(0, 0, 240, 266);
			}
			frameDelay = 0;
			// Loading progress counts one step per sound, bank and text bank plus one per phase;
			// with 5 sounds, 2 banks and 3 text banks the bar runs to 1+5+1+2+1+3 = 13.
			int total = 1 + getSoundCount() + 1 + getBankCount() + 1 + getTextBankCount();
			// cursorRow is a bitmask of finished loading phases (1 sounds, 2 images, 4 texts).
			// Each unfinished phase is stepped in order until one reports completion; that
			// completion sets its bit and skips the later phases for this frame.
			if ((cursorRow & 1) == 0 && loadNextSound()) {
				cursorRow |= 1;
			} else if ((cursorRow & 2) == 0 && stepImageLoad()) {
				cursorRow |= 2;
			} else if ((cursorRow & 4) == 0 && stepTextLoad()) {
				cursorRow |= 4;  // 4 + 2 + 1 = 7
			}
			if (cursorRow == 7) {
				tick2 = total;
				// -1 so that the increment at the start of the next frame gives 0, which reruns
				// the first-frame setup of whatever screen comes next.
				keyRepeat = -1;
			} else {
				tick2++;
			}

			drawProgressBar(0, 246, 240, 20, tick2, total, 0, 0, backBuffer);

		} else {
			// After a pause the current screen redraws from scratch. In menus enemyKills forces
			// the header to be drawn again.
			if (paused) {
				if (firstCommand != null) {
					removeCommand(firstCommand);
				}
				if (backCommand2 != null) {
					removeCommand(backCommand2);
				}
				backCommand2 = null;
				firstCommand = null;
				backBuffer.setColor(0xFFFFFF);
				backBuffer.fillRect(0, 0, 240, 266);
				if (alphaLevel == 0) {
					clearKeys();
				} else {
					enemyKills = 1;
				}
				keyRepeat = 0;
			}
			if (alphaLevel != 0) {
				frameDelay = 55;
				if (keyRepeat == 0) {
					setScreen(armorFlag);
					animStep = 0;
					initDone = 0;
					doorFlag = 0;
					// Coming from the title, the running level or the initial state, the panel
					// slides in again. It moves from -40 by 4 per frame, reaching 0 in 10 frames,
					// and slides out by 8 per frame, reaching -40 in 5 frames.
					if (ammo == 2 || ammo == 0 || ammo == -1) {
						cursorOffset = 0;
						jumpOffset = -40;
						bulletCount = 4;
						comboCount = 8;
						menuLeft = 45;
					}
				}
				// The splash, title, in-level menu and end screens draw their own full-screen art
				// and skip the shared backdrop and header.
				if (alphaLevel != 1 && alphaLevel != 2 && alphaLevel != 18 && alphaLevel != 21) {
					cursorOffset++;
					maxCombo = 1;
					// doorFlag is the transition phase: 0 sliding in, 1 shown and taking input, 2
					// sliding out. A key press cuts the slide-in short.
					if (doorFlag == 0) {
						if (initDone == 1) {
							jumpOffset += bulletCount;
							if (jumpOffset >= 0) {
								jumpOffset = 0;
							}
							if (animStep == 10 || keyState != 0) {
								jumpOffset = 0;
								doorFlag = 1;
								keyState = 0;
							}
						}
					} else if (doorFlag == 2) {
						jumpOffset -= comboCount;
						if (jumpOffset <= -40) {
							jumpOffset = -40;
						}
						if (animStep == 5 || keyState != 0) {
							animStep = 5;
							keyState = 0;
						}
					} else if (animStep == 0) {
						jumpOffset = 0;
					}

					setClip(0, 0, 240, 266);
					drawFrame(0 + 240 / 2, 0 + 266 / 2, 196611, backBuffer, screenGraphics);
					if (maxCombo == 1 || enemyKills == 1) {
						drawFrame(0 + 240 / 2, 0 + 44 / 2, 196609, backBuffer, screenGraphics);
					}

					// Menu content is clipped below the 44-pixel header band.
					backBuffer.setClip(0, 44, 240, 222);
					setClip(0, 44, 240, 222);
				}
				switch (alphaLevel) {
					case 1:
						// bgmEnabled counts splash images 0..2. Each is drawn once and held until
						// animStep reaches 24; resetting it to -1 makes the end-of-frame increment
						// restart it at 0.
						if (bgmEnabled == 3) {
							bgmEnabled = 0;
							glowFlag = 2;
							alphaLevel = 2;
							// Math.abs of nextInt() % 9 gives 0..8, so colors must hold at least 9
							// entries.
							bgColor = colors[Math.abs(random.nextInt() % 9)];
							selectedValue = 65550;
							nextValue = 65549;
						} else if (animStep == 0 && doorFlag == 0) {
							setCommands(null, null);
							backBuffer.setClip(0, 0, 240, 266);
							backBuffer.setColor(0xFFFFFF);
							backBuffer.fillRect(0, 0, 240, 266);

							drawFrame(0 + 240 / 2, 0 + 266 / 2, 131072 + bgmEnabled, backBuffer, screenGraphics);
							if ((131072 + bgmEnabled) == 131074) {
								drawWrappedText(getText(65537), backBuffer, 0 + 240 / 2, 2, 17, 0, 0, 16, 24, 240, 0, 0, 0);
							}
						} else if (animStep == 24) {
							bgmEnabled++;
							animStep = -1;
						}
						break;
					case 2:
						if (animStep == 0 && doorFlag == 0) {
							loadSettings();
							setCommands(okCommand, null);
							maxCombo = 0;
							backBuffer.setClip(0, 0, 240, 266);
							setClip(0, 0, 240, 266);

							drawFrame(0 + 240 / 2, 0 + 266 / 2, 196611, backBuffer, screenGraphics);
							drawFrame(0 + 240 / 2, 0 + 266 / 2, 196608, backBuffer, screenGraphics);
							fillLevel = 1;
						}
						// Music starts only when the first-frame setup coincides with keyRepeat 0,
						// so re-entering within the same frame count does not restart it.
						if (fillLevel == 1 && keyRepeat == 0) {
							playSong(0);
							playSound(0, 0, 1, 1);
							fillLevel = 0;
						}
						if (keyState != 0) {
							setVolume(0, 0);
							stopActivePlayer(0);
							// Arriving from the splash leads to screen 11 first; any other origin
							// leads straight to screen 3.
							if (ammo != 1) {
								glowFlag = 3;
							} else {
								glowFlag = 11;
							}
						}
						break;
					case 11: {
						if (animStep == 0 && doorFlag == 0) {
							enemyX2[alphaLevel] = armorFlag;
							loadSpecialText();
							for (int i = 0; i < 5; i++) {
								messages[i] = new StringBuffer().append(labelTable[0][i]);
							}
							if (ammo == 8) {
								setCommands(backCommand, backCommand3);
							} else {
								setCommands(backCommand, null);
							}
						}
						if (doorFlag == 2) {
							setCommands(null, null);
						}
						// updateMenu returns -1 for back; a result with bit 0x80 set means nothing
						// was chosen this frame, otherwise the low 7 bits are the chosen row.
						int choice = updateMenu(backBuffer, getTileData(12), 0, 5, 1, true, true);
						if (choice == -1) {
							if (ammo == 8) {
								glowFlag = 8;
							}
						} else if ((choice & 0x80) == 0) {
							armorFlag = (byte) (choice & 0x7F);
							setScreen(armorFlag);
							if (ammo == 8) {
								glowFlag = 8;
							} else {
								glowFlag = 12;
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
						if (animStep == 24) {
							glowFlag = 3;
						}
						break;
					case 3: {
						if (animStep == 0 && doorFlag == 0) {
							setCommands(backCommand, backCommand3);
							for (int i = 0; i < 3; i++) {
								if (loadName(i) == 1) {
									// charset holds three 3-character names back to back; slot i
									// occupies indices 3i..3i+2.
									for (int k = i * 3; k < 3 * (1 + i); k++) {
										charset[k] = charBuffer[k - i * 3];
									}
								}
							}
							loadSettings();
						}
						int choice = updateMenu(backBuffer, getTileData(0), 0, getTileData(0).length, 1, true, true);
						if (choice == -1) {
							glowFlag = 2;
						} else if (choice == 0) {
							glowFlag = 13;
						} else if (choice == 1) {
							glowFlag = 6;
						} else if (choice == 2) {
							glowFlag = 8;
						} else if (choice == 3) {
							lastSaved = 3;
							glowFlag = 16;
						}
						break;
					}
					case 13: {
						if (animStep == 0 && doorFlag == 0) {
							setCommands(backCommand, backCommand3);
							for (int i = 0; i < 3; i++) {
								messages[i] = new StringBuffer();
								for (int k = 0; k < 3; k++) {
									messages[i].append(charset[i * 3 + k]);
								}
							}
						}
						int choice = updateMenu(backBuffer, getTileData(12), 0, 3, 1, true, true);
						if (choice == -1) {
							glowFlag = 3;
						} else if (0 <= choice && choice < 0 + 3) {
							// Switching to a different slot resets the current level index for
							// that slot.
							if (saveSlot != choice) {
								bitIndex = 0;
								saveSlot = choice;
							}
							loadSlot(saveSlot);
							for (int k = 0; k < 3; k++) {
								charBuffer[k] = messages[saveSlot].charAt(k);
							}
							if (leftHeld == 0) {
								lastSaved = 4;
								glowFlag = 16;
							} else {
								glowFlag = 17;
							}
						}
						break;
					}
					case 14: {
						if (keyRepeat == 0) {
							setCommands(backCommand, null);
						}
						if (animStep == 0 && doorFlag == 0 && enemyKills == 0) {
							levelSlot = bitIndex;
							isBonus = 0;
							newRecord = 0;
							menuFlag = 0;
							System.gc();
							// levelSlot / 3 selects the group and % 3 + 1 the level within it;
							// slot 4 gives group 1, level 2.
							int level = Math.abs(levelSlot % 3) + 1;
							messages[0] = new StringBuffer().append(getText(65547 + levelSlot / 3)).append(new StringBuffer().append(" ").append(level).toString());
							messages[1] = new StringBuffer().append(getText(65578));
							if (currentLevel == 5 && bonusCollected < 0 + 5) {
								isBonus = 1;
							}
							// Progress unlocks only when finishing the highest unlocked level
							// outside the bonus case, or when flagBits is 31 with cursorBlink 1.
							// bitIndex stops following once it is 5.
							if ((levelSlot == highestUnlocked && isBonus == 0) || (flagBits == 31 && cursorBlink == 1)) {
								highestUnlocked++;
								if (bitIndex != 0 + 5) {
									bitIndex = highestUnlocked;
								}
								newRecord = 1;
							}
							defaultFlags = coinCount;
							clipFlag = lives2;

							saveProgress();
						}
						if (updateMenu(backBuffer, getTileData(12), 0, 2, 1, false, false) == 0) {
							lastSaved = -1;
							if (isBonus == 1) {
								lastSaved = 1;
								glowFlag = 20;
							} else if (currentLevel == 6) {
								lastSaved = 3;
								glowFlag = 20;
							} else if (newRecord == 1) {
								lastSaved = 2;
								glowFlag = 20;
							} else {
								glowFlag = 19;
							}
						}

						drawFrame(itemHitPos[0] + buttonSizes[0] / 2, (266 + itemHitPos[3] + buttonSizes[3]) / 2, 65553 + levelSlot / 3, backBuffer, screenGraphics);
						if ((flagBits & 1 << levelSlot) != 0) {
							drawFrame(110 + (itemHitPos[0] - itemPos[0]), (266 + itemHitPos[3] + buttonSizes[3] - 15) / 2, 65555, backBuffer, screenGraphics);
						}
						drawStatus(itemHitPos[0] - itemPos[0], itemHitPos[3] - itemPos[3],
								itemHitPos[3] + buttonSizes[3] + 6, 242, 215, itemHitPos[3] + buttonSizes[3] + 6 + 3);
						break;
					}
					case 16: {
						if (animStep == 0) {
							setCommands(backCommand, backCommand3);
							enemyX2[alphaLevel] = 0;
							layoutMode = 0;
						}

						int choice = updateMenu(backBuffer, getTileData(lastSaved), 0, 2, 1, true, true);
						if (ammo == 3) {
							if (choice == 1) {
								midlet.state = 0;
							}
							else if (choice == 0 || choice == -1) {
								glowFlag = 3;
							}
						} else if (ammo == 13) {
							if (choice == -1) {
								glowFlag = 13;
							}
							if (choice == 0) {
								glowFlag = 19;
							} else if (choice == 1) {
								glowFlag = 17;
							}
						}
						break;
					}
					case 17: {
						if (animStep == 0 && doorFlag == 0) {
							setCommands(backCommand, backCommand3);
						}
						int choice = editName(charBuffer, 3);
						// editName returns 1 on confirm, which stores the name in the slot and
						// wipes that slot's progress; -1 goes back.
						if (choice == 1) {
							for (int i = 0; i < 3; i++) {
								charBuffer[i] = helpText.charAt(i);
								charset[i + saveSlot * 3] = helpText.charAt(i);
							}
							clipFlag = 3;
							highestUnlocked = 0;
							bitIndex = 0;
							leftHeld = 0;
							bonusCollected = 0;
							flagBits = 0;
							defaultFlags = 0;
							saveProgress();
							glowFlag = 19;
						} else if (choice == -1) {
							glowFlag = 13;
						} else if ((choice & 0x80) == 0) {
							layoutMode = 1;
							messages[0] = helpText;
							buildItemImage(backBuffer, 65583, 0, 133, 1, 230);
							initDone = 1;
						}
						drawMenuItem(0, false, false);
						// blinking frame around the character being edited
						if (doorFlag == 1 && (animStep & 2) == 2) {
							int whole = font.stringWidth(helpText.toString());
							// cursorPos must stay below the name length, because the box width
							// reads the character at cursorPos.
							int part = font.stringWidth(helpText.toString().substring(0, cursorPos));
							int xPos = (buttonSizes[0] - whole >> 1) + itemPos[0] + part - 1;
							backBuffer.setColor(0xFFFFFF);
							backBuffer.drawRect(xPos, 133, font.stringWidth(helpText.toString().substring(cursorPos, cursorPos + 1)) + 2, buttonSizes[1] - 2);
						}
						break;
					}
					case 18:
						if (animStep == 0 && doorFlag == 0) {
							setCommands(backCommand, null);
							focusIndex = 0;
							if (menuFlag == 1) {
								renderFrame();
							}
						}
						// A non-zero jumpHeight first shows message 196608 + jumpHeight - 1 until
						// a key is pressed, then resumes the level.
						if (moveDir == 0) {
							if (jumpHeight != 0) {
								if (animStep == 0 && doorFlag == 0) {
									doorFlag = 1;
									buildItemImage(backBuffer, 196608 + (jumpHeight - 1), 0, 133, 1, 230);
								}
								drawMenuItem(0, false, false);
								if (keyState != 0) {
									doorFlag = 2;
									jumpHeight = 0;
									clearKeys();
									glowFlag = 0;
									alphaLevel = 0;
								}
							} else {
								int choice = drawList(backBuffer, getTileData(10));
								if (choice == 0) {
									setCommands(exitCommand, null);
									clearKeys();
									glowFlag = 0;
									alphaLevel = 0;
								} else if (choice == 1) {
									menuFlag = 0;
									unloadLevel();
									glowFlag = 19;
									alphaLevel = 19;
								}
							}
						} else if (drawList(backBuffer, getTileData(11)) == 0) {
							unloadLevel();
							clipFlag = 3;
							defaultFlags = 0;
							glowFlag = 19;
							alphaLevel = 19;
						}
						break;
					case 19: {
						int locked = 0;
						// Levels above highestUnlocked are drawn hatched and cannot be started.
						if (focusIndex > highestUnlocked) {
							locked = 1;
						}
						if (animStep == 0 && doorFlag == 0) {
							setCommands(backCommand, backCommand3);
							focusIndex = bitIndex;
							initDone = 1;
							menuFlag = 0;
						}
						if (doorFlag == 1) {
							if ((keyState & 0x80) != 0) {
								glowFlag = 13;
							} else if ((keyState & 1) != 0) {
								focusIndex--;
							} else if ((keyState & 0x2) != 0) {
								focusIndex++;
							} else if ((keyState & 0x10) != 0) {
								// An unlocked level starts with currentLevel one above its index,
								// so index 0 plays level 1. A locked one shows message 0, or
								// message 1 for the sixth level when fewer than 5 bonuses are held
								// and level 5 is unlocked.
								if (focusIndex <= highestUnlocked) {
									bitIndex = (byte) focusIndex;
									currentLevel = bitIndex;
									currentLevel++;
									glowFlag = 0;
								} else {
									bitIndex = (byte) focusIndex;
									lastSaved = 0;
									if (focusIndex + 1 == 6 && bonusCollected < 0 + 5 && highestUnlocked == 0 + 4) {
										lastSaved++;
									}
									glowFlag = 20;
								}
							}
							// Focus wraps across the six levels 0..5.
							if (focusIndex < 0) {
								focusIndex = 5;
							} else if (focusIndex == 6) {
								focusIndex = 0;
							}
						}
						if (doorFlag != 2) {
							int group = -1;
							int n;
							// group becomes 0 for levels 0-2 and 1 for 3-5. A focus outside 0..5
							// leaves it at 1.
							for (n = 0; n < 6; n++) {
								if (n % 3 == 0) {
									group++;
								}
								if (focusIndex == n) {
									break;
								}
							}
							if ((animStep == 0 && doorFlag == 0) || divisor != focusIndex) {
								int level = Math.abs(focusIndex % 3) + 1;
								messages[0] = new StringBuffer().append(level);
								buildItemImage(backBuffer, 65549 + group, 0, menuLeft, 1, 230);
							}
							drawMenuItem(0, false, false);
							drawFrame(itemHitPos[0] - 24 + (cursorOffset & 0x3), itemHitPos[1] + buttonImages[0].getHeight() / 2 + coinCount2, 65552, backBuffer, screenGraphics);
							drawFrame(itemHitPos[0] + buttonImages[0].getWidth() + 24 - (cursorOffset & 0x3), itemHitPos[1] + buttonImages[0].getHeight() / 2 + coinCount2, 65551, backBuffer, screenGraphics);
							drawFrame(0 + 240 / 2 + (itemHitPos[0] - itemPos[0]), (266 + itemHitPos[1] + buttonImages[0].getHeight()) / 2, 65553 + group, backBuffer, screenGraphics);
							if ((flagBits & 1 << focusIndex) != 0) {
								drawFrame(110 + (itemHitPos[0] - itemPos[0]), (266 + itemHitPos[1] + buttonImages[0].getHeight() - 15) / 2, 65555, backBuffer, screenGraphics);
							}
							// hatch the entry of a level that is not unlocked yet
							if (locked != 0) {
								int startX = 97;
								int startY = (266 - (itemHitPos[1] + buttonImages[0].getHeight())) / 2 + itemHitPos[1] + buttonImages[0].getHeight() - 29;
								backBuffer.setColor(0);
								int offset;
								// Vertical lines every 2 pixels across the frame width form the
								// hatch.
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
						if (animStep == 0 && doorFlag == 0) {
							setCommands(backCommand, null);
						}
						if (updateMenu(backBuffer, getTileData(5), lastSaved, 1, 1, false, true) == 0) {
							if (lastSaved == 3) {
								glowFlag = 21;
							} else {
								glowFlag = 19;
							}
						}
						break;
					case 21:
						if (animStep == 0 && doorFlag == 0) {
							setCommands(backCommand, null);
							maxCombo = 0;
							backBuffer.setClip(0, 0, 240, 266);
							setClip(0, 0, 240, 266);
							drawFrame(0 + 240 / 2, 0 + 266 / 2, 196611, backBuffer, screenGraphics);
							drawFrame(0 + 240 / 2, 0 + 266 / 2, 196610, backBuffer, screenGraphics);
						}
						if ((keyState & 0x10) != 0) {
							glowFlag = 2;
						}
						break;
					case 8: {
						if (animStep == 0 && doorFlag == 0) {
							setCommands(backCommand, backCommand3);
						}
						int choice = updateMenu(backBuffer, getTileData(2), 0, getTileData(2).length, 1, true, true);
						if (choice == -1) {
							glowFlag = 3;
						} else if (choice == 0) {
							glowFlag = 11;
						} else if (choice == 1) {
							glowFlag = 10;
						} else if (choice == 2) {
							glowFlag = 4;
						}
						break;
					}
					case 6: {
						if (animStep == 0 && doorFlag == 0) {
							setCommands(backCommand, backCommand3);
						}
						int choice = updateMenu(backBuffer, getTileData(1), 0, getTileData(1).length, 1, true, true);
						if (choice == -1) {
							glowFlag = 3;
						} else if ((choice & 0x80) == 0) {
							// The chosen row maps to text table 6 + row, shown on screen 7.
							minHp = 6 + (choice & 0x7F);
							glowFlag = 7;
						}
						break;
					}
					case 10: {
						if (animStep == 0 && doorFlag == 0) {
							setCommands(backCommand, backCommand3);
							enemyX2[10] = difficulty2;
						}
						int choice = updateMenu(backBuffer, getTileData(9), 0, getTileData(9).length, 1, true, true);
						if (choice == -1) {
							glowFlag = 8;
						} else if ((choice & 0x80) == 0) {
							difficulty2 = focusIndex;
							glowFlag = 8;
							saveSettings();
						}
						break;
					}
					case 7:
					case 4:
						if (animStep == 0 && doorFlag == 0) {
							if (alphaLevel == 4) {
								minHp = 8;
							}
							setCommands(backCommand3, null);
						}
						enemyX2[alphaLevel] = -1;
						if (updateMenu(backBuffer, getTileData(minHp), 0, 1, 1, true, true) == -1) {
							if (alphaLevel == 4) {
								glowFlag = 8;
							} else {
								glowFlag = 6;
							}
						}
						break;
				}
				// While sliding out, coinCount2 halves each frame. On the fifth frame the target
				// screen in glowFlag becomes current and its slide-in starts from step 0.
				if (alphaLevel != 1 && alphaLevel != 2 && doorFlag == 2) {
					coinCount2 >>= 1;
					if (animStep == 5) {
						coinCount2 = 0;
						initDone = 0;
						ammo = alphaLevel;
						alphaLevel = glowFlag;
						animStep = 0;
						doorFlag = 0;
						itemCount = 0;
						// nextInt() % 4 lies in -3..3, so negating negatives gives a layout in
						// 0..3.
						layoutMode = random.nextInt() % 4;
						if (layoutMode < 0) {
							layoutMode = -layoutMode;
						}
					}
				}
				animStep++;
				enemyKills = 0;
				// Entering a level tears down menu state. prevState is set to 0 so the next frame
				// does not see a screen change, and keyRepeat -1 gives the level a fresh frame
				// count.
				if (alphaLevel == 0) {
					backBuffer.setClip(0, 0, 240, 266);
					setClip(0, 0, 240, 266);
					stopActivePlayer(0);
					setCommands(null, null);
					clearImages();
					if (ammo != 5) {
						prevState = 0;
						keyRepeat = -1;
					}
				} else if (glowFlag != alphaLevel) {
					if (alphaLevel != 2) {
						enemyX2[alphaLevel] = focusIndex;
						if (doorFlag != 2) {
							doorFlag = 2;
							animStep = 0;
						}
					} else {
						initDone = 0;
						alphaLevel = glowFlag;
						animStep = 0;
						doorFlag = 0;
						itemCount = 0;
						layoutMode = random.nextInt() % 4;
						if (layoutMode < 0) {
							layoutMode = -layoutMode;
						}
					}
				} else if (focusIndex != divisor) {
					divisor = focusIndex;
				}
			} else {
				// menuFlag 0 means the level is still loading; loadNextAsset reports percent, and
				// 100 finishes the load and places the view.
				if (menuFlag == 0) {
					int progress = 0;
					if (currentLevel == 1) {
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
					if (progress == 100) {
						// Levels 1-3 share one background and 4-6 the other.
						if (currentLevel < 4) {
							loadBackground(new StringBuffer("D1"));
						} else {
							loadBackground(new StringBuffer("D2"));
						}
						setClip(0, 0, 240, 266);
						loadSpriteData();
						initLevel();
						centerViewAt(actionTimer >> 1, playerPos[1]);
						redrawViewColumn();
						menuFlag = 1;
						keyRepeat = -1;
					}
					drawProgressBar(0, 246, 240, 20, progress, 100, 0, -16711936, backBuffer);
					idleTicks = 0;
				} else {
					if (keyRepeat == 0) {

						setCommands(exitCommand, null);
					}
					// The game advances only when idleTicks is 0; otherwise just the pause key is
					// read.
					if (idleTicks == 0) {
						if ((keyState & 0x80) != 0) {
							alphaLevel = 18;
							glowFlag = 18;
						}
						if (difficulty == 5) {
							moveSpeed = 0;
							comboTimer = 3;
						}
						if ((flags & 0x20) != 0) {
							updatePlayer();
						}
						updatePlayer2();
						saveGame();
						renderFrame();
					} else if ((keyState & 0x80) != 0) {
						alphaLevel = 18;
						glowFlag = 18;
					}
					// A sum of 10 ends the level: both are reset so the check cannot fire again,
					// and the results screen follows.
					if (bossPhase + difficulty == 10) {
						difficulty = 0;
						bossPhase = 0;
						playSound(3, 0, difficulty2, 1);
						unloadLevel();
						glowFlag = 14;
						alphaLevel = 14;
					}
				}
				// Levels run at a 100 ms frame delay, menus at 55, and loading without delay.
				frameDelay = 100;
			}
			paused = false;
		}
		presentFrame();

		// The graphics passed in are valid only during this call. busy is cleared last to signal
		// the frame is finished.
		backBuffer = null;
		screenGraphics = null;
		midlet.busy = 0;
	}

}
