// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    private Transform projection = new Transform();

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        float h = 1.0F / (float) Math.tan(Math.toRadians(fovy) / 2);
        projection.set(new float[] {
            h / aspectRatio, 0, 0, 0,
            0, h, 0, 0,
            0, 0, (near + far) / (near - far), 2 * near * far / (near - far),
            0, 0, -1, 0
        });
    }

    public int getProjection(Transform transform) {
        transform.set(projection);
        // Fixed 49, unlike M3G, which returns the set projection type.
        return 49;
    }
}
