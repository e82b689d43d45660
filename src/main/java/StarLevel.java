/*
 * Runs a star-collecting variant of a race: the world chosen by Game.worldIndex supplies a fixed
 * list of star positions, a list of checkpoint indices splitting them into per-segment groups, and
 * a target count. Each frame, update slides a window of active stars over the player's current
 * track segment and the next, resolveCollisions collects at most one star from that window, and
 * lateUpdate draws only that window plus a burst effect after each pickup. When the player has
 * finished and nearly stopped, the count is checked against the target, points are added if it is
 * met outside quick race, and mode moves to 4. loadStage must have run before collisions or
 * drawing, since they read the arrays and mesh it sets up.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;

public final class StarLevel extends Level
{
    /* Instance Variables */

    private SceneNode effect = null;

    private int starsCollected;
    private boolean effectActive;

    private MeshRenderer starMesh;

    /**
     * Star positions as packed x, y, z triples, so star i sits at indices 3i to 3i+2.
     */
    private float[] vertices;
    /**
     * Ascending star indices; entry k is the first star of track segment k, used to bound the
     * active window.
     */
    private int[] checkpoints;

    /**
     * The active window is the half-open star range from startIndex up to, but not including,
     * endIndex.
     */
    private int startIndex;
    private int endIndex;

    /**
     * Target star counts for worlds 0, 1 and 2, chosen through stage.
     */
    private int[] thresholds = {33, 35, 30};

    private int stage = 0;

    private Image starImage = null;

    /*------------------------------------------------------------

     CONSTRUCTOR

    ------------------------------------------------------------*/

    public StarLevel(int levelIndex) {
        super(0);

        Game.lapCount = 1;

        // A missing image is only logged, leaving starImage null.
        try {
            starImage = Image.createImage("/7s_Star.png");
        } catch(Exception e) { e.printStackTrace(); }
    }

    /*------------------------------------------------------------

     LEVEL CALLBACKS

    ------------------------------------------------------------*/

    public final void resetRace() {
        // loadStage runs first because the mesh below is sized from the vertex array it chooses.
        loadStage();

        try {
            // The renderer is given vertices.length / 3 stars; a load failure is only logged and
            // leaves starMesh as it was.
            starMesh = new MeshRenderer((Mesh)AssetLoader.loadModel("/star.m3g"), vertices.length / 3);
            starMesh.setVertices(vertices);

        } catch(Exception e) {
            e.printStackTrace();
            System.out.println("initLevel:" + e);
        }

        // player.place and Game.lapCount are set after the base reset, so the star level starts in
        // first place with one lap whatever the base code chose.
        super.resetRace();

        player.place = 1;

        starsCollected = 0;
        starsCollected = 0;

        Game.lapCount = 1;

        effectActive = false;

        // The first window spans only segment 0, from star 0 up to checkpoints[1]; update widens
        // it once it runs in mode 0.
        startIndex = 0;
        endIndex = checkpoints[1];
    }

    public final void reset() {
        loadStage();
        super.reset();

        //re-initialize
        effect = new SceneNode(AssetLoader.loadModel("/stareffect.m3g"));
        startIndex = 0;
        endIndex = checkpoints[1];
    }

    public final void resolveCollisions() {
        super.resolveCollisions();

        //offset the player position upwards
        float playerX = player.posX;
        // Distances are measured from a point 10 units above the player position.
        float playerY = player.posY + 10;
        float playerZ = player.posZ;

        //collect the first star in range within the active window by zeroing its position
        boolean hit = false;
        float[] starVertices = starMesh.vertices;
        // offset tracks the x index of star i, stepping by 3 alongside i.
        int offset = startIndex * 3;

        for (int i = startIndex; i < endIndex; i++, offset += 3) {
            float dx = starVertices[offset] - playerX;
            float dy = starVertices[offset + 1] - playerY;
            float dz = starVertices[offset + 2] - playerZ;

            // Squared distance under 400 means within 20 units. Example: a star at (100, 25, 50)
            // and a raised player point at (105, 15, 50) give 25 + 100 = 125, a hit.
            if (dx * dx + dz * dz + dy * dy < 400.0f) {
                // A collected star is moved to the origin by zeroing its coordinates in the
                // renderer's vertex array rather than being removed, so star indices and the
                // checkpoint list stay valid.
                starVertices[offset] = 0.0f;
                starVertices[offset + 1] = 0.0f;
                starVertices[offset + 2] = 0.0f;
                hit = true;
                // Only the first star in range is taken per call; another overlapping star is
                // picked up on a later frame.
                break;
            }
        }

        if (hit) {
            starsCollected++;

            // Each pickup restarts the effect animation even if one is still playing.
            effect.resetAnimation();
            effectActive = true;
        }
    }

    public final void update() {
        super.update();

        switch(mode) {
            case 0: {
                // The window runs from the first star of the current segment to the first star of
                // the segment two ahead, covering the current and the next. Example for world 0 at
                // segment 3: checkpoints[3] = 14 and checkpoints[5] = 21, so stars 14 to 20 are
                // active. Near the end of the list the guards leave the bounds at their last
                // values instead of reading past the array.
                if (curSegment < checkpoints.length - 1) startIndex = checkpoints[curSegment];
                if (curSegment + 2 < checkpoints.length) endIndex = checkpoints[curSegment + 2];

                // The check waits until the player has a finish time and has slowed to speed 1 or
                // less.
                if (player.finishTime >= 0 && player.speed <= 1) {
                    // thresholds[stage] is 33, 35 or 30 for worlds 0, 1 and 2.
                    if (starsCollected >= thresholds[stage]) {
                        finished = true;

                        if (Game.quickRace == false) {
                            // The award adds both HUD bonuses and the slot's event points.
                            int totalAmount = hudBonusA + hudBonusB + Game.eventPoints[Game.slot];

                            Game.totalScore += totalAmount;
                            SaveData.totals[0] += totalAmount;

                            // Per-world totals start at entries 1, 7 and 13 and are indexed by
                            // slot, so the world blocks are six entries apart; any other world
                            // index adds only to the overall totals.
                            if (Game.worldIndex == 0) {
                                SaveData.totals[1 + Game.slot] += totalAmount;
                            } else if (Game.worldIndex == 1) {
                                SaveData.totals[7 + Game.slot] += totalAmount;
                            } else if (Game.worldIndex == 2) {
                                SaveData.totals[13 + Game.slot] += totalAmount;
                            }
                        }

                    } else {
                        finished = false;
                    }

                    Game.sound.pauseMidi();

                    // Leaving mode 0 stops this case from running again, so the award is added
                    // only once.
                    mode = 4;
                }
                break;
            }
        }
    }

    public final void lateUpdate() {
        super.lateUpdate();

        //render the stars

        starMesh.render(startIndex, endIndex);

        if (effectActive) {
            // The effect's matrix starts from the shared camera transform each frame, then scale
            // and setPosition are applied, placing it 12 units above the player.
            CameraRig.transform.get(effect.matrix);

            effect.scale(3, 3, 3);
            effect.setPosition(player.posX, player.posY + 12, player.posZ);

            // effectActive takes playAnimation's result, so the effect keeps drawing each frame
            // until that call returns false.
            effectActive = effect.playAnimation(1000);
        }

        // releaseTarget comes last so the stars and effect are rendered while the 3D target is
        // still bound.
        Scene.graphics3D.releaseTarget();
    }

    public final void draw() {
        super.draw();

        if (mode == 0) {
            // The star HUD only shows in mode 0: the collected count at the top right, the target
            // count right-aligned at the screen edge, and the star image further left.
            graphics.drawRegion(bigFont, 44, 0, 11, 15, 0, Game.screenWidth - 30, 24, 0);

            drawNumber(starsCollected, Game.screenWidth - 30, 26, 3);

            menuText.drawIntRightAligned(thresholds[stage], Game.screenWidth, 24);

            graphics.drawImage(starImage, Game.screenWidth - 68, 25, 0);
        }
    }

    public final void release() {
        super.release();

        // Dropped references let the mesh, effect and image be reclaimed; effect and starMesh are
        // rebuilt by reset and resetRace.
        effect = null;
        starMesh = null;

        starImage = null;
    }

    /*------------------------------------------------------------

        HELPER METHODS

    ------------------------------------------------------------*/

    private void loadStage() {
        // Counters are cleared here too, so reset and resetRace both start with no stars and no
        // effect playing.
        starsCollected = 0;

        effectActive = false;

        // Only world indices 0, 1 and 2 are handled; any other value leaves stage, checkpoints,
        // vertices and the speed level unchanged.
        switch(Game.worldIndex) {
            case 0: {
                stage = 0;

                // Each world's checkpoints start at 0 and rise, and its vertices hold one x, y, z
                // triple per star.
                checkpoints = new int[] {0,4,10,14,18,21,25,32,38,45,51,54};

                vertices = new float[] {-396, 13, -938.5f, -526.13f, 13, -938.5f, -709.10516f, 42.06197f, -938.52954f, -773.7103f, 68.17576f, -938.52954f, -820.91785f, 23.248564f, -938.52954f, -983.4547f, 50.247463f, -938.52954f, -1031.3694f, 18.86068f, -938.52954f, -1122.8287f, 13, -938.52954f,
                        -1431.0391f, 13, -821.9394f, -1452.6061f, 13, -648.0856f, -1386.7637f, 13, -496.55215f, -1196.607f, 13, -339.18936f, -872.6333f, 44.903652f, -375.20612f, -787.54626f, 81.17157f, -386.58008f,
                        -733.62366f, 26.37028f, -392.3232f, -573.7523f, 65.20455f, -405.75525f, -533.1111f, 30.086891f, -409.04022f, -347.1881f, 30.086891f, -427.75565f, -347.1881f, 30.086891f, -427.75565f,
                        -0.153506f, 13, -310.55273f, 110.973206f, 13, -32.05001f, -116.76795f, 13, 212.15436f, -356.85654f, 13, 128.46635f, -555.78705f, 13, 109.25926f, -577.73804f, 13, 312.3056f,
                        -424.08133f, 67.67755f, 498.8887f, -371.1088f, 89.75975f, 560.1382f, -333.36972f, 37.952805f, 594.85516f, -259.25f, 53.031487f, 688.21826f, -219.1657f, 13, 729.1313f,
                        -125.2262f, 13, 835.77875f, 71.6071f, 13, 932.60803f, 198.59633f, 13, 772.2841f, 231.931f, 13, 607.1981f, 381.14334f, 13, 438.9374f, 595.4377f, 13, 377.03015f,
                        723.36096f, 13, 352.1562f, 807.1221f, 13, 426.4349f, 963.5815f, 13, 453.30167f, 1107.3977f, 13, 603.4395f, 1230.6688f, 13, 775.7029f, 1409.2538f, 13, 804.1501f,
                        1466.1482f, 13, 597.1179f, 1372.9047f, 38.81579f, 381.34927f, 1363.2484f, 72.25162f, 314.19122f, 1342.2421f, 18.638203f, 259.22287f, 1307.1322f, 43.748028f, 137.74623f,
                        1271.1847f, 13, -16.598415f, 1213.0487f, 53.61619f, -239.10188f, 1189.527f, 85.68779f, -319.13596f, 1175.1493f, 30.532183f, -366.68506f, 1142.394f, 13, -455.35278f,
                        1055.725f, 13, -727.37854f, 841.716f, 13, -898.16345f, 626.9969f, 13, -935.18976f};

                // Each world also sets its own Game.speedLevel: 1, 3 and 6.
                Game.speedLevel = 1;
                break;
            }

            case 1: {
                stage = 1;
                checkpoints = new int[] {0,2,6,12,21,28,33,41,46,49,52,55,60,63,64};

                vertices = new float[] {-536.5f, 13, -1566, -725.3883f, 13, -1565.9485f, -976.1898f, 13, -1565.9485f, -1160.7245f, 88.33598f, -1571.785f, -1235.8284f, 13, -1575.7316f, -1483.4426f, 13, -1453.0793f, -1486.1317f, 13, -1172.073f,
                        -1346.081f, 13, -1056.5107f, -1206.859f, 25.218674f, -990.49457f, -1102.4147f, 68.32961f, -945.88086f, -958.0636f, 38.09458f, -876.296f, -842.6002f, 13, -807.369f, -687.803f, 31, -748.5506f,
                        -638.65656f, 31, -735.6902f, -554.4986f, 71.012886f, -687.55853f, -455.71725f, 15, -631.8156f, -350.13022f, 13, -537.57465f, -289.06088f, 13, -404.65903f, -362.7033f, 13, -306.7685f,
                        -381.8702f, 28.989803f, -172.09737f, -436.74057f, 56.952866f, -78.02168f, -531.4232f, 23.115028f, 116.110176f, -602.05566f, 13, 262.76233f, -661.01373f, 30.762083f, 367.46185f,
                        -736.93854f, 96.5993f, 501.8004f, -793.76294f, 13, 618.35333f, -867.0541f, 60.082363f, 809.5779f, -939.5439f, 15, 915.25977f, -946.1339f, 13, 1077.185f, -946.3272f, 13, 1220.028f, -880.2739f, 13, 1371.3438f,
                        -738.1053f, 13, 1480.9697f, -506.74078f, 13, 1532.6708f, -429.5229f, 24.182768f, 1532.7057f, -354.59543f, 63.37405f, 1532.7057f, -272.1926f, 30.37333f, 1532.7057f, -111.91804f, 21.85893f, 1532.7057f, 9.825942f, 51.857857f, 1532.7057f, 60.177235f, 13, 1535.4995f,
                        250.61769f, 13, 1491.2112f, 433.3453f, 13, 1369.4542f, 519.245f, 13, 1111.7552f, 490.47464f, 30.43278f, 974.402f, 490.47464f, 75.22735f, 869.9967f, 473.8475f, 14.994694f, 803.43695f, 472.7633f, 30.610626f, 683.2176f, 471.28802f, 13, 497.89972f,
                        587.31104f, 13, 299.21744f, 790.14294f, 13, 228.8711f, 940.7545f, 42.46547f, 228.8711f, 1051.8367f, 83.06637f, 232.06004f, 1334.3944f, 13, 230.8876f, 1546.6058f, 13, -31.738697f, 1257.0134f, 13, -301.39963f, 974.9244f, 80.13978f, -272.41016f, 875.9222f, 13, -266.9355f,
                        586.823f, 13, -314.07724f, 471.24777f, 13, -544.91064f, 480.7628f, 34.939037f, -741.2736f, 490.81024f, 84.44176f, -843.94006f, 490.81024f, 15.832435f, -971.07086f, 490.81024f, 29.094965f, -1131.2266f, 462.38516f, 13, -1434.4617f, 145.36383f, 13, -1583.7227f};

                Game.speedLevel = 3;
                break;
            }

            case 2: {
                stage = 2;
                checkpoints = new int[] {0,3,7,11,14,17,21,25,30,34,37,41,43,47,52};

                vertices = new float[] {-380.4222f, 13, -765.2916f, -197.28679f, 13, -779.97394f, -6.280228f, 13, -775.31525f, 394.3836f, 13, -757.4719f, 548.4851f, 13, -397.3611f, 396.78735f, 44.95185f, -276.69504f, 330.64902f, 55.054897f, -219.56158f,
                        145.3112f, 42.516647f, -72.31668f, -1.842876f, 20.496529f, 26.351261f, -86.12575f, 51.80662f, 89.91551f, -269.4729f, 11.567465f, 258.5842f, -14.416136f, 13, 667.41516f, 315.45688f, 77.73218f,
                        446.1262f, 453.52704f, 28.186604f, 303.2996f, 678.1777f, 57.043785f, 140.96617f, 824.07794f, 17.535452f, 22.291725f, 1011.3527f, 21.36144f, -136.20021f, 1223.9694f, 13, -159.76952f,
                        1355.018f, 19.289625f, 69.76039f, 1358.4995f, 47.657913f, 216.31491f, 1356.8508f, 35.923252f, 364.0589f, 1362.6547f, 59.291798f, 466.9993f, 1375.2349f, 14, 583.18713f, 1375.2349f, 54.985886f, 779.6026f,
                        1157.0604f, 13, 1014.742f, 868.05396f, 34.20813f, 1014.742f, 741.11993f, 67.97881f, 1014.742f, 81.77902f, 92.05046f, 1014.742f, 206.99808f, 32.046455f, 1014.742f, 491.89893f, 54.19269f, 1014.742f,
                        -165.15111f, 13, 1007.8665f, -419.22812f, 13, 898.8927f, -555.4967f, 13, 702.4041f, -617.89874f, 18.94568f, 501.808f, -636.4741f, 58.066963f, 360.27817f, -677.9092f, 31.689241f, 161.41306f, -691.867f, 51.026848f, -37.271835f,
                        -866.1168f, 9.933926f, -245.3443f, -1144.273f, 13, -93.01098f, -1134.5273f, 53.96067f, 154.99811f, -1134.3284f, 25.542673f, 408.63345f, -1127.6047f, 13, 594.8538f, -1409.9739f, 13, 594.8538f,
                        -1383.3715f, 77.707504f, 352.90445f, -1443.9235f, 33.760284f, 59.89998f, -1425.4924f, 75.56535f, -48.95551f, -1410.9567f, 13, -219.65204f, -1410.9567f, 26.770864f, -392.23434f, -1410.9567f, 38.46719f, -504.80246f,
                        -1324.3474f, 13, -774.3557f, -986.96075f, 43.002853f, -774.3557f, -879.9717f, 81.51679f, -774.3557f};

                Game.speedLevel = 6;
                break;
            }
        }
    }
}
