// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    private int blending = 68; // REPLACE

    public CompositingMode() {}

    /**
     * Any mode is stored here, unlike M3G, which throws IllegalArgumentException for an unknown
     * blending mode.
     */
    public void setBlending(int mode) { blending = mode; }
}
