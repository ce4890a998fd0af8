/*
 * Drives the player's kart from the canvas key state and hands lap events to RaceHud. computeOrder
 * builds the static cum and lapLength tables, which every kart shares; it has to run for a level
 * before any kart's place(), which reads cum. Each tick, control() turns the gear and boost into a
 * target speed and times travel against the loop. endRound rebases lapStart for all karts, and
 * step() adds particles on top of Kart's presentation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;

/**
 * The player's kart. UP/DOWN taps shift the throttle level (gear -2..5), LEFT/RIGHT held steer,
 * FIRE starts a boost once it is charged.
 */
public final class Track extends Kart {
	/** Front and back images (resources 62, 63); kept for the player's kart, no reader yet. */
	static Image front;
	static Image back;
	/** Per car: top speed, acceleration, steering. */
	private static final float[] handling = { 220, 70, 150, 205, 90, 165, 240, 60, 135 };

	int gear;
	private boolean held;
	private int lastAction;
	private float boostTime;
	private float charge;
	private float wrongWay;
	private int lapClock;
	private int lastLap;

	public static void loadFront(Image image) {
		front = image;
	}

	public static void loadBack(Image image) {
		back = image;
	}

	public void setModel(Group model, int modelIndex) {
		group = model;
		GameCanvas.world.addChild(model);
		model.setRenderingEnable(true);
		top = handling[modelIndex * 3];
		accel = handling[modelIndex * 3 + 1];
		turn = handling[modelIndex * 3 + 2];
	}

	public void dispose() {
		GameCanvas.world.removeChild(group);
		group = null;
	}

	public boolean showsWarning() {
		// The warning appears once wrongWay passes one second of unbroken backward travel, and
		// only before the kart has finished.
		return wrongWay > 1 && finishTime < 0;
	}

	public void beginRound() {
		gear = 0;
		boosting = false;
		spectateIndex = -1;
		wrongWay = boostTime = 0;
		// A full charge at round start lets FIRE boost straight away.
		charge = 1;
		lastLap = 0;
	}

	public void resetState() {
		reset();
		finishTime = -1;
	}

	public void computeOrder() {
		Waypoint[] w = Level.current.waypoints;
		int n = w.length;
		// cum[i] is the loop distance from waypoint 0 to waypoint i, and the extra entry closes
		// the loop, so cum[n] is the lap length. For example, waypoints at (0,0), (30,0) and
		// (30,40) give 0, 30, 70 and 120.
		cum = new float[n + 1];
		for (int i = 0; i < n; i++)
			cum[i + 1] = cum[i] + w[i].distanceTo(w[(i + 1) % n].x, w[(i + 1) % n].z);
		lapLength = cum[n];
	}

	public void endRound() {
		// Rebasing lapStart for the player and for each CPU makes the Cpu rubber band compare
		// progress made since this point.
		lapStart = progress;
		lapClock = 0;
		for (int i = Race.cpus.length; --i >= 0;)
			Race.cpus[i].lapStart = Race.cpus[i].progress;
	}

	void control() {
		int a = GameCanvas.keyAction;
		// A press released within the frame still shifts; only a held key steers
		boolean pressed = (GameCanvas.keyDown || GameCanvas.keyTapped) && started && finishTime < 0;
		steer = 0;
		if (pressed) {
			// Shifting and boosting act only on the first frame of a press or when the action
			// changes, so holding UP raises the gear once rather than on every tick.
			if (!held || a != lastAction) {
				if (a == Canvas.UP && gear < 5)
					gear++;
				if (a == Canvas.DOWN && gear > -2)
					gear--;
				if (a == Canvas.FIRE && charge >= 1 && gear > 0) {
					boostTime = 2;
					charge = 0;
				}
			}
			if (a == Canvas.LEFT && !GameCanvas.keyUp)
				steer = turn;
			if (a == Canvas.RIGHT && !GameCanvas.keyUp)
				steer = -turn;
		}
		held = pressed;
		lastAction = a;
		// After the finish the throttle drops to neutral, so the target becomes 0.
		if (finishTime >= 0)
			gear = 0;
		boostTime -= 0.033F;
		boosting = boostTime > 0;
		// Charge refills only while not boosting, by 0.033/8 per tick, so it takes about 8 s to go
		// from empty to full.
		if (!boosting && (charge += 0.033F / 8) > 1)
			charge = 1;
		// Gears 0..5 give fifths of top speed and reverse gears 15 % of top each. With top 220,
		// gear 3 gives 132, gear -2 gives -66 and a boost gives 286.
		target = boosting ? top * 1.3F : gear >= 0 ? gear * top / 5 : gear * top * 0.15F;
		// Wrong way: moving against the waypoint loop for a while
		Waypoint[] w = Level.current.waypoints;
		Waypoint p = w[seg];
		Waypoint q = w[(seg + 1) % w.length];
		float r = heading * 0.017453292F;
		// The segment vector dotted with the unit heading, times speed, divided by the segment
		// length, is the speed along the loop. Below -10 means moving backwards faster than 10
		// u/s.
		float d = ((q.x - p.x) * (float) Math.sin(r) + (q.z - p.z) * (float) Math.cos(r)) * speed / (cum[seg + 1] - cum[seg]);
		wrongWay = d < -10 ? wrongWay + 0.033F : 0;
	}

	void lapDone() {
		int now = GameCanvas.playTime();
		// The split is measured from the previous lap event, or from the round start, because
		// endRound zeroes lapClock.
		int t = now - lapClock;
		lapClock = now;
		RaceHud.setLap(lap + 1);
		RaceHud.startSplit(t);
		if (lap > 1)
			RaceHud.startDelta(t - lastLap);
		lastLap = t;
		super.lapDone();
		if (finishTime >= 0) {
			// spectateIndex becomes the player's place counted from 0, that is the number of CPUs
			// that have already finished.
			spectateIndex = 0;
			for (int i = Race.cpus.length; --i >= 0;)
				if (Race.cpus[i].finishTime >= 0)
					spectateIndex++;
		}
	}

	public void step(float dt) {
		super.step(dt);
		float r = heading * 0.017453292F;
		float vx = (float) Math.sin(r) * speed;
		float vz = (float) Math.cos(r) * speed;
		// Wheel particles appear when steering above half of top speed, or when the target is more
		// than a third of top above a forward speed.
		if (steer != 0 && speed > top / 2 || speed > 0 && target - speed > top / 3) {
			Particle.spawn(0, vx, vz);
			Particle.spawn(1, vx, vz);
		}
		if (boosting) {
			Particle.spawn(2, vx, vz);
			Particle.spawn(3, vx, vz);
		}
	}
}
