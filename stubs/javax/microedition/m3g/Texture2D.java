// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;

    /**
     * Ignores the image, which M3G checks and keeps.
     */
    public Texture2D(Image2D image) {
    }

    public void setImage(Image2D image) {
    }

    public void setBlending(int func) {
    }

    public void setFiltering(int levelFilter, int imageFilter) {
    }
}
