import java.util.Vector;

import javax.microedition.m3g.Group;

/**
 * A kart on the track: fixed 33 ms simulation in tick(), presentation in step().
 * Heading h in degrees, forward = (sin h, cos h) on (x, z); a larger heading turns left.
 */
public abstract class Kart {
	/**
	 * The collision circles sit radius - width / 2 ahead of and behind the centre: 3 units with
	 * these values.
	 */
	public static float radius = 8.0F;
	public static float width = 10.0F;
	public static int contacts;
	/** Set by Race.updateCpus once the countdown is over; no throttle before. */
	static boolean started;
	/** Distance along the waypoint loop at each waypoint (n + 1 values), and the lap length. */
	static float[] cum;
	static float lapLength;

	public float x, y, z;
	public float impulseX, impulseY, impulseZ;
	public float torqueX, torqueY, torqueZ;
	public float adjX, adjY, adjZ;
	public float rotX, rotY, rotZ;
	public float heading;
	public float targetX, targetY, targetZ;
	public float speed;
	public float progress;
	public float lapStart;
	public int finishTime = -1;
	public boolean boosting;
	public int spectateIndex = -1;
	public float[] groundLevels = new float[1];
	public String name;
	public Group group;
	/** Four emitter points (x, y, z, 1), rewritten in place by step(). */
	public final float[] emitters = new float[16];

	/** Handling: top speed (u/s), acceleration (u/s2), steering (deg/s). */
	float top = 220, accel = 70, turn = 150;
	/** Decided by control(): target speed and steering rate. */
	float target, steer;
	/** Completed laps (may go below 0 when backing over the line) and the most so far. */
	int lap, bestLap;
	int seg;
	int nextCp;
	private Surface surface;

	/** Sets target and steer for this tick. */
	abstract void control();

	public void setGroup(Group g) {
		group = g;
		GameCanvas.world.addChild(g);
		g.setRenderingEnable(false);
	}

	/** Clears the race state; finishTime stays for the results screen (place() clears it). */
	public void reset() {
		progress = lapStart = speed = target = steer = 0;
		boosting = false;
		spectateIndex = -1;
		lap = bestLap = nextCp = 0;
		clear();
		// This is static, so resetting any one kart holds every kart back until Race.updateCpus
		// sets it again.
		started = false;
	}

	private void clear() {
		impulseX = impulseY = impulseZ = torqueX = torqueY = torqueZ = 0;
		adjX = adjY = adjZ = rotX = rotY = rotZ = 0;
	}

