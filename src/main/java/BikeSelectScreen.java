/*
 * Runs a multi-state menu screen. update() reads the GameScreen.keysTapped bits and moves between
 * fifteen numbered states. lateUpdate() renders the garage and one bike model with M3G for the two
 * showroom states, and draw() paints the 2D layer for the current state. A state change takes two
 * steps: a handler writes pendingState, often with ProjectileSet.launch(1); update() waits while
 * ProjectileSet.active is set; then the pending branch fills itemIds and ProjectileSet.count and
 * commits the state to currentState. draw() places row i at ProjectileSet's shared xPositions[i]
 * and yPositions[i]. reset() must run before the first update or draw because it allocates those
 * arrays and itemIds, loads the assets and picks the starting state.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * Works through the statics it reaches as Scene.camera, Scene.graphics, Scene.graphics3D,
 * Scene.background and the text objects hudText, menuText, headingText and titleText, together
 * with shared state in Game, SaveData and ProjectileSet.
 */
public final class BikeSelectScreen extends Scene {

    /**
     * Static, so the state outlives any one instance; reset() reads it to choose where a new
     * instance starts: 0 gives the main list, 9 the race list, and anything else the world map
     * state 8.
     */
    public static int currentState = 0;
    /**
     * Index of the highlighted row. List states wrap it within 0 to ProjectileSet.count - 1, and
     * draw() and the tyre marker use it to pick the row.
     */
    private int selected = 0;
    /**
     * Text row ids for the list rows, indexed like ProjectileSet's position arrays; reset() sizes
     * it to 9 and the pending branch of update() fills it.
     */
    private int[] itemIds;
    /**
     * State to switch to once ProjectileSet is no longer active; -1 means none. reset() always
     * overwrites the starting value, so the first update() commits whatever reset() chose.
     */
    private int pendingState = 0;
    /**
     * Holds what hudText.drawWrappedFrom returned on the last drawn frame of a scrolling page.
     * While it is true, down presses no longer advance scrollSteps and draw() hides the down
     * marker.
     */
    private boolean locked;
    /**
     * Scroll offset passed to drawWrappedFrom. It never goes below 0, and it is zeroed on each
     * state commit and on each page change in state 12.
     */
    private int scrollSteps = 0;
    private Image downImage = null;
    private Image tyreImage = null;
    private Image backImage = null;
    private Image worldMapImage = null;
    private Image worldMapStrip = null;
    private Image lockImage = null;
    /**
     * Heading id used by state 12 in career mode; state 9 sets it to 9 + selected, so race row 2
     * gives heading 11.
     */
    private int selectionIcon;
    private Image[] bikeImages = null;
    /**
     * Model transform for the bike render; reset() translates it once and lateUpdate() reuses it
     * every frame.
     */
    private Transform transform = null;
    /**
     * Garage wrapper rendered in the showroom states; reset() positions and scales it once.
     */
    private SceneNode garage = null;
    /**
     * Bike shown in the showroom states, 1 to 4 with wraparound; bikeModels is indexed with
     * tabIndex - 1.
     */
    private int tabIndex = 1;
    /**
     * Four bike groups, each with a rider model added as an extra child. They are loaded only
     * while this field is null, so they are reused across reset() calls until release() clears
     * them.
     */
    private Group[] bikeModels;
    private Image trackImage = null;
    /**
     * Track number 1 to 6, chosen in state 14 from worldIndex and slot; it also selects the image
     * file and the text rows shown with it.
     */
    private int trackId;
    /**
     * Current page of the state 12 briefing, from 1 to subCount. subCount is 3 for slots 1 and 3
     * and 2 for the others; it is set when state 12 is committed.
     */
    private int subSelection = 1;
    private int subCount = 1;
    /**
     * Sprite transform passed to drawRegion for the tyre marker. draw() steps it through 0, 5, 3
     * and 6, the MIDP Sprite constants for no rotation, 90, 180 and 270 degrees.
     */
    private int tyreFrame = 0;
    /**
     * Adds up Scene.frameTime while a list is on screen and drives tyreFrame; each further 100
     * units selects the next rotation.
     */
    private int idleTimer;
    /**
     * Pulse timer for the ring around the selected world on the map: small ring up to 200, large
     * ring above that, and back to 0 once it passes 400.
     */
    private int highlightTimer = 0;
    /**
     * Dimensions of pixelBuffer. reset() sets the width to screenWidth - 20 and the height to 50,
     * matching the locked-world box drawn in state 8.
     */
    private int bufWidth = 50;
    private int bufHeight = 50;
    /**
     * ARGB fill drawn with drawRGB for the translucent boxes on the world map; reset() allocates
     * it.
     */
    private int[] pixelBuffer = null;

    /**
     * Restarts MIDI track 1 and sets a 90-degree projection; reset() later replaces the projection
     * with 60 degrees.
     */
    public BikeSelectScreen() {
        Game.sound.closeMidi();
        Game.sound.playMidi(1);
        Scene.camera.setProjection(90.0F, 1.0F, 1000.0F);
    }

