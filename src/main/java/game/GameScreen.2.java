package game;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

// This excerpt is one section of a larger game screen class. It holds the key input queues,
// the text wrapping and image loading helpers, the scrolling map view and the saved progress.
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	private static final int MAX_KEYQUEUE = 16;

	public long startTime;

	public long lastTime;

	public boolean paused = false;

	public long elapsed = 0L;

	public char[] messageText = null;

	public char[] titleText = null;

	public int textScroll = 0;

	public Graphics bufferGraphics;

	public int frameCount = 0;

	public int gameState = 0;

	public int level = 1;

	public byte mode;

	public byte[] dataBytes;

	public StringBuffer[] textBuffers;

	public int tick = 0;

	public int timer;

	public int selection = 0;

	public static Font FONT;

	// widest line measured by the last call to drawWrappedText
	public static int textMaxWidth;

	public static StringBuffer[] SB_CACHE;

	public static Graphics g;

	public static int FONT_W;

	public static int FONT_H;

	public static int COLOR_TEXT;

	public static int COLOR_BORDER;

	public static int wrapWidth;

	public static int wrapHeight;

	public static int textStart;

	public static int textNext;

	public static char[] LABEL_BUFFER = new char[64];

	public static char[] tempLabel = new char[64];

	public int keyQueuePos;

	public int keyCount;

	public int storedKeys;

	public int queuedKeys;

	public int[] pressedKeyQueue;

	public int[] releasedKeyQueue;

	public int keyState;

	public int prevKeysDown;

	public int keysPressed;

	public int lastKey;

	public int lastSelection;

	public int[] keys;

	public int viewX;

	public int viewY;

	public int scrollChange;

	public int layerCols;

	public int layerRows;

	public int layerWidth;

	public int layerHeight;

	public int mapCols;

	public int mapRows;

	public int mapWidth;

	public int mapHeight;

	public int mapSize;

	public byte[] blockTiles;

	public byte[] mapData;

	public byte[] tileFlags;

	public int viewLeft;

	public int viewTop;

	public Image tileImage;

	public TiledLayer tileLayer;

	public int loadStage = 100;

	public byte options = 0;

	public int loadState = -1;

	public byte[] progressData;

	public byte checkpoint;

	public int lives;

	public int score = 0;

	public int counter;

	// Draws or measures text wrapped to wrapWidth. '&' and a digit insert a cached string, '@' breaks the line,
	// '\u00a4' ends the text and '\u00a7' is a space that does not break.
	// Flag 1 draws an outline, flag 2 centres the block vertically around y,
	// flag 4 stops at wrapHeight and keeps the resume offset in textNext.
	private static int drawWrappedText(char[] text, int x, int y, int anchor, int flags) {
		int length = text.length;
		char[] chars = text;
		int consumed = 0;
		// A non-zero textStart resumes at the offset that an earlier call with flag 4 left in
		// textNext.
		if (textStart != 0) {
			consumed = textStart;
		}
		int pos = consumed;
		int lineLen = 0;
		int wordLen = 0;
		int lineWidth = 0;
		// bit 1: a word is complete, bit 2: the line is complete, bit 4: the text ended
		int state = 0;
		int height = 0;
		textMaxWidth = 0;
		do {
			if ((state & 7) == 0) {
				char c;
				if ((c = chars[pos++]) == ' ') {
					state |= 1;
				} else if (c == '\u00a7') {
					tempLabel[wordLen++] = ' ';
				} else if (c == '\u00a4') {
					state |= 7;
				} else if (c == '@') {
					state |= 3;
				} else if (c == '&') {
					// The digit after '&' counts from '1', so "&1" inserts SB_CACHE[0] and "&3"
					// inserts SB_CACHE[2].
					int index = chars[pos++] - 49;
					int cachedLen = SB_CACHE[index].length();
					SB_CACHE[index].getChars(0, cachedLen, tempLabel, wordLen);
					wordLen += cachedLen;
					consumed = pos;
				} else {
					tempLabel[wordLen++] = c;
				}
				if (pos >= length) {
					state |= 3;
				}
			}
			if ((state & 1) != 0) {
				if (wordLen != 0) {
					int wordWidth = FONT.charsWidth(tempLabel, 0, wordLen) + 0 * wordLen;
					// A word that does not fit closes the line. It stays in tempLabel with bit 1
					// still set, so it is placed first on the next line.
					if (lineWidth + wordWidth >= wrapWidth) {
						state |= 2;
					} else {
						if (lineLen != 0) {
							LABEL_BUFFER[lineLen++] = ' ';
							lineWidth += FONT_W;
						}
						if ((flags & 2) == 0 && g != null) {
							System.arraycopy(tempLabel, 0, LABEL_BUFFER, lineLen, wordLen);
						}
						// consumed moves only once a word is placed, so the resume offset kept for
						// flag 4 points at the first word not yet shown.
						consumed = pos;
						lineWidth += wordWidth;
						lineLen += wordLen;
						wordLen = 0;
						state &= ~1;
						if (pos == length) {
							state |= 2;
						}
					}
				} else {
					consumed = pos;
					state &= ~1;
				}
			}
			if ((state & 6) != 0) {
				if (lineWidth > textMaxWidth) {
					textMaxWidth = lineWidth;
				}
				if (lineLen != 0 && (flags & 2) == 0 && g != null) {
					int shift = 0;
					if ((anchor & 1) != 0) {
						shift = lineLen * 0 >> 1;
					}
					if ((flags & 1) != 0) {
						g.setColor(COLOR_BORDER);
						g.drawChars(LABEL_BUFFER, 0, lineLen, x - shift - 1, y - 1, anchor);
						g.drawChars(LABEL_BUFFER, 0, lineLen, x - shift, y - 1, anchor);
						g.drawChars(LABEL_BUFFER, 0, lineLen, x - shift + 1, y - 1, anchor);
						g.drawChars(LABEL_BUFFER, 0, lineLen, x - shift - 1, y, anchor);
						g.drawChars(LABEL_BUFFER, 0, lineLen, x - shift + 1, y, anchor);
						g.drawChars(LABEL_BUFFER, 0, lineLen, x - shift - 1, y + 1, anchor);
						g.drawChars(LABEL_BUFFER, 0, lineLen, x - shift, y + 1, anchor);
						g.drawChars(LABEL_BUFFER, 0, lineLen, x - shift + 1, y + 1, anchor);
					}
					g.setColor(COLOR_TEXT);
					g.drawChars(LABEL_BUFFER, 0, lineLen, x - shift, y, anchor);
				}
				lineLen = 0;
				lineWidth = 0;
				y += FONT_H;
				height += FONT_H;
				state &= ~2;
				// State 4 means the end marker was reached and nothing is pending.
				if ((flags & 4) != 0 && (height + FONT_H > wrapHeight || state == 4)) {
					break;
				}
			}
		} while (consumed < length || state != 0);
		if ((flags & 2) != 0) {
			// The pass with flag 2 only measures, because nothing is copied or drawn while that
			// flag is set. y then lies height below the start, so the second pass begins half the
			// height above it. Example: three lines with FONT_H 10 give height 30 and a start 15
			// above the given y.
			return drawWrappedText(text, x, y - height - (height >> 1), anchor, flags & ~2);
		}
		if ((flags & 4) != 0 && consumed < length) {
			textNext = consumed;
		} else {
			textNext = 0;
		}
		return y;
	}

	private static Image loadImage(String name) {
		// Any failure, including a missing resource, returns null.
		String path = new StringBuffer().append("/BCII/").append(name).toString();
		try {
			Image image;
			(image = Image.createImage(path)).getWidth();
			image.getHeight();
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	private Image loadPackedImage(String name, int size, int palette, int frame) {
		byte[] data = new byte[size];
		InputStream stream;
		readBytes(stream = openResource(name), data, 0, size);
		closeStream(stream);
		return buildImage(data, palette, frame);
	}

	// Rebuilds a PNG from a packed file: the last bytes hold the offsets of the palette chunk, the first
	// frame chunk and the end chunk; alternative palettes follow the end chunk.
	private static Image buildImage(byte[] data, int palette, int frame) {
		Image image = null;
		int paletteChunk = readInt(data, data.length - 16);
		int frameChunk = readInt(data, data.length - 12);
		int endChunk = readInt(data, data.length - 8);
		// Chunk lengths are big-endian. Adding 12 covers the length, type and CRC fields around
		// the chunk data.
		int endLen = (data[endChunk] << 24 | (data[endChunk + 1] + 256 & 0xff) << 16
				| (data[endChunk + 2] + 256 & 0xff) << 8 | data[endChunk + 3] + 256 & 0xff) + 12;
		int paletteLen = (data[paletteChunk] << 24 | (data[paletteChunk + 1] + 256 & 0xff) << 16
				| (data[paletteChunk + 2] + 256 & 0xff) << 8 | data[paletteChunk + 3] + 256 & 0xff) + 12;
		int paletteSrc;
		if (palette == 0) {
			paletteSrc = paletteChunk;
		} else {
			palette--;
			// Alternative palettes are packed one after another, each as long as the original
			// palette chunk. So palette 2 starts one palette length after the end chunk.
			paletteSrc = endChunk + endLen + paletteLen * palette;
		}
		// Frame n is reached by skipping n whole chunks from the first frame chunk.
		for (; frame > 0; frame--) {
			frameChunk += (data[frameChunk] << 24 | (data[frameChunk + 1] + 256 & 0xff) << 16
					| (data[frameChunk + 2] + 256 & 0xff) << 8 | data[frameChunk + 3] + 256 & 0xff) + 12;
		}
		int frameLen = (data[frameChunk] << 24 | (data[frameChunk + 1] + 256 & 0xff) << 16
				| (data[frameChunk + 2] + 256 & 0xff) << 8 | data[frameChunk + 3] + 256 & 0xff) + 12;
		int total;
		// The result is every byte before the end chunk, then the chosen frame chunk, then the end
		// chunk. The palette is overwritten at its own offset, so every palette must have the same
		// length.
		byte[] png = new byte[total = endChunk + frameLen + endLen];
		System.arraycopy(data, 0, png, 0, endChunk);
		System.arraycopy(data, paletteSrc, png, paletteChunk, paletteLen);
		System.arraycopy(data, frameChunk, png, endChunk, frameLen);
		System.arraycopy(data, endChunk, png, endChunk + frameLen, endLen);
		try {
			image = Image.createImage(png, 0, total);
		} catch (Exception e) {
		}
		System.gc();
		image.getWidth();
		image.getHeight();
		return image;
	}

	private static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor,
			int fillColor, Graphics graphics) {
		int inner = width - 4;
		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width - 1, height - 1);
		// Width 104 leaves 100 inner pixels, so value 50 of max 100 fills 50. max must not be 0.
		int filled = value * inner / max;
		graphics.setColor(fillColor);
		graphics.fillRect(x + 2, y + 2, filled, height - 4);
	}

	private static void drawScanlines(int x, int y, int width, int height, int color, Graphics graphics) {
		graphics.setColor(color);
		// Lines are drawn every second pixel row from y + height upward. drawRect with height 0
		// gives a line width + 1 pixels long.
		for (; height >= 0; height -= 2) {
			graphics.drawRect(x, y + height, width, 0);
		}
	}

	private int mapKeyCode(int keyCode) {
		// 48 to 57, 42 and 35 are the key codes of 0 to 9, '*' and '#'.
		if (keyCode == 48) {
			return 0;
		}
		if (keyCode == 49) {
			return 1;
		}
		if (keyCode == 50) {
			return 2;
		}
		if (keyCode == 51) {
			return 3;
		}
		if (keyCode == 52) {
			return 4;
		}
		if (keyCode == 53) {
			return 5;
		}
		if (keyCode == 54) {
			return 6;
		}
		if (keyCode == 55) {
			return 7;
		}
		if (keyCode == 56) {
			return 8;
		}
		if (keyCode == 57) {
			return 9;
		}
		if (keyCode == 42) {
			return 10;
		}
		if (keyCode == 35) {
			return 11;
		}
		if (keyCode == 32768) {
			return 32;
		}
		if (keyCode == 32769) {
			return 33;
		}
		if (keyCode == -61) {
			return 20;
		}
		if (keyCode == -62) {
			return 21;
		}
		if (keyCode == -59) {
			return 18;
		}
		if (keyCode == -60) {
			return 19;
		}
		if (keyCode == -1) {
			return 15;
		}
		if (keyCode == -4) {
			return 16;
		}
		if (keyCode == -11) {
			return 12;
		}
		if (keyCode == -12) {
			return 14;
		}
		keyCode = getGameAction(keyCode);
		if (keyCode == Canvas.UP) {
			return 23;
		}
		if (keyCode == Canvas.DOWN) {
			return 24;
		}
		if (keyCode == Canvas.LEFT) {
			return 25;
		}
		if (keyCode == Canvas.RIGHT) {
			return 26;
		}
		if (keyCode == Canvas.FIRE) {
			return 27;
		}
		if (keyCode == Canvas.GAME_A) {
			return 28;
		}
		if (keyCode == Canvas.GAME_B) {
			return 29;
		}
		if (keyCode == Canvas.GAME_C) {
			return 30;
		}
		if (keyCode == Canvas.GAME_D) {
			return 31;
		}
		// Unmapped keys return 34, so keys needs at least 35 entries.
		return 34;
	}

	public final void keyReleased(int keyCode) {
		if (paused) {
			return;
		}
		releaseKey(keys[mapKeyCode(keyCode)]);
	}

	public final void keyPressed(int keyCode) {
		if (paused) {
			return;
		}
		// lastSelection counts repeated presses of the same key code, starting at 1.
		if (lastKey == keyCode) {
			lastSelection++;
		} else {
			lastSelection = 1;
		}
		lastKey = keyCode;
		pressKey(keys[mapKeyCode(keyCode)]);
	}

	private void pressKey(int keyCode) {
		storedKeys |= keyCode;
		// Each press or release takes its own slot in a 16-entry ring. The mask relies on
		// MAX_KEYQUEUE being a power of two. If the ring wraps before it is read, events merge in
		// one slot.
		pressedKeyQueue[keyCount] |= keyCode;
		keyCount++;
		keyCount &= (MAX_KEYQUEUE - 1);
	}

	private void releaseKey(int keyCode) {
		storedKeys &= ~keyCode;
		releasedKeyQueue[keyCount] |= keyCode;
		keyCount++;
		keyCount &= (MAX_KEYQUEUE - 1);
	}

	private void updateKeyEdges() {
		keyState = storedKeys;
		// These are the bits down now but not last time. Example: prev 0b01 and now 0b11 give
		// 0b10.
		keysPressed = (prevKeysDown ^ keyState) & keyState;
		prevKeysDown = keyState;
	}

	private void advanceKeyQueue() {
		// One slot is replayed per call, releases before presses, and the slot is cleared after
		// reading. The read position stops once it reaches keyCount, so a press and a release
		// within one frame are both seen.
		queuedKeys &= ~releasedKeyQueue[keyQueuePos];
		queuedKeys |= pressedKeyQueue[keyQueuePos];
		pressedKeyQueue[keyQueuePos] = releasedKeyQueue[keyQueuePos] = 0;
		if (keyQueuePos != keyCount)
			keyQueuePos = (keyQueuePos + 1) & (MAX_KEYQUEUE - 1);
		keyState = queuedKeys;
		keysPressed = (prevKeysDown ^ keyState) & keyState;
		prevKeysDown = keyState;
	}

	private void resetKeys() {
		for (keyQueuePos = 0; keyQueuePos < MAX_KEYQUEUE; keyQueuePos++)
			releasedKeyQueue[keyQueuePos] = pressedKeyQueue[keyQueuePos] = 0;
		keysPressed = prevKeysDown = keyState = queuedKeys = storedKeys = lastKey = keyCount = 0;
		lastSelection = 0;
		// Starting at the last slot, the first advanceKeyQueue reads an empty slot and then moves
		// to slot 0, where the first new event was written.
		keyQueuePos = MAX_KEYQUEUE - 1;
	}

	private void freeMap() {
		mapData = null;
		tileLayer = null;
		tileImage = null;
		System.gc();
	}

	private void createLayer() {
		// 17 columns of 8 pixels cover the 132-pixel view, and 21 rows cover the 161-pixel height.
		// The extra column and row let an edge be filled before it scrolls into view, giving a 144
		// by 176 layer.
		layerCols = 17;
		layerCols++;
		layerWidth = layerCols * 8;
		viewLeft = 0;
		layerRows = 21;
		layerRows++;
		layerHeight = layerRows * 8;
		viewTop = 0;
		tileLayer = new TiledLayer(layerCols, layerRows, tileImage, 8, 8);
	}

	private void loadMap(StringBuffer name, int offset) {
		InputStream stream;
		skip(stream = openResource(name.toString()), offset);
		mapCols = readByte(stream);
		mapRows = readByte(stream);
		mapSize = mapCols * mapRows;
		mapData = new byte[mapSize];
		readBytes(stream, mapData, 0, mapSize);
		loadLevelData(stream);
		closeStream(stream);
		// Each map byte is a block of 4 by 4 tiles of 8 pixels, 32 pixels per side. For example,
		// 10 columns give a 320-pixel map.
		mapWidth = mapCols * 4 * 8;
		mapHeight = mapRows * 4 * 8;
		viewX = 0;
		viewY = 0;
	}

	// Loads the tile set in steps; returns the stage reached (20, 40, then 100 when done).
	private int loadTiles(StringBuffer imageName, int imageSize, int palette, StringBuffer dataName, int offset) {
		// Each call does one step so the caller can redraw between them. Stage 100 means no load
		// is in progress, so the next call starts a new one.
		if (loadStage == 100) {
			tileImage = loadPackedImage(imageName.toString(), imageSize, palette, 0);
			loadStage = 20;
			return 20;
		}
		if (loadStage == 20) {
			InputStream stream;
			skip(stream = openResource(dataName.toString()), offset);
			int blockCount = (readByte(stream) + 256) & 0xff;
			blockTiles = new byte[blockCount * 4 * 4];
			for (int block = 0; block < blockCount; block++) {
				readBytes(stream, blockTiles, block * 4 * 4, 16);
			}
			int flagCount = unsignedByte(readByte(stream));
			// The stored count is one less than the number of flags, so 255 gives 256.
			flagCount++;
			tileFlags = new byte[flagCount];
			readBytes(stream, tileFlags, 0, flagCount);
			closeStream(stream);
			loadStage = 40;
			return 40;
		}
		createLayer();
		loadStage = 100;
		return 100;
	}

	private void centerView(int x, int y) {
		// Subtracting half the view size puts the point at the centre. The upper clamp comes
		// first, so a map smaller than the view ends at 0.
		x -= 66;
		y -= 80;
		if (x > mapWidth - 132) {
			x = mapWidth - 132;
		}
		if (y > mapHeight - 161) {
			y = mapHeight - 161;
		}
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		viewX = x;
		viewY = y;
		redrawView();
	}

	private void scrollToCenter(int x, int y) {
		scrollTo(x - 66, y - 80);
	}

	// Moves the view towards (x, y) by at most 8 pixels per axis and redraws the newly exposed edges.
	private void scrollTo(int x, int y) {
		int oldX = viewX;
		int oldY = viewY;
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (x > mapWidth - 132) {
			x = mapWidth - 132;
		}
		if (y > mapHeight - 161) {
			y = mapHeight - 161;
		}
		int edgeX;
		if (viewX <= x) {
			// The view moves at most 8 pixels, one tile, per axis per call, so a single new column
			// and row cover what became visible.
			if (viewX + 8 < x) {
				x = viewX + 8;
			}
			// Moving right exposes the far edge at x + 132, and moving left exposes x. The same
			// holds for y with 161.
			edgeX = x + 132;
		} else {
			if (viewX - 8 > x) {
				x = viewX - 8;
			}
			edgeX = x;
		}
		viewX = x;
		int edgeY;
		if (viewY <= y) {
			if (viewY + 8 < y) {
				y = viewY + 8;
			}
			edgeY = y + 161;
		} else {
			if (viewY - 8 > y) {
				y = viewY - 8;
			}
			edgeY = y;
		}
		viewY = y;
		drawColumn(edgeX, viewY);
		drawRow(viewX, edgeY, -1);
		// Non-zero exactly when the view moved on either axis.
		scrollChange = oldX - viewX | oldY - viewY;
	}

	private void copyMapBlocks(int srcX, int srcY, int dstX, int dstY, int width, int height) {
		int src = srcY * mapCols + srcX;
		int dst = dstX + dstY * mapCols;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				mapData[dst + col] = mapData[src + col];
			}
			dst += mapCols;
			src += mapCols;
		}
		// Shifting by 5 turns block coordinates into pixels at 32 per block. Shifting height by 2
		// turns blocks into tile rows.
		int pixelX = dstX << 5;
		int pixelY = dstY << 5;
		int pixelWidth = width << 5;
		int tileRows = height << 2;
		if (pixelX < viewX) {
			pixelWidth -= viewX - pixelX;
			pixelX = viewX;
		}
		if (pixelX + (pixelWidth << 3) > viewX + layerWidth) {
			pixelWidth = viewX + layerWidth - pixelX;
		}
		int tileCols = pixelWidth >> 3;
		for (; tileRows > 0; tileRows--) {
			if (pixelY >= viewY - 8) {
				drawRow(pixelX, pixelY, tileCols);
			}
			pixelY += 8;
			if (pixelY >= viewY + layerHeight) {
				return;
			}
		}
	}

	private void redrawView() {
		for (int row = 0; row < layerRows; row++) {
			drawRow(viewX, viewY + (row << 3), -1);
		}
		scrollChange = 1;
	}

	// Copies one column of map tiles starting at the given pixel position into the layer.
	private void drawColumn(int x, int y) {
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		if (x >= mapWidth) {
			x = mapWidth - 1;
		}
		int tileX = x >> 3;
		// The layer is a ring: map tile column tileX lands in layer column tileX % layerCols, so
		// scrolling only rewrites the exposed edge.
		int col = tileX % layerCols;
		int tileY = y >> 3;
		int row = tileY % layerRows;
		int subX = tileX & 3;
		int subY = tileY & 3;
		int block = (tileX >> 2) + (tileY >> 2) * mapCols;
		// blockTiles holds 16 tile numbers per block, row by row. For block 3 and tile (1, 2)
		// inside it, the index is 3*16 + 2*4 + 1 = 57.
		int tile = (((mapData[block] + 256) & 0xff) << 4) + subX + (subY << 2);
		int count;
		// Stops at the map's last tile and never writes more than one layer height.
		if ((count = mapHeight - 1 - y >> 3) >= layerRows) {
			count = layerRows;
		}
		for (int i = 0; i < count; i++) {
			setTile(col, row, blockTiles[tile]);
			row++;
			if (row == layerRows) {
				row = 0;
			}
			if (++subY == 4) {
				block += mapCols;
				subY = 0;
				tile = (((mapData[block] + 256) & 0xff) << 4) + subX;
			} else {
				tile += 4;
			}
		}
	}

	// Copies one row of map tiles into the layer; a count of -1 fills the whole layer width.
	private void drawRow(int x, int y, int count) {
		if (x < 0) {
			x = -x;
		}
		if (y < 0) {
			y = -y;
		}
		if (y >= mapHeight) {
			y = mapHeight - 1;
		}
		int tileX = x >> 3;
		int col = tileX % layerCols;
		int tileY = y >> 3;
		int row = tileY % layerRows;
		int subX = tileX & 3;
		int rowOffset = (tileY & 3) << 2;
		int block = (tileX >> 2) + (tileY >> 2) * mapCols;
		int tile = (((mapData[block] + 256) & 0xff) << 4) + subX + rowOffset;
		int tiles;
		if (count == -1) {
			if ((tiles = mapWidth - 1 - x >> 3) >= layerCols) {
				tiles = layerCols;
			}
		} else {
			tiles = count;
		}
		for (int i = 0; i < tiles; i++) {
			setTile(col, row, blockTiles[tile]);
			col++;
			if (col == layerCols) {
				col = 0;
			}
			if (++subX == 4) {
				block++;
				subX = 0;
				tile = (((mapData[block] + 256) & 0xff) << 4) + rowOffset;
			} else {
				tile++;
			}
		}
	}

	private void setTile(int col, int row, int tile) {
		if (tile < 0) {
			tile += 256;
		}
		// TiledLayer cell 0 means empty, so tile numbers are shifted up by one. Negative bytes are
		// read as 128 to 255.
		tileLayer.setCell(col, row, tile + 1);
	}

	// The layer wraps around, so up to four copies are painted to cover the view.
	private void paintMap() {
		if (messageText == null && titleText == null) {
			bufferGraphics.setClip(viewLeft, viewTop, 132, 161);
		} else {
			bufferGraphics.setClip(viewLeft, viewTop, 132, 161);
		}
		// Example: viewX 200 with layerWidth 144 gives offsetX 56. Only 88 layer pixels then lie
		// right of the view's left edge, so a second copy is painted 144 further on.
		int offsetX = viewX % layerWidth;
		int offsetY = viewY % layerHeight;
		tileLayer.setPosition(viewLeft - offsetX, viewTop - offsetY);
		tileLayer.paint(bufferGraphics);
		if (layerWidth - offsetX < 132) {
			tileLayer.setPosition(viewLeft - offsetX + layerWidth, viewTop - offsetY);
			tileLayer.paint(bufferGraphics);
		}
		if (layerHeight - offsetY < 161) {
			tileLayer.setPosition(viewLeft - offsetX, viewTop - offsetY + layerHeight);
			tileLayer.paint(bufferGraphics);
			if (layerWidth - offsetX < 132) {
				tileLayer.setPosition(viewLeft - offsetX + layerWidth, viewTop - offsetY + layerHeight);
				tileLayer.paint(bufferGraphics);
			}
		}
	}

	private void saveGame() {
		// Record layout: bytes 0 to 3 hold the length 2021 as the validity mark. Byte 5 holds
		// level, 6 options, 7 checkpoint, 8 to 11 lives, 12 to 15 score, and 16 onwards 2005 bytes
		// of progressData. Byte 4 stays 0.
		byte[] data = new byte[2021];
		// level is stored in one signed byte, so values above 127 come back negative.
		data[5] = (byte) level;
		data[6] = options;
		data[7] = checkpoint;
		writeInt(lives, data, 8);
		writeInt(score, data, 12);
		System.arraycopy(progressData, 0, data, 16, 2005);
		writeInt(2021, data, 0);
		if (writeRecord("S0", 0, 2021, data) != 2021) {
			// the full record could not be written: mark the save as empty
			writeInt(0, data, 0);
			writeRecord("S0", 0, 4, data);
		}
	}

	private void loadGame() {
		// Loading happens once; later calls return without reading.
		if (loadState == 1) {
			return;
		}
		loadState = 1;
		byte[] data;
		// Only a record whose first int is 2021 is restored.
		if ((data = readRecord("S0", 0)) != null && readInt(data, 0) == 2021) {
			level = data[5];
			options = data[6];
			checkpoint = data[7];
			lives = readInt(data, 8);
			score = readInt(data, 12);
			System.arraycopy(data, 16, progressData, 0, 2005);
			return;
		}
		level = 1;
		progressData[0] = -1;
		checkpoint = 0;
		lives = 3;
		score = 0;
	}
}
