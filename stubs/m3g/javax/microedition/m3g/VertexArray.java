// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public class VertexArray extends Object3D {
    private int components;
    private byte[] bytes;
    private short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        components = numComponents;
        // Unlike M3G, no range is checked; any size but 1 gets shorts.
        if (componentSize == 1) bytes = new byte[numVertices * numComponents];
        else shorts = new short[numVertices * numComponents];
    }

    public void set(int first, int count, short[] values) {
        System.arraycopy(values, 0, shorts, first * components, count * components);
    }

    public void set(int first, int count, byte[] values) {
        System.arraycopy(values, 0, bytes, first * components, count * components);
    }
}
