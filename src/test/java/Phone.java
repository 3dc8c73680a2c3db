import java.util.function.BooleanSupplier;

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
        Headless.main(args);
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof CasinoXXX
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

    /** Presses and releases a key, then waits until the game takes keys again. */
    void press(int key) {
        game.keyPressed(key);
        sleep(120);
        game.keyReleased(key);
        waitFor("the key to be taken", () -> game.idleTicks <= 0);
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
