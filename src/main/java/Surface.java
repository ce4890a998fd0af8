/*
 * Builds a collision triangle from three transformed vertices. It keeps the corners as x and z in
 * 1/32 units, with a bounding box for quick rejection, and the plane through them with its normal
 * forced upward. The height over a point follows from the plane as y = -(a*x + c*z + d) / b.
 */
import javax.microedition.m3g.Transform;

/** One collision triangle; x32 fixed point on the x/z plane (y is world z). */
public final class Surface {
	public int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
	/** Unit normal pointing up and d: a*x + b*y + c*z + d = 0. */
	public float[] plane = new float[4];
	public Sector sector;
	private int[] xs = new int[3];
	private int[] zs = new int[3];

	public Surface(float[] row, Transform t, Sector sector) {
		this.sector = sector;
		float[] v = new float[12];
		System.arraycopy(row, 0, v, 0, 12);
		// row holds three 4-component vertices, transformed in a copy so the caller's array is
		// unchanged.
		t.transform(v);
		for (int i = 0; i < 3; i++) {
			// Truncation goes toward zero: x 1.5 gives 48 and -1.5 gives -48.
			int x = xs[i] = (int) (v[i * 4] * 32);
			int z = zs[i] = (int) (v[i * 4 + 2] * 32);
			if (x < minX) minX = x;
			if (x > maxX) maxX = x;
			if (z < minY) minY = z;
			if (z > maxY) maxY = z;
		}
		float ax = v[4] - v[0], ay = v[5] - v[1], az = v[6] - v[2];
		float bx = v[8] - v[0], by = v[9] - v[1], bz = v[10] - v[2];
		float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		// Flipping the sign of the length makes the normal's y non-negative whatever the winding.
		if (ny < 0)
			len = -len;
		// A degenerate triangle leaves the plane all zeros.
		if (len != 0) {
			plane[0] = nx / len;
			plane[1] = ny / len;
			plane[2] = nz / len;
			plane[3] = -(plane[0] * v[0] + plane[1] * v[1] + plane[2] * v[2]);
		}
	}

	/** Point in triangle, edges included, either winding. */
	public boolean contains(int x, int y) {
		int pos = 0;
		int neg = 0;
		for (int i = 0; i < 3; i++) {
			int j = i == 2 ? 0 : i + 1;
			// This is the cross product of edge i to j with the vector to the point; long keeps
			// large fixed-point products from overflowing int.
			long c = (long) (xs[j] - xs[i]) * (y - zs[i]) - (long) (zs[j] - zs[i]) * (x - xs[i]);
			if (c > 0) pos++;
			if (c < 0) neg++;
		}
		// A zero cross product counts for neither sign, so points on an edge or corner are inside.
		return pos == 0 || neg == 0;
	}

	public boolean overlaps(int x1, int y1, int x2, int y2) {
		// The bounds are inclusive, so boxes that only share a border overlap.
		return minX <= x2 && maxX >= x1 && minY <= y2 && maxY >= y1;
	}
}
