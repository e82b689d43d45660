import static org.junit.Assert.*;

import org.junit.Test;

public class CareerTest {

    // Continue is skipped without career progress and opens the career menu with it
    @Test
    public void continueNeedsProgress() throws Throwable {
        if (InGame.outside(this, "continueNeedsProgress")) return;
        Game.careerStarted = false;
        MenuTest.at(0);
        MenuTest.go(0, null, -2);
        assertEquals(2, MenuTest.f("selected"));
        Game.careerStarted = true;
        MenuTest.go(2, null, -1, -5);
        assertEquals(2, ProjectileSet.count);
    }

    // New Game asks first when there is progress: back keeps it, confirm resets and saves it
    @Test
    public void newGameAsksThenResets() throws Throwable {
        if (InGame.outside(this, "newGameAsksThenResets")) return;
        Game.careerStarted = true;
        Game.maxUnlocked = 1;
        Game.scores[0] = 6;
        SaveData.totals[19] = 7000;
        Game.saveData.save();
        MenuTest.at(0);
        MenuTest.go(3, null, -2, -2, -5);
        MenuTest.go(0, null, -6);
        assertEquals(6, Game.scores[0]);
        MenuTest.go(13, null, -2, -2, -5, -5);
        assertFalse(Game.careerStarted);
        assertEquals(0, Game.maxUnlocked + Game.scores[0] + SaveData.totals[19]);
        Game.scores[0] = 6;
        new SaveData();
        assertEquals(0, Game.scores[0]);
    }

    // the world map and the event list keep entries above the progress locked
    @Test
    public void lockedWorldsAndEventsStayLocked() throws Throwable {
        if (InGame.outside(this, "lockedWorldsAndEventsStayLocked")) return;
        Game.maxUnlocked = 1;
        Game.scores[1] = 2;
        MenuTest.at(8);
        assertEquals(1, MenuTest.f("selected"));
        MenuTest.go(8, null, -2, -5);
        assertEquals(2, MenuTest.f("selected"));
        MenuTest.go(9, null, -1, -5);
        assertEquals(1, Game.worldIndex);
        MenuTest.go(9, null, -2);
        assertEquals(0, MenuTest.f("selected"));
        MenuTest.go(12, null, -1, -5);
        assertEquals(2, Game.slot);
    }

    // without progress New Game goes straight to the career menu, whose bike choice refuses bikes above the open worlds
    @Test
    public void lockedBikesCannotBeChosen() throws Throwable {
        if (InGame.outside(this, "lockedBikesCannotBeChosen")) return;
        Game.careerStarted = false;
        Game.maxUnlocked = 1;
        MenuTest.at(0);
        MenuTest.go(13, null, -2, -5);
        MenuTest.go(10, null, -2, -5, -4, -4, -5);
        MenuTest.go(13, null, -3, -5);
        assertEquals(2, Game.bikeIndex);
    }
}
