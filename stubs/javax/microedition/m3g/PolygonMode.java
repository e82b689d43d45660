// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public void setCulling(int mode) {
    }

    public void setShading(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
