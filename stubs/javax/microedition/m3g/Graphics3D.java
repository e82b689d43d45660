// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;
    private Camera camera;
    private Transform cameraTransform = new Transform();

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) cameraTransform.setIdentity(); else cameraTransform.set(transform);
    }

    public void clear(Background background) {
    }

    /**
     * Unlike M3G, rendering with no bound target or camera throws nothing here.
     */
    public void render(Node node, Transform transform) {
    }
}
