/*
 * Runs one blackjack table on the shared GameCanvas, with hand 0 as the dealer and hand 1 as the
 * user. start loads the images, allocates both hands and calls resetRound, which opens the wager
 * dialog. handleAction with dialog 4 takes the chosen value as game.stake and deals the opening
 * cards. update is polled every frame and dispatches on game.subState: on the user's turn it moves
 * the cursor and runs hit, double down and insurance; on the dealer's turn it draws on a timer and
 * settles the round. paint draws from the same fields, and game.stake, credits, shownCredits and
 * winnings are shared with the canvas throughout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene: Blackjack.
 */
public class BlackjackScene implements Scene {
    /** State: User's turn. */
    private static final int STATE_USER = 2;
    /** State: Dealer's turn. */
    private static final int STATE_DEALER = 3;
    /** State: Splash screen. */
    private static final int STATE_SPLASH = 5;
    
    /** Button available: Hit. */
    private static final int BUTTON_HIT = 0;
    /** Button available: Double down. */
    private static final int BUTTON_DOUBLE_DOWN = 1;
    /** Button available: Insurance. */
    private static final int BUTTON_INSURANCE = 2;

    /** Select time. */
    private static final int SELECT_TICK = 16;
    /** Dealer move time. */
    private static final int DEALER_TIME = 24;
    
    /**
     * Shared canvas that owns the credits, stake, input flags, dialogs and the random source this
     * scene reads and writes.
     */
    public GameCanvas game;
    /**
     * playerActive is true while a wager is in play and false once a round is settled, so
     * drawTable shows winnings instead of the stake. The two soft-key flags gate the menu and
     * stand actions. cursorVisible drives the blink of the selected button. doubleDownPending
     * holds back the doubled card until the next update.
     */
    private boolean playerActive, leftButtonEnabled, rightButtonEnabled,
    cursorVisible, doubleDownPending, insured;
    /**
     * selectedIndex is -1 when no button can be chosen, and input on the buttons is then ignored.
     * frameTimer counts frames both for the cursor blink and for the dealer's drawing delay.
     */
    private int buttonY, menuIds[], selectedIndex, frameTimer;
    /** The wager when insurance was taken; the insurance stake is half of it. */
    private long insuredWager;
    /**
     * Pixel widths of the three button sprites, laid side by side in the button image in index
     * order.
     */
    private int buttonWidths[];
    private boolean buttonEnabled[];
    /**
     * Two Vectors of Card: index 0 is the dealer, index 1 is the user.
     */
    private Vector hands[];
    /**
     * A null entry hides that hand's total tooltip. The dealer's total stays null until the
     * dealer's turn begins, so it is not revealed early.
     */
    private String handTotals[];
    /** Table image. */
    private Image tableImage;
    /** Buttons image. */
    private Image buttonImage, cardImage, labelImage, symbolImage;
    
    /**
     * Constructor.
     * @param gameCanvas game canvas
     */
    public BlackjackScene(GameCanvas gameCanvas) {
        game = gameCanvas;
    }
    
    /**
     * The hands and totals must be allocated before resetRound, which clears them, and subState is
     * set first so paint and update start on the user's turn.
     */
    public final void start() {
        playerActive = true;
        rightButtonEnabled = true;
        leftButtonEnabled = true;
        // The same array is handed to the in-game list and to toggleSoundItem, so the music entry
        // can be refreshed in place.
        menuIds = new int[]{22, 17, 15};
        game.toggleSoundItem(menuIds);
        tableImage = game.loadImage(tableImage, "/b_table.png");
        buttonImage = game.loadImage(buttonImage, "/b_buttons.png");
        cardImage = game.loadImage(cardImage, "/b_cards.png");
        labelImage = game.loadImage(labelImage, "/b_clab.png");
        symbolImage = game.loadImage(symbolImage, "/b_csym.png");
        // No button is selectable until dealInitialCards enables some.
        selectedIndex = -1;
        cursorVisible = false;
        
        hands = new Vector[2];
        hands[0] = new Vector(12);
        hands[1] = new Vector(12);
        handTotals = new String[2];
        
        buttonWidths = new int[3];
        buttonEnabled = new boolean[3];
        buttonWidths[0] = 26;
        buttonWidths[1] = 51;
        buttonWidths[2] = 68;
        // Places the button row above the 20-pixel bottom bar, with a 1-pixel gap for the
        // 14-pixel-high buttons.
        buttonY = game.screenHeight - 20 - 1 - 14;
        
        game.subState = STATE_USER;
        resetRound();
        game.playIngameMusic();
    }
    
