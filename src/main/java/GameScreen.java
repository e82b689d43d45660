import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

/**
 * GameCanvas subclass that implements a finite state machine driving all game screens.
 *
 * State machine cycle:
 *   STATE_STARTUP -> STATE_INIT -> STATE_LOADING -> STATE_LOADED -> STATE_RUN
 *   STATE_RUN -> STATE_PRELOAD -> STATE_LOADING -> STATE_LOADED -> STATE_RUN
 *   STATE_RUN -> STATE_PAUSED -> STATE_RUN (on key release)
 *
 * The next screen to load is determined by nextScreen (set via requestScreen).
 * Screen switching goes: requestScreen -> STATE_PRELOAD frame (release old) ->
 *   STATE_LOADING (create new scene) -> STATE_LOADED (stop overlay) -> STATE_RUN.
 *
 * Keys are tracked in two registers:
 *   keysHeld    = keys currently physically pressed.
 *   keysPending = keys pressed since the last RUN tick; copied into keysTapped
 *                 at the start of each RUN tick and then cleared.
 */
public final class GameScreen extends GameCanvas {

    static final int STATE_INIT     = 4;   // first-run: load fonts, create shared systems
    static final int STATE_STARTUP  = 5;   // first frame, moves on to STATE_INIT
    static final int STATE_RUN      = 0;   // normal gameplay
    static final int STATE_PRELOAD  = 1;   // release current scene, start loading overlay
    static final int STATE_LOADING  = 2;   // instantiate target scene
    static final int STATE_PAUSED   = 3;   // paused - pause text shown
    static final int STATE_LOADED   = 6;   // scene loaded - de-activate overlay, resume

    // Target screen IDs for STATE_LOADING (index into the giant switch)
    static final int SCREEN_MENU            = 0;
    static final int SCREEN_RACE_SELECT     = 1;
    static final int SCREEN_BIKE_LEVEL      = 2;
    static final int SCREEN_BONUS_PANEL     = 3;
    static final int SCREEN_RACE_SCENE      = 4;
    static final int SCREEN_CHECKPOINT      = 5;
    static final int SCREEN_RANDOM         = 6;
    static final int SCREEN_STAR            = 7;

    public static MainMIDlet midlet;          // midlet back-reference
    private Scene screen;                     // currently active scene
    private LoadingAnimator overlay;          // background loading animation

    // ---- Input tracking ----
    static final int INPUT_SOFT_RIGHT = 0x40;
    static final int INPUT_SOFT_LEFT  = 0x20;
    static final int INPUT_FIRE       = 0x10;
    static final int INPUT_RIGHT      = 0x08;
    static final int INPUT_LEFT       = 0x04;
    static final int INPUT_DOWN       = 0x02;
    static final int INPUT_UP         = 0x01;
    static final int INPUT_POUND = 0x80;
    static final int INPUT_STAR  = 0x100;
    static final int INPUT_0     = 0x200;
    static final int INPUT_1     = 0x400;
    static final int INPUT_3     = 0x800;
    static final int INPUT_7     = 0x1000;
    static final int INPUT_9     = 0x2000;

    public static int keysHeld = 0;       // all keys currently down
    public static int keysTapped = 0;     // keys pressed since last swap
    private int keysPending = 0;          // keys pressed in current tick

    private int state;                    // current FSM state
    private int nextScreen = 0;           // target screen constant

    /**
     * Constructor.
     * Creates a full-screen canvas; key events are not suppressed.
     */
    public GameScreen(MainMIDlet m) {
        super(false);
        setFullScreenMode(true);
        midlet = m;
        state = STATE_STARTUP;
        nextScreen = SCREEN_MENU;
    }

    // ---- Screen switching ----

    /**
     * Requests the engine to switch to the given screen on the next frame.
     * Forces STATE_PRELOAD which releases the old scene.
     * @param screenId one of the SCREEN_* constants
     */
    public final void requestScreen(int screenId) {
        nextScreen = screenId;
        state = STATE_PRELOAD;
    }

    /**
     * Called when canvas size changes. Updates screen dimensions for HUD positioning.
     */
    public final void sizeChanged(int w, int h) {
        Game.screenWidth = w;
        Game.screenHeight = h;
        Scene.graphics = getGraphics();
    }

    /**
     * Pauses the game and its music while running.
     */
    public final void pause() {
        if (state == STATE_RUN) {
            state = STATE_PAUSED;
            if (Game.sound != null) {
                Game.sound.pauseMidi();
            }
        }
    }

