/*
 * Robolectric tests cover the main screen. They check the start-up spin and the stored scores,
 * each test's result being saved, shown and averaged into an overall score and label, and a reset
 * that clears everything only when confirmed. They also check the share preview and posting, the
 * About menu, a cookie notice chosen by SIM country and phone type, reminder alarms from the exit
 * dialog, and the notifications those alarms post. Helpers replay the activity lifecycle around
 * each returned result in Android's order. Cleanup after each test clears a system property and
 * two static flags, which would otherwise carry over into later tests.
 */
package com.syveno.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The order matches the button, request code and screen arrays in the results test. slot()
	 * turns each key into the view id "<key>_test_text_result".
	 */
	private static final String[] KEYS = { "heart", "finger", "name", "date", "image" };
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@After
	public void clear() {
		// System properties and static fields outlive a single test, so they are reset here.
		System.clearProperty("appbrain.ExitDialog");
		ReflectionHelpers.setStaticField(MainActivity.class, "testRun", false);
		ReflectionHelpers.setStaticField(MainActivity.class, "fromReminder", false);
	}

	private ActivityController<MainActivity> launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private Intent launcher() {
		// The launcher intent, as from the home screen.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private MainActivity start() {
		return launch(launcher()).get();
	}


	private static String slot(Activity a, String key) {
		// Looks up the result view's id by name at run time.
		return Drive.text(a, a.getResources().getIdentifier(key + "_test_text_result", "id", a.getPackageName()));
	}

	private static void idle() {
		// Runs the tasks posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	// Opens a test from its button and hands its data back in Android's order: stop, result, restart, resume.
	private static ShadowActivity.IntentForResult result(ActivityController<MainActivity> c, int button, Intent data) {
		MainActivity main = c.get();
		main.findViewById(button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		c.pause().stop();
		// Null data stands for a closed test and answers RESULT_CANCELED; otherwise the result is
		// RESULT_OK.
		shadowOf(main).receiveResult(started.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		c.restart().resume();
		return started;
	}

	private static Intent score(int value) {
		return new Intent().putExtra(MainActivity.TEST_RESULT, value);
	}

	@Test
	public void startSpinsShowsLabelsStoredScoresAndCountsUpToTheMeanOfTakenTests() throws Exception {
		// A stored -1 counts as not taken.
		prefs.edit().putInt("image", 80).putInt("name", 91).putInt("date", -1).commit();
		MainActivity main = start();
		View panel = main.findViewById(R.id.testPanel);
		// After 6500 ms the spin is over: no animation is left, and the rotation rests at 0.5 plus
		// a multiple of 72 degrees.
		Drive.waitFor(6500);
		assertNull(panel.getAnimation());
		assertEquals(0f, (panel.getRotation() - 0.5f) % 72, 0.01f);
		for (int id : new int[] { R.id.heart_test_text, R.id.finger_test_text, R.id.name_test_text, R.id.date_test_text, R.id.image_test_text }) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
		assertEquals("80", slot(main, "image"));
		assertEquals("91", slot(main, "name"));
		// The -1 date score and the missing heart score both show "?".
		assertEquals("?", slot(main, "date"));
		assertEquals("?", slot(main, "heart"));
		// Only the two taken tests are averaged: (80 + 91) / 2 = 85.5, shown as 85.
		assertEquals("85", Drive.text(main, R.id.heartResultText));
		assertEquals("Perfect\nsoul\nmates", Drive.text(main, R.id.resultStatus));
	}

	@Test
	public void eachTestResultIsStoredShownAndAveragedAndAClosedTestChangesNothing() throws Exception {
		ActivityController<MainActivity> c = launch(launcher());
		MainActivity main = c.get();
		Drive.waitFor(3000);
		assertEquals("?", Drive.text(main, R.id.heartResultText));
		assertEquals("How do you fit?", Drive.text(main, R.id.resultStatus));
		int[] buttons = { R.id.heart_test_button, R.id.finger_test_button, R.id.name_test_button, R.id.date_test_button, R.id.image_test_button };
		int[] codes = { MainActivity.HEART_TEST_REQUEST, MainActivity.FINGER_TEST_REQUEST, MainActivity.NAME_TEST_REQUEST,
				MainActivity.DATE_TEST_REQUEST, MainActivity.IMAGE_TEST_REQUEST };
		Class<?>[] screens = { HeartTestActivity.class, FingerTestActivity.class, NameTestActivity.class, DateTestActivity.class, ImageTestActivity.class };
		int[] scores = { 54, 40, 30, 20, 10 };
		for (int i = 0; i < 5; i++) {
			// Each button must start its own screen with its own request code, and its score is
			// saved under the matching key and shown in its slot.
			ShadowActivity.IntentForResult started = result(c, buttons[i], score(scores[i]));
			assertEquals(codes[i], started.requestCode);
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(scores[i], prefs.getInt(KEYS[i], -1));
			assertEquals(String.valueOf(scores[i]), slot(main, KEYS[i]));
		}
		// A cancelled heart test leaves the saved 54 in place.
		result(c, R.id.heart_test_button, null);
		assertEquals(54, prefs.getInt("heart", -1));
		assertEquals("54", slot(main, "heart"));
		Drive.waitFor(4000);
		// The mean of all five scores is (54 + 40 + 30 + 20 + 10) / 5 = 30.8, shown as 30.
		assertEquals("30", Drive.text(main, R.id.heartResultText));
		assertEquals("Worth\na\ntry", Drive.text(main, R.id.resultStatus));
	}

	@Test
	public void resetClearsEveryScoreAndSavedResultOnlyWhenConfirmed() throws Exception {
		SharedPreferences.Editor e = prefs.edit();
		for (String k : KEYS) e.putInt(k, 50);
		// Saved results of the tests, which a confirmed reset must also remove.
		String[] saved = { "lastNameTest_result", "lastDateTest_result", "lastFingerTest_result", "lastHeartTest_result", "lastImageTest_result",
				"lastImageTest_left", "lastHeartTest_photo" };
		for (String k : saved) e.putString(k, "x");
		e.commit();
		MainActivity main = start();
		Drive.waitFor(6500);
		View share = main.findViewById(R.id.resultFaceBookShare);
		assertTrue(share.isEnabled());
		main.findViewById(R.id.resultRestart).performClick();
		// The negative button leaves every score in place.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(50, prefs.getInt("heart", -1));
		assertEquals("50", slot(main, "heart"));
		main.findViewById(R.id.resultRestart).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		for (String k : KEYS) {
			assertFalse(k, prefs.contains(k));
			assertEquals("?", slot(main, k));
		}
		for (String k : saved) assertFalse(k, prefs.contains(k));
		assertEquals("?", Drive.text(main, R.id.heartResultText));
		assertEquals("How do you fit?", Drive.text(main, R.id.resultStatus));
		// With no scores left, Share turns off.
		assertFalse(share.isEnabled());
	}

	@Test
	public void shareShowsPreviewAndPostsToFacebookOrToasts() {
		ActivityController<MainActivity> c = launch(launcher());
		MainActivity main = c.get();
		View share = main.findViewById(R.id.resultFaceBookShare);
		View preview = main.findViewById(R.id.facebook_share_dialog);
		assertFalse(share.isEnabled());
		// One result turns Share on.
		result(c, R.id.name_test_button, score(80));
		assertTrue(share.isEnabled());
		share.performClick();
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertEquals("I took 1 love test and we scored 80%\nThis means: Perfect soul mates", Drive.text(main, R.id.facebook_prevew_text));
		View content = main.findViewById(android.R.id.content);
		// The preview image is as wide as the activity's content view.
		assertEquals(content.getWidth(), ((BitmapDrawable) ((ImageView) main.findViewById(R.id.facebook_prevew_image)).getDrawable()).getBitmap().getWidth());
		main.findViewById(R.id.facebook_share_cancel).performClick();
		assertEquals(View.GONE, preview.getVisibility());

		result(c, R.id.date_test_button, score(91));
		share.performClick();
		// With two tests, the caption uses the plural; the mean is 85.5, shown as 85.
		String caption = "I took 2 love tests and we scored 85%\nThis means: Perfect soul mates";
		assertEquals(caption, Drive.text(main, R.id.facebook_prevew_text));
		main.findViewById(R.id.facebook_share_post).performClick();
		idle();
		// Without the Facebook app installed, posting only shows a toast and closes the preview.
		assertEquals("You need to install Facebook App to post!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, preview.getVisibility());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// Once the package is installed, posting sends ACTION_SEND to it with the caption plus the
		// promo text, and shows no toast.
		shadowOf(app.getPackageManager()).installPackage(facebook);
		ShadowToast.reset();
		share.performClick();
		main.findViewById(R.id.facebook_share_post).performClick();
		idle();
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.facebook.katana", sent.getPackage());
		assertEquals(caption + "\n\n" + main.getString(R.string.facebook_feed_promo_text), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(ShadowToast.getLatestToast());
		assertEquals(View.GONE, preview.getVisibility());

		share.performClick();
		// Back closes an open preview without finishing the screen.
		main.onBackPressed();
		assertEquals(View.GONE, preview.getVisibility());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aboutMenuItemShowsAboutText() throws Exception {
		MainActivity main = start();
		main.openOptionsMenu();
		Menu menu = shadowOf(main).getOptionsMenu();
		assertEquals("About", menu.getItem(0).getTitle().toString());
		// Selecting the first menu item opens a dialog whose message is the raw about text.
		menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("About", about.getTitle().toString());
		String raw = new String(app.getResources().openRawResource(R.raw.about).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(raw.trim(), about.getMessage().toString().trim());
	}

	private AlertDialog startIn(String sim, int phoneType) {
		// Reset, so a null latest dialog means this launch showed none.
		ShadowAlertDialog.reset();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher()).create();
		TelephonyManager tm = c.get().getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimCountryIso(sim);
		// SIM country and phone type are set after create but before start and resume, so the
		// notice check sees these values.
		shadowOf(tm).setPhoneType(phoneType);
		c.start().postCreate(null).resume().visible();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void cookieNoticeShowsOnceForEuOrUnknownCountryOnly() {
		SharedPreferences local = app.getSharedPreferences("localPreferences", 0);
		assertNull(startIn("us", TelephonyManager.PHONE_TYPE_GSM));
		// An empty country with a GSM phone shows no notice either.
		assertNull(startIn("", TelephonyManager.PHONE_TYPE_GSM));
		AlertDialog unknown = startIn("", TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(app.getString(R.string.cookies_default_message), shadowOf(unknown).getMessage().toString());
		// The notice for an unknown country was not dismissed, so the first-run flag stays set.
		assertTrue(local.getBoolean("isFirstRun", true));
		AlertDialog eu = startIn("gb", TelephonyManager.PHONE_TYPE_GSM);
		assertNotNull(eu);
		// The neutral button dismisses the notice and clears the first-run flag, so later
		// launches, even in the EU, show it no more.
		click(eu, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(local.getBoolean("isFirstRun", true));
		assertNull(startIn("gr", TelephonyManager.PHONE_TYPE_GSM));
	}

	private static ShadowAlarmManager.ScheduledAlarm alarm(Activity a, int days, boolean extra) {
		ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
		// Exactly one alarm is scheduled.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The alarm is due days * 86400000 ms from now, give or take just over an hour.
		long due = System.currentTimeMillis() + days * 86_400_000L;
		assertTrue(Math.abs(alarm.getTriggerAtMs() - due) < 3_700_000L);
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ReminderAlarmReceiver.class.getName(), sent.getComponent().getClassName());
		// Only the 30-day reminder carries the extra.
		assertEquals(extra, sent.hasExtra(ReminderAlarmReceiver.TEST_30_DAYS_EXTRA));
		// Each choice also closes the screen.
		assertTrue(a.isFinishing());
		return alarm;
	}

	private MainActivity exitDialog() {
		MainActivity main = start();
		View dialog = main.findViewById(R.id.exit_dialog);
		assertEquals(View.GONE, dialog.getVisibility());
		main.onBackPressed();
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertFalse(main.isFinishing());
		return main;
	}

	@Test
	public void exitDialogChoicesSetRemindersAndClose() {
		// Setting this property turns the exit dialog on.
		System.setProperty("appbrain.ExitDialog", "1");
		MainActivity main = exitDialog();
		main.findViewById(R.id.reminderThreeDaysButton).performClick();
		alarm(main, 3, false);
		main = exitDialog();
		main.findViewById(R.id.reminderWeekButton).performClick();
		alarm(main, 7, false);
		main = exitDialog();
		main.findViewById(R.id.exitButton).performClick();
		// Both the exit button and a second back press schedule the 30-day reminder.
		alarm(main, 30, true);
		main = exitDialog();
		main.onBackPressed();
		ShadowAlarmManager.ScheduledAlarm last = alarm(main, 30, true);

		System.clearProperty("appbrain.ExitDialog");
		main = start();
		// With the property cleared, back finishes at once without the dialog.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(View.GONE, main.findViewById(R.id.exit_dialog).getVisibility());
		// No new alarm takes the place of the last one scheduled.
		assertSame(last, shadowOf(main.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
	}

	private Notification fire(Activity a, ShadowAlarmManager.ScheduledAlarm alarm) {
		// Fires the alarm, runs the posted work, and returns the first notification posted.
		shadowOf(a.getSystemService(AlarmManager.class)).fireAlarm(alarm);
		idle();
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
	}

	@Test
	public void reminderPostsNoticeWhoseTapOpensMainFromReminder() throws Exception {
		System.setProperty("appbrain.ExitDialog", "1");
		MainActivity main = exitDialog();
		main.findViewById(R.id.reminderThreeDaysButton).performClick();
		Notification notice = fire(main, alarm(main, 3, false));
		assertEquals(app.getString(R.string.retake_test_text), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notice opens the main screen.
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		main = launch(tap).get();
		main.findViewById(R.id.finger_test_button).performClick();
		// A screen opened from the reminder passes fromReminder on to the test it starts.
		assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra("fromReminder", false));
		main.onBackPressed();
		main.findViewById(R.id.exitButton).performClick();
		// Exiting then schedules the 30-day reminder, whose notice shows its own text.
		notice = fire(main, alarm(main, 30, true));
		assertEquals(app.getString(R.string.test_30_days), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
