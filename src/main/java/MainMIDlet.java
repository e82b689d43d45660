/*
 * Starts the game as a MIDlet: a background thread repeatedly ticks a GameScreen canvas until
 * running goes false, then tears the screen down and tells the platform the MIDlet is finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements Runnable
{
    /* Instance Variables */

    private static Display display = null;

    private GameScreen gameLoop = null;
    private boolean running = false;
    private Thread gameThread = null;

    /* Constructor */

    public MainMIDlet() {
        display = Display.getDisplay(this);

        gameThread = new Thread(this);
        gameLoop = new GameScreen(this);
        Game.canvas = gameLoop;
    }

    /*
    MIDlet Lifecycle Methods
    */

    protected void startApp() {
        // The flag keeps a resume after pauseApp from starting the same Thread again, which Java
        // forbids.
        if (!running) {
            running = true;
            display.setCurrent(gameLoop);
            gameThread.start();
        }
    }

    protected void pauseApp() {
        gameLoop.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing the flag only ends the loop; cleanup and notifyDestroyed happen on the game
        // thread once its current tick finishes.
        running = false;

        if (Game.saveData != null) Game.saveData.save();
    }

    public final void quit() {
        destroyApp(true);

    }

    /*--------------------------------------
     Run Method
     --------------------------------------*/

    public void run() {
        while(running) {
            gameLoop.tick();

            try {
                // A short sleep after each tick lets other threads run.
                Thread.sleep(2);
            }
            catch(Exception e) { System.out.println("Game Exception:  " + e); }
        }

        gameLoop.destroy();
        notifyDestroyed();
    }

    /*--------------------------------------
     Device Utilities
     --------------------------------------*/

    public static void vibrateDevice() {
        // The player's collided flag is cleared even when vibration is turned off.
        if (Level.player != null) Level.player.collided = false;

        if (Game.vibrationOn) {
            // Display.vibrate takes a duration in milliseconds.
            display.vibrate(2);
        }
    }
}
