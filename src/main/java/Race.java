/*
 * Drives one race of the player and two Cpu karts through shared static state. loadAssets fills
 * the kart array and must come first, and placeOnGrid and prepare set up a round. Each frame,
 * collide ticks the karts, resolves pairwise contacts and ages particles; update steps the karts,
 * ranks the player and places particles; postUpdate feeds the HUD. sortRacers orders the karts by
 * finish time for the results.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Race implements ImageKeys {
	public static Track player;
	public static final Cpu[] cpus = new Cpu[2];
	/**
	 * Index 0 is the player and indices 1 and 2 are the CPUs, so loops over karts cover all three.
	 */
	private static Kart[] karts = new Kart[3];
	public static Vector sorted = new Vector();
	public static int playerPlace;

	public static void resetKarts() {
		for (int i = karts.length; --i >= 0; ) {
			karts[i].reset();
		}
	}

	public static void loadAssets() throws Exception {
		Track.loadFront((Image) ResourceLoader.loadResource(62, 0));
		Track.loadBack((Image) ResourceLoader.loadResource(63, 0));
		player = new Track();
		karts[0] = player;
		for (int i = 0; i < 2; i++) {
			karts[i + 1] = cpus[i] = new Cpu();
			cpus[i].setGroup(SceneTextures.loadGroup(ResourceLoader.readData(65600 + i, 0)));
			SceneTextures.ensureTextures(cpus[i].group);
		}
	}

	public static void collide() {
		int i;
		int j;
		Kart kart1;
		Kart kart2;
		player.tick();
		i = cpus.length;
		for (; --i >= 0;)
			cpus[i].tick();

		i = karts.length;
		do {
			if (--i < 0)
				break;
			kart1 = karts[i];
			for (j = i; --j >= 0;) {
				kart2 = karts[j];
				// The check uses boxes of side 2*radius. With radius 1, karts 2.5 apart on x are
				// skipped, while karts 1.5 apart on every axis go on to collideWith.
				float f = Kart.radius * 2.0F;
				// Skip pairs that are apart on any axis
				if (kart1.x > kart2.x && kart1.x - kart2.x > f || kart1.x < kart2.x && kart2.x - kart1.x > f
					|| kart1.y > kart2.y && kart1.y - kart2.y > f || kart1.y < kart2.y && kart2.y - kart1.y > f
					|| kart1.z > kart2.z && kart1.z - kart2.z > f || kart1.z < kart2.z && kart2.z - kart1.z > f)
					continue;
				// The contact count and accumulators are cleared for each pair, so the averages
				// below cover only this pair. With no contact nothing is added and no division by
				// zero occurs.
				Kart.contacts = 0;
				kart2.torqueZ = 0.0F;
				kart2.torqueY = 0.0F;
				kart2.torqueX = 0.0F;
				kart2.impulseZ = 0.0F;
				kart2.impulseY = 0.0F;
				kart2.impulseX = 0.0F;
				kart1.torqueZ = 0.0F;
				kart1.torqueY = 0.0F;
				kart1.torqueX = 0.0F;
				kart1.impulseZ = 0.0F;
				kart1.impulseY = 0.0F;
				kart1.impulseX = 0.0F;
				kart1.collideWith(kart2);
				kart2.collideWith(kart1);
				if (Kart.contacts > 0) {
					kart1.adjX += kart1.impulseX
					/ Kart.contacts;
					kart1.adjY += kart1.impulseY
					/ Kart.contacts;
					kart1.adjZ += kart1.impulseZ
					/ Kart.contacts;
					kart1.rotX += kart1.torqueX
					/ Kart.contacts;
					kart1.rotY += kart1.torqueY
					/ Kart.contacts;
					kart1.rotZ += kart1.torqueZ
					/ Kart.contacts;
					kart2.adjX += kart2.impulseX
					/ Kart.contacts;
					kart2.adjY += kart2.impulseY
					/ Kart.contacts;
					kart2.adjZ += kart2.impulseZ
					/ Kart.contacts;
					kart2.rotX += kart2.torqueX
					/ Kart.contacts;
					kart2.rotY += kart2.torqueY
					/ Kart.contacts;
					kart2.rotZ += kart2.torqueZ
					/ Kart.contacts;
				}
			}

		} while (true);
		Particle.updateAll();
	}

	public static void updateCpus() {
		Kart.started = true;
		for (int i = 2; --i >= 0;)
			cpus[i].think();
	}

	public static void update(float f) {
		player.step(f);
		int i;
		for (i = 2; --i >= 0;)
			cpus[i].step(f);

		if (player.finishTime < 0) {
			playerPlace = 1;
			for (i = karts.length; --i >= 0;) {
				RaceHud.setMarker(i, karts[i].x, karts[i].z);
				// Place is one plus the number of karts further along since their lapStart. The
				// player never counts itself, so one CPU ahead gives second place.
				if (player.progress - player.lapStart < karts[i].progress
					- karts[i].lapStart)
					playerPlace++;
			}

		}
		Particle.alignAll();
	}

	public static void prepare() {
		player.beginRound();
		player.resetState();
		Kart.started = false;
		int i;
		for (i = 2; --i >= 0;)
			cpus[i].sense(karts);

	}

	public static void sortRacers() {
		int i;
		int j;
		// A CPU still racing gets an estimated time scaled by progress: if the player finished in
		// 60000 at 3 units and the CPU is at 2 units, the estimate is 90000. The max keeps the
		// divisor at least 1.
		for (i = cpus.length; --i >= 0;)
			if (cpus[i].finishTime < 0)
				cpus[i].finishTime = (int) (player.finishTime * (player.progress - player.lapStart)
					/ Math.max(cpus[i].progress - cpus[i].lapStart, 1.0F));

		sorted.removeAllElements();
		for (i = karts.length; --i >= 0;)
			sorted.addElement(karts[i]);

		// Swaps whenever a later slot holds a smaller finishTime, leaving sorted in ascending
		// finish time, fastest first.
		for (i = karts.length; --i >= 0;) {
			for (j = i; --j >= 0;) {
				if (i == j)
					continue;
				Kart kart1 = (Kart) sorted.elementAt(i);
				Kart kart2 = (Kart) sorted.elementAt(j);
				if (kart1.finishTime < kart2.finishTime) {
					sorted.setElementAt(kart1, j);
					sorted.setElementAt(kart2, i);
				}
			}

		}

	}

	public static void placeOnGrid() {
		Waypoint wp[] = Level.current.waypoints;
		// This is the unit direction of the first waypoint segment. Its perpendicular, scaled by
		// 1.5*radius, gives the side offset for the CPU slots.
		float dx = wp[1].x - wp[0].x;
		float dz = wp[1].z - wp[0].z;
		float len = (float) Math.sqrt(dx * dx + dz * dz);
		dx /= len;
		dz /= len;
		float angle = AngleMath.heading(dx, dz);
		float gridStride = 1.5F * Kart.radius;
		float offX = gridStride * dz;
		float offZ = gridStride * dx;
		RaceHud.setCountdown(0);
		player.computeOrder();
		player.place(wp[0].x, wp[0].z, angle);
		for (int i = cpus.length; --i >= 0;) {
			// CPU 0 gets column 1 and CPU 1 gets column -1, one on each side of the player.
			int col = 1 + i / 2;
			if (i % 2 != 0)
				col = -col;
			cpus[i].place(wp[0].x + offX * col, wp[0].z - offZ * col, angle);
			cpus[i].name = new StringBuffer().append("CPU ").append(i + 1).toString();
			cpus[i].speed = 2.0F;
		}

		player.endRound();
		sorted.removeAllElements();
	}

	public static void assignSkins(int playerSkin)
	throws Exception {
		int skin1;
		// Redraws until the skins differ from the player's and from each other, so skinCount must
		// be at least three for these loops to end.
		for (; (skin1 = AngleMath.nextRandom() % SceneTextures.skinCount) == playerSkin;);
		int skin2;
		for (; (skin2 = AngleMath.nextRandom() % SceneTextures.skinCount) == playerSkin
		|| skin1 == skin2;);
		SceneTextures.setSkin(cpus[0].group, skin1);
		SceneTextures.setSkin(cpus[1].group, skin2);
		SceneTextures.reset();
		cpus[0].group.setRenderingEnable(true);
		cpus[1].group.setRenderingEnable(true);
	}

	/** Hands the player's state to the HUD, once per frame. */
	public static void postUpdate() {
		RaceHud.setGearLevel(player.gear);
		// Speed is shown as per mille of top, capped at 1000: speed 3 with top 6 gives 500.
		float v = Math.abs(player.speed) * 1000.0F / player.top;
		RaceHud.setGauge(v > 1000.0F ? 1000.0F : v);
		RaceHud.setBarOffset(0.0F);
		RaceHud.setStarSpeed(player.boosting ? player.speed : 0.0F);
	}
}
