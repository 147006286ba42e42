package game;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public long frameDelay;
	public long lastTick = 0L;
	public int tickCount = 0;
	public int bufferLength = 0;
	public Graphics screenGraphics;
	public int soundSetting = 1;
	public byte gameMode;
	public int gameState;
	public int stateTimer = 0;
	public static StringBuffer[] labels;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public int keysPressed;
	public int keysHeld;
	public int keysReleased;
	public int[] activeSlots;
	public int[] defaultSlots;
	public int worldWidth;
	public int worldHeight;
	public Image spriteSheet;
	public TiledLayer tileLayer;
	public long lastChangeTime;
	public int initLevel = 1;
	public int nextPhase = 1;
	public int returnPhase;
	public byte soundOn = 0;
	public byte redrawRequired = 0;
	public byte animFrame3 = 0;
	public int bulletCount = 0;
	public int ammo = 0;
	public int menuResult = 0;
	public int confirmTarget = 0;
	public int hurtTimer = 0;
	public int cursor = 0;
	public int lastCursor = 0;
	public int gems = 0;
	public Image logoImage;
	public int menuImageHeight;
	public int[] savedCursors;
	public int screenFlags = 0;
	public int[] screenFlagTable;
	public int frameIndex = 0;
	public int animFrame = 0;
	public Image bgImage = null;
	public int bgX;
	public int bgY;
	public int[] bgIndices;
	public byte[] actionData;
	public int actionIndex;
	public int actionStep = 1;
	public byte[] bonusEntries = new byte[6];
	public int bonusPoints;
	public int bonusCount2 = 0;
	public int musicTrack = -1;
	public int loadingFlag;
	public int hudSelected = -1;
	public int playerState;
	public GameHost host;

	private void releaseMenuImage() {
		logoImage = null;
		System.gc();
	}

	private void buildMenuImage(int textId, int y, int h) {
		/* Obtaining the menu size */
		setFontStyle((Graphics) null, 0, 0, 0);
		setClipBounds(15, -1, 0, 0, y - 5, h, frameIndex);
		int commands = 0;
		if ((screenFlags & 0x10) != 0) {
			commands = 4;
		}
		// This pass has no Graphics and only measures the wrapped text height; 4 pixels of margin
		// are added.
		int textHeight = wrapText(getString(textId), 0, 0, 17, commands) + 4;
		
		/* Creating the image */
		logoImage = Image.createImage(y, textHeight);
		Graphics imgGraphics = logoImage.getGraphics();
		
		if ((screenFlags & 0x510) != 0) {
			imgGraphics.setColor(0);
			imgGraphics.fillRect(0, 0, y, textHeight);
		} else {
			imgGraphics.setColor(0);
			imgGraphics.fillRect(0, 0, y, textHeight);
			drawSprite(y >> 1, textHeight >> 1, 262145, imgGraphics);
		}
		
		/* Writing the text */
		int textY = 4;
		// Without flag 0x800 the text is centred vertically (command bit 2, start at half the
		// height). With the flag it starts 4 pixels down.
		if ((screenFlags & 0x800) == 0) {
			commands |= 2;
			textY = textHeight >> 1;
		}
		setFontStyle(imgGraphics, 0, 0, 0);
		wrapText(getString(textId), y >> 1, textY, 17, commands);
		// Non-zero when the text continues on a further page
		animFrame = getNextTextOffset();
		
		/* Drawing the border */
		if ((screenFlags & 0x1000) == 0) {
			if ((screenFlags & 0x410) == 0) {
				imgGraphics.setColor(0xFFF400);
				imgGraphics.drawLine(0, 0, 132, 0);
				imgGraphics.drawLine(0, textHeight - 1, 132, textHeight - 1);
			} else {
				if ((screenFlags & 0x10) != 0) {
					imgGraphics.setColor(0xFFF400);
					imgGraphics.drawRect(0, 0, y - 1, textHeight - 1);
				}
			}
		}
		// drawMenuImage uses this height to centre the image.
		menuImageHeight = textHeight;
	}

	private void drawMenuImage() {
		
		if (logoImage != null) {
			
			// Subtraction binds before the shift, so this is (161 - height) / 2. A 48-pixel
			// picture sits at y 56.
			int imageY = 161 - menuImageHeight >> 1;
			
			if ((((initLevel == 20) || (initLevel == 21)))) {
				imageY = 29;
			}
			screenGraphics.drawImage(logoImage, 132 - logoImage.getWidth() >> 1, imageY, 0);
			if (soundOn == 1 && gems > 1) {
				// Scroll arrows above and below the menu item
				drawSprite(66, imageY - (bulletCount >> 2 & 1), 131072, screenGraphics);
				drawSprite(66, imageY + menuImageHeight + (bulletCount >> 2 & 1), 131073, screenGraphics);
			}
		}
	}

	/**
	 * Returns the chosen item index, -1 on back, or 128 while nothing is chosen.
	 */
	private int selectMenuItem(int[] itemSet, int start, int count) {
		// With flag 0x10 set the menu takes no input and always returns 128.
		if ((screenFlags & 0x10) == 0) {
			
			if (bulletCount == 0 && soundOn == 0) {
				// On the first entering frame the cursor is restored from the value saved when
				// this screen was last left.
				cursor = savedCursors[initLevel];
			}
			
			if (redrawRequired == 1) {
				buildMenuImage(itemSet[cursor + start], 132, 0);
				frameIndex = 0;
				redrawRequired = 0;
			}
			
			gems = count;
			
			if (soundOn == 1) {
				if ((keysPressed & 0x80) != 0) {
					return -1;
				}
				// Key 8 moves forward and key 4 moves back. redrawRequired stays 0 here; the
				// cursor check at the end of updateScreen raises it, so the item image is rebuilt
				// on the next frame.
				if ((keysPressed & 8) != 0) {
					cursor++;
					redrawRequired = 0;
				} else {
					if ((keysPressed & 4) != 0) {
						cursor--;
						redrawRequired = 0;
					} else {
						if ((keysPressed & 0x2010) != 0) {
							// The result includes start, so it indexes the whole item set. For
							// example, with start 1, cursor 0 returns 1.
							return (cursor + start);
						}
					}
				}
				
				// The cursor wraps at both ends of the count items.
				if (cursor < 0) {
					
					cursor = gems - 1;
				}
				
				if (cursor == gems) {
					
					cursor = 0;
				}
				
			}
		}
		
		return 128;
	}

	private void loadLevelTable() {
		// savedCursors and screenFlagTable hold one entry per screen id, so initLevel must stay
		// within 0..24.
		savedCursors = new int[25];
		logoImage = null;
		
		loadProgress();
		screenFlagTable = new int[25];
		InputStream inputStream;
		// The per-screen flags are 25 ints that follow the first 420 bytes of resource D0.
		skipBytes(inputStream = openStream("D0"), 420);
		readInts(inputStream, screenFlagTable, 0, 25);
		closeStream(inputStream);
	}
	
	/**
	 * Draws the selectable flag picture with the given index.
	 */
	private void drawMenuBackground(int level) {
		// The picture buffer is created once and reused. Each call paints over it, so an index
		// outside 0..4 only redraws the border over the previous picture.
		if (bgImage == null) {
			bgImage = Image.createImage(64, 48);
		}
		Graphics g = bgImage.getGraphics();
		
		if (level == 0) {
			g.setColor(0xFF);
			g.fillRect(0, 0, 64, 48);
			g.setColor(0xFFFFFF);
			for (int i = 4; i > 0; i--) {
				g.drawLine(0, i, 64 - i, 48);
			}
			for (int i = 0; i < 4; i++) {
				g.drawLine(i, 0, 64, 48 - i);
			}
			for (int i = 4; i > 0; i--) {
				g.drawLine(64 - i, 0, 0, 48 - i);
			}
			for (int i = 0; i < 4; i++) {
				g.drawLine(64, i, i, 48);
			}
			
			g.setColor(0xFF0000);
			for (int i = 1; i > 0; i--) {
				g.drawLine(0, 1, 63, 48);
			}
			for (int i = 0; i < 1; i++) {
				g.drawLine(0, 0, 64, 48);
			}
			for (int i = 1; i > 0; i--) {
				g.drawLine(63, 0, 0, 47);
			}
			for (int i = 0; i < 1; i++) {
				g.drawLine(64, 0, 0, 48);
			}
			
			g.setColor(0xFFFFFF);
			g.fillRect(0, 18, 64, 12);

			g.fillRect(24, 0, 16, 48);
			g.setColor(0xFF0000);
			g.fillRect(0, 21, 64, 6);
			g.fillRect(28, 0, 8, 48);
		}
		else if (level == 1) {
			
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 64, 48);
			g.setColor(0xFF);
			g.fillRect(0, 0, 21, 48);
			g.setColor(0xFF0000);
			g.fillRect(43, 0, 32, 48);
		}
		else if (level == 2) {
			
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 64, 48);
			g.setColor(0);
			g.fillRect(0, 0, 64, 16);
			g.setColor(0xFFFF00);
			g.fillRect(0, 32, 64, 16);
		}
		else if (level == 3) {
			
			g.setColor(0xFFFF00);
			g.fillRect(0, 0, 64, 48);
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 64, 12);
			g.fillRect(0, 36, 64, 12);
			drawSprite(21, 24, 458752, g);
		}
		else if (level == 4) {
			
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 64, 48);
			g.setColor(0x309716);
			g.fillRect(0, 0, 21, 48);
			g.setColor(0xFF0000);
			g.fillRect(43, 0, 32, 48);
		}
		g.setColor(0xFFFFFF);
		g.drawRect(0, 0, 63, 47);
		System.gc();
	}
	
	/* Runs one frame of the menu and message screens */
	private void updateScreen() {
		activeSlots = this.defaultSlots;
		frameDelay = 55L;
		
		// While bufferLength is 0, every frame restarts the entering state of the current screen.
		if (bufferLength == 0) {
			bulletCount = 0;
			soundOn = 0;
		}
		
		// soundOn: 0 = entering the screen, 1 = active, 2 = leaving it
		if (soundOn == 0) {
			
			if (bulletCount == 0) {
				redrawRequired = 1;
			}
			
			screenFlags = screenFlagTable[initLevel];
			
			// Entering ends after two frames, on any key, or after one frame with flag 0x20.
			// Pending keys are cleared so the press that ended it is not read as a menu choice.
			if (((bulletCount > 1) || (keysPressed != 0)) || (((screenFlags & 0x20) != 0) && (bulletCount == 1))) {
				
				this.resetKeys();
				soundOn = 1;
				keysPressed = 0;
			}
		} else {
			if (soundOn == 2) {
				
				if ((bulletCount == 1) || (keysPressed != 0) || ((screenFlags & 0x40) != 0)) {
					bulletCount = 1;
					keysPressed = 0;
					
				}
			}
		}
		
		int menuSize = 176;
		
		// Flag 0x80 gives the full 176-pixel height; otherwise 161.
		if ((screenFlags & 0x80) == 0) {
			menuSize = 161;
		}
		
		setClip(0, 0, 132, menuSize);
		screenGraphics.setClip(0, 0, 132, menuSize);
		
		// Flag 0x100 draws the game scene under the screen instead of black.
		if ((screenFlags & 0x100) == 0) {
			
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 132, menuSize);
		} else {
			
			renderScreen();
		}
		
		if (initLevel == 3) {
			// Loading screens do one step per frame while redrawRequired is 1. Step 2 is empty
			// here, and step 6 ends the sequence by clearing the flag.
			if (redrawRequired == 1) {
				
				if (bulletCount == 0) {
					selectSlot(0);
				} else {
					if (bulletCount == 1) {
						selectSlot(3);
					} else {
						if (bulletCount == 3) {
							selectSlot(1);
						} else {
							if (bulletCount == 4) {
								selectSlot(2);
							} else {
								if (bulletCount == 5) {
									loadLevel(0);
								} else {
									if (bulletCount == 6) {
										nextPhase = 4;
										redrawRequired = 0;
									}
								}
							}
						}
					}
				}
			}
			loadingFlag = 1;
		} else if (initLevel == 4) {
			
			if (bulletCount == 0 && soundOn == 0) {
				setPanelText(null, null);
				lastChangeTime = System.currentTimeMillis();
			}
			
			hudSelected = 0;
			
			int panSoundIdx = 0;
			if (soundOn == 1) {
				
				// Sprites 1..7 are shown one per frame, matching bulletCount. The 2-second wait
				// counts from the last of them.
				if (bulletCount <= 7) {
					panSoundIdx = 1 + bulletCount - 1;
					lastChangeTime = System.currentTimeMillis();
				} else if ((System.currentTimeMillis() - this.lastChangeTime) > 2000L) {
					nextPhase = 5;
				}
				drawSprite(66, 88, panSoundIdx, this.screenGraphics);
			}
		} else if (initLevel == 5) {
			
			if (bulletCount == 0 && soundOn == 0) {
				setPanelText(null, null);
				lastChangeTime = System.currentTimeMillis();
				cursor = 0;
			}
			
			hudSelected = 0;
			
			if (cursor == 0) {
				drawSprite(66, 60, 65536, this.screenGraphics);
				drawSprite(66, 88, 65537, this.screenGraphics);
			} else {
				drawSprite(66, 45, 65538, this.screenGraphics);
				drawSprite(66, 78, 65539, this.screenGraphics);
				drawSprite(66, 88, 65540, this.screenGraphics);
			}
			
			// Each of the two pages stays for 2 seconds.
			if ((System.currentTimeMillis() - this.lastChangeTime) > 2000L) {
				if (cursor == 0) {
					lastChangeTime = System.currentTimeMillis();
					cursor++;
				} else {
					nextPhase = 6;
				}
			}
		} else if (initLevel == 6) {
			
			if (bulletCount == 0 && soundOn == 0) {
				showPanel(0);
			}
			
			if (bulletCount == 1 && soundOn == 1) {
				setPanelText(getString(1), null);
			}
			
			// 400 is the media player's started state
			if (playerState != 400) {
				
				hudSelected = -1;
			}
			
			drawSprite(66, 80, 196608, this.screenGraphics);
			
			this.screenGraphics.setColor(0xFFF400);
			
			int drawMargin = 0;
			int drawSeparation = 0;
			
			this.screenGraphics.drawRect(23, 28, 84, 104);
			
			drawSprite(66, 160, 131079, this.screenGraphics);
			
			if ((keysPressed & 0x2010) != 0) {
				nextPhase = 7;
			}
		} else if (initLevel == 14 || initLevel == 1) {
			if (soundOn == 0) {
				cursor = animFrame3;
			}
			
			if (bulletCount == 0) {
				if (initLevel == 14) {
					setPanelText(getString(2), getString(3));
				} else {
					setLevel(cursor);
					
					setPanelText(getString(2), null);
				}
				
				drawMenuBackground(cursor);
				
				gems = 5;
				
				logoImage = bgImage;
				menuImageHeight = 48;
			}
			
			if (soundOn == 1) {
				// This is an exact compare, unlike the bit tests elsewhere, so a press combined
				// with another key does not move the cursor.
				if (keysPressed == 4) {
					cursor--;
					
					if (cursor < 0) {
						cursor = 4;
					}
					
					// The -1 becomes 0 after the end-of-frame increment, so the next frame reruns
					// the bulletCount 0 block and redraws the newly chosen picture.
					bulletCount = -1;
				} else {
					if (keysPressed == 8) {
						cursor++;
						
						if (cursor == 5) {
							
							cursor = 0;
						}
						bulletCount = -1;
					} else {
						if ((keysPressed & 0x2010) != 0) {
							// The confirmed index is kept in animFrame3 and saved, so it is the
							// starting choice next time.
							animFrame3 = (byte) cursor;
							saveProgress();
							if (initLevel == 14) {
								nextPhase = 10;
							} else {
								nextPhase = 2;
							}
							setLevel(animFrame3);
						} else {
							if (initLevel == 14) {
								if ((keysPressed & 0x80) != 0) {
									nextPhase = 10;
								}
							}
						}
					}
				}
			}
			
		} else if (initLevel == 15 || initLevel == 2) {
			if (bulletCount == 0 && soundOn == 0) {
				setPanelText(getString(5), getString(6));
			}
			menuResult = selectMenuItem(getPalette(3), 0, getPalette(3).length);
			if ((keysPressed & 0x2090) != 0) {
				if ((keysPressed & 0x80) != 0) {
					// Back sets soundSetting to 0 and select sets it to 1.
					soundSetting = 0;
				} else {
					soundSetting = 1;
				}
				if (initLevel == 15) {
					nextPhase = 10;
				} else {
					nextPhase = 3;
				}
			}
		} else if (initLevel == 7) {
			if (redrawRequired == 1) {
				if (bulletCount == 0) {
					hudSelected = -1;
					showPanel(0);
					showPanel(1);
					showPanel(6);
				} else if (bulletCount == 1) {
					showPanel(3);
				} else if (bulletCount == 2) {
					stopSounds(false);
				} else if (bulletCount == 3) {
					ensureSection(2);
				} else if (bulletCount == 4) {
					selectSlot(4);
				} else if (bulletCount == 5) {
					loadLevel(1);
				} else if (bulletCount == 6) {
					selectSlot(2);
				} else if (bulletCount == 7) {
					hudSelected = 5;
				} else if (bulletCount == 8) {
					redrawRequired = 0;
					nextPhase = 8;
				}
			}
			loadingFlag = 1;
		} else if (initLevel == 8) {
			if (bulletCount == 0 && soundOn == 0) {
				setPanelText(getString(2), null);
				savedCursors[initLevel] = 0;
			}
			menuResult = selectMenuItem(getPalette(0), 0, getPalette(0).length);
			
			// 128 (nothing chosen) matches none of these, so the screen stays.
			if (menuResult == 0) {
				nextPhase = 9;
			} else {
				if (menuResult == 1) {
					nextPhase = 10;
					
				} else {
					if (menuResult == 2) {
						labels[0] = new StringBuffer();
						labels[0].append("BlackCitadel2");
						labels[1] = new StringBuffer();
						labels[1].append("1.3.7");
						ammo = 131086;
						nextPhase = 16;
						
					} else {
						if (menuResult == 3) {/* Exit */
							nextPhase = 12;
							confirmTarget = -1;
							ammo = 6;
						}
						
					}
					
				}
			}
		} else if (initLevel == 9) {
			
			if (bulletCount == 0 && soundOn == 0) {
				setPanelText(getString(2), getString(3));
			}
			
			int accelOffset = 0;
			if (actionData[0] == -1) {
				accelOffset++;
			}
			// When actionData[0] is -1 the first item is hidden: start is 1 and there is one item
			// fewer, yet results stay absolute.
			menuResult = selectMenuItem(getPalette(1), accelOffset, getPalette(1).length - accelOffset);
			if (menuResult == -1) {
				nextPhase = 8;
			} else {
				if (menuResult == 0) {
					actionIndex = 1;
					nextPhase = 18;
					bgY = 1;
				} else {
					if (menuResult == 1) {
						if (actionData[0] == -1) {
							nextPhase = 18;
							actionIndex = 0;
						} else {
							ammo = 9;
							nextPhase = 12;
							confirmTarget = 18;
						}
						bgY = 1;
					} else {
						if (menuResult == 2) {
							actionIndex = 1;
							nextPhase = 18;
							bgY = 5;
						}
					}
				}
			}
		} else if (initLevel == 18) {
			hudSelected = -1;
			bgX = -1;
			
			if (bulletCount == 0) {
				setPanelText(null, null);
			} else {
				if (bulletCount == 1) {
					showPanel(4);
				} else {
					if (bulletCount == 2) {
						showPanel(2);
						
					} else {
						if (bulletCount == 3) {
							stopSounds(false);
						} else {
							if (bulletCount == 4) {
								unloadSection(2);
							} else {
								if (bulletCount == 5) {
									loadLevel(2);
								} else {
									if (bulletCount > 5) {
										if (bgY != 5) {
											// After confirmation screen 12, hurtTimer 1
											// (confirmed) gives actionIndex 0, which leads to
											// screen 20 instead of the game.
											if (returnPhase == 12) {
												actionIndex = 1 - hurtTimer;
											}
											finishRound();
										} else {
											resetRound();
										}
										
										if (actionIndex == 1) {
											nextPhase = 0;
										} else {
											nextPhase = 20;
										}
									}
								}
							}
						}
					}
				}
			}
			loadingFlag = 1;
		} else if (initLevel == 19) {
			loadingFlag = 1;
			if (bulletCount == 0) {
				setPanelText(null, null);
				commitScreen();
			}
			
			if (bonusCount2 != 0) {
				if (updateResult() == 0) {
					nextPhase = 7;
				}
			} else {
				if (updatePhase() == 0) {
					nextPhase = 7;
				}
			}
		} else if ((initLevel == 20 || initLevel == 21)) {
			if (bulletCount < 4) {
				loadingFlag = 1;
				if (bulletCount == 0) {
					int palBackStack = 5;
					if (initLevel == 21) {
						palBackStack = 6;
					}
					selectSlot(palBackStack);
				} else {
					if (bulletCount == 1) {
						ensureSection(1);

						musicTrack = 1;
					} else {
						if (bulletCount == 2) {
							if (initLevel == 20) {
								ammo = 65536;
							} else {
								ammo = 65537;
							}
						} else {
							if (bulletCount == 3) {
								if (initLevel == 21) {
									loadLevel(0);
								}
							}
						}
						
					}
				}
			} else {
				
				if (bulletCount == 4) {
					frameIndex = 0;
					animFrame = 0;
					
					if (initLevel == 20) {
						hudSelected = 7;
					} else {
						hudSelected = 0;
					}
				}
				loadingFlag = 0;
				int yPos = 0;
				// Screen 20 keeps 29 pixels at the top for a sprite, and drawMenuImage places its
				// image at y 29 to match.
				if (initLevel == 20) {
					yPos = 29;
					drawSprite(66, 14, 327680, this.screenGraphics);
				}
				
				if (redrawRequired == 1) {
					buildMenuImage(ammo, 132, 161 - yPos);
					redrawRequired = 0;
					
					if (animFrame != 0) {
						setPanelText(getString(4), null);
					} else {
						setPanelText(getString(2), null);
					}
				}
				
				if ((keysPressed & 0x2010) != 0) {
					// Select either turns the page, dropping the image so it is rebuilt from the
					// new offset, or on the last page unloads section 1 and moves on.
					frameIndex = animFrame;
					if (frameIndex != 0) {
						logoImage = null;
						redrawRequired = 1;
					} else {
						unloadSection(1);
						if (initLevel == 21) {
							nextPhase = 22;
						} else {
							initGame();
							nextPhase = 0;
						}
					}
				}
			}
		} else if (initLevel == 22) {
			if (bulletCount == 0) {
				setPanelText(getString(2), null);
			}
			drawSprite(66, 80, 393216, this.screenGraphics);
			if ((keysPressed & 0x2010) != 0) {
				nextPhase = 19;
			}
		} else if (initLevel == 23) {
			
			if (bulletCount == 0 && soundOn == 0) {
				setPanelText(null, null);
				frameIndex = 0;
				animFrame = 0;
			} else {
				if (bulletCount == 2) {
					setPanelText(getString(2), null);
					
				} else {
					if (bulletCount > 2 && playerState != 400) {
						hudSelected = -1;
					}
				}
			}
			/* Drawing the score */
			if (logoImage == null) {
				// labels[0] carries the score into text 12.
				labels[0] = new StringBuffer();
				labels[0].append(bonusPoints);
				buildMenuImage(12, 128, 146);
			}
			
			if ((keysPressed & 0x2010) != 0) {
				
				// The points add up in bgIndices[1]. Passing bgIndices[2] loads the next node and
				// shows text 13 on screen 17.
				bgIndices[1] += bonusPoints;
				if (bgIndices[1] > bgIndices[2]) {
					loadNode(bgIndices[0] + 1);
					ammo = 13;
					nextPhase = 17;
				} else {
					nextPhase = 0;
				}
			}
		} else if (initLevel == 12 || initLevel == 13) {
			
			if (bulletCount == 0 && soundOn == 0) {
				setPanelText(getString(5), getString(6));
				hurtTimer = 0;
				
			}
			
			if (bulletCount > 2 && ammo == 10 && playerState != 400) {
				hudSelected = -1;
			}
			menuResult = selectMenuItem(this.getPalette(ammo), 0, 1);
			
			if (soundOn == 1) {
				if (menuResult == -1) {
					nextPhase = returnPhase;
					hurtTimer = 0;
					
				} else {
					if (menuResult == 0) {
						// A confirmTarget of -1 sets host.runState to 0 instead of moving to
						// another screen. hurtTimer 1 records the confirmation for the next
						// screen.
						if (this.confirmTarget == -1) {
							host.runState = 0;
							
						} else {
							nextPhase = this.confirmTarget;
						}
						hurtTimer = 1;
					}
				}
			}
			
		} else if (initLevel == 10) {
			if (bulletCount == 0 && soundOn == 0) {
				setPanelText(getString(2), getString(3));
			}
			
			menuResult = selectMenuItem(getPalette(2), 0, getPalette(2).length);
			if (menuResult == -1) {
				nextPhase = 8;
			} else {
				if (menuResult == 2) {
					nextPhase = 14;
				} else {
					if (menuResult == 0) {
						nextPhase = 11;
					} else {
						if (menuResult == 1) {
							nextPhase = 15;
						}
					}
				}
			}
			
		} else if (initLevel == 11) {
			if (bulletCount == 0 && soundOn == 0) {
				setPanelText(getString(2), getString(3));
				
				
			}
			
			menuResult = selectMenuItem(getPalette(4), 0, getPalette(4).length);
			
			if (menuResult == -1) {
				nextPhase = 10;
			} else {
				if (menuResult == 0) {
					ammo = 196608;
					nextPhase = 16;
				} else {
					if (menuResult == 1) {
						ammo = 196610;
						nextPhase = 16;
					}
				}
			}
		} else if ((initLevel == 16 || initLevel == 17 || initLevel == 24)) {/* Text message */
			
			if (bulletCount == 0 && soundOn == 0) {
				
				frameIndex = 0;
				animFrame = 0;
				
				
				if (initLevel == 24) {
					saveState();
					nextPhase = 17;
					// Screen 24 saves and then turns into screen 17 in place. Setting initLevel
					// and nextPhase to the same value keeps the check at the end of the frame from
					// starting a leaving sequence.
					initLevel = 17;
					ammo = 17;
				} else {
					ensureSection(3);
				}
				
			}
			
			if (ammo == 13) {
				if (playerState != 400) {
					hudSelected = -1;
				}
			}
			
			if (logoImage == null || redrawRequired == 1) {
				buildMenuImage(ammo, 128, 146);
				if (animFrame != 0) {
					setPanelText(getString(4), null);
				} else {
					setPanelText(getString(2), null);
				}
				
				redrawRequired = 0;
			}
			
			if (soundOn == 1) {
				if ((keysPressed & 0x2010) != 0) {
					// A non-zero offset means another page. The image is dropped so the next frame
					// rebuilds it from that offset.
					frameIndex = animFrame;
					if (frameIndex != 0) {
						logoImage = null;
					} else {
						if (initLevel == 17) {
							nextPhase = 0;
						} else {
							nextPhase = returnPhase;
						}
						unloadSection(3);
					}
				}
			}
		}
		
		if ((screenFlags & 0x100) == 0) {
			if ((screenFlags & 2) != 0) {
				drawSprite(66, 80, 262144, this.screenGraphics);
				for (int dx = 0; dx < 132; dx += 6) {
					drawSprite(dx, 41, 131076, this.screenGraphics);
					drawSprite(dx, 119, 131076, this.screenGraphics);
				}
				/* Corner drawing */
				drawSprite(0, 41, 131074, this.screenGraphics);
				drawSprite(0, 119, 131074, this.screenGraphics);
				drawSprite(132, 41, 131075, this.screenGraphics);
				drawSprite(132, 119, 131075, this.screenGraphics);
				drawSprite(66, 119, 131077, this.screenGraphics);
			}
			if ((screenFlags & 1) != 0) {

				drawSprite(66, 5, 131078, this.screenGraphics);

			}
		}
		
		drawMenuImage();
		
		if (soundOn == 2) {
			if (bulletCount == 1) {
				
				// The counter goes to -1 so the increment below starts the new screen at 0 in the
				// entering state. returnPhase keeps the old screen so back and message screens can
				// return to it.
				returnPhase = initLevel;
				initLevel = nextPhase;
				bulletCount = -1;
				
				soundOn = 0;
				gems = 0;
				logoImage = null;
			}
		}
		
		bulletCount++;
		
		// Screen 0 is play. The menu clip, image and panel text are released and keys cleared
		// before returning.
		if (initLevel == 0) {
			screenGraphics.setClip(0, 0, 132, 161);
			setClip(0, 0, 132, 161);
			releaseMenuImage();
			setPanelText(null, null);
			bulletCount = 0;
			actionStep = 1;
			resetKeys();
			return;
		}
		
		// A new target first switches to the leaving state with the counter at 0 and returns. The
		// screen itself changes only once the counter reaches 1 in a later frame. A key press or
		// flag 0x40 makes that happen in one frame; otherwise it takes two.
		if (nextPhase != initLevel) {
			
			// The cursor is stored per screen so coming back restores it.
			savedCursors[initLevel] = cursor;
			
			if (soundOn != 2) {
				
				soundOn = 2;
				bulletCount = 0;
				return;
			}
			
		} else {
			
			// A cursor change triggers a rebuild of the item image on the next frame.
			if (cursor != lastCursor) {
				
				lastCursor = cursor;
				redrawRequired = 1;
			}
		}
	}
	
	/**
	 * Starts the game
	 */
	private void initGame() {
		loadNode(0);
		// bgIndices needs at least 18 entries. Entry 11 starts at 1 and entries 12..16 are
		// cleared.
		bgIndices[11] = 1;
		for (int i = 1; i < 6; i++) {
			bgIndices[11 + i] = 0;
		}
		
		bgIndices[7] = 0;
		bgIndices[8] = 0;
		bgIndices[10] = 0;
		bgIndices[17] = 0;
		refreshFlags(1);
		updateSlots();
	}
}
