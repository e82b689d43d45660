import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

// ============================================================
// Game.java - Shared game state
// Holds screen size, shared systems, progress values, common
// images and a few rendering helpers
// ============================================================
public final class Game {

    public static int screenWidth = 0;                // canvas width in pixels
    public static int screenHeight = 0;               // canvas height in pixels
    public static GameScreen canvas = null;         // main game canvas reference
    public static Level level = null;                 // active level (race)
    public static AudioPlayer sound = null;             // MIDI sound player
    public static boolean zAxisInverted = false;
    public static SaveData saveData = null;             // persistent save data
    public static long startTime = 0;                   // start timestamp
    public static int lapCount = 3;                     // laps in the current race
    public static int option = 1;
    public static Image imgStrip = null;                // bottom strip image
    public static Image imgOk = null;                   // OK soft key icon
    public static Image imgExit = null;                 // EXIT soft key icon
    public static Image imgBackground = null;           // background image
    public static boolean paused = false;
    public static int worldIndex = 0;                   // selected world
    public static int slot = 0;                         // selected slot within the world
    public static int lastResult = 0;
    public static int[] scores = new int[3];
    public static boolean quickRace;                    // a quick race: no score, no progress
    // bike model resource paths
    public static String[] bikePaths = {"/bike1", "/bike2", "/bike3", "/bike4"};
    public static int speedLevel = 1;                   // track of the current event, 1..6
    public static int totalScore = 0;                   // accumulated total score
    // base score per event
    public static int[] eventPoints = {200, 200, 400, 300, 400, 500};
    public static int[] trickPoints = {30, 50, 35, 30, 40, 20};
    public static int[] unlockPoints = {7000, 11000, 12000};
    public static Image imgModel = null;                // model image
    public static boolean hudVisible;
    public static int bikeIndex = 1;                    // player's bike 1..4
    public static boolean vibrationOn = false;          // vibration setting
    public static int maxUnlocked = 0;                  // highest open world
    public static boolean allUnlocked = false;          // all worlds open
    public static boolean careerStarted = false;        // a career has progress

    public static int getLapCount() {
        return lapCount;
    }

    public static int elapsedTime() {
        return(int) (Scene.clock - startTime);
    }

    /**
     * Projects a world-space point to screen pixel coordinates.
     */
    public static int[] worldToScreen(float x, float y, float z) {
        int halfWidth = screenWidth / 2;
        int halfHeight = screenHeight / 2;
        Transform transform = new Transform();
        Transform view = new Transform();
        view.set(Scene.camera.matrix);
        view.invert();
        Scene.camera.camera.getProjection(transform);
        transform.postMultiply(view);
        float point[] = {
            x, y, z, 1.0F
        };
        transform.transform(point);
        float invW = 1.0F / point[3];
        float ndcX = point[0] * invW;
        float ndcY = point[1] * invW;
        int screen[] = new int[2];
        screen[0] = (int) (ndcX * halfWidth + halfWidth);
        screen[1] = (int) (halfHeight - ndcY * halfHeight);
        return screen;
    }

    static {
        try {
            imgOk = Image.createImage("/7s_ok.png");
            imgExit = Image.createImage("/7s_exit.png");
            imgStrip = Image.createImage("/7s_bottomStrip.png");
            Image.createImage("/7s_stars.png");
            imgBackground = Image.createImage("/7s_Background.png");
            imgModel = Image.createImage("/7s_model1.png");
        } catch (java.lang.Exception exception) {
        }
    }

    /**
     * Builds a textured quad mesh; only the image argument is used.
     */
    public static final Mesh createQuad(int kind, boolean first, boolean second, int i, int j, boolean third, Image2D image2d) {
        VertexBuffer vertexbuffer = new VertexBuffer();
        CompositingMode compositingmode = new CompositingMode();
        compositingmode.setBlending(CompositingMode.ALPHA);
        compositingmode.setDepthWriteEnable(true);
        compositingmode.setDepthTestEnable(false);
        Appearance appearance = new Appearance();
        appearance.setCompositingMode(compositingmode);
        appearance.setTexture(0, new Texture2D(image2d));
        PolygonMode polygonmode = new PolygonMode();
        polygonmode.setCulling(PolygonMode.CULL_BACK);
        polygonmode.setShading(PolygonMode.SHADE_FLAT);
        polygonmode.setPerspectiveCorrectionEnable(false);
        VertexArray vertexarray = new VertexArray(4, 3, 1);
        byte positions[] = new byte[12];
        positions[0] = -1;
        positions[1] = 1;
        positions[3] = 1;
        positions[4] = 1;
        positions[6] = 1;
        positions[7] = -1;
        positions[9] = -1;
        positions[10] = -1;
        vertexarray.set(0, 4, positions);
        vertexbuffer.setPositions(vertexarray, 1.0F, new float[] {
                    0.0F, 0.0F, 0.0F
                });
        short texCoords[] = new short[8];
        texCoords[3] = 32;
        texCoords[4] = 32;
        texCoords[5] = 32;
        texCoords[6] = 32;
        VertexArray vertexarray1 = new VertexArray(4, 2, 2);
        vertexarray1.set(0, 4, texCoords);
        vertexbuffer.setTexCoords(0, vertexarray1, 0.03125F, new float[] {
                    0.0F, 0.0F
                });
        int indices[] = new int[6];
        indices[1] = 2;
        indices[2] = 1;
        indices[3] = 3;
        indices[4] = 2;
        TriangleStripArray trianglestriparray = new TriangleStripArray(indices, new int[] {
                    3, 3
                });
        return new Mesh(vertexbuffer, trianglestriparray, appearance);
    }


}
