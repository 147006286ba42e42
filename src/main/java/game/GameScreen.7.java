package game;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// This file is one section of the main game screen class. It covers drawing the menus,
// loading level data from a stream, and the per-frame game state updates.
// Used here, declared in other parts:
//   public int[][] animTable
//   private void setClip(int x, int y, int w, int h)
//   private int drawFrame(int x, int y, int w, int h)
//   private void setFontStyle(Graphics g, int x, int y, int style)
//   private void setClipBounds(int a, int b, int c, int d, int e, int f, int g)
//   private void wrapText(char[] text, int x, int y, int anchor, int style)
//   private char[] getString(int id)
//   private static int getCameraBase()
//   private void updateSlots()
//   private void drawTitle(char[] a, char[] b)
//   private int selectSlot(int index)
//   private int drawNumber(int x, int y, int value, int pad)
//   private void drawSprite(int x, int y, int frame, Graphics g)
//   private static byte readByte(InputStream stream)
//   private static short readShortStream(InputStream stream)
//   private void skipBytes(InputStream stream, int count)
//   private void readBytes(InputStream stream, byte[] buffer, int offset, int length)
//   private void resetTimer()
//   private void stopSounds(boolean on)
//   private void setupRoom()
//   private void unloadSection(int index)
//   private void releaseMapData()
//   private void releaseEntry(int index)
//   private void loadMap(StringBuffer name, int index)
//   private void refreshFlags(int value)
//   private int advanceLoading(StringBuffer a, int b, int c, StringBuffer d, int e)
//   private int pickEntry(int index)
//   private void setObjectFlags(int a, int b)
//   private void startLevel()
//   private void resumeLevel()
//   private void setViewPosition(int x, int y)
//   private void stopPlayer()
//   private void ensureSection(int index)
//   private void resetKeys()
//   private void collectVisible()
//   private void chooseMove()
//   private void updateObjects()
//   private void updatePlatforms()
//   private void updateEnemies()
//   private void startEvent(int a, int b)
//   private int stepAnimation()
//   private void saveProgress()
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long startTime;
    public long lastFrameTime;
    public long elapsedTime = 0L;
    public static boolean globalFlag = false;
    public int tickCounter = 0;
    public Graphics screenGraphics;
    public int stateIndex = 1;
    public byte byteState;
    public short[] shortTable;
    public int frameCounter = 0;
    public int gameState;
    public int subState = 0;
    public static StringBuffer[] labels;
    public static int sharedIndex;
    public static int sharedCount;
    public static int sharedOffset;
    public static int sharedLength;
    public static char[] charBuffer = new char[64];
    public int statusValue;
    public int keysPressed;
    public int[] activeSlots;
    public int[] slotBuffer;
    public int[] enemyY;
    public int animIndex;
    public int animLength;
    public int animCount;
    public int animTimer;
    public int offsetX;
    public int offsetY;
    public int offsetLimit;
    public Image mainImage;
    public int progressMax = 100;
    public int initLevel = 1;
    public int nextPhase = 1;
    public int phaseTimer;
    public int ammo = 0;
    public int displayScore = 0;
    public int displayLives = 0;
    public int displayBonus = 0;
    public int displayTime = 0;
    public int bgX;
    public int bgY;
    public int animFrame2;
    public int[] bgTiles;
    public int[] bgIndices;
    public char[] codeChars = {'K', 'I', 'L', 'A', 'G', 'U'};
    public int slidePhase = 3;
    public byte[] actionData;
    public int actionIndex;
    public int[] slotValues = new int[6];
    public int actionTimer;
    public int actionStep = 1;
    public int defense;
    public byte difficulty2;
    public int coins2;
    public int[] cardIds = new int[17];
    public byte[] slotFlags = new byte[6];
    public Image backBuffer2 = Image.createImage(132, 161);
    public int flags = 16;
    public long pauseStart;
    public int nextSubState = 0;
    public int stepIndex = 0;
    public int fadeStep = 0;
    public int fadeTarget = 0;
    public int clipParam = 0;
    public int nextMenu = 0;
    public int compressedSize;
    public byte[] colors;
    public int[] animData;
    public short headerValue;
    public int[][] layouts;
    public int[] pathSteps;
    public int deathTimer;
    public int musicTrack = -1;
    public int[][] colorTable = {{655364, 655372, 655380, 655388, 655392, 655396},
            {655360, 655368, 655376, 655384, 655392, 655396}};
    public int[] activeLayout;
    public int colorStep;
    public int spawnValue;
    public int blendB;
    public int blendC;
    public int comboCount;
    public int comboTimer;
    public int ruleCount;
    public int grabbedIndex;
    public int bossX;
    public int targetY;
    public int drawPhase;
    public int cursorX;
    public int cursorY;
    public int projectileSpeed;
    public int projectileLife;
    public int explosionFrame;
    public int explosionTimer;
    public int[] explosionX;
    public int[] candidateIndices;
    public int entryCount;
    public short[] entryKeys;
    public short[] entryValues;
    public byte[] entryTypes;
    public byte[] entryIds;
    public short[] entryPositions;
    public byte[] entryFlags;
    public short[] objTrigger;
    public int dustCount;
    public int dustTimer;
    public int actionCode;
    public int actionParam;
    public int rainCount;
    public int snowCount;
    public int cloudCount;
    public int cloudX;
    public int extraCount;
    public short[] doorX;
    public short[] doorY;
    public short[] doorState;
    public short[] keyX;
    public byte[] extraTypes;
    public byte[] activeFlags;
    public short[] chestX;
    public short[] chestY;
    public byte[] chestState;
    public int pendingEvent;
    public int warpIndex;
    public int mode = 1;
    public int bossHealth;
    public int blendA;
    public int hudSelected = -1;

    private void drawMenu() {
        setClip(0, 0, 132, 161);
        screenGraphics.setClip(0, 0, 132, 161);
        screenGraphics.setColor(0x736900);
        screenGraphics.fillRect(0, 0, 132, 161);
        int h = drawFrame(10, 8, 112, 15);
        // This centers the frame vertically; for example, a height h of 41 gives y = 60.
        int y = (161 - h) >> 1;
        setFontStyle(screenGraphics, 0, 0, 0);
        int ty = y << 1;
        setClipBounds(15, 0, -1, 0, 124, ty, 0);
        char[] text = null;
        // Substates below 6, other than 1, put the one-based step number into the header.
        if(this.nextSubState != 1 && this.nextSubState < 6) {
            this.labels[0] = (new StringBuffer()).append(this.stepIndex + 1);
            text = this.getString(262145);
        } else {
            text = this.getString(28);
        }
        
        this.wrapText(text, 66, 10, 17, 1);
        int style = 0;
        if(nextSubState == 1) {
            setClipBounds(15, 0, -1, 0, 124, y, clipParam);
            text = getString(262144);
            style = 4;
        } else if(nextSubState == 3) {
            labels[0] = new StringBuffer().append(fadeStep);
            labels[1] = new StringBuffer().append(fadeTarget);
            text = getString(262150);
        } else {
        	if(nextSubState == 7) {
        		text = getString(262148);
        	} else if(nextSubState == 8) {
        		text = getString(262146);
        	} else if(nextSubState == 9) {
        		text = getString(262147);
        	} else if(nextSubState == 6) {
        		labels[0] = new StringBuffer().append(pauseStart);
        		labels[1] = new StringBuffer().append(fadeStep);
        		text = getString(262149);
        	}
        }
        if(text != null) {
            wrapText(text, 66, h + y, 17, style | 2);
            nextMenu = getCameraBase();
        }
    }

    private int loadRowData(int[] slots) {

        // stepIndex is split into a layout index and a row of animTable. For example, with 4 rows,
        // stepIndex 10 gives layout 2, row 2 and mask 0b1100. The bits for both this layout and
        // the next must be set in coins2.
        int layoutIndex = stepIndex / animTable.length;
        int mask = 1 << layoutIndex | 1 << layoutIndex + 1;
        // Returns 8 when the step is unavailable and 3 when the slots were filled. Layout 9 and
        // the last row of layout 8 are never available.
        if (layoutIndex == 9) return 8;
        if ((coins2 &
                mask) != mask) return 8;
        int column = stepIndex % animTable.length;
        if (layoutIndex == 8 && column == animTable.length - 1)
            return 8;
        for (int k = 0; k < 6; k++) {
            slots[k] = animTable[column][k];
            // -2 maps to 13 and -1 is kept as is; every other value is shifted by the layout
            // index.
            if ( slots[k] == -2) slots[k] = 13;
            else if ( slots[k] != -1) slots[k] += layoutIndex;
        }
        actionTimer = 27;
        return 3;
    }
    /**
     * The next getMenuState call redraws the title.
     */
    private void restartAnim(){actionStep=1;updateSlots();}
    private int getMenuState(){
        startTime = 66L;
        // The title is drawn once per actionStep reset. Setting compressedSize to 1 makes
        // renderMenuImage redraw its buffer.
        if(actionStep == 1) {
            drawTitle(getString(1), getString(7));
            actionStep = 0;
            compressedSize = 1;
        }
        // Key bit 0x2000 confirms the choice. It returns 4 when bit 16 of flags is clear;
        // otherwise it returns 1 from the first substate and 5 from any other. A return of 2 means
        // no choice yet.
        if((keysPressed & 0x2000) != 0){
            if((flags & 16) == 0)
                return 4;
            return nextSubState == 0 ? 1: 5;
        } else{
            return 2;
        }
    }
    private void renderMenuImage() {
        // The table is drawn into backBuffer2 only when compressedSize is 1, but the buffer is
        // copied to the screen on every call.
        if(compressedSize == 1) {
            Graphics oldG = screenGraphics;
            // Helpers draw through screenGraphics, so it is pointed at the buffer here and
            // restored at the end.
            screenGraphics = backBuffer2.getGraphics();
            setClip(0, 0, 132, 161);
            screenGraphics.setClip(0, 0, 132, 161);
            selectSlot(33);
            int max=0, max2=0;
            
            // Measures the widest values of both columns to center the table.
            int res1 = drawNumber(0, 0, bgTiles[4], 0);
            int res2 = drawNumber(0, 0, bgTiles[6], 0);
            max=res1>res2?res1:res2;
            res2=drawNumber(0, 0, bgTiles[2], 0);
            max=res2>max?res2:max;
            // The widest second values (bgTiles 2, 4, 6) and the widest first values (1, 3, 5) are
            // both subtracted from 97, and half the remainder is the left margin. For example,
            // widths 15 and 12 give x2 = 35.
            max=97-max;

            res1=drawNumber(0, 0, bgTiles[3], 0);
            res2=drawNumber(0, 0, bgTiles[5], 0);
            max2=res1>res2?res1:res2;
            res2=drawNumber(0, 0, bgTiles[1], 0);
            max2=res2>max2?res2:max2;
            max=max-max2;
            int x2=max>>1;
            screenGraphics.setColor(0x736900);
            screenGraphics.fillRect(0, 0, 132, 161);

            setFontStyle(screenGraphics, 0, 0, 0);
            setClipBounds(15, 0, -1, 0, 132, 0, 0);
            drawFrame(24, 8, 104, 15);
            wrapText(codeChars, 72, 10, 17, 1);

            drawSprite(2, 18, 0x230008, screenGraphics);
            drawSprite(x2, 53, 0x210005, screenGraphics);
            int x = x2 + 11 + 10;
            drawSprite(x, 53, 0x1F000D, screenGraphics);
            x += 7;
            // bgTiles[0] is shown one-based; the value 9 shows a text instead.
            if(bgTiles[0]==9){
                setClipBounds(15, -1, 0, 0, 132, 0, 0);
                wrapText(getString(14), x, 53, 0x44, 0);
            }
            else {

                drawNumber(x, 53, bgTiles[0] + 1, 0);
            }

            drawSprite(x2, 64, 0x210006, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 64, 0x1F000D, screenGraphics);
            x += 7;
            // drawNumber returns the x just past the digits, where the separator sprite goes.
            x = drawNumber(x, 64, bgTiles[1], 0);
            drawSprite(x, 64, 0x1F000C, screenGraphics);
            x += 7;
            drawNumber(x, 64, bgTiles[2], 0);

            drawSprite(x2, 85, 0x210000, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 85, 0x1F000D, screenGraphics);
            x += 7;
            x = drawNumber(x, 85, bgTiles[3], 0);
            drawSprite(x, 85, 0x1F000C, screenGraphics);
            x += 7;
            drawNumber(x, 85, bgTiles[4], 0);

            drawSprite(x2, 96, 0x210001, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 96, 0x1F000D, screenGraphics);
            x += 7;
            x = drawNumber(x, 96, bgTiles[5], 0);
            drawSprite(x, 96, 0x1F000C, screenGraphics);
            x += 7;
            drawNumber(x, 96, bgTiles[6], 0);

            drawSprite(x2, 107, 0x210002, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 107, 0x1F000D, screenGraphics);
            x += 7;
            drawNumber(x, 107, bgTiles[7], 0);

            drawSprite(x2, 118, 0x210003, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 118, 0x1F000D, screenGraphics);
            x += 7;
            drawNumber(x, 118, bgTiles[8], 0);

            drawSprite(x2, 129, 0x210004, screenGraphics);
            x = x2 + 11 + 10;
            drawSprite(x, 129, 0x1F000D, screenGraphics);
            x += 7;
            drawNumber(x, 129, bgTiles[9], 0);

            screenGraphics=oldG;
        }
        screenGraphics.drawImage(backBuffer2, 0, 0, 0);

    }

    private void loadLevelData(InputStream s) {
        byte count = readByte(s);
        // The count is a signed byte, so a value of 128 or more reads as negative and no record is
        // read. Each record is three shorts. Only the record at colorStep supplies blendB, blendC
        // and spawnValue; the others are skipped as six bytes to keep the stream aligned.
        for(int i = 0; i < count; i ++) {
            if(i == colorStep) {
                blendB = readShortStream(s);
                blendC = readShortStream(s);
                spawnValue = (byte) readShortStream(s);
            } else {
                skipBytes(s, 6);
            }
        }

        entryCount = readByte(s);
        // readByte is signed, so adding 256 and masking gives a count from 0 to 255. For example,
        // byte -1 becomes 255 and byte 5 stays 5.
        entryCount += 256;
        entryCount &= 0xFF;

        entryKeys = new short[entryCount];
        entryValues = new short[entryCount];
        entryTypes = new byte[entryCount];
        entryIds = new byte[entryCount];
        entryFlags = new byte[entryCount];
        objTrigger = new short[entryCount];
        entryPositions = new short[entryCount];
        // explosionX and candidateIndices are sized per entry but are not filled from the stream.
        explosionX = new int[entryCount];
        candidateIndices = new int[entryCount];

        // Entry record order: type byte, id byte, key short, value short, position short, flags
        // byte, trigger short.
        for (int i = 0; i < entryCount; i ++) {
            entryTypes[i] = readByte(s);
            entryIds[i] = readByte(s);
            entryKeys[i] = readShortStream(s);
            entryValues[i] = readShortStream(s);
            entryPositions[i] = readShortStream(s);
            entryFlags[i] = readByte(s);
            objTrigger[i] = readShortStream(s);
        }

        extraCount = readByte(s);
        extraCount += 256;
        extraCount &= 0xFF;

        doorX = new short[extraCount];
        doorY = new short[extraCount];
        doorState = new short[extraCount];
        keyX = new short[extraCount];
        extraTypes = new byte[extraCount];
        activeFlags = new byte[extraCount];
        chestY = new short[extraCount];
        chestX = new short[extraCount];

        for (int i = 0; i < extraCount; i ++) {
            doorX[i] = readShortStream(s);
            doorY[i] = readShortStream(s);
            doorState[i] = readShortStream(s);
            keyX[i] = readShortStream(s);
            extraTypes[i] = readByte(s);
            activeFlags[i] = readByte(s);
            chestX[i] = readShortStream(s);
            chestY[i] = readShortStream(s);

            if(extraTypes[i] == 24) {
                int ch = chestX[i] & 0x003F;
                short ch2 = chestY[i];
                boolean active=false;
                // The low six bits of chestX hold a threshold that is compared with deathTimer.
                // Bits 0x80, 0x40 and 0x8000 choose the test. The two-bit masks must be checked
                // before the single bits, because 0x8080 also matches 0x8000 and 0x80. With no
                // flag bit set, the entry counts as not met.
                if((chestX[i] &32896)==32896) {
                    active = deathTimer >= ch;
                } else if((chestX[i] &32832)==32832) {
                    active = deathTimer <= ch;
                } else if((chestX[i] &32768)==32768) {
                    active = deathTimer == ch;
                } else if((chestX[i] &64)==64) {
                    active = deathTimer < ch;
                } else if((chestX[i] &128)==128) {
                    active = deathTimer > ch;
                }
                // A met condition keeps type 24 unless chestY is 64. In that case activeFlags
                // becomes targetY and the entry turns into type 26, like an unmet one. Type 24
                // entries left after this are the ones drawPhase 4 of updateGame triggers.
                if(active) {
                    if(ch2!=64)
                        continue;
                    targetY = activeFlags[i];
                }
                extraTypes[i] = 26; 
            }
        }

        headerValue = readShortStream(s);
        byte c2 = readByte(s);
        // This length is a signed byte used as is, unlike the widened counts above.
        chestState = new byte[c2];
        readBytes(s, chestState, 0, c2);
    }
    

    private void resetLevelState() {
        drawPhase=0;
        actionStep=1;
        // bgTiles becomes the same array as bgIndices, not a copy, so a write through either name
        // is seen by both.
        bgTiles=bgIndices;
    }
    private void resetPlayer() {
        bgX=-1;
        bgY = 1;
        animFrame2 = 0;
        mode = 0;
        blendA=0;

        slidePhase=3;
        // With no action pending, the state starts fresh and actionIndex becomes 2, so the next
        // load resumes. Otherwise the level row and deathTimer come from actionData[0] and
        // actionData[1].
        if(actionIndex == 0) {
            difficulty2 = 0;
            deathTimer = 0;
            bossX = 0;
            targetY = 0;
            actionIndex=2;
        } else {
            bossX = actionData[0];
            deathTimer = actionData[1];
        }
        drawPhase=0;
        resetTimer();
    }

    /**
     * Runs one step per call: drawPhase 2 stops sounds, 3 sets up the room, 4 unloads music and 5
     * releases the map and arrays. It returns -1 while in progress and 0 when done, leaving mode 1
     * and drawPhase 0. Starting from drawPhase 0, it takes six calls.
     */
    private int updatePhase() {
        hudSelected = -1;
        if(drawPhase!=1)
            if(drawPhase == 2) {
                stopSounds(false);
            } else  if(drawPhase==3)
                setupRoom();
            else if(drawPhase==4) {
                if(musicTrack != -1) {
                    unloadSection(musicTrack);
                    musicTrack = -1;
                }
            } else if(drawPhase==5) {
                releaseMapData();
                mode=1;
                drawPhase=0;

                    // Dropping the per-level arrays lets them be collected; loadLevelData
                    // allocates them again.
                    entryKeys=null;
                    entryValues = null;
                    entryTypes=null;
                    entryIds=null;
                    entryFlags=null;
                    objTrigger=null;
                    entryPositions=null;
                    explosionX=null;
                    candidateIndices=null;
                    doorX=null;
                    doorY=null;
                    doorState=null;
                    keyX=null;
                    extraTypes=null;
                    activeFlags=null;
                    chestY=null;
                    chestX=null;
                    chestState=null;
                return 0;
            }

        drawPhase++;
        return -1;
    }

    // Loads the current level step by step, then runs the world update once loading is done.
    private int updateGame() {
        startTime = 66L;
        // activeSlots is pointed at enemyY on every call, so both names refer to one array.
        activeSlots = enemyY;
        // Loading advances one step per call through drawPhase 0, 1, 2, 3 and 4, and ends at -1,
        // where the world updates every frame. Only mode 0 loads a new map; any other mode goes
        // straight to drawPhase 2.
        if(drawPhase == 0) {
            cursorX = 0;
            drawPhase = 2;
            if(mode == 0) {
                cursorX = 0;
                while(cursorX < 13) {
                    releaseEntry(11 + cursorX);
                    cursorX++;
                }

                if(musicTrack != -1) {
                    unloadSection(musicTrack);
                    musicTrack = -1;
                }
                // Old entries, music and the map are released and collected before the next map is
                // loaded.
                System.gc();
                releaseMapData();

                // Each level has a row of 12 ints in animData starting at bossX * 12; for example,
                // bossX 2 starts at 24. The row holds: [0] targetY, [1] and [2] the map, [3] to
                // [6] the arguments to advanceLoading, [7] the colorTable row, [9] hudSelected,
                // [10] the music section and [11] the layouts index.
                cursorX = bossX * 12;
                targetY = animData[cursorX++];
                loadMap(new StringBuffer("D").append(animData[cursorX++]), animData[cursorX]);
                drawPhase = 1;
                refreshFlags(0);
                return 1;
            }
            return 1;
        }
        int color;
        if(drawPhase == 1) {
            cursorX = bossX * 12 + 3;
            color = advanceLoading(
                    (new StringBuffer("D")).append(animData[cursorX++]),
                    animData[cursorX++],
                    targetY,
                    (new StringBuffer("D")).append(animData[cursorX++]),
                    animData[cursorX]
            );
            // advanceLoading is called every frame until it returns 100.
            if(color == 100) {
                cursorX = 0;
                drawPhase = 2;
            }

            return 1;
        }
        if(drawPhase == 2) {
            if(cursorX != colors.length) {
                selectSlot(colors[cursorX++]);
            } else {
                cursorX = 0;
                drawPhase = 3;
            }

            return 1;
        }
        if(drawPhase == 3) {
            // Bit i of headerValue, for i from 0 to 12, requests the slot held in the high half of
            // cardIds[i].
            if((headerValue & 1 << cursorX) != 0) {
                selectSlot( cardIds[cursorX] >> 16
                );
            }

            cursorX++;
            if(cursorX == 13) {
                drawPhase = 4;
            }

            return 1;
        }
        if(drawPhase == 4) {
            int v2;
            if(mode == 0) {
                v2 = 0;
                while(v2 < extraCount) {
                    if(extraTypes[v2] == 24) {
                        short trigger = chestY[v2];

                        int idx;
                        // This repeats until pickEntry returns -1. The low byte of chestY is
                        // combined with each picked index shifted left by 8.
                        while((idx = pickEntry(v2)) != -1) {
                            setObjectFlags(trigger & 255 | idx << 8, 1);
                        }
                    }

                    v2++;
                }
            }

            // actionIndex is used once per load: 1 starts the level, 2 resumes it, and it is
            // cleared afterwards.
            if(actionIndex == 1) {
                startLevel();
            } else if(actionIndex == 2) {
                resumeLevel();
            }
            actionIndex=0;
            cursorX = blendB;
            cursorY = blendC;
            explosionFrame = 0;
            explosionTimer = 0;
            setViewPosition(cursorX, cursorY);
            drawPhase = -1;
            cloudX = -1;
            grabbedIndex = -1;
            comboCount = 0;
            comboTimer = 0;
            blendA = 255;
            mode = 2;
            // bossHealth is an ARGB overlay color with alpha blendA, so 255 gives 0xFF1F1F1F.
            bossHealth = blendA << 24 | 0x1F1F1F;
            pathSteps = layouts[animData[bossX * 12 + 11]];
            pendingEvent = -1;
            warpIndex = -1;
            cloudCount = -1;
            snowCount = -1;
            dustTimer = -1;
            activeLayout = colorTable[animData[bossX * 12 + 7]];
            stopPlayer();

            musicTrack = animData[bossX * 12 + 10];
            ensureSection(musicTrack);

            resetKeys();
            actionStep=1;
            return 1;
        }
        if(drawPhase == -1) {
            hudSelected = animData[bossX * 12 + 9];
            // The title is redrawn only while actionStep is 1. Entering mode 3 sets it again.
            if(slidePhase == 3 && actionStep==1) {
                char[] text = getString(7);
                if (mode != 3)
                    text = getString(0);

                if(dustTimer == -1) {
                    drawTitle((char[]) null, text);
                } else {
                    drawTitle(getString(2), text);
                }
                actionStep=0;
            }


            collectVisible();

            // deathTimer 11 sets phase 21 on every frame it holds.
            if(deathTimer == 11) {
                nextPhase = 21;
                initLevel = 21;
            }




            if(mode == 3) {
                chooseMove();
                updateObjects();
                updatePlatforms();
                updateEnemies();
                defense = 4;
                if(mode!= 3) {
                    actionStep = 1;
                }
            } else {
                comboCount = 0;
                comboTimer = 0;
                defense = 0;
                if(mode == 1) {
                    // Steps of 256 finish each fade in a single frame: 0 + 256 clamps to 255, and
                    // 255 - 256 clamps to 0.
                    blendA += 256;
                    if(blendA >= 255) {
                        blendA = 255;
                        drawPhase = 0;
                        // A pending warp packs the next level row into the high byte of chestX.
                        // The low byte becomes colorStep, which picks the record loadLevelData
                        // keeps.
                        if(warpIndex != -1) {

                            bossX= chestX[warpIndex] >>8 & 0xFF;
                            colorStep = chestX[warpIndex] & 0xFF;
                            warpIndex = -1;
                        }

                        mode = 0;
                    }

                    bossHealth = blendA << 24 | 0x1F1F1F;
                } else if(mode == 2) {
                    blendA -= 256;
                    if(blendA <= 0) {
                        mode = 3;
                        blendA = 0;
                    }

                    bossHealth = blendA << 24 | 0x1F1F1F;
                } else if(mode == 5) {
                    if((animFrame2 &1)==0) {
                        // ruleCount changes only on frames where animFrame2 is even. It rises to 3
                        // here and falls back to 0 in mode 7.
                        ++ruleCount;
                        if(ruleCount == 4) {
                            ruleCount = 3;
                            mode = 6;
                            cursorX = projectileSpeed;
                            cursorY = projectileLife;
                        }
                    }

                } else if(mode == 6) {
                    cursorX = projectileSpeed;
                    cursorY = projectileLife;
                    if(animCount == 0) {
                        mode = 7;
                    }

                } else if(mode == 7) {
                    if((animFrame2 &1)==0) {
                        --ruleCount;
                        if(ruleCount == -1) {
                            ruleCount = 0;
                            mode = 3;
                        }
                    }

                    blendB = projectileSpeed;
                    blendC = projectileLife;
                } else if(mode == 8) {
                    cursorX = projectileSpeed;
                    cursorY = projectileLife;
                    if(animCount == 0) {
                        mode = 9;
                        rainCount = 10;
                    }

                } else if(mode == 9) {
                    // rainCount counts down 10 frames. The stored action fires only on the first
                    // frame, and the cursor offset alternates by one each frame.
                    if(rainCount == 10 && actionCode != -1) {
                        setObjectFlags(actionCode, actionParam);
                    }

                    if((rainCount&1) == 0) {
                        cursorX = projectileSpeed - 1;
                        cursorY = projectileLife - 1;
                    } else {
                        cursorX = projectileSpeed + 1;
                        cursorY = projectileLife + 1;
                    }

                    --rainCount;
                    // When the countdown ends, snowCount keeps feeding entries from pickEntry
                    // until none remain, then falls back to chestY. Once actionCode is -1,
                    // cloudCount starts one more event if it is set; otherwise mode 11 moves the
                    // view back to blendB, blendC.
                    if(rainCount <= 0) {

                            if(snowCount != -1) {
                                int next;
                                if((next = pickEntry(snowCount)) != -1) {
                                    actionCode = actionCode & 255 | next << 8;
                                    startEvent(actionCode, actionParam);
                                } else if(chestY[snowCount] != -1) {
                                    actionCode= chestY[snowCount];
                                    snowCount = -1;
                                    startEvent(actionCode, actionParam);
                                } else {
                                    snowCount = -1;
                                    actionCode = -1;
                                }
                            } else {
                                actionCode = -1;
                            }

                        if(actionCode == -1) {
                            if(cloudCount == -1) {
                                cursorX = blendB;
                                cursorY = blendC;
                                mode = 11;
                                actionCode = -1;
                            } else {
                                startEvent(cloudCount, 1);
                            }
                        }

                    }
                } else if(mode == 11) {
                    cursorX = blendB;
                    cursorY = blendC;
                    if(animCount == 0) {
                        mode = 3;
                    }

                } else if(mode == 4) {
                    // 522133279 is 0x1F1F1F1F, the same overlay at alpha 0x1F.
                    bossHealth = 522133279;
                    if(dustCount == -1) {
                        return 4;
                    }
                } else if(mode == 10) {
                    comboTimer = 0 ;
                    comboCount = 0;
                    // A result of 3 from stepAnimation ends mode 10.
                    if(stepAnimation() == 3) {
                        if(chestY[snowCount]!=-1) {
                            actionCode = chestY[snowCount];
                            snowCount = -1;
                            startEvent(actionCode, 1);
                        } else {
                            mode = 11;
                            snowCount = -1;
                        }

                    }
                } else if((keysPressed & 0x10) != 0) {
                    mode = 3;
                }

                if(mode == 3) {
                    actionStep = 1;
                }
            }

            // explosionFrame eases toward 8 or -8 by a quarter of the gap. Because the arithmetic
            // shift floors, from 0 it climbs 2, 3, 4, 5 and stays at 5, yet it falls -2, -4, -5,
            // -6, -7, -8. With no input it halves toward zero: 5, 3, 2, 1, 0 and -8, -4, -2, -1,
            // 0.
            if(comboCount > 0) {
                explosionFrame += (8 - explosionFrame) >> 2;
                if(explosionFrame > 8) {
                    explosionFrame = 8;
                }
            } else if(comboCount < 0) {
                explosionFrame += (-8 - explosionFrame) >> 2;
                if(explosionFrame < -8) {
                    explosionFrame = -8;
                }
            } else if(explosionFrame > 1 || explosionFrame < -1) {
                explosionFrame = explosionFrame + 1 >> 1;
            } else {
                explosionFrame = 0;
            }

            // explosionTimer uses the same easing, driven by comboTimer.
            if(comboTimer > 0) {
                explosionTimer += (8 - explosionTimer) >> 2;
                if(explosionTimer > 8) {
                    explosionTimer = 8;
                }
            } else if(comboTimer < 0) {
                explosionTimer += (-8 - explosionTimer) >> 2;
                if(explosionTimer < -8) {
                    explosionTimer = -8;
                }
            } else if(explosionTimer > 1 || explosionTimer < -1) {
                explosionTimer = explosionTimer + 1 >> 1;
            } else {
                explosionTimer = 0;
            }

            // The eased offsets are added after the mode handling, so they shift whatever position
            // that handling set.
            cursorX += explosionFrame;
            cursorY += explosionTimer;
            // This runs the first time play starts after bit 2 of difficulty2 is cleared. Progress
            // is saved once, ammo gains bits 0x30000 and phase 17 follows.
            if(mode == 3 && (difficulty2 & 2) == 0) {
                difficulty2 |= 2;
                saveProgress();
                ammo |= 196608;
                nextPhase = 17;
                initLevel = 17;

            }
        }

        return 1;
    }

}
