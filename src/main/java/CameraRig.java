/*
 * Keeps one M3G camera and a 4×4 float matrix, and pushes both to Scene.graphics3D whenever the
 * view changes. setProjection applies a perspective matching the screen aspect, lookAt builds the
 * camera-to-world matrix from an eye and a target, and orbit circles the eye around a point over
 * time. The Transform is static, so every rig and other classes such as StarLevel share whichever
 * one the most recent constructor made. Scene.graphics3D must already exist before any of these
 * methods run.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/*------------------------------------------------------------

 CAMERA RIG

 -------------------------------------------------------------*/

 public final class CameraRig
{
    Camera camera = null;
    static Transform transform = null;

    float[] matrix = null;

    private float orbitAngle = 15.0f;

    public CameraRig() {
        camera = new Camera();
        transform = new Transform();

        matrix = new float[16];

        // Indices 0, 5, 10 and 15 form the diagonal of the row-major 4×4 array, so the rig starts
        // at identity: at the origin with no rotation.
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1.0f;
    }

    public final void setProjection(float fov, float nearPlane, float farPlane) {
        // Both sizes are cast first so the aspect is not integer-divided; a 240×320 screen gives
        // 0.75 rather than 0.
        camera.setPerspective(fov, (float)Game.screenWidth/(float)Game.screenHeight, nearPlane, farPlane);
        transform.set(matrix);

        Scene.graphics3D.setCamera(camera, transform);
    }

    public final float matrixElement(int index) {
        return matrix[index];
    }

    public final void lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
        //build the look directional vector from the camera to the look point
        float fx = centerX - eyeX;
        float fy = centerY - eyeY;
        float fz = centerZ - eyeZ;

        //normalize the forward directional vector
        float flen = 1.0f / (float)Math.sqrt(fx * fx + fy * fy + fz * fz);

        fx *= flen;
        fy *= flen;
        fz *= flen;

        //cross the new forward vector with the world up vector (0, 1, 0) to get the side vector
        float sx = fy * 0.0f - fz;
        float sy = fz * 0.0f - fx * 0.0f;
        float sz = fx - fy * 0.0f;

        //normalize the side vector
        float slen = 1.0f / (float)Math.sqrt(sx * sx + sy * sy + sz * sz);

        sx *= slen;
        sy *= slen;
        sz *= slen;

        //cross the side and forward vectors to build the new up vector
        upX = sy * fz - sz * fy;
        upY = sz * fx - sx * fz;
        upZ = sx * fy - sy * fx;

        // Columns hold side, up, backward (the negated forward) and the eye position, in the
        // row-major order Transform.set reads, giving the camera's placement in world space.
        matrix[0] = sx;
        matrix[1] = upX;
        matrix[2] = -fx;
        matrix[3] = eyeX;
        matrix[4] = sy;
        matrix[5] = upY;
        matrix[6] = -fy;
        matrix[7] = eyeY;
        matrix[8] = sz;
        matrix[9] = upZ;
        matrix[10] = -fz;
        matrix[11] = eyeZ;
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;

        transform.set(matrix);
        Scene.graphics3D.setCamera(camera, transform);
    }

    public final void orbit(float centerX, float centerY, float centerZ) {
        // The angle is in degrees and wraps before the step, so it can briefly exceed 360 until
        // the next call.
        if (orbitAngle >= 360) orbitAngle = 0.0f;

        // At 0.05 degrees per millisecond a 40 ms frame turns the eye 2 degrees, one lap taking
        // 7.2 seconds.
        orbitAngle += Scene.frameTime * 0.05f;

        float radius = 25;
        float eyeX = centerX + radius * (float)Math.cos(orbitAngle / 180 * Math.PI);
        float eyeY = centerY;
        float eyeZ = centerZ + radius * (float)Math.sin(orbitAngle / 180 * Math.PI);

        // Only a translation is set, so the camera keeps its default orientation while moving;
        // matrix is refreshed from the transform so matrixElement reports the orbit position.
        transform.setIdentity();
        transform.postTranslate(eyeX, eyeY, eyeZ);
        transform.get(matrix);

        Scene.graphics3D.setCamera(camera, transform);
    }
}
