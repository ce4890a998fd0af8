// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class Fog extends Object3D {
    public static final int LINEAR = 81;

    private int mode = LINEAR, color;
    private float near, far = 1;

    public Fog() {}

    /**
     * Any mode is stored here, unlike M3G, which throws IllegalArgumentException unless it is
     * LINEAR or EXPONENTIAL.
     */
    public void setMode(int m) { mode = m; }
    public void setColor(int rgb) { color = rgb; }
    public void setLinear(float near, float far) { this.near = near; this.far = far; }
}
