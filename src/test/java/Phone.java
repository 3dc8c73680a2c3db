import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CasinoXXX in MicroEmulator without a window, as the phone starts it, and presses keys on
 * its canvas as a player does.
 */
final class Phone {

    /**
     * Codes the canvas receives; the arrows are -1 to -4, so key >= RIGHT picks out an arrow.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final CasinoXXX midlet;
    final GameCanvas game;

    private Phone(CasinoXXX midlet) {
        this.midlet = midlet;
        this.game = midlet.canvas;
    }

    static Phone start(String... emulatorArgs) {
        String[] args = new String[emulatorArgs.length + 2];
        System.arraycopy(emulatorArgs, 0, args, 0, emulatorArgs.length);
        // The casts to CasinoXXX hold only if the MIDlet is loaded by the test's own class loader.
        args[args.length - 2] = "--usesystemclassloader";
        args[args.length - 1] = "CasinoXXX";
        // Kept so that a MIDlet left from an earlier start is not taken for the new one.
        Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != previous
                && MIDletBridge.getCurrentMIDlet() instanceof CasinoXXX
                && ((CasinoXXX) MIDletBridge.getCurrentMIDlet()).canvas != null);
        return new Phone((CasinoXXX) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game on a fresh record store, picks English and opens the main menu. */
    static Phone atMainMenu() {
        Phone phone = start();
        waitFor("the language list", () -> phone.game.gameState == 2 && phone.game.listOpen);
        phone.press(FIRE);
        phone.toMainMenu();
        return phone;
    }

    /** From the title, waits for it and presses a key to open the main menu. */
    void toMainMenu() {
        waitFor("the title", () -> game.gameState == 2 && game.subState == 3);
        press(FIRE);
        waitFor("the main menu", () -> game.subState == 2 && game.listOpen);
    }

    /** Opens the table that stands so many entries below the first of the main menu. */
    void openTable(int menuEntry) {
        press(DOWN, menuEntry);
        press(FIRE);
        waitFor("the table", () -> game.gameState == 3 && !game.listOpen);
    }

    /** The settings record: unlocked level, sound, credits, language. */
    byte[] savedSettings() {
        try {
            // false: the store must already exist; any failure ends the test.
            RecordStore store = RecordStore.openRecordStore("CXData", false);
            // The settings are the store's only record, id 1.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * At the roulette or dice table: opens the number dialog on the spot under the cursor, raises
     * the units digit and places the stake.
     */
    void bet(int units) {
        press(FIRE);
        waitFor("the number dialog", () -> game.dialogOpen && game.dialogType == 2);
        press(UP, units);
        press(SOFT_LEFT);
    }

    /** Credits kept in the record store. */
    long savedCredits() {
        byte[] data = savedSettings();
        long credits = 0;
        // Bytes 2 to 9 hold the credits, high byte first; & 255 stops sign extension. Bytes ending
        // 4, 76 give 4 * 256 + 76 = 1100.
        for (int i = 2; i < 10; i++) {
            credits = credits << 8 | data[i] & 255;
        }
        return credits;
    }

    /** Ends the MIDlet as the host does, and waits until the host has let it go. */
    void stop() {
        midlet.destroyApp(true);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * Presses a key and holds it until the game has taken it: the game clears the key's latch, or,
     * for an arrow, a table that moves its cursor clears inputPending. Then releases it and gives
     * the game a few ticks to act on it.
     */
    void press(int key) {
        game.keyPressed(key);
        // && binds first: an arrow also counts as taken once the table clears inputPending.
        waitFor("the key to be taken", () -> !held(key) || key >= RIGHT && !game.inputPending);
        game.keyReleased(key);
        // Gives the game a few ticks to act before the next key.
        sleep(150);
    }

    private boolean held(int key) {
        switch (key) {
            case UP:
                return game.upPressed;
            case DOWN:
                return game.downPressed;
            case LEFT:
                return game.leftPressed;
            case RIGHT:
                return game.rightPressed;
            case FIRE:
                return game.firePressed;
            case SOFT_LEFT:
                return game.softLeftPressed;
            // SOFT_RIGHT, and any other code, reads the right soft key's latch.
            default:
                return game.softRightPressed;
        }
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Presses keys of the phone's keypad, by their characters. */
    void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // A character is sent as its own key code; no latch is waited for.
            game.keyPressed(keys.charAt(i));
            game.keyReleased(keys.charAt(i));
            sleep(150);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Thirty seconds, then the test fails naming what it waited for.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
