/*
 * Walks the in-game menu from the home tray: resume returns to the tray, settings and one more
 * entry each come back to the menu. Save and quit then ends on the main menu, and the test checks
 * that the save ran and that Continue is shown and preselected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void resumeSettingsAndSaveAndQuit() {
        Phone.startGame();
        Phone.newGame();
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(10, Phone.state());
        Phone.key(Phone.SELECT);
        assertEquals(7, Phone.state());
        Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.SELECT);
        assertEquals(8, Phone.state());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("settings go back to the in-game menu", 10, Phone.state());
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(23, Phone.state());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(10, Phone.state());
        // Zeroing saveDeadline first means a nonzero value afterwards shows that the save ran on
        // the way out.
        Phone.set("saveDeadline", 0L);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.LEFT_SOFT);
        Phone.waitState(4);
        assertEquals("saved on the way out", true, Phone.getInt("saveDeadline") != 0);
        Object menu = Phone.get(Phone.game(), "homeWidget");
        assertEquals(0, ((byte[]) Phone.get(menu, "hiddenFlags"))[1]);
        assertEquals("Continue is preselected", 1, Phone.get(menu, "selected"));
    }
}
