/*
 * Opens the roulette table, the first main-menu entry, before each test. The tests check how bets
 * are placed, refused, edited, cleared and settled, through stake, value, credits, dialogs and the
 * saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RouletteTest {

    private Phone phone;
    private GameCanvas game;

    @Before
    public void openRoulette() {
        phone = Phone.atMainMenu();
        game = phone.game;
        phone.openTable(0);
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void spinSettlesTheBetsAsTheWinningNumberSays() {
        // The cursor starts on the split of 17 and 20, which pays 17:1; seed 9 spins 17.
        game.random = new Random(9);
        // Takes the first int of a fresh Random(9), modulo 37 and made positive, to show that the
        // seed yields 17.
        assertEquals(17, Math.abs(new Random(9).nextInt() % 37));
        // FIRE opens the number dialog, LEFT moves to the tens digit and UP raises it to 1, so
        // SOFT_LEFT places 10.
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        phone.press(Phone.UP);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(10, game.stake);
        phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the result", () -> game.dialogOpen && game.dialogArg == 3);
        assertEquals(100 + 10 * 17, game.credits);
        // 270 credits reach the first level: its dialog, then its preview until the right soft key.
        phone.press(Phone.FIRE);
        assertEquals(5, game.dialogArg);
        phone.press(Phone.FIRE);
        assertEquals(5, game.subState);
        assertEquals(0, game.unlockedLevel);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, game.subState);
        // The credits are saved once the preview closes.
        assertEquals(270, phone.savedCredits());
        assertEquals("the bet stays on the table", 10, game.stake);
    }

    @Test
    public void theMenuClearsTheBetsAndLeavesWithTheCreditsKept() {
        phone.bet(3);
        // SOFT_LEFT opens the table menu, and FIRE on its first entry clears the bets.
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.FIRE);
        assertEquals(0, game.stake);
        // UP then FIRE picks exit, which asks first (dialogType 1). FIRE answers yes, and the
        // cleared stake is back in the credits.
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(1, game.dialogType);
        phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> game.gameState == 2 && game.listOpen);
        assertEquals(100, game.credits);
    }

    @Test
    public void aBetThatCompletesACoveringSetIsRefused() {
        phone.press(Phone.LEFT, 4);
        phone.press(Phone.DOWN);
        phone.bet(1); // black
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT, 6);
        phone.press(Phone.UP); // red
        // With black already held, FIRE on red opens a message (dialogType 0) instead of the
        // number dialog. Closing it leaves the stake at 1.
        phone.press(Phone.FIRE);
        assertTrue(game.dialogOpen);
        assertEquals(0, game.dialogType);
        phone.press(Phone.FIRE);
        assertFalse(game.dialogOpen);
        assertEquals(1, game.stake);
    }

    @Test
    public void aStakeAboveTheMaximumIsRefused() {
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        // Two steps up on the tens digit give 20, which is above the maximum.
        phone.press(Phone.UP, 2);
        assertEquals(20, game.value);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(game.dialogOpen);
        assertEquals(0, game.dialogType);
        assertEquals(0, game.stake);
    }

    @Test
    public void aBetIsEditedAndRemovedWithZero() {
        phone.bet(5);
        // A second bet on the same spot adds to the first: 5 + 2 = 7.
        phone.bet(2);
        assertEquals(7, game.stake);
        phone.press(Phone.FIRE);
        // Seven steps down from 7 bring the dialog to 0, and placing 0 takes the bet off.
        phone.press(Phone.DOWN, 7);
        assertEquals(0, game.value);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, game.stake);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("playing without a stake is refused", game.dialogOpen && game.dialogType == 0);
    }
}
