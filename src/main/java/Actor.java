import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

// ============================================================
// Actor.java - A motorbike and its rider on the spline track
// Level steps every rider in fixed 33 ms steps: prepareFrame,
// then (rivals) TrackRider.update + advance + commit or (player)
// readInput + advance + constrain + updateRace/updateCountdown.
// The forward direction is column 2 of rotation (rotation[2],
// rotation[6], rotation[10]); riders travel along +axisZ of the
// track segments. Speeds are in world units per second.
// ============================================================
public class Actor {

    // Set by Track.findSegment: fraction of the way to the next segment.
    static float segmentT;
    // Contacts counted by collideWith; Level averages the deltas over it.
    static int contacts;

    Track track = null;
    Group model;                                    // child 0 the bike, child 1 the rider
    Transform modelTransform = new Transform();
    float[] rotation = new float[16];               // row-major orientation and position

    float posX, posY, posZ;
    float velX, velY, velZ;
    float angVelX, angVelY, angVelZ;                // degrees per second
    float dVelX, dVelY, dVelZ;                      // contact accumulators
    float dAngX, dAngY, dAngZ;

    int segmentIndex;                               // segment within the lap
    int distanceTravelled;                          // segment planes passed since the start
    float travelled;                                // 10 units per segment passed
    float startOffset;                              // distance still to the next segment plane
    int place = 1;
    int finishTime = -1;                            // elapsed time at the finish, -1 before
    int timeLeft;
    float speed;                                    // horizontal speed, shown on the speedometer
    float throttle;                                 // 0..3, a third of top speed per unit
    float lean;                                     // -1..1, positive turns left
    float leanAngle;                                // degrees the lean heads for
    int leanDirection;
    boolean drifting;
    boolean crashed;
    boolean collided;
    boolean onScreen;
    boolean hidden;
    boolean bonusActive;                            // airborne after a take-off
    float bonusBaseY;                               // height at the take-off
    boolean bonusReady;                             // set at the top of a jump
    int jumpTimer;                                  // milliseconds left of the trick in progress
    float bumpOffset;                               // landing dip of the model

    private float yaw;                              // heading in degrees
    private float pitch;                            // nose-up angle in degrees
    private boolean hopRequested;
    private boolean braking;
    private boolean trickDone;
    private int wrongWayTime;

    private static final float TOP_SPEED_PER_THROTTLE = 60.0f;
    private static final float GRAVITY = 200.0f;
    private static final float HOP_SPEED = 150.0f;
    private static final float HALF_WIDTH = 40.0f;

    public Actor(int bike) {
        model = new Group();
        model.addChild(AssetLoader.loadModel(Game.bikePaths[bike] + ".m3g"));
        model.addChild(AssetLoader.loadModel("/7s_rider.m3g"));
        rotation[0] = rotation[5] = rotation[10] = rotation[15] = 1.0f;
    }

    /**
     * Puts the rider on the grid at rest, facing yawDeg, with all race counters cleared.
     */
    public void placeAt(float x, float y, float z, float yawDeg) {
        respawn(x, y, z, yawDeg);
        distanceTravelled = 0;
        travelled = 0;
        finishTime = -1;
        timeLeft = 0;
        place = 1;
        throttle = 0;
        lean = 0;
        trickDone = false;
    }

