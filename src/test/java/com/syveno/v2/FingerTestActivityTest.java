/*
 * Robolectric tests of the fingerprint screen, driven by synthetic touch events on its left and
 * right overlay panels. The first test runs from the main screen: it covers scanning, enabling
 * calculate, the score and its storage, and the screen restored on reopening. It then restarts and
 * checks that everything is cleared. The second test checks that lifting a finger before a scan
 * ends leaves that side unscanned, and that a new press takes readiness away again.
 */
package com.syveno.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FingerTestActivityTest {

	/**
	 * Dispatches one single-pointer event at (10, 10) straight to the panel, timed at now, then
	 * recycles it.
	 */
	private static void touch(Activity a, int panel, int action) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 10, 10, 0);
		a.findViewById(panel).dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Returns the resource id behind the shown fingerprint, or 0 when there is no drawable or its
	 * bitmap is empty.
	 */
	private static int print(Activity a, int id) {
		Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		return d == null || ((BitmapDrawable) d).getBitmap() == null ? 0 : shadowOf(d).getCreatedFromResId();
	}


	@Test
	public void fingerTestFromMainScreen() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<FingerTestActivity> c = Drive.openTest(main, R.id.finger_test_button, FingerTestActivity.class);
		FingerTestActivity a = c.get();
		View calc = a.findViewById(R.id.resultCalcResultButton);
		// With both panels pressed, the beam shows and each side gets its own non-empty
		// fingerprint.
		touch(a, R.id.left_overlay, MotionEvent.ACTION_DOWN);
		touch(a, R.id.right_overlay, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, a.findViewById(R.id.left_finger_beam).getVisibility());
		int left = print(a, R.id.left_finger_image), right = print(a, R.id.right_finger_image);
		assertTrue(left != 0 && right != 0 && left != right);
		// After 2.1 seconds the scan has ended, so the beam and the scanning text are gone.
		Drive.waitFor(2100);
		assertEquals(View.GONE, a.findViewById(R.id.left_finger_beam).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.scanning_text).getVisibility());
		// Calculate is enabled only once both fingers are lifted after a finished scan.
		touch(a, R.id.left_overlay, MotionEvent.ACTION_UP);
		assertFalse(calc.isEnabled());
		touch(a, R.id.right_overlay, MotionEvent.ACTION_UP);
		assertTrue(calc.isEnabled());
		calc.performClick();
		// Seven seconds is enough for the result to appear. It is stored under FINGER_PREF_KEY,
		// and the verdict follows the score's band of 20.
		Drive.waitFor(7000);
		int score = Integer.parseInt(Drive.text(a, R.id.resultCalcText));
		assertTrue(score >= 0 && score <= 100);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals(score, prefs.getInt(FingerTestActivity.FINGER_PREF_KEY, -1));
		assertEquals(a.getString(Helpers.getResultText(score)), Drive.text(a, R.id.fingerprintStatus));
		// Touching again after a result keeps the same print and the stored score.
		touch(a, R.id.left_overlay, MotionEvent.ACTION_DOWN);
		assertEquals(left, print(a, R.id.left_finger_image));
		assertEquals(score, prefs.getInt(FingerTestActivity.FINGER_PREF_KEY, -1));
		Drive.backTo(main, c);
		assertEquals(String.valueOf(score), Drive.text(main, R.id.finger_test_text_result));

		// Reopening restores the score, both prints and the restart frame, and a new press does
		// not change the print.
		c = Drive.openTest(main, R.id.finger_test_button, FingerTestActivity.class);
		a = c.get();
		assertEquals(String.valueOf(score), Drive.text(a, R.id.resultCalcText));
		assertEquals(left, print(a, R.id.left_finger_image));
		assertEquals(right, print(a, R.id.right_finger_image));
		assertEquals(View.VISIBLE, a.findViewById(R.id.resultRestartFrame).getVisibility());
		touch(a, R.id.right_overlay, MotionEvent.ACTION_DOWN);
		assertEquals(right, print(a, R.id.right_finger_image));
		// Restart empties the prints, disables calculate and resets the status. A fresh press
		// shows a print again, the stored score is gone and the main screen shows "?".
		a.findViewById(R.id.resultRestart).performClick();
		assertEquals(0, print(a, R.id.left_finger_image));
		assertFalse(a.findViewById(R.id.resultCalcResultButton).isEnabled());
		assertEquals(a.getString(R.string.how_do_you_fit), Drive.text(a, R.id.fingerprintStatus));
		touch(a, R.id.left_overlay, MotionEvent.ACTION_DOWN);
		assertNotEquals(0, print(a, R.id.left_finger_image));
		assertFalse(prefs.contains(FingerTestActivity.FINGER_PREF_KEY));
		Drive.backTo(main, c);
		assertEquals("?", Drive.text(main, R.id.finger_test_text_result));
	}

	@Test
	public void releaseBeforeTheScanEndsCancelsIt() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FingerTestActivity a = Drive.openTest(main, R.id.finger_test_button, FingerTestActivity.class).get();
		View calc = a.findViewById(R.id.resultCalcResultButton);
		touch(a, R.id.left_overlay, MotionEvent.ACTION_DOWN);
		// Lifting at once hides the beam without completing that side's scan.
		touch(a, R.id.left_overlay, MotionEvent.ACTION_UP);
		assertEquals(View.GONE, a.findViewById(R.id.left_finger_beam).getVisibility());
		touch(a, R.id.right_overlay, MotionEvent.ACTION_DOWN);
		Drive.waitFor(2100);
		// Only the right side has finished a scan, so calculate stays off.
		touch(a, R.id.right_overlay, MotionEvent.ACTION_UP);
		assertFalse(calc.isEnabled());
		touch(a, R.id.left_overlay, MotionEvent.ACTION_DOWN);
		Drive.waitFor(2100);
		touch(a, R.id.left_overlay, MotionEvent.ACTION_UP);
		// Once both sides have finished scans, calculate is enabled.
		assertTrue(calc.isEnabled());
		// Pressing a panel again disables calculate until that finger is lifted.
		touch(a, R.id.right_overlay, MotionEvent.ACTION_DOWN);
		assertFalse(calc.isEnabled());
	}
}
