/*
 * Sets the clock to 23:30, so the tray's sleep action turns the lights off and raises mood 1 by 5.
 * SELECT turns the lights on again and takes the 5 back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SleepTest {
    @Test
    public void atNightThePetSleepsAndWakes() {
        Phone.start(23);
        Phone.load();
        Phone.newGame();
        Phone.waitFor("the idle pet", () -> Phone.getInt("screen") == 2);
        int energy = Phone.at("moodLevels", 1);
        Phone.tray(3);
        assertEquals("lights off", 3, Phone.getInt("screen"));
        assertEquals(15, Phone.at("trayIcons", 3));
        assertEquals(energy + 5, Phone.at("moodLevels", 1));
        Phone.key(Phone.SELECT);
        assertEquals("lights on, outside 7:00 to 9:00", 5, Phone.getInt("screen"));
        assertEquals(14, Phone.at("trayIcons", 3));
        assertEquals(energy, Phone.at("moodLevels", 1));
    }
}