    /**
     * Called when canvas goes out of view - auto-pause.
     */
    public final void hideNotify() {
        pause();
    }

    /**
     * Main game loop tick function.
     * State machine:
     *  STATE_STARTUP:   move on to STATE_INIT.
     *  STATE_INIT:      initialize all static systems (once per app lifetime).
     *  STATE_PRELOAD:   release old scene, start loading overlay.
     *  STATE_LOADING:   instantiate the target scene.
     *  STATE_LOADED:    stop overlay (running=false) and resume.
     *  STATE_RUN:       update + lateUpdate + draw the active scene.
     *  STATE_PAUSED:    draw the pause text only.
     */
    public final void tick() {

        switch (state) {
            case STATE_STARTUP: {
                state = STATE_INIT;
                break;
            }
            case STATE_INIT: {
                Game.screenWidth = getWidth();
                Game.screenHeight = getHeight();
                // Initialize all static game systems
                new AssetLoader();
                Game.saveData = new SaveData();
                Game.sound = new AudioPlayer();
                Scene.graphics = getGraphics();
                Scene.graphics3D = Graphics3D.getInstance();
                Scene.camera = new CameraRig();
                Scene.camera.setProjection(90, 0.1f, 800);
                Scene.hudText = new ImageFont2(Scene.graphics, "7s_Font", 1);
                Scene.menuText = new ImageFont2(Scene.graphics, "7s_Font_ColorChange", 1);
                Scene.titleText = new ImageFont2(Scene.graphics, "7s_BigFont", 2);
                Scene.headingText = new ImageFont(Scene.graphics);
                overlay = new LoadingAnimator(this);
                state = STATE_LOADING;
                break;
            }
            case STATE_RUN: {
                // swap pending keys into tapped for this tick's update
                keysTapped = keysPending;
                keysPending = 0;
                try {
                    screen.updateFrameTimer();
                    screen.update();
                    screen.lateUpdate();
                    screen.draw();
                    break;
                } catch (java.lang.Exception exception1) {
                    exception1.printStackTrace();
                    break;
                }
            }
            case STATE_PRELOAD: {
                // release old scene and start the loading overlay
                if (screen != null) {
                    if (overlay != null && !overlay.running) {
                        overlay.start();
                    }
                    screen.release();
                    System.gc();
                }
                state = STATE_LOADING;
                break;
            }
            case STATE_LOADING: {
                // instantiate the target scene
                switch (nextScreen) {
                    case SCREEN_MENU:
                        screen = new MenuScreen();
                        break;
                    case SCREEN_RACE_SELECT:
                        screen = new BikeSelectScreen();
                        break;
                    case SCREEN_BIKE_LEVEL:
                        screen = new BikeLevel(3);
                        break;
                    case SCREEN_BONUS_PANEL:
                        screen = new BonusPanelStage(0);
                        break;
                    case SCREEN_RACE_SCENE:
                        screen = new RaceScene(3);
                        break;
                    case SCREEN_CHECKPOINT:
                        screen = new CheckpointStage(0);
                        break;
                    case SCREEN_RANDOM:
                        screen = new RandomStage(3);
                        break;
                    case SCREEN_STAR:
                        screen = new StarLevel(0);
                        break;
                }
                screen.reset();
                state = STATE_LOADED;
                keysPending = 0;
                return;
            }
            case STATE_PAUSED: {
                // draw black screen with the pause text
                Scene.graphics.setColor(0);
                Scene.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                if (Scene.hudText.rowWidth(39) > Game.screenWidth) {
                    Scene.hudText.drawFixedRow(39, 5, (Game.screenHeight >> 1) - 8);
                } else {
                    Scene.hudText.drawRowAt(39, (Game.screenWidth >> 1) - (Scene.hudText.rowWidth(39) >> 1), Game.screenHeight >> 1);
                }
                break;
            }
            case STATE_LOADED: {
                // scene ready - stop overlay and resume gameplay
                LoadingAnimator anim = overlay;
                anim.running = false;
                System.gc();
                keysTapped = 0;
                keysPending = 0;
                state = STATE_RUN;
                Scene.resetTimer();
                break;
            }
        }
        flushGraphics();
    }

    // ---- Key press/release ----

