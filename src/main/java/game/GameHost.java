package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game screen once, loads its resources and starts its thread. GameScreen.run
 * loops while runState is not 0 and then destroys and notifies this MIDlet.
 */
public final class GameHost extends MIDlet {
    /**
     * The loop in GameScreen.run keeps going while this is not 0. Setting it to 0 is how the
     * confirmed exit and the tests end it.
     */
    public int runState = 1;
    private GameScreen screen;

    public void startApp() {
        // A start after a pause only shows the screen again.
        if (screen == null) {
            screen = new GameScreen(this);
            screen.loadResources();
            Display.getDisplay(this).setCurrent(screen);
            // The thread starts only after loadResources and setCurrent, so the loop's first frame
            // has the resources and a shown screen.
            new Thread(screen).start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    public void pauseApp() {
        // MicroEmulator pauses a minimised MIDlet but leaves its screen shown; hiding the screen
        // lets the game pause through hideNotify, and the next start shows it again.
        Display.getDisplay(this).setCurrent(new Form(""));
    }

    public void destroyApp(boolean unconditional) {
    }
}
