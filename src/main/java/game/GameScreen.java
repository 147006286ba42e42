package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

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
    public long frameStart;
    public boolean paused = false;
    public long elapsed = 0L;
    public static boolean painted = false;
    public int labelState = 0;
    public char[] newLabels = null;
    public char[] label = null;
    public int textIndex = 0;
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public int gameState = 0;
    public int subState = 0;
    public int frameStep = 1;
    // Sound engine
    public byte currentSoundGroup;
    public byte soundGroupCount;
    public byte[] soundGroupData;
    public byte soundMimeCount;
    public byte[] soundMimeIndex;
    public StringBuffer[] soundMimeTypes;
    public short[] soundTable;
    public int soundsLoaded = 0;
    public Player player;
    public ByteArrayInputStream[] soundStreams;
    public int currentSound;
    public int soundCount = 0;
    // Text rendering
    public static Font font;
    public static int fontHeight;
    public static StringBuffer[] textLines;
    public static Graphics textGraphics;
    public static int spaceWidth;
    public static int textWidth;
    public static int textHeight;
    public static int textWrap;
    public static int textEndY;
    public static int textLimitBelow;
    public static int textLimitAbove;
    public static int cameraBase;
    public static char[] charBuffer = new char[64];
    public static char[] scratchChars = new char[64];
    public int screenWidth;
    public int screenHeight;
    public int viewX;
    public int viewY;
    public int[] keyStates;
    public int[] keyTimes;
    public int keysPressed;
    public int keysHeld;
    public int keysReleased;
    public int lastKey;
    public int keyRepeat;
    public int[] keyMap;
    public Random random;
    public Random levelRandom;
    public int[] mapData;
    public int[] collisionData;
    public int[] objectData;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int cameraX;
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public int scrollSpeedX;
    public int scrollSpeedY;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public byte[] tileFlags;
    public byte[] tileTypes;
    public byte[] tileAnims;
    public int tileCount;
    public int tileAnimFrame;
    public Image tileImage;
    public TiledLayer tileLayer;
    public int progressMax = 100;
    public long levelStartTime;
    public int level = 1;
    public int stage = 1;
    public int lives;
    public byte soundSetting = 0;
    public byte vibrationSetting = 0;
    public byte languageSetting = 0;
    public int score = 0;
    public int highScore = 0;
    public int bonus = 0;
    public int combo = 0;
    public int comboTimer = 0;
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
    public int slotCount;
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
    public int frameCount;
    public int tickCount;
    public int selectedSlot = 0;
    public int[] slotIds = {-1, -1, -1, -1, -1, -1};
    public int activeSlot = -1;
    public long bonusTime = 0L;
    public int bossHealth;
    public int bossMaxHealth;
    public int bossState;
    public int bossTimer;
    public int[][] bossParts;
    public int[][] bossPartOffsets;
    public int[] columnXs = {33, 66, 99};
    public int[] rowYs = {25, 70, 116};
    public int gridColumn;
    public int gridRow;
    public long gridTime;
    public int playerX;
    public int playerY;
    public int playerSpeedX;
    public int playerSpeedY;
    public int playerFrame;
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
    public int enemyCount;
    public int enemyLimit;
    public int enemyKilled;
    public int enemyEscaped;
    public int bulletCount;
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
    public short[] enemyY;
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
    public int targetY;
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
    public int dialogNext = -1;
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
    public int loadProgress = 0;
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
     * Main loop, one frame per pass: update, repaint, wait, then idle. It runs until host.runState
     * becomes 0 and then shuts the MIDlet down from this thread.
     */
    public final void run() {
        removeCommand(null);
        setFullScreenMode(true);
        Thread.currentThread();
        // While paused, neither update nor paint runs and the frame clock is not advanced; the
        // thread only yields.
        while (host.runState != 0) {
            if (!paused) {
                frameStart = System.currentTimeMillis();
                update();
                // The flag is cleared before repaint() so that the wait below cannot be satisfied
                // by a paint from the previous frame.
                painted = false;
                repaint();
                // wait until the paint callback has run
                while (!painted) {
                    Thread.yield();
                }
                paint();
                // Busy-waits until more than frameDuration milliseconds have passed since
                // frameStart. A frame that already took longer passes straight through, with no
                // catch-up.
                while (true) {
                    elapsed = System.currentTimeMillis() - frameStart;
                    if (elapsed > frameDuration) {
                        elapsed = System.currentTimeMillis() - frameStart;
                        break;
                    }
                    Thread.yield();
                }
            } else {
                Thread.yield();
            }
        }
        // Reached only after runState drops to 0, so the host is told to destroy and notified
        // exactly once, on this thread.
        host.destroyApp(false);
        host.notifyDestroyed();
    }

    private void setLabels(char[] label, char[] newLabels) {
        labelState = 1;
        this.label = label;
        this.newLabels = newLabels;
    }

    /**
     * Listener callback, synchronized against itself. Only the end-of-media event is handled; it
     * stops and deallocates the player so that the next playSound starts from a known state.
     */
    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        if (event.compareTo("endOfMedia") == 0) {
            stopPlayer();
        }
    }

    // The group table starts with a 16-bit little-endian offset per group;
    // at that offset lies the sound count followed by the sound indices.
    private int getSoundCount() {
        // A group of -1 means no group is selected, which counts as zero sounds.
        if (currentSoundGroup == -1) {
            return 0;
        }
        // The table starts with one 16-bit little-endian offset per group, so group g reads bytes
        // 2g and 2g+1. For group 1, bytes 0x10, 0x00 at positions 2 and 3 give offset 16.
        int lvlPtr = soundGroupData[currentSoundGroup << 1] + (soundGroupData[(currentSoundGroup << 1) + 1] << 8);
        return soundGroupData[lvlPtr];
    }

    /**
     * Loads one sound of the current group per call, so loading can be spread over frames. Returns
     * true once soundsLoaded reaches the group's count, or when no group is set.
     */
    private boolean loadNextSound() {
        if (currentSoundGroup == -1) {
            return true;
        }
        int lvlPtr = soundGroupData[currentSoundGroup << 1] + (soundGroupData[(currentSoundGroup << 1) + 1] << 8);
        // soundsLoaded is the position of the next sound to load within the group list, which
        // follows the count byte.
        byte sndIdx = soundGroupData[lvlPtr + 1 + soundsLoaded];
        try {
            InputStream soundStream;
            (soundStream = getClass().getResourceAsStream("S" + 0)).skip(soundTable[sndIdx << 1]);
            loadSound(sndIdx, soundStream, soundTable[1 + (sndIdx << 1)]);
            soundsLoaded++;
        } catch (Exception e) {
        }
        // If loading throws, soundsLoaded is not advanced, and the same sound is tried again on
        // the next call.
        if (soundsLoaded == getSoundCount()) {
            return true;
        }
        return false;
    }

    /**
     * Loads every sound of a group in one go and makes it current. A repeat request for the
     * current group, or a group index at or beyond soundGroupCount, does nothing.
     */
    private void loadLevel(int level) {
        if (currentSoundGroup == level) {
            return;
        }
        if (level >= soundGroupCount) {
            return;
        }
        if (currentSoundGroup != -1) {
            // Passing false releases the old group's sounds and resets currentSoundGroup to -1
            // before the new group is read.
            stopSounds(false);
        }
        int lvlPtr = soundGroupData[level << 1] + (soundGroupData[(level << 1) + 1] << 8);
        try {
            for (int remaining = soundGroupData[lvlPtr++]; remaining > 0; remaining--) {
                byte soundIdx = soundGroupData[lvlPtr++];
                InputStream soundStream;
                (soundStream = getClass().getResourceAsStream("S" + 0)).skip(soundTable[soundIdx << 1]);
                loadSound(soundIdx, soundStream, soundTable[1 + (soundIdx << 1)]);
            }
        } catch (Exception e) {
        }
        // Set even if loading threw part-way, so a failed group is treated as loaded and is not
        // retried by a repeat call.
        currentSoundGroup = (byte) level;
    }

    /**
     * Mutes, stops and releases every sound of the current group. With unloadAll false the group
     * is deselected. With true the group stays selected and soundsLoaded returns to 0, so
     * loadNextSound can reload it.
     */
    private void stopSounds(boolean unloadAll) {
        if (currentSoundGroup == -1) {
            return;
        }
        setVolume(0);
        stopPlayer();
        int lvlPtr = soundGroupData[currentSoundGroup << 1] + (soundGroupData[(currentSoundGroup << 1) + 1] << 8);
        int remaining = soundGroupData[lvlPtr++];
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
            releaseSound(soundGroupData[lvlPtr++]);
            remaining--;
        }
    }

    private void allocateSoundStreams(int numberOfSounds) {
        // A count of zero or less leaves any existing stream array and soundCount unchanged.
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
     * Copies dataLength bytes from the stream into memory so the sound can be replayed by
     * resetting its stream. A sound that is already loaded is skipped.
     */
    private void loadSound(int soundIndex, InputStream stream, int dataLength) throws Exception {
        if (soundStreams[soundIndex] != null) {
            return;
        }
        byte[] buffer = new byte[dataLength];
        stream.read(buffer, 0, dataLength);
        soundStreams[soundIndex] = new ByteArrayInputStream(buffer);
        // Leaves player non-null after the first load; playSound returns at once without one.
        player = Manager.createPlayer(soundStreams[soundIndex], soundMimeTypes[soundMimeIndex[soundIndex]].toString());
    }

    private void playSound(int soundIndex, int offset, int volume, int repeatCount) {
        if (player == null) {
            return;
        }
        // Volume 0 means sound off, and nothing is started.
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
            // A different sound needs a new player: the old one is closed, the buffered stream is
            // rewound to its start, and the new player is realized (200) then prefetched (300).
            // Replaying the same sound only stops it and restarts from the prefetched state.
            if (soundIndex != currentSound) {
                stopPlayer();
                player.close();
                soundStreams[soundIndex].reset();
                player = Manager.createPlayer(soundStreams[soundIndex], soundMimeTypes[soundMimeIndex[soundIndex]].toString());
                player.realize();
                // Each state change is awaited by spinning, so this method blocks the game thread
                // until the player reaches the state.
                while (player.getState() != 200) {
                    Thread.currentThread();
                    Thread.yield();
                }
                player.prefetch();
            } else {
                player.stop();
            }
            while (player.getState() != 300) {
                Thread.currentThread();
                Thread.yield();
            }
            // MMAPI treats a loop count of -1 as looping indefinitely.
            player.setLoopCount(repeatCount);
            player.start();
            while (player.getState() != 400) {
                Thread.currentThread();
                Thread.yield();
            }
            currentSound = soundIndex;
            // The caller's volume is scaled by 50 into the 0–100 VolumeControl range, so 1 gives
            // 50 and 2 gives 100.
            setVolume(volume * 50);
            return;
        } catch (Exception e) {
            // Any failure leaves no sound marked as playing, so setVolume then does nothing.
            currentSound = -1;
        }
    }

    /**
     * Only acts while a sound is current. Level 0 mutes; any other level unmutes first, so a muted
     * player becomes audible again.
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

    private void releaseSound(int soundIndex) {
        if (soundStreams[soundIndex] == null) {
            return;
        }
        // The single shared player is closed whichever sound is released, and the buffered stream
        // is then dropped so loadSound can reload it.
        player.close();
        try {
            soundStreams[soundIndex].close();
        } catch (Exception e) {
        }
        soundStreams[soundIndex] = null;
    }

    /**
     * Maps player states for callers. No player reads as unrealized (100); realized and prefetched
     * both read as 0, idle. Started and closed pass through unchanged, and errors also read as 0.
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
     * Steps the player down from started (400) to prefetched (300) and then to realized (200),
     * waiting on each. Afterwards no sound is current even if a step threw.
     */
    private void stopPlayer() {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == 400) {
                player.stop();
                while (player.getState() != 300) {
                    Thread.currentThread();
                    Thread.yield();
                }
            }
            if (player.getState() == 300) {
                player.deallocate();
                while (player.getState() != 200) {
                    Thread.currentThread();
                    Thread.yield();
                }
            }
        } catch (Exception e1) {
        }
        currentSound = -1;
    }

    private static int unsignedByte(byte i) {
        return (i & 255);
    }

    /**
     * Little-endian 32-bit read. The top byte is not masked because the shift by 24 discards the
     * sign-extended bits. Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
     */
    private static int readInt(byte b1[], int off) {
        int ct;
        ct = (b1[off++] & 255);
        ct = (ct |= (b1[off++] & 255) << 8) | ((b1[off++] & 255) << 16);
        ct = ct | (b1[off] << 24);
        return ct;
    }

    /**
     * Writes little-endian and returns the offset just past the written bytes, so writes can be
     * chained.
     */
    private static int writeInt(int val, byte b1[], int off) {
        b1[off++] = (byte) (val >> 0 & 255);
        b1[off++] = (byte) (val >> 8 & 255);
        b1[off++] = (byte) (val >> 16 & 255);
        b1[off++] = (byte) (val >> 24 & 255);
        return off;
    }

    /**
     * Little-endian 16-bit read. The high byte keeps its sign, which yields the signed short:
     * bytes 0xFF, 0xFF give -1.
     */
    private static short readShort(byte b1[], int off) {
        return (short) (((b1[off++] & 255) << 0) | ((b1[off] << 8)));
    }

    private static int writeShort(short val, byte b1[], int off) {
        b1[off++] = (byte) (val >> 0 & 255);
        b1[off++] = (byte) (val >> 8 & 255);
        return off;
    }

    private InputStream openResource(String resourcePath) {
        return getClass().getResourceAsStream(resourcePath);
    }

    /**
     * Returns 0–255, or -1 at end of stream or on error.
     */
    private static int readUnsignedByte(InputStream is) {
        try {
            return is.read();
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * End of stream and an error both give -1, which cannot be told apart from a data byte of
     * 0xFF.
     */
    private static byte readByte(InputStream is) {
        try {
            return (byte) is.read();
        } catch (Exception e) {
        }
        return -1;
    }

    private static short readShortStream(InputStream is) {
        short val = 0;
        try {
            val = (short) is.read();
            val = (short) (val | (is.read() << 8));
        } catch (Exception e) {
        }
        return val;
    }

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

    private static void readBytes(InputStream is, byte buffer[], int off, int len) {
        try {
            for (int i = 0; i < len; i++) {
                buffer[off++] = readByte(is);
            }
        } catch (Exception e) {
        }
    }

    private static void readShorts(InputStream is, short buffer[], int off, int len) {
        try {
            for (int i = 0; i < len; i++) {
                buffer[off++] = readShortStream(is);
            }
        } catch (Exception e) {
        }
    }

    private static void readInts(InputStream is, int buffer[], int off, int len) {
        try {
            for (int i = 0; i < len; i++) {
                buffer[off++] = readIntStream(is);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the number of bytes actually skipped, which may be fewer than requested, or -1 on
     * error.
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
     * recordID is zero-based and RMS ids start at 1, hence the increment. Empty records are
     * appended until the id exists. Returns len on success and -1 if space runs short or the store
     * fails.
     */
    private static int saveRecord(String recordName, int recordID, int len, byte buffer[]) {
        RecordStore record = null;
        int ret = -1;
        recordID++;
        try {
            record = RecordStore.openRecordStore(recordName, true);
            for (int numRecords = record.getNumRecords(); numRecords < recordID; numRecords++) {
                record.addRecord(null, 0, 0);
            }
            // The record's current size is added back because overwriting frees it.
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
     * Same zero-based id as saveRecord. The store is opened without creating it, so a missing
     * store raises RecordStoreException and gives null, as does a missing record.
     */
    private static byte[] loadRecord(String recordName, int recordID) {
        RecordStore record = null;
        byte buffer[] = null;
        recordID++;
        try {
            record = RecordStore.openRecordStore(recordName, false);
            if (record.getNumRecords() < recordID) {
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
     * Updates the shared font and space width. A null Graphics only refreshes these metrics and
     * clears textGraphics.
     */
    private static void setFontStyle(Graphics g, int face, int style, int size) {
        font = Font.getFont(face, style, size);
        if (g != null) {
            g.setFont(font);
        }
        spaceWidth = font.charWidth(' ') + 0;
        textGraphics = g;
    }

    /**
     * Stores text layout limits in statics shared by all text drawing; xEnd is not stored.
     */
    private static void setClipBounds(int width, int height, int wrap, int xEnd, int yEnd, int limitBelow, int limitAbove) {
        textWidth = width;
        textHeight = height;
        textWrap = wrap;
        textEndY = yEnd;
        textLimitBelow = limitBelow;
        textLimitAbove = limitAbove;
    }

    private static int getCameraBase() {
        return cameraBase;
    }
}
