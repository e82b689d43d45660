// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

public class Transform {
    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1.0F : 0.0F;
    }

    public void set(float[] matrix) {
        // An array shorter than 16 throws an index exception here, where M3G throws
        // IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform) {
        set(transform.m);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void invert() {
        float[] a = new float[16];
        float[] r = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for (int i = 0; i < 16; i++) r[i] = i % 5 == 0 ? 1.0F : 0.0F;
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int i = c + 1; i < 4; i++) if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c])) p = i;
            if (a[p * 4 + c] == 0) throw new ArithmeticException();
            for (int j = 0; j < 4; j++) {
                float t = a[c * 4 + j]; a[c * 4 + j] = a[p * 4 + j]; a[p * 4 + j] = t;
                t = r[c * 4 + j]; r[c * 4 + j] = r[p * 4 + j]; r[p * 4 + j] = t;
            }
            float d = a[c * 4 + c];
            for (int j = 0; j < 4; j++) { a[c * 4 + j] /= d; r[c * 4 + j] /= d; }
            for (int i = 0; i < 4; i++) {
                float f = a[i * 4 + c];
                if (i == c || f == 0) continue;
                for (int j = 0; j < 4; j++) { a[i * 4 + j] -= f * a[c * 4 + j]; r[i * 4 + j] -= f * r[c * 4 + j]; }
            }
        }
        m = r;
    }

    public void postMultiply(Transform transform) {
        float[] b = transform.m;
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                r[i * 4 + j] = m[i * 4] * b[j] + m[i * 4 + 1] * b[4 + j] + m[i * 4 + 2] * b[8 + j] + m[i * 4 + 3] * b[12 + j];
        m = r;
    }

    public void postScale(float sx, float sy, float sz) {
        for (int i = 0; i < 16; i += 4) {
            m[i] *= sx;
            m[i + 1] *= sy;
            m[i + 2] *= sz;
        }
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) return;
        // A zero axis with a nonzero angle gives NaN entries here; M3G throws
        // IllegalArgumentException.
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= len;
        ay /= len;
        az /= len;
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float t = 1 - c;
        Transform r = new Transform();
        r.set(new float[] {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
            0, 0, 0, 1
        });
        postMultiply(r);
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int i = 0; i < 16; i += 4) m[i + 3] += m[i] * tx + m[i + 1] * ty + m[i + 2] * tz;
    }

    public void transform(float[] vectors) {
        // A length that is not a multiple of four fails partway through, after earlier vectors
        // have changed; M3G throws IllegalArgumentException.
        for (int k = 0; k < vectors.length; k += 4) {
            float x = vectors[k], y = vectors[k + 1], z = vectors[k + 2], w = vectors[k + 3];
            for (int i = 0; i < 4; i++)
                vectors[k + i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
        }
    }
}
