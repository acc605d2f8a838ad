/*
 * Checks that the right softkey pressed on the first advert returns to the emulator's launcher
 * without the game ever being created.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AdvertExitTest {
    @Test
    public void rightSoftkeyOnTheAdvertEndsTheProgram() {
        Phone.start();
        Phone.displayKey(Phone.RIGHT_SOFT);
        Phone.waitFor("the launcher", () -> Phone.midlet().getClass().getName().endsWith("Launcher"));
        assertNull("the game never started", Phone.game());
    }
}
