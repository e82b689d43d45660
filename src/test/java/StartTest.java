import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void reachesLanguageMenu() throws Throwable {
        if (InGame.outside(this, "reachesLanguageMenu")) return;
        InGame.waitFor("language menu", 20000, new InGame.Until() {
            public boolean met() {
                return Game.canvas != null && MenuScreen.menuState == 0 && ProjectileSet.count == 5 && !ProjectileSet.active;
            }
        });
        InGame.tap(-2);
        InGame.tap(-5);
        InGame.waitFor("sound menu", 5000, new InGame.Until() {
            public boolean met() {
                return MenuScreen.menuState == 1;
            }
        });
        assertEquals(2, SaveData.language);
    }
}
