// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class Graphics3D {
    private static Graphics3D instance;
    private Object target;
    private int lights;

    private Graphics3D() {}

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    /** Accepts the lcdui Graphics (or any target); nothing is ever drawn. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) { this.target = target; }
    public void releaseTarget() { target = null; }
    public void render(World world) {}
    public int addLight(Light light, Transform transform) { return lights++; }
}
