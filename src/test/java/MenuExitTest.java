/*
 * Drives the main menu's exit entry inside the running game. Back from the exit question returns
 * to the menu, and fire quits. The test then clears the saved statics and rebuilds SaveData,
 * checking that the values set just before the quit were stored and read back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuExitTest {

    // exit asks first (back stays), then quits saving language, settings, career progress and totals for the next start
    @Test
    public void exitAsksThenQuitsSaving() throws Throwable {
        if (InGame.outside(this, "exitAsksThenQuitsSaving")) return;
        MenuTest.at(0);
        // From the main menu -6 opens the exit question (state 11), and -6 there returns to state
        // 0, so the question is entered twice.
        MenuTest.go(11, null, -6);
        MenuTest.go(0, null, -6);
        MenuTest.go(11, null, -6);
        Game.maxUnlocked = 2;
        Game.scores[0] = 6;
        Game.scores[1] = 4;
        SaveData.totals[20] = 900;
        Game.vibrationOn = true;
        // A bare keyPressed, because tap would then call keyReleased on Game.canvas after the quit
        // may already have set it to null.
        Game.canvas.keyPressed(-5);
        InGame.waitFor("quit", 5000, new InGame.Until() {
            public boolean met() {
                return Game.canvas == null;
            }
        });
        // Zeroing the statics first means each assertion below passes only if new SaveData()
        // reloaded the value stored at the quit.
        SaveData.language = Game.maxUnlocked = Game.scores[1] = SaveData.totals[20] = 0;
        Game.vibrationOn = Game.careerStarted = false;
        new SaveData();
        assertEquals(1, SaveData.language);
        assertEquals(2, Game.maxUnlocked);
        assertEquals(4, Game.scores[1]);
        assertEquals(900, SaveData.totals[20]);
        assertTrue(Game.vibrationOn);
        assertTrue(Game.careerStarted);
    }
}
