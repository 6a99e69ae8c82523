package com.syveno.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives the app under Robolectric as a user does. The app's java.util.Timers run on real time and
 * its animations on the main looper's clock, so waiting lets both pass together.
 */
final class Drive {

	private Drive() {
	}

	/** Lets millis of real and looper time pass, running on the main thread what falls due. */
	static void waitFor(long millis) throws InterruptedException {
		// Real time and looper time move in 50 ms steps, so timer tasks and the work they post run
		// in order. The total is rounded up to a multiple of 50.
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Clicks a main-screen test button and opens the test screen from the intent it started. */
	static <T extends Activity> ActivityController<T> openTest(Activity main, int buttonId, Class<T> screen) {
		main.findViewById(buttonId).performClick();
		// The button must have started an activity for a result; otherwise started is null.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(screen, started.intent).setup();
	}

	/** Presses back on a test screen and hands what it returns to the main screen, as Android does. */
	static void backTo(Activity main, ActivityController<? extends Activity> test) {
		Activity screen = test.get();
		// Back is pressed before the screen is destroyed, so the result it sets is kept.
		screen.onBackPressed();
		test.pause().stop().destroy();
		// The screen's own intent matches the request that main recorded when it started the
		// screen.
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Lets a picker's provider answer a media query for uri with the rows of a real cursor. */
	static void answer(Activity screen, Uri uri, final Cursor rows) {
		// Only the methods listed here are passed on to rows; any other call gets BaseCursor's
		// behaviour.
		shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
			public int getColumnIndex(String column) { return rows.getColumnIndex(column); }
			public int getColumnIndexOrThrow(String column) { return rows.getColumnIndexOrThrow(column); }
			public boolean moveToFirst() { return rows.moveToFirst(); }
			public String getString(int column) { return rows.getString(column); }
			public void close() { rows.close(); }
		});
	}

	/** The text a TextView of the screen shows. */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
