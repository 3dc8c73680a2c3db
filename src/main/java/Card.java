/**
 * A playing card: rank 0..7 are two to nine, 8..10 the faces, 11 the ace and 12 the ten; suit 0..3.
 */
public class Card {

    /**
     * Rank 12, the ten, comes after the ace, out of face order.
     */
    public byte rank;
    public byte suit;

    public Card(byte rank, byte suit) {
        this.rank = rank;
        this.suit = suit;
    }
}
