package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The world jobs on the first two maps of the resource files (see generate.py, MAPS). */
public class WorldTest {
    // entries of the first map
    static final int BLADE = 0, DOOR = 1, SWITCH = 2, BLOCK = 3;
    // prompts drawn at the top left: use an entry, grab, exit
    static final int USE = 2097203, GRAB = 2097204, EXIT = 2097207;

    Emulator emulator = new Emulator();
    GameScreen screen = emulator.screen;

    @After
    public void stop() {
        emulator.stop();
    }

    /**
     * A shorthand, so that the walks read like the other tests.
     */
    void hold(int key, java.util.function.BooleanSupplier until) {
        emulator.hold(key, until);
    }

    /** Walks from the start to the switch and uses it; the view goes to the door and comes back. */
    void useSwitch() {
        hold(Emulator.RIGHT, () -> screen.playerX >= 206);
        hold(Emulator.UP, () -> false);
        // Standing at the switch, the use prompt shows.
        assertEquals(USE, screen.promptIcon);
        emulator.press(Emulator.SOFT_LEFT);
        // Mode 3 is walking. The view pans to the door and back first.
        emulator.waitFor("the view is back on the player", () -> screen.mode == 3);
    }

    /** Pages the dialog panel to its end. */
    int readDialog() {
        int pages = 1;
        emulator.waitFor("the panel is open", () -> screen.panelState == 1);
        // A panelTextNext of 0 marks the last page. The press after the loop shuts the panel.
        while (screen.panelTextNext != 0) {
            emulator.press(Emulator.SOFT_LEFT);
            pages++;
        }
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor("the panel is shut", () -> screen.mode == 3);
        return pages;
    }

    /** J8: New game loads, shows the story pages, then the first level under its title and the tip. */
    @Test
    public void newGameShowsTheStoryThenTheFirstLevel() {
        emulator.toMainMenu(false);
        emulator.choose(0);
        emulator.onScreen(9);
        // a title of one word wider than the screen, closed by the end marker, still ends
        screen.sectionData[screen.sectionSlots[0]][21] = "Averyveryverylongleveltitle\u00a4".toCharArray();
        emulator.choose(0);
        emulator.waitFor("the game loads", () -> screen.screenId == 18);
        emulator.waitFor("the story", () -> screen.screenId == 20 && screen.messageId == 65536);
        emulator.waitFor("the first page", () -> screen.leftLabel != null);
        assertEquals("More", emulator.text(screen.leftLabel));
        while (screen.screenId == 20) {
            emulator.press(Emulator.SOFT_LEFT);
        }
        emulator.waitFor("the level title over the loading world",
                () -> screen.screenId == 0 && screen.playScreen == 1 && screen.loadStep >= 0 && screen.busy == 1);
        assertEquals(0, screen.levelRow);
        emulator.onScreen(17);
        assertEquals(196608, screen.messageId);
        emulator.play();
        assertEquals(64, screen.playerX);
        assertEquals(72, screen.playerY);
    }

