/*
 * Robolectric tests drive the heart test from the main screen to its stored score. A photo is
 * picked from the gallery or the camera, then a countdown runs and a slide show plays while camera
 * frames are fed by hand through the shadow camera's preview callback. Pauses for a missing finger
 * are checked on the way, and the result is read back on the main screen. A third test checks the
 * red-average decoder on handmade NV21 frames. The `frames` counter and the `seen` set carry state
 * between feeds and slide lookups within one test, so their reset points matter.
 */
package com.syveno.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HeartTestActivityTest {

	/**
	 * Three space-separated lists of stock photo names. slide() resolves each name as drawable
	 * "photo_" + name and reports the index (0, 1 or 2) of the list whose drawable shares the
	 * shown slide's constant state.
	 */
	private static final String[] GROUPS = {
			"cat1 cat2 cats dog1 dog3 drink1 monkey1 panda1 pool sunset1 thailand1 tree1",
			"bali2 building fire1 fire2 gun1 snake1 snake2 snake3 snowboard1 snowboard2 tiger1 tiger2 tiger3",
			"bali1 bali3 bali4 concert elephants fisherman paris party1 party2 sky1 spices" };
	/**
	 * Positions of the items in the photo source list dialog; pick() clicks the item at this
	 * position.
	 */
	private static final int CAMERA = 0, GALLERY = 1;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts every frame fed by feed(), which passes it to the frame function as index k; it is
	 * reset before the slide run so it can be turned into frames per minute.
	 */
	private int frames;
	/**
	 * Drawables already reported by slide(), so each call names only a slide put on show since the
	 * last call.
	 */
	private final Set<Drawable> seen = new HashSet<>();

	@Test
	public void heartTestRunsFromMainScreenToItsScore() throws Exception {
		// Granted up front, so opening the camera raises no permission dialog in this test.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		File photo = png();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// this photo scored 5 before, so its new score stays near 5
		String photoKey = "lastHeartTest" + Math.abs(photo.getPath().hashCode());
		prefs.edit().putInt(photoKey, 5).commit();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The controller is kept so the test can later run the activity's lifecycle (pause, stop,
		// save state) by hand.
		ActivityController<HeartTestActivity> test = Drive.openTest(main, R.id.heart_test_button, HeartTestActivity.class);
		HeartTestActivity h = test.get();
		// The result reaches an activity that was stopped and restored from saved state, as when
		// the system gallery covers it.
		fromGallery(test, Uri.fromFile(photo));
		ImageView preview = h.findViewById(R.id.heartPreviewImage);
		// 48 is the width of the picture png() writes, so the preview shows the picked photo
		// itself.
		assertEquals(48, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		assertTrue(drawn(preview));
		View start = h.findViewById(R.id.startButton);
		// Start stays off while the photo preview is on show; after 3000 ms of waiting the preview
		// is gone and Start turns on.
		assertFalse(start.isEnabled());
		Drive.waitFor(3000);
		assertFalse(drawn(preview));
		assertTrue(start.isEnabled());
		assertEquals(h.getString(R.string.cover_camera_with_finger_and_click_to_start), Drive.text(h, R.id.startCountDownText));
		// The camera field is static, so it is read with a null instance.
		Camera cam = (Camera) field(null, "camera");

		// a second tap starts the countdown again
		start.performClick();
		start.performClick();
		List<String> counts = new ArrayList<>();
		// Each new countdown text is recorded once, in order of first sight. The feed ends when
		// the slide counter appears, so a restarted countdown must still show 3, 2, 1, 0 with no
		// value missing or out of order.
		feed(cam, HeartTestActivityTest::finger, () -> {
			String s = Drive.text(h, R.id.startCountDownText).trim();
			if (!counts.contains(s)) counts.add(s);
			return h.findViewById(R.id.slideCounter).getVisibility() == View.VISIBLE;
		});
		assertEquals(View.GONE, h.findViewById(R.id.initPanel).getVisibility());
		assertEquals(Arrays.asList("3 s...", "2 s...", "1 s...", "0 s..."), counts);
		// The first slide is on show with four still to go.
		assertEquals("4 " + h.getString(R.string.to_go), Drive.text(h, R.id.slideCounter));
		String first = slide(h);
		// the gallery's saved state left no pause behind: a finger on the camera measures on
		long measuring = System.currentTimeMillis();
		// Finger frames are fed for two seconds of real time; the ads panel must stay hidden
		// throughout.
		feed(cam, HeartTestActivityTest::finger, () -> System.currentTimeMillis() - measuring > 2000);
		View ads = h.findViewById(R.id.adsPanel);
		assertEquals(View.GONE, ads.getVisibility());
		assertEquals("0 s...", Drive.text(h, R.id.startCountDownText).trim());

		// no finger: green and blue above 50; each 20th frame is checked and shown in statusText
		int[] checks = { 0 };
		String[] status = { Drive.text(h, R.id.statusText) };
		// Red runs 60 + 3 * (k % 50), from 60 at k = 0 up to 207 at k = 49, with green and blue at
		// 120. A status change is counted only when the text differs from the last one seen, so a
		// repeated status is not counted twice.
		feed(cam, k -> frame(60 + 3 * (k % 50), 120, 120), () -> {
			if (!Drive.text(h, R.id.statusText).equals(status[0])) {
				status[0] = Drive.text(h, R.id.statusText);
				checks[0]++;
			}
			return ads.getVisibility() == View.VISIBLE;
		});
		// Exactly two distinct status changes appear before the pause panel shows.
		assertEquals(2, checks[0]);
		assertEquals(h.getString(R.string.pause_finger_missing), Drive.text(h, R.id.pauseAdsText));
		// The pause countdown starts at 5 s.
		assertEquals("5 s...", Drive.text(h, R.id.continueCountDownText));
		View resume = h.findViewById(R.id.continueAfterAdButton);
		assertFalse(resume.isEnabled());
		long paused = System.currentTimeMillis();
		// Finger frames keep coming while paused; Resume turns on only after more than 4.5 s.
		feed(cam, HeartTestActivityTest::finger, resume::isEnabled);
		assertTrue(System.currentTimeMillis() - paused > 4500);
		assertEquals(h.getString(R.string.click_to_resume), Drive.text(h, R.id.continueCountDownText));
		resume.performClick();
		Drive.waitFor(300);
		assertEquals(View.GONE, ads.getVisibility());
		assertEquals("4 " + h.getString(R.string.to_go), Drive.text(h, R.id.slideCounter));
		// slide() skips drawables already seen, so this passes only when the first slide's kind is
		// set anew after resuming, with the counter still at four.
		assertEquals(first, slide(h));

		List<String> slides = new ArrayList<>(Arrays.asList(first));
		String[] counter = { Drive.text(h, R.id.slideCounter) };
		// Zeroed so the frame count below covers only this run.
		frames = 0;
		long run = System.currentTimeMillis();
		feed(cam, HeartTestActivityTest::finger, () -> {
			// A slide is recorded each time the counter text changes, up to four in all. The feed
			// ends when the preview returns, which happens once the result is shown.
			if (!Drive.text(h, R.id.slideCounter).equals(counter[0]) && slides.size() < 4) {
				counter[0] = Drive.text(h, R.id.slideCounter);
				slides.add(slide(h));
			}
			return preview.getVisibility() == View.VISIBLE;
		});
		long took = System.currentTimeMillis() - run;
		// The four slides take over 40 s of real time.
		assertTrue(took > 40000);
		// finger() repeats red 200, 200, 150, 150, so one drop, and one beat, comes every four
		// frames. For example, 480 frames in 48000 ms give 600 frames a minute, or 150 beats a
		// minute, with 15% allowed either way.
		double perMinute = frames * 60000.0 / took / 4;
		// one beat a drop below the rolling average: one in four frames (200, 200, 150, 150)
		assertEquals(perMinute, Integer.parseInt(Drive.text(h, R.id.beatRateText)), perMinute * 0.15);
		assertEquals(h.getString(R.string.last_one), counter[0]);
		// The user's own photo comes among the first three slides; the rest are one stock photo
		// from each group, in order 0, 1, 2.
		int own = slides.indexOf("own");
		assertTrue(own >= 0 && own < 3);
		slides.remove(own);
		assertEquals(Arrays.asList("0", "1", "2"), slides);

		int score = Integer.parseInt(Drive.text(h, R.id.resultCalcText));
		assertTrue(score <= 15);
		// The new score replaces the 5 stored under this photo's key.
		assertEquals(score, prefs.getInt(photoKey, -1));
		assertEquals("Better\nas\nfriends", Drive.text(h, R.id.slideCounter));
		assertEquals(48, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		// Result, share and restart are drawn over the user's picture again.
		assertTrue(drawn(h.findViewById(R.id.resultFaceBookShareFrame)) && drawn(h.findViewById(R.id.resultRestartFrame)));

		// Back on the main screen, the heart slot shows the score. Reopening the test shows that
		// stored result straight away, and Restart returns it to photo selection.
		Drive.backTo(main, test);
		assertEquals(String.valueOf(score), Drive.text(main, R.id.heart_test_text_result));
		Activity again = Drive.openTest(main, R.id.heart_test_button, HeartTestActivity.class).get();
		assertEquals(String.valueOf(score), Drive.text(again, R.id.resultCalcText));
		assertEquals(View.VISIBLE, again.findViewById(R.id.resultRestartFrame).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.heartPreviewImage).getVisibility());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.initPanel).getVisibility());
		again.findViewById(R.id.resultRestart).performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.initPanel).getVisibility());
		assertEquals(again.getString(R.string.select_his_hers_photo), Drive.text(again, R.id.startCountDownText));
		assertTrue(again.findViewById(R.id.pickPhotoButton).isEnabled());
		// After Restart, neither the saved heart result nor a "heart" score is left in the default
		// preferences.
		assertFalse(prefs.contains("lastHeartTest_result") || prefs.contains("heart"));
	}

	@Test
	public void refusedCameraKeepsStartOffAndFrontSnapshotStartsTheMeter() throws Exception {
		// The back camera is id 0 and the front camera is id 1; the snapshot must open 1 and the
		// meter 0.
		ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK));
		ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
		// Denied, so choosing a photo leads to the app's own camera access request.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<HeartTestActivity> test = Drive.openTest(main, R.id.heart_test_button, HeartTestActivity.class);
		HeartTestActivity h = test.get();
		View start = h.findViewById(R.id.startButton);
		// the picker's provider has no DATA column: the picture is copied
		Uri content = Uri.parse("content://picker.provider/image/1");
		Drive.answer(h, content, new MatrixCursor(new String[] { "_display_name" }));
		// The provider's stream carries the PNG bytes that the app copies.
		shadowOf(h.getContentResolver()).registerInputStream(content, new FileInputStream(png()));
		fromGallery(test, content);
		Drive.waitFor(3000);
		assertTrue(start.isEnabled());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(h.getString(R.string.camera_access_request), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the posted work that issues the permission request.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest asked = shadowOf(h).getLastRequestedPermission();
		// a cancelled request answers no result at all
		h.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
		assertEquals(h.getString(R.string.camera_permission_fail), ShadowToast.getTextOfLatestToast());
		// Refusal turns Start off and puts the prompt back to photo selection.
		assertFalse(start.isEnabled());
		assertEquals(h.getString(R.string.select_his_hers_photo), Drive.text(h, R.id.startCountDownText));

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// ShadowMediaPlayer needs media info before the shutter sound can play; here the sound
		// lasts 300 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + h.getPackageName() + "/" + R.raw.shutter_click),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		pick(h, CAMERA);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// Tapping the camera preview takes the snapshot.
		h.findViewById(R.id.heartPhotoPreview).performClick();
		ImageView preview = h.findViewById(R.id.heartPreviewImage);
		assertTrue(drawn(preview));
		assertNotNull(preview.getDrawable());
		Drive.waitFor(3000);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(start.isEnabled());
		// leaving while a slide is measured stops the measuring thread
		start.performClick();
		Drive.waitFor(4000);
		Thread measuring = (Thread) field(h, "runThread");
		assertTrue(measuring.isAlive());
		test.pause().stop().destroy();
		// Checked straight after destroy returns, with no wait.
		assertFalse(measuring.isAlive());
	}

	@Test
	public void redAverageOfKnownFrames() {
		// Y 116 throughout; top half V 178 gives (196, 75, 116), bottom half U 78 gives (116, 135, 15)
		byte[] f = new byte[320 * 240 * 3 / 2];
		Arrays.fill(f, (byte) 116);
		// In NV21 the chroma plane follows the Y plane as V, U pairs. The split at 320 * 240 * 5 /
		// 4 is halfway through that plane, so the top half of the picture gets V 178 and U 128,
		// and the bottom half gets V 128 and U 78. The averages are then (196 + 116) / 2 = 156,
		// (75 + 135) / 2 = 105 and (116 + 15) / 2 = 65.5, shown as 65.
		for (int i = 320 * 240; i < f.length; i += 2) {
			boolean top = i < 320 * 240 * 5 / 4;
			f[i] = (byte) (top ? 178 : 128);
			f[i + 1] = (byte) (top ? 128 : 78);
		}
		assertEquals("R: 156 G: 105 B: 65", ImageProcessing.decodeYUV420SPtoRedAvg(f, 320, 240).toString());
		Arrays.fill(f, (byte) 255); // red and blue clip at 255
		assertEquals("R: 255 G: 125 B: 255", ImageProcessing.decodeYUV420SPtoRedAvg(f, 320, 240).toString());
	}

	/** A finger on the camera: red 200, 200, 150, 150 over and over, green and blue 10. */
	private static byte[] finger(int k) {
		// k = 0 and 1 give 200, and k = 2 and 3 give 150: one drop every four frames.
		return frame(k / 2 % 2 == 0 ? 200 : 150, 10, 10);
	}

	/** An NV21 frame of one colour at the preview size (320x240), per BT.601. */
	private static byte[] frame(int r, int g, int b) {
		byte[] f = new byte[320 * 240 * 3 / 2];
		// The Y plane holds the BT.601 luma for the whole picture, so every pixel has the same
		// colour. For red 200 with green and blue 10, Y is round(66.81) = 67.
		Arrays.fill(f, 0, 320 * 240, (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b));
		// V is written at even offsets and U at odd ones. For the finger colour this gives V 223
		// and U 96. Values above 127 are stored in a Java byte as negative numbers, but their bits
		// stay unsigned.
		for (int i = 320 * 240; i < f.length; i += 2) {
			f[i] = (byte) Math.round(0.5 * r - 0.419 * g - 0.081 * b + 128);
			f[i + 1] = (byte) Math.round(-0.169 * r - 0.331 * g + 0.5 * b + 128);
		}
		return f;
	}

	/** Feeds a frame each 100 ms of real time (none faster) while the app runs, until done. */
	private void feed(Camera cam, IntFunction<byte[]> frame, BooleanSupplier done) throws Exception {
		// A 90 s deadline fails the test instead of letting it hang.
		long end = System.currentTimeMillis() + 90000, next = 0;
		// done is checked before each frame, so no frame is fed once its condition holds.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (System.currentTimeMillis() >= next) {
				next = System.currentTimeMillis() + 100;
				shadowOf(cam).invokePreviewCallback(frame.apply(frames++));
			}
			Drive.waitFor(50);
		}
	}

	/** The slide just put on show (a drawable not seen before): "own" or the group of its stock photo. */
	private String slide(Activity a) {
		ImageSwitcher sw = a.findViewById(R.id.imageSlideShow);
		for (int i = 0; i < sw.getChildCount(); i++) {
			Drawable d = ((ImageView) sw.getChildAt(i)).getDrawable();
			// A drawable is added to seen before it is classified, so even one that matches no
			// group is never reported again.
			if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null || !seen.add(d)) continue;
			if (((BitmapDrawable) d).getBitmap().getWidth() == 48) return "own";
			for (int g = 0; g < 3; g++)
				for (String name : GROUPS[g].split(" "))
					if (a.getDrawable(a.getResources().getIdentifier("photo_" + name, "drawable", a.getPackageName())).getConstantState() == d.getConstantState())
						return String.valueOf(g);
		}
		// Returned when no new bitmap is on show.
		return "none";
	}

	private File png() throws Exception {
		// The file is always the same one in the cache, so its path, and with it the score key,
		// stays the same across calls.
		File f = new File(app.getCacheDir(), "her.png");
		// An all-black 48x36 PNG; its 48 px width is how slide() and the preview checks recognise
		// it.
		ImageIO.write(new BufferedImage(48, 36, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	private static void pick(Activity a, int source) {
		a.findViewById(R.id.pickPhotoButton).performClick();
		// Clicks the source item in the list dialog the pick button opens.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(source);
	}

	/** Picks the photo from the gallery, which covers the test screen (its state saved) until it returns. */
	private static void fromGallery(ActivityController<HeartTestActivity> test, Uri photo) {
		Activity a = test.get();
		pick(a, GALLERY);
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The covered screen is paused, stopped and its state saved, then restarted before the
		// result arrives and resumed after it.
		test.pause().stop().saveInstanceState(new Bundle()).restart();
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
		test.resume();
	}

	private static Camera.CameraInfo info(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		return info;
	}

	/** A field of the heart test: the measuring camera (static) or the measuring thread. */
	private static Object field(HeartTestActivity of, String name) throws Exception {
		java.lang.reflect.Field f = HeartTestActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	/** Android draws (and lets touch) a view that is visible or has an animation set. */
	private static boolean drawn(View v) {
		return v.getVisibility() == View.VISIBLE || v.getAnimation() != null;
	}

}
