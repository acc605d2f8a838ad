/*
 * Stand-in for the advert SDK's start screen, which no package registry serves. It shows a plain
 * advert text; the right softkey leaves, any other key continues to the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class AdvertTorpedoLi extends Canvas {
    private static AdvertTorpedoLi instance;
    private final ExtendTorpedoMidlet midlet;

    private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
        if (instance == null || instance.midlet != midlet) {
            instance = new AdvertTorpedoLi(midlet);
        }
        return instance;
    }

    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.drawString("Advert", 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("Any key: play", 4, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString("Right softkey: exit", 4, 60, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The MIDlet is called from a thread of its own: startOriginApp waits for the display to
     * change, which never happens while the key callback's thread is held.
     */
    protected void keyPressed(final int keyCode) {
        new Thread() {
            public void run() {
                if (keyCode == -7) {
                    midlet.destroyOriginApp();
                } else {
                    midlet.startOriginApp();
                }
            }
        }.start();
    }
}
