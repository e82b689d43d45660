import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class RulesLevelTest {

    static Field fd(Object o, String n) {
        for (Class c = o.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(n);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
    }

    static Object val(Object o, String n) throws Exception {
        return fd(o, n).get(o);
    }

    static void set(Object o, String n, Object v) throws Exception {
        fd(o, n).set(o, v);
    }

    static int state() throws Exception {
        return Game.canvas == null ? -1 : fd(Game.canvas, "state").getInt(Game.canvas);
    }

    static Level open(int screen) throws Exception {
        for (int i = 0; state() != 0 && state() != 3; i++) {
            assertTrue(i < 1500);
            Thread.sleep(20);
        }
        Object old = Game.level;
        Game.canvas.requestScreen(screen);
        for (int i = 0; Game.level == old || Level.player == null || state() != 3; i++) {
            assertTrue(i < 1500);
            Game.canvas.pause();
            Thread.sleep(20);
        }
        Thread.sleep(200);
        Level l = Game.level;
        Scene.frameTime = 0;
        set(l, "frameAcc", 1 << 30);
        l.mode = 0;
        return l;
    }

    static boolean moved(Actor a) {
        return a.velX != 0 || a.velZ != 0;
    }

    @Test
    public void ranksByProgressAndPushesKartsWithinTen() throws Throwable {
        if (InGame.outside(this, "ranksByProgressAndPushesKartsWithinTen")) return;
        // places follow travelled - startOffset (a tie ranks the lower index behind); karts within 10 on every axis push each other, only contact with karts[0] sets collided
        Level l = open(2);
        Actor[] k = Level.karts;
        float[] tr = {50, 80, 90, 20}, so = {0, 0, 10, -100};
        for (int i = 0; i < 4; i++) {
            k[i].travelled = tr[i];
            k[i].startOffset = so[i];
        }
        l.resolveCollisions();
        for (int i = 0; i < 4; i++) {
            assertEquals(4 - i, k[i].place);
        }
        for (int a = 0; a < 13; a++) {
            for (int i = 0; i < 4; i++) {
                k[i].posX = i * 100;
                k[i].posY = k[i].posZ = k[i].velX = k[i].velZ = 0;
            }
            float d = (a < 6 ? 10.5f : 9.5f) * (a % 2 * 2 - 1);
            Actor m = k[a < 12 ? 2 : 1], p = k[a < 12 ? 1 : 0];
            m.posX = p.posX + (a % 3 == 0 ? d : 0);
            m.posY = a % 3 == 1 ? d : 0;
            m.posZ = a % 3 == 2 ? d : 0;
            k[0].collided = false;
            l.resolveCollisions();
            assertEquals(a > 5, moved(m));
            assertEquals(a > 5, moved(p));
            assertEquals(a == 12, k[0].collided);
        }
    }

    @Test
    public void countsLapsAndKeepsBestLap() throws Throwable {
        if (InGame.outside(this, "countsLapsAndKeepsBestLap")) return;
        // a lap starts each time distanceTravelled passes a multiple of the segment count; bestLap keeps the lowest, after the last lap lapTime holds it; difficulty 1 shows timeLeft
        Level l = open(2);
        int n = l.track.segments.length;
        int[] d = {1, n, n + 1, 2 * n + 1, 2 * n + 5, 3 * n + 1};
        int[] t = {0, 5000, 5000, 4000, 7000, 4500};
        int[] best = {0, 5000, 5000, 4000, 4000, 4000};
        int[] after = {0, 5000, 0, 0, 7000, 4000};
        for (int i = 0; i < 6; i++) {
            Level.player.distanceTravelled = d[i];
            set(l, "lapTime", t[i]);
            l.update();
            assertEquals(best[i], val(l, "bestLap"));
            assertEquals(after[i], val(l, "lapTime"));
        }
        Game.lapCount = 1;
        Level.player.timeLeft = 1234;
        l.update();
        assertEquals(1234, val(l, "lapTime"));
    }

    @Test
    public void winAdvancesCupAndUnlocksWorld() throws Throwable {
        if (InGame.outside(this, "winAdvancesCupAndUnlocksWorld")) return;
        // a win moves scores[world] only from its current slot; a full cup sums totals[19+world] and opens the next world at distances[...]; cup results lead to the world map
        Level l = open(2);
        Game.quickRace = false;
        Game.worldIndex = Game.maxUnlocked = 0;
        for (int i = 1; i < 6; i++) {
            SaveData.totals[i] = 1000;
        }
        int[][] c = {{2, 2, 0, 3, 0}, {0, 3, 0, 3, 0}, {4, 3, 0, 3, 0}, {5, 5, 1999, 6, 0}, {5, 5, 2000, 6, 1}};
        for (int i = 0; i < 5; i++) {
            Game.slot = c[i][0];
            Game.scores[0] = c[i][1];
            SaveData.totals[6] = c[i][2];
            Game.careerStarted = false;
            Level.player.place = 1;
            l.finished = true;
            l.mode = 4;
            set(l, "endTimer", 2000);
            GameScreen.keysTapped = 0x10;
            l.update();
            assertEquals(c[i][3], Game.scores[0]);
            assertEquals(c[i][0] == c[i][1], Game.careerStarted);
            assertEquals(7, l.mode);
            assertEquals(c[i][4], Game.maxUnlocked);
            if (i > 2) assertEquals(5000 + c[i][2], SaveData.totals[19]);
        }
        Game.scores[1] = 0;
        l.update();
        assertEquals(8, BikeSelectScreen.currentState);
    }

    @Test
    public void lossOpensInfoPagesThatRestart() throws Throwable {
        if (InGame.outside(this, "lossOpensInfoPagesThatRestart")) return;
        // a lost race leaves progress alone and shows info pages (3 for slots 1 and 3, else 2) that wrap both ways; confirming restarts the race
        Level l = open(2);
        Game.quickRace = false;
        Game.slot = Game.scores[0] = 3;
        Level.player.place = 2;
        l.finished = true;
        l.mode = 4;
        set(l, "endTimer", 2000);
        int[] keys = {0x10, 4, 8, 0x10};
        int[] page = {1, 3, 1, 1};
        for (int i = 0; i < 4; i++) {
            GameScreen.keysTapped = keys[i];
            l.update();
            assertEquals(i < 3 ? 5 : 2, l.mode);
            assertEquals(page[i], val(l, "viewIdx"));
        }
        assertEquals(3, Game.scores[0]);
        Game.slot = 2;
        l.mode = 5;
        GameScreen.keysTapped = 4;
        l.update();
        assertEquals(2, val(l, "viewIdx"));
    }

    @Test
    public void raceSceneDropsSlowestRiderEachLap() throws Throwable {
        if (InGame.outside(this, "raceSceneDropsSlowestRiderEachLap")) return;
        // once per new lap the rival with least travelled - startOffset drops out and kartCount shrinks; the player is out when place > kartCount
        Level l = open(4);
        TrackRider[] r = Level.rivals;
        TrackRider a = r[0], c = r[2];
        float[] tr = {300, 200, 150}, so = {0, 100, 0};
        for (int i = 0; i < 3; i++) {
            r[i].travelled = tr[i];
            r[i].startOffset = so[i];
        }
        int n = l.track.segments.length;
        Level.player.place = 3;
        Level.player.distanceTravelled = n + 1;
        l.update();
        l.update();
        assertEquals(2, l.kartCount);
        assertSame(c, r[1]);
        assertSame(a, Level.karts[1]);
        assertSame(c, Level.karts[2]);
        assertEquals(0, l.mode);
        Level.player.distanceTravelled = 2 * n + 1;
        l.update();
        assertEquals(4, l.mode);
        assertEquals(2, l.kartCount);
    }

    @Test
    public void checkpointRecordsTimeArmsNextAndFailsOverLimit() throws Throwable {
        if (InGame.outside(this, "checkpointRecordsTimeArmsNextAndFailsOverLimit")) return;
        // reaching a checkpoint records its time and arms the next limit, which counts down each frame; running out of time fails the run
        Level l = open(5);
        Scene.frameTime = 100;
        Level.player.distanceTravelled = 350;
        set(l, "timeAccum", 20);
        set(l, "limit", 13000);
        l.update();
        assertEquals(20, ((int[]) val(l, "collected"))[0]);
        assertEquals(1, val(l, "index"));
        assertEquals(64900, val(l, "limit"));
        assertEquals(0, l.mode);
        Level.player.distanceTravelled = 400;
        set(l, "timeAccum", 6);
        set(l, "limit", -50);
        l.update();
        assertEquals(4, l.mode);
        assertFalse(l.finished);
    }

    @Test
    public void starCollectedNearRiderInsideWindow() throws Throwable {
        if (InGame.outside(this, "starCollectedNearRiderInsideWindow")) return;
        // a star within 20 of the point 10 above the player is zeroed and counted, only between the indices update takes from curSegment
        Level l = open(7);
        l.curSegment = 2;
        l.update();
        float[] v = ((MeshRenderer) val(l, "starMesh")).vertices;
        int[] star = {9, 12, 13};
        float[] dy = {-10, -29, 11};
        for (int i = 0; i < 3; i++) {
            int s = star[i] * 3;
            Level.player.posX = v[s];
            Level.player.posY = v[s + 1] + dy[i];
            Level.player.posZ = v[s + 2];
            l.resolveCollisions();
            assertEquals(i > 0 ? 1 : 0, val(l, "starsCollected"));
        }
        assertEquals(0, v[36] * v[36] + v[37] * v[37] + v[38] * v[38], 0);
    }

    // Rides Level.player from segment from at full speed with Up held, hopping once on the ramp's
    // rise when hop is set, leaning left in the flight and starting a trick (key 1) after trickAt
    // steps of it; returns the highest point above the take-off, after the lean how far the motion
    // points where the bike heads (1: straight), and 1 if the rider crashed.
    static float[] ride(Basis[] s, int from, boolean hop, int trickAt) {
        Actor p = Level.player;
        Basis b = s[from];
        p.respawn(b.origin.xComponent, b.origin.yComponent, b.origin.zComponent, TrigTable.angle(b.axisZ.xComponent, b.axisZ.zComponent));
        p.throttle = 3;
        p.velX = 180 * p.rotation[2];
        p.velZ = 180 * p.rotation[10];
        float[] r = {0, 0, 0};
        int air = 0;
        for (int i = 0; i < 200 && air >= 0; i++) {
            GameScreen.keysHeld = GameScreen.INPUT_UP | (hop && air == 0 && p.posY > b.origin.yComponent + 15 ? GameScreen.INPUT_FIRE : 0) | (air > 0 && air < 10 ? GameScreen.INPUT_LEFT : 0) | (air == trickAt ? GameScreen.INPUT_1 : 0);
            p.prepareFrame();
            p.readInput();
            p.advance(0.055f);
            p.constrain();
            if (p.bonusActive) {
                r[0] = Math.max(r[0], p.posY - p.bonusBaseY);
                if (++air == 10) r[1] = (p.velX * p.rotation[2] + p.velZ * p.rotation[10]) / p.speed / (float) Math.hypot(p.rotation[2], p.rotation[10]);
            } else if (air > 0) {
                air = -1;
            }
        }
        r[2] = p.crashed ? 1 : 0;
        GameScreen.keysHeld = 0;
        return r;
    }

    @Test
    public void rampLaunchesAndHopOnItsRiseAddsTheClimb() throws Throwable {
        if (InGame.outside(this, "rampLaunchesAndHopOnItsRiseAddsTheClimb")) return;
        // at full speed the first ramp of track 1 after flat ground launches the rider; a hop on its rise goes far higher than a hop's 56 on flat ground; steered in the air, the bike moves where it heads; a trick still turning at the landing crashes
        Game.worldIndex = 0;
        Level l = open(3);
        Basis[] s = l.track.segments;
        int from = 0;
        while (Math.abs(s[from].origin.yComponent) > 1 || Math.abs(s[from + 10].origin.yComponent) > 1 || s[from + 25].origin.yComponent < 40) {
            from++;
        }
        float[] rode = ride(s, from, false, 99), hopped = ride(s, from, true, 3), late = ride(s, from, false, 30);
        assertTrue(rode[0] > 20);
        assertTrue(hopped[0] > 100);
        assertEquals(1, rode[1], 0.001f);
        assertEquals(1, hopped[1], 0.001f);
        assertEquals(0, rode[2] + hopped[2], 0);
        assertEquals(1, late[2], 0);
    }
}
