import java.util.Random;

public final class AngleMath {
	private static final Random random = new Random();

	/** Degrees of the vector (x, z), forward = (sin h, cos h); range (-180, 180]. */
	public static float heading(float x, float z) {
		float ax = x < 0 ? -x : x;
		float az = z < 0 ? -z : z;
		if (ax == 0 && az == 0)
			return 0;
		boolean steep = ax > az;
		float r = steep ? az / ax : ax / az;
		float s = r * r;
		// atan on [0, 1] (Abramowitz-Stegun 4.4.49, error below 1e-5 rad)
		float a = r * (0.9998660F + s * (-0.3302995F + s * (0.1801410F + s * (-0.0851330F + s * 0.0208351F))));
		a *= 57.29578F;
		if (steep)
			a = 90 - a;
		if (z < 0)
			a = 180 - a;
		return x < 0 ? -a : a;
	}

	public static void normalize(float[] v) {
		float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		if (len > 0) {
			v[0] /= len;
			v[1] /= len;
			v[2] /= len;
		}
	}

	public static int nextRandom() {
		return random.nextInt() & 0x7fffffff;
	}
}
