/*
 * Starts the game as a first run and checks, on its 176 by 220 screen, the language list, FIRE
 * choosing English, the title's prompt and the main menu with 100 credits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void languageListThenTitleThenMainMenuWithHundredCredits() {
        Phone phone = Phone.start();
        GameCanvas game = phone.game;
        assertEquals(176, game.screenWidth);
        assertEquals(220, game.screenHeight);
        Phone.waitFor("the language list", () -> game.gameState == 2 && game.listOpen);
        phone.press(Phone.FIRE);
        Phone.waitFor("the title", () -> game.subState == 3);
        assertEquals("Press any key", game.texts[24]);
        phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> game.subState == 2 && game.listOpen);
        assertEquals(100, game.credits);
        assertTrue(game.texts[7].startsWith("Credits"));
    }
}
