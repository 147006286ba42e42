package game;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas: menu and screen-state handling, item use, HUD drawing, and saving and
// loading of game state.
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public long startTime;
    public long lastTime;
    public long pauseTime = 0L;
    public int loopCounter = 0;
    public char[] currentLabel = null;
    public char[] altLabel = null;
    public int bufferLength = 0;
    public Graphics screenGraphics;
    public Graphics backBuffer;
    public int repaintState = 0;
    public int pauseState = 0;
    public int difficulty = 1;
    public short[] spriteTable;
    public Player player;
    public int soundId = 0;
    public static Font font;
    public static int fontHeight;
    public static StringBuffer[] textLines;
    public static int textLineCount;
    public static int textWidth;
    public static int textHeight;
    public static char[] charBuffer = new char[64];
    public int pendingKey;
    public int lastKey;
    public int keysHeld;
    public int keysReleased;
    public int keyRepeatTimer;
    public int keyHoldTime;
    public int keysPressed;
    public int keysLatched;
    public int keysPrevious;
    public int[] activeSlots;
    public Random random2;
    public int[] defaultSlots;
    public int[] altSlots;
    public int[] extraSlots;
    public int mapX;
    public int mapY;
    public int mapWidth;
    public int mapHeight;
    public int viewX;
    public int viewY;
    public int scrollX;
    public int scrollY;
    public int tileCols;
    public int tileRows;
    public byte[] levelData;
    public int levelIndex;
    public int levelCount;
    public Image spriteSheet;
    public int soundVolume = 100;
    public int initLevel = 1;
    public int nextPhase = 1;
    public int phaseStep;
    public byte soundFlags = 0;
    public int ammo = 0;
    public int coins = 0;
    public int[] stateTable;
    public int bgX;
    public int bgY;
    public int animFrame2;
    public int[] bgTiles;
    public int[] bgIndices;
    public int activeBit;
    public int codeLength;
    public int flashState;
    public int inputChar;
    public int animCount = 3;
    public int pendingAnim;
    public int pendingLabelId;
    public int jumpHeight;
    public int gravity;
    public int activeId = -1;
    public byte[] actionData;
    public int[] scoreTable = new int[6];
    public int actionStep = 1;
    public int attackPower;
    public int defense;
    public byte difficulty2;
    public int[] highScores = new int[30];
    public byte[] groupA = new byte[6];
    public byte[] groupB = new byte[6];
    public byte[] groupC = new byte[6];
    public int[] bonus2;
    public int[] indexB;
    /**
     * Off-screen image the size of the whole play area (132 x 161) used throughout; drawMainScreen
     * caches its static background here.
     */
    public Image backBuffer2 = Image.createImage(132, 161);
    public int backBufferDirty;
    public int[] cellsBuffer;
    public int flags = 16;
    public int bonusCount2 = 0;
    public int areaId;
    public int blendB;
    public int blendC;
    public int stageId;
    public int entryCount;
    public short[] entryKeys;
    public short[] entryValues;
    public byte[] entryTypes;
    public byte[] entryIds;
    public short[] entryPositions;
    public byte[] entryFlags;
    public int extraCount;
    public byte[] extraTypes;
    public byte[] activeFlags;
    public short[] chestX;
    public int[][] entryDefs;
    public int hudState;
    public int hudHeight;

    /**
     * The group arrays hold 6 entries, so bgIndices[10] to [16] must be 0..5. Slot 9 sums groupB
     * over bgIndices[12] to [16].
     */
    private final void updateSlots()
    {
        bgIndices[7] = groupA[bgIndices[11]];
        bgIndices[8] = groupC[bgIndices[10]];
        int sum = 0;
        for(int k = 1; k < 6; ++k)
        {
            sum += groupB[bgIndices[11 + k]];
        }
        bgIndices[9] = sum;
    }

    /**
     * highScores holds 10 nodes of 3 ints, so i is 0..9.
     */
    private final void loadNode(int i)
    {
        bgIndices[0] = i;
        final int idx = i * 3;
        bgIndices[3] = cellsBuffer[3] = highScores[idx + 1];
        bgIndices[4] = highScores[idx + 1];
        bgIndices[5] = cellsBuffer[5] = highScores[idx + 2];
        bgIndices[6] = highScores[idx + 2];
        bgIndices[1] = 0;
        bgIndices[2] = highScores[idx + 0];
    }

    /**
     * Draws n with digit sprites, skipping leading zeros, and returns the x just past the last
     * glyph. There are five digit places, 10000 down to 1. For n = 305 the places 10000 and 1000
     * are skipped and 3, 0, 5 are drawn 7 px apart. Zero still prints a single 0.
     */
    private final int drawNumber(int dx, int dy, int n, int phase)
    {
        int offX = 0;
        int offY = 0;
        // Phase bit 1 shakes the digits: the offset is -1, 0 or 1 and flips sign at every digit
        // place, skipped ones included.
        if((phase & 1) != 0)
        {
            offY = random2.nextInt() % 2;
        }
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
        for(int d = 10000; d > 0; d /= 10)
        {
            final int p = v / d;
            v %= d;
            if(n >= d || d == 1 && n == 0)
            {
                drawSprite(dx + offY, dy - offY, 2031618 + p, screenGraphics);
                dx += 7;
            }
            offY = -offY;
        }
	return dx;
    }

    /**
     * Grows the box so w is a multiple of 4 and h a multiple of 5, the border tile sizes, and
     * keeps it centred. For w = 112, h = 11: w stays 112, h becomes 15 and y moves up 2. Returns
     * the y just below the bottom border.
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
        // Both loops leave i == w and j == h, so these are the far corners.
        drawSprite(x, y, 2228224, screenGraphics);
        drawSprite(x + i, y, 2228229, screenGraphics);
        drawSprite(x, y + j, 2228226, screenGraphics);
        drawSprite(x + i, y + j, 2228231, screenGraphics);
        return y + j + 5;
    }

    /**
     * which must have at least one bit set, or the search for its lowest bit never ends.
     * codeLength is the mask of toolbar entries shown, and activeBit starts on the lowest of them.
     */
    private final void enterMode(int which)
    {
        codeLength = which;
        activeBit = 1;
        while((activeBit & codeLength) == 0)
        {
            activeBit <<= 1;
        }
        actionStep = 1;
        flashState = 1;
        resetKeys();
    }

    private final void updateMenu2()
    {
        if(actionStep == 1)
        {
            setLabels(getString(2),getString(3));
            actionStep = 0;
        }
        activeSlots = defaultSlots;
        if((keysPressed & 1) != 0)
        {
            // Any enabled bit below the current one means move down to the nearest such bit.
            // Otherwise wrap to bit 64, which the mask from updateFrame always contains.
            if((activeBit - 1 & codeLength) != 0)
            {
                do
                {
                    activeBit >>= 1;
                }
                while((activeBit & codeLength) == 0);
            }else{
                activeBit = 64;
            }
        }else if((keysPressed & 2) != 0)
        {
            // Masking off the bits below activeBit leaves activeBit plus any higher bits. The
            // result exceeds activeBit only when a higher entry exists; otherwise wrap to bit 1,
            // also always present.
            if(activeBit < (codeLength & ~(activeBit - 1)))
            {
                do
                {
                    activeBit <<= 1;
                }
                while((activeBit & codeLength) == 0);
            }else{
                activeBit = 1;
            }
        }else if((keysPressed & 0x2010) != 0)
        {
            if(activeBit == 64)
            {
                nextPhase = 13;
                initLevel = 13;
                coins = -1;
                ammo = 6;
                phaseStep = 0;
            }else if(activeBit == 32)
            {
                nextPhase = 13;
                initLevel = 13;
                coins = 19;
                ammo = 7;
                phaseStep = 0;
                flashState = 0;
            }else if(activeBit == 4)
            {
                nextPhase = 13;
                initLevel = 13;
                coins = 24;
                ammo = 11;
                phaseStep = 0;
                flashState = 0;
            }else if(activeBit == 1)
            {
                bgY = 2;
                flashState = 0;
            }else if(activeBit == 2)
            {
                bgY = 3;
                flashState = 0;
            }else if(activeBit == 8)
            {
                // Bits 8 and 16 are one toggle: choosing either swaps it for the other in the mask
                // and sets difficulty to match.
                codeLength &= ~activeBit;
                activeBit = 16;
                attackPower = 16;
                codeLength |= activeBit;
                difficulty = 0;
            }else if(activeBit == 16)
            {
                codeLength &= ~activeBit;
                activeBit = 8;
                attackPower = 8;
                codeLength |= activeBit;
                difficulty = 1;
            }
        }else if((keysPressed & 0x80) != 0)
        {
            flashState = 0;
        }
        advanceKeyQueue();
        // Leaving the menu re-arms the label setup and sets flag 4.
        if(flashState == 0)
        {
            actionStep = 1;
            flags |= 4;
            resetKeys();
        }
    }

    private final void drawToolbar()
    {
        drawFrame(10, 143, 112, 11);
        int bit = 1;
        int x = 15;
        for(int n = 0; n < 7; bit <<= 1, n++)
        {
            if(( codeLength & bit ) != 0)
            {
                if(activeBit == bit)
                {
                    final int k = x - 0;
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.fillRect(k, 144, 11, 11);
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(k - 1, 143, 12, 12);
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
    private final void drawPanel(int variant, int[] stats, int slot)
    {
        if(variant == 1)
        {
            variant = random2.nextInt() % 2;
        }
        int baseY = 161;
        int baseIndex;
        if(slot == 1)
        {
            baseY = 0;
            // The top panel uses the sprite set 8 ids further on.
            baseIndex = 8;
        }else{
            baseIndex = 0;
        }
        // Health bar is 35 px at full. For stats[3] = 20, stats[4] = 100 it is 7 px wide. stats[4]
        // and stats[2] must be non-zero; stats[6] is checked first.
        int i = stats[3] * 35;
        i /= stats[4];
        // the bar blinks once it is down to a fifth
        if(stats[3] > stats[4] / 5 || (animFrame2 >> 2 & 1) == 0)
        {
            drawSpriteClamped(66 - variant, baseY + variant, baseIndex + 1900549, screenGraphics, backBuffer, 0, 0, i, 3);
        }
        i = stats[5];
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
        i = stats[1] * 29 / stats[2];
        drawSpriteClamped(66 - variant, baseY + variant, baseIndex + 1900551, screenGraphics, backBuffer, 0, 0, i, 1);
    }

    private final void resetAnimation(int labelIndex, int animIndex)
    {
        pendingLabelId = labelIndex;
        pendingAnim = animIndex;
        animCount = 0;
        inputChar = 0;
        jumpHeight = 0;
        gravity = 0;
    }

    /**
     * Panel state machine: 0 slides open, 1 waits for confirm, 2 slides shut, 3 done. Returns the
     * state.
     */
    private final int stepAnimation()
    {
        if(animCount == 0)
        {
            // Eases toward 60 px by half the remaining gap plus one: 0, 31, 46, 54, 58, 60. The
            // step after that passes 60 and is clamped, which ends the opening.
            inputChar += 1 + (60 - inputChar >> 1);
            if(inputChar > 60)
            {
                inputChar = 60;
                animCount = 1;
            }
            actionStep = 1;
        } else
        if(animCount == 1)
        {
            if(actionStep == 1)
            {
                setLabels(getString(2), null);
                actionStep = 0;
            }
            if((keysPressed & 0x2010) != 0)
            {
                // A non-zero gravity (set by paintHud from getCameraBase) means more text: scroll
                // to it instead of closing.
                if(gravity != 0)
                    jumpHeight = gravity;
                else
                    animCount = 2;
            }
        } else
        if(animCount == 2)
        {
            // Closes faster than it opens: 60, 58, 55, 51, 45, 36, 22, 1, then clamped to 0.
            inputChar -= 2 + (60 - inputChar >> 1);
            if(inputChar <= 0)
            {
                inputChar = 0;
                animCount = 3;
                actionStep = 1;
            }
        }
        return animCount;
    }

    private final void paintHud(Graphics g)
    {
        // The panel is inputChar px tall and rises from the bottom edge at 161.
        int scrollY = 161 - inputChar;
        int dx = 0;
        int graphicId;
        if((graphicId = pendingAnim) != -1)
        {
            // A negative sprite id means right-align it against the 132 px width.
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
        g.drawRect(0, scrollY, 131, inputChar - 1);
        setFontStyle(g, 0, 0, 0);
        setClipBounds(15, 0xFFF400, 0, 0, 124, 46, jumpHeight);
        // A negative label id makes the text bob one pixel on the parity of bufferLength.
        if((graphicId = pendingLabelId) < 0)
        {
            graphicId = -graphicId;
            scrollY += bufferLength & 1;
        }
        final char zStr[] = getString(graphicId);
        wrapText(zStr, 4, 30 + scrollY, 20, 7);
        gravity = getCameraBase();
    }

    private final void handleTouch()
    {
        activeSlots = defaultSlots;
        if(actionStep == 1)
        {
            setLabels(null, getString(3));
            actionStep = 0;
        }
        activeId = 0;
        // Any of keys 0x10, 0x20 or 0x80, or a non-zero hudHeight, leaves the item panel.
        if((keysPressed & 0xb0) == 0 && hudHeight == 0)
        {
            if((keysPressed & 1) != 0)
            {
                activeId = 1;
            } else
            if((keysPressed & 2) != 0)
            {
                activeId = 2;
            }
            if(activeId != 0)
            {
                // Left uses count bonus2[5] on the bgTiles[3]/[4] current/max pair; right uses
                // bonus2[6] on the [5]/[6] pair.
                final int slotCountIdx = 5 + ( activeId - 1 );
                final int bonus2BonusIdx = 3 + ( activeId - 1 ) * 2;
                if(bonus2[slotCountIdx] > 0)
                {
                    // An item is used up only when the value is below its maximum. Left restores
                    // half the maximum, right a flat 40, both capped at the maximum.
                    if(bgTiles[bonus2BonusIdx] != bgTiles[bonus2BonusIdx + 1])
                    {
                        if(activeId - 1 == 0) //LEFT
                        {
                            bgTiles[bonus2BonusIdx] += bgTiles[bonus2BonusIdx + 1] >> 1;
                        } else //right
                        {
                            bgTiles[bonus2BonusIdx] += 40;
                        }
                        if(bgTiles[bonus2BonusIdx] > bgTiles[bonus2BonusIdx + 1])
                        {
                            bgTiles[bonus2BonusIdx] = bgTiles[bonus2BonusIdx + 1];
                        }
                        bonus2[slotCountIdx]--;
                    }
                }
            }
            updateKeyEdges();
        } else
        {
            actionStep = 1;
            activeId = -1;
            resetKeys();
            flags |= 4;
        }
    }

    private final void drawTabs()
    {
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 72, 132, 16);
        screenGraphics.setColor(0x7F7F7F);
        int bx = 44;
        if(activeId == 1)
            bx = 0;
        else
        if(activeId == 2)
            bx = 88;
        screenGraphics.fillRect(bx, 72, 44, 16);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawLine(0, 72, 132, 72);
        screenGraphics.drawLine(0, 87, 132, 87);
        drawSprite(4, 74, 2097168, screenGraphics);
        drawSprite(4, 74, 2097170, screenGraphics);
        drawNumber(16, 72 + 12, bonus2[5], 0);
        drawSprite(116, 74, 2097168, screenGraphics);
        drawSprite(116, 74, 2097169, screenGraphics);
        // Two-digit counts start 7 px further left so they stay right-aligned.
        bx = 116 - 5;
        if(bonus2[6] > 9)
            bx -= 7;
        drawNumber(bx, 72 + 12, bonus2[6], 0);
    }

    private final void updateFrame()
    {
        if(flashState == 1)
        {
            updateMenu2();
            return;
        }
        if(activeId != -1)
        {
            handleTouch();
            return;
        }
        // A screen change ends the old screen before starting the new one. Order matters:
        // commitScreen still sees the old bgX.
        if(bgY != bgX)
        {
            resetKeys();
            flashState = 0;
            commitScreen();
            dispatchScreen();
        }
        fetchNextScreen();
        if(initLevel != 0 || hudHeight != 0)
        {
            return;
        }
        if((keysPressed & 0x80) != 0)
        {
            // Reference comparison: it matches only when currentLabel holds the very array
            // returned by getString.
            if(currentLabel == getString(7))
            {
                if(difficulty == 0)
                    attackPower = 16;
                else
                    attackPower = 8;
                // Bits 1, 2, 32 and 64 are always offered, which the wrap-around in updateMenu2
                // relies on. defense and attackPower add the rest, with attackPower matching the
                // current difficulty.
                enterMode(0x3 | 96 | defense | attackPower);
            } else
            if(currentLabel == getString(0))
                hudState = 1;
        }
        if((keysPressed & 0x20) != 0)
        {
            resetKeys();
            activeId = 0;
            actionStep = 1;
        }
    }

    private final void dispatchScreen()
    {
        if(bgX == 4)
            resetGame();
        else
        if(bgX == 1)
           drawSelectScreen();
        else
        if(bgX == 5)
            resetState();
        else
        if(bgX == 3)
            resetScreen();
        else
        if(bgX == 2)
            updateWorld();
    }

    private final void fetchNextScreen()
    {
        if(bgX == 4)
        {
            bgY = updateBattle();
        } else
        if(bgX == 1)
        {
            bgY = updateGame();
        } else
        if(bgX == 5)
        {
            bgY = updateMenu();
        } else
        if(bgX == 3)
        {
            bgY = menuInput();
        } else
        if(bgX == 2)
        {
            bgY = getMenuState();
        }
        updateKeyEdges();
    }


    private final void commitScreen()
    {
        // Leaving screen 4 settles the score before bgX is overwritten.
        if(bgX == 4)
        {
            computeScore();
        }
        bgX = bgY;
    }

    private final void renderScreen()
    {
        if(bgX == 4)
        {
            drawScreen();
        } else
        if(bgX == 1)
        {
            drawMenuScreen();
        } else
        if(bgX == 5)
        {
            drawPauseScreen();
        } else
        if(bgX == 3)
        {
            drawMainScreen();
        } else
        if(bgX == 2)
        {
            drawGameOver();
        }
    }

    /**
     * Save layout in actionData: 0 stageId, 1 areaId, 2 and 6 blend ints, 0x0A 18 ints, 0x52 42
     * item counts as bytes, 0x7C entryCount, 0x80 ids, 0x180 positions, 0x380 flags, 0x480
     * extraCount, 0x484 flags, 0x584 chestX, and 0x784 the keyed-entry count. Those regions hold
     * at most 256 entries and 256 extras.
     */
    private final void saveState()
    {
        byte idx = 0;
        actionData[0] = (byte)stageId;
        actionData[1] = (byte)areaId;
        writeInt(blendB, actionData, 2);
        writeInt(blendC, actionData, 6);
        for(int i = 0; i < 18; i++)
        {
            writeInt(bgIndices[i], actionData, 0xa + (i << 2));
        }
        for(int i = 0; i < 42; i++)
        {
            // Counts are stored as signed bytes, so only -128..127 survive a save.
            actionData[ 0x52 + i ] = (byte)bonus2[i];
        }
        writeInt(entryCount, actionData, 0x7c);
        if(entryCount != 0)
        {
            System.arraycopy(entryIds, 0, actionData, 0x80, entryCount);
            for(int i = 0; i < entryCount; i++)
            {
                writeShort(entryPositions[i], actionData, 0x180 + (i << 1));
                int def[];
                // Only entries whose definition has flag 0x400 keep key and value. Index, key and
                // value go to parallel tables at 0x785, 0x795 and 0x7B5, which leaves room for 16
                // such entries.
                if(( ( def = entryDefs[entryTypes[i]])[2] & 0x400) != 0)
                {
                    actionData[0x785 + idx] = (byte)i;
                    writeShort(entryKeys[i], actionData, 0x795 + 2 * idx);
                    writeShort(entryValues[i], actionData, 0x7b5 + 2 * idx);
                    idx++;
                }
            }
            System.arraycopy(entryFlags, 0, actionData, 0x380, entryCount);
        }
        actionData[0x784] = idx;
        writeInt(extraCount, actionData, 0x480);
        if(extraCount != 0)
        {
            System.arraycopy(activeFlags, 0, actionData, 0x484, extraCount);
            for(int i = 0; i < extraCount; i++)
                writeShort(chestX[i], actionData, 0x584 + (i << 1));

        }
        saveProgress();
    }

    private final void loadState()
    {
        blendB = readInt(actionData, 2);
        blendC = readInt(actionData, 6);
        for(int i = 0; i < 18; i++)
        {
            bgIndices[i] = readInt(actionData, 0xa + (i << 2));
        }
        for(int i = 0; i < 42; i++)
        {
            bonus2[i] = actionData[0x52 + i];
        }
        // On screen 5 only stats and item counts are restored; entries and extras keep their
        // current state.
        if(bgX == 5)
        {
            return;
        }
        entryCount = readInt(actionData, 0x7c);
        if(entryCount != 0)
        {
            System.arraycopy(actionData, 0x80, entryIds, 0, entryCount);
            for(int i = 0; i < entryCount; i++)
            {
                entryPositions[i] = readShort(actionData, 0x180 + (i << 1));
            }
            System.arraycopy(actionData, 0x380, entryFlags, 0, entryCount);
        }
        final int j;
        if((j = actionData[0x784]) != 0)
        {
            int k = j;
            while(k > 0)
            {
                k--;
                // Entry index is read back unsigned, so indices up to 255 round-trip through the
                // byte.
                final int i1 = (actionData[0x785 + k] + 256) & 0xff;
                entryKeys[i1] = readShort(actionData, 0x795 + 2 * k);
                entryValues[i1] = readShort(actionData, 0x7B5 + 2 * k);
            }

        }
        extraCount = readInt(actionData, 0x480);
        if(extraCount != 0)
        {
            System.arraycopy(actionData, 0x484, activeFlags, 0, extraCount);
            for(int i = 0; i < extraCount; i++)
            {
                chestX[i] = readShort(actionData, 0x584 + (i << 1));
                final int i1;
                // Type 18 is not saved, so extraTypes must already hold the level's data. When its
                // flag 4 is set it is marked active again and its action is queued.
                if((i1 = (extraTypes[i] + 256 & 0xff)) == 18
                        && (activeFlags[i] & 4) != 0)
                {
                    activeFlags[i] |= 1;
                    queueAction(i << 8 | 0x80, 1);
                }
            }

        }
    }

    /**
     * indexB holds two ints per item, and the odd one has the packed flags. Argument 1 clears
     * every count; otherwise only items with flag 0x4000000 are cleared.
     */
    private final void refreshFlags(int i)
    {
        int id = 1;
        for(int j = 0; j < 42; j++)
        {
            if(i == 1 || (indexB[id] & 0x4000000) != 0)
            {
                bonus2[j] = 0;
            }
            id += 2;
        }

    }

    private final void resetScreen()
    {
        actionStep = 1;
    }

    /**
     * Key 0x2000 leaves for screen 4 when flag 0x10 is clear, else 5 if bonusCount2 is set, else
     * 1. Returns 3 to stay.
     */
    private final int menuInput()
    {
        if(actionStep == 1)
        {
            setLabels(getString(1), getString(7));
            actionStep = 0;
            backBufferDirty = 1;
        }
        activeSlots = defaultSlots;
        if((keysPressed & 0x2000) != 0 )
        {
            if((flags & 0x10) == 0)
                return 4;
            if(bonusCount2 != 0)
            {
                return 5;
            } else
            {
                return 1;
            }
        }
        return 3;
    }

    private final void drawMainScreen()
    {
        if(backBufferDirty == 1)
        {
            // drawSprite and drawNumber draw on screenGraphics, so it is pointed at the cached
            // image and must be restored afterwards.
            Graphics bg = screenGraphics;
            screenGraphics = backBuffer2.getGraphics();
            setClip(0, 0, 132, 161);
            screenGraphics.setClip(0, 0, 132, 161);
            for(int y = 0; y < 161; y += 16)
            {
                for(int x = 0; x < 132; x += 16)
                {
                    drawSprite(x, y, 2097202, screenGraphics);
                }

            }

            for(int i = 0; i < 5; i++)
            {
                drawSprite(4, 43 + i * 12, 2097168, screenGraphics);
                if(bonus2[0 + i] != 0)
                {
                    drawSprite(4, 43 + i * 12, 2097152 + i, screenGraphics);
                    drawNumber(16, 43 + 10 + i * 12, bonus2[0 + i], 0);
                }
            }

            for(int i = 0; i < 6; i++)
            {
                drawSprite(49, 43, 2097157 + i, screenGraphics);
                int k = 0;
                if((k = bgTiles[11 + i]) != 0)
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
            drawNumber(bx + 6, 147 + 10, bonus2[5], 0);
            drawSprite(116, 147, 2097168, screenGraphics);
            drawSprite(116, 147, 2097169, screenGraphics);
            bx = 111;
            if(bonus2[6] > 9)
                bx -= 7;
            drawNumber(bx, 147 + 10, bonus2[6], 0);
            screenGraphics = bg;
            backBufferDirty = 0;
        }
        // Only the stat panel is redrawn each frame; the rest comes from the cache.
        screenGraphics.drawImage(backBuffer2, 0, 0, 0);
        drawPanel(0, bgTiles, 0);
    }

    /**
     * Packed effect word: the low byte indexes bgTiles and bits 8 to 15 are the amount. 0x1000000
     * raises the stat to at least the amount; 0x2000000 adds it while the stat is below 99, so it
     * can end past 99. -1 means no effect.
     */
    private final void applyItem(int id)
    {
        bonus2[id]++;
        int packed;
        if((packed = indexB[id * 2 + 1]) != -1)
        {
            final int delta = packed >> 8 & 0xff;
            if((packed & 0x1000000) != 0)
            {
                if(bgTiles[packed & 0xff] < delta)
                {
                    bgTiles[packed & 0xff] = delta;
                }
            } else
            if((packed & 0x2000000) != 0)
            {
                if(bgTiles[packed & 0xff] < 99)
                {
                    bgTiles[packed & 0xff] += delta;
                }
            }
        }
        ammo = -1;
        if(id >= 7 && id <= 11)
        {
            ammo = 20;
        } else
        if(id == 12 || id == 18 || id == 24 || id == 30 || id == 36)
        {
            ammo = 19;
        } else
        if(id > 12)
        {
            ammo = 18;
        }else if(id == 5 || id == 6)
        {
            if((difficulty2 & 1) == 0)
            {
                difficulty2 |= 1;
                saveProgress();
                ammo = 196609;
            }
        }
        if(ammo != -1)
        {
            nextPhase = 17;
            initLevel = 17;
        }
    }

    /**
     * Flag 0x10000000 marks consumables. Returns the count left, or -1 when none is owned.
     */
    private final int consumeItem(int id)
    {
        if(bonus2[id] != 0)
        {
            if((indexB[id * 2 + 1] & 0x10000000) != 0)
                bonus2[id]--;
            return bonus2[id];
        } else
        {
            return -1;
        }
    }

    private final byte resolveItem(byte b0)
    {
        if(b0 == -1)
        {
            return -1;
        }
        // An owned item with flag 0x8000000 resolves to 5; -1 passes through unchanged.
        if((indexB[b0 * 2 + 1] & 0x8000000) != 0 &&
                bonus2[b0] != 0)
        {
            return 5;
        } else
        {
            return b0;
        }
    }

    private final void resetTimer()
    {
        // Assigns rather than ORs, so flag 4 and every other bit are cleared.
        flags = 0x10;
    }
}
