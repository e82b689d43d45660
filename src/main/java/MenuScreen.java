import javax.microedition.lcdui.Image;

// ============================================================
// MenuScreen.java - Main Menu
// Handles: language and sound selection, splash screens,
// then switches to the next screen on any key
// ============================================================
public final class MenuScreen extends Scene {

    // menu navigation state
    public static int menuState = 0;        // current menu phase
    private int cursorTime = 0;             // timer for the tyre cursor animation
    private int blinkTime = 0;              // blink timer for the poster text
    private int cursorTransform = 0;        // drawRegion transform of the tyre cursor
    private int[] itemIds;             // string IDs for each menu item
    private Image imgMobi = null;             // Mobi3D splash image
    private Image imgLogo = null;             // logo splash image
    private Image imgPoster = null;           // poster image
    private Image imgTyre = null;      // tyre cursor image
    private int splashTime = 0;                  // time spent on the current splash screen
    private static int selectedItem = 0;  // currently highlighted menu item
    public static int nextState = 0;                  // pending menu state (-1 when none)

    public MenuScreen() {
        // Position arrays for the five menu items
        ProjectileSet.xPositions = new int[5];
        ProjectileSet.yPositions = new int[5];
        ProjectileSet.xLimits = new int[5];
        ProjectileSet.speeds = new int[5];
        itemIds = new int[5];
        ProjectileSet.active = false;
        cursorTime = 0;
        cursorTransform = 0;
        // Load menu images from resources
        try {
            imgTyre = Image.createImage("/7s_Tyre.png");
            imgMobi = Image.createImage("/7s_Mobi3D.png");
            imgLogo = Image.createImage("/7s_Logo.png");
            imgPoster = Image.createImage("/7s_poster.png");
            // Skip language select if language was already chosen
            if (SaveData.language > 0) {
                nextState = 1;
            }
        } catch (java.lang.Exception exception) {
            System.out.println("Image Drawing Problem  :\t" + exception);
        }
        currentTime = System.currentTimeMillis();
    }

