/*
 * Subclasses fill in update, lateUpdate, draw, reset and release, and all share the static
 * contexts, so whichever scene runs sees the same graphics, camera and clock. updateFrameTimer,
 * called once per frame, sets frameTime in milliseconds, which other classes read, such as
 * CameraRig.orbit for its turn rate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

/*------------------------------------------------------------

 SCENE WRAPPER

 Base class for screens: per-frame callbacks plus the shared
 graphics contexts, fonts, camera and frame timing.

 --------------------------------------------------------------*/

public abstract class Scene
{
    public static Graphics graphics = null;
    public static Graphics3D graphics3D = null;

    public static Background background = new Background();

    public static int frameTime = 0;
    public static int clock = 0;        // race clock in ms, advanced by Level while racing

    public static long currentTime = 0;
    private static long lastTime = 0;

    //GLOBAL FONTS
    public static ImageFont2 hudText;
    public static ImageFont2 menuText;
    public static ImageFont2 titleText;

    public static ImageFont headingText;

    //GLOBAL CAMERA
    public static CameraRig camera;

    /**
     * Per-instance counters, unlike the static timing fields.
     */
    private int frameCount = 0;
    private int fpsAccumulator = 0;

    //-----------------------------
    //UPDATE
    //-----------------------------

    public abstract void update();

    //-----------------------------
    //LATE UPDATE
    //-----------------------------

    public abstract void lateUpdate();

    //-----------------------------
    //DRAW
    //-----------------------------

    public abstract void draw();

    //-----------------------------
    //RESET
    //-----------------------------

    public abstract void reset();

    //-----------------------------
    //RELEASE
    //-----------------------------

    public abstract void release();

    /*-----------------------------------------------

        Timing

    -----------------------------------------------*/

    public final void updateFrameTimer() {
        // frameTime is the gap since the previous call; if currentTime is still 0, the first gap
        // is the whole epoch time, which resetTimer avoids by setting both stamps.
        lastTime = currentTime;
        currentTime = System.currentTimeMillis();
        frameTime = (int)(currentTime - lastTime);

        fpsAccumulator += frameTime;
        frameCount++;

        // Subtracting 1000 rather than zeroing keeps the overshoot: 980 ms plus a 40 ms frame
        // leaves 20 ms in the next one-second window, and frameCount restarts.
        if (fpsAccumulator >= 1000) {
            fpsAccumulator -= 1000;
            frameCount = 0;
        }
    }

    public static void resetTimer() {
        // Setting both stamps to now makes the next frame measure only from here, so time spent
        // loading or paused is not counted as one huge frame.
        currentTime = System.currentTimeMillis();
        lastTime = currentTime;
        frameTime = 0;
    }
}