    @Override
    public void paint(Graphics g) {
        // The table and the dealer's turn share one layout; the only visible difference is that
        // drawHand reveals the dealer's later cards once the state is no longer STATE_USER.
        switch (game.subState) {
            case STATE_USER:
            case STATE_DEALER: {
                g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawButtons(g);
                for (int h = 0; h < 2; h++) {
                    int x = drawHand(g, h);
                    if (handTotals[h] != null) {
                        // Puts the total just right of the last card, at x + 28. It clamps to the
                        // screen edge when fewer than 56 pixels remain, and sits 10 pixels below
                        // the hand's top.
                        game.drawTooltip(g,
                                (x + 56 < game.screenWidth?
                                x + 28
                                : game.screenWidth), (h == 0? 53 : 132) + 10,
                                0, 0, handTotals[h], null);
                    }
                }
                // Three chips of the same graphic are drawn as a small stack near the table while
                // insurance is active.
                if (insured) {
                    final int offset = 5;
                    // Picks the chip graphic by digit count of the insurance stake.
                    short digit = game.decimalMagnitude(insuredWager >> 1);
                    game.drawImageClip(g, game.chipsImage,
                            digit * 11, 0, 11,
                            11, 93, 122 - offset);
                    game.drawImageClip(g, game.chipsImage,
                            digit * 11, 0, 11,
                            11, 104, 122 - offset);
                    game.drawImageClip(g, game.chipsImage,
                            digit * 11, 0, 11,
                            11, 104 - offset, 111);
                }                
                drawTable(g);
                break;
            }
            case STATE_SPLASH: {
                // Play splash.
                game.drawSplash(g);
                break;
            }
        }
    }
    
    /**
     * Draw available bet buttons.
     * @param g graphics
     */
    private final void drawButtons(Graphics g) {
        // sx walks the sprite strip across all three buttons, enabled or not, so each button keeps
        // its own source column. tx only advances over the buttons that are drawn.
        int sx = 0, ww = 0, bc = 0;
        for (int b = 0; b < 3; b++) {
            if (buttonEnabled[b]) {
                ww += buttonWidths[b];
                bc++;
            }
        }
        // Centres the enabled buttons with 2-pixel gaps. Example on a 176-pixel screen with all
        // three enabled: total width is 26 + 51 + 68 = 145 and the gaps add 4, so the row starts
        // at (176 - 149) / 2 = 13.
        int tx = (game.screenWidth - ww - (bc - 1) * 2) >> 1;
        for (int b = 0; b < 3; b++) {
            if (buttonEnabled[b]) {
                // The selected button uses the lower sprite row (y 14) only while the blink is in
                // its visible phase.
                game.drawImageClip(g, buttonImage, sx, (b == selectedIndex) && cursorVisible? 14 : 0, buttonWidths[b], 14, tx, buttonY);
                tx += buttonWidths[b] + 2;
            }            
            sx += buttonWidths[b];
        }
    }
    
