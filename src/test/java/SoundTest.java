/*
 * Drives the game through the Phone helper to check that the music and sound switches stop a
 * playing tune and silence an item's spin. From the main menu, key paths flip musicOn, then
 * soundOn, and the game must stay quiet after leaving back to state 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {
    @Test
    public void musicAndSoundsPlayOnlyWhileSwitchedOn() {
        Phone.startGame();
        Phone.key(Phone.SELECT);
        assertEquals(4, Phone.state());
        assertEquals("music starts with the main menu", true, Phone.get(Phone.game(), "musicPlaying"));
        // From state 4 this key path reaches and selects the music switch.
        Phone.keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(false, Phone.get(Phone.game(), "musicOn"));
        assertEquals(false, Phone.get(Phone.game(), "musicPlaying"));
        // The sound switch sits one row above the music switch.
        Phone.keys(Phone.UP, Phone.SELECT);
        assertEquals(false, Phone.get(Phone.game(), "soundOn"));
        Phone.keys(Phone.RIGHT_SOFT, Phone.UP);
        assertEquals(4, Phone.state());
        assertEquals(false, Phone.get(Phone.game(), "musicPlaying"));

        Phone.petForm();
        Phone.tray(2);
        Phone.turn(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        // One item at index 2 is planted so the next SELECT can spend it. A soundIndex still at 0
        // shows no sound followed.
        Phone.setAt("itemCounts", 2, 1);
        Phone.key(Phone.SELECT);
        assertEquals("the spin ran", 0, Phone.at("itemCounts", 2));
        assertEquals("but its sound did not", 0, Phone.getInt("soundIndex"));
    }
}
