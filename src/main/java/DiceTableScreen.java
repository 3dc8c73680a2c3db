/*
 * Runs a two-dice betting table: the player slides a cursor over 25 table cells, stakes credits on
 * them, rolls, and sees the dice fly across the screen before a result dialog. `game.subState`
 * picks the phase for both `paint` and `update`: 2 for the table, 3 for rolling and 5 for the
 * intro. The table reserves credits in `game.stake` while bets are placed, and `startRolling`
 * settles every bet into `game.credits` at once. Dialogs and the side list report back through
 * `handleAction` and `handleMenuSelect`, keyed by the id passed to `showDialog` or `showList`.
 * `start` must run before the first paint, and `release` drops the three images it loads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DiceTableScreen implements Scene {

    public GameCanvas game;
    /**
     * Horizontal offset added to every table-space x coordinate, so the 176-pixel-wide layout is
     * centred; for example a 240-pixel screen gives (240 - 176) >> 1 = 32.
     */
    public int offsetX = 0;
    /**
     * Item ids handed to `showList`; `handleMenuSelect` treats 22 and 23 alike, as the sound item.
     */
    private int[] menuIds; //side menus
    /**
     * Holds `Bet` objects, with at most one per cell, because `handleAction` only adds a new bet
     * when `selectedBetIndex` is -1.
     */
    private Vector bets;
    private Image tableImage/*c_table*/, diceAnimImage/*c_danim*/, diceImage/*c_dice*/;
    private short selectedCell;
    /**
     * Centre of each cell in table-image coordinates, filled once by `computeCellPositions` and
     * read by painting, cursor search and scrolling.
     */
    private short[] cellX = new short[25], cellY = new short[25];
    /**
     * `tempX` and `tempY` carry the result of `computeCellCoords`; the cursor moves toward the
     * target a few pixels per tick.
     */
    private int tempX, tempY, cursorX, cursorY, targetX, targetY; //position
    /**
     * `scrollY` may go down to -46, which lets the top of the table sit below the 46-pixel HUD
     * strip.
     */
    private int scrollY, maxScroll; //scrolling
    /**
     * Index into `bets` of the bet on the selected cell, or -1 when that cell has none; it must be
     * refreshed after any removal from `bets`.
     */
    private int selectedBetIndex; //bets
    private String selectedBetAmountText, selectedBetLabel; //bets
    /**
     * After `startRolling`, `dieFaceA` is never smaller than `dieFaceB`; the `Fixed` fields hold
     * positions in 8-bit fixed point.
     */
    private int dieFaceA, dieFaceB, diceX, diceY, diceFixedX, diceFixedY, diceFace; //animation
    private int frameTick, animTick, stepFixedX, stepFixedY; //animation
    /**
     * `hasSpecialBet` is true while a bet on cell 23 survives a roll undecided; `showTotal` makes
     * the HUD show the stake rather than the winnings.
     */
    private boolean animDone, hasSpecialBet, specialBetWon, menuEnabled, playEnabled, showTotal;

    public DiceTableScreen(GameCanvas game) {
        this.game = game;
        this.offsetX = (game.screenWidth - 176) >> 1;
    }

    public void paint(Graphics g) {
        // Both the table and rolling phases draw the table with its chips; a nonzero offset leaves
        // side margins, so the whole screen is filled first.
        if (game.subState == 2 || game.subState == 3) {
            if (offsetX != 0) {
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                g.setColor(0x4714);
                g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            }
            g.drawImage(tableImage, offsetX, -scrollY, Graphics.TOP | Graphics.LEFT);
            int betCount = bets.size();
            for (int betIdx = 0; betIdx < betCount; betIdx++) {
                Bet currentBet = (Bet)bets.elementAt(betIdx);
                // Chip sprites are 11x11 in a strip, and the column is picked by `magnitude`; the
                // -5 centres the chip on the cell, e.g. cell 15 at (87,100) draws at x = 82 +
                // offsetX.
                game.drawImageClip(g, game.chipsImage, currentBet.magnitude * 11, 0, 11, 11, -5 + cellX[currentBet.cell] + offsetX, -5 + cellY[currentBet.cell] - scrollY);
            }
        }
        switch (game.subState) {
            case 2: //table
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                g.drawImage(game.cursorImage, -3 + cursorX + offsetX, 0 + cursorY - scrollY, Graphics.TOP | Graphics.LEFT);
                // The tooltip appears only once the cursor has arrived; with a bet it shows the
                // amount over the payout label, otherwise the payout label alone.
                if (cursorX == targetX && cursorY == targetY) {
                    game.drawTooltip(g, cursorX - 3 + 12 + offsetX, cursorY - scrollY + 17, 12, 17,
                            selectedBetIndex != -1 ? selectedBetAmountText: selectedBetLabel, selectedBetIndex != -1 ? selectedBetLabel : null);
                }
                drawHud(g);
            break;
            case 3: //rolling
                if (animDone) {
                    drawHud(g);
                    // 109 = 7 + 44 + 7 + 44 + 7, which fits two 44-pixel dice with 7-pixel
                    // margins.
                    int rc_w = 44 + 61 + 4, rc_h = 58;
                    int rc_y = game.dialogY + game.dialogHeight + 21; //below the dialog
                    int rc_x = (game.screenWidth - rc_w) >> 1;
                    game.drawDialog(g, rc_x, rc_y, rc_w, rc_h, false);
                    int dot_x = rc_x + 7, dot_y = rc_y + 7;
                    drawDots(g, dot_x, dot_y, dieFaceA);
                    dot_x += 7; dot_x += 44; //die size 44x44
                    drawDots(g, dot_x, dot_y, dieFaceB);
                } else {
                    //two dice flying across the screen
                    game.drawImageClip(g, diceAnimImage, diceFace * 20, 0, 20, 22, diceX, diceY);
                    // The second die shows the face three steps further on, e.g. face 4 gives 1,
                    // and is drawn 10 px left of and 22 px below the first.
                    int clipIdx = (diceFace + 3) % 6;
                    game.drawImageClip(g, diceAnimImage, clipIdx * 20, 0, 20, 22, -10 + diceX, 0 + 22 + diceY);
                    drawHud(g);
                }
            break;
            case 5: //intro
                game.drawSplash(g);
            break;
            default:
            break;
        }
    }

    //draws a 44x44 die face with the given number of pips
    private final void drawDots(Graphics g, int x, int y, int diceValue) {
        // Column 0 of `diceImage` is the blank die, and the 8x8 pip sprite sits at x 44; `h` is
        // the die centre and `q` a quarter of its width.
        game.drawImageClip(g, diceImage, 0 * 44, 0, 44, 44, x, y);
        
        int h = 22; int q = 11; //4 = half of the 8x8 pip
        // Pips are built up in layers: an odd value adds the centre pip, any value but 1 adds one
        // diagonal, 4 or more adds the other diagonal, and 6 adds the middle pair. For 5 that is 1
        // + 2 + 2 pips.
        if (diceValue % 2 != 0) {
            game.drawImageClip(g, diceImage, 44, 0, 8, 8, h + x - 4, h + y - 4);
        }
        if (diceValue != 1) {
            game.drawImageClip(g, diceImage, 44, 0, 8, 8, q + x - 4, h + q + y - 4);
            game.drawImageClip(g, diceImage, 44, 0, 8, 8, h + q + x - 4, q + y - 4);
        }
        if (diceValue >= 4) {
            game.drawImageClip(g, diceImage, 44, 0, 8, 8, q + x - 4, q + y - 4);
            game.drawImageClip(g, diceImage, 44, 0, 8, 8, h + q + x - 4, h + q + y - 4);
        }
        if (diceValue == 6) {
            game.drawImageClip(g, diceImage, 44, 0, 8, 8, q + x - 4, h + y - 4);
            game.drawImageClip(g, diceImage, 44, 0, 8, 8, h + q + x - 4, h + y - 4);
        }
    }

    /**
     * Returns true when the tick changed something: a move, a dialog or an animation step.
     */
    public final boolean update() {
        switch (game.subState) {
            case 2: //table
                // Opening the list clears `menuEnabled`, which stops it reopening and hides the
                // soft-left label until `handleMenuSelect` sets the flag again.
                if (menuEnabled && game.softLeftPressed) {
                    game.showList(2, null, menuIds, 0, true, true);
                    menuEnabled = false;
                    return true;
                }
                return updateMovement();
            case 3: //rolling
                return updateRolling();
            case 5: //intro
                return handleConfirm();
        }
        return false;
    }

    /**
     * The images must load before `initBoard`, which reads the table image's height. When credits
     * are already gone, dialog id 1 is shown, and `handleAction` then refills them to 100.
     */
    public final void start() {
        hasSpecialBet = false;
        showTotal = playEnabled = menuEnabled = true;
        menuIds = new int[] {16, 22, 17, 15};
        game.toggleSoundItem(menuIds);
        tableImage = game.loadImage(tableImage, "/c_table.png");
        diceAnimImage = game.loadImage(diceAnimImage, "/c_danim.png");
        diceImage = game.loadImage(diceImage, "/c_dice.png");
        initBoard();
        game.subState = 2; //table
        game.playIngameMusic();
        if (game.credits <= 0L) {
            game.showDialog(0, 1, game.texts[26], 2, true);
        }
    }

    public final void release() {
        tableImage = diceAnimImage = diceImage = null;
    }
    
    private final void drawHud(Graphics g) {
        // The top HUD is 46 px high and the bottom bar 20 px, both cut from `guiImage`; these
        // match the -46 scroll limit and the 20 px margin in `maxScroll`.
        game.drawImageClip(g, game.guiImage, 0, 0, 208, 46, 0, 0);
        game.drawImageClip(g, game.guiImage, 0, 41, 208, 20, 0, game.screenHeight - 20);
        // The soft-key labels are hidden while a dialog or list covers the screen.
        if (!game.dialogOpen && !game.listOpen) {
            if (menuEnabled) {
                game.font.drawString(g, 3, game.screenHeight - 20 + 8, (byte) 0, game.texts[10]);
            }
            if (playEnabled) {
                game.font.drawString(g, game.screenWidth - 3, game.screenHeight - 20 + 8, (byte) 1, game.texts[11]);
            }
        }
        game.drawNumber(g, game.shownCredits, 29 , 9, 70, 1);
        game.font.drawString(g, 63, 28, (byte) 2, game.texts[7]);
        // The right-hand counter and its label both switch on `showTotal`: it shows the reserved
        // stake, or this roll's winnings after a win.
        game.drawNumber(g, showTotal ? game.stake : game.shownWinnings, 110, 9, 70, 1);
        game.font.drawString(g, 145, 28, (byte) 2, game.texts[showTotal ? 8 : 9]);
    }

    private final void initBoard() {
        computeCellPositions();
        // With `scrollY` at `maxScroll`, the table image ends at `screenHeight - 20`, just above
        // the bottom bar.
        maxScroll = tableImage.getHeight() + 20 - game.screenHeight;
        // The cursor starts on cell 15, whose centre works out to (87,100).
        int lastCell = 15;
        selectedCell = (short)lastCell;
        cursorX = cellX[lastCell];
        cursorY = cellY[lastCell];
        targetX = cursorX;
        targetY = cursorY;
        clampScroll();
        bets = new Vector(12);
        game.stake = 0L; //starting value is zero
        game.shownCredits = game.credits;
        // Must follow the creation of `bets`, which `refreshSelection` iterates.
        refreshSelection();
    }

    private final void computeCellPositions() {
        for (int i = 0; i <= 24; i++) {
            computeCellCoords(i);
            cellX[i] = (short)tempX;
            cellY[i] = (short)tempY;
        }
    }

    //centre of a table cell: rows are 28px high, columns 14px per unit of width
    private final void computeCellCoords(int cell) {
        int horizontalFactor;
        int columnIdx;
        int rowIdx;

        // Rows hold cells 0-3 and 4-7 (width 3), 8-13 (width 2), 14-16 (width 4) and 17-18 (width
        // 6). Cells 19-20 and 21-22 sit at columns 0 and 3 of width 3, cell 23 has a fixed spot,
        // and cell 24 spans width 12.
        if (cell <= 3) {
            horizontalFactor = 3;
            columnIdx = cell;
            rowIdx = 0;
            tempX = 4 + cell * 14 + 6;
        } else if (cell <= 7) {
            horizontalFactor = 3;
            columnIdx = cell - 4;
            rowIdx = 1;
        } else if (cell <= 13) {
            horizontalFactor = 2;
            columnIdx = cell - 8;
            rowIdx = 2;
        } else if (cell <= 16) {
            horizontalFactor = 4;
            columnIdx = cell - 14;
            rowIdx = 3;
        } else if (cell <= 18) {
            horizontalFactor = 6;
            columnIdx = cell - 17;
            rowIdx = 4;
        } else if (cell <= 20) {
            horizontalFactor = 3;
            columnIdx = cell == 19 ? 0 : 3;
            rowIdx = 5;
        } else if (cell <= 22) {
            horizontalFactor = 3;
            columnIdx = cell == 21 ? 0 : 3;
            rowIdx = 6;
        } else {
            if (cell == 23) {
                tempX = 87;
                tempY = 171;
                return;
            }
            horizontalFactor = 12;
            columnIdx = 0;
            rowIdx = 7;
        }
        
        // A span of w units is w*13 pixels plus (w-1) one-pixel gaps, and `>> 1` (lower precedence
        // than `+`) takes half of it as the centre. Cell 24: 4 + (156 + 11) >> 1 = 87.
        tempX = 4 + columnIdx * horizontalFactor * 14 + (horizontalFactor * 13 + (horizontalFactor - 1) * 1 >> 1);
        // Cell 24 lies in row 7, so y = 3 + 196 + 13 = 212.
        tempY = 3 + rowIdx * 28 + 13;
    }

    /**
     * Cell 23 shows two ratios, "9:1 7:1", because its multiplier depends on the dice; every other
     * cell has a single ratio.
     */
    private final String payoutLabel(int cell) {
        if (cell != 23)
            return payoutMultiplier(cell, 1) + ":1";
        else
            return payoutMultiplier(cell, 4) + ":1 " + payoutMultiplier(cell, 5) + ":1";
    }

    /**
     * Only cell 23 uses `dice`, which `startRolling` passes as the larger die. A win with double
     * 3s or 4s pays 9 and a win with double 2s or 5s pays 7.
     */
    private final int payoutMultiplier(int cell, int dice) {
        if (cell <= 8)
            return 15;
        else if (cell <= 12)
            return 30;
        else if (cell <= 16)
            return 15;
        else if (cell == 17)
            return 4;
        else if (cell == 18)
            return 7;
        else if (cell <= 20)
            return 30;
        else if (cell <= 22)
            return 15;
        else if (cell == 23)
            return dice != 4 && dice != 3 ? 7 : 9;
        else
            return 5;
    }

    private final void clampScroll() {
        // Centres the cursor vertically, then clamps; e.g. `cursorY` 100 on a 208-pixel screen
        // gives -4, which is within [-46, maxScroll].
        scrollY = cursorY - (game.screenHeight >> 1);
        if (scrollY < -46) {
            scrollY = -46;
        } else if (scrollY > maxScroll) {
            scrollY = maxScroll;
        }
    }

    //direction: 0 left, 1 up, 2 right, 3 down
    private final boolean moveCursor(int direction) {
        // `bestRatio` stays -1 until a candidate within 45 degrees of the direction is found.
        int targetCell = -1;
        long bestDistance = -1L;
        long bestRatio = -1L;

        switch (direction) {
            case 0: //left
                // Left and right use fixed neighbours in rows 3 and 4 and return false on a
                // left-edge cell. Any other cell keeps `targetCell` at -1 through the empty
                // statement and falls through to the geometric search, which also handles all up
                // and down moves.
                if (selectedCell == 15)
                    targetCell = 14;
                else if (selectedCell == 16)
                    targetCell = 15;
                else if (selectedCell != 18)
                    if (selectedCell != 0 && selectedCell != 4 && selectedCell != 8 && selectedCell != 14 && selectedCell != 17 && selectedCell != 19 && selectedCell != 21 && selectedCell != 24) ;
                    else return false; //is edge
                else
                    targetCell = 17;
                break;
            case 2: //right
                if (selectedCell == 14)
                    targetCell = 15;
                else if (selectedCell == 15)
                    targetCell = 16;
                else if (selectedCell != 17)
                    if (selectedCell != 3 && selectedCell != 7 && selectedCell != 13 && selectedCell != 16 && selectedCell != 18 && selectedCell != 20 && selectedCell != 22 && selectedCell != 24) ;
                    else return false; //is edge
                else
                    targetCell = 18;
                break;
            default:
            break;
        }

        if (targetCell == -1) {
            for (int cell = 0; cell <= 24; cell++) {
                // Only cells strictly beyond the cursor on the movement axis are candidates, so
                // the distance along that axis is nonzero.
                if (cell != selectedCell) {
                    switch (direction) {
                        case 0: //left
                            if (cellX[cell] >= cursorX)
                                continue;
                        break;
                        case 1: //up
                            if (cellY[cell] >= cursorY)
                                continue;
                        break;
                        case 2: //right
                            if (cellX[cell] <= cursorX)
                                continue;
                        break;
                        default: //down
                            if (cellY[cell] <= cursorY)
                                continue;
                        break;
                    }
                    long dx = Math.abs(cellX[cell] - cursorX);
                    long dy = Math.abs(cellY[cell] - cursorY);
                    long hypotenuse = game.isqrt(dx * dx + dy * dy, Math.max(dx, dy));
                    //sideways offset relative to the distance, in 1/4096 units
                    long tangent = ((direction != 1 && direction != 3) ? dy << 12 : dx << 12) / hypotenuse;
                    //cells within 45 degrees of the direction are preferred
                    if (tangent <= 2896L) {
                        // Inside the cone the nearest cell wins. A cell outside it only counts
                        // while no cone cell has been found, and once `bestRatio` is set those
                        // cells are ignored, even when closer.
                        if (bestDistance == -1L || bestRatio == -1L || hypotenuse < bestDistance) {
                            bestDistance = hypotenuse;
                            bestRatio = tangent;
                            targetCell = cell;
                        }
                    } else if (bestRatio == -1L && (bestDistance == -1L || hypotenuse < bestDistance)) {
                        bestDistance = hypotenuse;
                        targetCell = cell;
                    }
                }
            }
        }
        
        // Only the target changes here; `updateMovement` then slides the cursor toward it over the
        // following ticks.
        if (targetCell != -1) {
            selectedCell = (short)targetCell;
            targetX = cellX[selectedCell];
            targetY = cellY[selectedCell];
            refreshSelection();
            clampScroll();
            return true;
        } else
            return false;
    }

    /**
     * A linear search picks the first bet on the selected cell. When there is none,
     * `selectedBetAmountText` keeps its old value, but it is only drawn when the index is not -1.
     */
    private final void refreshSelection() {
        int num = bets.size();
        Bet bet = null;
        int i;
        for (i = 0; i < num; i++) {
            bet = (Bet)bets.elementAt(i);
            if (bet.cell == selectedCell) {
                selectedBetIndex = i;
                selectedBetAmountText = String.valueOf(bet.amount);
                selectedBetLabel = payoutLabel(selectedCell);
                return;
            }
        }
        selectedBetLabel = payoutLabel(selectedCell);
        selectedBetIndex = -1;
    }

    /**
     * In the intro phase a soft-right press drops the preview image and lets `clearBets` return
     * the scene to the table phase.
     */
    private final boolean handleConfirm() {
        if (game.softRightPressed) {
            game.softRightPressed = false;
            game.previewImage = null;
            clearBets();
            return true;
        }
        return false;
    }

    private final boolean updateMovement() {
        boolean acted = false;

        // Check credits
        if (game.credits <= 0L) {
            game.showDialog(0, 1, game.texts[26], 2, true);
            return true;
        }

        // Handle cursor movement (interpolation)
        if (cursorX != targetX || cursorY != targetY) {
            // Each axis moves 3 px per tick and snaps onto the target, e.g. x 87 toward 95 goes
            // 90, 93, 95.
            int speed = 3; // pixels per tick
            acted = true;
            
            if (cursorX != targetX) {
                if (cursorX < targetX) {
                    cursorX += speed;
                    if (cursorX > targetX) {
                        cursorX = targetX;
                    }
                } else {
                    cursorX -= speed;
                    if (cursorX < targetX) {
                        cursorX = targetX;
                    }
                }
            }
            
            if (cursorY != targetY) {
                if (cursorY < targetY) {
                    cursorY += speed;
                    if (cursorY > targetY) {
                        cursorY = targetY;
                    }
                } else {
                    cursorY -= speed;
                    if (cursorY < targetY) {
                        cursorY = targetY;
                    }
                }
            }
            
            clampScroll();
            
            // If still moving, return immediately
            if (cursorX != targetX || cursorY != targetY) {
                return true;
            }
        }

        // Handle debounce / idle ticks
        if (game.idleTicks <= 0) {
            if (game.upPressed) {
                acted |= moveCursor(1);
                if (!acted) game.upPressed = false;
            } else if (game.downPressed) {
                acted |= moveCursor(3);
                if (!acted) game.downPressed = false;
            } else if (game.leftPressed) {
                acted |= moveCursor(0);
                if (!acted) game.leftPressed = false;
            } else if (game.rightPressed) {
                acted |= moveCursor(2);
                if (!acted) game.rightPressed = false;
            }

            if (game.inputPending) {
                game.inputPending = false;
                game.idleTicks = 10;
            }
        } else {
            game.idleTicks--;
        }

        // Handle actions (fire / soft right)
        if (game.firePressed) {
            game.firePressed = false;

            // A new bet needs free credits (credits minus stake above zero), but an existing bet
            // can still be edited; the carried-over special bet cannot be changed.
            if (selectedBetIndex == -1 && (game.credits - game.stake) <= 0L) {
                game.showDialog(0, 1, game.texts[game.credits > 0 ? 25 : 26], 2, true);
                return true;
            } else if (selectedBetIndex != -1 && selectedCell == 23 && hasSpecialBet) {
                game.showDialog(0, 0, game.texts[57], 2, true);
                return true;
            }
            
            game.evenStep = false;
            game.minValue = 0L;
            
            if (selectedBetIndex != -1) {
                Bet bet = (Bet) bets.elementAt(selectedBetIndex);
                game.value = bet.amount;
                // The value picker may go up to the free credits plus the bet's current amount;
                // e.g. credits 100, stake 30 and bet 10 allow up to 80.
                game.maxValue = (game.credits - game.stake) + bet.amount;
            } else {
                game.value = 0L;
                game.maxValue = game.credits - game.stake;
            }
            
            if (game.maxValue < 0L) game.maxValue = 0L;
            
            // Dialog id 4 returns to `handleAction`, which applies `game.value` to the selected
            // cell.
            game.showDialog(2, 4, game.texts[34], 2, true);
            acted = true;
        } 
        else if (game.softRightPressed) {
            game.softRightPressed = false;
            
            // A roll needs a stake between `getMinStep` and `getMaxStep`, and never more than the
            // credits.
            if ((game.credits - game.stake) < 0L) {
                game.showDialog(0, 1, game.texts[game.credits > 0 ? 25 : 26], 2, true);
                return true;
            } else if (game.stake < game.getMinStep()) {
                game.showDialog(0, 0, game.texts[29] + game.getMinStep() + game.texts[30], 2, true);
                return true;
            } else if (game.stake > game.getMaxStep()) {
                game.showDialog(0, 0, game.texts[27] + game.getMaxStep() + game.texts[28], 2, true);
                return true;
            }
            
            menuEnabled = playEnabled = showTotal = false;
            // During the flight the credits figure shows the balance minus the stake, although
            // `startRolling` has already settled `game.credits`.
            game.shownCredits = game.credits - game.stake;
            startRolling();
            acted = true;
        }

        return acted;
    }

    /**
     * Settles all bets at once; the flight that follows only shows the result. The dice start at
     * the bottom-right corner and end fully off the top-left after 48 steps; e.g. width 176 gives
     * endX = -196 << 8 = -50176, so each step is -50176 / 48 = -1045, about 4 px.
     */
    private final void startRolling() {
        game.subState = 3;
        frameTick = animTick = 0; 
        // `%` of a negative int gives -5..0, so `Math.abs` yields 0..5, and the die faces below
        // get 1..6.
        diceFace = Math.abs(game.random.nextInt() % 6);
        diceX = game.screenWidth;
        diceY = game.screenHeight;
        //positions in 8-bit fixed point, the flight takes 48 frames
        diceFixedX = diceX << 8;
        diceFixedY = diceY << 8;
        int endX = (-diceX - 20) << 8;
        int endY = (-diceY - 22) << 8;
        stepFixedX = endX / 48;
        stepFixedY = endY / 48;
        animDone = false;
        int betCount = bets.size();
        game.shownWinnings = game.winnings = 0L;
        dieFaceA = (Math.abs(game.random.nextInt() % 6)) + 1;
        dieFaceB = (Math.abs(game.random.nextInt() % 6)) + 1;
        // The swap keeps `dieFaceA` as the larger die, which is the value `payoutMultiplier`
        // receives; `isDicePair` ignores order.
        if (dieFaceB > dieFaceA) {
            int t = dieFaceA;
            dieFaceA = dieFaceB;
            dieFaceB = t;
        }
        hasSpecialBet = false;
        for (int i = 0; i < betCount; i++) {
            Bet bet = (Bet) bets.elementAt(i);
            // Stakes are never taken when a bet is placed. They are only reserved in game.stake,
            // and credits change only here at settlement.
            if (bet.cell != 23) {
                if (isWinningBet(dieFaceA, dieFaceB, bet.cell)) {
                    game.winnings += bet.amount * payoutMultiplier(bet.cell, dieFaceA);
                } else {
                    game.credits -= bet.amount;
                }
            } else {
                hasSpecialBet = true;
                if (isWinningBet(dieFaceA, dieFaceB, bet.cell)) {
                    game.winnings += bet.amount * payoutMultiplier(bet.cell, dieFaceA);
                    hasSpecialBet = false; specialBetWon = true;
                } else {
                    // The special bet wins on double 2s, 3s, 4s or 5s. It loses on a 7 or on 4, 6,
                    // 8 or 10 without a double, e.g. 5+1. Any other sum, e.g. 6+3, leaves it on
                    // the table with its stake still reserved.
                    int sum = dieFaceA + dieFaceB;
                    //these sums lose the special bet, any other keeps it on the table
                    if (sum == 4 || sum == 6 || sum == 8 || sum == 10 || sum == 7) {
                        game.credits -= bet.amount;
                        hasSpecialBet = specialBetWon = false;
                    }
                }
            }
        }
        // Winnings are added only after every losing stake has been taken. winnings holds this
        // roll's total win, which the result dialog shows.
        game.credits += game.winnings;
    }

    /**
     * Runs for 48 ticks, changing the face every 2 ticks, then opens result dialog id 3, which
     * `handleAction` handles by returning to the table.
     */
    private final boolean updateRolling() {
        boolean changed = false;
        if (!animDone) {
            animTick++;
            if (animTick >= 48) {
                animDone = true;
                // Clears the soft-key flags so a press made during the flight is not handled once
                // it ends.
                game.softLeftPressed = false;
                game.softRightPressed = false;
                game.shownCredits = game.credits;
                game.shownWinnings = game.winnings;
                if (game.winnings > 0L) {
                    showTotal = false;
                    game.showDialog(0, 3, game.texts[31] + game.winnings + game.texts[32], 3, true);
                } else {
                    game.showDialog(0, 3, game.texts[33], 3, true);
                }
                changed = true;
            } else {
                int cachedX = diceX;
                int cachedY = diceY;
                diceFixedX += stepFixedX;
                diceFixedY += stepFixedY;
                diceX = diceFixedX >> 8;
                diceY = diceFixedY >> 8;
                if (diceX != cachedX || diceY != cachedY) {
                    changed = true; //dice moving
                }
                frameTick++;
                if (frameTick >= 2) {
                    frameTick = 0;
                    diceFace = (diceFace + 1) % 6;
                    changed = true; //dice animated
                }
            }
        }
        return changed;
    }
    
    /**
     * Cells 0-16 and 19-22 each win on one pair of faces, in either order. Cell 17 wins on any 7
     * and cell 18 on 2, 3 or 12, while cell 24 falls to the default of 2, 3, 11 or 12.
     */
    private final boolean isWinningBet(int d1, int d2, int betType) {
        switch (betType) {
            case 0:  return (isDicePair(d1, d2, 6, 2));
            case 1:  return (isDicePair(d1, d2, 5, 3));
            case 2:  return (isDicePair(d1, d2, 4, 2));
            case 3:  return (isDicePair(d1, d2, 5, 1));
            case 4:  return (isDicePair(d1, d2, 6, 3));
            case 5:  return (isDicePair(d1, d2, 5, 4));
            case 6:  return (isDicePair(d1, d2, 3, 2));
            case 7:  return (isDicePair(d1, d2, 4, 1));
            case 8:  return (isDicePair(d1, d2, 6, 4));
            case 9:  return (isDicePair(d1, d2, 5, 5));
            case 10: return (isDicePair(d1, d2, 4, 4));
            case 11: return (isDicePair(d1, d2, 3, 3));
            case 12: return (isDicePair(d1, d2, 2, 2));
            case 13: return (isDicePair(d1, d2, 3, 1));
            case 14: return (isDicePair(d1, d2, 6, 1));
            case 15: return (isDicePair(d1, d2, 5, 2));
            case 16: return (isDicePair(d1, d2, 4, 3));
            case 17: return d1 + d2 == 7;
            case 18: {
                int sum = d1 + d2;
                return (sum == 2 || sum == 3 || sum == 12);
            }
            case 19: return (isDicePair(d1, d2, 6, 6));
            case 20: return (isDicePair(d1, d2, 1, 1));
            case 21: return (isDicePair(d1, d2, 6, 5));
            case 22: return (isDicePair(d1, d2, 2, 1));
            case 23: //special bet
                return (isDicePair(d1, d2, 4, 4) || isDicePair(d1, d2, 3, 3) || isDicePair(d1, d2, 5, 5) || isDicePair(d1, d2, 2, 2));
        }
        int sum = d1 + d2; //default
        return (sum == 2 || sum == 3 || sum == 11 || sum == 12);
    }
    
    private final boolean isDicePair(int diceOne, int diceTwo, int valA, int valB) {
        return ((diceOne == valA && diceTwo == valB) || (diceOne == valB && diceTwo == valA));
    }

    /**
     * A removed element shifts the rest left, so `i` advances only past kept bets, and each
     * removed amount is taken off the stake.
     */
    private final void cancelBets() { 
        if (hasSpecialBet) {
            //the pending special bet stays, all other bets are removed
            int i = 0, betCount = bets.size();
            long amount = 0;
            Bet bet = null;
            while (i < betCount) {
                bet = (Bet)bets.elementAt(i);
                if (bet.cell != 23) {
                    amount = bet.amount;
                    game.stake -= amount;
                    bets.removeElementAt(i);
                    betCount--;
                } else {
                    i++;
                }
            }
            refreshSelection();
            game.showDialog(0, 0, game.texts[57], 2, true);
        } else { //normal case
            // With no special bet pending, everything goes and the stake returns to zero.
            bets.removeAllElements();
            selectedBetIndex = -1;
            game.stake = 0L;
        }
    }

    /**
     * The dialog id is the second argument that was given to `showDialog`.
     */
    public void handleAction(int dialogId, boolean confirmed) {
        switch (dialogId) {
            case 1:
                if (game.credits <= 0L) {
                    // Dialog 1 refills an empty balance to 100 credits.
                    game.credits = game.shownCredits = 100L;
                }
            break;
            case 2:
                if (confirmed) {
                    // The exit dialog comes from menu item 15; when confirmed, a carried-over
                    // special bet's stake is taken before `endGame`.
                    if (hasSpecialBet) {
                        //a pending special bet is lost when leaving
                        int betCount = bets.size();
                        for (int i = 0; i < betCount; i++) {
                            Bet bet = (Bet)bets.elementAt(i);
                            if (bet.cell == 23) {
                                game.credits -= bet.amount;
                                break;
                            }
                        }
                    }
                    game.endGame();
                }
            break;
            case 3:
                // Dialog 3 closes the roll result. Either a level change opens dialog 5, which
                // loads the preview, or the table returns through `clearBets`.
                if (game.updateLevel()) {
                    game.subState = 2; //new level
                    game.showDialog(0, 5, game.texts[38], 2, true);
                } else {
                    clearBets();
                }
            break;
            case 4: //newBet
                {
                    if (!confirmed) {
                        return;
                    }
                    long oldBet = 0L;
                    Bet bet;
                    if (selectedBetIndex != -1) {
                        bet = (Bet)bets.elementAt(selectedBetIndex);
                        // Setting an existing bet to zero removes it and releases its reserved
                        // stake.
                        if (game.value <= 0L) {
                            game.stake -= bet.amount;
                            bets.removeElementAt(selectedBetIndex);
                            selectedBetIndex = -1;
                            return;
                        }
                        oldBet = bet.amount;
                        // Checks the total stake with the new amount replacing the old one against
                        // `getMaxStep`.
                        if (game.stake - oldBet + game.value > game.getMaxStep()) {
                            game.showDialog(0, 0, game.texts[27] + game.getMaxStep() + game.texts[28], 2, true);
                            return;
                        }
                        bet.amount = game.value;
                    } else {
                        if (game.value <= 0L) {
                            return;
                        }
                        if (game.stake + game.value > game.getMaxStep()) {
                            game.showDialog(0, 0, game.texts[27] + game.getMaxStep() + game.texts[28], 2, true);
                            return;
                        }
                        bet = new Bet(selectedCell, game.value);
                        bets.addElement(bet);
                        // The new bet sits at the end, so `indexOf` returns the last index.
                        selectedBetIndex = bets.indexOf(bet);
                        selectedBetLabel = payoutLabel(selectedCell);
                    }
                    selectedBetAmountText = String.valueOf(bet.amount);
                    game.computeTier(bet);
                    // Only the difference is reserved, so stake stays equal to the sum of all
                    // stakes.
                    game.stake += bet.amount - oldBet;
                }
            break;
            case 5:
                game.loadPreview(game.unlockedLevel);
            break;
        }
    }

    /**
     * Returns to the table phase with the soft keys enabled, and removes a settled special bet
     * together with a win or loss message.
     */
    private final void clearBets() {
        menuEnabled = playEnabled = true;
        game.subState = 2;
        showTotal = true;
        int i = 0, betCount = bets.size();
        long amount = 0;
        if (!hasSpecialBet) {
            //the special bet is settled, remove it from the table
            Bet bet = null;
            while (i < betCount) {
                bet = (Bet)bets.elementAt(i);
                if (bet.cell == 23) {
                    amount = bet.amount;
                    game.stake -= amount;
                    bets.removeElementAt(i);
                    // The dialog text picks the win or loss part from `specialBetWon`, as set by
                    // the last `startRolling`.
                    game.showDialog(0, 0, game.texts[59] + game.texts[specialBetWon ? 60 : 61] + game.texts[62], 2, true);
                    betCount--;
                } else {
                    i++;
                }
            }
            refreshSelection();
        }
    }

    public final void handleMenuSelect(int listId, int item, boolean confirmed) {
        switch (listId) {
            case 2: //table menu
                // Re-enables the menu that `update` disabled when it opened the list, whether or
                // not an item was confirmed.
                menuEnabled = true;
                if (confirmed) {
                    switch (item) {
                        case 15:
                            // Menu item 15 asks for confirmation through dialog id 2, with an
                            // extra warning in front when a special bet is pending.
                            game.showDialog(1, 2, hasSpecialBet ? game.texts[58] + game.texts[35] : game.texts[35], 2, true);
                        break;
                        case 16:
                            cancelBets();
                        break;
                        case 17:
                            game.showDialog(0, 0, game.texts[56], 2, true);
                        break;
                        case 22:
                        case 23:
                            // Toggles the music mode, rewrites the menu ids, saves the settings
                            // and sets `game.listOpen` back to true.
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
            break;
        }
    }
}
