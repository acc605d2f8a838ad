/*
 * Drives the game's timed checks from the idle pet: a quarter-hourly pickup is placed, and an
 * expired pickup is removed from its level map. Then an hour passing at noon costs each mood 10,
 * and six idle days end the pet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LifeTest {
    /**
     * Counts the pickup slots in use among all 40; a free slot has a negative first value.
     */
    private static int pickups() {
        int count = 0;
        for (int i = 0; i < 40; i++) {
            count += Phone.at("slotData", i * 4) >= 0 ? 1 : 0;
        }
        return count;
    }

    /** Lets tick run its five-second part on the next frame. */
    private static void tick() {
        Phone.set("nextTick", 0L);
        Phone.waitFor("a tick", () -> (Long) Phone.get(Phone.game(), "nextTick") > 0L);
    }

    @Test
    public void pickupsComeAndExpireMoodsFallHourlyAndIdleDaysEndThePet() {
        Phone.startGame();
        Phone.newGame();
        Phone.waitFor("the idle pet", () -> Phone.getInt("screen") == 2);
        // Pushing the other two deadlines out of reach keeps their work from changing the state
        // between ticks.
        Phone.set("nextCheck", Long.MAX_VALUE);
        Phone.set("nextAlert", Long.MAX_VALUE);

        int before = pickups();
        Phone.set("hourlyDeadline", 0L);
        tick();
        assertEquals("a pickup every 15 minutes from 8:00 to 18:00", before + 1, pickups());
        long due = (Long) Phone.get(Phone.game(), "hourlyDeadline") - System.currentTimeMillis();
        assertEquals(15, Math.round(due / 60000.0));

        int slot = 39;
        while (Phone.at("slotData", slot * 4) < 0) {
            slot--;
        }
        ((long[]) Phone.get(Phone.game(), "slotTimes"))[slot] = 1L;
        tick();
        assertEquals("an expired pickup is gone", -1, Phone.at("slotData", slot * 4));
        // Slot values 2 and 3 give the column and row in a 17-wide map, and value 1 picks the
        // level map.
        int cell = Phone.at("slotData", slot * 4 + 2) + Phone.at("slotData", slot * 4 + 3) * 17;
        assertEquals(0, ((byte[][]) Phone.get(Phone.game(), "levelMaps"))[Phone.at("slotData", slot * 4 + 1)][cell]);

        Phone.set("hourNow", 11);
        tick();
        assertEquals(12, Phone.getInt("hourNow"));
        for (int i = 0; i < 5; i++) {
            assertEquals("each daytime hour costs 10", 41, Phone.at("moodLevels", i));
        }

        Phone.set("idleFlag", true);
        Phone.set("idleSince", System.currentTimeMillis() - 6 * 86400000L);
        tick();
        assertEquals("five idle days end the pet", 14, Phone.getInt("screen"));
        Phone.key(Phone.SELECT);
        assertEquals("the tray takes no action then", 7, Phone.state());
    }
}
