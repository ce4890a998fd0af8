import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/**
 * Pool of 4 slots with 4 meshes each; each slot's emitter position is read from the positions
 * array at stride 4.
 */
public final class Particle implements GameData, ImageKeys
{

	/**
	* Fixed-size pool of particles.
	*/
	// Particle data
	private int slot;
	private int meshIndex;
	private float age;
	private float velX;
    private float velY;
	private float velZ;

	// Static particle pool data
	private static Vector particles = new Vector();
	private static float[] positions;
	private static float[] slotTimers = new float[4];
	private static int[] slotCounters = { 0, 0, 0, 0 };
	private static Mesh[][] meshes = new Mesh[4][];
	private static Appearance[] appearances = new Appearance[4];
	private static Texture2D[][] textures = new Texture2D[2][4];
	private static World world;
	
	// Particle instance constructor
	private Particle (int castIndex, float velX, float velZ)
	{
		slot = castIndex;
		// Zeroing the slot timer blocks a second spawn in the same slot until updateAll runs.
		slotTimers[castIndex] = 0;
		this.velX = -0.1f * velX;
		this.velY = 5;
		this.velZ = -0.1f * velZ;
		// Meshes are reused round-robin. With one spawn per 0.2667 of age and a lifetime of 0.8,
		// about 3 particles live per slot, so 4 meshes cover them.
		meshIndex = slotCounters[castIndex]++;
		if (slotCounters[castIndex] >= 4) slotCounters[castIndex] = 0;
		meshes[castIndex][meshIndex].setRenderingEnable(true);
	}
	
	// Particle creation method; spawns only once the slot's youngest particle is old enough
	public static void spawn (int castIndex, float velX, float velZ)
	{
		// The timer holds the age of the slot's youngest live particle, or Float.MAX_VALUE when
		// the slot is empty.
		if (slotTimers[castIndex] > 0.26666668f)
			particles.addElement(new Particle(castIndex, velX, velZ));
	}

	public static void loadTextures () throws Exception
	{
		// Reads 8 consecutive ids: 2 sets of 4 textures, filled set by set.
		int id = 458818;
		for (int i = 0; i < textures.length; i++)
		{
			for (int j = 0; j < textures[i].length; j++)
			{
				textures[i][j] = SceneTextures.textureOf((Image) ResourceLoader.loadResource(id++, 0));
			}
		}
	}
	
	/**
	 * Needs init to have created the appearances; mode indexes particleSets.
	 */
	public static void applyTexture (int mode)
	{
		for (int i = 0; i < appearances.length; i++)
		{
			appearances[i].setTexture(0, textures[particleSets[mode]][i]);
		}
	}
	
	// Particle pool initialization method (called only once)
	public static void init (World m3gWorld, float[] emitters)
	{
		// Store the world for use in position operations
		world = m3gWorld;
		
		// Copy the reference to the positions
        positions = emitters;
		
		// Create an initial set of appearances and geometry and pass them on to the pool
		try
		{
			// Create the particle appearances, with only 1 mesh in each
			appearances[0] = SceneTextures.defaultAppearance();
			appearances[1] = SceneTextures.defaultAppearance();
			appearances[2] = SceneTextures.defaultAppearance();
			appearances[3] = SceneTextures.defaultAppearance();
			Mesh[] baseMeshes = 
			{
				SceneTextures.buildSpriteMesh(appearances[0], 0),
				SceneTextures.buildSpriteMesh(appearances[1], 0),
				SceneTextures.buildSpriteMesh(appearances[2], 0),
				SceneTextures.buildSpriteMesh(appearances[3], 0)
			};

			// Copy this set of meshes into the pool
			for (int i = meshes.length; --i >= 0; )
			{
				meshes[i] = new Mesh[baseMeshes.length];
				for (int j = meshes[i].length; --j >= 0; )
				{
					meshes[i][j] = SceneTextures.copyMesh(baseMeshes[j]);
					meshes[i][j].setUserID(-1);
					meshes[i][j].setRenderingEnable(false);
					world.addChild(meshes[i][j]);
					// Turns the mesh's Z axis toward the camera, which makes a billboard.
					meshes[i][j].setAlignment(world.getActiveCamera(), Node.NONE, world.getActiveCamera(), Node.Z_AXIS);
				}
			}
		}
		catch (Exception e) {}
		
		// Initialize the timers for each set of particles (with some positive value)
		for (int i = 4; --i >= 0; )
		{
			// Starting at Float.MAX_VALUE lets the first spawn in every slot go through.
			slotTimers[i] = Float.MAX_VALUE;
		}
	}
	
	// Per-particle update method
	private void update ()
	{
		// Increase age
		age += 0.033f;
		
		// Decide if particle should be recycled based on age
		if (age > 0.8f)
		{
			// Safe while updateAll walks the Vector backwards; removal happens before the timer is
			// recorded, so an expired particle never holds its slot back.
			particles.removeElement(this);
			meshes[slot][meshIndex].setRenderingEnable(false);
			return;
		}
		
		// Record particle age to slot timers (lowest value)
		if (slotTimers[slot] > age) slotTimers[slot] = age;
	}
	
	// Per-particle transform update
	private void place ()
	{
		meshes[slot][meshIndex].setTranslation(
			positions[(slot << 2) + 0] + age * velX,
			positions[(slot << 2) + 1] + age * velY,
			positions[(slot << 2) + 2] + age * velZ
		);
		// Rises and falls with age: 0.5 at age 0, 3.0 at age 0.4, 0.5 again at age 0.8.
		float scale = ((0.4f - Math.abs(age-0.4f)) / 0.4f) * 2.5f + 0.5f;
		meshes[slot][meshIndex].setScale(scale, scale, scale);
		meshes[slot][meshIndex].align(world.getActiveCamera());
	}
	
	// Pool-wide update method
	public static void updateAll ()
	{
		// Recomputed every frame from the live particles.
		for (int i = slotTimers.length; --i >= 0; ) slotTimers[i] = Float.MAX_VALUE;
		for (int i = particles.size(); --i >= 0; )
		{
			((Particle)particles.elementAt(i)).update();
		}
	}
	
	public static void alignAll ()
	{
		for (int i = particles.size(); --i >= 0; )
		{
			((Particle)particles.elementAt(i)).place();
		}
	}
	
}