    public final void update() {
        // While the menu items are moving, just advance them
        if (ProjectileSet.active) {
            ProjectileSet.advance();
            return;
        }
        // Check if state transition is pending
        if (nextState != -1) {
            switch (nextState) {
                case 0:
                    // Initialize all 5 menu items
                    for (int j = 0; j < 5; j++) {
                        itemIds[j] = j + 11;
                    }
                    ProjectileSet.count = 5;
                    ProjectileSet.launch(-1);
                    break;
                case 1:
                    // Single item
                    itemIds[0] = 54;
                    ProjectileSet.count = 1;
                    ProjectileSet.launch(-1);
                    break;
                case 2:
                case 3:
                case 4:
                    ProjectileSet.count = 0;
                    break;
            }
            selectedItem = 0;
            menuState = nextState;
            nextState = -1;
            return;
        }
        // Splash timer runs only when no menu items are shown
        if (ProjectileSet.count == 0) {
            splashTime += frameTime;
        } else {
            cursorTime += frameTime;
            splashTime = 0;
            cursorTransform = 0;
        }
        // State machine update logic
        switch (menuState) {
            case 0:
                // Language menu: up/down navigation
                if ((GameScreen.keysTapped & GameScreen.INPUT_UP) != 0) {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = 4;
                    }
                } else if ((GameScreen.keysTapped & GameScreen.INPUT_DOWN) != 0) {
                    selectedItem++;
                    if (selectedItem > 4) {
                        selectedItem = 0;
                    }
                }
                // Select language and advance to next state
                if ((GameScreen.keysTapped & GameScreen.INPUT_FIRE) != 0 || (GameScreen.keysTapped & GameScreen.INPUT_SOFT_RIGHT) != 0) {
                    SaveData.language = selectedItem + 1;
                    hudText.loadLanguage(selectedItem);
                    headingText.loadStrings(selectedItem);
                    titleText.loadLanguage(selectedItem);
                    nextState = 1;
                    ProjectileSet.launch(1);
                    return;
                }
                break;
            case 1:
                // Sound select: fire/right soft key = enable, left soft key = disable
                if ((GameScreen.keysTapped & GameScreen.INPUT_FIRE) != 0 || (GameScreen.keysTapped & GameScreen.INPUT_SOFT_RIGHT) != 0) {
                    AudioPlayer.enabled = true;
                    nextState = 2;
                    ProjectileSet.launch(1);
                    return;
                }
                if ((GameScreen.keysTapped & GameScreen.INPUT_SOFT_LEFT) != 0) {
                    AudioPlayer.enabled = false;
                    nextState = 2;
                    ProjectileSet.launch(1);
                    return;
                }
                break;
            case 2:
                // Wait for splash timer to expire
                if (splashTime > 3000) {
                    splashTime = 0;
                    nextState = 3;
                    return;
                }
                break;
            case 3:
                // Wait for splash timer to expire
                if (splashTime > 3000) {
                    splashTime = 0;
                    nextState = 4;
                    return;
                }
                break;
            case 4:
                // Any key: enter the next screen
                if (GameScreen.keysTapped != 0) {
                    splashTime = 0;
                    Game.canvas.requestScreen(GameScreen.SCREEN_RACE_SELECT);
                }
                break;
        }
    }

    public final void lateUpdate() {
        // Clear 3D graphics
        graphics3D.bindTarget(graphics);
        graphics3D.clear(background);
        graphics3D.releaseTarget();
    }

    public final void draw() {
        // Draw based on menu state
        switch (menuState) {
            case 0:
            case 1:
                // Dark background
                graphics.setColor(0x362F2D);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                if (ProjectileSet.count > 0) {
                    for (int i1 = 0; i1 < ProjectileSet.count; i1++) {
                        // Highlight selected menu item
                        if (selectedItem == i1) {
                            menuText.drawRowAt(itemIds[i1], ProjectileSet.xPositions[i1], ProjectileSet.yPositions[i1]);
                        } else {
                            hudText.drawRowAt(itemIds[i1], ProjectileSet.xPositions[i1], ProjectileSet.yPositions[i1]);
                        }
                    }

                }
                // Tyre animation frame advance
                if (cursorTime / 100 == 0) {
                    cursorTransform = 0;
                } else if (cursorTime / 100 == 1) {
                    cursorTransform = 5;
                } else if (cursorTime / 100 == 2) {
                    cursorTransform = 3;
                } else if (cursorTime / 100 >= 3) {
                    cursorTransform = 6;
                    cursorTime = 0;
                }
                if (nextState == -1 && !ProjectileSet.active) {
                    // Draw animated tyre at selected item position
                    graphics.drawRegion(imgTyre, 0, 0, imgTyre.getWidth(), imgTyre.getHeight(), cursorTransform, 4, ProjectileSet.yPositions[selectedItem] + 2, 0);
                }
                break;
            case 2:
                // Mobi3D splash screen
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.drawImage(imgMobi, (Game.screenWidth >> 1) - (imgMobi.getWidth() >> 1), (Game.screenHeight >> 1) - (imgMobi.getHeight() >> 1), 0);
                break;
            case 3:
                // Logo splash screen
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.drawImage(imgLogo, (Game.screenWidth >> 1) - (imgLogo.getWidth() >> 1), (Game.screenHeight >> 1) - (imgLogo.getHeight() >> 1), 0);
                break;
            case 4:
                // Poster splash screen with blinking text
                blinkTime += frameTime;
                graphics.setColor(0x1C1C45);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.drawImage(imgPoster, (Game.screenWidth >> 1) - (imgPoster.getWidth() >> 1), (Game.screenHeight >> 1) - (imgPoster.getHeight() >> 1), 0);
                if (blinkTime < 500) {
                    if (titleText.rowWidth(16) < Game.screenWidth) {
                        titleText.drawRowAt(16, (Game.screenWidth >> 1) - (titleText.rowWidth(16) >> 1), (Game.screenHeight >> 1) - (Game.screenHeight >> 3));
                    } else {
                        int i = titleText.wrappedHeight(16, Game.screenWidth >> 4);
                        titleText.drawRowWrapped(16, Game.screenWidth >> 4, (Game.screenHeight >> 1) - (i >> 1), Game.screenWidth >> 4);
                    }
                } else if (blinkTime > 1000) {
                    blinkTime = 0;
                }
                break;
        }
        // Soft key labels at bottom of screen
        if (menuState == 1) {
            graphics.drawImage(Game.imgExit, 2, Game.screenHeight - (Game.imgExit.getHeight() + 3), 0);
            graphics.drawImage(Game.imgOk, Game.screenWidth - (Game.imgOk.getWidth() + 2), Game.screenHeight - (Game.imgOk.getHeight() + 3), 0);
        } else if (menuState == 0) {
            graphics.drawImage(Game.imgOk, Game.screenWidth - (Game.imgOk.getWidth() + 2), Game.screenHeight - (Game.imgOk.getHeight() + 3), 0);
        }
    }

    public final void reset() {
    }

    public final void release() {
        imgMobi = null;
        imgPoster = null;
        imgLogo = null;
        imgTyre = null;
    }
}
