package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes one MainCanvas, shows it and starts its thread.
 */
public class Main extends MIDlet {
    static MainCanvas game;

    protected void startApp() {
        if (game == null) {
            game = new MainCanvas();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.running = false;
        }
    }
}
