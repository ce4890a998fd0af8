/** A computer kart: follows the waypoints of the level. */
public final class Cpu extends Kart {
	/** Skill 0 (easy) .. 2 (hard). */
	public static int difficulty;
	private static final float[] skill = { 0.85F, 0.92F, 1.0F };

	private Kart[] karts;
	private int aim;
	/** Side of the waypoint line this kart keeps to. */
	private float lane;
	private float wantSteer;
	private float wantSpeed;

	public void reset() {
		super.reset();
		if (group != null)
			group.setRenderingEnable(false);
	}

	public void sense(Kart[] karts) {
		this.karts = karts;
		aim = 1;
		// The kart in slot 1 keeps 18 units to one side of the waypoint line and every other CPU
		// keeps 18 to the other side, so two CPUs do not follow the same path.
		lane = karts[1] == this ? 18 : -18;
		wantSteer = wantSpeed = 0;
	}

	public void think() {
		Waypoint[] w = Level.current.waypoints;
		int n = w.length;
		Waypoint a = w[aim];
		Waypoint p = w[(aim + n - 1) % n];
		// Next waypoint when near or past this one
		if (a.distanceTo(x, z) < 40 || (x - a.x) * (a.x - p.x) + (z - a.z) * (a.z - p.z) > 0) {
			// Move on when within 40 units of the waypoint, or once past it: the dot product of
			// (kart - a) with the segment direction (a - p) turns positive.
			aim = (aim + 1) % n;
			p = a;
			a = w[aim];
		}
		Waypoint b = w[(aim + 1) % n];
		// Dividing the perpendicular (a.z - p.z, p.x - a.x) by scale gives it length lane. For
		// example, a 180-unit segment with lane 18 gives scale 10, so the aim point lies 18 units
		// beside a.
		float scale = a.distanceTo(p.x, p.z) / lane;
		float d = wrap(AngleMath.heading(a.x + (a.z - p.z) / scale - x, a.z - (a.x - p.x) / scale - z) - heading);
		// Keep off karts just ahead
		float r = heading * 0.017453292F;
		float sx = (float) Math.sin(r);
		float cz = (float) Math.cos(r);
		for (int i = karts.length; --i >= 0;) {
			float dx = karts[i].x - x;
			float dz = karts[i].z - z;
			// Only karts within 30 units (900 is 30 squared) and in front along the heading count.
			// A positive cross term puts the other kart on the larger-heading side, and 10 degrees
			// are taken off towards the other side.
			if (karts[i] != this && dx * dx + dz * dz < 900 && dx * sx + dz * cz > 0)
				d += dx * cz - dz * sx > 0 ? -10 : 10;
		}
		// The gain of 4 saturates at the kart's own turn rate. For example, d = 20 degrees asks
		// for 80 deg/s, while d = 50 is capped at turn (150 by default).
		wantSteer = d * 4 > turn ? turn : d * 4 < -turn ? -turn : d * 4;
		// Slow down for sharp turns and ahead of corners
		float f = 1 - (d < 0 ? -d : d) / 120;
		// The corner is the heading change at waypoint a. Within 150 units of a, it lowers the
		// speed factor, so a 100-degree corner gives 0.5.
		float corner = wrap(AngleMath.heading(b.x - a.x, b.z - a.z) - AngleMath.heading(a.x - p.x, a.z - p.z));
		if (a.distanceTo(x, z) < 150)
			f = Math.min(f, 1 - (corner < 0 ? -corner : corner) / 200);
		// Rubber band: up to 10 % faster behind the player, slower ahead
		float gap = (Race.player.progress - Race.player.lapStart - progress + lapStart) / 3000;
		// The speed factor never goes below 0.4. For example, on hard with no gap and a straight
		// line, wantSpeed is 220.
		wantSpeed = 220 * skill[difficulty] * (1 + (gap > 0.1F ? 0.1F : gap < -0.1F ? -0.1F : gap)) * (f < 0.4F ? 0.4F : f);
	}

	void control() {
		steer = wantSteer;
		target = wantSpeed;
	}

	/**
	 * This folds only once, so the input must lie within -540..540. Differences of two headings in
	 * -180..180 always do.
	 */
	private static float wrap(float a) {
		return a > 180 ? a - 360 : a < -180 ? a + 360 : a;
	}
}
