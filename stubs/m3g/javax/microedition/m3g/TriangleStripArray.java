// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class TriangleStripArray extends IndexBuffer {
    private int[] indices, lengths;

    /**
     * Strip lengths are not checked here, unlike M3G, which throws IllegalArgumentException for
     * any below 3.
     */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices.clone();
        lengths = stripLengths.clone();
    }
}
