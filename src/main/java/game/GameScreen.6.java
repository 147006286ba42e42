package game;

import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// This file holds one section of the game screen class: the battle, menu and result flow
// logic, together with the drawing of units and the HUD.
public final class GameScreen extends GameCanvas implements Runnable,
		PlayerListener {
	public long startTime;
	public long elapsedTime = 0;
	public Graphics screenGraphics;
	public Graphics backBuffer;
	public short[] frameData;
	public ByteArrayInputStream[] dataStreams;
	public static StringBuffer[] labels;
	public static int charWidth;
	public static int  clipTop;
	public static int  clipBottom;
	public static int maxItems;
	public int keysPressed;
	public int[] activeSlots;
	public Random random;
	public Random random2;
	public int[] defaultSlots;
	public int[] battleTable;
	public int scrollY;
	public int animStep;
	public int lastKey;
	public int hoverIndex;
	public int iconIndex;
	public int lastSelection;
	public int keyCount;
	public byte[] collisionData2;
	public Image spriteSheet;
	public int initLevel = 1;
	public int nextPhase = 1;
	public int returnState;
	public byte animFrame3 = 0;
	public int ammo = 0;
	public int coins = 0;
	public int lastCursor = 0;
	public int[] gridSlots;
	public int[] rowWidths;
	public int animFrame2;
	public int[] bgTiles;
	public int[] bgIndices;
	public byte[] actionData;
	public int actionIndex;
	public int[] actionCounters = new int[6];
	public int actionStep = 1;
	public int defense;
	public byte difficulty2;
	public int[] cardIds = new int[17];
	public short[][] frames = new short[17][];
	public byte[] groupB = new byte[6];
	public byte[] groupC = new byte[6];
	public int[] bonus2;
	public Image backBuffer2 = Image.createImage(132, 161);
	public int[] cellsBuffer;
	public int flags = 16;
	public int fpsTarget;
	public int frameCount;
	public int clearedCount;
	public int dropped;
	public int actionFlag;
	public long pauseStart;
	public long effectStart;
	public long effectDuration;
	public int damageTaken;
	public int comboLevel;
	public int attackTimer;
	public int comboDelta = 0;
	public int[] cooldowns = { -1, -1, -1, -1, -1, -1 };
	public int flashFrame = -1;
	public long lastBonusTime = 0;
	public int activeCount;
	public int enemyCount;
	public int landedCount;
	public int[][] cellTable;
	public int[][] frames2;
	public int[] columnX = { 33, 66, 99 };
	public int[] rowY = { 25, 70, 116 };
	public int seed;
	public int backgroundId;
	public long gameTime;
	public int sfxVolume;
	public int killCount;
	public int pitch;
	public int consecutiveDrops;
	public int echo;
	public int attempts;
	public int flange;
	public int misses;
	public int bombs;
	public int bonusCount;
	public int needsRedraw;
	public int bonusCount2 = 0;
	public int stepIndex = 0;
	public int fadeStep = 0;
	public int fadeTarget = 0;
	public int nextSubState = 0;
	public int nextMenu = 0;
	public byte[] compressedData;
	public int[][] colorTable = {
			{ 655364, 655372, 655380, 655388, 655392, 655396 },
			{ 655360, 655368, 655376, 655384, 655392, 655396 } };
	public int[] activeLayout;
	public int drawPhase;
	public int hudHeight;
	public int hudSelected = -1;
	public int bonusLimit;

	private void drawUnit(int[] unit) {
		int type;

		// Type 11 is skipped on even ticks, so it blinks.
		if ((type = unit[1]) == 11 && (sfxVolume & 1) == 0) {
			return;
		}

		if (type != 10 && type != 12) {
			int x, y;
			int slot = unit[9];
			int id = unit[0];
			int frame;
			int show;
			int barWidth;

			// The frame steps every 4 ticks and cycles through 0..3. Adding the slot keeps
			// neighbouring slots out of step. For example, sfxVolume 9 in slot 2 gives (2+2)%4 =
			// 0.
			int phase = ((frame = sfxVolume >> 2) + slot) % 4;
			// Slots 0..5 form 3 columns by 2 rows. Slot 4 lands at (66, 70). rowY[2] is the
			// player's row, not a slot row.
			x = columnX[slot % 3];
			y = rowY[slot / 3];

			if (type == 7) {
				x += random2.nextInt() % 3;
				y += random2.nextInt() % 3;
			} else if (type == 3) {
				x = columnX[1];
				y = rowY[2] - 30;
			}

			show = 1;

			// A type 0 sprite stays hidden until unit[8] reaches 4.
			if (type == 0 && unit[8] >> 1 < 2) {
				show = 0;
			}

			if (type == 9) {
				show = 0;
				int jitter = random2.nextInt() & 3;
				
				// Bit 0 of unit[10] chooses between cutting the sprite across or down. The two
				// halves are drawn apart by a random 0..3 px jitter.
				if ((unit[10] & 1) == 0) {
					drawSpritePart(x - (getTileWidth(cardIds[id])>>2) + jitter, y, cardIds[id], screenGraphics, backBuffer, 0, 0,
							getTileWidth(cardIds[id]), getTileHeight(cardIds[id])>>1);
					drawSpritePart(x + (getTileWidth(cardIds[id])>>2) - jitter, y + (getTileHeight(cardIds[id])>>1),
							cardIds[id], screenGraphics, backBuffer, 0, getTileHeight(cardIds[id])>>1,
							getTileWidth(cardIds[id]), getTileHeight(cardIds[id])>>1);
				} else {
					drawSpritePart(x, y - (getTileHeight(cardIds[id])>>2) + jitter, cardIds[id], screenGraphics,
							backBuffer, 0, 0, getTileWidth(cardIds[id]) >> 1, getTileHeight(cardIds[id]));
					drawSpritePart(x + (getTileWidth(cardIds[id]) >> 1), y + (getTileHeight(cardIds[id]) >> 2) - jitter,
							cardIds[id], screenGraphics, backBuffer, getTileWidth(cardIds[id]) >> 1, 0,
							getTileWidth(cardIds[id]) >> 1, getTileHeight(cardIds[id]));
				}
			}

			if (type == 7 || type == 6 || type == 0 || unit[0] == 16) {
				phase = 0;
			}

			if (unit[12] == 20) {
				show = 0;
			}

			if (show == 1) {
				drawSprite(x, y, cardIds[id] + phase, screenGraphics);
			}

			if (type == 0) {
				drawSprite(x, y, 1966101 + (unit[8] >> 1), screenGraphics);
			}

			if (type == 7) {
				drawNumber(x, y, -unit[10], 1);
			}

			if (type == 13) {
				drawNumber(x, y, unit[10], 2);
			}

			if (type == 3) {
				drawSprite(x, y, 1966081, screenGraphics);
			} else if (type == 6) {
				// This counter advances on each draw, not each tick. stage = unit[8] >> 2, capped
				// at 3, so unit[8] = 10 gives stage 2.
				unit[8]++;
				int stage;

				if ((stage = unit[8] >> 2) >= 4) {
					stage = 3;
				}

				drawSprite(x, y, 1966097 + stage, screenGraphics);
			}

			x -= 10;
			y += 4;

			short[] sprite = frames[unit[0]];
			// Health bar width out of 18 px, with sprite[0] as the full value. For example, 5 of
			// 10 gives 9 px.
			barWidth = (18 * unit[2]) / sprite[0];

			if (unit[0] != 13 && unit[0] != 16 && unit[12] != 20) {
				if (type != 9) {
					// A bar is never drawn empty, even at zero.
					if (barWidth == 0) {
						barWidth = 1;
					}

					if (unit[0] != 14 && unit[0] != 15) {
						screenGraphics.setColor(0xff0000);
						screenGraphics.fillRect(x + 1, y + 1, barWidth, 3);
					}

					screenGraphics.setColor(0xffffff);
					screenGraphics.drawRect(x, y, 20, 3);
				}

				if (type == 1) {
					y += 3;
					
					int fillWidth;

					// Scales the time since unit[7] to a 20 px bar over unit[8] ms. For example,
					// 500 ms of 1000 gives 10 px. A start time pushed into the future gives a
					// negative width, which is clamped to 0.
					if ((fillWidth = (((((int) gameTime) - unit[7]) * 20) / unit[8])) < 0) {
						fillWidth = 0;
					}
					
					if (unit[0] != 14 && unit[0] != 15) {
						screenGraphics.setColor(0xffff00);
						screenGraphics.fillRect(x, y, fillWidth, 3);
					}

					screenGraphics.setColor(0xffffff);
					screenGraphics.drawRect(x, y, 20, 3);
				}
			}
		} else if (unit[0] == 2) {
			int slot = unit[9];
			drawSprite(columnX[slot % 3] - (getCenterX(655400)), rowY[slot / 3] - (getCenterY(655400)),
					655400, screenGraphics);
		}
	}

	private int updateBattle() {
		if ((difficulty2 & 4) == 0) {
			difficulty2 |= 4;
			saveProgress();
			ammo = 196610;
			nextPhase = 17;
			initLevel = 17;
		}

		if (actionStep == 1) {
			setLabels(null, getString(7));
			actionStep = 0;
			needsRedraw = 1;
		}

		comboDelta = 0;
		sfxVolume++;
		startTime = 66;
		activeSlots = battleTable;

		// The battle runs until every unit has landed or cellsBuffer[3] reaches 0.
		if (landedCount != activeCount && cellsBuffer[3] != 0) {
			fpsTarget = -1;
			actionFlag = 0;

			long previousTime = gameTime;

			gameTime = System.currentTimeMillis();

			if (frameCount != 0) {
				long elapsed;
				// While a hit effect lasts effectDuration ms, frameCount counts its ticks. Setting
				// bit 4 makes the loop below push unit timers forward, so units stay frozen during
				// the effect.
				if ((elapsed = (gameTime - effectStart)) >= effectDuration) {
					frameCount = 0;
				} else {
					frameCount++;
				}

				flags |= 4;
			}

			// Shift unit timers by the paused time, or restart them
			if ((flags & 0xc) != 0) {
				for (int index = 0; index < activeCount; index++) {
					if ((flags & 4) != 0) {
						int[] unit = cellTable[index];
						// Adds the gap since the previous tick to the unit's start time. For
						// example, a unit started at 1000 with a 50 ms tick gap moves to 1050.
						unit[7] = ((unit[7] + ((int) (gameTime - previousTime))));
					} else {
						cellTable[index][7] = ((int) gameTime);
					}
				}

				// -13 is ~12, so this clears bits 4 and 8 once every unit timer has been shifted
				// or restarted.
				flags &= -13;
			}

			// The heal and drop effects freeze unit timers in the same way as the hit effect.
			if (clearedCount != 0) {
				long elapsed;
				if ((elapsed = (gameTime - effectStart)) >= effectDuration) {
					clearedCount = 0;
				} else {
					clearedCount++;
				}

				for (int index = 0; index < activeCount; index++) {
					int[] unit = cellTable[index];
					unit[7] = ((unit[7] + ((int) (gameTime - previousTime))));
				}
			}

			if (dropped != 0) {
				long elapsed;
				if ((elapsed = (gameTime - effectStart)) >= effectDuration) {
					dropped = 0;
				} else {
					dropped++;
				}

				for (int index = 0; index < activeCount; index++) {
					int[] unit = cellTable[index];
					unit[7] = ((unit[7] + ((int) (gameTime - previousTime))));
				}
			}

			if (flashFrame != -1) {
				flashFrame++;
				if (flashFrame >= 4) {
					flashFrame = -1;
				}
			}

			int enemy;
			int index;

			if ((flags & 2) != 0) {
				// The attack acts on odd ticks only. A timer of 12 therefore spans about 24 ticks,
				// and only its final step sets type 5 instead of 7.
				if ((sfxVolume & 1) != 0) {
					int nextType = 7;
					attackTimer--;

					if (attackTimer == 0) {
						nextType = 5;
					}

					for (enemy = 0; enemy < enemyCount; enemy++) {
						int[] unit;

						if ((unit = cellTable[enemy])[1] != 10
								&& unit[1] != 12 && unit[0] != 13) {
							unit[1] = nextType;
							// Accumulated damage is ((cellsBuffer[7] * unit[3]) >> 8) >> 1. For
							// example, 40 and 128 add 10.
							unit[11] += ((cellsBuffer[7] * unit[3]) >> 8) >> 1;
							unit[10] = unit[11];
							unit[7] = (int) gameTime;
							unit[8] = 1;
						}
					}

					fpsTarget = Math.abs(random2.nextInt() % 6);
					actionFlag = 1;
				}

				if (attackTimer == 0) {
					killCount++;
					// On finishing, refunds 25/256 of cellsBuffer[6], capped at that maximum. For
					// example, 200 refunds 19.
					cellsBuffer[5] += ((cellsBuffer[6] * 25) >> 8);

					if (cellsBuffer[5] > cellsBuffer[6]) {
						cellsBuffer[5] = cellsBuffer[6];
					}

					flags &= -3;
				}
			} else if (frameCount == 0 && dropped == 0 && clearedCount == 0) {
				damageTaken = 0;
				for (index = 0; index < 6; index++) {
					// Cooldowns run 0..3 and then reset to -1. One that expires over an empty cell
					// breaks the chain.
					if (cooldowns[index] != -1) {
						cooldowns[index]++;
						if (cooldowns[index] >= 4) {
							cooldowns[index] = -1;
							if (frames2[index] == null) {
								consecutiveDrops = 0;
								comboDelta--;
							}
						}
					}
				}

				moveCursor();

				// Mode bit 1 cannot stay on below 10, which is the cost of each use below.
				if ((flags & 1) != 0 && 10 > cellsBuffer[5]) {
					flags ^= 1;
				}

				if (frameCount == 0 && dropped == 0) {
					if (keysPressed == 28672) {
						flags ^= 1;
					} else if (keysPressed >= 4096 && keysPressed <= 24576) {
						attempts++;
						// Keys 4096..24576 in steps of 4096 map to cells 0..5. For example, 12288
						// maps to cell 2.
						int cell = (keysPressed - 4096) >> 12;
						int[] occupant = frames2[cell];

						if ((flags & 1) != 0) {
							// A cell that is already cooling accepts the press without charging
							// again.
							if (cooldowns[cell] == -1) {
								cellsBuffer[5] -= 10;
								cooldowns[cell]++;
							}
						} else if (occupant != null) {
							// Only type 1 and type 13 units can be struck. Anything else breaks
							// the chain, and cell -1 hides the hit marker.
							if (occupant[1] != 1 && occupant[1] != 13) {
								consecutiveDrops = 0;
								cell = -1;
							} else {
								if (occupant[0] == 16) {
									occupant[1] = 10;
									frames2[occupant[9]] = null;
									clearedCount = 1;
									// Adds half of cellsBuffer[4], capped at cellsBuffer[4]. With
									// a maximum of 60 this heals 30.
									cellsBuffer[3] += cellsBuffer[4] >> 1;

									if (cellsBuffer[3] > cellsBuffer[4]) {
										cellsBuffer[3] = cellsBuffer[4];
									}

									effectStart = gameTime;
									effectDuration = 300;
								} else {
									if (occupant[0] == 13) {
										// With the increment below, the net change is -7, so this
										// unit drains the combo.
										comboDelta = -8;
									}
									actionFlag = 1;
									occupant[8] = 0;
									// The new type is 5 in normal mode or 6 in mode 1. Damage is
									// taken from cellsBuffer[7] or cellsBuffer[8] to match.
									occupant[1] = 5 + (flags & 1);
									occupant[10] = cellsBuffer[7 + (flags & 1)];
									comboDelta++;
									flange++;
									consecutiveDrops++;
								}
							}
						} else {
							comboDelta--;
						}

						fpsTarget = cell;
					} else if (keysPressed == 36864 && comboLevel >= 4) {
						flags |= 0x2;
						attackTimer = 12;

						if (comboLevel != 8) {
							attackTimer >>= 1;
						}

						comboLevel = 0;
						attempts++;
						flange++;
						consecutiveDrops++;
					}

					if (consecutiveDrops > echo) {
						echo = consecutiveDrops;
					}

					// Regenerates 1 point every 2 s, capped at cellsBuffer[6].
					if ((gameTime - lastBonusTime) > 2000) {
						cellsBuffer[5]++;
						if (cellsBuffer[5] > cellsBuffer[6]) {
							cellsBuffer[5] = cellsBuffer[6];
						}
						lastBonusTime = System.currentTimeMillis();
					}
				} else {
					consecutiveDrops = 0;
					damageTaken -= (damageTaken * cellsBuffer[9]) >> 8;

					if (damageTaken < 0) {
						damageTaken = 0;
					}

					cellsBuffer[3] -= damageTaken;

					if (cellsBuffer[3] < 0) {
						cellsBuffer[3] = 0;
					}

					effectStart = gameTime;
					effectDuration = 300;
				}

				if ((flags & 2) == 0) {
					comboLevel += comboDelta;

					if (comboLevel < 0) {
						comboLevel = 0;
					}

					if (comboLevel > 8) {
						comboLevel = 8;
					}
				}
			}

			// Key 128 makes the next tick shift unit timers by the whole gap since this one.
			if (keysPressed == '\200') {
				flags |= 4;
			}

			// Returns 4 while the battle runs, 5 once bonusCount2 is set, and 1 otherwise.
			return 4;
		} else {
			// Bit 0x10 marks the battle as over. It hides the hit markers and enables
			// computeScore.
			flags |= 0x10;

			if (bonusCount2 != 0) {
				return 5;
			}

			if (cellsBuffer[3] == 0) {
				hudSelected = 8;
				ammo = 10;
				nextPhase = 13;
				initLevel = 13;
				returnState = 19;
				coins = 0;
				actionIndex = 1;
				resetGame();
			} else if (cellsBuffer[0] != 9) {
				hudSelected = 6;
				nextPhase = 23;
				initLevel = 23;
			}
		}

		return 1;
	}

	private void drawScreen() {
		setClip(0, 0, 132, 161);
		screenGraphics.setClip(0, 0, 132, 161);

		if (needsRedraw == 1) {
			// Render the background once into the off-screen image
			Graphics savedScreen = screenGraphics;
			screenGraphics = backBuffer2.getGraphics();
			screenGraphics.setClip(0, 0, 132, 161);

			int color = 0x3f3f3f;

			// The background flashes red on damage effects and white on a strike.
			if (frameCount == 1 || dropped == 1) {
				color = 0xff0000;
			} else if (actionFlag != 0) {
				color = 0xffffff;
			}

			if (color == 0x3f3f3f) {
				// Fixed seed, so the scattered decorations land in the same spots on every
				// rebuild.
				random.setSeed(seed);
				for (int y = 0; y < 161; y += 8) {
					for (int x = 0; x < 132; x += 8) {
						drawSprite(x, y, backgroundId + 2, screenGraphics);
					}
				}

				for (int k = 0; k < 3; k++) {
					// nextInt() % n can be negative, hence abs.
					drawSprite(Math.abs(random.nextInt() % 132), Math.abs(random
							.nextInt() % 161), backgroundId + 3, screenGraphics);
					drawSprite(Math.abs(random.nextInt() % 132), Math.abs(random
							.nextInt() % 161), backgroundId + 4, screenGraphics);
				}

				drawSprite(0, 0, backgroundId + 0, screenGraphics);
				drawSprite(132, 0, backgroundId + 1, screenGraphics);
			} else {
				screenGraphics.setColor(color);
				screenGraphics.fillRect(0, 0, 132, 161);
			}

			needsRedraw = 0;
			// Restores the screen target after drawing into the off-screen image.
			screenGraphics = savedScreen;
		}

		screenGraphics.drawImage(backBuffer2, 0, 0, 0);

		for (int slot = 0; slot < 6; slot++) {
			drawSprite(columnX[slot % 3], rowY[slot / 3], 1966082,
					screenGraphics);
		}

		for (int slot = 0; slot < 6; slot++) {
			if (frames2[slot] != null) {
				drawUnit(frames2[slot]);
			}
		}

		int centerX = columnX[1];
		int centerY = rowY[2];

		int i, k;
		i = activeLayout[ 5] + ((sfxVolume >> 2) % 4);
		drawSprite(centerX, centerY, i, screenGraphics);

		if (frameCount != 0 || dropped != 0) {
			drawNumber(centerX, centerY, -damageTaken, 1);
		}

		if (clearedCount != 0) {
			drawNumber(centerX, centerY, cellsBuffer[4] >> 1, 2);
		}

		if ((flags & 0x10) == 0) {
			if (fpsTarget != -1 && flags != 1) {
				drawSprite(columnX[fpsTarget % 3] - ((random2.nextInt() % 6)),
						rowY[fpsTarget / 3] - (Math.abs(random2.nextInt() % 4)), 1966080, screenGraphics);
			}

			for (k = 0; k < 6; k++) {
				if (cooldowns[k] != -1) {
					drawSprite(columnX[k % 3], rowY[k / 3], 1966097 + cooldowns[k], screenGraphics);
				}
			}

			if (flashFrame != -1) {
				drawSprite(centerX, centerY, 1966097 + flashFrame, screenGraphics);
			}
		}

		drawSprite(132, 161, 1966086, screenGraphics);

		for (i = 0; i < comboLevel; i++) {
			drawSprite(132, 161, 1966087 + i, screenGraphics);
		}

		if (comboLevel >= 4 && (sfxVolume & 1) == 1) {
			int frame = 1966095;
			if (comboLevel == 8) {
				frame++;
			}

			drawSprite(132, 161, frame, screenGraphics);
		}

		drawStatus(0, cellsBuffer, 0);
		drawSprite(0, 161, 1966083, screenGraphics);
		drawSprite(0, 161, 1966084 + (flags & 1), screenGraphics);
	}

	private void computeScore() {
		if ((flags & 0x10) != 0) {
			if (cellsBuffer[3] != 0) {
				int bonus = 0;

				pauseStart = pauseStart + (long) cellsBuffer[3];
				pauseStart += (long) (20 * echo);
				// The accuracy term is 10 * 100 * hits / attempts. For example, 8 of 10 adds 800.
				pauseStart += 0xa * (flange * 100) / attempts;
				pauseStart += (long) (100 * bonusCount);
				pauseStart -= 5 * misses;
				pitch -= bonus2[5];

				if (killCount != 0) {
					bonus += 0xa;
				}
				if (pitch != 0) {
					bonus += 5;
				}

				// Percentage cut: 10 for kills and 5 for a nonzero pitch. For example, 1000 with
				// both becomes 850.
				pauseStart *= 100 - bonus;
				pauseStart /= 100L;
				if (bombs != 0) {
					pauseStart >>= 1;
				}
				if (pauseStart < 0L) {
					pauseStart = 0L;
				}
			} else {
				// A lost battle scores 0.
				pauseStart = 0L;
			}

			bgIndices[3] = cellsBuffer[3];
			bgIndices[5] = cellsBuffer[5];
			bgIndices[17] = comboLevel;
		}
	}

	private void resetRound() {
		bonusCount2 = 0;
		stepIndex = 0;
		fadeStep = 0;
		pauseStart = 0;
		resetTimer();
	}

	private void resetState() {
		bgTiles = bgIndices;
		actionStep = 1;
		defense = 0;
		drawPhase = 0;
		animFrame2 = 0;
	}

	private int updateMenu() {
		// Returns 4 only on the tick when state 4 finishes its sixth step.
		int next = 5;
		activeSlots = defaultSlots;
		hudSelected = 3;

		if (actionStep == 1) {
			setLabels(getString(2), getString(7));
			actionStep = 0;
		}

		if (bonusCount2 == 0) {
			// Loading is spread over ticks. Step 2 decodes one byte of compressedData per call.
			if (stepIndex == 0) {
				hudHeight = 1;
				ensureSection(4);
				backgroundId = 27;
				drawPhase = 0;
				stepIndex++;
			} else if (stepIndex == 1) {
				hudHeight = 1;

				// -1 in actionData[0] selects a fresh game instead of the saved state.
				if (actionData[0] == -1) {
					initGame();
				} else {
					loadState();
				}

				bgIndices[3] = cellsBuffer[3] = bgIndices[4];
				stepIndex++;
			} else if (stepIndex == 2) {
				hudHeight = 1;
				if (drawPhase != compressedData.length) {
					decodeStep(compressedData[drawPhase++]);
				} else {
					drawPhase = 0;
					stepIndex++;
				}
			} else if (stepIndex == 3) {
				stepIndex = 0;
				nextSubState = 0;
				bonusCount2 = 1;
			}
		} else if (bonusCount2 == 1) {
			// Mask 0x2010 accepts either confirm key.
			if ((keysPressed & 0x2010) != 0) {
				nextSubState = nextMenu;
				if (nextSubState == 0) {
					bonusCount2 = 2;
				}
			}
		} else if (bonusCount2 == 2) {
			bonusCount2 = loadRowData(actionCounters);
		} else if (bonusCount2 == 3) {
			if ((keysPressed & 0x2010) != 0) {
				activeLayout = colorTable[1];
				bonusCount2 = 4;
			}
		} else if (bonusCount2 == 4) {
			hudHeight = 1;
			// -1 marks an empty slot. One slot is decoded per tick until all 6 are done.
			if (actionCounters[drawPhase] != -1) {
				decodeStep(cardIds[actionCounters[drawPhase]] >> 16);
			}
			drawPhase++;
			if (drawPhase == 6) {
				drawPhase = 0;
				bonusCount2 = 5;
				flags = 16;
				next = 4;
			}
		} else if (bonusCount2 == 5) {
			hudHeight = 1;
			// fpsTarget doubles as the loop counter and is left at 13.
			for (fpsTarget = 0; fpsTarget < 13; fpsTarget++) {
				unlockCard(11 + fpsTarget);
			}
			fadeStep = (int) (fadeStep + pauseStart);
			bonusCount2 = 6;
			return next;
		} else if (bonusCount2 == 6) {
			if (drawPhase == 0) {
				if (cellsBuffer[3] != 0) {
					hudSelected = 6;
				} else {
					hudSelected = 8;
				}

				if (animFrame2 > 2 && bonusLimit != 400) {
					hudSelected = 3;
					drawPhase++;
				}
			}
			if ((keysPressed & 0x2010) != 0) {
				// The best value is saved only when improved.
				if (fadeTarget < fadeStep) {
					fadeTarget = fadeStep;
					saveProgress();
				}

				drawPhase = 0;

				if (cellsBuffer[3] != 0) {
					stepIndex++;
					bonusCount2 = 2;
				} else {
					bonusCount2 = 9;
				}
			}
		} else if (bonusCount2 == 7) {
			if ((keysPressed & 0x2010) != 0) {
				bonusCount2 = 10;
			}
		} else if (bonusCount2 == 8) {
			if ((keysPressed & 0x2010) != 0) {
				int section;
				if ((section = (stepIndex / animTable.length)) != 9) {
					bonusCount2 = 7;
				} else {
					bonusCount2 = 10;
				}
			}
		} else if (bonusCount2 == 9) {
			if ((keysPressed & 0x2010) != 0) {
				bonusCount2 = 10;
			}
		} else if (bonusCount2 == 10) {
			nextPhase = 19;
			initLevel = 19;
			stepIndex = 0;
		}

		return next;
	}

	private int updateResult() {
		// Teardown takes one step per call. It returns -1 until done, then 0.
		if (drawPhase == 0) {
			unloadSection(4);
		} else if (drawPhase == 1) {
			releaseResources();
		} else if (drawPhase == 2) {
			stopSounds(false);
		} else if (drawPhase == 3) {
			bonusCount2 = 0;
			drawPhase = 0;
			return 0;
		}

		drawPhase++;
		return -1;
	}
}
