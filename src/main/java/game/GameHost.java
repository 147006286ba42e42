package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game screen once, loads its resources and starts its thread. GameScreen.run
 * loops while runState is not 0 and then destroys and notifies this MIDlet.
 */
public final class GameHost extends MIDlet {
    public int runState = 1;
    private GameScreen screen;

    public void startApp() {
        Display display = Display.getDisplay(this);
        if (screen == null) {
            screen = new GameScreen(this);
            screen.loadResources();
            display.setCurrent(screen);
            new Thread(screen).start();
        } else if (display.getCurrent() != screen) {
            // A start after a pause only shows the screen again. MicroEmulator would hide a screen
            // that is set current again after showing it, and leave the game paused.
            display.setCurrent(screen);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
