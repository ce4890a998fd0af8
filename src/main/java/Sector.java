import java.util.Vector;

import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class Sector implements GameData {

    /** The corner points of the bounding rectangle of the sector. */
    public int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -2147483647, maxY = -2147483647;

    /** The surfaces contained within the sector. */
    private Surface[] surfaces;
    /** The grid of surfaces by quadrant of the sector. */
    private Surface[][][] grid;
    /** The width of the sector, in grid coordinates. */
    private int gridWidthCells;
    /** The height of the sector, in grid coordinates. */
    private int gridHeightCells;
    /** The x-coordinate of the lower left corner of the sector, in grid coordinates. */
    private int originX;
    /** The y-coordinate of the lower left corner of the sector, in grid coordinates. */
    private int originY;
    /** The number of columns in the sector grid. */
    private int columns;
    /** The number of rows in the sector grid. */
    private int rows;

    /**
     * These are open world bounds used by contains. They are separate from the integer surface
     * bounds used for grid lookup.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;

    /** The 3-d group representing the sector model. */
    public Group group;
    /** The index of the sector, from the sector record. */
    public int index;
    /** The list of neighboring sectors. */
    public Vector neighbors;
    public boolean noSurfaces;

    /** The sector transform. */
    private Transform transform;
    /** The edges for the sector. */
    private Edge[] edges;
    /** The outline vertices for the base sector model. */
    private float[][] outline;
    /** The original offset of the sector. */
    public float[] offset = new float[4];
    /**
     * All sectors share this scratch vector, so calls to build must not overlap.
     */
    private static float[] tmp;

    /** The smallest edge distance accepted by nearestEdgeNormal. */
    public static float bestDistance;

    static {
        Sector.tmp = new float[4];
    }

    public Sector(SegmentModel model, float[] source, int index) {
        this.columns = 0;
        this.rows = 0;
        this.neighbors = new Vector();

        // Count the created sector.
        GameCanvas.elapsedTicks++;

        this.index = index;
        // Each sector attaches its own group to the world, because an M3G node can have only one
        // parent.
        group = SceneTextures.copyGroup(model.group);

        if (GameData.fogColors[Level.levelIndex] != -1) {
            // One Fog is shared by all meshes of this sector and applied to appearance 0 of each
            // mesh.
            Fog fog = new Fog();
            fog.setMode(Fog.LINEAR);
            fog.setColor(GameData.fogColors[Level.levelIndex]);
            fog.setLinear(0, 400);

            for (int i = group.getChildCount(); i-- > 0;) {
                Node node = group.getChild(i);
                if (node instanceof Mesh) {
                    Mesh mesh = (Mesh)node;
                    mesh.getAppearance(0).setFog(fog);
                }
            }
        } else {
            for (int i = group.getChildCount(); i-- > 0;) {
                Node node = group.getChild(i);
                if (node instanceof Mesh) {
                    Mesh mesh = (Mesh)node;
                    mesh.getAppearance(0).setFog(null);
                }
            }
        }

        GameCanvas.world.addChild(group);
        group.setTranslation(source[1], source[2], source[3]);
        offset[0] = source[1];
        offset[1] = source[2];
        offset[2] = source[3];

        // The record angle is in radians and is negated into degrees, so 3.14159 becomes -180. A
        // zero axis skips rotation, because M3G rejects a zero axis with a non-zero angle.
        if (source[4] != 0.0f || source[5] != 0.0f || source[6] != 0.0f) {
            group.setOrientation(-(float)(source[7] * 180.0f / 3.141592653589793), source[4], source[5], source[6]);
        }
        group.setScale(source[8], source[8], source[8]);

        // Create the transform for the placement of segments.
        transform = new Transform();
        transform.postTranslate(source[1], source[2], source[3]);
        if (source[4] != 0.0f || source[5] != 0.0f || source[6] != 0.0f) {
            transform.postRotate(-(float)(source[7] * 180.0f / 3.141592653589793), source[4], source[5], source[6]);
        }
        transform.postScale(source[8], source[8], source[8]);

        // Retrieve the boundary rectangle of the sector.
        this.left = source[9];
        this.top = source[14];
        this.right = source[12];
        this.bottom = source[11];
        // When this is true, surfaces, grid, outline and edges all stay null. findSurface checks
        // this flag before using them.
        this.noSurfaces = (model.matrices == null);
        if (model.matrices == null) {
            return;
        }

        // Retrieve the surface records and construct surface data.
        int maxWidth = -2147483647;
        int maxHeight = -2147483647;
        int length = model.matrices.length;
        this.surfaces = new Surface[length];
        for (int i = 0; i < length; i++) {
            this.surfaces[i] = new Surface(model.matrices[i], transform, this);

            // Grow the boundaries of the sector to include this surface.
            if (this.surfaces[i].minX < this.minX) this.minX = this.surfaces[i].minX;
            if (this.surfaces[i].minY < this.minY) this.minY = this.surfaces[i].minY;
            if (this.surfaces[i].maxX > this.maxX) this.maxX = this.surfaces[i].maxX;
            if (this.surfaces[i].maxY > this.maxY) this.maxY = this.surfaces[i].maxY;

            // Calculate the maximum width and height across all the surfaces.
            if ((this.surfaces[i].maxX - this.surfaces[i].minX) > maxWidth) {
                maxWidth = this.surfaces[i].maxX - this.surfaces[i].minX;
            }
            if ((this.surfaces[i].maxY - this.surfaces[i].minY) > maxHeight) {
                maxHeight = this.surfaces[i].maxY - this.surfaces[i].minY;
            }
        }

        // Determine the number of quadrants that the sector should be split into given the maximum dimensions of the contained surfaces.
        this.originX = this.minX;
        this.originY = this.minY;
        this.gridWidthCells = this.maxX - this.minX + 1;
        this.gridHeightCells = this.maxY - this.minY + 1;
        // A cell is at least as wide as the largest surface. For example, a span of 1000 with a
        // widest surface of 300 gives 3 columns. maxWidth and maxHeight must be above 0.
        this.columns = (this.gridWidthCells / maxWidth);
        this.rows = (this.gridHeightCells / maxHeight);
        if (this.columns == 0) this.columns = 1;
        if (this.rows == 0) this.rows = 1;

        // Construct the sector grid of surfaces by quadrant.
        this.grid = new Surface[this.columns][this.rows][];
        Vector sector = new Vector();
        for (int h = 0; h < this.rows; h++) {
            int y1 = this.minY + ((this.gridHeightCells * h) / this.rows);
            int y2 = ((h + 1) == this.rows) ? this.maxY : (this.minY + ((this.gridHeightCells * (h + 1)) / this.rows));
            for (int w = 0; w < this.columns; w++) {
                sector.removeAllElements();

                int x1 = this.minX + ((this.gridWidthCells * w) / this.columns);
                int x2 = ((w + 1) == this.columns) ? this.maxX : (this.minX + ((this.gridWidthCells * (w + 1)) / this.columns));
                for (int i = this.surfaces.length; i-- > 0;) {
                    if (this.surfaces[i].overlaps(x1, y1, x2, y2)) {
                        sector.addElement(this.surfaces[i]);
                    }
                }

                this.grid[w][h] = new Surface[sector.size()];
                for (int k = sector.size(); k-- > 0;) {
                    this.grid[w][h][k] = (Surface)sector.elementAt(k);
                }
            }
        }

        this.outline = model.points;
    }

    public final void build() {
        this.edges = new Edge[this.outline.length];

        // Start from the transformed first outline point.
        Sector.tmp[0] = this.outline[0][0];
        Sector.tmp[1] = 0.0f;
        Sector.tmp[2] = this.outline[0][1];
        Sector.tmp[3] = 1.0f;
        this.transform.transform(Sector.tmp);
        float ox = Sector.tmp[0];
        float oy = Sector.tmp[2];
        for (int i = this.outline.length; i-- > 0;) {
            Sector.tmp[0] = this.outline[i][0];
            Sector.tmp[1] = 0.0f;
            Sector.tmp[2] = this.outline[i][1];
            Sector.tmp[3] = 1.0f;
            this.transform.transform(Sector.tmp);
            this.edges[i] = new Edge(ox, oy, Sector.tmp[0], Sector.tmp[2], this.neighbors);
            ox = Sector.tmp[0];
            oy = Sector.tmp[2];
        }

        // Release the outline.
        this.outline = null;
        this.transform = null;
    }

    public final void release() {
        this.surfaces = null;
        this.grid = null;

        GameCanvas.world.removeChild(this.group);
        this.group = null;
    }

    /**
     * Checks if the given position overlaps with the sector.
     *
     * @param x the x-coordinate of the point to test
     * @param y the y-coordinate of the point to test
     * @return true if the point overlaps the sector, false otherwise
     */
    public final boolean contains(float x, float y) {
        // The test is strict, so a point on the border belongs to no sector.
        if (x > this.left && x < this.right && y > this.top && y < this.bottom) {
            return true;
        }
        return false;
    }

    public final Surface findSurface(int x, int y) {
        if (noSurfaces) {
            return null;
        }

        // These bounds are inclusive, while the check in Level.findSurface is strict.
        if (x < minX || x > maxX || y < minY || y > maxY) {
            return null;
        }

        // Test the surfaces of the grid quadrant containing the point.
        int cols = (x - this.originX) * this.columns / this.gridWidthCells;
        int rows = (y - this.originY) * this.rows / this.gridHeightCells;
        Surface[] list = this.grid[cols][rows];

        // Locate the surface within the list.
        for (int i = list.length; i-- > 0;) {
            Surface surface = list[i];
            if (surface.minX > x || surface.maxX < x || surface.minY > y || surface.maxY < y)
                continue;
            if (surface.contains(x, y)) return surface;
        }
        return null;
    }

    /**
     * Adjusts this sector's rendering state based on the given position. If the
     * position is within or near the sector's frustum, it is enabled for
     * rendering; otherwise, it is disabled.
     *
     * @param x the x-coordinate of the viewport position
     * @param y the y-coordinate of the viewport position
     * @param heading the x-component of the viewport's direction vector
     * @param face the y-component of the viewport's direction vector
     */
    public final void update(float x, float y, float heading, float face) {
        if (this.contains(x, y)) {
            this.group.setRenderingEnable(true);
            return;
        }
        this.group.setRenderingEnable(false);

        // Test each corner of the sector's boundary rectangle against the viewport's direction.
        float ax = this.left - x;
        float ay = this.top - y;
        float ap = ax * heading + ay * face;
        boolean crossed = false;
        int sides = 0;
        float bx;
        float by;
        float bp;

        if (ap > 0) {
            // A corner ahead, within 45 degrees of the view direction and nearer than 1200, is visible.
            if ((ax * face - ay * heading) < (ap) && (ax * face - ay * heading) > (-ap) && ap < 1200) {
                group.setRenderingEnable(true);
                return;
            }
            crossed = true;
            // Bit 1 or bit 2 records which side of the view line an ahead corner lies on.
            sides = ((ax * face - ay * heading) > 0) ? 1 : 2;
        }

        bx = this.right - x;
        // This pairs right with top. The corners are tested in the order left-top, right-top,
        // right-bottom, left-bottom.
        bp = bx * heading + ay * face;
        if (bp > 0) {
            if ((bx * face - ay * heading) < (bp) && (bx * face - ay * heading) > (-bp) && bp < 1200) {
                group.setRenderingEnable(true);
                return;
            }
            crossed = true;
            sides = (sides | (((bx * face - ay * heading) > 0) ? 1 : 2));
        }

        by = this.bottom - y;
        bp = bx * heading + by * face;
        if (bp > 0) {
            if ((bx * face - by * heading) < (bp) && (bx * face - by * heading) > (-bp) && bp < 1200) {
                group.setRenderingEnable(true);
                return;
            }
            crossed = true;
            sides = (sides | (((bx * face - by * heading) > 0) ? 1 : 2));
        }

        ap = ax * heading + by * face;
        if (ap > 0) {
            if ((ax * face - by * heading) < (ap) && (ax * face - by * heading) > (-ap) && ap < 1200) {
                group.setRenderingEnable(true);
                return;
            }
            crossed = true;
            sides = (sides | (((ax * face - by * heading) > 0) ? 1 : 2));
        }

        // Corners ahead on both sides of the view direction: the sector spans the view.
        if (crossed && sides == (1 | 2)) {
            group.setRenderingEnable(true);
        }
    }

    /**
     * bestDistance is only ever lowered here. Across calls over several sectors, a normal is
     * returned only when an edge beats the best distance found so far. Only distances from -1 to
     * Kart.width / 2 count.
     */
    public final float[] nearestEdgeNormal(float x, float y) {
        Edge edge = null;
        for (int i = this.edges.length; i-- > 0;) {
            float distance = this.edges[i].distance(x, y);

            if (distance < -1.0f || distance > (Kart.width / 2.0f)) {
                continue;
            }

            if (distance < Sector.bestDistance) {
                edge = this.edges[i];
                Sector.bestDistance = distance;
            }
        }

        if (edge == null) {
            return null;
        }

        return edge.normal;
    }
}
