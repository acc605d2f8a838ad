/*
 * Pauses and resumes the MIDlet, first on the advert and then on the main menu. It checks that the
 * game still starts, and that the resumed game is the same unpaused object, still on the menu
 * entry it had reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseResumeTest {
    @Test
    public void pauseThenResumeShowsTheAdvertThenTheSameGame() throws Exception {
        Phone.start();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitAdvert();
        Phone.load();
        assertEquals("a pause on the first advert still lets the game start", 95, Phone.state());
        // SELECT then DOWN leaves Settings selected on the main menu, which the last assertion
        // relies on.
        Phone.keys(Phone.SELECT, Phone.DOWN);
        Phone.waitState(4);
        Object game = Phone.game();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(true, Phone.get(game, "paused"));
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitAdvert();
        Phone.displayKey(Phone.SELECT);
        Phone.waitFor("the game", () -> Phone.current() == game && !(Boolean) Phone.get(game, "paused"));
        assertSame(game, Phone.game());
        assertEquals(4, Phone.state());
        Phone.key(Phone.SELECT);
        assertEquals("the menu goes on where it was: Settings", 8, Phone.state());
    }
}
