/*
 * Drives the game through Phone from its main menu: choosing and changing the language, switching
 * the sound, unlocking and browsing levels in the gallery, confirming exit, the keypad credit code
 * and the error shown when an image cannot be loaded. Most tests reach the menu through
 * startAtMainMenu, while the language test starts bare because it answers the language list
 * itself. Settings are read back from the record store after each change, and @After ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private Phone phone;
    private GameCanvas game;

    private void startAtMainMenu() {
        phone = Phone.atMainMenu();
        game = phone.game;
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void theLanguageIsChosenFirstAndChangedInTheOptions() {
        // Phone.start is used instead of atMainMenu because atMainMenu answers the language list
        // with FIRE on the first entry, and this test picks the second.
        phone = Phone.start();
        game = phone.game;
        Phone.waitFor("the language list", () -> game.gameState == 2 && game.listOpen);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.toMainMenu();
        assertEquals("Optionen", game.texts[19]);
        // Phone.savedCredits reads bytes 2 to 9 of the record as one long, so the two-letter
        // language code follows at bytes 10 and 11.
        assertEquals("DE", new String(phone.savedSettings(), 10, 2, StandardCharsets.ISO_8859_1));
        // Four steps down is the options entry. Inside it, the second entry opens the language
        // list, and UP then FIRE picks English again.
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals("Options", game.texts[19]);
        assertEquals("EN", new String(phone.savedSettings(), 10, 2, StandardCharsets.ISO_8859_1));
        assertTrue("back on the options", game.listOpen && game.gameState == 2);
    }

    @Test
    public void soundIsSwitchedInTheOptionsAndSaved() {
        startAtMainMenu();
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // The list reopens after the save, so the store is read once the game is done with it.
        Phone.waitFor("the sound off", () -> game.musicMode == 0 && game.listOpen);
        // Byte 1 of the settings record is the sound switch, and 0 means off.
        assertEquals("saved", 0, phone.savedSettings()[1]);
        assertTrue("the options stay open", game.listOpen);
        // FIRE on the same entry switches the sound back on.
        phone.press(Phone.FIRE);
        Phone.waitFor("the sound on", () -> game.musicMode == 1 && game.listOpen);
        assertEquals("saved", 1, phone.savedSettings()[1]);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back on the main menu", game.listOpen);
    }

    @Test
    public void theGalleryShowsUnlockedLevelsAndTellsWhatUnlocksTheOthers() {
        startAtMainMenu();
        // A roulette win of 170 reaches 200 credits and so the first level.
        phone.openTable(0);
        // With a stake of 10 on the 17:1 split, seed 9 pays 170 and leaves 270 credits.
        game.random = new Random(9);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        phone.press(Phone.UP);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the result", () -> game.dialogOpen && game.dialogArg == 3);
        // These presses close the result and the level dialog, leave the preview, then choose the
        // table menu's exit entry and answer yes.
        phone.press(Phone.FIRE, 2);
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE, 2);
        Phone.waitFor("the main menu", () -> game.gameState == 2 && game.listOpen);
        assertEquals(0, game.unlockedLevel);

        // Three steps down opens the gallery, which is gameState 4.
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        assertEquals(4, game.gameState);
        // A locked level answers FIRE with a dialog instead of a preview.
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertTrue("the last level is locked", game.dialogOpen);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals("the first level's preview", 5, game.subState);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, game.subState);
        phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", () -> game.gameState == 2 && game.listOpen);
    }

    @Test
    public void exitAsksAndEndsTheMidletOnYes() {
        startAtMainMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(1, game.dialogType);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("no keeps the game", game.listOpen && MIDletBridge.getCurrentMIDlet() == phone.midlet);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void theCreditCodeAddsAThousandForEachHash() {
        startAtMainMenu();
        // Two hashes give 100 + 2 × 1000 = 2100.
        phone.type("1379##");
        assertEquals(2100, game.credits);
    }

    @Test
    public void aResourceThatCannotBeLoadedShowsTheErrorAndEndsOnFire() {
        startAtMainMenu();
        // Hiding the gallery's image makes it fail to load. The finally block puts it back even
        // when the wait times out, so later tests still find it.
        File thumbs = new File("target/classes/thumbs.png");
        File hidden = new File("target/classes/thumbs.hidden");
        assertTrue(thumbs.renameTo(hidden));
        try {
            phone.press(Phone.DOWN, 3);
            // FIRE is pressed directly instead of through press, and it stays held while the error
            // shows. Only a new press after the key is released ends the MIDlet.
            game.keyPressed(Phone.FIRE);
            Phone.waitFor("the error", () -> phone.midlet.display.getCurrent() instanceof Alert);
            assertEquals(game.texts[0], ((Alert) phone.midlet.display.getCurrent()).getString());
        } finally {
            hidden.renameTo(thumbs);
        }
        game.keyReleased(Phone.FIRE);
        game.keyPressed(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
