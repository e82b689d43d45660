/*
 * Shows a loading screen on its own thread: every 600 ms it clears the screen to black, draws a
 * text row and one of three images in turn, and flushes the canvas. start resets the frame counter
 * and launches the thread, which loops while running stays true. stop drops the thread, image and
 * canvas references.
 */
import javax.microedition.lcdui.Image;

public final class LoadingAnimator implements Runnable {
    private Thread thread = null;
    private GameScreen canvas;
    public boolean running = false;
    private Image redImage = null;
    private Image greenImage = null;
    private Image yellowImage = null;
    private int frame = 0;

    public LoadingAnimator(GameScreen cv) {
        canvas = cv;
        // Any load failure is swallowed, leaving the failing image and any loaded after it null.
        try  {
             redImage =  Image.createImage("/7s_red.png");
              yellowImage =  Image.createImage("/7s_yellow.png");
              greenImage = Image.createImage("/7s_green.png");
        }
        catch (Exception e) {
        }
    }

    public final void start() {
        running = true;
        frame = 0;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        while (running) {
            Scene.graphics.setColor(0);
            Scene.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            Scene.hudText.drawRowAt(41, (Game.screenWidth >> 1) - 40, (Game.screenHeight >> 1) - 50);
            // frame cycles 0, 1, 2, 0, so the images show red, yellow, green, then red again.
            if (frame > 2) frame = 0;
           switch (frame) {
               case 0:
                 Scene. graphics.drawImage(redImage, (Game.screenWidth >> 1) - 47, (Game.screenHeight >> 1) - 16, 0);
                   break;

               case 1:
                   Scene. graphics.drawImage(yellowImage, (Game.screenWidth >> 1) - 47, (Game.screenHeight >> 1) - 16, 0);
                   break;
               case 2:
                   Scene. graphics.drawImage(greenImage, (Game.screenWidth >> 1) - 47, (Game.screenHeight >> 1) - 16, 0);
                   break;
           }

            try {
                frame++;
                canvas.flushGraphics();
                Thread.sleep(600L);
            }  catch (Exception e) {
                System.out.println("loading   " + e);
            }
        }
    }

    public final void stop() {
        thread = null;
        redImage = null;
        greenImage = null;
        yellowImage = null;
        canvas = null;
    }
}
