import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: creates the one CardGame on the first start and shows it again on later
 * starts. CardGame reaches the MIDlet through instance.
 */
public class GM extends MIDlet {
    public static GM instance;
    public CardGame game;

    public GM() {
        instance = this;
    }

    public void startApp() {
        if (this.game == null) {
            this.game = new CardGame();
            this.game.start();
        } else {
            Display.getDisplay(this).setCurrent(this.game);
        }
    }

    public void pauseApp() {
        if (this.game != null) {
            this.game.pause();
        }
    }

    /**
     * Ends the game's thread, then the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        if (this.game != null) {
            this.game.stopped = true;
            this.game.gameThread = null;
        }
        this.notifyDestroyed();
    }
}