    /**
     * Draw specific hand.
     * @param g graphics
     * @param h hand id
     * @return current x offset
     */
    private final int drawHand(Graphics g, int h) {
        boolean cardVisible;
        int tx = 0, hx = 53, hy = 53;
        
        // Both hands share x 53; only the row differs, 53 for the dealer and 132 for the user.
        if (h == 0) {
            hx = 53;
            hy = 53;
        } else {
            hx = 53;
            hy = 132;
        }
        int cc = hands[h].size();
        for (int c = 0; c < cc; c++) {
            // While the user is still playing, every dealer card after the first is drawn face
            // down.
            if ((h == 0) && (c > 0) && (game.subState == STATE_USER)) {
                cardVisible = false;
            } else {
                cardVisible = true;
            }
            // Cards overlap by 13 pixels. Every card except the last is marked as overlapped so
            // only its top-left corner marks are drawn.
            drawCard(g, (Card) hands[h].elementAt(c), hx + tx, hy, cardVisible, c < cc -1);
            tx += 13;
        }
        // Returns the left x plus 13 per card, which the caller uses to anchor the total tooltip.
        return hx + tx;
    }
    
    /** Draw specific card.
     * @param g graphics
     * @param card card
     * @param x x offset
     * @param y y offset
     * @param visible is card visible
     * @param overlap is card overlapped
     */
    private final void drawCard(Graphics g, Card card, int x, int y,
            boolean visible, boolean overlap) {
        // A face-down card uses the second 28-pixel frame of the card image, and nothing else is
        // drawn on it.
        game.drawImageClip(g, cardImage, visible?
                0 : 28, 0,
                28, 36, x, y);
        if (visible) {
            // Rank 12 is the ten and is drawn with two labels.
            if (card.rank != 12) {
                // Rank labels are 5 pixels wide at column 5 × (rank + 2). Suits 0 and 1 use label
                // row 0 and suits 2 and 3 use row 7. The mirrored bottom-right labels sit 14 rows
                // lower.
                game.drawImageClip(g, labelImage, 5 * (card.rank + 2),
                        (card.suit < 2)? 0
                        : 7, 5,
                        7, x + 2
                        + 2, y + 2);
                if (!overlap) {
                    game.drawImageClip(g, labelImage, 5 * (card.rank + 2), 14 + ((card.suit < 2)? 0
                    : 7), 5,
                    7, x + 28
                    - 2 - 2
                    - 5, y + 36
                    - 2 - 7);
                }
            } else {
                // The ten is built from two glyphs side by side, at label columns 5 and 0, at both
                // corners.
                game.drawImageClip(g, labelImage, 5,
                        (card.suit < 2)? 0 : 7,
                        5, 7,
                        x + 2, y + 2);
                game.drawImageClip(g, labelImage, 0, (card.suit < 2)? 0
                : 7, 5,
                7, x + 2
                + 5, y + 2);
                if (!overlap) {
                    game.drawImageClip(g, labelImage, 5,
                            14 + ((card.suit < 2)? 0
                            : 7), 5,
                            7, x + 28
                            - 2 - 5, y + 36
                            - 2 - 7);
                    game.drawImageClip(g, labelImage, 0,
                            14 + ((card.suit < 2)? 0
                            : 7), 5,
                            7, x + 28
                            - 2 - 10,
                            y + 36 - 2 - 7);
                }
            }
            // The suit symbol is a 9×8 sprite at column suit × 9. Row 0 is used for the top-left
            // corner and row 8 for the bottom-right one.
            game.drawImageClip(g, symbolImage, card.suit * 9,
                    0, 9, 8, x
                    + 2, y
                    + 4 + 7);
            if (!overlap) {
                game.drawImageClip(g, symbolImage, card.suit * 9,
                        8, 9,
                        8, x + 28
                        - 2 - 9, y + 36
                        - 4 - 7 - 8);
            }
        }
    }

