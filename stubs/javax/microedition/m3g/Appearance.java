// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private Texture2D[] textures = new Texture2D[2];

    public void setCompositingMode(CompositingMode mode) {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }
}
