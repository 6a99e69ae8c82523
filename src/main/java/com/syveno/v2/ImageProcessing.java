package com.syveno.v2;

/**
 * Colour averages of camera preview frames for the heart beat measurement.
 */
public class ImageProcessing {

	/**
	 * Converts each pixel of an NV21 (YUV420SP) frame to RGB and averages the channels. The frame
	 * holds width*height Y bytes, then one V,U byte pair for each 2x2 block of pixels. Null data
	 * gives all zeros.
	 */
	public static ColorStats decodeYUV420SPtoRedAvg(byte[] yuv420sp, int width, int height) {
		if (yuv420sp == null) {
			return new ColorStats(0, 0, 0);
		}
		// A 4x2 frame holds 8 Y bytes, then 4 V,U bytes for its two 2x2 blocks, making 12 bytes in
		// all.
		final int frameSize = width * height;
		long sumRed = 0;
		long sumGreen = 0;
		long sumBlue = 0;
		for (int j = 0, yp = 0; j < height; j++) {
			// one chroma row serves two pixel rows
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0) {
					y = 0;
				}
				// a new V,U pair every second pixel
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}
				// integer BT.601 conversion, scaled by 1024
				int y1192 = 1192 * y;
				int r = y1192 + 1634 * v;
				int g = y1192 - 833 * v - 400 * u;
				int b = y1192 + 2066 * u;
				// 262143 is 2^18 - 1, so after the shift by 10 each channel is at most 255.
				r = Math.max(0, Math.min(r, 262143));
				g = Math.max(0, Math.min(g, 262143));
				b = Math.max(0, Math.min(b, 262143));
				sumRed += r >> 10;
				sumGreen += g >> 10;
				sumBlue += b >> 10;
			}
		}
		return new ColorStats((int) (sumRed / frameSize), (int) (sumGreen / frameSize), (int) (sumBlue / frameSize));
	}

}
