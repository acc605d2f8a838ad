/*
 * Gives the pet two cards of kind 3 and opens the tray group that holds them. It checks that using
 * one card removes it, plays animation screen 17 and changes the first four moods.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemTest {
    @Test
    public void aCardFromAGroupPlaysItsAnimationAndChangesMoods() {
        Phone.startGame();
        Phone.newGame();
        // By the assertion below, card kind 3 belongs to group 1, so group 0 stays empty.
        Phone.setAt("cardCounts", 3, 2);
        Phone.tray(1);
        assertEquals(27, Phone.state());
        assertEquals(0, Phone.at("trayCounts", 0));
        assertEquals("group 1 counts cards 2 and 3", 2, Phone.at("trayCounts", 1));
        Phone.key(Phone.SELECT);
        assertEquals("an empty group is not opened", 27, Phone.state());
        // SELECT on the empty group 0 stayed on state 27; one step right reaches group 1.
        Phone.turn(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        assertEquals(28, Phone.state());
        assertEquals(1, Phone.getInt("optionCount"));
        assertEquals(17 + 3, Phone.at("trayIcons", 0));
        Phone.waitFor("the idle pet", () -> Phone.getInt("screen") == 2);
        Phone.key(Phone.SELECT);
        assertEquals(1, Phone.at("cardCounts", 3));
        assertEquals("group 1 plays screen 17", 17, Phone.getInt("screen"));
        Phone.waitFor("the animation", () -> Phone.getInt("screen") == 11);
        assertEquals(61, Phone.at("moodLevels", 0));
        assertEquals(56, Phone.at("moodLevels", 1));
        assertEquals(56, Phone.at("moodLevels", 2));
        assertEquals(51, Phone.at("moodLevels", 3));
    }
}
