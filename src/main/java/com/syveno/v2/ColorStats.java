/*
 * Immutable holder that ImageProcessing.decodeYUV420SPtoRedAvg fills from one frame; the three
 * values are set once in the constructor and only read afterwards.
 */
package com.syveno.v2;

/**
 * Average red, green and blue (0..255) of one camera preview frame.
 */
public class ColorStats {

	private final int avgRed;
	private final int avgGreen;
	private final int avgBlue;

	public ColorStats(int avgRed, int avgGreen, int avgBlue) {
		this.avgRed = avgRed;
		this.avgGreen = avgGreen;
		this.avgBlue = avgBlue;
	}

	public int getAvgRed() {
		return avgRed;
	}

	public int getAvgGreen() {
		return avgGreen;
	}

	public int getAvgBlue() {
		return avgBlue;
	}

	@Override
	public String toString() {
		// Prints, for example, "R: 200 G: 40 B: 35".
		return "R: " + avgRed + " G: " + avgGreen + " B: " + avgBlue;
	}

}
