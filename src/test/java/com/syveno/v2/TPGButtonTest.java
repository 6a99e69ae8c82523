/*
 * Renders buttons into bitmaps and measures them: white pixels count as text and red pixels as the
 * heart icon, inside the border margins. Rows holding text make up lines, and the leftmost and
 * rightmost matching columns give a horizontal centre. From these the tests check that button text
 * fills a set band of its height and is centred, that it scales when the button is made taller,
 * that a marked break gives two lines, and which side the icon goes to.
 */
package com.syveno.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TPGButtonTest {

	@Test
	public void exitDialogAndHeartTestButtonsDrawTextSizedToTheirHeight() throws Exception {
		// The AppBrain settings read this property as the ExitDialog setting; the finally block
		// clears it so later tests run with the dialog off.
		System.setProperty("appbrain.ExitDialog", "1");
		try {
			Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The reminder and exit buttons are looked up on the main screen only after this back
			// press and short wait.
			main.onBackPressed();
			Drive.waitFor(100);
			Activity heart = Drive.openTest(main, R.id.heart_test_button, HeartTestActivity.class).get();
			View[] buttons = { main.findViewById(R.id.reminderThreeDaysButton), main.findViewById(R.id.reminderWeekButton),
					main.findViewById(R.id.exitButton), heart.findViewById(R.id.pickPhotoButton), heart.findViewById(R.id.startButton) };
			for (View button : buttons) {
				Bitmap b = draw(button);
				List<int[]> lines = lines(b);
				assertEquals(1, lines.size());
				int h = b.getHeight(), top = lines.get(0)[0], bottom = lines.get(0)[1];
				// For h = 100 the text must start below row 10, end above row 90 and span more
				// than 20 rows.
				assertTrue(top > 0.1 * h && bottom < 0.9 * h && bottom - top > 0.2 * h);
				// The text's centre must lie within 5% of the width from the middle.
				assertEquals(b.getWidth() / 2.0, centreX(b, true), b.getWidth() * 0.05);
			}
		} finally {
			System.clearProperty("appbrain.ExitDialog");
		}
	}

	@Test
	public void linesFollowTheHeightAndTheIconGoesLeftOrRight() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TPGButton start = Drive.openTest(main, R.id.heart_test_button, HeartTestActivity.class).get().findViewById(R.id.startButton);
		int w = start.getWidth(), h = start.getHeight();
		int[] line = lines(draw(start)).get(0);
		// Doubling the height must about double the line height: 30 rows must become 60 ± 4.5.
		start.layout(0, 0, w, 2 * h);
		int[] tall = lines(draw(start)).get(0);
		assertEquals(2.0 * (line[1] - line[0]), tall[1] - tall[0], 0.15 * (line[1] - line[0]));

		start.layout(0, 0, w, h);
		// The string holds a backslash and an n, not a newline, and the test expects the button to
		// break the text there.
		start.setText("Two\\nlines");
		List<int[]> two = lines(draw(start));
		assertEquals(2, two.size());
		assertTrue(two.get(0)[0] > 0 && two.get(1)[1] < h - 1);
		// Both lines together must span less than 1.5 single lines, so the text shrinks to fit two
		// lines.
		assertTrue(two.get(1)[1] - two.get(0)[0] < 1.5 * (line[1] - line[0]));

		start.setBitmap(R.drawable.heart, TPGButton.ICON_ON_LEFT);
		Bitmap left = draw(start);
		// Icon on the left means the icon's centre is in the left quarter and the text is pushed
		// right of the middle.
		assertTrue(centreX(left, false) < w / 4.0 && centreX(left, true) > w / 2.0);
		start.setBitmap(R.drawable.heart, TPGButton.ICON_ON_RIGHT);
		Bitmap right = draw(start);
		assertTrue(centreX(right, false) > w * 3 / 4.0 && centreX(right, true) < w / 2.0);
	}

	private static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Text is white, the heart icon red; the button's white border (4 px, rounded) is left out. */
	private static boolean is(Bitmap b, int x, int y, boolean text) {
		// Drops a 24 px band at each side and 6 px at top and bottom so the white border is not
		// read as text.
		if (x < 24 || y < 6 || x >= b.getWidth() - 24 || y >= b.getHeight() - 6) return false;
		int c = b.getPixel(x, y);
		return text ? Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200
				: Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 120;
	}

	/** Runs of rows holding text pixels: {first row, last row} per line. */
	private static List<int[]> lines(Bitmap b) {
		List<int[]> runs = new ArrayList<>();
		int from = -1;
		// y goes one past the last row; there the inner loop can't run, so any stays false and
		// closes a run that reaches the bottom edge.
		for (int y = 0; y <= b.getHeight(); y++) {
			boolean any = false;
			for (int x = 0; y < b.getHeight() && x < b.getWidth() && !any; x++)
				any = is(b, x, y, true);
			if (any && from < 0) from = y;
			if (!any && from >= 0) {
				runs.add(new int[] { from, y - 1 });
				from = -1;
			}
		}
		return runs;
	}

	private static double centreX(Bitmap b, boolean text) {
		int min = b.getWidth(), max = -1;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (is(b, x, y, text)) {
					min = Math.min(min, x);
					max = Math.max(max, x);
				}
		// With no matching pixel, min = width and max = -1, giving (width - 1) / 2, the middle.
		return (min + max) / 2.0;
	}
}
