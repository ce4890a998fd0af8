import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;

public final class Level implements GameData, ImageKeys {
    /** The level's model sectors. */
    private Vector sectors = new Vector();
    /** The level's waypoints. */
    public Waypoint[] waypoints;
    /** The level's checkpoints. */
    public Waypoint[] checkpoints;

    /** The pixel width of the background image strip. */
    private int stripWidth;

    /**
     * Level boundaries (rectangular area), taken from the predefined bounds
     * table while the sectors are linked.
     */
    public float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

    /** The background strip image. */
    private static Image stripImage;
    /** A level-specific image loaded along with the background. */
    public Image mapImage;
    /** The index of the loaded level. */
    public static int levelIndex;
    /** The currently loaded level, or null. */
    public static Level current;

    /** The sector containing the camera, or null. */
    public Sector currentSector = null;

    /**
     * Hides the constructor.
     */
    private Level() {
    }

    /**
     * Creates and loads a new level instance to be used for the session.
     * 
     * @param  index          the level index
     * @return                the new Level instance
     * @throws Exception      if the level could not be loaded
     */
    public static Level load(int index) throws Exception {
        // current is set before init runs, so code called during init sees this instance. If init
        // throws, current still refers to the partly initialized level.
        current = new Level();
        // levelIndex must be set before init, because init, buildPaths and the Sector constructor
        // read it statically.
        Level.levelIndex = index;
        current.init();
        return current;
    }

    /**
     * This is valid only after loadData, and only for levels 0 to 5.
     */
    public static int sectorCount(int level) {
        return sectorRecords[level].size();
    }

    // ==========================================================================
    // Internal implementation.
    // ==========================================================================

    // Per-level sector records, sector links, waypoints and checkpoints.
    private static Vector[] sectorRecords = new Vector[6];
    private static Vector[] sectorLinks = new Vector[6];
    private static float[][][] waypointData = new float[6][][];
    private static float[][][] checkpointData = new float[6][][];

    /**
     * Loads all static data for all levels. Must be called before any level
     * is loaded.
     */
    public static void loadData() throws Exception {
        // Read the data for all the levels.
        for (int levelIndex = 0; levelIndex < 6; levelIndex++) {
            // Level n reads resource 327762 + n.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getData(327762 + levelIndex)));
            Vector records = new Vector();
            Vector links = new Vector();

            // Read the sector and link records until a non-zero integer. If the
            // terminating value is 1, a set of waypoints follows; a following
            // value of 2 marks a set of checkpoints.
            int marker;
            // Each sector record starts with a 0 marker, followed by the model index, the sector
            // index, 14 floats, a link count and that many link ints. The first non-zero marker
            // ends the list.
            while ((marker = input.readInt()) == 0) {
                // Slot 0 holds the model index, slots 1 to 14 hold the floats and slot 15 holds
                // the sector index. The Sector constructor relies on this layout.
                float[] record = new float[16];
                
                // Model index.
                record[0] = input.readInt();
                
                // Sector index.
                record[15] = input.readInt();
                
                // Position, rotation axis and angle, scale and bounds.
                for (int i = 1; i < 15; i++) {
                    record[i] = input.readFloat();
                }
                
                records.addElement(record);
                
                // Link count and link record numbers.
                int count = input.readInt();
                // A count of 0 or less still stores an empty array, so links stays aligned with
                // records.
                if (count > 0) {
                    int[] recordLinks = new int[count];
                    
                    for (int i = 0; i < recordLinks.length; i++) {
                        recordLinks[i] = input.readInt();
                    }
                    
                    links.addElement(recordLinks);
                } else {
                    links.addElement(new int[0]);
                }
            }
            sectorRecords[levelIndex] = records;
            sectorLinks[levelIndex] = links;
            
            // Waypoints record: waypoint count and waypoints {x, (unused), y}.
            if (marker == 1) {
                int count = input.readInt();
                // The middle float is discarded. The third slot is filled later by buildPaths.
                waypointData[levelIndex] = new float[count][3];
                for (int i = 0; i < count; i++) {
                    waypointData[levelIndex][i][0] = input.readFloat();
                    input.readFloat();
                    waypointData[levelIndex][i][1] = input.readFloat();
                }
            }
            
            // Checkpoints record (optional): checkpoint count and checkpoints {x, (unused), y}.
            if ((marker = input.readInt()) == 2) {
                int count = input.readInt();
                checkpointData[levelIndex] = new float[count][2];
                for (int i = 0; i < count; i++) {
                    checkpointData[levelIndex][i][0] = input.readFloat();
                    input.readFloat();
                    checkpointData[levelIndex][i][1] = input.readFloat();
                }
            }
            input.close();
        }
    }

