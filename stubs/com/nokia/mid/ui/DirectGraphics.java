// Stand-in for the phone's Nokia UI API, which no registry serves: only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(final Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Draws ARGB (8888) pixels after the manipulation: 8192 flips horizontally, 16384 vertically,
	 * then 90 rotates by 90 degrees counter-clockwise.
	 */
	public void drawPixels(final int[] pixels, final boolean transparency, final int offset, final int scanlength,
			final int x, final int y, final int width, final int height, final int manipulation, final int format) {
		final boolean flipX = (manipulation & 8192) != 0;
		final boolean flipY = (manipulation & 16384) != 0;
		// 180 and 270 draw unrotated here; the Nokia API rotates them.
		final boolean rotate = (manipulation & 0x1FFF) == 90;
		final int outWidth = rotate ? height : width;
		final int outHeight = rotate ? width : height;
		final int[] out = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				final int argb = pixels[offset + (flipY ? height - 1 - row : row) * scanlength + (flipX ? width - 1 - col : col)];
				// Counter-clockwise, column col of the source becomes row width-1-col.
				if (rotate) {
					out[(width - 1 - col) * outWidth + row] = argb;
				} else {
					out[row * width + col] = argb;
				}
			}
		}
		this.graphics.drawRGB(out, 0, outWidth, x, y, outWidth, outHeight, transparency);
	}
}
