/*
 * Checks the first start. The game opens in state 95, where two DOWNs and the left softkey choose
 * difficulty 2. The main menu then opens with its Continue row hidden.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksForDifficultyThenShowsMainMenuWithoutContinue() {
        Phone.startGame();
        assertEquals(95, Phone.state());
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitState(4);
        assertEquals(2, Phone.getInt("difficulty"));
        assertEquals(62, Phone.getInt("difficultyBonus"));
        Object menu = Phone.get(Phone.game(), "homeWidget");
        // Row 1 is Continue, and a 1 here hides it, so DOWN moves from row 0 straight to row 2.
        assertEquals(1, ((byte[]) Phone.get(menu, "hiddenFlags"))[1]);
        assertEquals(0, Phone.get(menu, "selected"));
        Phone.key(Phone.DOWN);
        assertEquals("down skips the hidden Continue row", 2, Phone.get(menu, "selected"));
    }
}
