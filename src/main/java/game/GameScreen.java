/*
 * Runs the whole game on one canvas. run() loops on its own thread: updateState advances the game,
 * then a repaint is requested and awaited, then updateMusic runs, then the thread waits out
 * frameDuration. updateState first loads sounds, sprite banks and text sections in three stages
 * while paint shows a progress bar. After that it drives either the menu and message screens
 * (updateScreen, which paint calls) or, when screenId is 0, the play screens chosen by playScreen:
 * world, battle, arena, items and status, each with its own enter, update and draw methods. Key
 * events are queued by pressKey and releaseKey and turned into keysPressed bits through the keyMap
 * tables. Settings and progress are kept in one record-store record.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    // Frame timing
    public long frameDuration;
    /**
     * Time taken at the start of each update in run, before updateState.
     */
    public long frameStart;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run skips updates, paint
     * returns at once and key events are dropped.
     */
    public boolean paused = false;
    public long elapsed = 0L;
    /**
     * Handshake between the game thread and the paint callback. run clears it before repaint and
     * spins until paint sets it at its end, so the next update does not start before the frame has
     * been painted.
     */
    public static boolean painted = false;
    public int labelState = 0;
    public char[] newLabels = null;
    public char[] label = null;
    public int textIndex = 0;
    /**
     * Graphics used by nearly every drawing method. paint points it at the callback's Graphics and
     * clears it when done. drawItemsScreen, drawBattle and drawStatusScreen point it at
     * screenCache for a while and then restore it.
     */
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public int gameState = 0;
    public int subState = 0;
    public int frameStep = 1;
    // Sound engine
    public byte currentSoundGroup;
    /**
     * Number of sound groups read from resource SB. loadSoundGroup ignores any group at or above
     * it.
     */
    public byte soundGroupCount;
    /**
     * Group table read from SB. Its layout is described above getSoundCount.
     */
    public byte[] soundGroupData;
    /**
     * Number of sounds listed in SB. It sizes soundMimeIndex, the soundTable pairs and, through
     * allocateSoundStreams, soundStreams.
     */
    public byte soundMimeCount;
    /**
     * For each sound, the index of its MIME type in soundMimeTypes, passed to
     * Manager.createPlayer.
     */
    public byte[] soundMimeIndex;
    /**
     * MIME type strings read from SB, where each one ends with a zero byte.
     */
    public StringBuffer[] soundMimeTypes;
    /**
     * Two shorts per sound: entry 2n is the byte offset of sound n in resource S0, and entry 2n+1
     * is its length in bytes.
     */
    public short[] soundTable;
    /**
     * How many sounds of the current group loadNextSound has loaded. It also picks the next entry
     * of the group to load.
     */
    public int soundsLoaded = 0;
    /**
     * The one media Player. loadSound and playSound close it and build a new one on the sound they
     * need, so only one sound is ever active.
     */
    public Player player;
    /**
     * In-memory data of each loaded sound, null when not loaded. playSound resets the stream to
     * its start before building a player on it.
     */
    public ByteArrayInputStream[] soundStreams;
    /**
     * Sound index the player was last started with, -1 after stopPlayer or a failed start.
     * playSound reuses the player when asked for this same index.
     */
    public int currentSound;
    /**
     * Length of soundStreams, set by allocateSoundStreams. playSound rejects indices above it.
     */
    public int soundCount = 0;
    // Text rendering
    public static Font font;
    public static int fontHeight;
    public static StringBuffer[] textLines;
    /**
     * Drawing target of drawWrappedText. setFontStyle stores whatever Graphics it receives, so
     * passing null makes the next drawWrappedText call only measure.
     */
    public static Graphics textGraphics;
    /**
     * Width of one space in font. drawWrappedText adds it between words on a line.
     */
    public static int spaceWidth;
    public static int textWidth;
    public static int textHeight;
    public static int textWrap;
    public static int textEndY;
    public static int textLimitBelow;
    public static int textLimitAbove;
    public static int cameraBase;
    /**
     * Characters of the line drawWrappedText is building. It holds 64 chars, which bounds the
     * length of one line.
     */
    public static char[] charBuffer = new char[64];
    /**
     * Characters of the word drawWrappedText is reading, including text inserted from labels. It
     * also holds 64 chars.
     */
    public static char[] scratchChars = new char[64];
    public int screenWidth;
    public int screenHeight;
    /**
     * Left edge of the 132 x 161 view in map pixels. centerView and scrollTo keep it inside the
     * map.
     */
    public int viewX;
    /**
     * Top edge of the view in map pixels.
     */
    public int viewY;
    public int[] keyStates;
    public int[] keyTimes;
    /**
     * Key bits that went down this frame: the bits set in keyState now but not on the previous
     * call of updateKeyEdges or advanceKeyQueue.
     */
    public int keysPressed;
    public int keysHeld;
    public int keysReleased;
    /**
     * Raw key code of the last press. keyPressed compares the next press with it to count repeats.
     */
    public int lastKey;
    /**
     * Number of consecutive presses of lastKey, starting at 1.
     */
    public int keyRepeat;
    /**
     * Table of 35 key bits indexed by the result of mapKeyCode. It points at menuKeys, battleKeys
     * or worldKeys, whichever the active screen selects, all read from resource D0.
     */
    public int[] keyMap;
    /**
     * Reseeded with seed whenever drawBattle rebuilds its background, so the scattered decoration
     * lands in the same places for the whole battle.
     */
    public Random random;
    public Random levelRandom;
    public int[] objectData;
    /**
     * Map width in pixels. Each map byte is a block of 4 x 4 tiles of 8 pixels, so this is mapCols
     * * 32.
     */
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    /**
     * Point the world view follows. During the loading steps of updateWorld this field also serves
     * as a loop counter and table index.
     */
    public int cameraX;
    /**
     * Vertical coordinate of the point the world view follows.
     */
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public int scrollSpeedX;
    public int scrollSpeedY;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * Flag byte per tile index, read by tileAt. tileAt returns the low 4 bits, and callers treat 1
     * as a wall.
     */
    public byte[] tileFlags;
    public byte[] tileTypes;
    public byte[] tileAnims;
    public int tileCount;
    public int tileAnimFrame;
    /**
     * Tile-set image. createLayer builds tileLayer from it with 8 x 8 cells.
     */
    public Image tileImage;
    /**
     * Wrapping layer that holds the tiles around the view. drawRow and drawColumn refill its cells
     * as the view moves, and paintMap draws it.
     */
    public TiledLayer tileLayer;
    public int progressMax = 100;
    public long levelStartTime;
    public int stage = 1;
    public int lives;
    public byte soundSetting = 0;
    public byte vibrationSetting = 0;
    public byte languageSetting = 0;
    public int score = 0;
    public int highScore = 0;
    public int bonus = 0;
    public int combo = 0;
    public int lastDirY = 0;
    public int kills = 0;
    public int shots = 0;
    public int hits = 0;
    public Image spriteImage;
    public int spriteCount;
    public int[] spriteFrames;
    public int spriteFrameCount = 0;
    public int[] spritePositions;
    public int spritePositionCount = 0;
    public int animTick = 0;
    public int selectedItem = -1;
    public Image backgroundImage = null;
    public int backgroundX;
    public int backgroundY;
    public int backgroundFrame;
    public int[] menuItems;
    public int[] menuValues;
    public char[] codeLetters = {'K', 'I', 'L', 'A', 'G', 'U'};
    public int codeIndex;
    public int menuIndex;
    public int menuCount;
    public int menuTop;
    public int visibleMenuItems = 3;
    public int menuScroll;
    public int menuTimer;
    public int menuState;
    public int menuResult;
    public int previousMenu = -1;
    public byte[] saveData;
    public int saveSlot;
    public int[] slotScores = new int[6];
    public int bankCount;
    public int unlockedLevels = 1;
    public int currentSlot;
    public int continueTimer;
    public byte gameMode;
    public int modeTimer;
    public int[] animOffsets = new int[17];
    public short[][] animFrames = new short[17][];
    public int[] effectSlots = new int[30];
    public byte[] itemTypes = new byte[6];
    public byte[] itemCounts = new byte[6];
    public byte[] itemLevels = new byte[6];
    public int[] enemyData;
    public int[] bulletData;
    public Image offscreenImage = Image.createImage(132, 161);
    public int offscreenState;
    public int[] particleData;
    public int particleLimit = 16;
    public int particleCount;
    public int shakeX;
    public int shakeY;
    public int shakeTimer;
    public int flashTimer;
    public long pauseStartTime;
    public int pausedFrames;
    public long lastUpdateTime;
    public long lastPaintTime;
    public int fps;
    public int hitEffect;
    public int tickCount;
    public int selectedSlot = 0;
    public int[] slotIds = {-1, -1, -1, -1, -1, -1};
    public int activeSlot = -1;
    public long bonusTime = 0L;
    public int fadeColor;
    public int bossMaxHealth;
    /**
     * Extra offset added to the side probe in chooseMove: -2 by default and +2 when the step goes
     * right, so the probe runs ahead of the player.
     */
    public int probeX;
    public int bossTimer;
    public int[][] bossParts;
    public int[][] bossPartOffsets;
    public int[] columnXs = {33, 66, 99};
    public int[] rowYs = {25, 70, 116};
    public int gridColumn;
    public int gridRow;
    public long gridTime;
    /**
     * Player position in map pixels. loadLevelObjects, loadState or a warp sets it, and
     * advancePosition moves it.
     */
    public int playerX;
    public int playerY;
    public int playerSpeedX;
    public int playerSpeedY;
    public int playerFrame;
    /**
     * Media player state read once per frame by updateState. getPlayerState reports the realized
     * and prefetched states as 0, so 400 (started) means a sound is playing.
     */
    public int playerState;
    public int playerTimer;
    public int playerHealth;
    public int playerMaxHealth;
    public int playerDirection;
    public int playerWeapon;
    public int weaponLevel = 0;
    public int weaponTimer = 0;
    public int powerTimer = 0;
    public int shieldTimer = 0;
    public int invincibleTimer = 0;
    public int specialCount = 0;
    /**
     * Arena line-ups. Each row gives six slots: -1 leaves a slot empty, -2 becomes type 13, and
     * any other value is added to the round's layout index by loadArenaRound.
     */
    public int[][] patternTable = {{0, -1, -1, -1, -1, -1}, {1, -1, -1, -1, -1, -1}, {0, 0, -1, -1, -1, -1},
            {0, 1, -1, -1, -1, -1}, {1, 1, -1, -1, -1, -1}, {0, 0, 0, -1, -1, -1}, {0, 0, 0, -2, -1, -1},
            {0, 0, 1, -1, -1, -1}, {0, 1, 1, -1, -1, -1}, {1, 1, 1, -1, -1, -1}, {1, 1, 1, -2, -1, -1}};
    public byte[] levelData;
    public int levelDataLength;
    public byte[] levelFlags;
    public int[] waveTimes;
    public short waveIndex;
    public int[][] waveSpawns;
    public int[] waveCounts;
    public int waveCount;
    public int currentWave = -1;
    public int[][] packedFrameTable = {{655364, 655372, 655380, 655388, 655392, 655396},
            {655360, 655368, 655376, 655384, 655392, 655396}};
    public int[] spawnQueue;
    public int spawnQueueSize;
    public int spawnTimer;
    public int spawnX;
    public int spawnY;
    public int spawnType;
    public int spawnDelay;
    public int unitCount;
    public int enemyLimit;
    public int enemyKilled;
    public int enemyEscaped;
    public int screenFrame;
    public int bulletLimit;
    public int itemCount;
    public int itemLimit;
    public int effectCount;
    public int effectLimit;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public int scrollTarget;
    public int scrollTimer;
    public int[] enemySlots;
    public int enemySlotCount;
    public int[] bulletSlots;
    public int bulletSlotCount;
    public short[] enemyX;
    public byte[] enemyType;
    public byte[] enemyState;
    public short[] enemyHealth;
    public byte[] enemyFrame;
    public short[] enemyTimer;
    public int enemyIndex;
    public int enemyMax;
    public int bulletIndex;
    public int bulletMax;
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;
    public int targetX;
    /**
     * Palette number passed to loadTiles for the level's tile image. It comes from the level's
     * levelTable row and can be replaced by a type 24 area in loadLevelObjects.
     */
    public int tilePalette;
    public int targetDistance;
    public int targetIndex;
    public short[] bulletX;
    public short[] bulletY;
    public short[] bulletSpeedX;
    public short[] bulletSpeedY;
    public byte[] bulletType;
    public byte[] bulletOwner;
    public short[] effectX;
    public short[] effectY;
    public byte[] effectType;
    public int effectIndex;
    public int effectMax;
    public int[] scriptData;
    public int[][] scriptTable;
    public int scriptSpeed = 1;
    public int scriptPointer;
    public int scriptOpcode;
    public int scriptTimer;
    public int scriptState;
    public byte[] directionDeltas = {-1, 0, 1, 0};
    public short[] clipRect = new short[8];
    public int[] rectX = new int[4];
    public int[] rectY = new int[4];
    public int[] rectWidth = new int[4];
    public int[] rectHeight = new int[4];
    public int[] rectColor = new int[4];
    public int[] rectTimer = new int[4];
    public int[] rectState = new int[4];
    public int[] rectSpeed = new int[4];
    public int[] rectTarget = new int[4];
    public int[] rectFlags = new int[8];
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogId = -1;
    public int dialogTimer;
    public StringBuffer[] loadingDots = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
            new StringBuffer("...")};
    public int loadingStep;
    public byte[] resourceFlags;
    public short[][] frameRects;
    public short[][] frameOffsets;
    public short[][] frameSizes;
    public short[][] frameAnchors;
    public short[][] frameSequences;
    public short[][] frameDurations;
    public Image[] images;
    public int imageCount;
    public int imageIndex;
    public int loadIndex;
    public int loadTotal;
    public int notifyCount = 0;
    public byte languageIndex;
    public byte[] textOffsets;
    public char[][][] texts;
    public int textPage = 0;
    public int[][] textLayout;
    // MIDlet host reference
    public GameHost host;
    public boolean exitRequested = false;
    public int exitTimer = 0;


	/**
	 * Length of the key-event rings. It is a power of two, so positions wrap with & (MAX_KEYQUEUE
	 * - 1).
	 */
	private static final int MAX_KEYQUEUE = 16;

	public long startTime;

	public long lastTime;

	public char[] messageText = null;

	public char[] titleText = null;

	public int textScroll = 0;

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

	/**
	 * Vertical step between lines in drawWrappedText.
	 */
	public static int lineHeight;

	/**
	 * Colour of the text drawn by drawWrappedText.
	 */
	public static int textColor;

	/**
	 * Colour of the eight offset copies drawn when drawWrappedText gets flag 1.
	 */
	public static int outlineColor;

	/**
	 * Width at which drawWrappedText wraps a line.
	 */
	public static int wrapWidth;

	/**
	 * Height limit of one page when drawWrappedText gets flag 4.
	 */
	public static int wrapHeight;

	/**
	 * Character offset where the next drawWrappedText call starts, used to show later pages of a
	 * long text.
	 */
	public static int textStart;

	/**
	 * Offset where the text continues after a page stopped at wrapHeight, or 0 when the text was
	 * drawn to its end.
	 */
	public static int textNext;

	public static char[] LABEL_BUFFER = new char[64];

	public static char[] tempLabel = new char[64];

	/**
	 * Read position in the key rings, advanced by advanceKeyQueue.
	 */
	public int keyQueuePos;

	/**
	 * Write position in the key rings. Each press or release takes the current slot and moves it
	 * on.
	 */
	public int keyQueueEnd;

	/**
	 * Key bits held right now, changed directly by pressKey and releaseKey. updateKeyEdges reads
	 * it without going through the queue.
	 */
	public int storedKeys;

	/**
	 * Key bits rebuilt by replaying the queued events one slot at a time in advanceKeyQueue.
	 */
	public int queuedKeys;

	/**
	 * Per ring slot, the key bits pressed in that event.
	 */
	public int[] pressedKeyQueue;

	/**
	 * Per ring slot, the key bits released in that event.
	 */
	public int[] releasedKeyQueue;

	/**
	 * Key bits held in this frame, from either storedKeys or queuedKeys.
	 */
	public int keyState;

	/**
	 * keyState of the previous call, used to find newly pressed bits.
	 */
	public int prevKeysDown;

	public int lastSelection;

	public int[] keys;

	/**
	 * Non-zero when the last scrollTo moved the view; redrawView sets it to 1. World modes 6, 8
	 * and 11 wait for 0, which means the view has reached its target.
	 */
	public int scrollChange;

	/**
	 * Width of tileLayer in cells: the 17 cells that cover 132 pixels, plus one.
	 */
	public int layerCols;

	/**
	 * Height of tileLayer in cells: the 21 cells that cover 161 pixels, plus one.
	 */
	public int layerRows;

	/**
	 * Width of tileLayer in pixels, used to wrap the view offset.
	 */
	public int layerWidth;

	/**
	 * Height of tileLayer in pixels.
	 */
	public int layerHeight;

	/**
	 * Map width in blocks, read from the map stream.
	 */
	public int mapCols;

	/**
	 * Map height in blocks.
	 */
	public int mapRows;

	/**
	 * Number of blocks in the map, mapCols * mapRows; tileAt treats positions outside it as walls.
	 */
	public int mapSize;

	/**
	 * Sixteen tile indices per block, four rows of four, read by loadTiles.
	 */
	public byte[] blockTiles;

	/**
	 * One block number per map cell, row by row. copyMapBlocks can rewrite it at run time.
	 */
	public byte[] mapData;

	/**
	 * Screen x at which paintMap places the view; it is left at 0.
	 */
	public int viewLeft;

	/**
	 * Screen y at which paintMap places the view.
	 */
	public int viewTop;

	/**
	 * Step of loadTiles. 100 means idle or finished, so the next call starts a new load.
	 */
	public int loadStage = 100;

	public byte options = 0;

	/**
	 * Set to 1 by loadGame, so the record is read only once while the game runs.
	 */
	public int saveLoaded = -1;

	/**
	 * Saved play state of 2005 bytes, stored after the settings in the record; the layout is
	 * described above saveState. Byte 0 is -1 when no game has been saved.
	 */
	public byte[] progressData;

	public byte checkpoint;

	public int counter;

	public long frameDelay;
	public long lastTick = 0L;
	/**
	 * Number of paints since the last show or hide notification. paint adds 1 each frame; while it
	 * is 0, updateScreen restarts the entering phase.
	 */
	public int framesShown = 0;
	public int stateTimer = 0;
	/**
	 * Strings that drawWrappedText inserts where a text contains '&' followed by a digit.
	 */
	public static StringBuffer[] labels;
	public static int clipWidth;
	public static int clipHeight;
	public static int viewWidth;
	public static int viewHeight;
	public int[] activeSlots;
	/**
	 * Key table for menus, loaded from resource D0.
	 */
	public int[] menuKeys;
	public int worldWidth;
	public int worldHeight;
	public Image spriteSheet;
	/**
	 * Time used by screens 4 and 5 to hold each picture for two seconds.
	 */
	public long lastChangeTime;
	/**
	 * Current menu or message screen. 0 means the play screens run instead of updateScreen.
	 */
	public int screenId = 1;
	/**
	 * Screen requested next. While it differs from screenId, updateScreen runs the leaving phase
	 * and then switches.
	 */
	public int nextScreenId = 1;
	/**
	 * Screen that was active before the last switch. Back keys and message screens return to it.
	 */
	public int returnScreenId;
	/**
	 * 0 while entering a screen, 1 while it takes input, 2 while leaving it.
	 */
	public byte screenPhase = 0;
	/**
	 * 1 when the current screen must rebuild its image; updateScreen sets it when the cursor
	 * moves.
	 */
	public byte redrawRequired = 0;
	public byte animFrame3 = 0;
	/**
	 * Text id for message and confirmation screens. getString takes the section from the high 16
	 * bits and the string from the low 16 bits.
	 */
	public int messageId = 0;
	/**
	 * Screen that a confirmed question moves to, or -1 to stop the game loop.
	 */
	public int confirmTarget = 0;
	/**
	 * 1 once the last question was confirmed, 0 on back.
	 */
	public int confirmed = 0;
	/**
	 * Highlighted item of the current menu.
	 */
	public int cursor = 0;
	/**
	 * Cursor value at the last redraw; a change triggers a new menu image.
	 */
	public int lastCursor = 0;
	public int gems = 0;
	/**
	 * Image holding the current menu item or message text, built by buildMenuImage and drawn by
	 * drawMenuImage.
	 */
	public Image menuImage;
	public int menuImageHeight;
	/**
	 * Cursor position remembered for each of the 25 screen ids.
	 */
	public int[] savedCursors;
	/**
	 * Flag word of the current screen, read from screenFlagTable.
	 */
	public int screenFlags = 0;
	public int[] screenFlagTable;
	/**
	 * Text offset of the page being shown.
	 */
	public int pageStart = 0;
	/**
	 * Text offset of the following page, 0 when the text ends on this page.
	 */
	public int nextPageStart = 0;
	public Image flagImage = null;
	/**
	 * Play screen that runs while screenId is 0: 1 world, 2 status, 3 items, 4 battle, 5 arena, -1
	 * none.
	 */
	public int playScreen;
	/**
	 * Play screen wanted next. updatePlay switches to it before the next update.
	 */
	public int nextPlayScreen;
	/**
	 * Eighteen stats of the player. Entry 0 is the node, 1 and 2 the points and the points needed,
	 * 3/4 and 5/6 current and maximum pairs, 7 to 9 values derived by updateStats, 10 to 16 table
	 * indices, and 17 the saved combo.
	 */
	public int[] playerStats;
	public byte[] actionData;
	/**
	 * What the next level load does with saved state: 1 loads it and 2 saves it (updateWorld), 0
	 * neither. Screen 18 also uses it to choose between play and screen 20.
	 */
	public int actionIndex;
	/**
	 * Set to 1 so the active screen redraws its soft-key labels, and does its other once-per-setup
	 * work, on its next update.
	 */
	public int setupPending = 1;
	public byte[] bonusEntries = new byte[6];
	/**
	 * Points earned in the last battle, shown on screen 23.
	 */
	public int bonusPoints;
	/**
	 * Step of the arena sequence; 0 means no arena is running.
	 */
	public int arenaState = 0;
	/**
	 * Text section loaded for the current level, -1 when none is held.
	 */
	public int levelSection = -1;
	public int loadingFlag;
	/**
	 * Sound index that should be playing, or -1 for silence. updateMusic starts it once it has
	 * stayed the same for two frames.
	 */
	public int musicTrack = -1;
    public long pauseTime = 0L;
    public int loopCounter = 0;
    public char[] rightLabel = null;
    public char[] leftLabel = null;
    /**
     * Graphics that paintMap draws the tile layer into. paint sets it to the same Graphics as
     * screenGraphics.
     */
    public Graphics backBuffer;
    public int repaintState = 0;
    public int pauseState = 0;
    /**
     * 1 when music is on, 0 when it is off. It is saved with the settings and passed to playSound
     * as the volume factor.
     */
    public int musicOn = 1;
    public short[] spriteTable;
    public int soundId = 0;
    public static int textLineCount;
    public int pendingKey;
    public int keyRepeatTimer;
    public int keyHoldTime;
    public int keysLatched;
    public int keysPrevious;
    /** RNG for gameplay random decisions. */
    public Random random2;
    public int[] altSlots;
    public int[] extraSlots;
    public int mapX;
    public int mapY;
    public int tileCols;
    public int tileRows;
    public int levelIndex;
    public int levelCount;
    public int soundVolume = 100;
    public int phaseStep;
    public byte soundFlags = 0;
    public int coins = 0;
    public int[] stateTable;
    /**
     * Frame counter of the play screens; paint adds 1 each such frame. Blinking and walking
     * animations read its low bits.
     */
    public int worldTick;
    /**
     * Stats the HUD and status screen show: the same array as playerStats in the world and arena,
     * and battleStats in battle.
     */
    public int[] shownStats;
    /**
     * Highlighted toolbar entry, a single bit of toolbarMask.
     */
    public int activeBit;
    /**
     * Bits of the toolbar entries on offer, seven at most.
     */
    public int toolbarMask;
    /**
     * 1 while the toolbar is open; updatePlay then sends all input to updateToolbar.
     */
    public int toolbarOpen;
    /**
     * Current height of the dialog panel, 0 to 60 pixels.
     */
    public int panelHeight;
    /**
     * Dialog panel step: 0 opening, 1 shown, 2 closing, 3 closed.
     */
    public int panelState = 3;
    /**
     * Sprite code drawn with the panel, -1 for none; a negative code is drawn mirrored at the
     * right edge.
     */
    public int panelSprite;
    /**
     * Text id of the panel; a negative id makes the text bob.
     */
    public int panelTextId;
    /**
     * Offset where the panel text page starts.
     */
    public int panelTextStart;
    /**
     * Offset of the next panel page, or 0 at the end of the text.
     */
    public int panelTextNext;
    /**
     * Item bag state: -1 closed, 0 open with nothing chosen, 1 or 2 the part used this frame.
     */
    public int itemBag = -1;
    public int[] scoreTable = new int[6];
    /**
     * Toolbar bit for the music switch, 8 when music is on and 16 when it is off.
     */
    public int soundBit;
    /**
     * Toolbar bit for saving; the world sets it to 4 during free play and clears it otherwise.
     */
    public int saveBit;
    /**
     * One-time hint bits: 1 for the first pickup of item 5 or 6, 2 for the world, 4 for battle.
     * They are saved with the settings.
     */
    public byte tipsSeen;
    /**
     * Three ints per node: the points needed, the maximum for stats 3 and 4, and the maximum for
     * stats 5 and 6.
     */
    public int[] nodeTable = new int[30];
    /**
     * Value for playerStats[7], indexed by playerStats[11].
     */
    public byte[] attackTable = new byte[6];
    /**
     * Values summed into playerStats[9], indexed by playerStats[12] to [16].
     */
    public byte[] defenceTable = new byte[6];
    /**
     * Value for playerStats[8], indexed by playerStats[10].
     */
    public byte[] magicTable = new byte[6];
    /**
     * Count owned of each of the 42 items.
     */
    public int[] ownedItems;
    /**
     * Two ints per item: its sprite code, then packed flags and effect.
     */
    public int[] itemTable;
    /**
     * Off-screen image the size of the whole play area (132 x 161) used throughout; drawItemsScreen
     * caches its static background here.
     */
    public Image screenCache = Image.createImage(132, 161);
    /**
     * 1 when drawItemsScreen must rebuild its cached background.
     */
    public int itemsDirty;
    /**
     * Stats used during a battle, copied from playerStats at its start and partly copied back by
     * computeScore.
     */
    public int[] battleStats;
    /**
     * Battle flags: 1 alternative strike mode, 2 special attack running, 4 shift unit timers by
     * the gap since the last tick, 8 restart unit timers, 0x10 start a fresh battle on the next
     * enterBattle.
     */
    public int flags = 16;
    public int areaId;
    public int blendB;
    public int blendC;
    public int stageId;
    public int entryCount;
    public short[] entryPosX;
    public short[] entryPosY;
    public byte[] entryTypes;
    public byte[] entryState;
    public short[] entryPositions;
    public byte[] entryItem;
    public int areaCount;
    public byte[] areaTypes;
    public byte[] areaFlags;
    public short[] chestX;
    public int[][] entryDefs;
    public int pausePending;
    public int busy;

    public static int charWidth;

    public int fadeLevel;

    // object type spawned in each slot at reset, -1 for none
    public int[] battleUnits = new int[6];

    /**
     * Sprite bank used for the battle background.
     */
    public int battleBackground;

    /**
     * One bit per unit type met in battle. It is saved with the settings, defaults to 3, and
     * loadArenaRound requires certain bits before an arena layout is offered.
     */
    public int typesMet;

    /** Parameter table for each object type. */
    public short[][] unitConfigs = new short[17][];
    // counters
    public int healEffect;
    public int burstEffect;
    public int strikeFlash;
    /**
     * Score of the current battle: damage dealt during it plus the end-of-battle bonus from
     * computeScore.
     */
    public long battleScore;
    /**
     * Start time of the current hit, burst or heal effect.
     */
    public long effectStart;
    /**
     * Length in milliseconds of that effect.
     */
    public long effectDuration;
    /**
     * Damage the player takes this tick, summed from attacking units.
     */
    public int damageTaken;
    public int comboLevel;
    /**
     * Change to combo collected during one tick. It is added to combo only while no special attack
     * runs.
     */
    public int comboDelta = 0;

    // per screen slot, -1 when no hit is pending
    public int[] cooldowns = {
            -1, -1, -1, -1, -1, -1
    };

    // hit flash
    public int flashFrame = -1;

    /**
     * Record that updateUnits is processing. spawnObject stores it as the link of records of types
     * 14 and 15.
     */
    public int currentIndex;
    /**
     * Number of records that count towards winning the battle.
     */
    public int foeCount;
    /**
     * Number of counted records beaten. The battle ends when it equals foeCount.
     */
    public int foesBeaten;

    /* =========================================================
     * Layout of one object record (units[i][...]):
     *  0 type
     *  1 state (10 = free record)
     *  2 hit points
     *  3 damage scale when hit in state 5
     *  4 damage scale when hit in state 6
     *  5 damage dealt on a plain attack
     *  6 damage dealt on a burst attack
     *  7 time the current state started
     *  8 duration of the current state
     *  9 screen slot (0..5)
     * 10 damage / scratch value
     * 11 forced damage override
     * 12 counter / phase
     * 13 index of the linked record, -1 for none
     * =========================================================
     */
    /** Object records (see layout above). */
    public int[][] units;
    /** Record occupying each of the six screen slots, or null. */
    public int[][] slotUnits;

    /**
     * Seed for the background decoration, taken from the battle start time.
     */
    public int seed;

    /**
     * Sprite code base of the battle background: the bank number shifted into the high 16 bits.
     */
    public int backgroundId;

    /**
     * Current time in milliseconds, taken once per battle tick.
     */
    public long gameTime;
    /**
     * Battle ticks since entering the battle, used for animation and blinking.
     */
    public int battleTick;

    /**
     * Number of special attacks finished in this battle.
     */
    public int specialsUsed;
    /**
     * Count of item 5 at battle start; computeScore turns it into the number used.
     */
    public int potionsUsed;
    /**
     * Current run of successful strikes.
     */
    public int chain;
    /**
     * Longest chain in this battle.
     */
    public int bestChain;
    /**
     * Number of strikes tried.
     */
    public int attempts;
    /**
     * Number of strikes that hit.
     */
    public int strikes;
    /**
     * Number of times the player was hit.
     */
    public int hitsTaken;
    /**
     * Number of type 13 records destroyed. computeScore halves the score when this is not 0.
     */
    public int bombsBeaten;

    public int bonusCount;
    public int stepY;
	public long elapsedTime = 0;
	public short[] frameData;
	public ByteArrayInputStream[] dataStreams;
	public static int  clipTop;
	public static int  clipBottom;
	public static int maxItems;
	public int[] battleTable;
	public int animStep;
	public int hoverIndex;
	public int iconIndex;
	public byte[] collisionData2;
	public int returnState;
	public int[] gridSlots;
	public int[] rowWidths;
	/**
	 * Base sprite code per unit type. The high 16 bits name the bank loaded before a battle.
	 */
	public int[] unitSprites = new int[17];
	/**
	 * Slot where the strike sprite is drawn this tick, -1 for none.
	 */
	public int strikeCell;
	/**
	 * Ticks left in a special attack; it counts down on every second tick.
	 */
	public int specialTimer;
	/**
	 * Time of the last regeneration step.
	 */
	public long lastRegenTime = 0;
	/**
	 * Screen x of the three slot columns; slot s is in column s % 3.
	 */
	public int[] columnX = { 33, 66, 99 };
	/**
	 * Screen y of the slot rows; slot s is in row s / 3, so only the first two entries are used
	 * for slots.
	 */
	public int[] rowY = { 25, 70, 116 };
	/**
	 * 1 when drawBattle must rebuild its cached background.
	 */
	public int needsRedraw;
	/**
	 * Arena round; loadArenaRound derives the layout and row from it. While arenaState is 0 it
	 * counts the loading steps.
	 */
	public int arenaRound = 0;
	/**
	 * Sum of battle scores in the current arena run.
	 */
	public int arenaTotal = 0;
	/**
	 * Best arenaTotal so far, saved with the settings.
	 */
	public int bestArenaTotal = 0;
	public int nextSubState = 0;
	/**
	 * Page offset of the arena text after the page just drawn.
	 */
	public int arenaNextPage = 0;
	/**
	 * Eight sprite banks that the arena needs, read from resource D45.
	 */
	public byte[] arenaBanks;
	/**
	 * Two sets of six sprite codes for the player. Entries 0 to 3 belong to the facings set by
	 * chooseMove, 4 to walking in modes 5 and 7, and 5 to the battle.
	 */
	public int[][] playerFrameTable = {
			{ 655364, 655372, 655380, 655388, 655392, 655396 },
			{ 655360, 655368, 655376, 655384, 655392, 655396 } };
	/**
	 * Row of playerFrameTable in use.
	 */
	public int[] playerFrames;
	/**
	 * Step counter shared by loading and unloading sequences in the world and arena.
	 */
	public int loadStep;
	public int bonusLimit;
    public long lastFrameTime;
    public static boolean globalFlag = false;
    public int tickCounter = 0;
    public int stateIndex = 1;
    public byte byteState;
    public short[] shortTable;
    public int frameCounter = 0;
    public static int sharedIndex;
    public static int sharedCount;
    public static int sharedOffset;
    public static int sharedLength;
    public int statusValue;
    public int[] slotBuffer;
    public int[] enemyY;
    public int animIndex;
    public int animLength;
    public int animTimer;
    public int offsetX;
    public int offsetY;
    public int offsetLimit;
    public Image mainImage;
    public int phaseTimer;
    public int displayScore = 0;
    public int displayLives = 0;
    public int displayBonus = 0;
    public int displayTime = 0;
    /**
     * Characters drawn as the title of the status screen.
     */
    public char[] codeChars = {'K', 'I', 'L', 'A', 'G', 'U'};
    /**
     * Page of the arena intro text being shown.
     */
    public int slidePhase = 3;
    public int[] slotValues = new int[6];
    public byte[] slotFlags = new byte[6];
    public int arenaPage = 0;
    /**
     * 1 when drawStatusScreen must rebuild its cached picture.
     */
    public int statusDirty;
    /**
     * Sprite banks loaded for every level.
     */
    public byte[] levelBanks;
    /**
     * Twelve ints per level row; the layout is described in updateWorld.
     */
    public int[] levelTable;
    /**
     * Bit per unit type whose sprite bank the level needs, read from the level data.
     */
    public short unitBankMask;
    /**
     * Dialog table per level, pairs of a text id and a sprite code.
     */
    public int[][] dialogTables;
    /**
     * Dialog table of the current level, used by type 9 areas.
     */
    public int[] levelDialogs;
    /**
     * Story progress. Type 22 areas raise it and type 21 and 24 areas compare against it.
     */
    public int storyProgress;
    /**
     * Index of the level start record that loadLevelObjects keeps.
     */
    public int spawnIndex;
    /**
     * Direction the player faces: 0 and 1 for the down and up key bits, 2 and 3 for left and
     * right, as chooseMove sets it.
     */
    public int facing;
    /**
     * Last horizontal direction pressed: -1, 0 or 1.
     */
    public int lastDirX;
    /**
     * Walking animation frame, 0 to 3.
     */
    public int walkFrame;
    /**
     * Entry the player is dragging, or -1.
     */
    public int grabbedIndex;
    /**
     * Row of levelTable for the current level; saved in progressData[0].
     */
    public int levelRow;
    public int cursorX;
    public int cursorY;
    /**
     * Position the view pans to during events and walk sequences.
     */
    public int panX;
    /**
     * Vertical position the view pans to during events and walk sequences.
     */
    public int panY;
    /**
     * Horizontal look-ahead added to the camera in the walking direction.
     */
    public int leadX;
    /**
     * Vertical look-ahead added to the camera in the walking direction.
     */
    public int leadY;
    /**
     * Indices of the entries overlapping the view, filled by collectVisible.
     */
    public int[] visibleEntries;
    /**
     * Same indices as visibleEntries, sorted into drawing order by drawObjects.
     */
    public int[] drawOrder;
    /**
     * Event code started when an entry acts, -1 for none.
     */
    public short[] entryTrigger;
    /**
     * Entry that acted this frame, -1 for none; in mode 4 it is the step of the curtain.
     */
    public int actingEntry;
    /**
     * Icon code shown at the top left, -1 for none; bits 14 and 15 are described in drawObjects.
     */
    public int promptIcon;
    /**
     * Event waiting for mode 9 to apply it through setObjectFlags, -1 for none.
     */
    public int actionCode;
    /**
     * Argument of that event.
     */
    public int actionParam;
    /**
     * Frames left in the mode 9 shake.
     */
    public int shakeFrames;
    /**
     * Area whose chained events are still running, -1 for none.
     */
    public int chainArea;
    /**
     * Event to start after the current one finishes, -1 for none.
     */
    public int followUpEvent;
    /**
     * Item shown floating up after a pickup, -1 for none.
     */
    public int pickupItem;
    public short[] doorX;
    public short[] doorY;
    public short[] doorState;
    public short[] keyX;
    public short[] chestY;
    /**
     * Byte list at the end of the level data, read in sequence by nextChestValue.
     */
    public byte[] chestState;
    public int pendingEvent;
    /**
     * Area of the warp waiting for the fade to finish, -1 for none.
     */
    public int warpIndex;
    /**
     * World state: 0 load a new map, 1 fade out, 2 fade in, 3 free play, 4 battle curtain, 5 to 7
     * walk sequence, 8 pan to an event, 9 shake and apply it, 10 dialog panel, 11 pan back to the
     * player.
     */
    public int mode = 1;
    /**
     * Fade level 0 to 255, moved by modes 1 and 2.
     */
    public int fadeAlpha;
    public char[] textChars = null;
    public Player musicPlayer;
    public int frameState = 0;
    public static Font gameFont;
    public static int bestLevel;
    public int stepCount;
    public byte[] itemSlots = new byte[6];
    /**
     * Horizontal step the keys asked for this frame, before blocking.
     */
    public int wantStepX;
    /**
     * Vertical step the keys asked for this frame, before blocking.
     */
    public int wantStepY;
    /**
     * Horizontal step that will be applied, after walls and solid entries are checked.
     */
    public int stepX;
    public int animSet;
    /**
     * Number of entries in visibleEntries and drawOrder.
     */
    public int visibleCount;
    /**
     * Position of the floating pickup sprite in map pixels.
     */
    public int pickupX;
    public int pickupY;
    /**
     * Frames left for the floating pickup sprite.
     */
    public int pickupTimer;
    /**
     * Area the player stands in, -1 for none.
     */
    public int currentArea;
    /**
     * Vertical offset of the collision probe; chooseMove sets it to 0.
     */
    public int probeY;
    /**
     * Offsets -1, 0, 1, 0; cycling through them gives a small back-and-forth sway.
     */
    public byte[] dirDeltas = new byte[]{-1, 0, 1, 0};
    /**
     * Four x, y corner pairs of the mode 4 curtain.
     */
    public short[] curtainPoints = new short[8];
    /**
     * Screen rectangle of the player sprite: x, y, width, height.
     */
    public int[] playerBox = new int[4];
    /**
     * Drawn rectangle of the entry being tested, filled by fillSpriteBox.
     */
    public int[] spriteBox = new int[4];
    /**
     * Area around the player's feet within which entries can be touched.
     */
    public int[] reachBox = new int[4];
    /**
     * Five-by-one box at the player's feet used for blocking and areas.
     */
    public int[] footBox = new int[4];
    /**
     * Collision rectangle of the entry being tested.
     */
    public int[] entryBox = new int[4];
    public int[] otherSpriteBox = new int[4];
    public int[] otherBox = new int[4];
    /**
     * Rectangle of the area being tested in updateAreas.
     */
    public int[] areaBox = new int[4];
    /**
     * Rectangle of the entry an event pans to.
     */
    public int[] effectBox = new int[4];
    public int hudX;

    public long timeStamp;
    public Graphics canvasG;
    public Graphics bufferG;
    public byte selectedOption;
    public byte recordData[];
    public byte collisionData[];
    public int pendingFlag;
    public byte menuPage = 0;
    public int menuSelection = 0;
    public byte stageIndex;
    public byte inventory[] = new byte[6];
    /**
     * Area rectangles in map pixels; type 12, 14, 16 and 18 areas reuse them for packed data.
     */
    public short areaX[];
    public short areaY[];
    public short areaWidth[];
    public short areaHeight[];
    /**
     * Per-area parameter, interpreted by runTrigger according to the area type.
     */
    public short areaParam[];
    /**
     * Event started after an area has run, -1 for none.
     */
    public short areaNext[];
    public int trapCount;
    /**
     * Collision rectangles as records of five ints: sprite code, x offset, y offset, width,
     * height.
     */
    public int collisionBoxes[];
    /**
     * Target ids unpacked from an area by runTrigger.
     */
    public int targetIds[] = new int[8];
    /**
     * Set by sweepRowX and sweepRowY: bit 1 when the low end of the probed line is free, bit 2
     * when the high end is.
     */
    public int freeSides;
    /**
     * For each of the 36 banks, the cache entry holding it, or -1 when not loaded.
     */
    public byte bankEntries[];
    /**
     * Per cache entry and frame, the source x in the bank image.
     */
    public short frameSrcX[][];
    /**
     * Per cache entry and frame, the source y in the bank image.
     */
    public short frameSrcY[][];
    /**
     * Per cache entry and frame, the width; bit 15 marks a mirrored frame.
     */
    public short frameWidths[][];
    /**
     * Per cache entry and frame, the height; bit 15 is masked off.
     */
    public short frameHeights[][];
    /**
     * Per cache entry and frame, the x anchor subtracted from the drawing position.
     */
    public short frameAnchorX[][];
    /**
     * Next bank that loadNextBank visits during start-up.
     */
    public int nextBankToLoad = 0;
    public static boolean       frameReady       = false;
    /**
     * 1 when paint must redraw the soft-key labels.
     */
    public int          labelsChanged    = 0;
    /**
     * Start-up stages done: bit 1 sounds, bit 2 banks, bit 4 text sections; 7 means loading has
     * finished.
     */
    public int          loadedParts         = 0;
    /**
     * Progress of the start-up bar, against the total of banks, sections and sounds.
     */
    public int          loadBar        = 0;
    public byte         currentSoundIndex;
    public byte         soundEntryCount;
    public byte[]       soundTypeIndex;
    public StringBuffer[] soundTypes;
    public static Graphics      drawGraphics;
    public static int           clipRight;
    public static int           imageHeight;
    public int          coinCount;
     public int          heldKeys;
   public int          anchorX;
    public int[]        slotsA;
         public int[]        battleKeys;
        public int[]        worldKeys;
    public TiledLayer   map;
    public int          gameTimer       = 0;
      public int          overlayMode;
      /**
       * 1 when busy was set on the last update, so the first idle update redraws the screen's
       * labels.
       */
      public int          wasBusy;
  /**
   * musicTrack seen on the previous call of updateMusic.
   */
  public int          lastTrack  = -1;
    /**
     * 1 while music is held back after the game was shown again, until a key is pressed.
     */
    public int          musicHeld;
   /**
    * Zero to three dots added to the loading text as frames pass.
    */
   public StringBuffer[] dotStrings = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."), new StringBuffer("...")};
    /**
     * Per cache entry and frame, the y anchor subtracted from the drawing position.
     */
    public short[][]    frameAnchorY;
    /**
     * Clip rectangle that drawSprite applies itself, separate from the Graphics clip.
     */
    public int          clipX;
    public int          clipY;
      public int          clipW;
      public int          clipH;
      /**
       * Language whose texts are loaded, 0 to 4.
       */
      public byte         textLanguage;
    /**
     * For each of the 10 text sections, the slot of sectionData that holds it, or -1.
     */
    public byte[]       sectionSlots;
    /**
     * Loaded text slots; each holds the strings of one section as char arrays.
     */
    public char[][][]   sectionData;
   /**
    * The 12 menu item lists from resource D43, read once.
    */
   public int[][]      menuItemSets;
    /**
     * Set by the show and hide notifications so updateState and paint can redo their resume
     * handling.
     */
    public boolean      justShown = false;

    /**
     * Loops until host.runState is 0. While not paused, each pass runs one update, one paint and
     * one music step, then waits out the rest of the frame.
     */
    public final void run() {
        setFullScreenMode(true);
        while (host.runState != 0) {
            if (!paused) {
                frameStart = System.currentTimeMillis();
                updateState();
                // Cleared just before repaint; paint sets it again when it finishes.
                painted = false;
                repaint();
                // wait until the paint callback has run
                while (!painted) {
                    Thread.yield();
                }
                // Music is handled after the paint, because paint runs updateScreen, and that can
                // change musicTrack.
                updateMusic();
                while (true) {
                    elapsed = System.currentTimeMillis() - frameStart;
                    // The wait ends only once the frame has taken longer than frameDuration; with
                    // 0 it ends as soon as a millisecond has passed.
                    if (elapsed > frameDuration) {
                        elapsed = System.currentTimeMillis() - frameStart;
                        break;
                    }
                    Thread.yield();
                }
            } else {
                // While paused, no update or paint is requested and frameStart is left as it was.
                Thread.yield();
            }
        }
        // The loop has ended, for example after the exit question was confirmed.
        host.destroyApp(false);
        host.notifyDestroyed();
    }

    /**
     * Stores the left and right soft-key texts; either may be null. The strip is redrawn on the
     * next paint that is not busy.
     */
    private void setLabels(char[] left, char[] right) {
        labelsChanged = 1;
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Media listener callback. At end of media it stops and deallocates the player, so
     * currentSound becomes -1 and updateMusic may start the track again.
     */
    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        if (event.compareTo("endOfMedia") == 0) {
            stopPlayer();
        }
    }

    // The group table starts with a 16-bit little-endian offset per group;
    // at that offset lies the sound count followed by the sound indices.
    private int getSoundCount() {
        // No group loaded means no sounds to count.
        if (currentSoundGroup == -1) {
            return 0;
        }
        // The two offset bytes of group n sit at 2n and 2n+1, low byte first. Example: bytes 10
        // and 0 give offset 10, and byte 10 is the count.
        int groupOffset = (soundGroupData[currentSoundGroup << 1] & 0xFF) + (soundGroupData[(currentSoundGroup << 1) + 1] << 8);
        return soundGroupData[groupOffset];
    }

    /**
     * Loads one sound of the current group per call, so start-up can show progress. Returns true
     * once the group is complete, or at once when no group is set.
     */
    private boolean loadNextSound() {
        if (currentSoundGroup == -1) {
            return true;
        }
        int groupOffset = (soundGroupData[currentSoundGroup << 1] & 0xFF) + (soundGroupData[(currentSoundGroup << 1) + 1] << 8);
        // The group's sound indices follow its count byte, and soundsLoaded selects the next one.
        byte sndIdx = soundGroupData[groupOffset + 1 + soundsLoaded];
        try {
            InputStream soundStream;
            (soundStream = getClass().getResourceAsStream("S0")).skip(soundTable[sndIdx << 1]);
            loadSound(sndIdx, soundStream, soundTable[1 + (sndIdx << 1)]);
            closeStream(soundStream);
            // The counter moves only after a successful load. A failure skips it, so the same
            // sound is tried again on the next call.
            soundsLoaded++;
        } catch (Exception e) {
        }
        if (soundsLoaded == getSoundCount()) {
            return true;
        }
        return false;
    }

    /**
     * Loads every sound of a group at once after releasing the current group. Asking for the
     * loaded group, or a group at or above soundGroupCount, does nothing.
     */
    private void loadSoundGroup(int group) {
        if (currentSoundGroup == group) {
            return;
        }
        if (group >= soundGroupCount) {
            return;
        }
        if (currentSoundGroup != -1) {
            // stopSounds(false) also forgets the current group.
            stopSounds(false);
        }
        int groupOffset = (soundGroupData[group << 1] & 0xFF) + (soundGroupData[(group << 1) + 1] << 8);
        try {
            // The byte at the group offset is its sound count, and the sound indices follow.
            for (int remaining = soundGroupData[groupOffset++]; remaining > 0; remaining--) {
                byte soundIdx = soundGroupData[groupOffset++];
                InputStream soundStream;
                (soundStream = getClass().getResourceAsStream("S0")).skip(soundTable[soundIdx << 1]);
                loadSound(soundIdx, soundStream, soundTable[1 + (soundIdx << 1)]);
                closeStream(soundStream);
            }
        } catch (Exception e) {
        }
        // The group is marked current even if a failure ended the loop early.
        currentSoundGroup = (byte) group;
    }

    /**
     * Mutes and stops the player and releases every sound of the current group. With unloadAll the
     * group stays selected and soundsLoaded returns to 0; without it the group is forgotten.
     */
    private void stopSounds(boolean unloadAll) {
        if (currentSoundGroup == -1) {
            return;
        }
        setVolume(0);
        stopPlayer();
        int groupOffset = (soundGroupData[currentSoundGroup << 1] & 0xFF) + (soundGroupData[(currentSoundGroup << 1) + 1] << 8);
        int remaining = soundGroupData[groupOffset++];
        while (true) {
            if (remaining == 0) {
                if (!unloadAll) {
                    currentSoundGroup = -1;
                    return;
                } else {
                    soundsLoaded = 0;
                    return;
                }
            }
            releaseSound(soundGroupData[groupOffset++]);
            remaining--;
        }
    }

    /**
     * Makes room for numberOfSounds streams, all empty, with no current sound. A count of 0 or
     * less leaves the old array.
     */
    private void allocateSoundStreams(int numberOfSounds) {
        if (numberOfSounds <= 0) {
            return;
        }
        soundStreams = new ByteArrayInputStream[numberOfSounds];
        soundCount = numberOfSounds;
        currentSound = -1;
        for (int i = 0; i < soundCount; i++) {
            soundStreams[i] = null;
        }
    }

    /**
     * Reads dataLength bytes from the stream into memory and builds a player on them at once,
     * closing the previous player. A sound that is already loaded is left as it is.
     */
    private void loadSound(int soundIndex, InputStream stream, int dataLength) throws Exception {
        if (soundStreams[soundIndex] != null) {
            return;
        }
        byte[] buffer = new byte[dataLength];
        readBytes(stream, buffer, 0, dataLength);
        soundStreams[soundIndex] = new ByteArrayInputStream(buffer);
        if (player != null) {
            player.close();
        }
        player = Manager.createPlayer(soundStreams[soundIndex], soundMimeTypes[soundMimeIndex[soundIndex]].toString());
    }

    /**
     * Plays a loaded sound repeatCount times at volume * 50. It does nothing with no player,
     * volume 0, or a sound that is not loaded.
     */
    private void playSound(int soundIndex, int offset, int volume, int repeatCount) {
        if (player == null) {
            return;
        }
        if (volume == 0) {
            return;
        }
        if (soundIndex > soundCount) {
            return;
        }
        if (soundStreams[soundIndex] == null) {
            return;
        }
        try {
            // A different sound gets a new player on its stream, rewound to the start. The player
            // is realized (200) and then prefetched; each step is waited for.
            if (soundIndex != currentSound) {
                stopPlayer();
                player.close();
                soundStreams[soundIndex].reset();
                player = Manager.createPlayer(soundStreams[soundIndex], soundMimeTypes[soundMimeIndex[soundIndex]].toString());
                player.realize();
                while (player.getState() != 200) {
                    Thread.yield();
                }
                player.prefetch();
            } else {
                // The same sound only has its player stopped before it is started again.
                player.stop();
            }
            // Waits for the prefetched state (300) before starting.
            while (player.getState() != 300) {
                Thread.yield();
            }
            player.setLoopCount(repeatCount);
            player.start();
            // Waits until the player reports started (400).
            while (player.getState() != 400) {
                Thread.yield();
            }
            currentSound = soundIndex;
            // musicOn is the only volume passed in, so a value of 1 gives level 50.
            setVolume(volume * 50);
            return;
        } catch (Exception e) {
            // A failure leaves no current sound, so the next call builds a new player.
            currentSound = -1;
        }
    }

    /**
     * Sets the player's volume level; 0 also mutes it. It needs a player and a current sound, and
     * control failures are ignored.
     */
    private void setVolume(int volume) {
        if (player == null) {
            return;
        }
        if (currentSound == -1) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (volume == 0) {
                vc.setMute(true);
            } else {
                vc.setMute(false);
            }
            vc.setLevel(volume);
        } catch (Exception e) {
        }
    }

    /**
     * Frees a loaded sound. The shared player is closed first, since it may be reading this
     * stream.
     */
    private void releaseSound(int soundIndex) {
        if (soundStreams[soundIndex] == null) {
            return;
        }
        player.close();
        try {
            soundStreams[soundIndex].close();
        } catch (Exception e) {
        }
        soundStreams[soundIndex] = null;
    }

    /**
     * Returns the player state with realized (200) and prefetched (300) reported as 0, so any
     * nonzero result other than 100 means the player has started. With no player it returns 100,
     * the unrealized state.
     */
    private int getPlayerState() {
        if (player == null) {
            return 100;
        }
        try {
            int state;
            if ((state = player.getState()) == 200) {
                return 0;
            }
            if (state == 300) {
                return 0;
            }
            return state;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Moves the player back from started to prefetched and then to realized, waiting for each
     * state, and forgets the current sound. Errors are ignored.
     */
    private void stopPlayer() {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == 400) {
                player.stop();
                while (player.getState() != 300) {
                    Thread.yield();
                }
            }
            if (player.getState() == 300) {
                player.deallocate();
                while (player.getState() != 200) {
                    Thread.yield();
                }
            }
        } catch (Exception e1) {
        }
        currentSound = -1;
    }

    /**
     * Byte value as 0 to 255.
     */
    private static int unsignedByte(byte i) {
        return (i & 255);
    }

    /**
     * Reads a little-endian int. Only the top byte keeps its sign. Example: bytes E5 07 00 00 give
     * 2021, the save mark.
     */
    private static int readInt(byte b1[], int off) {
        int ct;
        ct = (b1[off++] & 255);
        ct = (ct |= (b1[off++] & 255) << 8) | ((b1[off++] & 255) << 16);
        ct = ct | (b1[off] << 24);
        return ct;
    }

    /**
     * Writes val little-endian at off and returns the offset after it.
     */
    private static int writeInt(int val, byte b1[], int off) {
        b1[off++] = (byte) (val & 255);
        b1[off++] = (byte) (val >> 8 & 255);
        b1[off++] = (byte) (val >> 16 & 255);
        b1[off++] = (byte) (val >> 24 & 255);
        return off;
    }

    /**
     * Reads a little-endian short; the high byte keeps its sign.
     */
    private static short readShort(byte b1[], int off) {
        return (short) ((b1[off++] & 255) | (b1[off] << 8));
    }

    /**
     * Writes val little-endian at off and returns the offset after it.
     */
    private static int writeShort(short val, byte b1[], int off) {
        b1[off++] = (byte) (val & 255);
        b1[off++] = (byte) (val >> 8 & 255);
        return off;
    }

    /**
     * Opens a resource next to this class, by name.
     */
    private InputStream openResource(String resourcePath) {
        return getClass().getResourceAsStream(resourcePath);
    }

    /**
     * Returns the next byte as 0 to 255, -1 at the end of the stream, or -1 on an error.
     */
    private static int readUnsignedByte(InputStream is) {
        try {
            return is.read();
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Returns the next byte as a signed byte; the end of the stream and errors both give -1.
     */
    private static byte readByte(InputStream is) {
        try {
            return (byte) is.read();
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Reads a little-endian short from the stream; on an error it keeps what was read so far.
     */
    private static short readShortStream(InputStream is) {
        short val = 0;
        try {
            val = (short) is.read();
            val = (short) (val | (is.read() << 8));
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Reads a little-endian int. The first byte passes through a short cast, which leaves 0 to 255
     * unchanged.
     */
    private static int readIntStream(InputStream is) {
        int val = 0;
        try {
            val = (short) is.read();
            val |= is.read() << 8;
            val |= is.read() << 16;
            val |= is.read() << 24;
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Fills len bytes of buffer from off, one byte at a time; bytes past the end of the stream
     * become -1.
     */
    private static void readBytes(InputStream is, byte buffer[], int off, int len) {
        try {
            for (int i = 0; i < len; i++) {
                buffer[off++] = readByte(is);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads len little-endian shorts into buffer from off.
     */
    private static void readShorts(InputStream is, short buffer[], int off, int len) {
        try {
            for (int i = 0; i < len; i++) {
                buffer[off++] = readShortStream(is);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads len little-endian ints into buffer from off.
     */
    private static void readInts(InputStream is, int buffer[], int off, int len) {
        try {
            for (int i = 0; i < len; i++) {
                buffer[off++] = readIntStream(is);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Skips count bytes and returns how many were skipped, or -1 on an error.
     */
    private static int skipBytes(InputStream is, int count) {
        try {
            return (int) is.skip(count);
        } catch (Exception e) {
        }
        return -1;
    }

    private static void closeStream(InputStream is) {
        try {
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Stores buffer as record recordID + 1 of the store, creating the store and enough empty
     * records first, since record ids start at 1. Returns len, or -1 when space is short or the
     * store fails.
     */
    private static int saveRecord(String recordName, int recordID, int len, byte buffer[]) {
        RecordStore record = null;
        int ret = -1;
        recordID++;
        try {
            record = RecordStore.openRecordStore(recordName, true);
            // Empty records are added until the wanted id exists, so setRecord always finds it.
            for (int numRecords = record.getNumRecords(); numRecords < recordID; numRecords++) {
                record.addRecord(null, 0, 0);
            }
            // The space left plus the old record's size must hold the new data, because setRecord
            // replaces the old bytes.
            if ((record.getSizeAvailable() + record.getRecordSize(recordID)) < len) {
                record.closeRecordStore();
                return -1;
            }
            record.setRecord(recordID, buffer, 0, len);
            ret = len;
            if (record != null) {
                record.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Returns record recordID + 1 of the store, or null when the store or the record does not
     * exist.
     */
    private static byte[] loadRecord(String recordName, int recordID) {
        RecordStore record = null;
        byte buffer[] = null;
        recordID++;
        try {
            // Opened without create, so a missing store throws and the catch returns null.
            record = RecordStore.openRecordStore(recordName, false);
            if (record.getNumRecords() < recordID) {
                record.closeRecordStore();
                return null;
            }
            buffer = record.getRecord(recordID);
            if (record != null) {
                record.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            buffer = null;
        }
        return buffer;
    }

    /**
     * Selects the font used to draw and measure text. g may be null, which makes drawWrappedText
     * only measure.
     */
    private static void setFontStyle(Graphics g, int face, int style, int size) {
        font = Font.getFont(face, style, size);
        if (g != null) {
            g.setFont(font);
        }
        spaceWidth = font.charWidth(' ');
        textGraphics = g;
    }

    /**
     * Sets the line step, colours, wrap width, page height and start offset for the next
     * drawWrappedText calls. xEnd is not stored.
     */
    private static void setTextLayout(int lineStep, int color, int outline, int xEnd, int width, int height, int start) {
        lineHeight = lineStep;
        textColor = color;
        outlineColor = outline;
        wrapWidth = width;
        wrapHeight = height;
        textStart = start;
    }

    /**
     * Where the last paged drawWrappedText call stopped, or 0 if the text ended.
     */
    private static int getTextNext() {
        return textNext;
    }


	// Key input queues, the text wrapping and image loading helpers, the scrolling map view and
	// the saved progress.

	// Draws or measures text wrapped to wrapWidth. '&' and a digit insert a cached string, '@' breaks the line,
	// '\u00a4' ends the text and '\u00a7' is a space that does not break.
	// Flag 1 draws an outline, flag 2 centres the block vertically around y,
	// flag 4 stops at wrapHeight and keeps the resume offset in textNext.
	private static int drawWrappedText(char[] text, int x, int y, int anchor, int flags) {
		int length = text.length;
		char[] chars = text;
		int consumed = 0;
		// A non-zero textStart resumes a paged text at that offset.
		if (textStart != 0) {
			consumed = textStart;
		}
		// pos is the next character to read. consumed is how far the text has been placed into
		// lines, so a page can resume from there.
		int pos = consumed;
		int lineLen = 0;
		int wordLen = 0;
		int lineWidth = 0;
		// bit 1: a word is complete, bit 2: the line is complete, bit 4: the text ended
		int state = 0;
		int height = 0;
		// Reset per call, so textMaxWidth describes only this text.
		textMaxWidth = 0;
		do {
			// A new character is read only when no word, line or end is waiting to be handled.
			if ((state & 7) == 0) {
				char c;
				if ((c = chars[pos++]) == ' ') {
					state |= 1;
				} else if (c == '\u00a7') {
					scratchChars[wordLen++] = ' ';
				} else if (c == '\u00a4') {
					// The end marker sets all three bits, so the pending word and line are
					// finished and the loop ends.
					state |= 7;
				} else if (c == '@') {
					// '@' ends the word and the line, which forces a line break.
					state |= 3;
				} else if (c == '&') {
					// The digit after '&' counts from '1', so "&1" inserts labels[0] and "&3"
					// inserts labels[2].
					int index = chars[pos++] - 49;
					int cachedLen = labels[index].length();
					labels[index].getChars(0, cachedLen, scratchChars, wordLen);
					wordLen += cachedLen;
					// After an insertion, consumed moves past the two-character code.
					consumed = pos;
				} else {
					scratchChars[wordLen++] = c;
				}
				// Running out of characters completes the last word and line.
				if (pos >= length) {
					state |= 3;
				}
			}
			// A finished word is placed on the line, or the line is closed first if it does not
			// fit.
			if ((state & 1) != 0) {
				if (wordLen != 0) {
					int wordWidth = font.charsWidth(scratchChars, 0, wordLen);
					// A word that does not fit closes the line. It stays in scratchChars with bit 1
					// still set, so it is placed first on the next line; on an empty line it is
					// placed even when wider than wrapWidth.
					if (lineWidth + wordWidth >= wrapWidth && lineLen != 0) {
						state |= 2;
					} else {
						if (lineLen != 0) {
							charBuffer[lineLen++] = ' ';
							lineWidth += spaceWidth;
						}
						// Characters are copied only when drawing, since measuring needs widths
						// alone.
						if ((flags & 2) == 0 && textGraphics != null) {
							System.arraycopy(scratchChars, 0, charBuffer, lineLen, wordLen);
						}
						// consumed moves to just after the placed word, so a page stopped here
						// resumes after it.
						consumed = pos;
						lineWidth += wordWidth;
						lineLen += wordLen;
						wordLen = 0;
						state &= ~1;
						// The last word of the text also closes the line.
						if (pos == length) {
							state |= 2;
						}
					}
				} else {
					// An empty word, such as a second space, just moves consumed on.
					consumed = pos;
					state &= ~1;
				}
			}
			// A finished line, or the end of the text, is drawn now and y moves down.
			if ((state & 6) != 0) {
				// textMaxWidth keeps the widest line for callers.
				if (lineWidth > textMaxWidth) {
					textMaxWidth = lineWidth;
				}
				if (lineLen != 0 && (flags & 2) == 0 && textGraphics != null) {
					int shift = 0;
					if ((anchor & 1) != 0) {
						shift = lineLen * 0 >> 1;
					}
					// Outline: eight copies one pixel around the text in outlineColor, then the
					// text itself on top in textColor.
					if ((flags & 1) != 0) {
						textGraphics.setColor(outlineColor);
						textGraphics.drawChars(charBuffer, 0, lineLen, x - shift - 1, y - 1, anchor);
						textGraphics.drawChars(charBuffer, 0, lineLen, x - shift, y - 1, anchor);
						textGraphics.drawChars(charBuffer, 0, lineLen, x - shift + 1, y - 1, anchor);
						textGraphics.drawChars(charBuffer, 0, lineLen, x - shift - 1, y, anchor);
						textGraphics.drawChars(charBuffer, 0, lineLen, x - shift + 1, y, anchor);
						textGraphics.drawChars(charBuffer, 0, lineLen, x - shift - 1, y + 1, anchor);
						textGraphics.drawChars(charBuffer, 0, lineLen, x - shift, y + 1, anchor);
						textGraphics.drawChars(charBuffer, 0, lineLen, x - shift + 1, y + 1, anchor);
					}
					textGraphics.setColor(textColor);
					textGraphics.drawChars(charBuffer, 0, lineLen, x - shift, y, anchor);
				}
				lineLen = 0;
				lineWidth = 0;
				// Each finished line advances y by lineHeight, so two '@' in a row leave a blank
				// line.
				y += lineHeight;
				height += lineHeight;
				state &= ~2;
				// Stops at the end of the text, or with flag 4 when another line would pass
				// wrapHeight. Example: height 46 and step 15 allow 3 lines (45), since a fourth
				// needs 60.
				if (state == 4 || (flags & 4) != 0 && height + lineHeight > wrapHeight) {
					break;
				}
			}
		} while (consumed < length || state != 0);
		if ((flags & 2) != 0) {
			// The pass with flag 2 only measures, because nothing is copied or drawn while that
			// flag is set. y then lies height below the start, so the second pass begins half the
			// height above it. Example: three lines with lineHeight 10 give height 30 and a start 15
			// above the given y.
			return drawWrappedText(text, x, y - height - (height >> 1), anchor, flags & ~2);
		}
		// The resume offset is kept only when flag 4 stopped the text before its end.
		if ((flags & 4) != 0 && consumed < length) {
			textNext = consumed;
		} else {
			textNext = 0;
		}
		// Returns the y below the last line. Starting from y 0, that equals the height of the
		// block.
		return y;
	}

	/**
	 * Loads a PNG from the /BCII/ folder, returning null on any failure.
	 */
	private static Image loadImage(String name) {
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

	/**
	 * Reads size bytes of a packed image file and turns them into an Image with the chosen palette
	 * and frame.
	 */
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
		// The three chunk offsets are little-endian ints 16, 12 and 8 bytes from the end of the
		// file.
		int paletteChunk = readInt(data, data.length - 16);
		int frameChunk = readInt(data, data.length - 12);
		int endChunk = readInt(data, data.length - 8);
		// Chunk lengths are stored big-endian, as in PNG. Adding 12 covers the length, type and
		// CRC fields.
		int endLen = (data[endChunk] << 24 | (data[endChunk + 1] + 256 & 0xff) << 16
				| (data[endChunk + 2] + 256 & 0xff) << 8 | data[endChunk + 3] + 256 & 0xff) + 12;
		int paletteLen = (data[paletteChunk] << 24 | (data[paletteChunk + 1] + 256 & 0xff) << 16
				| (data[paletteChunk + 2] + 256 & 0xff) << 8 | data[paletteChunk + 3] + 256 & 0xff) + 12;
		int paletteSrc;
		// Palette 0 keeps the built-in palette chunk. Palette n uses the (n-1)th extra one after
		// the end chunk, each the size of the built-in one. Example: palette 2 starts at endChunk
		// + endLen + paletteLen.
		if (palette == 0) {
			paletteSrc = paletteChunk;
		} else {
			palette--;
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
		// The result is every byte before endChunk with the chosen palette written over the
		// palette chunk, then the chosen frame chunk, then the end chunk.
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

	/**
	 * Draws a white box with a border and a bar filled in proportion to value out of max. Example:
	 * width 132, value 20, max 50 fill 20 * 128 / 50 = 51 pixels.
	 */
	private static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor,
			int fillColor, Graphics graphics) {
		int inner = width - 4;
		graphics.setColor(16777215);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width - 1, height - 1);
		int filled = value * inner / max;
		graphics.setColor(fillColor);
		graphics.fillRect(x + 2, y + 2, filled, height - 4);
	}

	/**
	 * Draws one-pixel horizontal lines on every other row, from the bottom up, across the given
	 * area.
	 */
	private static void drawScanlines(int x, int y, int width, int height, int color, Graphics graphics) {
		graphics.setColor(color);
		for (; height >= 0; height -= 2) {
			graphics.drawRect(x, y + height, width, 0);
		}
	}

	/**
	 * Turns a raw key code into an index 0 to 34 of keyMap. Digits '0' to '9' give 0 to 9, '*' 10
	 * and '#' 11, some fixed device codes get their own indices, other keys go through
	 * getGameAction, and anything left gives 34.
	 */
	private int mapKeyCode(int keyCode) {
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
		// Codes not matched above are turned into game actions, which map to indices 23 to 31.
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
		return 34;
	}

	/**
	 * Queues the release of the key's bit; ignored while paused.
	 */
	public final void keyReleased(int keyCode) {
		if (paused) {
			return;
		}
		releaseKey(keyMap[mapKeyCode(keyCode)]);
	}

	/**
	 * Counts repeats of the same key and queues the press of its bit; ignored while paused.
	 */
	public final void keyPressed(int keyCode) {
		if (paused) {
			return;
		}
		// keyRepeat counts repeated presses of the same key code, starting at 1.
		if (lastKey == keyCode) {
			keyRepeat++;
		} else {
			keyRepeat = 1;
		}
		lastKey = keyCode;
		// keyMap turns the index into the bit pattern the screens test.
		pressKey(keyMap[mapKeyCode(keyCode)]);
	}

	/**
	 * Marks the bits as held at once and also records the press in the ring for advanceKeyQueue.
	 */
	private void pressKey(int keyCode) {
		storedKeys |= keyCode;
		pressedKeyQueue[keyQueueEnd] |= keyCode;
		keyQueueEnd++;
		// Wraps at 16 slots; more than 16 events between two reads overwrite older slots.
		keyQueueEnd &= (MAX_KEYQUEUE - 1);
	}

	/**
	 * Clears the held bits at once and records the release in the ring.
	 */
	private void releaseKey(int keyCode) {
		storedKeys &= ~keyCode;
		releasedKeyQueue[keyQueueEnd] |= keyCode;
		keyQueueEnd++;
		keyQueueEnd &= (MAX_KEYQUEUE - 1);
	}

	/**
	 * Computes keysPressed from the held bits directly, without replaying the queue; the play
	 * screens use this.
	 */
	private void updateKeyEdges() {
		keyState = storedKeys;
		keysPressed = (prevKeysDown ^ keyState) & keyState;
		prevKeysDown = keyState;
	}

	private void advanceKeyQueue() {
		// One slot is replayed per call, releases before presses, and the slot is cleared after
		// reading. The read position stops once it reaches keyQueueEnd, so a press and a release
		// within one frame are both seen.
		queuedKeys &= ~releasedKeyQueue[keyQueuePos];
		queuedKeys |= pressedKeyQueue[keyQueuePos];
		pressedKeyQueue[keyQueuePos] = releasedKeyQueue[keyQueuePos] = 0;
		if (keyQueuePos != keyQueueEnd)
			keyQueuePos = (keyQueuePos + 1) & (MAX_KEYQUEUE - 1);
		// keyState follows the replayed events, so a short tap is still seen for one frame.
		keyState = queuedKeys;
		keysPressed = (prevKeysDown ^ keyState) & keyState;
		prevKeysDown = keyState;
	}

	/**
	 * Clears both rings and all key state. The read position starts one slot behind the write
	 * position, so the first advanceKeyQueue reads the empty slot 15 and moves to 0.
	 */
	private void resetKeys() {
		for (keyQueuePos = 0; keyQueuePos < MAX_KEYQUEUE; keyQueuePos++)
			releasedKeyQueue[keyQueuePos] = pressedKeyQueue[keyQueuePos] = 0;
		keysPressed = prevKeysDown = keyState = queuedKeys = storedKeys = lastKey = keyQueueEnd = 0;
		keyRepeat = 0;
		keyQueuePos = MAX_KEYQUEUE - 1;
	}

	/**
	 * Drops the map data, the layer and the tile image so their memory can be collected.
	 */
	private void freeMap() {
		mapData = null;
		tileLayer = null;
		tileImage = null;
		System.gc();
	}

	/**
	 * Builds an 18 x 22 cell layer, 144 x 176 pixels, one cell larger than the 132 x 161 view each
	 * way so a view between tiles is covered.
	 */
	private void createLayer() {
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

	/**
	 * Reads a map from the resource at offset: a column count, a row count, one block byte per
	 * cell and then the level objects. The view starts at the top left.
	 */
	private void loadMap(StringBuffer name, int offset) {
		InputStream stream;
		skipBytes(stream = openResource(name.toString()), offset);
		mapCols = readByte(stream);
		mapRows = readByte(stream);
		mapSize = mapCols * mapRows;
		mapData = new byte[mapSize];
		readBytes(stream, mapData, 0, mapSize);
		loadLevelObjects(stream);
		closeStream(stream);
		// Each block is 4 tiles of 8 pixels, 32 pixels per side.
		mapWidth = mapCols * 4 * 8;
		mapHeight = mapRows * 4 * 8;
		viewX = 0;
		viewY = 0;
	}

	// Loads the tile set in steps; returns the stage reached (20, 40, then 100 when done).
	private int loadTiles(StringBuffer imageName, int imageSize, int palette, StringBuffer dataName, int offset) {
		if (loadStage == 100) {
			tileImage = loadPackedImage(imageName.toString(), imageSize, palette, 0);
			loadStage = 20;
			return 20;
		}
		if (loadStage == 20) {
			InputStream stream;
			skipBytes(stream = openResource(dataName.toString()), offset);
			// The block count is read as 0 to 255, and each block holds 16 tile indices.
			int blockCount = (readByte(stream) + 256) & 0xff;
			blockTiles = new byte[blockCount * 4 * 4];
			for (int block = 0; block < blockCount; block++) {
				readBytes(stream, blockTiles, block * 4 * 4, 16);
			}
			// The stored byte is the highest flag index, so one more entry is read.
			int flagCount = unsignedByte(readByte(stream));
			flagCount++;
			tileFlags = new byte[flagCount];
			readBytes(stream, tileFlags, 0, flagCount);
			closeStream(stream);
			loadStage = 40;
			return 40;
		}
		// The third call builds the layer and returns to stage 100, ready for the next load.
		createLayer();
		loadStage = 100;
		return 100;
	}

	/**
	 * Jumps the view so (x, y) sits at its centre, clamped to the map, and refills the whole
	 * layer. Example: map width 256 and x 250 give 184, clamped to 124.
	 */
	private void centerView(int x, int y) {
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
		// (66, 80) is half of the 132 x 161 view.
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
		// Moving right exposes the column at the view's right edge; moving left exposes the one at
		// its left edge.
		if (viewX <= x) {
			if (viewX + 8 < x) {
				x = viewX + 8;
			}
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
		// One column and one row are enough because the view moves at most 8 pixels, one tile, per
		// axis.
		drawColumn(edgeX, viewY);
		drawRow(viewX, edgeY, -1);
		// Zero only when neither axis moved.
		scrollChange = oldX - viewX | oldY - viewY;
	}

	/**
	 * Copies a block rectangle inside mapData and then refills the layer rows it covers within the
	 * view. Positions and sizes are in blocks of 32 pixels.
	 */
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
		int pixelX = dstX << 5;
		int pixelY = dstY << 5;
		int pixelWidth = width << 5;
		int tileRows = height << 2;
		// The redrawn span is cut to the part inside the layer's horizontal range.
		if (pixelX < viewX) {
			pixelWidth -= viewX - pixelX;
			pixelX = viewX;
		}
		if (pixelX + pixelWidth > viewX + layerWidth) {
			pixelWidth = viewX + layerWidth - pixelX;
		}
		int tileCols = pixelWidth >> 3;
		for (; tileRows > 0; tileRows--) {
			// Rows above the view are skipped, and the loop stops once a row is below the layer.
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
		// Negative coordinates are made positive, and x past the map is pulled onto its last
		// pixel.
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
		// The layer wraps, so map tile column n always lands in cell n % layerCols. The same holds
		// for rows.
		int col = tileX % layerCols;
		int tileY = y >> 3;
		int row = tileY % layerRows;
		int subX = tileX & 3;
		int subY = tileY & 3;
		int block = (tileX >> 2) + (tileY >> 2) * mapCols;
		// blockTiles index = block number * 16 + sub-row * 4 + sub-column; the +256 & 0xff reads
		// the block byte as unsigned.
		int tile = (((mapData[block] + 256) & 0xff) << 4) + subX + (subY << 2);
		int count;
		// Limited to the map rows left below y and to the layer height.
		if ((count = (mapHeight >> 3) - (y >> 3)) >= layerRows) {
			count = layerRows;
		}
		for (int i = 0; i < count; i++) {
			setTile(col, row, blockTiles[tile]);
			row++;
			if (row == layerRows) {
				row = 0;
			}
			// After four tiles the walk crosses into the next block down.
			if (++subY == 4 && i + 1 < count) {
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
		// y past the map is pulled onto its last pixel.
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
			// A full row is limited to the map columns left right of x and to the layer width.
			if ((tiles = (mapWidth >> 3) - (x >> 3)) >= layerCols) {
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
			// After four tiles the walk crosses into the next block to the right.
			if (++subX == 4 && i + 1 < tiles) {
				block++;
				subX = 0;
				tile = (((mapData[block] + 256) & 0xff) << 4) + rowOffset;
			} else {
				tile++;
			}
		}
	}

	/**
	 * Writes a tile into the layer. A negative byte is read as 0 to 255, and 1 is added because
	 * TiledLayer uses 0 for an empty cell.
	 */
	private void setTile(int col, int row, int tile) {
		if (tile < 0) {
			tile += 256;
		}
		tileLayer.setCell(col, row, tile + 1);
	}

	// The layer wraps around, so up to four copies are painted to cover the view.
	private void paintMap() {
		backBuffer.setClip(viewLeft, viewTop, 132, 161);
		// Offset of the view inside the wrapped layer.
		int offsetX = viewX % layerWidth;
		int offsetY = viewY % layerHeight;
		tileLayer.setPosition(viewLeft - offsetX, viewTop - offsetY);
		tileLayer.paint(backBuffer);
		// A second copy to the right covers the view when the layer's remaining width is under 132
		// pixels.
		if (layerWidth - offsetX < 132) {
			tileLayer.setPosition(viewLeft - offsetX + layerWidth, viewTop - offsetY);
			tileLayer.paint(backBuffer);
		}
		// A copy below covers the view when the remaining height is under 161, plus a diagonal
		// copy when both run out.
		if (layerHeight - offsetY < 161) {
			tileLayer.setPosition(viewLeft - offsetX, viewTop - offsetY + layerHeight);
			tileLayer.paint(backBuffer);
			if (layerWidth - offsetX < 132) {
				tileLayer.setPosition(viewLeft - offsetX + layerWidth, viewTop - offsetY + layerHeight);
				tileLayer.paint(backBuffer);
			}
		}
	}

	private void saveGame() {
		// Record layout: bytes 0 to 3 hold the length 2021 as the validity mark. Byte 5 holds
		// musicOn, 6 languageSetting, 7 tipsSeen, 8 to 11 typesMet, 12 to 15 bestArenaTotal, and 16 onwards 2005 bytes
		// of progressData. Byte 4 stays 0.
		byte[] data = new byte[2021];
		// musicOn is stored in one signed byte, so values above 127 come back negative.
		data[5] = (byte) musicOn;
		data[6] = languageSetting;
		data[7] = tipsSeen;
		writeInt(typesMet, data, 8);
		writeInt(bestArenaTotal, data, 12);
		System.arraycopy(progressData, 0, data, 16, 2005);
		writeInt(2021, data, 0);
		// The mark is written last, so it is in place only in the copy that is stored.
		if (saveRecord("S0", 0, 2021, data) != 2021) {
			// the full record could not be written: mark the save as empty
			writeInt(0, data, 0);
			saveRecord("S0", 0, 4, data);
		}
	}

	/**
	 * Reads the saved settings and progress once per run. A missing record, or one without the
	 * mark 2021, sets defaults and marks progress as empty with -1.
	 */
	private void loadGame() {
		if (saveLoaded == 1) {
			return;
		}
		saveLoaded = 1;
		byte[] data;
		if ((data = loadRecord("S0", 0)) != null && readInt(data, 0) == 2021) {
			musicOn = data[5];
			languageSetting = data[6];
			tipsSeen = data[7];
			typesMet = readInt(data, 8);
			bestArenaTotal = readInt(data, 12);
			System.arraycopy(data, 16, progressData, 0, 2005);
			return;
		}
		// Defaults: music on, no hints seen, type bits 3, and no arena best.
		musicOn = 1;
		progressData[0] = -1;
		tipsSeen = 0;
		typesMet = 3;
		bestArenaTotal = 0;
	}


	/**
	 * Drops the menu image so its memory can be collected.
	 */
	private void releaseMenuImage() {
		menuImage = null;
		System.gc();
	}

	/**
	 * Builds menuImage with width y, holding text textId from pageStart, wrapped to y - 5. A first
	 * pass with no Graphics measures the height, then the image is created and drawn. With flag
	 * 0x10 the text is limited to h and paged.
	 */
	private void buildMenuImage(int textId, int y, int h) {
		/* Obtaining the menu size */
		setFontStyle(null, 0, 0, 0);
		setTextLayout(15, -1, 0, 0, y - 5, h, pageStart);
		int commands = 0;
		if ((screenFlags & 0x10) != 0) {
			commands = 4;
		}
		// The measured bottom plus a 4-pixel margin; 3 lines of 15 give 49.
		int textHeight = drawWrappedText(getString(textId), 0, 0, 17, commands) + 4;
		
		/* Creating the image */
		menuImage = Image.createImage(y, textHeight);
		Graphics imgGraphics = menuImage.getGraphics();
		
		// Both branches clear to black; the second also draws a sprite in the middle.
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
		// Without flag 0x800 the text is centred vertically on the image instead of starting 4
		// pixels down.
		if ((screenFlags & 0x800) == 0) {
			commands |= 2;
			textY = textHeight >> 1;
		}
		setFontStyle(imgGraphics, 0, 0, 0);
		drawWrappedText(getString(textId), y >> 1, textY, 17, commands);
		// Non-zero when the text continues on a further page
		nextPageStart = getTextNext();
		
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
		menuImageHeight = textHeight;
	}

	/**
	 * Draws menuImage centred on the screen, with arrows while a multi-item menu is active.
	 */
	private void drawMenuImage() {
		
		if (menuImage != null) {
			
			// Minus binds tighter than the shift, so this is (161 - height) / 2; a height of 49
			// gives 56.
			int imageY = 161 - menuImageHeight >> 1;
			
			if ((((screenId == 20) || (screenId == 21)))) {
				imageY = 29;
			}
			screenGraphics.drawImage(menuImage, 132 - menuImage.getWidth() >> 1, imageY, 0);
			// The arrows bob by one pixel, changing every four frames.
			if (screenPhase == 1 && menuCount > 1) {
				// Scroll arrows above and below the menu item
				drawSprite(66, imageY - (screenFrame >> 2 & 1), 131072, screenGraphics);
				drawSprite(66, imageY + menuImageHeight + (screenFrame >> 2 & 1), 131073, screenGraphics);
			}
		}
	}

	/**
	 * Returns the chosen item index, -1 on back, or 128 while nothing is chosen.
	 */
	private int selectMenuItem(int[] itemSet, int start, int count) {
		// With flag 0x10 the screen has no menu and the result is always 128.
		if ((screenFlags & 0x10) == 0) {
			
			// On entering, the cursor returns to where it was left on this screen.
			if (screenFrame == 0 && screenPhase == 0) {
				cursor = savedCursors[screenId];
			}
			
			if (redrawRequired == 1) {
				// The image shows one item at a time: the text of the item at the cursor.
				buildMenuImage(itemSet[cursor + start], 132, 0);
				pageStart = 0;
				redrawRequired = 0;
			}
			
			menuCount = count;
			
			if (screenPhase == 1) {
				// Bit 0x80 is back, bit 8 moves down, bit 4 moves up, and bits 0x2010 select.
				if ((keysPressed & 0x80) != 0) {
					return -1;
				}
				if ((keysPressed & 8) != 0) {
					cursor++;
					// The end of updateScreen sees the cursor change and requests the new item's
					// image.
					redrawRequired = 0;
				} else {
					if ((keysPressed & 4) != 0) {
						cursor--;
						redrawRequired = 0;
					} else {
						if ((keysPressed & 0x2010) != 0) {
							return (cursor + start);
						}
					}
				}
				
				// The cursor wraps at both ends of the item list.
				if (cursor < 0) {
					
					cursor = menuCount - 1;
				}
				
				if (cursor == menuCount) {
					
					cursor = 0;
				}
				
			}
		}
		
		return 128;
	}

	private void loadScreenFlags() {
		// savedCursors and screenFlagTable hold one entry per screen id, so screenId must stay
		// within 0..24.
		savedCursors = new int[25];
		menuImage = null;
		
		loadGame();
		screenFlagTable = new int[25];
		InputStream inputStream;
		// D0 begins with the three key tables of 35 ints, 420 bytes, and this flag table follows.
		skipBytes(inputStream = openResource("D0"), 420);
		readInts(inputStream, screenFlagTable, 0, 25);
		closeStream(inputStream);
	}
	
	/**
	 * Draws the selectable flag picture with the given index.
	 */
	private void drawFlag(int flag) {
		if (flagImage == null) {
			flagImage = Image.createImage(64, 48);
		}
		Graphics g = flagImage.getGraphics();
		
		if (flag == 0) {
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
		else if (flag == 1) {
			
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 64, 48);
			g.setColor(0xFF);
			g.fillRect(0, 0, 21, 48);
			g.setColor(0xFF0000);
			g.fillRect(43, 0, 32, 48);
		}
		else if (flag == 2) {
			
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 64, 48);
			g.setColor(0);
			g.fillRect(0, 0, 64, 16);
			g.setColor(0xFFFF00);
			g.fillRect(0, 32, 64, 16);
		}
		else if (flag == 3) {
			
			g.setColor(0xFFFF00);
			g.fillRect(0, 0, 64, 48);
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 64, 12);
			g.fillRect(0, 36, 64, 12);
			// Index 3 also places a sprite on the picture.
			drawSprite(21, 24, 458752, g);
		}
		else if (flag == 4) {
			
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
		// Menus use the menu key table and run at 55 ms a frame.
		keyMap = this.menuKeys;
		frameDuration = 55L;
		
		// While framesShown is 0, every frame restarts the entering state of the current screen.
		if (framesShown == 0) {
			screenFrame = 0;
			screenPhase = 0;
		}
		
		// screenPhase: 0 = entering the screen, 1 = active, 2 = leaving it
		if (screenPhase == 0) {
			
			if (screenFrame == 0) {
				// The first entering frame asks for the screen's image.
				redrawRequired = 1;
			}
			
			screenFlags = screenFlagTable[screenId];
			
			// Input starts after two frames, after any key, or already on frame 1 with flag 0x20.
			// The keys are cleared so the entering key does not also act.
			if (((screenFrame > 1) || (keysPressed != 0)) || (((screenFlags & 0x20) != 0) && (screenFrame == 1))) {
				
				this.resetKeys();
				screenPhase = 1;
				keysPressed = 0;
			}
		} else {
			if (screenPhase == 2) {
				
				// Leaving lasts until screenFrame is 1, one frame after the request, or ends at
				// once on a key or with flag 0x40.
				if ((screenFrame == 1) || (keysPressed != 0) || ((screenFlags & 0x40) != 0)) {
					screenFrame = 1;
					keysPressed = 0;
					
				}
			}
		}
		
		int menuSize = 176;
		
		// With flag 0x80 the screen also covers the 15-pixel soft-key strip.
		if ((screenFlags & 0x80) == 0) {
			menuSize = 161;
		}
		
		setClip(0, 0, 132, menuSize);
		screenGraphics.setClip(0, 0, 132, menuSize);
		
		// Flag 0x100 draws the play screen underneath, so the text appears over the game.
		if ((screenFlags & 0x100) == 0) {
			
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 132, menuSize);
		} else {
			
			drawPlayScreen();
		}
		
		// Screen 3 loads one item per frame while redrawRequired stays 1, then moves to screen 4.
		if (screenId == 3) {
			if (redrawRequired == 1) {
				
				if (screenFrame == 0) {
					ensureBank(0);
				} else {
					if (screenFrame == 1) {
						ensureBank(3);
					} else {
						if (screenFrame == 3) {
							ensureBank(1);
						} else {
							if (screenFrame == 4) {
								ensureBank(2);
							} else {
								if (screenFrame == 5) {
									loadSoundGroup(0);
								} else {
									if (screenFrame == 6) {
										nextScreenId = 4;
										redrawRequired = 0;
									}
								}
							}
						}
					}
				}
			}
			// busy makes paint show the loading text instead of the screen.
			busy = 1;
		} else if (screenId == 4) {
			
			if (screenFrame == 0 && screenPhase == 0) {
				setLabels(null, null);
				lastChangeTime = System.currentTimeMillis();
			}
			
			musicTrack = 0;
			
			int panSoundIdx = 0;
			if (screenPhase == 1) {
				
				// Sprites 1..7 are shown one per frame, matching screenFrame. The 2-second wait
				// counts from the last of them.
				if (screenFrame <= 7) {
					// The sprite index equals the frame, so sprites 1 to 7 appear in turn.
					panSoundIdx = 1 + screenFrame - 1;
					lastChangeTime = System.currentTimeMillis();
				} else if ((System.currentTimeMillis() - this.lastChangeTime) > 2000L) {
					nextScreenId = 5;
				}
				drawSprite(66, 88, panSoundIdx, this.screenGraphics);
			}
		} else if (screenId == 5) {
			
			// Screen 5 shows two pictures, about two seconds each, then moves on to screen 6.
			if (screenFrame == 0 && screenPhase == 0) {
				setLabels(null, null);
				lastChangeTime = System.currentTimeMillis();
				cursor = 0;
			}
			
			musicTrack = 0;
			
			if (cursor == 0) {
				drawSprite(66, 60, 65536, this.screenGraphics);
				drawSprite(66, 88, 65537, this.screenGraphics);
			} else {
				drawSprite(66, 45, 65538, this.screenGraphics);
				drawSprite(66, 78, 65539, this.screenGraphics);
				drawSprite(66, 88, 65540, this.screenGraphics);
			}
			
			if ((System.currentTimeMillis() - this.lastChangeTime) > 2000L) {
				if (cursor == 0) {
					lastChangeTime = System.currentTimeMillis();
					cursor++;
				} else {
					nextScreenId = 6;
				}
			}
		} else if (screenId == 6) {
			
			// Screen 6 is the title: it releases bank 0, waits for select and then moves to screen
			// 7.
			if (screenFrame == 0 && screenPhase == 0) {
				releaseBank(0);
			}
			
			if (screenFrame == 1 && screenPhase == 1) {
				setLabels(getString(1), null);
			}
			
			// 400 is the media player's started state
			if (playerState != 400) {
				
				musicTrack = -1;
			}
			
			drawSprite(66, 80, 196608, this.screenGraphics);
			
			this.screenGraphics.setColor(0xFFF400);
			
			this.screenGraphics.drawRect(23, 28, 84, 104);
			
			drawSprite(66, 160, 131079, this.screenGraphics);
			
			if ((keysPressed & 0x2010) != 0) {
				nextScreenId = 7;
			}
		} else if (screenId == 14 || screenId == 1) {
			if (screenPhase == 0) {
				// On entering, the highlight starts at the saved language.
				cursor = languageSetting;
			}
			
			if (screenFrame == 0) {
				if (screenId == 14) {
					setLabels(getString(2), getString(3));
				} else {
					// Screen 1 switches the language while browsing, so its own labels appear in
					// the highlighted language.
					setLanguage(cursor);
					
					setLabels(getString(2), null);
				}
				
				drawFlag(cursor);
				
				menuCount = 5;
				
				menuImage = flagImage;
				menuImageHeight = 48;
			}
			
			if (screenPhase == 1) {
				// Compared with ==, so a press with other bits set does not move the choice.
				if (keysPressed == 4) {
					cursor--;
					
					if (cursor < 0) {
						cursor = 4;
					}
					
					// The -1 becomes 0 after the end-of-frame increment, so the next frame reruns
					// the screenFrame 0 block and redraws the newly chosen picture.
					screenFrame = -1;
				} else {
					if (keysPressed == 8) {
						cursor++;
						
						if (cursor == 5) {
							
							cursor = 0;
						}
						screenFrame = -1;
					} else {
						if ((keysPressed & 0x2010) != 0) {
							// The confirmed index is kept in languageSetting and saved, so it is the
							// starting choice next time.
							languageSetting = (byte) cursor;
							saveGame();
							if (screenId == 14) {
								// Screen 14 is reached from the options and returns there; screen
								// 1 continues to screen 2.
								nextScreenId = 10;
							} else {
								nextScreenId = 2;
							}
							setLanguage(languageSetting);
						} else {
							if (screenId == 14) {
								if ((keysPressed & 0x80) != 0) {
									nextScreenId = 10;
								}
							}
						}
					}
				}
			}
			
		} else if (screenId == 15 || screenId == 2) {
			if (screenFrame == 0 && screenPhase == 0) {
				setLabels(getString(5), getString(6));
			}
			menuResult = selectMenuItem(getMenuItems(3), 0, getMenuItems(3).length);
			// Both back and select leave this screen; they differ only in the musicOn value.
			if ((keysPressed & 0x2090) != 0) {
				if ((keysPressed & 0x80) != 0) {
					// Back sets musicOn to 0 and select sets it to 1.
					musicOn = 0;
				} else {
					musicOn = 1;
				}
				if (screenId == 15) {
					nextScreenId = 10;
				} else {
					// Screen 2 continues to the loading screen 3, screen 15 returns to the
					// options.
					nextScreenId = 3;
				}
			}
		} else if (screenId == 7) {
			// Screen 7 swaps one resource per frame: it releases the title banks and sounds, then
			// loads the menu section, banks and sounds.
			if (redrawRequired == 1) {
				if (screenFrame == 0) {
					musicTrack = -1;
					releaseBank(0);
					releaseBank(1);
					releaseBank(6);
				} else if (screenFrame == 1) {
					releaseBank(3);
				} else if (screenFrame == 2) {
					stopSounds(false);
				} else if (screenFrame == 3) {
					ensureSection(2);
				} else if (screenFrame == 4) {
					ensureBank(4);
				} else if (screenFrame == 5) {
					loadSoundGroup(1);
				} else if (screenFrame == 6) {
					ensureBank(2);
				} else if (screenFrame == 7) {
					musicTrack = 5;
				} else if (screenFrame == 8) {
					redrawRequired = 0;
					nextScreenId = 8;
				}
			}
			busy = 1;
		} else if (screenId == 8) {
			if (screenFrame == 0 && screenPhase == 0) {
				setLabels(getString(2), null);
				// The main menu always opens on its first item.
				savedCursors[screenId] = 0;
			}
			menuResult = selectMenuItem(getMenuItems(0), 0, getMenuItems(0).length);
			
			if (menuResult == 0) {
				nextScreenId = 9;
			} else {
				if (menuResult == 1) {
					nextScreenId = 10;
					
				} else {
					if (menuResult == 2) {
						// The two labels fill the '&1' and '&2' slots of text 131086.
						labels[0] = new StringBuffer();
						labels[0].append("BlackCitadel2");
						labels[1] = new StringBuffer();
						labels[1].append("1.3.7");
						messageId = 131086;
						nextScreenId = 16;
						
					} else {
						// Exiting asks first; confirmTarget -1 makes a confirmed answer end the
						// loop.
						if (menuResult == 3) {/* Exit */
							nextScreenId = 12;
							confirmTarget = -1;
							messageId = 6;
						}
						
					}
					
				}
			}
		} else if (screenId == 9) {
			
			if (screenFrame == 0 && screenPhase == 0) {
				setLabels(getString(2), getString(3));
			}
			
			int accelOffset = 0;
			if (progressData[0] == -1) {
				accelOffset++;
			}
			// When progressData[0] is -1 the first item is hidden: start is 1 and there is one item
			// fewer, yet results stay absolute.
			menuResult = selectMenuItem(getMenuItems(1), accelOffset, getMenuItems(1).length - accelOffset);
			if (menuResult == -1) {
				nextScreenId = 8;
			} else {
				if (menuResult == 0) {
					// Result 0 loads the saved game into the world.
					actionIndex = 1;
					nextScreenId = 18;
					nextPlayScreen = 1;
				} else {
					if (menuResult == 1) {
						// Result 1 starts a new game directly when nothing is saved, and otherwise
						// asks first.
						if (progressData[0] == -1) {
							nextScreenId = 18;
							actionIndex = 0;
						} else {
							messageId = 9;
							nextScreenId = 12;
							confirmTarget = 18;
						}
						nextPlayScreen = 1;
					} else {
						if (menuResult == 2) {
							// Result 2 starts the arena, play screen 5.
							actionIndex = 1;
							nextScreenId = 18;
							nextPlayScreen = 5;
						}
					}
				}
			}
		} else if (screenId == 18) {
			// Screen 18 frees the menu resources one per frame, then prepares the level or the
			// arena.
			musicTrack = -1;
			playScreen = -1;
			
			if (screenFrame == 0) {
				setLabels(null, null);
			} else {
				if (screenFrame == 1) {
					releaseBank(4);
				} else {
					if (screenFrame == 2) {
						releaseBank(2);
						
					} else {
						if (screenFrame == 3) {
							stopSounds(false);
						} else {
							if (screenFrame == 4) {
								unloadSection(2);
							} else {
								if (screenFrame == 5) {
									loadSoundGroup(2);
								} else {
									if (screenFrame > 5) {
										if (nextPlayScreen != 5) {
											// After confirmation screen 12, confirmed 1
											// (confirmed) gives actionIndex 0, which leads to
											// screen 20 instead of the game.
											if (returnScreenId == 12) {
												actionIndex = 1 - confirmed;
											}
											prepareLevel();
										} else {
											resetArena();
										}
										
										// actionIndex 1 goes straight into play; otherwise screen
										// 20 shows its text first.
										if (actionIndex == 1) {
											nextScreenId = 0;
										} else {
											nextScreenId = 20;
										}
									}
								}
							}
						}
					}
				}
			}
			busy = 1;
		} else if (screenId == 19) {
			// Screen 19 runs the leave sequence of the world or arena one step per frame, then
			// returns to the menus on screen 7.
			busy = 1;
			if (screenFrame == 0) {
				setLabels(null, null);
				leavePlayScreen();
			}
			
			if (arenaState != 0) {
				if (leaveArena() == 0) {
					nextScreenId = 7;
				}
			} else {
				if (leaveWorld() == 0) {
					nextScreenId = 7;
				}
			}
		} else if ((screenId == 20 || screenId == 21)) {
			// Screens 20 and 21 load over four frames and then show a paged text.
			if (screenFrame < 4) {
				busy = 1;
				if (screenFrame == 0) {
					int palBackStack = 5;
					if (screenId == 21) {
						palBackStack = 6;
					}
					ensureBank(palBackStack);
				} else {
					if (screenFrame == 1) {
						ensureSection(1);

						levelSection = 1;
					} else {
						if (screenFrame == 2) {
							if (screenId == 20) {
								messageId = 65536;
							} else {
								messageId = 65537;
							}
						} else {
							if (screenFrame == 3) {
								if (screenId == 21) {
									loadSoundGroup(0);
								}
							}
						}
						
					}
				}
			} else {
				
				if (screenFrame == 4) {
					pageStart = 0;
					nextPageStart = 0;
					
					if (screenId == 20) {
						musicTrack = 7;
					} else {
						musicTrack = 0;
					}
				}
				busy = 0;
				int yPos = 0;
				if (screenId == 20) {
					yPos = 29;
					drawSprite(66, 14, 327680, this.screenGraphics);
				}
				
				if (redrawRequired == 1) {
					buildMenuImage(messageId, 132, 161 - yPos);
					redrawRequired = 0;
					
					if (nextPageStart != 0) {
						setLabels(getString(4), null);
					} else {
						setLabels(getString(2), null);
					}
				}
				
				if ((keysPressed & 0x2010) != 0) {
					pageStart = nextPageStart;
					// A further page rebuilds the image from nextPageStart.
					if (pageStart != 0) {
						menuImage = null;
						redrawRequired = 1;
					} else {
						unloadSection(1);
						if (screenId == 21) {
							nextScreenId = 22;
						} else {
							// Screen 20 starts a new game and play; screen 21 continues to screen
							// 22.
							initGame();
							nextScreenId = 0;
						}
					}
				}
			}
		} else if (screenId == 22) {
			if (screenFrame == 0) {
				setLabels(getString(2), null);
			}
			drawSprite(66, 80, 393216, this.screenGraphics);
			if ((keysPressed & 0x2010) != 0) {
				// Screen 22 leaves for screen 19 on select.
				nextScreenId = 19;
			}
		} else if (screenId == 23) {
			
			if (screenFrame == 0 && screenPhase == 0) {
				setLabels(null, null);
				pageStart = 0;
				nextPageStart = 0;
			} else {
				if (screenFrame == 2) {
					setLabels(getString(2), null);
					
				} else {
					if (screenFrame > 2 && playerState != 400) {
						musicTrack = -1;
					}
				}
			}
			/* Drawing the score */
			if (menuImage == null) {
				// The text for screen 23 shows bonusPoints through '&1'.
				labels[0] = new StringBuffer();
				labels[0].append(bonusPoints);
				buildMenuImage(12, 128, 146);
			}
			
			if ((keysPressed & 0x2010) != 0) {
				
				// The points add up in playerStats[1]. Passing playerStats[2] loads the next node and
				// shows text 13 on screen 17.
				playerStats[1] += bonusPoints;
				if (playerStats[1] > playerStats[2]) {
					loadNode(playerStats[0] + 1);
					messageId = 13;
					nextScreenId = 17;
				} else {
					nextScreenId = 0;
				}
			}
		} else if (screenId == 12 || screenId == 13) {
			
			if (screenFrame == 0 && screenPhase == 0) {
				setLabels(getString(5), getString(6));
				confirmed = 0;
				
			}
			
			if (screenFrame > 2 && messageId == 10 && playerState != 400) {
				musicTrack = -1;
			}
			// Confirmation screens offer a single item, so select confirms and back cancels.
			menuResult = selectMenuItem(this.getMenuItems(messageId), 0, 1);
			
			// Back returns to the screen that asked, with confirmed 0.
			if (screenPhase == 1) {
				if (menuResult == -1) {
					nextScreenId = returnScreenId;
					confirmed = 0;
					
				} else {
					if (menuResult == 0) {
						// A confirmTarget of -1 sets host.runState to 0 instead of moving to
						// another screen. confirmed 1 records the confirmation for the next
						// screen.
						if (confirmTarget == -1) {
							host.runState = 0;
							
						} else {
							nextScreenId = confirmTarget;
						}
						confirmed = 1;
					}
				}
			}
			
		} else if (screenId == 10) {
			if (screenFrame == 0 && screenPhase == 0) {
				setLabels(getString(2), getString(3));
			}
			
			// Screen 10 is the options menu: item 0 opens screen 11, item 1 the music screen 15,
			// item 2 the language screen 14.
			menuResult = selectMenuItem(getMenuItems(2), 0, getMenuItems(2).length);
			if (menuResult == -1) {
				nextScreenId = 8;
			} else {
				if (menuResult == 2) {
					nextScreenId = 14;
				} else {
					if (menuResult == 0) {
						nextScreenId = 11;
					} else {
						if (menuResult == 1) {
							nextScreenId = 15;
						}
					}
				}
			}
			
		} else if (screenId == 11) {
			if (screenFrame == 0 && screenPhase == 0) {
				setLabels(getString(2), getString(3));
				
				
			}
			
			// Screen 11 shows one of two help texts on screen 16.
			menuResult = selectMenuItem(getMenuItems(4), 0, getMenuItems(4).length);
			
			if (menuResult == -1) {
				nextScreenId = 10;
			} else {
				if (menuResult == 0) {
					messageId = 196608;
					nextScreenId = 16;
				} else {
					if (menuResult == 1) {
						messageId = 196610;
						nextScreenId = 16;
					}
				}
			}
		} else if ((screenId == 16 || screenId == 17 || screenId == 24)) {/* Text message */
			
			if (screenFrame == 0 && screenPhase == 0) {
				
				pageStart = 0;
				nextPageStart = 0;
				
				
				if (screenId == 24) {
					saveState();
					nextScreenId = 17;
					// Screen 24 saves and then turns into screen 17 in place. Setting screenId
					// and nextScreenId to the same value keeps the check at the end of the frame from
					// starting a leaving sequence.
					screenId = 17;
					messageId = 17;
				} else {
					// Message screens need text section 3, which is unloaded again when they
					// close.
					ensureSection(3);
				}
				
			}
			
			if (messageId == 13) {
				if (playerState != 400) {
					musicTrack = -1;
				}
			}
			
			// The image is rebuilt for each page, since the branch below clears menuImage when
			// moving on.
			if (menuImage == null || redrawRequired == 1) {
				buildMenuImage(messageId, 128, 146);
				if (nextPageStart != 0) {
					setLabels(getString(4), null);
				} else {
					setLabels(getString(2), null);
				}
				
				redrawRequired = 0;
			}
			
			if (screenPhase == 1) {
				if ((keysPressed & 0x2010) != 0) {
					pageStart = nextPageStart;
					if (pageStart != 0) {
						menuImage = null;
					} else {
						if (screenId == 17) {
							// Screen 17 returns to play; screen 16 returns to the screen that
							// opened it.
							nextScreenId = 0;
						} else {
							nextScreenId = returnScreenId;
						}
						unloadSection(3);
					}
				}
			}
		}
		
		// Without a play screen underneath, flags 2 and 1 add frame decoration.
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
		
		if (screenPhase == 2) {
			if (screenFrame == 1) {
				
				// The counter goes to -1 so the increment below starts the new screen at 0 in the
				// entering state. returnScreenId keeps the old screen so back and message screens can
				// return to it.
				returnScreenId = screenId;
				screenId = nextScreenId;
				screenFrame = -1;
				
				screenPhase = 0;
				menuCount = 0;
				menuImage = null;
			}
		}
		
		// screenFrame counts frames within the current phase.
		screenFrame++;
		
		// Screen 0 hands over to the play screens: the clip and labels are reset and setupPending
		// makes the play screen set its labels again.
		if (screenId == 0) {
			screenGraphics.setClip(0, 0, 132, 161);
			setClip(0, 0, 132, 161);
			releaseMenuImage();
			setLabels(null, null);
			screenFrame = 0;
			setupPending = 1;
			resetKeys();
			return;
		}
		
		// A requested change saves the cursor for this screen and starts the leaving phase.
		if (nextScreenId != screenId) {
			
			savedCursors[screenId] = cursor;
			
			if (screenPhase != 2) {
				
				screenPhase = 2;
				screenFrame = 0;
				return;
			}
			
		} else {
			
			// A cursor move is picked up here, and the next frame builds the new item's image.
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
		// A new game starts at node 0 with full stats from nodeTable.
		loadNode(0);
		// playerStats needs at least 18 entries. Entry 11 starts at 1 and entries 12..16 are
		// cleared.
		playerStats[11] = 1;
		for (int i = 1; i < 6; i++) {
			playerStats[11 + i] = 0;
		}
		
		playerStats[7] = 0;
		playerStats[8] = 0;
		playerStats[10] = 0;
		playerStats[17] = 0;
		// Clears every item count.
		clearItems(1);
		updateStats();
	}


    // Menu and screen-state handling, item use, HUD drawing, and saving and loading of game
    // state.

    /**
     * The three tables hold 6 entries, so playerStats[10] to [16] must be 0..5. Slot 9 sums
     * defenceTable over playerStats[12] to [16].
     */
    private final void updateStats()
    {
        // Entry 7 comes from attackTable by entry 11, and entry 8 from magicTable by entry 10.
        playerStats[7] = attackTable[playerStats[11]];
        playerStats[8] = magicTable[playerStats[10]];
        int sum = 0;
        for(int k = 1; k < 6; ++k)
        {
            sum += defenceTable[playerStats[11 + k]];
        }
        playerStats[9] = sum;
    }

    /**
     * nodeTable holds 10 nodes of 3 ints, so i is 0..9.
     */
    private final void loadNode(int i)
    {
        // Sets node i: stats 3/4 and 5/6 are filled to the node's maxima, points restart at 0, and
        // entry 2 holds the points needed. Current values 3 and 5 are also copied into
        // battleStats.
        playerStats[0] = i;
        final int idx = i * 3;
        playerStats[3] = battleStats[3] = nodeTable[idx + 1];
        playerStats[4] = nodeTable[idx + 1];
        playerStats[5] = battleStats[5] = nodeTable[idx + 2];
        playerStats[6] = nodeTable[idx + 2];
        playerStats[1] = 0;
        playerStats[2] = nodeTable[idx + 0];
    }

    /**
     * Draws n with digit sprites and no leading zeros, up to five digits, and returns the x after
     * the last digit. Phase bit 1 jitters the digits; bit 2 adds a plus sign before a positive
     * number.
     */
    private final int drawNumber(int dx, int dy, int n, int phase)
    {
        int offX = 0;
        int offY = 0;
        if((phase & 1) != 0)
        {
            // The jitter is -1, 0 or 1, since the remainder of nextInt keeps its sign.
            offY = random2.nextInt() % 2;
        }
        // A negative number gets a minus sprite and is drawn as its absolute value.
        if(n < 0)
        {
            drawSprite(dx + offY, dy - offY, 2031616, screenGraphics); //dash
            dx += 5;
            n = -n;
        }
        else if((phase & 2) != 0 && n > 0)
        {
            drawSprite(dx + offY, dy - offY, 2031617, screenGraphics); //PLUS
            dx += 7;
        }
        int v = n;
        // Divisors 10000 to 1. A digit is drawn once n reaches the divisor, and a lone 0 is drawn
        // for n 0. Example: 305 draws 3, 0, 5 and moves 21 pixels.
        for(int d = 10000; d > 0; d /= 10)
        {
            final int p = v / d;
            v %= d;
            if(n >= d || d == 1 && n == 0)
            {
                drawSprite(dx + offY, dy - offY, 2031618 + p, screenGraphics);
                dx += 7;
            }
            // The jitter flips sign every position, so neighbouring digits move opposite ways.
            offY = -offY;
        }
	return dx;
    }

    /**
     * Draws a filled frame: width rounded up to a multiple of 4 and height to a multiple of 5,
     * centred on the box asked for. Returns the y just below the bottom edge. Example: y 8, width
     * 112, height 15 keep their size and return 28.
     */
    private final int drawFrame(int x, int y, int w, int h)
    {
        final int w0 = w;
        w += 3;
        final int kw = w / 4;
        w = kw * 4;
        final int h0 = h;
        h += 4;
        final int kh = h / 5;
        h = kh * 5;
        x -= (w - w0) >> 1;
        y -= (h - h0) >> 1;
        screenGraphics.setColor(184, 136, 0);
        screenGraphics.fillRect(x, y, w, h);
        int i = 0;
        for(; i < w; i += 4)
        {
            drawSprite(x + i, y, 2228227, screenGraphics);
            drawSprite(x + i, y + h, 2228228, screenGraphics);
        }
        int j = 0;
        for( ; j < h; j += 5)
        {
            drawSprite(x, y + j, 2228225, screenGraphics);
            drawSprite(x + w, y + j, 2228230, screenGraphics);
        }
        // After the loops i and j equal the rounded size, so the corners land on the far edges.
        drawSprite(x, y, 2228224, screenGraphics);
        drawSprite(x + i, y, 2228229, screenGraphics);
        drawSprite(x, y + j, 2228226, screenGraphics);
        drawSprite(x + i, y + j, 2228231, screenGraphics);
        return y + j + 5;
    }

    /**
     * which must have at least one bit set, or the search for its lowest bit never ends.
     * toolbarMask is the mask of toolbar entries shown, and activeBit starts on the lowest of them.
     */
    private final void openToolbar(int which)
    {
        // The search for the lowest set bit starts at bit 1.
        toolbarMask = which;
        activeBit = 1;
        while((activeBit & toolbarMask) == 0)
        {
            activeBit <<= 1;
        }
        // setupPending makes updateToolbar set its labels on the first update.
        setupPending = 1;
        toolbarOpen = 1;
        // Keys are cleared so the key that opened the toolbar does not act in it.
        resetKeys();
    }

    private final void updateToolbar()
    {
        // The labels are set once per opening.
        if(setupPending == 1)
        {
            setLabels(getString(2),getString(3));
            setupPending = 0;
        }
        // The toolbar reads the menu key table.
        keyMap = menuKeys;
        // Key bit 1 moves to the next lower enabled entry.
        if((keysPressed & 1) != 0)
        {
            // Any enabled bit below the current one means move down to the nearest such bit.
            // Otherwise wrap to bit 64, which the mask from updatePlay always contains.
            if((activeBit - 1 & toolbarMask) != 0)
            {
                do
                {
                    activeBit >>= 1;
                }
                while((activeBit & toolbarMask) == 0);
            }else{
                activeBit = 64;
            }
        }else if((keysPressed & 2) != 0)
        {
            // The masked value keeps the enabled bits from activeBit up; it exceeds activeBit only
            // if a higher bit is enabled.
            if(activeBit < (toolbarMask & ~(activeBit - 1)))
            {
                do
                {
                    activeBit <<= 1;
                }
                while((activeBit & toolbarMask) == 0);
            }else{
                activeBit = 1;
            }
        }else if((keysPressed & 0x2010) != 0)
        {
            // Bit 64 asks whether to quit, and confirmTarget -1 ends the loop when confirmed. Bit
            // 32 asks about leaving to screen 19, bit 4 about saving through screen 24, bit 1
            // opens status and bit 2 the items.
            if(activeBit == 64)
            {
                nextScreenId = 13;
                screenId = 13;
                confirmTarget = -1;
                messageId = 6;
                returnScreenId = 0;
            }else if(activeBit == 32)
            {
                nextScreenId = 13;
                screenId = 13;
                confirmTarget = 19;
                messageId = 7;
                returnScreenId = 0;
                toolbarOpen = 0;
            }else if(activeBit == 4)
            {
                nextScreenId = 13;
                screenId = 13;
                confirmTarget = 24;
                messageId = 11;
                returnScreenId = 0;
                toolbarOpen = 0;
            }else if(activeBit == 1)
            {
                nextPlayScreen = 2;
                toolbarOpen = 0;
            }else if(activeBit == 2)
            {
                nextPlayScreen = 3;
                toolbarOpen = 0;
            }else if(activeBit == 8)
            {
                // Bits 8 and 16 are one toggle: choosing either swaps it for the other in the mask
                // and sets musicOn to match.
                toolbarMask &= ~activeBit;
                activeBit = 16;
                soundBit = 16;
                toolbarMask |= activeBit;
                musicOn = 0;
            }else if(activeBit == 16)
            {
                toolbarMask &= ~activeBit;
                activeBit = 8;
                soundBit = 8;
                toolbarMask |= activeBit;
                musicOn = 1;
            }
        }else if((keysPressed & 0x80) != 0)
        {
            toolbarOpen = 0;
        }
        // updatePlay returns before its own key handling while the toolbar is open, so the queue
        // is replayed here.
        advanceKeyQueue();
        // On closing, the keys are cleared and flags bit 4 is set, so a running battle shifts its
        // timers over the time spent in the toolbar.
        if(toolbarOpen == 0)
        {
            setupPending = 1;
            flags |= 4;
            resetKeys();
        }
    }

    /**
     * Draws the toolbar frame and the enabled entries left to right, 16 pixels apart, with the
     * highlighted one boxed.
     */
    private final void drawToolbar()
    {
        drawFrame(10, 143, 112, 11);
        int bit = 1;
        int x = 15;
        for(int n = 0; n < 7; bit <<= 1, n++)
        {
            if(( toolbarMask & bit ) != 0)
            {
                if(activeBit == bit)
                {
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.fillRect(x, 144, 11, 11);
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(x - 1, 143, 12, 12);
                }
                drawSprite(x, 154, 2162695 + n, screenGraphics);
                x += 16;
            }
        }
    }

    /**
     * Draws the status bars for the given stats at the bottom (slot 0) or top
     * (slot 1) of the screen; variant 1 makes the panel shake.
     */
    private final void drawStatBars(int variant, int[] stats, int slot)
    {
        if(variant == 1)
        {
            // Shaking moves the bars by -1, 0 or 1 pixel.
            variant = random2.nextInt() % 2;
        }
        int baseY = 161;
        int baseIndex;
        if(slot == 1)
        {
            baseY = 0;
            baseIndex = 8;
        }else{
            baseIndex = 0;
        }
        // The first bar is 35 pixels at full; 30 of 60 draws 17.
        int i = stats[3] * 35;
        i /= stats[4];
        // the bar blinks once it is down to a fifth
        if(stats[3] > stats[4] / 5 || (worldTick >> 2 & 1) == 0)
        {
            drawSpriteClamped(66 - variant, baseY + variant, baseIndex + 1900549, screenGraphics, backBuffer, 0, 0, i, 3);
        }
        i = stats[5];
        // The second bar is 23 pixels at full and is skipped when its maximum is 0.
        if(stats[6] != 0)
        {
            i *= 23;
            i /= stats[6];
            drawSpriteClamped(66 - variant, baseY + variant, baseIndex + 1900550, screenGraphics, backBuffer, 0, 0, i, 2);
        }
        for(int i1 = 0; i1 < 5; i1++)
        {
            drawSprite(66 - variant, baseY + variant, baseIndex + 1900544 + i1, screenGraphics);
        }
        // The third bar shows points toward the next node, 29 pixels at full.
        i = stats[1] * 29 / stats[2];
        drawSpriteClamped(66 - variant, baseY + variant, baseIndex + 1900551, screenGraphics, backBuffer, 0, 0, i, 1);
    }

    /**
     * Starts opening the dialog panel with text labelIndex and sprite animIndex from its first
     * page.
     */
    private final void openPanel(int labelIndex, int animIndex)
    {
        panelTextId = labelIndex;
        panelSprite = animIndex;
        panelState = 0;
        panelHeight = 0;
        panelTextStart = 0;
        panelTextNext = 0;
    }

    /**
     * Advances the panel one frame and returns its state. Opening grows by 1 plus half the gap to
     * 60: 0, 31, 46, 54, 58, 60, then one more call marks it shown.
     */
    private final int stepPanel()
    {
        if(panelState == 0)
        {
            panelHeight += 1 + (60 - panelHeight >> 1);
            if(panelHeight > 60)
            {
                panelHeight = 60;
                panelState = 1;
            }
            setupPending = 1;
        } else
        if(panelState == 1)
        {
            if(setupPending == 1)
            {
                setLabels(getString(2), null);
                setupPending = 0;
            }
            if((keysPressed & 0x2010) != 0)
            {
                // A non-zero panelTextNext (set by drawPanelText from getTextNext) means more text: scroll
                // to it instead of closing.
                if(panelTextNext != 0)
                    panelTextStart = panelTextNext;
                else
                    panelState = 2;
            }
        } else
        if(panelState == 2)
        {
            // Closing shrinks by 2 plus half the distance below 60: 60, 58, 55, 51, 45, 36, 22, 1,
            // then closed.
            panelHeight -= 2 + (60 - panelHeight >> 1);
            if(panelHeight <= 0)
            {
                panelHeight = 0;
                panelState = 3;
                setupPending = 1;
            }
        }
        return panelState;
    }

    /**
     * Draws the panel rising from the bottom edge: sprite, corners, border and one page of text.
     */
    private final void drawPanelText(Graphics g)
    {
        // The panel is panelHeight px tall and rises from the bottom edge at 161.
        int scrollY = 161 - panelHeight;
        int dx = 0;
        int graphicId;
        if((graphicId = panelSprite) != -1)
        {
            // A negative sprite code is drawn mirrored against the right edge.
            if(graphicId < 0)
            {
                graphicId = -graphicId;
                dx = 132 - spriteWidth(graphicId);
            }
            drawSprite(dx, scrollY, graphicId, g);
        }
        g.setColor(0xFFF400);
        drawSprite(0, scrollY, 2293769, g); //tlCorner
        drawSprite(132, scrollY, 2293770, g); //TRCorner
        drawSprite(0, scrollY + 60, 2293771, g); //BLCorner
        drawSprite(132, scrollY + 60, 2293772, g); //BRCorner
        g.drawRect(0, scrollY, 131, panelHeight - 1);
        setFontStyle(g, 0, 0, 0);
        // Pages of 46 pixels with 15-pixel lines hold three lines each.
        setTextLayout(15, 0xFFF400, 0, 0, 124, 46, panelTextStart);
        // A negative label id makes the text bob one pixel on the parity of framesShown.
        if((graphicId = panelTextId) < 0)
        {
            graphicId = -graphicId;
            scrollY += framesShown & 1;
        }
        final char zStr[] = getString(graphicId);
        // Flags 7 draw the text outlined, centred on 30 pixels below the panel top, and paged.
        drawWrappedText(zStr, 4, 30 + scrollY, 20, 7);
        panelTextNext = getTextNext();
    }

    private final void updateItemBag()
    {
        keyMap = menuKeys;
        if(setupPending == 1)
        {
            setLabels(null, getString(3));
            setupPending = 0;
        }
        // 0 means the bag is open and nothing was used this frame.
        itemBag = 0;
        // Any of keys 0x10, 0x20 or 0x80, or busy set, leaves the item panel.
        if((keysPressed & 0xb0) == 0 && busy == 0)
        {
            if((keysPressed & 1) != 0)
            {
                itemBag = 1;
            } else
            if((keysPressed & 2) != 0)
            {
                itemBag = 2;
            }
            if(itemBag != 0)
            {
                // Left uses count ownedItems[5] on the shownStats[3]/[4] current/max pair; right uses
                // ownedItems[6] on the [5]/[6] pair.
                final int countIdx = 5 + ( itemBag - 1 );
                final int statIdx = 3 + ( itemBag - 1 ) * 2;
                if(ownedItems[countIdx] > 0)
                {
                    // Nothing is used when the stat is already at its maximum.
                    if(shownStats[statIdx] != shownStats[statIdx + 1])
                    {
                        if(itemBag - 1 == 0) //LEFT
                        {
                            // Example: 10 of a maximum of 60 becomes 40 on the left side; the
                            // right side adds 40, and both are capped at the maximum.
                            shownStats[statIdx] += shownStats[statIdx + 1] >> 1;
                        } else //right
                        {
                            shownStats[statIdx] += 40;
                        }
                        if(shownStats[statIdx] > shownStats[statIdx + 1])
                        {
                            shownStats[statIdx] = shownStats[statIdx + 1];
                        }
                        ownedItems[countIdx]--;
                    }
                }
            }
            // updatePlay returns early while the bag is open, so keys are updated here.
            updateKeyEdges();
        } else
        {
            setupPending = 1;
            itemBag = -1;
            resetKeys();
            // Closing sets flags bit 4, so a battle shifts its timers over the time spent in the
            // bag.
            flags |= 4;
        }
    }

    /**
     * Draws the bag strip across the middle of the screen, highlights the used third (the middle
     * one when none was used) and shows the two item counts.
     */
    private final void drawItemBag()
    {
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 72, 132, 16);
        screenGraphics.setColor(0x7F7F7F);
        int bx = 44;
        if(itemBag == 1)
            bx = 0;
        else
        if(itemBag == 2)
            bx = 88;
        screenGraphics.fillRect(bx, 72, 44, 16);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawLine(0, 72, 132, 72);
        screenGraphics.drawLine(0, 87, 132, 87);
        drawSprite(4, 74, 2097168, screenGraphics);
        drawSprite(4, 74, 2097170, screenGraphics);
        drawNumber(16, 72 + 12, ownedItems[5], 0);
        drawSprite(116, 74, 2097168, screenGraphics);
        drawSprite(116, 74, 2097169, screenGraphics);
        bx = 116 - 5;
        // A two-digit count starts one digit further left, so it stays right-aligned.
        if(ownedItems[6] > 9)
            bx -= 7;
        drawNumber(bx, 72 + 12, ownedItems[6], 0);
    }

    private final void updatePlay()
    {
        // The toolbar and the bag take all input while open.
        if(toolbarOpen == 1)
        {
            updateToolbar();
            return;
        }
        if(itemBag != -1)
        {
            updateItemBag();
            return;
        }
        // A screen change ends the old screen before starting the new one. Order matters:
        // leavePlayScreen still sees the old playScreen.
        if(nextPlayScreen != playScreen)
        {
            resetKeys();
            toolbarOpen = 0;
            leavePlayScreen();
            enterPlayScreen();
        }
        updatePlayScreen();
        // The soft-key checks below run only on the play screens proper, with no loading in
        // progress.
        if(screenId != 0 || busy != 0)
        {
            return;
        }
        if((keysPressed & 0x80) != 0)
        {
            // Reference comparison: it matches only when rightLabel holds the very array
            // returned by getString.
            if(rightLabel == getString(7))
            {
                if(musicOn == 0)
                    soundBit = 16;
                else
                    soundBit = 8;
                // Bits 1, 2, 32 and 64 are always offered, which the wrap-around in updateToolbar
                // relies on. saveBit and soundBit add the rest, with soundBit matching the
                // current music setting.
                openToolbar(0x3 | 96 | saveBit | soundBit);
            } else
            if(rightLabel == getString(0))
                pausePending = 1;
        }
        // Key bit 0x20 opens the item bag.
        if((keysPressed & 0x20) != 0)
        {
            resetKeys();
            itemBag = 0;
            setupPending = 1;
        }
    }

    /**
     * Runs the setup of the play screen just switched to.
     */
    private final void enterPlayScreen()
    {
        if(playScreen == 4)
            enterBattle();
        else
        if(playScreen == 1)
           enterWorld();
        else
        if(playScreen == 5)
            enterArena();
        else
        if(playScreen == 3)
            enterItemsScreen();
        else
        if(playScreen == 2)
            enterStatusScreen();
    }

    /**
     * Updates the active play screen; each update returns the play screen wanted for the next
     * frame. Keys are then updated from the held bits.
     */
    private final void updatePlayScreen()
    {
        if(playScreen == 4)
        {
            nextPlayScreen = updateBattle();
        } else
        if(playScreen == 1)
        {
            nextPlayScreen = updateWorld();
        } else
        if(playScreen == 5)
        {
            nextPlayScreen = updateArena();
        } else
        if(playScreen == 3)
        {
            nextPlayScreen = updateItemsScreen();
        } else
        if(playScreen == 2)
        {
            nextPlayScreen = updateStatusScreen();
        }
        updateKeyEdges();
    }


    private final void leavePlayScreen()
    {
        // Leaving screen 4 settles the score before playScreen is overwritten.
        if(playScreen == 4)
        {
            computeScore();
        }
        playScreen = nextPlayScreen;
    }

    /**
     * Draws the active play screen; updateScreen also calls this to draw the game under a message.
     */
    private final void drawPlayScreen()
    {
        if(playScreen == 4)
        {
            drawBattle();
        } else
        if(playScreen == 1)
        {
            drawWorld();
        } else
        if(playScreen == 5)
        {
            drawArena();
        } else
        if(playScreen == 3)
        {
            drawItemsScreen();
        } else
        if(playScreen == 2)
        {
            drawStatusScreen();
        }
    }

    /**
     * Save layout in progressData: 0 levelRow, 1 storyProgress, 2 and 6 playerX and playerY, 0x0A
     * 18 ints, 0x52 42 item counts as bytes, 0x7C entryCount, 0x80 states, 0x180 positions, 0x380
     * items, 0x480 areaCount, 0x484 flags, 0x584 areaParam, and 0x784 the keyed-entry count. Those
     * regions hold at most 256 entries and 256 areas.
     */
    private final void saveState()
    {
        // Counts the entries whose positions are stored separately.
        byte idx = 0;
        progressData[0] = (byte)levelRow;
        progressData[1] = (byte)storyProgress;
        writeInt(playerX, progressData, 2);
        writeInt(playerY, progressData, 6);
        for(int i = 0; i < 18; i++)
        {
            writeInt(playerStats[i], progressData, 0xa + (i << 2));
        }
        for(int i = 0; i < 42; i++)
        {
            progressData[ 0x52 + i ] = (byte)ownedItems[i];
        }
        writeInt(entryCount, progressData, 0x7c);
        if(entryCount != 0)
        {
            System.arraycopy(entryState, 0, progressData, 0x80, entryCount);
            for(int i = 0; i < entryCount; i++)
            {
                writeShort(entryPositions[i], progressData, 0x180 + (i << 1));
                int def[];
                // Entries of a type with flag 0x400 also store their position. The two position
                // areas each hold 16 shorts, so 16 such entries fit.
                if(( ( def = entryDefs[entryTypes[i]])[2] & 0x400) != 0)
                {
                    progressData[0x785 + idx] = (byte)i;
                    writeShort(entryPosX[i], progressData, 0x795 + 2 * idx);
                    writeShort(entryPosY[i], progressData, 0x7b5 + 2 * idx);
                    idx++;
                }
            }
            System.arraycopy(entryItem, 0, progressData, 0x380, entryCount);
        }
        progressData[0x784] = idx;
        writeInt(areaCount, progressData, 0x480);
        if(areaCount != 0)
        {
            System.arraycopy(areaFlags, 0, progressData, 0x484, areaCount);
            for(int i = 0; i < areaCount; i++)
                writeShort(areaParam[i], progressData, 0x584 + (i << 1));

        }
        // The whole state goes into the record along with the settings.
        saveGame();
    }

    /**
     * Restores the play state saved by saveState. The level's own arrays must already be loaded,
     * since only changes are written into them.
     */
    private final void loadState()
    {
        playerX = readInt(progressData, 2);
        playerY = readInt(progressData, 6);
        for(int i = 0; i < 18; i++)
        {
            playerStats[i] = readInt(progressData, 0xa + (i << 2));
        }
        for(int i = 0; i < 42; i++)
        {
            ownedItems[i] = progressData[0x52 + i];
        }
        // The arena restores only stats and items, because no level data is loaded there.
        if(playScreen == 5)
        {
            return;
        }
        entryCount = readInt(progressData, 0x7c);
        if(entryCount != 0)
        {
            System.arraycopy(progressData, 0x80, entryState, 0, entryCount);
            for(int i = 0; i < entryCount; i++)
            {
                entryPositions[i] = readShort(progressData, 0x180 + (i << 1));
            }
            System.arraycopy(progressData, 0x380, entryItem, 0, entryCount);
        }
        final int j;
        // Moved entries get their saved positions back.
        if((j = progressData[0x784]) != 0)
        {
            int k = j;
            while(k > 0)
            {
                k--;
                final int i1 = (progressData[0x785 + k] + 256) & 0xff;
                entryPosX[i1] = readShort(progressData, 0x795 + 2 * k);
                entryPosY[i1] = readShort(progressData, 0x7B5 + 2 * k);
            }

        }
        areaCount = readInt(progressData, 0x480);
        if(areaCount != 0)
        {
            System.arraycopy(progressData, 0x484, areaFlags, 0, areaCount);
            for(int i = 0; i < areaCount; i++)
            {
                areaParam[i] = readShort(progressData, 0x584 + (i << 1));
                // Type 18 is not saved, so areaTypes must already hold the level's data. When its
                // flag 4 is set it is marked active again and its action is queued.
                if((areaTypes[i] + 256 & 0xff) == 18
                        && (areaFlags[i] & 4) != 0)
                {
                    areaFlags[i] |= 1;
                    startEvent(i << 8 | 0x80, 1);
                }
            }

        }
    }

    /**
     * itemTable holds two ints per item, and the odd one has the packed flags. Argument 1 clears
     * every count; otherwise only items with flag 0x4000000 are cleared.
     */
    private final void clearItems(int i)
    {
        // The flag word of item j is at itemTable[2j + 1].
        int id = 1;
        for(int j = 0; j < 42; j++)
        {
            if(i == 1 || (itemTable[id] & 0x4000000) != 0)
            {
                ownedItems[j] = 0;
            }
            id += 2;
        }

    }

    private final void enterItemsScreen()
    {
        // The labels and cached picture are built on the next update.
        setupPending = 1;
    }

    /**
     * Key 0x2000 leaves for screen 4 when flag 0x10 is clear, else 5 if arenaState is set, else
     * 1. Returns 3 to stay.
     */
    private final int updateItemsScreen()
    {
        if(setupPending == 1)
        {
            setLabels(getString(1), getString(7));
            setupPending = 0;
            itemsDirty = 1;
        }
        keyMap = menuKeys;
        if((keysPressed & 0x2000) != 0 )
        {
            if((flags & 0x10) == 0)
                return 4;
            if(arenaState != 0)
            {
                return 5;
            } else
            {
                return 1;
            }
        }
        return 3;
    }

    /**
     * Draws the items screen from a cached picture, rebuilt only when itemsDirty is 1, then the
     * stat bars on top.
     */
    private final void drawItemsScreen()
    {
        if(itemsDirty == 1)
        {
            Graphics bg = screenGraphics;
            screenGraphics = screenCache.getGraphics();
            setClip(0, 0, 132, 161);
            screenGraphics.setClip(0, 0, 132, 161);
            // Background tiled from 16-pixel sprites.
            for(int y = 0; y < 161; y += 16)
            {
                for(int x = 0; x < 132; x += 16)
                {
                    drawSprite(x, y, 2097202, screenGraphics);
                }

            }

            // Five item slots with their counts; an empty slot shows only its frame.
            for(int i = 0; i < 5; i++)
            {
                drawSprite(4, 43 + i * 12, 2097168, screenGraphics);
                if(ownedItems[0 + i] != 0)
                {
                    drawSprite(4, 43 + i * 12, 2097152 + i, screenGraphics);
                    drawNumber(16, 43 + 10 + i * 12, ownedItems[0 + i], 0);
                }
            }

            // Six equipment positions. shownStats[11 + i] chooses a level sprite and also how many
            // overlay sprites are stacked.
            for(int i = 0; i < 6; i++)
            {
                drawSprite(49, 43, 2097157 + i, screenGraphics);
                int k = 0;
                if((k = shownStats[11 + i]) != 0)
                {
                    drawSprite(49 - spriteOffsetX(2097157 + i), 43 - spriteOffsetY(2097157 + i), 2097172 + i * 5 + (k - 1), screenGraphics);
                }
                for(; k != 0; k--)
                {
                    drawSprite(49 - spriteOffsetX(2097157 + i), 43 - spriteOffsetY(2097157 + i), 2097163 + k - 1, screenGraphics);
                }
            }

            drawSprite(4, 147, 2097168, screenGraphics);
            drawSprite(4, 147, 2097170, screenGraphics);
            int bx = 10;
            drawNumber(bx + 6, 147 + 10, ownedItems[5], 0);
            drawSprite(116, 147, 2097168, screenGraphics);
            drawSprite(116, 147, 2097169, screenGraphics);
            bx = 111;
            if(ownedItems[6] > 9)
                bx -= 7;
            drawNumber(bx, 147 + 10, ownedItems[6], 0);
            screenGraphics = bg;
            itemsDirty = 0;
        }
        // The cached picture is copied every frame, even when nothing changed.
        screenGraphics.drawImage(screenCache, 0, 0, 0);
        drawStatBars(0, shownStats, 0);
    }

    /**
     * Packed effect word: the low byte indexes shownStats and bits 8 to 15 are the amount. 0x1000000
     * raises the stat to at least the amount; 0x2000000 adds it while the stat is below 99, so it
     * can end past 99. -1 means no effect.
     */
    private final void pickUpItem(int id)
    {
        // Adds one to the count and applies the item's stat effect, then picks a message; a
        // message opens screen 17.
        ownedItems[id]++;
        int packed;
        if((packed = itemTable[id * 2 + 1]) != -1)
        {
            final int delta = packed >> 8 & 0xff;
            if((packed & 0x1000000) != 0)
            {
                if(shownStats[packed & 0xff] < delta)
                {
                    shownStats[packed & 0xff] = delta;
                }
            } else
            if((packed & 0x2000000) != 0)
            {
                if(shownStats[packed & 0xff] < 99)
                {
                    shownStats[packed & 0xff] += delta;
                }
            }
        }
        messageId = -1;
        if(id >= 7 && id <= 11)
        {
            messageId = 20;
        } else
        if(id == 12 || id == 18 || id == 24 || id == 30 || id == 36)
        {
            messageId = 19;
        } else
        if(id > 12)
        {
            messageId = 18;
        }else if(id == 5 || id == 6)
        {
            // The first pickup of item 5 or 6 shows a hint once and saves that it was seen.
            if((tipsSeen & 1) == 0)
            {
                tipsSeen |= 1;
                saveGame();
                messageId = 196609;
            }
        }
        if(messageId != -1)
        {
            nextScreenId = 17;
            screenId = 17;
        }
    }

    /**
     * Uses item id: returns -1 when none is owned, otherwise the count left. Only items with flag
     * 0x10000000 are used up.
     */
    private final int consumeItem(int id)
    {
        if(ownedItems[id] != 0)
        {
            if((itemTable[id * 2 + 1] & 0x10000000) != 0)
                ownedItems[id]--;
            return ownedItems[id];
        } else
        {
            return -1;
        }
    }

    /**
     * Returns the item an entry really gives: -1 stays -1, and an item with flag 0x8000000 that is
     * already owned is replaced by item 5.
     */
    private final byte resolveItem(byte b0)
    {
        if(b0 == -1)
        {
            return -1;
        }
        if((itemTable[b0 * 2 + 1] & 0x8000000) != 0 &&
                ownedItems[b0] != 0)
        {
            return 5;
        } else
        {
            return b0;
        }
    }

    /**
     * Bit 0x10 makes the next enterBattle start a fresh battle.
     */
    private final void resetBattleFlags()
    {
        flags = 0x10;
    }



    private void enterBattle() {
        battleTick = 0;

        // Only reset the objects if flag is set
        if ((flags & 0x10) != 0) {
            // A fresh battle starts with the combo carried over in playerStats[17].
            battleScore = 0L;

            combo = playerStats[17];

            foeCount = 0;
            unitCount = 6;

            // reset score/counters
            bonusPoints = 0;
            hitEffect = 0;
            healEffect = 0;
            burstEffect = 0;
            strikeFlash = 0;

            // time + slots
            gameTime = System.currentTimeMillis();
            int i = 0;

            while (i < 6) {
                slotUnits[i] = null;
                ++i;
            }

            flags = 0;
            i = 0;

            // State 10 marks each record free before the line-up is spawned.
            while (i < 6) {
                units[i][1] = 10;
                ++i;
            }

            i = 0;

            while (i < 6) {
                if (battleUnits[i] != -1) {
                    this.spawnObject(battleUnits[i], i);
                    // Type 13 does not count toward foeCount.
                    if (battleUnits[i] != 13) {
                        ++foeCount;
                    }

                    // Every type that appears is recorded as met.
                    typesMet |= 1 << battleUnits[i];
                }

                ++i;
            }

            // Saves at once, so typesMet is kept.
            this.saveGame();
            foesBeaten = 0;
            updateStats();

            // copy the first 18 entries of playerStats into battleStats
            System.arraycopy(playerStats, 0, battleStats, 0, 18);

            seed = (int) gameTime;

            // init map
            backgroundId = battleBackground;
            ensureBank(backgroundId);
            // ensureBank gets the plain id, and the stored value keeps it in the upper 16 bits.
            backgroundId <<= 16;

            specialsUsed = 0;
            // The count at the start; computeScore later subtracts the count at the end.
            potionsUsed = ownedItems[5];

            chain = 0;
            bestChain = 0;
            attempts = 0;
            strikes = 0;
            hitsTaken = 0;
            bombsBeaten = 0;
            kills = 0;
        } else {
            // Returning to a running battle: bit 4 makes updateBattle shift unit timers over the
            // time away.
            flags |= 4;
        }

        // shownStats now refers to battleStats
        this.shownStats = battleStats;

        // enterBattle always selects track 2.
        musicTrack = 2;
        setupPending = 1;
    }

    /**
     * Assign a random free screen slot to the record; after 60 failed tries
     * the record keeps its current slot.
     */
    private int assignSlot(int[] cell) {
        int tries = 0;

        int slot;
        do {
            // Gives up after 60 draws. When every slot is taken, slotUnits is left unchanged and the
            // record keeps cell[9].
            if (++tries > 60) {
                slot = -1;
                break;
            }
            // The absolute value of the remainder gives a slot from 0 to 5.
            slot = Math.abs(random2.nextInt() % 6);
        } while (slotUnits[slot] != null);

        if (slot == -1) {
            return cell[9];
        } else {
            this.slotUnits[slot] = cell;
            return slot;
        }
    }

    /**
     * Assign the next free screen slot, going round the slots in a fixed order.
     */
    private int assignSlotCyclic(int[] cell) {
        // cell[9] must be 0..5, or the search runs past the end of order. The record's own slot
        // still holds it; the search stops there when no other slot is free, and the record keeps
        // its slot.
        int current = cell[9];

        // This order goes round the 3 x 2 grid: along the top row, then back along the bottom row.
        byte[] order = {0, 1, 2, 5, 4, 3};
        int idx = -1;

        // move pointer to current
        while (true) {
            ++idx;
            if (current == order[idx]) {
                break;
            }
        }

        // choose next free
        do {
            if (++idx > 5) {
                idx = 0;
            }
        } while (this.slotUnits[order[idx]] != null && order[idx] != current);

        this.slotUnits[order[idx]] = cell;
        return order[idx];
    }

    /**
     * Swap the screen slot of a record with the record in the given slot.
     */
    private void swapSlot(int[] cellA, int slotB) {
        // If no record holds slotB, cellB stays cellA, and the record ends up in slotB with both
        // slot entries pointing at it.
        int slotA = cellA[9];

        int[] cellB = cellA;

        for (int idx = 0; idx < unitCount; ++idx) {
            if (units[idx][9] == slotB) {
                cellB = units[idx];
            }
        }

        this.slotUnits[slotB] = cellA;
        this.slotUnits[slotA] = cellB;
        cellA[9] = slotB;
        cellB[9] = slotA;
    }

    /**
     * Spawn a new object of the given type into the given record.
     */
    private void spawnObject(int type, int cell) {
        // Fills record cell with the base values of the type from unitConfigs and places it in a
        // random free slot.
        int[] record = units[cell];
        short[] cfg = unitConfigs[type];

        // basic fields
        record[0] = type;

        // Types 14 and 15 start active with a timer, while other types start appearing.
        if (type == 14 || type == 15) {
            record[1] = 1;
        } else {
            record[1] = 0;
        }

        record[2] = cfg[0];   // hp
        record[3] = cfg[2];   // damage scale (state 5)
        record[4] = cfg[3];   // damage scale (state 6)
        record[5] = cfg[1];   // damage
        record[6] = cfg[4];   // burst damage

        if (type == 14 || type == 15) {
            record[8] = cfg[5];
            record[7] = (int) gameTime;
        } else {
            record[8] = 0;
        }

        record[9] = assignSlot(record);

        record[12] = 0;

        // link index
        if (type != 14 && type != 15) {
            record[13] = -1;
        } else {
            // Types 14 and 15 are linked to the record being processed in updateUnits, which
            // created them.
            record[13] = currentIndex;
        }

        record[10] = 0;
        record[11] = 0;
    }

    /**
     * Update all objects one tick.
     */
    private void updateUnits() {
        // Advances every record one tick through its state: 0 appearing, 1 active, 2 and 3
        // attacking, 4 burst, 5 and 6 struck, 7 recovering, 9 dying, 10 free, 12 waiting, 13 after
        // a swap.
        int stateTime = 0;
        short stateSpread = 0;
        int spawn = 0;
        int mid = 0;

        // Records are processed from the last to the first.
        for (int idx = unitCount - 1; idx >= 0; --idx) {
            this.currentIndex = idx;
            int[] cell;
            if ((cell = units[idx]) != null) {
                int cellState = cell[1];
                boolean trig = false;
                // Milliseconds since the current state started.
                long elapsed = (int) this.gameTime - cell[7];
                // 1 = random slot, 2 = next slot in order, 3 = swap with booster slot
                int slotAction = 0;
                short[] cfg = unitConfigs[cell[0]];

                if (cellState == 0) {
                    // Appearing lasts 8 ticks, then the record becomes active with a fresh timer.
                    ++cell[8];
                    if (cell[8] == 8) {
                        stateTime = cfg[5];
                        stateSpread = cfg[6];
                        trig = true;
                        cellState = 1;
                    }
                } else if (cellState != 5 && cellState != 6) {
                    if (cellState == 7) {
                        // out of hit points
                        if (cell[2] <= 0) {
                            if (cell[0] == 13) {
                                ++this.bombsBeaten;
                                chain = 0;
                            }

                            stateTime = 1000;
                            stateSpread = 1;
                            trig = true;
                            cellState = 9;
                            cell[10] = this.battleTick & 1;
                        } else {
                            // Once recovery ends, the record becomes active and jumps to a random
                            // slot.
                            if (elapsed >= cell[8]) {
                                stateTime = cfg[5];
                                stateSpread = cfg[6];
                                trig = true;
                                cellState = 1;
                                slotAction = 1;
                            }

                            // Types 7 and 8 stay in their slot after recovering.
                            if (cell[0] == 7 || cell[0] == 8) {
                                cell[12] = 0;
                                slotAction = 0;
                            }

                            if (cell[0] == 10 && cell[12] > 3) {
                                cell[12] = 0;
                            }
                        }
                    } else if (cellState == 13) {
                        if (elapsed >= cell[8]) {
                            stateTime = cfg[5];
                            stateSpread = cfg[6];
                            trig = true;
                            cellState = 1;
                        }
                    } else if (cellState == 2) {
                        cellState = 3;
                    } else if (cellState == 3) {
                        stateTime = cfg[5];
                        stateSpread = cfg[6];
                        trig = true;

                        // After an attack, types other than 1, 6 and 7 jump to another slot.
                        if (cell[0] != 1 && cell[0] != 6 && cell[0] != 7) {
                            slotAction = 1;
                        }

                        if (cell[0] == 7 || cell[0] == 8) {
                            cell[12] = 0;
                        }

                        cellState = 1;
                    } else if (cellState == 4) {
                        // A burst waits until the shared effect time has run out.
                        if (this.gameTime - this.effectStart >= this.effectDuration) {
                            stateTime = cfg[5];
                            stateSpread = cfg[6];
                            trig = true;
                            slotAction = 1;
                            cellState = 1;
                            if (cell[0] == 7 || cell[0] == 8) {
                                cell[12] = 0;
                            }
                        }
                    } else if (cellState == 1) {
                        // A strike marker in the record's slot hits it in state 6 with
                        // battleStats[8] as damage. On type 13 it takes combo down by 8, then adds
                        // 1 back.
                        if (this.cooldowns[cell[9]] != -1) {
                            if (cell[0] == 13) {
                                this.comboDelta = -8;
                            }

                            cellState = 6;
                            cell[10] = this.battleStats[8];
                            ++this.comboDelta;

                            ++this.strikes;
                            ++this.chain;
                        } else if (elapsed < cell[8]) {
                            if (cell[0] == 7) {
                                // Type 7 moves to the next slot in the ring every 300 ms during
                                // the first half of its timer.
                                if (elapsed < cell[8] >> 1) {
                                    if (elapsed > 300 * cell[12]) {
                                        ++cell[12];
                                        slotAction = 2;
                                    }
                                } else {
                                    cell[12] = 0;
                                }
                            }

                            // Type 8 jumps every 300 ms in its first half. In the third quarter
                            // cell[12] is 20, which hides it in drawUnit; in the last quarter it
                            // keeps counting up.
                            if (cell[0] == 8) {
                                if (elapsed < cell[8] >> 1) {
                                    if (elapsed > 300 * cell[12]) {
                                        ++cell[12];
                                        slotAction = 1;
                                    }
                                } else if (elapsed < cell[8] - (cell[8] >> 2)) {
                                    cell[12] = 20;
                                } else {
                                    ++cell[12];
                                }
                            }

                            // Types 4 and 5 may jump once, one time in six, after half their time.
                            if ((cell[0] == 4 || cell[0] == 5)
                                    && elapsed > cell[8] >> 1
                                    && cell[12] == 0) {
                                if (Math.abs(random2.nextInt() % 6) == 0) {
                                    slotAction = 1;
                                }

                                ++cell[12];
                            }
                        } else {
                            // what the object does once its time is up
                            int outcome = 1;
                            if (cell[0] == 13) {
                                outcome = 0;
                            }

                            // Type 4 uses up any type 16 record: it jumps into that slot and heals
                            // half its maximum.
                            if (cell[0] == 4) {
                                boolean hasBooster = false;

                                for (int j = 0; j < this.unitCount; ++j) {
                                    if (units[j][1] != 10 && units[j][0] == 16) {
                                        hasBooster = true;
                                        mid = units[j][9];
                                        outcome = 3;
                                        units[j][1] = 10;
                                        cell[10] = cfg[0] >> 1;
                                        cell[2] += cell[10];
                                        if (cell[2] >= cfg[0]) {
                                            cell[2] = cfg[0];
                                        }
                                    }
                                }

                                // With no type 16 present, one time in three type 4 spawns one
                                // into the first free record and jumps instead of attacking.
                                if (!hasBooster && Math.abs(random2.nextInt() % 3) == 0) {
                                    for (int j = 0; j < this.unitCount; ++j) {
                                        if (units[j][1] != 10 && units[j][0] == 16) {
                                            hasBooster = true;
                                        }
                                    }

                                    for (int j = 0; j < this.unitCount; ++j) {
                                        if (units[j][1] == 10 && !hasBooster) {
                                            this.spawnObject(16, j);
                                            hasBooster = true;
                                            outcome = 0;
                                        }
                                    }
                                }
                            }

                            // Type 5 also uses up a type 16, healing 40; otherwise it bursts one
                            // time in four.
                            if (cell[0] == 5) {
                                boolean hasBooster = false;

                                for (int j = 0; j < this.unitCount; ++j) {
                                    if (units[j][1] != 10 && units[j][0] == 16) {
                                        hasBooster = true;
                                        mid = units[j][9];
                                        outcome = 3;
                                        units[j][1] = 10;
                                        cell[10] = 40;
                                        cell[2] += cell[10];
                                        if (cell[2] >= cfg[0]) {
                                            cell[2] = cfg[0];
                                        }
                                    }
                                }

                                if (!hasBooster && Math.abs(random2.nextInt() % 4) == 0) {
                                    outcome = 2;
                                }
                            }

                            if (cell[0] == 11 && Math.abs(random2.nextInt() % 3) == 0) {
                                outcome = 2;
                            }

                            if (cell[0] == 14 || cell[0] == 15) {
                                outcome = 0;
                            }

                            if (cell[0] == 12) {
                                outcome = 2;
                            }

                            if (cell[0] == 16) {
                                outcome = -1;
                            }

                            // From its fourth jump, type 10 attacks with a quarter of its damage.
                            if (cell[0] == 10 && cell[12] > 3) {
                                outcome = 4;
                            }

                            if (outcome == 0) {
                                slotAction = 1;
                                stateTime = cfg[5];
                                stateSpread = cfg[6];
                                trig = true;
                            }

                            // A plain attack adds the record's damage to damageTaken, which
                            // updateBattle applies to the player.
                            if (outcome == 1) {
                                cellState = 3;
                                this.hitEffect = 1;
                                this.damageTaken += cell[5];
                                --this.comboDelta;
                                ++this.hitsTaken;
                            }

                            // A burst lasts exactly 1000 ms, deals the burst damage and starts the
                            // flash overlay.
                            if (outcome == 2) {
                                stateTime = 1000;
                                stateSpread = 1;
                                trig = true;
                                cellState = 4;
                                this.burstEffect = 1;
                                this.damageTaken += cell[6];
                                this.flashFrame = 0;
                                --this.comboDelta;
                                ++this.hitsTaken;
                            }

                            if (outcome == 3) {
                                slotAction = 3;
                                stateTime = cfg[5];
                                stateSpread = cfg[6];
                                trig = true;
                            }

                            if (outcome == 4) {
                                cellState = 3;
                                this.hitEffect = 1;
                                this.damageTaken += cell[5] >> 2;
                                --this.comboDelta;
                                ++this.hitsTaken;
                            }
                        }
                    } else if (cellState == 9) {
                        // After dying, counted types add their points and a kill, and the record
                        // is freed. Types 2 and 13 keep their slot and go on to state 12.
                        if (elapsed >= cell[8]) {
                            if (cell[0] != 13 && cell[0] != 14 && cell[0] != 15 && cell[0] != 16) {
                                ++this.foesBeaten;
                                this.bonusPoints += cfg[14];
                                ++this.kills;
                            }

                            cellState = 10;
                            if (cell[0] != 2 && cell[0] != 13) {
                                this.slotUnits[cell[9]] = null;
                            }

                            if (cell[0] == 2) {
                                stateTime = cfg[5];
                                stateSpread = cfg[6];
                                trig = true;
                                cellState = 12;
                            }

                            if (cell[0] == 13) {
                                cellState = 12;
                            }
                        }
                    } else if (cellState == 12) {
                        if (cell[0] == 2) {
                            if (elapsed > cell[8]) {
                                // After the timer, a one-in-six chance per tick to return as a
                                // fresh type 2, which takes back its foesBeaten. Otherwise the
                                // wait is rerolled. Clearing the slot first lets spawnObject pick
                                // it again.
                                if (Math.abs(random2.nextInt() % 6) == 0) {
                                    this.slotUnits[cell[9]] = null;
                                    this.spawnObject(2, idx);
                                    cellState = 0;
                                    --this.foesBeaten;
                                } else {
                                    stateTime = cfg[5];
                                    stateSpread = cfg[6];
                                    trig = true;
                                }
                            }
                        } else if (cell[0] == 13) {
                            // Type 13 comes back straight away as type 3 in the same record.
                            this.slotUnits[cell[9]] = null;
                            this.spawnObject(3, idx);
                            cellState = 0;
                            // Type 3 counts toward foeCount; type 13 did not.
                            ++this.foeCount;
                        }
                    }
                } else {
                    // hit: remove linked records first
                    if (cell[0] == 12 || cell[0] == 9) {
                        // Types 12 and 9 free their linked helpers when struck.
                        for (int j = 0; j < this.unitCount; ++j) {
                            if (units[j][13] == idx && units[j][1] != 10) {
                                units[j][1] = 10;
                                this.slotUnits[units[j][9]] = null;
                            }
                        }
                    }

                    // Striking a type 15 makes its linked record attack (state 2) unless that one
                    // is itself being struck in state 5.
                    if (cell[0] == 15 && units[cell[13]][1] != 5) {
                        units[cell[13]][1] = 2;
                        this.hitEffect = 1;
                        this.damageTaken += units[cell[13]][5];
                        ++this.hitsTaken;
                    }

                    // State 6 damage is cell[10] * cell[4] / 256; state 5 damage is 1 + cell[10] *
                    // cell[3] / 256. Example: 40 with scale 128 gives 21 in state 5.
                    if (cellState == 6) {
                        stateTime = cfg[12];
                        stateSpread = cfg[13];
                        trig = true;
                        cell[10] = cell[10] * cell[4] >> 8;
                    } else {
                        stateTime = cfg[9];
                        stateSpread = cfg[10];
                        trig = true;
                        cell[10] = 1 + (cell[10] * cell[3] >> 8);
                    }

                    // A damage set by the special attack replaces the computed one once.
                    if (cell[11] != 0) {
                        cell[10] = cell[11];
                        cell[11] = 0;
                    }

                    // Damage dealt is added to the battle score.
                    this.battleScore += cell[10];
                    cell[2] -= cell[10];
                    cellState = 7;
                    if (cell[0] == 11) {
                        // (hp << 7) / max is the share of hit points left in 128ths. Type 11
                        // starts its helper phases below 96 (75%) and below 32 (25%), each time
                        // with a doubled recovery.
                        if (cell[12] == 0 && (cell[2] << 7) / cfg[0] < 96) {
                            ++cell[12];
                            stateTime = cfg[9] << 1;
                        }

                        if (cell[12] == 5 && (cell[2] << 7) / cfg[0] < 32) {
                            ++cell[12];
                            stateTime = cfg[9] << 1;
                        }
                    }
                }

                // Jump to a random free slot and free the old one, unless the record kept its
                // slot.
                if (slotAction == 1) {
                    int oldSlot = cell[9];
                    cell[9] = this.assignSlot(cell);
                    cellState = 1;
                    if (oldSlot != cell[9]) {
                        this.slotUnits[oldSlot] = null;
                    }

                    // Type 10 counts its jumps: from the fourth the next timer is a quarter as
                    // long, and after the tenth the count restarts.
                    if (cell[0] == 10) {
                        ++cell[12];
                        if (cell[12] > 3) {
                            stateTime = cfg[5] >> 2;
                        }

                        if (cell[12] > 9) {
                            cell[12] = 0;
                        }
                    }

                    // type 11 calls in helpers of type 5 in two phases
                    if (cell[0] == 11 && cell[12] != 0) {
                        if (cell[12] == 1) {
                            ++cell[12];

                            for (int k = 0; k < this.unitCount; ++k) {
                                if (units[k][1] == 10 && this.foeCount < 3) {
                                    this.spawnObject(5, k);
                                    ++this.foeCount;
                                }
                            }
                        } else if (cell[12] < 4) {
                            ++cell[12];
                        } else if (cell[12] == 4) {
                            ++cell[12];

                            for (int k = 0; k < this.unitCount; ++k) {
                                if (units[k][1] != 10 && units[k][0] == 5) {
                                    units[k][1] = 10;
                                    this.slotUnits[units[k][9]] = null;
                                    --this.foeCount;
                                }
                            }
                        } else if (cell[12] != 5) {
                            if (cell[12] == 6) {
                                ++cell[12];

                                for (int k = 0; k < this.unitCount; ++k) {
                                    if (units[k][1] == 10 && this.foeCount < 3) {
                                        this.spawnObject(5, k);
                                        ++this.foeCount;
                                    }
                                }
                            } else if (cell[12] < 9) {
                                ++cell[12];
                            } else if (cell[12] == 9) {
                                ++cell[12];

                                for (int k = 0; k < this.unitCount; ++k) {
                                    if (units[k][1] != 10 && units[k][0] == 5) {
                                        units[k][1] = 10;
                                        this.slotUnits[units[k][9]] = null;
                                        --this.foeCount;
                                    }
                                }
                            }
                        }
                    }

                    // Type 12 raises cell[12] each time its hit points fall below another quarter.
                    // The threshold is (3 - cell[12]) * 128 / 4: 96, then 64, then 32.
                    if (cell[0] == 12
                            && (cell[2] << 7) / cfg[0] < (3 - cell[12] << 7) / 4) {
                        ++cell[12];
                    }

                    // After a jump, types 9 and 12 summon linked helpers into free records: type 9
                    // one type 14 when none is linked, type 12 type 15 helpers up to cell[12].
                    if (cell[0] == 9 || cell[0] == 12) {
                        int freeSlot = -1;
                        int linkedCount = 0;

                        for (int k = 0; k < this.unitCount; ++k) {
                            if (units[k][13] == idx && units[k][1] != 10) {
                                ++linkedCount;
                            }

                            if (units[k][1] == 10) {
                                freeSlot = k;
                            }
                        }

                        if (linkedCount != 3 && freeSlot != -1) {
                            if (cell[0] == 9 && linkedCount == 0) {
                                this.spawnObject(14, freeSlot);
                            }

                            if (cell[0] == 12) {
                                for (int k = 0; k < this.unitCount; ++k) {
                                    if (units[k][1] == 10 && linkedCount < cell[12]) {
                                        this.spawnObject(15, k);
                                        ++linkedCount;
                                    }
                                }
                            }
                        }
                    }
                }

                if (slotAction == 2) {
                    int oldSlot = cell[9];
                    cell[9] = this.assignSlotCyclic(cell);
                    cellState = 1;
                    // assignSlotCyclic returns the old slot only when no other is free; then it
                    // stays set.
                    if (oldSlot != cell[9]) {
                        this.slotUnits[oldSlot] = null;
                    }
                }

                // Swapping into the booster's slot leaves the record in state 13 until its timer
                // runs out.
                if (slotAction == 3) {
                    int oldSlot = cell[9];
                    this.swapSlot(cell, mid);
                    cellState = 13;
                    this.slotUnits[oldSlot] = null;
                }

                if (trig) {
                    cell[7] = (int) this.gameTime;
                    // Rolls the next state length as stateTime minus 0 to stateSpread-1, so
                    // stateSpread must not be 0. Example: 800 and 200 give 601..800 ms; 1000 and
                    // 1 give exactly 1000 ms.
                    cell[8] = stateTime - Math.abs(random2.nextInt() % stateSpread);
                }

                // The new state is written back once all branches are done.
                cell[1] = cellState;
            }
        }

    }


	// The battle, menu and result flow logic, together with the drawing of units and the HUD.

	private void drawUnit(int[] unit) {
		int type;

		// State 11 shows only on odd ticks.
		if ((type = unit[1]) == 11 && (battleTick & 1) == 0) {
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
			// neighbouring slots out of step. For example, battleTick 9 in slot 2 gives (2+2)%4 =
			// 0.
			int phase = ((frame = battleTick >> 2) + slot) % 4;
			// Slot s is drawn at column s % 3 and row s / 3.
			x = columnX[slot % 3];
			y = rowY[slot / 3];

			if (type == 7) {
				// A recovering record shakes by up to 2 pixels.
				x += random2.nextInt() % 3;
				y += random2.nextInt() % 3;
			} else if (type == 3) {
				// An attacking record is drawn close to the player, above the middle of the lower
				// row.
				x = columnX[1];
				y = rowY[2] - 30;
			}

			show = 1;

			// An appearing record stays hidden for its first 4 ticks, and an overlay grows over
			// it.
			if (type == 0 && unit[8] >> 1 < 2) {
				show = 0;
			}

			// A dying record breaks into two halves that drift apart: top and bottom halves for
			// even cell[10], left and right halves for odd.
			if (type == 9) {
				show = 0;
				int jitter = random2.nextInt() & 3;
				
				if ((unit[10] & 1) == 0) {
					drawSpriteClamped(x - (spriteWidth(unitSprites[id])>>2) + jitter, y, unitSprites[id], screenGraphics, backBuffer, 0, 0,
							spriteWidth(unitSprites[id]), getSpriteHeight(unitSprites[id])>>1);
					drawSpriteClamped(x + (spriteWidth(unitSprites[id])>>2) - jitter, y + (getSpriteHeight(unitSprites[id])>>1),
							unitSprites[id], screenGraphics, backBuffer, 0, getSpriteHeight(unitSprites[id])>>1,
							spriteWidth(unitSprites[id]), getSpriteHeight(unitSprites[id])>>1);
				} else {
					drawSpriteClamped(x, y - (getSpriteHeight(unitSprites[id])>>2) + jitter, unitSprites[id], screenGraphics,
							backBuffer, 0, 0, spriteWidth(unitSprites[id]) >> 1, getSpriteHeight(unitSprites[id]));
					drawSpriteClamped(x + (spriteWidth(unitSprites[id]) >> 1), y + (getSpriteHeight(unitSprites[id]) >> 2) - jitter,
							unitSprites[id], screenGraphics, backBuffer, spriteWidth(unitSprites[id]) >> 1, 0,
							spriteWidth(unitSprites[id]) >> 1, getSpriteHeight(unitSprites[id]));
				}
			}

			// Recovering, struck and appearing records, and type 16, show their first frame only.
			if (type == 7 || type == 6 || type == 0 || unit[0] == 16) {
				phase = 0;
			}

			if (unit[12] == 20) {
				show = 0;
			}

			if (show == 1) {
				drawSprite(x, y, unitSprites[id] + phase, screenGraphics);
			}

			if (type == 0) {
				drawSprite(x, y, 1966101 + (unit[8] >> 1), screenGraphics);
			}

			if (type == 7) {
				// The damage of the last hit is shown as a negative, jittering number.
				drawNumber(x, y, -unit[10], 1);
			}

			if (type == 13) {
				// State 13 shows the amount healed with a plus sign.
				drawNumber(x, y, unit[10], 2);
			}

			if (type == 3) {
				drawSprite(x, y, 1966081, screenGraphics);
			} else if (type == 6) {
				// Struck records count frames here to step through four hit overlays.
				unit[8]++;
				int stage;

				if ((stage = unit[8] >> 2) >= 4) {
					stage = 3;
				}

				drawSprite(x, y, 1966097 + stage, screenGraphics);
			}

			x -= 10;
			y += 4;

			short[] sprite = unitConfigs[unit[0]];
			// The hit-point bar is 18 pixels at full and at least 1 pixel; 30 of 60 gives 9.
			barWidth = (18 * unit[2]) / sprite[0];

			if (unit[0] != 13 && unit[0] != 16 && unit[12] != 20) {
				if (type != 9) {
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

					// The timer bar fills 20 pixels over the active time; a negative value shows
					// empty.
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
			drawSprite(columnX[slot % 3] - (spriteOffsetX(655400)), rowY[slot / 3] - (spriteOffsetY(655400)),
					655400, screenGraphics);
		}
	}

	/**
	 * Runs one battle tick: time and effect handling, units, strikes and damage. Returns the play
	 * screen for the next frame.
	 */
	private int updateBattle() {
		// The first battle shows a hint once and saves that it was seen.
		if ((tipsSeen & 4) == 0) {
			tipsSeen |= 4;
			saveGame();
			messageId = 196610;
			nextScreenId = 17;
			screenId = 17;
		}

		if (setupPending == 1) {
			setLabels(null, getString(7));
			setupPending = 0;
			needsRedraw = 1;
		}

		comboDelta = 0;
		battleTick++;
		// Battles run at 66 ms a frame with their own key table.
		frameDuration = 66;
		keyMap = battleKeys;

		// The battle runs until every unit has landed or battleStats[3] reaches 0.
		if (foesBeaten != foeCount && battleStats[3] != 0) {
			strikeCell = -1;
			strikeFlash = 0;

			// The previous tick's time, so timers can be shifted by the gap.
			long previousTime = gameTime;

			gameTime = System.currentTimeMillis();

			if (hitEffect != 0) {
				// While a hit effect lasts effectDuration ms, hitEffect counts its ticks. Setting
				// bit 4 makes the loop below push unit timers forward, so units stay frozen during
				// the effect.
				if (gameTime - effectStart >= effectDuration) {
					hitEffect = 0;
				} else {
					hitEffect++;
				}

				flags |= 4;
			}

			// Shift unit timers by the paused time, or restart them
			if ((flags & 0xc) != 0) {
				for (int index = 0; index < foeCount; index++) {
					if ((flags & 4) != 0) {
						int[] unit = units[index];
						unit[7] = ((unit[7] + ((int) (gameTime - previousTime))));
					} else {
						units[index][7] = ((int) gameTime);
					}
				}

				// This clears bits 4 and 8 once every unit timer has been shifted or restarted.
				flags &= ~12;
			}

			// A heal or burst effect freezes the units the same way while it lasts.
			if (healEffect != 0) {
				if (gameTime - effectStart >= effectDuration) {
					healEffect = 0;
				} else {
					healEffect++;
				}

				for (int index = 0; index < foeCount; index++) {
					int[] unit = units[index];
					unit[7] = ((unit[7] + ((int) (gameTime - previousTime))));
				}
			}

			if (burstEffect != 0) {
				if (gameTime - effectStart >= effectDuration) {
					burstEffect = 0;
				} else {
					burstEffect++;
				}

				for (int index = 0; index < foeCount; index++) {
					int[] unit = units[index];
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

			// A special attack hits every other tick: all active records except type 13 are struck
			// with growing damage, and the last strike switches them to state 5.
			if ((flags & 2) != 0) {
				if ((battleTick & 1) != 0) {
					int nextType = 7;
					specialTimer--;

					if (specialTimer == 0) {
						nextType = 5;
					}

					for (enemy = 0; enemy < unitCount; enemy++) {
						int[] unit;

						if ((unit = units[enemy])[1] != 10
								&& unit[1] != 12 && unit[0] != 13) {
							unit[1] = nextType;
							// Accumulated damage is ((battleStats[7] * unit[3]) >> 8) >> 1. For
							// example, 40 and 128 add 10.
							unit[11] += ((battleStats[7] * unit[3]) >> 8) >> 1;
							unit[10] = unit[11];
							unit[7] = (int) gameTime;
							unit[8] = 1;
						}
					}

					strikeCell = Math.abs(random2.nextInt() % 6);
					strikeFlash = 1;
				}

				if (specialTimer == 0) {
					specialsUsed++;
					// On finishing, refunds 25/256 of battleStats[6], capped at that maximum. For
					// example, 200 refunds 19.
					battleStats[5] += ((battleStats[6] * 25) >> 8);

					if (battleStats[5] > battleStats[6]) {
						battleStats[5] = battleStats[6];
					}

					flags &= ~2;
				}
			} else if (hitEffect == 0 && burstEffect == 0 && healEffect == 0) {
				// Units act only when no effect is running.
				damageTaken = 0;
				// A strike marker lasts 4 ticks. One that expires over an empty slot breaks the
				// chain.
				for (index = 0; index < 6; index++) {
					if (cooldowns[index] != -1) {
						cooldowns[index]++;
						if (cooldowns[index] >= 4) {
							cooldowns[index] = -1;
							if (slotUnits[index] == null) {
								chain = 0;
								comboDelta--;
							}
						}
					}
				}

				updateUnits();

				// The alternative mode switches off when battleStats[5] is below its cost of 10.
				if ((flags & 1) != 0 && 10 > battleStats[5]) {
					flags ^= 1;
				}

				if (hitEffect == 0 && burstEffect == 0) {
					// keysPressed must equal one value exactly. 0x7000 toggles the mode, and
					// 0x1000 to 0x6000 strike slots 0 to 5; 0x2000 strikes slot 1.
					if (keysPressed == 28672) {
						flags ^= 1;
					} else if (keysPressed >= 4096 && keysPressed <= 24576) {
						attempts++;
						int cell = (keysPressed - 4096) >> 12;
						int[] occupant = slotUnits[cell];

						// In the alternative mode a strike costs 10 and places a marker, which
						// hits whatever is in the slot on the next active tick.
						if ((flags & 1) != 0) {
							if (cooldowns[cell] == -1) {
								battleStats[5] -= 10;
								cooldowns[cell]++;
							}
						} else if (occupant != null) {
							// Striking a record that is neither active nor in state 13 breaks the
							// chain, and no strike is drawn.
							if (occupant[1] != 1 && occupant[1] != 13) {
								chain = 0;
								cell = -1;
							} else {
								if (occupant[0] == 16) {
									occupant[1] = 10;
									slotUnits[occupant[9]] = null;
									healEffect = 1;
									// Adds half of battleStats[4], capped at battleStats[4]. With
									// a maximum of 60 this heals 30.
									battleStats[3] += battleStats[4] >> 1;

									if (battleStats[3] > battleStats[4]) {
										battleStats[3] = battleStats[4];
									}

									effectStart = gameTime;
									effectDuration = 300;
								} else {
									if (occupant[0] == 13) {
										comboDelta = -8;
									}
									strikeFlash = 1;
									occupant[8] = 0;
									// The new type is 5 in normal mode or 6 in mode 1. Damage is
									// taken from battleStats[7] or battleStats[8] to match.
									occupant[1] = 5 + (flags & 1);
									occupant[10] = battleStats[7 + (flags & 1)];
									comboDelta++;
									strikes++;
									chain++;
								}
							}
						} else {
							comboDelta--;
						}

						strikeCell = cell;
					} else if (keysPressed == 36864 && combo >= 4) {
						flags |= 0x2;
						specialTimer = 12;

						if (combo != 8) {
							specialTimer >>= 1;
						}

						combo = 0;
						attempts++;
						strikes++;
						chain++;
					}

					if (chain > bestChain) {
						bestChain = chain;
					}

					// Regenerates 1 point every 2 s, capped at battleStats[6].
					if ((gameTime - lastRegenTime) > 2000) {
						battleStats[5]++;
						if (battleStats[5] > battleStats[6]) {
							battleStats[5] = battleStats[6];
						}
						lastRegenTime = System.currentTimeMillis();
					}
				} else {
					// A hit on the player breaks the chain; the damage is reduced by
					// battleStats[9] / 256 of itself. Example: 40 with 64 becomes 30.
					chain = 0;
					damageTaken -= (damageTaken * battleStats[9]) >> 8;

					if (damageTaken < 0) {
						damageTaken = 0;
					}

					battleStats[3] -= damageTaken;

					if (battleStats[3] < 0) {
						battleStats[3] = 0;
					}

					effectStart = gameTime;
					effectDuration = 300;
				}

				if ((flags & 2) == 0) {
					// The combo stays within 0 to 8.
					combo += comboDelta;

					if (combo < 0) {
						combo = 0;
					}

					if (combo > 8) {
						combo = 8;
					}
				}
			}

			// Key 128 alone sets bit 4, so unit timers are shifted on the next tick.
			if (keysPressed == 128) {
				flags |= 4;
			}

			// Returns 4 while the battle runs, 5 once arenaState is set, and 1 otherwise.
			return 4;
		} else {
			// The battle is over, and the next enterBattle starts fresh.
			flags |= 0x10;

			if (arenaState != 0) {
				return 5;
			}

			if (battleStats[3] == 0) {
				// enterBattle sets the battle tune, so it comes before the defeat tune is chosen.
				enterBattle();
				musicTrack = 8;
				messageId = 10;
				nextScreenId = 13;
				screenId = 13;
				returnScreenId = 19;
				confirmTarget = 0;
				actionIndex = 1;
			} else if (battleStats[0] != 9) {
				musicTrack = 6;
				nextScreenId = 23;
				screenId = 23;
			}
		}

		return 1;
	}

	/**
	 * Draws the battle: the background from a cached picture, the six slot bases and units, the
	 * player, damage numbers, strike markers, the combo meter and the stat bars.
	 */
	private void drawBattle() {
		setClip(0, 0, 132, 161);
		screenGraphics.setClip(0, 0, 132, 161);

		if (needsRedraw == 1) {
			// Render the background once into the off-screen image
			Graphics savedScreen = screenGraphics;
			screenGraphics = screenCache.getGraphics();
			screenGraphics.setClip(0, 0, 132, 161);

			int color = 0x3f3f3f;

			// The cached picture is rebuilt only when needsRedraw is set, so the colour is chosen
			// from the effects at that moment.
			if (hitEffect == 1 || burstEffect == 1) {
				color = 0xff0000;
			} else if (strikeFlash != 0) {
				color = 0xffffff;
			}

			// The plain background is 8-pixel tiles plus three pairs of decorations at seeded
			// random spots and two top corners.
			if (color == 0x3f3f3f) {
				random.setSeed(seed);
				for (int y = 0; y < 161; y += 8) {
					for (int x = 0; x < 132; x += 8) {
						drawSprite(x, y, backgroundId + 2, screenGraphics);
					}
				}

				for (int k = 0; k < 3; k++) {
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
			screenGraphics = savedScreen;
		}

		screenGraphics.drawImage(screenCache, 0, 0, 0);

		for (int slot = 0; slot < 6; slot++) {
			drawSprite(columnX[slot % 3], rowY[slot / 3], 1966082,
					screenGraphics);
		}

		for (int slot = 0; slot < 6; slot++) {
			if (slotUnits[slot] != null) {
				drawUnit(slotUnits[slot]);
			}
		}

		int centerX = columnX[1];
		int centerY = rowY[2];

		int i, k;
		// The player animates through four frames, one step every four ticks.
		i = playerFrames[ 5] + ((battleTick >> 2) % 4);
		drawSprite(centerX, centerY, i, screenGraphics);

		if (hitEffect != 0 || burstEffect != 0) {
			drawNumber(centerX, centerY, -damageTaken, 1);
		}

		if (healEffect != 0) {
			drawNumber(centerX, centerY, battleStats[4] >> 1, 2);
		}

		// Markers are drawn only while the battle runs.
		if ((flags & 0x10) == 0) {
			if (strikeCell != -1 && flags != 1) {
				drawSprite(columnX[strikeCell % 3] - ((random2.nextInt() % 6)),
						rowY[strikeCell / 3] - (Math.abs(random2.nextInt() % 4)), 1966080, screenGraphics);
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

		// One meter segment per combo point, and a blinking overlay from 4 and at the full 8.
		for (i = 0; i < combo; i++) {
			drawSprite(132, 161, 1966087 + i, screenGraphics);
		}

		if (combo >= 4 && (battleTick & 1) == 1) {
			int frame = 1966095;
			if (combo == 8) {
				frame++;
			}

			drawSprite(132, 161, frame, screenGraphics);
		}

		drawStatBars(0, battleStats, 0);
		drawSprite(0, 161, 1966083, screenGraphics);
		drawSprite(0, 161, 1966084 + (flags & 1), screenGraphics);
	}

	/**
	 * When the battle has ended, adds the end bonus to battleScore and copies the lasting stats
	 * back to playerStats. A lost battle scores 0.
	 */
	private void computeScore() {
		if ((flags & 0x10) != 0) {
			if (battleStats[3] != 0) {
				int bonus = 0;

				battleScore += battleStats[3];
				// 20 points per step of the best chain and 100 per kill, minus 5 per hit taken.
				battleScore += 20 * bestChain;
				// The accuracy term is 10 * 100 * hits / attempts. For example, 8 of 10 adds 800.
				// A battle won without a press adds nothing.
				if (attempts != 0) {
					battleScore += 10 * (strikes * 100) / attempts;
				}
				battleScore += 100 * kills;
				battleScore -= 5 * hitsTaken;
				// Item 5 used up in the battle is the start count minus the count now.
				potionsUsed -= ownedItems[5];

				if (specialsUsed != 0) {
					bonus += 10;
				}
				if (potionsUsed != 0) {
					bonus += 5;
				}

				// Percentage cut: 10 for specialsUsed and 5 for a nonzero potionsUsed. For example, 1000 with
				// both becomes 850.
				battleScore *= 100 - bonus;
				battleScore /= 100L;
				if (bombsBeaten != 0) {
					battleScore >>= 1;
				}
				if (battleScore < 0L) {
					battleScore = 0L;
				}
			} else {
				battleScore = 0L;
			}

			playerStats[3] = battleStats[3];
			playerStats[5] = battleStats[5];
			playerStats[17] = combo;
		}
	}

	/**
	 * Clears the arena run and makes the next battle start fresh.
	 */
	private void resetArena() {
		arenaState = 0;
		arenaRound = 0;
		arenaTotal = 0;
		battleScore = 0;
		resetBattleFlags();
	}

	/**
	 * The arena shows playerStats and starts its steps from 0.
	 */
	private void enterArena() {
		shownStats = playerStats;
		setupPending = 1;
		saveBit = 0;
		loadStep = 0;
		worldTick = 0;
	}

	/**
	 * Runs one arena step and returns the play screen: 5 to stay, 4 to fight. States: 0 loading, 1
	 * intro pages, 2 next round, 3 totals, 4 loading unit banks, 5 after a battle, 6 round result,
	 * 7 to 9 end messages, 10 leave.
	 */
	private int updateArena() {
		int next = 5;
		keyMap = menuKeys;
		musicTrack = 3;

		if (setupPending == 1) {
			setLabels(getString(2), getString(7));
			setupPending = 0;
		}

		if (arenaState == 0) {
			// Loading is spread over ticks. Step 2 decodes one byte of arenaBanks per call.
			if (arenaRound == 0) {
				busy = 1;
				ensureSection(4);
				backgroundId = 27;
				loadStep = 0;
				arenaRound++;
			} else if (arenaRound == 1) {
				busy = 1;

				// -1 in progressData[0] selects a fresh game instead of the saved state.
				if (progressData[0] == -1) {
					// With nothing saved, the arena starts from new-game stats.
					initGame();
				} else {
					loadState();
				}

				// Each arena run starts with stat 3 at its maximum.
				playerStats[3] = battleStats[3] = playerStats[4];
				arenaRound++;
			} else if (arenaRound == 2) {
				busy = 1;
				if (loadStep != arenaBanks.length) {
					ensureBank(arenaBanks[loadStep++]);
				} else {
					loadStep = 0;
					arenaRound++;
				}
			} else if (arenaRound == 3) {
				arenaRound = 0;
				arenaPage = 0;
				arenaState = 1;
			}
		} else if (arenaState == 1) {
			if ((keysPressed & 0x2010) != 0) {
				arenaPage = arenaNextPage;
				if (arenaPage == 0) {
					arenaState = 2;
				}
			}
		} else if (arenaState == 2) {
			// loadArenaRound returns 3 when a round is ready and 8 when none is left.
			arenaState = loadArenaRound(battleUnits);
		} else if (arenaState == 3) {
			if ((keysPressed & 0x2010) != 0) {
				playerFrames = playerFrameTable[1];
				arenaState = 4;
			}
		} else if (arenaState == 4) {
			busy = 1;
			// One unit bank per tick across the six slots, then the battle starts fresh.
			if (battleUnits[loadStep] != -1) {
				ensureBank(unitSprites[battleUnits[loadStep]] >> 16);
			}
			loadStep++;
			if (loadStep == 6) {
				loadStep = 0;
				arenaState = 5;
				flags = 16;
				next = 4;
			}
		} else if (arenaState == 5) {
			busy = 1;
			// strikeCell doubles as the loop counter and is left at 13.
			for (strikeCell = 0; strikeCell < 13; strikeCell++) {
				// Releases the 13 unit banks 11 to 23.
				releaseBank(11 + strikeCell);
			}
			// Reached when the battle returns to the arena; its score is added to the run.
			arenaTotal = (int) (arenaTotal + battleScore);
			arenaState = 6;
			return next;
		} else if (arenaState == 6) {
			if (loadStep == 0) {
				if (battleStats[3] != 0) {
					musicTrack = 6;
				} else {
					musicTrack = 8;
				}

				// The result tune is replaced by the arena tune once it stops, checked after two
				// frames.
				if (worldTick > 2 && playerState != 400) {
					musicTrack = 3;
					loadStep++;
				}
			}
			if ((keysPressed & 0x2010) != 0) {
				if (bestArenaTotal < arenaTotal) {
					bestArenaTotal = arenaTotal;
					saveGame();
				}

				loadStep = 0;

				// A win goes on to the next round; a loss goes to the end message.
				if (battleStats[3] != 0) {
					arenaRound++;
					arenaState = 2;
				} else {
					arenaState = 9;
				}
			}
		} else if (arenaState == 7) {
			if ((keysPressed & 0x2010) != 0) {
				arenaState = 10;
			}
		} else if (arenaState == 8) {
			if ((keysPressed & 0x2010) != 0) {
				// 8 means no round is left; the message differs when the last layout was reached.
				if (arenaRound / patternTable.length != 9) {
					arenaState = 7;
				} else {
					arenaState = 10;
				}
			}
		} else if (arenaState == 9) {
			if ((keysPressed & 0x2010) != 0) {
				arenaState = 10;
			}
		} else if (arenaState == 10) {
			nextScreenId = 19;
			screenId = 19;
			// Leaving resets the round so the next run starts at 0.
			arenaRound = 0;
		}

		return next;
	}

	/**
	 * Frees the arena resources one step per call and returns 0 when done, -1 before.
	 */
	private int leaveArena() {
		if (loadStep == 0) {
			unloadSection(4);
		} else if (loadStep == 1) {
			releaseAllBanks();
		} else if (loadStep == 2) {
			stopSounds(false);
		} else if (loadStep == 3) {
			arenaState = 0;
			loadStep = 0;
			return 0;
		}

		loadStep++;
		return -1;
	}


    // Drawing the menus, loading level data from a stream, and the per-frame game state updates.

    private void drawArena() {
        setClip(0, 0, 132, 161);
        screenGraphics.setClip(0, 0, 132, 161);
        screenGraphics.setColor(0x736900);
        screenGraphics.fillRect(0, 0, 132, 161);
        int h = drawFrame(10, 8, 112, 15);
        int y = (161 - h) >> 1;
        setFontStyle(screenGraphics, 0, 0, 0);
        int ty = y << 1;
        // Title text is outlined in black on a frame.
        setTextLayout(15, 0, -1, 0, 124, ty, 0);
        char[] text = null;
        if(this.nextSubState != 1 && this.nextSubState < 6) {
            this.labels[0] = (new StringBuffer()).append(this.arenaRound + 1);
            text = this.getString(262145);
        } else {
            text = this.getString(28);
        }
        
        this.drawWrappedText(text, 66, 10, 17, 1);
        int style = 0;
        if(arenaState == 1) {
            // The intro is paged with flag 4 and resumes at arenaPage.
            setTextLayout(15, 0, -1, 0, 124, y, arenaPage);
            text = getString(262144);
            style = 4;
        } else if(arenaState == 3) {
            // Totals fill '&1' and '&2' of the text.
            labels[0] = new StringBuffer().append(arenaTotal);
            labels[1] = new StringBuffer().append(bestArenaTotal);
            text = getString(262150);
        } else {
        	if(arenaState == 7) {
        		text = getString(262148);
        	} else if(arenaState == 8) {
        		text = getString(262146);
        	} else if(arenaState == 9) {
        		text = getString(262147);
        	} else if(arenaState == 6) {
        		labels[0] = new StringBuffer().append(battleScore);
        		labels[1] = new StringBuffer().append(arenaTotal);
        		text = getString(262149);
        	}
        }
        if(text != null) {
            // Flag 2 centres the text vertically around h + y.
            drawWrappedText(text, 66, h + y, 17, style | 2);
            arenaNextPage = getTextNext();
        }
    }

    /**
     * Fills slots with the line-up of the current round and returns 3, or returns 8 when no round
     * is left.
     */
    private int loadArenaRound(int[] slots) {

        // arenaRound is split into a layout index and a row of patternTable. For example, with 4 rows,
        // arenaRound 10 gives layout 2, row 2 and mask 0b1100. The bits for both this layout and
        // the next must be set in typesMet.
        int layoutIndex = arenaRound / patternTable.length;
        int mask = 1 << layoutIndex | 1 << layoutIndex + 1;
        if (layoutIndex == 9) return 8;
        if ((typesMet &
                mask) != mask) return 8;
        // With the 11 rows shown, round 23 gives layout 2 and row 1.
        int column = arenaRound % patternTable.length;
        // The last row of layout 8 counts as the end.
        if (layoutIndex == 8 && column == patternTable.length - 1)
            return 8;
        for (int k = 0; k < 6; k++) {
            slots[k] = patternTable[column][k];
            if ( slots[k] == -2) slots[k] = 13;
            else if ( slots[k] != -1) slots[k] += layoutIndex;
        }
        battleBackground = 27;
        return 3;
    }
    /**
     * The next updateStatusScreen call redraws the title.
     */
    private void enterStatusScreen(){setupPending=1;updateStats();}
    /**
     * Returns 2 to stay; bit 0x2000 leaves for the battle, the arena or the world, as the items
     * screen does.
     */
    private int updateStatusScreen(){
        frameDuration = 66L;
        // The title is drawn once per setupPending reset. Setting statusDirty to 1 makes
        // drawStatusScreen redraw its buffer.
        if(setupPending == 1) {
            setLabels(getString(1), getString(7));
            setupPending = 0;
            statusDirty = 1;
        }
        if((keysPressed & 0x2000) != 0){
            if((flags & 16) == 0)
                return 4;
            return arenaState == 0 ? 1: 5;
        } else{
            return 2;
        }
    }
    /**
     * Draws the status table: a title, a sprite and rows of values, centred on their widest
     * entries.
     */
    private void drawStatusScreen() {
        // The table is drawn into screenCache only when statusDirty is 1, but the buffer is
        // copied to the screen on every call.
        if(statusDirty == 1) {
            Graphics oldG = screenGraphics;
            screenGraphics = screenCache.getGraphics();
            setClip(0, 0, 132, 161);
            screenGraphics.setClip(0, 0, 132, 161);
            // Bank 33 holds this screen's sprites.
            ensureBank(33);
            int max=0, max2=0;
            
            // Measures the widest values of both columns to center the table.
            int res1 = drawNumber(0, 0, shownStats[4], 0);
            int res2 = drawNumber(0, 0, shownStats[6], 0);
            max=res1>res2?res1:res2;
            res2=drawNumber(0, 0, shownStats[2], 0);
            max=res2>max?res2:max;
            // The widest second values (shownStats 2, 4, 6) and the widest first values (1, 3, 5) are
            // both subtracted from 97, and half the remainder is the left margin. For example,
            // widths 15 and 12 give x2 = 35.
            max=97-max;

            res1=drawNumber(0, 0, shownStats[3], 0);
            res2=drawNumber(0, 0, shownStats[5], 0);
            max2=res1>res2?res1:res2;
            res2=drawNumber(0, 0, shownStats[1], 0);
            max2=res2>max2?res2:max2;
            max=max-max2;
            int x2=max>>1;
            // The background fill comes after the measuring calls, so the digits they drew at (0,
            // 0) are painted over.
            screenGraphics.setColor(0x736900);
            screenGraphics.fillRect(0, 0, 132, 161);

            setFontStyle(screenGraphics, 0, 0, 0);
            setTextLayout(15, 0, -1, 0, 132, 0, 0);
            drawFrame(24, 8, 104, 15);
            drawWrappedText(codeChars, 72, 10, 17, 1);

            drawSprite(2, 18, 0x230008, screenGraphics);
            drawSprite(x2, 53, 0x210005, screenGraphics);
            int x = x2 + 11 + 10;
            drawSprite(x, 53, 0x1F000D, screenGraphics);
            x += 7;
            // shownStats[0] is shown one-based; the value 9 shows a text instead.
            if(shownStats[0]==9){
                setTextLayout(15, -1, 0, 0, 132, 0, 0);
                drawWrappedText(getString(14), x, 53, 0x44, 0);
            }
            else {

                drawNumber(x, 53, shownStats[0] + 1, 0);
            }

            drawSprite(x2, 64, 0x210006, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 64, 0x1F000D, screenGraphics);
            x += 7;
            x = drawNumber(x, 64, shownStats[1], 0);
            drawSprite(x, 64, 0x1F000C, screenGraphics);
            x += 7;
            drawNumber(x, 64, shownStats[2], 0);

            drawSprite(x2, 85, 0x210000, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 85, 0x1F000D, screenGraphics);
            x += 7;
            x = drawNumber(x, 85, shownStats[3], 0);
            drawSprite(x, 85, 0x1F000C, screenGraphics);
            x += 7;
            drawNumber(x, 85, shownStats[4], 0);

            drawSprite(x2, 96, 0x210001, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 96, 0x1F000D, screenGraphics);
            x += 7;
            x = drawNumber(x, 96, shownStats[5], 0);
            drawSprite(x, 96, 0x1F000C, screenGraphics);
            x += 7;
            drawNumber(x, 96, shownStats[6], 0);

            drawSprite(x2, 107, 0x210002, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 107, 0x1F000D, screenGraphics);
            x += 7;
            drawNumber(x, 107, shownStats[7], 0);

            drawSprite(x2, 118, 0x210003, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 118, 0x1F000D, screenGraphics);
            x += 7;
            drawNumber(x, 118, shownStats[8], 0);

            drawSprite(x2, 129, 0x210004, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 129, 0x1F000D, screenGraphics);
            x += 7;
            drawNumber(x, 129, shownStats[9], 0);

            screenGraphics=oldG;
        }
        screenGraphics.drawImage(screenCache, 0, 0, 0);

    }

    private void loadLevelObjects(InputStream s) {
        byte count = readByte(s);
        // The count is a signed byte, so a value of 128 or more reads as negative and no record is
        // read. Each record is three shorts. Only the record at spawnIndex supplies playerX, playerY
        // and facing; the others are skipped as six bytes to keep the stream aligned.
        for(int i = 0; i < count; i ++) {
            if(i == spawnIndex) {
                playerX = readShortStream(s);
                playerY = readShortStream(s);
                facing = (byte) readShortStream(s);
            } else {
                skipBytes(s, 6);
            }
        }

        // Read as 0 to 255.
        entryCount = readByte(s);
        entryCount += 256;
        entryCount &= 0xFF;

        entryPosX = new short[entryCount];
        entryPosY = new short[entryCount];
        entryTypes = new byte[entryCount];
        entryState = new byte[entryCount];
        entryItem = new byte[entryCount];
        entryTrigger = new short[entryCount];
        entryPositions = new short[entryCount];
        // visibleEntries and drawOrder are sized per entry but are not filled from the stream;
        // until collectVisible fills them, no entry of the old map may be drawn from them.
        visibleEntries = new int[entryCount];
        drawOrder = new int[entryCount];
        visibleCount = 0;

        for (int i = 0; i < entryCount; i ++) {
            entryTypes[i] = readByte(s);
            entryState[i] = readByte(s);
            entryPosX[i] = readShortStream(s);
            entryPosY[i] = readShortStream(s);
            entryPositions[i] = readShortStream(s);
            entryItem[i] = readByte(s);
            entryTrigger[i] = readShortStream(s);
        }

        // Read as 0 to 255.
        areaCount = readByte(s);
        areaCount += 256;
        areaCount &= 0xFF;

        areaX = new short[areaCount];
        areaY = new short[areaCount];
        areaWidth = new short[areaCount];
        areaHeight = new short[areaCount];
        areaTypes = new byte[areaCount];
        areaFlags = new byte[areaCount];
        areaNext = new short[areaCount];
        areaParam = new short[areaCount];

        for (int i = 0; i < areaCount; i ++) {
            areaX[i] = readShortStream(s);
            areaY[i] = readShortStream(s);
            areaWidth[i] = readShortStream(s);
            areaHeight[i] = readShortStream(s);
            areaTypes[i] = readByte(s);
            areaFlags[i] = readByte(s);
            areaParam[i] = readShortStream(s);
            areaNext[i] = readShortStream(s);

            if(areaTypes[i] == 24) {
                int ch = areaParam[i] & 0x003F;
                short ch2 = areaNext[i];
                boolean active=false;
                // The low six bits of areaParam hold a threshold that is compared with storyProgress.
                // Bits 0x80, 0x40 and 0x8000 choose the test. The two-bit masks must be checked
                // before the single bits, because 0x8080 also matches 0x8000 and 0x80. With no
                // flag bit set, the entry counts as not met.
                if((areaParam[i] &32896)==32896) {
                    active = storyProgress >= ch;
                } else if((areaParam[i] &32832)==32832) {
                    active = storyProgress <= ch;
                } else if((areaParam[i] &32768)==32768) {
                    active = storyProgress == ch;
                } else if((areaParam[i] &64)==64) {
                    active = storyProgress < ch;
                } else if((areaParam[i] &128)==128) {
                    active = storyProgress > ch;
                }
                // A met condition keeps type 24 unless areaNext is 64. In that case areaFlags
                // becomes tilePalette and the entry turns into type 26, like an unmet one. Type 24
                // entries left after this are the ones loadStep 4 of updateWorld triggers.
                if(active) {
                    if(ch2!=64)
                        continue;
                    tilePalette = areaFlags[i];
                }
                areaTypes[i] = 26; 
            }
        }

        unitBankMask = readShortStream(s);
        // The chest list length is read as 0 to 255.
        int c2 = readUnsignedByte(s);
        chestState = new byte[c2];
        readBytes(s, chestState, 0, c2);
    }
    

    private void enterWorld() {
        loadStep=0;
        setupPending=1;
        // shownStats becomes the same array as playerStats, not a copy, so a write through either name
        // is seen by both.
        shownStats=playerStats;
    }
    /**
     * Prepares the world for a new load from map step 0: mode 0, no fade, panel closed, fresh
     * battle flags.
     */
    private void prepareLevel() {
        playScreen=-1;
        nextPlayScreen = 1;
        worldTick = 0;
        mode = 0;
        fadeAlpha=0;

        panelState=3;
        // With no action pending, the state starts fresh and actionIndex becomes 2, so the next
        // load resumes. Otherwise the level row and storyProgress come from progressData[0] and
        // progressData[1].
        if(actionIndex == 0) {
            tipsSeen = 0;
            storyProgress = 0;
            levelRow = 0;
            tilePalette = 0;
            actionIndex=2;
        } else {
            levelRow = progressData[0];
            storyProgress = progressData[1];
        }
        loadStep=0;
        resetBattleFlags();
    }

    /**
     * Runs one step per call: loadStep 2 stops sounds, 3 sets up the room, 4 unloads music and 5
     * releases the map and arrays. It returns -1 while in progress and 0 when done, leaving mode 1
     * and loadStep 0. Starting from loadStep 0, it takes six calls.
     */
    private int leaveWorld() {
        musicTrack = -1;
        // loadStep 0 and 1 only count up.
        if(loadStep!=1)
            if(loadStep == 2) {
                stopSounds(false);
            } else  if(loadStep==3)
                releaseAllBanks();
            else if(loadStep==4) {
                if(levelSection != -1) {
                    unloadSection(levelSection);
                    levelSection = -1;
                }
            } else if(loadStep==5) {
                freeMap();
                mode=1;
                loadStep=0;

                    // Dropping the per-level arrays lets them be collected; loadLevelObjects
                    // allocates them again.
                    entryPosX=null;
                    entryPosY = null;
                    entryTypes=null;
                    entryState=null;
                    entryItem=null;
                    entryTrigger=null;
                    entryPositions=null;
                    visibleEntries=null;
                    drawOrder=null;
                    areaX=null;
                    areaY=null;
                    areaWidth=null;
                    areaHeight=null;
                    areaTypes=null;
                    areaFlags=null;
                    areaNext=null;
                    areaParam=null;
                    chestState=null;
                return 0;
            }

        loadStep++;
        return -1;
    }

    // Loads the current level step by step, then runs the world update once loading is done.
    private int updateWorld() {
        frameDuration = 66L;
        // keyMap is pointed at worldKeys on every call, so both names refer to one array.
        keyMap = worldKeys;
        // Loading advances one step per call through loadStep 0, 1, 2, 3 and 4, and ends at -1,
        // where the world updates every frame. Only mode 0 loads a new map; any other mode goes
        // straight to loadStep 2.
        if(loadStep == 0) {
            cameraX = 0;
            loadStep = 2;
            if(mode == 0) {
                cameraX = 0;
                // Releases the 13 unit banks 11 to 23 kept for the previous level.
                while(cameraX < 13) {
                    releaseBank(11 + cameraX);
                    cameraX++;
                }

                if(levelSection != -1) {
                    unloadSection(levelSection);
                    levelSection = -1;
                }
                System.gc();
                freeMap();

                // Each level has a row of 12 ints in levelTable starting at levelRow * 12; for example,
                // levelRow 2 starts at 24. The row holds: [0] tilePalette, [1] and [2] the map, [3] to
                // [6] the arguments to loadTiles, [7] the playerFrameTable row, [9] musicTrack,
                // [10] the music section and [11] the dialogTables index.
                cameraX = levelRow * 12;
                tilePalette = levelTable[cameraX++];
                // The map file is "D" plus the number from the row, read from the offset in the
                // next entry.
                loadMap(new StringBuffer("D").append(levelTable[cameraX++]), levelTable[cameraX]);
                loadStep = 1;
                // Items with flag 0x4000000 are cleared on each new map.
                clearItems(0);
                return 1;
            }
            return 1;
        }
        int color;
        if(loadStep == 1) {
            cameraX = levelRow * 12 + 3;
            color = loadTiles(
                    (new StringBuffer("D")).append(levelTable[cameraX++]),
                    levelTable[cameraX++],
                    tilePalette,
                    (new StringBuffer("D")).append(levelTable[cameraX++]),
                    levelTable[cameraX]
            );
            // loadTiles is called every frame until it returns 100.
            if(color == 100) {
                cameraX = 0;
                loadStep = 2;
            }

            return 1;
        }
        if(loadStep == 2) {
            // Level banks load one per call.
            if(cameraX != levelBanks.length) {
                ensureBank(levelBanks[cameraX++]);
            } else {
                cameraX = 0;
                loadStep = 3;
            }

            return 1;
        }
        if(loadStep == 3) {
            // Bit i of unitBankMask, for i from 0 to 12, requests the slot held in the high half of
            // unitSprites[i].
            if((unitBankMask & 1 << cameraX) != 0) {
                ensureBank( unitSprites[cameraX] >> 16
                );
            }

            cameraX++;
            if(cameraX == 13) {
                loadStep = 4;
            }

            return 1;
        }
        if(loadStep == 4) {
            int v2;
            if(mode == 0) {
                v2 = 0;
                while(v2 < areaCount) {
                    // Type 24 areas whose condition held fire each of their chest values once the
                    // map is loaded.
                    if(areaTypes[v2] == 24) {
                        short trigger = areaNext[v2];

                        int idx;
                        // This repeats until nextChestValue returns -1. The low byte of areaNext is
                        // combined with each picked index shifted left by 8.
                        while((idx = nextChestValue(v2)) != -1) {
                            setObjectFlags(trigger & 255 | idx << 8, 1);
                        }
                    }

                    v2++;
                }
            }

            if(actionIndex == 1) {
                // 1 restores the saved state over the new level; 2 saves the new level's state.
                loadState();
            } else if(actionIndex == 2) {
                saveState();
            }
            actionIndex=0;
            cameraX = playerX;
            cameraY = playerY;
            leadX = 0;
            leadY = 0;
            // The view jumps straight to the player.
            centerView(cameraX, cameraY);
            loadStep = -1;
            pickupItem = -1;
            grabbedIndex = -1;
            lastDirX = 0;
            lastDirY = 0;
            fadeAlpha = 255;
            mode = 2;
            // fadeColor is an ARGB overlay color with alpha fadeAlpha, so 255 gives 0xFF1F1F1F.
            fadeColor = fadeAlpha << 24 | 0x1F1F1F;
            levelDialogs = dialogTables[levelTable[levelRow * 12 + 11]];
            currentArea = -1;
            warpIndex = -1;
            followUpEvent = -1;
            chainArea = -1;
            promptIcon = -1;
            playerFrames = playerFrameTable[levelTable[levelRow * 12 + 7]];
            // Stops whatever plays, so updateMusic starts the level track.
            stopPlayer();

            levelSection = levelTable[levelRow * 12 + 10];
            ensureSection(levelSection);

            resetKeys();
            setupPending=1;
            return 1;
        }
        if(loadStep == -1) {
            musicTrack = levelTable[levelRow * 12 + 9];
            // The title is redrawn only while setupPending is 1. Entering mode 3 sets it again.
            if(panelState == 3 && setupPending==1) {
                char[] text = getString(7);
                if (mode != 3)
                    text = getString(0);

                if(promptIcon == -1) {
                    setLabels(null, text);
                } else {
                    setLabels(getString(2), text);
                }
                setupPending=0;
            }


            collectVisible();

            // storyProgress 11 sets phase 21 on every frame it holds.
            if(storyProgress == 11) {
                nextScreenId = 21;
                screenId = 21;
            }




            if(mode == 3) {
                // Free play order: the step is chosen, entries may block or act, areas are checked
                // with the new footBox, then the player moves.
                chooseMove();
                updateObjects();
                updateAreas();
                advancePosition();
                saveBit = 4;
                if(mode!= 3) {
                    setupPending = 1;
                }
            } else {
                lastDirX = 0;
                lastDirY = 0;
                saveBit = 0;
                if(mode == 1) {
                    // 256 per frame means each fade finishes in one frame.
                    fadeAlpha += 256;
                    if(fadeAlpha >= 255) {
                        fadeAlpha = 255;
                        loadStep = 0;
                        // A pending warp packs the next level row into the high byte of areaParam.
                        // The low byte becomes spawnIndex, which picks the record loadLevelObjects
                        // keeps.
                        if(warpIndex != -1) {

                            levelRow= areaParam[warpIndex] >>8 & 0xFF;
                            spawnIndex = areaParam[warpIndex] & 0xFF;
                            warpIndex = -1;
                        }

                        mode = 0;
                    }

                    fadeColor = fadeAlpha << 24 | 0x1F1F1F;
                } else if(mode == 2) {
                    fadeAlpha -= 256;
                    if(fadeAlpha <= 0) {
                        mode = 3;
                        fadeAlpha = 0;
                    }

                    fadeColor = fadeAlpha << 24 | 0x1F1F1F;
                } else if(mode == 5) {
                    if((worldTick &1)==0) {
                        // walkFrame changes only on frames where worldTick is even. It rises to 3
                        // here and falls back to 0 in mode 7.
                        ++walkFrame;
                        if(walkFrame == 4) {
                            walkFrame = 3;
                            mode = 6;
                            cameraX = panX;
                            cameraY = panY;
                        }
                    }

                } else if(mode == 6) {
                    cameraX = panX;
                    cameraY = panY;
                    if(scrollChange == 0) {
                        mode = 7;
                    }

                } else if(mode == 7) {
                    if((worldTick &1)==0) {
                        --walkFrame;
                        if(walkFrame == -1) {
                            walkFrame = 0;
                            mode = 3;
                        }
                    }

                    playerX = panX;
                    playerY = panY;
                } else if(mode == 8) {
                    cameraX = panX;
                    cameraY = panY;
                    if(scrollChange == 0) {
                        mode = 9;
                        shakeFrames = 10;
                    }

                } else if(mode == 9) {
                    // shakeFrames counts down 10 frames. The stored action fires only on the first
                    // frame, and the cursor offset alternates by one each frame.
                    if(shakeFrames == 10 && actionCode != -1) {
                        setObjectFlags(actionCode, actionParam);
                    }

                    if((shakeFrames&1) == 0) {
                        cameraX = panX - 1;
                        cameraY = panY - 1;
                    } else {
                        cameraX = panX + 1;
                        cameraY = panY + 1;
                    }

                    --shakeFrames;
                    // When the countdown ends, chainArea keeps feeding entries from nextChestValue
                    // until none remain, then falls back to areaNext. Once actionCode is -1,
                    // followUpEvent starts one more event if it is set; otherwise mode 11 moves the
                    // view back to playerX, playerY.
                    if(shakeFrames <= 0) {

                            if(chainArea != -1) {
                                int next;
                                if((next = nextChestValue(chainArea)) != -1) {
                                    actionCode = actionCode & 255 | next << 8;
                                    startEvent(actionCode, actionParam);
                                } else if(areaNext[chainArea] != -1) {
                                    actionCode= areaNext[chainArea];
                                    chainArea = -1;
                                    startEvent(actionCode, actionParam);
                                } else {
                                    chainArea = -1;
                                    actionCode = -1;
                                }
                            } else {
                                actionCode = -1;
                            }

                        if(actionCode == -1) {
                            if(followUpEvent == -1) {
                                cameraX = playerX;
                                cameraY = playerY;
                                mode = 11;
                                actionCode = -1;
                            } else {
                                startEvent(followUpEvent, 1);
                            }
                        }

                    }
                } else if(mode == 11) {
                    cameraX = playerX;
                    cameraY = playerY;
                    if(scrollChange == 0) {
                        mode = 3;
                    }

                } else if(mode == 4) {
                    fadeColor = 522133279;
                    // The curtain sets actingEntry to -1 when it closes, and the battle screen
                    // follows.
                    if(actingEntry == -1) {
                        return 4;
                    }
                } else if(mode == 10) {
                    lastDirY = 0 ;
                    lastDirX = 0;
                    // A result of 3 from stepPanel ends mode 10.
                    if(stepPanel() == 3) {
                        if(areaNext[chainArea]!=-1) {
                            actionCode = areaNext[chainArea];
                            chainArea = -1;
                            startEvent(actionCode, 1);
                        } else {
                            mode = 11;
                            chainArea = -1;
                        }

                    }
                } else if((keysPressed & 0x10) != 0) {
                    mode = 3;
                }

                if(mode == 3) {
                    setupPending = 1;
                }
            }

            // leadX eases toward 8 or -8 by a quarter of the gap. Because the arithmetic
            // shift floors, from 0 it climbs 2, 3, 4, 5 and stays at 5, yet it falls -2, -4, -5,
            // -6, -7, -8. With no input it halves toward zero: 5, 3, 2, 1, 0 and -8, -4, -2, -1,
            // 0.
            if(lastDirX > 0) {
                leadX += (8 - leadX) >> 2;
                if(leadX > 8) {
                    leadX = 8;
                }
            } else if(lastDirX < 0) {
                leadX += (-8 - leadX) >> 2;
                if(leadX < -8) {
                    leadX = -8;
                }
            } else if(leadX > 1 || leadX < -1) {
                leadX = leadX + 1 >> 1;
            } else {
                leadX = 0;
            }

            // leadY uses the same easing, driven by lastDirY.
            if(lastDirY > 0) {
                leadY += (8 - leadY) >> 2;
                if(leadY > 8) {
                    leadY = 8;
                }
            } else if(lastDirY < 0) {
                leadY += (-8 - leadY) >> 2;
                if(leadY < -8) {
                    leadY = -8;
                }
            } else if(leadY > 1 || leadY < -1) {
                leadY = leadY + 1 >> 1;
            } else {
                leadY = 0;
            }

            cameraX += leadX;
            cameraY += leadY;
            // This runs the first time play starts after bit 2 of tipsSeen is cleared. Progress
            // is saved once, messageId gains bits 0x30000 and phase 17 follows.
            if(mode == 3 && (tipsSeen & 2) == 0) {
                tipsSeen |= 2;
                saveGame();
                messageId |= 196608;
                nextScreenId = 17;
                screenId = 17;

            }
        }

        return 1;
    }


    // Per-frame logic for player movement, sprite drawing, object interaction, trigger areas and
    // object state changes.

    // Derives facing and step from the direction keys, then blocks the step against walls
    private void chooseMove(){
        // Starts with the current facing, so it is kept when no key is held.
        int _moveType = (facing);

	wantStepX = 0;
	wantStepY = 0;
        probeX = -2;
        probeY = 0;

	// Vertical keys are read first; a horizontal key then overrides the facing and lastDir, so a
	// diagonal faces sideways.
	if ((keyState & 4) != 0){
            _moveType = 1;
            lastDirX = 0;
            lastDirY = -1;

            wantStepY = -2;
	}
        else if((keyState & 8) != 0) {
            _moveType = 0;
            lastDirX = 0;
            lastDirY = 1;

	    wantStepY = 2;
            probeY = -probeY;
        }

	if ((keyState & 1) != 0){
            _moveType = 2;
            lastDirX = -1;
            lastDirY = 0;

	    wantStepX = -2;
        }
        else if((keyState & 2) != 0) {
            _moveType = 3;
            lastDirX = 1;
            lastDirY = 0;

            wantStepX = 2;
            probeX = -probeX;
        }

	// While dragging an entry the player keeps facing it.
	if( this.grabbedIndex == -1 ){
	    facing = _moveType;
	}

	// Resetting walkFrame shows the standing frame when no key is held.
	if( wantStepX == 0 && wantStepY == 0 ) walkFrame = 0;

	stepX = wantStepX;
	stepY = wantStepY;

	// When the vertical step is blocked and no horizontal key is held, freeSides bit 1 or 2 nudges 2 px
	// left or right instead.
	if( stepY == 0 || (sweepRowX( playerX - 2, playerX + 2,playerY + stepY + probeY )) == 0) {
	}
	else {
	    stepY = 0;

	    if( stepX == 0 ) {
		if( (freeSides & 1) != 0){
	            stepX = -2;
		}
                else if ((freeSides & 2) != 0) {
                    stepX = 2;
                    probeX = -probeX;
                }
	    }
	}

	// probeX adds 2 px in the walking direction, so the side probe runs 4 px ahead of playerX.
	if( stepX == 0 || (sweepRowY( playerX + stepX + probeX, playerY + stepY - 0, playerY + stepY + 0)) == 0){
	}
	else {
	    stepX = 0;

	    if( wantStepY == 0 ) {
	        probeY = 0;

		if( (freeSides & 1) != 0 ){
		    stepY = -2;
		}
                else if ((freeSides & 2) != 0) {
                    stepY = 2;
                    probeY = -probeY;
                }

		// The sideways nudge is dropped if its own row is blocked too.
		if( (sweepRowX( playerX - 2, playerX + 2, playerY + stepY + probeY )) != 0) {
		    stepY = 0;
		}
	    }
	}
    }

    /**
     * Moves the player by the step left after blocking, and makes the camera follow in free play.
     */
    private void advancePosition(){

	playerX += stepX;
	playerY += stepY;

        // The walk frame cycles 0 to 3, advancing only on even worldTick frames.
        if( ((keyState & 0xf)) != 0 && (worldTick & 1) == 0){
            walkFrame++;
            if( walkFrame == 4 ) walkFrame = 0;
        }

	if( mode == 3 ){
	    cameraX = playerX;
	    cameraY = playerY;
	}
    }

    /**
     * Draws the player at its map position minus the view. From storyProgress 10 a different
     * four-frame sprite is used, and mode 6 hides the player.
     */
    private void drawPlayer(){

	if( storyProgress >= 10 ){
	    drawSprite( playerX - viewX, playerY - viewY, 0xf0000 + ((worldTick % 4) ), screenGraphics);
	    return;
	}
        else if( mode == 5 || mode == 7 ){
	    drawSprite( playerX - viewX, playerY - viewY, playerFrames[4] + walkFrame, screenGraphics);
	    return;
        } else if(mode == 6) {
            return;
	}

	// playerFrames holds a base sprite for each facing 0-3 and for index 4; walkFrame selects the
	// walk frame.
	drawSprite( playerX - viewX, playerY - viewY, playerFrames[facing] + walkFrame, screenGraphics);
    }

    /**
     * Draws the world once loaded: map, entries, pickup float, fades, curtain, bars and panel.
     * While loading it sets busy, so paint shows the loading screen.
     */
    private void drawWorld()
    {
        if( loadStep == -1 ){
            // During the curtain, the map is painted only on its first frame and then stays under
            // the lines.
            if( (mode != 4) || (actingEntry == 0) ){
                scrollToCenter ( cameraX, cameraY );
                paintMap();
                drawObjects();
            }

            // Item pickup: sprite floats up from the object and is shown in a box at the top right
            if( pickupItem != -1 ){
                int _effectId = itemTable[ pickupItem * 2 ];
                int _effectWidth = spriteWidth( _effectId );
                int _effectHeight = getSpriteHeight( _effectId );

                drawSprite( pickupX - viewX - (_effectWidth >> 1),
                            pickupY - viewY - (_effectHeight >> 1),
                            _effectId,
                            screenGraphics  );

                // The float rises 1 px per frame and sways through -1, 0, 1, 0, changing every
                // second framesShown step.
                pickupX += dirDeltas[(framesShown >> 1) % 4];
                pickupY--;
                pickupTimer--;
                if(  pickupTimer <= 0 ){
                    pickupItem = -1;
                }

                screenGraphics.setColor( 0xB8, 0x88, 0x00);

                screenGraphics.fillRect( 127 - (_effectWidth) - 3,
                                         2,
                                         (_effectWidth + 6),
                                         (_effectHeight + 6) );

                screenGraphics.setColor(0);
                screenGraphics.drawRect( 127 - (_effectWidth) - 3,
                                           2,
                                           (_effectWidth + 6 - 1),
                                           (_effectHeight + 6 - 1) );

                drawSprite( 127 - spriteWidth( _effectId ) + spriteOffsetX( _effectId ),
                               5 + spriteOffsetY( _effectId ),
                               _effectId,
                               screenGraphics );
            }

            // Fades and the curtain darken the screen only while no message screen is shown.
            if( (mode == 1) || (mode == 2)
                    || (mode == 4) ){

                if( screenId == 0 ) {
                    drawScanlines( 0, 0,
                                  132, 161,
                                  fadeColor,
                                  screenGraphics  );
                }
            }

            // Transition: a quadrilateral whose corners chase each other until it collapses
    	    if( mode == 4){
                if( actingEntry == 0 ) {
                    // The first curtain frame sets the corners to the four screen corners.
                    curtainPoints[6] = curtainPoints[3] = curtainPoints[1] = curtainPoints[0] = 0;

                    curtainPoints[4] = curtainPoints[2] = 132;

                    curtainPoints[7] = curtainPoints[5] = 161;

                    actingEntry = 1;
                } else if( screenId == 0 ) {
                    // Each coordinate moves a tenth of the way to the same coordinate of the next
                    // corner, so the shape turns and shrinks. Example: 0 towards 132 moves 13.
                    for( int i = 0; i < 8; i++ ) curtainPoints[i] += (curtainPoints[(i + 2) & 7] - curtainPoints[i]) / 10;
                }

                int _alpha;

                // The curtain ends once its top edge is under 10 pixels wide.
                if( (_alpha = curtainPoints[2] - curtainPoints[0]) < 10 ) actingEntry = -1;

                frameDuration = 0;

                _alpha = _alpha & 0xFF;
                // The colour goes from red towards green as the shape shrinks.
                screenGraphics.setColor( _alpha, 255 - _alpha, 0);

                screenGraphics.drawLine(curtainPoints[0], curtainPoints[1], curtainPoints[2], curtainPoints[3]);
                screenGraphics.drawLine(curtainPoints[2], curtainPoints[3], curtainPoints[4], curtainPoints[5]);
                screenGraphics.drawLine(curtainPoints[4], curtainPoints[5], curtainPoints[6], curtainPoints[7]);
                screenGraphics.drawLine(curtainPoints[6], curtainPoints[7], curtainPoints[0], curtainPoints[1]);
            }

            if( mode == 3 ) {
                int _animFrame = 0;

                // The bars move to the top when the player is near the bottom of the view.
                if( (playerY - viewY) > 148) _animFrame = 1;

                drawStatBars( 0, shownStats, _animFrame );
            }

            if( mode == 10 ) {
                drawPanelText( screenGraphics );
                return;
            }
        }
        else {
            busy = 1;
	}
    }

    // Collects the active entries whose sprites overlap the visible area
    private void collectVisible(){
	// Rebuilds both lists of entries with state bit 2 that overlap the view.
	visibleCount = 0;

	int i = 0;

    	int _entryBounds[];

    	for(; i < entryCount; i++ )
    	{
            if( (entryState[i] & 2) == 0 ) continue;

            short entryX = entryPosX[i];
            short entryY = entryPosY[i];

            int _posX, _posY, _spriteId = ( _entryBounds = entryDefs[ (int) entryTypes[i] ] )[0];

            // layerWidth and layerHeight serve as the view's width and height here.
            if( (_posX = entryX - spriteOffsetX(_spriteId)) > viewX + layerWidth
                        || (_posX += spriteWidth(_spriteId)) < viewX
                        || (_posY = entryY - spriteOffsetY(_spriteId)) > viewY + layerHeight
                        || (_posY += getSpriteHeight(_spriteId)) < viewY)
            {
                continue;
            }

            // updateObjects reads visibleEntries, so both arrays must hold entryCount slots.
            drawOrder[ visibleCount ] = i;
            visibleEntries[visibleCount++] = i;
    	}
    }

    /**
     * Checks each visible entry against the player: solid entries block the step, others may act
     * on touch, on standing or on select, give items, start events, begin battles, or be grabbed
     * and dragged.
     */
    private void updateObjects(){
	int i;
	int[] _entryBounds;
	int[] _otherBounds;

	final int _prevGrabbed = grabbedIndex;

        int _inRangeX = 0, _inRangeY = 0, _actionId = 0, _touchPlayer;
	int _inFront = 0;

	int _entrySpriteId;

        final int _prevDustTimer = promptIcon;
        actingEntry = -1;
        actionCode = -1;
	promptIcon = -1;

	// The player's box uses the sprite for the current facing.
	_entrySpriteId =  playerFrames[ (facing) ];
        playerBox[0] = playerX - spriteOffsetX( _entrySpriteId);
        playerBox[1] = playerY - spriteOffsetY( _entrySpriteId);
        playerBox[2] = spriteWidth( _entrySpriteId );
        playerBox[3] = getSpriteHeight( _entrySpriteId );

        // Box at the player's feet
        footBox[0] = playerX - 2;
        footBox[1] = playerY - 0;
        footBox[2] = (5);
        footBox[3] = (1);

        // Reach box around the player
	reachBox[0] = playerX - 5;
	reachBox[1] = playerY - 3;
        reachBox[2] = (10);
        reachBox[3] = (6);

        for( i = 0; i < visibleCount; i++ ){
            final int _entryIndex = visibleEntries[ i ];

    	    _entryBounds = entryDefs[ entryTypes[_entryIndex] ];
            _entrySpriteId =  _entryBounds[0];

            int _entryFlags = _entryBounds[1];
            final int _stateFlags = (_entryBounds[2] | entryState[_entryIndex]);

	    // Entries whose flag word is 21042 use a fixed 32 x 32 box around their position.
	    if( _entryBounds[1] == 21042) {
                entryBox[0] = entryPosX[ _entryIndex ] - (16);
                entryBox[1] = entryPosY[ _entryIndex ] - (16);

                entryBox[2] = 32;
                entryBox[3] = 32;
            }
            else {
                fillSpriteBox( spriteBox, entryBox, _entrySpriteId,
                        entryPosX[ _entryIndex ],
                        entryPosY[ _entryIndex ]
                       );
	    }
            int _entryPosX = entryBox[0] + (entryBox[2] >> 1);
	    int _entryPosY = entryBox[1] + (entryBox[3] >> 1);

	    // Flag 0x100 makes an entry solid unless it is the one being dragged.
	    if( (_stateFlags & 0x100) == 0x100 ) {
	        // Solid entry blocks the player's step
	        if( this.grabbedIndex != _entryIndex ){
	            if( stepX != 0 ){
                        if( (overlaps( footBox, stepX, 0, entryBox )) != 0 ){
                            stepX = 0;
		        }
	            }

		    if( stepY != 0 ){
                        if( (overlaps( footBox, stepX, stepY, entryBox )) != 0 ){
                            stepY = 0;
		        }
	            }
		}
	    } else if( (_stateFlags & 0x201) == 0x201 ) {
                // Walkable entry lets the player step over blocked ground
                if( (overlaps( footBox, wantStepX, wantStepY, entryBox )) != 0 ){
                    int _entryWidth = 	spriteWidth( _entrySpriteId );
                    int _entryHeight = getSpriteHeight( _entrySpriteId );

                    if( (wantStepX != stepX)
                        && (inRange( playerY - 0, playerY + 0, entryPosY[ _entryIndex ], entryPosY[ _entryIndex ] + _entryHeight )) != 0)
                    {
                        if( wantStepX > 0 ){
                            if( ((entryPosX[ _entryIndex ] + _entryWidth) - (playerX + wantStepX + 2)) >= 0 ){
                                stepX = wantStepX;
                            }
                        }
                        else {
                            if( -((entryPosX[ _entryIndex ] - (playerX + wantStepX - 2))) >= 0 ){
                                stepX = wantStepX;
                            }
                        }
                    }

                    if( (wantStepY != stepY)
                        && (inRange( playerX - 2, playerX + 2, entryPosX[ _entryIndex ], entryPosX[ _entryIndex ] + _entryWidth)) != 0 )
                    {
                        if( wantStepY > 0) {
                            if( (entryPosY[ _entryIndex ] + _entryHeight) - (playerY + wantStepY + 0) >= 0 ){
                                stepY = wantStepY;
                            }
                        }
                        else {
                            if( -(entryPosY[ _entryIndex ] - (playerY + wantStepY + 0)) >= 0 ){
                                stepY = wantStepY;
                            }
                        }
                    }
                }
            }

            // overlaps returns 2 on contact, which is OR-ed into the action value below.
            _touchPlayer = (overlaps( reachBox, 0, 0, entryBox ));

            // Whether the player stands in line with the entry and which side it faces
            if( ((_entryFlags & 0x50) | (_stateFlags & 0x800)) != 0 ){
                _inFront = 0;

                _inRangeX = inRange( playerX, playerX,
                                     entryBox[0], entryBox[0] + entryBox[2]);
                _inRangeY = inRange( playerY, playerY,
                                     entryBox[1], entryBox[1] + entryBox[3]);

                if( lastDirX != 0 ) {
                    if( _inRangeY != 0 ){
                        // lastDirX and lastDirY keep the last pressed direction (-1, 0 or 1),
                        // so the sign survives frames with no key held.
                        _inFront = (playerX - _entryPosX) * lastDirX;
                    }
                }
                if( lastDirY != 0 ) {
                    if( _inRangeX != 0 ){
			_inFront = (playerY - _entryPosY) * lastDirY;
                    }
                }
            }

            // && binds tighter than ||. Once an entry has acted this frame (actingEntry set) or
            // something is grabbed, only entries with flag 8 or 16384 are still processed.
            if( actingEntry == -1 && this.grabbedIndex == -1 || (_entryFlags & 16392) != 0 )
            {
                _actionId = 0;

                // Flag 32 acts on touch, flag 16 when the player stands inside, and flag 8 when a
                // pushable entry rests on it.
                if( (_entryFlags & 32) != 0 ) {
		    _actionId = _touchPlayer;
                }

                if( (_entryFlags & 16) != 0 ) {
                    _actionId |= ((_inRangeX * _inRangeY));
                }

                if( (_entryFlags & 8) != 0 && _actionId == 0 ) {
                    int _collisionEntry = 0;
                    short _collisionWith;

                    if( (_collisionWith = entryPositions[_entryIndex]) == -1 ) {
                        // Search the visible entries for a pushable one lying on this entry
                        for( int j = 0; j < visibleCount; j++ ){
                            int _otherIndex;
                            if( (_otherIndex = visibleEntries[ j ]) != _entryIndex
                                && (( _otherBounds = entryDefs[ (int) entryTypes[ _otherIndex ]] )[2] & 2048) != 0)
                            {
                                fillSpriteBox(otherSpriteBox, otherBox, _otherBounds[0], entryPosX[_otherIndex], entryPosY[_otherIndex]);

                                if( (_collisionEntry = overlaps( entryBox, 0, 0, otherBox)) != 0) {
                                    // The pushable entry found is remembered in entryPositions.
                                    entryPositions[_entryIndex] = (short) _otherIndex;
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        // Only test against the entry it is linked to
                        _otherBounds = entryDefs[(int) entryTypes[_collisionWith]];
                        fillSpriteBox(otherSpriteBox, otherBox, _otherBounds[0], entryPosX[_collisionWith], entryPosY[_collisionWith]);

                        // While the linked entry still rests on it, nothing more is done for this
                        // entry this frame.
                        if ((_collisionEntry = overlaps( entryBox, 0, 0, otherBox)) != 0) continue;

                        // Once the linked entry is moved off, the link is cleared; with flag 0x400
                        // it then acts like a flag 2 entry.
                        entryPositions[_entryIndex] = -1;
                        if((_entryFlags & 0x400) != 0) {
                            _entryFlags |= 2;
                        }
                    }
                    _actionId |= _collisionEntry;
                }

                if( _actionId != 0 ){
                    // Flag 4 needs an item to give or an event to start, and then acts like flag
                    // 1.
                    if( ( _entryFlags & 4 ) != 0 ) {
                        if( resolveItem( entryItem[ _entryIndex ] ) == -1 && entryTrigger[_entryIndex] == -1)
                        {
                            _actionId = 0;
                        }
                        else {
                            _entryFlags |= 1;
                        }
                    }
                    // Flag 1 waits for select and shows the select prompt; with bits 8704 it also
                    // needs state bit 1.
                    if( (_entryFlags & 1) != 0 ) {
                        if( (_entryFlags & 8704) != 0
                            && ( _stateFlags & 1) == 0 )
                        {
        	            _actionId = 0;
        	        }
        	        else {
    	                    promptIcon = 2097203;

                            if( (keysPressed & 0x2010) != 0 ) {
                        	_actionId = 1;
                            }
                            else
                            {
                        	_actionId = 0;
                            }
    	                }
        	    } else if( (_entryFlags & 2) != 0 && ( _stateFlags & 1) == 0 )
                    {
                        _actionId = 0;
                    }

            	    // _entryBounds[4] indexes ownedItems. A zero count blocks the action and adds
            	    // 16384 to the prompt code; 32768 marks the item to be consumed once the
            	    // action goes ahead.
            	    if( _entryBounds[4] != -1 ) {
        		promptIcon = _entryBounds[4];
        		if( ( ownedItems[ promptIcon ] ) == 0 ) {
            		    _actionId = 0;
            		    promptIcon |= 16384;
			}

    			promptIcon |= 32768;
            	    }

                    // Flag 64 acts only when the player faces the entry from behind it (_inFront
                    // below 0).
                    if( (_entryFlags & 64) != 0 )
                    {
                	if( (_inFront ) >= 0) {
                    	    _actionId =	0;

                    	    promptIcon = -1;
                	}
                    }

                    if( _actionId != 0 ){
                	if( ( _entryFlags & 16384 ) != 0 ) {

                	    // Battle entries pack up to three unit types plus 1 in 4-bit fields. 0xfff
                	    // marks one that has been fought, so each fights once.
                	    if( (entryPositions[_entryIndex ] & (0x0fff)) != (0x0fff) ) {

				battleUnits[0] = ((entryPositions[ _entryIndex ] >> 0) & 0x0f) - 1;
				battleUnits[1] = ((entryPositions[ _entryIndex ] >> 4) & 0x0f) - 1;
				battleUnits[2] = ((entryPositions[ _entryIndex ] >> 8) & 0x0f) - 1;
                                battleUnits[3] = -1;
				battleUnits[4] = -1;
                                battleUnits[5] = -1;
				battleBackground = levelTable[ (levelRow * 12 ) + 8];

				mode = 4;

				entryPositions[_entryIndex ] |= 0x0fff;

				actingEntry = 0;
				pickupItem = -1;

                		stepY = 0;
                        	stepX = 0;
				return;
	    		    }
		        }

		        actingEntry = _entryIndex;

    		        // Flag 8192 starts the walk sequence to the linked entry's centre.
    		        if( ( _entryFlags & 8192 ) != 0 ) {
    		            mode = 5;
                            walkFrame = 0;

    		            panX = ( (entryPosX[ entryPositions[ _entryIndex ] ]) + (entryBox[2] >> 1));
                            panY = ( (entryPosY[ entryPositions[ _entryIndex ] ]) + (entryBox[3] >> 1));

		            return;
		        }

        	        if( this.promptIcon != -1
        		    && ( this.promptIcon & 32768) != 0 )
		        {
                    	    consumeItem( this.promptIcon & 0xff );
                        }

                        if( ( _entryFlags & 16384 ) != 0 ){
                	    if( (entryPositions[ _entryIndex ] & 4096) != 0 ){
                        	_entryFlags &= ~4096;
                	    }
                	}

                        // Flag 4096 toggles visibility, except on battle entries whose bit 4096 is
                        // set.
                        if( (_entryFlags & 4096) != 0 ) {
                            entryState[_entryIndex ] ^= 2;
                        }

		        if( resolveItem( entryItem[_entryIndex] ) != -1 )
		        {
                	    pickupItem = resolveItem( entryItem[_entryIndex] );
                	    pickupX = _entryPosX;
                	    pickupY = entryBox[1];

                	    pickupTimer = 45;

	    		    entryItem[ _entryIndex ] = -1;
                            pickUpItem(pickupItem);
		        }

                        // The event gets state bit 1 as it was before the toggle.
                        _actionId = entryState[_entryIndex] & 1;

                        if( (_entryFlags & 256) == 0 ) {
                	    entryState[_entryIndex] ^= 1;
                	}

		        if( entryTrigger[ _entryIndex ] != -1 ) {
		            promptIcon = -1;

		            startEvent( entryTrigger[_entryIndex], _actionId );

		            stepY = 0;
                            stepX = 0;

		            return;
		        }
	            }
	        }
                else if ( (_entryFlags & 2) != 0 ){
                    // Flag 1024 on a flag 2 entry fires its event once, the first time it acts.
                    if( (_entryFlags & 1024) != 0 ) {
		        if( (entryState[_entryIndex] & 1) == 0 )
		        {
		            entryState[_entryIndex] |= 1;
		            if( entryTrigger[ _entryIndex ] != -1 )
		            {
			        startEvent( entryTrigger[_entryIndex], 0 );
		            }
                        }
                    }
                }
            }

	    if( (this.grabbedIndex == -1) && (_actionId == 0)
	     && ((_stateFlags & 1024) != 0) && (_touchPlayer != 0)
	     && _inFront < 0)
	     {
		    	// A grabbable entry in front of the player shows the grab prompt, and select grabs
		    	// it.
		    	this.promptIcon = 2097204;

		        if( (keysPressed & 0x2010) != 0 ) {
			    this.grabbedIndex = _entryIndex;
		   	}
	     }
        }

        // Move the grabbed entry along with the player, unless something blocks it
        if( this.grabbedIndex == _prevGrabbed && this.grabbedIndex != -1){
            this.promptIcon = 2097205;

            int _entrySpriteId2 = (entryDefs[ entryTypes[this.grabbedIndex] ])[0];

            fillSpriteBox( otherSpriteBox, otherBox, _entrySpriteId2,
                       entryPosX[ this.grabbedIndex ],
                       entryPosY[ this.grabbedIndex ]
                      );

            if( stepY != 0 ){
                if( (sweepRowX
                (otherBox[0], otherBox[0] + otherBox[2],
                     otherBox[1] + stepY + (stepY > 0 ? otherBox[3] : 0 ) )) != 0){
                    stepY = 0;
                }
            }

            if( stepX != 0) {
                if( (sweepRowY(
                    otherBox[0] + stepX + (stepX > 0 ? otherBox[2] : 0),
                    otherBox[1] + (stepY),
                    otherBox[1] + (stepY) + otherBox[3] )) != 0){
                        stepX = 0;
                }
            }

            int _j = 0;

            for(; _j < visibleCount; _j++ ){
                int _otherIndex;
                if( (( _otherIndex = visibleEntries[_j] ) == this.grabbedIndex)
                    || (stepX == 0) && (stepY == 0))
                {
                    continue;
                }

                _entryBounds = entryDefs[ (int) entryTypes[_otherIndex]];
                _entrySpriteId =  _entryBounds[0];

                if( (_entryBounds[2] & 256) == 0) {
                    continue;
                }

                fillSpriteBox( spriteBox, entryBox, _entrySpriteId,
                       entryPosX[ _otherIndex ],
                       entryPosY[ _otherIndex ]
                      );

                if( stepX != 0 ) {
                    if( ( overlaps( otherBox, stepX, 0, entryBox) ) != 0 ) {
                        stepX = 0;
                    }
                }

                if( stepY != 0 ) {
                    if( ( overlaps( otherBox, stepX, stepY, entryBox) ) != 0 ) {
                        stepY = 0;
                    }
                }
            }

            entryPosX[ this.grabbedIndex ] += (stepX);
            entryPosY[ this.grabbedIndex ] += (stepY);

            // select again lets go.
            if((keysPressed & 0x2010) != 0) this.grabbedIndex = -1;
	}

	// A change of prompt code restarts setupPending at 1.
	if (_prevDustTimer != promptIcon) setupPending = 1;
    }

    // Tracks which trigger area the player stands in and fires it on entry
    private void updateAreas(){
	// footBox is filled by updateObjects, so that must run first each frame. The current area
	// is kept while the foot box stays inside it and it is still active, so its trigger fires only
	// on entry.
	if( currentArea != -1 ){
            if( (areaFlags[currentArea] & 1) != 0)
	    {
		areaBox[0] = areaX[currentArea];
		areaBox[1] = areaY[currentArea];
                areaBox[2] = areaWidth[currentArea];
                areaBox[3] = areaHeight[currentArea];

                if( (overlaps( footBox, 0, 0, areaBox)) != 0){
		    return;
		}
            }

	    currentArea = -1;
        }

	int i = 0;

	for(; i < areaCount &&  currentArea == -1; i++ )
	{
    	    // Only areas of odd type with flag 1 set can be entered.
    	    if( (areaTypes[i] & 1) == 0 || (areaFlags[i] & 1) == 0) continue;

		areaBox[0] = areaX[i];
		areaBox[1] = areaY[i];

		areaBox[2] = areaWidth[i];
                areaBox[3] = areaHeight[i];

    	        if( ( overlaps( footBox, 0, 0, areaBox )) != 0 ) {
			currentArea = i;
    		        runTrigger( (i << 8), 1 );
    		    }
        }
    }

    /**
     * Starts an event. Codes with bit 0x80 run an area trigger at once. Others name an entry in
     * bits 8 to 15: the view pans to it, then either the walk sequence (bit 0x20) or mode 8, after
     * which mode 9 applies the code.
     */
    private void startEvent( final int actionCode, final int actionParam ) {
        if ((actionCode & 0x80) == 0) {
            final int _entryIndex = ((actionCode >> 8) & 0xff);
            final int[] _entryBounds = entryDefs[(int) entryTypes[_entryIndex]];
            int _spriteId = _entryBounds[0];
            short entryX = entryPosX[_entryIndex];
            short entryY = entryPosY[_entryIndex];

            fillSpriteBox(effectBox, effectBox, _spriteId,
                    entryX, entryY);

            cameraX = panX = (entryX + (effectBox[2] >> 1));
            cameraY = panY = (entryY + (effectBox[3] >> 1));

            if ((actionCode & 0x20) != 0) {
                mode = 5;
                walkFrame = 0;
            } else {
                mode = 8;
                this.actionCode	= actionCode;
                this.actionParam = actionParam;
            }

        } else {
            runTrigger(actionCode, actionParam);
        }
    }

    /**
     * Changes the state bits of the entry in bits 8 to 15 of the action. Bits 1 and 2 clear or set
     * visibility (both toggle); 4 and 8 set or clear state bit 1 (both toggle). With _restore 0
     * each set and clear are swapped.
     */
    private void setObjectFlags( int _action, final int _restore ) {
        int _entryIndex = ((_action >> 8) & 0xff);

        // Bit 16 clears the entry's own bits and moves the change to its linked entry, which is
        // always made visible.
        if( (_action & 16) != 0 ){
            entryState[_entryIndex] &= ~(1|2);

            _entryIndex = entryPositions[_entryIndex];
            _action |= 2;
        }

	if( _restore == 0 ) {
    	    if( ((_action & 3) != 0) && ((_action & 3) != 3) ) {
    		_action ^= 3;
            }

    	    if( (_action & 12) != 0 && (_action & 12) != 12) {
    		_action ^= 12;
    	    }
    	}

	int _mask = entryState[ _entryIndex ] & 15;

	entryState[ _entryIndex ] &= ~15;

        if( ( _action & 3 ) == 3) { _mask ^= 2;}
        else if( (_action & 2) != 0 ) { _mask |= 2;}
        else if( (_action & 1) != 0 ) { _mask &= ~2; }

        if( (_action & 12) == 12 ) { _mask ^= 1; }
        else if( (_action & 4) != 0 ){ _mask |= 1; }
        else if( (_action & 8) != 0 ) { _mask &= ~1; }

        entryState[_entryIndex] |= _mask;
    }


    /**
     * Runs the trigger whose id is in bits 8-15 of code. The low byte is data (a target id, or a
     * bit for type 16), with bit 7 (0x80) stripped before use. Returns the id, or -1 if flag 1 of
     * areaFlags is clear or a type 21 test fails with no fallback.
     */
    private int runTrigger(int code, int arg) {
        final int id = (code >> 8) & 0xFF;
        final int type = (areaTypes[id] + 256) & 0xFF;
        if ((areaFlags[id] & 1) == 0) {
            return -1;
        }
        int nextCode = -1;
        // A follow-up stored in followUpEvent for this same trigger is dropped once the trigger runs.
        if (((followUpEvent >> 8) & 0xFF) == id) {
            followUpEvent = -1;
        }
        if ((areaFlags[id] & 4) != 0) {
            areaFlags[id] = (byte) (areaFlags[id] & ~1);
        }
        if (type == 10) {
            chainArea = id;
            areaWidth[id] &= 0xFF;

            final int mask;
            if ((mask = nextChestValue(id)) != -1) {
                nextCode = (code & ~0x80) & 0xFF;
                nextCode |= mask << 8;
                startEvent(nextCode, arg);
            }
        } else if (type == 21) {
            int condArg;
            final int flags = areaParam[id];
            // The low 6 bits are a threshold (0-63) compared with storyProgress. With bit 15 set,
            // 0x80, 0x40 or neither selects >=, <= or ==. Without bit 15, 0x40 means < and 0x80
            // means >. With no comparison bits the test fails.
            condArg = flags & 63;
            boolean ok = false;
            if ((flags & 0x8080) == 0x8080) {
                ok = storyProgress >= condArg;
            } else if ((flags & 0x8040) == 0x8040) {
                ok = storyProgress <= condArg;
            } else if ((flags & 0x8000) == 0x8000) {
                ok = storyProgress == condArg;
            } else {
                if ((flags & 64) == 64) {
                    ok = (storyProgress < condArg);
                } else if ((flags & 128) == 128) {
                    ok = (storyProgress > condArg);
                }
            }
            if (ok) {
                nextCode = areaNext[id];
            } else {
                // On failure, bits 8-14 name a fallback trigger, and 0x7F00 means none. Example:
                // 0x0385 tests storyProgress > 5 and, failing, starts 0x0384.
                condArg = (flags & 32512);
                if (condArg == 32512) {
                    return -1;
                }
                nextCode = condArg | 128 | 4;
            }
            startEvent(nextCode, arg);
        } else if (type == 22) {
            final short deathDelta = areaParam[id];
            // Keeps storyProgress as a running maximum.
            if (storyProgress < deathDelta) {
                storyProgress = deathDelta;
            }
            if (areaNext[id] != -1) {
                nextCode = areaNext[id];
                startEvent(nextCode, 1);
            } else {
                mode = 3;
            }
        } else if (type == 1) {
            areaFlags[id] = (byte) (areaFlags[id] & ~1);
            nextCode = areaNext[id];
            startEvent(nextCode, arg);
        } else {
            if (type == 3) {
                if ((areaFlags[id] & 1) != 0) {
                    if (arg != 0) {
                        areaParam[id]--;
                    } else {
                        areaParam[id]++;
                    }
                    if (areaParam[id] == 0) {
                        areaFlags[id] = (byte) (areaFlags[id] & ~1);
                        nextCode = areaNext[id];
                        startEvent(nextCode, arg);
                    }
                }
            } else if (type == 7) {
                promptIcon = 2097207;
                if ((keysPressed & 8208) != 0) {
                    mode = 1;
                    nextScreenId = 13;
                    screenId = 13;
                    confirmTarget = 24;
                    messageId = 11;
                    returnScreenId = 0;
                    warpIndex = id;
                }
                currentArea = -1;
            } else if (type == 9) {
                // The low byte picks a pair in levelDialogs (index*2, index*2+1). The high byte is
                // the next trigger id, with 255 meaning none.
                final int index = (areaParam[id] & 0xFF);
                nextCode = (areaParam[id] >> 8) & 0xFF;
                if (nextCode == 255) {
                    cameraX = panX = playerX;
                    cameraY = panY = playerY;
                    mode = 8;
                } else {
                    startEvent(nextCode << 8, 1);
                }
                mode = 10;
                openPanel(levelDialogs[index << 1], levelDialogs[(index << 1) + 1]);
                chainArea = id;
            } else if (type == 12) {
                // Ordered lock. Up to four target ids are packed high/low in areaX then areaY,
                // and 255 ends the list early. areaParam counts how many have matched. Only arg 1
                // counts as a hit.
                if (arg == 1) {
                    targetIds[0] = (areaX[id] >> 8) & 0xFF;
                    targetIds[1] = areaX[id] & 0xFF;
                    targetIds[2] = (areaY[id] >> 8) & 0xFF;
                    targetIds[3] = areaY[id] & 0xFF;
                    if (targetIds[areaParam[id]] == (code & 0xFF)) {
                        areaParam[id]++;
                        // The count of 4 is tested first, so a full list never reads
                        // targetIds[4].
                        if (areaParam[id] == 4 || (targetIds[areaParam[id]]) == 255) {
                            nextCode = areaNext[id];
                            startEvent(nextCode, 1);
                            areaParam[id] = 0;
                            areaFlags[id] = (byte) (areaFlags[id] & ~1);
                        }
                    } else {
                        areaParam[id] = 0;
                        if (targetIds[areaParam[id]] == (code & 0xFF)) {
                            areaParam[id]++;
                        }
                    }
                }
            } else if (type == 14) {
                targetIds[0] = (areaX[id] >> 8) & 0xFF;
                targetIds[1] = areaX[id] & 0xFF;
                targetIds[2] = (areaY[id] >> 8) & 0xFF;
                targetIds[3] = areaY[id] & 0xFF;
                int enableMask;
                enableMask = ((areaParam[id] >> 8) & 0xFF);
                final int disableMask;
                disableMask = areaParam[id] & 0xFF;
                int state = -1;
                boolean same = true;
                // each target's flag bit must match the next bit of the mask
                for (int n = 0; n < 4; n++) {
                    int t = targetIds[n];
                    if (t == 255) {
                        break;
                    }
                    if ((entryState[t] & 1) != (enableMask & 1)) {
                        same = false;
                        break;
                    }
                    enableMask >>= 1;
                }
                if (same) {
                    // Bit 15 of areaParam remembers whether the pattern matched last time. state is
                    // 1 on a change to matching, 0 on a change away and -1 when unchanged, so the
                    // areaNext event fires only on changes.
                    if ((areaParam[id] & (-32768)) == 0) {
                        state = 1;
                    }
                    areaParam[id] |= (-32768);
                } else {
                    if ((areaParam[id] & (-32768)) != 0) {
                        state = 0;
                    }
                    areaParam[id] &= ~(-32768);
                }
                // The low byte of areaParam names a trigger started as id<<8|0x84. On a change it is
                // stored in followUpEvent instead of being started now.
                if (disableMask != 255) {
                    nextCode = disableMask << 8;
                    nextCode |= 128;
                    nextCode |= 4;
                } else {
                    nextCode = -1;
                }
                if (state != -1) {
                    followUpEvent = nextCode;
                    nextCode = areaNext[id];
                    startEvent(nextCode, state);
                } else if (nextCode != -1) {
                    startEvent(nextCode, 1);
                }
            } else if (type == 16) {
                targetIds[0] = (areaX[id] >> 8) & 0xFF;
                targetIds[1] = areaX[id] & 0xFF;
                targetIds[2] = (areaY[id] >> 8) & 0xFF;
                targetIds[3] = areaY[id] & 0xFF;
                targetIds[4] = (areaWidth[id] >> 8) & 0xFF;
                targetIds[5] = areaWidth[id] & 0xFF;
                targetIds[6] = (areaHeight[id] >> 8) & 0xFF;
                targetIds[7] = areaHeight[id] & 0xFF;
                code = code & ~0x80;
                if (arg == 1) {
                    // The low byte, without bit 7, is set or cleared in areaParam, and the combined
                    // value picks the one target that gets flag 1. Example: bits 1 and 2 give 3,
                    // so only the fourth listed target is on.
                    areaParam[id] |= (code & 0xFF);
                } else {
                    areaParam[id] &= ~(code & 0xFF);
                }
                for (int n = 0; n < 8; n++) {
                    final int k = targetIds[n];
                    if (k == 255) {
                        break;
                    }
                    boolean flag = false;
                    if (n == areaParam[id]) {
                        flag = true;
                    }
                    nextCode = ((k << 8) | (areaNext[id] & 0xFF));
                    setObjectFlags(nextCode, (flag) ? 1 : 0);
                }
            } else if (type == 18) {
                // Two phases. The first call aims the view at the region centre (tile coordinates
                // times 32 pixels plus half the size), sets flags 1 and 4 and stores its own code
                // in followUpEvent. The second call copies the map region, and the flag 4 rule then
                // disarms it. Example: x 2, width 3 gives 64 + 48 = 112.
                if ((areaFlags[id] & 4) == 0) {
                    cameraX = panX = areaX[id] * 8 * 4 + ((areaWidth[id] * 8 * 4) >> 1);
                    cameraY = panY = areaY[id] * 8 * 4 + ((areaHeight[id] * 8 * 4) >> 1);
                    mode = 8;
                    actionCode = -1;
                    chainArea = -1;
                    followUpEvent = ((id << 8) | 128);
                    areaFlags[id] = (byte) (areaFlags[id] | 1);
                    areaFlags[id] = (byte) (areaFlags[id] | 4);
                } else {
                    final int x0 = (areaParam[id] >> 8) & 0xFF;
                    final int y0 = areaParam[id] & 0xFF;
                    final int x1 = areaX[id];
                    final int y1 = areaY[id];
                    final int w = areaWidth[id];
                    final int h = areaHeight[id];
                    copyMapBlocks(x0, y0, x1, y1, w, h);
                    nextCode = areaNext[id];
                    if (nextCode != -1) {
                        startEvent(nextCode, 1);
                    } else {
                        shakeFrames = 5;
                    }
                }
            }
        }
        return id;
    }

    /**
     * Reads chest values for an area: the low byte of areaWidth is the start index and the high
     * byte counts the values read. Example: start 5 reads chestState[5], then [6]. Each call adds
     * 1 to the count.
     */
    private int nextChestValue(final int chestNumber) {
        final int count = (areaWidth[chestNumber] >> 8) + (areaWidth[chestNumber] & 0xFF);
        final byte value = chestState[count];
        areaWidth[chestNumber] += 256;
        return value;
    }

    /**
     * Sorts the visible entries into drawing order, then draws them with the player inserted by
     * layer, then the prompt icon.
     */
    private void drawObjects() {
        boolean playerDrawn;
        int numberObject;
        int f;
        int i;
        int i0;
        int objectType;
        int positionFlags;
        int spriteCode;
        int auxDByte16;
        int y0;
        int y1;
        int x0;
        boolean change;
        playerDrawn = false;
        auxDByte16 = 0;
        // Bubble sort by layer bits 48, then by bottom edge, then by x. Flag 4096 sorts on the
        // position itself instead of the bottom edge.
        if (visibleCount > 1) {
            do {
                change = false;
                for (int j = 0; j < visibleCount - 1; j++) {
                    final int a = drawOrder[j];
                    final int b = drawOrder[j + 1];
                    final int pa = entryDefs[entryTypes[a]][2];
                    final int pb = entryDefs[entryTypes[b]][2];
                    final int pa2 = (pa & 48);
                    final int pb2 = (pb & 48);
                    final int y00;
                    final int y01;
                    if (pa2 == pb2) {
                        y00 = entryPosY[a];
                        y01 = entryPosY[b];
                        final int y02 = entryDefs[entryTypes[a]][0];
                        final int y03;
                        if ((pa & 4096) == 0) {
                            y03 = getSpriteHeight(y02);
                        } else {
                            y03 = 0;
                        }
                        final int y04 = y00 + y03;
                        final int y05 = entryDefs[entryTypes[b]][0];
                        final int k1;
                        if ((pb & 4096) == 0) {
                            k1 = getSpriteHeight(y05);
                        } else {
                            k1 = 0;
                        }
                        final int y06 = y01 + k1;
                        y0 = y04;
                        y1 = y06;
                    } else {
                        y0 = pa2;
                        y1 = pb2;
                    }
                    x0 = entryPosX[a];
                    int x1;
                    x1 = entryPosX[b];
                    if (y1 > y0 || (y0 == y1 && x1 >= x0)) {
                        continue;
                    }
                    change = true;
                    i = drawOrder[j];
                    drawOrder[j] = drawOrder[j + 1];
                    drawOrder[j + 1] = i;
                }
            } while (change);
        }
        final int endIndex = visibleCount;
        for (int indexObject = 0; indexObject < endIndex; indexObject++) {
            numberObject = drawOrder[indexObject];
            objectType = entryTypes[numberObject];
            final int params[] = entryDefs[objectType];
            spriteCode = params[0];
            positionFlags = params[2] | entryState[numberObject];
            // The player is drawn just before the first object in a nonzero layer. In layer 16
            // that object's bottom must also be at or below playerY, else the player waits for a
            // later one. If no object qualifies, the player goes on top after the loop.
            if (!playerDrawn && (positionFlags & 48) != 0) {
                playerDrawn = true;
                if ((positionFlags & 48) == 16) {
                    f = entryPosY[numberObject];
                    if ((positionFlags & 4096) == 0) {
                        i0 = getSpriteHeight(spriteCode);
                        f = f + i0;
                    }
                    if (f < playerY) {
                        playerDrawn = false;
                    }
                }
                if (playerDrawn) {
                    drawPlayer();
                }
            }
            // Flag 64 loops an animation of params[3] frames, flag 128 plays it once, and
            // otherwise state bit 1 clear shows the alternative frame.
            if ((positionFlags & 64) != 0) {
                spriteCode += ((worldTick >> 1) + numberObject) % params[3];
            } else if ((positionFlags & 128) != 0) {
                spriteCode += entryPositions[numberObject] >> 1;
                if (entryPositions[numberObject] != params[3] << 1) {
                    entryPositions[numberObject]++;
                }
            } else if ((positionFlags & 1) == 0) {
                spriteCode += params[3];
            }
            x0 = entryPosX[numberObject];
            y0 = entryPosY[numberObject];
            // This sprite sways in a small circle while active.
            if (spriteCode == 524308 && (positionFlags & 1) != 0) {
                x0 += dirDeltas[((worldTick >> 2) % 4)];
                y0 += dirDeltas[((worldTick >> 2) + 1) % 4];
            }
            drawSprite(x0 - viewX, y0 - viewY, spriteCode, screenGraphics);
            // This sprite gets a five-frame overlay; every sixth step shows none.
            if (spriteCode == 524300 && (positionFlags & 1) != 0) {
                f = (worldTick >> 1) % (7 - 1);
                if (f != 0) {
                    drawSprite(x0 - viewX, y0 - viewY, spriteCode + f, screenGraphics);
                }
            }
        }
        if (!playerDrawn) {
            drawPlayer();
        }
        if (mode == 3) {
            if (promptIcon != -1) {
                // promptIcon -1 means no icon. Bit 14 makes it blink. Bit 15 makes the low byte
                // index pairs in itemTable instead of being the sprite code.
                if ((promptIcon & 16384) == 0 || (worldTick >> 1 & 1) != 0) {
                    spriteCode = promptIcon;
                    if ((promptIcon & 32768) != 0) {
                        spriteCode = itemTable[(promptIcon & 0xFF) * 2 + 0];
                    }
                    drawSprite(5, 5, spriteCode, screenGraphics);
                }
            }
        }
    }

    /**
     * Returns the flag of the tile at sub-position (x, y) of block row, stepping into neighbouring
     * blocks when x or y leave 0 to 3. Stepping past the left or right edge of the map, or outside
     * it vertically, gives 1, a wall.
     */
    private byte tileAt(int row, int x, int y) {
        for (; x < 0; row--) {
            x += 4;
            if (row % mapCols == 0) {
                return 1;
            }
        }
        for (; x >= 4; row++) {
            x -= 4;
            if (row % mapCols == mapCols - 1) {
                return 1;
            }
        }
        for (; y < 0; row -= mapCols) {
            y += 4;
        }
        for (; y >= 4; row += mapCols) {
            y -= 4;
        }
        if (row < 0) {
            return 1;
        }
        if (row >= mapSize) {
            return 1;
        }
        final int tileType = mapData[row];
        final int i = (tileType << 4) + x + (y << 2);
        byte value;
        value = (byte) (tileFlags[blockTiles[i]] & 0xF);
        return value;
    }

    /**
     * Tests the tiles along a horizontal line at y from x to the x in the second argument. Returns
     * 1 when any is a wall, and sets freeSides for the free ends.
     */
    private int sweepRowX(int x, int width, int y) {
        boolean wall;
        final int startTileX = x >> 3;
        final int startTileY = y >> 3;
        final int tileSpanX = (width - (startTileX << 3)) >> 3;
        final int startSubX = (startTileX & 3);
        final int endSubX = startSubX + tileSpanX;
        final int subY = (startTileY & 3);
        final int startRow = ((startTileX >> 2) + (startTileY >> 2) * mapCols);
        freeSides = 0;
        wall = false;
        for (int subX = startSubX; subX <= endSubX; subX++) {
            if (tileAt(startRow, subX, subY) == 1) {
                wall = true;
            } else {
                if (subX == startSubX) {
                    // free on left
                    freeSides |= 1;
                }
                if (subX == endSubX) {
                    // free on right
                    freeSides |= 2;
                }
            }
        }
        // Fully blocked: the tiles just beyond either end are tested, so the caller can nudge
        // around a corner.
        if (wall && freeSides == 0) {
            if (tileAt(startRow, startSubX - 1, subY) == 0) {
                freeSides |= 1;
            }
            if (tileAt(startRow, endSubX + 1, subY) == 0) {
                freeSides |= 2;
            }
        }
        return (wall) ? 1 : 0;
    }

    /**
     * Tests the tiles down a vertical line at x from y to the y in the third argument, like
     * sweepRowX, with freeSides for the top and bottom ends.
     */
    private int sweepRowY(int x, int y, int height) {
        boolean wall;
        // Columns outside 0..mapWidth count as solid.
        if (x < 0 || x > mapWidth) {
            return 1;
        }
        final int tileX = x >> 3;
        final int tileY = y >> 3;
        final int tileSpanY = (height - (tileY << 3)) >> 3;
        final int subX = (tileX & 3);
        final int startSubY = (tileY & 3);
        final int endSubY = startSubY + tileSpanY;
        final int startRow = ((tileX >> 2) + (tileY >> 2) * mapCols);
        freeSides = 0;
        wall = false;
        for (int subY = startSubY; subY <= endSubY; subY++) {
            if (tileAt(startRow, subX, subY) == 1) {
                wall = true;
            } else {
                if (subY == startSubY) {
                    // free on upper
                    freeSides |= 1;
                }
                if (subY == endSubY) {
                    // free on lower
                    freeSides |= 2;
                }
            }
        }
        if (wall && freeSides == 0) {
            if (tileAt(startRow, subX, startSubY - 1) == 0) {
                freeSides |= 1;
            }
            if (tileAt(startRow, subX, endSubY + 1) == 0) {
                freeSides |= 2;
            }
        }
        return (wall) ? 1 : 0;
    }

    /**
     * box gets the drawn rectangle. result gets the collision rectangle from collisionBoxes, read as 5-int
     * records (code, offset x, offset y, width, height), or a copy of box if the code has no
     * record.
     */
    private void fillSpriteBox(final int box[], final int result[], final int code, final int x, final int y) {
        int i;
        box[0] = x - spriteOffsetX(code);
        box[1] = y - spriteOffsetY(code);
        box[2] = spriteWidth(code);
        box[3] = getSpriteHeight(code);
        int numItems = collisionBoxes.length;
        for (i = 0; i < numItems; i += 5) {
            if (collisionBoxes[i] == code) {
                result[0] = x - (collisionBoxes[++i]);
                result[1] = y - (collisionBoxes[++i]);
                result[2] = collisionBoxes[++i];
                result[3] = collisionBoxes[++i];
                return;
            }
        }
        result[0] = box[0];
        result[1] = box[1];
        result[2] = box[2];
        result[3] = box[3];
    }

    /**
     * Returns 1 when both a and b lie in the same inclusive range min..max.
     */
    private static int inRange(final int a, final int b, final int min, final int max) {
        int value = 0;
        if (!(a > max)) {
            if (!(a < min)) {
                if (!(b > max)) {
                    if (!(b < min)) {
                        value = 1;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Returns 2 when r1 moved by (dx, dy) touches r2, edges included, else 0.
     */
    private static int overlaps(final int r1[], final int dx, final int dy, final int r2[]) {
        final int rightRect1 = (r1[0] + dx);
        final int rightRect2 = (r2[0] + r2[2]);
        if (rightRect2 < rightRect1) {
            return 0;
        }
        final int leftRect1 = rightRect1 + r1[2];
        final int leftRect2 = r2[0];
        if (leftRect2 > leftRect1) {
            return 0;
        }
        final int topRect1 = r1[1] + dy;
        final int topRect2 = r2[1] + r2[3];
        if (topRect2 < topRect1) {
            return 0;
        }
        final int bottomRect1 = topRect1 + r1[3];
        final int bottomRect2 = r2[1];
        if (bottomRect2 > bottomRect1) {
            return 0;
        }
        return 2;
    }

    /**
     * Number of sprite banks in the data.
     */
    private static int bankCount() {
        return 36;
    }

    /**
     * Reloads one bank per call, and only banks that already have an entry. Returns true once all
     * 36 are visited. nextBankToLoad is not reset here.
     */
    private boolean loadNextBank() {
        if (bankEntries[nextBankToLoad] >= 0) {
            loadBank(nextBankToLoad, bankEntries[nextBankToLoad]);
        }
        nextBankToLoad++;
        if (nextBankToLoad == bankCount()) {
            return true;
        }
        return false;
    }

    /**
     * Unloads every bank and empties all 36 cache entries.
     */
    private void releaseAllBanks() {
        int i;
        int size;
        i = 0;
        for (size = bankCount(); i < size; i++) {
            images[i] = null;
            frameAnchorY[i] = frameAnchorX[i] = frameHeights[i] = frameWidths[i] = frameSrcY[i] = frameSrcX[i] = null;
            bankEntries[i] = -1;
        }
        System.gc();
    }

    /**
     * Unloads the bank. The entry it used is emptied and the bank marked as not loaded.
     */
    private void releaseBank(int slotNumber) {
        final int number = bankEntries[slotNumber];
        if (number < 0) {
            return;
        }
        images[number] = null;
        frameSrcY[number] = null;
        frameSrcX[number] = null;
        frameWidths[number] = null;
        frameHeights[number] = null;
        frameAnchorX[number] = null;
        frameAnchorY[number] = null;
        bankEntries[slotNumber] = -1;
        System.gc();
    }

    /**
     * Returns the cache entry of bank slot, loading it into the first empty entry from 1 if
     * needed. Entry 0 is the shared fallback, which is reused when all are full; a bank held in
     * entry 0 is reloaded here.
     */
    private int ensureBank(int slot) {
        if (bankEntries[slot] > 0) {
            return bankEntries[slot];
        }
        for (int i = 1; i < bankCount(); i++) {
            if (images[i] == null) {
                return loadBank(slot, i);
            }
        }
        return loadBank(slot, 0);
    }

    /**
     * Loads bank slot into cache entry slotNumber. bankEntries maps each bank to its entry in
     * images and the parallel tables, with -1 when unloaded.
     */
    private int loadBank(int slot, int slotNumber) {
        int i;
        // Already in place: nothing to do.
        if (bankEntries[slot] == ((byte) slotNumber) && images[slotNumber] != null) {
            return slotNumber;
        }
        // Any bank that used this entry is marked unloaded, because its data is replaced.
        for (i = 0; i < bankCount(); i++) {
            if (bankEntries[i] == slotNumber) {
                bankEntries[i] = -1;
            }
        }
        images[slotNumber] = null;
        frameAnchorY[slotNumber] = frameAnchorX[slotNumber] = frameHeights[slotNumber] = frameWidths[slotNumber] = frameSrcY[slotNumber] = frameSrcX[slotNumber] = null;
        System.gc();
        final InputStream is = openResource("D1");
        skipBytes(is, 0);
        int startIndex = 0;
        // D1 starts with 36 little-endian frame counts. The bank's first frame is the sum of the
        // counts before it; for bank 2 it is count 0 + count 1.
        for (int j = 0; j < slot; j++) {
            final int bytes = readShortStream(is);
            startIndex += bytes;
        }
        final int length = readShortStream(is);
        // Skips the rest of the count table, then 12 bytes per earlier frame.
        for (i = 0; i < (bankCount() - slot - 1) * 2; i++) {
            readUnsignedByte(is);
        }
        skipBytes(is, startIndex * 12);
        frameSrcX[slotNumber] = new short[length];
        frameSrcY[slotNumber] = new short[length];
        frameWidths[slotNumber] = new short[length];
        frameHeights[slotNumber] = new short[length];
        frameAnchorX[slotNumber] = new short[length];
        frameAnchorY[slotNumber] = new short[length];
        for (i = 0; i < length; i++) {
            frameSrcX[slotNumber][i] = (readShortStream(is));
            frameSrcY[slotNumber][i] = (readShortStream(is));
            frameWidths[slotNumber][i] = (readShortStream(is));
            frameHeights[slotNumber][i] = (readShortStream(is));
            frameAnchorX[slotNumber][i] = (readShortStream(is));
            frameAnchorY[slotNumber][i] = (readShortStream(is));
        }
        closeStream(is);
        // The bank's image is BS<slot>.png.
        images[slotNumber] = loadImage("BS" + slot + ".png");
        bankEntries[slot] = ((byte) slotNumber);
        return slotNumber;
    }

    /**
     * Anchor x of frame code; a bank that is not loaded is loaded into entry 0 first.
     */
    private int spriteOffsetX(final int code) {
        final int slot = code >> 16;
        final int i = code & 0xFFFF;
        int imgIndex = bankEntries[slot];
        if (imgIndex < 0) {
            imgIndex = loadBank(slot, 0);
        }
        return frameAnchorX[imgIndex][i];
    }

    private int spriteOffsetY(final int code) {
        final int slot = code >> 16;
        final int i = code & 0xFFFF;
        int imgIndex = bankEntries[slot];
        if (imgIndex < 0) {
            imgIndex = loadBank(slot, 0);
        }
        return frameAnchorY[imgIndex][i];
    }

    /**
     * Width of frame code without the mirror bit.
     */
    private int spriteWidth(final int code) {
        final int slot = code >> 16;
        final int i = code & 0xFFFF;
        int imgIndex = bankEntries[slot];
        if (imgIndex < 0) {
            imgIndex = loadBank(slot, 0);
        }
        return frameWidths[imgIndex][i] & 0x7FFF;
    }


    // Packed sprite ids hold the table in the high 16 bits and the entry in the low 16 bits
    private int getSpriteHeight(int packed)
    {
        int tab = packed >> 16;
        int idx = packed & 0xffff;
        int ent;
        if((ent = bankEntries[tab]) < 0)
            ent = loadBank(tab, 0);
        return frameHeights[ent][idx] & 0x7fff;
    }

    /**
     * Sets the clip drawSprite applies; the Graphics clip is set separately.
     */
    private void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Draws only a part of a frame: cropL and cropT pixels are cut from the left and top, and the
     * rest is limited to w x h. The frame tables are changed for this one draw and then restored.
     */
    private void drawSpriteClamped(int x, int y, int packed, Graphics g, Graphics g1, int cropL, int cropT, int w, int h)
    {
        int tab = packed >> 16;
        int idx = packed & 0xffff;
        int ent;
        if((ent = bankEntries[tab]) < 0)
            ent = loadBank(tab, 0);
        if(cropL < 0)
            cropL = 0;
        if(cropT < 0)
            cropT = 0;
        short prevW = frameWidths[ent][idx];
        short prevH = frameHeights[ent][idx];
        frameSrcX[ent][idx] += cropL;
        frameSrcY[ent][idx] += cropT;
        frameWidths[ent][idx] = (short)(frameWidths[ent][idx] & 0x8000 | (frameWidths[ent][idx] & 0x7fff) - cropL);
        frameHeights[ent][idx] = (short)(frameHeights[ent][idx] & 0x8000 | (frameHeights[ent][idx] & 0x7fff) - cropT);
        if((frameWidths[ent][idx] & 0x7fff) > w)
            frameWidths[ent][idx] = (short)(frameWidths[ent][idx] & 0x8000 | w);
        if((frameHeights[ent][idx] & 0x7fff) > h)
            frameHeights[ent][idx] = (short)(frameHeights[ent][idx] & 0x8000 | h);
        drawSprite(x, y, packed, g);
        frameSrcX[ent][idx] -= cropL;
        frameSrcY[ent][idx] -= cropT;
        frameWidths[ent][idx] = prevW;
        frameHeights[ent][idx] = prevH;
    }

    /**
     * Draws frame packed at (x, y) minus its anchor, cut to the clip rectangle. Mirrored frames
     * take their source from the other side, so the visible part stays correct.
     */
    private void drawSprite(int x, int y, int packed, Graphics g)
    {
        int tab = packed >> 16;
        int idx = packed & 0xffff;
        int ent;
        if((ent = bankEntries[tab]) < 0)
            ent = loadBank(tab, 0);
        // bit 15 of the width marks a mirrored sprite
        int trans = 0;
        if((frameWidths[ent][idx] & 0x8000) != 0)
            trans = 2;
        // frameAnchorX and frameAnchorY are anchor offsets subtracted from the requested position.
        // frameSrcX and frameSrcY are the source x and y in images[ent].
        x -= frameAnchorX[ent][idx];
        y -= frameAnchorY[ent][idx];
        int dx = x;
        int dy = y;
        int w = frameWidths[ent][idx] & 0x7fff;
        int h = frameHeights[ent][idx] & 0x7fff;
        if(dx + w > clipX + clipW)
            w = clipX + clipW - dx;
        if(dy + h > clipY + clipH)
            h = clipY + clipH - dy;
        if(dx < clipX)
        {
            w -= clipX - dx;
            dx = clipX;
        }
        if(dy < clipY)
        {
            h -= clipY - dy;
            dy = clipY;
        }
        if(w <= 0 || h <= 0)
            return;
        if(trans != 0)
            g.drawRegion(images[ent], frameSrcX[ent][idx] + ((frameWidths[ent][idx] & 0x7fff) - dx + x) - w, frameSrcY[ent][idx] + dy - y, w, h, trans, dx, dy, 0);
        else
            g.drawRegion(images[ent], frameSrcX[ent][idx] + dx - x, frameSrcY[ent][idx] + dy - y, w, h, trans, dx, dy, 0);
    }

    private void setLanguage(int language)
    {
        if(textLanguage != language)
        {
            // Sections are picked per language, so a language change reloads every loaded section.
            // sectionSlots still holds each section's slot, so each one comes back into the same
            // slot.
            releaseSections();
            textLanguage = (byte)language;
            loadAllSections();
        }
    }

    private static int sectionCount()
    {
        return 10;
    }

    /**
     * Loads one text section per call at start-up; returns true after all 10.
     */
    private boolean loadNextSection()
    {
        if(sectionSlots[loadIndex] != -1)
            loadSection(loadIndex, sectionSlots[loadIndex]);
        // -2 in the first slot asks for the header strings.
        if(loadIndex == 0 && sectionSlots[0] == -2)
            loadHeader();
        loadIndex++;
        if(loadIndex == 10)
            return true;
        else
            return false;
    }

    /**
     * Drops every loaded text slot.
     */
    private void releaseSections()
    {
        if(sectionData == null)
            return;
        for(int sec = 0; sec < 10; sec++)
        {
            if(sectionData[sec] != null)
            {
                for(int idx = 0; idx < sectionData[sec].length; idx++)
                    sectionData[sec][idx] = null;

                sectionData[sec] = null;
            }
        }

        sectionData = null;
        System.gc();
    }

    /**
     * Reloads each section into the slot recorded for it.
     */
    private void loadAllSections()
    {
        for(int sec = 0; sec < 10; sec++)
            if(sectionSlots[sec] != -1)
                loadSection(sec, sectionSlots[sec]);

        if(sectionSlots[0] == -2)
            loadHeader();
    }

    /**
     * Unloads section slot. The value is a section number; its slot is emptied and the section
     * marked as not loaded.
     */
    private void unloadSection(int slot)
    {
        byte id;
        if((id = sectionSlots[slot]) != -1)
        {
            for(int idx = 0; idx < sectionData[id].length; idx++)
                sectionData[id][idx] = null;

            sectionData[id] = null;
            sectionSlots[slot] = -1;
        }
        System.gc();
    }

    /**
     * Loads the five header strings into slot 0.
     */
    private int loadHeader()
    {
        loadSection(-2, 0);

        return 5;
    }

    /**
     * Returns string index: the section is in the high 16 bits and the string in the low 16. A
     * section not loaded is loaded into slot 0.
     */
    private char[] getString(int index)
    {
        int sec = index >> 16;
        int id;
        if((id = sectionSlots[sec]) < 0)
            id = loadSection(sec, 0);
        return sectionData[id][index & 0xffff];
    }

    private static String charsToString(char chars[])
    {
        return new String(chars);
    }

    /**
     * Returns the slot of section sec, loading it into the first empty slot from 1, or into slot 0
     * when all are full.
     */
    private int ensureSection(int sec)
    {
        if(sectionSlots[sec] != -1)
            return sectionSlots[sec];
        for(int slot = 1; slot < 10; slot++)
            if(sectionData == null || sectionData[slot] == null)
                return loadSection(sec, slot);
        return loadSection(sec, 0);
    }

    // Reads the zero-terminated strings of a text section into the given slot
    private int loadSection(int sec, int slot)
    {
        if(sectionData == null)
            sectionData = new char[10][][];
        // Any section held in this slot loses it.
        for(int i = 0; i < 10; i++)
            if(sectionSlots[i] == slot)
                sectionSlots[i] = -1;
        if(sectionData[slot] != null)
        {
            for(int i = 0; i < sectionData[slot].length; i++)
                sectionData[slot][i] = null;
            sectionData[slot] = null;
            System.gc();
        }
        short skip = 0;
        int fileNo = 0;
        int entries = 5;
        InputStream stream;
        skipBytes(stream = openResource("D43"), 0);
        if(sec != -2)
        {
            readUnsignedByte(stream);
            // Walks the records of sections 0 to sec and keeps the last one. Within each record,
            // the file and offset for the current language are kept and the remaining languages up to 5
            // are skipped, so every record is consumed in full.
            for(int k = 0; k <= sec; k++)
            {
                entries = readUnsignedByte(stream);
                int j;
                for(j = 0; j <= textLanguage; j++)
                {
                    fileNo = readUnsignedByte(stream);
                    skip = readShortStream(stream);
                }
                for(; j < 5; j++)
                {
                    readUnsignedByte(stream);
                    readShortStream(stream);
                }
            }
        } else
        {
            // The header record is only a file number. Its 5 strings are read from offset 0, and
            // it is never registered in sectionSlots.
            fileNo = readUnsignedByte(stream);
        }
        closeStream(stream);
        InputStream stream1;
        skipBytes(stream1 = openResource(new StringBuffer().append("D").append(Integer.toString(fileNo)).toString()), skip);
        char buffer[] = new char[1024];
        sectionData[slot] = new char[entries][];
        for(int idx = 0; idx < entries; idx++)
        {
            int len = 0;
            // Each string is single-byte characters ending with a zero byte, at most 1024
            // characters.
            for(int ch = readUnsignedByte(stream1);ch != 0;ch = readUnsignedByte(stream1))
                buffer[len++] = (char)ch;

            sectionData[slot][idx] = new char[len];
            System.arraycopy(buffer, 0, sectionData[slot][idx], 0, len);
        }

        closeStream(stream1);
        // The header is loaded without a section number, so it is never recorded.
        if(sec >= 0)
            sectionSlots[sec] = (byte)slot;
        return slot;
    }

    private int[] getMenuItems(int index)
    {
        if(menuItemSets == null)
        {
            menuItemSets = new int[12][];
            InputStream stream;
            // 161 skips the leading byte and the ten section records read by loadSection. Each
            // record is 16 bytes: one count byte plus five language entries of a file byte and a
            // two-byte offset. The pages are read once and kept.
            skipBytes(stream = openResource("D43"), 161);
            for(int i = 0; i < 12; i++)
            {
                short count = readShortStream(stream);
                menuItemSets[i] = new int[count];
                for(int j = 0; j < count; j++)
                {
                    short value = readShortStream(stream);
                    // The top 6 bits become the text section in the high half and the low 10 bits
                    // the string. Example: 0x0C05 becomes 196613, section 3, string 5.
                    menuItemSets[i][j] = (value & 0xfc00) << 6 | value & 0x3ff;
                }
            }
            closeStream(stream);
        }
        return menuItemSets[index];
    }

    /**
     * super(false) keeps key events going to keyPressed and keyReleased.
     */
    public GameScreen(GameHost host)
    {
        super(false);
        this.host = host;
    }

    /**
     * Pauses the game and restarts the frame count, and marks the change for updateState.
     */
    public final void hideNotify()
    {
        paused = true;
        loadBar = 0;
        justShown = true;
        framesShown = 0;
        notifyCount++;
    }

    /**
     * Runs the hide reset as well, so both events set justShown and bump notifyCount. Only
     * showNotify unpauses.
     */
    public final void showNotify()
    {
        hideNotify();
        loadBar = 0;
        framesShown = 0;
        paused = false;
    }

    /**
     * Reads all fixed data at start-up: the sound table, key tables, unit data, level tables and
     * dialog tables. It also creates the caches and loads bank 34 and the screen flags.
     */
    public final void loadResources()
    {
        currentSoundGroup = -1;
        try
        {
            InputStream stream = getClass().getResourceAsStream("SB");
            // SB holds: group count, table length, group table, sound count, MIME index per sound,
            // offset and length pairs, MIME string count, then the zero-terminated MIME strings.
            soundGroupCount = (byte)stream.read();
            short length = readShortStream(stream);
            soundGroupData = new byte[length];
            readBytes(stream, soundGroupData, 0, length);
            soundMimeCount = (byte)stream.read();
            soundMimeIndex = new byte[soundMimeCount];
            readBytes(stream, soundMimeIndex, 0, soundMimeCount);
            soundTable = new short[soundMimeCount << 1];
            readShorts(stream, soundTable, 0, soundMimeCount << 1);
            int count = stream.read();
            soundMimeTypes = new StringBuffer[count];
            for(int i = 0; i < count; i++)
            {
                soundMimeTypes[i] = new StringBuffer();
                for(int ch = stream.read(); ch != 0; ch = stream.read())
                    soundMimeTypes[i].append((char)ch);
            }
            stream.close();
        }catch(Exception e) { }
        allocateSoundStreams(soundMimeCount);
        pressedKeyQueue = new int[MAX_KEYQUEUE];
        releasedKeyQueue = new int[MAX_KEYQUEUE];
        resetKeys();
        // 176 is the full screen height, including the soft-key strip.
        setClip(0, 0, 132, 176);
        bankEntries = new byte[36];
        frameSrcX = new short[36][];
        frameSrcY = new short[36][];
        frameWidths = new short[36][];
        frameHeights = new short[36][];
        frameAnchorX = new short[36][];
        frameAnchorY = new short[36][];
        images = new Image[36];
        int i1 = 0;
        while(i1 < 36)
            bankEntries[i1++] = -1;
        sectionSlots = new byte[10];
        textLanguage = 0;
        int i2 = 0;
        while(i2 < 10)
            sectionSlots[i2++] = -1;
        labels = new StringBuffer[20];
        random = new Random();
        random2 = new Random();
        menuKeys = new int[35];
        battleKeys = new int[35];
        worldKeys = new int[35];
        InputStream stream;
        skipBytes(stream = openResource("D0"), 0);
        readInts(stream, menuKeys, 0, 35);
        readInts(stream, battleKeys, 0, 35);
        readInts(stream, worldKeys, 0, 35);
        closeStream(stream);
        keyMap = menuKeys;
        battleStats = new int[18];
        units = new int[6][14];
        slotUnits = new int[6][];
        // Eight arena bank numbers.
        InputStream stream1 = openResource("D45");
        arenaBanks = new byte[8];
        readBytes(stream1, arenaBanks, 0, 8);
        closeStream(stream1);
        InputStream stream2;
        // D44 holds 17 unit sprite codes, 17 configs of 15 shorts, 30 node ints, the three stat
        // tables and two ints per item.
        readInts(stream2 = openResource("D44"), unitSprites, 0, 17);
        for(int i = 0; i < 17; i++)
        {
            unitConfigs[i] = new short[15];
            readShorts(stream2, unitConfigs[i], 0, 15);
        }
        readInts(stream2, nodeTable, 0, 30);
        readBytes(stream2, attackTable, 0, 6);
        readBytes(stream2, defenceTable, 0, 6);
        readBytes(stream2, magicTable, 0, 6);
        ownedItems = new int[42];
        itemTable = new int[84];
        readInts(stream2, itemTable, 0, 84);
        closeStream(stream2);
        playerStats = new int[18];
        progressData = new byte[2005];
        // No saved game until loadGame reads one.
        progressData[0] = -1;
        ensureBank(34);
        loadScreenFlags();
        // D56 holds the level banks, the 12-int level rows, six dialog tables with their lengths,
        // the collision boxes and 50 entry definitions of 5 ints.
        InputStream stream3 = openResource("D56");
        levelBanks = new byte[10];
        readBytes(stream3, levelBanks, 0, 10);
        levelTable = new int[72];
        readInts(stream3, levelTable, 0, 72);
        dialogTables = new int[6][];
        for(int i = 0; i < 6; i++)
        {
            int count;
            if((count = readIntStream(stream3)) != 0)
            {
                dialogTables[i] = new int[count];
                readInts(stream3, dialogTables[i], 0, count);
            } else
            {
                dialogTables[i] = null;
            }
        }
        collisionBoxes = new int[115];
        readInts(stream3, collisionBoxes, 0, 115);
        entryDefs = new int[50][];
        for(int i = 0; i < 50; i++)
        {
            entryDefs[i] = new int[5];
            readInts(stream3, entryDefs[i], 0, 5);
        }
        closeStream(stream3);
    }

    /**
     * Advances start-up loading by one step per frame until all three stages are done. After that
     * it runs the game: the resume handling, then updatePlay on screen 0 or a key step for the
     * menus.
     */
    private void updateState()
    {
        if(loadedParts == 7)
        {
            // A hideNotify or showNotify during this update changes notifyCount. justShown is
            // then kept, so the next update repeats the resume handling.
            int prevProgress = notifyCount;
            playerState = getPlayerState();
            if(justShown)
            {
                // After a show, music is held until a key is pressed and a pause message is
                // queued.
                musicHeld = 1;
                pausePending = 1;
            } else
            {
                if(keysPressed != 0)
                    musicHeld = 0;
                if(busy == 0)
                {
                    if(pausePending == 1)
                    {
                        pausePending = 0;
                        setupPending = 1;
                        // On the play screen, the pause uses message 0 on screen 17, and bit 8
                        // restarts the battle timers.
                        if(screenId == 0)
                        {
                            flags |= 8;
                            messageId = 0;
                            screenId = 17;
                            nextScreenId = 17;
                        } else
                        {
                            redrawRequired = 1;
                        }
                    }
                    if(wasBusy == 1)
                    {
                        setupPending = wasBusy;
                        wasBusy = 0;
                    }
                }
                // busy is recomputed by the update below. A 1 is latched into wasBusy, so
                // the first update after it returns to 0 resets setupPending to 1.
                busy = 0;
                if(screenId == 0)
                    updatePlay();
                else
                    advanceKeyQueue();
                if(busy == 1)
                    wasBusy = 1;
            }
            if(prevProgress != notifyCount)
                return;
            justShown = false;
            return;
        }
        frameDuration = 0L;
        // Total steps of the progress bar.
        int end = bankCount() + sectionCount() + getSoundCount();
        // loading runs in three stages, one flag bit each
        if((loadedParts & 1) == 0)
        {
            if(loadNextSound())
            {
                // Each finished stage moves the bar to at least its end, since paint also adds 1
                // per frame.
                loadBar = getSoundCount() - 1;
                loadedParts |= 1;
            }
        } else
        if((loadedParts & 2) == 0)
        {
            if(loadBar < getSoundCount())
                loadBar = getSoundCount();
            if(loadNextBank())
            {
                loadBar = bankCount() - 1;
                loadBar += getSoundCount();

                loadedParts |= 2;
            }
        } else
        if((loadedParts & 4) == 0)
        {
            if(loadBar < getSoundCount() + bankCount())
                loadBar = getSoundCount() + bankCount();
            if(loadNextSection())
                loadedParts |= 4;
        }
        if(loadedParts == 7)
        {
            loadBar = end - 1;
            framesShown = 0;
        }
    }

    private void updateMusic()
    {
        // The else binds to the inner if, so nothing happens before loading completes. A selection
        // plays only once it equals lastTrack, which the else branch sets, so it must stay
        // unchanged across two calls.
        if(loadedParts == 7)
            if(musicOn == 1 && musicTrack != -1 && musicHeld != 1 && busy == 0 && musicTrack == lastTrack)
            {
                if(playerState != 400)
                    playSound(musicTrack, 0, musicOn, 1);
            } else
            {
                if(playerState == 400)
                    stopPlayer();
                lastTrack = musicTrack;
            }
    }

    /**
     * Draws a frame: the progress bar while loading, otherwise the play screen or updateScreen.
     * Then come the loading overlay and the soft-key labels.
     */
    public final void paint(Graphics g)
    {
        if(g == null || paused)
            return;
        screenGraphics = g;
        backBuffer = g;
        screenGraphics.setClip(0, 0, 132, 176);
        if(loadedParts != 7)
        {
            if(framesShown == 0)
            {
                screenGraphics.setColor(0xffffff);
                // The first loading frame clears the screen to white; later frames draw only the
                // bar.
                screenGraphics.fillRect(0, 0, 132, 176);
            }
            int end = bankCount() + sectionCount() + getSoundCount();
            // The bar also moves one step per paint between loading steps.
            loadBar++;
            drawProgressBar(0, 156, 132, 20, loadBar, end, 0, 0, screenGraphics);
        } else
        {
            if(justShown)
            {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, 132, 176);
                // After a show the screen is cleared and the keys reset.
                resetKeys();
                framesShown = 0;
            }
            if(screenId == 0)
            {
                drawPlayScreen();
                if(toolbarOpen == 1)
                    drawToolbar();
                if(itemBag != -1)
                    drawItemBag();
                // worldTick counts only frames spent on the play screens.
                worldTick++;
                screenFrame = 0;
            } else
                updateScreen();
            // While busy, the screen is cleared to black and the loading text is drawn at the
            // bottom.
            if(busy != 0)
            {
                setLabels(null, null);
                screenGraphics.setClip(0, 0, 132, 176);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 132, 176);
                setFontStyle(screenGraphics, 0, 0, 0);
                setTextLayout(15, -1, 0, 0, 132, 0, 0);
                // framesShown counts frames since the last show, cycling through zero to three
                // dots.
                labels[0] = dotStrings[framesShown % dotStrings.length];
                drawWrappedText(getString(8), 0, 161, 36, 0);
                if(screenId == 0 && playScreen != -1)
                {
                    setFontStyle(null, 0, 0, 0);
                    setTextLayout(15, 0, -1, 0, 132, 0, 0);
                    int imageId = 28;
                    if(playScreen == 1)
                        imageId = 21 + levelRow;
                    int wrappedHeight = drawWrappedText(getString(imageId), 66, 0, 17, 0);
                    int top;
                    int bottom;
                    // The frame is centred vertically; with text 30 pixels high, top is 65, bottom
                    // 165 and mid 82. The text is then centred on mid.
                    int mid = (bottom = (top = 161 - wrappedHeight >> 1) + drawFrame(4, top, 124, wrappedHeight)) >> 1;
                    setFontStyle(screenGraphics, 0, 0, 0);
                    drawWrappedText(getString(imageId), 66, mid, 17, 2);
                }
                frameDuration = 0L;
            }
        }
        // Labels are drawn only once busy ends, into the 15-pixel strip at the bottom.
        if(labelsChanged == 1 && busy == 0)
        {
            labelsChanged = 0;
            screenGraphics.setClip(0, 161, 132, 15);
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 161, 132, 15);
            screenGraphics.setColor(0);
            font = Font.getFont(0, 0, 8);
            screenGraphics.setFont(font);
            if(rightLabel != null)
                screenGraphics.drawString(charsToString(rightLabel), 130, 163, 24);
            if(leftLabel != null)
                screenGraphics.drawString(charsToString(leftLabel), 2, 163, 20);
        }
        // The Graphics is only valid inside paint, so the references are dropped. painted marks
        // that a frame was drawn.
        screenGraphics = null;
        backBuffer = null;
        framesShown++;
        painted = true;
    }
}
