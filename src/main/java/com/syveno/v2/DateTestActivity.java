/*
 * An Android screen where the user picks two dates, maps each to a zodiac sign read from an XML
 * raw resource, and then reveals an animated compatibility percentage between them. onCreate wires
 * the views and listeners, loads the sign list once, and finally restores any stored result. Each
 * date pick sets a Calendar and a ZodiacSign field, and setDateText enables the calculate button
 * once both signs are known. The calculate button may first show an interstitial, then doCalc runs
 * a timed chain of animations and timers that reads or caches the percentage in SharedPreferences.
 * finalValue is the shared result, with -1 meaning none; on back it is returned in the result
 * intent and persisted, and restart clears it.
 */
package com.syveno.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DateTestActivity extends Activity {

  /**
   * Base for three preference keys built with the suffixes "_your", "_partner" and "_result";
   * storeResult, restoreResult and clearResult all use the same three.
   */
  protected static final String DATE_PREF_KEY = "lastDateTest";
  private SharedPreferences prefs = null;
  private Button pickDate1 = null;
  private Button pickDate2 = null;
  /**
   * Holds -1 until a result exists. doCalc and restoreResult set it, restart resets it, and
   * onBackPressed returns it and uses it to decide whether to store.
   */
  private int finalValue = -1;
  /**
   * Step counter for the count-up display in doCalc. It is reset to 1 before the timer starts and
   * stops the timer once it passes 30.
   */
  private int animCounter = 0;
  private TextView resultStatus = null;
  private ImageButton calcButton = null;
  private InterstitialAd interstitialAd = null;
  /**
   * When true, a cached likeness is shifted by random noise in doCalc instead of being shown
   * unchanged.
   */
  private boolean fromReminder = false;
  private AdView bottomAd;
  private View blinkText;
  private ImageButton imageFaceBookShare;
  private View imageFaceBookShareFrame;
  private ImageButton imageRestart;
  private View imageRestartFrame;
  private ShareDialog shareDialog;
  private CallbackManager callbackManager;
  /**
   * Screenshot taken by the share button and reused by the post button, so post depends on share
   * having run first.
   */
  private Bitmap shotBmp = null;
  /**
   * In-layout preview panel shown or hidden through visibility rather than a system dialog;
   * onBackPressed closes it before doing anything else.
   */
  private View fbShareDialog = null;
  private Button postButton = null;
  private Button cancelButton = null;
  private ImageView previewImage = null;
  private TextView previewText = null;
  private ProgressBar progressBar = null;
  
  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A window feature must be requested before content is set, so this line stays ahead of
    // setContentView.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.date_test_layout);
    
    // Kept in a field so onPause, onResume and onDestroy can forward the lifecycle to the banner.
    bottomAd = Helpers.InitAds(this, R.id.ad_date_view);
    // May be null; onResume requests a new one whenever this field is null, including after the
    // calculate handler drops it.
    interstitialAd = Helpers.requestInterstitialAd(this);
    
    Helpers.setFont(this, new int[]{
        R.id.titleText,
        R.id.dateStatus,
        R.id.firstDateLabel,
        R.id.firstDateText,
        R.id.pickDate1,
        R.id.secondDateLabel,
        R.id.secondDateText,
        R.id.pickDate2,
        R.id.resultCalcTextBlinking,
        R.id.resultCalcText},
        getString(R.string.title_font));
    Helpers.fixFontSize(this, new int[]{R.id.titleText});
    
    if (getIntent() != null && getIntent().hasExtra("fromReminder"))
      fromReminder = getIntent().getBooleanExtra("fromReminder", false);
    
    // The SDK is initialised before the CallbackManager and ShareDialog below are created.
    FacebookSdk.sdkInitialize(getApplicationContext());
    callbackManager = CallbackManager.Factory.create();
    
    shareDialog = new ShareDialog(this);
    // Only errors are reported to the user, as a toast posted to the UI thread; success and cancel
    // are ignored.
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
              public void run() {
                Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
              } 
          });
          }
        });
    
    // The default preferences serve two roles: a per-date-pair likeness cache in doCalc, and the
    // last shown result used by store, restore and clear.
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    pickDate1 = (Button) findViewById(R.id.pickDate1);
    pickDate1.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {

        // A fresh Calendar keeps the current time of day and only replaces year, month and day;
        // monthOfYear is zero-based, as Calendar.set expects. yourDate is assigned before the
        // lookup, so it is set even if a later step throws.
        final OnDateSetListener listener = new OnDateSetListener() {
          
          @Override
          public void onDateSet(DatePicker view, int year,
              int monthOfYear, int dayOfMonth) {
            
            Calendar date = Calendar.getInstance();
            date.set(year, monthOfYear, dayOfMonth);
            yourDate = date;
            
            try {
              yourZodiac = findZodiac(date);
              DateFormat formatter = SimpleDateFormat.getDateInstance();
              setDateText(R.id.firstDateText, formatter.format(date.getTime()));
              // Passes the first date as the birth date to the ad SDK, along with fixed keywords;
              // the partner picker does not do this.
              AppBrain.getAds().setUserData(AppBrainUserData.create()
        			    .setBirthDate(yourDate.getTime())
        			    .addKeyword("love")
        			    .addKeyword("dating")
        			    .addKeyword("boyfriend")
        			    .addKeyword("girlfriend")
        			    .addKeyword("relationship"));
            } catch (Exception ex) {
              // Any failure in the lookup, formatting or ad call is only printed, and the date
              // text may then keep its previous value.
              ex.printStackTrace();
            }
          }
        };
        
        // The month argument is zero-based, so the picker opens on February 1, 2001.
        DatePickerDialog dpd = new DatePickerDialog(DateTestActivity.this, listener, 2001, 1, 1);
        dpd.show();
      }
    });

    pickDate2 = (Button) findViewById(R.id.pickDate2);    
    pickDate2.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        
        // Same flow as the first picker, but it fills partnerDate, partnerZodiac and the second
        // text, with no ad user data.
        final OnDateSetListener listener = new OnDateSetListener() {
          
          @Override
          public void onDateSet(DatePicker view, int year,
              int monthOfYear, int dayOfMonth) {
            
            Calendar date = Calendar.getInstance();
            date.set(year, monthOfYear, dayOfMonth);
            partnerDate = date;
            
            try {
              partnerZodiac = findZodiac(date);
              DateFormat formatter = SimpleDateFormat.getDateInstance();
              setDateText(R.id.secondDateText, formatter.format(date.getTime()));
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        };
        
        DatePickerDialog dpd = new DatePickerDialog(DateTestActivity.this, listener, 2001, 1, 1);
        dpd.show();
        
      }
    });
    
    // The icon starts empty and only gets an image from setDateText; a tap shows the sign's
    // description only once a sign is set.
    ImageView yourIcon = (ImageView) findViewById(R.id.your_zodiac_icon);
    yourIcon.setImageBitmap(null);
    yourIcon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (yourZodiac != null) {
          new AlertDialog.Builder(DateTestActivity.this)
          .setTitle(yourZodiac.getEnglishName() + " (" + yourZodiac.getName() + ")")
          .setMessage(yourZodiac.getDescription())
          .setIcon(android.R.drawable.ic_dialog_info)
          .setPositiveButton("Close", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
           }).show();
        }
      }
    });
    // Driven by a boolean resource; a disabled view does not fire its click listener, so the
    // description dialog stays unavailable.
    yourIcon.setEnabled(getResources().getBoolean(R.bool.showZodiac));
    TextView yourDateText = (TextView) findViewById(R.id.firstDateText);
    yourDateText.setText(R.string.select_date2);
    
    ImageView partnerIcon = (ImageView) findViewById(R.id.partner_zodiac_icon);
    partnerIcon.setImageBitmap(null);
    partnerIcon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (partnerZodiac != null) {
          new AlertDialog.Builder(DateTestActivity.this)
          .setTitle(partnerZodiac.getEnglishName() + " (" + partnerZodiac.getName() + ")")
          .setMessage(partnerZodiac.getDescription())
          .setIcon(android.R.drawable.ic_dialog_info)
          .setPositiveButton("Close", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
           }).show();
        }
      }
    });
    partnerIcon.setEnabled(getResources().getBoolean(R.bool.showZodiac));
    TextView secondDateText = (TextView) findViewById(R.id.secondDateText);
    secondDateText.setText(R.string.select_date2);

    
    // Result-area views. The share and restart frames start hidden and appear only through the
    // fade-in at the end of doCalc or through restoreResult.
    blinkText = findViewById(R.id.resultCalcTextBlinking);
    imageFaceBookShare = (ImageButton)findViewById(R.id.resultFaceBookShare);
    imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
    imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
    imageRestart = (ImageButton)findViewById(R.id.resultRestart);
    imageRestartFrame = findViewById(R.id.resultRestartFrame);
    imageRestartFrame.setVisibility(View.INVISIBLE);
    
    resultStatus = (TextView) findViewById(R.id.dateStatus);
    
    calcButton = (ImageButton) findViewById(R.id.resultCalcResultButton);
    calcButton.setOnClickListener(new OnClickListener() {
      
      @SuppressLint("DefaultLocale")
	  @Override
      public void onClick(View v) {
        
        // With a loaded interstitial, the calculation waits until the ad is closed. The field is
        // then nulled so onResume requests a fresh ad; without a loaded ad, the calculation runs
        // at once.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
          interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
              doCalc();
              interstitialAd = null;
            };
          });
          interstitialAd.show();
        } else {
          doCalc();
        }
        
      }

      
    });
    // Stays disabled until setDateText sees both signs.
    calcButton.setEnabled(false);
    
    // The static list is parsed once per process and reused by later instances. A parse failure is
    // only printed, so the next onCreate tries again while the list is still null or empty.
    if (zodiacs == null || zodiacs.isEmpty()) {
      InputStream in = getResources().openRawResource(R.raw.zodiac);
      try {
        zodiacs = loadZodiacs(in);
      } catch (ParserConfigurationException | SAXException | IOException e) {
        e.printStackTrace();
      } finally {
        // The raw stream is closed in finally whether or not parsing succeeded.
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    
    fbShareDialog = findViewById(R.id.facebook_share_dialog);
    fbShareDialog.setVisibility(View.GONE);
    
    imageFaceBookShare.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
    	
    	// The preview caption combines the current finalValue with its result text. The screenshot
    	// covers the whole content view as shown at the moment of the tap.
    	previewText.setText(getString(R.string.birthday_publish_text) + " " + finalValue + "%\n" + 
    			getString(R.string.this_means) + ": " + 
    			getString(Helpers.getResultText(finalValue)));
    	
    	shotBmp = Helpers.screenShot(getWindow().getDecorView().findViewById(android.R.id.content));
    	previewImage.setImageBitmap(shotBmp);
        
        fbShareDialog.setVisibility(View.VISIBLE);
      }
    });
    
    progressBar = (ProgressBar)findViewById(R.id.calcProgressBar);
    progressBar.setVisibility(View.INVISIBLE);
    
    previewImage = (ImageView)findViewById(R.id.facebook_prevew_image);
    previewText = (TextView)findViewById(R.id.facebook_prevew_text);
    
    postButton = (Button)findViewById(R.id.facebook_share_post);
    postButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
          // The photo caption is the preview text plus a promotional line.
          SharePhoto photo = new SharePhoto.Builder()
          .setBitmap(shotBmp)
          .setCaption(previewText.getText().toString() + "\n\n" + getString(R.string.facebook_feed_promo_text))
          .build();
          
          SharePhotoContent content = new SharePhotoContent.Builder()
          .addPhoto(photo)
          .build();
        
        // Shows the share dialog only when the platform reports it can show photo content,
        // otherwise a toast. The preview panel is hidden in both cases.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
          ShareDialog.show(DateTestActivity.this, content); 	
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
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        fbShareDialog.setVisibility(View.GONE);
      }
    });
    
    // Returns the screen to its initial state: result views hidden, both dates and signs cleared,
    // pickers re-enabled and finalValue set back to -1. The calculate button is made clickable
    // again after doCalc blocked it, but stays disabled until two new dates are picked.
    imageRestart.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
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
        calcButton.setEnabled(false);
        calcButton.setClickable(true);
        View calcView = findViewById(R.id.result_calc_icon);
        calcView.clearAnimation();
        calcView.setVisibility(View.VISIBLE);
        resultStatus.clearAnimation();
        resultStatus.setVisibility(View.VISIBLE);
        resultStatus.setText(R.string.how_do_you_fit);
        
        yourZodiac = partnerZodiac = null;
        yourDate = partnerDate = null;
        
        ImageView yourIcon = (ImageView) findViewById(R.id.your_zodiac_icon);
        yourIcon.setImageBitmap(null);
        TextView yourDateText = (TextView) findViewById(R.id.firstDateText);
        yourDateText.setText(R.string.select_date2);
        
        ImageView partnerIcon = (ImageView) findViewById(R.id.partner_zodiac_icon);
        partnerIcon.setImageBitmap(null);
        TextView secondDateText = (TextView) findViewById(R.id.secondDateText);
        secondDateText.setText(R.string.select_date2);
        
        pickDate1.setEnabled(true);
        pickDate2.setEnabled(true);
        finalValue = -1;
        
        // Also removes the stored last result, so leaving now stores nothing and the next launch
        // restores nothing.
        clearResult(prefs);
      }
    });
    
    // Runs last because it needs the view fields assigned above and the loaded sign list used by
    // findZodiac.
    restoreResult();
  }

  /**
   * Timeline: the button, icon and status shrink or fade over 3 s. When the shrink ends, the blink
   * starts and 1.5 s later the value is computed. The button and number then grow over 3 s while
   * the number counts up in 30 ticks of 100 ms. Finally the status fades in over 2.5 s, and the
   * share and restart frames fade in over the next 2.5 s.
   */
  protected void doCalc() {
          
	  // The pickers are locked so neither date can change while the value is computed from them.
	  pickDate1.setEnabled(false);
	  pickDate2.setEnabled(false);
	
	  final TextView resultText = (TextView) findViewById(R.id.resultCalcText);
	  resultText.clearAnimation();
	  resultText.setVisibility(View.INVISIBLE);
	
	  resultStatus.clearAnimation();
	  resultStatus.setVisibility(View.INVISIBLE);
	
	  // Not clickable rather than disabled, so the button keeps its look but ignores further taps
	  // during the sequence.
	  calcButton.setClickable(false);
	
	  ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);        
	  // Fill-after keeps the button shrunk after the 3 s animation instead of snapping back to
	  // full size.
	  shrink.setFillAfter(true);
	  shrink.setFillEnabled(true);
	  shrink.setDuration(3000);
	  shrink.setRepeatCount(0);
	  
	  shrink.setAnimationListener(new AnimationListener() {
	    
	    @Override
	    public void onAnimationStart(Animation animation) {
	    }
	
	    @Override
	    public void onAnimationRepeat(Animation animation) {
	    }
	
	    @Override
	    public void onAnimationEnd(final Animation shrinkAnim) {
	           
	      final Animation blinkingAnim = AnimationUtils.loadAnimation(DateTestActivity.this, R.anim.anim_blink);
	      
	      // java.util.Timer runs its tasks on a background thread, so every view change inside is
	      // posted through runOnUiThread.
	      final Timer waitTimer = new Timer();
	      waitTimer.schedule(new TimerTask() {
	        @Override
	        public void run() {
	          // one-shot: ends the timer's thread
	          waitTimer.cancel();
	          runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	              // The cache key joins day, zero-based month and year with dots, so each date pair
	              // has its own key: day 1, month 11, year 2001 gives "1.11.2001" and day 11,
	              // month 1, year 2001 gives "11.1.2001".
	              String key = String.format("%d.%d.%d-%d.%d.%d",
		                yourDate.get(Calendar.DAY_OF_MONTH),
		                yourDate.get(Calendar.MONTH),
		                yourDate.get(Calendar.YEAR),
		                partnerDate.get(Calendar.DAY_OF_MONTH),
		                partnerDate.get(Calendar.MONTH),
		                partnerDate.get(Calendar.YEAR)
		            );
		            
		            // -1 in the cache means this date pair has never been computed.
		            int likeness = prefs.getInt(key, -1);      
		            
		            if (likeness == -1) {
		    	      // The first computation for a pair comes from the two signs and is
		    	      // committed, so later runs for the same pair read the same number.
		    	      likeness = yourZodiac.getLikeness(partnerZodiac.getName());
			          SharedPreferences.Editor editor = prefs.edit();
			          editor.putInt(key, likeness);
			          editor.commit();
			        } else if (fromReminder) {
			          // On the reminder path, the cached value gets Gaussian noise with a standard
			          // deviation of 2.5; the cast truncates toward zero and the result is clamped
			          // to 0..100. Example: cached 70 with a gaussian of 1.2 gives 70 + 3.0, so
			          // 73; with -0.4 it gives 69.
			          likeness = (int) (likeness + (new Random().nextGaussian() * 2.5));
			          likeness = Math.max(0, Math.min(100, likeness));
			        }
			            
	                TextView resultText = (TextView) findViewById(R.id.resultCalcText);
		            // finalValue is assigned within this expression, and the count-up ticks below
		            // then overwrite the displayed text.
		            resultText.setText(String.valueOf(finalValue = likeness));
	                
	                // Ends the blink started when the shrink finished, now that a number is ready
	                // to show.
	                blinkText.clearAnimation();
	                blinkText.setVisibility(View.INVISIBLE);
	    	        ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
	                grow.setFillAfter(true);
	                grow.setFillEnabled(true);
	                grow.setDuration(3000);
	                grow.setRepeatCount(0);
	              
	                calcButton.setAnimation(grow);
	                calcButton.startAnimation(grow);
	                
	                ScaleAnimation grow2 = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
	                grow2.setFillAfter(true);
	                grow2.setFillEnabled(true);
	                grow2.setDuration(3000);
	                grow2.setRepeatCount(0);
	              
	                resultText.setAnimation(grow2);
	                resultText.startAnimation(grow2);
	                
	                // Starts at 1 so the first tick already shows 1/30 of the value.
	                animCounter = 1;
	                
	                final Timer resultTimer = new Timer();
	                resultTimer.schedule(new TimerTask() {
	                  @Override
	                  public void run() {
	                    runOnUiThread(new Runnable() {
	                      @Override
	                      public void run() {
	                        // Integer division gives a stepwise count. Example: for 75, tick 1
	                        // shows 2, tick 15 shows 37 and tick 30 shows 75. The counter is then
	                        // 31, which stops the timer after 30 ticks, about 3 s and matching the
	                        // grow animation.
	                        int val = (finalValue * animCounter++) / 30; // 30 steps
	                        val = Math.min(val, finalValue);
	                        resultText.setText(String.valueOf(val));
	                        
	                        if (animCounter > 30) {
	                          resultTimer.cancel();
	                          
	                          AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
	                          fadeIn.setDuration(2500);
	                          fadeIn.setInterpolator(new DecelerateInterpolator());
	                          fadeIn.setRepeatCount(0);
	                          fadeIn.setFillAfter(true);
	                          // getResultText yields a string resource id, used here through
	                          // setText(int).
	                          resultStatus.setText(Helpers.getResultText(finalValue));
	                          resultStatus.setAnimation(fadeIn);
	                          resultStatus.startAnimation(fadeIn); 
	                          
	                          AlphaAnimation fadeIn2 = new AlphaAnimation(0, 1);
	                          fadeIn2.setDuration(2500);
	                          // The start offset makes the buttons begin fading in only after the
	                          // 2.5 s status fade has finished.
	                          fadeIn2.setStartOffset(2500);
	                          fadeIn2.setInterpolator(new DecelerateInterpolator());
	                          fadeIn2.setRepeatCount(0);
	                          fadeIn2.setFillAfter(true);
	                          imageFaceBookShareFrame.setAnimation(fadeIn2);
	                          imageFaceBookShareFrame.startAnimation(fadeIn2); 
	                          // The same animation instance is started on both frames, so they
	                          // fade in together.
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
	      
	      // The blink runs from the end of the shrink until the result runnable clears it about
	      // 1.5 s later.
	      blinkText.setAnimation(blinkingAnim);        
	      blinkText.startAnimation(blinkingAnim);
	    }
	  });
	        
	  calcButton.setAnimation(shrink);        
	  calcButton.startAnimation(shrink);

      // The calculate icon shrinks in parallel with the button, using the same 3 s scale around
      // its centre.
      View calcView = findViewById(R.id.result_calc_icon);
      ScaleAnimation shrink2 = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);        
      shrink2.setFillAfter(true);
      shrink2.setFillEnabled(true);
      shrink2.setDuration(3000);
      shrink2.setRepeatCount(0);
      calcView.setAnimation(shrink2);        
      calcView.startAnimation(shrink2);
              
      // The status text fades out during the shrink and is faded back in with the result text at
      // the end.
      AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
      fadeOut.setDuration(3000);
      fadeOut.setRepeatCount(0);
      fadeOut.setFillAfter(true);
      
      resultStatus.setAnimation(fadeOut);
      resultStatus.startAnimation(fadeOut);
    }

  /**
   * Returns the first sign in list order for the date, or null when none matches. The month is
   * made 1-based, and a date matches if it falls in the sign's start month on or after the start
   * day, or in its end month on or before the end day. Example: a sign from 12/22 to 1/19 matches
   * 12/25 by its start and 1/10 by its end, so signs that cross the new year need no special case.
   */
  private ZodiacSign findZodiac(Calendar date) {    
    
    int month = date.get(Calendar.MONTH) + 1;
    int day = date.get(Calendar.DAY_OF_MONTH);
    
    for (int i = 0; i < zodiacs.size(); i++) {
      ZodiacSign sign = zodiacs.get(i);
      if ((month == sign.getStartMonth() && day >= sign.getStartDay())
          || (month == sign.getEndMonth() && day <= sign.getEndDay())) {
        return sign;
      }
    }
    
    return null;
  }
  
  /**
   * Static, so the parsed list outlives this activity and is shared by every instance in the
   * process.
   */
  private static List<ZodiacSign> zodiacs = null;
  
  /**
   * Builds one ZodiacSign per zodiacSign element in document order, passing this activity as the
   * first argument. The caller owns and closes the stream.
   */
  private List<ZodiacSign> loadZodiacs(InputStream in)
      throws ParserConfigurationException, SAXException, IOException {
    
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    
    NodeList zodiacsList = builder.parse(in).getElementsByTagName("zodiacSign");
    List<ZodiacSign> result = new ArrayList<ZodiacSign>();
    
    for (int i = 0; i < zodiacsList.getLength(); i++) {
      result.add(new ZodiacSign(this, zodiacsList.item(i)));
    }
    
    return result;
  }

  /**
   * Set by the pickers and restoreResult and cleared by restart; doCalc and storeResult need both
   * to be non-null.
   */
  private Calendar yourDate = null;
  private Calendar partnerDate = null;
  private ZodiacSign yourZodiac = null;
  private ZodiacSign partnerZodiac = null;

  /**
   * Posts to the UI thread and recomputes the calculate button state on every call, so whichever
   * date is set second enables it. An icon is updated only for a sign that is known. When
   * restoreResult calls this twice, the second call sees both signs.
   */
  private void setDateText(final int textViewId, final String text) {
    runOnUiThread(new Runnable() {
      
      @Override
      public void run() {
        ((TextView) findViewById(textViewId)).setText(text);
        calcButton.setEnabled(yourZodiac != null && partnerZodiac != null);
        if (yourZodiac != null) {
          ImageView yourIcon = (ImageView) findViewById(R.id.your_zodiac_icon);
          yourIcon.setImageResource(yourZodiac.getIconResId());
        }
        if (partnerZodiac != null) {
          ImageView partnerIcon = (ImageView) findViewById(R.id.partner_zodiac_icon);
          partnerIcon.setImageResource(partnerZodiac.getIconResId());
        }
      }
    });
  }
  
  @Override
  public void onBackPressed() {
    // An open share preview is closed first, so one back press closes it and a second one leaves.
    if (fbShareDialog.getVisibility() == View.VISIBLE) {
      fbShareDialog.setVisibility(View.GONE); 
    } else {
      Intent returnIntent = new Intent();
      // Returns finalValue in the result intent, which is -1 when no result was shown.
      returnIntent.putExtra(MainActivity.TEST_RESULT,finalValue);
      setResult(Activity.RESULT_OK,returnIntent);
      storeResult();
      
      Helpers.maybeShowInterstitial(this, interstitialAd);
      
      super.onBackPressed();
  }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Persists the last result only when both dates and a value exist. Otherwise it removes the
   * three keys, so restoreResult later finds nothing.
   */
  private void storeResult() {
    SharedPreferences.Editor editor = prefs.edit();

    if (yourDate != null && partnerDate != null && finalValue != -1) {
        editor.putLong(DATE_PREF_KEY + "_your", yourDate.getTimeInMillis());
        editor.putLong(DATE_PREF_KEY + "_partner", partnerDate.getTimeInMillis());
        editor.putInt(DATE_PREF_KEY + "_result", finalValue);
    } else {
      editor.remove(DATE_PREF_KEY + "_your");
      editor.remove(DATE_PREF_KEY + "_partner");
      editor.remove(DATE_PREF_KEY + "_result");
    }
    
    editor.commit();
  }
  
  private void restoreResult() {
  	
    // All three keys must exist and the stored result must not be -1 before any state is rebuilt.
    if (prefs.contains(DATE_PREF_KEY + "_your")
        && prefs.contains(DATE_PREF_KEY + "_partner")
            &&  prefs.contains(DATE_PREF_KEY + "_result")) {

      finalValue = prefs.getInt(DATE_PREF_KEY + "_result", -1);
      
      if (finalValue != -1) {
        
        // yourDate is created before the stored time is checked, so it is non-null even when the
        // stored value is -1.
        yourDate = Calendar.getInstance();
        long yourLong = prefs.getLong(DATE_PREF_KEY + "_your", -1);
        
        if (yourLong != -1) {
          yourDate.setTimeInMillis(yourLong);
          AppBrain.getAds().setUserData(AppBrainUserData.create()
      			    .setBirthDate(yourDate.getTime())
      			    .addKeyword("love")
      			    .addKeyword("dating")
      			    .addKeyword("boyfriend")
      			    .addKeyword("girlfriend")
      			    .addKeyword("relationship"));
          yourZodiac = findZodiac(yourDate);
          DateFormat formatter = SimpleDateFormat.getDateInstance();
          setDateText(R.id.firstDateText, formatter.format(yourDate.getTime()));
          
          partnerDate = Calendar.getInstance();
          long partnerLong = prefs.getLong(DATE_PREF_KEY + "_partner",   -1);
          
          if (partnerLong != -1) {
            partnerDate.setTimeInMillis(partnerLong);
            partnerZodiac = findZodiac(partnerDate);
            formatter = SimpleDateFormat.getDateInstance();          
            setDateText(R.id.secondDateText, formatter.format(partnerDate.getTime()));
            
            // Rebuilds the finished screen directly without animations: pickers locked, result
            // views visible and the calculate icon hidden.
            pickDate1.setEnabled(false);
            pickDate2.setEnabled(false);
            
            // Spaces in the result text become line breaks; the animated path in doCalc sets the
            // text unchanged.
            String desc = getString(Helpers.getResultText(finalValue)).replace(" ", "\n");
            resultStatus.setText(desc);
            resultStatus.setVisibility(View.VISIBLE);
            imageFaceBookShareFrame.setVisibility(View.VISIBLE);
            imageRestartFrame.setVisibility(View.VISIBLE);
            
            TextView resultText = (TextView) findViewById(R.id.resultCalcText);
            resultText.setVisibility(View.VISIBLE);
            resultText.setText(String.valueOf(finalValue));
            
            calcButton.setEnabled(true);
            // Enabled but not clickable, the same state doCalc leaves the button in, so a restored
            // result can't be recalculated without restart.
            calcButton.setClickable(false);
                      
            findViewById(R.id.result_calc_icon).setVisibility(View.INVISIBLE);
          }
        }
      }
    }
  }

  /**
   * Static so callers holding only a SharedPreferences can clear the stored result. It also
   * removes a "date" key and commits synchronously.
   */
  public static void clearResult(SharedPreferences prefs) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(DATE_PREF_KEY + "_your");
    editor.remove(DATE_PREF_KEY + "_partner");
    editor.remove(DATE_PREF_KEY + "_result");
    editor.remove("date");
    editor.commit();
  }
  
  @Override
  protected void onPause() {
    // Forwards the pause to the banner ad, when one was created.
    if (bottomAd != null) {
      bottomAd.pause();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    if (bottomAd != null) {
      bottomAd.resume();
    }
    // Requests a new interstitial after the calculate handler has shown and dropped the previous
    // one.
    if (interstitialAd == null) {
      interstitialAd = Helpers.requestInterstitialAd(this);
    }
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    if (bottomAd != null) {
      bottomAd.destroy();
    }
    super.onDestroy();
      // Runs after super.onDestroy on the content view, so it must not rely on state that the
      // superclass call removes.
      Helpers.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
  }
  
}
