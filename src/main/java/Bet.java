/**
 * A stake on one spot of a table.
 */
public class Bet {

    /** The spot the stake lies on. */
    public short cell;
    public long amount;
    /** The chip frame, set by GameCanvas.computeTier. */
    public short magnitude;

    /**
     * magnitude is left at 0 here; the chip frame is set later.
     */
    public Bet(short cell, long amount) {
        this.cell = cell;
        this.amount = amount;
    }
}
