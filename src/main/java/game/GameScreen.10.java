package game;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that shows a staged loading bar, then drives the game screen. Sprite tables and text
 * sections are loaded on demand into fixed slots.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public long         startTime;
    public long         lastTime;
    public boolean      paused           = false;
    public static boolean       frameReady       = false;
    public int          pendingAction    = 0;
    public char[]       currentLabel     = null;
    public char[]       altLabel         = null;
    public int          bufferLength     = 0;
    public Graphics     screenGraphics;
    public Graphics     backBuffer;
    public int          cursorX2         = 0;
    public int          cursorRow        = 0;
    public int          difficulty       = 1;
    public byte         currentSoundIndex;
    public byte         soundCount;
    public byte[]       soundTable;
    public byte         soundEntryCount;
    public byte[]       soundTypeIndex;
    public StringBuffer[] soundTypes;
    public short[]      frameData;
    public static Font          font;
    public static StringBuffer[]labels;
    public static Graphics      drawGraphics;
    public static int           clipRight;
    public static int           clipBottom;
    public static int           imageHeight;
    public static char[]        charBuffer        = new char[64];
    public int          coinCount;     public int          heldKeys;      public int[]        pressedKeyQueue;      public int[]        releasedKeyQueue;
    public int          keyState;      public int          keysPressed;   public int          anchorX;      public int[]        activeSlots;
    public Random       random;   public Random       random2;
    public int[]        slotsA;         public int[]        slotsB;        public int[]        slotsC;
    public Image        spriteSheet;
    public TiledLayer   map;
    public int          initLevel     = 1;
    public int          nextPhase     = 1;
    public byte         redrawRequired     = 0;  public int          bulletCount = 0;
    public int          ammo            = 0;  public int          gems = 0;
    public int          menuImageHeight;
    public int          gameTimer       = 0;      public int          frameIndex        = 0;      public int          bgX;
    public int          tickCounter;    public int[]        bgTiles;      public int          overlayMode;   public int          activeId       = -1;
    public byte[]       actionData;   public int          actionStep  = 1;   public int[]        cardIds  = new int[17];
    public short[][]    frames   = new short[17][];
    public int[]        highScores        = new int[30];   public byte[]       groupA        = new byte[6];   public byte[]       groupB        = new byte[6];   public byte[]       groupC        = new byte[6];
    public int[]        bonus2;         public int[]        indexB;        public int[]        cellsBuffer;      public int          flags = 16;
    public int[][]      cellTable;     public int[][]      frames2;    public byte[]       compressedData;   public byte[]       colors;
    public int[]        animData;      public int[][]      layouts;    public int          animSet;       public int[]        costs;        public int[][]      entryDefs;
    public int          hudState;      public int          hudWidth;      public int          hudHeight;     public int          hudSelected = -1;  public int          hudHover  = -1;
    public int          hudAlpha;   public StringBuffer[] dotStrings = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."), new StringBuffer("...")};
    public int          bonusLimit;
    public byte[]       dialogData;
    public short[][]    dialogOffsets;
    public short[][]    dialogWidths;
    public short[][]    cropW;
    public short[][]    cropH;
    public short[][]    dialogText;
    public short[][]    dialogNext;
    public Image[]      images;
    public int          clipX;
    public int          clipY;      public int          clipW;      public int          clipH;      public byte         level;
    public byte[]       musicData;
    public char[][][]   sectionData;
    public int          loadIndex = 0;   public int[][]      pageOffsets;
    public GameHost     host;
    public boolean      justShown = false;
    public int          loadProgress = 0;

    // Packed sprite ids hold the table in the high 16 bits and the entry in the low 16 bits
    private int getSpriteHeight(int packed)
    {
        int tab = packed >> 16;
        int idx = packed & 0xffff;
        int ent;
        if((ent = dialogData[tab]) < 0)
            ent = loadDialogSlot(tab, 0);
        // The mask drops the mirror flag.
        return cropH[ent][idx] & 0x7fff;
    }

    private void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Draws a sub-rectangle of a sprite by editing its table entry for the duration of one draw.
     * The source origin moves by cropL/cropT and the stored size shrinks, capped at w by h; all
     * four values are restored afterwards. The top bit of each size is kept so mirroring survives.
     * Example: width 40, cropL 10, w 20 gives source x +10 and width 20.
     */
    private void drawSpriteClamped(int x, int y, int packed, Graphics g, Graphics g1, int cropL, int cropT, int w, int h)
    {
        int tab = packed >> 16;
        int idx = packed & 0xffff;
        int ent;
        if((ent = dialogData[tab]) < 0)
            ent = loadDialogSlot(tab, 0);
        if(cropL < 0)
            cropL = 0;
        if(cropT < 0)
            cropT = 0;
        short prevW = cropW[ent][idx];
        short prevH = cropH[ent][idx];
        dialogOffsets[ent][idx] += cropL;
        dialogWidths[ent][idx] += cropT;
        cropW[ent][idx] = (short)((int)cropW[ent][idx] & 0x8000 | (cropW[ent][idx] & 0x7fff) - cropL);
        cropH[ent][idx] = (short)((int)cropH[ent][idx] & 0x8000 | (cropH[ent][idx] & 0x7fff) - cropT);
        if((cropW[ent][idx] & 0x7fff) > w)
            cropW[ent][idx] = (short)((int)cropW[ent][idx] & 0x8000 | w);
        if((cropH[ent][idx] & 0x7fff) > h)
            cropH[ent][idx] = (short)((int)cropH[ent][idx] & 0x8000 | h);
        drawSprite(x, y, packed, g);
        dialogOffsets[ent][idx] -= cropL;
        dialogWidths[ent][idx] -= cropT;
        cropW[ent][idx] = prevW;
        cropH[ent][idx] = prevH;
    }

    private void drawSprite(int x, int y, int packed, Graphics g)
    {
        int tab = packed >> 16;
        int idx = packed & 0xffff;
        int ent;
        if((ent = dialogData[tab]) < 0)
            ent = loadDialogSlot(tab, 0);
        // bit 15 of the width marks a mirrored sprite
        int trans = 0;
        if((cropW[ent][idx] & 0x8000) != 0)
            trans = 2;
        // dialogText and dialogNext are anchor offsets subtracted from the requested position.
        // dialogOffsets and dialogWidths are the source x and y in images[ent].
        x -= dialogText[ent][idx];
        y -= dialogNext[ent][idx];
        int dx = x;
        int dy = y;
        int w = cropW[ent][idx] & 0x7fff;
        int h = cropH[ent][idx] & 0x7fff;
        // Clips against the rectangle kept by setClip, not against the Graphics clip.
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
        // For a mirrored sprite the screen's left edge maps to the source's right edge, so source
        // x is measured from the right. Example: full width 30 with 5 pixels clipped on the left
        // keeps source x at the offset with width 25, dropping the rightmost 5 source columns.
        if(trans != 0)
            g.drawRegion(images[ent], dialogOffsets[ent][idx] + ((cropW[ent][idx] & 0x7fff) - dx + x) - w, dialogWidths[ent][idx] + dy - y, w, h, trans, dx, dy, 0);
        else
            g.drawRegion(images[ent], dialogOffsets[ent][idx] + dx - x, dialogWidths[ent][idx] + dy - y, w, h, trans, dx, dy, 0);
    }

    private void setLevel(int l)
    {
        if(level != l)
        {
            // Sections are picked per level, so a level change reloads every loaded section.
            // musicData still holds each section's slot, so each one comes back into the same
            // slot.
            releaseSections();
            level = (byte)l;
            loadAllSections();
        }
    }

    private static int getSlotCount()
    {
        return 10;
    }

    private boolean advanceLoad()
    {
        // Loads one section per call so the loading bar can redraw between them. Returns true on
        // the tenth call.
        if(musicData[loadIndex] != -1)
            loadSection(loadIndex, musicData[loadIndex]);
        if(loadIndex == 0 && musicData[0] == -2)
            loadHeader();
        loadIndex++;
        if(loadIndex == 10)
            return true;
        else
            return false;
    }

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

        // The next loadSection rebuilds the slot array.
        sectionData = null;
        System.gc();
    }

    private void loadAllSections()
    {
        for(int sec = 0; sec < 10; sec++)
            if(musicData[sec] != -1)
                loadSection(sec, musicData[sec]);

        if(musicData[0] == -2)
            loadHeader();
    }

    /**
     * Takes a section number, not a slot. It frees the slot that section occupies and marks the
     * section unloaded.
     */
    private void unloadSection(int slot)
    {
        byte id;
        if((id = musicData[slot]) != -1)
        {
            for(int idx = 0; idx < sectionData[id].length; idx++)
                sectionData[id][idx] = null;

            sectionData[id] = null;
            musicData[slot] = -1;
        }
        System.gc();
    }

    private int loadHeader()
    {
        loadSection(-2, 0);

        return 5;
    }

    private char[] getString(int index)
    {
        int sec = index >> 16;
        int id;
        // A missing section goes into slot 0, evicting its current section. Arrays already
        // returned stay usable, since only the slot's references are dropped.
        if((id = musicData[sec]) < 0)
            id = loadSection(sec, 0);
        return sectionData[id][index & 0xffff];
    }

    private static String charsToString(char chars[])
    {
        return new String(chars);
    }

    private int ensureSection(int sec)
    {
        if(musicData[sec] != -1)
            return musicData[sec];
        // Slot 0 is the fallback. Free slots 1 to 9 are tried first, and slot 0 is evicted only
        // when all of them are taken.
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
        // A slot holds one section, so any section mapped to this slot is marked unloaded before
        // the slot is overwritten.
        for(int i = 0; i < 10; i++)
            if(musicData[i] == slot)
                musicData[i] = -1;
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
            // the file and offset for the current level are kept and the remaining levels up to 5
            // are skipped, so every record is consumed in full.
            for(int k = 0; k <= sec; k++)
            {
                entries = readUnsignedByte(stream);
                int j;
                for(j = 0; j <= level; j++)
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
            // it is never registered in musicData.
            fileNo = readUnsignedByte(stream);
        }
        closeStream(stream);
        InputStream stream1;
        skipBytes(stream1 = openResource(new StringBuffer().append("D").append(Integer.toString(fileNo)).toString()), skip);
        // Every string passes through this buffer, so a string longer than 1024 bytes does not
        // fit. Bytes map one-to-one to chars.
        char buffer[] = new char[1024];
        sectionData[slot] = new char[entries][];
        for(int idx = 0; idx < entries; idx++)
        {
            int len = 0;
            for(int ch = readUnsignedByte(stream1);ch != 0;ch = readUnsignedByte(stream1))
                buffer[len++] = (char)ch;

            sectionData[slot][idx] = new char[len];
            System.arraycopy(buffer, 0, sectionData[slot][idx], 0, len);
        }

        closeStream(stream1);
        if(sec >= 0)
            musicData[sec] = (byte)slot;
        return slot;
    }

    private int[] getPalette(int index)
    {
        if(pageOffsets == null)
        {
            pageOffsets = new int[12][];
            InputStream stream;
            // 161 skips the leading byte and the ten section records read by loadSection. Each
            // record is 16 bytes: one count byte plus five level entries of a file byte and a
            // two-byte offset. The pages are read once and kept.
            skipBytes(stream = openResource("D43"), 161);
            for(int i = 0; i < 12; i++)
            {
                short count = readShortStream(stream);
                pageOffsets[i] = new int[count];
                for(int j = 0; j < count; j++)
                {
                    short value = readShortStream(stream);
                    // Unpacks 6 table bits and 10 entry bits into the packed form table << 16 |
                    // entry. Example: 0x0C05 becomes table 3, entry 5.
                    pageOffsets[i][j] = (value & 0xfc00) << 6 | value & 0x3ff;
                }
            }
            closeStream(stream);
        }
        return pageOffsets[index];
    }

    public GameScreen(GameHost host)
    {
        super(false);
        this.host = host;
    }

    public final void hideNotify()
    {
        paused = true;
        cursorRow = 0;
        justShown = true;
        bufferLength = 0;
        loadProgress++;
    }

    /**
     * Runs the hide reset as well, so both events set justShown and bump loadProgress. Only
     * showNotify unpauses.
     */
    public final void showNotify()
    {
        hideNotify();
        cursorRow = 0;
        bufferLength = 0;
        paused = false;
    }

    public final void loadResources()
    {
        currentSoundIndex = -1;
        try
        {
            InputStream stream = getClass().getResourceAsStream("SB");
            soundCount = (byte)stream.read();
            short length = readShortStream(stream);
            soundTable = new byte[length];
            readBytes(stream, soundTable, 0, length);
            soundEntryCount = (byte)stream.read();
            soundTypeIndex = new byte[soundEntryCount];
            readBytes(stream, soundTypeIndex, 0, soundEntryCount);
            // Two shorts per sound entry.
            frameData = new short[soundEntryCount << 1];
            readShorts(stream, frameData, 0, soundEntryCount << 1);
            int count = stream.read();
            soundTypes = new StringBuffer[count];
            for(int i = 0; i < count; i++)
            {
                soundTypes[i] = new StringBuffer();
                for(int ch = stream.read(); ch != 0; ch = stream.read())
                    soundTypes[i].append((char)ch);
            }
            stream.close();
        }catch(Exception e) { }
        allocateSoundStreams(soundEntryCount);
        pressedKeyQueue = new int[16];
        releasedKeyQueue = new int[16];
        resetKeys();
        setClip(0, 0, 132, 176);
        dialogData = new byte[36];
        dialogOffsets = new short[36][];
        dialogWidths = new short[36][];
        cropW = new short[36][];
        cropH = new short[36][];
        dialogText = new short[36][];
        dialogNext = new short[36][];
        images = new Image[36];
        int i1 = 0;
        // -1 marks a sprite table not yet loaded; getSpriteHeight and the draw methods load it on
        // first use.
        while(i1 < 36)
            dialogData[i1++] = -1;
        musicData = new byte[10];
        level = 0;
        int i2 = 0;
        // -1 marks a section that has no slot.
        while(i2 < 10)
            musicData[i2++] = -1;
        labels = new StringBuffer[20];
        random = new Random();
        random2 = new Random();
        slotsA = new int[35];
        slotsB = new int[35];
        slotsC = new int[35];
        InputStream stream;
        skipBytes(stream = openResource("D0"), 0);
        readInts(stream, slotsA, 0, 35);
        readInts(stream, slotsB, 0, 35);
        readInts(stream, slotsC, 0, 35);
        closeStream(stream);
        activeSlots = slotsA;
        cellsBuffer = new int[18];
        cellTable = new int[6][14];
        frames2 = new int[6][];
        InputStream stream1 = openResource("D45");
        compressedData = new byte[8];
        readBytes(stream1, compressedData, 0, 8);
        closeStream(stream1);
        InputStream stream2;
        readInts(stream2 = openResource("D44"), cardIds, 0, 17);
        for(int i = 0; i < 17; i++)
        {
            frames[i] = new short[15];
            readShorts(stream2, frames[i], 0, 15);
        }
        readInts(stream2, highScores, 0, 30);
        readBytes(stream2, groupA, 0, 6);
        readBytes(stream2, groupB, 0, 6);
        readBytes(stream2, groupC, 0, 6);
        bonus2 = new int[42];
        indexB = new int[84];
        readInts(stream2, indexB, 0, 84);
        closeStream(stream2);
        bgTiles = new int[18];
        actionData = new byte[2005];
        actionData[0] = -1;
        loadDefaultSlots(34);
        initLevelData();
        InputStream stream3 = openResource("D56");
        colors = new byte[10];
        readBytes(stream3, colors, 0, 10);
        animData = new int[72];
        readInts(stream3, animData, 0, 72);
        layouts = new int[6][];
        for(int i = 0; i < 6; i++)
        {
            int count;
            // A zero count leaves that layout null.
            if((count = readInt(stream3)) != 0)
            {
                layouts[i] = new int[count];
                readInts(stream3, layouts[i], 0, count);
            } else
            {
                layouts[i] = null;
            }
        }
        costs = new int[115];
        readInts(stream3, costs, 0, 115);
        entryDefs = new int[50][];
        for(int i = 0; i < 50; i++)
        {
            entryDefs[i] = new int[5];
            readInts(stream3, entryDefs[i], 0, 5);
        }
        closeStream(stream3);
    }

    private void updateState()
    {
        if(cursorX2 == 7)
        {
            // A hideNotify or showNotify during this update changes loadProgress. justShown is
            // then kept, so the next update repeats the resume handling.
            int prevProgress = loadProgress;
            bonusLimit = getPlayerState();
            if(justShown)
            {
                hudAlpha = 1;
                hudState = 1;
            } else
            {
                if(keysPressed != 0)
                    hudAlpha = 0;
                if(hudHeight == 0)
                {
                    if(hudState == 1)
                    {
                        hudState = 0;
                        actionStep = 1;
                        if(initLevel == 0)
                        {
                            flags |= 8;
                            ammo = 0;
                            initLevel = 17;
                            nextPhase = 17;
                        } else
                        {
                            redrawRequired = 1;
                        }
                    }
                    if(hudWidth == 1)
                    {
                        actionStep = hudWidth;
                        hudWidth = 0;
                    }
                }
                // hudHeight is recomputed by the update below. A 1 is latched into hudWidth, so
                // the first update after it returns to 0 resets actionStep to 1.
                hudHeight = 0;
                if(initLevel == 0)
                    updateFrame();
                else
                    advanceKeyQueue();
                if(hudHeight == 1)
                    hudWidth = 1;
            }
            if(prevProgress != loadProgress)
                return;
            justShown = false;
            return;
        }
        startTime = 0L;
        int end;
        int base;
        // end is the total step count: cards, 10 text slots and sounds.
        end = (base = getCardCount() + getSlotCount()) + getSoundCount();
        // loading runs in three stages, one flag bit each
        if((cursorX2 & 1) == 0)
        {
            if(loadNextSound())
            {
                cursorRow = getSoundCount() - 1;
                cursorX2 |= 1;
            }
        } else
        if((cursorX2 & 2) == 0)
        {
            // The row jumps to the start of this stage's range. The bar therefore fills sounds,
            // then cards, then the ten text slots, and never moves back.
            if(cursorRow < getSoundCount())
                cursorRow = getSoundCount();
            if(checkSoundsDone())
            {
                cursorRow = getCardCount() - 1;
                cursorRow += getSoundCount();

                cursorX2 |= 2;
            }
        } else
        if((cursorX2 & 4) == 0)
        {
            if(cursorRow < getSoundCount() + getCardCount())
                cursorRow = getSoundCount() + getCardCount();
            if(advanceLoad())
                cursorX2 |= 4;
        }
        if(cursorX2 == 7)
        {
            cursorRow = end - 1;
            bufferLength = 0;
        }
    }

    private void refreshView()
    {
        // The else binds to the inner if, so nothing happens before loading completes. A selection
        // plays only once it equals hudHover, which the else branch sets, so it must stay
        // unchanged across two calls.
        if(cursorX2 == 7)
            if(difficulty == 1 && hudSelected != -1 && hudAlpha != 1 && hudHeight == 0 && hudSelected == hudHover)
            {
                // While getPlayerState returns 400 no track is started, and a playing one is
                // stopped.
                if(bonusLimit != 400)
                    playSound(hudSelected, 0, difficulty, 1);
            } else
            {
                if(bonusLimit == 400)
                    stopPlayer();
                hudHover = hudSelected;
            }
    }

    public final void paint(Graphics g)
    {
        if(g == null || paused)
            return;
        screenGraphics = g;
        backBuffer = g;
        screenGraphics.setClip(0, 0, 132, 176);
        if(cursorX2 != 7)
        {
            if(bufferLength == 0)
            {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, 132, 176);
            }
            int end;
            int base;
            end = (base = getCardCount() + getSlotCount()) + getSoundCount();
            // Advances one step per painted frame, on top of the jumps made in updateState.
            cursorRow++;
            drawProgressBar(0, 156, 132, 20, cursorRow, end, 0, 0, screenGraphics);
        } else
        {
            if(justShown)
            {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, 132, 176);
                resetKeys();
                bufferLength = 0;
            }
            if(initLevel == 0)
            {
                renderScreen();
                if(overlayMode == 1)
                    drawOverlay();
                if(activeId != -1)
                    drawActive();
                tickCounter++;
                bulletCount = 0;
            } else
                updateScreen();
            if(hudHeight != 0)
            {
                setLabels(null, null);
                screenGraphics.setClip(0, 0, 132, 176);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 132, 176);
                setFontStyle(screenGraphics, 0, 0, 0);
                setClipBounds(15, -1, 0, 0, 132, 0, 0);
                // bufferLength counts frames since the last show, cycling through zero to three
                // dots.
                labels[0] = dotStrings[bufferLength % dotStrings.length];
                wrapText(getString(8), 0, 161, 36, 0);
                if(initLevel == 0 && bgX != -1)
                {
                    setFontStyle((Graphics) null, 0, 0, 0);
                    setClipBounds(15, 0, -1, 0, 132, 0, 0);
                    int imageId = 28;
                    if(bgX == 1)
                        imageId = 21 + animSet;
                    int wrappedHeight = wrapText(getString(imageId), 66, 0, 17, 0);
                    int top;
                    int bottom;
                    // Shift binds looser than minus, so top is (161 - wrappedHeight) / 2. This
                    // centers the text in the 161 rows above the label strip; a height of 41 gives
                    // 60.
                    int mid = (bottom = (top = 161 - wrappedHeight >> 1) + getPanelBottom(4, top, 124, wrappedHeight)) >> 1;
                    setFontStyle(screenGraphics, 0, 0, 0);
                    wrapText(getString(imageId), 66, mid, 17, 2);
                }
                startTime = 0L;
            }
        }
        if(pendingAction == 1 && hudHeight == 0)
        {
            pendingAction = 0;
            // The 15-row bottom strip is redrawn only when a label change is pending and no
            // overlay is up. Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT.
            screenGraphics.setClip(0, 161, 132, 15);
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 161, 132, 15);
            screenGraphics.setColor(0);
            // System face, plain style, small size.
            font = Font.getFont(0, 0, 8);
            screenGraphics.setFont(font);
            if(currentLabel != null)
                screenGraphics.drawString(charsToString(currentLabel), 130, 163, 24);
            if(altLabel != null)
                screenGraphics.drawString(charsToString(altLabel), 2, 163, 20);
        }
        // The Graphics is only valid inside paint, so the references are dropped. frameReady marks
        // that a frame was drawn.
        screenGraphics = null;
        backBuffer = null;
        bufferLength++;
        frameReady = true;
    }

}