    /** J9: pick-up, dialog, switch and door, the exit to the second map and its ending. */
    @Test
    public void exploresTheFirstMapToTheEnding() {
        emulator.newGame(false);
        int top = screen.viewY;
        // Walking down scrolls the view. Facing 0 is down and 2 is left.
        hold(Emulator.DOWN, () -> screen.playerY >= 104);
        assertEquals(0, screen.facing);
        assertTrue(screen.viewY > top);
        hold(Emulator.LEFT, () -> screen.promptIcon == USE);
        assertEquals(2, screen.facing);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(17);
        assertEquals(20, screen.messageId);
        // The blade is item 7. Bit 2 of its entry is cleared, so it is gone from the map.
        assertEquals(7, screen.pickupItem);
        assertEquals(1, screen.ownedItems[7]);
        assertEquals(0, screen.entryState[BLADE] & 2);
        // the item box at the top right, drawn over the game behind the message
        emulator.waitFor("the item box", () -> emulator.pixel(114, 3) == 0xB88800);
        emulator.play();

        hold(Emulator.RIGHT, () -> screen.playerX >= 72);
        // Mode 10 is the dialog panel, opened by walking up into the trigger.
        hold(Emulator.UP, () -> screen.mode == 10);
        assertEquals(327680, screen.panelTextId);
        assertTrue(readDialog() >= 2);

        useSwitch();
        assertEquals(0, screen.entryState[DOOR] & 2);

        hold(Emulator.LEFT, () -> screen.playerX <= 112);
        hold(Emulator.DOWN, () -> screen.playerY >= 180);
        hold(Emulator.LEFT, () -> screen.playerX <= 48);
        // The exit asks with message 11, then saves and shows text 17.
        hold(Emulator.DOWN, () -> screen.promptIcon == EXIT);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(13);
        assertEquals(11, screen.messageId);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(17);
        assertEquals("Game saved.", emulator.string(17));
        emulator.play();
        // The second map is level row 1, with its start at 48, 48.
        assertEquals(1, screen.levelRow);
        assertEquals(48, screen.playerX);
        assertEquals(48, screen.playerY);

        hold(Emulator.DOWN, () -> screen.playerY >= 80);
        hold(Emulator.RIGHT, () -> screen.screenId == 21);
        // Touching the goal moves the story on to 11 and opens the ending on screen 21.
        assertEquals(11, screen.storyProgress);
        emulator.waitFor("the ending text", () -> screen.messageId == 65537);
        emulator.waitFor("the ending picture", () -> {
            if (screen.screenPhase == 1 && (screen.screenId == 21 || screen.screenId == 22)) {
                emulator.press(Emulator.SOFT_LEFT);
            }
            // The screens may pass quickly, so any of the later ones ends this wait.
            return screen.screenId == 22 || screen.screenId == 19 || screen.screenId == 8;
        });
        emulator.waitFor("the main menu", () -> {
            if (screen.screenId == 22 && screen.screenPhase == 1) {
                emulator.press(Emulator.SOFT_LEFT);
            }
            return screen.screenId == 8;
        });
    }

    /** A wall stops a step, and so does a solid object, which is drawn in front of a player behind it. */
    @Test
    public void wallsAndSolidObjectsStopTheStep() {
        emulator.newGame(false);
        hold(Emulator.DOWN, () -> screen.playerY >= 88);
        hold(Emulator.LEFT, () -> false);
        // The wall stops the player at x 34 on the left. The block at 128 stops the player at 124
        // on the right.
        assertEquals(34, screen.playerX);
        hold(Emulator.RIGHT, () -> false);
        assertEquals(124, screen.playerX);
        assertEquals(128, screen.entryPosX[BLOCK]);
        // the player's right edge reaches into the block, whose bottom lies below the player's feet
        emulator.waitFor("the block over the player",
                () -> emulator.pixel(129 - screen.viewX, screen.playerY - 4 - screen.viewY) == 0xA0A0A0);
    }

    /** A grabbed block moves with the player and stops at the wall. */
    @Test
    public void grabbedBlockIsPushedUpToTheWall() {
        emulator.newGame(false);
        hold(Emulator.DOWN, () -> screen.playerY >= 88);
        hold(Emulator.RIGHT, () -> false);
        assertEquals(GRAB, screen.promptIcon);
        emulator.press(Emulator.SOFT_LEFT);
        // The grab holds the block's index; -1 means nothing is held.
        assertEquals(BLOCK, screen.grabbedIndex);
        hold(Emulator.RIGHT, () -> false);
        // The pushed block stops against the wall at 206.
        assertEquals(206, screen.entryPosX[BLOCK]);
        emulator.press(Emulator.SOFT_LEFT);
        assertEquals(-1, screen.grabbedIndex);
    }

    /** A walk-in trigger fires on entry only: not again while the player stays, again after leaving. */
    @Test
    public void triggerFiresOncePerEntry() {
        emulator.newGame(false);
        hold(Emulator.UP, () -> screen.mode == 10);
        readDialog();
        // Standing still in the trigger must not open the panel again.
        Emulator.sleep(500);
        assertEquals(3, screen.mode);
        // Stepping down to 72 leaves the trigger, so walking back in fires it again.
        hold(Emulator.DOWN, () -> screen.playerY >= 72);
        hold(Emulator.UP, () -> screen.mode == 10);
        assertEquals(10, screen.mode);
    }

