/*
 * Helpers for the menu tests, plus main menu tests. get reads private fields by reflection, screen
 * returns the canvas's current screen, and f reads an int field of that screen. at brings the game
 * from start-up to a given state. go taps keys one by one, waiting after each until the screen has
 * settled. It then waits for the wanted state.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class MenuTest {

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones,
     * and throws NoSuchFieldException otherwise.
     */
    static Object get(Object o, String n) throws Exception {
        Field f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Null after the game has quit and cleared Game.canvas.
     */
    static Object screen() throws Exception {
        return Game.canvas == null ? null : get(Game.canvas, "screen");
    }

    /**
     * Fails with a ClassCastException unless the field holds an Integer.
     */
    static int f(String n) throws Exception {
        return ((Integer) get(screen(), n)).intValue();
    }

    /**
     * Settled means menuState is s, no change is queued (nextState -1) and ProjectileSet is not
     * active.
     */
    static void menu(final int s) throws Exception {
        InGame.waitFor("menu " + s, 15000, new InGame.Until() {
            public boolean met() {
                return MenuScreen.menuState == s && MenuScreen.nextState == -1 && !ProjectileSet.active;
            }
        });
    }

    /**
     * The game starts once per test JVM, so only the first call finds no screen or a MenuScreen
     * and runs start-up. That is fire on menu 0, then -6 on menu 1, which turns sound off, then
     * fire on menu 4. Later calls skip this part.
     */
    static void at(int s) throws Exception {
        Object old = screen();
        if (old == null || old instanceof MenuScreen) {
            menu(0);
            InGame.tap(-5);
            menu(1);
            InGame.tap(-6);
            assertFalse(AudioPlayer.enabled);
            menu(4);
            InGame.tap(-5);
            go(0, old);
            old = screen();
        }
        // currentState is set before screen 1 is requested; go then waits for a screen other than
        // old showing s.
        BikeSelectScreen.currentState = s;
        Game.canvas.requestScreen(1);
        go(s, old);
    }

    /**
     * With s below zero any state is accepted, so each key is followed only by a wait for the
     * screen to settle.
     */
    static void go(final int s, final Object old, int... keys) throws Exception {
        for (int k : keys) {
            InGame.tap(k);
            go(-1, null);
        }
        InGame.waitFor("state " + s, 15000, new InGame.Until() {
            public boolean met() {
                try {
                    // With old null this only needs a canvas; any reflection error, such as a
                    // screen without pendingState, counts as not met.
                    return screen() != old && (s < 0 || BikeSelectScreen.currentState == s) && f("pendingState") == -1 && !ProjectileSet.active && get(Game.canvas, "keysPending").equals(0);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    // sound off (left soft) and the splash screens lead to the main menu
    @Test
    public void soundOffThenSplashesToMainMenu() throws Throwable {
        if (InGame.outside(this, "soundOffThenSplashesToMainMenu")) return;
        at(0);
        assertEquals(6, ProjectileSet.count);
    }

    // options toggle sound and vibration, up wraps to the language entry, a new language reloads every font
    @Test
    public void optionsToggleAndReloadLanguage() throws Throwable {
        if (InGame.outside(this, "optionsToggleAndReloadLanguage")) return;
        at(0);
        // Two downs and fire open options (state 4).
        go(4, null, -2, -2, -5);
        boolean snd = AudioPlayer.enabled, vib = Game.vibrationOn;
        // Fire toggles sound, then down and fire toggle vibration, so both flags end inverted.
        go(4, null, -5, -2, -5);
        assertEquals(!snd, AudioPlayer.enabled);
        assertEquals(!vib, Game.vibrationOn);
        // Widths taken before the change let the check below see that every font was reloaded.
        int hud = Scene.hudText.rowWidth(0), big = Scene.titleText.rowWidth(2);
        short[] head = ((short[][]) get(Scene.headingText, "lines"))[3];
        // Two ups wrap to the language entry and fire opens state 7. Down and fire there pick
        // language 2 and return to options.
        go(7, null, -1, -1, -5);
        go(4, null, -2, -5);
        assertEquals(2, SaveData.language);
        assertTrue(hud != Scene.hudText.rowWidth(0) && big != Scene.titleText.rowWidth(2));
        assertTrue(head.length != ((short[][]) get(Scene.headingText, "lines"))[3].length);
    }

    // help scrolls down and back, and stops at the end of its text
    @Test
    public void helpScrollsToItsEnd() throws Throwable {
        if (InGame.outside(this, "helpScrollsToItsEnd")) return;
        at(0);
        // Three downs and fire open help; two downs and one up leave scrollSteps at 1.
        go(5, null, -2, -2, -2, -5, -2, -2, -1);
        assertEquals(1, f("scrollSteps"));
        // After 40 more downs scrollSteps stays below 40, because scrolling stops at the end of
        // the text.
        for (int i = 0; i < 40; i++) go(5, null, -2);
        assertTrue(f("scrollSteps") > 1 && f("scrollSteps") < 40);
    }

    // up from the first main menu entry wraps to About, which opens and goes back
    @Test
    public void upWrapsToAbout() throws Throwable {
        if (InGame.outside(this, "upWrapsToAbout")) return;
        at(0);
        go(6, null, -1, -5);
        go(0, null, -6);
    }
}
