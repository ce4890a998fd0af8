// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class Sprite3D extends Node {
    private boolean scaled;
    private Image2D image;
    private Appearance appearance;

    /**
     * A null image is kept here, unlike M3G, which throws NullPointerException.
     */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled; this.image = image; this.appearance = appearance;
    }

    public boolean isScaled() { return scaled; }
    public Image2D getImage() { return image; }
    public Appearance getAppearance() { return appearance; }
}
