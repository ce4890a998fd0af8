// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class VertexBuffer extends Object3D {
    private VertexArray positions, normals;
    private VertexArray[] texCoords = new VertexArray[4];
    private float posScale;
    private float[] posBias;
    private int color = 0xFFFFFFFF;

    public VertexBuffer() {}

    void copied() { super.copied(); texCoords = texCoords.clone(); }

    public void setPositions(VertexArray a, float scale, float[] bias) {
        positions = a; posScale = scale; posBias = bias == null ? null : bias.clone();
    }

    public void setNormals(VertexArray a) { normals = a; }
    /**
     * Unlike M3G, the scale and bias are dropped; only the array is kept.
     */
    public void setTexCoords(int unit, VertexArray a, float scale, float[] bias) { texCoords[unit] = a; }
    public void setDefaultColor(int argb) { color = argb; }
    public int getDefaultColor() { return color; }
}
