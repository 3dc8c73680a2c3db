import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the game more than once on one record store, kept in files under a home of its own. */
public class SettingsTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void ownHome() {
        // Set before the first start, so the file record store lives in the temporary folder.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    private static Phone start() {
        // Keeps the record store in files so that a second start reads what the first saved.
        return Phone.start("--rms", "file");
    }

    @Test
    public void settingsAreReadBackByTheNextStartUnlessTheStoreIsBroken() throws Exception {
        Phone phone = start();
        Phone.waitFor("the language list", () -> phone.game.gameState == 2 && phone.game.listOpen);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.toMainMenu();
        // 100 plus 1000 for the hash: 1100.
        phone.type("1379#");
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        Phone.waitFor("the sound off", () -> phone.game.musicMode == 0);
        // The game saves in the same tick, and it ends only after that tick.
        phone.stop();

        Phone again = start();
        again.toMainMenu();
        // The German chosen before the restart is read back.
        assertEquals("Taste drücken", again.game.texts[24]);
        assertEquals(0, again.game.musicMode);
        assertEquals(1100, again.game.credits);

        // A store that does not hold exactly one record is rebuilt with the defaults.
        RecordStore store = RecordStore.openRecordStore("CXData", false);
        // A second record makes the store invalid for the next start.
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        again.stop();
        Phone rebuilt = start();
        Phone.waitFor("the language list", () -> rebuilt.game.gameState == 2 && rebuilt.game.listOpen);
        assertEquals(100, rebuilt.game.credits);
        assertEquals(1, rebuilt.game.musicMode);
        // -1 means no level unlocked.
        assertEquals(-1, rebuilt.game.unlockedLevel);
        assertEquals("Press any key", rebuilt.game.texts[24]);
        rebuilt.stop();
    }
}
