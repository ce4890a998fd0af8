// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class Mesh extends Node {
    private VertexBuffer vertices;
    private IndexBuffer[] buffers;
    private Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this(vertices, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
    }

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        buffers = submeshes.clone();
        this.appearances = new Appearance[buffers.length];
        // M3G throws when appearances is shorter than submeshes; here the missing entries stay
        // null.
        if (appearances != null) System.arraycopy(appearances, 0, this.appearances, 0, Math.min(appearances.length, buffers.length));
    }

    void copied() {
        super.copied();
        buffers = buffers.clone();
        appearances = appearances.clone();
    }

    public VertexBuffer getVertexBuffer() { return vertices; }
    public int getSubmeshCount() { return buffers.length; }
    public IndexBuffer getIndexBuffer(int i) { return buffers[i]; }
    public Appearance getAppearance(int i) { return appearances[i]; }
    public void setAppearance(int i, Appearance a) { appearances[i] = a; }
}
