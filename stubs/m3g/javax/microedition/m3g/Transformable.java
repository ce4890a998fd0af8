// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public abstract class Transformable extends Object3D {
    private float tx, ty, tz, angle, ax, ay, az, sx = 1, sy = 1, sz = 1;
    private Transform m; // general matrix, null = identity; never changed in place

    Transformable() {}

    public void setTranslation(float x, float y, float z) { tx = x; ty = y; tz = z; }
    public void getTranslation(float[] xyz) { xyz[0] = tx; xyz[1] = ty; xyz[2] = tz; }
    /**
     * A zero axis with a nonzero angle is stored here, unlike M3G, which throws
     * IllegalArgumentException.
     */
    public void setOrientation(float a, float x, float y, float z) { angle = a; ax = x; ay = y; az = z; }
    public void getOrientation(float[] aa) { aa[0] = angle; aa[1] = ax; aa[2] = ay; aa[3] = az; }
    public void setScale(float x, float y, float z) { sx = x; sy = y; sz = z; }

    public void setTransform(Transform t) {
        if (t == null) { m = null; } else { m = new Transform(); m.set(t); }
    }

    /** composite = T * R * S * M, as M3G. */
    public void getCompositeTransform(Transform t) {
        t.setIdentity();
        t.postTranslate(tx, ty, tz);
        t.postRotate(angle, ax, ay, az);
        t.postScale(sx, sy, sz);
        if (m != null) t.postMultiply(m);
    }
}
