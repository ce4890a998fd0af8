import java.util.Vector;

/** One wall of a sector outline (world x, z); a seam into a linked sector is open. */
public final class Edge {
	/** Unit normal pointing into the sector. */
	public float[] normal = new float[2];
	private float ox, oy, dx, dy, lengthSq;
	private boolean open;

	public Edge(float ox, float oy, float x, float y, Vector neighbors) {
		this.ox = ox;
		this.oy = oy;
		dx = x - ox;
		dy = y - oy;
		lengthSq = dx * dx + dy * dy;
		float len = (float) Math.sqrt(lengthSq);
		normal[0] = -dy / len;
		normal[1] = dx / len;
		// Just outside the middle of a seam lies the surface of a linked sector
		x = ox + dx / 2 - normal[0];
		y = oy + dy / 2 - normal[1];
		for (int i = neighbors.size(); --i >= 0;)
			if (((Sector) neighbors.elementAt(i)).findSurface((int) (x * 32), (int) (y * 32)) != null)
				open = true;
	}

	/** Signed distance from the wall, positive inside; MAX_VALUE for seams and beyond the ends. */
	public float distance(float x, float y) {
		x -= ox;
		y -= oy;
		float t = x * dx + y * dy;
		if (open || t < 0 || t > lengthSq)
			return Float.MAX_VALUE;
		return x * normal[0] + y * normal[1];
	}
}
