import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each seed deals known cards (player first, then dealer, twice; then hits and the dealer's draws).
 * Ranks 0..7 are two to nine, 8..10 and 12 count ten, 11 is the ace.
 */
public class BlackjackTest {

    private Phone phone;
    private GameCanvas game;

    @Before
    public void openBlackjack() {
        phone = Phone.atMainMenu();
        game = phone.game;
        phone.openTable(1);
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** Wagers 10, the most at 100 credits, on a deal the seed decides. */
    private void deal(long seed) {
        // The seed is set only once the wager dialog is open, so draws made before it do not shift
        // the deal.
        Phone.waitFor("the wager dialog", () -> game.dialogOpen && game.dialogType == 2);
        game.random = new Random(seed);
        // Four presses set the wager to 10, as checked below.
        phone.press(Phone.UP, 4);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(10, game.stake);
    }

    private void waitForResult() {
        Phone.waitFor("the result", () -> game.dialogOpen && game.dialogArg == 3);
    }

    @Test
    public void standLetsTheDealerDrawToSeventeenThenSettles() {
        // 20 beats 19 and a win pays 1:1: 100 + 10.
        deal(56); // player 10 + 10, dealer 2 + 5 draws 6 and 6: 19
        phone.press(Phone.SOFT_RIGHT);
        waitForResult();
        assertEquals(110, game.credits);
        phone.press(Phone.FIRE);
        // dialogArg 4 is the next wager; credits are saved by the time it opens.
        Phone.waitFor("the next wager", () -> game.dialogOpen && game.dialogArg == 4);
        assertEquals(110, phone.savedCredits());
    }

    @Test
    public void goingOverTwentyOneBustsAtOnce() {
        deal(5); // player 6 + 10 hits 6
        phone.press(Phone.FIRE);
        waitForResult();
        assertEquals(90, game.credits);
        // subState 2 follows a bust without the dealer's turn.
        assertEquals("the dealer does not play", 2, game.subState);
    }

    @Test
    public void aNaturalPaysThreeToTwo() {
        deal(2); // player ace + 10, dealer 10 + 8
        phone.press(Phone.SOFT_RIGHT);
        waitForResult();
        // 3:2 on 10 pays 15.
        assertEquals(115, game.credits);
    }

    @Test
    public void doubleDownDoublesTheStakeForOneCard() {
        // 20 beats 17 on a stake of 20: 100 + 20.
        deal(7); // player 4 + 6 doubles and gets 10, dealer 5 + ace draws 8 and 3: 17
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(20, game.stake);
        waitForResult();
        assertEquals(120, game.credits);
    }

    @Test
    public void insurancePaysOnlyOnADealerNatural() {
        deal(19); // player 10 + 5, dealer ace + 10
        // The insurance costs half the stake and is taken at once: 100 - 10 - 5 = 85.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(85, game.shownCredits);
        phone.press(Phone.SOFT_RIGHT);
        waitForResult();
        // 85, then the insurance returns its 5 and wins 10: 100.
        assertEquals("the stake is lost, the insurance pays twice its cost", 100, game.credits);
        phone.press(Phone.FIRE);
        deal(6); // player 3 + 5, dealer ace + 4 draws ace, 6 and 10: bust
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT);
        waitForResult();
        // From 100: the stake wins 10 and the insurance of 5 is lost: 105.
        assertEquals("the stake wins, the insurance is lost", 105, game.credits);
    }

    @Test
    public void doublingAfterInsuranceKeepsTheInsuranceStake() {
        deal(257); // player 6 + 5 doubles and gets 10, dealer ace + 10
        phone.press(Phone.RIGHT, 2);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        // Stake 10, insurance 5 and the doubling 10 are all taken: 100 - 25 = 75.
        assertEquals(75, game.shownCredits);
        waitForResult();
        assertEquals("the doubled stake is lost, the insurance of 5 pays 10", 90, game.credits);
        phone.press(Phone.FIRE);
        deal(452); // player 3 + 7 doubles and gets 10, dealer ace + 2 draws 6: 19
        phone.press(Phone.RIGHT, 2);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        waitForResult();
        // From 90: 90 - 25 + 40 for the doubled win = 105.
        assertEquals("the doubled stake wins, the insurance is lost", 105, game.credits);
    }

    @Test
    public void quittingMidRoundLosesTheStakeAndTheInsurance() {
        // Seed 19 again gives the dealer an ace, so insurance is offered; 100 - 10 - 5 is kept on
        // quitting.
        deal(19);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> game.gameState == 2 && game.listOpen);
        assertEquals(85, game.credits);
    }
}
