/*
 * Runs the race code outside the emulator: GameCanvas's race setup runs once for the class,
 * start(level) begins a race in each test, and the tests then step the karts by hand. GameCanvas's
 * private totalFrameTime array and raceStart field are reached by reflection, so the tests set the
 * game clock and the countdown directly. frame() imitates one drawn frame of the full race loop.
 * drive() puts the player at a point near a waypoint for the track tests. end() releases the
 * karts, the player model and the level after each test, so the next test starts from a fresh
 * race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.m3g.Group;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The race as GameCanvas joins it: shipped level data, karts, laps, walls and places. */
public class RaceTest {
	/**
	 * The very array held in GameCanvas.totalFrameTime, not a copy, so a write to clock[0] changes
	 * the game's own clock.
	 */
	static int[] clock;
	/**
	 * A static field, so it is read and written with a null instance.
	 */
	static Field raceStart;
	Level level;

	@BeforeClass
	public static void load() throws Exception {
		// lcdui images outside the emulator need a MicroEmulator device
		EmulatorContext c = new EmulatorContext() {
			DisplayComponent dc = new NoUiDisplayComponent();
			InputMethod im = new J2SEInputMethod();
			DeviceDisplay dd = new J2SEDeviceDisplay(this);
			FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			// RaceTest is in the default package, so relative names resolve from the classpath
			// root.
			public InputStream getResourceAsStream(String n) { return RaceTest.class.getResourceAsStream(n); }
			public boolean platformRequest(String u) { return false; }
		};
		DeviceFactory.setDevice(DeviceImpl.create(c, RaceTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		// GameCanvas.initGame's race part
		ResourceLoader.init();
		Race.loadAssets();
		Particle.init(GameCanvas.world, Race.player.emitters);
		Particle.loadTextures();
		Level.loadData();
		SegmentModel.loadAll();
		new ChaseCamera(0, -6, 30);
		clock = (int[]) field("totalFrameTime").get(null);
		raceStart = field("raceStart");
		// A one-lap profile in the current slot makes a single lap end the race, which the lap and
		// finish tests rely on.
		Profile p = new Profile("P");
		p.laps = 1;
		field("currentSlot").set(null, p);
	}

	/**
	 * Only fields declared in GameCanvas itself are found; a renamed field fails setup with
	 * NoSuchFieldException.
	 */
	static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** GameCanvas.run, state 4: a race on level lv, the clock at 0 and the first race's raceStart (0). */
	void start(int lv) throws Exception {
		// An empty Group stands in for the player's kart model.
		Race.player.setModel(new Group(), 0);
		Race.assignSkins(0);
		level = Level.load(lv);
		level.applyTextures();
		Race.prepare();
		Race.placeOnGrid();
		ChaseCamera.active.reset();
		// Both are reset so each test starts at time 0, whatever an earlier test left behind.
		clock[0] = 0;
		raceStart.setInt(null, 0);
	}

	@After
	public void end() {
		Race.resetKarts();
		Race.player.dispose();
		level.release();
	}

	/** One frame of GameCanvas.drawGame with one 33 ms tick; frame 10 starts the 3 s countdown. */
	void frame(int n) throws Exception {
		clock[0] += 33;
		Race.collide();
		ChaseCamera.active.update();
		ChaseCamera.active.apply();
		if (n > 10) {
			// Frame 10 sets raceStart to 330 + 3000 = 3330, so the first CPU update is in frame
			// 101 (3333 > 3330). Frame 100 (3300) still checks that CPU 0 has not moved.
			if (clock[0] > raceStart.getInt(null))
				Race.updateCpus();
			Race.update(0.033F);
			level.updateCurrentSector();
			Race.postUpdate();
		}
		// This is set after the frame's own update, so frame 10 itself moves nothing.
		if (n == 10)
			raceStart.setInt(null, clock[0] + 3000);
	}

	@Test
	public void cpusFinishAndRacersSort() throws Exception {
		start(0);
		Cpu cpu = Race.cpus[0];
		float x = cpu.x;
		float z = cpu.z;
		int n = 0;
		while (Race.cpus[0].finishTime < 0 || Race.cpus[1].finishTime < 0) {
			frame(++n);
			if (n == 100)
				assertTrue("no start before the countdown ends", x == cpu.x && z == cpu.z);
			// 6000 frames of 33 ms is 198 s.
			assertTrue("lap within 3 minutes", n < 6000);
		}
		assertNotNull(level.currentSector);
		assertEquals(cpu.finishTime, GameCanvas.playTime(), 5000);
		assertTrue(cpu.finishTime > 20000);
		// the player finishes a lap later; a CPU still racing gets an estimate from its distance
		Kart t = Race.player;
		// The player is two lap lengths past its lap start. sortRacers should scale this to a
		// CPU's distance. For example, a finishTime of 100000 and a CPU that covered one lap
		// length give an estimate of 200000. The tolerance of 1 allows for the int cast.
		t.progress = t.lapStart + 2 * Kart.lapLength;
		t.finishTime = GameCanvas.playTime() + 60000;
		cpu.finishTime = -1;
		Race.sortRacers();
		assertEquals((int) (t.finishTime * 2 * Kart.lapLength / (cpu.progress - cpu.lapStart)), cpu.finishTime, 1);
		Race.resetKarts(); // as the race ends: the results read the times after it
		assertEquals(3, Race.sorted.size());
		for (int i = 1; i < 3; i++)
			assertTrue(((Kart) Race.sorted.elementAt(i - 1)).finishTime > 20000 && ((Kart) Race.sorted.elementAt(i - 1)).finishTime <= ((Kart) Race.sorted.elementAt(i)).finishTime);
		assertTrue(Race.sorted.contains(t) && Race.sorted.contains(Race.cpus[1]));
	}

	/** Puts the player d units before waypoint w (on its direction line), driving flat out. */
	Track drive(Waypoint w, float d) {
		Track t = Race.player;
		// len is |dir| / d, so dir / len is the direction at length d. The heading from -dir faces
		// the kart back at w. With d = 0, len is infinite and the kart sits exactly on w.
		float len = (float) Math.sqrt(w.dirX * w.dirX + w.dirZ * w.dirZ) / d;
		t.place(w.x + w.dirX / len, w.z + w.dirZ / len, AngleMath.heading(-w.dirX, -w.dirZ));
		t.gear = 5;
		// Set directly, so the karts can drive without a countdown.
		Kart.started = true;
		return t;
	}

	@Test
	public void lapsCountThroughCheckpointsInOrder() throws Exception {
		start(3);
		// Any finish in this test is stamped with this clock value, 10000.
		clock[0] = 10000;
		Waypoint[] cp = level.checkpoints;
		Track t = drive(level.waypoints[0], 40);
		for (int i = 0; i < 40; i++)
			t.tick();
		assertEquals("over the line without the checkpoints", 0, t.lap);
		t = drive(cp[1], 40);
		for (int i = 0; i < 40; i++)
			t.tick();
		assertEquals("checkpoint out of order", 0, t.nextCp);
		t = drive(cp[0], 40);
		for (int i = 0; i < 40; i++)
			t.tick();
		assertEquals(1, t.nextCp);
		t = drive(level.waypoints[0], 40);
		// This marks every checkpoint as passed, so the next crossing of the line counts a lap.
		t.nextCp = cp.length;
		for (int i = 0; i < 40; i++)
			t.tick();
		assertEquals(1, t.lap);
		assertEquals("the last lap finishes", 10000, t.finishTime);
		assertEquals(0, t.spectateIndex);
	}

	@Test
	public void wallsKeepKartsOnTrack() throws Exception {
		start(1);
		Waypoint w = level.waypoints[0];
		// Eight headings, 0 to 315 in steps of 45, each driven from the centre of the start
		// straight.
		for (int h = 0; h < 360; h += 45) {
			Track t = drive(w, 0.01F);
			t.place(w.x, w.z, h);
			for (int i = 0; i < 90; i++) {
				t.tick();
				// A non-null surface on every tick means the kart never leaves the track.
				assertNotNull(level.findSurface((int) (t.x * 32), (int) (t.z * 32), null));
			}
			// the start straight runs along z, 120 wide: the kart stops 5 (half its width) off the wall
			assertTrue(Math.abs(t.x - w.x) <= 55.01F);
		}
		// a glancing hit turns the kart along the wall, and it drives on
		Track t = drive(w, 0.01F);
		// At heading 30 and speed 200, after 30 ticks the kart must be aligned with the wall
		// (heading 0) and keep more than 150 of its speed.
		t.place(w.x, w.z, 30);
		t.speed = 200;
		for (int i = 0; i < 30; i++)
			t.tick();
		assertEquals(0, t.heading, 0.01F);
		assertTrue(t.speed > 150);
	}

	@Test
	public void aTapShiftsOnceAndOnlyAHeldKeySteers() throws Exception {
		start(0);
		Track t = drive(level.waypoints[0], 0);
		t.gear = 0;
		float h = t.heading;
		// pressed and released within one frame of two ticks
		GameCanvas.keyAction = 1;
		// Down and up in the same frame make a tap. Two ticks must shift only once, to gear 1.
		GameCanvas.keyDown = GameCanvas.keyUp = true;
		t.tick();
		t.tick();
		assertEquals(1, t.gear);
		GameCanvas.keyAction = 2;
		t.tick();
		// While keyUp is still set, action 2 does not steer. Steering starts only once the key
		// counts as held.
		assertEquals(h, t.heading, 0.01F);
		GameCanvas.keyUp = false;
		t.tick();
		assertTrue(t.heading > h);
		// The key flags are static, so they are cleared to keep them out of later tests.
		GameCanvas.clearKeys();
	}

	@Test
	public void cpuSteersAwayFromAKartJustAheadOnItsLeft() throws Exception {
		start(0);
		Cpu cpu = Race.cpus[0];
		Kart other = Race.player;
		// Both other karts are moved far away, so the first steer value reflects no nearby kart.
		Race.cpus[1].x = other.x = 100000;
		cpu.think();
		cpu.control();
		float alone = cpu.steer;
		// 20 ahead and 8 to the left, where a larger heading turns
		float r = cpu.heading * 0.017453292F;
		other.x = cpu.x + 20 * (float) Math.sin(r) + 8 * (float) Math.cos(r);
		other.z = cpu.z + 20 * (float) Math.cos(r) - 8 * (float) Math.sin(r);
		cpu.think();
		cpu.control();
		assertTrue(cpu.steer < alone);
	}

	@Test
	public void levelLoadsWithAWaypointOverNoSurfaceOrWithoutCheckpoints() throws Exception {
		Field wf = Level.class.getDeclaredField("waypointData");
		Field cf = Level.class.getDeclaredField("checkpointData");
		wf.setAccessible(true);
		cf.setAccessible(true);
		// Waypoint 3 of level 2 is pushed 10000 along x, off any surface. The finally block
		// restores it, because the static data is shared with later tests.
		float[] w = ((float[][][]) wf.get(null))[2][3];
		float x = w[0];
		w[0] += 10000;
		try {
			start(2);
		} finally {
			w[0] = x;
		}
		assertNotNull(level.waypoints[3]);
		assertEquals(((float[][][]) cf.get(null))[2].length, level.checkpoints.length);
		// end() is called here because start runs a second time below. @After then ends that
		// second race.
		end();
		// no checkpoint record: laps count at the line alone
		float[][][] cp = (float[][][]) cf.get(null);
		float[][] kept = cp[2];
		// A null record stands for a level without checkpoints.
		cp[2] = null;
		try {
			start(2);
		} finally {
			cp[2] = kept;
		}
		assertEquals(0, level.checkpoints.length);
		clock[0] = 10000;
		Track t = drive(level.waypoints[0], 40);
		for (int i = 0; i < 40; i++)
			t.tick();
		assertEquals(1, t.lap);
	}

	@Test
	public void placeFollowsNetProgress() throws Exception {
		start(5);
		Kart[] c = Race.cpus;
		// Net progress is progress minus lapStart. CPU 0 at +50 and CPU 1 at -50 give the player
		// second place. Raising CPU 1 to +10 drops the player to third. Race.update(0) recomputes
		// the place without moving anything.
		c[0].progress = c[0].lapStart + 50;
		c[1].progress = c[1].lapStart - 50;
		Race.update(0);
		assertEquals(2, Race.playerPlace);
		c[1].progress = c[1].lapStart + 10;
		Race.update(0);
		assertEquals(3, Race.playerPlace);
	}
}
