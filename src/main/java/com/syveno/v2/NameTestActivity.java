/*
 * Runs a name-compatibility test. The user types two names, and the calculate button starts doCalc
 * once both are non-empty, waiting first for an interstitial ad to close if one is loaded. doCalc
 * shrinks the form and blinks for 1.5 s. It then derives a 0–100 score from a hash of the two
 * names, counts the number up, and fades in the verdict and the share and restart buttons.
 * finalValue carries the score through these steps, the share preview, the back-press result and
 * the stored preferences, with -1 meaning no result. restoreResult, called at the end of onCreate,
 * reloads a saved test and needs every view field already looked up.
 */
package com.syveno.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class NameTestActivity extends Activity {

	/**
	 * Prefix for the three preference keys (_name1, _name2, _result); storeResult, restoreResult
	 * and clearResult must all build them the same way.
	 */
	protected static final String NAME_PREF_KEY = "lastNameTest";
	private SharedPreferences prefs = null;
	private EditText editName1 = null;
	private EditText editName2 = null;
	private TextView resultStatus = null;
	private View blinkText;
	private ImageButton calcButton = null;
	private AdView bottomAd = null;
	private InterstitialAd interstitialAd = null;
	/**
	 * Read from the launching intent; when true, doCalc adds random noise, so the same names need
	 * not give the same number.
	 */
	private boolean fromReminder = false;
	private ImageButton imageRestart;
	private ImageButton imageFaceBookShare;
	private View imageRestartFrame;
	private View imageFaceBookShareFrame;

	private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    /**
     * Screenshot taken when the share preview opens; the post button sends this same bitmap, so it
     * shows the screen at preview time, not at posting time.
     */
    private Bitmap shotBmp = null;
	/**
	 * Overlay holding the share preview; while it is visible, back press only hides it.
	 */
	private View fbShareDialog = null;
	private Button postButton = null;
	private Button cancelButton = null;
	private ImageView previewImage = null;
	private TextView previewText = null;
	private ProgressBar progressBar = null;
	/**
	 * Score 0–100 of the current test, or -1 when there is none; restart, storeResult,
	 * restoreResult and onBackPressed all depend on the -1 marker.
	 */
	private int finalValue = -1;
	/**
	 * Tick count for the count-up display, set to 1 before its timer starts and advanced once per
	 * 100 ms tick on the UI thread.
	 */
	private int animCounter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because a window feature can't be requested once content
		// has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.name_test_layout);

		bottomAd  = Helpers.InitAds(this, R.id.ad_name_view);
		interstitialAd = Helpers.requestInterstitialAd(this);

		Helpers.setFont(this, new int[]{
			R.id.titleText, R.id.nameStatus, R.id.firstNameLabel, R.id.secondNameLabel, R.id.name1, R.id.name2, R.id.resultCalcTextBlinking, R.id.resultCalcText
		}, getString(R.string.title_font));

		Helpers.fixFontSize(this, new int[] { R.id.titleText });

		if(getIntent() != null && getIntent().hasExtra("fromReminder")) {
			this.fromReminder = getIntent().getBooleanExtra("fromReminder", false);
		}

        // The SDK is initialized before the ShareDialog is created on the following lines.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Only errors give the user feedback; success and cancel are silent.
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
		            public void run() {
		                Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
		            }
		        });
            }
        });
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		editName1 = (EditText)findViewById(R.id.name1);
		editName2 = (EditText)findViewById(R.id.name2);

		TextWatcher textWatcher = new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			
			// Multiplying the lengths gives zero exactly when either field is empty, so the button
			// enables only with both names typed; lengths 4 and 0 give 0, lengths 4 and 3 give 12.
			public void afterTextChanged(Editable s) {
				calcButton.setEnabled(editName1.getText().toString().length() * editName2.getText().toString().length() != 0);
			}
		};

		editName1.addTextChangedListener(textWatcher);
		editName2.addTextChangedListener(textWatcher);
		editName1.setFocusable(true);
		editName2.setFocusable(true);

		blinkText = findViewById(R.id.resultCalcTextBlinking);

		imageFaceBookShare = (ImageButton)findViewById(R.id.resultFaceBookShare);
		imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
		// Share and restart stay hidden until a result exists; they appear by fade-in at the end
		// of doCalc or directly in restoreResult.
		imageFaceBookShareFrame.setVisibility(View.INVISIBLE);

		imageRestart = (ImageButton)findViewById(R.id.resultRestart);
		imageRestartFrame = findViewById(R.id.resultRestartFrame);
		imageRestartFrame.setVisibility(View.INVISIBLE);

		resultStatus = (TextView)findViewById(R.id.nameStatus);
		
		calcButton = (ImageButton)findViewById(R.id.resultCalcResultButton);
		calcButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) {
				// With an ad ready, the calculation waits until the user closes it, and the ad is
				// then dropped so onResume requests a new one; without a loaded ad the calculation
				// starts at once.
				if(interstitialAd !=  null && interstitialAd.isLoaded()) {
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

		// Starts disabled because both fields are empty at this point; restoreResult may enable it
		// again.
		calcButton.setEnabled(false);
		
		fbShareDialog = findViewById(R.id.facebook_share_dialog);
		fbShareDialog.setVisibility(View.GONE);
		imageFaceBookShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The caption is built from finalValue, so it expects a finished test; a score of
				// 72 gives the publish text, " 72%", a newline and the verdict for 72.
				previewText.setText(getString(R.string.name_publish_text)+" "+finalValue+"%\n"+getString(R.string.this_means)+": "+getString(Helpers.getResultText(finalValue)));

				// Captures the content view with the result on it before the overlay is shown on
				// top.
				shotBmp = Helpers.screenShot(getWindow().getDecorView().findViewById(android.R.id.content));
				previewImage.setImageBitmap(shotBmp );
				
				fbShareDialog.setVisibility(View.VISIBLE);
			}
		});
		
		progressBar = (ProgressBar)findViewById(R.id.calcProgressBar);
		progressBar.setVisibility(View.INVISIBLE);
		previewImage = (ImageView)findViewById(R.id.facebook_prevew_image);
		previewText = (TextView)findViewById(R.id.facebook_prevew_text);
		postButton = (Button)findViewById(R.id.facebook_share_post);
		postButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharePhoto photo = new SharePhoto.Builder()
				        .setBitmap(shotBmp)
				        .setCaption(previewText.getText().toString()+"\n\n"+getString(R.string.facebook_feed_promo_text))
				        .build();

				SharePhotoContent content = new SharePhotoContent.Builder()
				        .addPhoto(photo)
				        .build();
				
				// Without a share dialog available a toast is shown instead; either way the
				// overlay closes afterwards.
				if (ShareDialog.canShow(SharePhotoContent.class)) {
					ShareDialog.show(NameTestActivity.this, content);
				} else {
					runOnUiThread(new Runnable() {
			            public void run() {
			                Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
			            }
			        });

				}

				fbShareDialog.setVisibility(View.GONE);
			}
		});
		

		cancelButton = (Button)findViewById(R.id.facebook_share_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fbShareDialog.setVisibility(View.GONE);
			}
		});


		imageRestart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // Each result view has its animation cleared because fillAfter keeps views shrunk
			    // to scale 0 or faded to alpha 0 after the animation ends; without this they would
			    // stay invisible even when set visible.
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
				// Disabled until both names are typed again, and clickable again because doCalc
				// and restoreResult turned clicks off.
				calcButton.setEnabled(false);
				calcButton.setClickable(true);
				View calcView = findViewById(R.id.result_calc_icon);
				calcView.clearAnimation();
				calcView.setVisibility(View.VISIBLE);

				resultStatus.clearAnimation();
				resultStatus.setVisibility(View.VISIBLE);
				resultStatus.setText(R.string.how_do_you_fit);

				editName1.setText("");
				editName2.setText("");
				
				// Undoes the focus lock set by doCalc and restoreResult so the names can be edited
				// again.
				editName1.setFocusable(true);
				editName2.setFocusable(true);
				editName1.setFocusableInTouchMode(true);
				editName2.setFocusableInTouchMode(true);
				editName1.setEnabled(true);
				editName2.setEnabled(true);
				// Marks no result, so a back press now returns -1 and storeResult deletes the
				// saved test.
				finalValue = -1;

				clearResult(prefs);
			}
		});
		
		// Runs last because it writes to the views and the button looked up above.
		restoreResult();
	}

	/**
	 * Runs the result sequence: 3 s of shrink and fade, then 1.5 s of blinking, then the score and
	 * count-up; each stage starts from the end callback or timer of the one before.
	 */
	protected void doCalc() {
		hideKeyboard();
		// Locks the names so the text that gets hashed can't change during the animation.
		editName1.setFocusable(false);
		editName2.setFocusable(false);
		final TextView resultText = (TextView) findViewById(R.id.resultCalcText);
		resultText.clearAnimation();
		resultText.setVisibility(View.INVISIBLE);
		resultStatus.clearAnimation();
		resultStatus.setVisibility(View.INVISIBLE);
		// Further taps are ignored until restart, so a second run can't overlap this one.
		calcButton.setClickable(false);
		ScaleAnimation shrinkAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		shrinkAnim.setFillAfter(true); // Needed to keep the result of the animation
		shrinkAnim.setFillEnabled(true);
		shrinkAnim.setDuration(3000);
		shrinkAnim.setRepeatCount(0);
		shrinkAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Animation blinkingAnim = AnimationUtils.loadAnimation(NameTestActivity.this, R.anim.anim_blink);
				// The Timer runs on its own thread, so all view work is posted back with
				// runOnUiThread; the 1500 ms delay lets the blink animation play first.
				new Timer().schedule(new TimerTask() {
					
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
					        public void run() {
								String name1 = editName1.getText().toString().toLowerCase();
								String name2 = editName2.getText().toString().toLowerCase();
								// Ordering the pair alphabetically makes the score independent of
								// which field each name was typed into; "Bob" and "Anna" become
								// "bob" and "anna", compare above zero, swap, and hash as
								// "annabob" either way.
								int resComp = name1.compareToIgnoreCase(name2);
								if(resComp > 0) {
									// swap name1 and name2:
									String swap = name1;
									name1 = name2;
									name2 = swap;
								}
								// A remainder r becomes 118 × (1 − c^(r/2000)), with c the
								// constant below; r = 0 gives 0, r = 500 gives about 90, and r =
								// 999 gives about 111 before the clamp.
								double val = Math.abs((name1+name2).hashCode()) % 1000;
								val = Math.pow(0.003397852285573806, val / 2000.0);
								val = 118 * (1 - val);
								if(fromReminder) {
									// Gaussian noise with a standard deviation of 2.5 points, so a
									// reminder-launched retest can differ by a few points.
									val += (new Random().nextGaussian() * 2.5);
								}
								// verify bounds:
								val = Math.max(0, Math.min(100, val));

								final TextView nameText = (TextView) findViewById(R.id.resultCalcText);
								// resultText is this same view, so the count-up below replaces
								// this text within 100 ms.
								nameText.setText(String.valueOf(finalValue = (int)val));
								blinkText.clearAnimation();
								blinkText.setVisibility(View.INVISIBLE);
								
								// animate the form back on screen
								ScaleAnimation growAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								growAnim.setFillAfter(true); // Needed to keep the result of the animation
								growAnim.setFillEnabled(true);
								growAnim.setDuration(3000);
								growAnim.setRepeatCount(0);
								calcButton.setAnimation(growAnim);
								calcButton.startAnimation(growAnim);
								
								// animate the result back on screen
								ScaleAnimation growAnim2 = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								growAnim2.setFillAfter(true); // Needed to keep the result of the animation
								growAnim2.setFillEnabled(true);
								growAnim2.setDuration(3000);
								growAnim2.setRepeatCount(0);		
								resultText.setAnimation(growAnim2);
								resultText.startAnimation(growAnim2);

								// Ticks every 100 ms, starting after 100 ms; tick k shows
								// finalValue·k/30 in integer math, so a score of 80 shows 2, then
								// 40 at tick 15 and 80 at tick 30. The counter is then 31 and the
								// timer is cancelled, about 3 s in all, matching the grow
								// animations.
								animCounter = 1;
								final Timer resultTimer = new Timer();
								resultTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											public void run() {
												
												int val = (finalValue * animCounter++)/30;
												val = Math.min(val, finalValue);
												
												resultText.setText(String.valueOf(val));
												if(animCounter > 30) {
													resultTimer.cancel();
													
													AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
													fadeIn.setDuration(2500);	
													fadeIn.setInterpolator(new DecelerateInterpolator());
													fadeIn.setRepeatCount(0);
													fadeIn.setFillAfter(true);
													resultStatus.setText(Helpers.getResultText(finalValue));
													
													resultStatus.setAnimation(fadeIn);
													resultStatus.startAnimation(fadeIn);

													AlphaAnimation fadeIn2 = new AlphaAnimation(0.0f , 1.0f );
													fadeIn2.setDuration(2500);	
													// The buttons fade in 2.5 s later, after the
													// verdict, and one animation object drives both
													// frames so they appear together.
													fadeIn2.setStartOffset(2500);	
													fadeIn2.setInterpolator(new DecelerateInterpolator());
													fadeIn2.setRepeatCount(0);
													fadeIn2.setFillAfter(true);
													imageFaceBookShareFrame.setAnimation(fadeIn2);
													imageFaceBookShareFrame.startAnimation(fadeIn2);

													imageRestartFrame.setAnimation(fadeIn2);
													imageRestartFrame.startAnimation(fadeIn2);
												}
											}
										});
									}
								}, 100, 100);
					        }
					    });

					}
				}, 1500);
			    blinkText.setAnimation(blinkingAnim);
			    blinkText.startAnimation(blinkingAnim);				
			}
		});
				
		// Only this shrink carries the listener, so the end of the button's animation starts the
		// rest of the sequence.
		calcButton.setAnimation(shrinkAnim);
		calcButton.startAnimation(shrinkAnim);
		
		final View calcView = this.findViewById(R.id.result_calc_icon);
		// A fresh animation without the listener for the icon, so the sequence isn't started
		// twice.
		shrinkAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		shrinkAnim.setFillAfter(true); // Needed to keep the result of the animation
		shrinkAnim.setFillEnabled(true);
		shrinkAnim.setDuration(3000);
		shrinkAnim.setRepeatCount(0);
		
		calcView.setAnimation(shrinkAnim);
		calcView.startAnimation(shrinkAnim);
		
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(3000);	
		fadeOut.setRepeatCount(0);
		fadeOut.setFillAfter(true);
		resultStatus.setAnimation(fadeOut);
		resultStatus.startAnimation(fadeOut);
	}
	
	private void hideKeyboard() {   
	    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    // check if no view has focus:
	    View v = this.getCurrentFocus();
	    // hideSoftInputFromWindow needs a window token, which comes from the focused view.
	    if (v == null) 
	        return;
	    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public void onBackPressed() {
		if(fbShareDialog.getVisibility()==View.VISIBLE) {
			fbShareDialog.setVisibility(View.GONE);
		} else {
			Intent returnIntent = new Intent();
			// finalValue is returned even when it is -1, so the caller can tell that no test was
			// finished.
			returnIntent.putExtra(MainActivity.TEST_RESULT,finalValue);
			setResult(Activity.RESULT_OK, returnIntent);
			
			// Saved on leaving so restoreResult can show the test the next time the activity
			// opens.
			storeResult();
			Helpers.maybeShowInterstitial(this, interstitialAd);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}	

	private void storeResult() {
		SharedPreferences.Editor editor = this.prefs.edit();
		
		// An empty name or a missing score deletes all three keys rather than saving a partial
		// test, since restoreResult requires all three.
		if(editName1.getText().toString().length() * editName2.getText().toString().length() == 0 || finalValue == -1) {
			// one of the names or results are empty:
			editor.remove(NAME_PREF_KEY+"_name1");
			editor.remove(NAME_PREF_KEY+"_name2");
			editor.remove(NAME_PREF_KEY+"_result");
		} else {
			// both names are set:
			editor.putString(NAME_PREF_KEY+"_name1", editName1.getText().toString());
			editor.putString(NAME_PREF_KEY+"_name2", editName2.getText().toString());
			editor.putInt(NAME_PREF_KEY+"_result", finalValue);			
		}
		
		editor.commit();
	}

	private void restoreResult() {
		// All three keys and a score other than -1 are required; otherwise the screen stays in its
		// empty, editable state.
		if(this.prefs.contains(NAME_PREF_KEY+"_name1") && this.prefs.contains(NAME_PREF_KEY+"_name2") && this.prefs.contains(NAME_PREF_KEY+"_result")) {
			finalValue = this.prefs.getInt(NAME_PREF_KEY+"_result", -1);
			if(finalValue != -1) {
				// stored result - update values and disable editing:
				editName1.setText(this.prefs.getString(NAME_PREF_KEY+"_name1", null));
				editName2.setText(this.prefs.getString(NAME_PREF_KEY+"_name2", null));

				editName1.setFocusable(false);
				editName2.setFocusable(false);
				editName1.setFocusableInTouchMode(false);
				editName2.setFocusableInTouchMode(false);
				
				// Spaces become line breaks here, unlike the verdict text set by doCalc.
				String desc = getString(Helpers.getResultText(finalValue)).replace(" ", "\n");
				resultStatus.setText(desc);
				resultStatus.setVisibility(View.VISIBLE);
				imageFaceBookShareFrame.setVisibility(View.VISIBLE);
				imageRestartFrame.setVisibility(View.VISIBLE);
				final TextView resultText = (TextView) findViewById(R.id.resultCalcText);
				resultText.setVisibility(View.VISIBLE);
				resultText.setText(String.valueOf(finalValue));
				
				//disable calc button:
				calcButton.setEnabled(true);
				// Left enabled but not clickable, the same state doCalc leaves it in, so a new
				// test needs the restart button.
				calcButton.setClickable(false);
				findViewById(R.id.result_calc_icon).setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Static, so it needs only a preferences object; it removes the three test keys plus a
	 * separate "name" key and commits synchronously.
	 */
	public static void clearResult(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(NAME_PREF_KEY+"_name1");
		editor.remove(NAME_PREF_KEY+"_name2");
		editor.remove(NAME_PREF_KEY+"_result");
		
		editor.remove("name");
		
		editor.commit();
	}

	@Override
	protected void onPause() {
		if(bottomAd != null) {
			bottomAd.pause();
		}
		super.onPause();						
	}

	@Override
	protected void onResume() {
		if(bottomAd != null) {
			bottomAd.resume();
		}
		// The interstitial is set to null after it has been shown and closed, so a fresh one is
		// requested on return.
		if(interstitialAd == null) {
			interstitialAd = Helpers.requestInterstitialAd(this);
		}		
		super.onResume();						
	}

	@Override
	protected void onDestroy() {
		if(bottomAd != null) {
			bottomAd.destroy();
		}
		super.onDestroy();
		Helpers.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
	}

}
