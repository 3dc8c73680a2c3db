import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas and runs its loop on a thread.
 */
public class CasinoXXX extends MIDlet {

    public Display display;
    GameCanvas canvas;

    protected void startApp() {
        // startApp is called again on each resume, so the canvas and its thread are made only
        // once.
        if (this.canvas == null) {
            // The display comes first: GameCanvas.showError needs it while the canvas loads.
            this.display = Display.getDisplay(this);
            this.canvas = new GameCanvas(this);
            this.display.setCurrent(this.canvas);
            // The loop runs on its own thread so that startApp returns at once.
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Asks the game loop to stop; it stops the music and calls notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        this.canvas.exiting = true;
    }
}
