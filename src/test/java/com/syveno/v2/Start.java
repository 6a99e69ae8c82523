package com.syveno.v2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, where Robolectric is its host: opens the launcher activity the way Android
 * does, lets the main screen's spin, timers and count-up run, then prints what the screen shows and
 * writes it to target/main-screen.png. Run with
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// The launcher activity comes from the manifest, as Android finds it; with none declared,
		// launch is null and the next line throws.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.syveno.v2");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// The first scores come from a java.util.Timer after 2.5 s, then count up for 3 s.
		Drive.waitFor(7000);

		System.out.println(activity.getString(R.string.app_name));
		// Each pair is a label view and its result view.
		int[][] slots = { { R.id.heart_test_text, R.id.heart_test_text_result }, { R.id.finger_test_text, R.id.finger_test_text_result },
				{ R.id.name_test_text, R.id.name_test_text_result }, { R.id.date_test_text, R.id.date_test_text_result },
				{ R.id.image_test_text, R.id.image_test_text_result } };
		for (int[] slot : slots) {
			System.out.println(Drive.text(activity, slot[0]) + ": " + Drive.text(activity, slot[1]));
		}
		System.out.println("Average: " + Drive.text(activity, R.id.heartResultText));
		// Newlines become spaces so the status prints on one line.
		System.out.println(Drive.text(activity, R.id.resultStatus).replace('\n', ' '));

		Bitmap bitmap = Helpers.screenShot(activity.getWindow().getDecorView());
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
