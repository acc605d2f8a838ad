/*
 * Toggles sound and music in settings and changes the difficulty. After an exit and restart, with
 * no pet saved, it checks that both switches, the difficulty and its bonus were read back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {
    /**
     * Settings rows 1 and 2 are a pair of which only one is shown, depending on soundOn.
     */
    private static byte[] rows() {
        return (byte[]) Phone.get(Phone.get(Phone.game(), "settingsWidget"), "hiddenFlags");
    }

    @Test
    public void settingsAreStoredWhenLeavingAndReadAfterExit() {
        Phone.startGame();
        Phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(8, Phone.state());
        assertEquals(0, rows()[1]);
        assertEquals(1, rows()[2]);
        Phone.keys(Phone.DOWN, Phone.SELECT);
        assertEquals(false, Phone.get(Phone.game(), "soundOn"));
        assertEquals("sound on hides, sound off shows", 1, rows()[1]);
        assertEquals(0, rows()[2]);
        // After the toggle, the selection moves to row 2, the row just shown.
        assertEquals(2, Phone.get(Phone.get(Phone.game(), "settingsWidget"), "selected"));
        Phone.keys(Phone.DOWN, Phone.SELECT);
        assertEquals(false, Phone.get(Phone.game(), "musicOn"));
        // Three UPs reach the top entry, which opens state 95 with the current difficulty
        // preselected.
        Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(95, Phone.state());
        assertEquals("the current difficulty is preselected", 0,
                Phone.get(Phone.get(Phone.game(), "endWidget"), "selected"));
        // Three DOWNs from entry 0 pick difficulty 3.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(8, Phone.state());
        assertEquals(3, Phone.getInt("difficulty"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.state());

        Phone.restart();
        Phone.load();
        assertEquals("no pet yet, so the difficulty is asked again", 95, Phone.state());
        assertEquals(false, Phone.get(Phone.game(), "soundOn"));
        assertEquals(false, Phone.get(Phone.game(), "musicOn"));
        assertEquals(3, Phone.getInt("difficulty"));
        assertEquals(93, Phone.getInt("difficultyBonus"));
    }
}
