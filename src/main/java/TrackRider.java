/**
 * Steers and paces a rider along the track each time update runs with the list of riders. It
 * advances its segment counter until it is ahead of the current segment and records the finish
 * time once the laps are done. It then leans toward a point seven segments ahead and overrides
 * that lean to dodge close riders in front. Last, it sets speed from its progress gap to
 * Level.player, limited on sharp turns.
 */
public final class TrackRider  extends Actor {
    private float speed = 0.0f;
    private static int instanceCount = 0;
    private float maxSpeed = 3.0f;

    public TrackRider(int bike) {
        super(bike);
    }

    public final void update(Actor riders[]) {
        float centerCheck;

        // Step forward until the rider lies ahead of the current segment's plane.
        while (true) {
            int mod = distanceTravelled % track.segments.length;
            Vec3 originA = track.segments[mod].origin;
            Vec3 deltaA;
            if ((centerCheck = Vec3.dot((deltaA = new Vec3(posX - originA.xComponent, 0.0f, posZ - originA.zComponent)), track.segments[mod].axisZ.negated())) >= 0.0f)
                break;
            travelled += 10.0f;
            distanceTravelled++;
        }
        // startOffset is how far past the current segment's plane the rider is; travelled -
        // startOffset is the progress used for pacing below.
        startOffset = centerCheck;
        // Laps done are (distanceTravelled - 1) / segment count + 1: with 200 segments, 401 gives
        // 3. finishTime keeps the first time this passes the lap count.
        if ((distanceTravelled - 1) / track.segments.length + 1 > Game.getLapCount()) {
            if (finishTime < 0)
                finishTime = Game.elapsedTime();
        }
        Vec3 forward = track.segments[(distanceTravelled + 7) % track.segments.length].axisZ.negated();
        Vec3 upA = track.segments[distanceTravelled % track.segments.length].axisY;
        float thresh;
        float thresholdSq = (thresh = 200.0f * (1.0f - (forward.xComponent * upA.xComponent + forward.zComponent * upA.zComponent))) * thresh;
        forward.scaleInPlace(centerCheck - 500.0f);
        forward.addInPlace(track.segments[(distanceTravelled + 7) % track.segments.length].origin);
        float deltaX = forward.xComponent - posX;
        float deltaZ = forward.zComponent - posZ;
        float dist = (float) Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        // crossA is the sideways share of the way to the aim point, measured against the heading
        // in rotation[2] and rotation[10]; aheadFlag says whether that point is in front.
        float crossA = (deltaZ * rotation[2] - deltaX * rotation[10]) / dist;
        boolean aheadFlag = deltaX * rotation[2] + deltaZ * rotation[10] > 0.0f;
        Vec3 forwardB;
        (forwardB = track.segments[(distanceTravelled + 7) % track.segments.length].axisZ.negated()).scaleInPlace(dist - 1500.0f);
        forwardB.addInPlace(track.segments[(distanceTravelled + 7) % track.segments.length].origin);
        float deltaX2 = forwardB.xComponent - posX;
        float deltaZ2 = forwardB.zComponent - posZ;
        float dist2 = (float) Math.sqrt(deltaX2 * deltaX2 + deltaZ2 * deltaZ2);
        float crossB = (deltaZ2 * rotation[2] - deltaX2 * rotation[10]) / dist2;
        // A point behind gets a full 45 lean toward its side. Otherwise a lean within 0.05 of
        // -crossA is kept, one below it leans 1, and one above it leans -1.
        if (!aheadFlag) {
            leanDirection = crossA >= 0.0f ? -1 : 1;
            leanAngle = 45.0f;
        }
        else if (lean <= -crossA + 0.05f) {
            if (!(lean >= -crossA - 0.05f)) {
                leanAngle = Math.abs(TrigTable.angle(crossA, 1.0f));
                leanDirection = 1;
            }
        }
        else {
            leanAngle = Math.abs(TrigTable.angle(crossA, 1.0f));
            leanDirection = -1;
        }
        // throttle takes the speed chosen on the previous call; the speed set below applies next
        // time.
        this.throttle = speed;
        int count = (riders != null) ? riders.length : 0;
        // Steer around nearby riders that are ahead and being closed in on.
        while (count-- > 0) {
            Actor other = riders[count];
            if (other != this) {
                float dx = other.posX - posX;
                float dz = other.posZ - posZ;
                float distXZ;
                if ((distXZ = (float) Math.sqrt(dx * dx + dz * dz)) < 300.0f) {
                    float nx = dx / distXZ;
                    float nz = dz / distXZ;
                    float relSpeed = (velX - other.velX) * nx + (velZ - other.velZ) * nz;
                    boolean inFront = nx * rotation[2] + nz * rotation[10] > 0.0f;
                    float lateral = nz * rotation[2] - nx * rotation[10];
                    // radius is 12 / distance, so 0.12 at 100 units. A positive lateral leans 1
                    // and a negative one -1, each adding 0.3 to throttle.
                    if (inFront && relSpeed > 0.0f && (lateral < 0.3f && lateral > -0.3f)) {
                        float radius = (float) Math.sqrt(144.0f) / distXZ;
                        if (lean + lateral < radius && lateral > 0.0f) {
                            leanAngle = Math.abs(TrigTable.angle(lateral, 1.0f));
                            leanDirection = 1;
                            this.throttle = speed + 0.3f;
                        }
                        if (lean + lateral > -radius && lateral < 0.0f) {
                            leanAngle = Math.abs(TrigTable.angle(lateral, 1.0f));
                            leanDirection = -1;
                            this.throttle = speed + 0.3f;
                        }
                    }
                }
            }
        }
        if (leanAngle > 45.0f) leanAngle = 45.0f;
        // Adjust speed according to the progress gap to the reference rider.
        if (Level.player != null) {
            // seg is the gap in 50-unit steps, truncated toward zero. Relative to the player's
            // throttle: above 1 gives minus 1.5, 1 gives minus 1, 0 raises speed to it if lower,
            // -1 equals it, -2 adds 1, and lower adds 2. A gap of 120 gives 2, so a throttle of 2
            // yields 0.5, clamped to 1.
            int seg = (int) ((travelled - startOffset - (Level.player.travelled - Level.player.startOffset)) / 50.0f);
            float sp = Level.player.throttle;
            if (seg <= 1) {
                if (seg == 0 && !(speed >= sp)) {
                    speed = sp;
                }
                else if (seg <= 0) {
                    if (seg >= -2) {
                        if (seg >= -1) {
                            if (seg < 0) {
                                speed = sp;
                            }
                        }
                        else {
                            speed = sp + 1.0f;
                        }
                    }
                    else {
                        speed = sp + 2.0f;
                    }
                }
                else {
                    speed = sp - 1.0f;
                }
            }
            else {
                speed = sp - 1.5f;
            }
        }
        if (speed < 1.0f) speed = 1.0f;
        if (speed > maxSpeed) speed = maxSpeed;
        // Either aim point more than 0.2 sideways caps speed at 2, and more than 0.3 caps it at 1;
        // crossB matters only here.
        if ((Math.abs(crossA) > 0.2f || Math.abs(crossB) > 0.2f) && speed > 2.0f) speed = 2.0f;
        if ((Math.abs(crossA) > 0.3f || Math.abs(crossB) > 0.3f) && speed > 1.0f) speed = 1.0f;
        drifting = velX * velX + velZ * velZ > thresholdSq * 1.5f;
        if (finishTime >= 0) this.throttle = 0.0f;
    }
}
