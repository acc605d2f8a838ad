import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksForDifficultyThenShowsMainMenu() {
        Phone.startGame();
        assertEquals(95, Phone.state());
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitState(4);
        assertEquals(2, Phone.getInt("difficulty"));
        assertEquals(62, Phone.getInt("difficultyBonus"));
    }
}
