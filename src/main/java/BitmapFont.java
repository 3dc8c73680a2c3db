import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional bitmap font. The resource holds the glyph count, one width a glyph for the
 * characters from ' ' upward (the space has none in the strip), then a PNG strip with the glyphs
 * side by side, as tall as a line.
 */
public class BitmapFont {

    private GameCanvas game;
    private Image glyphImage;
    private byte[] widths;
    private int[] offsets;
    private int offsetX;
    private int charSpacing;
    private int spaceWidth;
    private int offsetY;
    private int fallback;

    public int lineHeight;
    public int lineGap;

    // Result of the last layout: its lines, and how many of them fit on a page.
    private Vector lines = new Vector();
    private int linesPerPage = 1;

    /**
     * Glyphs are drawn offsetX and offsetY from the pen, charSpacing apart; ' ' advances
     * spaceWidth; lines stand lineHeight + lineGap apart; a character the font lacks is drawn
     * as the glyph numbered fallback.
     */
    public BitmapFont(GameCanvas game, String resourcePath, byte offsetX, byte charSpacing, byte spaceWidth, byte lineGap, byte offsetY, byte fallback) throws Exception {
        this.game = game;
        this.offsetX = offsetX;
        this.charSpacing = charSpacing;
        this.spaceWidth = spaceWidth;
        this.lineGap = lineGap;
        this.offsetY = offsetY;
        this.fallback = fallback;
        DataInputStream dis = new DataInputStream(game.getClass().getResourceAsStream(resourcePath));
        try {
            // Read unsigned, so a font holds up to 255 glyphs, the characters ' ' through ' ' +
            // count - 1.
            int count = dis.readUnsignedByte();
            this.widths = new byte[count];
            dis.readFully(this.widths);
            this.offsets = new int[count];
            // offsets[i] is the x of glyph i in the strip, the sum of the widths before it; widths
            // 0, 3, 5 give offsets 0, 0, 3.
            for (int i = 1; i < count; i++) {
                this.offsets[i] = this.offsets[i - 1] + this.widths[i - 1];
            }
            this.glyphImage = Image.createImage(dis);
        } finally {
            dis.close();
        }
        this.lineHeight = this.glyphImage.getHeight();
    }

    /**
     * Glyph index of a character; one the font lacks gets the fallback glyph.
     */
    private int glyph(char c) {
        // Control characters, '\n' among them, give a negative index and so the fallback glyph;
        // fallback must be below the glyph count.
        int index = c - ' ';
        return index >= 0 && index < this.widths.length ? index : this.fallback;
    }

    private int advance(int glyph) {
        // Glyph 0 is the space, which has no width in the strip and so advances spaceWidth.
        return (glyph == 0 ? this.spaceWidth : this.widths[glyph]) + this.charSpacing;
    }

    public final int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += this.advance(this.glyph(text.charAt(i)));
        }
        // The spacing after the last glyph is dropped: glyphs 3 and 5 wide with spacing 1 give 4 +
        // 6 - 1 = 9.
        return width > 0 ? width - this.charSpacing : 0;
    }

    /**
     * Draws one line of text with its top at y; anchor 0 puts it right of x, 1 left of x and 2
     * centres it on x.
     */
    public final void drawString(Graphics g, int x, int y, byte anchor, String text) {
        if (anchor == 1) {
            x -= this.stringWidth(text);
        } else if (anchor == 2) {
            x -= this.stringWidth(text) >> 1;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = this.glyph(text.charAt(i));
            this.game.drawImageClip(g, this.glyphImage, this.offsets[glyph], 0, this.widths[glyph], this.lineHeight, x + this.offsetX, y + this.offsetY);
            x += this.advance(glyph);
        }
    }

    /**
     * Wraps the text into lines no wider than width, breaking at spaces and at '\n', and the lines
     * into pages no taller than height. Returns the index of the last page.
     */
    public final int layout(String text, int width, int height) {
        this.lines.removeAllElements();
        int start = 0;
        // The test is <=, so empty text gives one empty line and a closing '\n' adds an empty last
        // line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = "";
            int wordStart = start;
            // A space at the very end, or two spaces in a row, yields an empty word that still
            // adds a space.
            while (wordStart <= end) {
                int wordEnd = text.indexOf(' ', wordStart);
                if (wordEnd == -1 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = text.substring(wordStart, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word wider than the width alone is never split; it takes a line of its own and
                // overflows.
                if (line.length() == 0 || this.stringWidth(joined) <= width) {
                    line = joined;
                } else {
                    this.lines.addElement(line);
                    line = word;
                }
                wordStart = wordEnd + 1;
            }
            this.lines.addElement(line);
            start = end + 1;
        }
        // n lines need n * lineHeight + (n - 1) * lineGap; height 100, lineHeight 12 and gap 2
        // give 102 / 14 = 7. At least one line even when none fits.
        this.linesPerPage = Math.max(1, (height + this.lineGap) / (this.lineHeight + this.lineGap));
        // 15 lines at 7 a page give (15 - 1) / 7 = page 2 as the last.
        return (this.lines.size() - 1) / this.linesPerPage;
    }

    /**
     * Height of a page of the last layout.
     */
    public final int getLayoutHeight() {
        // The gap under the last line is not counted.
        return Math.min(this.lines.size(), this.linesPerPage) * (this.lineHeight + this.lineGap) - this.lineGap;
    }

    /**
     * Draws one page of the last layout, its lines left-aligned at x from y down.
     */
    public final void drawLines(Graphics g, int page, int x, int y) {
        // The last page may hold fewer than linesPerPage lines.
        int end = Math.min(this.lines.size(), (page + 1) * this.linesPerPage);
        for (int i = page * this.linesPerPage; i < end; i++) {
            this.drawString(g, x, y, (byte) 0, (String) this.lines.elementAt(i));
            y += this.lineHeight + this.lineGap;
        }
    }
}
