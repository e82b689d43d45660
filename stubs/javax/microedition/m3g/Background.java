// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    public void setImage(Image2D image) {
    }

    public void setColorClearEnable(boolean enable) {
    }
}