    /**
     * Draw the top and bottom bars with soft keys, balance and wager.
     * @param g graphics
     */
    private final void drawTable(Graphics g) {
        // The top bar comes from the first 46 rows of the GUI image and the bottom bar from a
        // 20-row strip starting at row 41.
        game.drawImageClip(g, game.guiImage, 0, 0, 208,
                46, 0, 0);
        game.drawImageClip(g, game.guiImage, 0, 41, 208,
                20, 0, game.screenHeight - 20);
        // Soft-key labels are hidden while a dialog or list is on screen, and each label also
        // follows its own enable flag.
        if ((!game.dialogOpen) && (!game.listOpen)) {
            if (leftButtonEnabled) {
                game.font.drawString(g, 3, game.screenHeight - 20
                        + 8, (byte) 0,
                        game.texts[10]);
            }
            if (rightButtonEnabled) {
                game.font.drawString(g, game.screenWidth - 3,
                        game.screenHeight - 20
                        + 8, (byte) 1,
                        game.texts[48]);
            }
        }
        game.drawNumber(g, game.shownCredits,
                29,
                9, 70,
                1);
        game.font.drawString(g, 63, 28,
                (byte) 2, game.texts[7]);
        // During play this slot shows the stake. After settlement, playerActive is false and it
        // shows the winnings, with a matching label.
        game.drawNumber(g, playerActive? game.stake : game.shownWinnings,
                110, 9,
                70, 1);
        game.font.drawString(g, 145,
                28,
                (byte) 2,
                game.texts[playerActive?
                        8 : 9]);
    }

    @Override
    public final void release() {
        // Drops only the scene's own images; start loads them again, so start must run before the
        // next paint.
        tableImage = null;
        buttonImage = null;
        cardImage = null;
        labelImage = null;
        symbolImage = null;
    }
    
    /**
     * Reset round: Ask for the wager.
     */
    private final void resetRound() {
        // Clears both totals and hands and sets the stake to 0. handleAction relies on a zero
        // stake to tell that no wager is active.
        handTotals[1] = null;
        handTotals[0] = null;
        hands[1].removeAllElements();
        hands[0].removeAllElements();
        game.stake = 0;
        // shownCredits holds the balance on display; it equals credits until a wager is chosen.
        game.shownCredits = game.credits;
        doubleDownPending = false;
        insured = false;
        // Below 2 credits no wager can be offered. A balance of 0 opens dialog 1, which
        // handleAction answers by restoring 100 credits. A balance of 1 opens dialog 2, the same
        // id used for quitting.
        if (game.credits < 2) {
            game.showDialog(0, game.credits > 0? 2
                    : 1, game.texts[game.credits > 0?
                        25 : 26],
                        2, true);
        } else {
            game.evenStep = true;
            game.minValue = game.getMinStep();
            // The wager is bounded by the canvas step limits and by the balance. Example: with 30
            // credits and a step maximum of 50, the most that can be bet is 30.
            game.maxValue = Math.min(game.getMaxStep(), game.credits);
            game.showDialog(2, 4, game.texts[34], 2, true);
        }
    }
    
    /**
     * Deal the opening cards.
     */
    private final void dealInitialCards() {
        // Deals alternately, user then dealer, twice, so each hand ends with two cards.
        for (int h = 0; h < 2; h++) {
            dealCard(1);
            dealCard(0);
        }
        cursorVisible = true;
        frameTimer = 0;
        int hv = handValue(1);
        // A two-card 21 leaves nothing to hit, so the user can only stand. Doubling is offered
        // only on a first total of 9 to 11. Insurance is offered only when the dealer's first,
        // face-up card has rank 11, the ace as valued by cardValue.
        buttonEnabled[BUTTON_HIT] = hv != 21;
        buttonEnabled[BUTTON_DOUBLE_DOWN] = (hv >= 9) && (hv <= 11);
        buttonEnabled[BUTTON_INSURANCE] = ((Card) hands[0].elementAt(0)).rank == 11;
        selectFirstEnabled();
        handTotals[1] = String.valueOf(hv);
    }
    
    /**
     * Select the first enabled button, or none.
     */
    private final void selectFirstEnabled() {
        selectedIndex = -1;
        int b = 0;
        // The continue skips the increment and ends the loop because selectedIndex is no longer
        // -1. If no button is enabled, the index stays -1.
        while ((selectedIndex == -1) && (b < 3)) {
            if (buttonEnabled[b]) {
                selectedIndex = b;
                continue;
            }
            b++;
        }
    }
    
