/*
 * Takes a new game through the action ring and the tray, checking ring wrapping, the status
 * screen's age, sleep by day, and level choice. Choosing a level moves the pet's target to that
 * level's start.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrayTest {
    @Test
    public void ringTurnsBothWaysStatusSleepByDayAndLevelChoice() {
        Phone.startGame();
        Phone.newGame();
        // Left from 0 gives 5, so the ring's indexes run from 0 to 5.
        Phone.turn(Phone.LEFT);
        assertEquals("left from the first action wraps to the last", 5, Phone.getInt("selection"));
        Phone.turn(Phone.RIGHT);
        assertEquals(0, Phone.getInt("selection"));

        // Two days plus one second back is 172801000 ms, and whole days of that come to 2.
        Phone.set("startTime", System.currentTimeMillis() - 2 * 86400000L - 1000L);
        Phone.tray(0);
        assertEquals(18, Phone.state());
        assertEquals("age in whole days", 2, Phone.getInt("ageDays"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(7);

        // Tray 3 is pressed only once the idle screen 2 is showing.
        Phone.waitFor("the idle pet", () -> Phone.getInt("screen") == 2);
        Phone.tray(3);
        assertEquals("by day sleep only plays an animation", 5, Phone.getInt("screen"));
        assertEquals(14, Phone.at("trayIcons", 3));

        Phone.tray(4);
        assertEquals(14, Phone.state());
        assertEquals(0, Phone.getInt("selection"));
        // RIGHT moves the selection from 0 to 1, the level SELECT then picks. Entries 2 and 3 of
        // levelStart hold its start x and y.
        Phone.turn(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitState(7);
        assertEquals(1, Phone.getInt("selectedLevel"));
        assertEquals(Phone.at("levelStart", 2), Phone.getInt("targetX"));
        assertEquals(Phone.at("levelStart", 3), Phone.getInt("targetY"));
        assertEquals("the walk action comes next", 5, Phone.getInt("selection"));
    }
}
