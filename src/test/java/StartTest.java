import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    // the game starts at the language menu; the chosen language reloads the fonts and the next start skips to the sound menu
    @Test
    public void languageChosenThenSkippedAtNextStart() throws Throwable {
        if (InGame.outside(this, "languageChosenThenSkippedAtNextStart")) return;
        MenuTest.menu(0);
        assertEquals(5, ProjectileSet.count);
        int hud = Scene.hudText.rowWidth(0), big = Scene.titleText.rowWidth(2);
        InGame.tap(-2);
        InGame.tap(-5);
        MenuTest.menu(1);
        assertEquals(2, SaveData.language);
        assertTrue(hud != Scene.hudText.rowWidth(0) && big != Scene.titleText.rowWidth(2));
        InGame.tap(-5);
        assertTrue(AudioPlayer.enabled);
        MenuTest.menu(2);
        Game.canvas.requestScreen(0);
        MenuTest.menu(1);
    }
}