    /** The switch hides the door on the first use and shows it again on the second. */
    @Test
    public void switchClearsAndSetsTheDoorFlag() {
        emulator.newGame(false);
        useSwitch();
        assertEquals(0, screen.entryState[DOOR] & 2);
        // Each use of the switch flips its bit 1 and the door's bit 2.
        assertEquals(1, screen.entryState[SWITCH] & 1);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor("the view is back on the player", () -> screen.mode == 3);
        assertEquals(2, screen.entryState[DOOR] & 2);
        assertEquals(0, screen.entryState[SWITCH] & 1);
    }

    /** J10: the toolbar's status, items, sound and exit; the item bag drinks a potion. */
    @Test
    public void inGameMenuAndPotions() {
        emulator.newGame(false);
        hold(Emulator.RIGHT, () -> screen.playerX >= 206);
        // Using what lies below the player here gives item 5, the red potion.
        hold(Emulator.DOWN, () -> screen.promptIcon == USE);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.play();
        assertEquals(1, screen.ownedItems[5]);
        // a wound to heal: the red potion gives back half the maximum, up to it
        screen.playerStats[3] = 10;
        // '*' opens the item bag on slot 0, and LEFT drinks the potion.
        emulator.press('*');
        assertEquals(0, screen.itemBag);
        emulator.press(Emulator.LEFT);
        // 10 plus half the maximum of 60 gives 40.
        assertEquals(40, screen.playerStats[3]);
        assertEquals(0, screen.ownedItems[5]);
        // The right soft key shuts the bag, which sets it back to -1.
        emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(-1, screen.itemBag);

        // The toolbar bits are 1 status, 2 items, 4 save, 8 and 16 sound, 32 quit and 64 exit.
        emulator.toolbar(1);
        emulator.waitFor("the status screen", () -> screen.playScreen == 2);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor("back in the world", () -> screen.playScreen == 1 && screen.mode == 3);
        emulator.toolbar(2);
        emulator.waitFor("the items screen", () -> screen.playScreen == 3);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor("back in the world", () -> screen.playScreen == 1 && screen.mode == 3);

        // sound is off: its entry turns it on and becomes the entry that turns it off
        emulator.toolbar(16);
        assertEquals(1, screen.musicOn);
        assertEquals(8, screen.activeBit);
        emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, screen.toolbarOpen);

        // left from the first entry wraps to the last: exit, confirmed
        emulator.openToolbar();
        emulator.press(Emulator.LEFT);
        assertEquals(64, screen.activeBit);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(13);
        assertEquals(6, screen.messageId);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor("the loop ends", () -> emulator.host.runState == 0);
    }

    /** J13: the toolbar's save writes the record; Continue brings back level, place, items and objects. */
    @Test
    public void savedGameIsRestoredByContinue() throws Exception {
        emulator.newGame(false);
        hold(Emulator.DOWN, () -> screen.playerY >= 104);
        hold(Emulator.LEFT, () -> screen.promptIcon == USE);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.play();
        // Back up the column to the start row, where useSwitch begins its walk.
        hold(Emulator.UP, () -> screen.playerY <= 72);
        useSwitch();
        int x = screen.playerX, y = screen.playerY;
        emulator.toolbar(4);
        emulator.onScreen(13);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(17);
        assertEquals(17, screen.messageId);
        byte[] record = emulator.record();
        assertEquals(2021, record.length);
        assertEquals(0, record[16]);
        emulator.play();

        emulator.quitToMenu();
        emulator.choose(0);
        emulator.onScreen(9);
        emulator.choose(0);
        emulator.play();
        assertEquals(0, screen.levelRow);
        assertEquals(x, screen.playerX);
        assertEquals(y, screen.playerY);
        assertEquals(1, screen.ownedItems[7]);
        // The blade's entry holds no item any more, and its bit 2 stays cleared after the load.
        assertEquals(-1, screen.entryItem[BLADE]);
        assertEquals(0, screen.entryState[BLADE] & 2);
        assertEquals(0, screen.entryState[DOOR] & 2);
        assertEquals(1, screen.playerStats[11]);
    }
}
