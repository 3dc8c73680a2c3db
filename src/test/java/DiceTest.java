import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each seed rolls known dice: the first number drawn is the flight's frame, then the two dice. */
public class DiceTest {

    private Phone phone;
    private GameCanvas game;

    @Before
    public void openDice() {
        phone = Phone.atMainMenu();
        game = phone.game;
        phone.openTable(2);
    }

    @After
    public void stop() {
        phone.stop();
    }

    private void roll(long seed) {
        // The seed must be set before the right soft key rolls.
        game.random = new Random(seed);
        phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the result", () -> game.dialogOpen && game.dialogArg == 3);
    }

    @Test
    public void aRollSettlesTheBetsAsTheDiceSay() {
        // The cursor starts on the pair 5 and 2, which pays 15:1; seed 144 rolls it.
        phone.bet(10);
        roll(144);
        // A stake of 10 at 15:1.
        assertEquals(100 + 10 * 15, game.credits);
        // 250 credits reach the first level: its dialog, then its preview until the right soft key.
        phone.press(Phone.FIRE);
        // dialogArg 5 is the dialog of a newly reached level.
        assertEquals(5, game.dialogArg);
        phone.press(Phone.FIRE);
        assertEquals(5, game.subState);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, game.subState);
        assertEquals(250, phone.savedCredits());
        assertEquals("the bet stays on the table", 10, game.stake);
    }

    @Test
    public void theSpecialBetRidesUntilDecidedAndOutlastsClearBets() {
        // DOWN from the starting spot reaches the special bet.
        phone.press(Phone.DOWN);
        phone.bet(5);
        roll(11); // 2 and 1: neither wins nor loses
        assertEquals(100, game.credits);
        phone.press(Phone.FIRE);
        // Neither a win nor a loss, so the special bet stays on the table.
        assertEquals(5, game.stake);
        phone.press(Phone.FIRE);
        // dialogType 0 is a message, here the refusal to edit.
        assertTrue("a riding special bet is not edited", game.dialogOpen && game.dialogType == 0);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.bet(2);
        assertEquals(7, game.stake);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.FIRE);
        assertTrue(game.dialogOpen);
        assertEquals("clear bets keeps the special bet", 5, game.stake);
        phone.press(Phone.FIRE);
        roll(104); // a double 3 pays 9:1
        // From 100 the special bet of 5 pays 9:1: 100 + 45.
        assertEquals(145, game.credits);
        phone.press(Phone.FIRE);
        Phone.waitFor("the settled special bet's message", () -> game.dialogOpen && game.dialogArg == 0);
        assertEquals("the settled special bet leaves the table", 0, game.stake);
    }

    @Test
    public void aStakeAboveTheMaximumIsRefused() {
        // A second stake of 5 would bring the table to 11, above the maximum of 10 at 100 credits.
        phone.bet(6);
        phone.press(Phone.UP);
        phone.bet(5);
        assertTrue(game.dialogOpen && game.dialogType == 0);
        assertEquals(6, game.stake);
    }
}
