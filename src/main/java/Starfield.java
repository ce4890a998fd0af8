import javax.microedition.lcdui.Graphics;

public final class Starfield {
    /** The list of stars that make up the star field. */
    private static float[][] stars;
    /** The speed at which the starfield animates. */
    public static float speed;
    
    public static void setSpeed(float speed) {
        Starfield.speed = speed;
    }

    public static void init() {
        // Initialize the positions and properties of the stars.
        Starfield.stars = new float[16][3];
        for (int i = 0; i < 16; i++) {
            // With a non-negative random value, x and y fall in -10240..10239 and depth falls in
            // 10..329.
            Starfield.stars[i][0] = ((AngleMath.nextRandom() % (10240 << 1)) - (10240));
            Starfield.stars[i][1] = ((AngleMath.nextRandom() % (10240 << 1)) - (10240));
            Starfield.stars[i][2] = (AngleMath.nextRandom() % 320 + 10);
        }
    }

    /**
     * Draws the starfield as streaks whose length depends on the speed and
     * the camera field of view.
     * 
     * @param g the Graphics within which to render the stars
     */
    public static void draw(Graphics g) {
        if (speed > 0.0f) {
            move();
        }

        // Streak length grows with the camera field of view.
        float factor = ((((ChaseCamera.active.fov / 90.0f) - 1.05f) * 20));
        g.setColor(0xFFFFFF);
        for (int i = 16; i-- > 0;) {
            if (factor > 0.0f) {
                float sx = Starfield.stars[i][0];
                float sy = Starfield.stars[i][1];
                float sw = Starfield.stars[i][2];
                float ew = sw + (320 * Starfield.speed * (factor - 1.0f)) / 20.0f;
                if (ew < 0) {
                    // Clamping keeps the projection divisor positive.
                    ew = 0.001f;
                }
                // Each star is projected as x / depth and y / depth, centered on 160, 120.
                g.drawLine((int)((sx) / (sw) + 160), (int)((sy) / (sw) + 120), (int)((sx) / (ew) + 160), (int)((sy) / (ew) + 120));
            }
        }
    }

    /**
     * Moves the stars toward the viewer by an amount proportional to the
     * speed, respawning those that come too close.
     */
    private static void move() {
        for (int i = 16; i-- > 0;) {
            Starfield.stars[i][2] -= (Starfield.speed * 320) / 20;
            // A star closer than depth 10 is respawned at a new random spot.
            if (Starfield.stars[i][2] < 10) {
                Starfield.stars[i][0] = ((AngleMath.nextRandom() % (10240 << 1)) - (10240));
                Starfield.stars[i][1] = ((AngleMath.nextRandom() % (10240 << 1)) - (10240));
                Starfield.stars[i][2] = (AngleMath.nextRandom() % 320 + 10);
            }
        }
    }
}