    public final boolean update() {
        switch (game.subState) {
            case STATE_USER: {
                // Soft left opens list 2, the in-game menu, and disables itself until
                // handleMenuSelect answers, so the list is not reopened every frame.
                if (leftButtonEnabled && game.softLeftPressed) {
                    game.showList(2, null, menuIds, 0, true, true);
                    leftButtonEnabled = false;
                    return true;
                } else {
                    return updateSelection();
                }
            }
            case STATE_DEALER: {
                return playDealer();
            }
            case STATE_SPLASH: {
                return checkRoundEnd();
            }
        }
        return false;
    }
    
    /**
     * Leave the splash screen on soft right.
     * @return updated screen
     */
    private final boolean checkRoundEnd() {
        // The flag is cleared on use so the same press does not also count on the betting screen
        // that follows.
        if (game.softRightPressed) {
            game.softRightPressed = false;
            game.previewImage = null;
            returnToBetting();
            return true;
        }
        return false;
    }
    
    /**
     * Update user's hand with possible deal.
     * @return updated screen
     */
    private final boolean updateSelection() {
        boolean u = false;
        final int oIndex = selectedIndex;
        
        // A double down confirmed on the previous update deals exactly one card here. If that card
        // does not bust, play passes straight to the dealer. On a bust, dealToUser has already
        // settled the round and shown its dialog.
        if (doubleDownPending) {
            doubleDownPending = false;
            selectedIndex = -1;
            cursorVisible = true;
            frameTimer = 0;
            if (dealToUser()) {
                beginDealerTurn();
            }
            return true;
        }
        
        frameTimer++;
        // Toggles the cursor every 16 frames, so the selected button blinks.
        if (frameTimer >= SELECT_TICK) {
            frameTimer = 0;
            cursorVisible = !cursorVisible;
            u = true;
        }
        if ((selectedIndex != -1) && game.leftPressed) {
            game.leftPressed = false;
            // Moves left with wrap-around from 0 to 2, skipping disabled buttons. The blink
            // restarts only when the selection actually changed.
            do {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 2;
                }
            } while (!buttonEnabled[selectedIndex]);
            if (selectedIndex != oIndex) {
                cursorVisible = true;
                frameTimer = 0;
                u = true;
            }
        } else if ((selectedIndex != -1) && game.rightPressed) {
            game.rightPressed = false;
            do {
                selectedIndex++;
                if (selectedIndex > 2) {
                    selectedIndex = 0;
                }
            } while (!buttonEnabled[selectedIndex]);
            if (selectedIndex != oIndex) {
                cursorVisible = true;
                frameTimer = 0;
                u = true;
            }
        } else if ((selectedIndex != -1) && game.firePressed) {
            game.firePressed = false;
            switch (selectedIndex) {
                case BUTTON_HIT: {
                    // The result is ignored: a bust is settled inside dealToUser, and otherwise
                    // the user keeps choosing.
                    dealToUser();
                    u = true;
                    break;
                }
                case BUTTON_DOUBLE_DOWN: { // Double down.
                    // Doubling needs credits to cover twice the current wager plus any insurance
                    // already taken.
                    if ((game.credits - (game.stake << 1)
                    - (insured? insuredWager >> 1 : 0)) < 0) {
                        game.showDialog(0, 0,
                                game.texts[25],
                                2, true);
                    } else {
                        // Only the displayed balance changes now; credits is adjusted when the
                        // round is settled.
                        game.stake <<= 1;
                        game.shownCredits = game.credits - game.stake
                        - (insured? insuredWager >> 1 : 0);
                        buttonEnabled[BUTTON_DOUBLE_DOWN] = false;
                        doubleDownPending = true;
                    }
                    u = true;
                    break;
                }
                default: { // Insurance.
                    // Insurance costs half the stake, so the balance must cover 1.5 times the
                    // stake. Example: a stake of 10 needs at least 15 credits.
                    if ((game.credits - game.stake
                    - (game.stake >> 1)) < 0) {
                        game.showDialog(0, 0,
                                game.texts[25],
                                2, true);
                    } else {
                        game.shownCredits = game.credits - game.stake
                        - (game.stake >> 1);
                        buttonEnabled[BUTTON_INSURANCE] = false;
                        insured = true;
                        // The wager is recorded at the moment insurance is bought, so a later
                        // double down does not change the insurance stake.
                        insuredWager = game.stake;
                        selectFirstEnabled();
                    }
                    u = true;
                    break;
                }
                
            }
        } else if (rightButtonEnabled && game.softRightPressed) {
            beginDealerTurn();
            u = true;
        }
        return u;
    }
    
    /**
     * Deal a card to the user's hand.
     * @return user still active
     */
    private final boolean dealToUser() {
        // Any extra card ends the chance to double down or buy insurance.
        buttonEnabled[BUTTON_INSURANCE] = buttonEnabled[BUTTON_DOUBLE_DOWN] = false;
        dealCard(1);
        int hv = handValue(1);
        // Hit is disabled at exactly 21; the user can then only stand with soft right.
        if (hv == 21) {
            buttonEnabled[BUTTON_HIT] = false;
        }
        selectFirstEnabled();
        handTotals[1] = String.valueOf(hv);
        if (hv > 21) {
            for (int b = 0; b < 3; b++) {
                buttonEnabled[b] = false;
            }
            // A bust loses at once: the stake and any insurance stake are taken from credits.
            // Dialog 3 follows, and the dealer's hand is never played.
            game.credits = game.shownCredits = game.credits - game.stake
            - (insured? insuredWager >> 1 : 0);
            game.showDialog(0, 3,
                    game.texts[49] + hv
                    + game.texts[50],
                    3, true);
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Prepare for dealer's turn.
     */
    private final void beginDealerTurn() {
        // Clears the stand press and disables both soft keys and all buttons, so nothing the user
        // does affects the dealer's turn.
        game.softRightPressed = false;
        rightButtonEnabled = leftButtonEnabled = false;
        for (int b = 0; b < 3; b++) {
            buttonEnabled[b] = false;
        }
        frameTimer = 0;
        // Setting the dealer total, together with the state change, reveals the dealer's hand,
        // because drawHand stops hiding cards outside STATE_USER.
        handTotals[0] = String.valueOf(handValue(0));
        game.subState = STATE_DEALER;
    }
    
    /**
     * Dealer's turn: draws below 17, then settles the round.
     * @return updated screen
     */
    private final boolean playDealer() {
        frameTimer++;
        // Waits 24 frames between dealer actions so each drawn card is visible before the next.
        if (frameTimer < DEALER_TIME) {
            return false;
        } else {
            frameTimer = 0;
            int dv = handValue(0);
            // The dealer draws below 17 and stands on 17 or more. handValue counts an ace as 11
            // when that does not bust, so ace plus six (17) stands.
            if (dv < 17) {
                dealCard(0);
                handTotals[0] = String.valueOf(handValue(0));
                return true;
            } else {
                boolean dB = isBlackjack(0);
                // 0: dealer wins, 1: user wins, 2: push.
                int winner = 2;
                if (dv > 21) {
                    winner = 1;
                } else {
                    int uv = handValue(1);
                    if (uv > dv) {
                        winner = 1;
                    } else if (uv < dv) {
                        winner = 0;
                    } else /* uv == dv */ if (dv == 21) {
                        boolean uB = isBlackjack(1);
                        if (uB & !dB) {
                            winner = 1;
                        } else if (dB & !uB) {
                            winner = 0;
                        }
                    }
                }
                game.shownWinnings = game.winnings = 0;
                // From here drawTable shows winnings instead of the stake.
                playerActive = false;
                // Insurance settles apart from the main bet. Without a dealer natural, half the
                // insured wager is lost; with one, the insured wager is paid back, which is twice
                // the half-wager stake.
                if (insured) {
                    if (!dB) {
                        game.credits -= insuredWager >> 1;
                    } else {
                        game.credits += insuredWager;
                        game.shownWinnings = game.winnings = insuredWager;
                    }
                }
                switch (winner) {
                    case 0: {
                        // On a loss to a dealer natural with insurance, the insurance payout was
                        // already added to credits. Winnings are zeroed for display only. Example:
                        // a stake of 10, insured on 10, gives +10 then -10 for a net of 0.
                        game.credits = game.shownCredits = game.credits - game.stake;
                        if (insured && dB) {
                            game.shownWinnings = game.winnings = 0;
                            game.showDialog(0, 3,
                                    game.texts[52],
                                    2, true);
                        } else {
                            game.showDialog(0, 3,
                                    game.texts[33],
                                    2, true);
                        }
                        break;
                    }
                    case 1: {
                        if (isBlackjack(1)) {
                            // A natural pays 3:2 with integer division. Example: a wager of 5 pays
                            // 7, not 7.5. The sum is added to any insurance payout already in
                            // winnings.
                            game.winnings += game.stake * 3 / 2;
                        } else {
                            game.winnings += game.stake;
                        }
                        // Credits rise by the whole of winnings, including any insurance payout
                        // set above.
                        game.credits = game.shownCredits = game.credits + game.winnings;
                        game.shownWinnings = game.winnings;
                        game.showDialog(0, 3,
                                game.texts[31]
                                + game.winnings + game.texts[32],
                                2, true);
                        break;
                    }
                    default: {
                        // A push leaves credits as they are after insurance, and shownCredits is
                        // brought back in line with them.
                        game.shownCredits = game.credits;
                        if (insured && dB) {
                            game.showDialog(0, 3,
                                    game.texts[53] + game.winnings
                                    + game.texts[54],
                                    2, true);
                        } else {
                            game.showDialog(0, 3,
                                    game.texts[51],
                                    2, true);
                        }
                        break;
                    }
                }
                // Each branch opens dialog 3, whose answer in handleAction either advances the
                // level or returns to betting.
                return true;
            }
        }
    }
    
    /**
     * Deal a card not yet used up in both hands.
     * @param h target hand (0 == dealer)
     */
    private final void dealCard(int h) {
        Card c;
        do {
            // Picks a random rank 0 to 12 and suit 0 to 3. Math.abs is needed because the
            // remainder of a negative int is negative.
            c = new Card((byte) Math.abs(game.random.nextInt()
                    % 13), (byte) Math.abs(game.random.nextInt()
                    % 4));
        } while ((countMatching(0, c) + countMatching(1, c))
        >= 6);
        hands[h].addElement(c);
    }
    
    /**
     * Hand value
     * @param h hand id
     * @return current hand value
     */
    private final int handValue(int h) {
        int v = 0, aces = 0;
        int cc = hands[h].size();
        for (int c = 0; c < cc; c++) {
            byte rank = ((Card) hands[h].elementAt(c)).rank;
            v += cardValue(rank);
            if (rank == 11) {
                aces++;
            }
        }
        // Aces start at 11 and drop to 1, one at a time, only while the total is over 21. Example:
        // ace, ace, nine sums to 31, drops to 21 after one ace, and stops.
        while ((aces > 0) && (v > 21)) {
            aces--;
            v -= 10;
        }
        return v;
    }
    
    /**
     * Is hand Blackjack?
     * @param h hand id
     * @return has Blackjack
     */
    private final boolean isBlackjack(int h) {
        // Only a two-card 21 counts as a natural; a 21 reached with more cards does not.
        if (hands[h].size() != 2) {
            return false;
        } else {
            return handValue(h) == 21;
        }
    }
    
    /**
     * Card value
     * @param rank card rank
     * @return value
     */
    private final int cardValue(int rank) {
        // Ranks 0 to 7 are worth 2 to 9, ranks 8 to 10 are worth 10 and rank 11 is worth 11. Any
        // other rank, including 12, falls through to 10.
        switch (rank) {
            case 0: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 5;
            }
            case 4: {
                return 6;
            }
            case 5: {
                return 7;
            }
            case 6: {
                return 8;
            }
            case 7: {
                return 9;
            }
            case 8:
            case 9:
            case 10: {
                return 10;
            }
            case 11: {
                return 11;
            }
        }
        return 10;
    }
    
    /**
     * Count matching cards.
     * @param h hand id
     * @param c source card
     * @return matching count
     */
    private final int countMatching(int h, Card c) {
        int con = 0;
        int cc = hands[h].size();
        Card card;
        for (int o = 0; o < cc; o++) {
            card = (Card) hands[h].elementAt(o);
            // A match needs both rank and suit, so the count is per exact card.
            if ((card.rank == c.rank) && (card.suit == c.suit)) {
                con++;
            }
        }
        return con;
    }
    
    /**
     * Returns to betting mode.
     */
    private final void returnToBetting() {
        // Re-enables both soft keys and playerActive before resetRound opens the next wager
        // dialog.
        leftButtonEnabled = true;
        rightButtonEnabled = true;
        game.subState = STATE_USER;
        playerActive = true;
        resetRound();
    }
    
    public void handleAction(int dialogId, boolean confirmed) {
        switch (dialogId) {
            case 1: {
                // Dialog 1 appears only at a balance of 0, and restores both the real and the
                // displayed balance to 100.
                this.game.credits = 100;
                this.game.shownCredits = 100;
                resetRound();
                break;
            }
            case 2: {
                if (confirmed) {
                    // Quitting mid-round loses the active wager and any insurance; stake is 0
                    // between rounds.
                    if (game.stake != 0) {
                        game.credits -= game.stake
                        + (insured? insuredWager >> 1 : 0);
                    }
                    game.endGame();
                }
                break;
            }
            case 3: {
                if (game.updateLevel()) {
                    game.showDialog(0, 5,
                            game.texts[38],
                            2, true);
                } else {
                    returnToBetting();
                }
                break;
            }
            // Confirming the wager takes game.value as the stake and deals the opening cards.
            // Cancelling the wager dialog ends the game.
            case 4: {
                if (confirmed) {
                    game.stake = game.value;
                    game.shownCredits = game.credits - game.stake;
                    dealInitialCards();
                } else {
                    game.endGame();
                }
                break;
            }
            case 5: {
                // Dialog 5 is opened only after updateLevel reports true in the dialog 3 branch
                // above.
                game.loadPreview(game.unlockedLevel);
                break;
            }
        }
    }
    
    public final void handleMenuSelect(int listId, int item, boolean confirmed) {
        switch (listId) {
            case 2: {
                // Re-enabled on every answer from list 2, confirmed or not, undoing the lock set
                // when the list was opened.
                leftButtonEnabled = true;
                if (confirmed) {
                    switch (item) {
                        case 15: {
                            // Opens dialog 2, whose confirmation in handleAction charges any
                            // active wager before ending the game.
                            game.showDialog(1, 2,
                                    game.texts[55]
                                    + game.texts[35],
                                    2, true);
                            break;
                        }
                        case 17: {
                            game.showDialog(0, 0,
                                    game.texts[47],
                                    2, true);
                            break;
                        }
                        case 22:
                        case 23: {
                            // Switches music between modes 1 and 0, refreshes the menu entry,
                            // saves the setting and keeps the list marked open after the toggle.
                            if (game.musicMode == 1) {
                                game.musicMode = 0;
                                game.stopMusic();
                            } else {
                                game.musicMode = 1;
                                game.playIngameMusic();
                            }
                            game.toggleSoundItem(menuIds);
                            game.saveSettings();
                            game.listOpen = true;
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
}
