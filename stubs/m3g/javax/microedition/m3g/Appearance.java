// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class Appearance extends Object3D {
    private CompositingMode compositing;
    private PolygonMode polygon;
    private Fog fog;
    /**
     * This stub has four texture units. Real M3G devices report their own count through
     * numTextureUnits.
     */
    private Texture2D[] textures = new Texture2D[4];

    public Appearance() {}

    void copied() { super.copied(); textures = textures.clone(); }

    public void setCompositingMode(CompositingMode c) { compositing = c; }
    public void setPolygonMode(PolygonMode p) { polygon = p; }
    public void setFog(Fog f) { fog = f; }
    public Fog getFog() { return fog; }
    public void setTexture(int unit, Texture2D t) { textures[unit] = t; }
    public Texture2D getTexture(int unit) { return textures[unit]; }
}
