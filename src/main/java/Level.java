/*
 * Runs one race scene: it loads a numbered track, the player and rival riders, steps them through
 * a mode state machine (pre-race camera sweep, countdown lights, racing, pause menu, result, info
 * and cup screens), and paints the 3D world plus a 2D HUD on top. reset must run first because it
 * builds the track, actors and models that every other method reads; it ends by calling resetRace,
 * which places everyone on the grid and sets mode 2. update reads input bits and runs physics in
 * fixed 33 ms steps. lateUpdate renders only the track chunks near the player, and draw paints the
 * overlay for the current mode. The static player, karts and rivals fields let other classes reach
 * the actors, and release drops them all.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

// Race scene: owns track, karts, camera, HUD.
public class Level extends Scene {
    // HUD icons and fonts
    private Image trackImage = null;
    /**
     * Static, so the controller and its settings outlive a single Level; the pre-race sweep seeds
     * it in mode 2 and then hands the camera to it.
     */
    static CameraController cameraController = new CameraController();

    // State
    protected int mode = 0;
    /**
     * mode picks the branch in both update and draw: 0 racing, 1 pause menu, 2 pre-race camera, 3
     * countdown, 4 results, 5 info pages, 6 exit dialog, 7 cup results. pendingMenu is set to 0
     * when the game is paused; update builds that menu once, copies it to menuSel and sets
     * pendingMenu to -1 so the list is not rebuilt every frame.
     */
    private int menuSel;
    private int pendingMenu;

    // Geometry nodes
    private Node trackNode = null;
    private Node envNode = null;
    /**
     * Segment origins and axes from this track drive grid placement, the camera sweep, lap
     * counting, respawn and the turn arrows.
     */
    Track track = null;

    // HUD assets
    private Image speedoImage = null;
    private Image lapImage = null;
    private Image posImage = null;
    private Image speedoFont = null;
    public Image bigFont = null;
    private Image smallFont = null;
    public Image timeFont = null;
    public Image watchImage = null;
    private Image playerIcon = null;
    private Image rivalIcon = null;
    private Image finishImage = null;
    private Image failedImage = null;
    /**
     * Milliseconds spent in the result overlay; draw advances it and update ignores confirm keys
     * until it reaches 2000.
     */
    private int endTimer = 0;

    /**
     * Pi, for turning the speedometer angle from degrees into radians.
     */
    private float pi = 3.1415927f;

    // Karts
    public static Actor player;
    /**
     * karts[0] is always the player and karts[1..kartCount] are the rivals, so the array has
     * kartCount + 1 slots; resolveCollisions relies on index 0 being the player.
     */
    public static Actor[] karts;
    public int kartCount = 0;
    public static TrackRider[] rivals = null;

    // Drawing controls
    private int frameNow;
    /**
     * Fixed-step clock: frameNow is race time since startTime, frameAcc the time already
     * simulated; update runs 33 ms steps while frameAcc is behind frameNow.
     */
    private int frameAcc;
    private int startTime;

    /**
     * Set by a collision that involves the player; draw shows one spark burst and clears it.
     */
    private boolean sparkPending;
    /**
     * Spark positions as [i][0] x and [i][1] y, with matching velocities in sparkV; both arrays
     * are rebuilt on every drawSparks call.
     */
    private short sparkX[][];
    private byte sparkV[][];
    private Random random = new Random();
    /**
     * Segment the pre-race camera stands on; resetRace sets it to 20 and camMode 0 walks it
     * backwards one segment per frame.
     */
    private int trackIdx = 100;

    /**
     * 0 while the camera sweeps along segments with lookAt, 1 once cameraController has taken over
     * and the start prompt can be accepted.
     */
    private int camMode = 0;
    private int menuCursor;

    private ParticleSystem flare = null;
    private Image tyreImage = null;

    /**
     * Countdown animation: gateAngle accumulates degrees for the current start-light child,
     * gateSpeed holds this frame's increment, gateIndex picks which of the four children is
     * visible.
     */
    private float gateAngle = 0.0f;
    private float gateSpeed = 0.0f;
    private int gateIndex = 0;
    private SceneNode startLights;
    /**
     * Combined with player.place == 1, this decides whether the result and cup screens treat the
     * race as won.
     */
    public boolean finished;
    /**
     * Milliseconds the final-lap panel has shown; finishTimer does the same for the lap 2 panel,
     * and each stops the panel after 2000.
     */
    private int timer2;
    private int timer3 = 0;
    /**
     * Pause-menu clock; draw turns each 100 ms into a rotation of the tyre cursor and wraps it
     * back to 0.
     */
    private int lightTimer;
    /**
     * Shared blink clock: text shows while it is at most 500 and it restarts at 1000, giving a
     * one-second on/off cycle.
     */
    private int flashTimer;

    private Image wrongWayImage = null;
    private Image leftArrow = null;
    private Image rightArrow = null;
    private SceneNode gateModel = null;
    private Node treeNode = null;
    private SceneNode pointerModel = null;
    /**
     * Score shown on the HUD; it climbs toward hudBonusA + hudBonusB by at most 30 per update
     * instead of jumping.
     */
    private int trackTimer;
    private int finishTimer;
    /**
     * Milliseconds the bonusPoints popup has shown; the popup stops drawing after 1000.
     */
    private int rankFlash;
    public int bonusPoints = 0;
    /**
     * Spray field: sparkLen flakes (one per screen pixel column), of which the first sparkCount
     * may light up; sparkCount grows by sparkSpeed each drawSpray call so the field fills in
     * gradually.
     */
    private int sparkCount;
    private int sparkLen;
    private int sparkSpeed;
    private int sparkXs[];
    private int sparkYs[];
    private int sparkVel[];
    private int sparkColor[];
    private boolean sparkOn[];
    private Image bgImage = null;
    /**
     * Start heading in degrees for the current track, used when placing the player and every
     * rival.
     */
    float currentYawDeg;

    private Image ui1Image, ui2Image, ui3Image;
    /**
     * Ascending segment indices that cut the track into chunks; chunk i spans
     * checkpoints[i]..checkpoints[i+1] and matches child i of trackNode, envNode and treeNode.
     */
    private int checkpoints[];
    /**
     * Two score parts summed into the target for trackTimer and listed separately on the win
     * screen; resetRace zeroes both.
     */
    int hudBonusA = 0;
    int hudBonusB = 0;

    // Power-up and challenge state
    public int bonusIdx = -1;
    int pitCount = 0;
    /**
     * lapTime times the current lap (or holds player.timeLeft when Game.lapCount is 1), bestLap
     * keeps the lowest finished lap, lapNum is the lap shown, and maxLapNum is the highest lap
     * already handled so each lap change runs once.
     */
    private int lapTime;
    private int bestLap;
    private int lapNum;
    private int maxLapNum;
    private int bonusTimer = 0;
    /**
     * While true, the lap 2 and final-lap panels are suppressed.
     */
    public boolean lapShown = false;
    private int resultTimer = 0;
    private Image scoreImage = null;
    /**
     * Copied from hudText.drawScrolled in draw; while true, page 1 cannot scroll further down.
     * selOffset is the scroll position, reset to 0 on every page change.
     */
    private boolean selLocked;
    private int selOffset = 0;
    private Image arrowImage = null;
    private int sideTimer = 0;
    boolean hudFlag = false;
    /**
     * Info page shown in mode 5, running 1..viewMax and wrapping at both ends.
     */
    private int viewIdx = 1;
    private Image oopsImage = null;
    private Image winFlagImage = null;
    private Image failFlagImage = null;
    private int viewMax = 1;
    private Image modelPic = null;
    private Image pointsFont = null;
    /**
     * Size of mapBuf, a 50x50 pixel buffer filled with one colour in reset and drawn as a
     * full-screen overlay behind the pause and exit screens.
     */
    private int mapW = 50;
    private int mapH = 50;
    private int[] mapBuf = null;
    /**
     * Horizontal dot product of the current segment's axisX with the axisZ of the segment 20
     * ahead; draw blinks a left arrow below -0.1 and a right arrow above 0.1.
     */
    private static float sideSlope;
    /**
     * Enables the falling spray overlay; resetRace sets it per track, and on tracks 5 and 6 draw
     * turns it off inside listed segment ranges.
     */
    private boolean mapOn = false;
    /**
     * Millisecond clock that drives the bobbing of the pointer above the player.
     */
    private float sideSlope2;
    /**
     * Left edges of glyphs in the bigFont and smallFont strips; glyph n spans pos[n] up to
     * pos[n+1], so five entries describe four glyphs.
     */
    private int[] font1XPos;
    private int[] smallFontXPos;
    /**
     * Character count of the last number string drawn, including its leading space; the bonus
     * popup uses it to place its trailing glyph.
     */
    private int textWidth;
    private int[] screenPos;
    /**
     * World-space left, top, right and bottom bounds of the minimap; computeMapPos scales
     * positions between them into a 45-pixel square.
     */
    private int[] trimInfo;
    /**
     * Minimap icon positions, one [x, y] pair per index passed to computeMapPos.
     */
    private int[][] mapPos;
    /**
     * Sum of bonus peaks divided by 10; bonusScore2 holds the peak height of the bonus in
     * progress.
     */
    int bonusScore;
    private int bonusScore2;
    /**
     * Raw height above player.bonusBaseY; bonusHeight is that times 1.2, clamped to 0..84, and
     * also sets where the bar marker is drawn.
     */
    int bonusHeight2;
    private float trackAngle;
    private int bonusHeight;
    /**
     * How far the finish or failed banner has slid in from the right, in pixels.
     */
    private int resultX;
    /**
     * Camera yaw in degrees, recomputed every lateUpdate to scroll the background.
     */
    private float cameraYaw;
    /**
     * Spray density and fall speed: 4 gives dense slow flakes, 8 sparse fast ones.
     */
    private int sparkStep;
    /**
     * Index of the checkpoint chunk the player is in; lateUpdate updates it while racing and draws
     * that chunk and its neighbours.
     */
    int curSegment;
    /**
     * Created once in the constructor and passed to every chunk render so no transform is
     * allocated per frame.
     */
    private Transform tempTransform;
    /**
     * awaitingRespawn is true while the crashed player waits to be put back; gateTimer adds
     * 30 per update and triggers the respawn once past 2000, about 67 updates later.
     */
    private boolean respawning;
    private float gateTimer;
    boolean awaitingRespawn;

    /**
     * v is the number of rivals. Only tables and counters are set here, music track 2 is started
     * and the level registers itself as Game.level; assets and actors come from reset, which must
     * run before update or draw.
     */
    Level(int v) {
        font1XPos = new int[]{0, 9, 21, 31, 44};
        smallFontXPos = new int[]{0, 7, 17, 28, 40};
        textWidth = 0;
        screenPos = new int[2];
        trimInfo = new int[]{-2283, -1898, 2269, 1692};
        mapPos = new int[4][2];
        bonusScore = 0;
        bonusScore2 = 0;
        trackAngle = 0.0f;
        bonusHeight = 0;
        resultX = 0;
        sparkStep = 4;
        curSegment = 0;
        tempTransform = new Transform();
        respawning = false;
        gateTimer = 0.0f;
        awaitingRespawn = false;
        Game.sound.closeMidi();
        Game.sound.playMidi(2);
        kartCount = v;
        mode = 2;
        Game.level = this;
    }

    /**
     * Loads images and models named after Game.speedLevel, builds the track, player and rivals,
     * then calls resetRace. An exception in the first try block is only printed, so every load
     * after the failing one in that block is skipped and its field stays null.
     */
    public void reset() {
        try {
            background.setImage(null);
            Game.sound.pauseMidi();
            // M3G perspective of 90 degrees vertical field of view, aspect 1, near plane 1 and far
            // plane 800.
            camera.setProjection(90.0f, (float) 1, (float) 800);
            scoreImage = Image.createImage("/7s_score.png");
            tyreImage = Image.createImage("/7s_Tyre.png");
            wrongWayImage = Image.createImage("/worngWay.png");
            speedoImage = Image.createImage("/7s_SpeedoMeter.png");
            posImage = Image.createImage("/7s_Pos.png");
            lapImage = Image.createImage("/7s_Lap.png");
            speedoFont = Image.createImage("/7s_SpeedoMeterFont.png");
            bigFont = Image.createImage("/7s_LapPosFontBig.png");
            smallFont = Image.createImage("/7s_LapPosFontSmall.png");
            timeFont = Image.createImage("/7s_TimeFont.png");
            watchImage = Image.createImage("/7s_Watch.png");
            leftArrow = Image.createImage("/left.png");
            rightArrow = Image.createImage("/right.png");
            trackImage = Image.createImage("/7s_Track" + Game.speedLevel + ".png");
            playerIcon = Image.createImage("/7s_PlayerImage.png");
            rivalIcon = Image.createImage("/7s_EnemyImage.png");
            finishImage = Image.createImage("/7s_Finish.png");
            failedImage = Image.createImage("/7s_Failed.png");
            ProjectileSet.active = false;
            sparkPending = false;
            gateModel = new SceneNode(AssetLoader.loadModel("/7s_StartGate.m3g"));
            treeNode = AssetLoader.loadModel("/trees" + Game.speedLevel + ".m3g");
            pointerModel = new SceneNode(AssetLoader.loadModel("/pointer.m3g"));
            bgImage = Image.createImage("/bg" + Game.speedLevel + ".png");
            ui1Image = Image.createImage("/1.png");
            ui2Image = Image.createImage("/2.png");
            ui3Image = Image.createImage("/3.png");
            arrowImage = Image.createImage("/7s_down.png");
            oopsImage = Image.createImage("/7s_oops.png");
            winFlagImage = Image.createImage("/7s_winFlag.png");
            failFlagImage = Image.createImage("/7s_failFlag.png");
            modelPic = Image.createImage("/7s_model.png");
            pointsFont = Image.createImage("/7s_PointsFont.png");
            // Colour clearing is off because lateUpdate paints the bgImage tiles into graphics
            // before clearing the 3D target, and a colour clear would wipe them.
            background.setColorClearEnable(false);
        } catch (Exception e) {
            System.out.println("game " + e);
        }
        bonusPoints = 0;
        // These loads sit outside the try block, so a failure here propagates to the caller
        // instead of being printed.
        trackNode = AssetLoader.loadModel("/track" + Game.speedLevel + ".m3g");
        track = new Track(AssetLoader.loadTrack("/" + Game.speedLevel + ".sp"));
        System.gc();

        // Game.bikeIndex is 1-based; child 0 of the model gets the image named from
        // Game.bikeImageIds and child 1 the image under /rider/.
        player = new ShadowActor(Game.bikeIndex - 1);
        AssetLoader.applyImage((Group) player.model.getChild(0), String.valueOf(Game.bikePaths[Game.bikeIndex - 1]) + ".png", 1);
        AssetLoader.applyImage((Group) player.model.getChild(1), "/rider/" + Game.bikeIndex + ".png", 2);
        player.track = track;
        envNode = AssetLoader.loadModel("/env" + Game.speedLevel + ".m3g");
        // The start gate stands at segment 0's origin; resetRace later sets its scale and
        // per-track rotation.
        gateModel.setPosition(track.segments[0].origin.xComponent, track.segments[0].origin.yComponent, track.segments[0].origin.zComponent);
        gateModel.rotate(0.0f, 0.0f, 1.0f, 0.0f);

        rivals = new TrackRider[kartCount];
        karts = new Actor[kartCount + 1];
        System.gc();
        // Rival i is also stored at karts[i + 1]; karts[0] is filled with the player right after
        // the loop.
        for (int i = 0; i < kartCount; i++) {
            // i % 4 cycles the rider constructor argument through 0..3.
            rivals[i] = new TrackRider(i % 4);
            rivals[i].track = track;
            karts[i + 1] = rivals[i];
        }
        karts[0] = player;
        // Rivals take, in order, every bike 1..4 except the player's; with bikeIndex 2 they get
        // bikes 1, 3 and 4. This texturing touches rivals[0..2], so it needs kartCount of at least
        // 3 whenever kartCount is positive.
        int i = 0;
        if (kartCount > 0) {
            for (int k = 0; k < 4; k++) {
                if (k != Game.bikeIndex - 1) {
                    AssetLoader.applyImage((Group) rivals[i].model.getChild(0), "/bike" + (k + 1) + ".png", 1);
                    AssetLoader.applyImage((Group) rivals[i].model.getChild(1), "/rider/" + (k + 1) + ".png", 2);
                    i++;
                }
            }
        }

        // Model whose first four children are the countdown signs; showCountdownSign enables one at a
        // time.
        startLights = new SceneNode(AssetLoader.loadModel("/7s_321go.m3g"));
        startLights.scale(1.5f, 1.5f, 1.5f);
        if (Game.speedLevel < 5) {
            flare = new ParticleSystem("/flare_mud.png");
        } else {
            flare = new ParticleSystem("/flare_snow.png");
        }
        // resetRace reads gateModel, startLights, player, rivals and track, so it must stay after
        // all of them are built.
        resetRace();
        bonusTimer = 0;
        resultTimer = 0;
        mapW = 50;
        mapH = 50;
        // Fills the 50x50 overlay buffer with a single colour value; draw sends it to the screen
        // in the pause and exit modes.
        mapBuf = new int[mapW * mapH];
        for (int k = 0; k < mapBuf.length; k++) {
            mapBuf[k] = 1140850824;
        }
        Image.createRGBImage(mapBuf, mapW, mapH, true);
    }

    /**
     * Advances the scene by one frame for the current mode, reading GameScreen.keysTapped bits:
     * 0x10 or 0x40 confirm, 0x20 backs out, 1 and 2 move a cursor or scroll, and 4 and 8 flip
     * pages. In racing it may return early while the player waits to respawn, which skips the
     * final awaitingRespawn reset.
     */
    public void update() {

        switch (mode) {
            case 0: // racing
                // clock accumulates frameTime, a millisecond clock; subtracting
                // startTime gives time since the countdown began.
                clock += frameTime;
                frameNow = clock - startTime;
                float frameDt = 0;

                if (player.collided && Game.vibrationOn) {
                    MainMIDlet.vibrateDevice();
                }

                // Catch-up loop: with frameNow - frameAcc at 70 it runs three times (70, 37, 4 are
                // all positive), leaves frameAcc 29 ms ahead and makes frameDt 0.165.
                while (frameNow - frameAcc > 0) {
                    player.prepareFrame();
                    for (int i = 0; i < kartCount; i++) {
                        rivals[i].prepareFrame();
                    }

                    // Ranking and kart-to-kart contact run only once player.timeLeft has reached
                    // zero or below.
                    if (player.timeLeft <= 0) {
                        resolveCollisions();
                    }

                    frameAcc += 33;
                    frameDt += 0.055f;
                    flare.update();
                }

                // The dust flare emits only while the player drifts above speed 20 and has not
                // crashed; reset is called only when it is inactive so a running emission is not
                // restarted.
                if (player.drifting && !player.crashed && player.speed > 20.0f) {
                    if (!flare.active) {
                        flare.reset();
                    }
                } else {
                    flare.stop();
                }

                // Motion is integrated only when at least one fixed step ran; frameDt is 0.055 per
                // step, so the world moves in whole steps. Each rival gets the full karts array
                // before it moves.
                if (frameDt > 0.0f) {
                    for (int i = 0; i < kartCount; i++) {
                        rivals[i].update(karts);
                        rivals[i].advance(frameDt);
                        rivals[i].commit();
                    }
                    player.readInput();
                    player.advance(frameDt);
                    player.constrain();

                    // timeLeft at or below zero means the race is running; above zero updateRace
                    // is skipped and updateCountdown runs instead.
                    if (player.timeLeft <= 0) {
                        player.updateRace();
                    } else {
                        player.updateCountdown();
                    }
                    // Left alone while awaitingRespawn is true, so the turn arrow keeps its last value
                    // during a respawn wait.
                    if (!awaitingRespawn) {
                        Vec3 across = player.track.segments[player.segmentIndex].axisX;
                        // The modulo wraps past the last segment. If the segment 20 ahead has
                        // axisZ equal to the current axisX the dot is 1 and the right arrow shows;
                        // if they are perpendicular it is 0 and no arrow shows.
                        Vec3 ahead = player.track.segments[(player.segmentIndex + 20) % player.track.segments.length].axisZ;
                        // horizontal dot product of the upcoming track direction and the current side axis
                        sideSlope = ahead.xComponent * across.xComponent + ahead.zComponent * across.zComponent;
                    }
                }

                // Score catch-up: with a target of 100 and trackTimer at 0 the shown score goes
                // 30, 60, 90, 100 over four updates.
                if (hudBonusA + hudBonusB > trackTimer) {
                    if (hudBonusA + hudBonusB - trackTimer < 30) {
                        trackTimer += hudBonusA + hudBonusB - trackTimer;
                    } else {
                        trackTimer += 30;
                    }
                }

                // Bit 0x40 pauses: mode 1 with pendingMenu 0 makes the next update build the menu
                // list, and the ProjectileSet list is stopped and emptied first.
                if ((GameScreen.keysTapped & 0x40) != 0) {
                    mode = 1;
                    pendingMenu = 0;
                    menuCursor = 0;
                    ProjectileSet.active = false;
                    ProjectileSet.count = 0;
                }

                // With Game.lapCount 1 the HUD time is player.timeLeft; otherwise
                // Game.lapCount is the lap count and lapTime counts up.
                if (Game.lapCount == 1) {
                    lapTime = player.timeLeft;
                } else {
                    lapTime += frameTime;
                    if (player.timeLeft <= 0) {
                        // Laps come from distance: with 1000 segments, distanceTravelled 1500
                        // gives (1499 / 1000) + 1 = lap 2. Before the start, lapNum is only
                        // clamped to Game.lapCount.
                        lapNum = (player.distanceTravelled - 1) / track.segments.length + 1;
                    } else if (lapNum > Game.lapCount) {
                        lapNum = Game.lapCount;
                    }
                    // During lap 1 bestLap simply follows lapTime, so the first finished lap
                    // becomes the reference.
                    if (lapNum == 1) {
                        bestLap = lapTime;
                    }
                    // Runs once per new lap. bestLap keeps the lower of itself and the time just
                    // ended, and lapTime restarts at 0 unless the lap count has passed
                    // Game.lapCount, in which case lapTime is left holding the best lap at that
                    // moment.
                    if (lapNum > maxLapNum) {
                        maxLapNum = lapNum;
                        if (lapTime > bestLap) {
                            lapTime = bestLap;
                        } else {
                            bestLap = lapTime;
                        }

                        if (lapNum - 1 < Game.lapCount) {
                            lapTime = 0;
                        }
                    }
                }
                int finalTime = lapTime;

                // Once the player has crashed while racing, awaitingRespawn stays true and the
                // rest of the racing update is skipped until the respawn fires.
                if (player.timeLeft <= 0) {
                    if (player.isCrashed()) {
                        awaitingRespawn = true;
                        respawning = true;

                        if (respawning) {
                            gateTimer += 30;
                            if (gateTimer > 2000) {
                                // The player is put back at the origin of segment
                                // distanceTravelled modulo the segment count, facing along that
                                // segment's axisZ.
                                Vec3 segDirection = player.track.segments[player.distanceTravelled % player.track.segments.length].axisZ;
                                float heading = TrigTable.angle(segDirection.xComponent, segDirection.zComponent);
                                Vec3 pos2 = player.track.segments[player.distanceTravelled % player.track.segments.length].origin;
                                player.respawn(pos2.xComponent, pos2.yComponent, pos2.zComponent, heading);

                                respawning = false;
                                awaitingRespawn = false;
                                // Input and bumpOffset are cleared as the player is put back, and
                                // gateTimer restarts for the next wait.
                                GameScreen.keysTapped = 0;
                                player.bumpOffset = 0;
                                gateTimer = 0;
                            }
                        }
                        // Returning here skips the awaitingRespawn = false below, which keeps the wait
                        // state alive across frames.
                        return;
                    }
                }

                awaitingRespawn = false;
                break;

            case 1: // pause menu
                // Music is paused on every pause-menu frame; lightTimer feeds the spinning tyre
                // cursor in draw.
                lightTimer += frameTime;
                Game.sound.pauseMidi();

                // While the menu list is animating, input is ignored.
                if (ProjectileSet.active) {
                    ProjectileSet.advance();
                    break;
                }

                // Builds the five-entry menu once per pause: buffer holds text ids, and entries 2
                // and 3 use different ids depending on whether sound and vibration are on.
                if (pendingMenu != -1) {
                    switch (pendingMenu) {
                        case 0:
                            ProjectileSet.count = 5;
                            ProjectileSet.buffer[0] = 44;
                            ProjectileSet.buffer[1] = 45;
                            ProjectileSet.buffer[4] = 46;
                            if (AudioPlayer.enabled) {
                                ProjectileSet.buffer[2] = 6;
                            } else {
                                ProjectileSet.buffer[2] = 9;
                            }
                            if (Game.vibrationOn) {
                                ProjectileSet.buffer[3] = 7;
                            } else {
                                ProjectileSet.buffer[3] = 10;
                            }
                            ProjectileSet.launch(-1);
                            break;
                    }
                    menuSel = pendingMenu;
                    pendingMenu = -1;
                }

                switch (menuSel) {
                    case 0:
                        // The cursor wraps: moving up from 0 lands on ProjectileSet.count - 1,
                        // which is 4 for this menu, and moving down past the last entry lands on
                        // 0.
                        if ((GameScreen.keysTapped & 1) != 0) {
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = ProjectileSet.count - 1;
                            }
                        } else if ((GameScreen.keysTapped & 2) != 0) {
                            menuCursor++;
                            if (menuCursor >= ProjectileSet.count) {
                                menuCursor = 0;
                            }
                        }
                        // Entry 0 resumes, 1 restarts through resetRace in mode 2, 2 toggles
                        // sound, 3 toggles vibration and 4 opens the exit dialog.
                        if ((GameScreen.keysTapped & 0x10) != 0 || (GameScreen.keysTapped & 0x40) != 0) {
                            if (menuCursor == 0) {
                                if (AudioPlayer.enabled) {
                                    Game.sound.resumeMidi();
                                } else {
                                    Game.sound.pauseMidi();
                                }
                                ProjectileSet.launch(1);
                                mode = 0;
                            } else if (menuCursor == 1) {
                                mode = 2;
                                resetRace();
                                flare.clear();
                            } else if (menuCursor == 2) {
                                // The assignment inside the condition flips AudioPlayer.enabled
                                // and tests the new value, then swaps the menu text id to match.
                                if (!(AudioPlayer.enabled = !AudioPlayer.enabled)) {
                                    ProjectileSet.buffer[2] = 9;
                                } else {
                                    ProjectileSet.buffer[2] = 6;
                                }
                            } else if (menuCursor == 3) {
                                // Same flip-and-test for vibration; turning it on also vibrates
                                // once as feedback.
                                if (!(Game.vibrationOn = !Game.vibrationOn)) {
                                    ProjectileSet.buffer[3] = 10;
                                } else {
                                    ProjectileSet.buffer[3] = 7;
                                    MainMIDlet.vibrateDevice();
                                }
                            } else if (menuCursor == 4) {
                                mode = 6;
                            }
                        }
                        break;
                }
                break;

            case 2: // pre-race camera
                // The race can start only in camMode 1 and only while the camera faces against the
                // player's X axis, measured by a horizontal dot product below -0.95.
                if (camMode == 1) {
                    if ((GameScreen.keysTapped & 0x10) != 0) {
                        float dot = player.rotation[0] * camera.matrix[0] + player.rotation[8] * camera.matrix[8];
                        if (dot < -0.95f) {
                            // Starting the countdown resets the fixed-step clock so racing physics
                            // begins from frameAcc 0 at this moment.
                            startTime = clock;
                            Game.startTime = startTime;
                            frameAcc = 0;
                            mode = 3;
                            gateAngle = 0.0f;
                            gateSpeed = 0.0f;
                            Game.sound.playAmr();
                            showCountdownSign(gateIndex);
                            GameScreen.keysTapped = 0;
                        }
                    }
                }

                // The offsets use the segment before trackIdx is decremented, and seed the
                // controller distance on the switch to camMode 1.
                Vec3 camPos = track.segments[trackIdx].origin;
                float camDiffX = player.posX - camPos.xComponent;
                float camDiffY = player.posY - camPos.yComponent - 10;
                float camDiffZ = player.posZ - camPos.zComponent;

                switch (camMode) {
                    case 0:
                        trackIdx--;
                        // Walking backwards from 20 wraps from 0 to the last segment.
                        if (trackIdx == -1) {
                            trackIdx = track.segments.length - 1;
                        }
                        camera.lookAt(camPos.xComponent, camPos.yComponent + 20, camPos.zComponent, player.posX, player.posY + 10, player.posZ, 0, 1, 0);
                        // With 1000 segments the camera walks 20 down to 0, wraps to 999 and hands
                        // over at 989, the first index below length - 10 that is also above 300.
                        if (trackIdx > 300 && trackIdx < track.segments.length - 10) {
                            camMode = 1;
                            // The controller starts from the sweep camera's offset from the
                            // player, aimed 10 units above the player, with a direction from the
                            // player's rotation plus 0.5 upward.
                            cameraController.setPosition(camPos.xComponent - player.posX, camPos.yComponent + 20 - player.posY, camPos.zComponent - player.posZ);
                            cameraController.distance = (float) Math.sqrt(camDiffX * camDiffX + camDiffY * camDiffY + camDiffZ * camDiffZ);
                            cameraController.setTarget(player.posX, player.posY + 10, player.posZ);
                            cameraController.setDirection(-player.rotation[2], -player.rotation[6] + 0.5f, -player.rotation[10]);
                        }
                        break;
                    case 1:
                        // frameTime is in milliseconds and the controller is given seconds.
                        cameraController.updateCamera(frameTime * 0.001f);
                        break;
                }
                break;

            case 3: // countdown lights
                if (gateAngle <= 180.0f) {
                    if (gateIndex < 4) {
                        // gateSpeed ends up as this frame's increment: old angle minus new angle,
                        // negated. With frameTime 40 it is 10 degrees, so one sign turns past 180
                        // in 19 frames.
                        gateSpeed = gateAngle;
                        gateAngle += 0.25f * frameTime;
                        gateSpeed -= gateAngle;
                        gateSpeed = -gateSpeed;
                        ((Transformable) ((Group) startLights.node).getChild(gateIndex)).setTranslation(0.0f, 0.0f, 0.0f);
                        ((Transformable) ((Group) startLights.node).getChild(gateIndex)).postRotate(gateSpeed, 0.0f, 1.0f, 0.0f);
                        // After 180 degrees the next of the four signs is shown; after the fourth,
                        // racing begins in mode 0.
                        if (gateAngle > 180.0f) {
                            gateAngle = 0.0f;
                            gateSpeed = 0.0f;
                            if (gateIndex < 3) {
                                gateIndex++;
                            } else {
                                mode = 0;
                            }
                            showCountdownSign(gateIndex);
                        }
                    }
                }
                break;

            case 4: // results
                // Input is read only after endTimer, advanced in draw, reaches 2000 ms.
                if (endTimer >= 2000) {
                    Game.sound.pauseMidi();
                    if ((GameScreen.keysTapped & 0x10) != 0 || (GameScreen.keysTapped & 0x40) != 0) {
                        if (player.place == 1 && finished) {
                            if (Game.quickRace) {
                                BikeSelectScreen.currentState = 0;
                                Game.bikeIndex = 1;
                                Game.canvas.requestScreen(1);
                                return;
                            }
                            // Cup progress moves only when this round equals the stored progress,
                            // so replaying an earlier round does not advance it; it is capped at 6
                            // and a save is requested.
                            if (Game.slot == Game.scores[Game.worldIndex]) {
                                if (Game.scores[Game.worldIndex] < 6) {
                                    Game.scores[Game.worldIndex]++;
                                }
                                Game.careerStarted = true;
                            }
                            // At a full cup (a non-zero multiple of 6) the six round totals are
                            // summed into totals[19 + cupSlot]; slot 0 sums totals[1..6], slot 1
                            // totals[7..12], slot 2 totals[13..18].
                            if (Game.scores[Game.worldIndex] != 0 && Game.scores[Game.worldIndex] % 6 == 0) {
                                if (Game.worldIndex == 0) {
                                    SaveData.totals[19] = SaveData.totals[1] + SaveData.totals[2] + SaveData.totals[3] + SaveData.totals[4] + SaveData.totals[5] + SaveData.totals[6];
                                } else if (Game.worldIndex == 1) {
                                    SaveData.totals[20] = SaveData.totals[7] + SaveData.totals[8] + SaveData.totals[9] + SaveData.totals[10] + SaveData.totals[11] + SaveData.totals[12];
                                } else if (Game.worldIndex == 2) {
                                    SaveData.totals[21] = SaveData.totals[13] + SaveData.totals[14] + SaveData.totals[15] + SaveData.totals[16] + SaveData.totals[17] + SaveData.totals[18];
                                }
                                // While cupRound is 0 or 1, reaching cupGoals[cupRound] shows cup
                                // results and moves to the next cup; otherwise it shows results
                                // only when cupSlot is at least cupRound and leaves for the select
                                // screen in state 8. At cupRound 2 the first pass sets
                                // cupsFinished and later passes leave to state 0.
                                if (Game.maxUnlocked < 2) {
                                    if (SaveData.totals[19 + Game.maxUnlocked] >= Game.unlockPoints[Game.maxUnlocked]) {
                                        mode = 7;
                                        Game.maxUnlocked++;
                                    } else if (Game.worldIndex >= Game.maxUnlocked) {
                                        mode = 7;
                                    } else {
                                        BikeSelectScreen.currentState = 8;
                                        Game.canvas.requestScreen(1);
                                    }
                                } else if (Game.allUnlocked) {
                                    BikeSelectScreen.currentState = 0;
                                    Game.canvas.requestScreen(1);
                                } else {
                                    mode = 7;
                                    Game.allUnlocked = true;
                                }
                            } else {
                                mode = 7;
                            }
                        } else {
                            mode = 5;
                        }
                    } else if ((GameScreen.keysTapped & 0x20) != 0) {
                        if (player.place != 1 || !finished) {
                            if (Game.quickRace) {
                                BikeSelectScreen.currentState = 0;
                                Game.bikeIndex = 1;
                            } else {
                                BikeSelectScreen.currentState = 9;
                            }
                            Game.canvas.requestScreen(1);
                            return;
                        }
                    }
                }
                break;

            case 5: // race info pages
                // Rounds 1 and 3 have three info pages; others have two.
                if (Game.slot == 1 || Game.slot == 3) {
                    viewMax = 3;
                } else {
                    viewMax = 2;
                }
                // Only page 1 scrolls. Scrolling back clears selLocked when the offset is above 0;
                // scrolling forward is refused while drawScrolled reports the end of the text.
                if ((GameScreen.keysTapped & 1) != 0) {
                    if (viewIdx == 1) {
                        if (selLocked && selOffset > 0) {
                            selLocked = false;
                        }
                        if (!selLocked && selOffset > 0) {
                            selOffset--;
                        }
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    if (viewIdx == 1 && !selLocked) {
                        selOffset++;
                    }
                }

                // Page flips wrap at both ends and reset the scroll.
                if ((GameScreen.keysTapped & 4) != 0) {
                    viewIdx--;
                    if (viewIdx < 1) {
                        viewIdx = viewMax;
                    }
                    selLocked = false;
                    selOffset = 0;
                } else if ((GameScreen.keysTapped & 8) != 0) {
                    viewIdx++;
                    if (viewIdx > viewMax) {
                        viewIdx = 1;
                    }
                    selLocked = false;
                    selOffset = 0;
                }

                // Confirming here restarts the same race through the pre-race camera.
                if ((GameScreen.keysTapped & 0x10) != 0 || (GameScreen.keysTapped & 0x40) != 0) {
                    mode = 2;
                    resetRace();
                }
                break;

            case 6: // exit dialog
                // Confirm leaves the race for the select screen; bit 32 returns to the pause menu.
                if ((GameScreen.keysTapped & 0x10) != 0 || (GameScreen.keysTapped & 0x40) != 0) {
                    ProjectileSet.launch(1);
                    if (Game.quickRace) {
                        BikeSelectScreen.currentState = 0;
                        Game.bikeIndex = 1;
                    } else {
                        BikeSelectScreen.currentState = 9;
                    }
                    Game.canvas.requestScreen(1);
                } else if ((GameScreen.keysTapped & 32) != 0) {
                    mode = 1;
                }
                break;

            case 7: // cup results
                // Waits for a confirm key; in a quick race confirming here does nothing.
                if ((GameScreen.keysTapped & 0x10) == 0 && (GameScreen.keysTapped & 0x40) == 0) {
                    break;
                }
                if (!Game.quickRace) {
                    // Picks the select-screen state from the cup progress: a multiple of 6 gives
                    // 8, except cup 2 at 6 which gives 0; anything else gives 9.
                    if (Game.scores[Game.maxUnlocked] % 6 == 0) {
                        if (Game.scores[Game.maxUnlocked] == 0 && Game.maxUnlocked <= 2) {
                            BikeSelectScreen.currentState = 8;
                        } else if (Game.scores[Game.maxUnlocked] == 6 && Game.maxUnlocked == 2) {
                            BikeSelectScreen.currentState = 0;
                        } else {
                            BikeSelectScreen.currentState = 8;
                        }
                    } else {
                        BikeSelectScreen.currentState = 9;
                    }
                    Game.canvas.requestScreen(1);
                }
                break;

        }
    }

    /**
     * Ranks every kart and resolves contacts between each pair. place starts at 1 and rises by one
     * for each kart with more progress (progressEnd - progressStart); on a tie the lower-index
     * kart loses. With progress 50, 80, 80 for karts 0, 1, 2 the places come out 3, 2, 1.
     */
    public void resolveCollisions() {
        int idx = kartCount + 1;
        while (idx-- > 0) {
            karts[idx].place = 1;
        }
        idx = kartCount + 1;
        while (idx-- > 0) {
            // Each kart is paired once with every kart of lower index, so each pair is visited
            // exactly once.
            Actor slow = karts[idx];
            int inner = idx;
            while (inner-- > 0) {
                Actor fast = karts[inner];
                if (slow.travelled - slow.startOffset < fast.travelled - fast.startOffset) {
                    slow.place++;
                } else {
                    fast.place++;
                }
                // Karts touch when they are within 10 units on all three axes; each axis test is
                // an absolute-difference check written as two one-sided comparisons.
                float contactGap = 10.0f;
                boolean overlapX = (slow.posX <= fast.posX || slow.posX - fast.posX <= contactGap)
                        && (slow.posX >= fast.posX || fast.posX - slow.posX <= contactGap);
                boolean overlapY = (slow.posY <= fast.posY || slow.posY - fast.posY <= contactGap)
                        && (slow.posY >= fast.posY || fast.posY - slow.posY <= contactGap);
                boolean overlapZ = (slow.posZ <= fast.posZ || slow.posZ - fast.posZ <= contactGap)
                        && (slow.posZ >= fast.posZ || fast.posZ - slow.posZ <= contactGap);

                if (overlapX && overlapY && overlapZ) {
                    // The contact counter and both karts' delta accumulators are cleared so only
                    // what this pair's collideWith calls add is applied.
                    Actor.contacts = 0;
                    fast.dAngZ = 0;
                    fast.dAngY = 0;
                    fast.dAngX = 0;
                    fast.dVelZ = 0;
                    fast.dVelY = 0;
                    fast.dVelX = 0;
                    slow.dAngZ = 0;
                    slow.dAngY = 0;
                    slow.dAngX = 0;
                    slow.dVelZ = 0;
                    slow.dVelY = 0;
                    slow.dVelX = 0;

                    slow.collideWith(fast);
                    fast.collideWith(slow);

                    // Accumulated deltas are averaged over Actor.contacts before being added to
                    // velocity and angular velocity; with no contacts nothing changes.
                    if (Actor.contacts > 0) {
                        slow.velX += slow.dVelX / Actor.contacts;
                        slow.velY += slow.dVelY / Actor.contacts;
                        slow.velZ += slow.dVelZ / Actor.contacts;
                        slow.angVelX += slow.dAngX / Actor.contacts;
                        slow.angVelY += slow.dAngY / Actor.contacts;
                        slow.angVelZ += slow.dAngZ / Actor.contacts;

                        fast.velX += fast.dVelX / Actor.contacts;
                        fast.velY += fast.dVelY / Actor.contacts;
                        fast.velZ += fast.dVelZ / Actor.contacts;
                        fast.angVelX += fast.dAngX / Actor.contacts;
                        fast.angVelY += fast.dAngY / Actor.contacts;
                        fast.angVelZ += fast.dAngZ / Actor.contacts;

                        // inner 0 is karts[0], the player, so only contacts with the player
                        // trigger sparks and vibration.
                        if (inner == 0) {
                            sparkPending = true;
                            player.collided = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints the scrolling background, then renders the 3D world: only nearby track chunks while
     * racing, the whole track otherwise, then start lights, riders, the player pointer and the
     * flare.
     */
    public void lateUpdate() {
        Graphics gr = graphics;
        cameraYaw = TrigTable.angle(camera.matrix[2], camera.matrix[10]);
        // 90 degrees of yaw scroll one screen width: at yaw 0 with a 240-pixel screen and a
        // 480-pixel image, (180 * 240 / 90) % 480 = 0.
        int bgX = (int) ((cameraYaw + 180) * Game.screenWidth / 90) % bgImage.getWidth();
        gr.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Anchor 20 is TOP | LEFT. One tile is drawn left of bgX and more are tiled right until
        // the screen edge is covered.
        gr.drawImage(bgImage, bgX - bgImage.getWidth(), 0, 20);
        while (bgX < Game.screenWidth) {
            gr.drawImage(bgImage, bgX, 0, 20);
            bgX += bgImage.getWidth();
        }
        graphics3D.bindTarget(graphics);
        graphics3D.clear(background);

        // The start gate is rendered only while racing and only near the first two or last three
        // checkpoint chunks.
        if (player.timeLeft <= 0 && (curSegment < 2 || curSegment >= checkpoints.length - 3) && !hudFlag) {
            gateModel.render();
        }

        if (mode == 0) {
            // Finds the first chunk whose inclusive range holds the player's segment, so a segment
            // on a boundary belongs to the lower chunk; past the last checkpoint the previous
            // value is kept.
            for (int i = 0; i < checkpoints.length - 1; i++) {
                if (player.segmentIndex >= checkpoints[i] && player.segmentIndex <= checkpoints[i + 1]) {
                    curSegment = i;
                    break;
                }
            }

            // The current chunk and its two neighbours are drawn, with wrapIndex joining the last
            // chunk to the first.
            int idx = wrapIndex(curSegment);
            int idxA = wrapIndex(curSegment + 1);
            int idxB = wrapIndex(curSegment - 1);

            graphics3D.render(((Group) trackNode).getChild(idx), tempTransform);
            graphics3D.render(((Group) trackNode).getChild(idxA), tempTransform);
            graphics3D.render(((Group) trackNode).getChild(idxB), tempTransform);
            graphics3D.render(((Group) envNode).getChild(idx), tempTransform);
            graphics3D.render(((Group) envNode).getChild(idxA), tempTransform);
            graphics3D.render(((Group) envNode).getChild(idxB), tempTransform);
            graphics3D.render(((Group) treeNode).getChild(idx), tempTransform);
            graphics3D.render(((Group) treeNode).getChild(idxB), tempTransform);
            graphics3D.render(((Group) treeNode).getChild(idxA), tempTransform);
        } else {
            // Outside racing the three groups are drawn whole with fresh identity transforms.
            graphics3D.render(trackNode, new Transform());
            graphics3D.render(envNode, new Transform());
            graphics3D.render(treeNode, new Transform());
        }
        // The countdown signs are rendered only during the countdown.
        if (mode == 3) {
            startLights.render();
        }
        player.render();
        for (int i = 0; i < kartCount; i++) {
            rivals[i].render();
        }

        // The pointer floats 14 units above the player and is shown only while racing against
        // rivals.
        pointerModel.setPosition(player.posX, player.posY + 14, player.posZ);
        if (mode == 0 && kartCount != 0) {
            sideSlope2 += frameTime;
            // sin(t / 200) repeats about every 1257 ms; dividing by 4 limits the vertical bob to
            // 0.25 units.
            float bob = (float) Math.sin(sideSlope2 / 200);
            pointerModel.rotate(33.0f, 0.0f, -1.0f, 0.0f);
            pointerModel.translate(0.0f, bob / 4, 0.0f);
            pointerModel.render();
        }

        if (mode == 0) {
            flare.render();
        }
    }

    // Draws a time given in milliseconds as mm:ss, right-aligned at x.
    public static void drawTime(Image image, int time, int x, int y) {
        // Example: 754000 ms is 754 s, 12 minutes and 34 seconds, drawn right to left as 4, 3,
        // colon, 2, 1.
        int seconds = time / 1000;
        int minutes = seconds / 60;
        int secs = seconds % 60;
        int digit = secs % 10;
        x -= 11;
        // Digits are 11x10 cells at digit * 11 in the strip, and the colon is a 4-pixel cell at x
        // 110 shifted 2 pixels right.
        graphics.drawRegion(image, digit * 11, 0, 11, 10, 0, x, y, 0);
        digit = (secs / 10) % 10;
        x -= 11;
        graphics.drawRegion(image, digit * 11, 0, 11, 10, 0, x, y, 0);
        x -= 11;
        graphics.drawRegion(image, 110, 0, 4, 10, 0, x + 2, y, 0);
        digit = minutes % 10;
        x -= 11;
        graphics.drawRegion(image, digit * 11, 0, 11, 10, 0, x, y, 0);
        // Only two minute digits are drawn, so 125 minutes shows as 25.
        digit = (minutes / 10) % 10;
        x -= 11;
        graphics.drawRegion(image, digit * 11, 0, 11, 10, 0, x, y, 0);
    }

    /**
     * Draws value right-aligned so its last digit ends at x, in one of four fonts. The leading
     * space in the string makes the loops stop at index 1, and textWidth records the length
     * including that space.
     */
    public final void drawNumber(int value, int x, int y, int font) {
        int currentX = x;
        String strValue = " " + value;
        textWidth = strValue.length();
        if (font == 1) {
            for (int i = strValue.length() - 1; i > 0; i--) {
                // Subtracting 49 maps '1' to glyph 0, using the four-glyph table. Place 3 in font
                // 1 is glyph 2, 31 - 21 = 10 pixels wide, drawn at x - 11 because of the extra
                // 1-pixel gap.
                int digit = strValue.charAt(i) - 49;
                currentX -= (font1XPos[digit + 1] - font1XPos[digit]) + 1;
                graphics.drawRegion(bigFont, font1XPos[digit], 0, font1XPos[digit + 1] - font1XPos[digit], 15, 0, currentX, y, 0);
            }
        }

        if (font == 2) {
            for (int i = strValue.length() - 1; i > 0; i--) {
                int digit = strValue.charAt(i) - 49;
                // Font 2 uses the narrower table with no extra gap and 11-pixel-tall glyphs.
                currentX -= smallFontXPos[digit + 1] - smallFontXPos[digit];
                graphics.drawRegion(smallFont, smallFontXPos[digit], 0, smallFontXPos[digit + 1] - smallFontXPos[digit], 11, 0, currentX, y, 0);
            }
        }

        if (font == 3) {
            for (int i = strValue.length() - 1; i > 0; i--) {
                currentX -= 11;
                // Font 3 uses fixed 11x10 cells starting from '0', the same strip as drawTime.
                graphics.drawRegion(timeFont, (strValue.charAt(i) - 48) * 11, 0, 11, 10, 0, currentX, y, 0);
            }
        }

        if (font == 4) {
            for (int i = strValue.length() - 1; i > 0; i--) {
                currentX -= 12;
                // Font 4 uses fixed 12x16 speedometer cells.
                graphics.drawRegion(speedoFont, (strValue.charAt(i) - 48) * 12, 0, 12, 16, 0, currentX, y, 0);
            }
            return;
        }
    }

    /**
     * Scales world x and z into a 45-pixel minimap square. The midpoint x of -7 gives (-7 + 2283)
     * * 45 / 4552 = 22; the right bound gives 45.
     */
    private void computeMapPos(int index, float x, float y) {
        float leftBound = trimInfo[0];
        float topBound = trimInfo[1];
        float rightBound = trimInfo[2];
        float bottomBound = trimInfo[3];
        int mapX = (int) ((x - leftBound) * 45 / (rightBound - leftBound));
        int mapY = (int) ((y - topBound) * 45 / (bottomBound - topBound));
        mapPos[index][0] = mapX;
        // The map image is drawn at screenHeight - 50, so y offsets start 5 pixels below its top
        // edge.
        mapPos[index][1] = Game.screenHeight - 45 - 5 + mapY;
    }

    /**
     * Paints the 2D overlay for the current mode. In racing this is the bonus meter, spray,
     * sparks, speedometer, place and lap, score, popups, minimap, warnings, turn arrows, rival
     * labels and bonus panels; the menus and result screens draw their own text and images.
     */
    public void draw() {
        switch (mode) {
            case 0: // racing
                trackAngle += frameTime;
                if (trackAngle > 100) {
                    trackAngle -= 100;
                }

                try {
                    // Bar height is 1.2 times the height above bonusBaseY, clamped to 0..84.
                    if (player.bonusActive) {
                        bonusHeight2 = (int) (player.posY - player.bonusBaseY);
                        bonusHeight = (int) (bonusHeight2 * 1.2f);
                        if (bonusHeight < 0) {
                            bonusHeight = 0;
                        } else if (bonusHeight > 84) {
                            bonusHeight = 84;
                        }
                        // Draws the bottom bonusHeight rows of the bar image. With height 30,
                        // source rows 55..84 are drawn starting at screenHeight/2 + 15, so the bar
                        // always ends at screenHeight/2 + 45.
                        graphics.drawRegion(ui2Image, 0, 85 - bonusHeight, 5, bonusHeight, 0, Game.screenWidth - 11, (Game.screenHeight >> 1) + 45 - bonusHeight, 0);
                        // bonusScore2 tracks the peak; once the height stops rising and
                        // player.bonusReady is set, a tenth of the peak is banked. A peak of 57
                        // adds 5.
                        if (bonusHeight2 > bonusScore2) {
                            bonusScore2 = bonusHeight2;
                        } else if (bonusScore2 > 0) {
                            if (player.bonusReady) {
                                bonusScore += bonusScore2 / 10;
                                bonusScore2 = 0;
                                player.bonusReady = false;
                            }
                        }
                    }
                    graphics.drawImage(ui1Image, Game.screenWidth - 12, (Game.screenHeight >> 1) - 40, 0);
                    // The marker sits at the top of the bar; bonusHeight is zeroed right after so
                    // it rests at the bottom unless a bonus is active next frame.
                    graphics.drawImage(ui3Image, Game.screenWidth - 17, (Game.screenHeight >> 1) + 40 - bonusHeight, 0);

                    bonusHeight = 0;
                    boolean isShortcut = false;
                    // On tracks 5 and 6 the spray is turned off inside the listed segment ranges
                    // and back on outside them.
                    switch (Game.speedLevel) {
                        case 5:
                            if ((player.segmentIndex >= 19 && player.segmentIndex <= 94) || (player.segmentIndex >= 151 && player.segmentIndex <= 178)) {
                                isShortcut = true;
                            }
                            mapOn = !isShortcut;
                            break;
                        case 6:
                            if ((player.segmentIndex >= 584 && player.segmentIndex <= 612) || (player.segmentIndex >= 736 && player.segmentIndex <= 776)) {
                                isShortcut = true;
                            }
                            mapOn = !isShortcut;
                            break;
                        default:
                            break;
                    }

                    if (mapOn) {
                        // Dense spray (sparkStep 4) covers two stretches of the lap: with 1200
                        // segments, segments 151..199 and 401..599; elsewhere it is sparse.
                        if ((player.segmentIndex > track.segments.length / 8 && player.segmentIndex < track.segments.length / 6) ||
                                (player.segmentIndex > track.segments.length / 3 && player.segmentIndex < track.segments.length / 2)) {
                            sparkStep = 4;
                        } else {
                            sparkStep = 8;
                        }
                        drawSpray();
                    }

                    if (sparkPending) {
                        // Two bursts of 17 and 15 sparks appear at the player's projected screen
                        // point and 30 pixels to its left, for this frame only.
                        int[] sparkPos = Game.worldToScreen(player.posX, player.posY, player.posZ);
                        drawSparks(sparkPos[0], sparkPos[1], 17, 2, 50);
                        drawSparks(sparkPos[0] - 30, sparkPos[1] + 5, 15, 2, 50);
                        sparkPending = false;
                    }

                    graphics.drawImage(speedoImage, Game.screenWidth - speedoImage.getWidth(), Game.screenHeight - speedoImage.getHeight(), 0);

                    // The needle starts at 180 degrees and turns one degree per speed unit. At
                    // speed 90 it points to 270 degrees, so its tip is 10 pixels straight above
                    // the centre.
                    int centerX = Game.screenWidth - 34;
                    int centerY = Game.screenHeight - (speedoImage.getHeight() >> 1) - 4;
                    float angle = 180;
                    float needleAngle = angle + player.speed;
                    float tipX = centerX + 10 * (float) Math.cos(needleAngle / 180 * pi);
                    float tipY = centerY + 10 * (float) Math.sin(needleAngle / 180 * pi);
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(centerX, centerY, (int) tipX, (int) tipY);

                    drawNumber((int) player.speed, Game.screenWidth - 40, Game.screenHeight - 21, 4);

                    // Shows place over total riders: the player's place right-aligned in the big
                    // font, the glyph at x 44 in bigFont (the one after the four digits), then
                    // kartCount + 1 in the small font.
                    if (kartCount > 0) {
                        graphics.drawImage(posImage, 2, 6, 0);
                        drawNumber(player.place, posImage.getWidth() + 17, 3, 1);
                        graphics.drawRegion(bigFont, 44, 0, 11, 15, 0, posImage.getWidth() + 18, 3, 0);
                        drawNumber(kartCount + 1, posImage.getWidth() + 39, 6, 2);
                    }

                    if (kartCount > 0) {
                        graphics.drawImage(lapImage, 2, 30, 0);
                        // Same layout for the lap: current lapNum over Game.lapCount.
                        drawNumber(lapNum, posImage.getWidth() + 17, 27, 1);
                        graphics.drawRegion(bigFont, 44, 0, 11, 15, 0, posImage.getWidth() + 18, 27, 0);
                        drawNumber(Game.lapCount, posImage.getWidth() + 39, 30, 2);
                    }

                    graphics.drawImage(scoreImage, Game.screenWidth - 70, 2, 0);
                    // The score is right-aligned against the screen edge in the time font.
                    drawNumber(trackTimer, Game.screenWidth, 2, 3);

                    // Popup for up to 1000 ms of rankFlash. Each digit is 13 pixels wide and
                    // jitters vertically by -1, 0 or 1 every frame.
                    if (bonusPoints > 0) {
                        if (rankFlash <= 1000) {
                            rankFlash += frameTime;
                            int digitX = (Game.screenWidth >> 1) + 18;
                            int digitY = (Game.screenHeight >> 2) + 5;
                            String strValue = " " + bonusPoints;
                            textWidth = strValue.length();
                            // shaken digits
                            for (int i = strValue.length() - 1; i > 0; i--) {
                                digitX -= 13;
                                graphics.drawRegion(pointsFont, (strValue.charAt(i) - 48) * 13, 0, 13, 16, 0, digitX, digitY + random.nextInt(2) - random.nextInt(2), 0);
                            }
                            // The extra glyph at x 137 sits left of the digits: for 250 the string
                            // " 250" has length 4, so it is drawn 56 pixels left of centre + 20.
                            graphics.drawRegion(pointsFont, 137, 0, 13, 16, 0, (Game.screenWidth >> 1) + 20 - textWidth * 14, (Game.screenHeight >> 2) + 5, 0);
                        }
                    }

                    // The popup is cleared only once it has finished and the player drifts.
                    if (player.drifting && (rankFlash > 1000 || mode == 1)) {
                        bonusPoints = 0;
                        rankFlash = 0;
                    }

                    graphics.drawImage(trackImage, 0, Game.screenHeight - 50, 0);
                    // The player icon uses mapPos[0]; the rivals reuse the same array by their own
                    // index.
                    computeMapPos(0, player.posX, player.posZ);
                    graphics.drawImage(playerIcon, mapPos[0][0], mapPos[0][1], 0);
                    for (int i = 0; i < kartCount; i++) {
                        computeMapPos(i, rivals[i].posX, rivals[i].posZ);
                        graphics.drawImage(rivalIcon, mapPos[i][0], mapPos[i][1], 0);
                    }

                    // While the player waits to respawn and still moves, text 66 and an image
                    // blink once per second.
                    if (awaitingRespawn && player.speed > 0.0f) {
                        flashTimer += frameTime;
                        if (flashTimer <= 500) {
                            menuText.drawRowAt(66, (Game.screenWidth >> 1) - (menuText.rowWidth(66) >> 1), (Game.screenHeight >> 2));
                            graphics.drawImage(wrongWayImage, (Game.screenWidth >> 1) - (menuText.rowWidth(66) >> 1) - (Game.screenWidth >> 4) - 26, (Game.screenHeight >> 2) - 10, 0);
                        } else {
                            if (flashTimer >= 1000) {
                                flashTimer = 0;
                            }
                        }
                    }

                    // Lap 2 and final-lap panels each show for about 2000 ms of their own timer,
                    // only while racing and while lapShown is false.
                    if (lapNum == 2 && !lapShown && player.timeLeft <= 0) { // lap 2 panel
                        if (finishTimer <= 2000) {
                            finishTimer += frameTime;
                            titleText.drawRowJittered(4, (Game.screenWidth >> 1) - (titleText.rowWidth(4) >> 1), (Game.screenHeight >> 3) + 20);
                        }
                    } else if (lapNum == 3 && !lapShown && player.timeLeft <= 0 && timer2 <= 2000) { // final lap panel
                        timer2 += frameTime;
                        titleText.drawRowJittered(3, (Game.screenWidth >> 1) - (titleText.rowWidth(3) >> 1), (Game.screenHeight >> 3) + 20);
                    }

                    // Turn warning: the arrow blinks while sideSlope stays beyond ±0.1; sideTimer
                    // restarts at 1000 for a one-second cycle.
                    if (sideSlope < -0.1f) {
                        sideTimer += frameTime;
                        if (sideTimer < 500) {
                            graphics.drawImage(leftArrow, (Game.screenWidth >> 1) - 10, Game.screenHeight >> 3, 0);
                        } else {
                            if (sideTimer > 1000) {
                                sideTimer = 0;
                            }
                        }
                    } else {
                        if (sideSlope > 0.1f) {
                            sideTimer += frameTime;
                            if (sideTimer < 500) {
                                graphics.drawImage(rightArrow, (Game.screenWidth >> 1) - 10, Game.screenHeight >> 3, 0);
                            } else {
                                if (sideTimer > 1000) {
                                    sideTimer = 0;
                                }
                            }
                        }
                    }

                    if (kartCount > 0) {
                        for (int i = 0; i < kartCount; i++) {
                            // Each visible rival gets its place, a separator glyph and its name
                            // text (item i + 12), drawn 20 units above it.
                            if (karts[i + 1].onScreen) {
                                screenPos = Game.worldToScreen(karts[i + 1].posX, karts[i + 1].posY + 20, karts[i + 1].posZ);
                                titleText.drawIntRightAligned(karts[i + 1].place, screenPos[0] - 45, screenPos[1] - 6);
                                graphics.drawRegion(timeFont, 110, 0, 4, 10, 0, screenPos[0] - 45, screenPos[1], 0);
                                titleText.drawRowAt(i + 12, screenPos[0] - 40, screenPos[1] - 6);
                            }
                        }
                    }

                    // Shows the bonus panel for 1000 ms and then clears it. It reads
                    // Game.bonusIcons at bonusIdx - 4, so the panel needs bonusIdx of at least 4.
                    if (pitCount == 1 && bonusIdx > 0) {
                        bonusTimer += frameTime;
                        if (bonusTimer > 1000) {
                            pitCount = 0;
                            bonusTimer = 0;
                            bonusIdx = -1;
                        } else {
                            graphics.drawImage(modelPic, 15, 60, 0);
                            titleText.drawRowAt(bonusIdx + 1, 5, 80);
                            titleText.drawRowAt(11, 1, 100);
                            titleText.drawIntRightAligned(Game.trickPoints[bonusIdx - 4], 60, 100);
                        }
                    } else if (player.crashed) {
                        graphics.drawImage(modelPic, 15, 60, 0);
                        graphics.drawImage(oopsImage, 5, 90, 0);
                        pitCount = 0;
                    }
                    break;
                } catch (Exception e) {
                    System.out.println("exception eeeeee:" + e);
                    e.printStackTrace();
                    break;
                }

            case 1: // pause menu
                // The one-colour buffer is drawn over the whole screen; scanlength 5 starts each
                // row 5 entries after the last, and since every entry holds the same value the
                // fill is uniform.
                graphics.drawRGB(mapBuf, 0, 5, 0, 0, Game.screenWidth, Game.screenHeight, true);
                // Every 100 ms the tyre cursor takes the next Sprite transform (none, 90, 180, 270
                // degrees), so it turns in quarter steps; at 300 ms the clock restarts.
                if (lightTimer / 100 == 0) {
                    timer3 = 0;
                } else if (lightTimer / 100 == 1) {
                    timer3 = 5;
                } else if (lightTimer / 100 == 2) {
                    timer3 = 3;
                } else if (lightTimer / 100 == 3) {
                    timer3 = 6;
                    lightTimer = 0;
                }
                graphics.drawImage(Game.imgExit, Game.screenWidth - (Game.imgExit.getWidth() + 2), Game.screenHeight - (Game.imgExit.getHeight() + 1), 0);
                // The tyre cursor appears only after the list is built and has stopped animating.
                if (pendingMenu == -1) {
                    if (!ProjectileSet.active) {
                        graphics.drawRegion(tyreImage, 0, 0, tyreImage.getWidth(), tyreImage.getHeight(), timer3, 5, ProjectileSet.yPositions[menuCursor] + 2, 0);
                    }
                }
                // The selected entry draws with menuText and the others with hudText.
                for (int i = 0; i < ProjectileSet.count; i++) {
                    if (menuCursor == i) {
                        menuText.drawRowAt(ProjectileSet.buffer[i], ProjectileSet.xPositions[i], ProjectileSet.yPositions[i]);
                    } else {
                        hudText.drawRowAt(ProjectileSet.buffer[i], ProjectileSet.xPositions[i], ProjectileSet.yPositions[i]);
                    }
                }
                break;

            case 2: // pre-race camera view
                flashTimer += frameTime;
                // The start prompt blinks once the camera faces the right way, with a looser -0.9
                // test than the -0.95 update uses to accept the key.
                if (camMode == 1 && player.rotation[0] * camera.matrix[0] + player.rotation[8] * camera.matrix[8] < -0.9f) {
                    if (flashTimer <= 500) {
                        // Text wider than the screen wraps with a 1/16-width margin instead of
                        // centring.
                        if (titleText.rowWidth(2) < Game.screenWidth) {
                            titleText.drawRowAt(2, (Game.screenWidth >> 1) - (titleText.rowWidth(2) >> 1), Game.screenHeight - 30);
                        } else {
                            titleText.drawRowWrapped(2, Game.screenWidth >> 4, Game.screenHeight - 30, Game.screenWidth >> 4);
                        }
                    } else if (flashTimer >= 1000) {
                        flashTimer = 0;
                    }
                }
                if (mapOn) {
                    drawSpray();
                }
                break;

            case 3: // countdown lights
                if (mapOn) {
                    drawSpray();
                }
                break;

            case 4: // result overlay
                // endTimer advances here and gates both the full results screen and input in
                // update.
                endTimer += frameTime;
                graphics.drawImage(Game.imgModel, 3, Game.screenHeight - Game.imgModel.getHeight(), 0);
                if (finished) {
                    graphics.drawImage(winFlagImage, 55, Game.screenHeight - 78 - 10, 0);
                    // The banner slides in 5 pixels per frame until resultX passes half the screen
                    // plus half the image: on a 240-pixel screen with a 100-pixel banner it stops
                    // at resultX 175, drawn at x 65.
                    if (resultX <= (Game.screenWidth >> 1) + (finishImage.getWidth() >> 1)) {
                        resultX += 5;
                    }
                    graphics.drawImage(finishImage, Game.screenWidth - resultX, (Game.screenHeight >> 1) - 40, 0);
                } else {
                    graphics.drawImage(failFlagImage, 55, Game.screenHeight - 78 - 10, 0);
                    if (resultX <= (Game.screenWidth >> 1) + (failedImage.getWidth() >> 1)) {
                        resultX += 5;
                    }
                    graphics.drawImage(failedImage, Game.screenWidth - resultX, (Game.screenHeight >> 1) - 44, 0);
                }
                // After 3000 ms the banner and flag are covered by the full results screen.
                if (endTimer >= 3000) {
                    graphics.setColor(532773);
                    graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                    graphics.drawImage(Game.imgBackground, (Game.screenWidth >> 1) - (Game.imgBackground.getWidth() >> 1), (Game.screenHeight >> 1) - (Game.imgBackground.getHeight() >> 1), 0);
                    for (int i = 0; i < Game.screenWidth / Game.imgOk.getWidth(); i++) {
                        graphics.drawImage(Game.imgOk, i * 3, Game.screenHeight - Game.imgOk.getHeight() + 3, 0);
                    }
                    for (int i = 0; i < Game.screenWidth / Game.imgOk.getWidth(); i++) {
                        graphics.drawImage(Game.imgOk, i * 3, -3, 0);
                    }
                    graphics.drawImage(Game.imgExit, Game.screenWidth - (Game.imgExit.getWidth() + 2), Game.screenHeight - (Game.imgExit.getHeight() + 1), 0);
                    // The win screen lists hudBonusA, hudBonusB and the round score, their total,
                    // and lapTime, which holds the best lap by now.
                    if (player.place == 1 && finished) {
                        hudText.drawRowAt(63, (Game.screenWidth >> 1) - (hudText.rowWidth(63) >> 1), 15);
                        headingText.drawText(5, 5, 0);
                        for (int i = 0; i < 5; i++) {
                            hudText.drawRowAt(i + 99, 5, (Game.screenHeight >> 2) - 15 + i * 17);
                        }
                        int total = hudBonusA + hudBonusB + Game.eventPoints[Game.slot];
                        headingText.drawNumber(hudBonusA, Game.screenWidth - 5, (Game.screenHeight >> 2) - 15);
                        headingText.drawNumber(hudBonusB, Game.screenWidth - 5, (Game.screenHeight >> 2) - 15 + 17);
                        // If label 101 is too wide for one line, the last two values move down to
                        // stay beside their wrapped labels.
                        if (hudText.rowWidth(101) > Game.screenWidth - 40) {
                            headingText.drawNumber(Game.eventPoints[Game.slot], Game.screenWidth - 5, (Game.screenHeight >> 2) - 15 + 44);
                            headingText.drawNumber(total, Game.screenWidth - 5, (Game.screenHeight >> 2) - 15 + 55);
                        } else {
                            headingText.drawNumber(Game.eventPoints[Game.slot], Game.screenWidth - 5, (Game.screenHeight >> 2) - 15 + 34);
                            headingText.drawNumber(total, Game.screenWidth - 5, (Game.screenHeight >> 2) - 15 + 51);
                        }
                        headingText.drawTime(lapTime, Game.screenWidth - 5, (Game.screenHeight >> 2) - 15 + 68);
                        // In a quick race a prompt blinks once per second below the results.
                        if (Game.quickRace) {
                            resultTimer += frameTime;
                            if (resultTimer < 500) {
                                hudText.drawRowAt(40, (Game.screenWidth >> 1) - (hudText.rowWidth(40) >> 1), (Game.screenHeight >> 1) + (Game.screenHeight >> 2) - 5);
                            } else if (resultTimer > 1000) {
                                resultTimer = 0;
                            }
                        }
                        break;
                    }
                    // The loss screen centres text 16, wrapping it when too wide, and blinks text
                    // 53 under it.
                    graphics.drawImage(Game.imgStrip, 2, Game.screenHeight - (Game.imgStrip.getHeight() + 1), 0);
                    headingText.drawText(4, 5, 0);
                    resultTimer += frameTime;
                    if (hudText.rowWidth(16) < Game.screenWidth) {
                        hudText.drawRowAt(16, (Game.screenWidth >> 1) - (hudText.rowWidth(16) >> 1), (Game.screenHeight >> 1) - 18);
                    } else {
                        int textHeight = hudText.wrappedHeight(16, Game.screenWidth >> 4);
                        hudText.drawRowWrapped(16, Game.screenWidth >> 4, (Game.screenHeight >> 1) - 18 - (textHeight >> 1), Game.screenWidth >> 4);
                    }
                    if (resultTimer < 500) {
                        if (hudText.rowWidth(53) < Game.screenWidth) {
                            hudText.drawRowAt(53, (Game.screenWidth >> 1) - (hudText.rowWidth(53) >> 1), (Game.screenHeight >> 1) + 20);
                        } else {
                            int textHeight = hudText.wrappedHeight(53, Game.screenWidth >> 4);
                            hudText.drawRowWrapped(53, Game.screenWidth >> 4, (Game.screenHeight >> 1) + 20 - (textHeight >> 1), Game.screenWidth >> 4);
                        }
                        break;
                    } else if (resultTimer > 1000) {
                        resultTimer = 0;
                        break;
                    }
                }
                break;

            case 5: // race info pages
                // Info screen: a common frame, then the content of page viewIdx, then a page
                // counter with arrows.
                graphics.setColor(532773);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.drawImage(Game.imgBackground, (Game.screenWidth >> 1) - (Game.imgBackground.getWidth() >> 1), (Game.screenHeight >> 1) - (Game.imgBackground.getHeight() >> 1), 0);
                for (int i = 0; i < Game.screenWidth / Game.imgOk.getWidth(); i++) {
                    graphics.drawImage(Game.imgOk, i * 3, Game.screenHeight - Game.imgOk.getHeight() + 3, 0);
                }
                for (int i = 0; i < Game.screenWidth / Game.imgOk.getWidth(); i++) {
                    graphics.drawImage(Game.imgOk, i * 3, -3, 0);
                }

                headingText.drawText(15, 3, 0);
                if (viewIdx == 1) {
                    // drawScrolled reports whether the text end is visible; update uses selLocked
                    // to stop scrolling further.
                    selLocked = hudText.drawWrappedFrom(31 + Game.slot, Game.screenWidth >> 4, Game.screenHeight >> 2, Game.screenHeight - 60, selOffset);
                    int textHeight = hudText.wrappedHeight(31 + Game.slot, Game.screenWidth >> 4);
                    // Round 5 adds a line with a value chosen by cup slot below the scrolled text.
                    if (Game.slot == 5) {
                        hudText.drawRowAt(37, Game.screenWidth >> 2, (Game.screenHeight >> 2) + (textHeight + 17));
                        switch (Game.worldIndex) {
                            case 0:
                                hudText.drawIntRightAligned(30, (Game.screenWidth >> 1) + hudText.rowWidth(37), (Game.screenHeight >> 2) + (textHeight + 17));
                                break;
                            case 1:
                                hudText.drawIntRightAligned(35, (Game.screenWidth >> 1) + hudText.rowWidth(37), (Game.screenHeight >> 2) + (textHeight + 17));
                                break;
                            case 2:
                                hudText.drawIntRightAligned(30, (Game.screenWidth >> 1) + hudText.rowWidth(37), (Game.screenHeight >> 2) + (textHeight + 17));
                                break;
                        }
                    }
                    // The up arrow (the same image rotated 180 degrees) shows when scrolled away
                    // from the top; the down arrow shows while more text remains.
                    if (selOffset != 0) {
                        graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 3, (Game.screenWidth >> 1) - 6, Game.screenHeight - arrowImage.getHeight() - 3, 0);
                    }
                    if (!selLocked) {
                        graphics.drawImage(arrowImage, (Game.screenWidth >> 1) + 6, Game.screenHeight - arrowImage.getHeight() - 3, 0);
                    }
                }
                // With two pages, page 2 shows texts 30 and 51; with three, page 2 shows
                // round-specific targets and page 3 shows those texts.
                if (viewMax == 2) {
                    if (viewIdx == 2) {
                        hudText.drawWrappedFrom(30, Game.screenWidth >> 4, (Game.screenHeight >> 2) - 10, Game.screenHeight - 50, selOffset);
                        hudText.drawWrappedFrom(51, Game.screenWidth >> 4, (Game.screenHeight >> 3), Game.screenHeight - 50, selOffset);
                    }
                } else {
                    if (viewMax == 3) {
                        if (viewIdx == 2) {
                            if (Game.slot == 1) {
                                hudText.drawRowAt(47, 4, 50);
                                hudText.drawRowAt(48, 4, 75);
                                switch (Game.worldIndex) {
                                    case 0:
                                        if (hudText.rowWidth(47) > (Game.screenWidth >> 1) + 10) {
                                            hudText.drawTime(90000, Game.screenWidth - 20, 60);
                                        } else {
                                            hudText.drawTime(90000, Game.screenWidth - 20, 50);
                                        }
                                        hudText.drawIntRightAligned(1500, Game.screenWidth - 20, 75);
                                        break;
                                    case 1:
                                        if (hudText.rowWidth(47) > (Game.screenWidth >> 1) + 10) {
                                            hudText.drawTime(110000, Game.screenWidth - 20, 60);
                                        } else {
                                            hudText.drawTime(110000, Game.screenWidth - 20, 50);
                                        }
                                        hudText.drawIntRightAligned(2000, Game.screenWidth - 20, 75);
                                        break;
                                    case 2:
                                        if (hudText.rowWidth(47) > (Game.screenWidth >> 1) + 10) {
                                            hudText.drawTime(110000, Game.screenWidth - 20, 60);
                                        } else {
                                            hudText.drawTime(110000, Game.screenWidth - 20, 50);
                                        }
                                        hudText.drawIntRightAligned(2500, Game.screenWidth - 20, 75);
                                        break;
                                }
                            } else if (Game.slot == 3) {
                                // Round 3 lists three numbered rows, with scores per cup slot
                                // drawn right-aligned beside them.
                                for (int i = 0; i < 3; i++) {
                                    hudText.drawRowAt(49, Game.screenWidth >> 4, i * 25 + 50);
                                    hudText.drawIntRightAligned(i + 1, (Game.screenWidth >> 4) + hudText.rowWidth(49) + 10, i * 25 + 50);

                                }
                                switch (Game.worldIndex) {
                                    case 0:
                                        hudText.drawTime(33000, Game.screenWidth - 20, 50);
                                        hudText.drawTime(65000, Game.screenWidth - 20, 75);
                                        hudText.drawTime(38000, Game.screenWidth - 20, 100);
                                        break;
                                    case 1:
                                        hudText.drawTime(27000, Game.screenWidth - 20, 50);
                                        hudText.drawTime(41000, Game.screenWidth - 20, 75);
                                        hudText.drawTime(30000, Game.screenWidth - 20, 100);
                                        break;
                                    case 2:
                                        hudText.drawTime(59000, Game.screenWidth - 20, 50);
                                        hudText.drawTime(43000, Game.screenWidth - 20, 75);
                                        hudText.drawTime(30000, Game.screenWidth - 20, 100);
                                        break;
                                }
                            }
                        } else if (viewIdx == 3) {
                            hudText.drawWrappedFrom(30, Game.screenWidth >> 4, (Game.screenHeight >> 2) - 10, Game.screenHeight - 50, selOffset);
                            hudText.drawWrappedFrom(51, Game.screenWidth >> 4, (Game.screenHeight >> 3), Game.screenHeight - 50, selOffset);
                        }
                    }
                }
                // Page counter "viewIdx ... viewMax" framed by the arrow image under two different
                // transforms.
                graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, (Game.screenWidth >> 1) + 25, 23, 0);
                hudText.drawIntRightAligned(viewIdx, (Game.screenWidth >> 1) + 50, 20);
                hudText.drawRowAt(50, (Game.screenWidth >> 1) + 51, 20);
                hudText.drawIntRightAligned(viewMax, Game.screenWidth - 20, 20);
                graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 4, Game.screenWidth - 15, 23, 0);
                graphics.drawImage(Game.imgExit, Game.screenWidth - (Game.imgExit.getWidth() + 2), Game.screenHeight - (Game.imgExit.getHeight() + 1), 0);
                break;

            case 6: // exit confirmation
                // The exit dialog reuses the pause overlay and shows text 38 with the exit and
                // strip images.
                graphics.drawRGB(mapBuf, 0, 5, 0, 0, Game.screenWidth, Game.screenHeight, true);
                hudText.drawRowAt(38, (Game.screenWidth >> 1) - (hudText.rowWidth(38) >> 1), Game.screenHeight >> 2);
                graphics.drawImage(Game.imgExit, Game.screenWidth - (Game.imgExit.getWidth() + 2), Game.screenHeight - (Game.imgExit.getHeight() + 1), 0);
                graphics.drawImage(Game.imgStrip, 2, Game.screenHeight - (Game.imgStrip.getHeight() + 1), 0);
                break;

            case 7: // cup results
                // Cup results: a blinking message on the common frame, shown only after a win
                // outside quick races.
                graphics.drawImage(Game.imgBackground, (Game.screenWidth >> 1) - (Game.imgBackground.getWidth() >> 1), (Game.screenHeight >> 1) - (Game.imgBackground.getHeight() >> 1), 0);
                for (int i = 0; i < Game.screenWidth / Game.imgOk.getWidth(); i++) {
                    graphics.drawImage(Game.imgOk, i * 3, Game.screenHeight - Game.imgOk.getHeight() + 3, 0);
                }

                for (int i = 0; i < Game.screenWidth / Game.imgOk.getWidth(); i++) {
                    graphics.drawImage(Game.imgOk, i * 3, -3, 0);
                }
                graphics.drawImage(Game.imgExit, Game.screenWidth - (Game.imgExit.getWidth() + 2), Game.screenHeight - (Game.imgExit.getHeight() + 1), 0);
                if (player.place == 1 && finished && !Game.quickRace) {
                    resultTimer += frameTime;
                    if (resultTimer < 500) {
                        // Message choice follows the same cupStates rules update uses to pick the
                        // next select-screen state.
                        if (Game.scores[Game.maxUnlocked] % 6 == 0) {
                            if (Game.scores[Game.maxUnlocked] == 0 && Game.maxUnlocked <= 2) {
                                if (hudText.rowWidth(105) < Game.screenWidth) {
                                    hudText.drawRowAt(105, (Game.screenWidth >> 1) - (hudText.rowWidth(105) >> 1), (Game.screenHeight >> 1));
                                } else {
                                    int textHeight = hudText.wrappedHeight(105, Game.screenWidth >> 4);
                                    hudText.drawRowWrapped(105, Game.screenWidth >> 4, (Game.screenHeight >> 1) - (textHeight >> 1), Game.screenWidth >> 4);
                                }
                                if (hudText.rowWidth(106) < Game.screenWidth) {
                                    hudText.drawRowAt(106, (Game.screenWidth >> 1) - (hudText.rowWidth(106) >> 1), (Game.screenHeight >> 1) + 22);
                                } else {
                                    int textHeight = hudText.wrappedHeight(106, Game.screenWidth >> 4);
                                    hudText.drawRowWrapped(106, Game.screenWidth >> 4, (Game.screenHeight >> 1) + 22 - (textHeight >> 1), Game.screenWidth >> 4);
                                }
                            } else if (Game.scores[Game.maxUnlocked] == 6 && Game.maxUnlocked == 2) {
                                if (hudText.rowWidth(106) < Game.screenWidth) {
                                    hudText.drawRowAt(106, (Game.screenWidth >> 1) - (hudText.rowWidth(106) >> 1), (Game.screenHeight >> 1));
                                } else {
                                    int textHeight = hudText.wrappedHeight(106, Game.screenWidth >> 4);
                                    hudText.drawRowWrapped(106, Game.screenWidth >> 4, (Game.screenHeight >> 1) - (textHeight >> 1), Game.screenWidth >> 4);
                                }
                                if (hudText.rowWidth(98) < Game.screenWidth) {
                                    hudText.drawRowAt(98, (Game.screenWidth >> 1) - (hudText.rowWidth(98) >> 1), (Game.screenHeight >> 1) + 22);
                                } else {
                                    int textHeight = hudText.wrappedHeight(98, Game.screenWidth >> 4);
                                    hudText.drawRowWrapped(98, Game.screenWidth >> 4, (Game.screenHeight >> 1) + 22 - (textHeight >> 1), Game.screenWidth >> 4);
                                }
                            } else {
                                if (hudText.rowWidth(107) < Game.screenWidth) {
                                    hudText.drawRowAt(107, (Game.screenWidth >> 1) - (hudText.rowWidth(107) >> 1), (Game.screenHeight >> 1));
                                } else {
                                    int textHeight = hudText.wrappedHeight(107, Game.screenWidth >> 4);
                                    hudText.drawRowWrapped(107, Game.screenWidth >> 4, (Game.screenHeight >> 1) - (textHeight >> 1), Game.screenWidth >> 4);
                                }
                            }
                        } else {
                            if (hudText.rowWidth(52) < Game.screenWidth) {
                                hudText.drawRowAt(52, (Game.screenWidth >> 1) - (hudText.rowWidth(52) >> 1), (Game.screenHeight >> 1));
                            } else {
                                int textHeight = hudText.wrappedHeight(52, Game.screenWidth >> 4);
                                hudText.drawRowWrapped(52, Game.screenWidth >> 4, (Game.screenHeight >> 1) - (textHeight >> 1), Game.screenWidth >> 4);
                            }
                        }
                        break;
                    } else if (resultTimer > 1000) {
                        resultTimer = 0;
                        break;
                    }
                }
                break;

        }
    }

    /**
     * Returns 0..range-1, since abs is taken of a remainder that can be negative.
     */
    private int randomMod(int range) {
        return Math.abs(random.nextInt() % range);
    }

    /**
     * Returns -(range-1)..range-1; the sign follows random.nextInt().
     */
    private int randomSigned(int range) {
        return random.nextInt() % range;
    }

    /**
     * Builds count sparks around (x, y), moves each one step with its velocity damped one unit
     * toward zero, and draws a two-line streak for every spark still moving. New arrays are made
     * per call, so nothing carries between bursts.
     */
    private void drawSparks(int x, int y, int count, int intensity, int spread) {
        sparkX = new short[count][2];
        sparkV = new byte[count][2];
        for (int i = 0; i < count; i++) {
            sparkV[i][0] = (byte) randomSigned(9);
            sparkV[i][1] = (byte) (-randomMod(6));
            sparkX[i][0] = (short) (x + sparkV[i][0]);
            // Horizontal velocity is -8..8 and vertical -5..0; the start height adds -52..1 on top
            // of the velocity, spreading sparks mostly above y.
            sparkX[i][1] = (short) (y + sparkV[i][1] + (randomSigned(3) - 1 - randomMod(50)));
        }

        // Damping runs before the move, so a spark that started at speed ±1 in both axes stops and
        // is not drawn.
        for (int i = 0; i < sparkX.length; i++) {
            if (sparkV[i][0] > 0) {
                sparkV[i][0] = (byte) (sparkV[i][0] - 1);
            } else if (sparkV[i][0] < 0) {
                sparkV[i][0] = (byte) (sparkV[i][0] + 1);
            }
            if (sparkV[i][1] > 0) {
                sparkV[i][1] = (byte) (sparkV[i][1] - 1);
            } else if (sparkV[i][1] < 0) {
                sparkV[i][1] = (byte) (sparkV[i][1] + 1);
            }

            if (sparkV[i][0] != 0 || sparkV[i][1] != 0) {
                sparkX[i][0] = (short) (sparkX[i][0] + sparkV[i][0]);
                sparkX[i][1] = (short) (sparkX[i][1] + sparkV[i][1]);
            }
        }

        // Each streak runs back along the velocity, with a second line one pixel lower in another
        // colour.
        for (int i = 0; i < sparkX.length; i++) {
            if (sparkV[i][0] != 0 || sparkV[i][1] != 0) {
                graphics.setColor(16777215);
                graphics.drawLine(sparkX[i][0], sparkX[i][1], sparkX[i][0] - sparkV[i][0], sparkX[i][1] - sparkV[i][1]);
                graphics.setColor(16764006);
                graphics.drawLine(sparkX[i][0], sparkX[i][1] + 1, sparkX[i][0] - sparkV[i][0], sparkX[i][1] - sparkV[i][1]);
            }
        }
    }

    /**
     * Makes child index the only visible one among the startLights group's first four children and
     * clears the translation of the current gateIndex child.
     */
    private void showCountdownSign(int index) {
        Group group = (Group) startLights.node;
        for (int i = 0; i < 4; i++) {
            Node child = group.getChild(i);
            if (i == index) {
                child.setRenderingEnable(true);
            } else {
                child.setRenderingEnable(false);
            }
        }
        ((Transformable) ((Group) startLights.node).getChild(gateIndex)).setTranslation(0.0f, 0.0f, 0.0f);
    }

    /**
     * Animates the falling spray over the screen. Even-stride flakes draw as single pixels and
     * flakes from index 1 by sparkStep draw as 3x3 squares; both kinds drift sideways, wrap
     * horizontally and restart at the top.
     */
    private void drawSpray() {
        int step = 0;
        // sparkCount grows by sparkSpeed per call up to sparkLen; after n calls the first 2n
        // flakes may switch on when they next reach the top.
        sparkCount += sparkSpeed;
        if (sparkCount > sparkLen) {
            sparkCount = sparkLen;
        }

        // Pixel-flake stride: sparkStep 4 gives every 2nd index, 8 gives every 9th.
        if (sparkStep == 4) {
            step = sparkStep - 2;
        } else if (sparkStep == 8) {
            step = sparkStep + 1;
        }

        // single-pixel flakes
        for (int i = 0; i < sparkLen; i += step) {
            // Sideways velocity drifts by -3..3 per frame and is clamped to ±sparkSpeed.
            int drift = random.nextInt() % 4;
            sparkVel[i] += drift;
            if (sparkVel[i] > sparkSpeed) {
                sparkVel[i] = sparkSpeed;
            } else if (sparkVel[i] < -sparkSpeed) {
                sparkVel[i] = -sparkSpeed;
            }

            if (sparkXs != null) {
                sparkXs[i] += sparkVel[i];
            }
            // Adding the width before the modulo wraps x back onto the screen for values down to
            // -screenWidth.
            sparkXs[i] = (sparkXs[i] + Game.screenWidth) % Game.screenWidth;
            // Each frame a flake falls sparkStep plus 0..sparkSpeed-1 pixels, so sparkStep 8 falls
            // faster.
            sparkYs[i] += sparkStep + Math.abs(random.nextInt() % sparkSpeed);

            // At the bottom a flake returns to y 0 with its sideways drift reversed, and is on
            // only if its index is below sparkCount.
            if (sparkYs[i] >= Game.screenHeight) {
                if (i < sparkCount) {
                    sparkOn[i] = true;
                } else {
                    sparkOn[i] = false;
                }
                sparkYs[i] = 0;
                sparkVel[i] = -sparkVel[i];
            }

            if (sparkOn[i]) {
                graphics.setColor(sparkColor[i]);
                graphics.drawLine(sparkXs[i], sparkYs[i], sparkXs[i], sparkYs[i]);
            }
        }

        // larger 3x3 flakes
        for (int i = 1; i < sparkLen; i += sparkStep) {
            // The square flakes use the same motion rules as the pixel flakes.
            int drift = random.nextInt() % 4;
            sparkVel[i] += drift;
            if (sparkVel[i] > sparkSpeed) {
                sparkVel[i] = sparkSpeed;
            } else if (sparkVel[i] < -sparkSpeed) {
                sparkVel[i] = -sparkSpeed;
            }

            if (sparkXs != null) {
                sparkXs[i] += sparkVel[i];
            }
            sparkXs[i] = (sparkXs[i] + Game.screenWidth) % Game.screenWidth;
            sparkYs[i] += sparkStep + Math.abs(random.nextInt() % sparkSpeed);

            if (sparkYs[i] >= Game.screenHeight) {
                if (i < sparkCount) {
                    sparkOn[i] = true;
                } else {
                    sparkOn[i] = false;
                }
                sparkYs[i] = 0;
                sparkVel[i] = -sparkVel[i];
            }

            if (sparkOn[i]) {
                graphics.setColor(sparkColor[i]);
                graphics.fillRect(sparkXs[i], sparkYs[i], 3, 3);
            }
        }
    }

    // Drops the references to the level's assets and actors.
    public void release() {
        // The track is cleared before its reference drops, and the flare is disposed; the static
        // actor fields are nulled too, so player, karts and rivals must not be read after this.
        if (track != null) {
            track.clear();
        }

        track = null;
        trackImage = null;
        trackNode = null;
        envNode = null;
        speedoImage = null;
        lapImage = null;
        posImage = null;
        speedoFont = null;
        bigFont = null;
        timeFont = null;
        watchImage = null;
        playerIcon = null;
        rivalIcon = null;
        finishImage = null;
        failedImage = null;
        tyreImage = null;
        startLights = null;
        wrongWayImage = null;
        leftArrow = null;
        rightArrow = null;
        gateModel = null;
        treeNode = null;
        pointerModel = null;
        bgImage = null;
        if (flare != null) {
            flare.release();
        }
        flare = null;

        player = null;
        karts = null;
        rivals = null;

        scoreImage = null;
        smallFont = null;
        arrowImage = null;
        winFlagImage = null;
        failFlagImage = null;
        oopsImage = null;
        modelPic = null;
    }

    /**
     * Restores every per-race counter, places the player and rivals on the grid near the end of
     * the track, applies the track's gate and light orientation and chunk table, and sets mode 2
     * so the camera sweep starts. Only tracks 1 to 6 assign checkpoints; any other number keeps
     * the previous array.
     */
    public void resetRace() {
        endTimer = 0;
        timer2 = 0;
        finishTimer = 0;
        rankFlash = 0;
        sparkPending = false;
        curSegment = 0;
        trackTimer = 0;
        bonusPoints = 0;
        bonusScore = 0;
        // The grid is built from the segment 10 before the end, along that segment's axisX.
        Vec3 trackOrigin = new Vec3(track.segments[track.segments.length - 10].origin);
        Vec3 heading = track.segments[track.segments.length - 10].axisX.copy();
        int lateralOffset = -5;
        // The player starts 5 units back along axisX from that origin.
        Vec3 playerOrigin = trackOrigin.plus(heading.scaled(-5));
        gateModel.identity();
        gateModel.scale(1.0f, 0.8f, 1.0f);
        switch (Game.speedLevel) {
            case 1:
                gateModel.rotate(180.0f, 0.0f, 1.0f, 0.0f);
                currentYawDeg = -90.0f;
                startLights.rotate(90.0f, 0.0f, 1.0f, 0.0f);
                checkpoints = new int[]{0, 96, 177, 257, 315, 389, 463, 553, 643, 740, 815, 914};
                mapOn = false;
                break;
            case 2:
                gateModel.rotate(0, 0, 1, 0);
                currentYawDeg = 90;
                startLights.rotate(270, 0, 1, 0);
                checkpoints = new int[]{0, 114, 240, 401, 543, 672, 849, 973, 1129, 1263, 1391};
                mapOn = false;
                break;
            case 3:
                gateModel.rotate(180, 0, 1, 0);
                currentYawDeg = -90;
                startLights.rotate(90, 0, 1, 0);
                checkpoints = new int[]{0, 46, 129, 220, 328, 435, 522, 647, 711, 757, 823, 890, 970, 1047, 1097};
                mapOn = false;
                break;
            case 4:
                gateModel.rotate(90, 0, 1, 0);
                currentYawDeg = 180;
                startLights.rotate(0, 0, 1, 0);
                checkpoints = new int[]{0, 97, 149, 221, 283, 391, 454, 525, 615, 645, 708, 736, 833, 883, 922};
                mapOn = false;
                break;
            case 5:
                gateModel.rotate(120, 0, 1, 0);
                currentYawDeg = 210;
                startLights.rotate(20, 0, 1, 0);
                checkpoints = new int[]{0, 88, 175, 274, 384, 466, 536, 600, 692, 797, 882, 942, 1001, 1072, 1152};
                mapOn = true;
                break;
            case 6:
                gateModel.rotate(0, 0, 1, 0);
                currentYawDeg = 90;
                startLights.rotate(-90, 0, 1, 0);
                checkpoints = new int[]{0, 74, 197, 297, 378, 454, 522, 609, 706, 796, 877, 962, 1025, 1104, 1210};
                mapOn = true;
                break;
            default:
                break;
        }
        // The player is placed after the switch because currentYawDeg comes from the track case.
        player.placeAt(playerOrigin.xComponent, playerOrigin.yComponent, playerOrigin.zComponent, currentYawDeg);
        player.startOffset = 50;
        for (int i = 0; i < kartCount; i++) {
            // rivals line up beside the player, spaced 12 units apart
            if (i == 0) {
                // With the player at -5, rival offsets come out -17, 7, 19 and 31 for rivals 0 to
                // 3.
                lateralOffset -= 12;
            } else if (i == 1) {
                lateralOffset += 24;
            } else {
                lateralOffset += 12;
            }
            Vec3 rivalOrigin = trackOrigin.plus(heading.scaled(lateralOffset));
            rivals[i].placeAt(rivalOrigin.xComponent, rivalOrigin.yComponent, rivalOrigin.zComponent, currentYawDeg);
            rivals[i].startOffset = 45;
        }
        // The countdown signs stand 10 units along the player's forward axis and 15.5 units up.
        startLights.setPosition(player.posX + player.rotation[2] * 10, player.posY + 15.5f, player.posZ + player.rotation[10] * 10);
        // The camera sweep starts from segment 20 and walks backwards.
        trackIdx = 20;
        timer3 = 0;
        gateAngle = 0.0f;
        gateIndex = 0;
        menuCursor = 0;
        mode = 2;
        camMode = 0;
        cameraController.setTarget(player.posX, player.posY + 10, player.posZ);
        hudBonusA = 0;
        hudBonusB = 0;
        player.lean = 0.0f;
        bonusIdx = -1;
        pitCount = 0;
        bonusTimer = 0;
        lapTime = 0;
        bestLap = 0;
        lapNum = 1;
        maxLapNum = 0;
        resultTimer = 0;
        respawning = false;
        awaitingRespawn = false;
        gateTimer = 0.0f;
        selOffset = 0;
        sideTimer = 0;
        textWidth = 0;
        player.jumpTimer = 0;
        sparkStep = 4;

        // The spray arrays are sized to the screen width and all flakes start switched off;
        // sparkCount 0 lets them appear gradually.
        sparkCount = 0;
        sparkLen = Game.screenWidth;
        sparkSpeed = 2;
        sparkXs = new int[sparkLen];
        sparkVel = new int[sparkLen];
        sparkYs = new int[sparkLen];
        sparkColor = new int[sparkLen];
        sparkOn = new boolean[sparkLen];

        for (int i2 = 0; i2 < sparkLen; i2++) {
            int velRange = sparkSpeed << 1;
            // abs of nextInt % 5 gives 0..4; subtracting sparkSpeed 2 leaves a sideways velocity
            // of -2..2.
            int vel = Math.abs(random.nextInt() % (velRange + 1));
            sparkVel[i2] = vel - sparkSpeed;
            sparkXs[i2] = Math.abs(random.nextInt() % Game.screenWidth);
            // Each flake starts at a random screen point. The colour below multiplies a 154..253
            // value by 65793, which copies it into all three colour bytes.
            sparkYs[i2] = Math.abs(random.nextInt() % Game.screenHeight);
            // opaque grey shade
            sparkColor[i2] = -16777216 | (154 + Math.abs(random.nextInt() % 100)) * 65793;
            sparkOn[i2] = false;
        }
        hudFlag = false;
        viewIdx = 1;
        viewMax = 1;
        resultX = 0;
    }

    /**
     * Wraps a chunk index into 0..checkpoints.length - 2: track 1 has 12 entries and 11 chunks, so
     * -1 becomes 10 and 11 becomes 0.
     */
    private int wrapIndex(int index) {
        if (index < 0) {
            index = checkpoints.length - 2;
        } else if (index > checkpoints.length - 2) {
            index = 0;
        }
        return index;
    }
}