    /**
     * Puts the rider back on the track at rest facing headingDeg; lap counters are kept.
     */
    public void respawn(float x, float y, float z, float headingDeg) {
        posX = x;
        posY = y;
        posZ = z;
        yaw = headingDeg;
        pitch = 0;
        velX = velY = velZ = 0;
        angVelX = angVelY = angVelZ = 0;
        speed = 0;
        crashed = false;
        bonusActive = false;
        bonusReady = false;
        jumpTimer = 0;
        wrongWayTime = 0;
        // findSegment walks at most 100 segments, so it starts from the nearest segment origin.
        int nearest = 0;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < track.segments.length; i++) {
            Vec3 o = track.segments[i].origin;
            float d = (o.xComponent - x) * (o.xComponent - x) + (o.yComponent - y) * (o.yComponent - y) + (o.zComponent - z) * (o.zComponent - z);
            if (d < best) {
                best = d;
                nearest = i;
            }
        }
        int found = track.findSegment(new Vec3(x, y, z), nearest);
        segmentIndex = found < 0 ? nearest : found;
        updateRotation();
        commit();
    }

    /**
     * Runs once per 33 ms step: clears the contact accumulators and counts down the trick and
     * the wrong-way timers.
     */
    public void prepareFrame() {
        dVelX = dVelY = dVelZ = 0;
        dAngX = dAngY = dAngZ = 0;
        if (jumpTimer > 0) {
            jumpTimer -= 33;
            if (jumpTimer <= 0) {
                jumpTimer = 0;
                trickDone = true;
            }
        }
    }

    /**
     * Reads the player's keys: up opens the throttle, down brakes, left and right lean, fire
     * hops and, in the air, the number keys start a trick.
     */
    public void readInput() {
        int keys = GameScreen.keysHeld;
        if (crashed || finishTime >= 0) {
            throttle = 0;
            leanAngle = 0;
            return;
        }
        braking = (keys & GameScreen.INPUT_DOWN) != 0;
        if ((keys & GameScreen.INPUT_UP) != 0) {
            throttle += 0.1f;
            if (throttle > 3.0f) throttle = 3.0f;
        } else if (braking) {
            throttle -= 0.3f;
        } else {
            throttle -= 0.05f;
        }
        if (throttle < 0) throttle = 0;

        leanAngle = 0;
        if ((keys & GameScreen.INPUT_LEFT) != 0) {
            leanAngle = 45.0f;
            leanDirection = 1;
        } else if ((keys & GameScreen.INPUT_RIGHT) != 0) {
            leanAngle = 45.0f;
            leanDirection = -1;
        }

        if ((keys & GameScreen.INPUT_FIRE) != 0 && !bonusActive) {
            hopRequested = true;
        }
        // Six tricks on *, 0, 1, 3, 7 and 9; Level shows trick n as bonusIdx n + 4.
        if (bonusActive && jumpTimer == 0 && !trickDone) {
            for (int k = 0; k < 6; k++) {
                if ((keys & (GameScreen.INPUT_STAR << k)) != 0) {
                    Game.level.bonusIdx = k + 4;
                    Game.level.pitCount = 0;
                    jumpTimer = 500;
                    break;
                }
            }
        }
        float sideSpeed = velX * rotation[0] + velZ * rotation[8];
        drifting = Math.abs(sideSpeed) > 10.0f || (Math.abs(lean) > 0.5f && speed > 100.0f);
    }

    /**
     * Moves the rider by dt (Level adds 0.055 per 33 ms step): steers by lean, speeds towards
     * throttle, follows the ground of the track or flies while airborne.
     */
    public void advance(float dt) {
        float sec = dt * 0.6f;
        if (crashed) {
            throttle = 0;
            leanAngle = 0;
        }
        float targetLean = leanDirection * (float) Math.sin(Math.toRadians(leanAngle));
        if (lean < targetLean) {
            lean = Math.min(targetLean, lean + 4.0f * sec);
        } else {
            lean = Math.max(targetLean, lean - 4.0f * sec);
        }
        float lastFx = (float) Math.sin(Math.toRadians(yaw));
        float lastFz = (float) Math.cos(Math.toRadians(yaw));
        yaw += (lean * 100.0f + angVelY) * sec;
        angVelX *= 0.9f;
        angVelY *= 0.9f;
        angVelZ *= 0.9f;

        float fx = (float) Math.sin(Math.toRadians(yaw));
        float fz = (float) Math.cos(Math.toRadians(yaw));
        // Airborne, the motion turns with the bike, so that a landing keeps its speed.
        float forward = bonusActive ? velX * lastFx + velZ * lastFz : velX * fx + velZ * fz;
        float side = bonusActive ? velX * lastFz - velZ * lastFx : velX * fz - velZ * fx;
        if (!bonusActive) {
            float target = throttle * TOP_SPEED_PER_THROTTLE;
            if (forward < target) {
                forward = Math.min(target, forward + 60.0f * sec);
            } else {
                float brake = crashed || finishTime >= 0 || braking ? 150.0f : 60.0f;
                forward = Math.max(Math.max(target, 0), forward - brake * sec);
            }
            side *= Math.max(0.0f, 1.0f - 8.0f * sec);
        }
        velX = fx * forward + fz * side;
        velZ = fz * forward - fx * side;
        speed = (float) Math.sqrt(velX * velX + velZ * velZ);

        float oldY = posY;
        posX += velX * sec;
        posZ += velZ * sec;
        int found = track.findSegment(new Vec3(posX, posY, posZ), segmentIndex);
        if (found >= 0) {
            segmentIndex = found;
        }
        float groundY = groundHeight();
        if (bonusActive) {
            float lastVelY = velY;
            velY -= GRAVITY * sec;
            posY += velY * sec;
            if (lastVelY > 0 && velY <= 0) {
                bonusReady = true;
            }
            if (posY <= groundY) {
                land(groundY);
            }
        } else {
            float fallY = posY + velY * sec - GRAVITY * sec * sec;
            float groundVelY = sec > 0 ? (groundY - oldY) / sec : 0;
            if (hopRequested) {
                // A hop on a rising ramp adds the ramp's climb to the jump.
                takeOff(HOP_SPEED + Math.max(groundVelY, 0));
            } else if (groundY < fallY - 0.5f && velY > 0) {
                takeOff(velY);
            } else {
                posY = groundY;
                velY = groundVelY;
            }
        }
        hopRequested = false;
        pitch = (float) Math.toDegrees(Math.atan2(velY, Math.max(speed, 1.0f)));
        if (bumpOffset < 0) {
            bumpOffset = Math.min(0, bumpOffset + 10.0f * sec);
        }
        updateRotation();
    }

    /**
     * Keeps the player between the track edges and crashes it after 1.5 s of riding the wrong
     * way.
     */
    public void constrain() {
        Basis segment = track.segments[segmentIndex];
        float lateral = (posX - segment.origin.xComponent) * segment.axisX.xComponent
                + (posZ - segment.origin.zComponent) * segment.axisX.zComponent;
        if (lateral > HALF_WIDTH || lateral < -HALF_WIDTH) {
            float excess = lateral > 0 ? lateral - HALF_WIDTH : lateral + HALF_WIDTH;
            posX -= excess * segment.axisX.xComponent;
            posZ -= excess * segment.axisX.zComponent;
            float out = velX * segment.axisX.xComponent + velZ * segment.axisX.zComponent;
            if (out * excess > 0) {
                velX -= out * segment.axisX.xComponent;
                velZ -= out * segment.axisX.zComponent;
            }
            updateRotation();
        }
        if (rotation[2] * segment.axisZ.xComponent + rotation[10] * segment.axisZ.zComponent < -0.3f && speed > 5.0f) {
            wrongWayTime += 33;
            if (wrongWayTime > 1500) {
                crashed = true;
            }
        } else {
            wrongWayTime = 0;
        }
    }

    /**
     * The racing step: counts segment planes and laps, sets finishTime after Game.lapCount
     * laps and keeps the race camera behind the rider.
     */
    public void updateRace() {
        Basis[] segments = track.segments;
        float ahead;
        while (true) {
            Basis next = segments[distanceTravelled % segments.length];
            ahead = (next.origin.xComponent - posX) * next.axisZ.xComponent + (next.origin.zComponent - posZ) * next.axisZ.zComponent;
            if (ahead >= 0.0f) {
                break;
            }
            travelled += 10.0f;
            distanceTravelled++;
        }
        startOffset = ahead;
        if ((distanceTravelled - 1) / segments.length + 1 > Game.lapCount && finishTime < 0) {
            finishTime = Game.elapsedTime();
        }
        followCamera();
        commit();
    }

    /**
     * Before the race runs (timeLeft above zero) the rider only counts down and is shown.
     */
    public void updateCountdown() {
        timeLeft -= 33;
        followCamera();
        commit();
    }

    /**
     * True while the rider has crashed and waits to be put back on the track.
     */
    public boolean isCrashed() {
        return crashed;
    }

    /**
     * Adds this rider's half of a contact with other: the closing speed is removed and the two
     * are pushed apart, with a little spin.
     */
    public void collideWith(Actor other) {
        float nx = posX - other.posX;
        float nz = posZ - other.posZ;
        float length = (float) Math.sqrt(nx * nx + nz * nz);
        if (length < 0.001f) {
            nx = rotation[0];
            nz = rotation[8];
        } else {
            nx /= length;
            nz /= length;
        }
        float closing = (velX - other.velX) * nx + (velZ - other.velZ) * nz;
        if (closing < 0) {
            dVelX -= closing * nx;
            dVelZ -= closing * nz;
        }
        dVelX += nx * 20.0f;
        dVelZ += nz * 20.0f;
        dAngY += (nx * rotation[10] - nz * rotation[2]) * 30.0f;
        contacts++;
    }

    /**
     * Applies position and rotation to modelTransform.
     */
    public void commit() {
        modelTransform.set(rotation);
        if (bumpOffset != 0) {
            modelTransform.postTranslate(0.0f, bumpOffset, 0.0f);
        }
        // RandomStage's fly-over (hudFlag) steps the camera only through commit of the rider shown.
        if (Game.level != null && Game.level.hudFlag) {
            Level.cameraController.setTarget(posX, posY + 10, posZ);
            Level.cameraController.updateSmoothCamera(0.033f);
        }
    }

    /**
     * Draws the rider when it is in front of the camera and inside the screen.
     */
    public void render() {
        float[] cam = Scene.camera.matrix;
        boolean inFront = (posX - cam[3]) * cam[2] + (posY - cam[7]) * cam[6] + (posZ - cam[11]) * cam[10] < 0;
        onScreen = false;
        if (inFront) {
            int[] screen = Game.worldToScreen(posX, posY, posZ);
            onScreen = screen[0] >= 0 && screen[0] <= Game.screenWidth && screen[1] >= 0 && screen[1] <= Game.screenHeight;
        }
        hidden = !onScreen;
        if (!hidden) {
            Scene.graphics3D.render(model, modelTransform);
        }
        renderShadow();
    }

    /**
     * Rivals draw no shadow; ShadowActor adds one.
     */
    public void renderShadow() {
    }

    private float groundHeight() {
        Basis segment = track.segments[segmentIndex];
        float lateral = (posX - segment.origin.xComponent) * segment.axisX.xComponent
                + (posZ - segment.origin.zComponent) * segment.axisX.zComponent;
        return track.sampleAt(segmentIndex, segmentT).origin.yComponent + lateral * segment.axisX.yComponent;
    }

    private void takeOff(float upSpeed) {
        velY = upSpeed;
        bonusActive = true;
        bonusReady = false;
        bonusBaseY = posY;
        trickDone = false;
    }

    // Touch-down: a trick still turning crashes, a finished one scores.
    private void land(float groundY) {
        bumpOffset = velY / 40.0f;
        posY = groundY;
        velY = 0;
        bonusActive = false;
        if (jumpTimer > 0) {
            crashed = true;
            jumpTimer = 0;
            Game.level.bonusIdx = -1;
        } else if (trickDone && Game.level.bonusIdx >= 4) {
            Game.level.bonusPoints = Game.trickPoints[Game.level.bonusIdx - 4];
            Game.level.hudBonusA += Game.level.bonusPoints;
            Game.level.pitCount = 1;
        } else if (this == Level.player) {
            Game.level.hudBonusB += 10;
        }
        trickDone = false;
    }

    private void followCamera() {
        Level.cameraController.setTarget(posX, posY + 10, posZ);
        Level.cameraController.setDirection(-rotation[2], -rotation[6] + 0.5f, -rotation[10]);
        Level.cameraController.updateSmoothCamera(0.033f);
    }

    private void updateRotation() {
        Transform t = new Transform();
        t.postTranslate(posX, posY, posZ);
        t.postRotate(yaw, 0.0f, 1.0f, 0.0f);
        t.postRotate(-pitch, 1.0f, 0.0f, 0.0f);
        t.postRotate(-lean * 45.0f + angVelZ, 0.0f, 0.0f, 1.0f);
        t.get(rotation);
    }
}
