import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font built from packed glyph data. Renders strings into images or draws
 * them glyph by glyph, with optional 1px outline and tinting.
 */
public final class BitmapFont {

	/** Characters assigned to each number key (0-9) for text entry. */
	public static char[][] keypadLetters = {{' '}, {'.', ',', ':', '!'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
			{'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};

	/**
	 * Five signed bytes per glyph: width, height, y-offset, x-offset, advance. After loading, the
	 * advance already includes the width and x-offset.
	 */
	private byte[] metrics;

	/**
	 * Start of each glyph's alpha bytes in pixels. Rows are laid out one after another, each as
	 * wide as the glyph.
	 */
	private int[] offsets;

	/**
	 * Must be sorted ascending, because every lookup is a binary search over it.
	 */
	private char[] chars;

	private byte[] pixels;

	/** Pre-built image per glyph (null for empty glyphs). */
	private Image[] glyphs;

	/** Whether rendered text gets a 1px outline. */
	private boolean outline;

	/** Pixel spacing between chars. */
	public int spacing;

	/**
	 * Smallest height of an image from render; taller glyphs can only grow it.
	 */
	public final int baseHeight;

	/** RGB colour applied to glyphs while rendering. */
	private static int tint = 0xffffff;

	/** Index of placeholder glyph shown for unknown characters. */
	private final int defaultIndex;

	/**
	 * Creates a bitmap font from parsed data arrays.
	 * <p>
	 * Normalizes digit metrics, pre-creates glyph images, and locates the '?'
	 * placeholder for unknown characters.
	 * </p>
	 *
	 * @param baseHeight  reference line height in pixels
	 * @param chars        sorted array of supported characters
	 * @param metrics      per-character metrics, 5 bytes each: width, height, y-offset, x-offset, advance
	 * @param offsets      byte offset into {@code pixels} for each glyph's bitmap data
	 * @param pixels       concatenated alpha data for all glyphs
	 * @param spacing      pixel advance between characters (may be negative)
	 * @param outline      if true, adds a 1px outline
	 */
	private BitmapFont(int baseHeight, char[] chars, byte[] metrics, int[] offsets, byte[] pixels, int spacing, boolean outline) {
		this.chars = chars;
		this.metrics = metrics;
		this.offsets = offsets;
		this.pixels = pixels;
		this.spacing = spacing;
		this.outline = outline;
		this.baseHeight = baseHeight;

		// Runs before the copy below, so glyph 0 gets glyph 1's advance after any digit padding.
		normalizeMetrics();

		metrics[4] = metrics[9]; // First glyph takes the second glyph's advance.

		// After we've normalised, make glyphs.
		glyphs = new Image[this.chars.length];

		// A glyph with zero width or height keeps a null image, and draw skips it.
		for (int i = glyphs.length; --i >= 0;) {
			int ii = i * 5;
			int width = metrics[ii++];
			int height = metrics[ii];

			if ((width * height) != 0) {
				int[] rgb = new int[width * height];
				int off = offsets[i];

				for (int j = rgb.length; --j >= 0;) {
					// Shifting by 24 keeps only the byte's low 8 bits, so sign extension does no
					// harm. The colour stays white.
					rgb[j] = (pixels[off + j] << 24) | 0xffffff;
				}
				glyphs[i] = Image.createRGBImage(rgb, width, height, true);
			}
		}

		// Find the '?' glyph, which is shown in place of unknown characters.
		int l = 0, u = this.chars.length - 1, mid = (l + u) / 2;
		// The loop below only tests indices strictly between l and u, so both ends are checked
		// first.
		if (this.chars[u] == '?') {
			mid = u;
		} else if (this.chars[0] == '?') {
			mid = 0;
		} else {
			for (; (u - l) > 1; mid = (u + l) / 2) {
				if (this.chars[mid] > '?') {
					u = mid;
				} else if (this.chars[mid] < '?') {
					l = mid;
				} else {
					break;
				}
			}
			if (this.chars[mid] != '?') {
				// '?' not in the char table: fall back to index 1.
				mid = 1;
			}
		}
		defaultIndex = mid;
	}

	/**
	 * Equalizes digit widths.
	 * <p>
	 * Pads each digit's advance to match the widest digit and centers the glyph
	 * within its slot.
	 * </p>
	 */
	private void normalizeMetrics() {
		// Requires '0' in the table followed by nine entries treated as '1'..'9'. Without '0' the
		// scan runs past the end of the array.
		int first;
		// Skip to digit '0' in the sorted charset.
		for (first = 0; chars[first] != '0'; first++) {
		}
		int max = 0;

		// Pass 1: find widest digit advance at offset 4.
		for (int i = first + 10; --i >= first;) {
			if (max < metrics[(i * 5) + 4]) {
				max = metrics[(i * 5) + 4];
			}
		}

		// Pass 2: pad each digit to max and center.
		// x-offset = (max - glyphWidth) / 2, advance = max.
		for (int i = first + 10; --i >= first;) {
			// Centers the glyph in the widest slot: with max 7 and width 4, the x-offset becomes 1
			// after integer division.
			metrics[(i * 5) + 3] = (byte)((max - metrics[i * 5]) / 2);
			metrics[(i * 5) + 4] = (byte)max;
		}
	}

	/**
	 * Loads a bitmap font from binary data.
	 * <p>
	 * Binary format: charCount(2) + chars(2*n) + metrics(5*n) + pixels(width*height per glyph).
	 * Metrics per glyph: [width, height, y-offset, x-offset, advance].
	 * </p>
	 *
	 * @param baseHeight  reference line height in pixels
	 * @param data        raw font binary data
	 * @param spacing     pixel advance between characters
	 * @param outline     if true, adds a 1px outline to glyphs
	 * @return the loaded font, or null on I/O error
	 */
	public static BitmapFont load(int baseHeight, byte[] data, int spacing, boolean outline) {
		BitmapFont font = null;
		try {
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));

			// Signed 16-bit count. Chars are stored big-endian, 2 bytes each, in the order the
			// lookups expect.
			int count = din.readShort();
			char[] chars = new char[count];

			for (int i = 0; i < count; ++i) {
				chars[i] = din.readChar();
			}

			byte[] metrics = new byte[count * 5];
			din.readFully(metrics);

			// Compute pixel offsets and add width and x-offset to each advance.
			int totalPixels = 0;
			int[] offsets = new int[count];

			for (int i = 0; i < count; ++i) {
				int base = i * 5;
				// Offsets accumulate: glyphs of 3x4 and then 2x2 start at 0 and 12.
				offsets[i] = totalPixels;

				int w = metrics[base++];
				int h = metrics[base++];

				totalPixels += w * h;

				// Skips the y-offset byte.
				base++;
				int dx = metrics[base++];
				// Stored advance grows by width plus x-offset: 2 + 5 + 1 = 8. The byte wraps above
				// 127.
				metrics[base] += w + dx;
			}

			byte[] pixels = new byte[totalPixels];
			// Unlike readFully, a short file here does not throw. Pixels past the end stay zero,
			// which is transparent.
			din.read(pixels);

			font = new BitmapFont(baseHeight, chars, metrics, offsets, pixels, spacing, outline);
		} catch (IOException e) {
			// A header or metrics block that ends early lands here, and the caller gets null.
			e.printStackTrace();
		}
		return font;
	}

	/**
	 * Renders a single-color image of a string.
	 *
	 * @param str    the string to render
	 * @param color  RGB tint color
	 * @return rendered image
	 */
	public final Image image(String str, int color) {
		// render reads the static tint. It is put back to white so later renders are not coloured.
		tint = color;
		Image[] ret = render(str, false);
		tint = 0xffffff;
		return ret == null ? null : ret[0];
	}

	/**
	 * Converts a string to an array of glyph indices.
	 * <p>
	 * Simpler variant of {@link #render} that outputs a compact index array for
	 * immediate-mode drawing via {@link #draw}. Each glyph lookup uses binary search
	 * on the sorted charset, with fallback to the '?' glyph for unknown characters.
	 * </p>
	 * <p>
	 * Layout: {@code indices[0]} = total pixel width; {@code indices[1..]} = glyph
	 * indices for each character.
	 * </p>
	 *
	 * @param str  text to convert
	 * @return int[] with [0] = width, [1..n] = glyph indices, or null for empty strings
	 */
	public final int[] toIndices(String str) {
		int strLen = str.length();
		if (strLen == 0) {
			return null;
		}

		// Slot 0 is reserved for the total width.
		int[] list = new int[strLen + 1];
		int len = 0;

		for (int i = 0; i < strLen; ++i) {
			char c = str.charAt(i);

			int l = 0;
			int u = chars.length - 1;
			int mid = (l + u) / 2;

			if (chars[u] == c) {
				mid = u;
			} else if (chars[0] == c) {
				mid = 0;
			} else {

				for (; (u - l) > 1; mid = (u + l) / 2) {
					if (chars[mid] > c) {
						u = mid;
					} else if (chars[mid] < c) {
						l = mid;
					} else {
						break;
					}
				}

				if (chars[mid] != c) {
					mid = defaultIndex;
				}
			}

			list[i + 1] = mid;
			// Spacing is subtracted per glyph. With advance 6 and spacing 1, each char moves 5
			// pixels.
			len += metrics[(mid * 5) + 4] - spacing;
		}

		// A positive spacing is added back once. For two glyphs of advance 6 with spacing 1: 5 + 5
		// + 1 = 11. A negative spacing adds nothing.
		list[0] = len + (spacing < 0 ? 0 : spacing);
		return list;
	}

	/**
	 * Draws a pre-computed glyph index array at the given position.
	 * <p>
	 * Iterates the index array returned by {@link #toIndices}, drawing each glyph's
	 * image at its offsets with the font's spacing applied. Empty glyphs are skipped.
	 * </p>
	 *
	 * @param graphics  the graphics context to draw into
	 * @param indices   glyph indices from {@link #toIndices}; [0] = width, [1..n] = indices
	 * @param x0        left x coordinate for the text start
	 * @param y0        top y coordinate for the text
	 */
	public final void draw(Graphics graphics, int[] indices, int x0, int y0) {
		int i, x, len;

		// Expects the layout from toIndices; the null that toIndices returns for an empty string
		// cannot be passed here.
		len = indices.length - 1; // 1st index is the pixel width.

		x = x0;
		for (i = 0; i < len; ++i) {
			int c = indices[i + 1];
			if (glyphs[c] != null) {
				graphics.drawImage(glyphs[c], x + metrics[(c * 5) + 3], y0 + metrics[(c * 5) + 2], Graphics.TOP | Graphics.LEFT);
			}

			// Same step as toIndices, so the drawn text matches indices[0].
			x += metrics[(c * 5) + 4] - spacing;
		}
	}

	/**
	 * Renders a string into an image.
	 * <p>
	 * Each character is searched for in the sorted char array using binary search;
	 * if not found, the placeholder '?' glyph is used. The resulting ARGB pixel buffer
	 * is composited glyph-by-glyph with alpha blending (per-pixel alpha from the glyph
	 * data combined with the global {@link #tint} color).
	 * </p>
	 * <p>
	 * If {@code brighten} is true, a second image at half alpha is created.
	 * </p>
	 *
	 * @param str      text to render into the buffer
	 * @param brighten if true, a second half-alpha variant is generated
	 * @return array of 2 images (normal, half-alpha or null), or null for empty strings
	 */
	public final Image[] render(String str, boolean brighten) {
		GameCanvas.elapsedTicks++;

		int textLen = str.length();
		if (textLen == 0) {
			return null;
		}

		int i, x, y, textW, textH;
		int[] list = new int[textLen];

		// First pass: compute glyph indices, total width, and max height.
		for (i = textLen, textW = 0, textH = baseHeight; --i >= 0;) {

			char c = str.charAt(i);
			// Binary search the sorted char array for the character.
			// Indices 0 and u are checked first.
			int l = 0;
			int u = chars.length - 1;
			int mid = (l + u) / 2;

			if (chars[u] == c) {
				mid = u;
			} else if (chars[0] == c) {
				mid = 0;
			} else {

				for (; (u - l) > 1; mid = (u + l) / 2) {
					if (chars[mid] > c) {
						u = mid;
					} else if (chars[mid] < c) {
						l = mid;
					} else {
						break;
					}
				}

				if (chars[mid] != c) {
					mid = defaultIndex;
				}
			}

			list[i] = mid;
			textW += metrics[(mid * 5) + 4] - spacing;
			if (textH < (metrics[(mid * 5) + 2] + metrics[(mid * 5) + 1])) {
				textH = (metrics[(mid * 5) + 2] + metrics[(mid * 5) + 1]);
			}
		}

		textW += spacing < 0 ? 0 : spacing;
		// The outline adds one column on the right. w is the row stride of argb.
		int[] argb = new int[(textW + (outline ? 1 : 0)) * textH];
		int w = textW + (outline ? 1 : 0);

		// Second pass: composite each glyph into the ARGB buffer.
		// Each row covers width+1 pixels; the outline is the glyph's alpha shifted
		// one pixel right and down, blended beneath the glyph fill.
		for (i = 0, x = 0; i < textLen; ++i) {
			int c = list[i];
			int cc = c * 5;
			int w0 = metrics[cc++]; // glyph width
			int h0 = metrics[cc++]; // glyph height
			int dy = metrics[cc++]; // y-offset
			int dx = metrics[cc++]; // x-offset
			int cw = metrics[cc]; // horizontal advance
			for (y = textH; --y > -1;) {

				// The range goes one row past the glyph, so the outline shifted one pixel down has
				// a row to land in.
				if (dy <= y && y <= (dy + h0)) {

					int dst = (y * w) + x + dx;
					int src = ((y - dy) * w0) + offsets[c];
					int srcAbove = ((y - 1 - dy) * w0) + offsets[c];

					// Runs over w0 + 1 columns, so the extra rightmost column can hold the
					// outline.
					for (int j = w0 + 1; --j >= 0;) {
						// Outline alpha from the glyph pixel above and to the left.
						int C = (j > 0) && ((y - 1) > dy) ? outline ? pixels[srcAbove + j - 1] << 24 : 0 : 0;

						// Inside the glyph area, blend the tinted glyph fill over the outline.
						C = (y == (dy + h0)) || (j == w0) ? C : blend(C, (pixels[src + j] << 24) | tint);
						// Blends over what earlier glyphs left in the buffer, so glyphs that
						// overlap under negative spacing combine instead of overwriting.
						argb[dst + j] = blend(argb[dst + j], C);
					}
				}
			}
			// Same advance rule as measure, so the buffer width matches the pen positions.
			x += (cw) - spacing;
		}

		Image[] ret = new Image[2];

		ret[0] = Image.createRGBImage(argb, w, textH, true);

		if (brighten) {
			for (i = argb.length; --i >= 0;) {
				// Halves alpha and keeps RGB: alpha 0xff becomes 0x7f. The mask drops the bits
				// that the arithmetic shift smears in.
				argb[i] = (argb[i] & 0xffffff) | ((argb[i] >> 1) & 0x7f000000);
			}

			ret[1] = Image.createRGBImage(argb, w, textH, true);
		}
		return ret;
	}

	/**
	 * Composites two ARGB colours, weighting each channel by its alpha.
	 *
	 * @param dst  existing colour
	 * @param src  colour blended onto it
	 * @return the combined ARGB colour
	 */
	private static int blend(int dst, int src) {
		int a0 = dst >> 24 & 0xff;
		int r0 = dst >> 16 & 0xff;
		int g0 = dst >> 8 & 0xff;
		int b0 = dst & 0xff;
		int a1 = src >> 24 & 0xff;
		int r1 = src >> 16 & 0xff;
		int g1 = src >> 8 & 0xff;
		int b1 = src & 0xff;

		// Combined coverage: alphas 128 and 128 give 128 + 128 - 64 = 192.
		int a = a0 + a1 - a0 * a1 / 255;

		// Channels are weighted by alpha and divided by the combined alpha, and a zero alpha skips
		// the division. Red 255 at 128 over red 0 at 128 gives 32640 / 192 = 170. Results above
		// 255 are clamped.
		int r = a == 0 ? 0 : (r0 * a0 + r1 * a1) / a;
		if (r > 255) {
			r = 255;
		}
		int g = a == 0 ? 0 : (g0 * a0 + g1 * a1) / a;
		if (g > 255) {
			g = 255;
		}
		int b = a == 0 ? 0 : (b0 * a0 + b1 * a1) / a;
		if (b > 255) {
			b = 255;
		}
		return a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * Returns the pixel width of a string without rendering it.
	 *
	 * @param str text to measure
	 * @return pixel width
	 */
	public final int measure(String str) {
		// Gives the same number as toIndices(str)[0], and 0 for an empty string.
		int strLen = str.length();
		if (strLen == 0) {
			return 0;
		}

		int length = 0;
		for (int i = 0; i < strLen; ++i) {
			char c = str.charAt(i);

			// Binary search + fallback (same as toIndices).
			int l = 0;
			int u = chars.length - 1;
			int mid = (l + u) / 2;

			if (chars[u] == c) {
				mid = u;
			} else if (chars[0] == c) {
				mid = 0;
			} else {
				for (; (u - l) > 1; mid = (u + l) / 2) {
					if (chars[mid] > c) {
						u = mid;
					} else if (chars[mid] < c) {
						l = mid;
					} else {
						break;
					}
				}

				if (chars[mid] != c) {
					mid = defaultIndex;
				}
			}

			length += metrics[(mid * 5) + 4] - spacing;
		}
		return length + (spacing < 0 ? 0 : spacing);
	}
}
