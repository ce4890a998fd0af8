// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private int format, width, height;
    private byte[] pixels;

    public Image2D(int format, Object image) {
        this.format = format;
        // Only the size is taken; M3G instead copies the pixels into an immutable image.
        Image i = (Image) image;
        width = i.getWidth();
        height = i.getHeight();
    }

    public Image2D(int format, int width, int height) {
        this.format = format; this.width = width; this.height = height;
    }

    public int getFormat() { return format; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void set(int x, int y, int w, int h, byte[] image) {
        int b = format == RGBA ? 4 : format == RGB ? 3 : format == 98 ? 2 : 1;
        if (pixels == null) pixels = new byte[width * height * b];
        for (int r = 0; r < h; r++) System.arraycopy(image, r * w * b, pixels, ((y + r) * width + x) * b, w * b);
    }
}
