/*
 * Opens help from the main menu and checks the scrolling: DOWN moves the page and the first word
 * shown, UP goes back, and scrolling stops at the last page. The right softkey then returns to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpScrollsDownAndUpThenGoesBack() {
        Phone.startGame();
        Phone.keys(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(5, Phone.state());
        assertTrue("the help text is longer than its box", Phone.getInt("pageCount") > 2);
        Phone.keys(Phone.DOWN, Phone.DOWN);
        int page = Phone.getInt("pageCursor");
        assertTrue(page >= 2);
        assertTrue("the first word shown moves on", Phone.getInt("pageIndex") > 0);
        Phone.key(Phone.UP);
        assertTrue(Phone.getInt("pageCursor") < page);
        // When there are fewer than 30 pages, the extra presses check that the cursor stops at
        // pageCount - 1.
        for (int i = 0; i < 30; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals("scrolling stops at the end", Phone.getInt("pageCount") - 1, Phone.getInt("pageCursor"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.state());
    }
}
