// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class Background extends Object3D {
    private boolean colorClear = true;

    public Background() {}

    public void setColorClearEnable(boolean on) { colorClear = on; }
}
