/*
 * Plays the catching round from the home tray twice. The first time the catcher is parked at the
 * left edge, so the cards are missed until the lives run out. The second time the catcher is
 * steered under the falling cards until time runs out, and the test checks that the coins and
 * cards caught reach the inventory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatchTest {
    /**
     * Sums the counts of all 18 card kinds, to compare with the number of cards the round reports
     * as caught.
     */
    private static int cards() {
        int total = 0;
        for (int i = 0; i < 18; i++) {
            total += Phone.at("cardCounts", i);
        }
        return total;
    }

    @Test
    public void missedCardsCostLivesAndTimeUpCountsTheCatch() throws Exception {
        Phone.startGame();
        Phone.newGame();
        Phone.tray(2);
        Phone.key(Phone.SELECT);
        assertEquals(36, Phone.state());
        assertEquals(3, Phone.getInt("livesLeft"));
        Object game = Phone.game();
        // Calling keyPressed and keyReleased directly keeps LEFT held over many frames, while
        // Phone.key releases after one frame.
        Phone.call(game, "keyPressed", Phone.LEFT);
        Phone.waitFor("the catcher at the left edge", () -> Phone.getInt("mouseX") == 13);
        Phone.call(game, "keyReleased", Phone.LEFT);
        Phone.waitFor("three missed cards", () -> Phone.state() == 60);
        assertEquals(0, Phone.getInt("livesLeft"));
        assertEquals(0, Phone.at("itemCounts", 2));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(11, Phone.state());

        Phone.key(Phone.SELECT);
        assertEquals(36, Phone.state());
        int[] falling = (int[]) Phone.get(game, "activeCards");
        int[] slots = (int[]) Phone.get(game, "cardSlots");
        // The steering loop gives up after a minute, so a round that never ends fails at the
        // assertion below instead of hanging.
        long end = System.currentTimeMillis() + 60000L;
        while (Phone.state() == 36 && System.currentTimeMillis() < end) {
            // the catcher stands under the lowest falling card that is not image 0
            for (int i = 0, low = -99; i < Phone.getInt("cardCount"); i++) {
                // Each falling card takes four ints, read here as slot (skipped when negative), x
                // and y; the greatest y marks the lowest card.
                if (falling[i * 4] >= 0 && slots[falling[i * 4]] != 0 && falling[i * 4 + 2] > low) {
                    low = falling[i * 4 + 2];
                    Phone.set("mouseX", falling[i * 4 + 1]);
                }
            }
            Thread.sleep(10L);
        }
        assertEquals(60, Phone.state());
        assertTrue("the round ran out of time, not of lives", Phone.getInt("livesLeft") > 0);
        assertEquals("coins won", Phone.getInt("coinsCaught"), Phone.at("itemCounts", 2));
        assertEquals("cards won", Phone.getInt("cardsCaught"), cards());
    }
}