    /**
     * Initialize and load level. Called by Level.load(int index).
     * 
     * @throws Exception if loading fails
     */
    private void init()
        throws Exception
    {
        Particle.applyTexture(levelIndex);
        ResourceLoader.loadRequested();

        stripImage = (Image)ResourceLoader.loadResource(65610 + GameData.skyStrips[Level.levelIndex], 0);

        // Blend the background strip toward the level's fog color.
        if (GameData.fogColors[Level.levelIndex] != -1) {
            int width = stripImage.getWidth();
            int height = stripImage.getHeight();
            int[] pixels = new int[width * height];
            stripImage.getRGB(pixels, 0, width, 0, 0, width, height);
            // The reference is dropped before the blended copy is allocated.
            stripImage = null;
    
            int r = (GameData.fogColors[Level.levelIndex] & 0xff0000) >> 16;
            int g = (GameData.fogColors[Level.levelIndex] & 0xff00) >> 8;
            int b = GameData.fogColors[Level.levelIndex] & 0xff;
    
            for (int y = height; y-- > 0;) {
                int offset = y * width;
                // Each row's weight depends on its distance from row 100. At row 100, diff is 0
                // and p1 is 0, so the row becomes pure fog color. From row 148 down, or row 52 up,
                // diff is capped at 32 and p1 = 255*1024/2304 = 113, so the original pixel keeps
                // about 113/255 of its color.
                int diff = ((int)(Math.abs(y - 100) / 1.5f));
                if (diff > 32) diff = 32;
    
                int p1 = 255 * (diff * diff) / (48 * 48);
                int p2 = 255 - p1;
                for (int x = width; x-- > 0;) {
                    int pixel = pixels[offset + x];
                    int pr = (pixel & 0xff0000) >> 16;
                    int pg = (pixel & 0xff00) >> 8;
                    int pb = pixel & 0xff;
    
                    // The weights p1 and p2 sum to 255 and the result is shifted right by 8, so a
                    // channel peaks at 255*255 >> 8 = 254 and never spills into the next byte.
                    pr = (pr * p1 + r * p2) >> 8;
                    pg = (pg * p1 + g * p2) >> 8;
                    pb = (pb * p1 + b * p2) >> 8;
    
                    // The alpha byte stays 0. The image is created with processAlpha false, so
                    // every pixel is drawn opaque.
                    pixels[offset + x] = (pr << 16) + (pg << 8) + pb;
                }
            }
            stripImage = Image.createRGBImage(pixels, width, height, false);
        }

        // Create and attach the model sectors.
        mapImage = (Image)ResourceLoader.loadResource(327756 + GameData.mapIndices[Level.levelIndex], 0);
        ResourceLoader.loadRequested();
        Vector records = sectorRecords[Level.levelIndex];
        Vector links = sectorLinks[Level.levelIndex];

        for (int i = 0; i < records.size(); i++) {
            float[] data = (float[])records.elementAt(i);
            sectors.addElement(new Sector(SegmentModel.get((int)data[0]), data, (int)data[15]));
        }

        // Connect the sectors using the link records.
        for (int i = sectors.size(); i-- > 0;) {
            Sector sector = (Sector)sectors.elementAt(i);
            
            // Level boundaries come from a predefined table.
            minX = GameData.bounds[Level.levelIndex][0];
            minY = GameData.bounds[Level.levelIndex][1];
            maxX = GameData.bounds[Level.levelIndex][2];
            maxY = GameData.bounds[Level.levelIndex][3];

            // Element i of links belongs to sector i, because sectors were added in record order.
            int[] linkData = (int[])links.elementAt(i);
            for (int k = linkData.length; k-- > 0;) {
                // Link values are matched against each sector's record index, not its position. A
                // value that matches no sector adds nothing, and for duplicate indices the highest
                // position wins.
                int recordIndex = linkData[k];

                for (int j = sectors.size(); j-- > 0;) {
                    Sector linked = (Sector)sectors.elementAt(j);

                    if (linked.index == recordIndex) {
                        sector.neighbors.addElement(linked);
                        break;
                    }
                }
            }
        }

        // Build the waypoints and checkpoints, then the sector edges.
        buildPaths();
        for (int i = sectors.size(); i-- > 0;) {
            Sector sector = (Sector)sectors.elementAt(i);
            // Sectors without surfaces return from their constructor before an outline is stored,
            // so build must not run for them.
            if (! sector.noSurfaces) {
                sector.build();
            }
        }

        // Create and assign default rendering properties to the level.
        Background background = new Background();
        // With color clearing off, the 3D pass keeps the colors already in the target, so the
        // strip drawn by drawBackground shows behind the scene.
        background.setColorClearEnable(false);
        this.stripWidth = Level.stripImage.getWidth();

        GameCanvas.world.setBackground(background);
    }

