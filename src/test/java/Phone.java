import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CasinoXXX in MicroEmulator without a window, as the phone starts it, and presses keys on
 * its canvas as a player does.
 */
final class Phone {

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
        args[args.length - 2] = "--usesystemclassloader";
        args[args.length - 1] = "CasinoXXX";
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
        phone.waitFor("the language list", () -> phone.game.gameState == 2 && phone.game.listOpen);
        phone.press(FIRE);
        phone.waitFor("the title", () -> phone.game.subState == 3);
        phone.press(FIRE);
        phone.waitFor("the main menu", () -> phone.game.subState == 2 && phone.game.listOpen);
        return phone;
    }

    /** Opens the table that stands so many entries below the first of the main menu. */
    void openTable(int menuEntry) {
        press(DOWN, menuEntry);
        press(FIRE);
        waitFor("the table", () -> game.gameState == 3 && !game.listOpen);
    }

    /** Credits kept in the record store. */
    long savedCredits() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CXData", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        long credits = 0;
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

    /** Presses and releases a key, then waits until the game takes keys again. */
    void press(int key) {
        game.keyPressed(key);
        sleep(120);
        game.keyReleased(key);
        // A table takes the next key once its cursor has stopped and the key delay has run out.
        waitFor("the key to be taken", () -> game.idleTicks <= 0 || game.dialogOpen || game.listOpen || game.subState != 2);
        sleep(80);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Presses a key of the phone's keypad, by its character. */
    void type(char key) {
        press(key);
    }

    static void waitFor(String what, BooleanSupplier condition) {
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
