/*
 * Drives the name test screen under Robolectric, starting from the main screen. The first test
 * checks several steps in order: the calculate button enables only once both names are typed, and
 * a score and status text appear after a long wait. It then checks the share preview, that the
 * score shows on the main screen and that a reopened test comes back locked with its names. Last,
 * it checks that restart clears the fields and saved keys. The second test scores three pairs on
 * separate screens.
 */
package com.syveno.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NameTestActivityTest {


	@Test
	public void nameTestFromMainScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<NameTestActivity> test = Drive.openTest(main, R.id.name_test_button, NameTestActivity.class);
		NameTestActivity a = test.get();
		View calc = a.findViewById(R.id.resultCalcResultButton);
		// With both name fields empty the button starts disabled, and one name is not enough to
		// enable it.
		assertFalse(calc.isEnabled());
		((EditText) a.findViewById(R.id.name1)).setText("Lisa");
		assertFalse(calc.isEnabled());
		((EditText) a.findViewById(R.id.name2)).setText("Mark");
		assertTrue(calc.isEnabled());
		calc.performClick();
		// The score is read only after this wait; a shorter wait may find the result text not yet
		// set.
		Drive.waitFor(11000);
		assertEquals("35", Drive.text(a, R.id.resultCalcText));
		assertEquals(a.getString(R.string.result_text_2), Drive.text(a, R.id.nameStatus));
		assertNotNull(a.findViewById(R.id.resultFaceBookShareFrame).getAnimation());
		assertNotNull(a.findViewById(R.id.resultRestartFrame).getAnimation());
		a.findViewById(R.id.resultFaceBookShare).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.facebook_share_dialog).getVisibility());
		// The preview must begin with the publish text, then a space and the score with a percent
		// sign, e.g. "... 35%".
		assertTrue(Drive.text(a, R.id.facebook_prevew_text).startsWith(a.getString(R.string.name_publish_text) + " 35%"));
		a.findViewById(R.id.facebook_share_cancel).performClick();
		Drive.backTo(main, test);
		// Going back to the main screen must put the last score into the name test's slot there.
		assertEquals("35", Drive.text(main, R.id.name_test_text_result));

		test = Drive.openTest(main, R.id.name_test_button, NameTestActivity.class);
		a = test.get();
		assertEquals("Lisa", Drive.text(a, R.id.name1));
		assertEquals("Mark", Drive.text(a, R.id.name2));
		// A reopened finished test shows its saved names but they can't be edited, and calculate
		// can't be clicked again.
		assertFalse(a.findViewById(R.id.name1).isFocusable());
		assertEquals("35", Drive.text(a, R.id.resultCalcText));
		assertFalse(a.findViewById(R.id.resultCalcResultButton).isClickable());
		assertEquals(View.VISIBLE, a.findViewById(R.id.resultRestartFrame).getVisibility());
		// Restart must empty both fields, disable calculate again and drop both saved keys, the
		// result key and "name".
		a.findViewById(R.id.resultRestart).performClick();
		assertEquals("", Drive.text(a, R.id.name1));
		assertEquals("", Drive.text(a, R.id.name2));
		assertFalse(a.findViewById(R.id.resultCalcResultButton).isEnabled());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertFalse(prefs.contains(NameTestActivity.NAME_PREF_KEY + "_result"));
		assertFalse(prefs.contains("name"));
		Drive.backTo(main, test);
		// With the saved result gone, the main screen slot goes back to "?".
		assertEquals("?", Drive.text(main, R.id.name_test_text_result));
	}

	@Test
	public void nameScoreIsOrderFreeAndBounded() throws Exception {
		// The first pair is the earlier pair reversed and in other letter case, yet still expects
		// 35; the other two expect both ends of the 0 to 100 range.
		String[][] pairs = { { "MARK", "lisa" }, { "Zoe", "Jane" }, { "Pol", "Ygenelubricants" } };
		String[] expected = { "35", "100", "0" };
		NameTestActivity[] screens = new NameTestActivity[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			screens[i] = Robolectric.buildActivity(NameTestActivity.class).setup().get();
			((EditText) screens[i].findViewById(R.id.name1)).setText(pairs[i][0]);
			((EditText) screens[i].findViewById(R.id.name2)).setText(pairs[i][1]);
			// All three clicks happen before one shared wait, so the screens compute side by side.
			screens[i].findViewById(R.id.resultCalcResultButton).performClick();
		}
		Drive.waitFor(11000);
		for (int i = 0; i < pairs.length; i++) {
			// The first name is the failure message, so a failed check names its pair.
			assertEquals(pairs[i][0], expected[i], Drive.text(screens[i], R.id.resultCalcText));
		}
	}
}
