/*
 * Runs a roulette scene: the player steers a cursor over a table of 184 bet spots, places and
 * edits chip bets through dialogs, then watches a wheel and number strip spin down onto a randomly
 * drawn number. paint and update both dispatch on game.subState, which is 2 while betting, 3 while
 * spinning and 5 while a splash waits for the right soft key. start must run before anything else,
 * because it loads the images and sine table, builds the position arrays and precomputes how far
 * the strip and wheel travel while braking. Credits are settled in startSpin before the animation
 * begins, and the shown counters catch up when the wheel stops. Dialog and menu results come back
 * through handleAction and handleMenuSelect, which edit the shared bets list and game.stake.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RouletteTable implements Scene {

	public GameCanvas game;
	public int offsetX;
	/**
	 * Bets on the table. handleAction adds a new Bet only when updateBetLabel found no bet on the
	 * selected cell (betIndex -1), so each cell holds at most one Bet.
	 */
	private Vector bets;
	/**
	 * numberX/numberY hold the top-left corner of each number cell 0-36 on the table image, and
	 * slotX/slotY hold the centre of each of the 184 bet spots. sinTable holds 360 per-degree
	 * entries read from a resource.
	 */
	private short[] numberX, numberY, slotX, slotY, sinTable;
	/**
	 * The 37 numbers in strip order. Slot i starts at strip pixel i * 27, so the whole loop is 37
	 * * 27 = 999 pixels wide, which is the modulus used throughout the spin code.
	 */
	private byte[] wheelOrder;
	/**
	 * The cursor slides toward the target, which is always the centre of selectedSlot. scrollY is
	 * the vertical table scroll, kept between -46 and maxScrollY by clampScroll.
	 */
	private int cursorX, cursorY, targetX, targetY, maxScrollY, scrollY;
	private short selectedSlot;
	private Image tableImage, highlightImage, wheelBackImage, wheelAnimImage, wheelFrontImage, digitsImage, chipImage;
	/**
	 * showStake switches the right counter between the stake and the last win. menuEnabled and
	 * playEnabled control both the soft key labels and whether the left soft key opens the menu.
	 */
	private boolean cursorVisible, showStake, menuEnabled, playEnabled;
	private int blinkTimer, winningNumber, wheelY, stripPos, stripOffset;
	/**
	 * wheelAngle, lowAngle and highAngle are degrees in 8.8 fixed point (90 degrees is 90 << 8).
	 * stripPos is likewise 8.8 fixed point over the 999-pixel strip.
	 */
	private int wheelAngle, lowAngle, highAngle, ballOffsetX, ballOffsetY, spinPhase, spinFrame, waitTicks, angleIndex, stripBrakeDistance, spinSpeed;
	private int tmpX, tmpY, betIndex;
	private String betText, betLabel;
	private int[] menuIds;
	private boolean slowingDown;

	public RouletteTable(GameCanvas game) {
		// Centres the 176-pixel-wide layout. For example, a 240-pixel screen gives (240 - 176) >>
		// 1 = 32.
		offsetX = ((game.screenWidth - 176) >> 1);
		this.game = game;
		wheelOrder = new byte[] { 0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10, 5, 24, 16, 33, 1,
				20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26 };
		sinTable = new short[360];
		slotY = new short[184];
		slotX = new short[184];
		numberY = new short[37];
		numberX = new short[37];

	}

	public void paint(Graphics g) {
		switch (game.subState) {
		case 2: // betting table

			if (offsetX != 0) {
				g.setClip(0, 0, game.screenWidth, game.screenHeight);
				g.setColor(0x4714);
				g.fillRect(0, 0, game.screenWidth, game.screenHeight);
			}

			// scrollY can go down to -46, which shifts the table below the 46-pixel header that
			// drawControls paints over the top.
			g.drawImage(tableImage, offsetX, 0 - scrollY, Graphics.TOP | Graphics.LEFT);

			// bet placement highlight
			if (cursorVisible && cursorX == targetX && cursorY == targetY)
				drawBetHighlight(g, selectedSlot);

			// current bets list
			int betCount = bets.size();
			// Each bet is drawn as an 11x11 chip centred on its spot. bet.magnitude picks the chip
			// frame, at 11 pixels per frame across game.chipsImage.
			for (int n = 0; n < betCount; n++) {
				Bet bet = (Bet) bets.elementAt(n);

				// chip + bet marker
				int x = slotX[bet.cell] - (11 >> 1) + offsetX;
				game.drawImageClip(g, game.chipsImage, bet.magnitude * 11, 0, 11, 11, x, slotY[bet.cell] - (11 >> 1) - scrollY);
			}

			g.setClip(0, 0, game.screenWidth, game.screenHeight);
			// The cursor image is 7 pixels wide, so subtracting 3 centres it horizontally on
			// cursorX. Its top edge sits on the spot centre.
			g.drawImage(game.cursorImage, cursorX - (7 >> 1) + offsetX, cursorY - scrollY, Graphics.TOP | Graphics.LEFT);

			// current bet tooltip
			if (cursorX == targetX && cursorY == targetY)
				game.drawTooltip(g, cursorX - 3 + 12 + offsetX, cursorY - scrollY + 17, 12, 17,
						betIndex != -1 ? betLabel : betText, betIndex != -1 ? betText : null);

			drawControls(g);

			break;

		case 3: // wheel spin

			g.setColor(0x0);
			g.fillRect(0, 0, game.screenWidth, game.screenHeight);

			// Draw order matters: the strip first, then the wheel back, the animation frame, the
			// ball and the wheel front on top. Each drawImageClip call may change the clip, so the
			// clip is reset before each full-image draw.
			drawStrip(g);
			g.setClip(0, 0, game.screenWidth, game.screenHeight);
			g.drawImage(wheelBackImage, offsetX, wheelY, Graphics.TOP | Graphics.LEFT);

			// wheel animation frame
			if (spinFrame > 0) {
				int height = 38;
				// spinFrame runs 0..2. Frame 0 shows only the static back, while frames 1 and 2
				// pick one of two 38-pixel rows in the animation sheet.
				game.drawImageClip(g, wheelAnimImage, 0, (spinFrame - 1) * height, 102, height, 37 + offsetX, wheelY + 14);
			}

			// ball
			game.drawImageClip(g, chipImage, 81, 14, 8, 8, 87 + ballOffsetX - (8 >> 1) + offsetX, wheelY + 34 + ballOffsetY - (8 >> 1));
			g.setClip(0, 0, game.screenWidth, game.screenHeight);
			g.drawImage(wheelFrontImage, offsetX, wheelY + 27, Graphics.TOP | Graphics.LEFT);

			drawControls(g);

			break;

		case 5:

			game.drawSplash(g);

			break;
		}
	}

	public final boolean update() {
		switch (game.subState) {
		case 2:

			// options menu
			if (menuEnabled && game.softLeftPressed) {
				// The left soft key label is hidden until handleMenuSelect sets menuEnabled back
				// to true.
				game.showList(2, null, menuIds, 0, true, true);
				menuEnabled = false;
				return true;
			}

			// input control
			return updateBetting();

		case 3:

			// wheel animation
			return updateSpinning();

		case 5:

			return handleReturn();
		}

		// no change
		return false;
	}

	public final void start() {
		playEnabled = true;
		showStake = true;
		menuEnabled = true;
		
		menuIds = new int[] { 16, 22, 17, 15 };
		
		game.toggleSoundItem(menuIds);

		// Order is required: initTable reads tableImage's height and the slot positions it builds,
		// and it creates bets before updateBetLabel reads it.
		loadTableImages();
		initTable();
		loadWheelImages();
		loadSinTable();
		computeLayout();
		
		// find start angle & bounds
		int part = 0, bias = 0;
		// Replays the braking sequence, in which spinSpeed goes 128, 126, ... 2, 0. The strip
		// moves speed * 24 and the wheel moves speed * 12 per tick. Over m = 0, 2, ..., 128 the
		// sum of m is 4160, so part = 49920 (195 degrees of wheel travel) and bias = 99840, giving
		// stripBrakeDistance = 390 strip pixels.
		for (int m = 0; m <= 128; m += 2) {
			part += m * 12;
			bias += m * 24;
		}

		stripBrakeDistance = bias >> 8;
		// Braking begins when the angle is near (100 << 8) + part, which is 295 degrees, so after
		// 195 degrees of travel the wheel rests within 3 degrees of 100. At full speed the angle
		// drops exactly 1536 (6 degrees) per tick, and the inclusive window spans 1536 units, so a
		// full-speed spin cannot step over it.
		int center = ((100 << 8) + part) % (360 << 8);
		lowAngle = center - (3 << 8);
		highAngle = center + (3 << 8);

		game.subState = 2;
		game.playIngameMusic();
	}

	/**
	 * Drops this scene's image references. The layout arrays are kept.
	 */
	public final void release() {
		tableImage = null;
		highlightImage = null;
		wheelBackImage = null;
		wheelAnimImage = null;
		wheelFrontImage = null;
		digitsImage = null;
		chipImage = null;
	}

	private final void drawControls(Graphics g) {
		// Top 46-pixel header and a 20-pixel bottom bar cut from the shared GUI image. The bar is
		// taken from 5 pixels higher in the source.
		game.drawImageClip(g, game.guiImage, 0, 0, 208, 46, 0, 0);
		game.drawImageClip(g, game.guiImage, 0, 46 - 5, 208, 25 - 5, 0, game.screenHeight - 20);

		if (!game.dialogOpen && !game.listOpen) {

			// left soft key label
			if (menuEnabled)
				game.font.drawString(g, 3, game.screenHeight - 20 + ((22 - 6) >> 1), (byte) 0, game.texts[10]);

			// right soft key label
			if (playEnabled)
				game.font.drawString(g, game.screenWidth - 3, game.screenHeight - 20 + ((22 - 6) >> 1), (byte) 1, game.texts[11]);

		}

		// credits
		game.drawNumber(g, game.shownCredits, 29, 9, 70, 1);
		game.font.drawString(g, 63, 28, (byte) 2, game.texts[7]);

		// stake / win value
		game.drawNumber(g, showStake ? game.stake : game.shownWinnings, 110, 9, 70, 1);
		game.font.drawString(g, 145, 28, (byte) 2, game.texts[showStake ? 8 : 9]);
	}

	/**
	 * Draws the number strip as 27-pixel cells from the pixel offset stripOffset (0..998). For
	 * example, stripOffset 60 gives n = 2 and x = 47 - 6 = 41, so cells start at 41, 68, 95 and
	 * 122, and the loop stops once x reaches 128.
	 */
	private final void drawStrip(Graphics g) {
		// first visible number
		int n = stripOffset / 27;
		int tx, x = 47 - stripOffset % 27;

		// slot number coordinates
		int ty = wheelY + 89 + 2;

		while (x < 128) {

			// slot background color
			int v = wheelOrder[n];
			// Colour index 2 is used for zero, 1 for red and 0 otherwise. It selects a 27-pixel
			// column in chipImage and a 100-pixel block of ten 10-pixel digits in digitsImage.
			int bg = v == 0 ? 2 : (isRed(v) ? 1 : 0);

			// slot
			game.drawImageClip(g, chipImage, bg * 27, 0, 27, 40, x + offsetX, wheelY + 89);
			// A single digit is drawn at x + 8. Two digits are drawn at x + 3 and x + 13, so both
			// sit within the 27-pixel cell.
			if (v <= 9) {
				tx = x + (10 - 2);
				game.drawImageClip(g, digitsImage, bg * 100 + v * 10, 0, 10, 15, tx + offsetX, ty);
			} else {
				byte d = (byte) (v / 10);
				tx = x + (10 - 7);
				game.drawImageClip(g, digitsImage, bg * 100 + d * 10, 0, 10, 15, tx + offsetX, ty);
				d = (byte) (v % 10);
				tx += 10;
				game.drawImageClip(g, digitsImage, bg * 100 + d * 10, 0, 10, 15, tx + offsetX, ty);
			}

			// marker on the winning number
			if (slowingDown && v == winningNumber)
				game.drawImageClip(g, chipImage, 81, 0, 14, 14, x + (10 - 4) + offsetX, wheelY + 89 + 40 - 14);

			// traverse all visible slots
			x += 27;
			// Wraps from the last strip entry back to 0, so the visible run can cross the loop
			// seam.
			if (++n >= 37)
				n = 0;

		}
	}

	private final void loadTableImages() {
		tableImage = game.loadImage(tableImage, "/r_table.png");
		highlightImage = game.loadImage(highlightImage, "/r_high.png");
	}

	private final void initTable() {
		buildPositions();

		// The largest scroll that still shows the table's bottom above the 20-pixel footer.
		maxScrollY = tableImage.getHeight() + 22 - game.screenHeight - 2;

		// Spot 56 is the vertical split between 17 and 20 (56 - 36 = 20; the row above is 17).
		selectedSlot = 56;
		cursorX = slotX[selectedSlot];
		cursorY = slotY[selectedSlot];

		targetX = cursorX;
		targetY = cursorY;
		cursorVisible = true;
		blinkTimer = 0;
		clampScroll();

		bets = new Vector(12);

		game.stake = 0;
		game.shownCredits = game.credits;
		updateBetLabel();
	}

	private final void loadWheelImages() {
		wheelBackImage = game.loadImage(wheelBackImage, "/r_wback.png");
		wheelAnimImage = game.loadImage(wheelAnimImage, "/r_wanim.png");
		wheelFrontImage = game.loadImage(wheelFrontImage, "/r_wfront.png");
		digitsImage = game.loadImage(digitsImage, "/r_wdigits.png");
		chipImage = game.loadImage(chipImage, "/r_wdbg.png");
	}

	private final void loadSinTable() {
		DataInputStream dis = null;
		try {
			// If the resource is missing or shorter than 360 shorts, the exception is swallowed
			// and the remaining entries stay 0.
			dis = new DataInputStream(getClass().getResourceAsStream("/sintab.dat"));
			for (int i = 0; i < 360; i++)
				sinTable[i] = dis.readShort();
		} catch (Exception e) {
		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (Exception e) {
				}
		}
	}

	private final void computeLayout() {
		// The wheel block is 132 pixels tall. When the screen is taller than 46 + 132 + 20 = 198,
		// it is centred between the header and footer; for example, a height of 220 gives 46 + (22
		// >> 1) = 57. Otherwise it sits just above the footer.
		if (game.screenHeight > 198)
			wheelY = 46 + ((game.screenHeight - 46 - 20 - 132) >> 1);
		else
			wheelY = game.screenHeight - 20 - 132;
	}

	/**
	 * Number cells must be filled first, because setSlotPosition derives every spot except the
	 * outside ones from numberX/numberY. Both helpers return through tmpX/tmpY.
	 */
	private final void buildPositions() {
		for (int i = 0; i <= 36; i++) {
			setNumberPosition(i);
			numberX[i] = (short) tmpX;
			numberY[i] = (short) tmpY;
		}
		for (int i = 0; i <= 183; i++) {
			setSlotPosition(i);
			slotX[i] = (short) tmpX;
			slotY[i] = (short) tmpY;
		}
	}

	private final void setNumberPosition(int n) {
		if (n != 0) {
			// columns
			int i = (n - 1) % 3;
			// Cells are 22x15 with 1-pixel gaps in a grid of three columns. For example, n = 5
			// gives column 1 and row 1, so x = 53 + 22 + 2 = 77 and y = 21 + 15 + 2 = 38. Zero
			// spans the top at (54, 3).
			tmpX = 53 + i * 22 + (i + 1) * 1;

			// rows
			i = (n - 1) / 3;
			tmpY = 21 + i * 15 + (i + 1) * 1;
		} else {
			tmpX = 54;
			tmpY = 3;
		}
	}

	/**
	 * Writes the table coordinates of bet spot n into tmpX/tmpY. Inner bets sit on a centre, edge
	 * or corner of a number cell, and outside bets use fixed coordinates.
	 */
	private final void setSlotPosition(int n) {

		// Index ranges: 0-36 straight up, 37-72 vertical splits, 73-96 horizontal splits, 97-120
		// corners, 121-168 streets and six lines on each side, 169-183 outside bets. getPayout,
		// drawBetHighlight and isCovered all depend on these same ranges.
		if (n <= 36) {
			// straight up
			if (n == 0) {
				tmpX = numberX[n] + 34;
				tmpY = numberY[n] + 9;
			} else {
				tmpX = numberX[n] + 11;
				tmpY = numberY[n] + 7;
			}
		} else if (n <= 72) {
			// vertical split
			int pos = n - 36;
			// Sits on the top edge of number pos, between it and the number in the row above (pos
			// - 3). For the first row, zero is above.
			tmpX = numberX[pos] + 11;
			tmpY = numberY[pos] - 1;
		} else if (n <= 96) {
			// horizontal split
			int pos = 2 + ((n - 73) * 3) / 2;
			// pos = 2 + (k * 3) / 2 for k = n - 73 runs 2, 3, 5, 6, 8, ... The spot lies on the
			// left edge of pos, between pos - 1 and pos; k = 1 gives pos 3, the 2/3 split.
			tmpX = numberX[pos] - 1;
			tmpY = numberY[pos] + 7;
		} else if (n <= 120) {
			// corner
			int pos = 2 + ((n - 97) * 3) / 2;
			tmpX = numberX[pos] - 1;
			tmpY = numberY[pos] - 1;
		} else if (n <= 132) {
			// street (left side)
			int pos = 1 + (n - 121) * 3;
			// Streets and six lines have spots on both sides of the table. The left ones sit on
			// column 1's left edge, and the right ones sit on column 3's right edge (+22).
			tmpX = numberX[pos] - 1;
			tmpY = numberY[pos] + 7;
		} else if (n <= 144) {
			// six line (left side)
			int pos = 1 + (n - 133) * 3;
			tmpX = numberX[pos] - 1;
			tmpY = numberY[pos] - 1;
		} else if (n <= 156) {
			// street (right side)
			int pos = 3 + (n - 145) * 3;
			tmpX = numberX[pos] + 22;
			tmpY = numberY[pos] + 7;
		} else if (n <= 168) {
			// six line (right side)
			int pos = 3 + (n - 157) * 3;
			tmpX = numberX[pos] + 22;
			tmpY = numberY[pos] - 1;
		} else {
			// columns, dozens and even-money bets
			switch (n) {
			// Spots 169-171 are the column bets. Spots 172-174 and 175-177 are the three dozens,
			// with one spot on each side. Spots 178-183 are red, black, even, odd, 1-18 and 19-36.
			case 169:
				tmpX = 65;
				tmpY = 221;
				break;

			case 170:
				tmpX = 88;
				tmpY = 221;
				break;

			case 171:
				tmpX = 111;
				tmpY = 221;
				break;

			case 172:
				tmpX = 15;
				tmpY = 221;
				break;

			case 173:
				tmpX = 30;
				tmpY = 221;
				break;

			case 174:
				tmpX = 45;
				tmpY = 221;
				break;

			case 175:
				tmpX = 130;
				tmpY = 221;
				break;

			case 176:
				tmpX = 145;
				tmpY = 221;
				break;

			case 177:
				tmpX = 160;
				tmpY = 221;
				break;

			case 178:
				tmpX = 145;
				tmpY = 181;
				break;

			case 179:
				tmpX = 30;
				tmpY = 181;
				break;

			case 180:
				tmpX = 30;
				tmpY = 117;
				break;

			case 181:
				tmpX = 145;
				tmpY = 117;
				break;

			case 182:
				tmpX = 145;
				tmpY = 53;
				break;

			case 183:
				tmpX = 30;
				tmpY = 53;
				break;
			}
		}
	}

	/**
	 * Returns the n:1 payout for spot n using the same index ranges as setSlotPosition.
	 */
	private final int getPayout(int n) {
		if (n <= 36)
			return 35;
		if (n <= 96)
			return 17;
		// Spots 97 and 98 are corners touching zero, which cover three numbers and pay like a
		// street.
		if (n <= 98)
			return 11;
		if (n <= 120)
			return 8;
		if (n <= 132)
			return 11;
		// Spot 133 (and 157 on the right) is the six line that includes zero, which covers four
		// numbers and so pays 8:1.
		if (n <= 133)
			return 8;
		if (n <= 144)
			return 5;
		if (n <= 156)
			return 11;
		if (n <= 157)
			return 8;
		if (n <= 168)
			return 5;
		// Spots 169-177 (columns and dozens) pay 2:1, and the remaining even-money spots pay 1:1.
		if (n <= 177)
			return 2;
		return 1;
	}

	private boolean isRed(int n) {
		// Folds 1..36 onto 1..18, because the red pattern repeats every 18 numbers. For example,
		// 19 maps to 1 (red) and 30 maps to 12 (red). Zero gives 0, which is not red.
		switch ((n - 1) % 18 + 1) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 9:
		case 12:
		case 14:
		case 16:
		case 18:
			return true;
		}
		return false;
	}

	private void drawSlotMarker(Graphics g, int n) {
		// Highlight frames: red at x 0, black at x 22, and the wider 68x18 zero frame at x 44.
		if (n != 0)
			game.drawImageClip(g, highlightImage, isRed(n) ? 0 : 22, 0, 22, 15, numberX[n] + offsetX, numberY[n] - scrollY);
		else
			game.drawImageClip(g, highlightImage, 44, 0, 68, 18, numberX[0] + offsetX, numberY[0] - scrollY);
	}

	/**
	 * Lights every number cell that spot n covers, covering the same sets that isCovered tests.
	 */
	private void drawBetHighlight(Graphics g, int n) {
		if (n <= 36) {
			// straight up
			drawSlotMarker(g, n);
		} else if (n <= 72) {
			// vertical split
			int m = (n - 36);
			drawSlotMarker(g, m);
			if (n <= 39)
				drawSlotMarker(g, 0);
			else
				drawSlotMarker(g, m - 3);
		} else if (n <= 96) {
			// horizontal split
			int m = 2 + ((n - 73) * 3) / 2;
			drawSlotMarker(g, m);
			drawSlotMarker(g, m - 1);
		} else if (n <= 120) {
			// corner
			int m = 2 + ((n - 97) * 3) / 2;
			drawSlotMarker(g, m);
			drawSlotMarker(g, m - 1);
			if (n <= 98)
				drawSlotMarker(g, 0);
			else {
				drawSlotMarker(g, m - 3);
				drawSlotMarker(g, m - 4);
			}
		} else if (n <= 132) {
			// street (left side)
			int m = 1 + (n - 121) * 3;
			for (int i = 0; i < 3; i++)
				drawSlotMarker(g, m + i);
		} else if (n <= 144) {
			// six line (left side)
			int m = 1 + (n - 133) * 3;
			for (int i = 0; i < 3; i++)
				drawSlotMarker(g, m + i);
			if (n == 133)
				drawSlotMarker(g, 0);
			else {
				m -= 3;
				for (int i = 0; i < 3; i++)
					drawSlotMarker(g, m + i);
			}
		} else if (n <= 156) {
			// street (right side)
			int m = 1 + (n - 145) * 3;
			for (int i = 0; i < 3; i++)
				drawSlotMarker(g, m + i);
		} else if (n <= 168) {
			// six line (right side)
			int m = 1 + (n - 157) * 3;
			for (int i = 0; i < 3; i++)
				drawSlotMarker(g, m + i);
			if (n == 157)
				drawSlotMarker(g, 0);
			else {
				m -= 3;
				for (int i = 0; i < 3; i++)
					drawSlotMarker(g, m + i);
			}
		} else {
			switch (n) {
			case 169: {
				int m = 1;
				for (int i = 0; i < 12; i++) {
					drawSlotMarker(g, m);
					m += 3;
				}
			}
				break;

			case 170: {
				int m = 2;
				for (int i = 0; i < 12; i++) {
					drawSlotMarker(g, m);
					m += 3;
				}
			}
				break;

			case 171: {
				int m = 3;
				for (int i = 0; i < 12; i++) {
					drawSlotMarker(g, m);
					m += 3;
				}
			}
				break;

			case 172:
			// The left and right dozen spots light the same twelve numbers.
			case 175: {
				int m = 1;
				for (int i = 0; i < 12; i++)
					drawSlotMarker(g, m + i);
			}
				break;

			case 173:
			case 176: {
				int m = 13;
				for (int i = 0; i < 12; i++)
					drawSlotMarker(g, m + i);
			}
				break;

			case 174:
			case 177: {
				int m = 25;
				for (int i = 0; i < 12; i++)
					drawSlotMarker(g, m + i);
			}
				break;

			case 178:
				for (int i = 1; i <= 36; i++)
					if (isRed(i))
						drawSlotMarker(g, i);
				break;

			case 179:
				for (int i = 1; i <= 36; i++)
					if (!isRed(i))
						drawSlotMarker(g, i);
				break;

			case 180:
				for (int i = 2; i <= 36; i += 2)
					drawSlotMarker(g, i);
				break;

			case 181:
				for (int i = 1; i <= 36; i += 2)
					drawSlotMarker(g, i);
				break;

			case 182:
				for (int i = 1; i <= 18; i++)
					drawSlotMarker(g, i);
				break;

			case 183:
				for (int i = 19; i <= 36; i++)
					drawSlotMarker(g, i);
				break;
			}
		}
	}

	private final void clampScroll() {
		// Keeps the cursor vertically centred, then clamps. For example, cursorY 200 on a
		// 208-pixel screen gives a scroll of 96.
		scrollY = cursorY - (game.screenHeight >> 1);
		if (scrollY < -46) { 
			scrollY = -46;
		} else if (scrollY > maxScrollY) {
			scrollY = maxScrollY;
		}
	}

	/**
	 * Moves the selection in direction 0 left, 1 up, 2 right or anything else down. Hand-wired
	 * jumps handle the outside spots; otherwise the nearest spot in that direction is chosen.
	 * Returns false when nothing is chosen.
	 */
	private final boolean moveSelection(int direction) {
		int i, n = -1;
		long x, y;
		long min = -1;
		long minAngle = -1;
		// For up and down, the horizontal offset measures the deviation from the travel direction.
		// For left and right, the vertical offset does.
		boolean diag = direction == 1 || direction == 3;

		// special selections
		switch (direction) {
		// The left-side outside spots (183, 180, 179) have nothing further left, and the
		// right-side ones have nothing further right.
		case 0:
			if (selectedSlot == 183 || selectedSlot == 180 || selectedSlot == 179)
				return false;
			break;

		case 1:
			if (selectedSlot >= 172 && selectedSlot <= 174)
				n = 179;
			else if (selectedSlot >= 175 && selectedSlot <= 177)
				n = 178;
			else if (selectedSlot == 178)
				n = 181;
			else if (selectedSlot == 179)
				n = 180;
			else if (selectedSlot == 180)
				n = 183;
			else if (selectedSlot == 181)
				n = 182;
			break;

		case 2:
			if (selectedSlot == 182 || selectedSlot == 181 || selectedSlot == 178)
				return false;
			break;

		default:
			if (selectedSlot == 183)
				n = 180;
			else if (selectedSlot == 182)
				n = 181;
			else if (selectedSlot == 181)
				n = 178;
			else if (selectedSlot == 180)
				n = 179;
			else if (selectedSlot == 179)
				n = 173;
			else if (selectedSlot == 178)
				n = 176;
			break;
		}

		// nearest slot in the given direction
		if (n == -1) {

			// Only spots strictly beyond the cursor in the requested direction are candidates.
			for (i = 0; i <= 183; i++) {
				if (i != selectedSlot) {
					// direction check
					switch (direction) {
					case 0: // left
						if (slotX[i] >= cursorX)
							continue;
						break;

					case 1: // up
						if (slotY[i] >= cursorY)
							continue;
						break;

					case 2: // right
						if (slotX[i] <= cursorX)
							continue;
						break;

					default: // down
						if (slotY[i] <= cursorY)
							continue;
						break;
					}

					// distance
					x = Math.abs(slotX[i] - cursorX);
					y = Math.abs(slotY[i] - cursorY);
					long d = x * x + y * y;
					long a = game.isqrt(d, Math.max(x, y));
					// angle is the deviation divided by the distance, scaled by 4096. 2896 is
					// about 4096 times the cosine of 45 degrees, so it marks a 45-degree cone
					// around the direction.
					long angle = ((diag ? x : y) * (1 << 12)) / a;
					if (angle <= 2896) {
						// The first in-cone candidate replaces any out-of-cone one, and among
						// in-cone candidates the nearest wins.
						if (min == -1 || minAngle == -1 || a < min) {
							min = a;
							minAngle = angle;
							n = i;
						}
					} else if (minAngle == -1 && (min == -1 || a < min)) {
						min = a;
						n = i;
					}
				}
			}
		}
		if (n != -1) {
			
			selectedSlot = (short) n;
			targetX = slotX[selectedSlot];
			targetY = slotY[selectedSlot];
			updateBetLabel();
			cursorVisible = true;
			blinkTimer = 0;
			clampScroll();
			return true;
		}
		return false;
	}

	/**
	 * Sets betIndex to the selected cell's bet, or -1 if there is none. Refreshes betText (the
	 * payout, for example "35:1") and betLabel (the bet amount, set only when a bet exists).
	 */
	private final void updateBetLabel() {
		int n = bets.size();
		Bet bet = null;
		for (int i = 0; i < n; i++) {
			bet = (Bet) bets.elementAt(i);
			if (bet.cell == selectedSlot) {
				betIndex = i;
				betLabel = String.valueOf(bet.amount);
				betText = getPayout(selectedSlot) + ":1";
				return;
			}
		}
		betText = getPayout(selectedSlot) + ":1";
		betIndex = -1;
	}

	/**
	 * Leaves the splash in state 5 on the right soft key. The bets and stake on the table are
	 * kept.
	 */
	private final boolean handleReturn() {
		if (game.softRightPressed) {
			game.softRightPressed = false;
			game.previewImage = null;
			resetToBetting();
			return true;
		}
		return false;
	}

	/**
	 * Runs one betting tick. Returns true when something visible changed.
	 */
	private final boolean updateBetting() {
		if (game.credits <= 0) {
			// game over if no credits left
			game.showDialog(0, 1, game.texts[26], 2, true);
			return true;
		}

		// move cursor towards the target
		boolean changed = false;
		// Slides 3 pixels per axis per tick and snaps onto the target. For example, x goes 60 to
		// 63, 66, 68. While the cursor is moving, blinking and input are skipped.
		if (cursorX != targetX || cursorY != targetY) {
			if (cursorX != targetX) {
				if (cursorX < targetX) {
					cursorX += 3;
					if (cursorX > targetX)
						cursorX = targetX;
				} else {
					cursorX -= 3;
					if (cursorX < targetX)
						cursorX = targetX;
				}
			}

			if (cursorY != targetY) {
				if (cursorY < targetY) {
					cursorY += 3;
					if (cursorY > targetY)
						cursorY = targetY;
				} else {
					cursorY -= 3;
					if (cursorY < targetY)
						cursorY = targetY;
				}
			}

			clampScroll();

			// still moving
			if (cursorX != targetX || cursorY != targetY)
				return true;

			changed = true;
		}

		// cursor blinking
		blinkTimer++;
		// Toggles the cursor every 16 ticks.
		if (blinkTimer >= 16) {
			blinkTimer = 0;
			cursorVisible = !cursorVisible;
			changed = true;
		}

		// After a press sets inputPending, further moves wait 10 ticks, so a held key repeats at
		// that rate. If a move finds no spot, its key flag is cleared when nothing else has
		// changed.
		if (game.idleTicks <= 0) {

			// select the slot to bet on
			if (game.upPressed) {
				changed |= moveSelection(1);
				if (!changed)
					game.upPressed = false;
			} else if (game.downPressed) {
				changed |= moveSelection(3);
				if (!changed)
					game.downPressed = false;
			} else if (game.leftPressed) {
				changed |= moveSelection(0);
				if (!changed)
					game.leftPressed = false;
			} else if (game.rightPressed) {
				changed |= moveSelection(2);
				if (!changed)
					game.rightPressed = false;
			}

			if (game.inputPending) {
				game.inputPending = false;
				game.idleTicks = 10;
			}
		} else
			--game.idleTicks;

		if (game.firePressed) {

			// place bet dialog
			game.firePressed = false;
			if (!checkBetConflicts())
				return true;
			// A new bet needs some credit not already staked. Editing an existing bet is allowed
			// even at zero.
			if (betIndex == -1 && game.credits - game.stake <= 0) {
				game.showDialog(0, 1, game.texts[game.credits > 0 ? 25 : 26], 2, true);
				return true;
			}

			game.evenStep = false;
			game.minValue = 0;

			if (betIndex != -1) {
				Bet bet = (Bet) bets.elementAt(betIndex);
				game.value = bet.amount;
				// The dialog ranges from 0 to the unstaked credit plus this bet's current amount.
				// For example, with credits 100, stake 30 and an existing bet of 10, the maximum
				// is 80.
				game.maxValue = game.credits - game.stake + bet.amount;
			} else {
				game.value = 0;
				game.maxValue = game.credits - game.stake;
			}

			if (game.maxValue < 0)
				game.maxValue = 0;
			game.showDialog(2, 4, game.texts[34], 2, true);
			changed = true;

		} else if (game.softRightPressed) {
			game.softRightPressed = false;

			// The stake is already taken out of the shown balance here (shownCredits = credits -
			// stake); credits are only changed in startSpin.
			if (game.credits - game.stake < 0) {
				// game over if no credits left
				game.showDialog(0, 1, game.texts[game.credits > 0 ? 25 : 26], 2, true);
				return true;
			}

			// The total stake must fall within game's minimum and maximum before spinning.
			if (game.stake < game.getMinStep()) {
				game.showDialog(0, 0, game.texts[29] + game.getMinStep() + game.texts[30], 2, true);
				return true;
			}

			if (game.stake > game.getMaxStep()) {
				game.showDialog(0, 0, game.texts[27] + game.getMaxStep() + game.texts[28], 2, true);
				return true;
			}

			// start spin
			menuEnabled = false;
			playEnabled = false;
			showStake = false;
			game.shownCredits = game.credits - game.stake;
			startSpin();
			changed = true;
		}

		return changed;
	}

	private final void clearBets() {
		bets.removeAllElements();
		betIndex = -1;
		game.stake = 0;
	}

	private final void startSpin() {
		// Start values: the strip is two slots in at 54 pixels, the wheel is at 90 degrees, and
		// there are 64 full-speed ticks before braking may begin.
		game.subState = 3;
		spinSpeed = 128;
		spinPhase = spinFrame = 0;
		stripPos = stripOffset = 54;
		stripPos <<= 8;
		wheelAngle = angleIndex = 90;
		wheelAngle <<= 8;
		slowingDown = false;
		waitTicks = 64;

		// compute total win amount
		int winningNumber = game.random.nextInt() % 37;
		Bet bet;
		int n = bets.size();
		// Losing bets are taken from credits now, and winning bets are paid at amount * payout
		// while keeping their stake; winnings holds the total win for the result dialog.
		game.winnings = game.shownWinnings = 0;
		// nextInt() % 37 lies in -36..36, so the absolute value gives 0..36.
		winningNumber = Math.abs(winningNumber);
		this.winningNumber = winningNumber;
		// Example: with 17 drawn, 10 on straight-up 17 adds 350 to winnings, while 10 on red (17
		// is black) takes 10 off credits.
		for (int i = 0; i < n; i++) {
			bet = (Bet) bets.elementAt(i);
			if (isCovered(winningNumber, bet.cell))
				game.winnings += bet.amount * getPayout(bet.cell);
			else
				game.credits -= bet.amount;
		}
		// Credits are final before the animation. The display only catches up when the wheel
		// stops.
		game.credits += game.winnings;
	}

	/**
	 * Receives dialog results by id: 1 tops up to 100 when credits are exhausted, 2 ends the game,
	 * 3 follows a spin result, 4 applies the bet amount and 5 loads the level preview.
	 */
	public void handleAction(int dialogId, boolean confirmed) {
		switch (dialogId) {
		case 1:
			// replenish credits
			if (game.credits <= 0)
				game.credits = game.shownCredits = 100;
			break;

		case 2:
			// end the game
			if (confirmed)
				game.endGame();
			break;

		// After a result, either a level-up splash (state 5 via dialog 5) is shown or betting
		// resumes directly.
		case 3:
			// next level or back to betting
			if (game.updateLevel())
				game.showDialog(0, 5, game.texts[38], 2, true);
			else
				resetToBetting();

			break;

		case 4:
			// place bet
			if (!confirmed)
				return;

			Bet bet;
			long prevAmount = 0;

			// update a bet
			if (betIndex != -1) {

				// check for bet removal
				bet = (Bet) bets.elementAt(betIndex);
				// Choosing 0 or less removes the existing bet and its share of the stake.
				if (game.value <= 0) {
					game.stake -= bet.amount;
					bets.removeElementAt(betIndex);
					betIndex = -1;
					return;
				}

				// value check
				prevAmount = bet.amount;
				// Checks the new total stake, with the old amount replaced by the new value. For
				// example, stake 50, old 10 and new 30 gives 70 against the maximum.
				if (game.stake - prevAmount + game.value > game.getMaxStep()) {
					game.showDialog(0, 0, game.texts[27] + game.getMaxStep() + game.texts[28], 2, true);
					return;
				}
				bet.amount = game.value;
			} else {

				// add a bet
				if (game.value <= 0)
					return;
				if (game.stake + game.value > game.getMaxStep()) {
					game.showDialog(0, 0, game.texts[27] + game.getMaxStep() + game.texts[28], 2, true);
					return;
				}

				bet = new Bet(selectedSlot, game.value);
				bets.addElement(bet);
				// Remembers where the bet was stored, so a later edit of this cell edits it
				// instead of adding another.
				betIndex = bets.indexOf(bet);

				betText = getPayout(selectedSlot) + ":1";
			}

			betLabel = String.valueOf(bet.amount);
			game.computeTier(bet);
			// stake holds the total staked on the table; prevAmount is 0 for a new bet, so
			// only the difference is added.
			game.stake += bet.amount - prevAmount;

			break;

		case 5:

			// show current level preview
			game.loadPreview(game.unlockedLevel);
			break;

		default:
			break;
		}
	}

	private final void resetToBetting() {
		menuEnabled = true;
		playEnabled = true;
		game.subState = 2;
		showStake = true;
		cursorVisible = true;
		blinkTimer = 0;
	}

	/**
	 * Handles the in-game options list (menu 2). It re-enables the menu key whether or not an item
	 * was confirmed.
	 */
	public final void handleMenuSelect(int menu, int item, boolean confirmed) {
		switch (menu) {
		case 2:

			menuEnabled = true;

			if (confirmed) {
				switch (item) {
				// Item 0x0f asks for confirmation through dialog 2, whose confirmation ends the
				// game in handleAction.
				case 0x0f:
					game.showDialog(1, 2, game.texts[35], 2, true);
					break;

				case 0x10: // clear bets
					clearBets();
					break;

				case 0x11:
					game.showDialog(0, 0, game.texts[41], 2, true);
					break;

				case 0x16: // music on/off
				case 0x17:
					// sound control
					if (game.musicMode == 1) {
						// musicMode 1 means music is on. The new setting is saved and the sound
						// item updated through toggleSoundItem.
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

	/**
	 * Runs one spin tick. Braking is decided only after waitTicks runs out and once the wheel
	 * angle enters the start window, after which speed drops by 2 each tick until 0.
	 */
	private final boolean updateSpinning() {
		boolean changed = false;

		if (waitTicks <= 0) {
			if (slowingDown) {

				// end of the slowdown
				if (spinSpeed > 0) {
					// spinSpeed never goes below 0 here and nothing raises it again until
					// startSpin, so the result dialog opens once per spin.
					spinSpeed -= 2;

					// Once the wheel has stopped, the win is shown and kept in shownWinnings, which
					// the stake/win counter displays while showStake is false.
					if (spinSpeed <= 0) {
						game.softLeftPressed = false;
						game.softRightPressed = false;
						game.shownCredits = game.credits;
						game.shownWinnings = game.winnings;
						if (game.winnings > 0) {
							showStake = false;
							game.showDialog(0, 3,
									game.texts[31] + game.winnings + game.texts[32], 3, true);
						} else
							game.showDialog(0, 3, game.texts[33], 3, true);
						changed = true;
					}
				}
			} else {

				// check for start angle
				if (wheelAngle >= lowAngle && wheelAngle <= highAngle) {

					// start slowing down towards the winning number
					slowingDown = true;

					// find wheel position
					int pos = 0;
					// Finds the winner's strip index; its pixel position is index * 27.
					for (int i = 0; i < 37; i++) {
						if (wheelOrder[i] == winningNumber) {
							pos = i * 27;
							break;
						}
					}

					// Step back one slot so the winner ends up in the second visible cell, where
					// drawStrip starts at x = 47 - offset; wrapping keeps position 0 valid (0 - 27
					// becomes 972).
					pos -= 27;
					if (pos < 0)
						pos += 999;

					// stripBrakeDistance is the strip distance still covered while the speed drops
					// from 128 to 0 in steps of 2, so starting this far back lets the strip come to
					// rest on pos.
					stripOffset = pos - stripBrakeDistance;
					// Wraps the start position into 0..998. For example, pos 0 becomes 972, and
					// 972 - 390 = 582.
					while (stripOffset < 0)
						stripOffset += 999;
					stripPos = stripOffset << 8;
				}
			}
		} else
			waitTicks--;

		// animate the spin
		if (spinSpeed > 0) {

			// number strip
			stripPos += spinSpeed * 24;
			// The strip position is 8.8 fixed point on the 999-pixel loop; stripOffset is its
			// whole-pixel part, read by drawStrip.
			stripPos %= (999 << 8);
			stripOffset = stripPos >> 8;

			// wheel
			spinPhase += spinSpeed;
			// The phase advances speed per tick in 8.8, so at 128 the frame changes every two
			// ticks, cycling 0, 1, 2.
			spinFrame = spinPhase >> 8;
			if (spinFrame > 2) {
				spinFrame = 0;
				spinPhase -= (3 << 8);
			}

			// The wheel angle drops speed * 12 per tick (6 degrees at full speed) and wraps at 360
			// degrees.
			wheelAngle -= (spinSpeed * 3) << 2;
			if (wheelAngle < 0)
				wheelAngle = wheelAngle + (360 << 8);
			angleIndex = wheelAngle >> 8;
			// The ball follows an ellipse from the sine table: x uses the angle, and y uses the
			// angle shifted by 270 degrees. The horizontal factor is 61 and the vertical factor is
			// 26.
			ballOffsetX = (61 * sinTable[angleIndex]) >> 10;
			ballOffsetY = (26 * sinTable[(angleIndex + (360 / 4 * 3)) % 360]) >> 10;
			changed = true;
		}

		return changed;
	}
	
	/**
	 * Blocks outside bets that would cover the whole outcome set. The selected spot counts as
	 * placed, so the check runs before the amount dialog. Returns false after showing a dialog.
	 */
	private final boolean checkBetConflicts() {
		boolean[] placed = null;
		int n;
		if (selectedSlot >= 169) {
			n = this.bets.size();
			Bet bet = null;
			placed = new boolean[15];
			// placed is indexed by spot - 169, so index 9 is 178 and index 14 is 183.
			placed[selectedSlot - 169] = true;
			for (int i = 0; i < n; i++) {
				bet = (Bet) this.bets.elementAt(i);
				if (bet.cell >= 169)
					placed[bet.cell - 169] = true;
			}

			// opposing even-money bets: 9-14, columns: 0-2, dozens: 3-8
			if (placed[9] && placed[10]) {
				game.showDialog(0, 0, game.texts[42], 2, true);
				return false;
			}

			if (placed[11] && placed[12]) {
				game.showDialog(0, 0, game.texts[43], 2, true);
				return false;
			}

			if (placed[13] && placed[14]) {
				game.showDialog(0, 0, game.texts[44], 2, true);
				return false;
			}

			if (placed[0] && placed[1] && placed[2]) {
				game.showDialog(0, 0, game.texts[45], 2, true);
				return false;
			}

			// A dozen counts as taken when either of its two spots is placed.
			if ((placed[3] || placed[6]) && (placed[4] || placed[7]) && (placed[5] || placed[8])) {
				game.showDialog(0, 0, game.texts[46], 2, true);
				return false;
			}
		}
		return true;
	}

	/**
	 * Tests whether winningNumber pays out for bet spot bet, using the index ranges of
	 * setSlotPosition.
	 */
	private final boolean isCovered(int winningNumber, int bet) {
		if (bet <= 36) {

			// straight up
			return winningNumber == bet;

		} else if (bet <= 72) {

			// vertical split
			int a = bet - 36;
			// Spots 37-39 split numbers 1-3 with zero. For example, 40 gives a = 4, covering 1 and
			// 4.
			if (bet <= 39)
				return winningNumber == 0 || winningNumber == a;
			return winningNumber == a - 3 || winningNumber == a;

		} else if (bet <= 96) {

			// horizontal split
			int a = 2 + ((bet - 73) * 3) / 2;
			// Example: bet 74 gives a = 2 + 3 / 2 = 3, covering 2 and 3.
			return winningNumber == a || winningNumber == a - 1;

		} else if (bet <= 120) {

			// corner
			int a = 2 + ((bet - 97) * 3) / 2;
			if (bet <= 98)
				return winningNumber == 0 || winningNumber == a || winningNumber == a - 1;
			// Example: bet 99 gives a = 5, covering 1, 2, 4 and 5. Bet 97 gives a = 2, covering 0,
			// 1 and 2.
			return winningNumber == a - 3 || winningNumber == a - 4 || winningNumber == a || winningNumber == a - 1;

		} else if (bet <= 132) {

			// street (left side)
			int a = 1 + (bet - 121) * 3;
			return winningNumber == a || winningNumber == a + 1 || winningNumber == a + 2;

		} else if (bet <= 144) {

			// six line (left side)
			int a = 1 + (bet - 133) * 3;
			if (bet == 133)
				return winningNumber == 0 || winningNumber == a || winningNumber == a + 1 || winningNumber == a + 2;
			// Example: bet 134 gives a = 4, covering 1 through 6.
			return winningNumber == a - 3 || winningNumber == a - 2 || winningNumber == a - 1 || winningNumber == a || winningNumber == a + 1 || winningNumber == a + 2;

		} else if (bet <= 156) {

			// street (right side)
			int a = 1 + (bet - 145) * 3;
			return winningNumber == a || winningNumber == a + 1 || winningNumber == a + 2;

		} else if (bet <= 168) {

			// six line (right side)
			int a = 1 + (bet - 157) * 3;
			if (bet == 157)
				return winningNumber == 0 || winningNumber == a || winningNumber == a + 1 || winningNumber == a + 2;
			return winningNumber == a - 3 || winningNumber == a - 2 || winningNumber == a - 1 || winningNumber == a || winningNumber == a + 1 || winningNumber == a + 2;

		} else {

			// columns, dozens and even-money bets
			int a;
			switch (bet) {
			case 169:
				a = 1;
				for (int i = 0; i < 12; i++) {
					if (winningNumber == a)
						return true;
					a += 3;
				}
				break;

			case 170:
				a = 2;
				for (int i = 0; i < 12; i++) {
					if (winningNumber == a)
						return true;
					a += 3;
				}
				break;

			case 171:
				a = 3;
				for (int i = 0; i < 12; i++) {
					if (winningNumber == a)
						return true;
					a += 3;
				}
				break;

			case 172:
			case 175:
				a = 1;
				for (int i = 0; i < 12; i++)
					if (winningNumber == a + i)
						return true;
				break;

			case 173:
			case 176:
				a = 13;
				for (int i = 0; i < 12; i++)
					if (winningNumber == a + i)
						return true;
				break;

			case 174:
			case 177:
				a = 25;
				for (int i = 0; i < 12; i++)
					if (winningNumber == a + i)
						return true;
				break;

			case 178:
				return winningNumber != 0 && isRed(winningNumber);
			case 179:
				return winningNumber != 0 && !isRed(winningNumber);

			case 180:
				return winningNumber != 0 && (winningNumber % 2) == 0;
			case 181:
				return winningNumber != 0 && (winningNumber % 2) != 0;

			case 182:
				return winningNumber >= 1 && winningNumber <= 18;
			case 183:
				return winningNumber >= 19 && winningNumber <= 36;
			}
		}
		// A column or dozen whose loop finds no match ends here.
		return false;
	}

}
