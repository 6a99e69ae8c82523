/*
 * Robolectric tests of the date compatibility screen. The first test drives the screen as a user
 * would, from the main screen through Drive: it picks both dates, reads the sign icons and the
 * about dialog, calculates, returns, reopens and restarts. The second test applies every day of
 * the leap year 2000 and checks where the sign changes. The third checks that a likeness is stored
 * per date pair, that a stored value is reused, and that it never exceeds 100. The helpers pick,
 * icon and formatted set dates through the real DatePickerDialog and read back what the screen
 * shows.
 */
package com.syveno.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DateTestActivityTest {

	/**
	 * Opens the picker from the button, sets the date and presses OK. It then idles the main
	 * looper so that posted UI updates land before the caller asserts.
	 */
	private static void pick(Activity a, int button, int year, int month, int day) {
		a.findViewById(button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Returns the resource id the ImageView's bitmap was created from, or 0 when the drawable
	 * holds no bitmap, as after a restart.
	 */
	private static int icon(Activity a, int id) {
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable();
		return icon.getBitmap() == null ? 0 : shadowOf(icon).getCreatedFromResId();
	}

	/**
	 * Returns the text the screen should show in the default locale's date format; month is a
	 * zero-based Calendar constant.
	 */
	private static String formatted(int year, int month, int day) {
		return DateFormat.getDateInstance().format(new GregorianCalendar(year, month, day).getTime());
	}

	@Test
	public void dateTestFromMainScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<DateTestActivity> test = Drive.openTest(main, R.id.date_test_button, DateTestActivity.class);
		DateTestActivity a = test.get();
		View calc = a.findViewById(R.id.resultCalcResultButton);
		// Calculate stays disabled until both dates are picked; one date alone is not enough.
		assertFalse(calc.isEnabled());
		pick(a, R.id.pickDate1, 1990, Calendar.APRIL, 5);
		assertEquals(formatted(1990, Calendar.APRIL, 5), Drive.text(a, R.id.firstDateText));
		assertEquals(R.drawable.zodiac_aries, icon(a, R.id.your_zodiac_icon));
		assertFalse(calc.isEnabled());
		// Tapping your own sign icon opens an about dialog with the sign's title and description;
		// it is dismissed before the second pick.
		a.findViewById(R.id.your_zodiac_icon).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ram (Aries)", shadowOf(about).getTitle().toString());
		assertTrue(shadowOf(about).getMessage().toString().startsWith("Bold and quick to act"));
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pick(a, R.id.pickDate2, 1992, Calendar.OCTOBER, 1);
		assertEquals(formatted(1992, Calendar.OCTOBER, 1), Drive.text(a, R.id.secondDateText));
		assertEquals(R.drawable.zodiac_libra, icon(a, R.id.partner_zodiac_icon));
		assertTrue(calc.isEnabled());
		calc.performClick();
		// Waits 11 seconds of real and looper time so the app's timers and animations can finish
		// showing the score and the share and restart frames.
		Drive.waitFor(11000);
		String score = Drive.text(a, R.id.resultCalcText);
		int value = Integer.parseInt(score);
		// Aries and Libra score between 90 and 100. Since 90 is at least 80, the verdict is always
		// result_text_5.
		assertTrue(score, value >= 90 && value <= 100);
		assertEquals(a.getString(R.string.result_text_5), Drive.text(a, R.id.dateStatus));
		assertNotNull(a.findViewById(R.id.resultFaceBookShareFrame).getAnimation());
		assertNotNull(a.findViewById(R.id.resultRestartFrame).getAnimation());
		// The returned result reaches the main screen, which then shows the same score.
		Drive.backTo(main, test);
		assertEquals(score, Drive.text(main, R.id.date_test_text_result));

		// Reopening restores both dates, the partner icon and the score from storage, with the
		// picker and calculate locked.
		test = Drive.openTest(main, R.id.date_test_button, DateTestActivity.class);
		a = test.get();
		assertEquals(formatted(1990, Calendar.APRIL, 5), Drive.text(a, R.id.firstDateText));
		assertEquals(formatted(1992, Calendar.OCTOBER, 1), Drive.text(a, R.id.secondDateText));
		assertEquals(R.drawable.zodiac_libra, icon(a, R.id.partner_zodiac_icon));
		assertEquals(score, Drive.text(a, R.id.resultCalcText));
		assertFalse(a.findViewById(R.id.pickDate1).isEnabled());
		assertFalse(a.findViewById(R.id.resultCalcResultButton).isClickable());
		// Restart puts the prompt back in the first date text, empties the partner icon and
		// re-enables the pickers. It deletes the stored result and the "date" key, so the main
		// screen falls back to "?".
		a.findViewById(R.id.resultRestart).performClick();
		assertEquals(a.getString(R.string.select_date2), Drive.text(a, R.id.firstDateText));
		assertEquals(0, icon(a, R.id.partner_zodiac_icon));
		assertTrue(a.findViewById(R.id.pickDate2).isEnabled());
		assertFalse(a.findViewById(R.id.resultCalcResultButton).isEnabled());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertFalse(prefs.contains(DateTestActivity.DATE_PREF_KEY + "_result"));
		assertFalse(prefs.contains("date"));
		Drive.backTo(main, test);
		assertEquals("?", Drive.text(main, R.id.date_test_text_result));
	}

	@Test
	public void everyDateFindsItsSign() {
		DateTestActivity a = Robolectric.buildActivity(DateTestActivity.class).setup().get();
		// The partner date is fixed first, so each pick of the first date alone must enable
		// calculate.
		pick(a, R.id.pickDate2, 2000, Calendar.JUNE, 1);
		a.findViewById(R.id.pickDate1).performClick();
		// One dialog is reused, and onClick with BUTTON_POSITIVE applies each date without
		// reopening it.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// There are 366 entries, one per day of 2000, with index i standing for day-of-year minus
		// 1.
		int[] signs = new int[366];
		Calendar day = new GregorianCalendar(2000, Calendar.JANUARY, 1);
		for (int i = 0; i < 366; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			dialog.updateDate(2000, day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			assertTrue(day.getTime().toString(), a.findViewById(R.id.resultCalcResultButton).isEnabled());
			signs[i] = icon(a, R.id.your_zodiac_icon);
		}
		// Worked boundaries: index 18 is 19 Jan (Capricorn) and 19 is 20 Jan (Aquarius); 59 is 29
		// Feb (Pisces); 79 is 20 Mar and 80 is 21 Mar (Aries); 355 is 21 Dec (Sagittarius) and 356
		// is 22 Dec (Capricorn).
		assertEquals(R.drawable.zodiac_capricorn, signs[0]);
		assertEquals(R.drawable.zodiac_capricorn, signs[18]);
		assertEquals(R.drawable.zodiac_aquarius, signs[19]);
		assertEquals(R.drawable.zodiac_pisces, signs[59]);
		assertEquals(R.drawable.zodiac_pisces, signs[79]);
		assertEquals(R.drawable.zodiac_aries, signs[80]);
		assertEquals(R.drawable.zodiac_sagittarius, signs[355]);
		assertEquals(R.drawable.zodiac_capricorn, signs[356]);
		assertEquals(R.drawable.zodiac_capricorn, signs[365]);
		// The year starts and ends in Capricorn, so exactly 12 changes means each sign appears in
		// one unbroken run, with none skipped or split.
		int changes = 0;
		for (int i = 1; i < 366; i++) {
			changes += signs[i] != signs[i - 1] ? 1 : 0;
		}
		assertEquals(12, changes);
	}

	@Test
	public void likenessIsKeptPerDatePairAndAtMost100() throws Exception {
		// Key format is day.month.year with a zero-based month, first date then second. The preset
		// entry therefore covers 11 Jan and 1 Mar 2001, and this screen must show the stored 7.
		DateTestActivity kept = Robolectric.buildActivity(DateTestActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(kept);
		// 11 Jan and 1 Nov 2001 would share "1102001" in a key without separators
		prefs.edit().putInt("11.0.2001-1.2.2001", 7).commit();
		pick(kept, R.id.pickDate1, 2001, Calendar.JANUARY, 11);
		pick(kept, R.id.pickDate2, 2001, Calendar.MARCH, 1);
		// This pair, 1 Nov and 1 Mar 2001, gets the key 1.10.2001-1.2.2001, which has nothing
		// stored, so its score is computed.
		DateTestActivity fresh = Robolectric.buildActivity(DateTestActivity.class).setup().get();
		pick(fresh, R.id.pickDate1, 2001, Calendar.NOVEMBER, 1);
		pick(fresh, R.id.pickDate2, 2001, Calendar.MARCH, 1);
		kept.findViewById(R.id.resultCalcResultButton).performClick();
		fresh.findViewById(R.id.resultCalcResultButton).performClick();
		Drive.waitFor(11000);
		assertEquals("7", Drive.text(kept, R.id.resultCalcText));
		// Scorpio and Pisces: link 95
		int score = Integer.parseInt(Drive.text(fresh, R.id.resultCalcText));
		assertTrue(score + "", score >= 95 && score <= 100);
		// The computed score is written under its own pair key.
		assertEquals(score, prefs.getInt("1.10.2001-1.2.2001", -1));
		// Builds the Scorpio sign straight from the zodiac XML, using the zodiacSign element at
		// index 7.
		ZodiacSign scorpio = new ZodiacSign(kept, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(kept.getResources().openRawResource(R.raw.zodiac)).getElementsByTagName("zodiacSign").item(7));
		// Repeated 50 times because the range of 95 to 100 asserted for a link of 95 lets the
		// likeness differ between calls.
		for (int i = 0; i < 50; i++) {
			assertTrue(scorpio.getLikeness("Pisces") <= 100);
		}
	}
}
