package game;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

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
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "--device",
                "org/microemu/device/default/siemens.xml", "game.GameHost")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        host = (GameHost) MIDletBridge.getCurrentMIDlet();
        waitFor("the screen is shown", () -> Display.getDisplay(host).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(host).getCurrent();
    }

    /** Ends the MIDlet's loop, as the confirmed exit does. */
    void stop() {
        host.runState = 0;
    }

    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.yield();
        }
    }

    /** Presses and releases a key, then waits until the game has read the press. */
    void press(int keyCode) {
        screen.keyPressed(keyCode);
        sleep(120);
        screen.keyReleased(keyCode);
        sleep(120);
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
