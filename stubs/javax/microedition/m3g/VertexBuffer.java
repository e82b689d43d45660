// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public void setDefaultColor(int argb) {
    }
}
