/*
 * Enters walk mode through tray 5, then checks that one key moves the pet diagonally. A reward of
 * type 16 is planted on the pet's tile, and the next key press must pay 5 coins and empty both the
 * slot and its map cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void thePetWalksDiagonallyAndPicksUpCoins() {
        Phone.startGame();
        Phone.newGame();
        Phone.tray(5);
        assertEquals(19, Phone.state());
        int x = Phone.getInt("targetX");
        int y = Phone.getInt("targetY");
        // A larger targetX and a smaller targetY mean a step up and to the right.
        Phone.key(Phone.KEY_2 + 1);
        assertTrue(Phone.getInt("targetX") > x);
        assertTrue(Phone.getInt("targetY") < y);
        assertEquals("standing again once the key is up", 2, Phone.getInt("screen"));

        // Scans the 40 four-int slots from the last one down to a free one, marked by a negative
        // first field. Slot 39 starts at index 156.
        int slot = 39;
        while (Phone.at("slotData", slot * 4) >= 0) {
            slot--;
        }
        int col = Phone.getInt("tileCol");
        int row = Phone.getInt("tileRow");
        // The four fields hold the reward type, a zero, and the pet's column and row.
        Phone.setAt("slotData", slot * 4, 16);
        Phone.setAt("slotData", slot * 4 + 1, 0);
        Phone.setAt("slotData", slot * 4 + 2, col);
        Phone.setAt("slotData", slot * 4 + 3, row);
        ((long[]) Phone.get(Phone.game(), "slotTimes"))[slot] = Long.MAX_VALUE;
        byte[][] maps = (byte[][]) Phone.get(Phone.game(), "levelMaps");
        // Map cells are stored row by row, 17 wide, and hold slot + 1, so 0 means empty. Column 3,
        // row 2 is cell 37.
        maps[0][col + row * 17] = (byte) (slot + 1);
        Phone.key(Phone.KEY_2 + 7);
        assertEquals("reward 16 pays 5 coins", 5, Phone.at("itemCounts", 2));
        assertEquals(-1, Phone.at("slotData", slot * 4));
        assertEquals(0, maps[0][col + row * 17]);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(7);
    }
}
