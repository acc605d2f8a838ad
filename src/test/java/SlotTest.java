/*
 * Opens the slot machine from the tray and checks that no coin means no spin. It then gives four
 * coins and spins until one pays, checking each spin's cost and the payout from the final faces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlotTest {
    /**
     * The reels count as moving while any one of the three phases runs.
     */
    private static boolean spinning() {
        return (Boolean) Phone.get(Phone.game(), "shuffling") || (Boolean) Phone.get(Phone.game(), "revealing")
                || (Boolean) Phone.get(Phone.game(), "matching");
    }

    @Test
    public void eachSpinCostsACoinAndPaysForPairsAndTriples() {
        Phone.startGame();
        Phone.newGame();
        Phone.tray(2);
        Phone.turn(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        assertEquals(35, Phone.state());
        Phone.key(Phone.LEFT_SOFT);
        assertFalse("no coin, no spin", spinning());
        assertEquals(0, Phone.at("itemCounts", 2));

        Phone.setAt("itemCounts", 2, 4);
        int paid = 0;
        // A miss raises the pair chance from 30 to 57, 84 and 111 percent: four spins pay once.
        for (int spin = 0; spin < 4 && paid == 0; spin++) {
            int coins = Phone.at("itemCounts", 2);
            Phone.key(Phone.SELECT);
            assertEquals(coins - 1, Phone.at("itemCounts", 2));
            assertEquals(3, Phone.getInt("soundIndex"));
            Phone.waitFor("the reels", () -> !spinning());
            short[][] faces = (short[][]) Phone.get(Phone.game(), "reelFaces");
            int a = faces[0][0], b = faces[1][0], c = faces[2][0];
            // Only the first row of each reel counts. Two equal leading faces pay their face value
            // minus 135, and a third equal face pays five times that; for example, faces 137, 137,
            // 137 pay 10.
            int pay = a != b ? 0 : (b == c ? 5 : 1) * (a - 135);
            assertEquals("faces " + a + " " + b + " " + c, coins - 1 + pay, Phone.at("itemCounts", 2));
            paid = pay;
        }
        assertTrue(paid > 0);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(11, Phone.state());
    }
}
