/*
 * Copies M3G scene graphs, builds flat quad meshes and appearances, and keeps a table of Texture2D
 * objects indexed in parallel with GameData's counts. A mesh picks its texture through the low 16
 * bits of its vertex buffer's default colour. loadTextures marks which entries have per-pixel mask
 * data. findTexture flags slots still showing the shared placeholder as dirty, and flushTextures
 * later loads all dirty slots in one batch. applyTint and applyColor recolour the masked pixels of
 * a cached 128x128 source image by swapping colour channels. They share sourceImage, sourceIndex
 * and pixelBuffer, which reset clears.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class SceneTextures implements GameData, ImageKeys {

    /**
     * Tint codes indexed by applyColor's stage index; each value picks a case in tintPixels'
     * switch.
     */
    private static final int[] colorTints = {24, 26, 25, 5, 2, 1, 18};
    /**
     * Tint codes indexed by setSkin's skin index.
     */
    private static final int[] skinIds = {2, 3, 14, 15, 17, 19};

    public static final int colorCount = colorTints.length;
    public static final int skinCount = skinIds.length;

    /**
     * Cache for applyTint: the source image last loaded and the table index it came from, so
     * repeated tints of one entry reload nothing.
     */
    private static Image sourceImage;
    private static int[] pixelBuffer;
    private static int sourceIndex = -1;
    /**
     * Shared scratch for copyMesh, holding a translation (3 floats) or an orientation as angle
     * plus axis (4 floats).
     */
    private static float[] transform = new float[4];

    /**
     * Slot i matches counts[i]. loadTextures fills only entries without mask data, so it must run
     * before resetTextures or findTexture touch a slot.
     */
    public static Texture2D[] textures = new Texture2D[counts.length];
    /**
     * A 1x1 RGB image (format 99). Code compares against this reference to tell whether a texture
     * still lacks its real image.
     */
    public static Image2D placeholder = new Image2D(99, 1, 1);
    /**
     * True where resource 42+i held data, which tintPixels reads as that entry's pixel mask.
     */
    public static boolean[] loaded = new boolean[counts.length];
    private static boolean[] dirty = new boolean[counts.length];
    public static Class worldClass;

    /**
     * Children are read from last to first and appended, so the copy lists them in reverse order.
     * Node types other than the four handled are left out.
     */
    public static Group copyGroup(Group group) {
        Group copy = new Group();
        int i = group.getChildCount();
        while (--i >= 0) {
            Node child = group.getChild(i);
            if (child instanceof Mesh) {
                copy.addChild(copyMesh((Mesh) child));
            } else if (child instanceof Group) {
                copy.addChild(copyGroup((Group) child));
            } else if (child instanceof Light) {
                copy.addChild(copyLight((Light) child));
            } else if (child instanceof Sprite3D) {
                copy.addChild(copySprite((Sprite3D) child));
            }
        }
        return copy;
    }

    /**
     * The copy shares the source's vertex buffer, index buffers, appearances and animation tracks.
     * The fog change below therefore also alters the source mesh.
     */
    public static Mesh copyMesh(Mesh mesh) {
        int submeshCount = mesh.getSubmeshCount();
        Appearance[] appearances = new Appearance[submeshCount];
        IndexBuffer[] buffers = new IndexBuffer[submeshCount];

        int i = submeshCount;
        while (--i >= 0) {
            appearances[i] = mesh.getAppearance(i);
            if (appearances[i].getFog() != null) {
                appearances[i].getFog().setLinear(0.0F, 500.0F);
                appearances[i].getFog().setColor(0xCCCCCC);
            }
            buffers[i] = mesh.getIndexBuffer(i);
        }

        VertexBuffer vertBuf = mesh.getVertexBuffer();
        // M3G has separate constructors for one submesh and for arrays, so the single case is
        // passed unwrapped.
        Mesh copy = submeshCount == 1
                ? new Mesh(vertBuf, buffers[0], appearances[0])
                : new Mesh(vertBuf, buffers, appearances);
        copy.setUserID(mesh.getUserID());

        mesh.getTranslation(transform);
        copy.setTranslation(transform[0], transform[1], transform[2]);
        mesh.getOrientation(transform);
        copy.setOrientation(transform[0], transform[1], transform[2], transform[3]);

        i = mesh.getAnimationTrackCount();
        while (--i >= 0) {
            copy.addAnimationTrack(mesh.getAnimationTrack(i));
        }
        return copy;
    }

    private static Sprite3D copySprite(Sprite3D sprite) {
        return new Sprite3D(sprite.isScaled(), sprite.getImage(), sprite.getAppearance());
    }

    private static Light copyLight(Light light) {
        return (Light) light.duplicate();
    }

    /**
     * Builds a quad in the y=0 plane: mode 1 spans x -1..1 and z -2..2, any other mode a 2x2
     * square. The default colour is 0, so the texture-id lookups in this class skip the mesh.
     */
    public static Mesh buildSpriteMesh(Appearance appearance, int mode) {
        VertexArray positions = new VertexArray(4, 3, 2);
        short[] coords;

        if (mode == 1) {
            coords = new short[12];
            coords[0] = -1; coords[1] = 0; coords[2] = -2;
            coords[3] = 1;  coords[4] = 0; coords[5] = -2;
            coords[6] = 1;  coords[7] = 0; coords[8] = 2;
            coords[9] = -1; coords[10] = 0; coords[11] = 2;
        } else {
            coords = new short[12];
            coords[0] = -1; coords[1] = 0; coords[2] = -1;
            coords[3] = 1;  coords[4] = 0; coords[5] = -1;
            coords[6] = 1;  coords[7] = 0; coords[8] = 1;
            coords[9] = -1; coords[10] = 0; coords[11] = 1;
        }
        positions.set(0, 4, coords);

        VertexArray texCoords = new VertexArray(4, 2, 1);
        byte[] uvs = new byte[8];
        uvs[0] = 0; uvs[1] = 0;
        uvs[2] = 1; uvs[3] = 0;
        uvs[4] = 1; uvs[5] = 1;
        uvs[6] = 0; uvs[7] = 1;
        texCoords.set(0, 4, uvs);

        VertexArray normals = new VertexArray(4, 3, 2);
        short[] norms = new short[16];
        // Runs for i = 4 down to 0, which gives all four vertices the normal (0,0,-1).
        for (int i = norms.length / 3; --i >= 0; ) {
            norms[i * 3 + 0] = 0;
            norms[i * 3 + 1] = 0;
            norms[i * 3 + 2] = -1;
        }
        normals.set(0, 4, norms);

        VertexBuffer vb = new VertexBuffer();
        float[] bias = new float[]{0.0F, 0.0F, 0.0F};
        vb.setPositions(positions, 1.0F, bias);
        vb.setNormals(normals);
        vb.setDefaultColor(0);
        vb.setTexCoords(0, texCoords, 1.0F, bias);

        // Strip order 0,1,3,2 gives triangles (0,1,3) and (1,3,2), which cover the quad.
        int[] strip = new int[]{0, 1, 3, 2};
        int[] lengths = new int[]{4};
        TriangleStripArray tsa = new TriangleStripArray(strip, lengths);

        return new Mesh(vb, tsa, appearance);
    }

    public static Appearance makeAppearance(Image image) {
        Appearance ap = new Appearance();
        PolygonMode pm = new PolygonMode();
        // 161 is CULL_FRONT and 64 is CompositingMode.ALPHA, so back faces show and alpha blending
        // is used.
        pm.setCulling(161);
        ap.setPolygonMode(pm);
        ap.setTexture(0, textureOf(image));
        CompositingMode cm = new CompositingMode();
        cm.setBlending(64);
        ap.setCompositingMode(cm);
        return ap;
    }

    public static Appearance defaultAppearance() {
        Appearance ap = new Appearance();
        PolygonMode pm = new PolygonMode();
        pm.setCulling(161);
        ap.setPolygonMode(pm);
        CompositingMode cm = new CompositingMode();
        cm.setBlending(64);
        ap.setCompositingMode(cm);
        return ap;
    }

    /**
     * Builds an RGBA (100) image with nearest filtering (210), clamped wrapping (240) and replace
     * blending (228). placeholderTexture matches it except that it repeats (241).
     */
    public static Texture2D textureOf(Image image) {
        Image2D img2d = new Image2D(100, image);
        Texture2D tex = new Texture2D(img2d);
        tex.setFiltering(210, 210);
        tex.setWrapping(240, 240);
        tex.setBlending(228);
        return tex;
    }

    /**
     * Index 0 is skipped. Putting the placeholder back makes the next findTexture mark those slots
     * dirty again.
     */
    public static void resetTextures() {
        for (int i = 1; i < textures.length; i++) {
            if (!loaded[i]) {
                textures[i].setImage(placeholder);
            }
        }
    }

    public static Texture2D placeholderTexture() {
        Texture2D tex = new Texture2D(placeholder);
        tex.setFiltering(210, 210);
        tex.setWrapping(241, 241);
        tex.setBlending(228);
        return tex;
    }

    public static void loadTextures() throws Exception {
        for (int i = 0; i < counts.length; i++) {
            // Only whether the data is empty matters here; tintPixels reads the same resource
            // again as its mask.
            byte[] data = ResourceLoader.readData(42 + i, 0);
            if (data.length == 0) {
                loaded[i] = false;
                textures[i] = placeholderTexture();
            } else {
                loaded[i] = true;
            }
        }
    }

    public static Image2D newImage2D(int width, int height, int format) {
        // Image2D takes the format first, so the argument order differs from this method's.
        return new Image2D(format, width, height);
    }

    /**
     * Requests every dirty slot first, so one loadRequested call loads them all; a second pass
     * then decodes each one. The dirty flag is cleared for every index, including slots that were
     * not dirty.
     */
    public static void flushTextures() throws Exception {
        ResourceLoader.loadRequested();
        for (int i = 0; i < dirty.length; i++) {
            if (dirty[i]) {
                ResourceLoader.request(2031642 + i, 1);
            }
        }

        ResourceLoader.loadRequested();
        for (int i = 0; i < dirty.length; i++) {
            if (dirty[i]) {
                GameCanvas.elapsedTicks++;
                int mask = fogColors[i];
                // A fogColors value of 4 selects RGBA (100); any other value selects RGB (99).
                int format = (mask == 4) ? 100 : 99;
                Image img = Image.createImage(
                        ResourceLoader.getData(2031642 + i), 0,
                        ResourceLoader.getData(2031642 + i).length
                );
                Image2D tex = new Image2D(format, img);
                textures[i].setImage(tex);
                ResourceLoader.unload(2031642 + i, 3);
            }
            dirty[i] = false;
        }
    }

    /**
     * Only direct children are visited. A mesh with id 0 keeps its texture; if no entry matches,
     * findTexture returns null and the texture is removed.
     */
    public static void applyTextures(Group scene) {
        for (int i = 0; i < scene.getChildCount(); i++) {
            Node child = scene.getChild(i);
            if (child instanceof Mesh) {
                Mesh mesh = (Mesh) child;
                int textureId = mesh.getVertexBuffer().getDefaultColor() & 0xFFFF;
                if (textureId > 0) {
                    Texture2D tex = findTexture(textureId, Level.levelIndex);
                    mesh.getAppearance(0).setTexture(0, tex);
                }
            }
        }
    }

    /**
     * First looks for an exact id. If none matches, it accepts an entry whose low 16 bits equal
     * the id and whose high 16 bits equal level+1. For example, counts value 131077 (0x20005)
     * serves id 5 when level is 1. Either match flags the slot dirty if it still shows the
     * placeholder.
     */
    private static Texture2D findTexture(int textureId, int level) {
        int i = counts.length;
        while (--i >= 0) {
            if (textureId == counts[i]) {
                if (textures[i].getImage() == placeholder) {
                    dirty[i] = true;
                }
                return textures[i];
            }
        }

        // Fall back to an entry whose upper 16 bits name the level (plus one)
        i = counts.length;
        while (--i >= 0) {
            if (textureId == counts[i] % 65536 && counts[i] / 65536 == level + 1) {
                if (textures[i].getImage() == placeholder) {
                    dirty[i] = true;
                }
                return textures[i];
            }
        }
        return null;
    }

    public static void applyColor(Group root, int stageIdx) throws Exception {
        // A negative index strips every direct mesh child to a plain Appearance and colour
        // 0x7A93AC. That also rewrites the id bits to 0x93AC (37804). Otherwise stageIdx must be
        // below colorCount.
        if (stageIdx < 0) {
            int i = root.getChildCount();
            while (--i >= 0) {
                Node child = root.getChild(i);
                if (child instanceof Mesh) {
                    Mesh mesh = (Mesh) child;
                    mesh.setAppearance(0, new Appearance());
                    mesh.getVertexBuffer().setDefaultColor(0x7A93AC);
                }
            }
            return;
        }
        applyTint(root, colorTints[stageIdx]);
    }

    public static void setSkin(Group g, int s) throws Exception {
        // s must be below skinCount.
        applyTint(g, skinIds[s]);
    }

    /**
     * Changes the image of the Texture2D already on the mesh, not the slot in textures, so each
     * mesh matching a loaded entry must already have a texture on unit 0; ensureTextures installs
     * one.
     */
    public static void clearTextures(Group scene) {
        for (int i = 0; i < scene.getChildCount(); i++) {
            Node child = scene.getChild(i);
            if (child instanceof Mesh) {
                Mesh mesh = (Mesh) child;
                int textureId = mesh.getVertexBuffer().getDefaultColor() & 0xFFFF;
                if (textureId > 0) {
                    int j = counts.length;
                    while (--j >= 0) {
                        if (textureId == counts[j] && loaded[j]) {
                            mesh.getAppearance(0).getTexture(0).setImage(placeholder);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * stageId is a tint code for tintPixels. Meshes matching a loaded entry get a freshly tinted
     * image on their existing texture; all other meshes fall back to findTexture, as in
     * applyTextures.
     */
    private static void applyTint(Group scene, int stageId) throws Exception {
        for (int i = 0; i < scene.getChildCount(); i++) {
            Node child = scene.getChild(i);
            if (child instanceof Mesh) {
                Mesh mesh = (Mesh) child;
                int textureId = mesh.getVertexBuffer().getDefaultColor() & 0xFFFF;
                if (textureId > 0) {
                    boolean fallback = true;
                    int j = counts.length;
                    while (--j >= 0) {
                        if (textureId == counts[j] && loaded[j]) {
                            ResourceLoader.loadRequested();
                            // The source image is loaded again only when a different table entry
                            // is needed.
                            if (j != sourceIndex) {
                                sourceImage = (Image) ResourceLoader.loadResource(2031642 + j, 0);
                                sourceIndex = j;
                            }
                            Image2D tinted = tintPixels(stageId, j);
                            mesh.getAppearance(0).getTexture(0).setImage(tinted);
                            fallback = false;
                            break;
                        }
                    }
                    if (fallback) {
                        Texture2D tex = findTexture(textureId, Level.levelIndex);
                        mesh.getAppearance(0).setTexture(0, tex);
                    }
                }
            }
        }
    }

    /**
     * Clears the tint cache, so the next applyTint reloads its source and reallocates the pixel
     * buffer.
     */
    public static void reset() {
        pixelBuffer = null;
        sourceImage = null;
        sourceIndex = -1;
        System.gc();
    }

    /**
     * Needs a source image of at least 128x128 and a mask of at least 2048 bytes, one bit per
     * pixel. Every call returns a new RGB Image2D.
     */
    private static Image2D tintPixels(int tint, int textureIdx) throws Exception {
        GameCanvas.elapsedTicks++;
        if (pixelBuffer == null) {
            pixelBuffer = new int[128 * 128];
        }
        sourceImage.getRGB(pixelBuffer, 0, 128, 0, 0, 128, 128);
        byte[] mask = ResourceLoader.readData(42 + textureIdx, 0);

        // Walks pixels from the end; each pixel uses the next bit of the mask byte
        int i = pixelBuffer.length;
        while (true) {
            int bit = 1;
            do {
                // Pixels run from last to first while the bit goes 1, 2, … 0x80. Pixel 16383
                // therefore uses bit 0 of mask[2047], and pixel 0 uses bit 7 of mask[0]. The
                // method returns once pixel 0 is done.
                if (--i < 0) {
                    return new Image2D(99, Image.createRGBImage(pixelBuffer, 128, 128, false));
                }
                if ((mask[i >> 3] & bit) > 0) {
                    int r = (pixelBuffer[i] >> 16) & 0xFF;
                    int g = (pixelBuffer[i] >> 8) & 0xFF;
                    int b = pixelBuffer[i] & 0xFF;

                    // Assignments run in order, so a later line can read a channel already
                    // overwritten. With (r,g,b) = (200,100,50), case 8 gives (100,200,100) and
                    // case 24 gives (50,50,50). Tint 3 and any code without a case leave the
                    // channels as they are.
                    switch (tint) {
                        case 0:
                            b = g;
                            break;
                        case 1:
                            g = b;
                            break;
                        case 2:
                            r = g;
                            g = b;
                            break;
                        case 4:
                            b = g;
                            g = r;
                            break;
                        case 5:
                            g = r;
                            break;
                        case 6:
                            r = g;
                            break;
                        case 7: {
                            int t = g;
                            g = r;
                            r = t;
                            break;
                        }
                        case 8:
                            b = g;
                            g = r;
                            r = b;
                            break;
                        case 9:
                            g = r;
                            r = b;
                            break;
                        case 10:
                            r = b;
                            break;
                        case 11: {
                            int t = b;
                            b = g;
                            g = r;
                            r = t;
                            break;
                        }
                        case 12:
                            b = r;
                            r = g;
                            g = b;
                            break;
                        case 13:
                            g = r;
                            r = b;
                            b = g;
                            break;
                        case 14:
                            r = b;
                            b = g;
                            break;
                        case 15: {
                            int t = b;
                            b = r;
                            r = t;
                            break;
                        }
                        case 16:
                            b = r;
                            r = g;
                            break;
                        case 17:
                            g = b;
                            b = r;
                            r = g;
                            break;
                        case 18:
                            r = b;
                            b = g;
                            g = r;
                            break;
                        case 19: {
                            int t = b;
                            b = r;
                            r = g;
                            g = t;
                            break;
                        }
                        case 20:
                            b = r;
                            break;
                        case 21:
                            g = b;
                            b = r;
                            break;
                        case 22:
                            r = g;
                            g = b;
                            b = r;
                            break;
                        case 23: {
                            int t = b;
                            b = g;
                            g = t;
                            break;
                        }
                        case 24:
                            g = b;
                            r = b;
                            break;
                        case 25:
                            b = g;
                            r = g;
                            break;
                        case 26:
                            b = r;
                            g = r;
                            break;
                        default:
                            break;
                    }
                    // The alpha byte is dropped here. Pixels outside the mask keep theirs, but
                    // createRGBImage with processAlpha false ignores alpha anyway.
                    pixelBuffer[i] = (r << 16) + (g << 8) + b;
                }
            } while ((bit = (bit << 1) & 0xFF) != 0);
        }
    }

    /**
     * Returns null if Loader yields nothing or no object's class is exactly World; a subclass does
     * not match. Otherwise it returns the World's last Group child.
     */
    public static Group loadGroup(byte[] data) throws IOException {
        GameCanvas.elapsedTicks++;
        Object3D[] objects = Loader.load(data, 0);
        if (objects == null) return null;

        World world = null;
        int i = objects.length;
        while (--i >= 0) {
            Class cls = objects[i].getClass();
            Class worldCls = worldClass;
            if (worldCls == null) {
                worldCls = worldClass = loadClass("javax.microedition.m3g.World");
            }
            if (cls == worldCls) {
                world = (World) objects[i];
                break;
            }
        }
        if (world == null) return null;

        Group group = null;
        i = world.getChildCount();
        while (--i >= 0) {
            Node child = world.getChild(i);
            if (child instanceof Group) {
                group = (Group) child;
                break;
            }
        }
        // The group is detached from the World, because an M3G node can have only one parent.
        world.removeChild(group);
        return group;
    }

    public static void ensureTextures(Group scene) throws Exception {
        for (int i = 0; i < scene.getChildCount(); i++) {
            Node child = scene.getChild(i);
            if (child instanceof Mesh) {
                Mesh mesh = (Mesh) child;
                int textureId = mesh.getVertexBuffer().getDefaultColor() & 0xFFFF;
                if (textureId > 0) {
                    int j = counts.length;
                    while (--j >= 0) {
                        // The loop ends with j at -1 when no loaded entry matches, so the check
                        // below means a match was found.
                        if (textureId != counts[j] || !loaded[j]) {
                            continue;
                        }
                        break;
                    }
                    if (j >= 0) {
                        // Gives a matching mesh a placeholder texture if it has none, so
                        // clearTextures and applyTint can later call setImage on it.
                        if (mesh.getAppearance(0).getTexture(0) == null) {
                            Texture2D tex = new Texture2D(placeholder);
                            tex.setFiltering(210, 210);
                            tex.setWrapping(240, 240);
                            tex.setBlending(228);
                            mesh.getAppearance(0).setTexture(0, tex);
                        }
                    }
                }
            }
        }
    }

    /**
     * rgbData must hold w*h pixels in row-major order. Each row is filled from its right end,
     * giving R,G,B (then A for RGBA) per pixel. For example, with w=2 and RGB, the pixel at x=1
     * takes bytes 3–5 and the pixel at x=0 takes bytes 0–2.
     */
    public static void fillImage(Image2D img, int[] rgbData) {
        int w = img.getWidth();
        int h = img.getHeight();
        int format = img.getFormat();
        int stride = (format == 100 ? 4 : 3) * w;
        byte[] row = new byte[4 * w];

        int y = h;
        while (--y >= 0) {
            int idx = stride - 1;
            int x = w;
            int rowStart = y * w;
            while (--x >= 0) {
                int rgb = rgbData[x + rowStart];
                if (format == 100) {
                    row[idx--] = (byte) ((rgb >> 24) & 0xFF);
                }
                row[idx--] = (byte) (rgb & 0xFF);
                row[idx--] = (byte) ((rgb >> 8) & 0xFF);
                row[idx--] = (byte) ((rgb >> 16) & 0xFF);
            }
            img.set(0, y, w, 1, row);
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked error, so loadGroup need not
     * declare it.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
