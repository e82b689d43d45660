// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    public int animate(int worldTime) {
        return 0;
    }
}