    /**
     * Releases all level resources.
     */
    public final void release() {
        for (int i = sectors.size(); i-- > 0;) {
            Sector sector = (Sector)sectors.elementAt(i);
            sector.release();
        }
        sectors.removeAllElements();
        
        waypoints = null;
        checkpoints = null;

        // Clear the current level.
        Level.current = null;

        System.gc();
    }

    /**
     * Waypoints are visited from last to first. The last waypoint's direction runs from waypoint 0
     * to it, which closes the loop. Every other waypoint i gets the vector from waypoint i + 1 to
     * waypoint i.
     */
    private void buildPaths() {
        // Retrieve the waypoint data and initialize the waypoints.
        waypoints = new Waypoint[waypointData[Level.levelIndex].length];
        // At least one waypoint is required, because index 0 is read unconditionally.
        float lastX = waypointData[Level.levelIndex][0][0];
        float lastY = waypointData[Level.levelIndex][0][1];

        for (int i = waypoints.length; i-- > 0;) {
            float dx = (waypointData[Level.levelIndex][i][0] - lastX);
            float dy = (waypointData[Level.levelIndex][i][1] - lastY);
            Surface surface;
            
            // Waypoint coordinates are multiplied by 32 and truncated to the integer coordinates
            // that surfaces use.
            if ((surface = findSurface((int)(waypointData[Level.levelIndex][i][0] * 32), (int)(waypointData[Level.levelIndex][i][1] * 32), null)) != null) {
                // The third value grows as the segment direction turns away from
                // the direction given by the surface's plane (0 over no surface).
                float d = (float)Math.sqrt(dx * dx + dy * dy);
                waypointData[Level.levelIndex][i][2] = (dx * surface.plane[0] + dy * surface.plane[2]) / d;
                // This maps the direction cosine c to (500 - 500c)^2. For example, c = 1 gives 0,
                // c = 0 gives 250000 and c = -1 gives 1000000. The square keeps the value
                // non-negative.
                waypointData[Level.levelIndex][i][2] = 500.0f - waypointData[Level.levelIndex][i][2] * 500.0f;
                waypointData[Level.levelIndex][i][2] *= waypointData[Level.levelIndex][i][2];
            }

            waypoints[i] = new Waypoint(waypointData[Level.levelIndex][i][0], waypointData[Level.levelIndex][i][1], dx, dy, waypointData[Level.levelIndex][i][2]);
            lastX = waypointData[Level.levelIndex][i][0];
            lastY = waypointData[Level.levelIndex][i][1];
        }

        // Retrieve the checkpoint data and initialize the checkpoint waypoints.
        checkpoints = new Waypoint[checkpointData[Level.levelIndex] == null ? 0 : checkpointData[Level.levelIndex].length];
        for (int i = checkpoints.length; i-- > 0;) {
            float px = checkpointData[Level.levelIndex][i][0];
            float py = checkpointData[Level.levelIndex][i][1];
            int index = -1;
            float distance = Integer.MAX_VALUE;

            // Locate the closest waypoint, and use the direction vector as the checkpoint direction.
            for (int j = waypoints.length; j-- > 0;) {
                float newDistance = waypoints[j].distanceTo(px, py);
                // Because the comparison is strict, a tie keeps the highest-index waypoint found
                // first.
                if (distance > newDistance) {
                    distance = newDistance;
                    index = j;
                }
            }
            
            // A checkpoint takes the direction of its nearest waypoint and a third value of 0.
            checkpoints[i] = new Waypoint(checkpointData[Level.levelIndex][i][0], checkpointData[Level.levelIndex][i][1], waypoints[index].dirX, waypoints[index].dirZ, 0.0f);
        }
    }

