// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PERSPECTIVE = 50;

    private int type = GENERIC;
    private float fovy, aspect, near, far;

    public void setPerspective(float fovy, float aspect, float near, float far) {
        type = PERSPECTIVE; this.fovy = fovy; this.aspect = aspect; this.near = near; this.far = far;
    }

    /** Fills the projection matrix (identity for a never-set generic camera). */
    public int getProjection(Transform t) {
        t.setIdentity();
        if (type == PERSPECTIVE) {
            float h = (float) (1 / Math.tan(Math.toRadians(fovy) / 2)), d = near - far;
            t.set(new float[] { h / aspect, 0, 0, 0, 0, h, 0, 0,
                    0, 0, (far + near) / d, 2 * far * near / d, 0, 0, -1, 0 });
        }
        return type;
    }
}
