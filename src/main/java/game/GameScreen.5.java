package game;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    /* =========================================================
     * Layout of one object record (cellTable[i][...]):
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

    public long startTime;
    public long lastTime;

    public int soundsLoaded = 0;

    public static int charWidth;
    public static int cameraBase;

    /** RNG for gameplay random decisions. */
    public Random random2;

    public int[] defaultSlots;

    public int fadeLevel;

    public int lastKey;

    public int[] bgTiles;
    public int[] bgIndices;

    // object type spawned in each slot at reset, -1 for none
    public int[] actionCounters = new int[6];

    public int actionTimer;

    public int actionStep = 1;

    public int coins2;

    /** Parameter table for each object type. */
    public short[][] frames = new short[17][];

    public int[] bonus2;

    public int[] cellsBuffer;

    public int flags = 16;
    // counters
    public int frameCount;
    public int clearedCount;
    public int dropped;
    public int actionFlag;
    public long pauseStart;

    public int bonusPoints;
    public long effectStart;
    public long effectDuration;
    public int damageTaken;
    public int comboLevel;
    public int comboDelta = 0;

    // per screen slot, -1 when no hit is pending
    public int[] cooldowns = {
            -1, -1, -1, -1, -1, -1
    };

    // hit flash
    public int flashFrame = -1;

    public int currentIndex;
    public int activeCount;
    public int enemyCount;    // number of object records (loop bound)
    public int landedCount;

    /** Object records (see layout above). */
    public int[][] cellTable;
    /** Record occupying each of the six screen slots, or null. */
    public int[][] frames2;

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
    public int bonusCount3;

    public int hudSelected = -1;


    private void resetGame() {
        sfxVolume = 0;

        // Only reset the objects if flag is set
        if ((flags & 0x10) != 0) {
            pauseStart = 0L;

            comboLevel = bgIndices[17];

            activeCount = 0;
            enemyCount = 6;

            // reset score/counters
            bonusPoints = 0;
            frameCount = 0;
            clearedCount = 0;
            dropped = 0;
            actionFlag = 0;

            // time + slots
            gameTime = System.currentTimeMillis();
            int i = 0;

            // Slots are emptied and the first six records freed before spawning, so assignSlot
            // sees every slot free.
            while (i < 6) {
                frames2[i] = null;
                ++i;
            }

            flags = 0;
            i = 0;

            while (i < 6) {
                cellTable[i][1] = 10;
                ++i;
            }

            i = 0;

            while (i < 6) {
                if (actionCounters[i] != -1) {
                    this.spawnObject(actionCounters[i], i);
                    // Type 13 does not count toward activeCount.
                    if (actionCounters[i] != 13) {
                        ++activeCount;
                    }

                    // One bit per spawned type; types up to 16 fit in an int.
                    coins2 |= 1 << actionCounters[i];
                }

                ++i;
            }

            this.saveProgress();
            landedCount = 0;
            updateSlots();

            // copy the first 18 entries of bgIndices into cellsBuffer
            System.arraycopy(bgIndices, 0, cellsBuffer, 0, 18);

            seed = (int) gameTime;

            // init map
            backgroundId = actionTimer;
            setBackground(backgroundId);
            // setBackground gets the plain id, and the stored value keeps it in the upper 16 bits.
            backgroundId <<= 16;

            killCount = 0;
            pitch = bonus2[5];

            consecutiveDrops = 0;
            echo = 0;
            attempts = 0;
            flange = 0;
            misses = 0;
            bombs = 0;
            bonusCount = 0;
        } else {
            flags |= 4;
        }

        // bgTiles now refers to cellsBuffer
        this.bgTiles = cellsBuffer;

        hudSelected = 2;
        actionStep = 1;
    }

    /**
     * Assign a random free screen slot to the record; after 60 failed tries
     * the record keeps its current slot.
     */
    private int assignSlot(int[] cell) {
        int tries = 0;

        int slot;
        do {
            // Gives up after 60 draws. When every slot is taken, frames2 is left unchanged and the
            // record keeps cell[9].
            if (++tries > 60) {
                slot = -1;
                break;
            }
            // Always 0..5, even for Integer.MIN_VALUE.
            slot = Math.abs(random2.nextInt() % 6);
        } while (frames2[slot] != null);

        if (slot == -1) {
            return cell[9];
        } else {
            this.frames2[slot] = cell;
            return slot;
        }
    }

    /**
     * Assign the next free screen slot, going round the slots in a fixed order.
     */
    private int assignSlotCyclic(int[] cell) {
        // cell[9] must be 0..5, or the search runs past the end of order. The record's own slot
        // still holds it, so that slot is never chosen. At least one other slot must be null, or
        // the second loop never ends.
        int current = cell[9];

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
        } while (this.frames2[order[idx]] != null);

        this.frames2[order[idx]] = cell;
        return order[idx];
    }

    /**
     * Swap the screen slot of a record with the record in the given slot.
     */
    private void swapSlot(int[] cellA, int slotB) {
        int slotA = cellA[9];

        // The search includes free records, and the last match wins.
        int[] cellB = cellA;

        for (int idx = 0; idx < enemyCount; ++idx) {
            if (cellTable[idx][9] == slotB) {
                cellB = cellTable[idx];
            }
        }

        this.frames2[slotB] = cellA;
        this.frames2[slotA] = cellB;
        cellA[9] = slotB;
        cellB[9] = slotA;
    }

    /**
     * Spawn a new object of the given type into the given record.
     */
    private void spawnObject(int type, int cell) {
        int[] record = cellTable[cell];
        short[] cfg = frames[type];

        // basic fields
        record[0] = type;

        // Types 14 and 15 start in state 1 with a cfg[5] ms timer. Others start in state 0,
        // counting ticks from 0.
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

        // If all slots are full, the record keeps whatever cell[9] it already held.
        record[9] = assignSlot(record);

        record[12] = 0;

        // link index
        if (type != 14 && type != 15) {
            record[13] = -1;
        } else {
            record[13] = currentIndex;
        }

        record[10] = 0;
        record[11] = 0;
    }

    /**
     * Update all objects one tick.
     */
    private void updateSprites() {
        // Only read when trig is set, and every path that sets trig sets them first. mid carries
        // the booster slot to slotAction 3.
        int resetTimer = 0;
        short resetReadTime = 0;
        int spawn = 0;
        int mid = 0;

        // currentIndex follows the loop so spawnObject can link type 14 and 15 records to their
        // spawner.
        for (int idx = enemyCount - 1; idx >= 0; --idx) {
            this.currentIndex = idx;
            int[] cell;
            if ((cell = cellTable[idx]) != null) {
                int cellState = cell[1];
                boolean trig = false;
                // Both sides are truncated to int before subtracting, so the difference stays
                // correct when the millisecond clock passes an int boundary, as long as a state
                // lasts under about 24 days.
                long elapsed = (int) this.gameTime - cell[7];
                // 1 = random slot, 2 = next slot in order, 3 = swap with booster slot
                int slotAction = 0;
                short[] cfg = frames[cell[0]];

                if (cellState == 0) {
                    // In state 0, cell[8] counts ticks, not milliseconds. The object becomes
                    // active on the eighth tick.
                    ++cell[8];
                    if (cell[8] == 8) {
                        resetTimer = cfg[5];
                        resetReadTime = cfg[6];
                        trig = true;
                        cellState = 1;
                    }
                } else if (cellState != 5 && cellState != 6) {
                    if (cellState == 7) {
                        // out of hit points
                        if (cell[2] <= 0) {
                            if (cell[0] == 13) {
                                ++this.bombs;
                                consecutiveDrops = 0;
                            }

                            resetTimer = 1000;
                            resetReadTime = 1;
                            trig = true;
                            cellState = 9;
                            cell[10] = this.sfxVolume & 1;
                        } else {
                            if (elapsed >= cell[8]) {
                                resetTimer = cfg[5];
                                resetReadTime = cfg[6];
                                trig = true;
                                cellState = 1;
                                slotAction = 1;
                            }

                            // Types 7 and 8 never take a random slot when recovering from a hit.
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
                            resetTimer = cfg[5];
                            resetReadTime = cfg[6];
                            trig = true;
                            cellState = 1;
                        }
                    } else if (cellState == 2) {
                        cellState = 3;
                    } else if (cellState == 3) {
                        resetTimer = cfg[5];
                        resetReadTime = cfg[6];
                        trig = true;

                        // Types 1, 6 and 7 attack again from the same slot.
                        if (cell[0] != 1 && cell[0] != 6 && cell[0] != 7) {
                            slotAction = 1;
                        }

                        if (cell[0] == 7 || cell[0] == 8) {
                            cell[12] = 0;
                        }

                        cellState = 1;
                    } else if (cellState == 4) {
                        long elapsed2;
                        // State 4 ends on the shared effect timer, not on the record's own
                        // cell[8].
                        if ((elapsed2 = this.gameTime - this.effectStart) >= this.effectDuration) {
                            resetTimer = cfg[5];
                            resetReadTime = cfg[6];
                            trig = true;
                            slotAction = 1;
                            cellState = 1;
                            if (cell[0] == 7 || cell[0] == 8) {
                                cell[12] = 0;
                            }
                        }
                    } else if (cellState == 1) {
                        // A pending hit in this record's slot takes priority over its timer.
                        // cooldowns is not reset here.
                        if (this.cooldowns[cell[9]] != -1) {
                            if (cell[0] == 13) {
                                // Combined with the increment below, comboDelta ends at -7.
                                this.comboDelta = -8;
                            }

                            cellState = 6;
                            cell[10] = this.cellsBuffer[8];
                            ++this.comboDelta;

                            ++this.flange;
                            ++this.consecutiveDrops;
                        } else if (elapsed < cell[8]) {
                            if (cell[0] == 7) {
                                // During the first half of its time, type 7 steps along the fixed
                                // cycle every 300 ms. With cell[8] = 2000, it moves after 0, 300,
                                // 600 and 900 ms.
                                if (elapsed < cell[8] >> 1) {
                                    if (elapsed > 300 * cell[12]) {
                                        ++cell[12];
                                        slotAction = 2;
                                    }
                                } else {
                                    cell[12] = 0;
                                }
                            }

                            if (cell[0] == 8) {
                                // Random moves on the same rhythm in the first half. cell[12] then
                                // holds at 20 until three quarters (1500 of 2000 ms) and counts
                                // ticks after that.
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

                            // Tried once after the halfway point, while cell[12] is still 0.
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

                            if (cell[0] == 4) {
                                boolean hasBooster = false;

                                // Every live type 16 record is consumed, and each heals half the
                                // maximum, capped at cfg[0]. mid ends with the slot of the last
                                // booster found.
                                for (int j = 0; j < this.enemyCount; ++j) {
                                    if (cellTable[j][1] != 10 && cellTable[j][0] == 16) {
                                        hasBooster = true;
                                        mid = cellTable[j][9];
                                        outcome = 3;
                                        cellTable[j][1] = 10;
                                        cell[10] = cfg[0] >> 1;
                                        cell[2] += cell[10];
                                        if (cell[2] >= cfg[0]) {
                                            cell[2] = cfg[0];
                                        }
                                    }
                                }

                                // Only when no booster was consumed: a one-in-three chance to
                                // spawn a type 16 into the first free record, which turns the
                                // attack into a move. With no free record, the plain attack stays.
                                if (!hasBooster && Math.abs(random2.nextInt() % 3) == 0) {
                                    for (int j = 0; j < this.enemyCount; ++j) {
                                        if (cellTable[j][1] != 10 && cellTable[j][0] == 16) {
                                            hasBooster = true;
                                        }
                                    }

                                    for (int j = 0; j < this.enemyCount; ++j) {
                                        if (cellTable[j][1] == 10 && !hasBooster) {
                                            this.spawnObject(16, j);
                                            hasBooster = true;
                                            outcome = 0;
                                        }
                                    }
                                }
                            }

                            if (cell[0] == 5) {
                                boolean hasBooster = false;

                                for (int j = 0; j < this.enemyCount; ++j) {
                                    if (cellTable[j][1] != 10 && cellTable[j][0] == 16) {
                                        hasBooster = true;
                                        mid = cellTable[j][9];
                                        outcome = 3;
                                        cellTable[j][1] = 10;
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
                                // A booster never acts. It stays in state 1 and reaches this point
                                // every tick until it is consumed or hit.
                                outcome = -1;
                            }

                            if (cell[0] == 10 && cell[12] > 3) {
                                outcome = 4;
                            }

                            if (outcome == 0) {
                                slotAction = 1;
                                resetTimer = cfg[5];
                                resetReadTime = cfg[6];
                                trig = true;
                            }

                            if (outcome == 1) {
                                cellState = 3;
                                this.frameCount = 1;
                                this.damageTaken += cell[5];
                                --this.comboDelta;
                                ++this.misses;
                            }

                            if (outcome == 2) {
                                resetTimer = 1000;
                                resetReadTime = 1;
                                trig = true;
                                cellState = 4;
                                this.dropped = 1;
                                this.damageTaken += cell[6];
                                this.flashFrame = 0;
                                --this.comboDelta;
                                ++this.misses;
                            }

                            if (outcome == 3) {
                                slotAction = 3;
                                resetTimer = cfg[5];
                                resetReadTime = cfg[6];
                                trig = true;
                            }

                            if (outcome == 4) {
                                cellState = 3;
                                this.frameCount = 1;
                                // A quarter of the plain damage: 40 gives 10.
                                this.damageTaken += cell[5] >> 2;
                                --this.comboDelta;
                                ++this.misses;
                            }
                        }
                    } else if (cellState == 9) {
                        if (elapsed >= cell[8]) {
                            if (cell[0] != 13 && cell[0] != 14 && cell[0] != 15 && cell[0] != 16) {
                                ++this.landedCount;
                                this.bonusPoints += cfg[14];
                                ++this.bonusCount;
                            }

                            cellState = 10;
                            // Types 2 and 13 keep their slot in state 12, so no one else takes it
                            // before they respawn.
                            if (cell[0] != 2 && cell[0] != 13) {
                                this.frames2[cell[9]] = null;
                            }

                            if (cell[0] == 2) {
                                resetTimer = cfg[5];
                                resetReadTime = cfg[6];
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
                                // fresh type 2, which takes back its landedCount. Otherwise the
                                // wait is rerolled. Clearing the slot first lets spawnObject pick
                                // it again.
                                if (Math.abs(random2.nextInt() % 6) == 0) {
                                    this.frames2[cell[9]] = null;
                                    this.spawnObject(2, idx);
                                    cellState = 0;
                                    --this.landedCount;
                                } else {
                                    resetTimer = cfg[5];
                                    resetReadTime = cfg[6];
                                    trig = true;
                                }
                            }
                        } else if (cell[0] == 13) {
                            this.frames2[cell[9]] = null;
                            this.spawnObject(3, idx);
                            cellState = 0;
                            // Type 3 counts toward activeCount; type 13 did not.
                            ++this.activeCount;
                        }
                    }
                } else {
                    // hit: remove linked records first
                    if (cell[0] == 12 || cell[0] == 9) {
                        for (int j = 0; j < this.enemyCount; ++j) {
                            if (cellTable[j][13] == idx && cellTable[j][1] != 10) {
                                cellTable[j][1] = 10;
                                this.frames2[cellTable[j][9]] = null;
                            }
                        }
                    }

                    // A hit on type 15 punishes through the record in cell[13], unless that record
                    // is in state 5. State 2 passes to 3 and then 1 on the following ticks.
                    if (cell[0] == 15 && cellTable[cell[13]][1] != 5) {
                        cellTable[cell[13]][1] = 2;
                        this.frameCount = 1;
                        this.damageTaken += cellTable[cell[13]][5];
                        ++this.misses;
                    }

                    if (cellState == 6) {
                        resetTimer = cfg[12];
                        resetReadTime = cfg[13];
                        trig = true;
                        // Scales are in 256ths: 100 with scale 128 gives 50. Unlike state 5, this
                        // can round down to 0.
                        cell[10] = cell[10] * cell[4] >> 8;
                    } else {
                        resetTimer = cfg[9];
                        resetReadTime = cfg[10];
                        trig = true;
                        // Never below 1 for non-negative input: 100 with scale 64 gives 1 + 25 =
                        // 26.
                        cell[10] = 1 + (cell[10] * cell[3] >> 8);
                    }

                    // A non-zero override replaces the computed damage once and is then cleared.
                    if (cell[11] != 0) {
                        cell[10] = cell[11];
                        cell[11] = 0;
                    }

                    this.pauseStart += (long) cell[10];
                    cell[2] -= cell[10];
                    cellState = 7;
                    if (cell[0] == 11) {
                        // Phase 0 becomes 1 below 75% hit points (96/128), and phase 5 becomes 6
                        // below 25% (32/128). Either change doubles the recovery time.
                        if (cell[12] == 0 && (cell[2] << 7) / cfg[0] < 96) {
                            ++cell[12];
                            resetTimer = cfg[9] << 1;
                        }

                        if (cell[12] == 5 && (cell[2] << 7) / cfg[0] < 32) {
                            ++cell[12];
                            resetTimer = cfg[9] << 1;
                        }
                    }
                }

                if (slotAction == 1) {
                    int oldSlot = cell[9];
                    cell[9] = this.assignSlot(cell);
                    cellState = 1;
                    // The current slot is occupied, so assignSlot never returns it except in its
                    // all-full fallback. In that case the slot must stay set.
                    if (oldSlot != cell[9]) {
                        this.frames2[oldSlot] = null;
                    }

                    if (cell[0] == 10) {
                        ++cell[12];
                        // Type 10 counts its moves. From the fourth move on, the next state is a
                        // quarter as long. After the tenth move the count restarts at 0.
                        if (cell[12] > 3) {
                            resetTimer = cfg[5] >> 2;
                        }

                        if (cell[12] > 9) {
                            cell[12] = 0;
                        }
                    }

                    // type 11 calls in helpers of type 5 in two phases
                    if (cell[0] == 11 && cell[12] != 0) {
                        if (cell[12] == 1) {
                            ++cell[12];

                            for (int k = 0; k < this.enemyCount; ++k) {
                                if (cellTable[k][1] == 10 && this.activeCount < 3) {
                                    this.spawnObject(5, k);
                                    ++this.activeCount;
                                }
                            }
                        } else if (cell[12] < 4) {
                            ++cell[12];
                        } else if (cell[12] == 4) {
                            ++cell[12];

                            for (int k = 0; k < this.enemyCount; ++k) {
                                if (cellTable[k][1] != 10 && cellTable[k][0] == 5) {
                                    cellTable[k][1] = 10;
                                    this.frames2[cellTable[k][9]] = null;
                                    --this.activeCount;
                                }
                            }
                        } else if (cell[12] != 5) {
                            if (cell[12] == 6) {
                                ++cell[12];

                                for (int k = 0; k < this.enemyCount; ++k) {
                                    if (cellTable[k][1] == 10 && this.activeCount < 3) {
                                        this.spawnObject(5, k);
                                        ++this.activeCount;
                                    }
                                }
                            } else if (cell[12] < 9) {
                                ++cell[12];
                            } else if (cell[12] == 9) {
                                ++cell[12];

                                for (int k = 0; k < this.enemyCount; ++k) {
                                    if (cellTable[k][1] != 10 && cellTable[k][0] == 5) {
                                        cellTable[k][1] = 10;
                                        this.frames2[cellTable[k][9]] = null;
                                        --this.activeCount;
                                    }
                                }
                            }
                        }
                    }

                    if (cell[0] == 12
                            && (cell[2] << 7) / cfg[0] < (3 - cell[12] << 7) / 4) {
                        ++cell[12];
                    }

                    if (cell[0] == 9 || cell[0] == 12) {
                        int freeSlot = -1;
                        int linkedCount = 0;

                        // freeSlot holds a record index (the last free one), not a screen slot.
                        for (int k = 0; k < this.enemyCount; ++k) {
                            if (cellTable[k][13] == idx && cellTable[k][1] != 10) {
                                ++linkedCount;
                            }

                            if (cellTable[k][1] == 10) {
                                freeSlot = k;
                            }
                        }

                        // Spawns nothing once three linked records are alive or no record is free.
                        if (linkedCount != 3 && freeSlot != -1) {
                            if (cell[0] == 9 && linkedCount == 0) {
                                this.spawnObject(14, freeSlot);
                            }

                            if (cell[0] == 12) {
                                for (int k = 0; k < this.enemyCount; ++k) {
                                    if (cellTable[k][1] == 10 && linkedCount < cell[12]) {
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
                    // assignSlotCyclic always returns a different slot, so the old one is always
                    // cleared.
                    this.frames2[oldSlot] = null;
                }

                if (slotAction == 3) {
                    int oldSlot = cell[9];
                    this.swapSlot(cell, mid);
                    cellState = 13;
                    // The booster was freed before the swap, and swapSlot moved it into the old
                    // slot, so clearing that slot removes it from the grid.
                    this.frames2[oldSlot] = null;
                }

                if (trig) {
                    cell[7] = (int) this.gameTime;
                    // Rolls the next state length as resetTimer minus 0 to resetReadTime-1, so
                    // resetReadTime must not be 0. Example: 800 and 200 give 601..800 ms; 1000 and
                    // 1 give exactly 1000 ms.
                    cell[8] = resetTimer - Math.abs(random2.nextInt() % resetReadTime);
                }

                // The new state is written back only here, so any write to this record's own
                // cell[1] during this tick is overwritten.
                cell[1] = cellState;
            }
        }

    }

}