	public void place(float px, float pz, float h) {
		x = targetX = px;
		z = targetZ = pz;
		heading = h;
		speed = 0;
		clear();
		// Surfaces are looked up at 32 times the world coordinates, truncated to int. When no
		// surface is found, y keeps its previous value.
		surface = Level.current.findSurface((int) (x * 32), (int) (z * 32), null);
		if (surface != null)
			ground();
		targetY = y;
		// Start on the nearest segment of the waypoint loop
		int n = cum.length - 1;
		// cum must already hold the loop (Track.computeOrder). distanceTo returns squared
		// distances, which is enough for picking the nearest segment.
		float best = Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			float d = distanceTo(i);
			if (d < best) {
				best = d;
				seg = i;
			}
		}
		lap = bestLap = nextCp = 0;
		finishTime = -1;
		follow();
	}

	public void tick() {
		float dt = 0.033F;
		float r = heading * 0.017453292F;
		// A push against the motion slows the kart
		if ((adjX * (float) Math.sin(r) + adjZ * (float) Math.cos(r)) * speed < 0)
			speed *= 0.9F;
		// The pushes from collisions are applied before clear() zeros them, and control() runs
		// after, so it sees the cleared state.
		float ox = x;
		float oz = z;
		x += adjX;
		z += adjZ;
		heading += rotY;
		clear();
		control();
		if (!started)
			target = 0;
		float dv = target - speed;
		// Braking (dv against the speed) uses twice the acceleration. With accel 70, that is 2.31
		// per tick speeding up and 4.62 slowing down.
		float max = (dv * speed >= 0 ? accel : 2 * accel) * dt;
		speed += dv > max ? max : dv < -max ? -max : dv;
		float f = speed / 40;
		// The steering rate scales with speed / 40, capped at ±1. A slow kart going forwards still
		// gets at least a quarter, so it can turn from standstill. In reverse, the factor is
		// negative, so steering flips. For example, at speed 20 and steer 150, the heading changes
		// 2.475 degrees per tick.
		heading += steer * dt * (f > 1 ? 1 : f < -1 ? -1 : f < 0.25F && f >= 0 ? 0.25F : f);
		// A single fold keeps the heading in -180..180, since one tick changes it by far less than
		// 360.
		if (heading > 180)
			heading -= 360;
		if (heading < -180)
			heading += 360;
		r = heading * 0.017453292F;
		float sx = (float) Math.sin(r);
		float cz = (float) Math.cos(r);
		x += sx * speed * dt;
		z += cz * speed * dt;
		Surface s = Level.current.findSurface((int) (x * 32), (int) (z * 32), surface == null ? null : surface.sector);
		if (s == null) {
			// Off every surface: back to the last position, bounce off
			x = ox;
			z = oz;
			// The kart bounces back at a quarter of its speed, reversed.
			speed *= -0.25F;
		} else {
			surface = s;
		}
		if (surface != null) {
			ground();
			// Walls: the nearest edge of this sector and its linked sectors within width / 2
			Sector.bestDistance = width / 2;
			// Sector.bestDistance starts at width / 2. The value read back after the loop is taken
			// as the distance to the edge whose normal is kept.
			float[] n = null;
			Vector v = surface.sector.neighbors;
			// Index -1 stands for the kart's own sector, checked after its neighbours.
			for (int i = v.size(); --i >= -1;) {
				Sector sector = i < 0 ? surface.sector : (Sector) v.elementAt(i);
				float[] m;
				if (!sector.noSurfaces && (m = sector.nearestEdgeNormal(x, z)) != null)
					n = m;
			}
			if (n != null) {
				// The kart is pushed out to exactly width / 2 from the edge. For example, an edge
				// 3 away moves it 2.
				float d = width / 2 - Sector.bestDistance;
				x += n[0] * d;
				z += n[1] * d;
				// d is the cosine between the heading and the wall normal. When d and speed have
				// opposite signs, the kart is moving into the wall.
				d = sx * n[0] + cz * n[1];
				if (d * speed < 0) {
					// A head-on hit (|d| = 1) keeps 30 % of the speed, and a parallel touch keeps
					// all of it.
					speed *= 1 - 0.7F * (d < 0 ? -d : d);
					// A glancing hit (under 45 degrees) turns the kart along the wall
					if (d < 0.7F && d > -0.7F)
						heading = AngleMath.heading(sx - d * n[0], cz - d * n[1]);
				}
			}
		}
		// Checkpoint gates: the line through each checkpoint across its direction (which points backwards)
		Waypoint[] c = Level.current.checkpoints;
		for (int i = c.length; --i >= 0;) {
			Waypoint p = c[i];
			if (p.distanceTo(x, z) < 100) {
				// a and b are the signed sides before and after the move. Only the gate equal to
				// nextCp counts forwards, and only the previous one counts backwards, so gates
				// must be crossed in order.
				float a = (ox - p.x) * p.dirX + (oz - p.z) * p.dirZ;
				float b = (x - p.x) * p.dirX + (z - p.z) * p.dirZ;
				if (a > 0 && b <= 0 && nextCp == i)
					nextCp++;
				else if (a <= 0 && b > 0 && nextCp == i + 1)
					nextCp--;
			}
		}
		follow();
	}

	private void ground() {
		float[] p = surface.plane;
		// This solves the plane p[0]x + p[1]y + p[2]z + p[3] = 0 for y, so p[1] must not be 0.
		y = groundLevels[0] = -(p[0] * x + p[2] * z + p[3]) / p[1];
	}

	/** Projection parameter of the kart on waypoint segment i (0 at waypoint i, 1 at the next). */
	final float param(int i) {
		Waypoint[] w = Level.current.waypoints;
		Waypoint a = w[i];
		Waypoint b = w[(i + 1) % w.length];
		// The segment length comes from cum, so duplicate consecutive waypoints (length 0) would
		// divide by zero.
		float len = cum[i + 1] - cum[i];
		return ((x - a.x) * (b.x - a.x) + (z - a.z) * (b.z - a.z)) / (len * len);
	}

	private float distanceTo(int i) {
		Waypoint[] w = Level.current.waypoints;
		Waypoint a = w[i];
		Waypoint b = w[(i + 1) % w.length];
		float t = param(i);
		t = t < 0 ? 0 : t > 1 ? 1 : t;
		float dx = a.x + (b.x - a.x) * t - x;
		float dz = a.z + (b.z - a.z) * t - z;
		return dx * dx + dz * dz;
	}

	/** Tracks the nearest waypoint segment (moving by one at most) and the progress; laps count at waypoint 0. */
	private void follow() {
		int n = cum.length - 1;
		int s = seg;
		// The 0.01 bias keeps the current segment unless a neighbour is strictly nearer, which
		// stops flipping at joints. Only one segment is moved per call.
		float best = distanceTo(s) - 0.01F;
		for (int i = -1; i <= 1; i += 2) {
			int k = (seg + i + n) % n;
			float d = distanceTo(k);
			if (d < best) {
				best = d;
				s = k;
			}
		}
		// Wrapping forward from the last segment to 0 counts a lap only after every checkpoint.
		// With no checkpoints, it counts at the line alone.
		if (s == 0 && seg == n - 1 && nextCp >= Level.current.checkpoints.length) {
			nextCp = 0;
			// Because bestLap is compared, recrossing after backing over the line restores lap but
			// does not call lapDone again.
			if (++lap > bestLap) {
				bestLap = lap;
				lapDone();
			}
		} else if (s == n - 1 && seg == 0) {
			lap--;
			nextCp = Level.current.checkpoints.length;
		}
		seg = s;
		float t = param(s);
		t = t < 0 ? 0 : t > 1 ? 1 : t;
		// For example, lap 1, lapLength 3000, cum[s] 500, a 200-unit segment and t 0.5 give
		// progress 3600.
		progress = lap * lapLength + cum[s] + t * (cum[s + 1] - cum[s]);
	}

	/** A new lap completed; the race's last lap finishes the kart. */
	void lapDone() {
		if (lap >= GameCanvas.raceLaps() && finishTime < 0) {
			int now = GameCanvas.playTime();
			// A finish time is kept at 1 or above, because a negative value means not finished.
			finishTime = now > 0 ? now : 1;
		}
	}

	public void step(float dt) {
		if (group != null) {
			group.setTranslation(x, y, z);
			group.setOrientation(heading, 0, 1, 0);
		}
		targetX = x;
		targetY = y;
		targetZ = z;
		float r = heading * 0.017453292F;
		float sx = (float) Math.sin(r);
		float cz = (float) Math.cos(r);
		// Rear wheels (slots 0, 1) and exhausts (slots 2, 3)
		for (int i = 0; i < 16; i += 4) {
			// Slots 0 and 4 are wheels (4 to each side, 6 back, 1 up). Slots 8 and 12 are exhausts
			// (2 to each side, 8 back, 3 up).
			float side = (i & 4) == 0 ? 4 : -4;
			float back = i < 8 ? 6 : 8;
			if (i >= 8)
				side /= 2;
			emitters[i] = x - sx * back + cz * side;
			emitters[i + 1] = y + (i < 8 ? 1 : 3);
			emitters[i + 2] = z - cz * back - sx * side;
			emitters[i + 3] = 1;
		}
	}

	/**
	 * Narrow phase: two circles of diameter width at the front and the back of each kart.
	 * Adds half of each penetration as a push away from the other kart, and a yaw kick.
	 */
	public void collideWith(Kart other) {
		float a = heading * 0.017453292F;
		float b = other.heading * 0.017453292F;
		float l = radius - width / 2;
		for (int i = -1; i <= 1; i += 2) {
			float lx = (float) Math.sin(a) * l * i;
			float lz = (float) Math.cos(a) * l * i;
			for (int j = -1; j <= 1; j += 2) {
				float dx = x + lx - other.x - (float) Math.sin(b) * l * j;
				float dz = z + lz - other.z - (float) Math.cos(b) * l * j;
				float d = (float) Math.sqrt(dx * dx + dz * dz);
				if (d < width) {
					// Half the overlap is used. For example, centres 6 apart with width 10 give a
					// depth of 2.
					float depth = (width - d) / 2;
					// When the centres coincide, the push goes along x, so there is no division by
					// zero.
					if (d < 0.01F) {
						dx = 1;
						d = 1;
					}
					dx *= depth / d;
					dz *= depth / d;
					impulseX += dx;
					impulseZ += dz;
					torqueY += 2 * (lz * dx - lx * dz);
					// This is static and counts across all karts. Nothing here resets it.
					contacts++;
				}
			}
		}
	}
}