    // keysTapped bits: 1 up, 2 down, 4 left, 8 right, 0x10 and 0x40 select, 0x20 back
    public final void update() {
        // Runs once per frame. The tyre timer advances only while some list has rows; with no
        // rows, both the timer and the frame are held at 0, so the marker starts upright when a
        // list appears.
        if (ProjectileSet.count != 0) {
            idleTimer += Scene.frameTime;
        } else {
            idleTimer = 0;
            tyreFrame = 0;
        }

        // While the row animation started through ProjectileSet.launch runs, input is ignored and
        // only advance() is called. This is how a pending state waits until the previous list has
        // finished moving.
        if (ProjectileSet.active) {
            ProjectileSet.advance();
            return;
        }
        // Commits a pending state: sets itemIds and ProjectileSet.count for it, calls launch(-1)
        // when it has rows, picks the first highlight, stores it in currentState and returns.
        // Returning here means the new state reads no key in this frame.
        if (pendingState != -1) {
            switch (pendingState) {
                // Main list: six rows with text ids 0 to 5.
                case 0: {
                    for (int i = 0; i < 6; i++) {
                        itemIds[i] = i;
                    }
                    ProjectileSet.count = 6;
                    ProjectileSet.launch(-1);
                    break;
                }
                // States without a row list set count to 0, which also stops the tyre marker and
                // resets the idle timer on the next frame.
                case 1:
                	ProjectileSet.count = 0;
                	break;
                case 2: {
                    for (int i = 0; i < 2; i++) {
                        itemIds[i] = i + 19;
                    }
                    ProjectileSet.count = 2;
                    ProjectileSet.launch(-1);
                    break;
                }
                // Without a started career, this shows the two rows of state 13 (ids 19 and 20).
                // With one, it falls through to the case 14 branch and shows no rows, leaving the
                // screen to the confirmation text drawn in draw().
                case 3: {
                    if (!Game.careerStarted) {
                        for (int i = 0; i < 2; i++) {
                            itemIds[i] = i + 19;
                        }
                        ProjectileSet.count = 2;
                        ProjectileSet.launch(-1);
                        break;
                    }
                }
                case 14:
                    ProjectileSet.count = 0;
                    break;
                // Three rows whose first two ids reflect the current settings: 6 or 9 for
                // AudioPlayer.enabled and 7 or 10 for Game.vibrationOn. Id 8 on row 2 leads on to
                // the language list.
                case 4: {
                    itemIds[2] = 8;
                    if (AudioPlayer.enabled) {
                        itemIds[0] = 6;
                    } else {
                        itemIds[0] = 9;
                    }

                    if (Game.vibrationOn) {
                        itemIds[1] = 7;
                    } else {
                        itemIds[1] = 10;
                    }
                    ProjectileSet.count = 3;
                    ProjectileSet.launch(-1);
                    break;
                }
                case 5:
                	ProjectileSet.count = 0;
                	break;
                case 6:
                	ProjectileSet.count = 0;
                	break;
                // Five rows, ids 11 to 15; the row index is the language index later passed to the
                // text loaders.
                case 7: {
                    for (int i = 0; i < 5; i++) {
                        itemIds[i] = i + 11;
                    }
                    ProjectileSet.count = 5;
                    ProjectileSet.launch(-1);
                    break;
                }
                // World map rows, ids 21 to 23, one per world index.
                case 8: {
                    for (int i = 0; i < 3; i++) {
                        itemIds[i] = i + 21;
                    }
                    ProjectileSet.count = 3;
                    ProjectileSet.launch(-1);
                    break;
                }
                // Six race rows, ids 24 to 29. Which of them can be reached depends on Game.scores
                // for the current world.
                case 9: {
                    for (int i = 0; i < 6; i++) {
                        itemIds[i] = i + 24;
                    }
                    ProjectileSet.count = 6;
                    ProjectileSet.launch(-1);
                    break;
                }
                case 10:
                	ProjectileSet.count = 0;
                	break;
                // Single row, id 38, for the quit prompt.
                case 11:
                    itemIds[0] = 38;
                    ProjectileSet.count = 1;
                    ProjectileSet.launch(-1);
                    break;
                // Briefing state with no row list. itemIds[0] holds the page 1 text id, 31 + slot,
                // and subCount gives the number of pages.
                case 12:
                    ProjectileSet.count = 0;
                    itemIds[0] = 31 + Game.slot;
                    if (Game.slot == 1 || Game.slot == 3) {
                        subCount = 3;
                    } else {
                        subCount = 2;
                    }
                    break;
                // Same two rows (ids 19 and 20) as case 2 and the first branch of case 3.
                case 13: {
                    for (int i = 0; i < 2; i++) {
                        itemIds[i] = i + 19;
                    }
                    ProjectileSet.count = 2;
                    ProjectileSet.launch(-1);
                    break;
                }
            }
            // Sets the first highlight. For races it is the row at Game.scores for the world, but
            // a score of 6 is held at 5 because only six rows exist: score 3 highlights row 3 and
            // score 6 highlights row 5. The map starts on the highest unlocked world, and every
            // other state starts on row 0.
            if (pendingState == 9) {
                if (Game.scores[Game.worldIndex] == 6) {
                    selected = Game.scores[Game.worldIndex] - 1;
                } else {
                    selected = Game.scores[Game.worldIndex];
                }
            } else if (pendingState == 8) {
                selected = Game.maxUnlocked;
            } else {
                selected = 0;
            }
            currentState = pendingState;
            pendingState = -1;
            // Each newly committed state starts unscrolled.
            scrollSteps = 0;
            return;
        }
        // Handles input for the committed state. Each case moves selected with wraparound and
        // writes pendingState for the next state, which the branch above applies on a later frame.
        switch (currentState) {
            case 0: {
                // Without a started career, row 1 is skipped in both directions. Moving up from 2
                // lands on 1 and is pushed to 0; moving down from 0 lands on 1 and is pushed to 2.
                if ((GameScreen.keysTapped & 1) != 0) {
                    selected--;
                    if (!Game.careerStarted) {
                        if (selected == 1) {
                            selected = 0;
                        }
                    }

                    if (selected < 0) {
                        selected = ProjectileSet.count - 1;
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    selected++;

                    if (!Game.careerStarted) {
                        if (selected == 1) {
                            selected = 2;
                        }
                    }

                    if (selected >= ProjectileSet.count) {
                        selected = 0;
                    }
                }
                if (((GameScreen.keysTapped & 0x10) != 0)
                    || ((GameScreen.keysTapped & 0x40) != 0)) {
                    // Row i opens state i + 1, so the six rows lead to states 1 to 6.
                    pendingState = selected + 1;
                    ProjectileSet.launch(1);
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    // Back opens the quit confirmation state 11.
                    pendingState = 11;
                    ProjectileSet.launch(1);
                }
                break;
            }
            // Quick-race showroom: left and right cycle tabIndex through 1 to 4, and lateUpdate()
            // renders bikeModels[tabIndex - 1].
            case 1: {
                if ((GameScreen.keysTapped & 4) != 0) {
                    tabIndex--;
                    if (tabIndex < 1) {
                        tabIndex = 4;
                    }
                } else if ((GameScreen.keysTapped & 8) != 0) {
                    tabIndex++;
                    if (tabIndex > 4) {
                        tabIndex = 1;
                    }
                }
                if (((GameScreen.keysTapped & 0x10) != 0)
                    || ((GameScreen.keysTapped & 0x40) != 0)) {
                    // Confirm sets up a quick race with the chosen bike and a fixed world, speed
                    // level and slot for each tab; tab 2, for example, gives worldIndex 1,
                    // speedLevel 3 and slot 1. Unlike the list states, no launch(1) call comes
                    // before the switch to state 12.
                    Game.quickRace = true;
                    Game.bikeIndex = tabIndex;
                    switch (tabIndex) {
                        case 1:
                        	Game.worldIndex = 2;
                        	Game.speedLevel = 5;
                        	Game.slot = 0;
                        	break;
                        case 2:
                        	Game.worldIndex = 1;
                        	Game.speedLevel = 3;
                        	Game.slot = 1;
                        	break;
                        case 3:
                        	Game.worldIndex = 0;
                        	Game.speedLevel = 2;
                        	Game.slot = 2;
                        	break;
                        case 4:
                        	Game.worldIndex = 2;
                        	Game.speedLevel = 6;
                        	Game.slot = 3;
                        	break;
                    }
                    subSelection = 1;
                    pendingState = 12;
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    // Back resets the tab, so the showroom next opens on bike 1.
                    tabIndex = 1;
                    pendingState = 0;
                }
                break;
            }
            // Two-row list (ids 19 and 20): row 0 opens the world map and row 1 opens the career
            // showroom state 10.
            case 2: {
                if ((GameScreen.keysTapped & 1) != 0) {
                    selected--;
                    if (selected < 0) {
                        selected = ProjectileSet.count - 1;
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    selected++;
                    if (selected >= ProjectileSet.count) {
                        selected = 0;
                    }
                }
                if (((GameScreen.keysTapped & 0x10) != 0)
                        || ((GameScreen.keysTapped & 0x40) != 0)) {
                    if (selected == 0) {
                        pendingState = 8;
                    } else {
                        pendingState = 10;
                    }
                    ProjectileSet.launch(1);
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    pendingState = 0;
                    ProjectileSet.launch(1);
                }
                break;
            }
            // Confirmation before wiping career progress. Confirm clears the scores, maxUnlocked,
            // allUnlocked and every SaveData total, writes them with save(), and goes to state 13.
            // Without a started career there is nothing to wipe, and the state moves on to 13 at
            // once.
            case 3: {
                if (Game.careerStarted) {
                    if ((GameScreen.keysTapped & 0x10) != 0
                            || (GameScreen.keysTapped & 0x40) != 0) {
                        pendingState = 13;
                        Game.careerStarted = false;
                        Game.maxUnlocked = 0;
                        for (int i = 0; i < Game.scores.length; i++) {
                            Game.scores[i] = 0;
                        }
                        Game.allUnlocked = false;
                        for (int i = 0; i < SaveData.totals.length; i++) {
                            SaveData.totals[i] = 0;
                        }
                        // Saving after the wipe keeps stored data in step with the cleared fields.
                        Game.saveData.save();
                    } else if ((GameScreen.keysTapped & 0x20) != 0) {
                        pendingState = 0;
                    }
                } else {
                    pendingState = 13;
                }
                break;
            }
            // Options list: confirm toggles rows 0 and 1 in place, and row 2 opens the language
            // list.
            case 4: {
                if ((GameScreen.keysTapped & 1) != 0) {
                    selected--;
                    if (selected < 0) {
                        selected = ProjectileSet.count - 1;
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    selected++;
                    if (selected >= ProjectileSet.count) {
                        selected = 0;
                    }
                }
                if (((GameScreen.keysTapped & 0x10) != 0)
                        || ((GameScreen.keysTapped & 0x40) != 0)) {
                    if (selected == 0) {
                        // The assignment flips AudioPlayer.enabled and the if tests the new value.
                        // Turning audio on sets row text 6 and resumes MIDI; turning it off sets 9
                        // and pauses. itemIds is patched in place, so the label changes without
                        // rebuilding the list.
                        if (AudioPlayer.enabled = !AudioPlayer.enabled) 
                        {
                        	itemIds[0] = 6;
                            Game.sound.resumeMidi();
						}else
						{
							itemIds[0] = 9;
							Game.sound.pauseMidi();
						}
                    } else if (selected == 1) {
                        // Same flip-and-test for vibration; the device vibrates once, and only
                        // when vibration has just been switched on.
                        if (Game.vibrationOn = !Game.vibrationOn) {
							itemIds[1] = 7;
							MainMIDlet.vibrateDevice();
						}else
						{
							itemIds[1] = 10;
						}
                    } else {
                        // Row 2 opens the language list.
                        pendingState = 7;
                        ProjectileSet.launch(1);
                    }
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    pendingState = 0;
                    ProjectileSet.launch(1);
                }
                break;
            }
            // Scrolling text page. When scrolled, up first clears locked, so a page that stopped
            // advancing can scroll back; down advances only while locked is false. Back returns to
            // the main list.
            case 5: {
                if ((GameScreen.keysTapped & 1) != 0) {
                    if (locked) {
                        if (scrollSteps > 0) {
                            locked = false;
                        }
                    }
                    if (!locked) {
                        if (scrollSteps > 0) {
                            scrollSteps--;
                        }
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    if (!locked) {
                        scrollSteps++;
                    }
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    pendingState = 0;
                }
                break;
            }
            // Same scrolling as state 5, but back is tested separately from up and down, so it
            // also works in a frame where a scroll key was tapped.
            case 6: {
                if ((GameScreen.keysTapped & 1) != 0) {
                    if (locked) {
                        if (scrollSteps > 0) {
                            locked = false;
                        }
                    }
                    if (!locked) {
                        if (scrollSteps > 0) {
                            scrollSteps--;
                        }
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    if (!locked) {
                        scrollSteps++;
                    }
                }
                if ((GameScreen.keysTapped & 0x20) != 0) {
                    pendingState = 0;
                }
                break;
            }
            // Language list. Confirm applies the chosen language; both confirm and back return to
            // the options list, state 4.
            case 7: {
                if ((GameScreen.keysTapped & 1) != 0) {
                    selected--;
                    if (selected < 0) {
                        selected = ProjectileSet.count - 1;
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    selected++;
                    if (selected >= ProjectileSet.count) {
                        selected = 0;
                    }
                }
                if (((GameScreen.keysTapped & 0x10) != 0)
                        || ((GameScreen.keysTapped & 0x40) != 0)) {
                    // language is stored 1-based (row 0 saves 1), while the three text objects
                    // receive the 0-based row index.
                    SaveData.language = selected + 1;
                    Scene.hudText.loadLanguage(selected);
                    Scene.headingText.loadStrings(selected);
                    Scene.titleText.loadLanguage(selected);
                    pendingState = 4;
                    ProjectileSet.launch(1);
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    pendingState = 4;
                    ProjectileSet.launch(1);
                }
                break;
            }
            case 8: {
                if ((GameScreen.keysTapped & 1) != 0) {
                    selected--;
                    if (selected < 0) {
                        // Moving up from row 0 wraps to the fixed index 2, the last of the three
                        // world rows built by the pending branch.
                        selected = 2;
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    selected++;
                    if (selected >= ProjectileSet.count) {
                        selected = 0;
                    }
                }
                if (((GameScreen.keysTapped & 0x10) != 0)
                        || ((GameScreen.keysTapped & 0x40) != 0)) {
                    // worldIndex is written even for a locked world, but state 9 is entered only
                    // when selected <= maxUnlocked. draw() shows its message box whenever selected
                    // > maxUnlocked.
                    Game.quickRace = false;
                    Game.worldIndex = selected;
                    if (selected <= Game.maxUnlocked) {
                        pendingState = 9;
                        ProjectileSet.launch(1);
                    }
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    // Back goes to the two-row state 13, not to the main list.
                    pendingState = 13;
                    ProjectileSet.launch(1);
                }
                break;
            }
            case 9: {
                // Sets the heading used later in state 12: row i gives heading 9 + i.
                for (int i = 0; i < 6; i++) {
                    if (selected == i) {
                        selectionIcon = 9 + i;
                    }
                }
                // Up wraps from row 0 to the last playable row, the smaller of the world's score
                // and count - 1. Down moves on only while below both limits and otherwise wraps to
                // 0; with a score of 2 and six rows the cycle is 0, 1, 2, 0.
                if ((GameScreen.keysTapped & 1) != 0) {
                    selected--;
                    if (selected < 0) {
                        if (Game.scores[Game.worldIndex] <= ProjectileSet.count - 1) {
                            selected = Game.scores[Game.worldIndex];
                        } else {
                            selected = ProjectileSet.count - 1;
                        }
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    if ((selected < (ProjectileSet.count - 1))
                            && (selected < Game.scores[Game.worldIndex])) {
                        selected++;
                    } else {
                        selected = 0;
                    }
                }
                if (((GameScreen.keysTapped & 0x10) != 0)
                        || ((GameScreen.keysTapped & 0x40) != 0)) {
                    // The chosen race becomes Game.slot, which state 12 uses for its text id and
                    // page count and which requestScreen receives.
                    subSelection = 1;
                    pendingState = 12;
                    Game.slot = selected;
                    ProjectileSet.launch(1);
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    pendingState = 8;
                    ProjectileSet.launch(1);
                }
                break;
            }
            // Career showroom. It cycles tabs like state 1, but confirm is refused for a bike
            // above maxUnlocked + 1 unless allUnlocked is set. With maxUnlocked 1, tabs 1 and 2
            // are accepted and tabs 3 and 4 are refused.
            case 10: {
                if ((GameScreen.keysTapped & 4) != 0) {
                    tabIndex--;
                    if (tabIndex < 1) {
                        tabIndex = 4;
                    }
                } else if ((GameScreen.keysTapped & 8) != 0) {
                    tabIndex++;
                    if (tabIndex > 4) {
                        tabIndex = 1;
                    }
                }
                if (((GameScreen.keysTapped & 0x10) != 0)
                        || ((GameScreen.keysTapped & 0x40) != 0)) {
                    if (Game.maxUnlocked < (tabIndex - 1) && !Game.allUnlocked) {
                        break;
                    }
                    Game.bikeIndex = tabIndex;
                    // State 10 committed a count of 0, so count is set to 2, the row count of
                    // state 13, before launch(1).
                    ProjectileSet.count = 2;
                    pendingState = 13;
                    ProjectileSet.launch(1);
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    pendingState = 13;
                    ProjectileSet.count = 2;
                    ProjectileSet.launch(1);
                }
                break;
            }
            // Quit confirmation: confirm asks the MIDlet to quit, and back returns to the main
            // list.
            case 11: {
                if (((GameScreen.keysTapped & 0x10) != 0)
                        || ((GameScreen.keysTapped & 0x40) != 0)) {
                    GameScreen.midlet.quit();
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    pendingState = 0;
                    ProjectileSet.launch(1);
                }
                break;
            }
            // Briefing pages. Up and down scroll only page 1, using the same locked rule as state
            // 5. Left and right change page with wraparound over 1 to subCount and restart
            // scrolling. Confirm starts a screen; back returns to the showroom in a quick race or
            // to the race list in career mode.
            case 12: {
                if ((GameScreen.keysTapped & 1) != 0) {
                    if (subSelection == 1) {
                        if (locked) {
                            if (scrollSteps > 0) {
                                locked = false;
                            }
                        }
                        if (!locked) {
                            if (scrollSteps > 0) {
                                scrollSteps--;
                            }
                        }
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    if (subSelection == 1) {
                        if (!locked) {
                            scrollSteps++;
                        }
                    }
                }
                if ((GameScreen.keysTapped & 4) != 0) {
                    subSelection--;
                    if (subSelection < 1) {
                        subSelection = subCount;
                    }
                    locked = false;
                    scrollSteps = 0;
                } else if ((GameScreen.keysTapped & 8) != 0) {
                    subSelection++;
                    if (subSelection > subCount) {
                        subSelection = 1;
                    }
                    locked = false;
                    scrollSteps = 0;
                }
                if (((GameScreen.keysTapped & 0x10) != 0)
                        || ((GameScreen.keysTapped & 0x40) != 0)) {
                    // The screen id is 2 + slot, so slot 3 requests screen 5.
                    Game.canvas.requestScreen(2 + Game.slot);
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    if (Game.quickRace) {
                        pendingState = 1;
                    } else {
                        pendingState = 9;
                    }
                    break;
                }
                break;
            }
            // Row 0 opens the world map. Row 1 resets tabIndex and opens the career showroom on
            // bike 1.
            case 13: {
                if ((GameScreen.keysTapped & 1) != 0) {
                    selected--;
                    if (selected < 0) {
                        selected = ProjectileSet.count - 1;
                    }
                } else if ((GameScreen.keysTapped & 2) != 0) {
                    selected++;
                    if (selected >= ProjectileSet.count) {
                        selected = 0;
                    }
                }
                if (((GameScreen.keysTapped & 0x10) != 0)
                        || ((GameScreen.keysTapped & 0x40) != 0)) {
                    if (selected == 0) {
                        pendingState = 8;
                    } else {
                        tabIndex = 1;
                        pendingState = 10;
                    }
                    ProjectileSet.launch(1);
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    pendingState = 0;
                    ProjectileSet.launch(1);
                }
                break;
            }
            // Confirm requests the same screen as state 12. Back returns to the briefing after
            // restoring its page 1 text id in itemIds[0], where state 12 reads it.
            case 14: {
                if (((GameScreen.keysTapped & 0x10) != 0)
                        || ((GameScreen.keysTapped & 0x40) != 0)) {
                    Game.canvas.requestScreen(2 + Game.slot);
                } else if ((GameScreen.keysTapped & 0x20) != 0) {
                    itemIds[0] = 31 + Game.slot;
                    pendingState = 12;
                }
                break;
            }
        }
    }

    /**
     * 3D pass. It binds graphics3D to the 2D Graphics, clears it with Scene.background, and
     * renders only in showroom states 1 and 10. releaseTarget runs in every state, since each M3G
     * bindTarget must be paired with a release before the Graphics is used for 2D drawing.
     */
    public final void lateUpdate() {

        Scene.graphics3D.bindTarget(Scene.graphics);
        Scene.graphics3D.clear(Scene.background);

        if (currentState == 1 || currentState == 10) {
            // The garage is rendered first, then the camera is moved and aimed, then the bike is
            // drawn with the fixed transform set up in reset().
            garage.render();
            Scene.camera.orbit(0.0F, -5.0F, -20.0F);
            // The eye point comes from camera matrix elements 3, 7 and 11, and the target is (0,
            // -5, -20), the same point given to orbit, with +Y as up.
            Scene.camera.lookAt(Scene.camera.matrixElement(3), Scene.camera.matrixElement(7),
                    Scene.camera.matrixElement(11), 0.0F, -5.0F, -20.0F,
                    0.0F, 1.0F, 0.0F);
            // The bike is chosen by tabIndex - 1 and animated at time 0 before rendering.
            bikeModels[tabIndex - 1].animate(0);
            Scene.graphics3D.render(bikeModels[tabIndex - 1], transform);
        }

        Scene.graphics3D.releaseTarget();
    }

    /**
     * Paints the 2D layer in this order: background, bottom tiles, the content of the current
     * state, then the tyre marker and the two corner images on top.
     */
    public final void draw() {

        // The flat fill and centred background are skipped in states 1 and 10, where the 3D render
        // from lateUpdate shows, and in state 8, which draws its own map.
        if (currentState != 1 && currentState != 8 && currentState != 10) {
            Scene.graphics.setColor(0x082125);
            Scene.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            Scene.graphics.drawImage(Game.imgBackground, (Game.screenWidth >> 1) - (Game.imgBackground.getWidth() >> 1),
                    (Game.screenHeight >> 1) - (Game.imgBackground.getHeight() >> 1), 0);
        }

        // Maps idleTimer to a tyre rotation: below 100 gives transform 0, below 200 gives 5, below
        // 300 gives 3, and from 300 on gives 6 and resets the timer. A timer of 250 gives 250 /
        // 100 = 2, so transform 3.
        if ((idleTimer / 100) == 0) {
            tyreFrame = 0;
        } else if ((idleTimer / 100) == 1) {
            tyreFrame = 5;
        } else if ((idleTimer / 100) == 2) {
            tyreFrame = 3;
        } else if ((idleTimer / 100) >= 3) {
            tyreFrame = 6;
            idleTimer = 0;
        }

        // Lays screenWidth / imgOk width copies of imgOk along the bottom edge, stepping 3 pixels
        // each and shifted 3 pixels below the image's flush position.
        for (int i = 0; i < (Game.screenWidth / Game.imgOk.getWidth()); i++) {
            Scene.graphics.drawImage(Game.imgOk, i * 3, Game.screenHeight - Game.imgOk.getHeight() + 3, 0);
        }

        switch (currentState) {
            // Main list: the highlighted row is drawn with menuText and the others with hudText.
            // While no career has started, a lock icon follows row 1, 5 pixels past its text.
            case 0: {
                if (!Game.careerStarted) {
                    Scene.graphics.drawImage(lockImage, ProjectileSet.xPositions[1]
                            + Scene.hudText.rowWidth(itemIds[1]) + 5, ProjectileSet.yPositions[1] + 3, 0);
                }
                for (int i = 0; i < ProjectileSet.count; i++) {
                    if (selected == i) {
                        Scene.menuText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    } else {
                        Scene.hudText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    }
                }
                break;
            }
            // Bike name row tabIndex + 69 at the top left, then three label and value pairs 10
            // pixels apart. Each label is right-aligned to x = W/2 + W/16 + 10, which is 109 on a
            // 176-wide screen; each value starts at W - W/4 - 20, which is 112.
            case 1: {
                Scene.headingText.drawText(8, 3, 0);
                Scene.graphics.drawImage(Game.imgModel, 0, Game.screenHeight
                        - Game.imgOk.getHeight() - Game.imgModel.getHeight(), 0);
                // downImage drawn with transforms 5 (90 degrees) and 6 (270 degrees) marks the
                // left and right screen edges at mid-height.
                Scene.graphics.drawRegion(downImage, 0, 0, downImage.getWidth(), downImage.getHeight(), 5, 0,
                        (Game.screenHeight >> 1) - 10, 0);
                Scene.graphics.drawRegion(downImage, 0, 0, downImage.getWidth(), downImage.getHeight(), 6,
                        Game.screenWidth - 12, (Game.screenHeight >> 1) - 10, 0);
                Scene.hudText.drawRowAt(tabIndex + 69, 10, 25);
                Scene.hudText.drawRowAt(74, (Game.screenWidth >> 1) + (Game.screenWidth >> 4) + 10
                        - Scene.hudText.rowWidth(74), (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 20);
                Scene.hudText.drawRowAt(tabIndex + 75, Game.screenWidth - (Game.screenWidth >> 2) - 20,
                        (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 20);
                Scene.hudText.drawRowAt(75, (Game.screenWidth >> 1) + (Game.screenWidth >> 4) + 10
                        - Scene.hudText.rowWidth(75), (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 30);
                Scene.hudText.drawRowAt(tabIndex + 79, Game.screenWidth - (Game.screenWidth >> 2) - 20,
                        (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 30);
                Scene.hudText.drawRowAt(86, (Game.screenWidth >> 1) + (Game.screenWidth >> 4) + 10
                        - Scene.hudText.rowWidth(86), (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 40);
                Scene.hudText.drawRowAt(tabIndex + 86, Game.screenWidth - (Game.screenWidth >> 2) - 20,
                        (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 40);
                break;
            }
            case 2: {
                for (int i = 0; i < ProjectileSet.count; i++) {
                    if (selected == i) {
                        Scene.menuText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    } else {
                        Scene.hudText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    }
                }
                break;
            }
            // Text 85 is wrapped with W/16 margins and placed so its bottom sits 17 pixels below
            // mid-screen. Without a started career, currentState is switched to 13 here directly,
            // bypassing the pending branch.
            case 3: {
                if (Game.careerStarted) {
                    int y = Scene.hudText.wrappedHeight(85, Game.screenWidth >> 4);
                    Scene.hudText.drawRowWrapped(85, Game.screenWidth >> 4, (Game.screenHeight >> 1) - y
                            + 17, Game.screenWidth >> 4);
                } else {
                    currentState = 13;
                }
                break;
            }
            case 4: {
                Scene.headingText.drawText(0, 3, 0);
                for (int i = 0; i < ProjectileSet.count; i++) {
                    if (selected == i) {
                        Scene.menuText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    } else {
                        Scene.hudText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    }
                }
                break;
            }
            // drawWrappedFrom draws text 18 from scrollSteps between the two y bounds, and its
            // return becomes locked, which update() reads on the next key press. The up marker
            // (downImage turned 180 degrees) shows while scrolled, and the down marker shows while
            // not locked.
            case 5: {
                Scene.headingText.drawText(1, 3, 0);
                locked = Scene.hudText.drawWrappedFrom(18, Game.screenWidth >> 4, (Game.screenHeight >> 3) + 20,
                        Game.screenHeight - (Game.screenHeight >> 3) - 20, scrollSteps);
                if (scrollSteps != 0) {
                    Scene.graphics.drawRegion(downImage, 0, 0, downImage.getWidth(),
                            downImage.getHeight(), 3, (Game.screenWidth >> 1) - 6, Game.screenHeight
                                    - downImage.getHeight() - 3, 0);
                }
                if (!locked) {
                    Scene.graphics.drawImage(downImage, (Game.screenWidth >> 1) + 6,
                            Game.screenHeight - downImage.getHeight() - 3, 0);
                }
                break;
            }
            // Text 17 is drawn, centred vertically, only when its wrapped height is under H/2 +
            // 30.
            case 6: {
                Scene.headingText.drawText(2, 3, 0);
                int y;
                if ((y = Scene.hudText.wrappedHeight(17, Game.screenWidth >> 4)) < (Game.screenHeight >> 1) + 30) {
                    Scene.hudText.drawWrapped(17, Game.screenWidth >> 4, (Game.screenHeight >> 1)
                            - (y >> 1), 275, 0, Game.screenWidth >> 4);
                }
                break;
            }
            case 7: {
                Scene.headingText.drawText(3, 3, 0);
                for (int i = 0; i < ProjectileSet.count; i++) {
                    if (selected == i) {
                        Scene.menuText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    } else {
                        Scene.hudText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    }
                }
                break;
            }
            // World map: imgOk tiles along the top, the map image at y 21, and twelve strip copies
            // 6 pixels apart from y 118 to 184. Three magenta dots follow at fixed pixel
            // coordinates.
            case 8: {
                for (int i = 0; i < (Game.screenWidth / Game.imgOk.getWidth()); i++) {
                    Scene.graphics.drawImage(Game.imgOk, i * 3, -3, 0);
                }
                Scene.graphics.drawImage(worldMapImage, 0, 21, 0);
                for (int i = 0; i < 12; i++) {
                    Scene.graphics.drawImage(worldMapStrip, 0, 118 + i * 6, 0);
                }
                Scene.headingText.drawText(7, 3, 0);

                Scene.graphics.setColor(0xff00ff);
                Scene.graphics.fillArc(82, 52, 6, 6, 0, 360);
                Scene.graphics.fillArc(145, 78, 6, 6, 0, 360);
                Scene.graphics.fillArc(36, 46, 6, 6, 0, 360);

                for (int i = 0; i < ProjectileSet.count; i++) {
                    if ((selected == i) && i <= Game.maxUnlocked) {
                        Scene.menuText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                        // The pulse ring shares the dot's centre: the dot at (82, 52, size 6) is
                        // centred on (85, 55), and so are the rings at (80, 50, size 10) and (78,
                        // 48, size 14). highlightTimer grows only while an unlocked world is
                        // highlighted.
                        highlightTimer += Scene.frameTime;
                        Scene.graphics.setColor(0x0000ff);
                        switch (selected) {
                            case 0:
                                if (highlightTimer <= 200) {
                                    Scene.graphics.drawArc(80, 50, 10, 10, 0, 360);
                                } else {
                                    Scene.graphics.drawArc(78, 48, 14, 14, 0, 360);
                                }
                                if (highlightTimer > 400) {
                                    highlightTimer = 0;
                                }
                                // Drawn only while no transition is pending or animating, and only
                                // if the world's SaveData total (index 19 + world) is above 0: a
                                // translucent buffer fill, a yellow rounded outline, and the
                                // number right-aligned at the screen edge.
                                if ((pendingState == -1) && (!ProjectileSet.active)) {
                                	if (SaveData.totals[19] > 0) {
										Scene.graphics.setColor(0xf9f100);
										Scene.graphics.drawRGB(pixelBuffer, 0, 5, (Game.screenWidth >> 1) + 25,
																ProjectileSet.yPositions[i], (Game.screenWidth >> 2) + (Game.screenWidth >> 4) + 5, 16, true);
										Scene.graphics.drawRoundRect((Game.screenWidth >> 1) + 25, ProjectileSet.yPositions[i],
																		(Game.screenWidth >> 2) + (Game.screenWidth >> 4) + 5, 16, 10, 10);
                                        Scene.hudText.drawIntRightAligned(SaveData.totals[19], Game.screenWidth - 4,
                                                ProjectileSet.yPositions[i]);
                                    }
                                }
                                break;
                            case 1:
                                if (highlightTimer <= 200) {
                                    Scene.graphics.drawArc(143, 76, 10, 10, 0, 360);
                                } else {
                                    Scene.graphics.drawArc(141, 74, 14, 14, 0, 360);
                                }
                                if (highlightTimer > 400) {
                                    highlightTimer = 0;
                                }
                                if ((pendingState == -1) && (!ProjectileSet.active)) {
                                	if (SaveData.totals[20] > 0) {
										Scene.graphics.setColor(0xf9f100);
										Scene.graphics.drawRGB(pixelBuffer, 0, 5, (Game.screenWidth >> 1) + 25,
																ProjectileSet.yPositions[i], (Game.screenWidth >> 2) + (Game.screenWidth >> 4) + 5, 16, true);
										Scene.graphics.drawRoundRect((Game.screenWidth >> 1) + 25, ProjectileSet.yPositions[i],
																		(Game.screenWidth >> 2) + (Game.screenWidth >> 4) + 5, 16, 10, 10);
                                        Scene.hudText.drawIntRightAligned(SaveData.totals[20], Game.screenWidth - 4,
                                                ProjectileSet.yPositions[i]);
                                    }
                                }
                                break;
                            case 2:
                                if (highlightTimer <= 200) {
                                    Scene.graphics.drawArc(34, 44, 10, 10, 0, 360);
                                } else {
                                    Scene.graphics.drawArc(32, 42, 14, 14, 0, 360);
                                }
                                if (highlightTimer > 400) {
                                    highlightTimer = 0;
                                }
                                if ((pendingState == -1) && (!ProjectileSet.active)) {
                                    if (SaveData.totals[21] > 0) {
										Scene.graphics.setColor(0xf9f100);
										Scene.graphics.drawRGB(pixelBuffer, 0, 5, (Game.screenWidth >> 1) + 25, ProjectileSet.yPositions[i],
																				(Game.screenWidth >> 2) + (Game.screenWidth >> 4) + 5, 16, true);
										Scene.graphics.drawRoundRect((Game.screenWidth >> 1) + 25, ProjectileSet.yPositions[i],
																		(Game.screenWidth >> 2) + (Game.screenWidth >> 4) + 5, 16, 10, 10);
                                        Scene.hudText.drawIntRightAligned(SaveData.totals[21], Game.screenWidth - 4,
                                                ProjectileSet.yPositions[i]);
                                    }
                                }
                                break;
                        }
                    } else {
                        Scene.hudText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                        // A locked world is highlighted. A box of width W - 20 and height 50 at y
                        // H/4 + 10 shows text 126 for world 1 or 127 for world 2; the text is
                        // wrapped at W/8 when wider than W - 30 and centred horizontally
                        // otherwise.
                        if (selected > Game.maxUnlocked) {
                            int width = Game.screenWidth - 20;
                            Scene.graphics.setColor(0xf9f100);
                            Scene.graphics.drawRGB(pixelBuffer, 0, 5, 10, (Game.screenHeight >> 2) + 10, width, 50, true);
                            Scene.graphics.drawRoundRect(10, (Game.screenHeight >> 2) + 10, width, 50, 10, 10);
                            if (selected == 1) {
                                if (Scene.hudText.rowWidth(126) > Game.screenWidth - 30) {
                                    Scene.hudText.drawRowWrapped(126, Game.screenWidth >> 3, (Game.screenHeight >> 2) + 20, (Game.screenWidth >> 1) - 10);
                                } else {
                                    Scene.hudText.drawRowAt(126, (Game.screenWidth >> 1)
                                                    - (Scene.hudText.rowWidth(126) >> 1),
                                            (Game.screenHeight >> 1) + 20);
                                }
                            } else if (selected == 2) {
                                if (Scene.hudText.rowWidth(127) > Game.screenWidth - 30) {
                                    Scene.hudText.drawRowWrapped(127, Game.screenWidth >> 3, (Game.screenHeight >> 2) + 20, (Game.screenWidth >> 1) - 10);
                                } else {
                                    Scene.hudText.drawRowAt(127, (Game.screenWidth >> 1)
                                                    - (Scene.hudText.rowWidth(127) >> 1),
                                            Game.screenHeight >> 1);
                                }
                            }
                        }
                    }
                    // Rows for worlds above maxUnlocked get a lock icon 5 pixels after their text.
                    if (i > Game.maxUnlocked) {
                        Scene.graphics.drawImage(lockImage, ProjectileSet.xPositions[i]
                                + Scene.hudText.rowWidth(itemIds[i]) + 5, ProjectileSet.yPositions[i], 0);
                    }
                }

                // Totals are also listed near the bottom, 15 pixels apart: world 0's once
                // maxUnlocked is at least 1, world 1's once it is 2, and world 2's once
                // Game.scores[2] is 5. With count 3 they sit at H - 75, H - 60 and H - 45.
                if ((Game.maxUnlocked >= 1) && (pendingState == -1) && (!ProjectileSet.active)) {
                    Scene.hudText.drawIntRightAligned(SaveData.totals[19], Game.screenWidth - 4, Game.screenHeight
                                    - 30 - ProjectileSet.count * 15);
                }

                if ((Game.maxUnlocked == 2) && (pendingState == -1) && (!ProjectileSet.active)) {
                    Scene.hudText.drawIntRightAligned(SaveData.totals[20], Game.screenWidth - 4, Game.screenHeight
                                    - 30 - ((ProjectileSet.count - 1) * 15));
                }

                if ((Game.scores[2] == 5) && (pendingState == -1) && (!ProjectileSet.active)) {
                    Scene.hudText.drawIntRightAligned(SaveData.totals[21], Game.screenWidth - 4, Game.screenHeight
                                    - 30 - ((ProjectileSet.count - 2) * 15));
                }

                break;
            }

            // Rows beyond the world's score get a lock icon, matching the limit update() places on
            // navigation.
            case 9: {
                Scene.headingText.drawText(6, 3, 0);
                for (int i = 0; i < ProjectileSet.count; i++) {
                    if (selected == i) {
                        Scene.menuText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    } else {
                        Scene.hudText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                        if (i > Game.scores[Game.worldIndex]) {
                            Scene.graphics.drawImage(lockImage, ProjectileSet.xPositions[i]
                                    + Scene.hudText.rowWidth(itemIds[i]) + 5, ProjectileSet.yPositions[i], 0);
                        }
                    }
                }
                break;
            }
            // Career showroom. It draws the same labels as state 1, plus a lock icon at the screen
            // centre when the bike is above maxUnlocked + 1 and Game.scores[2] is below 5.
            case 10:
                Scene.graphics.drawRegion(downImage, 0, 0, downImage.getWidth(), downImage.getHeight(), 5, 0,
                        (Game.screenHeight >> 1) - 10, 0);
                Scene.graphics.drawRegion(downImage, 0, 0, downImage.getWidth(), downImage.getHeight(), 6,
                        Game.screenWidth - 12, (Game.screenHeight >> 1) - 10, 0);
                Scene.headingText.drawText(8, 3, 0);
                Scene.graphics.drawImage(Game.imgModel, 0, Game.screenHeight
                        - Game.imgOk.getHeight() - Game.imgModel.getHeight(), 0);
                Scene.hudText.drawRowAt(tabIndex + 69, 10, 25);
                Scene.hudText.drawRowAt(74, (Game.screenWidth >> 1) + (Game.screenWidth >> 4) + 10
                        - Scene.hudText.rowWidth(74), (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 20);
                Scene.hudText.drawRowAt(tabIndex + 75, Game.screenWidth - (Game.screenWidth >> 2) - 20,
                        (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 20);
                Scene.hudText.drawRowAt(75, (Game.screenWidth >> 1) + (Game.screenWidth >> 4) + 10
                        - Scene.hudText.rowWidth(75), (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 30);
                Scene.hudText.drawRowAt(tabIndex + 79, Game.screenWidth - (Game.screenWidth >> 2) - 20,
                        (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 30);
                Scene.hudText.drawRowAt(86, (Game.screenWidth >> 1) + (Game.screenWidth >> 4) + 10
                        - Scene.hudText.rowWidth(86), (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 40);
                Scene.hudText.drawRowAt(tabIndex + 86, Game.screenWidth - (Game.screenWidth >> 2) - 20,
                        (Game.screenHeight >> 1) + (Game.screenHeight >> 3) + 40);
                if (( (Game.maxUnlocked < tabIndex - 1) && (Game.scores[2]<5 ) )) {
                    Scene.graphics.drawImage(lockImage, (Game.screenWidth >> 1),
                            (Game.screenHeight >> 1), 0);
                }
                break;
                
            // The quit prompt row is nudged 5 pixels left when its text is at least W - 20 wide.
            case 11: {
                if (Scene.hudText.rowWidth(itemIds[0]) >= Game.screenWidth - 20) {
                    Scene.hudText.drawRowAt(itemIds[0], ProjectileSet.xPositions[0] - 5,
                            ProjectileSet.yPositions[0]);
                } else {
                    Scene.hudText.drawRowAt(itemIds[0], ProjectileSet.xPositions[0],
                            ProjectileSet.yPositions[0]);
                }
                break;
            }
            // Quick race uses heading 9 + slot and career uses selectionIcon from state 9; since
            // career sets slot to the selected row, both come to 9 + the race index.
            case 12:
                if (Game.quickRace) {
                    Scene.headingText.drawText(9 + Game.slot, 3, 0);
                } else {
                    Scene.headingText.drawText(selectionIcon, 3, 0);
                }
                if (subSelection == 1) {
                    // Page 1 scrolls text itemIds[0], which is 31 + slot, and stores the return in
                    // locked. Slot 5 also shows row 37 with a number for the world (30, 35 or 30).
                    locked = Scene.hudText.drawWrappedFrom(itemIds[0], Game.screenWidth >> 4, (Game.screenHeight >> 2) - 10,
                            Game.screenHeight - 45, scrollSteps);
                    if (Game.slot == 5) {
                        Scene.hudText.drawRowAt(37, Game.screenWidth >> 2, Game.screenHeight - 50);
                        switch (Game.worldIndex) {
                            case 0:
                                Scene.hudText.drawIntRightAligned(30, (Game.screenWidth >> 1) + Scene.hudText.rowWidth(37),
                                        Game.screenHeight - 50);
                                break;
                            case 1:
                                Scene.hudText.drawIntRightAligned(35, (Game.screenWidth >> 1) + Scene.hudText.rowWidth(37),
                                        Game.screenHeight - 50);
                                break;
                            case 2:
                                Scene.hudText.drawIntRightAligned(30, (Game.screenWidth >> 1) + Scene.hudText.rowWidth(37),
                                        Game.screenHeight - 50);
                                break;
                        }
                    }
                    if (scrollSteps != 0) {
                        Scene.graphics.drawRegion(downImage, 0, 0, downImage.getWidth(),
                                downImage.getHeight(), 3, (Game.screenWidth >> 1) - 6, Game.screenHeight
                                        - downImage.getHeight() - 3, 0);
                    }
                    if (!locked) {
                        Scene.graphics.drawImage(downImage, (Game.screenWidth >> 1) + 6,
                                Game.screenHeight - downImage.getHeight() - 3, 0);
                    }
                }
                // Two-page briefings put texts 30 and 51 on page 2. Three-page briefings (slots 1
                // and 3) put a table on page 2 and those texts on page 3. Pages 2 and 3 pass
                // scrollSteps, which is 0 there, because page changes reset it and only page 1
                // scrolls.
                if (subCount == 2) {
                    if (subSelection == 2) {
                        Scene.hudText.drawWrappedFrom(30, Game.screenWidth >> 4, (Game.screenHeight >> 2) - 10, Game.screenHeight
                                - 50, scrollSteps);
                        Scene.hudText.drawWrappedFrom(51, Game.screenWidth >> 4, Game.screenHeight >> 3, Game.screenHeight - 50,
                                scrollSteps);
                    }
                } else if (subCount == 3) {
                    if (subSelection == 2) {
                        // Slot 1 table: rows 47 and 48, each with a drawTime value and a number
                        // for the world. The time moves down to y 60 when row 47 is wider than W/2
                        // + 10.
                        if (Game.slot == 1) {
                            Scene.hudText.drawRowAt(47, 4, 50);
                            Scene.hudText.drawRowAt(48, 4, 75);
                            switch (Game.worldIndex) {
                                case 0:
                                    if (Scene.hudText.rowWidth(47) > (Game.screenWidth >> 1) + 10) {
                                        Scene.hudText.drawTime(100000, Game.screenWidth - 20, 60);
                                    } else {
                                        Scene.hudText.drawTime(100000, Game.screenWidth - 20, 50);
                                    }
                                    Scene.hudText.drawIntRightAligned(200, Game.screenWidth - 20, 75);
                                    break;
                                case 1:
                                    if (Scene.hudText.rowWidth(47) > (Game.screenWidth >> 1) + 10) {
                                        Scene.hudText.drawTime(120000, Game.screenWidth - 20, 60);
                                    } else {
                                        Scene.hudText.drawTime(120000, Game.screenWidth - 20, 50);
                                    }
                                    Scene.hudText.drawIntRightAligned(250, Game.screenWidth - 20, 75);
                                    break;
                                case 2:
                                    if (Scene.hudText.rowWidth(47) > (Game.screenWidth >> 1) + 10) {
                                        Scene.hudText.drawTime(130000, Game.screenWidth - 20, 60);
                                    } else {
                                        Scene.hudText.drawTime(130000, Game.screenWidth - 20, 50);
                                    }
                                    Scene.hudText.drawIntRightAligned(300, Game.screenWidth - 20, 75);
                                    break;
                            }
                        } else if (Game.slot == 3) {
                            // Slot 3 table: row 49 three times, each followed by the number 1, 2
                            // or 3, with three drawTime values for the world at y 50, 75 and 100.
                            for (int i = 0; i < 3; i++) {
                                Scene.hudText.drawRowAt(49, Game.screenWidth >> 4, 50 + i * 25);
                                Scene.hudText.drawIntRightAligned(i + 1, Scene.hudText.rowWidth(49) + (Game.screenWidth >> 4) + 10, 50
                                        + i * 25);
                            }
                            switch (Game.worldIndex) {
                                case 0:
                                    Scene.hudText.drawTime(33000, Game.screenWidth - 20, 50);
                                    Scene.hudText.drawTime(65000, Game.screenWidth - 20, 75);
                                    Scene.hudText.drawTime(38000, Game.screenWidth - 20, 100);
                                    break;
                                case 1:
                                    Scene.hudText.drawTime(27000, Game.screenWidth - 20, 50);
                                    Scene.hudText.drawTime(41000, Game.screenWidth - 20, 75);
                                    Scene.hudText.drawTime(30000, Game.screenWidth - 20, 100);
                                    break;
                                case 2:
                                    Scene.hudText.drawTime(59000, Game.screenWidth - 20, 50);
                                    Scene.hudText.drawTime(43000, Game.screenWidth - 20, 75);
                                    Scene.hudText.drawTime(30000, Game.screenWidth - 20, 100);
                                    break;
                            }
                        }
                    } else if (subSelection == 3) {
                        Scene.hudText.drawWrappedFrom(30, Game.screenWidth >> 4, (Game.screenHeight >> 2) - 10, Game.screenHeight
                                - 50, scrollSteps);
                        Scene.hudText.drawWrappedFrom(51, Game.screenWidth >> 4, Game.screenHeight >> 3, Game.screenHeight - 50,
                                scrollSteps);
                    }
                }
                // Page counter at the top right: a marker, subSelection, row 50 and subCount,
                // closed by a second marker drawn with transform 4.
                Scene.graphics.drawRegion(downImage, 0, 0, downImage.getWidth(), downImage.getHeight(), 5,
                        (Game.screenWidth >> 1) + 25, 23, 0);
                Scene.hudText.drawIntRightAligned(subSelection, (Game.screenWidth >> 1) + 50, 20);
                Scene.hudText.drawRowAt(50, (Game.screenWidth >> 1) + 51, 20);
                Scene.hudText.drawIntRightAligned(subCount, Game.screenWidth - 20, 20);
                                Scene.graphics.drawRegion(downImage, 0, 0, downImage.getWidth(), downImage.getHeight(), 4,
                                				Game.screenWidth - 15, 23, 0);
				break;
            case 13: {
                for (int i = 0; i < ProjectileSet.count; i++) {
                    if (selected == i) {
                        Scene.menuText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    } else {
                        Scene.hudText.drawRowAt(itemIds[i], ProjectileSet.xPositions[i],
                                ProjectileSet.yPositions[i]);
                    }
                }
                break;
            }
            // trackId is 2 × worldIndex + 1 for slots 0 and 1 and 2 × worldIndex + 2 for slots 2
            // and 3; worldIndex 1 with slot 3 gives 4. Other slot values leave trackId unchanged.
            case 14:
                switch (Game.worldIndex) {
                    case 0: {
                        switch (Game.slot) {
                            case 0:
                            case 1:
                                trackId = 1;
                                break;
                            case 2:
                            case 3:
                                trackId = 2;
                                break;
                        }
                        break;
                    }
                    case 1: {
                        switch (Game.slot) {
                            case 0:
                            case 1:
                                trackId = 3;
                                break;
                            case 2:
                            case 3:
                                trackId = 4;
                                break;
                        }
                        break;
                    }
                    case 2: {
                        switch (Game.slot) {
                            case 0:
                            case 1:
                                trackId = 5;
                                break;
                            case 2:
                            case 3:
                                trackId = 6;
                                break;
                        }
                        break;
                    }
                }
                // The track image is loaded only while trackImage is null and is then kept; a
                // failed load is caught here.
                try {
                    if (trackImage == null) {
                        trackImage = Image.createImage("/7s_Track" + trackId + ".png");
                    }
                } catch (Exception e) {
                }
                Scene.graphics.drawImage(trackImage, (Game.screenWidth >> 1) - 35, Game.screenHeight >> 2, 0);
                // Labels 108 to 110 form a column at x 35. Their values sit to the right: rows 111
                // + trackId - 1 and 117 + trackId - 1, then row 125, 123 or 124, each shared by a
                // pair of tracks.
                for (int i = 0; i < 3; i++) {
                    Scene.hudText.drawRowAt(i + 108, 35, (Game.screenHeight >> 1) + 25 + i * 20);
                }
                Scene.hudText.drawRowAt(trackId - 1 + 111, (Game.screenWidth >> 1) + 20, (Game.screenHeight >> 1) + 25);
                Scene.hudText.drawRowAt(trackId - 1 + 117, (Game.screenWidth >> 1) + 20, (Game.screenHeight >> 1) + 45);
				switch (trackId) {
					case 1:
					case 2:
						Scene.hudText.drawRowAt(125, (Game.screenWidth >> 1) + 20, (Game.screenHeight >> 1) + 65);
						break;
					case 3:
					case 4:
						Scene.hudText.drawRowAt(123, (Game.screenWidth >> 1) + 20, (Game.screenHeight >> 1) + 65);
						break;
					case 5:
					case 6:
						Scene.hudText.drawRowAt(124, (Game.screenWidth >> 1) + 20, (Game.screenHeight >> 1) + 65);
						break;
				}
                break;
        }
        // Tyre marker at x 4 beside the selected row, drawn only when the list has rows and no
        // transition is pending or animating.
        if (ProjectileSet.count != 0) {
            if ((pendingState == -1) && (!ProjectileSet.active)) {
                Scene.graphics.drawRegion(tyreImage, 0, 0, tyreImage.getWidth(), tyreImage.getHeight(),
                        tyreFrame, 4, ProjectileSet.yPositions[selected] + 2, 0);
            }
        }

        // imgExit sits at the bottom right except on text pages 5 and 6. The bottom left shows
        // backImage in every state but 0, where imgStrip takes its place.
        if ((currentState != 5) && (currentState != 6)) {
            Scene.graphics.drawImage(Game.imgExit, Game.screenWidth
                    - (Game.imgExit.getWidth() + 2), Game.screenHeight - (Game.imgExit.getHeight() + 1),
                    0);
        }
        if (currentState != 0) {
            Scene.graphics.drawImage(backImage, 2, Game.screenHeight - (backImage.getHeight() + 1),
                    0);
        } else {
            Scene.graphics.drawImage(Game.imgStrip, 2, Game.screenHeight
                                                       - (Game.imgStrip.getHeight() + 1),
                    0);
        }
    }

    /**
     * Replaces texture 0 of appearance 0 on a mesh with the given image. childIndex locates the
     * mesh: 1 means child 0 of child 0 of the group, 2 means child 0, and any other value means
     * the node itself. The image is wrapped as an RGB Image2D, set to replace the surface colour
     * with linear filtering on the base level, and written back. Any exception, such as a failed
     * cast, ends the method quietly.
     */
    private static void applyTexture(Node node, Image image, int childIndex) {
        try {
            if (childIndex == 1) {
                node = ((Group) ((Group) node).getChild(0)).getChild(0);
            }
            if (childIndex == 2) {
                node = ((Group) node).getChild(0);
            }
            Image2D image2D = new Image2D(Image2D.RGB, image);
            Appearance appearance;
            Texture2D tex = (appearance = ((Mesh) node).getAppearance(0)).getTexture(0);
            tex.setImage(image2D);
            tex.setBlending(Texture2D.FUNC_REPLACE);
            tex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
            appearance.setTexture(0, tex);
            ((Mesh) node).setAppearance(0, appearance);
        } catch (Exception e) {
        }
    }

    /**
     * Prepares the screen: a 60-degree projection, nine-entry ProjectileSet arrays and itemIds, a
     * starting pendingState, images, garage, bike models, the bike transform, the camera aim and
     * pixelBuffer. Loading errors are caught and printed; once one occurs, the rest of the try
     * block is skipped.
     */
    public final void reset() {

        Scene.camera.setProjection(60.0F, 1.0F, 1000.0F);
        ProjectileSet.xPositions = new int[9];
        ProjectileSet.yPositions = new int[9];
        ProjectileSet.xLimits = new int[9];
        ProjectileSet.speeds = new int[9];
        itemIds = new int[9];
        // Chooses where the first update() lands: the main list from state 0, the race list from
        // 9, and the world map otherwise. The count set here is replaced when that pending state
        // is committed.
        if (currentState == 0) {
            ProjectileSet.count = 6;
            pendingState = 0;
        } else if (currentState == 9) {
            ProjectileSet.count = 7;
            pendingState = 9;
        } else {
            ProjectileSet.count = 3;
            pendingState = 8;
        }
        highlightTimer = 0;
        selected = 0;
        // Clearing active lets the first update() commit pendingState at once instead of calling
        // advance().
        ProjectileSet.active = false;
        bikeImages = new Image[8];
        transform = new Transform();
        subSelection = 1;
        subCount = 1;

        try {
            backImage = Image.createImage("/7s_back.png");
            downImage = Image.createImage("/7s_down.png");
            lockImage = Image.createImage("/7s_lock.png");
            tyreImage = Image.createImage("/7s_Tyre.png");
            worldMapImage = Image.createImage("/7s_worldMap.png");
            worldMapStrip = Image.createImage("/7s_worldMapStrip.png");
            garage = new SceneNode(AssetLoader.loadModel("/7s_Garrage.m3g"));
            // Bike models and skins are built only once; later reset() calls keep the textured
            // groups until release() nulls bikeModels. bikeImages is reallocated above on every
            // call but filled only here.
            if (bikeModels == null) {
                bikeModels = new Group[4];
                bikeModels[0] = (Group) AssetLoader.loadModel("/bike1.m3g");
                bikeModels[1] = (Group) AssetLoader.loadModel("/bike2.m3g");
                bikeModels[2] = (Group) AssetLoader.loadModel("/bike3.m3g");
                bikeModels[3] = (Group) AssetLoader.loadModel("/bike4.m3g");
                bikeImages[0] = Image.createImage("/bike1.png");
                bikeImages[1] = Image.createImage("/bike2.png");
                bikeImages[2] = Image.createImage("/bike3.png");
                bikeImages[3] = Image.createImage("/bike4.png");
                bikeImages[4] = Image.createImage("/rider/1.png");
                bikeImages[5] = Image.createImage("/rider/2.png");
                bikeImages[6] = Image.createImage("/rider/3.png");
                bikeImages[7] = Image.createImage("/rider/4.png");
                // Bike i gets skin bikeImages[i] on its inner mesh. A newly loaded rider model is
                // then added, and child 3 gets rider skin bikeImages[i + 4] on its own child 0.
                for (int i = 0; i < bikeModels.length; i++) {
                    applyTexture(bikeModels[i], bikeImages[i], 1);
                    bikeModels[i].addChild(AssetLoader.loadModel("/7s_rider.m3g"));
                    applyTexture(bikeModels[i].getChild(3), bikeImages[i + 4], 2);
                }
            }
            trackId = 0;
            // Fixed placement used by lateUpdate(): bikes are drawn 10 units down and 20 units
            // along -Z, and the garage sits at (0, -12, -20), scaled 8 by 5 by 8.
            transform.postTranslate(0.0f, -10.0f, -20.0f);
            garage.setPosition(0.0F, -12.0F, -20.0F);
            garage.scale(8.0F, 5.0F, 8.0F);
            AssetLoader.applyFiltering(garage.node);
            Scene.camera.lookAt(Scene.camera.matrixElement(3), Scene.camera.matrixElement(7),
                    Scene.camera.matrixElement(11), 0.0F, -5.0F, -20.0F,
                    0.0F, 1.0F, 0.0F);
            // The buffer is filled with 0x88FF0000, an ARGB value whose alpha byte 0x88 makes it
            // partly transparent because draw() passes processAlpha true to drawRGB.
            bufWidth = Game.screenWidth - 20;
            bufHeight = 50;
            pixelBuffer = new int[bufWidth * bufHeight];
            for (int u = 0; u < pixelBuffer.length; u++) {
                pixelBuffer[u] = 0x88FF0000;
            }
            Image.createRGBImage(pixelBuffer, bufWidth, bufHeight, true);
        } catch (Exception e) {
            System.out.println("menu initObj:" + e);
            e.printStackTrace();
        }
        // Music resumes only when audio is enabled.
        if (AudioPlayer.enabled) {
            Game.sound.resumeMidi();
        }
    }

    /**
     * Drops the images, models, transform, garage and itemIds, and clears the shared background
     * image, before System.gc(). reset() must run again before this screen is updated or drawn,
     * because update() and draw() use the cleared fields.
     */
    public final void release() {
        bikeImages = null;
        tyreImage = null;
        downImage = null;
        backImage = null;
        Scene.background.setImage(null);
        transform = null;
        garage = null;
        itemIds = null;
        worldMapImage = null;
        worldMapStrip = null;
        lockImage = null;
        bikeModels = null;
        System.gc();
    }
}