    /**
     * Key press handler.
     * Maps platform key codes to bitmask bits and sets both held and pending.
     * Ignored when paused.
     */
    public final void keyPressed(int keyCode) {
        if (state == STATE_PAUSED) {
            return;
        }
        switch (keyCode) {
            case -22:
            case -7:
                keysHeld |= INPUT_SOFT_RIGHT;
                keysPending |= INPUT_SOFT_RIGHT;
                break;
            case -21:
            case -6:
                keysHeld |= INPUT_SOFT_LEFT;
                keysPending |= INPUT_SOFT_LEFT;
                break;
            case -5:
            case 53: // '5'
                keysHeld |= INPUT_FIRE;
                keysPending |= INPUT_FIRE;
                break;
            case -4:
            case 54:
                keysHeld |= INPUT_RIGHT;
                keysPending |= INPUT_RIGHT;
                break;
            case -3:
            case 52:
                keysHeld |= INPUT_LEFT;
                keysPending |= INPUT_LEFT;
                break;
            case -2:
            case 56: // '8'
                keysHeld |= INPUT_DOWN;
                keysPending |= INPUT_DOWN;
                break;
            case -1:
            case 50:
                keysHeld |= INPUT_UP;
                keysPending |= INPUT_UP;
                break;
            case 35:
                keysHeld |= INPUT_POUND;
                keysPending |= INPUT_POUND;
                break;
            case 42:
                keysHeld |= INPUT_STAR;
                keysPending |= INPUT_STAR;
                break;
            case 48:
                keysHeld |= INPUT_0;
                keysPending |= INPUT_0;
                break;
            case 49:
                keysHeld |= INPUT_1;
                keysPending |= INPUT_1;
                break;
            case 51:
                keysHeld |= INPUT_3;
                keysPending |= INPUT_3;
                break;
            case 55:
                keysHeld |= INPUT_7;
                keysPending |= INPUT_7;
                break;
            case 57:
                keysHeld |= INPUT_9;
                keysPending |= INPUT_9;
                break;
        }
    }

    /**
     * Key release handler.
     * Clears held bits. If paused, any key release ends the pause, resumes audio and clears all
     * held bits (presses are ignored while paused).
     */
    public final void keyReleased(int keyCode) {
        // pause toggle: any key release while paused
        if (state == STATE_PAUSED && keyCode != 0) {
            if (AudioPlayer.enabled) {
                Game.sound.resumeMidi();
            }
            state = STATE_RUN;
            Scene.currentTime = System.currentTimeMillis();
            keysHeld = 0;
            return;
        }
        switch (keyCode) {
            case -22:
            case -7: // '\uFFF9'
                keysHeld &= ~INPUT_SOFT_RIGHT;
                break;
            case -21: // '\uFFEB'
            case -6: // '\uFFFA'
                keysHeld &= ~INPUT_SOFT_LEFT;
                break;
            case -5: // '\uFFFB'
            case 53: // '5'
                keysHeld &= ~INPUT_FIRE;
                break;
            case -4: // '\uFFFC'
            case 54: // '6'
                keysHeld &= ~INPUT_RIGHT;
                break;
            case -3: // '\uFFFD'
            case 52: // '4'
                keysHeld &= ~INPUT_LEFT;
                break;
            case -2:
            case 56: // '8'
                keysHeld &= ~INPUT_DOWN;
                break;
            case -1:
            case 50: // '2'
                keysHeld &= ~INPUT_UP;
                break;
            case 35: // '#'
                keysHeld &= ~INPUT_POUND;
                break;
            case 42: // '*'
                keysHeld &= ~INPUT_STAR;
                break;
            case 48: // '0'
                keysHeld &= ~INPUT_0;
                break;
            case 49: // '1'
                keysHeld &= ~INPUT_1;
                break;
            case 51: // '3'
                keysHeld &= ~INPUT_3;
                break;
            case 55: // '7'
                keysHeld &= ~INPUT_7;
                break;
            case 57: // '9'
                keysHeld &= ~INPUT_9;
                break;
        }
    }

    // ---- Cleanup ----

    /**
     * Releases all resources.
     */
    public final void destroy() {
        midlet = null;
        if (screen != null) {
            screen.release();
        }
        screen = null;
        if (overlay != null) {
            overlay.stop();
        }
        overlay = null;
        Game.canvas = null;
        Game.level = null;
        if (Game.sound != null) {
            Game.sound.releaseMidi();
        }
        Game.sound = null;
        Game.saveData = null;
        Game.imgStrip = null;
        Game.imgOk = null;
        Game.imgExit = null;
        Game.imgBackground = null;
        Game.bikePaths = null;
    }
}
