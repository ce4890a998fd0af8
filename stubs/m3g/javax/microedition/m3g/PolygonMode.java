// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class PolygonMode extends Object3D {
    public static final int CULL_FRONT = 161;

    private int culling = 160; // CULL_BACK
    private boolean perspective;

    public PolygonMode() {}

    /**
     * Any mode is stored here, unlike M3G, which throws IllegalArgumentException for an unknown
     * culling mode.
     */
    public void setCulling(int mode) { culling = mode; }
    public void setPerspectiveCorrectionEnable(boolean on) { perspective = on; }
}
