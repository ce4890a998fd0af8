// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    private static final byte[] ID = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    private Loader() {}

    /** A placeholder scene file is just the file identifier: yields World > Group > Mesh. */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data == null || offset < 0 || data.length - offset < ID.length) throw new IOException("not an M3G file");
        for (int i = 0; i < ID.length; i++)
            if (data[offset + i] != ID[i]) throw new IOException("not an M3G file");
        VertexArray pos = new VertexArray(3, 3, 2);
        pos.set(0, 3, new short[] { 0, 0, 0, 1, 0, 0, 0, 0, 1 });
        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(pos, 1, null);
        vb.setDefaultColor(0);
        Group group = new Group();
        group.addChild(new Mesh(vb, new TriangleStripArray(new int[] { 0, 1, 2 }, new int[] { 3 }), new Appearance()));
        World world = new World();
        world.addChild(group);
        return new Object3D[] { world };
    }
}
