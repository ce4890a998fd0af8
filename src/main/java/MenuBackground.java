/*
 * Shows one model at a time, turning about the vertical axis, in a World with a fixed tilted
 * camera built on the first setModel call. draw fills the screen, advances the shared angle by the
 * elapsed time and renders through GameCanvas.renderer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// The menus' background: the chosen car turning in a world of its own
public final class MenuBackground {

	public static Group model;
	private static World world;
	private static float angle;

	public static void setModel(Group group) {
		if (world == null) {
			world = new World();
			Camera camera = new Camera();
			camera.setPerspective(60.0f, 1.3333334f, 0.1f, 2000.0f);
			Transform transform = new Transform();
			transform.postRotate(-20.0f, 1.0f, 0.0f, 0.0f);
			// Because the move is applied in the tilted frame, the 60 units put the camera about
			// 20.5 up and 56.4 back, looking straight at the origin.
			transform.postTranslate(0.0f, 0.0f, 60.0f);
			camera.setTransform(transform);
			world.addChild(camera);
			world.setActiveCamera(camera);
		}
		// A node with a parent cannot be added again, and without this the old model would stay in
		// the world beside the new one.
		clear();
		model = group;
		world.addChild(group);
	}

	public static void clear() {
		if (model != null) {
			world.removeChild(model);
		}
		model = null;
	}

	public static void draw(Graphics g, int ms) {
		g.setColor(0x5A738C);
		g.fillRect(0, 0, 320, 240);
		if (model != null) {
			// 0.045 degrees per millisecond is one full turn every 8 seconds, and the modulo keeps
			// the angle below 360.
			angle = (angle + ms * 0.045f) % 360.0f;
			model.setOrientation(angle, 0.0f, 1.0f, 0.0f);
			GameCanvas.renderer.bindTarget(g, true, 0);
			GameCanvas.renderer.render(world);
			GameCanvas.renderer.releaseTarget();
		}
	}
}
