/*
 * Runs a screen where the user supplies one photo for each of two sides, from the gallery or the
 * device camera, and then starts a chain of animations that ends by revealing a score from 0 to
 * 100. Each side's choice flows through activeImage and activeLabel. A side's button sets them,
 * and onActivityResult or onPhotoTaken reads them when the picture arrives. The calc button turns
 * on only once both sides hold a photo. The score is read from SharedPreferences: either a value
 * keyed by the two path hashes or one shared random value, computed and saved the first time it is
 * needed. The finished result and photo paths are saved on back navigation and restored in
 * onCreate, while restart clears them; interstitial and banner ads and a Facebook photo share of a
 * screenshot wrap around this flow.
 */
package com.syveno.v2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.syveno.v2.interfaces.IPhotoTakenListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements IPhotoTakenListener so a CameraController built with this activity can hand the
 * captured file back through onPhotoTaken.
 */
public class ImageTestActivity extends Activity implements IPhotoTakenListener {

	private Animation leftBeamAnim = null;
	private ImageView leftBeam = null;
	private ImageView leftImage = null;
	private TextView leftSelectLabel = null;

	private Animation rightBeamAnim = null;
	private ImageView rightBeam = null;
	private ImageView rightImage = null;
	private TextView rightSelectLabel = null;

	private Button leftPickPhoto = null;
	private Button rightPickPhoto = null;

	private ImageButton calcButton = null;

	private CallbackManager callbackManager;
	private ShareDialog shareDialog;

	private SharedPreferences prefs = null;

	/**
	 * Set when a photo lands on that side and cleared by restart; both must be true before
	 * enableCalcButton turns the calc button on.
	 */
	private boolean isLeftSelected = false;
	private boolean isRightSelected = false;

	private View blinkText = null;
	private TextView resultStatus = null;
	private ImageButton imageFaceBookShare = null;
	private View imageFaceBookShareFrame = null;
	private ImageButton imageRestart = null;
	private View imageRestartFrame = null;

	/**
	 * Overlay holding the share preview; its visibility also decides what the back button does.
	 */
	private View fbShareDialog = null;

	private Button postButton = null;
	private Button cancelButton = null;
	private ImageView previewImage = null;
	private TextView previewText = null;
	private ProgressBar progressBar = null;

	private AdView bottomAd;
	/**
	 * Set to null after it has been shown and closed, so onResume knows to request a fresh one.
	 */
	private InterstitialAd interstitialAd = null;

	/**
	 * Read from the launching intent; when true, a reused shared score gets a small random jitter
	 * that is not saved.
	 */
	private boolean fromReminder = false;

	/**
	 * Screenshot taken when the share overlay opens and reused as the photo that gets posted.
	 */
	private Bitmap shotBmp = null;

	/**
	 * Item ids for the photo-source context menu; onContextItemSelected branches on them.
	 */
	private static final int FROM_CAMERA = 0;
	private static final int FROM_GALLERY = 1;

	/**
	 * Request code for the gallery chooser; onActivityResult only reads a picture for this code.
	 */
	private static final int SELECT_PICTURE = 564;

	protected static final String IMAGE_PREF_KEY = "lastImageTest";

	/**
	 * Score shown to the user; -1 means no score has been computed or restored.
	 */
	private int finalValue = -1;
	/**
	 * Tick count for the number count-up in doCalc, running from 1 to just past 30.
	 */
	private int animCounter = 0;

	/**
	 * Side tapped last; gallery and camera results are written to this image, and its label is
	 * then hidden.
	 */
	private ImageView activeImage = null;
	private TextView activeLabel = null;

	/**
	 * Open camera preview, if any; disableCamera releases it and sets it back to null.
	 */
	private CameraController cameraController = null;

	/**
	 * Separate request codes let onRequestPermissionsResult know which side's camera to open once
	 * permission is granted.
	 */
	private static final int REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT = 35173;
	private static final int REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT = 35174;

	/**
	 * String hash of each side's photo path, 0 when unset; doCalc uses the pair to key the stored
	 * score.
	 */
	private int leftImageHash = 0;
	private int rightImageHash = 0;

	private String leftImagePath = null;
	private String rightImagePath = null;

