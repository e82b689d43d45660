/*
 * Opens quick race from the main menu, checks that the info pages and the bike picker wrap, and
 * confirms the chosen bike and event. It then waits for the level to load and become the screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuQuickRaceTest {

    // quick race: left/right wrap the bike picker, left wraps the info pages, fire loads the chosen event's level
    @Test
    public void quickRaceStartsChosenLevel() throws Throwable {
        if (InGame.outside(this, "quickRaceStartsChosenLevel")) return;
        MenuTest.at(0);
        // Fire enters state 1, and one left from the first page wraps to tabIndex 4.
        MenuTest.go(1, null, -5, -3);
        assertEquals(4, MenuTest.f("tabIndex"));
        // Right then fire leads to state 12 with bike 1 and event slot 0.
        MenuTest.go(12, null, -4, -5);
        assertEquals(1, Game.bikeIndex);
        assertEquals(0, Game.slot);
        MenuTest.go(12, null, -3);
        assertEquals(2, MenuTest.f("subSelection"));
        InGame.tap(-5);
        // Loading may take up to 30 s; reflection errors while screens change count as not yet
        // met.
        InGame.waitFor("level", 30000, new InGame.Until() {
            public boolean met() {
                try {
                    return Game.level instanceof BikeLevel && MenuTest.screen() == Game.level && MenuTest.get(Game.canvas, "state").equals(0);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }
}
