package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The battles: the monster of the first map (unit types 0 and 1) and the arena's rounds. */
public class BattleTest {
    /**
     * The index of the first map's monster in the entry arrays entryState and entryPositions.
     */
    static final int MONSTER = 4;

    Emulator emulator = new Emulator();
    GameScreen screen = emulator.screen;

    @After
    public void stop() {
        emulator.stop();
    }

    /** From a new game through the door to the monster, past the curtain and the battle tip. */
    void toWorldBattle(boolean sound) {
        emulator.newGame(sound);
        walkIntoMonster();
    }

    /** From the start of the first map: the switch opens the door, then down to the monster. */
    void walkIntoMonster() {
        walkToMonster();
        fight();
    }

    void walkToMonster() {
        emulator.hold(Emulator.RIGHT, () -> screen.playerX >= 206);
        // This condition never holds, so the key is held until the player has not moved for a
        // second, which means up against the switch.
        emulator.hold(Emulator.UP, () -> false);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor("the door is open", () -> screen.mode == 3);
        emulator.hold(Emulator.LEFT, () -> screen.playerX <= 112);
        emulator.hold(Emulator.DOWN, () -> screen.playerY >= 196);
        emulator.hold(Emulator.RIGHT, () -> screen.mode == 4);
    }

    /** From the menu into the arena, where the rules are shown. */
    void toArena() {
        emulator.toMainMenu(false);
        emulator.choose(0);
        emulator.onScreen(9);
        // Continue is hidden without a save: New game, Arena
        emulator.choose(1);
        emulator.waitFor("the rules", () -> screen.playScreen == 5 && screen.arenaState == 1);
    }

    void readRules() {
        // Each press waits four frames, so the rules page once per turn. There is no timeout here:
        // the loop runs until arenaState leaves 1.
        while (screen.arenaState == 1) {
            emulator.press(Emulator.SOFT_LEFT);
        }
    }

    /** Into the arena: the rules, paged, then round 1 past the battle tip. */
    void toArenaRound() {
        toArena();
        readRules();
        emulator.waitFor("round 1", () -> screen.arenaState == 3);
        emulator.press(Emulator.SOFT_LEFT);
        fight();
    }

    /** Waits for the battle and confirms its first-time tip. */
    void fight() {
        emulator.waitFor("the battle", () -> screen.playScreen == 4 && screen.foeCount > 0);
        // Without this pause, screenId may still be 0 before the tip appears, and the wait below
        // would end at once.
        Emulator.sleep(300);
        emulator.waitFor("the tip is read", () -> {
            // Press only once the tip takes keys. An earlier press would be lost during its
            // entering frames.
            if (screen.screenId == 17 && screen.screenPhase == 1) {
                emulator.press(Emulator.SOFT_LEFT);
            }
            return screen.screenId == 0;
        });
    }

    /** Strikes the cells of the units that are ready to be hit; returns how many were struck. */
    int strikeReady() {
        int struck = 0;
        // There are six cells, keyed '1' to '6'. A unit whose unit[1] is 1 is ready to be hit.
        for (int cell = 0; cell < 6; cell++) {
            int[] unit = screen.slotUnits[cell];
            if (unit != null && unit[1] == 1) {
                emulator.press('1' + cell);
                struck++;
            }
        }
        return struck;
    }

    void winBattle() {
        emulator.waitFor("every unit beaten", () -> {
            strikeReady();
            return screen.foesBeaten == screen.foeCount;
        });
    }

    /** J11: a world battle is fought with the digit keys and won; the points raise the level. */
    @Test
    public void worldBattleIsWonAndRaisesTheLevel() {
        toWorldBattle(false);
        assertEquals(2, screen.foeCount);
        int[] unit = screen.units[0];
        emulator.waitFor("a unit to strike", () -> unit[1] == 1);
        int health = unit[2];
        // unit[9] is the unit's cell, so this is the digit key of that cell.
        emulator.press('1' + unit[9]);
        emulator.waitFor("the blow lands", () -> unit[2] < health);
        // One landed blow makes a combo of 1.
        assertEquals(1, screen.combo);
        winBattle();
        emulator.onScreen(23);
        assertEquals(110, screen.bonusPoints);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(17);
        // After the points screen comes message 13, and the stats take the values the battle's
        // points give on a new game.
        assertEquals(13, screen.messageId);
        assertEquals(1, screen.playerStats[0]);
        assertEquals(70, screen.playerStats[4]);
        assertEquals(35, screen.playerStats[6]);
        emulator.play();
        assertEquals(1, screen.playScreen);
        // With bit 2 of its entry state cleared, the monster is gone from the world.
        assertEquals(0, screen.entryState[MONSTER] & 2);
    }

    /** A battle with no unit to beat is won at once, with no key pressed; its points lead back to the world. */
    @Test
    public void battleWithNothingToBeatIsWonAtOnce() {
        emulator.newGame(false);
        // the monster's one unit is of type 13, which does not count among the units to beat
        screen.entryPositions[MONSTER] = 14;
        walkToMonster();
        emulator.waitFor("the points", () -> {
            if (screen.screenId == 17 && screen.screenPhase == 1) {
                emulator.press(Emulator.SOFT_LEFT);
            }
            return screen.screenId == 23;
        });
        // No unit was ready, so no key was pressed and nothing counts as an attempt.
        assertEquals(0, screen.attempts);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.play();
        assertEquals(1, screen.playScreen);
    }

