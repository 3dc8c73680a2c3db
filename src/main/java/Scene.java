import javax.microedition.lcdui.Graphics;

/**
 * A table that GameCanvas drives while the game is in play.
 */
public interface Scene {

    void start();

    /**
     * Advances one tick; returns whether the screen needs painting.
     */
    boolean update();

    void paint(Graphics g);

    void release();

    /**
     * A dialog opened with this id was closed.
     */
    void handleAction(int dialogId, boolean confirmed);

    /**
     * An item was chosen from the list opened with this id.
     */
    void handleMenuSelect(int listId, int value, boolean confirmed);
}
