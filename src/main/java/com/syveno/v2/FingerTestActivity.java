/*
 * Runs a two-finger mock fingerprint scan that ends in a random percentage score, with ads and a
 * Facebook photo share. Each overlay panel reacts to touches: holding a finger down through the
 * two-second beam animation and then lifting it marks that side scanned. Once both sides are
 * scanned, the shared result button starts doCalc. doCalc chains animations and two
 * java.util.Timer tasks, which post back to the UI thread, to pick the score, count it up on
 * screen and fade in the verdict and the share and restart frames. The calcProcess flag locks both
 * panels from a calculation until restart. On back press the score and the chosen images are
 * written to default SharedPreferences, so restoreResult can redraw the finished screen in the
 * next onCreate.
 */
package com.syveno.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FingerTestActivity extends Activity
{
	/**
	 * Key for the generated score while it must stay fixed; every touch-down on either panel
	 * removes it through clearPref, so the next doCalc draws a fresh value.
	 */
	protected static final String FINGER_PREF_KEY = "lastFingerTest";
	private SharedPreferences prefs = null;
	
	/**
	 * Fingerprint drawables, 23 in all; the touch handlers pick distinct indexes into this array,
	 * and storeResult saves those indexes, not the resource ids.
	 */
	private static int fp_resources[] = { R.drawable.fp_01, R.drawable.fp_02, R.drawable.fp_03, R.drawable.fp_04, R.drawable.fp_05, R.drawable.fp_06,
		R.drawable.fp_07, R.drawable.fp_08, R.drawable.fp_09, R.drawable.fp_10, R.drawable.fp_11, R.drawable.fp_12, R.drawable.fp_13, R.drawable.fp_14,
		R.drawable.fp_15, R.drawable.fp_16, R.drawable.fp_17, R.drawable.fp_18, R.drawable.fp_19, R.drawable.fp_20, R.drawable.fp_21, R.drawable.fp_22,
		R.drawable.fp_23 };

	private Animation leftBckPanelAnim = null;
	private Animation leftBeamAnim = null;
	private View blinkText;
	private ImageView  leftBeam = null;
	private ImageView  leftImage = null;
	/**
	 * leftAnimCompleted turns true when the beam animation ends, and leftScanned only when the
	 * finger is lifted after that; leftFingerResId stays -1 until an image has been picked.
	 */
	private boolean    leftAnimCompleted = false;
	private boolean    leftScanned = false;
	private int        leftFingerResId = -1;
	
	private Animation rightBckPanelAnim = null;
	private Animation rightBeamAnim = null;
	
	private ImageView  rightBeam = null;
	private ImageView  rightImage = null;
	private boolean    rightAnimCompleted = false;
	private boolean    rightScanned = false;
	private int        rightFingerResId = -1;
	
	/**
	 * Looked up with the same view id as calcButton, so both fields refer to one button, and
	 * enabling either one enables it.
	 */
	private ImageButton fingerCalcResultButton = null;
	private Animation blinkingAnim = null;
	
	private TextView resultStatus = null;
	
	private ImageButton calcButton = null;
	
	/**
	 * True from doCalc, or from a restored result, until restart; while it is set, both touch
	 * handlers ignore every event but still consume it.
	 */
	private boolean  calcProcess = false;
	private ImageButton imageFaceBookShare;
	private ImageButton imageRestart;
	private View imageFaceBookShareFrame;
	private View imageRestartFrame;
	
	
	/**
	 * Set to null once an ad has been closed, which makes onResume request a new one.
	 */
	private InterstitialAd interstitialAd = null;
	private boolean        fromReminder   = false;
	private ShareDialog shareDialog;
	
	/**
	 * Screenshot taken when the share button is pressed; the post button sends this exact bitmap.
	 */
	private Bitmap shotBmp = null;
	
	private View fbShareDialog = null;
	private Button postButton = null;
	private Button cancelButton = null;
	private ImageView  previewImage = null;
	private TextView   previewText = null;
	private AdView bottomAd;
	private CallbackManager callbackManager;
	
	private ProgressBar progressBar = null;
	
	/**
	 * -1 means no score yet; onBackPressed returns it to the caller even while it is still -1.
	 */
	private int finalValue = -1;
	/**
	 * Tick count for the count-up in doCalc, running from 1 up to 31.
	 */
	private int animCounter = 0;
	private Timer scaleTimer = null;
	private View leftFingerPanel = null;
	private View rightFingerPanel = null;
	
	
	/**
	 * Wires every view and listener first; restoreResult comes last because it needs prefs and the
	 * views assigned above, and it may replace the fresh layout with a saved result.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.finger_test_layout);
		super.onCreate(savedInstanceState);
		
		bottomAd = Helpers.InitAds(this, R.id.ad_finger_view);
		
		interstitialAd = Helpers.requestInterstitialAd(this);
		
		Helpers.setFont(this, new int[] {R.id.titleText, R.id.fingerprintStatus, R.id.scanning_text, R.id.firstFingerLabel, R.id.secondFingerLabel, R.id.resultCalcTextBlinking, R.id.resultCalcText}, getString(R.string.title_font));
		
		Helpers.fixFontSize(this, new int[] {R.id.titleText});
		
		// fromReminder only changes doCalc when a stored score already exists, and then it adds a
		// small random shift.
		if(getIntent() != null && getIntent().hasExtra("fromReminder"))
			fromReminder = getIntent().getBooleanExtra("fromReminder", false);
		
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		callbackManager = CallbackManager.Factory.create();
		
		shareDialog = new ShareDialog(this);
	    // Only errors are reported to the user; success and cancel do nothing.
	    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() 
	    {
	        @Override
	        public void onSuccess(Sharer.Result result) 
	        {
	        }

	        @Override
	        public void onCancel() 
	        {
	        }

	        @Override
	        public void onError(FacebookException error) 
	        {
	        	runOnUiThread(new Runnable()
	    		{
	    			@Override
	    			public void run()
	    			{
	    				Toast.makeText(getApplicationContext(), "You need to install Facebook App to post!", Toast.LENGTH_LONG).show();
	    			}
	    		});
	        }
	    });
		
		
		final TextView fingerprintStatus = (TextView) findViewById(R.id.fingerprintStatus);
		
		blinkingAnim = AnimationUtils.loadAnimation(this, R.anim.anim_blink);
		
		fingerCalcResultButton = (ImageButton) findViewById(R.id.resultCalcResultButton);
		// Stays disabled until both sides reach the scanned state.
		fingerCalcResultButton.setEnabled(false);
		
		leftBeam  = (ImageView) findViewById(R.id.left_finger_beam);
		leftImage = (ImageView) findViewById(R.id.left_finger_image);
		leftFingerPanel = findViewById(R.id.left_overlay);
		
		leftFingerPanel.setOnTouchListener(new View.OnTouchListener()
		{
		  @SuppressLint("ClickableViewAccessibility")
		  @Override
		  public boolean onTouch(View v, MotionEvent event)
		  {
			  if(!calcProcess)
			  {
				  if((event.getAction() == MotionEvent.ACTION_DOWN))
				  {
					  // Redraws until the index differs from the right side's; while the right
					  // side is still -1, the first draw always passes, because nextInt never
					  // returns a negative value.
					  do
					  {
						  leftFingerResId = new Random().nextInt(fp_resources.length);
					  }
					  while(leftFingerResId == rightFingerResId);
					  
					  leftImage.setImageResource(fp_resources[leftFingerResId]);
					  
					  // A new scan invalidates any earlier score, so the button is disabled and
					  // the stored value is dropped.
					  fingerCalcResultButton.setEnabled(false);
					  clearPref();
					  
					  // Collapses the background panel vertically toward its bottom edge over two
					  // seconds; fillAfter keeps it collapsed once done.
					  leftBckPanelAnim = new ScaleAnimation(
								1, 1,         // Start and end values for the X axis scaling
								1, 0, // Start and end values for the Y axis scaling
								Animation.RELATIVE_TO_PARENT, 1f, // Pivot point of X scaling
								Animation.RELATIVE_TO_PARENT, 1f); // Pivot point of Y scaling
					  
					  leftBckPanelAnim.setDuration(2000);
					  leftBckPanelAnim.setFillAfter(true);
					  leftBckPanelAnim.setFillBefore(true);
					  leftBckPanelAnim.setRepeatMode(Animation.REVERSE);
					  leftBckPanelAnim.setRepeatCount(0);
					  leftBckPanelAnim.setInterpolator(new LinearInterpolator());
					  
					  View leftBckPanel = findViewById(R.id.left_bck_panel);
					  leftAnimCompleted = false;
					  leftScanned = false;
					  leftBckPanel.setAnimation(leftBckPanelAnim);
					  leftBckPanel.startAnimation(leftBckPanelAnim);
					  
					  leftBeam.setVisibility(View.VISIBLE);
					  leftBeam.setImageResource(R.drawable.scan_beam);
					  
					  System.out.println("leftBeam - VISIBLE");
					  
					  // The beam travels twice the configured beam height, converted from dp to
					  // pixels, in the same two seconds as the panel collapse.
					  float beamHeightPx = Helpers.dipToPixels(FingerTestActivity.this, getResources().getInteger(R.integer.finger_beam_height));
					  
					  leftBeamAnim = new TranslateAnimation(0, 0, 0, beamHeightPx*2);
					  
					  leftBeamAnim.setDuration(2000);
					  leftBeamAnim.setInterpolator(new LinearInterpolator());
					  leftBeamAnim.setFillAfter(false);
					  leftBeamAnim.setRepeatCount(0);
					  
					  leftBeam.startAnimation(leftBeamAnim);
					  
					  leftBeamAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) 
						{
							View blinkingText = findViewById(R.id.scanning_text);
							blinkingText.setVisibility(View.VISIBLE);
							blinkingText.startAnimation(blinkingAnim);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						// Completion alone does not mark the side scanned; the finger must still
						// be lifted, which the ACTION_UP branches check.
						@Override
						public void onAnimationEnd(Animation animation) 
						{
							leftAnimCompleted = true;
							leftBeam.setVisibility(View.GONE);
							
							blinkingAnim.cancel();
							View blinkingText = findViewById(R.id.scanning_text);
							blinkingText.clearAnimation();
							blinkingText.setVisibility(View.GONE);
						}
					  });
				  }
				  else if((event.getAction() == MotionEvent.ACTION_UP) && (!leftAnimCompleted))
				  {
					  if(leftBckPanelAnim != null)
						  leftBckPanelAnim.cancel();
					  
					  if(leftBeamAnim != null)
						  leftBeamAnim.cancel();
					  
					  leftBeam.setVisibility(View.GONE);
					  leftBeam.setImageBitmap(null);
					  
					  System.out.println("leftBeam - GONE");
				  }
				  else if((event.getAction() == MotionEvent.ACTION_UP) && (leftAnimCompleted))
				  {
					  leftScanned = true;
					  fingerCalcResultButton.setEnabled(leftScanned && rightScanned);
				  }
				  else
				  {
					  System.out.println("Other event");
					  leftBeam.setVisibility(View.GONE);
					  System.out.println("leftBeam - GONE");
				  }
			  }
			  
			  // if the event is consumed, no other view will receive it
			  return true;
		  }
		});
		
		
		rightBeam  = (ImageView) findViewById(R.id.right_finger_beam);
		rightImage = (ImageView) findViewById(R.id.right_finger_image);
		rightFingerPanel = findViewById(R.id.right_overlay);
		
		// Mirrors the left handler with the sides swapped. Both handlers share scanning_text and
		// blinkingAnim, so one side's beam ending stops the blinking text even if the other side
		// is still scanning.
		rightFingerPanel.setOnTouchListener(new View.OnTouchListener()
		{
		  @SuppressLint("ClickableViewAccessibility")
		  @Override
		  public boolean onTouch(View v, MotionEvent event)
		  {
			if(!calcProcess)
		    {
			  if((event.getAction() == MotionEvent.ACTION_DOWN))
			  {
				  do
				  {
					  rightFingerResId = new Random().nextInt(fp_resources.length);
				  }
				  while(rightFingerResId == leftFingerResId);
				  
				  rightImage.setImageResource(fp_resources[rightFingerResId]);
				  
				  fingerCalcResultButton.setEnabled(false);
				  clearPref();
				  
				  rightBckPanelAnim = new ScaleAnimation(
							1, 1,         // Start and end values for the X axis scaling
							1, 0, // Start and end values for the Y axis scaling
							Animation.RELATIVE_TO_PARENT, 1f, // Pivot point of X scaling
							Animation.RELATIVE_TO_PARENT, 1f); // Pivot point of Y scaling
				  
				  rightBckPanelAnim.setDuration(2000);
				  rightBckPanelAnim.setFillAfter(true);
				  rightBckPanelAnim.setFillBefore(true);
				  rightBckPanelAnim.setRepeatMode(Animation.REVERSE);
				  rightBckPanelAnim.setRepeatCount(0);
				  rightBckPanelAnim.setInterpolator(new LinearInterpolator());
				  
				  final View rightBckPanel = findViewById(R.id.right_bck_panel);
				  rightAnimCompleted = false;
				  rightScanned = false;
				  rightBckPanel.setAnimation(rightBckPanelAnim);
				  rightBckPanel.startAnimation(rightBckPanelAnim);
				  
				  rightBeam.setVisibility(View.VISIBLE);
				  rightBeam.setImageResource(R.drawable.scan_beam);
				  
				  System.out.println("rightBeam - VISIBLE");
				  
				  float beamHeightPx = Helpers.dipToPixels(FingerTestActivity.this, getResources().getInteger(R.integer.finger_beam_height));
				  
				  rightBeamAnim = new TranslateAnimation(0, 0, 0, beamHeightPx*2);
				  
				  rightBeamAnim.setDuration(2000);
				  rightBeamAnim.setInterpolator(new LinearInterpolator());
				  rightBeamAnim.setFillAfter(false);
				  rightBeamAnim.setRepeatCount(0);
				  
				  rightBeam.startAnimation(rightBeamAnim);
				  
				  rightBeamAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) 
					{
						View blinkingText = findViewById(R.id.scanning_text);
						blinkingText.setVisibility(View.VISIBLE);
						blinkingText.startAnimation(blinkingAnim);
					}

					@Override
					public void onAnimationRepeat(Animation animation) 
					{
					}
					
					@Override
					public void onAnimationEnd(Animation animation) 
					{
						rightAnimCompleted = true;
						rightBeam.setVisibility(View.GONE);
						
						blinkingAnim.cancel();
						View blinkingText = findViewById(R.id.scanning_text);
						blinkingText.clearAnimation();
						blinkingText.setVisibility(View.GONE);
					}
				  });
			  }
			  else if((event.getAction() == MotionEvent.ACTION_UP) && (!rightAnimCompleted))
			  {
				  if(rightBckPanelAnim != null)
					  rightBckPanelAnim.cancel();
				  
				  if(rightBeamAnim != null)
					  rightBeamAnim.cancel();
				  
				  rightBeam.setVisibility(View.GONE);
				  rightBeam.setImageBitmap(null);
				  
				  System.out.println("rightBeam - GONE");
			  }
			  else if((event.getAction() == MotionEvent.ACTION_UP) && (rightAnimCompleted))
			  {
				  rightScanned = true;
				  fingerCalcResultButton.setEnabled(leftScanned && rightScanned);
			  }
			  else
			  {
				  System.out.println("Other event");
				  
				  rightBeam.setVisibility(View.GONE);
				  System.out.println("rightBeam - GONE");
			  }
		   }
		    
		    // if the event is consumed, no other view will receive it
		    return true;
		  }
		});
		
		blinkText = findViewById(R.id.resultCalcTextBlinking);
		imageFaceBookShare = (ImageButton) findViewById(R.id.resultFaceBookShare);
		imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
		imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
		imageRestart = (ImageButton) findViewById(R.id.resultRestart);
		imageRestartFrame = findViewById(R.id.resultRestartFrame);
		imageRestartFrame.setVisibility(View.INVISIBLE);
		resultStatus = (TextView) findViewById(R.id.fingerprintStatus);
		calcButton = (ImageButton) findViewById(R.id.resultCalcResultButton);
		calcButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) 
			{
				// When an interstitial is ready, the calculation waits until the user closes it;
				// otherwise it starts right away.
				if(interstitialAd != null && interstitialAd.isLoaded())
				{
					interstitialAd.setAdListener(new AdListener()
					{
						@Override
						public void onAdClosed()
						{
							doCalc();
							// Dropping the ad here lets onResume load a fresh one.
							interstitialAd = null;
						}
					});
					
					interstitialAd.show();
				}
				else
				{
					doCalc();
				}
			}
		});
		
		calcButton.setEnabled(false);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		
		fbShareDialog = findViewById(R.id.facebook_share_dialog);
		fbShareDialog.setVisibility(View.GONE);
		
		// Fills the preview with the score and its verdict, then captures the content view before
		// the preview is shown, so the screenshot holds the result screen without the dialog.
		imageFaceBookShare.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				previewText.setText(
					getString(R.string.finger_publish_text) + " " + finalValue + "%\n" +
					getString(R.string.this_means) + ": " + getString(Helpers.getResultText(finalValue)));
				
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
				
				// The caption is the preview text plus the promo line, separated by a blank line.
				SharePhoto photo = new SharePhoto.Builder()
			     .setBitmap(shotBmp)
			     .setCaption(
			    		 previewText.getText().toString() + "\n\n" + getString(R.string.facebook_feed_promo_text)
			     )
			     .build();
				
				SharePhotoContent content = new SharePhotoContent.Builder()
			     .addPhoto(photo)
			     .build();
				
				// If the share dialog cannot show photo content, a toast appears instead; in both
				// cases the in-app preview is closed.
				if (ShareDialog.canShow(SharePhotoContent.class))  
				{
					ShareDialog.show(FingerTestActivity.this, content);
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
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
		
		// Returns the screen to its pre-scan state: it hides the result views, brings back the
		// calculator icon and background panels, clears calcProcess and drops the saved result.
		// The button stays disabled until both fingers are scanned again.
		imageRestart.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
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
				
				leftScanned = rightScanned = false;
				
				leftImage.setImageBitmap(null);
				rightImage.setImageBitmap(null);
				
				leftFingerPanel.setClickable(true);
				rightFingerPanel.setClickable(true);
				
				calcProcess = false;
				
				View leftPanel = findViewById(R.id.left_bck_panel);
				leftPanel.clearAnimation();
				leftPanel.setVisibility(View.VISIBLE);
				
				View rightPanel = findViewById(R.id.right_bck_panel);
				rightPanel.clearAnimation();
				rightPanel.setVisibility(View.VISIBLE);
				
				finalValue = -1;
				
				// Removes the saved images and score, so restoreResult will not bring them back.
				clearResult(prefs);
			}
		});
		
		restoreResult();
	}

	/**
	 * Works in three phases. First the button and calculator icon shrink while the status fades
	 * out over 3 s. Next the blinking text runs and, 1.5 s later, the score is picked. Then the
	 * button and score grow back while the number counts up, and the verdict and the share and
	 * restart frames fade in.
	 */
	protected void doCalc()
	{
		final TextView resultText = (TextView) findViewById(R.id.resultCalcText);
		resultText.clearAnimation();
		resultText.setVisibility(View.INVISIBLE);
		
		resultStatus.clearAnimation();
		resultStatus.setVisibility(View.INVISIBLE);
		
		// Locks both panels and the button, so nothing can restart the scan in the middle of a
		// calculation.
		leftFingerPanel.setClickable(false);
		rightFingerPanel.setClickable(false);
		calcButton.setClickable(false);
		calcProcess = true;
		
		final ScaleAnimation shrinkAnim = new ScaleAnimation( 
				1.0f, 0.0f,
				1.0f, 0.0f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f );
		
		shrinkAnim.setFillAfter(true);
		shrinkAnim.setFillEnabled(true);
		shrinkAnim.setDuration(3000);
		shrinkAnim.setRepeatCount(0);
		
		shrinkAnim.setAnimationListener(new Animation.AnimationListener(){
          @Override
          public void onAnimationStart(Animation animation) {}
          @Override
          public void onAnimationRepeat(Animation animation) {}
          
          @Override
          public void onAnimationEnd(Animation animation)
          {
        	  final Animation blinkingAnim = AnimationUtils.loadAnimation(FingerTestActivity.this, R.anim.anim_blink);
        	  
        	  // Timer runs its task on a background thread, so every view change is posted through
        	  // runOnUiThread.
        	  final Timer timer = new Timer();
        	  TimerTask doAsynchronousTask = new TimerTask() {       
        		  @Override
        		  public void run() {
        			  // one-shot: ends the timer's thread
        			  timer.cancel();
        			  runOnUiThread(new Runnable() {
        				  @Override
        				  public void run() {
			                
			                // A stored score is reused; a new one is generated only after
			                // clearPref has removed it.
			                int initVal = prefs.getInt(FINGER_PREF_KEY, -1);
			                
			                if(initVal == -1)
			                {
			                    Random rand = new Random();
			                    // Gaussian around 70 with spread 15, then shifted by -2 to +3 and
			                    // clamped to 0..100. Example: nextGaussian 0.4 and nextInt 5 give
			                    // 70 + 6 = 76, then 76 + 3 = 79.
			                    initVal = (int) (70 + rand.nextGaussian() * 15);
			                    initVal += rand.nextInt(6) - 2;
			                    
			                    initVal = Math.max(0, Math.min(100, initVal));
			                    
			                    SharedPreferences.Editor editor = prefs.edit();
			                	editor.putInt(FINGER_PREF_KEY, initVal);
			                	// commit writes synchronously, here on the UI thread.
			                	editor.commit();
			                }
			                else
			                {
			                	if(fromReminder)
			                	{
			                		// The compound assignment truncates the double back to int, so
			                		// a shift of 1.8 adds 1 and a shift of -0.7 adds 0; the
			                		// shifted value is not written back to prefs.
			                		initVal += new Random().nextGaussian() * 2.5;
			                	
			                		initVal = Math.max(0, Math.min(100, initVal));
			                	}
			                }
			                
			                TextView fingerText = (TextView) findViewById(R.id.resultCalcText);
			                // finalValue is set here, before the count-up timer reads it.
			                fingerText.setText(String.valueOf(finalValue = initVal));			                
			                
							blinkText.clearAnimation();
							blinkText.setVisibility(View.INVISIBLE);
							
							
							final ScaleAnimation growAnim = new ScaleAnimation( 
									0.0f, 1.0f,
									0.0f, 1.0f, 
									ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
									ScaleAnimation.RELATIVE_TO_SELF, 0.5f );
							
							growAnim.setFillAfter(true);
							growAnim.setFillEnabled(true);
							growAnim.setDuration(3000);
							growAnim.setRepeatCount(0);
							
							calcButton.setAnimation(growAnim);
							calcButton.startAnimation(growAnim);
							
							final ScaleAnimation growAnim2 = new ScaleAnimation( 
									0.0f, 1.0f,
									0.0f, 1.0f, 
									ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
									ScaleAnimation.RELATIVE_TO_SELF, 0.5f );
							
							growAnim2.setFillAfter(true);
							growAnim2.setFillEnabled(true);
							growAnim2.setDuration(3000);
							growAnim2.setRepeatCount(0);
							
							resultText.setAnimation(growAnim2);
							resultText.startAnimation(growAnim2);
							
							// Starting at 1 makes the first tick show one thirtieth of the score
							// instead of 0.
							animCounter = 1;
							
							scaleTimer = new Timer();
							TimerTask scaleTimerTask = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable()
									{
										@Override
										public void run() 
										{
											// count the displayed value up to the final result in 30 steps
											int val = (finalValue * (animCounter++)) / 30;
											
											val = Math.min(val, finalValue);
											
											resultText.setText(String.valueOf(val));
											
											// After the 30th tick animCounter is 31, so the timer
											// stops about 3 s in, with the full score on screen.
											if(animCounter > 30)
											{
												scaleTimer.cancel();
												
												AlphaAnimation fadeIn = new AlphaAnimation(0f , 1f);

												fadeIn.setDuration(2500);										
												fadeIn.setInterpolator(new DecelerateInterpolator());
												fadeIn.setRepeatCount(0);
												fadeIn.setFillAfter(true);
												
												resultStatus.setText(Helpers.getResultText(finalValue));
												resultStatus.setAnimation(fadeIn);
												resultStatus.startAnimation(fadeIn);
												
												
												AlphaAnimation fadeIn2 = new AlphaAnimation(0f , 1f);

												fadeIn2.setDuration(2500);
												// The frames start fading only after the verdict has
												// finished its 2.5-second fade-in.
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
							};
							
							// First tick after 100 ms, then one every 100 ms.
							scaleTimer.schedule(scaleTimerTask, 100, 100);
        				  }
        			  });
        		  }
        	  };
        	  
        	  // One-shot delay of 1.5 s while the blinking text runs.
        	  timer.schedule(doAsynchronousTask, 1500);
                
			  blinkText.setAnimation(blinkingAnim);
			  blinkText.startAnimation(blinkingAnim);
          }
      });
      
      calcButton.setAnimation(shrinkAnim);
      calcButton.startAnimation(shrinkAnim);
      
      View calcView = findViewById(R.id.result_calc_icon);
      
      final ScaleAnimation shrinkAnim2 = new ScaleAnimation( 
              1.0f, 0.0f,
              1.0f, 0.0f, 
              ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
              ScaleAnimation.RELATIVE_TO_SELF, 0.5f );
      
      shrinkAnim2.setFillAfter(true);
      shrinkAnim2.setFillEnabled(true);
      shrinkAnim2.setDuration(3000);
      shrinkAnim2.setRepeatCount(0);
      
      calcView.setAnimation(shrinkAnim2);
      calcView.startAnimation(shrinkAnim2);
      
      AlphaAnimation fadeOut = new AlphaAnimation(1 , 0);

      fadeOut.setDuration(3000);
      fadeOut.setRepeatCount(0);
      fadeOut.setFillAfter(true);
      
      resultStatus.setAnimation(fadeOut);
      resultStatus.startAnimation(fadeOut);
	}
	
	/**
	 * Removes the score held under FINGER_PREF_KEY and skips the write when nothing is stored.
	 */
	private void clearPref()
	{
        if(prefs.getInt(FINGER_PREF_KEY, -1) != -1)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.remove(FINGER_PREF_KEY);
        	editor.commit();
        }
	}
	
	/**
	 * The first back press only closes the share preview. A press with no preview open returns
	 * finalValue under MainActivity.TEST_RESULT, saves the state for restoreResult and leaves,
	 * possibly after an interstitial.
	 */
	@Override
	public void onBackPressed()
	{
		if(fbShareDialog.getVisibility() == View.VISIBLE)
		{
			fbShareDialog.setVisibility(View.GONE);
		}
		else
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra(MainActivity.TEST_RESULT, finalValue);
			setResult(RESULT_OK, returnIntent);        
			
			storeResult();
			
			Helpers.maybeShowInterstitial(this, interstitialAd);
			
			super.onBackPressed();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Saves both image indexes and the score only when all three are set; otherwise it removes any
	 * earlier save, so a partial state is never restored.
	 */
	private void storeResult()
	{
		SharedPreferences.Editor editor = prefs.edit();
		
		boolean scanned = ((leftFingerResId != -1) && (rightFingerResId != -1) && (finalValue != -1));
		
		if(scanned)
		{
			editor.putInt("lastFingerTest_left", leftFingerResId);
			editor.putInt("lastFingerTest_right", rightFingerResId);
			editor.putInt("lastFingerTest_result", finalValue);
		}
		else
		{
			editor.remove("lastFingerTest_left");
			editor.remove("lastFingerTest_right");
			editor.remove("lastFingerTest_result");
		}
		
		editor.commit();
	}
	
	/**
	 * Redraws a finished test from the saved keys. All three must be present and none may be -1;
	 * otherwise the screen stays in its fresh state.
	 */
	private void restoreResult()
	{
		if(prefs.contains("lastFingerTest_left") && prefs.contains("lastFingerTest_right") && prefs.contains("lastFingerTest_result"))
		{
			finalValue = prefs.getInt("lastFingerTest_result", -1);
			
			if(finalValue != -1)
			{
				leftFingerResId = prefs.getInt("lastFingerTest_left", -1);
				if(leftFingerResId != -1)
				{
					rightFingerResId = prefs.getInt("lastFingerTest_right", -1);
					if(rightFingerResId != -1)
					{
						// The indexes come from storeResult and are used directly against
						// fp_resources.
						leftImage.setImageResource(fp_resources[leftFingerResId]);
						rightImage.setImageResource(fp_resources[rightFingerResId]);
						
						leftFingerPanel.setClickable(false);
						rightFingerPanel.setClickable(false);
						
						findViewById(R.id.left_bck_panel).setVisibility(View.INVISIBLE);
						findViewById(R.id.right_bck_panel).setVisibility(View.INVISIBLE);
						
						// Locks the panels as a finished calculation does; only restart unlocks
						// them.
						calcProcess = true;
						
						// Spaces in the verdict become line breaks here, while the doCalc path
						// sets the verdict text unchanged.
						String desc = getString(Helpers.getResultText(finalValue)).replace(" ", "\n");
						resultStatus.setText(desc);
						resultStatus.setVisibility(View.VISIBLE);
						
						imageFaceBookShareFrame.setVisibility(View.VISIBLE);
						imageRestartFrame.setVisibility(View.VISIBLE);
						
						TextView resultText = (TextView) findViewById(R.id.resultCalcText);
						resultText.setVisibility(View.VISIBLE);
						resultText.setText(String.valueOf(finalValue));
						
						// Enabled but not clickable, so the button shows its active look without
						// starting another calculation.
						calcButton.setEnabled(true);
						calcButton.setClickable(false);
						
						View calcView = findViewById(R.id.result_calc_icon);
						calcView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Static so that callers holding only a SharedPreferences can reset the saved test; it also
	 * removes a "finger" key.
	 */
	public static void clearResult(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.remove("lastFingerTest_left");
		editor.remove("lastFingerTest_right");
		editor.remove("lastFingerTest_result");
		editor.remove("finger");
		editor.commit();
	}
	
	/**
	 * Pauses the banner before the superclass call; onResume resumes it.
	 */
	@Override
	protected void onPause()
	{
		if(bottomAd != null)
	  		 bottomAd.pause();
		
		super.onPause();
	}
	
	/**
	 * Besides resuming the banner, requests a new interstitial when onAdClosed has set the field
	 * to null.
	 */
	@Override
	protected void onResume()
	{
		if(bottomAd != null)
			  bottomAd.resume();
		
        if(interstitialAd == null)
        	interstitialAd = Helpers.requestInterstitialAd(this);
        
		super.onResume();
	}
	
	/**
	 * Destroys the banner and, after the superclass call, unbinds the drawables of the whole
	 * content tree.
	 */
	@Override
    protected void onDestroy()
	{
	   if(bottomAd != null)
	     bottomAd.destroy();
	   // stops a count-up that is still running
	   if(scaleTimer != null)
	     scaleTimer.cancel();
		super.onDestroy();
		
		Helpers.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
    }
}
