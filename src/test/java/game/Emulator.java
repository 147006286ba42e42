package game;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the real GameHost in MicroEmulator inside this JVM, headless, the way
 * org.microemu.app.Headless does, with the Siemens device and RMS in memory; then presses keys
 * on the GameScreen that is on the display and waits on its fields.
 */
final class Emulator {
    // Siemens key codes, as GameScreen.mapKeyCode reads them
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;

    /**
     * This display is kept as a field so that pixel() can read the image of the last paint.
     */
    final NoUiDisplayComponent display = new NoUiDisplayComponent();
    final GameHost host;
    final GameScreen screen;

    Emulator() {
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come through the current MIDlet's class, so the game's resource files
                // are read from the test classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        // Memory RMS makes each Emulator start without a save. The system class loader gives the
        // MIDlet the same GameHost and GameScreen classes as these tests, which the casts below
        // rely on.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "--device",
                "org/microemu/device/default/siemens.xml", "game.GameHost")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        host = (GameHost) MIDletBridge.getCurrentMIDlet();
        // The screen is made, loaded and shown by startApp, so it may not be current yet when
        // initMIDlet returns.
        waitFor("the screen is shown", () -> Display.getDisplay(host).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(host).getCurrent();
    }

    /** Ends the MIDlet's loop, as the confirmed exit does, and lets the loop see it. */
    void stop() {
        host.runState = 0;
        sleep(300);
    }

    /** Waits until screen n is current and past its entering frames, so that it reads keys. */
    void onScreen(int n) {
        // Phase 1 is the phase in which a screen reads keys; presses made earlier are lost.
        waitFor("screen " + n + " takes keys", () -> screen.screenId == n && screen.screenPhase == 1);
    }

    /** From the start: language and sound answered, a key on the title, to the main menu. */
    void toMainMenu(boolean sound) {
        onScreen(1);
        press(SOFT_LEFT);
        onScreen(2);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        onScreen(6);
        press(SOFT_LEFT);
        onScreen(8);
    }

    /** On a menu screen: moves the cursor down n items and selects. */
    void choose(int n) {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
    }

    /** From the start to the world of a new game, past the story and the first tip. */
    void newGame(boolean sound) {
        toMainMenu(sound);
        choose(0);
        onScreen(9);
        // without a save the play menu hides Continue, so its first item is New game
        choose(0);
        play();
    }

    /** In play: the right soft key, once it says Menu, opens the toolbar. */
    void openToolbar() {
        waitFor("the right soft key says Menu", () -> "Menu".equals(text(screen.rightLabel)));
        press(SOFT_RIGHT);
    }

    /** In play: opens the toolbar and selects its entry with this bit. */
    void toolbar(int bit) {
        openToolbar();
        // Seven presses reach every one of the seven entry bits from 1 to 64. A bit never reached
        // means the entry is not offered.
        for (int i = 0; i < 7 && screen.activeBit != bit; i++) {
            press(RIGHT);
        }
        if (screen.activeBit != bit) {
            throw new AssertionError("the toolbar offers no entry " + bit);
        }
        press(SOFT_LEFT);
    }

    /** In play: the toolbar's quit to the menu, confirmed. */
    void quitToMenu() {
        toolbar(32);
        onScreen(13);
        press(SOFT_LEFT);
        onScreen(8);
    }

    /** Confirms message screens until the player walks in the world, and stays there a while. */
    void play() {
        long end = System.currentTimeMillis() + 30000;
        long calm = 0;
        while (calm == 0 || System.currentTimeMillis() < calm) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on the way to play (screen " + screen.screenId + ")");
            }
            if (screen.screenId == 0 && screen.mode == 3) {
                // The calm deadline is set once and reset whenever another screen shows. The
                // method returns only after 400 ms spent walking without a break.
                calm = calm == 0 ? System.currentTimeMillis() + 400 : calm;
            } else {
                calm = 0;
                // Only screens with flag 0x10 are confirmed with the left soft key; others are
                // left to pass by themselves.
                if (screen.screenId != 0 && screen.screenPhase == 1 && (screen.screenFlags & 0x10) != 0) {
                    press(SOFT_LEFT);
                }
            }
            sleep(2);
        }
    }

    /** Holds a key until the condition holds, or until the player has not moved for a second. */
    void hold(int keyCode, BooleanSupplier until) {
        // Keys go straight to the screen's handlers, not through the emulator's input method.
        screen.keyPressed(keyCode);
        long still = System.currentTimeMillis() + 1000;
        int x = screen.playerX, y = screen.playerY;
        while (!until.getAsBoolean() && System.currentTimeMillis() < still) {
            if (x != screen.playerX || y != screen.playerY) {
                x = screen.playerX;
                y = screen.playerY;
                // Every move pushes the deadline on, so a walk ends one second after the player
                // stops.
                still = System.currentTimeMillis() + 1000;
            }
            sleep(2);
        }
        screen.keyReleased(keyCode);
        // The wait lets the release be read before the next key arrives.
        frames(2);
    }

    /** The game's saved record: store "S0", record 1. */
    byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("S0", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Text id as the game has loaded it: section id >> 16, index id & 0xFFFF. */
    String string(int id) {
        // An id of 131072 is section 2, index 0.
        return new String(screen.sectionData[screen.sectionSlots[id >> 16]][id & 0xFFFF]);
    }

    String text(char[] chars) {
        return chars == null ? null : new String(chars);
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + " (screen " + screen.screenId + ", cursor " + screen.cursor + ")");
            }
            sleep(2);
        }
    }

    /** Presses and releases a key, each held for two frames, so that the game reads both. */
    void press(int keyCode) {
        screen.keyPressed(keyCode);
        frames(2);
        screen.keyReleased(keyCode);
        frames(2);
    }

    /** Waits for n more painted frames (a new count after the screen is shown again; none once ended). */
    void frames(int n) {
        int start = screen.framesShown;
        // A smaller count means the screen was shown again and began counting anew. Once the loop
        // has ended no frame comes, so the wait ends too.
        waitFor(n + " frames", () -> screen.framesShown - start >= n || screen.framesShown < start
                || host.runState == 0);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The pixel that the last paint left on the display, as 0xRRGGBB. */
    int pixel(int x, int y) {
        return ((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) display.getDisplayImage())
                .getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
