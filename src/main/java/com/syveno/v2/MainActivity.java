/*
 * Runs the main screen of a compatibility quiz: five test buttons on a spinning panel each open a
 * test activity, and each returned score is stored in default shared preferences under its own key
 * ("image", "date", "name", "finger", "heart"). The stored scores, with -1 meaning not taken, feed
 * the per-test labels, the overall average, the share-button state and the share preview text. The
 * screen also shows two photos saved by the image test, offers a photo share with a screenshot,
 * and resets all results. On exit it can show a reminder dialog and schedule an alarm broadcast
 * for a later reminder. In some countries it shows a one-time cookie notice when it starts.
 */
package com.syveno.v2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.appbrain.AppBrainUserData;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to pick the preference
	 * key and result label to update.
	 */
	public final static int IMAGE_TEST_REQUEST = 624;
	public final static int DATE_TEST_REQUEST = 625;
	public final static int NAME_TEST_REQUEST = 626;
	public final static int FINGER_TEST_REQUEST = 627;
	public final static int HEART_TEST_REQUEST = 628;
	
	/**
	 * Intent extra key under which a test activity returns its integer score.
	 */
	public final static String TEST_RESULT = "test_result";

	/**
	 * Delay for the default reminder, set when leaving through the exit button or a second back
	 * press; the same value also marks the alarm intent with the 30-day extra.
	 */
	private static final int LONG_TIME_REMINDER_DAYS = 30;
	
	private SharedPreferences prefs = null;
	
	private TextView heartResultText = null;
	private TextView resultStatus = null;
	private InterstitialAd interstitialAd = null;

	private String myHashCode = null;
	private ImageButton imageFaceBookShare;
	private View imageFaceBookShareFrame;
	private ImageButton imageRestart;
	private View imageRestartFrame;
    private Bitmap shotBmp = null;
	private View fbShareDialog = null;
	private Button postButton = null;
	private Button cancelButton = null;
	private ImageView previewImage = null;
	private TextView previewText = null;
	private ProgressBar progressBar = null;

	/**
	 * Average of all stored scores, or -1 when none are stored; calcAverage sets it and the share
	 * preview reads it.
	 */
	private int finalValue = -1;
	/**
	 * Step counter for the count-up animation of the average, running from 1 to past 30.
	 */
	private int animCounter = 0;
	/**
	 * Total angle of the current panel spin, kept so the end listener can set the final resting
	 * angle.
	 */
	private float rotation = 0.0f;
	private float oldRotation = 0.0f;
	private View exitDialogView = null;

	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	/**
	 * Static, so they outlive this activity instance within the process; testRun becomes true once
	 * any test button is tapped and gates the exit interstitial.
	 */
	private static boolean testRun = false;
	/**
	 * Passed to every test activity; only a launch intent carrying the "fromReminder" extra
	 * changes it.
	 */
	private static boolean fromReminder = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int dpi = getResources().getDisplayMetrics().densityDpi;
		// Both low and medium density screens count as low dpi here.
		Helpers.isLowDpi = dpi == DisplayMetrics.DENSITY_LOW || dpi == DisplayMetrics.DENSITY_MEDIUM;
		Helpers.InitAds(this, R.id.ad_main_view);
		Helpers.setFont(this, new int[] {
				R.id.titleText,
				R.id.resultStatus,
				R.id.heartResultText,
				R.id.finger_test_text,
				R.id.name_test_text,
				R.id.date_test_text,
				R.id.image_test_text,
				R.id.heart_test_text,
				R.id.finger_test_text_result,
				R.id.name_test_text_result,
				R.id.date_test_text_result,
				R.id.image_test_text_result,
				R.id.heart_test_text_result,
				R.id.exit_label,
				R.id.exit_text,
				R.id.exit_alt
		}, getString(R.string.title_font));
		Helpers.fixFontSize(this, new int[] {
			R.id.titleText
		});
		// When the title font's name contains "garuda", the big result number is given a different
		// bundled font instead.
		if(getString(R.string.title_font).toLowerCase().contains("garuda")) {
			Helpers.setFont(this, new int[] {
					R.id.heartResultText
			}, "fonts/CaviarDreams_Bold.ttf");				
		}
		heartResultText = (TextView) findViewById(R.id.heartResultText);
		resultStatus = (TextView) findViewById(R.id.resultStatus);
		// Attaches fixed keywords to the ad library's user data.
		AppBrain.getAds().setUserData(AppBrainUserData.create()
				.addKeyword("love")
				.addKeyword("dating")
				.addKeyword("boyfriend")
				.addKeyword("girlfriend")
				.addKeyword("relationship")
		);

		interstitialAd = Helpers.requestInterstitialAd(this);

        // The SDK is initialized before the callback manager and share dialog are created. Of the
        // share callbacks, only onError acts, by showing a toast.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(
				callbackManager,
				new FacebookCallback<Sharer.Result>() {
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

		// finger
		ImageButton fingerTestButton = (ImageButton) findViewById(R.id.finger_test_button);
		// Each of the five test buttons follows the same pattern: mark that a test ran; if an
		// interstitial is loaded, show it and open the test only when it closes, then drop the ad
		// so onResume requests a new one; otherwise open the test at once.
		fingerTestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				testRun = true;
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							Intent fingerIntent = new Intent(MainActivity.this, FingerTestActivity.class);
							fingerIntent.putExtra("fromReminder", fromReminder);
							startActivityForResult(fingerIntent, FINGER_TEST_REQUEST);
							interstitialAd = null;
						}
					});
					interstitialAd.show();
				} else {
					Intent fingerIntent = new Intent(MainActivity.this, FingerTestActivity.class);
					fingerIntent.putExtra("fromReminder", fromReminder);
					startActivityForResult(fingerIntent, FINGER_TEST_REQUEST);
				}
			}
		});

		// name
		ImageButton nameTestButton = (ImageButton) findViewById(R.id.name_test_button);
		nameTestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				testRun = true;
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							Intent nameIntent = new Intent(MainActivity.this, NameTestActivity.class);
							nameIntent.putExtra("fromReminder", fromReminder);
							startActivityForResult(nameIntent, NAME_TEST_REQUEST);
							interstitialAd = null;
						}
					});
					interstitialAd.show();
				} else {
					Intent nameIntent = new Intent(MainActivity.this, NameTestActivity.class);
					nameIntent.putExtra("fromReminder", fromReminder);
					startActivityForResult(nameIntent, NAME_TEST_REQUEST);
				}
			}
		});

		// heart
		ImageButton heartTestButton = (ImageButton) findViewById(R.id.heart_test_button);
		heartTestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				testRun = true;
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							Intent heartIntent = new Intent(MainActivity.this, HeartTestActivity.class);
							heartIntent.putExtra("fromReminder", fromReminder);
							startActivityForResult(heartIntent, HEART_TEST_REQUEST);
							interstitialAd = null;
						}
					});
					interstitialAd.show();
				} else {
					Intent heartIntent = new Intent(MainActivity.this, HeartTestActivity.class);
					heartIntent.putExtra("fromReminder", fromReminder);
					startActivityForResult(heartIntent, HEART_TEST_REQUEST);
				}
			}
		});

		// date
		ImageButton dateTestButton = (ImageButton) findViewById(R.id.date_test_button);
		dateTestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				testRun = true;
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							Intent dateIntent = new Intent(MainActivity.this, DateTestActivity.class);
							dateIntent.putExtra("fromReminder", fromReminder);
							startActivityForResult(dateIntent, DATE_TEST_REQUEST);
							interstitialAd = null;
						}
					});
					interstitialAd.show();
				} else {
					Intent dateIntent = new Intent(MainActivity.this, DateTestActivity.class);
					dateIntent.putExtra("fromReminder", fromReminder);
					startActivityForResult(dateIntent, DATE_TEST_REQUEST);
				}
			}
		});

		// image
		ImageButton imageTestButton = (ImageButton) findViewById(R.id.image_test_button);
		imageTestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				testRun = true;
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							Intent imageIntent = new Intent(MainActivity.this, ImageTestActivity.class);
							imageIntent.putExtra("fromReminder", fromReminder);
							startActivityForResult(imageIntent, IMAGE_TEST_REQUEST);
							interstitialAd = null;
						}
					});
					interstitialAd.show();
				} else {
					Intent imageIntent = new Intent(MainActivity.this, ImageTestActivity.class);
					imageIntent.putExtra("fromReminder", fromReminder);
					startActivityForResult(imageIntent, IMAGE_TEST_REQUEST);
				}
			}
		});
		
		// View scale and rotation setters exist only from API 11, so older devices get scale 0.75
		// and rotations of 0, 72, 144, 216 and 288 degrees through the helpers, placing the five
		// tests around a circle.
		if (Build.VERSION.SDK_INT < 11) {
			Helpers.fixScaleXY(this, R.id.heart_test_button, 0.75f, 0.75f);		
			Helpers.fixRotate(this, R.id.main_heart_container, 0);
	
			Helpers.fixScaleXY(this, R.id.finger_test_button, 0.75f, 0.75f);		
			Helpers.fixRotate(this, R.id.main_finger_container, 72);
	
			Helpers.fixScaleXY(this, R.id.name_test_button, 0.75f, 0.75f);		
			Helpers.fixRotate(this, R.id.main_name_container, 144);
	
			Helpers.fixScaleXY(this, R.id.date_test_button, 0.75f, 0.75f);
			Helpers.fixRotate(this, R.id.main_date_container, 216);
	
			Helpers.fixScaleXY(this, R.id.image_test_button, 0.75f, 0.75f);		
			Helpers.fixRotate(this, R.id.main_image_container, 288);
		}

        // Spins the panel once at startup; tapping the big result number spins it again.
        animPanel();
        findViewById(R.id.heartResultText).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animPanel();
            }
        });

		// Single-run timer: after 2.5 seconds it cancels itself and fills the labels and average
		// on the UI thread, since the timer thread must not touch views.
		final Timer averageTimer = new Timer();
		averageTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// one-shot: ends the timer's thread
					averageTimer.cancel();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							calcAverage();
						}						
					});
				}
			}, 2500);
		
		imageFaceBookShare = (ImageButton) findViewById(R.id.resultFaceBookShare);
		// Sharing needs at least one stored score; onResume and the reset handler keep this state
		// current.
		imageFaceBookShare.setEnabled(calcTestCnt() > 0);
		imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
		imageRestart = (ImageButton) findViewById(R.id.resultRestart);
		imageRestartFrame = findViewById(R.id.resultRestartFrame);
		fbShareDialog = findViewById(R.id.facebook_share_dialog);
		fbShareDialog.setVisibility(View.GONE);

		imageFaceBookShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int testCnt = calcTestCnt();
				// Example: with two tests stored and an average of 72, the preview text is the
				// count sentence with "2" and the plural suffix, then " 72%", then the meaning of
				// that score.
				previewText.setText(String.format(getString(R.string.total_publish_text), String.valueOf(testCnt), testCnt > 1 ? getString(R.string.plural) : "")
						+ " " + finalValue + "%\n" + getString(R.string.this_means) + ": "
						+ getString(Helpers.getResultText(finalValue)));
                // The screenshot is taken before the share overlay is made visible, so the overlay
                // itself does not appear in the image.
                shotBmp = Helpers.screenShot(getWindow().getDecorView().findViewById(android.R.id.content));
				previewImage.setImageBitmap(shotBmp);
				fbShareDialog.setVisibility(View.VISIBLE);
			}
		});

		imageRestart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for confirmation, then deletes the five score keys and calls each test's
				// clearResult before resetting the labels to "?", the big number and status text,
				// and the photos.
				new AlertDialog.Builder(MainActivity.this)
		        .setTitle(R.string.reset_all_tests)
		        .setMessage(R.string.are_you_sure_reset)
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	SharedPreferences.Editor e = prefs.edit();
		            	e.remove("image");
		            	e.remove("date");
		            	e.remove("name");
		            	e.remove("finger");
		            	e.remove("heart");
		            	e.commit();
		            	DateTestActivity.clearResult(prefs);
		            	FingerTestActivity.clearResult(prefs);
		            	HeartTestActivity.clearResult(prefs);
		            	ImageTestActivity.clearResult(prefs);
		            	NameTestActivity.clearResult(prefs);
		            	// Click callbacks already run on the UI thread, so this runnable runs at
		            	// once, after the preferences are committed; showPhotos then re-reads
		            	// them.
		            	runOnUiThread(new Runnable() {
							@Override
							public void run() {
				                imageFaceBookShare.setEnabled(false);
				                setTestResultText(R.id.date_test_text_result, -1);
				                setTestResultText(R.id.finger_test_text_result, -1);
				                setTestResultText(R.id.heart_test_text_result, -1);
				                setTestResultText(R.id.image_test_text_result, -1);
				                setTestResultText(R.id.name_test_text_result, -1);
				                heartResultText.setText("?");
				                resultStatus.setText(R.string.how_do_you_fit);
				                showPhotos();
							}		            		
		            		
		            	});
		            	dialog.dismiss();
		            }

		        }
		        )
		        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        })
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .show();				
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
                // The posted photo reuses the screenshot and preview text from the share-button
                // tap, with a promo line added.
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(shotBmp)
                        .setCaption(previewText.getText().toString() + "\n\n" + getString(R.string.facebook_feed_promo_text))
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                // If no share dialog can be shown for photo content, only a toast appears; the
                // overlay is hidden in both cases.
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    ShareDialog.show(MainActivity.this, content);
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
		showPhotos();

		initExitDialog();

		// Read last in onCreate; test buttons read it only when tapped, so they get this value.
		if(getIntent() != null && getIntent().hasExtra("fromReminder")) {
			fromReminder = getIntent().getBooleanExtra("fromReminder", false);
		}
    }

	/**
	 * Counts stored scores; e.g. image 80, name 60 and the other three missing (-1) gives 2.
	 */
	private int calcTestCnt() {
    	int imageTestAverage =  prefs.getInt("image", -1);
    	int dateTestAverage =  prefs.getInt("date", -1);
    	int nameTestAverage =  prefs.getInt("name", -1);
    	int fingersTestAverage =  prefs.getInt("finger", -1);
    	int heartTestAverage =  prefs.getInt("heart", -1);
		int[] averages = new int[] {imageTestAverage, dateTestAverage, nameTestAverage, fingersTestAverage, heartTestAverage};
    	int cnt = 0;
    	for (int s : averages) {
			if (s != -1) cnt++;
		}
		return cnt;
	}
	
	private void animPanel() {
		RotateAnimation rotationAnimation = null;
		// Picks k from 1 to 5 and spins one full turn plus k steps of 72 degrees plus half a
		// degree; e.g. k = 2 gives 504.5 degrees, lasting 2522 ms, and the panel comes to rest at
		// 144.5 degrees.
		rotation = (new Random().nextInt(5) + 1) * 72 + 360 + 0.5f;
		rotationAnimation = new RotateAnimation(0, rotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotationAnimation.setFillAfter(true);
		rotationAnimation.setDuration((long) (rotation * 5));
		rotationAnimation.setInterpolator(new DecelerateInterpolator());
        final View panel = findViewById(R.id.testPanel);
        // Clearing any running spin and resetting the view rotation to 0 makes each spin start
        // from the same base angle.
        panel.clearAnimation();
        panel.setRotation(0);
		rotationAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The fill-after transform is swapped for a real view rotation of the same angle
				// modulo 360 so the panel stays put after the animation is cleared; the five test
				// labels are then made visible.
				panel.setRotation(rotation % 360);
				panel.clearAnimation();
				Integer[] textIds = new Integer[] {
						R.id.finger_test_text,
						R.id.name_test_text,
						R.id.date_test_text,
						R.id.image_test_text,
						R.id.heart_test_text
				};
				for (Integer textId:textIds) {
					findViewById(textId).setVisibility(View.VISIBLE);
					findViewById(textId).clearAnimation();
				}
			}
		});
		panel.setAnimation(rotationAnimation);
		panel.startAnimation(rotationAnimation);
	}
	
	@Override
	protected void onResume() {
		// Results may have changed while a test was open, so the share button state is recomputed,
		// and a new interstitial is requested if the last one was used.
		imageFaceBookShare.setEnabled(calcTestCnt() > 0);
		if (interstitialAd == null) {
			interstitialAd = Helpers.requestInterstitialAd(this);
		}
		super.onResume();
	}

	/**
	 * The result code is ignored; only a non-null data intent stores a score. A missing
	 * TEST_RESULT extra stores -1, which later counts as not taken. The average is redone only
	 * when a score was stored, but the photos are refreshed on every return.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean update = false;
		switch(requestCode) {
		case IMAGE_TEST_REQUEST:
			if (data != null) {
				setTestResultText(R.id.image_test_text_result, data.getIntExtra(TEST_RESULT, -1));
				SharedPreferences.Editor e = prefs.edit();
		        e.putInt("image", data.getIntExtra(TEST_RESULT, -1));
		        e.commit();
		        update = true;
			}
			break;
		case DATE_TEST_REQUEST:
			if (data != null) {
				setTestResultText(R.id.date_test_text_result, data.getIntExtra(TEST_RESULT, -1));
				SharedPreferences.Editor e = prefs.edit();
	            e.putInt("date", data.getIntExtra(TEST_RESULT, -1));
		        e.commit();
				update = true;
			}
			break;
		case NAME_TEST_REQUEST:
			if (data != null) {
				setTestResultText(R.id.name_test_text_result, data.getIntExtra(TEST_RESULT, -1));
				SharedPreferences.Editor e = prefs.edit();
	            e.putInt("name", data.getIntExtra(TEST_RESULT, -1));
				e.commit();
				update = true;
			}
			break;
		case FINGER_TEST_REQUEST:
			if (data != null) {
				setTestResultText(R.id.finger_test_text_result, data.getIntExtra(TEST_RESULT, -1));
				SharedPreferences.Editor e = prefs.edit();
	            e.putInt("finger", data.getIntExtra(TEST_RESULT, -1));
	            e.commit();
	            update = true;
			}
			break;
		case HEART_TEST_REQUEST:
			if (data != null) {
				setTestResultText(R.id.heart_test_text_result, data.getIntExtra(TEST_RESULT, -1));
				SharedPreferences.Editor e = prefs.edit();
	            e.putInt("heart", data.getIntExtra(TEST_RESULT, -1));
	            e.commit();
	            update = true;
			}
		}
		if (update) {
			calcAverage();
		}
		super.onActivityResult(requestCode, resultCode, data);
		showPhotos();
	}

	@Override
	public void onBackPressed() {
		// A setting from the ad library decides whether the exit dialog is used; "1" turns it on,
		// any other value or a missing setting keeps the normal back behaviour.
		final String exitDialogStr = AppBrain.getSettings().get("ExitDialog", "0");
		// Back first closes the share overlay. With the exit dialog on, the first press shows it
		// and a press while it is visible schedules the 30-day reminder and leaves.
		if (fbShareDialog.getVisibility() == View.VISIBLE) {
			fbShareDialog.setVisibility(View.GONE);
		} else if (exitDialogView != null && exitDialogStr.equals("1")) {
			if (exitDialogView.getVisibility() == View.VISIBLE) {
				setupReminder(LONG_TIME_REMINDER_DAYS);
				super.onBackPressed();
			} else {
				showExitDialog();
			}
		} else
			super.onBackPressed();
	}

	/**
	 * Shows "?" for -1 and the number otherwise.
	 */
	private void setTestResultText(int resId, int val) {
		TextView resultText = (TextView) findViewById(resId);
		if (val != -1) {
			resultText.setText(String.valueOf(val));
		} else {
			resultText.setText("?");
		}
		resultText.invalidate();
	}
	
	/**
	 * Refreshes all five labels from preferences, then averages only stored scores with integer
	 * division; e.g. 80 and 61 give 141 / 2 = 70. With no scores finalValue becomes -1 and the big
	 * number shows "?".
	 */
	private void calcAverage() {
		int imageTestAverage =  prefs.getInt("image", -1);
		int dateTestAverage =  prefs.getInt("date", -1);
		int nameTestAverage =  prefs.getInt("name", -1);
		int fingersTestAverage =  prefs.getInt("finger", -1);
		int heartTestAverage =  prefs.getInt("heart", -1);
		setTestResultText(R.id.image_test_text_result, imageTestAverage);
		setTestResultText(R.id.date_test_text_result, dateTestAverage);
		setTestResultText(R.id.name_test_text_result, nameTestAverage);
		setTestResultText(R.id.finger_test_text_result, fingersTestAverage);
		setTestResultText(R.id.heart_test_text_result, heartTestAverage);
		int[] averages = new int[] {imageTestAverage, dateTestAverage, nameTestAverage, fingersTestAverage, heartTestAverage};
    	int val = 0;
    	int cnt = 0;
		for (int s : averages) {
			if (s != -1) {
				cnt++;
				val += s;
			}
		}
		if (cnt > 0) {
			finalValue = val / cnt;
		} else {
			finalValue = -1;
		}
		
		if (finalValue != -1) {
			animCounter = 1;
			// Counts the big number up every 100 ms from the first step: with finalValue 75 it
			// shows 2, 5, 7 and so on, reaches 75 at step 30 and then stops the timer, about three
			// seconds in all.
			final Timer resultTimer = new Timer();
			resultTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int val = finalValue * animCounter++ / 30;
								val = Math.min(val, finalValue);
								heartResultText.setText(String.valueOf(val));
								if (animCounter > 30) {
									heartResultText.setText(String.valueOf(finalValue));
									resultTimer.cancel();
								}
							}						
						});
					}
				}, 100, 100);
			
			// The status text fades out over 1.5 s; once faded, its text changes to the meaning of
			// the average, each space turned into a line break, and fades back in over 4.5 s.
			Animation resultAnim = new AlphaAnimation(1, 0.0f);
			resultAnim.setDuration(1500);
			resultAnim.setRepeatCount(0);
			resultAnim.setFillAfter(true);
			resultAnim.setInterpolator(new DecelerateInterpolator());
			resultAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						resultStatus.setText(getString(Helpers.getResultText(finalValue)).replace(" ", "\n"));
						resultStatus.clearAnimation();
						Animation resultAnim = new AlphaAnimation(0.0f, 1);
						resultAnim.setDuration(4500);
						resultAnim.setRepeatCount(0);
						resultAnim.setFillAfter(true);
						resultAnim.setInterpolator(new DecelerateInterpolator());
						resultStatus.setAnimation(resultAnim);
						resultStatus.startAnimation(resultAnim);
					}
				});
			resultStatus.setAnimation(resultAnim);
			resultStatus.startAnimation(resultAnim);
		} else {
			heartResultText.setText("?");
		}
	}

	private void showPhotos() {
		ImageView leftImage = (ImageView) findViewById(R.id.leftPhotoMain);
		ImageView rightImage = (ImageView) findViewById(R.id.rightPhotoMain);
		// Both photo paths must be stored; otherwise both images are cleared and their frames set
		// invisible, which keeps their layout space.
		if (prefs.contains(ImageTestActivity.IMAGE_TEST_PHOTO_LEFT_PREF) && prefs.contains(ImageTestActivity.IMAGE_TEST_PHOTO_RIGHT_PREF)
				) {
			leftImage.setImageBitmap(Helpers.loadImage(prefs.getString(ImageTestActivity.IMAGE_TEST_PHOTO_LEFT_PREF, null)));

			findViewById(R.id.leftPhotoMainFrame).setVisibility(View.VISIBLE);

			rightImage.setImageBitmap(Helpers.loadImage(prefs.getString(ImageTestActivity.IMAGE_TEST_PHOTO_RIGHT_PREF, null)));

			findViewById(R.id.rightPhotoMainFrame).setVisibility(View.VISIBLE);

		} else {
			leftImage.setImageBitmap(null);
			findViewById(R.id.leftPhotoMainFrame).setVisibility(View.INVISIBLE);

			rightImage.setImageBitmap(null);
			findViewById(R.id.rightPhotoMainFrame).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu object persists between calls, so the About item is added only while it is
		// still empty.
		if(menu.size() == 0) {
			menu.add(Menu.NONE, MENU_ABOUT_ITEM_ID, Menu.NONE, "About");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Item id for About, compared in onOptionsItemSelected.
	 */
	private static final int MENU_ABOUT_ITEM_ID = 0;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == MENU_ABOUT_ITEM_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("About");
			// The About message is the text of a raw resource.
			builder.setMessage(Helpers.readRawTextFile(this, R.raw.about));
			DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							dialog.dismiss();
							break;
						default:
							break;
					}
				}
			};
			builder.setPositiveButton(R.string.close_dialog, closeListener);
			builder.show();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Prepares the exit overlay hidden; making it clickable lets it take taps so they do not reach
	 * the views under it. The three-day and one-week buttons send a conversion event, schedule
	 * that reminder and finish the activity.
	 */
	private void initExitDialog() {
		Typeface typeface = Typeface.createFromAsset(getAssets(), getString(R.string.title_font));
		exitDialogView = findViewById(R.id.exit_dialog);
		exitDialogView.setVisibility(View.GONE);
		exitDialogView.setClickable(true);
		TPGButton inThreeDaysButton = (TPGButton) findViewById(R.id.reminderThreeDaysButton);
		inThreeDaysButton.setText(R.string.three_days);
		inThreeDaysButton.setTextScale(0.6f);
		inThreeDaysButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AppBrain.getAdvertiserService().sendConversionEvent("reminder3Days", 1);
				setupReminder(3);
				MainActivity.this.finish();
			}
		});
		TPGButton inWeekButton = (TPGButton) findViewById(R.id.reminderWeekButton);
		inWeekButton.setText(R.string.one_week);
		inWeekButton.setTextScale(0.6f);
		inWeekButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				AppBrain.getAdvertiserService().sendConversionEvent("reminder7Days", 1);
				setupReminder(7);
				MainActivity.this.finish();
			}
		});
		TPGButton exitButton = (TPGButton) findViewById(R.id.exitButton);
		exitButton.setText(R.string.exit);
		exitButton.setTextScale(0.65f);
		exitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				int rate = -1;
				try {
					// The ad rate comes from a remote setting; a missing or unparsable value
					// leaves -1.
					rate = Integer.parseInt(AppBrain.getSettings().get("FinalAdRate", String.valueOf(rate)));
				} catch(Exception ignored) {}
				// An interstitial may show only if a test ran: rate 0 always tries, a positive
				// rate tries with chance 1 in rate (e.g. 4 gives 25%), and a negative rate never
				// does.
				if (testRun && (rate == 0 || rate > 0 && new Random().nextInt(rate) == 0)) Helpers.maybeShowInterstitial(MainActivity.this, interstitialAd);
				setupReminder(LONG_TIME_REMINDER_DAYS);
				MainActivity.this.finish();
			}
		});
		inWeekButton.setCustomTypeface(typeface);
		inThreeDaysButton.setCustomTypeface(typeface);
		exitButton.setCustomTypeface(typeface);
	}

	private void showExitDialog() {
		Animation alphaAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		exitDialogView.setVisibility(View.VISIBLE);
		exitDialogView.setAnimation(alphaAnimation);
		exitDialogView.startAnimation(alphaAnimation);
	}

	/**
	 * True when the app is built with the debuggable flag.
	 */
	public boolean isDebug() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	private void setupReminder(int days) {
		// debug builds fire the reminder after one minute
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		if (isDebug()) {
			calendar.add(Calendar.MINUTE, 1);
		} else {
			calendar.add(Calendar.DAY_OF_YEAR, days);
		}

		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent reminderIntent = new Intent(this, ReminderAlarmReceiver.class);
		// Only the 30-day reminder carries the extra that tells the receiver which kind of
		// reminder it is.
		if(days == LONG_TIME_REMINDER_DAYS) {
			reminderIntent.putExtra(ReminderAlarmReceiver.TEST_30_DAYS_EXTRA, true);
		}
		final int ALARM_REQUEST_CODE = 475940;
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one pending broadcast, so each call
		// updates its extras rather than making a second one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Shorter reminders first cancel the pending alarm; the alarm is then set on the wall
		// clock without waking the device.
		if(days != LONG_TIME_REMINDER_DAYS) {
			try {
				alarmMgr.cancel(alarmIntent);
			} catch (Exception ignored) {
			}
		}

		alarmMgr.set(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
	}

	@Override
	protected void onStart() {
		// Decides whether to show the cookie notice: a non-empty cookies_message string is shown
		// for any country, otherwise the default text is shown only when the country is unknown
		// (null) or in this list. The notice appears only after a fixed start date and only until
		// its close button is tapped, which records that in "localPreferences"; dismissing it
		// another way shows it again on the next start.
		List<String> euCodes = new ArrayList<String>();
		final String EU_CODES[] = {"BE", "BG", "CZ", "DK", "DE", "EE", "IE", "EL", "GR", "ES", "FR", "HR", "IT", "CY", "LV", "LT", "LU", "HU", "MT", "NL", "AT", "PL", "PT", "RO", "SI", "SK", "FI", "SE", "UK", "GB"};
		for(String code: EU_CODES) {
			euCodes.add(code);
		}
		final String countryCode = getUserCountry(this);
		final String COOKIES_TEXT = getString(R.string.cookies_message);
		Calendar firstDayCookies = Calendar.getInstance();
		firstDayCookies.set(2015, 9 - 1, 29);
		int cookiesTextResId = -1;
		if (COOKIES_TEXT != null && COOKIES_TEXT.length() > 0)
			cookiesTextResId = R.string.cookies_message;
		else if (countryCode == null
				|| euCodes.contains(countryCode.toUpperCase())) {
			cookiesTextResId = R.string.cookies_default_message;
		}
		if (cookiesTextResId != -1 && System.currentTimeMillis() > firstDayCookies.getTimeInMillis()) {
			final SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
			if (settings.getBoolean("isFirstRun", true)) {
				new AlertDialog.Builder(this)
						.setTitle("Cookies")
						.setMessage(cookiesTextResId)
						.setNeutralButton(R.string.close_dialog,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										settings.edit().putBoolean("isFirstRun", false).commit();
									}
								}).show();
			}
		}
		super.onStart();
	}

	/**
	 * Country lookup order: a two-letter SIM country; else, on phones that are not CDMA, a
	 * two-letter network country; else "none" when a phone radio other than SIP exists; null when
	 * there is no phone radio or when any exception is thrown.
	 */
	public static String getUserCountry(Context context) {
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
				return simCountry.toLowerCase(Locale.US);
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					return networkCountry.toLowerCase(Locale.US);
				}
			}
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_SIP) { // phone radio present but no country code found
				return "none";
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		return null;
	}
}
