/*
 * Pause-menu tests that drive a race through RaceTest's helpers. menu pauses and waits for the
 * menu to settle, while tap sends keys without waiting. The level's mode shows which page is up,
 * and ProjectileSet.buffer holds the texts of the entries.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    /**
     * Paused and settled means mode 1, five entries in ProjectileSet and ProjectileSet not active.
     */
    static void menu() throws Exception {
        InGame.tap(-7);
        InGame.waitFor("pause menu", 5000, new InGame.Until() {
            public boolean met() { return RaceTest.l.mode == 1 && ProjectileSet.count == 5 && !ProjectileSet.active; }
        });
    }

    /**
     * Only InGame.tap's own 120 ms of sleeps separate the keys; the caller waits for the mode
     * afterwards.
     */
    static void tap(int... keys) throws Exception {
        for (int k : keys) InGame.tap(k);
    }

    @Test // Pause menu: sound and vibration toggles swap their texts, exit asks, restart starts afresh, resume, exit to the career menu.
    public void pauseMenu() throws Throwable {
        if (InGame.outside(this, "pauseMenu")) return;
        RaceTest.go(3, false);
        RaceTest.ride();
        RaceTest.hop();
        boolean s = AudioPlayer.enabled, v = Game.vibrationOn;
        menu();
        // Each toggle swaps its entry's text: 9 or 6 for sound and 10 or 7 for vibration,
        // depending on the flag before.
        tap(-2, -2, -5, -2, -5);
        assertEquals(!s, AudioPlayer.enabled);
        assertEquals(s ? 9 : 6, ProjectileSet.buffer[2]);
        assertEquals(!v, Game.vibrationOn);
        assertEquals(v ? 10 : 7, ProjectileSet.buffer[3]);
        // Down and fire reach the exit question (mode 6); -6 backs out to the pause menu.
        tap(-2, -5);
        RaceTest.until(6);
        tap(-6);
        RaceTest.until(1);
        // Restarting must clear the distance and the bonus score.
        tap(-1, -1, -1, -5);
        RaceTest.until(2);
        assertEquals(0, Level.player.distanceTravelled);
        assertEquals(0, RaceTest.l.bonusScore);
        RaceTest.start();
        menu();
        tap(-5);
        RaceTest.until(0);
        menu();
        // Up and fire ask to exit; fire confirms, which clears Level.player and shows career state
        // 9.
        tap(-1, -5);
        RaceTest.until(6);
        tap(-5);
        InGame.waitFor("career menu", 9000, new InGame.Until() {
            public boolean met() { return Level.player == null; }
        });
        assertEquals(9, BikeSelectScreen.currentState);
    }

    @Test // GameScreen.hideNotify pauses the race; a key resumes it with no key held; two codes of one key release it.
    public void hideNotify() throws Throwable {
        if (InGame.outside(this, "hideNotify")) return;
        RaceTest.go(2, false);
        // Holding -1 while hidden checks that resuming clears keysHeld.
        Game.canvas.keyPressed(-1);
        Game.canvas.hideNotify();
        Thread.sleep(99);
        int f = Scene.clock;
        Thread.sleep(300);
        // The clock stays frozen while paused.
        assertEquals(f, Scene.clock);
        // Releasing a key that was never pressed is enough to resume.
        Game.canvas.keyReleased(-5);
        Thread.sleep(300);
        assertTrue(Scene.clock > f);
        assertEquals(0, GameScreen.keysHeld);
        // 50 and -1 are pressed together and released in reverse order; keysHeld must end at 0.
        Game.canvas.keyPressed(50);
        Game.canvas.keyPressed(-1);
        Game.canvas.keyReleased(-1);
        Game.canvas.keyReleased(50);
        assertEquals(0, GameScreen.keysHeld);
    }
}
