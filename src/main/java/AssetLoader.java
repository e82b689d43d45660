import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

// ============================================================
// AssetLoader.java - Loads assets from the game's resource JAR
// Handles M3G models, track files, images, and filtering config
// ============================================================
public final class AssetLoader {

    /**
     * Loads track waypoint data: a short holding the number of floats,
     * followed by the x, y, z coordinates of each point.
     */
    public static Vec3[] loadTrack(String s) {
        Vec3[] points;
        try {
            Class clazz = s.getClass();
            InputStream inputstream = clazz.getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            short count = datainputstream.readShort();
            points = new Vec3[(count / 3)];
            for (int i = 0; i < points.length; i++) {
                points[i] = new Vec3(
                        datainputstream.readFloat(),
                        datainputstream.readFloat(),
                        datainputstream.readFloat());
            }

            datainputstream.close();
        } catch (java.lang.Exception exception) {
            System.out.println("FileLoader load track");
            exception.printStackTrace();
            return null;
        }
        return points;
    }

    /**
     * Loads an M3G model file, finds the world, and detaches the first child.
     * Returns that child, or null on failure.
     */
    public static Node loadModel(String s) {
        byte data[] = null;
        Object3D objects[] = null;
        try {
            // load raw bytes from resources
            Class clazz = "a".getClass();
            InputStream inputstream = clazz.getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            data = new byte[datainputstream.available()];
            datainputstream.readFully(data);
            datainputstream.close();
        } catch (java.lang.Exception exception) {
            exception.printStackTrace();
        }
        if (data == null) {
            System.out.println("loading failed");
            return null;
        }

        // parse M3G data
        try {
            objects = Loader.load(data, 0);
        } catch (java.lang.Exception exception1) {
            System.out.println(" Loading  M3G  problem   " + s + "  " + exception1);
        }

        // find the world and extract first child
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof World) {
                Node node = ((World) objects[i]).getChild(0);
                ((World) objects[i]).removeChild(node);
                return node;
            }
        }

        return null;
    }

    /**
     * Walks down the first children of a node hierarchy and, if it ends at a Mesh,
     * sets its texture to nearest-neighbor filtering (pixelated look).
     */
    public static void applyFiltering(Node node) {
        Node current = node;
        // traverse down to the first leaf
        while (current instanceof Group) {
            current = ((Group) current).getChild(0);
        }
        // apply filtering on the mesh
        if (current instanceof Mesh) {
            Appearance appearance = ((Mesh) current).getAppearance(0);
            Texture2D texture2d = appearance.getTexture(0);
            texture2d.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            appearance.setTexture(0, texture2d);
        }
    }

    /**
     * Applies a texture image to a node in the hierarchy.
     * sub = which child to navigate to before applying the texture.
     */
    public static void applyImage(Node node, String imageName, int sub) {
        Image image = null;
        try {
            image = Image.createImage(imageName);
            // navigate to the target sub-node
            if (sub == 1) {
                node = ((Group) node).getChild(0);
                node = ((Group) node).getChild(0);
            }
            if (sub == 2) {
                node = ((Group) node).getChild(0);
            }

            Image2D image2d = new Image2D(Image2D.RGB, image);
            Appearance ap = ((Mesh) node).getAppearance(0);
            Texture2D texture2d = ap.getTexture(0);
            texture2d.setImage(image2d);
            texture2d.setBlending(Texture2D.FUNC_REPLACE);
            texture2d.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            ap.setTexture(0, texture2d);
            ((Mesh) node).setAppearance(0, ap);
            return;
        } catch (java.lang.Exception exception) {
            exception.printStackTrace();
        }
    }
}
