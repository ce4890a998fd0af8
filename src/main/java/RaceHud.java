/*
 * Draws a 320x240 racing heads-up display over the 3D view and keeps all of its state in static
 * fields that race code updates through setters. The setters turn raw values into stored numbers
 * or glyph index arrays: times as mm:ss.cc, place and lap as a/b. render reads that state each
 * frame and draws falling trail particles projected through the chase camera, the starfield, gear
 * lights, a two-part bar, time, place, minimap markers, lap and timed overlays. loadGlyphs must
 * run before render, because the digit draws index the glyph arrays it fills. Glyph indices 0–9
 * are digits, and 10–14 are '-', ':', '+', '/' and '.'.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class RaceHud implements ImageKeys
{
   private static final int glyphCount;
   /**
    * Half the width of marker image 89, set by initialize; setMarker subtracts it so each marker
    * image is centred on its mapped point.
    */
   private static int halfWidth;
   /**
    * Positive values light up to five steps, negative values up to two lower steps, and zero shows
    * the neutral indicator.
    */
   private static int gearLevel;
   private static Image[] glyphs;
   private static int[] glyphWidths;
   private static Image[] shadowGlyphs;
   /**
    * The glyph set the digit drawers read; render points it at shadowGlyphs only while drawing the
    * bottom timer.
    */
   private static Image[] activeGlyphs;
   private static int[] splitDigits;
   private static int[] deltaDigits;
   private static int[] timeDigits;
   private static int[] placeDigits;
   private static int[] lapDigits;
   private static int[] timerDigits;
   /**
    * Three top-left screen positions for minimap markers; index 0 blinks.
    */
   private static int[][] markerPositions;
   /**
    * Glyph index of the big countdown digit, or -1 for none.
    */
   private static int countdownGlyph;
   private static float barValue;
   private static float barOffset;
   private static float countdownValue;
   /**
    * These start times are backdated 3000 ms by the static block, so no overlay shows before its
    * first start call.
    */
   private static long countdownStart;
   public static boolean countdownVisible;
   private static long splitStart;
   private static long deltaStart;
   /**
    * Accumulates render's step times 1000; only its value modulo 500 matters for the blink.
    */
   private static float blinkTimer;
   private static boolean trailOn;
   /**
    * 20 trail particles of four floats each (x, y, z, w) in world space.
    */
   private static float[] trailPoints;
   /**
    * Per-frame copy that the projection transforms in place, leaving the world positions
    * untouched.
    */
   private static float[] trailScratch;
   /**
    * Last screen x,y per particle; an x of -1001 means no previous position, and streaks are drawn
    * only when x is above -1000.
    */
   private static int[] trailLast;
   private static Kart kart;
   
   
   public static void initialize() {
      RaceHud.halfWidth = ResourceLoader.getImage(89).getWidth() / 2;
      Starfield.init();
   }
   
   /**
    * Renders each of the 15 characters in two colours, one set into shadowGlyphs and one into
    * glyphs, then makes glyphs active.
    */
   public static void loadGlyphs(final BitmapFont bitmapFont) {
      int n = RaceHud.glyphCount;
      while (--n >= 0) {
         final String substring = "0123456789-:+/.".substring(n, n + 1);
         RaceHud.shadowGlyphs[n] = bitmapFont.image(substring, 16711680);
         RaceHud.glyphs[n] = bitmapFont.image(substring, 16777215);
         RaceHud.glyphWidths[n] = RaceHud.glyphs[n].getWidth();
      }
      RaceHud.activeGlyphs = RaceHud.glyphs;
   }
   
   public static void setGearLevel(final int gearLevel) {
      RaceHud.gearLevel = gearLevel;
   }
   
   public static void setStarSpeed(final float n) {
      // The speed is scaled down by 200, so 400 becomes 2.0.
      Starfield.setSpeed(n / 200.0f);
   }
   
   public static void setRaceTime(int n) {
      // Negative times are clamped to zero, so no sign is shown; 83456 becomes 01:23.45.
      if (n < 0) {
         n = 0;
      }
      RaceHud.timeDigits = digitsOf(n, false);
   }
   
   public static void setMarker(final int n, final float n2, final float n3) {
      final Level level = Level.current;
      // Linear map from the level's world bounds to map pixels: with minX 0, maxX 1000 and an
      // 80-pixel map, x 500 gives 40.
      final int n4 = (int)((n2 - level.minX) * level.mapImage.getWidth() / (level.maxX - level.minX));
      final int n5 = (int)((n3 - level.minY) * level.mapImage.getHeight() / (level.maxY - level.minY));
      // Shifts into screen space because the map is drawn flush with the right edge, then back by
      // halfWidth to centre: with halfWidth 4 the example gives 40 - 4 + 240 = 276.
      RaceHud.markerPositions[n][0] = n4 - RaceHud.halfWidth + 320 - level.mapImage.getWidth();
      RaceHud.markerPositions[n][1] = n5 - RaceHud.halfWidth;
   }
   
   /**
    * Stores the kart whose ground level and speed decide when particles land; enabling needs
    * ChaseCamera.active.
    */
   public static void setTrail(final boolean trailOn, final Kart kart) {
      RaceHud.trailOn = trailOn;
      RaceHud.kart = kart;
      if (RaceHud.trailOn) {
         final ChaseCamera chaseCamera = ChaseCamera.active;
         int i = 20;
         while (--i >= 0) {
            final int n = i * 4;
            RaceHud.trailLast[i * 2] = -1001;
            // Particles start scattered around the camera, and w is 1 so the projection treats
            // them as points.
            RaceHud.trailPoints[n + 0] = chaseCamera.posX + AngleMath.nextRandom() % 60 - 30.0f;
            RaceHud.trailPoints[n + 1] = chaseCamera.posY + AngleMath.nextRandom() % 40;
            RaceHud.trailPoints[n + 2] = chaseCamera.posZ + AngleMath.nextRandom() % 60 - 30.0f;
            RaceHud.trailPoints[n + 3] = 1.0f;
         }
      }
   }
   
   /**
    * Respawns a landed particle 60 or more units above the camera, led along the camera's velocity
    * by 0.7 times it; w keeps the value set by setTrail.
    */
   private static void resetTrailPoint(final int n) {
      final ChaseCamera chaseCamera = ChaseCamera.active;
      final int n2 = n * 4;
      RaceHud.trailPoints[n2 + 0] = chaseCamera.posX + AngleMath.nextRandom() % 100 - 50.0f + chaseCamera.velocityX * 0.7f;
      RaceHud.trailPoints[n2 + 1] = chaseCamera.posY + 60.0f + AngleMath.nextRandom() % 20;
      RaceHud.trailPoints[n2 + 2] = chaseCamera.posZ + AngleMath.nextRandom() % 100 - 50.0f + chaseCamera.velocityZ * 0.7f;
      RaceHud.trailLast[n * 2] = -1001;
   }
   
   /**
    * Pushes a particle forward by 1.5 times the camera's x and z velocity and clears its streak
    * origin, so no line jumps across the screen.
    */
   private static void advanceTrailPoint(final int n) {
      final ChaseCamera chaseCamera = ChaseCamera.active;
      final int point = n * 4;
      final float[] trailPoints = RaceHud.trailPoints;
      final int n2 = point;
      trailPoints[n2] += chaseCamera.velocityX * 1.5f;
      final float[] trailPoints2 = RaceHud.trailPoints;
      // point + 2 is the particle's z slot.
      final int n3 = point + 1 + 1;
      trailPoints2[n3] += chaseCamera.velocityZ * 1.5f;
      RaceHud.trailLast[n * 2] = -1001;
   }
   
   /**
    * n is the frame step, scaled by 1000 for the blink and by 200 for particle fall; it must be
    * positive for the trail, since it divides 0.03.
    */
   public static void render(final Graphics graphics, final float n) {
      final Transform transform = ChaseCamera.getProjection();
      if (RaceHud.trailOn && n > 0.0f) {
         graphics.setColor(10465199);
         for (int i = 80; --i >= 0; ) {
            RaceHud.trailScratch[i] = RaceHud.trailPoints[i];
         }
         // M3G's Transform.transform(float[]) multiplies each 4-element vector in place.
         transform.transform(RaceHud.trailScratch);
         // Fraction of the way back toward the last position that a streak reaches: a step of 0.03
         // reaches it fully, and 0.06 reaches halfway.
         final float n2 = 0.03f / n;
         // each point falls and is projected onto the 320x240 screen
         for (int j = 20; --j >= 0; ) {
            final int n3 = j * 4 + 3;
            final int n4 = j * 2;
            float n5;
            // A zero w leaves the scale at zero, placing the point at the screen centre rather
            // than dividing by zero.
            if ((n5 = RaceHud.trailScratch[n3]) != 0.0f) {
               n5 = 1.0f / n5;
            }
            // Device coordinates become pixels with y flipped: device (0.5, 0.5) gives x 240, y
            // 60.
            final int n6 = (int)((-RaceHud.trailScratch[n3 - 2] * n5 + 1.0f) * 240.0f / 2.0f);
            final int n7 = (int)((RaceHud.trailScratch[n3 - 3] * n5 + 1.0f) * 320.0f / 2.0f);
            final int n8 = (int)(n7 + (RaceHud.trailLast[n4 + 0] - n7) * n2);
            final int n9 = (int)(n6 + (RaceHud.trailLast[n4 + 1] - n6) * n2);
            // Landing tests the world y, not the projected one, against the kart's first ground
            // level.
            if (RaceHud.trailPoints[n3 - 2] < RaceHud.kart.groundLevels[0]) {
               if (RaceHud.trailLast[n4 + 0] > -1000) {
                  // A landed particle with a known last position draws a two-line splash and a
                  // final streak, then respawns.
                  graphics.drawLine(n7 - 1, n6, n7 + 1, n6);
                  graphics.drawLine(n7 - 2, n6 - 1, n7 + 2, n6 - 1);
                  graphics.drawLine(n7, n6, n8, n9);
               }
               resetTrailPoint(j);
            }
            else {
               final float[] trailPoints = RaceHud.trailPoints;
               final int n10 = n3 - 2;
               trailPoints[n10] -= 200.0f * n;
               // Unless the kart is reversing, particles within 10 depth units or below the screen
               // bottom are moved ahead instead of drawn.
               if (RaceHud.kart.speed >= 0.0f && (RaceHud.trailScratch[n3 - 1] < 10.0f || n6 > 240)) {
                  advanceTrailPoint(j);
               }
               else {
                  if (RaceHud.trailLast[n4 + 0] > -1000 && RaceHud.trailScratch[n3 - 1] > 10.0f) {
                     graphics.drawLine(n7, n6, n8, n9);
                  }
                  // Only points past the depth limit become streak origins.
                  if (RaceHud.trailScratch[n3 - 1] > 10.0f) {
                     RaceHud.trailLast[n4 + 0] = n7;
                     RaceHud.trailLast[n4 + 1] = n6;
                  }
               }
            }
         }
      }
      Starfield.draw(graphics);
      final Image gearPanel = ResourceLoader.getImage(91);
      // Top of the gear panel, flush with the bottom-left corner; anchor 20 is Graphics.TOP | LEFT
      // throughout.
      final int n11 = 240 - gearPanel.getHeight();
      graphics.drawImage(gearPanel, 0, n11, 20);
      final Image gearOn = ResourceLoader.getImage(95);
      final Image gearOff = ResourceLoader.getImage(94);
      // Each lit step sits 6 pixels higher and 1 further right; gear 3 lights the steps at n11+34,
      // +28 and +22.
      if (RaceHud.gearLevel > 4) {
         graphics.drawImage(gearOn, 19, n11 + 10, 20);
      }
      if (RaceHud.gearLevel > 3) {
         graphics.drawImage(gearOn, 18, n11 + 16, 20);
      }
      if (RaceHud.gearLevel > 2) {
         graphics.drawImage(gearOn, 17, n11 + 22, 20);
      }
      if (RaceHud.gearLevel > 1) {
         graphics.drawImage(gearOn, 16, n11 + 28, 20);
      }
      if (RaceHud.gearLevel > 0) {
         graphics.drawImage(gearOn, 15, n11 + 34, 20);
      }
      if (RaceHud.gearLevel < 0) {
         graphics.drawImage(gearOff, 15, n11 + 47, 20);
      }
      if (RaceHud.gearLevel < -1) {
         graphics.drawImage(gearOff, 16, n11 + 53, 20);
      }
      if (RaceHud.gearLevel == 0) {
         graphics.drawImage(ResourceLoader.getImage(92), 4, n11 + 34, 20);
      }
      else {
         // The indicator moves 6 pixels up per level: level 2 sits at n11+22, and level -1 sits at
         // n11+40.
         graphics.drawImage(ResourceLoader.getImage(93), 4, n11 + 34 - 6 * RaceHud.gearLevel, 20);
      }
      graphics.drawImage(ResourceLoader.getImage(96), 320 - ResourceLoader.getImage(96).getWidth(), 240 - ResourceLoader.getImage(96).getHeight(), 20);
      final Image barImage;
      final int width = (barImage = ResourceLoader.getImage(98)).getWidth();
      final int height = barImage.getHeight();
      // Scales barOffset and barValue + barOffset from 0–1000 to the image height: height 100,
      // offset 200 and value 300 give 20 and 50.
      final int n12 = (int)(RaceHud.barOffset * height / 1000.0f);
      final int n13 = (int)((RaceHud.barValue + RaceHud.barOffset) * height / 1000.0f);
      final int n14 = 320 - width - 5;
      final int n15 = 240 - barImage.getHeight();
      // The bottom-aligned bar is drawn twice under clips: image 98 covers y 220–240 and image 97
      // covers y 190–220 in the example.
      graphics.setClip(n14, 240 - n12, width, n12);
      graphics.drawImage(barImage, n14, n15, 20);
      graphics.setClip(n14, 240 - n13, width, n13 - n12);
      graphics.drawImage(ResourceLoader.getImage(97), n14, n15, 20);
      graphics.setClip(0, 0, 320, 240);
      final Image speedPanel = ResourceLoader.getImage(100);
      graphics.drawImage(speedPanel, 0, 0, 20);
      drawLeftDigits(graphics, 2 + speedPanel.getWidth(), speedPanel.getHeight() - 19 - 2, RaceHud.timeDigits);
      graphics.drawImage(ResourceLoader.getImage(99), 0, speedPanel.getHeight() + 2, 20);
      // Place reads "p/3": the place, glyph 13 ('/') and a fixed 3.
      RaceHud.placeDigits[0] = Race.playerPlace;
      RaceHud.placeDigits[2] = 3;
      drawLeftDigits(graphics, 34, 34 + 1, RaceHud.placeDigits);
      final Level instance = Level.current;
      graphics.drawImage(instance.mapImage, 320 - instance.mapImage.getWidth(), 0, 20);
      int n16 = RaceHud.markerPositions.length;
      while (--n16 >= 0) {
         // The loop counts down, so marker 0 is drawn last and stays on top.
         if (n16 == 0) {
            RaceHud.blinkTimer += n * 1000.0f;
            // Image 89 shows for 400 of every 500 units; image 90, one pixel up and left, shows
            // for the other 100.
            if (RaceHud.blinkTimer % 500.0f > 100.0f) {
               graphics.drawImage(ResourceLoader.getImage(89), RaceHud.markerPositions[n16][0], RaceHud.markerPositions[n16][1], 20);
            }
            else {
               graphics.drawImage(ResourceLoader.getImage(90), RaceHud.markerPositions[n16][0] - 1, RaceHud.markerPositions[n16][1] - 1, 20);
            }
         }
         else {
            graphics.drawImage(ResourceLoader.getImage(88), RaceHud.markerPositions[n16][0], RaceHud.markerPositions[n16][1], 20);
         }
      }
      if (RaceHud.countdownGlyph >= 0) {
         graphics.drawImage(RaceHud.glyphs[RaceHud.countdownGlyph], 153, 73, 20);
      }
      drawLeftDigits(graphics, 277, instance.mapImage.getHeight(), RaceHud.lapDigits);
      // Milliseconds since startCountdown decide whether the timer slot flashes the countdown
      // value or shows barValue.
      final int n17 = (int)(System.currentTimeMillis() - RaceHud.countdownStart);
      RaceHud.activeGlyphs = RaceHud.shadowGlyphs;
      if (n17 < 1500.0f) {
         RaceHud.countdownVisible = true;
         // Visible for the first 250 ms of each 500, so it shows three times in the 1500 ms
         // window.
         if (n17 % 500 < 250) {
            // The digits are the thousands, hundreds and tens: 4567 shows 4 5 6.
            RaceHud.timerDigits[2] = (int)RaceHud.countdownValue / 10 % 10;
            RaceHud.timerDigits[1] = (int)RaceHud.countdownValue / 100 % 10;
            RaceHud.timerDigits[0] = (int)RaceHud.countdownValue / 1000 % 10;
            if (RaceHud.timerDigits[2] > 9) {
               RaceHud.timerDigits[2] = 9;
            }
            graphics.setClip(0, 0, 320, 240);
            drawCenteredDigits(graphics, 245, 214, RaceHud.timerDigits);
         }
      }
      else {
         RaceHud.countdownVisible = false;
         RaceHud.timerDigits[2] = (int)RaceHud.barValue / 10 % 10;
         RaceHud.timerDigits[1] = (int)RaceHud.barValue / 100 % 10;
         RaceHud.timerDigits[0] = (int)RaceHud.barValue / 1000 % 10;
         if (RaceHud.timerDigits[2] > 9) {
            RaceHud.timerDigits[2] = 9;
         }
         graphics.setClip(0, 0, 320, 240);
         drawCenteredDigits(graphics, 245, 214, RaceHud.timerDigits);
      }
      // Restores the normal set for the split and delta overlays, which each show for 3000 ms
      // after their start call.
      RaceHud.activeGlyphs = RaceHud.glyphs;
      if (System.currentTimeMillis() - RaceHud.splitStart < 3000.0f) {
         drawCenteredDigits(graphics, 121, 82, RaceHud.splitDigits);
      }
      if (System.currentTimeMillis() - RaceHud.deltaStart < 3000.0f) {
         drawCenteredDigits(graphics, 107, 53, RaceHud.deltaDigits);
      }
   }
   
   public static void setLapCount(final int n) {
      // Slot 2 holds the total, which setLap clamps against, so call this first.
      RaceHud.lapDigits[2] = n;
   }
   
   public static void setLap(final int n) {
      int n2 = n;
      // With a total of 3, setLap(4) shows 3/3.
      if (n > RaceHud.lapDigits[2]) {
         n2 = RaceHud.lapDigits[2];
      }
      RaceHud.lapDigits[0] = n2;
   }
   
   public static void setCountdown(final int n) {
      // Rounds up to the next second: 2500 shows 3, 999 shows 1, and 0 or 3000 hide the digit.
      RaceHud.countdownGlyph = ((n < 3000 && n > 0) ? (n / 1000 + 1) : -1);
   }
   
   public static void setGauge(final float barValue) {
      RaceHud.barValue = barValue;
   }
   
   public static void setBarOffset(final float barOffset) {
      RaceHud.barOffset = barOffset;
   }
   
   public static void startCountdown(final float countdownValue) {
      RaceHud.countdownStart = System.currentTimeMillis();
      RaceHud.countdownValue = countdownValue;
   }
   
   public static void startSplit(int n) {
      RaceHud.splitStart = System.currentTimeMillis();
      if (n < 0) {
         n = 0;
      }
      RaceHud.splitDigits = digitsOf(n, false);
   }
   
   public static void startDelta(final int n) {
      RaceHud.deltaStart = System.currentTimeMillis();
      // Signed formatting adds a leading '-' or '+' glyph.
      RaceHud.deltaDigits = digitsOf(n, true);
   }
   
   /**
    * Builds mm:ss.cc glyph indices from milliseconds; when b is true, index 0 holds the sign,
    * which is '+' for zero or more.
    */
   private static int[] digitsOf(int n, final boolean b) {
      final int[] array = new int[b ? 9 : 8];
      if (n < 0) {
         if (b) {
            array[0] = 10;
         }
         n = -n;
      }
      else if (b) {
         array[0] = 12;
      }
      // 83456 splits into 1, 23 and 45; -1500 formatted signed gives -00:01.50.
      final int n2 = n / 60000;
      final int n3 = (n = n - n2 * 60 * 1000) / 1000;
      int n4 = (n - n3 * 1000) / 10;
      int n5 = n2;
      int n6 = n3;
      int n7 = b ? 1 : 0;
      // An hour or more is capped at 59:59.99 to fit two minute digits.
      if (n5 > 59) {
         n5 = 59;
         n6 = 59;
         n4 = 99;
      }
      array[n7++] = n5 / 10;
      array[n7++] = n5 % 10;
      // 11 and 14 are the ':' and '.' glyphs.
      array[n7++] = 11;
      array[n7++] = n6 / 10;
      array[n7++] = n6 % 10;
      array[n7++] = 14;
      array[n7++] = n4 / 10;
      array[n7] = n4 % 10;
      return array;
   }
   
   /**
    * Uses fixed 13-pixel cells, each glyph centred, with the first centre at n + 6; an eight-glyph
    * split at 121 has centres from 127 to 218.
    */
   private static void drawCenteredDigits(final Graphics graphics, final int n, final int n2, final int[] array) {
      int n3 = n + 6;
      for (int i = 0; i < array.length; ++i) {
         final int n4 = array[i];
         final Image image = RaceHud.activeGlyphs[n4];
         graphics.drawImage(image, n3 - image.getWidth() / 2, n2, 20);
         n3 += 13;
      }
   }
   
   /**
    * Each glyph starts where the previous one ended minus 4 pixels of overlap; n2 is x and n is y.
    */
   private static void drawLeftDigits(final Graphics graphics, int n2, final int n, final int[] array) {
      int i = 0;
      while (i < array.length) {
         final int n3 = array[i];
         final Image image = RaceHud.activeGlyphs[n3];
         graphics.drawImage(image, n2, n, 20);
         n2 += image.getWidth() - 4;
         ++i;
      }
   }
   
   static {
      glyphCount = "0123456789-:+/.".length();
      // Sized here but filled only by loadGlyphs; activeGlyphs stays null until then.
      RaceHud.glyphs = new Image[RaceHud.glyphCount];
      RaceHud.glyphWidths = new int[RaceHud.glyphCount];
      RaceHud.shadowGlyphs = new Image[RaceHud.glyphCount];
      // 13 is '/', giving the form "a/b".
      RaceHud.placeDigits = new int[] { 0, 13, 0 };
      RaceHud.lapDigits = new int[] { 0, 13, 0 };
      RaceHud.timerDigits = new int[3];
      RaceHud.markerPositions = new int[3][2];
      RaceHud.countdownStart = System.currentTimeMillis() - 3000L;
      RaceHud.countdownVisible = false;
      RaceHud.splitStart = System.currentTimeMillis() - 3000L;
      RaceHud.deltaStart = System.currentTimeMillis() - 3000L;
      RaceHud.blinkTimer = 0.0f;
      RaceHud.trailOn = false;
      RaceHud.trailPoints = new float[80];
      RaceHud.trailScratch = new float[80];
      RaceHud.trailLast = new int[40];
   }
}
