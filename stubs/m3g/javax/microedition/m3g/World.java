// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class World extends Group {
    private Camera camera;
    private Background background;

    /**
     * Null is stored here, unlike M3G, which throws NullPointerException.
     */
    public void setActiveCamera(Camera c) { camera = c; }
    public Camera getActiveCamera() { return camera; }
    public void setBackground(Background b) { background = b; }
}
