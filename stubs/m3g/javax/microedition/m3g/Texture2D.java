// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class Texture2D extends Transformable {
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    private Image2D image;
    private int levelFilter = 208, imageFilter = FILTER_NEAREST, wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT, blending = 227;

    /**
     * Unlike M3G, the image is not checked for null or power-of-two size.
     */
    public Texture2D(Image2D image) { this.image = image; }

    public void setImage(Image2D image) { this.image = image; }
    public Image2D getImage() { return image; }
    public void setFiltering(int level, int img) { levelFilter = level; imageFilter = img; }
    public void setWrapping(int s, int t) { wrapS = s; wrapT = t; }
    public void setBlending(int func) { blending = func; }
}
