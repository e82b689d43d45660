/*
 * Drives a running game through its race levels with key codes and static game state, then checks
 * the outcome and the score bookkeeping. go() loads a level, and start() waits for it to reach
 * mode 0. Each test then moves actors with put(), jumps the clock with late() or crosses laps with
 * lap(). end() waits for mode 4 and compares totals taken before and after the finish. Every
 * helper reads the static l that go() sets, so go() must run first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest {
    /**
     * Level loaded by the latest go(); every helper and test reads it.
     */
    static Level l;

    /**
     * Screen s also fixes the slot: slot and scores[0] both become s - 2, so screen 2 plays slot 0
     * and screen 7 plays slot 5.
     */
    static void go(final int s, boolean quick) throws Exception {
        final Level old = Game.level;
        Game.worldIndex = 0;
        Game.slot = Game.scores[0] = s - 2;
        Game.quickRace = quick;
        Game.careerStarted = false;
        GameScreen.keysHeld = 0;
        InGame.waitFor("level", 30000, new InGame.Until() {
            int n;
            public boolean met() {
                if (Game.level != old && Level.player != null) return true;
                // While ProjectileSet.xPositions is set, the screen is requested again on polls 0,
                // 250, 500 and so on.
                if (ProjectileSet.xPositions != null && n++ % 250 == 0) Game.canvas.requestScreen(s);
                return false;
            }
        });
        l = Game.level;
        start();
    }

    static void start() throws Exception {
        for (int i = 0; l.mode != 3 && i < 300; i++) InGame.tap(-5);
        until(0);
    }

    static void until(final int mode) throws Exception {
        InGame.waitFor("mode " + mode, 20000, new InGame.Until() {
            public boolean met() { return l.mode == mode; }
        });
    }

    static void ride() throws Exception {
        Game.canvas.keyPressed(-1);
        InGame.waitFor("ride", 9000, new InGame.Until() {
            public boolean met() { return Level.player.distanceTravelled > 2; }
        });
    }

    static void hop() throws Exception {
        InGame.tap(-5);
        InGame.waitFor("jump bonus", 5000, new InGame.Until() {
            public boolean met() { return l.bonusScore > 0; }
        });
    }

    /**
     * Calls pause and waits 99 ms before callers overwrite positions; the segment count n lets
     * them express distances in laps.
     */
    static int hold() throws Exception {
        Game.canvas.pause();
        Thread.sleep(99);
        return l.track.segments.length;
    }

    /**
     * Moves the actor to segment seg's origin, heading along that segment's axisZ in the x-z
     * plane, with distanceTravelled dt and travelled 10 * dt (dt 20 gives travelled 200).
     */
    static void put(Actor a, int seg, int dt) {
        Basis b = l.track.segments[seg];
        a.respawn(b.origin.xComponent, b.origin.yComponent, b.origin.zComponent, TrigTable.angle(b.axisZ.xComponent, b.axisZ.zComponent));
        a.distanceTravelled = dt;
        a.travelled = 10 * dt;
    }

    /**
     * Moves Scene.currentTime back by ms every 99 ms until Scene.clock is ms past its start value,
     * giving up after 50 rounds.
     */
    static void late(int ms) throws Exception {
        int f = Scene.clock;
        for (int i = 0; Scene.clock < f + ms && i < 50; i++) {
            Scene.currentTime -= ms;
            Thread.sleep(99);
        }
    }

    /**
     * Puts the player 15 segments before the track's end at distance lap * n - 15, then presses
     * key -1 again so it rides over the line; with n = 600 and lap 3 that is segment 585 at
     * distance 1785.
     */
    static void lap(int lap) throws Exception {
        int n = hold();
        put(Level.player, n - 15, lap * n - 15);
        Game.canvas.keyReleased(-1);
        Game.canvas.keyPressed(-1);
    }

    static void end(boolean win, int lap) throws Exception {
        // Snapshots the total score, the overall and per-slot save totals and scores[0], so that d
        // below is what this race added.
        int t = Game.totalScore, t0 = SaveData.totals[0], t1 = SaveData.totals[1 + Game.slot], p = Game.scores[0];
        if (lap > 0) lap(lap);
        until(4);
        GameScreen.keysHeld = 0;
        assertEquals(win, l.finished);
        int d = Game.totalScore - t;
        // A win outside a quick race must add at least the slot's eventPoints; a loss or a quick
        // race must add nothing, and both save totals must move by exactly d.
        assertTrue(win && !Game.quickRace ? d >= Game.eventPoints[Game.slot] : d == 0);
        assertEquals(d, SaveData.totals[0] - t0);
        assertEquals(d, SaveData.totals[1 + Game.slot] - t1);
        for (int i = 0; i < 99 && l.mode == 4 && Level.player != null; i++) InGame.tap(-5);
        // scores[0] and careerStarted change only when points were gained; go() cleared
        // careerStarted beforehand.
        assertEquals(d > 0 ? p + 1 : p, Game.scores[0]);
        assertEquals(d > 0, Game.careerStarted);
        if (!win) start();
    }

    @Test // BikeLevel: a rival ahead at the finish loses, a retry finishing first wins and scores.
    public void bikeLevel() throws Throwable {
        if (InGame.outside(this, "bikeLevel")) return;
        go(2, false);
        ride();
        // 3 * hold() + 20 sets the rival three laps plus 20 segments along, beyond lap(3)'s player
        // position of 3n - 15.
        put(Level.rivals[0], 20, 3 * hold() + 20);
        end(false, 3);
        end(true, 3);
    }

    @Test // BonusPanelStage: the timer running out loses; a hop banks jump height, and enough bonus at the finish wins.
    public void bonusPanelStage() throws Throwable {
        if (InGame.outside(this, "bonusPanelStage")) return;
        go(3, false);
        late(100000);
        end(false, 0);
        ride();
        hop();
        l.bonusScore = 200;
        end(true, 1);
    }

    @Test // RaceScene: last place at a lap change is out; otherwise each lap change drops the slowest rival, and winning scores.
    public void raceScene() throws Throwable {
        if (InGame.outside(this, "raceScene")) return;
        go(4, false);
        ride();
        int n = hold();
        // With all three rivals at n + 20, the player that end(false, 1) places at n - 15 is last
        // at the lap change.
        for (int i = 0; i < 3; i++) put(Level.rivals[i], 20, n + 20);
        end(false, 1);
        lap(1);
        InGame.waitFor("elimination", 9000, new InGame.Until() {
            public boolean met() { return l.kartCount == 2; }
        });
        end(true, 3);
        assertEquals(1, l.kartCount);
    }

    @Test // CheckpointStage: running out of time loses; a passed checkpoint re-arms the clock, so a late finish still wins.
    public void checkpointStage() throws Throwable {
        if (InGame.outside(this, "checkpointStage")) return;
        go(5, false);
        late(40000);
        end(false, 0);
        ride();
        hold();
        // Places the player just short of distance 350 and waits until it passes that distance.
        // Key -2 then replaces -1, and the test waits for speed below 1 before jumping the clock.
        put(Level.player, 340, 340);
        Game.canvas.keyReleased(-1);
        Game.canvas.keyPressed(-1);
        InGame.waitFor("checkpoint", 5000, new InGame.Until() {
            public boolean met() { return Level.player.distanceTravelled > 350; }
        });
        Game.canvas.keyReleased(-1);
        Game.canvas.keyPressed(-2);
        InGame.waitFor("stop", 5000, new InGame.Until() {
            public boolean met() { return Level.player.speed < 1; }
        });
        late(40000);
        end(true, 1);
    }

    @Test // RandomStage, quick race: a rival ahead loses; a lap change brings in a rival, and first place wins with no score.
    public void randomStage() throws Throwable {
        if (InGame.outside(this, "randomStage")) return;
        go(6, true);
        ride();
        put(Level.rivals[0], 20, 3 * hold() + 20);
        end(false, 3);
        end(true, 3);
        assertEquals(2, l.kartCount);
    }

    @Test // StarLevel: finishing with few stars loses; riding through enough stars wins.
    public void starLevel() throws Throwable {
        if (InGame.outside(this, "starLevel")) return;
        go(7, false);
        ride();
        end(false, 1);
        // Reads StarLevel's private vertices by reflection and clones them. Each x, y, z triple
        // becomes a respawn point with y lowered by 10.
        java.lang.reflect.Field f = StarLevel.class.getDeclaredField("vertices");
        f.setAccessible(true);
        float[] v = ((float[]) f.get(l)).clone();
        for (int i = 0; i < v.length; i += 3) {
            hold();
            Level.player.respawn(v[i], v[i + 1] - 10, v[i + 2], 0);
            Game.canvas.keyReleased(-1);
            Thread.sleep(50);
        }
        end(true, 1);
    }

    @Test // Riding the wrong way crashes; the level puts the rider back on its segment, facing on, and it rides on.
    public void raceCrash() throws Throwable {
        if (InGame.outside(this, "raceCrash")) return;
        go(2, false);
        hold();
        Basis b = l.track.segments[500];
        // Negating axisZ makes the player face against the track at segment 500; the last wait
        // needs distance past 502 after the crash clears.
        Level.player.respawn(b.origin.xComponent, b.origin.yComponent, b.origin.zComponent, TrigTable.angle(-b.axisZ.xComponent, -b.axisZ.zComponent));
        Level.player.distanceTravelled = 500;
        Game.canvas.keyReleased(-1);
        Game.canvas.keyPressed(-1);
        InGame.waitFor("crash", 9000, new InGame.Until() {
            public boolean met() { return Level.player.crashed; }
        });
        InGame.waitFor("back on track", 9000, new InGame.Until() {
            public boolean met() { return !Level.player.crashed && Level.player.distanceTravelled > 502; }
        });
    }
}