    public final void drawBackground(Graphics g) {
        // Scroll the strip by the camera yaw, 320 pixels per 90 degrees.
        int offset = (int)((((ChaseCamera.active.yaw + 360.0f) % 360.0f) * 320.0f) / 90.0f);
        // x falls in 0..width-1. The draw at x - stripWidth fills the gap at the left edge, and
        // the loop tiles rightward past pixel 320.
        int x = (int)(offset % Level.stripImage.getWidth());
        g.setClip(0, 0, 320, 240);
        g.drawImage(Level.stripImage, x - stripWidth, 0, Graphics.TOP | Graphics.LEFT);
        for (; x < 320; x += stripWidth) {
            g.drawImage(Level.stripImage, x, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Locate the first surface that contains the given (x, y) position, first
     * starting with the given sector (if provided), followed by the remaining
     * sectors.
     *
     * @param  x       the x-coordinate of the point to test
     * @param  y       the y-coordinate of the point to test
     * @param  sector  the Sector whose surfaces to evaluate first
     * @return         the surface whose boundaries contain the given position,
     *                 or null if no surface was found
     */
    public final Surface findSurface(int x, int y, Sector sector) {
        // Test the given sector first for the surface, as it most likely contains it.
        Surface surface;
        // On a miss, the scan below tests this sector again.
        if (sector != null) {
            if (x > sector.minX && x < sector.maxX && y > sector.minY && y < sector.maxY) {
                if ((surface = sector.findSurface(x, y)) != null) {
                    return surface;
                }
            }
        }
    
        // Test all the remaining sectors in the level.
        for (int i = sectors.size(); i-- > 0;) {
            if ((surface = ((Sector)sectors.elementAt(i)).findSurface(x, y)) != null)
                return surface;
        }
        
        return null;
    }

    /**
     * Updates the current sector from a point behind the camera position and
     * stages its neighbors for rendering. The current sector is kept while the
     * point stays within it.
     */
    public final void updateCurrentSector() {
        float x = ChaseCamera.active.posX;
        float y = ChaseCamera.active.posZ;
        float heading = ChaseCamera.active.sinYaw;
        float face = ChaseCamera.active.cosYaw;

        // The sampled point lies 50 units behind the camera along its yaw.
        x -= (heading * 50);
        y -= (face * 50);

        // Unstage the current sector.
        if (currentSector != null && ! currentSector.contains(x, y)) {
            currentSector = null;
        }

        // Locate the sector to stage.
        if (currentSector == null) {
            // A full rescan hides every sector first. When several sectors contain the point, the
            // one with the lowest index is kept.
            for (int i = sectors.size(); i-- > 0;) {
                Sector sector = (Sector)sectors.elementAt(i);
                
                // Hide every sector.
                sector.group.setRenderingEnable(false);
                if (sector.contains(x, y) && ! sector.noSurfaces) {
                    currentSector = sector;
                }
            }
        }
        // If the point is in no sector, every sector stays hidden.
        if (currentSector == null) {
            return;
        }

        // Stage all neighboring sectors.
        for (int i = currentSector.neighbors.size(); i-- > 0;) {
            Sector neighbor = (Sector)currentSector.neighbors.elementAt(i);
            neighbor.update(x, y, heading, face);
        }
    }

    /**
     * This throws when the level has no sectors.
     */
    public final Sector firstSector() {
        return (Sector)sectors.elementAt(0);
    }

    public final void placeSectors(boolean wire) {
        for (int i = sectors.size(); i-- > 0;) {
            Sector sector = (Sector)sectors.elementAt(i);
            // Each group is moved to the first waypoint's x and z at height 0, or back to the
            // offset saved when the sector was built.
            if (wire) {
                // Move every sector to the first waypoint.
                sector.group.setTranslation(waypoints[0].x, 0, waypoints[0].z);
            } else {
                // Restore the sector's original position.
                sector.group.setTranslation(sector.offset[0], sector.offset[1], sector.offset[2]);
            }
        }
    }

    public final void applyTextures() {
        for (int i = sectors.size(); i-- > 0;) {
            Sector sector = (Sector)sectors.elementAt(i);
            SceneTextures.applyTextures(sector.group);
        }
    }
}
