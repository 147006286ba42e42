package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MenuTest {
    Emulator emulator = new Emulator();
    GameScreen screen = emulator.screen;

    @After
    public void stop() {
        emulator.stop();
    }

    /** J2: a flag chosen on screen 1 switches the texts and is saved; Options - Language does the same. */
    @Test
    public void languageIsChosenSavedAndOfferedAgain() throws Exception {
        emulator.onScreen(1);
        // DOWN moves to the second flag, whose texts answer "Oui" and which is saved as language 1
        // in record byte 6.
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(2);
        assertEquals("Oui", emulator.text(screen.leftLabel));
        assertEquals(1, emulator.record()[6]);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(6);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(8);
        emulator.choose(1);
        emulator.onScreen(10);
        emulator.choose(2);
        emulator.onScreen(14);
        // The language screen opens with the cursor on the current language.
        assertEquals(1, screen.cursor);
        // One step down from language 1 chooses language 2, whose back label is "Zurueck".
        emulator.choose(1);
        emulator.onScreen(10);
        assertEquals("Zurueck", emulator.text(screen.rightLabel));
        assertEquals(2, emulator.record()[6]);
        // the options menu kept its cursor on Language
        emulator.choose(0);
        emulator.onScreen(14);
        emulator.press(Emulator.DOWN);
        // The right soft key leaves without choosing, so language 2 stays.
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.onScreen(10);
        assertEquals(2, screen.languageSetting);
        assertEquals("Zurueck", emulator.text(screen.rightLabel));
    }

    /** J3: yes starts the menu tune, Options - Sound - No stops it. */
    @Test
    public void soundAnswerStartsAndStopsTheMusic() {
        emulator.toMainMenu(true);
        // 400 is the STARTED state of an MMAPI Player.
        emulator.waitFor("the menu tune is started", () -> screen.playerState == 400 && screen.currentSound == 5);
        emulator.choose(1);
        emulator.onScreen(10);
        emulator.choose(1);
        emulator.onScreen(15);
        // The right soft key answers No.
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.onScreen(10);
        assertEquals(0, screen.musicOn);
        emulator.waitFor("the player is stopped", () -> screen.playerState != 400);
        // The player must stay stopped, not start again a moment later.
        Emulator.sleep(500);
        assertNotEquals(400, screen.playerState);
    }

    /** J4: loading, logos, two splash pages, the title waiting for a key, then the menu loading. */
    @Test
    public void introPassesInOrder() {
        List<Integer> seen = new ArrayList<>();
        emulator.onScreen(1);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(2);
        // The language screen is seeded by hand because the loop below records only changes of
        // screenId.
        seen.add(2);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.waitFor("the title", () -> {
            if (seen.get(seen.size() - 1) != screen.screenId) {
                seen.add(screen.screenId);
            }
            return screen.screenId == 6 && screen.screenPhase == 1;
        });
        // The title has to wait for a key, not move on by itself.
        Emulator.sleep(500);
        assertEquals(6, screen.screenId);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor("the menu", () -> {
            if (seen.get(seen.size() - 1) != screen.screenId) {
                seen.add(screen.screenId);
            }
            return screen.screenId == 8;
        });
        assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8), seen);
    }

    /** J5: the main menu's items, About and back, Exit confirmed ends the MIDlet. */
    @Test
    public void mainMenuAboutAndExit() {
        emulator.toMainMenu(false);
        int[] items = new int[4];
        for (int i = 0; i < 4; i++) {
            items[i] = screen.menuItemSets[0][screen.cursor];
            emulator.press(Emulator.DOWN);
        }
        // Play, Options, About, Exit
        assertEquals(Arrays.toString(new int[] {131072, 131073, 131074, 131075}), Arrays.toString(items));
        // the scroll arrows above and below the item
        int top = (161 - screen.menuImageHeight) >> 1;
        emulator.waitFor("the arrows are drawn", () -> emulator.pixel(66, top - 3) == 0xE6C828
                && emulator.pixel(66, top + screen.menuImageHeight + 3) == 0xE6C828);
        emulator.choose(2);
        emulator.onScreen(16);
        assertEquals("BlackCitadel2", GameScreen.labels[0].toString());
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(8);
        emulator.choose(3);
        emulator.onScreen(12);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.waitFor("the loop ends", () -> screen.host.runState == 0);
        // After the loop ends, the emulator destroys the MIDlet and another one becomes current.
        emulator.waitFor("the emulator ends the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != emulator.host);
    }

    /** Menu rules: the cursor wraps from the first item to the last; No on a confirmation goes back. */
    @Test
    public void cursorWrapsUpwardAndNoReturnsFromTheConfirmation() {
        emulator.toMainMenu(false);
        emulator.press(Emulator.UP);
        // Up from the first item wraps to Exit, item 3, and selecting it asks for confirmation.
        assertEquals(3, screen.cursor);
        emulator.press(Emulator.SOFT_LEFT);
        emulator.onScreen(12);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.onScreen(8);
        // A No answer leaves the loop running.
        assertEquals(1, screen.host.runState);
    }

    /** J6: Help offers exploring and fighting; each text pages with More and returns. */
    @Test
    public void helpTextsPageAndReturn() {
        emulator.toMainMenu(false);
        emulator.choose(1);
        emulator.onScreen(10);
        emulator.choose(0);
        emulator.onScreen(11);
        for (int topic = 0; topic < 2; topic++) {
            emulator.choose(topic);
            emulator.onScreen(16);
            // The two help topics have text ids two apart.
            assertEquals(196608 + 2 * topic, screen.messageId);
            int pages = 1;
            // A nextPageStart of 0 marks the last page.
            while (screen.nextPageStart != 0) {
                assertEquals("More", emulator.text(screen.leftLabel));
                emulator.press(Emulator.SOFT_LEFT);
                pages++;
                emulator.waitFor("the next page", () -> screen.menuImage != null);
            }
            assertEquals("OK", emulator.text(screen.leftLabel));
            assertTrue(pages > 1);
            emulator.press(Emulator.SOFT_LEFT);
            emulator.onScreen(11);
        }
    }

    /** J7: without a save New game starts at once; with one, Continue is offered and New game asks. */
    @Test
    public void playMenuOffersContinueOnlyWithASave() {
        emulator.newGame(false);
        assertEquals(0, screen.progressData[0]);
        emulator.quitToMenu();
        emulator.choose(0);
        emulator.onScreen(9);
        // With a save the play menu starts on Continue, so New game is one step down and asks
        // first with message 9.
        assertEquals(131076, screen.menuItemSets[1][screen.cursor]);
        emulator.choose(1);
        emulator.onScreen(12);
        assertEquals(9, screen.messageId);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.onScreen(9);
        // After the No the cursor is back on New game, so one step down reaches Arena.
        emulator.choose(1);
        assertEquals(131078, screen.menuItemSets[1][screen.cursor]);
        emulator.waitFor("the arena loads", () -> screen.screenId == 18 && screen.nextPlayScreen == 5);
    }

    /**
     * J14: the emulator's pause (its window minimised) hides the game and stops the updates; the
     * start that follows shows it again, in play behind the pause message.
     */
    @Test
    public void pauseHidesTheGameAndStartResumesBehindThePauseMessage() throws Exception {
        emulator.newGame(false);
        MIDletAccess access = MIDletBridge.getMIDletAccess(emulator.host);
        // This is the call the emulator makes when its window is minimised.
        access.pauseApp();
        emulator.waitFor("the game is hidden", () -> screen.paused);
        int tick = screen.worldTick;
        Emulator.sleep(500);
        // While the game is hidden the world does not advance.
        assertEquals(tick, screen.worldTick);
        access.startApp();
        emulator.onScreen(17);
        // Message 0 is the pause message, drawn over the game.
        assertEquals(0, screen.messageId);
        assertEquals("Pause", emulator.string(0));
        emulator.play();
        emulator.waitFor("the world runs again", () -> screen.worldTick > tick + 3);
    }
}
