// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;

/** 4x4 float matrix, row-major as M3G. */
public class Transform {
    private float[] m = new float[16];

    public Transform() { setIdentity(); }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0;
    }

    public void set(Transform t) { System.arraycopy(t.m, 0, m, 0, 16); }
    /**
     * A shorter array fails in arraycopy with an index exception, not M3G's
     * IllegalArgumentException.
     */
    public void set(float[] matrix) { System.arraycopy(matrix, 0, m, 0, 16); }
    public void get(float[] matrix) { System.arraycopy(m, 0, matrix, 0, 16); }

    public void postMultiply(Transform t) { mul(t.m); }

    private void mul(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                r[i * 4 + j] = m[i * 4] * b[j] + m[i * 4 + 1] * b[4 + j] + m[i * 4 + 2] * b[8 + j] + m[i * 4 + 3] * b[12 + j];
        m = r;
    }

    public void postTranslate(float x, float y, float z) {
        mul(new float[] { 1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1 });
    }

    public void postScale(float x, float y, float z) {
        mul(new float[] { x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1 });
    }

    /** Axis-angle rotation (degrees, counter-clockwise); zero angle or zero axis is a no-op. */
    public void postRotate(float angle, float ax, float ay, float az) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle is skipped here, whereas M3G throws
        // IllegalArgumentException.
        if (angle == 0 || len == 0) return;
        float x = (float) (ax / len), y = (float) (ay / len), z = (float) (az / len);
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1 - c;
        mul(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1 });
    }

    /** Gauss-Jordan with partial pivoting; a singular matrix throws ArithmeticException as M3G. */
    public void invert() {
        double[] a = new double[16], r = new double[16];
        for (int i = 0; i < 16; i++) { a[i] = m[i]; r[i] = i % 5 == 0 ? 1 : 0; }
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int i = c + 1; i < 4; i++) if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c])) p = i;
            if (Math.abs(a[p * 4 + c]) < 1e-12) throw new ArithmeticException("singular matrix");
            for (int j = 0; j < 4; j++) {
                double v = a[c * 4 + j]; a[c * 4 + j] = a[p * 4 + j]; a[p * 4 + j] = v;
                v = r[c * 4 + j]; r[c * 4 + j] = r[p * 4 + j]; r[p * 4 + j] = v;
            }
            double d = a[c * 4 + c];
            for (int j = 0; j < 4; j++) { a[c * 4 + j] /= d; r[c * 4 + j] /= d; }
            for (int i = 0; i < 4; i++) {
                double f = a[i * 4 + c];
                if (i == c || f == 0) continue;
                for (int j = 0; j < 4; j++) { a[i * 4 + j] -= f * a[c * 4 + j]; r[i * 4 + j] -= f * r[c * 4 + j]; }
            }
        }
        for (int i = 0; i < 16; i++) m[i] = (float) r[i];
    }

    /** Transforms the 4-component (x, y, z, w) vectors of the array in place. */
    public void transform(float[] v) {
        // A length that is not a multiple of four leaves trailing values untouched, where M3G
        // throws IllegalArgumentException.
        for (int k = 0; k + 3 < v.length; k += 4) {
            float x = v[k], y = v[k + 1], z = v[k + 2], w = v[k + 3];
            for (int i = 0; i < 4; i++) v[k + i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
        }
    }
}
