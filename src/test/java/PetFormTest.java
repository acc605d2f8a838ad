/*
 * Fills the new-pet form by keys: Start with empty fields first shows a notice. Then the name is
 * typed by multi-tap and cut at ten letters, both choices are set, the second text is typed, and a
 * long text's wrapping is checked on painted pixels. Last, it starts the pet, quits, and checks
 * that a new game asks first while no keeps the saved pet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PetFormTest {
    /**
     * Reads the text buffer of one of the game's text menus by its field name.
     */
    private static String text(String menu) {
        return Phone.get(Phone.get(Phone.game(), menu), "text").toString();
    }

    @Test
    public void multiTapNameEmptyFieldNoticeThenStart() throws Exception {
        Phone.startGame();
        Phone.keys(Phone.SELECT, Phone.SELECT);
        Phone.waitState(47);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("Start with empty fields shows the notice", 75, Phone.state());
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(47, Phone.state());
        assertEquals("the cursor moves to the first empty field", 0, Phone.getInt("menuCursor"));

        // Key 2 pressed twice cycles A to B; key 3 is another key, so it starts the new letter D.
        Phone.keys(Phone.SELECT, Phone.KEY_2, Phone.KEY_2, Phone.KEY_2 + 1);
        assertEquals("the same key cycles, another key starts a letter", "BD", text("menuA"));
        Phone.key(Phone.KEY_2 + 1);
        assertEquals("BE", text("menuA"));
        // 1.2 seconds is longer than the editor's one-second cycling window.
        Thread.sleep(1200L);
        Phone.key(Phone.KEY_2 + 1);
        assertEquals("after a pause the same key starts a new letter", "BED", text("menuA"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("BE", text("menuA"));
        // Alternates keys 2 and 4, so each press starts a new letter until the ten-letter limit
        // stops them.
        for (int i = 0; i < 12; i++) {
            Phone.key(Phone.KEY_2 + i % 2 * 2);
        }
        assertEquals("the name stops at its length", 10, text("menuA").length());
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(47, Phone.state());
        assertEquals(text("menuA"), Phone.get(Phone.game(), "textA"));

        Phone.keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals("the two-way choice keeps its row", 1, Phone.at("itemCounts", 0));
        Phone.keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(2, Phone.at("itemCounts", 1));
        // Key 0 pressed twice cycles from space to 0, then key 9 adds W, giving 0W.
        Phone.keys(Phone.DOWN, Phone.SELECT, Phone.KEY_2 - 2, Phone.KEY_2 - 2, Phone.KEY_2 + 7, Phone.LEFT_SOFT);
        assertEquals("0W", Phone.get(Phone.game(), "textB"));

        Phone.keys(Phone.SELECT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        // Two equal words joined by a space: if the line wraps at the space, both lines start with
        // the same pixels.
        for (char c : "WTWTWTW WTWTWTW".toCharArray()) {
            Phone.key(c == ' ' ? Phone.KEY_2 - 2 : c == 'W' ? Phone.KEY_2 + 7 : Phone.KEY_2 + 6);
        }
        Phone.set("paused", true);
        Thread.sleep(200L);
        Phone.set("dirty", true);
        Image screen = Image.createImage(128, 128);
        Phone.game().getClass().getMethod("paint", Graphics.class).invoke(Phone.game(), screen.getGraphics());
        Phone.set("paused", false);
        // Two 40 by 11 pixel blocks at x 7 are compared, one line height apart at y 47 and 58.
        int[] firstLine = new int[40 * 11];
        int[] secondLine = new int[40 * 11];
        screen.getRGB(firstLine, 0, 40, 7, 47, 40, 11);
        screen.getRGB(secondLine, 0, 40, 7, 58, 40, 11);
        assertArrayEquals("the line wrapped at the space starts with the next word", firstLine, secondLine);
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys(Phone.DOWN, Phone.SELECT);
        Phone.waitState(7);
        assertEquals(1, Phone.getInt("saveSlot"));

        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(4);
        Phone.keys(Phone.UP, Phone.SELECT);
        assertEquals("with a saved pet a new one asks first", 70, Phone.state());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.state());
        assertEquals("no keeps the saved pet", text("menuA"), Phone.get(Phone.game(), "textA"));
    }
}
