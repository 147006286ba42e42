package game;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long timeStamp;
    public long lastTime = 0L;
    public Graphics canvasG;
    public Graphics bufferG;
    public int gameState = 1;
    public byte animFrame3;
    public byte difficulty2;
    public byte groupB[];
    public byte selectedOption;
    public byte recordData[];
    public int cursor;
    public int lastCursor = 0;
    public static Font font;
    public static int clipTop;
    public int coins;
    public int menuValues[];
    public int keysPressed;
    public Random random;
    public int defaultSlots[];
    public int scrollX;
    public int scrollY;
    public int hoverIndex;
    public int lastSelection;
    public int bonus;
    public byte mapData[];
    public byte collisionData[];
    public byte collisionData2[];
    public int initLevel = 1;
    public int nextPhase = 1;
    public int pendingFlag;
    public byte menuPage = 0;
    public int hudX = 0;
    public int bulletCount = 0;
    public int ammo = 0;
    public int menuSelection = 0;
    public int animFrame2 = 0;
    public int animFrame;
    public byte stageIndex;
    public int cardIds[] = new int[17];
    public byte inventory[] = new byte[6];
    public int indexB[];
    public int pathSteps[];
    public int deathTimer;
    public int blendB;
    public int blendC;
    public int cursorX;
    public int cursorY;
    public int projectileSpeed;
    public int projectileLife;
    public int explosionCount;
    public int candidateIndices[];
    public short entryKeys[];
    public short entryValues[];
    public byte entryTypes[];
    public byte entryIds[];
    public short entryPositions[];
    public int dustTimer;
    public int actionCode;
    public int rainCount;
    public int snowCount;
    public int cloudCount;
    public short doorX2[];
    public short doorY2[];
    public short doorState2[];
    public short keyX2[];
    public byte extraTypes[];
    public byte activeFlags[];
    public short chestX2[];
    public short chestY2[];
    public byte chestState[];
    public int chestCount;
    public int trapCount;
    public int costs[];
    public int entryDefs[][];
    public int mode = 1;
    public byte dirDeltas[] = {-1, 0, 1, 0};
    public int shotTargets[] = new int[8];
    public int freeSides;
    public byte dialogData[];
    public short dialogOffsets[][];
    public short dialogWidths[][];
    public short cropW[][];
    public short cropH[][];
    public short dialogText[][];
    public short dialogNext[][];
    public Image images[];
    public int nextSlotToLoad = 0;

    /**
     * Runs the trigger whose id is in bits 8-15 of code. The low byte is data (a target id, or a
     * bit for type 16), with bit 7 (0x80) stripped before use. Returns the id, or -1 if flag 1 of
     * activeFlags is clear or a type 21 test fails with no fallback.
     */
    private int runTrigger(int code, int arg) {
        final int id = (code >> 8) & 0xFF;
        final int type = (extraTypes[id] + 256) & 0xFF;
        if ((activeFlags[id] & 1) == 0) {
            return -1;
        }
        int nextCode = -1;
        // A follow-up stored in cloudCount for this same trigger is dropped once the trigger runs.
        if (((cloudCount >> 8) & 0xFF) == id) {
            cloudCount = -1;
        }
        // Flag 4 makes the trigger one-shot. It disarms itself before acting, so later calls
        // return -1 unless the action re-arms it, as type 18 does.
        if ((activeFlags[id] & 4) != 0) {
            activeFlags[id] = (byte) (activeFlags[id] & -2);
        }
        if (type == 10) {
            snowCount = id;
            // Clearing the high byte resets the read counter, so nextChestValue always reads
            // chestState at the base index held in the low byte.
            doorState2[id] &= 0xFF;

            final int mask;
            // A chestState value of -1 means no follow-up. Any other value becomes the next
            // trigger id, keeping this call's low byte.
            if ((mask = nextChestValue(id)) != -1) {
                nextCode = (code & ~0x80) & 0xFF;
                nextCode |= mask << 8;
                startEvent(nextCode, arg);
            }
        } else if (type == 21) {
            int condArg;
            final int flags = chestX2[id];
            // The low 6 bits are a threshold (0-63) compared with deathTimer. With bit 15 set,
            // 0x80, 0x40 or neither selects >=, <= or ==. Without bit 15, 0x40 means < and 0x80
            // means >. With no comparison bits the test fails.
            condArg = flags & 63;
            boolean ok = false;
            if ((flags & 0x8080) == 0x8080) {
                ok = deathTimer >= condArg;
            } else if ((flags & 0x8040) == 0x8040) {
                ok = deathTimer <= condArg;
            } else if ((flags & 0x8000) == 0x8000) {
                ok = deathTimer == condArg;
            } else {
                if ((flags & 64) == 64) {
                    ok = (deathTimer < condArg);
                } else if ((flags & 128) == 128) {
                    ok = (deathTimer > condArg);
                }
            }
            if (ok) {
                nextCode = chestY2[id];
            } else {
                // On failure, bits 8-14 name a fallback trigger, and 0x7F00 means none. Example:
                // 0x0385 tests deathTimer > 5 and, failing, starts 0x0384.
                condArg = (flags & 32512);
                if (condArg == 32512) {
                    return -1;
                }
                nextCode = condArg | 128 | 4;
            }
            startEvent(nextCode, arg);
        } else if (type == 22) {
            final short deathDelta = chestX2[id];
            // Keeps deathTimer as a running maximum.
            if (deathTimer < deathDelta) {
                deathTimer = deathDelta;
            }
            if (chestY2[id] != -1) {
                nextCode = chestY2[id];
                startEvent(nextCode, 1);
            } else {
                mode = 3;
            }
        } else if (type == 1) {
            activeFlags[id] = (byte) (activeFlags[id] & -2);
            nextCode = chestY2[id];
            startEvent(nextCode, arg);
        } else {
            if (type == 3) {
                if ((activeFlags[id] & 1) != 0) {
                    if (arg != 0) {
                        // arg nonzero steps down and zero steps up. The chain fires only when the
                        // count lands exactly on 0.
                        chestX2[id]--;
                    } else {
                        chestX2[id]++;
                    }
                    if (chestX2[id] == 0) {
                        activeFlags[id] = (byte) (activeFlags[id] & -2);
                        nextCode = chestY2[id];
                        startEvent(nextCode, arg);
                    }
                }
            } else if (type == 7) {
                dustTimer = 2097207;
                if ((keysPressed & 8208) != 0) {
                    mode = 1;
                    nextPhase = 13;
                    initLevel = 13;
                    ammo = 24;
                    bulletCount = 11;
                    pendingFlag = 0;
                    trapCount = id;
                }
                chestCount = -1;
            } else if (type == 9) {
                // The low byte picks a pair in pathSteps (index*2, index*2+1). The high byte is
                // the next trigger id, with 255 meaning none.
                final int index = (chestX2[id] & 0xFF);
                nextCode = (chestX2[id] >> 8) & 0xFF;
                if (nextCode == 255) {
                    cursorX = projectileSpeed = blendB;
                    cursorY = projectileLife = blendC;
                    mode = 8;
                } else {
                    startEvent(nextCode << 8, 1);
                }
                mode = 10;
                int index2;
                index2 = index << 1;
                resetAnimation(pathSteps[index2], pathSteps[index2 + 1]);
                snowCount = id;
            } else if (type == 12) {
                // Ordered lock. Up to four target ids are packed high/low in doorX2 then doorY2,
                // and 255 ends the list early. chestX2 counts how many have matched. Only arg 1
                // counts as a hit.
                if (arg == 1) {
                    shotTargets[0] = (int) ((doorX2[id] >> 8) & 0xFF);
                    shotTargets[1] = (int) (doorX2[id] & 0xFF);
                    shotTargets[2] = (int) ((doorY2[id] >> 8) & 0xFF);
                    shotTargets[3] = (int) (doorY2[id] & 0xFF);
                    if (shotTargets[chestX2[id]] == (code & 0xFF)) {
                        chestX2[id]++;
                        // The count of 4 is tested first, so a full list never reads
                        // shotTargets[4].
                        if (chestX2[id] == 4 || (shotTargets[chestX2[id]]) == 255) {
                            nextCode = chestY2[id];
                            startEvent(nextCode, 1);
                            chestX2[id] = 0;
                            activeFlags[id] = (byte) (activeFlags[id] & -2);
                        }
                    } else {
                        // A wrong hit restarts the sequence but still counts if it equals the
                        // first target. Example: with targets 5, 9, hits 5, 5, 9 still open the
                        // lock.
                        chestX2[id] = 0;
                        if (shotTargets[chestX2[id]] == (code & 0xFF)) {
                            chestX2[id]++;
                        }
                    }
                }
            } else if (type == 14) {
                shotTargets[0] = (int) ((doorX2[id] >> 8) & 0xFF);
                shotTargets[1] = (int) (doorX2[id] & 0xFF);
                shotTargets[2] = (int) ((doorY2[id] >> 8) & 0xFF);
                shotTargets[3] = (int) (doorY2[id] & 0xFF);
                int enableMask;
                enableMask = ((chestX2[id] >> 8) & 0xFF);
                final int disableMask;
                disableMask = chestX2[id] & 0xFF;
                int state = -1;
                boolean same = true;
                // each target's flag bit must match the next bit of the mask
                for (int n = 0; n < 4; n++) {
                    int t = shotTargets[n];
                    if (t == 255) {
                        break;
                    }
                    if ((entryIds[t] & 1) != (enableMask & 1)) {
                        same = false;
                        break;
                    }
                    enableMask >>= 1;
                }
                if (same == true) {
                    // Bit 15 of chestX2 remembers whether the pattern matched last time. state is
                    // 1 on a change to matching, 0 on a change away and -1 when unchanged, so the
                    // chestY2 event fires only on changes.
                    if ((chestX2[id] & (-32768)) == 0) {
                        state = 1;
                    }
                    chestX2[id] |= (-32768);
                } else {
                    if ((chestX2[id] & (-32768)) != 0) {
                        state = 0;
                    }
                    chestX2[id] &= ~(-32768);
                }
                // The low byte of chestX2 names a trigger started as id<<8|0x84. On a change it is
                // stored in cloudCount instead of being started now.
                if (disableMask != 255) {
                    nextCode = disableMask << 8;
                    nextCode |= 128;
                    nextCode |= 4;
                } else {
                    nextCode = -1;
                }
                if (state != -1) {
                    cloudCount = nextCode;
                    nextCode = chestY2[id];
                    final int callCode = nextCode;
                    startEvent(callCode, state);
                } else if (nextCode != -1) {
                    startEvent(nextCode, 1);
                }
            } else if (type == 16) {
                shotTargets[0] = (int) ((doorX2[id] >> 8) & 0xFF);
                shotTargets[1] = (int) (doorX2[id] & 0xFF);
                shotTargets[2] = (int) ((doorY2[id] >> 8) & 0xFF);
                shotTargets[3] = (int) (doorY2[id] & 0xFF);
                shotTargets[4] = (int) ((doorState2[id] >> 8) & 0xFF);
                shotTargets[5] = (int) (doorState2[id] & 0xFF);
                shotTargets[6] = (int) ((keyX2[id] >> 8) & 0xFF);
                shotTargets[7] = (int) (keyX2[id] & 0xFF);
                code = code & ~0x80;
                if (arg == 1) {
                    // The low byte, without bit 7, is set or cleared in chestX2, and the combined
                    // value picks the one target that gets flag 1. Example: bits 1 and 2 give 3,
                    // so only the fourth listed target is on.
                    chestX2[id] |= (code & 0xFF);
                } else {
                    chestX2[id] &= ~(code & 0xFF);
                }
                for (int n = 0; n < 8; n++) {
                    final int k = shotTargets[n];
                    if (k == 255) {
                        break;
                    }
                    boolean flag = false;
                    if (n == chestX2[id]) {
                        flag = true;
                    }
                    nextCode = ((k << 8) | (chestY2[id] & 0xFF));
                    setObjectFlags(nextCode, (flag) ? 1 : 0);
                }
            } else if (type == 18) {
                // Two phases. The first call aims the view at the region centre (tile coordinates
                // times 32 pixels plus half the size), sets flags 1 and 4 and stores its own code
                // in cloudCount. The second call copies the map region, and the flag 4 rule then
                // disarms it. Example: x 2, width 3 gives 64 + 48 = 112.
                if ((activeFlags[id] & 4) == 0) {
                    cursorX = projectileSpeed = doorX2[id] * 8 * 4 + ((doorState2[id] * 8 * 4) >> 1);
                    cursorY = projectileLife = doorY2[id] * 8 * 4 + ((keyX2[id] * 8 * 4) >> 1);
                    mode = 8;
                    actionCode = -1;
                    snowCount = -1;
                    cloudCount = ((id << 8) | 128);
                    activeFlags[id] = (byte) (activeFlags[id] | 1);
                    activeFlags[id] = (byte) (activeFlags[id] | 4);
                } else {
                    final int x0 = (chestX2[id] >> 8) & 0xFF;
                    final int y0 = chestX2[id] & 0xFF;
                    final int x1 = doorX2[id];
                    final int y1 = doorY2[id];
                    final int w = doorState2[id];
                    final int h = keyX2[id];
                    drawMapRegion(x0, y0, x1, y1, w, h);
                    nextCode = chestY2[id];
                    if (nextCode != -1) {
                        startEvent(nextCode, 1);
                    } else {
                        rainCount = 5;
                    }
                }
            }
        }
        return id;
    }

    private int nextChestValue(final int chestNumber) {
        // Reads chestState at base (low byte) plus counter (high byte), then advances the counter
        // by adding 256. Example: 0x0204 reads chestState[6] and leaves 0x0304.
        final int count = (doorState2[chestNumber] >> 8) + (doorState2[chestNumber] & 0xFF);
        final byte value = chestState[count];
        doorState2[chestNumber] += 256;
        return value;
    }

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
        // Stable bubble sort. Objects in different layers (definition bits 48) order by layer
        // value. Objects in the same layer order by bottom edge (y plus sprite height unless flag
        // 4096), then by x. Equal keys are never swapped.
        if (explosionCount > 1) {
            do {
                change = false;
                for (int j = 0; j < explosionCount - 1; j++) {
                    final int a = candidateIndices[j];
                    final int b = candidateIndices[j + 1];
                    final int pa = entryDefs[entryTypes[a]][2];
                    final int pb = entryDefs[entryTypes[b]][2];
                    final int pa2 = (pa & 48);
                    final int pb2 = (pb & 48);
                    final int y00;
                    final int y01;
                    if (pa2 == pb2) {
                        y00 = (int) (entryValues[a]);
                        y01 = (int) (entryValues[b]);
                        final int y02 = entryDefs[entryTypes[a]][0];
                        final int y03;
                        if ((pa & 4096) == 0) {
                            y03 = getTileHeight(y02);
                        } else {
                            y03 = 0;
                        }
                        final int y04 = y00 + y03;
                        final int y05 = entryDefs[entryTypes[b]][0];
                        final int k1;
                        if ((pb & 4096) == 0) {
                            k1 = getTileHeight(y05);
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
                    x0 = (int) (entryKeys[a]);
                    int x1;
                    x1 = (int) (entryKeys[b]);
                    if (y1 > y0 || (y0 == y1 && x1 >= x0)) {
                        continue;
                    }
                    change = true;
                    i = candidateIndices[j];
                    candidateIndices[j] = candidateIndices[j + 1];
                    candidateIndices[j + 1] = i;
                }
            } while (change == true);
        }
        final int endIndex = explosionCount;
        for (int indexObject = 0; indexObject < endIndex; indexObject++) {
            numberObject = candidateIndices[indexObject];
            objectType = entryTypes[numberObject];
            final int params[] = entryDefs[objectType];
            spriteCode = params[0];
            positionFlags = params[2] | entryIds[numberObject];
            // The player is drawn just before the first object in a nonzero layer. In layer 16
            // that object's bottom must also be at or below blendC, else the player waits for a
            // later one. If no object qualifies, the player goes on top after the loop.
            if (playerDrawn == false && (positionFlags & 48) != 0) {
                playerDrawn = true;
                if ((positionFlags & 48) == 16) {
                    f = (int) (entryValues[numberObject]);
                    if ((positionFlags & 4096) == 0) {
                        i0 = getTileHeight(spriteCode);
                        f = f + i0;
                    }
                    if (f < blendC) {
                        playerDrawn = false;
                    }
                }
                if (playerDrawn == true) {
                    drawPlayer();
                }
            }
            // Flag 64 loops params[3] frames, one step per two ticks, offset by object index so
            // copies run out of phase. Flag 128 plays once: entryPositions counts half-frames up
            // to params[3]*2 and then holds. Without flag 1 the frame at offset params[3] is used.
            if ((positionFlags & 64) != 0) {
                spriteCode += ((animFrame >> 1) + numberObject) % params[3];
            } else if ((positionFlags & 128) != 0) {
                spriteCode += entryPositions[numberObject] >> 1;
                if (entryPositions[numberObject] != params[3] << 1) {
                    entryPositions[numberObject]++;
                }
            } else if ((positionFlags & 1) == 0) {
                spriteCode += params[3];
            }
            x0 = (int) (entryKeys[numberObject]);
            y0 = (int) (entryValues[numberObject]);
            if (spriteCode == 524308 && (positionFlags & 1) != 0) {
                // Steps one pixel around a square every four ticks, using offsets (-1,0), (0,1),
                // (1,0), (0,-1) from dirDeltas.
                x0 += dirDeltas[((animFrame >> 2) % 4)];
                y0 += dirDeltas[((animFrame >> 2) + 1) % 4];
            }
            drawSprite(x0 - scrollX, y0 - scrollY, spriteCode, canvasG);
            if (spriteCode == 524300 && (positionFlags & 1) != 0) {
                // Draws overlay frames 1-5 on top of the base; step 0 adds nothing.
                f = (animFrame >> 1) % (7 - 1);
                if (f != 0) {
                    drawSprite(x0 - scrollX, y0 - scrollY, spriteCode + f, canvasG);
                }
            }
        }
        if (playerDrawn == false) {
            drawPlayer();
        }
        if (mode == 3) {
            if (dustTimer != -1) {
                // dustTimer -1 means no icon. Bit 14 makes it blink. Bit 15 makes the low byte
                // index pairs in indexB instead of being the sprite code.
                if ((dustTimer & 16384) == 0 || (animFrame >> 1 & 1) != 0) {
                    spriteCode = dustTimer;
                    if ((dustTimer & 32768) != 0) {
                        spriteCode = indexB[(dustTimer & 0xFF) * 2 + 0];
                    }
                    drawSprite(5, 5, spriteCode, canvasG);
                }
            }
        }
    }

    /**
     * row is a block index. A block holds 4x4 tiles, with hoverIndex blocks per map row and bonus
     * blocks in total. x or y outside 0-3 steps into neighbouring blocks. Leaving the map on any
     * side returns 1; otherwise the result is the low 4 bits of collisionData2 for mapData[type*16
     * + y*4 + x].
     */
    private byte tileAt(int row, int x, int y) {
        for (; x < 0; row--) {
            x += 4;
            // This is checked before row moves, so stepping left from the first column reports
            // solid instead of wrapping onto the previous map row.
            if (row % hoverIndex == 0) {
                return 1;
            }
        }
        for (; x >= 4; row++) {
            x -= 4;
            if (row % hoverIndex == hoverIndex - 1) {
                return 1;
            }
        }
        for (; y < 0; row -= hoverIndex) {
            y += 4;
        }
        for (; y >= 4; row += hoverIndex) {
            y -= 4;
        }
        if (row < 0) {
            return 1;
        }
        if (row >= bonus) {
            return 1;
        }
        final int tileType = collisionData[row];
        final int i = (tileType << 4) + x + (y << 2);
        byte value;
        value = (byte) (collisionData2[mapData[i]] & 0xF);
        return value;
    }

    /**
     * Tests 8-pixel tiles on the row holding y, from x to pixel width, which is a right edge.
     * Example: x 20, width 37 covers tiles 2 to 4. Returns 1 if any tile is solid. freeSides bits
     * 1 and 2 mark the left and right end tiles as not solid.
     */
    private int sweepRowX(int x, int width, int y) {
        boolean wall;
        final int startTileX = x >> 3;
        final int startTileY = y >> 3;
        final int tileSpanX = (width - (startTileX << 3)) >> 3;
        final int startSubX = (startTileX & 3);
        final int endSubX = startSubX + tileSpanX;
        final int subY = (startTileY & 3);
        final int startRow = ((startTileX >> 2) + (startTileY >> 2) * hoverIndex);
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
        // If the strip is blocked with both ends solid, it looks one tile past each end, and only
        // an exact 0 counts as open there.
        if (wall == true && freeSides == 0) {
            if (tileAt(startRow, startSubX - 1, subY) == 0) {
                freeSides |= 1;
            }
            if (tileAt(startRow, endSubX + 1, subY) == 0) {
                freeSides |= 2;
            }
        }
        return (wall) ? 1 : 0;
    }

    private int sweepRowY(int x, int y, int height) {
        boolean wall;
        // Columns outside 0..lastSelection count as solid.
        if (x < 0 || x > lastSelection) {
            return 1;
        }
        final int tileX = x >> 3;
        final int tileY = y >> 3;
        final int tileSpanY = (height - (tileY << 3)) >> 3;
        final int subX = (tileX & 3);
        final int startSubY = (tileY & 3);
        final int endSubY = startSubY + tileSpanY;
        final int startRow = ((tileX >> 2) + (tileY >> 2) * hoverIndex);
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
        if (wall == true && freeSides == 0) {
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
     * box gets the drawn rectangle. result gets the collision rectangle from costs, read as 5-int
     * records (code, offset x, offset y, width, height), or a copy of box if the code has no
     * record.
     */
    private void fillSpriteBox(final int box[], final int result[], final int code, final int x, final int y) {
        int i;
        box[0] = x - spriteOffsetX(code);
        box[1] = y - spriteOffsetY(code);
        box[2] = spriteWidth(code);
        box[3] = getTileHeight(code);
        int numItems = costs.length;
        int i1 = 0;
        for (i = i1; i < numItems; i += 5) {
            if (costs[i] == code) {
                result[0] = x - (costs[++i]);
                result[1] = y - (costs[++i]);
                result[2] = costs[++i];
                result[3] = costs[++i];
                return;
            }
        }
        result[0] = box[0];
        result[1] = box[1];
        result[2] = box[2];
        result[3] = box[3];
    }

    /**
     * Returns 1 when both x and y lie in the same inclusive range x1..y1.
     */
    private static int inRect(final int x, final int y, final int x1, final int y1) {
        int value = 0;
        if (!(x > y1)) {
            if (!(x < x1)) {
                if (!(y > y1)) {
                    if (!(y < x1)) {
                        value = 1;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Returns 2 if r1 moved by dx,dy overlaps r2, both {x,y,w,h}, else 0. Edges are inclusive:
     * {0,0,8,8} moved by 8 touches {16,0,4,4} at x 16.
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

    private static int slotCount() {
        return 36;
    }

    /**
     * Reloads one bank per call, and only banks that already have an entry. Returns true once all
     * 36 are visited. nextSlotToLoad is not reset here.
     */
    private boolean loadNextSlot() {
        if (dialogData[nextSlotToLoad] >= 0) {
            loadSlot(nextSlotToLoad, dialogData[nextSlotToLoad]);
        }
        nextSlotToLoad++;
        if (nextSlotToLoad == slotCount()) {
            return true;
        }
        return false;
    }

    private void releaseAllSlots() {
        int i;
        int size;
        i = 0;
        for (size = slotCount(); i < size; i++) {
            images[i] = null;
            dialogNext[i] = dialogText[i] = cropH[i] = cropW[i] = dialogWidths[i] = dialogOffsets[i] = null;
            dialogData[i] = -1;
        }
        System.gc();
    }

    private void releaseSlot(int slotNumber) {
        final int number = dialogData[slotNumber];
        if (number < 0) {
            return;
        }
        images[number] = null;
        dialogWidths[number] = null;
        dialogOffsets[number] = null;
        cropW[number] = null;
        cropH[number] = null;
        dialogText[number] = null;
        dialogNext[number] = null;
        dialogData[slotNumber] = -1;
        System.gc();
    }

    private int ensureSlot(int slot) {
        // Entry 0 is the fallback that the accessors load into, so a bank there is moved to a free
        // entry 1-35. With none free it takes 0, evicting that bank.
        if (dialogData[slot] > 0) {
            return dialogData[slot];
        }
        for (int i = 1; i < slotCount(); i++) {
            if (images[i] == null) {
                return loadSlot(slot, i);
            }
        }
        return loadSlot(slot, 0);
    }

    /**
     * Loads bank slot into cache entry slotNumber. dialogData maps each bank to its entry in
     * images and the parallel tables, with -1 when unloaded.
     */
    private int loadSlot(int slot, int slotNumber) {
        int i;
        if (dialogData[slot] == ((byte) slotNumber) && images[slotNumber] != null) {
            return slotNumber;
        }
        // Unmaps every bank using this entry, so none points at tables about to be replaced.
        for (i = 0; i < slotCount(); i++) {
            if (dialogData[i] == slotNumber) {
                dialogData[i] = -1;
            }
        }
        images[slotNumber] = null;
        dialogNext[slotNumber] = dialogText[slotNumber] = cropH[slotNumber] = cropW[slotNumber] = dialogWidths[slotNumber] = dialogOffsets[slotNumber] = null;
        // The old tables are dropped before reading, which lowers peak memory.
        System.gc();
        final InputStream is = openResource("D1");
        skipBytes(is, 0);
        int startIndex = 0;
        // D1 starts with 36 shorts, one frame count per bank. Summing the counts before this bank
        // gives its first record, and the rest of the header is skipped. Records are 12 bytes.
        // Example: counts 10, 5, 7 for bank 2 give start 15 and length 7, skipping 66 header bytes
        // then 180.
        for (int j = 0; j < slot; j++) {
            final int bytes = readShortStream(is);
            startIndex += bytes;
        }
        final int length = readShortStream(is);
        for (i = 0; i < (slotCount() - slot - 1) * 2; i++) {
            readUnsignedByte(is);
        }
        skipBytes(is, startIndex * 12);
        dialogOffsets[slotNumber] = new short[length];
        dialogWidths[slotNumber] = new short[length];
        cropW[slotNumber] = new short[length];
        cropH[slotNumber] = new short[length];
        dialogText[slotNumber] = new short[length];
        dialogNext[slotNumber] = new short[length];
        for (i = 0; i < length; i++) {
            dialogOffsets[slotNumber][i] = (readShortStream(is));
            dialogWidths[slotNumber][i] = (readShortStream(is));
            cropW[slotNumber][i] = (readShortStream(is));
            cropH[slotNumber][i] = (readShortStream(is));
            dialogText[slotNumber][i] = (readShortStream(is));
            dialogNext[slotNumber][i] = (readShortStream(is));
        }
        closeStream(is);
        images[slotNumber] = loadImage("BS" + slot + ".png");
        dialogData[slot] = ((byte) slotNumber);
        return slotNumber;
    }

    private int spriteOffsetX(final int code) {
        // The bank is in the high 16 bits and the frame in the low 16. An unloaded bank is loaded
        // into entry 0, evicting its current bank.
        final int slot = code >> 16;
        final int i = code & 0xFFFF;
        int imgIndex = dialogData[slot];
        if (imgIndex < 0) {
            imgIndex = loadSlot(slot, 0);
        }
        return dialogText[imgIndex][i];
    }

    private int spriteOffsetY(final int code) {
        final int slot = code >> 16;
        final int i = code & 0xFFFF;
        int imgIndex = dialogData[slot];
        if (imgIndex < 0) {
            imgIndex = loadSlot(slot, 0);
        }
        return dialogNext[imgIndex][i];
    }

    private int spriteWidth(final int code) {
        final int slot = code >> 16;
        final int i = code & 0xFFFF;
        int imgIndex = dialogData[slot];
        if (imgIndex < 0) {
            imgIndex = loadSlot(slot, 0);
        }
        // The top bit is masked off, so width is 0-32767.
        return cropW[imgIndex][i] & 0x7FFF;
    }
}
