// ============================================================
// BikeLevel.java - Bike Race Level (always 3 laps)
// The track depends on the selected world; the score is
// awarded once the rider's result is known.
// ============================================================
public final class BikeLevel extends Level {

    public BikeLevel(int difficulty) {
        // Always 3 laps
        super(3);
        Game.lapCount = 3;
    }

    public final void reset() {
        // Pick the track by world index
        if (Game.worldIndex == 0) {
            Game.speedLevel = 1;
        } else if (Game.worldIndex == 1) {
            Game.speedLevel = 3;
        } else {
            Game.speedLevel = 5;
        }
        super.reset();
    }

    public final void resetRace() {
        // Same track as reset()
        if (Game.worldIndex == 0) {
            Game.speedLevel = 1;
        } else if (Game.worldIndex == 1) {
            Game.speedLevel = 3;
        } else {
            Game.speedLevel = 5;
        }
        super.resetRace();
    }

    /**
     * Bike level update.
     * In phase 0, once the rider's result is in, awards the score
     * (if the rider succeeded), pauses the music and moves to phase 4.
     */
    public final void update() {
        super.update();
        switch (mode) {
            case 0:
                if (Level.player.finishTime >= 0 && Level.player.speed <= 1.0F) {
                    if (Level.player.place == 1) {
                        finished = true;
                        if (!Game.quickRace) {
                            // Award the score for this run
                            int score = hudBonusA + hudBonusB + Game.eventPoints[Game.slot];
                            Game.totalScore += score;
                            SaveData.totals[0] += score;
                            if (Game.worldIndex == 0) {
                                SaveData.totals[1 + Game.slot] += score;
                            } else if (Game.worldIndex == 1) {
                                SaveData.totals[7 + Game.slot] += score;
                            } else if (Game.worldIndex == 2) {
                                SaveData.totals[13 + Game.slot] += score;
                            }
                        }
                    } else {
                        finished = false;
                    }
                    Game.sound.pauseMidi();
                    mode = 4;
                }
                break;
        }
    }

    public final void lateUpdate() {
        super.lateUpdate();
        // Release the 3D target after rendering
        graphics3D.releaseTarget();
    }

    /**
     * Bike level draw.
     * Delegates to super.draw().
     */
    public final void draw() {
        super.draw();
    }

    public final void release() {
        super.release();
    }
}
