/**
 * Holds constant tables for implementing classes; interface fields are static and final, though
 * array contents stay writable. bounds, trailFlags, fogColors, particleSets, skyStrips, mapIndices
 * and careerStages each have six rows, one per mode, and Particle reads particleSets[mode] to pick
 * its texture set. laneIds and counts run in parallel, with sixteen entries each.
 */
public interface GameData {

	public int[] ids = {
		30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 48, 49, 50,
		101, 102, 103, 104, 105, 106, 107, 108, 109,
		201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211
	};

	public int bounds[][] = {
		{ -170, -2212, 2977, 2828 },
		{ -333, -2437, 3009, 2938 },	
		{ -1087, -2613, 2840, 3659 },
		{ 669, -1361, 2563, 1672 },
		{ 592, -1644, 2971, 2139 },
		{ 173, -2341, 3102, 2338 }
	};

	public int laneIds[] = {
		1, 8, 10, 12,
		21, 22, 24, 26, 28,
		31, 33, 35,
		38, 40,
		45,
		51
	};

	public int counts[] = {
		3, 3, 3, 3,
		3, 3, 4, 3, 3,
		3, 4, 4,
		4, 3,
		3,
		3
	};

	public boolean trailFlags[] = {
		false, false, false, false,
		false, true
	};

	public int fogColors[] = {
		-1, -1, 11567168, -1,
		-1, -1
	};

	// Particle texture set index
	public int particleSets[] = {0,0,0,1,1,1};

	public int skyStrips [] = {0,0,0,1,1,1};

	public int mapIndices [] = {0,1,2,3,4,5};

	public int[][] careerStages = {
		{1,0,3,0},
		{1,1,3,1},
		{2,2,2,2},
		{2,3,2,1},
		{3,4,3,2},
		{3,5,2,2}
	};
	
}
