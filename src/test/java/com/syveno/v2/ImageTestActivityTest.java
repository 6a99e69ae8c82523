/*
 * Robolectric tests cover the two-photo image test. Each side gets a photo from the gallery,
 * through a chooser wrapping GET_CONTENT, or from the camera after a permission prompt. Calc's
 * score is checked against the test's own copy of the rule in rule(), then followed back to the
 * main screen and cleared by Restart. Before each test, a front camera is registered as id 0 and a
 * back camera as id 1, and the screen is opened from the main screen. main, c and a are reassigned
 * when a test reopens or recreates the screen, so the helpers always act on the current instance.
 */
package com.syveno.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ImageTestActivityTest {

	/**
	 * Positions of the items in the photo source list dialog.
	 */
	private static final int CAMERA = 0, GALLERY = 1;
	private Activity main;
	private ActivityController<ImageTestActivity> c;
	private ImageTestActivity a;

	@Before
	public void open() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// The right side opens id 0 (front), and the left side opens id 1 (back).
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		c = Drive.openTest(main, R.id.image_test_button, ImageTestActivity.class);
		a = c.get();
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	private void choose(int pick, int item) {
		a.findViewById(pick).performClick();
		// Clicks the source item by its position.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	private void gallery(int pick, Uri uri) {
		choose(pick, GALLERY);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// The started intent is a chooser; the GET_CONTENT request it wraps sits in EXTRA_INTENT.
		Intent asked = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		assertEquals("image/*", asked.getType());
		// The result is answered against the chooser intent, the one the activity started for a
		// result.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private File file(String name) throws Exception {
		File f = new File(a.getFilesDir(), name);
		// The file only has to exist; its three bytes are no real image.
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		return f;
	}

	private boolean shows(Activity act, int id) {
		// A null drawable passes the cast, and the method then answers false.
		BitmapDrawable d = (BitmapDrawable) ((ImageView) act.findViewById(id)).getDrawable();
		return d != null && d.getBitmap() != null;
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}


	private int calc() throws Exception {
		a.findViewById(R.id.resultCalcResultButton).performClick();
		// Waits 6000 ms after Calc before reading the score.
		Drive.waitFor(6000);
		return Integer.parseInt(Drive.text(a, R.id.resultCalcText));
	}

	private static int rule(String left, String right) {
		// The two path hash codes are summed, and the absolute value modulo 1000 gives a sum from
		// 0 to 999.
		double sum = Math.abs(right.hashCode() + left.hashCode()) % 1000;
		// sum / 2000 runs from 0 to 0.4995. A sum of 0 gives pow = 1 and score 0. A sum of 999
		// gives about (1 - 0.0585) * 118 = 111, which the clamp cuts to 100.
		return Math.max(0, Math.min(100, (int) ((1 - Math.pow(0.003397852285573806, sum / 2000)) * 118)));
	}

	@Test
	public void photoTestFromMainScreen() throws Exception {
		File left = file("left.jpg");
		// With only the left photo set, Calc stays off.
		gallery(R.id.left_pick_photo, Uri.fromFile(left));
		assertTrue(shows(a, R.id.left_image));
		assertEquals(View.INVISIBLE, visibility(R.id.left_select_photo));
		assertFalse(a.findViewById(R.id.resultCalcResultButton).isEnabled());

		// Setup grants no camera permission, so the camera choice first shows the access request.
		choose(R.id.right_pick_photo, CAMERA);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.camera_access_request), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, req.requestedPermissions);
		// Granted in the shadow before the result is answered, so the activity's own permission
		// check agrees with the result.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(View.VISIBLE, visibility(R.id.right_preview));
		// The right side previews through camera 0, the front one.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// ShadowMediaPlayer needs media info to play the shutter sound; it lasts 300 ms with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + a.getPackageName() + "/" + R.raw.shutter_click), new ShadowMediaPlayer.MediaInfo(300, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener collects players created from here on; the first one is the shutter sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		a.findViewById(R.id.right_preview).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(View.INVISIBLE, visibility(R.id.right_preview));
		assertTrue(shows(a, R.id.right_image));
		// The snapshot is saved as the only file in files/img.
		File[] taken = new File(a.getFilesDir(), "img").listFiles();
		assertEquals(1, taken.length);
		assertTrue(a.findViewById(R.id.resultCalcResultButton).isEnabled());

		int score = calc();
		// The score depends only on the two paths: the picked left file and the saved snapshot.
		assertEquals(rule(left.getAbsolutePath(), taken[0].getAbsolutePath()), score);
		assertEquals(a.getString(Helpers.getResultText(score)), Drive.text(a, R.id.imageStatus));
		// The main screen shows the score and both photos.
		Drive.backTo(main, c);
		assertEquals(String.valueOf(score), Drive.text(main, R.id.image_test_text_result));
		assertTrue(shows(main, R.id.leftPhotoMain) && shows(main, R.id.rightPhotoMain));
		assertEquals(View.VISIBLE, main.findViewById(R.id.leftPhotoMainFrame).getVisibility());

		// Reopening shows the stored pair and score, with picking off until Restart. Restart
		// clears both photos and the status, and the main screen goes back to "?" with its photo
		// frame hidden.
		c = Drive.openTest(main, R.id.image_test_button, ImageTestActivity.class);
		a = c.get();
		assertEquals(String.valueOf(score), Drive.text(a, R.id.resultCalcText));
		assertTrue(shows(a, R.id.left_image) && shows(a, R.id.right_image));
		assertFalse(a.findViewById(R.id.left_pick_photo).isEnabled());
		a.findViewById(R.id.resultRestart).performClick();
		assertFalse(shows(a, R.id.left_image) || shows(a, R.id.right_image));
		assertTrue(a.findViewById(R.id.left_pick_photo).isEnabled());
		assertEquals(View.VISIBLE, visibility(R.id.right_select_photo));
		assertEquals(a.getString(R.string.how_do_you_fit), Drive.text(a, R.id.imageStatus));
		Drive.backTo(main, c);
		assertEquals("?", Drive.text(main, R.id.image_test_text_result));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.leftPhotoMainFrame).getVisibility());
	}

	@Test
	public void galleryCopiesPictureThatIsNoReadableFile() throws Exception {
		Uri content = Uri.parse("content://picker.provider/image/7");
		// the picker's provider answers a path that is no readable file
		MatrixCursor answer = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		// Reading this path finds no file.
		answer.addRow(new Object[] { "/storage/emulated/0/DCIM/p7.jpg" });
		Drive.answer(a, content, answer);
		shadowOf(a.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(new byte[] { 9, 8, 7 }));
		gallery(R.id.left_pick_photo, content);
		// The stream's content is copied into files/img as a .tmp file.
		File[] copies = new File(a.getFilesDir(), "img").listFiles();
		assertEquals(1, copies.length);
		assertTrue(copies[0].getName().endsWith(".tmp"));
		assertArrayEquals(new byte[] { 9, 8, 7 }, Files.readAllBytes(copies[0].toPath()));
		assertTrue(shows(a, R.id.left_image));
		assertEquals(View.INVISIBLE, visibility(R.id.left_select_photo));

		// A file URI to a missing file leaves the right side empty, makes no copy and keeps Calc
		// off.
		gallery(R.id.right_pick_photo, Uri.fromFile(new File(a.getFilesDir(), "gone.jpg")));
		assertFalse(shows(a, R.id.right_image));
		assertEquals(View.VISIBLE, visibility(R.id.right_select_photo));
		assertEquals(1, new File(a.getFilesDir(), "img").listFiles().length);
		assertFalse(a.findViewById(R.id.resultCalcResultButton).isEnabled());

		// a provider that finds no row: the content is copied too
		Uri empty = Uri.parse("content://picker.provider/image/8");
		Drive.answer(a, empty, new MatrixCursor(new String[] { MediaStore.Images.Media.DATA }));
		shadowOf(a.getContentResolver()).registerInputStream(empty, new ByteArrayInputStream(new byte[] { 6 }));
		gallery(R.id.right_pick_photo, empty);
		// A second copy is made, and with both sides set, Calc turns on.
		assertEquals(2, new File(a.getFilesDir(), "img").listFiles().length);
		assertTrue(a.findViewById(R.id.resultCalcResultButton).isEnabled());
	}

	@Test
	public void refusedCameraShowsToastAndLeftUsesBackCamera() throws Exception {
		choose(R.id.left_pick_photo, CAMERA);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		// A denied answer shows the failure toast and leaves the left preview hidden.
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(ShadowToast.showedToast(a.getString(R.string.camera_permission_fail)));
		assertEquals(View.INVISIBLE, visibility(R.id.left_preview));

		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Once permission is granted, choosing the camera skips the request and opens camera 1,
		// the back one, for the left side.
		choose(R.id.left_pick_photo, CAMERA);
		assertEquals(View.VISIBLE, visibility(R.id.left_preview));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void pairScoreIsClampedAndRestartNeedsTwoNewPhotos() throws Exception {
		File left = file("a.jpg"), right;
		int i = 0;
		// Tries b0.jpg, b1.jpg and so on until the two path hashes sum to 999 modulo 1000. That is
		// the largest sum, which rule() maps above 100, so Calc must report the clamped 100.
		do {
			right = new File(a.getFilesDir(), "b" + i++ + ".jpg");
		} while (Math.abs(left.getAbsolutePath().hashCode() + right.getAbsolutePath().hashCode()) % 1000 != 999);
		// The chosen file is created only after the search.
		file(right.getName());
		gallery(R.id.left_pick_photo, Uri.fromFile(left));
		gallery(R.id.right_pick_photo, Uri.fromFile(right));
		// the screen turns before Calc
		c.recreate();
		a = c.get();
		// Both picks survive the recreate.
		assertTrue(a.findViewById(R.id.resultCalcResultButton).isEnabled());
		assertEquals(100, calc());
		a.findViewById(R.id.resultRestart).performClick();
		gallery(R.id.left_pick_photo, Uri.fromFile(left));
		// After Restart, one new photo is not enough to turn Calc on.
		assertFalse(a.findViewById(R.id.resultCalcResultButton).isEnabled());
	}
}