    /** A lost battle offers a retry from the last save, with the monster back, or the menu. */
    @Test
    public void lostBattleOffersRetryOrMenu() {
        toWorldBattle(true);
        // one blow from defeat
        screen.battleStats[3] = 1;
        emulator.onScreen(13);
        assertEquals(10, screen.messageId);
        emulator.waitFor("the defeat tune", () -> screen.currentSound == 8);
        emulator.press(Emulator.SOFT_LEFT);
        // the new game saved at its start
        emulator.waitFor("the world again", () -> screen.screenId == 0 && screen.playScreen == 1 && screen.mode == 3);
        // These are the start of the first map and its life, taken from the save the new game
        // made, with the monster back at its place.
        assertEquals(64, screen.playerX);
        assertEquals(72, screen.playerY);
        assertEquals(60, screen.playerStats[3]);
        assertEquals(0x21, screen.entryPositions[MONSTER]);
        walkIntoMonster();
        screen.battleStats[3] = 1;
        emulator.onScreen(13);
        // The right soft key on the defeat message leads to the main menu rather than the retry.
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.onScreen(8);
    }

    /** J12: round 1 of the arena is won; its score and the total show, and the best total is saved. */
    @Test
    public void arenaRoundIsWonAndTheBestTotalSaved() throws Exception {
        toArenaRound();
        // battleUnits[0] counts the arena rounds. It is 0 in round 1 and 1 in round 2.
        assertEquals(0, screen.battleUnits[0]);
        assertEquals(1, screen.foeCount);
        winBattle();
        emulator.waitFor("the round's score", () -> screen.playScreen == 5 && screen.arenaState == 6);
        long score = screen.battleScore;
        assertTrue(score > 0);
        assertEquals(score, screen.arenaTotal);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor("round 2", () -> screen.arenaState == 3);
        assertEquals(score, screen.bestArenaTotal);
        byte[] record = emulator.record();
        // The best total is kept low byte first in bytes 12 to 14 of the record. A total of 300 is
        // stored as 0x2C, 0x01, 0x00.
        assertEquals(score, record[12] & 0xFF | (record[13] & 0xFF) << 8 | (record[14] & 0xFF) << 16);
        assertEquals(1, screen.battleUnits[0]);
    }

    /** Damage: a blow takes 1 plus the attack; an enemy's attack is cut by the armour's share. */
    @Test
    public void blowsAndAttacksFollowAttackAndArmour() {
        toArenaRound();
        int[] unit = screen.units[0];
        emulator.waitFor("a unit to strike", () -> unit[1] == 1);
        emulator.press('1' + unit[9]);
        // weapon level 1: attack 15, so 30 - 16
        emulator.waitFor("the blow lands", () -> unit[2] == 14);
        // armour level 5 on the first piece: 50/256 of the damage is kept off
        screen.battleStats[9] = 50;
        int life = screen.battleStats[3];
        emulator.waitFor("the unit attacks", () -> screen.battleStats[3] < life);
        // With an attack of 6, 6 * 50 >> 8 is 1, so the life drops by 5.
        assertEquals(life - (6 - (6 * 50 >> 8)), screen.battleStats[3]);
    }

    /** Hits fill the combo gauge; at 4 the special attack strikes every unit and empties the gauge. */
    @Test
    public void comboGaugeAllowsTheSpecialAttack() {
        toWorldBattle(false);
        // With the combo at 0, '9' must not set flag 2: the special attack is not ready.
        emulator.press('9');
        assertEquals(0, screen.flags & 2);
        emulator.waitFor("a combo of 4", () -> {
            strikeReady();
            // Stop also if a unit is beaten, so that the assertion below fails instead of the wait
            // timing out.
            return screen.combo >= 4 || screen.foesBeaten > 0;
        });
        assertEquals(0, screen.foesBeaten);
        // '7' switches flag bit 1 on and off again.
        emulator.press('7');
        assertEquals(1, screen.flags & 1);
        emulator.press('7');
        assertEquals(0, screen.flags & 1);
        int life = screen.units[0][2] + screen.units[1][2];
        // At a combo of 4, '9' fires the special attack and empties the gauge.
        emulator.press('9');
        assertEquals(0, screen.combo);
        emulator.waitFor("the special attack lands", () -> screen.units[0][2] + screen.units[1][2] < life);
    }

    /**
     * The round score: damage dealt, life left, 20 per best chain, 1000 times the hit rate, 100 per
     * unit beaten, less 5 per enemy attack (no potion, special attack or bomb cuts it here).
     */
    @Test
    public void roundScoreFollowsTheFormula() {
        toArenaRound();
        winBattle();
        emulator.waitFor("the round's score", () -> screen.arenaState == 6);
        // 30 is the unit's starting life; the blow test drops it to 14 with a blow of 16.
        long dealt = 30 - screen.units[0][2];
        // Integer division applies here, so 3 strikes in 4 attempts give 750.
        long expected = dealt + screen.battleStats[3] + 20 * screen.bestChain + 1000 * screen.strikes / screen.attempts
                + 100 * screen.kills - 5 * screen.hitsTaken;
        assertNotEquals(0, screen.attempts);
        assertEquals(expected, screen.battleScore);
    }

    /** A round whose monster types were not met in the world is locked and says so. */
    @Test
    public void roundOfUnmetMonstersIsLocked() {
        toArena();
        // a player who has met only the first monster type
        screen.typesMet = 1;
        readRules();
        // State 8 is the lock message and state 7 is the end of the rounds.
        emulator.waitFor("the lock", () -> screen.arenaState == 8);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor("the end of the rounds", () -> screen.arenaState == 7);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(8);
    }
}
