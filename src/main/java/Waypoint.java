/**
 * Holds a point on the x/z plane with a direction and a weight, and gives the straight-line
 * distance from another point to it.
 */
public final class Waypoint {
	public float x;
	public float z;
	public float dirX;
	public float dirZ;
	public float weight;

	public Waypoint(float x, float z, float dirX, float dirZ, float weight) {
		this.x = x;
		this.z = z;
		this.dirX = dirX;
		this.dirZ = dirZ;
		this.weight = weight;
	}

	public float distanceTo(float px, float pz) {
		px -= x;
		pz -= z;
		return (float) Math.sqrt(px * px + pz * pz);
	}
}
