/*
 * Saves a new pet, restarts, moves the save's timestamp 30 hours back and loads it again. It
 * checks that continuing replays the missed hours on the moods and lands on the home tray.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueReplaysTheHoursSinceTheSave() throws Exception {
        Phone.startGame();
        Phone.newGame();
        Phone.saveAndQuit();
        Phone.restart();

        // the save is dated 30 hours back, as if the phone had been off since
        RecordStore store = RecordStore.openRecordStore("VPG", false);
        // The record begins with the save time as a big-endian long in its first eight bytes; it
        // is read, moved back and written back in the same byte order.
        int id = store.enumerateRecords(null, null, false).nextRecordId();
        byte[] record = store.getRecord(id);
        long savedAt = 0;
        for (int i = 0; i < 8; i++) {
            savedAt = savedAt << 8 | record[i] & 0xFF;
        }
        savedAt -= 30 * 3600000L;
        for (int i = 7; i >= 0; i--, savedAt >>= 8) {
            record[i] = (byte) savedAt;
        }
        store.setRecord(id, record, 0, record.length);
        store.closeRecordStore();

        Phone.load();
        assertEquals(4, Phone.state());
        for (int i = 0; i < 5; i++) {
            assertEquals("17 daytime hours cost 10 each", 0, Phone.at("moodLevels", i));
        }
        assertEquals(true, Phone.get(Phone.game(), "idleFlag"));
        Phone.key(Phone.SELECT);
        Phone.waitFor("the home tray", () -> Phone.state() == 7);
        assertEquals(Phone.at("levelStart", 0), Phone.getInt("targetX"));
        assertEquals("A", Phone.get(Phone.game(), "textA"));
    }
}
