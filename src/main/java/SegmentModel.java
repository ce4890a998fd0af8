import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * A track segment loaded from two consecutive resources: collision data
 * followed by the M3G scene.
 */
public final class SegmentModel implements GameData, ImageKeys {

	/** The M3G scene group for this segment. */
	public Group group;

	/** Collision data: length x 12 (three vectors of x, y, z, 1). */
	public float[][] matrices;

	/** Point data: length x 2. */
	public float[][] points;

	/**
	 * One slot per GameData.ids entry; get returns segments[i] for ids[i]. The slots stay null
	 * until loadAll runs.
	 */
	private static SegmentModel[] segments = new SegmentModel[GameData.ids.length];

	/**
	 * Loads a segment from its resource IDs.
	 * <p>
	 * Reads collision data from resource {@code ID} via {@link ResourceLoader#getData},
	 * then loads the scene from resource {@code ID + 1} via {@link Loader#load}.
	 * </p>
	 *
	 * @param ID resource ID of the collision data
	 * @throws IOException if the resource cannot be read
	 */
	private SegmentModel(int ID) throws Exception {

		// Parse collision data.
		byte[] data = ResourceLoader.getData(ID);
		ResourceLoader.unload(ID, 3);

		// An empty collision resource leaves matrices and points null.
		if (data.length > 0) {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

			// Each entry holds three x, y, z vectors with w set to 1.
			matrices = new float[stream.readInt()][12];
			for (int j = 0; j < matrices.length; j++) {
				for (int i = 0; i < 3; i++) {
					matrices[j][(i << 2) + 0] = stream.readFloat();
					matrices[j][(i << 2) + 1] = stream.readFloat();
					matrices[j][(i << 2) + 2] = stream.readFloat();
					// w is 1 at indices 3, 7 and 11 of each entry.
					matrices[j][(i << 2) + 3] = 1f;
				}
			}

			points = new float[stream.readInt()][2];
			for (int i = 0; i < points.length; i++) {
				points[i][0] = stream.readFloat();
				points[i][1] = stream.readFloat();
			}

			stream.close();
		}

		// Load the scene for this segment.
		GameCanvas.elapsedTicks++;
		// The scene is parsed from the bytes of the next resource, starting at offset 0.
		group = findWorld(Loader.load(ResourceLoader.getData(ID + 1), 0));
		ResourceLoader.unload(ID + 1, 3);
	}

	/**
	 * Initializes all segments.
	 */
	public static void loadAll() throws Exception {
		// Requests and loads the group first, so getData in each constructor finds its data.
		ResourceLoader.requestGroup(5177545, 3);
		ResourceLoader.loadRequested();
		for (int i = 0; i < GameData.ids.length; i++) {
			// Segment i reads collision data from base + 2i and its scene from base + 2i + 1.
			segments[i] = new SegmentModel(5177545 + (i * 2));
		}
	}

	/**
	 * Finds the last World in the objects array returned by {@code Loader.load}
	 * and returns its Group child.
	 *
	 * @param objs loaded objects from the binary track resource
	 * @return the Group found in a World, or null
	 */
	private static Group findWorld(Object3D[] objs) {
		// Searches from the end, so the last World wins. Without one the group is null.
		for (int i = objs.length; --i > -1;) {
			if (objs[i] instanceof World) {
				return findChildGroup((World)objs[i]);
			}
		}
		return null;
	}

	/**
	 * Finds the last Group child of a node.
	 *
	 * @param world the group to search
	 * @return the last Group child, or null
	 */
	private static Group findChildGroup(Group world) {
		// Checks direct children only, last first.
		for (int i = world.getChildCount(); --i > -1;) {
			Node group = world.getChild(i);
			if (group instanceof Group) {
				return (Group)group;
			}
		}
		return null;
	}

	/**
	 * Returns the segment with the given resource ID.
	 *
	 * @param ID resource ID of the segment
	 * @return the preloaded segment
	 * @throws Exception if the segment ID is not found
	 */
	public static SegmentModel get(int ID) throws Exception {
		for (int i = GameData.ids.length; --i > -1;) {
			if (GameData.ids[i] == ID) {
				return segments[i];
			}
		}
		// An ID not listed in GameData.ids throws IOException.
		throw new IOException("Can't find segment: " + ID);
	}
}
