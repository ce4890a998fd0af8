import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * Smooth follow-camera: eases position and yaw toward the player's kart and
 * applies position and FOV to the 3D camera.
 */
public final class ChaseCamera {

	/** Smoothed world-space position of the camera. */
	public float posX, posY, posZ;

	/** Scaled offset between the kart's target and the smoothed position on X and Z. */
	public float velocityX, velocityZ;

	/** Current smoothed yaw angle in degrees. */
	public float yaw;

	/** Vertical angle offset (third-person look-down). */
	private float pitch;

	/** Distance behind the kart. */
	private float distance;

	/** Current FOV, lerped toward target. */
	public float fov = 90f;

	/** The M3G camera object. */
	private Camera camera;

	/** Sine of current yaw. */
	public float sinYaw;

	/** Cosine of current yaw. */
	public float cosYaw;

	/** Camera transform built in {@link #apply()}. */
	public Transform transform = new Transform();

	/**
	 * The most recently constructed camera. Only its M3G camera stays in the world.
	 */
	public static ChaseCamera active;

	private static Transform tmpTransform = new Transform();

	/** Scratch transform holding the rotation-only part of the view. */
	private Transform rotation = new Transform();

	/** Scratch transform for caching the computed view-projection matrix. */
	private static Transform projection = new Transform();

	/**
	 * Creates a camera behind the kart.
	 *
	 * @param yaw    initial yaw angle in degrees
	 * @param pitch  vertical angle offset in degrees
	 * @param distance  distance behind the kart
	 */
	public ChaseCamera(float yaw, float pitch, float distance) {
		// Removes the previous camera node so the world holds a single chase camera.
		if (active != null) {
			GameCanvas.world.removeChild(active.camera);
		}

		this.pitch = pitch;
		this.yaw = yaw;
		this.distance = distance;

		active = this;

		camera = new Camera();
		// 4:3 aspect, near plane 0.1, far plane 2000.
		camera.setPerspective(fov, 4f / 3f, 0.1f, 2000f);
		GameCanvas.world.addChild(camera);
		GameCanvas.world.setActiveCamera(camera);
	}

	/**
	 * Updates camera yaw and position toward the target.
	 * Yaw lerps at 3.3%/frame, position at 52.8%/frame.
	 * While spectating, only the yaw is eased toward the first waypoint's heading.
	 */
	public final void update() {
		Kart player = Race.player;

		// FOV widens while boosting
		float targetFov = player.boosting ? 120f : 90f;
		// Eases 3.3% of the gap per call, so boosting widens the view gradually rather than
		// jumping.
		fov += (targetFov - fov) * 0.033f;

		if (player.spectateIndex >= 0) {
			// Spectate mode: turn toward the heading given by waypoint 0
			Waypoint origin = Level.current.waypoints[0];
			float targetHeading = AngleMath.heading(-origin.x, -origin.z);

			// Unwraps yaw to within 180 degrees of the target so easing takes the short way. With
			// target 170 and yaw -170, yaw becomes 190 and turns 20 degrees.
			if (targetHeading - yaw < -180f) {
				yaw -= 360f;
			}
			if (targetHeading - yaw > 180f) {
				yaw += 360f;
			}
			yaw += (targetHeading - yaw) * 0.033f;
			// Returns before the position spring, so position and velocity stay frozen while
			// spectating.
			return;
		}

		float targetHeading = player.heading;

		if (targetHeading - yaw < -180f) {
			yaw -= 360f;
		}
		if (targetHeading - yaw > 180f) {
			yaw += 360f;
		}
		yaw += (targetHeading - yaw) * 0.033f; // smooth yaw

		// Spring toward target position
		float springRate = 0.528f;
		// Closes 52.8% of the gap per call: a 10-unit gap becomes 4.72.
		posX += springRate * (player.targetX - posX);
		posY += springRate * (player.targetY - posY);
		posZ += springRate * (player.targetZ - posZ);

		// Remaining offset to the target, scaled
		velocityX = 16f * (player.targetX - posX);
		velocityZ = 16f * (player.targetZ - posZ);
	}

	/**
	 * Applies smoothed yaw and position to the 3D camera transform.
	 * Camera positioned at smoothed kart position raised by 10 units.
	 * Builds the transform as: translate(kart) × rotate(yaw+180) × rotate(pitch) × translate(0,0,distance).
	 */
	public final void apply() {
		// Rotation-only transform
		rotation.setIdentity();
		rotation.postRotate(yaw + 180f, 0f, 1f, 0f);
		rotation.postRotate(pitch, 1f, 0f, 0f);

		transform.setIdentity();
		transform.postTranslate(posX, posY + 10f, posZ);
		transform.postRotate(yaw + 180f, 0f, 1f, 0f);
		transform.postRotate(pitch, 1f, 0f, 0f);
		// Applied last, so the distance offset is along the camera's own rotated Z axis.
		transform.postTranslate(0f, 0f, distance);
		camera.setTransform(transform);
		// Set again on every call because fov changes in update.
		camera.setPerspective(fov, 4f / 3f, 0.1f, 2000f);

		// Compute sin/cos directly from yaw
		float yawRad = (float) Math.toRadians(yaw);
		sinYaw = (float) Math.sin(yawRad);
		cosYaw = (float) Math.cos(yawRad);

		// Cache the view-projection matrix
		GameCanvas.world.getTransformTo(camera, tmpTransform);
		camera.getProjection(projection);
		projection.postMultiply(tmpTransform);
	}

	/** Returns the cached view-projection matrix, updated by {@link #apply()}. */
	public static Transform getProjection() {
		return projection;
	}

	/** Hard-snaps camera to kart immediately: yaw, position, and FOV. */
	public final void reset() {
		// Leaves pitch, distance and velocity as they are.
		Kart player = Race.player;
		yaw = player.heading;
		posX = player.targetX;
		posY = player.targetY;
		posZ = player.targetZ;
		fov = 90f;
	}
}
