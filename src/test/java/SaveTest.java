/*
 * Checks the timed save, then sets moods, coins and cards and saves and quits. After a restart it
 * checks that loading skips the difficulty and restores both texts, the start time, the level, the
 * moods and the counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    @Test
    public void autoSaveThenEverythingIsRestoredAfterARestart() {
        Phone.startGame();
        Phone.newGame();
        // Clearing saveDeadline makes the three-minute save due; a positive value after returning
        // to the tray shows that it ran.
        Phone.set("saveDeadline", 0L);
        Phone.tray(0);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(7);
        assertTrue("the three-minute save ran", ((Long) Phone.get(Phone.game(), "saveDeadline")) > 0L);

        // Action 4 followed by two steps right picks the level that the reload is expected to
        // restore as selectedLevel 2.
        Phone.tray(4);
        Phone.turn(Phone.RIGHT);
        Phone.turn(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitState(7);
        for (int i = 0; i < 5; i++) {
            Phone.setAt("moodLevels", i, 10 + i * 10);
        }
        Phone.setAt("itemCounts", 2, 9);
        Phone.setAt("cardCounts", 5, 7);
        long started = (Long) Phone.get(Phone.game(), "startTime");
        Phone.saveAndQuit();

        Phone.restart();
        Phone.load();
        assertEquals("a saved pet skips the difficulty", 4, Phone.state());
        assertEquals("A", Phone.get(Phone.game(), "textA"));
        assertEquals("A", Phone.get(Phone.game(), "textB"));
        assertEquals(started, Phone.get(Phone.game(), "startTime"));
        assertEquals(2, Phone.getInt("selectedLevel"));
        for (int i = 0; i < 5; i++) {
            assertEquals(10 + i * 10, Phone.at("moodLevels", i));
        }
        assertEquals(9, Phone.at("itemCounts", 2));
        assertEquals(7, Phone.at("cardCounts", 5));
        assertEquals(0, Phone.at("itemCounts", 0));
        assertEquals(0, Phone.at("itemCounts", 1));
    }
}
