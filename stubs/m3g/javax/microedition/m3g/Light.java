// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class Light extends Node {
    public static final int AMBIENT = 128;

    private int color = 0xFFFFFF, mode = 129; // DIRECTIONAL
    private float intensity = 1;

    public void setColor(int rgb) { color = rgb; }
    public void setIntensity(float i) { intensity = i; }
    /**
     * Any mode is stored here, unlike M3G, which throws IllegalArgumentException for an unknown
     * light mode.
     */
    public void setMode(int m) { mode = m; }
}
