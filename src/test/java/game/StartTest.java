package game;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    Emulator emulator = new Emulator();

    @After
    public void stop() {
        emulator.stop();
    }

    /** J1: the loading bar completes and the language screen is current, with its texts. */
    @Test
    public void loadsAndShowsTheLanguageScreen() {
        GameScreen screen = emulator.screen;
        // Loading is complete when all 7 parts are loaded.
        emulator.waitFor("loading ends", () -> screen.loadedParts == 7);
        // A set left label means the texts are loaded and the screen has been drawn.
        emulator.waitFor("screen 1 is drawn", () -> screen.screenId == 1 && screen.leftLabel != null);
        assertEquals("OK", new String(screen.leftLabel));
        // the English flag's red cross, in the middle of the screen
        emulator.waitFor("the flag is drawn", () -> emulator.pixel(66, 80) == 0xFF0000);
    }
}