	/**
	 * Preference keys for the persisted paths, shared by storeResult, restoreResult and the static
	 * clearResult.
	 */
	public static String IMAGE_TEST_PHOTO_LEFT_PREF = "lastImageTest_left";
	public static String IMAGE_TEST_PHOTO_RIGHT_PREF = "lastImageTest_right";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, since a window feature cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_test_layout);
		bottomAd = Helpers.InitAds(this, R.id.ad_image_view);
		interstitialAd = Helpers.requestInterstitialAd(this);
		Helpers.setFont(this, new int[] { R.id.titleText, R.id.imageStatus, R.id.left_pick_photo, R.id.left_select_photo, R.id.firstImageLabel, R.id.right_pick_photo, R.id.right_select_photo, R.id.secondImageLabel, R.id.resultCalcTextBlinking,
				R.id.resultCalcText }, getString(R.string.title_font));
		Helpers.fixFontSize(this, new int[] { R.id.titleText });
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing extra leaves the default false.
		if (getIntent() != null && getIntent().hasExtra("fromReminder")) {
			fromReminder = getIntent().getBooleanExtra("fromReminder", false);
		}

		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		// Only errors give feedback, as a toast on the UI thread; success and cancel are ignored.
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		leftBeam = (ImageView) findViewById(R.id.left_image_beam);
		leftPickPhoto = (Button) findViewById(R.id.left_pick_photo);
		leftImage = (ImageView) findViewById(R.id.left_image);
		leftSelectLabel = (TextView) findViewById(R.id.left_select_photo);

		rightBeam = (ImageView) findViewById(R.id.right_image_beam);
		rightPickPhoto = (Button) findViewById(R.id.right_pick_photo);
		rightImage = (ImageView) findViewById(R.id.right_image);
		rightSelectLabel = (TextView) findViewById(R.id.right_select_photo);
		blinkText = findViewById(R.id.resultCalcTextBlinking);
		resultStatus = (TextView) findViewById(R.id.imageStatus);
		imageFaceBookShare = (ImageButton) findViewById(R.id.resultFaceBookShare);
		imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
		imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
		imageRestart = (ImageButton) findViewById(R.id.resultRestart);
		imageRestartFrame = findViewById(R.id.resultRestartFrame);
		imageRestartFrame.setVisibility(View.INVISIBLE);

		fbShareDialog = findViewById(R.id.facebook_share_dialog);
		fbShareDialog.setVisibility(View.GONE);

		calcButton = (ImageButton) findViewById(R.id.resultCalcResultButton);
		calcButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When an interstitial is ready, the calculation waits until the ad is closed, and
				// the ad is then dropped so onResume loads another. Otherwise the calculation
				// starts at once.
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							doCalc();
							interstitialAd = null;
						}
					});
					interstitialAd.show();
				} else {
					doCalc();
				}
			}
		});
		// Stays off until both photos are chosen, through enableCalcButton, or until a saved
		// result is restored.
		calcButton.setEnabled(false);

		// Records which side the menu is for before opening it; onContextItemSelected and the
		// later photo results rely on this choice.
		OnClickListener leftListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				activeImage = leftImage;
				activeLabel = leftSelectLabel;
				openContextMenu(v);
			}
		};
		leftPickPhoto.setOnClickListener(leftListener);
		// Registering the button lets openContextMenu build the menu through onCreateContextMenu.
		registerForContextMenu(leftPickPhoto);

		OnClickListener rightListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				activeImage = rightImage;
				activeLabel = rightSelectLabel;
				openContextMenu(v);
			}
		};
		rightPickPhoto.setOnClickListener(rightListener);
		registerForContextMenu(rightPickPhoto);

		imageFaceBookShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caption example: a score of 75 gives the publish text, then " 75%", a line
				// break, and the result text Helpers picks for 75.
				previewText.setText(getString(R.string.photo_publish_text) + " " + finalValue + "%" + "\n" + getString(R.string.this_means) + ": " + getString(Helpers.getResultText(finalValue)));
				// The screenshot covers the whole content view and is kept in shotBmp for the post
				// button.
				shotBmp = Helpers.screenShot(getWindow().getDecorView().findViewById(android.R.id.content));
				previewImage.setImageBitmap(shotBmp);
				fbShareDialog.setVisibility(View.VISIBLE);
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.calcProgressBar);
		progressBar.setVisibility(View.INVISIBLE);
		previewImage = (ImageView) findViewById(R.id.facebook_prevew_image);
		previewText = (TextView) findViewById(R.id.facebook_prevew_text);
		postButton = (Button) findViewById(R.id.facebook_share_post);
		postButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The caption is the preview text followed by a blank line and the promo text.
				SharePhoto photo = new SharePhoto.Builder().setBitmap(shotBmp).setCaption(previewText.getText().toString() + "\n\n" + getString(R.string.facebook_feed_promo_text)).build();
				SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
				// When the dialog cannot show photo content, a toast is shown instead; in both
				// cases the overlay closes.
				if (ShareDialog.canShow(SharePhotoContent.class)) {
					ShareDialog.show(ImageTestActivity.this, content);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
						}
					});

				}
				fbShareDialog.setVisibility(View.GONE);
			}
		});
		cancelButton = (Button) findViewById(R.id.facebook_share_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				fbShareDialog.setVisibility(View.GONE);
			}
		});

		imageRestart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restart returns every view to its state before a calculation. It clears paths,
				// flags and score, and deletes the persisted result so restoreResult shows nothing
				// next time.
				blinkText.clearAnimation();
				blinkText.setVisibility(View.INVISIBLE);
				imageFaceBookShareFrame.clearAnimation();
				imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
				imageRestartFrame.clearAnimation();
				imageRestartFrame.setVisibility(View.INVISIBLE);
				resultStatus.clearAnimation();
				resultStatus.setVisibility(View.INVISIBLE);
				TextView resultText = (TextView) findViewById(R.id.resultCalcText);
				resultText.clearAnimation();
				resultText.setVisibility(View.INVISIBLE);
				calcButton.clearAnimation();
				// Disabled until two new photos are chosen, but made clickable again because
				// doCalc and restoreResult had turned clicks off.
				calcButton.setEnabled(false);
				calcButton.setClickable(true);
				View calcView = findViewById(R.id.result_calc_icon);
				calcView.clearAnimation();
				calcView.setVisibility(View.VISIBLE);
				resultStatus.clearAnimation();
				resultStatus.setVisibility(View.VISIBLE);
				resultStatus.setText(R.string.how_do_you_fit);
				leftPickPhoto.setEnabled(true);
				leftImage.setImageBitmap(null);
				leftSelectLabel.setVisibility(View.VISIBLE);
				rightPickPhoto.setEnabled(true);
				rightImage.setImageBitmap(null);
				rightSelectLabel.setVisibility(View.VISIBLE);
				leftImagePath = rightImagePath = null;
				isLeftSelected = isRightSelected = false;
				finalValue = -1;
				clearResult(prefs);
			}
		});
		// Runs last because it needs all the views found above.
		restoreResult();
	}

	/**
	 * Locks both pickers and the calc button, then runs the reveal. The calc button and icon
	 * shrink and the status fades over 3 s. When the button's shrink ends, the left beam sweeps,
	 * then the right one, and then the score is computed. The number counts up before the status
	 * text and the action buttons fade in.
	 */
	protected void doCalc() {
		leftPickPhoto.setEnabled(false);
		rightPickPhoto.setEnabled(false);

		final TextView resultText = (TextView) findViewById(R.id.resultCalcText);
		resultText.clearAnimation();
		resultText.setVisibility(View.INVISIBLE);
		resultStatus.clearAnimation();
		resultStatus.setVisibility(View.INVISIBLE);
		calcButton.setClickable(false);

		ScaleAnimation shrinkAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Fill-after keeps the button at scale 0 once the shrink ends, until the grow animation
		// replaces it.
		shrinkAnim.setFillAfter(true);
		shrinkAnim.setFillEnabled(true);
		shrinkAnim.setDuration(3000);
		shrinkAnim.setRepeatCount(0);
		shrinkAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				final Animation blinkingAnim = AnimationUtils.loadAnimation(ImageTestActivity.this, R.anim.anim_blink);
				blinkText.setAnimation(blinkingAnim);
				blinkText.startAnimation(blinkingAnim);
				leftBeam.setVisibility(View.VISIBLE);
				leftBeam.setImageResource(R.drawable.scan_beam);
				System.out.println("leftBeam - VISIBLE");
				// Each beam moves down by twice the configured beam height, given in dp and
				// converted to pixels, over 2650 ms, and is hidden when it finishes.
				float beamH = Helpers.dipToPixels(ImageTestActivity.this, getResources().getInteger(R.integer.photo_beam_height));
				leftBeamAnim = new TranslateAnimation(0, 0, 0, beamH * 2);
				leftBeamAnim.setDuration(2650);
				leftBeamAnim.setInterpolator(new LinearInterpolator());
				leftBeamAnim.setFillAfter(false);
				leftBeamAnim.setRepeatCount(0);
				leftBeamAnim.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						leftBeam.setVisibility(View.GONE);
						rightBeam.setVisibility(View.VISIBLE);
						float beamH = Helpers.dipToPixels(ImageTestActivity.this, getResources().getInteger(R.integer.photo_beam_height));
						rightBeamAnim = new TranslateAnimation(0, 0, 0, beamH * 2);
						rightBeamAnim.setDuration(2650);
						rightBeamAnim.setInterpolator(new LinearInterpolator());
						rightBeamAnim.setFillAfter(false);
						rightBeamAnim.setRepeatCount(0);
						rightBeamAnim.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								rightBeam.setVisibility(View.GONE);
								blinkText.clearAnimation();
								// With both hashes set, the score is tied to this pair of paths.
								// It is computed once, stored under "right-left" built from the
								// absolute hashes, and returned unchanged on later runs.
								if (rightImageHash != 0 && leftImageHash != 0) {
									String comboKey = String.format(Locale.US, "%d-%d", Math.abs(rightImageHash), Math.abs(leftImageHash));
									int val = prefs.getInt(comboKey, -1);
									if (val == -1) {
										// Math.abs is applied after the int addition, so the
										// modulo leaves sum in 0..999. Trace: a sum of 0 gives a
										// power of 1 and a val of 0. A sum of 500 gives a power of
										// about 0.241 and a val of 89. A sum of 999 gives a power
										// of about 0.058 and a val of 111, which the clamp cuts to
										// 100.
										double sum = Math.abs(rightImageHash + leftImageHash) % 1000;
										double x = 0.003397852285573806;
										val = (int) ((1 - Math.pow(x, sum / 2000)) * 118);
										val = Math.max(0, Math.min(100, val));
										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt(comboKey, val);
										editor.commit();
									}
									finalValue = val;
								} else {
									// Without both hashes, one shared score under IMAGE_PREF_KEY
									// serves every pair. clearPref removes it whenever a new photo
									// is chosen, so the next run draws a new value.
									int val = prefs.getInt(IMAGE_PREF_KEY, -1);
									if (val == -1) {
										Random rnd = new Random();
										// A normal draw with mean 70 and spread 15, plus an
										// integer from -2 to 3, clamped to 0..100. For example, a
										// draw of 0.5 gives 77, and a nextInt result of 5 adds 3
										// to make 80.
										val = (int) (70 + rnd.nextGaussian() * 15);
										val += rnd.nextInt(6) - 2;
										val = Math.max(0, Math.min(100, val));
										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt(IMAGE_PREF_KEY, val);
										editor.commit();
									} else if (fromReminder) {
										Random rnd = new Random();
										val = (int) (val + rnd.nextGaussian() * 2.5);
										val = Math.max(0, Math.min(100, val));
									}
									finalValue = val;
								}

								ScaleAnimation growAnim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								growAnim.setFillAfter(true);
								growAnim.setFillEnabled(true);
								growAnim.setDuration(3000);
								growAnim.setRepeatCount(0);
								// The calc button and the result text grow back together over 3 s.
								calcButton.setAnimation(growAnim);
								calcButton.startAnimation(growAnim);

								ScaleAnimation growAnim2 = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								growAnim2.setFillAfter(true);
								growAnim2.setFillEnabled(true);
								growAnim2.setDuration(3000);
								growAnim2.setRepeatCount(0);
								resultText.setAnimation(growAnim2);
								resultText.startAnimation(growAnim2);

								// The count-up ticks every 100 ms after a 100 ms delay on the
								// Timer's own thread, so each tick posts its view changes to the
								// UI thread.
								animCounter = 1;
								final Timer resultTimer = new Timer();
								resultTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Tick n shows finalValue*n/30 in integer math, so a
												// score of 75 at tick 10 shows 25. Tick 30 shows the
												// full score and leaves the counter at 31, so that
												// same tick cancels the timer, about 3 s in.
												int intermVal = ((finalValue * animCounter++) / 30);
												intermVal = Math.min(intermVal, finalValue);
												resultText.setText(String.valueOf(intermVal));
												if (animCounter > 30) {
													resultTimer.cancel();

													AlphaAnimation fader = new AlphaAnimation(0.0f, 1.0f);
													fader.setDuration(2500);
													fader.setInterpolator(new DecelerateInterpolator());
													fader.setRepeatCount(0);
													fader.setFillAfter(true);
													resultStatus.setText(Helpers.getResultText(finalValue));
													resultStatus.setAnimation(fader);
													resultStatus.startAnimation(fader);

													// The share and restart frames share one animation
													// that waits 2500 ms, so they appear just as the
													// status fade-in finishes.
													AlphaAnimation fader2 = new AlphaAnimation(0.0f, 1.0f);
													fader2.setDuration(2500);
													fader2.setStartOffset(2500);
													fader2.setInterpolator(new DecelerateInterpolator());
													fader2.setRepeatCount(0);
													fader2.setFillAfter(true);
													imageFaceBookShareFrame.setAnimation(fader2);
													imageFaceBookShareFrame.startAnimation(fader2);
													imageRestartFrame.setAnimation(fader2);
													imageRestartFrame.startAnimation(fader2);
												}
											}
										});
									}
								}, 100, 100);
							}
						});
						rightBeam.startAnimation(rightBeamAnim);
					}
				});
				leftBeam.startAnimation(leftBeamAnim);
			}
		});
		calcButton.startAnimation(shrinkAnim);
		// Runs alongside the button's shrink: the icon shrinks and the status text fades out over
		// the same 3 s.
		View calcView = findViewById(R.id.result_calc_icon);
		ScaleAnimation shrinkAnim2 = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		shrinkAnim2.setFillAfter(true);
		shrinkAnim2.setFillEnabled(true);
		shrinkAnim2.setDuration(3000);
		shrinkAnim2.setRepeatCount(0);
		calcView.setAnimation(shrinkAnim2);
		calcView.startAnimation(shrinkAnim2);
		AlphaAnimation fader = new AlphaAnimation(1f, 0f);
		fader.setDuration(3000);
		fader.setRepeatCount(0);
		fader.setFillAfter(true);
		resultStatus.setAnimation(fader);
		resultStatus.startAnimation(fader);
	}

	/**
	 * Removes only the shared score and leaves the per-pair keys in place. It is called after each
	 * gallery pick, so the next run without both hashes draws a new value.
	 */
	private void clearPref() {
		int val = prefs.getInt(IMAGE_PREF_KEY, -1);
		if (val != -1) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(IMAGE_PREF_KEY);
			editor.commit();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.select_photo_source);
		menu.add(0, FROM_CAMERA, 0, R.string.from_camera);
		menu.add(0, FROM_GALLERY, 0, R.string.from_gallery);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The chooser's result comes back to onActivityResult with SELECT_PICTURE.
		if (item.getItemId() == FROM_GALLERY) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
		} else if (item.getItemId() == FROM_CAMERA) {
			// Any preview already open is released first, so only one camera controller is held at
			// a time.
			disableCamera();
			if (activeImage == leftImage) {
				// On Android 6.0 and later the camera needs a runtime grant; older versions open
				// it at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
						initCamSnapshotLeft();
					} else {
						// When shouldShowRequestPermissionRationale returns false, the request
						// waits for OK on the dialog; otherwise it is sent directly. Either way
						// the outcome arrives in onRequestPermissionsResult.
						if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
							showMessageOKCancel(getString(R.string.camera_access_request), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT);
									}

								}
							}, null);
							return super.onContextItemSelected(item);
						}
						requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT);
					}
				} else {
					initCamSnapshotLeft();
				}
			} else if (activeImage == rightImage) {
				// Same steps for the right side, using its own request code.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
						initCamSnapshotRight();
					} else {
						if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
							showMessageOKCancel(getString(R.string.camera_access_request), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT);
									}

								}
							}, null);
							return super.onContextItemSelected(item);
						}
						requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT);
					}
				} else {
					initCamSnapshotRight();
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds and shows a message dialog whose OK button runs okListener.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {

		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, null).create().show();
	}

	/**
	 * Shows the left preview surface in place of the hint label and opens the camera. Tapping the
	 * surface takes a picture, and the file comes back through onPhotoTaken.
	 */
	private void initCamSnapshotLeft() {
		SurfaceView surface = (SurfaceView) findViewById(R.id.left_preview);
		surface.setVisibility(View.VISIBLE);
		findViewById(R.id.left_select_photo).setVisibility(View.INVISIBLE);
		// The last argument is the camera facing: the back camera for the left photo, the front one
		// for the right.
		cameraController = new CameraController(this, surface, Camera.CameraInfo.CAMERA_FACING_BACK);
		cameraController.getCameraInstance();
		surface.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The null check covers a tap that arrives after disableCamera has released the
				// controller.
				if (cameraController != null) {
					cameraController.takePicture(ImageTestActivity.this);
				}
			}
		});
	}

	/**
	 * Mirror of initCamSnapshotLeft for the right preview surface.
	 */
	private void initCamSnapshotRight() {
		SurfaceView surface = (SurfaceView) findViewById(R.id.right_preview);
		surface.setVisibility(View.VISIBLE);
		findViewById(R.id.right_select_photo).setVisibility(View.INVISIBLE);
		cameraController = new CameraController(this, surface, Camera.CameraInfo.CAMERA_FACING_FRONT);
		cameraController.getCameraInstance();
		surface.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cameraController != null) {
					cameraController.takePicture(ImageTestActivity.this);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		// The camera is released whenever the screen leaves the foreground.
		disableCamera();
		if (bottomAd != null) {
			bottomAd.pause();
		}
		super.onPause();
	}

	/**
	 * Does nothing without an open controller. Release errors are ignored so the views are still
	 * reset: both previews are hidden, both images shown, and the hint label returns only on a
	 * side with no photo yet.
	 */
	private void disableCamera() {
		if (cameraController != null) {
			try {
				cameraController.releaseCamera();
			} catch (Exception e) {
			}
			cameraController = null;
			findViewById(R.id.left_preview).setVisibility(View.INVISIBLE);
			findViewById(R.id.right_preview).setVisibility(View.INVISIBLE);
			leftImage.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.VISIBLE);
			if (!isLeftSelected) {
				leftSelectLabel.setVisibility(View.VISIBLE);
			}
			if (!isRightSelected) {
				rightSelectLabel.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful gallery pick sets a path; any other result leaves selectedImagePath
		// null and changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			Uri selectedImageUri = null;
			String selectedImagePath = null;
			if (requestCode == SELECT_PICTURE) {
				selectedImageUri = data.getData();
				selectedImagePath = getPath(selectedImageUri);
				// When MediaStore gives no file that exists, the content is copied 2048 bytes at a
				// time into a new .tmp file under the app's img directory. A copy error sets the
				// path to null, so nothing is applied.
				if (!Helpers.fileExists(selectedImagePath)) {
					InputStream ins = null;
					OutputStream outs = null;
					try {
						ins = getContentResolver().openInputStream(selectedImageUri);
						File imgDir = new File(getFilesDir().getAbsolutePath() + "/img");
						imgDir.mkdirs();
						selectedImagePath = imgDir.getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".tmp";
						outs = new FileOutputStream(selectedImagePath);
						byte[] buff = new byte[2048];
						int cnt = 0;
						while ((cnt = ins.read(buff)) > 0) {
							outs.write(buff, 0, cnt);
						}
						outs.close();
						ins.close();
					} catch (IOException e) {
						selectedImagePath = null;
						e.printStackTrace();
					} finally {
						try {
							if (outs != null) {
								outs.close();
							}
							if (ins != null) {
								ins.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}
			// Shows the picture on the active side and records its path, hash and flag. It then
			// hides the hint, drops the shared score and enables calc if both sides are ready.
			if (selectedImagePath != null) {
				Bitmap bmp = Helpers.loadImage(selectedImagePath);
				if (activeImage != null) {
					activeImage.setImageBitmap(bmp);
				}
				if (activeImage == leftImage) {
					leftImageHash = selectedImagePath.hashCode();
					leftImagePath = selectedImagePath;
					isLeftSelected = true;
				} else if (activeImage == rightImage) {
					rightImageHash = selectedImagePath.hashCode();
					rightImagePath = selectedImagePath;
					isRightSelected = true;
				}
				if (activeLabel != null) {
					activeLabel.setVisibility(View.INVISIBLE);
				}
				clearPref();
				enableCalcButton();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_CAMERA_SNAPSHOT_LEFT: {
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.camera_permission_fail, Toast.LENGTH_LONG).show();
				} else {
					initCamSnapshotLeft();
				}
				break;
			}
			case REQUEST_PERMISSION_CAMERA_SNAPSHOT_RIGHT: {
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.camera_permission_fail, Toast.LENGTH_LONG).show();
				} else {
					initCamSnapshotRight();
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * This returns the file path that MediaStore gives for the uri, or the uri's own path if the
	 * query gives no cursor. It returns null for a null uri, or when the cursor has no DATA column
	 * or no row.
	 */
	public String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String path = column_index != -1 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
			cursor.close();
			return path;
		}
		return uri.getPath();
	}

	@Override
	public void onPhotoTaken(File photoFile) {
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.shutter_click);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
		findViewById(R.id.left_preview).setVisibility(View.INVISIBLE);
		findViewById(R.id.right_preview).setVisibility(View.INVISIBLE);
		String selectedImagePath = photoFile.getAbsolutePath();
		activeImage.setImageBitmap(Helpers.loadImage(selectedImagePath));
		if (activeImage == leftImage) {
			leftImageHash = selectedImagePath.hashCode();
			leftImagePath = selectedImagePath;
			isLeftSelected = true;
		} else if (activeImage == rightImage) {
			rightImageHash = selectedImagePath.hashCode();
			rightImagePath = selectedImagePath;
			isRightSelected = true;
		}
		if (activeLabel != null) {
			activeLabel.setVisibility(View.INVISIBLE);
		}
		enableCalcButton();
	}

	/**
	 * Only ever turns the button on; restart is what turns it off.
	 */
	private void enableCalcButton() {
		if (isLeftSelected && isRightSelected) {
			calcButton.setEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		if (fbShareDialog.getVisibility() == View.VISIBLE) {
			fbShareDialog.setVisibility(View.GONE);
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(MainActivity.TEST_RESULT, finalValue);
			setResult(RESULT_OK, returnIntent);
			storeResult();
			Helpers.maybeShowInterstitial(ImageTestActivity.this, interstitialAd);
			super.onBackPressed();
		}
	}

	/**
	 * Saves the paths and score only when all three are set; otherwise it removes them, so
	 * restoreResult never finds only part of a result.
	 */
	private void storeResult() {
		SharedPreferences.Editor editor = prefs.edit();
		if (leftImagePath != null && rightImagePath != null && finalValue != -1) {
			editor.putString(IMAGE_TEST_PHOTO_LEFT_PREF, leftImagePath);
			editor.putString(IMAGE_TEST_PHOTO_RIGHT_PREF, rightImagePath);
			editor.putInt("lastImageTest_result", finalValue);
		} else {
			editor.remove(IMAGE_TEST_PHOTO_LEFT_PREF);
			editor.remove(IMAGE_TEST_PHOTO_RIGHT_PREF);
			editor.remove("lastImageTest_result");
		}
		editor.commit();
	}

	/**
	 * Needs all three keys, a score other than -1 and both paths, and then shows the finished
	 * result without animation. The calc button is enabled but not clickable, so only restart
	 * allows a new run; this method does not set the path hashes.
	 */
	private void restoreResult() {
		if (prefs.contains(IMAGE_TEST_PHOTO_LEFT_PREF) && prefs.contains(IMAGE_TEST_PHOTO_RIGHT_PREF) && prefs.contains("lastImageTest_result")) {
			finalValue = prefs.getInt("lastImageTest_result", -1);
			if (finalValue == -1) {
				return;
			}
			leftImagePath = prefs.getString(IMAGE_TEST_PHOTO_LEFT_PREF, null);
			if (leftImagePath == null) {
				return;
			}
			rightImagePath = prefs.getString(IMAGE_TEST_PHOTO_RIGHT_PREF, null);
			if (rightImagePath == null) {
				return;
			}

			// Spaces in the result text become line breaks here, unlike the text doCalc sets.
			String str = getString(Helpers.getResultText(finalValue)).replace(" ", "\n");
			resultStatus.setText(str);
			resultStatus.setVisibility(View.VISIBLE);
			imageFaceBookShareFrame.setVisibility(View.VISIBLE);
			imageRestartFrame.setVisibility(View.VISIBLE);
			TextView resultText = (TextView) findViewById(R.id.resultCalcText);
			resultText.setVisibility(View.VISIBLE);
			resultText.setText(String.valueOf(finalValue));
			calcButton.setEnabled(true);
			calcButton.setClickable(false);
			View calcView = findViewById(R.id.result_calc_icon);
			calcView.setVisibility(View.INVISIBLE);
			leftImage.setImageBitmap(Helpers.loadImage(leftImagePath));
			rightImage.setImageBitmap(Helpers.loadImage(rightImagePath));
			leftPickPhoto.setEnabled(false);
			rightPickPhoto.setEnabled(false);
			leftSelectLabel.setVisibility(View.INVISIBLE);
			rightSelectLabel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Static so it can be called with any SharedPreferences. Removes the saved paths, the score
	 * and the "image" key, but not IMAGE_PREF_KEY or the per-pair scores.
	 */
	public static void clearResult(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(IMAGE_TEST_PHOTO_LEFT_PREF);
		editor.remove(IMAGE_TEST_PHOTO_RIGHT_PREF);
		editor.remove("lastImageTest_result");
		editor.remove("image");
		editor.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (activeImage != null) {
			if (activeImage == leftImage) {
				outState.putBoolean("activeImage", false);
			} else if (activeImage == rightImage) {
				outState.putBoolean("activeImage", true);
			}
		}

		// non ui artifact
		outState.putString("leftImagePath", leftImagePath);
		outState.putString("rightImagePath", rightImagePath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("activeImage")) {
			if (savedInstanceState.getBoolean("activeImage")) {
				activeImage = rightImage;
				activeLabel = rightSelectLabel;
			} else {
				activeImage = leftImage;
				activeLabel = leftSelectLabel;
			}
		}

		// Only the paths are saved. Bitmaps are reloaded from disk and the hashes taken from the
		// paths again, and the score is not saved here.
		if (savedInstanceState.containsKey("leftImagePath")) {
			leftImagePath = savedInstanceState.getString("leftImagePath");
			if (leftImagePath != null) {
				leftImage.setImageBitmap(Helpers.loadImage(leftImagePath));
				leftSelectLabel.setVisibility(View.INVISIBLE);
				leftImageHash = leftImagePath.hashCode();
				isLeftSelected = true;
			}
		}
		if (savedInstanceState.containsKey("rightImagePath")) {
			rightImagePath = savedInstanceState.getString("rightImagePath");
			if (rightImagePath != null) {
				rightImage.setImageBitmap(Helpers.loadImage(rightImagePath));
				rightSelectLabel.setVisibility(View.INVISIBLE);
				rightImageHash = rightImagePath.hashCode();
				isRightSelected = true;
			}
		}
		// Turns calc back on when both restored paths are present.
		enableCalcButton();
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		if (bottomAd != null) {
			bottomAd.resume();
		}
		// Replaces the interstitial that the calc button used up and set to null.
		if (interstitialAd == null) {
			interstitialAd = Helpers.requestInterstitialAd(this);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Destroys the banner, then unbinds drawables from the content view after super.onDestroy.
		if (bottomAd != null) {
			bottomAd.destroy();
		}
		super.onDestroy();
		Helpers.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
	}
}
