/*
 * Shows a sequence of photo slides while estimating a beat rate from the back camera, then
 * displays a 0 to 100 score. The user shoots or picks one photo, which selectTestPhotos places at
 * a random slot among three stock photos. Each slide lasts PHOTO_TIMESPAN seconds while preview
 * frames, lit by the torch, pass through the static previewCallback. The callback counts dips in
 * the red average and, when a span ends, wakes the worker thread in run() through
 * waitForNextObject; run() then moves to the next slide, or pauses behind the ads panel. When all
 * slides are done, run() shows an interstitial or calls endTest, which animates a score taken from
 * a per-photo preference or a random normal draw. The callback is static, so the state it shares
 * with run() and the UI thread is static too and outlives any one instance; storeResult and
 * restoreResult keep the last score and photo across launches.
 */
package com.syveno.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher.ViewFactory;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.Sharer.Result;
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
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class HeartTestActivity extends Activity implements Runnable, IPhotoTakenListener {
	

	/**
	 * Request codes for the camera permission. onRequestPermissionsResult sends the heart code to
	 * initHeartBeatMeter and the snapshot code to initCamSnapshot, so each grant resumes the flow
	 * that asked for it.
	 */
	private static final int REQUEST_PERMISSION_CAMERA_HEART = 35172;
	private static final int REQUEST_PERMISSION_CAMERA_SNAPSHOT = 35171;

	/**
	 * Length in seconds of one measurement span, and so of one slide; also the value the on-screen
	 * countdown timeCounter restarts from.
	 */
	private static final int PHOTO_TIMESPAN = 10;

	/**
	 * Request code for the gallery chooser, matched in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 565;
	
	/**
	 * Size of the stock-only slide set built in onCreate; with the user's own photo,
	 * selectTestPhotos builds one slide more.
	 */
	public static final int TEST_PHOTOS_COUNT = 3;
		
	/**
	 * ACTIVE while the frame's red average is below the rolling average, NOT_ACTIVE while above;
	 * each change into ACTIVE counts as one beat.
	 */
	enum STATE { NOT_ACTIVE, ACTIVE }
	
	/**
	 * Pool for the first stock slide. photo_cat1 is listed twice, so rand.nextInt(13) picks it
	 * with a chance of 2 in 13.
	 */
	private static final int[] photosGroup1 = new int[] {
		R.drawable.photo_cat1,
		R.drawable.photo_cat2,
		R.drawable.photo_cat1,
		R.drawable.photo_cats,
		R.drawable.photo_dog1,
		R.drawable.photo_dog3,
		R.drawable.photo_drink1,
		R.drawable.photo_monkey1,
		R.drawable.photo_panda1,		
		R.drawable.photo_pool,
		R.drawable.photo_sunset1,		
		R.drawable.photo_thailand1,
		R.drawable.photo_tree1};
	
	/**
	 * Pool for the second stock slide, 13 entries, one picked with rand.nextInt.
	 */
	private static final int[] photosGroup2 = new int[] {
		R.drawable.photo_bali2,		
		R.drawable.photo_building,
		R.drawable.photo_fire1,
		R.drawable.photo_fire2,
		R.drawable.photo_gun1,
		R.drawable.photo_snake1,
		R.drawable.photo_snake2,
		R.drawable.photo_snake3,
		R.drawable.photo_snowboard1,
		R.drawable.photo_snowboard2,
		R.drawable.photo_tiger1,
		R.drawable.photo_tiger2,
		R.drawable.photo_tiger3};
	
	/**
	 * Pool for the third stock slide, 11 entries.
	 */
	private static final int[] photosGroup3 = new int[] {
		R.drawable.photo_bali1,
		R.drawable.photo_bali3,
		R.drawable.photo_bali4,
		R.drawable.photo_concert,
		R.drawable.photo_elephants,
		R.drawable.photo_fisherman,
		R.drawable.photo_paris,
		R.drawable.photo_party1,
		R.drawable.photo_party2,
		R.drawable.photo_sky1,
		R.drawable.photo_spices};

	/**
	 * The rolling average covers the last 4 red averages, and the displayed rate averages the last
	 * 3 span results.
	 */
	private static final int averageArraySize = 4;
	private static final int beatsArraySize = 3;
	protected static final String HEART_PREF_KEY = "lastHeartTest";
	/**
	 * Static because the static previewCallback writes to these views; onCreate rebinds them to
	 * the current layout each time.
	 */
	private static TextView beatRateText = null;
	private static TextView statusText = null;
	/**
	 * Item ids of the photo-source context menu, added in onCreateContextMenu and tested in
	 * onContextItemSelected.
	 */
	private static final int FROM_CAMERA = 0x0;
	private static final int FROM_GALLERY = 0x1;

	private static final AtomicBoolean processing = new AtomicBoolean(false);
	private static boolean createCalled = true;
	/**
	 * Measurement camera opened in initCamera and released by disableHeartMeasurement, endTest or
	 * surfaceDestroyed; the callback checks it for null before handling a frame.
	 */
	private static Camera camera = null;

	/**
	 * Ring buffer of recent red averages; averageIndex is the next slot to write. Zero slots are
	 * skipped when averaging, so the first frames of a run average only the slots already filled.
	 */
	private static int averageIndex = 0;
	private static final int[] averageArray = new int[averageArraySize];
	private static STATE currentState = STATE.NOT_ACTIVE;
	/**
	 * Ring of the last three per-span rates with beatsIndex as the next slot; beats counts entries
	 * into ACTIVE in the current span and startTime is when that span began.
	 */
	private static int beatsIndex = 0;
	private static final int[] beatsArray = new int[beatsArraySize];
	private static double beats = 0;
	private static long startTime = 0;
	/**
	 * fpsCnt drives the colour check on every 20th frame; context is the activity that the static
	 * callback posts UI work to, set in onCreate.
	 */
	static int fpsCnt = 0;
	static Activity context = null;
	
	/**
	 * Sampled frames in the current span whose green or blue average was above 50. It is reset at
	 * each span end, and run() pauses the test once it reaches 2.
	 */
	private static int failGreenCnt = 0;
	/**
	 * True while a run() worker is active. The Start handler uses it to choose between starting a
	 * first worker and replacing one through stopThread.
	 */
	private static boolean started = false;

	private static Object cameraSyncObject = new Object();
	
	/**
	 * Set when the camera is released, so a frame already being handled returns before reading
	 * parameters; initCamera clears it.
	 */
	private static boolean released = false;
	
	/**
	 * Turns each preview frame into colour averages and drives the beat count. Frames are measured
	 * only while started, not paused and a camera exists. Otherwise the else branch keeps
	 * restarting the span and marks it failed.
	 */
	private static PreviewCallback previewCallback = new PreviewCallback() {
    
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        
        /**
         * {@link AtomicBoolean#compareAndSet(boolean, boolean)} lets only one
         * frame be processed at a time; frames arriving meanwhile are dropped.
         */
    	if (started && !pause && HeartTestActivity.camera != null) {
        if (processing.compareAndSet(false, true)) {

            int width, height;

            // Locks the Camera passed into the callback, which shadows the static field of the
            // same name, while the preview size is read.
            synchronized (camera) {
	            if (released)
	            {
	            	return;
	            }		        	
	            Size size = camera.getParameters().getPreviewSize();
	            width = size.width;
	            height = size.height;
            }
            // Process image to find the red component
            ColorStats stats = ImageProcessing.decodeYUV420SPtoRedAvg(data.clone(),
                    width, height);
            int imgAvg = stats.getAvgRed();

            // elapsed time of the current measurement
            long endTime = System.currentTimeMillis();
            // Elapsed seconds of the current span, e.g. 10250 ms since startTime gives 10.25.
            double totalTimeInSecs = (endTime - startTime) / 1000d;

            // skip fully dark or saturated frames until the time span has passed
            if ((imgAvg == 0 || imgAvg == 255) && totalTimeInSecs < PHOTO_TIMESPAN)
            {
            	// skip measurment
                processing.set(false);
                return;            	
            }
           


            // compute the average of our array
            int averageArrayAvg = 0;
            int averageArrayCnt = 0;
            // Averages only nonzero slots: {100, 102, 0, 0} gives 202 / 2 = 101, and an empty
            // buffer gives a rolling average of 0.
            for (int i = 0; i < averageArray.length; i++) {
                if (averageArray[i] > 0) {
                    averageArrayAvg += averageArray[i];
                    averageArrayCnt++;
                }
            }

            // every 20th frame: count frames where the finger does not cover the camera
            if ((fpsCnt++ % 20) == 0)
            {
            	// Either channel above 50 fails the sample, e.g. red 200, green 30, blue 60
            	// counts; the check runs on frames 0, 20, 40 and so on because fpsCnt is tested
            	// before it is incremented.
            	if (stats.getAvgGreen() > 50 || stats.getAvgBlue() > 50)
            	{            	
            		failGreenCnt++;            	
            	}
            	
		        // Views can only be touched on the UI thread, so the status text is posted through
		        // the static context; stats is captured by the runnable.
		        context.runOnUiThread(new Runnable() {
		        	@Override
					public void run() {
                	statusText.setText(stats.toString());                  
                }});
            }
            
            // compute the rolling average
            int rollingAverage = (averageArrayCnt > 0) ? (averageArrayAvg / averageArrayCnt) : 0;
            
            // With a rolling average of 101 and imgAvg 97, the state becomes ACTIVE, and beats
            // rises by one only if it was NOT_ACTIVE, so a run of low frames counts once. A value
            // equal to the average keeps the current state.
            STATE newType = currentState;
            if (imgAvg < rollingAverage) {
                newType = STATE.ACTIVE;
                if (newType != currentState) {
                    beats++;
                }
            } else if (imgAvg > rollingAverage) {
                newType = STATE.NOT_ACTIVE;
                
            }

            // The new value is stored after the comparison, so each frame is judged only against
            // earlier frames; the index wraps from 4 back to 0.
            if (averageIndex == averageArraySize)
                averageIndex = 0;
            averageArray[averageIndex] = imgAvg;
            averageIndex++;

            if (newType != currentState) {
                currentState = newType;
            
            }


            endTime = System.currentTimeMillis();
            totalTimeInSecs = (endTime - startTime) / 1000d;
            // At the end of a span the beat count becomes a per-minute rate, e.g. 12 beats in 10.2
            // s give 12 / 10.2 × 60 = 70.6, cast down to 70.
            if (totalTimeInSecs >= PHOTO_TIMESPAN) {
                double bpsTmp = (beats / totalTimeInSecs);
                int dpm = (int) (bpsTmp * 60d);
                // add to beats array
                if (beatsIndex == beatsArraySize)
                    beatsIndex = 0;
                // Zero rates are skipped, so before three spans complete only filled slots count:
                // {70, 74, 0} gives 144 / 2 = 72.
                beatsArray[beatsIndex] = dpm;
                beatsIndex++;

                // calculate average
                int beatsArrayAvg = 0;
                int beatsArrayCnt = 0;
                for (int i = 0; i < beatsArray.length; i++) {
                    if (beatsArray[i] > 0) {
                        beatsArrayAvg += beatsArray[i];
                        beatsArrayCnt++;
                    }
                }
                int beatsAvg = (beatsArrayCnt > 0) ? (beatsArrayAvg / beatsArrayCnt) : 0;
                                
                beatRateText.setText(String.valueOf(beatsAvg));
                // currentPhoto is set by run() before each slide, so the averaged rate is recorded
                // on the slide just measured.
                currentPhoto.setAvgBeat(beatsAvg);
                
                
                // A new span starts at once: time, beat count and failed colour samples all
                // restart from zero.
                startTime = System.currentTimeMillis();
                beats = 0;
                failGreenCnt = 0;
                                                                
                // Ends the slide when run() is waiting for it. measurementFailed is cleared
                // because this span completed, the notify ends the worker's timed wait early, and
                // the countdown is reset for the next slide.
                if (waitForNext)
                {
                	waitForNext = false;
                	measurementFailed = false;
                	synchronized(waitForNextObject)
	                {
	                	waitForNextObject.notify();	
	                }
                	timeCounter = PHOTO_TIMESPAN;
                }
                
            }
            processing.set(false);
        }
    	}
    	else
    	{
             // Outside an active measurement each frame moves startTime forward and zeroes beats,
             // so the next span is timed from the moment measuring resumes; measurementFailed
             // makes run() repeat the slide unless a later span completes first.
             startTime = System.currentTimeMillis();
             beats = 0;
             processing.set(false);               
             timeCounter = PHOTO_TIMESPAN;  
             measurementFailed = true;
             failGreenCnt = 0;
    	}    
    }};
	/**
	 * Set when frames arrive outside an active span and cleared when a span completes; run()
	 * advances index only while it is false.
	 */
	private static boolean measurementFailed = false;
	
	private static Object waitObject = new Object();
	/**
	 * Set by run() when it shows the pause panel and by onSaveInstanceState. While true no frame
	 * is measured and run() waits on pauseWaitObject; the resume and Start handlers clear it.
	 */
	private static boolean pause = false;
	private static PhotoSelection currentPhoto = null;
	/**
	 * Seconds left on the slide countdown; run() decrements it about once a second and the
	 * callback resets it at each span end.
	 */
	private static int timeCounter = PHOTO_TIMESPAN;
	/**
	 * While true, run() keeps waiting on the current slide. The callback clears it at span end,
	 * and run() sets it again before the next slide; waitForNextObject is the monitor both use.
	 */
	private static boolean waitForNext = true;
	private static Object waitForNextObject = new Object();
	/**
	 * Set only inside stopThread, so that the interrupted waits in run() return instead of
	 * looping.
	 */
	private static boolean abort = false;
	private static boolean currPhotoRestarted = false;
	/**
	 * Pauses shown so far in this screen; run() allows at most two.
	 */
	private static int resumeCnt = 0;
	private static boolean advertShown = false;

	/**
	 * Timer for the 3-second countdown after Start; startCounter holds the seconds left.
	 */
	private Timer startTimer = null;

	private int startCounter = 3;

	private TextView countDownText = null;
	private TextView slideCounter = null;
	private TextView startCountDownText = null;
	private TPGButton startButton = null;
	private TextView continueCountDownText = null;
	private TPGButton continueAfterAdButton = null;
	private ImageView heartImage = null;
	private TPGButton pickPhotoButton = null;
	/**
	 * Front-camera controller used only to take the user's photo; it is separate from the static
	 * measurement camera.
	 */
	private CameraController cameraController = null;
	/**
	 * Set before the gallery opens, so onSaveInstanceState then saves only a gallery flag and not
	 * the slide list.
	 */
	private boolean isGallerySelectionPause = false;
	private InterstitialAd interstitialAd = null;
	private boolean fromReminder = false;
	
	private View headerPanel = null;
	private View headerTitle = null;
	private View blinkText;
	private ImageButton imageFaceBookShare;
	private ImageButton imageRestart;
	private View imageFaceBookShareFrame;
	private View imageRestartFrame;
	private ImageButton calcButton = null;
	/**
	 * Share state: shotBmp holds the screenshot shown in fbShareDialog and posted by the Post
	 * button.
	 */
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;  
	private Bitmap shotBmp = null;
	private View fbShareDialog = null;
	private Button postButton = null;
	private Button cancelButton = null;
	private ImageView previewImage = null;
	private TextView previewText = null;
	private ProgressBar progressBar = null;
	
	/**
	 * Score shown to the user, -1 while none exists; returned to the caller on back and saved by
	 * storeResult.
	 */
	private int finalValue = -1;
	/**
	 * Step of the count-up animation in endTest, running from 1 to 31.
	 */
	private int animCounter = 0;
	/**
	 * Held from a snapshot tap until onPhotoTaken clears it, so repeated taps start only one
	 * takePicture.
	 */
	private AtomicBoolean isTakingPhoto = new AtomicBoolean(false);

	private SharedPreferences prefs;

	private AdView bottomAd = null;
	private AdView bigAd = null;

	private PhotoSelection selectedProfile = null;
	private PhotoSelection ownProfile = null;

	/**
	 * Keeps initCamera from opening the camera twice; cleared whenever the camera is released.
	 */
	private boolean cameraInited = false;

	private String selectedUserId = null;

	
	/**
	 * Slides in show order; index is the slide run() measures next, and both are saved in
	 * onSaveInstanceState.
	 */
	private PhotoSelection[] testPhotos = null;
	/**
	 * Holder of the measurement surface and the callback attached to it; endTest detaches the
	 * callback and drops both.
	 */
	private SurfaceHolder surface_holder = null;
	private Callback sh_callback = null;
	private int index = 0;
	private ImageSwitcher imageSwitcher = null;
	private Thread runThread = null;

	/**
	 * Screen size read in onCreate and passed to Helpers.startBeat.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * Seconds left before the resume button enables on the pause panel.
	 */
	private int continueTimerCounter = 5;

	private Timer continueTimer = null;

	/**
	 * Monitor run() waits on while paused; the resume button and the Start restart path notify it.
	 */
	private Object pauseWaitObject = new Object();

	/**
	 * Path of the user's photo. It keys the per-photo score and is saved as part of the last
	 * result.
	 */
	private String selectedPhotoPath = null;



	@Override
	protected void onDestroy() {
	    // stopThread joins the worker here, so run() has returned before the views are unbound.
	    if (bottomAd != null)
	    	bottomAd.destroy(); 
	    if (bigAd != null)
	    	bigAd.destroy(); 		
	    stopThread();
		Helpers.unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		if (bottomAd != null) 
			bottomAd.resume();
		if (bigAd != null) 
			bigAd.resume();
		
		// The interstitial is set to null after it closes in run(), so a new one is requested only
		// once the last one was used.
		if (interstitialAd == null)
			interstitialAd = Helpers.requestInterstitialAd(this);	
		
		super.onResume();
		
		// Keeps the screen on during measurement; disableHeartMeasurement clears the flag on
		// pause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (Build.VERSION.SDK_INT < 11)
		{
			Helpers.fixScaleXY(this, R.id.startButton, 0.6f, 0.6f);
			Helpers.fixScaleXY(this, R.id.continueAfterAdButton, 0.6f, 0.6f);
		}		

		if (Helpers.checkIfFirstTime(prefs, "instructionTest"))
			Helpers.showAnimatedMessage(this, R.id.instructionTest);
		
	}
	
	/**
	 * Runs on the UI thread: shows the measurement surface and attaches a new SurfaceHolder
	 * callback. When initCamera is true it opens the camera at once and starts the preview 250 ms
	 * later from a Timer thread; otherwise the camera opens when the surface is created.
	 */
	private void initHeartBeatMeter(boolean initCamera) {
		runOnUiThread(new Runnable() {
	        
	        @Override
			public void run() {
			    SurfaceView surfaceView = (SurfaceView) findViewById(R.id.cameraSurfaceView);
			    surfaceView.setVisibility(View.VISIBLE); 
			    // The holder is fetched once and kept until endTest clears it; push buffers are
			    // required for a camera preview surface on old API levels.
			    if (surface_holder == null) {
			    	surface_holder = surfaceView.getHolder();
			    	//noinspection deprecation
	                surface_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	            }
			    sh_callback = surfaceCallback();			    
			    surface_holder.addCallback(sh_callback);
			    if (initCamera)
			    {				    
				    initCamera(surface_holder);
				    
				    (new Timer()).schedule(new TimerTask() {
						
						@Override
						public void run() {
							if (camera != null)
							{
								camera.startPreview();
							}
						}
					}, 250);
			    }
	       }});

	}

	@Override
	protected void onPause() {
		if (bottomAd != null) 
			bottomAd.pause();
		if (bigAd != null) 
			bigAd.pause();
		super.onPause();
		disableHeartMeasurement();
				
	}

	/**
	 * Releases the measurement camera and sets released, so a frame still being handled returns
	 * early; clearing cameraInited lets the next surfaceCreated reopen the camera.
	 */
	private void disableHeartMeasurement() {
		cameraInited = false;
		
		if (camera != null)
		{
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			
			released = true;
			camera = null;
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Setting pause stops measurement before the activity may be torn down.
		pause = true;
		if (isGallerySelectionPause)
		{
			outState.putBoolean("gallery", true);
		}
		else
		{
			// Saves the slide list and position as test0 to testN-1, e.g. keys test0 to test3 for
			// four slides, for onCreate or onRestoreInstanceState to rebuild.
			outState.putBoolean("restart", true);
			outState.putInt("index", index);
			outState.putInt("testCount", testPhotos.length);
			for(int i=0; i<testPhotos.length;i++)
				outState.putBundle("test" + String.valueOf(i), testPhotos[i].asBundle());
		}		
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		Log.i("SYVENO","onRestoreInstanceState called!");
		// Rebuilds the same slide list and index that onCreate restores, then clears the bundle; a
		// gallery flag instead keeps the start panel hidden while the chooser result is pending.
		if (savedInstanceState != null && savedInstanceState.getBoolean("restart")) {							
			startButton.setText(getString(R.string.resume));
			
			// restore settings
			index = savedInstanceState.getInt("index");
			selectedUserId = savedInstanceState.getString("selectedUserId");
			int testCnt = savedInstanceState.getInt("testCount");
			testPhotos = new PhotoSelection[testCnt];
			for(int i=0; i<testCnt;i++)
				testPhotos[i] = new PhotoSelection(savedInstanceState.getBundle("test" + String.valueOf(i)));
			savedInstanceState.clear();
		} 
		else if (savedInstanceState != null && savedInstanceState.getBoolean("gallery")) {
			final View initPanel = findViewById(R.id.initPanel);
			initPanel.setVisibility(View.INVISIBLE);				
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Picks one random photo from each stock group; with an own photo path it builds four slides
	 * and puts the own photo at slot 0, 1 or 2.
	 */
	private void selectTestPhotos(String ownPhotoPath)
	{
		if (ownPhotoPath != null)
		{
			testPhotos = new PhotoSelection[4];
			Random rand = new Random();
			testPhotos[0] = new PhotoSelection(photosGroup1[rand.nextInt(photosGroup1.length)]);
			testPhotos[1] = new PhotoSelection(photosGroup2[rand.nextInt(photosGroup2.length)]);
			testPhotos[2] = new PhotoSelection(photosGroup3[rand.nextInt(photosGroup3.length)]);
			// shift the photos up and insert the own photo at a random position
			int pIdx = rand.nextInt(3);
			// The stock photos after pIdx move up one slot. For pIdx 1: i=3 copies slot 2, i=2
			// copies slot 1, and i=1 takes the own photo, giving group1, own, group2, group3. pIdx
			// never reaches 3, so the own photo is never last.
			for(int i=3;i>=0;i--) {
				if (i == pIdx)
				{
					testPhotos[pIdx] = new PhotoSelection(ownPhotoPath);
					break;
				}
				testPhotos[i] = testPhotos[i-1];
			}
		}
		else
		{		
			testPhotos = new PhotoSelection[TEST_PHOTOS_COUNT];
			Random rand = new Random();
			testPhotos[0] = new PhotoSelection(photosGroup1[rand.nextInt(photosGroup1.length)]);
			testPhotos[1] = new PhotoSelection(photosGroup2[rand.nextInt(photosGroup2.length)]);
			testPhotos[2] = new PhotoSelection(photosGroup3[rand.nextInt(photosGroup3.length)]);
		}
	}

    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.heart_test_activity);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Helpers.setFont(this, new int[] { R.id.titleText, R.id.countDownText,
				R.id.slideCounter, R.id.resultCalcTextBlinking, R.id.resultCalcText, R.id.startCountDownText,
				R.id.pauseAdsText, R.id.continueCountDownText }, getString(R.string.title_font));

		Typeface typeface = Typeface.createFromAsset(getAssets(),
				getString(R.string.title_font));

		// resumeCnt is static, so it is reset here to allow two pauses again in this screen.
		resumeCnt = 0;
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();		
		// Display.getSize does not exist before API 13 and throws NoSuchMethodError there, so the
		// older getters are used instead.
		try
		{
			display.getSize(size);
			width = size.x;
			height = size.y;
		}
		catch (NoSuchMethodError ex)
		{
			width = display.getWidth();
			height = display.getHeight();			
		}
				
		if (getIntent() != null && getIntent().hasExtra("fromReminder")) {
			fromReminder = getIntent().getBooleanExtra("fromReminder", false);
												
		}
		
		// The SDK is initialized before the share dialog and its callback manager are created.
		FacebookSdk.sdkInitialize(getApplicationContext());       
		
		callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Only an error is reported to the user; success and cancel do nothing.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
 			
 			@Override
 			public void onSuccess(Result result) {
 				
 			}
 			
 			@Override
 			public void onError(FacebookException error) {
 				HeartTestActivity.this.runOnUiThread(new Runnable() {
 		        	@Override
 					public void run() {
 				        Toast.makeText(getApplicationContext(),			    
 							    "You need to install Facebook App to post!", 
 							    Toast.LENGTH_LONG).show();
 		        	}
 		        });												
 			}
 			
 			@Override
 			public void onCancel() {
 				
 			}
 		});        

		imageSwitcher = (ImageSwitcher) findViewById(R.id.imageSlideShow);

		// Each view the switcher creates fills the frame, is center-cropped and has a black
		// background; the empty BitmapDrawable leaves the first slide blank.
		imageSwitcher.setFactory(new ViewFactory() {

			@Override
			public View makeView() {

				ImageView myView = new ImageView(getApplicationContext());
				myView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				myView.setLayoutParams(new ImageSwitcher.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				myView.setBackgroundColor(0xff000000);
				return myView;
			}
		});
		imageSwitcher.setImageDrawable(new BitmapDrawable(getResources()));

		
		startButton = (TPGButton) findViewById(R.id.startButton);
		startButton.setCustomTypeface(typeface);
		startButton.setText(R.string.start);		
	
		// Matches onRestoreInstanceState: Start reads resume and the slides come back from the
		// bundle. Without saved state three stock slides are picked and Start stays disabled until
		// a photo is chosen.
		if (savedInstanceState != null && savedInstanceState.getBoolean("restart")) {							
			startButton.setText(R.string.resume);
			index = savedInstanceState.getInt("index");
			int testCnt = savedInstanceState.getInt("testCount");
			testPhotos = new PhotoSelection[testCnt];
			for(int i=0; i<testCnt;i++)
				testPhotos[i] = new PhotoSelection(savedInstanceState.getBundle("test" + String.valueOf(i)));	
			savedInstanceState.clear();
		} 
		else
		{
			startButton.setEnabled(false);
			selectTestPhotos(null);
		}

		countDownText = (TextView) findViewById(R.id.countDownText);
		continueCountDownText = (TextView) findViewById(R.id.continueCountDownText);
		
		slideCounter = (TextView) findViewById(R.id.slideCounter);
		slideCounter.setVisibility(View.INVISIBLE);
				
		// With 4 slides and index 1 this reads "3 to go"; at the last index it reads last_one
		// instead.
		slideCounter.setText(String.valueOf(testPhotos.length - index) + " " + getString(R.string.to_go));
		if (index == (testPhotos.length -1))
			slideCounter.setText(R.string.last_one);				
		
		beatRateText = (TextView) findViewById(R.id.beatRateText);
		statusText = (TextView) findViewById(R.id.statusText);
		startCountDownText = (TextView) findViewById(R.id.startCountDownText);
		
		waitForNext = true;
		// Start runs a 3-second countdown on a Timer, posting each tick to the UI thread. At 0 it
		// hides the start panel and starts run(); if a worker already runs, it is stopped first,
		// the span restarted and any pause waiter released, and a new worker starts.
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
							
				imageSwitcher.clearAnimation();				

				// A second tap cancels the earlier countdown, so only one Timer ticks.
				if (startTimer != null)
					startTimer.cancel();
				startTimer = new Timer();

				startCounter = 3;

				startCountDownText.setText("\n\n\n"
						+ String.valueOf(startCounter) + " s...");
				startTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								pickPhotoButton.setEnabled(false);
								startButton.setEnabled(false);
								startCountDownText.setText("\n\n\n"
										+ String.valueOf(--startCounter) + " s...");
								// Ticks go 3, 2, 1, 0; at 0 the timer cancels itself from inside
								// its own tick.
								if (startCounter == 0) {
									
									startTimer.cancel();
									View initPanel = findViewById(R.id.initPanel);
									initPanel.clearAnimation();
									initPanel.setVisibility(View.GONE);
									
									imageSwitcher.setVisibility(View.VISIBLE);
									
									if (advertShown)
									{
										advertShown = false;
										index++;
									}
									
									if (!started) {										
										pause = false;
										waitForNext = true;
										runThread = new Thread(HeartTestActivity.this);
										runThread.start();
										
									}
									else
									{
										// restart the running test thread
										stopThread();
										startTime = System.currentTimeMillis();
										measurementFailed = false;
										failGreenCnt = 0;
										
										pause = false;
														
										synchronized (pauseWaitObject)
										{
											pauseWaitObject.notify();
										}
										
										waitForNext = true;
										runThread = new Thread(HeartTestActivity.this);
										runThread.start();
										
									}
								}
							}
						});

					}
				}, 1000L, 1000L);
				
			}

		});
		
		// Disables Start on the saved-state path too; enableStartButton turns it on after a photo
		// is chosen.
		startButton.setEnabled(false);
		
		continueAfterAdButton = (TPGButton) findViewById(R.id.continueAfterAdButton);
		continueAfterAdButton.setCustomTypeface(typeface);
		continueAfterAdButton.setText(R.string.resume);
		// Hides the ads panel, lets frames be measured again and wakes run() waiting on
		// pauseWaitObject.
		continueAfterAdButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RelativeLayout adsPanel = (RelativeLayout) findViewById(R.id.adsPanel);
				adsPanel.setVisibility(View.GONE);
				
				pause =false;
				waitForNext = true;
								
				synchronized (pauseWaitObject)
				{
					pauseWaitObject.notify();
				}
				
			}
		});
		
		
		heartImage = (ImageView) findViewById(R.id.heartImage);

		context = this;
				
		createCalled = true;		

		bottomAd = Helpers.InitAds(this, R.id.ad_heart_view);
		bigAd = Helpers.InitAds(this, R.id.big_ad_test_view);	
		
		interstitialAd = Helpers.requestInterstitialAd(this);
		
			
		pickPhotoButton = (TPGButton) findViewById(R.id.pickPhotoButton);
		pickPhotoButton.setText(R.string.heart_select_photo);
		pickPhotoButton.setCustomTypeface(typeface);
		pickPhotoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the pick button opens the context menu registered for it below.
				openContextMenu(v);								
			}
		});
		
		registerForContextMenu(pickPhotoButton);
		
		blinkText = findViewById(R.id.resultCalcTextBlinking);
		imageFaceBookShare = (ImageButton) findViewById(R.id.resultFaceBookShare);
		imageFaceBookShareFrame = findViewById(R.id.resultFaceBookShareFrame);
		imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
		imageRestart = (ImageButton) findViewById(R.id.resultRestart);
		imageRestartFrame = findViewById(R.id.resultRestartFrame);
		imageRestartFrame.setVisibility(View.INVISIBLE);
		calcButton = (ImageButton) findViewById(R.id.resultCalcResultButton);
		calcButton.setEnabled(false);		
		
		fbShareDialog = findViewById(R.id.facebook_share_dialog);
		fbShareDialog.setVisibility(View.GONE);
		
		imageFaceBookShare.setOnClickListener(new OnClickListener() {		
			
			@Override
			public void onClick(View v) {
				// Builds the caption from finalValue and its result text, then screenshots the
				// content view and shows both in the in-layout preview dialog.
				previewText.setText(getString(R.string.heart_publish_text) + " " + finalValue + "%\n" +
		    			getString(R.string.this_means) + ": " +
		    	        getString(Helpers.getResultText(finalValue)));
														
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
		postButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the screenshot and caption through the share dialog when it can show photo
				// content, otherwise shows a toast; the preview dialog closes either way.
				SharePhoto photo = new SharePhoto.Builder()
				    .setBitmap(shotBmp)
				    .setCaption(previewText.getText().toString() + "\n\n" + getString(R.string.facebook_feed_promo_text))
				    .build();

				SharePhotoContent content = new SharePhotoContent.Builder()
				    .addPhoto(photo)
				    .build();

				if (ShareDialog.canShow(SharePhotoContent.class)) {
					shareDialog.show(HeartTestActivity.this, content);
				}
				else
				{
					HeartTestActivity.this.runOnUiThread(new Runnable() {
			        	@Override
						public void run() {
					        Toast.makeText(
		                            getApplicationContext(),
		                            "You need to install Facebook App to post!",
		                            Toast.LENGTH_LONG).show();

			        	}
					});

				}
				fbShareDialog.setVisibility(View.GONE);
			}
		});
		
		cancelButton = (Button) findViewById(R.id.facebook_share_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fbShareDialog.setVisibility(View.GONE);				
			}
		});
		
		
		// Returns the screen to its start state: hides every result view and clears its animation,
		// shows the start panel and picker, sets finalValue to -1 and removes the stored last
		// result.
		imageRestart.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				blinkText.clearAnimation();
				blinkText.setVisibility(View.INVISIBLE);
				imageFaceBookShareFrame.clearAnimation();
				imageFaceBookShareFrame.setVisibility(View.INVISIBLE);
				imageRestartFrame.clearAnimation();
				imageRestartFrame.setVisibility(View.INVISIBLE);
				slideCounter.clearAnimation();
				slideCounter.setVisibility(View.INVISIBLE);
				TextView resultText = (TextView)findViewById(R.id.resultCalcText);
				resultText.clearAnimation();
				resultText.setVisibility(View.INVISIBLE);				
				calcButton.clearAnimation();
				calcButton.setEnabled(false);
				calcButton.setClickable(true);				
				View calcView = findViewById(R.id.result_calc_icon);
				calcView.clearAnimation();
				calcView.setVisibility(View.VISIBLE);
				View initPanel = findViewById(R.id.initPanel);
				initPanel.clearAnimation();
				initPanel.setVisibility(View.VISIBLE);
				imageSwitcher.clearAnimation();
				imageSwitcher.setVisibility(View.INVISIBLE);
				ImageView previewView = (ImageView)findViewById(R.id.heartPreviewImage);
				previewView.clearAnimation();
				previewView.setVisibility(View.INVISIBLE);
				startCountDownText.setText(R.string.select_his_hers_photo);
				pickPhotoButton.setEnabled(true);
				
				Helpers.stopBeat(HeartTestActivity.this, R.id.testBeatTop, R.id.testBeatTopNext);
				
				headerPanel.clearAnimation();
				headerPanel.setVisibility(View.INVISIBLE);
				headerTitle.clearAnimation();
				headerTitle.setVisibility(View.VISIBLE);
															
				finalValue = -1;
				
				// clear results
				clearResult(HeartTestActivity.this.prefs);

			}
		});
		
		headerPanel = findViewById(R.id.testHeader);		
		headerPanel.setVisibility(View.INVISIBLE);		
		
		headerTitle = findViewById(R.id.titleText);
		
		heartImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Helpers.showAnimatedMessage(HeartTestActivity.this, R.id.instructionTest);				
			}
		});
								
		// If a last result is stored, it is shown in place of the start panel.
		restoreResult();		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenuInfo menuInfo) {		
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.select_photo_source);
		menu.add(0, FROM_CAMERA, 0, R.string.from_camera);
		menu.add(0, FROM_GALLERY, 0, R.string.from_gallery);	
	}
	
	/**
	 * Releases the snapshot controller; an exception during release is ignored and the controller
	 * is still dropped.
	 */
	private void disableCamera() {
		if (cameraController != null)
		{
			try {
				cameraController.releaseCamera();			
			}
			catch (Exception ex)
			{
				
			}			
			cameraController = null;
		}
	}
	   
	   @Override
	   public boolean onContextItemSelected(MenuItem item) {
		     	   
		  // Any snapshot preview is stopped and the start panel hidden before either source opens;
		  // onActivityResult shows the panel again on cancel.
		  disableCamera();
				
		  View imagePreview = findViewById(R.id.heartPreviewImage);
		  imagePreview.clearAnimation();
		  imagePreview.setVisibility(View.INVISIBLE);
				
		  final View initPanel = findViewById(R.id.initPanel);
		  initPanel.setVisibility(View.INVISIBLE);	
		  if (item.getItemId() == FROM_GALLERY)
		  {
			  
			  isGallerySelectionPause = true;
					  
			  Intent intent = new Intent();
			  intent.setType("image/*");
			  intent.setAction(Intent.ACTION_GET_CONTENT);
			  startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
		  }
		  else if (item.getItemId() == FROM_CAMERA) {
			  
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			  {
		        	if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)				
			        {
						  initCamSnapshot();
			        }
					else
					{
						// When the system would not show a rationale, the app's own dialog
						// explains first and requests the permission only on OK; the early return
						// skips the direct request below.
						if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) 
						{
							showMessageOKCancel(getString(R.string.camera_access_request),
					                new DialogInterface.OnClickListener() {
					                    @Override
					                    public void onClick(DialogInterface dialog, int which) {
					                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	
					                    	   requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_SNAPSHOT);
					                        }
					                    }
					                }, null);	  				
							return super.onContextItemSelected(item);
						}
						requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_SNAPSHOT);									
		
					}
			  }
			  else
			  {
				  	initCamSnapshot();				 
			  }				  		  
				  
		}
	
				  		       
		  return super.onContextItemSelected(item); 
	   }
	   
	   @Override
	   public void onRequestPermissionsResult(int requestCode,
	                                          String permissions[], int[] grantResults) {
	       // A granted snapshot request opens the front camera, and a granted heart request starts
	       // measurement. A refused heart request puts back the photo prompt and disables Start.
	       switch (requestCode) {
	    	   case REQUEST_PERMISSION_CAMERA_SNAPSHOT:
	    	   {
	    		   // An empty grantResults, as after a cancelled request, counts as refused.
	    		   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	      	       {
		    		   initCamSnapshot();
	      	       }
	      	       else
	      	       {
	      	    	   Toast.makeText(this, R.string.camera_permission_fail, Toast.LENGTH_LONG).show();
	      	       }
	    		   break;
	    	   }
	    	   case REQUEST_PERMISSION_CAMERA_HEART:
	    	   {
	    		   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	      	       {
		    		   initHeartBeatMeter(true);
	      	       }
	      	       else
	      	       {
	      	    	   	startCountDownText.setText(R.string.select_his_hers_photo);
	      	    	   	startButton.setEnabled(false);
	      	    	   Toast.makeText(this, R.string.camera_permission_fail, Toast.LENGTH_LONG).show();
	      	       }
	    		   break;
	    	   }
	           default:
	           {
	        	   super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	   break;
	           }
	       }
	   }
	   
	   private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
	        // OK runs okListener; Cancel only dismisses the dialog.
	        new AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok, okListener)
	            
	            .setNegativeButton(android.R.string.cancel, null)
	            .create()
	            .show();
	    }

	/**
	 * Shows the snapshot surface and opens the front camera through CameraController; a tap on the
	 * surface takes one picture, delivered to onPhotoTaken.
	 */
	private void initCamSnapshot() {
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.heartPhotoPreview);
		surfaceView.setVisibility(View.VISIBLE);
		
		cameraController = new CameraController(this, surfaceView, Camera.CameraInfo.CAMERA_FACING_FRONT);			

		cameraController.getCameraInstance();
		
		surfaceView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				if (cameraController != null)
				{
					if (isTakingPhoto.compareAndSet(false, true))
					{
						cameraController.takePicture(HeartTestActivity.this);
					}
				}
			}
		});
	}

	/**
	 * Ties the measurement camera to its surface: creation opens it, which does nothing if it is
	 * already open; a change restarts the preview; destruction detaches this callback and releases
	 * the camera.
	 */
	SurfaceHolder.Callback surfaceCallback(){

		SurfaceHolder.Callback callback=new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

               holder.removeCallback(this);
    		   if (camera != null) {
    			   camera.stopPreview();
                   camera.setPreviewCallback(null);
                   camera.release();
                   camera = null;
               }
    			           
               // Only written here, in the instance state, and in onCreate.
               createCalled = false;

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            	initCamera(holder);

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
            			
            	if (camera != null)
                	camera.startPreview();
            }

    	};
    	return callback;

    }

    /**
     * Opens the default camera once per cameraInited cycle, turns the torch on where a flash
     * exists and picks the smallest preview size. It then resets startTime and attaches the
     * preview callback; a failure during setup releases the camera and sets released.
     */
    private void initCamera(SurfaceHolder holder) {

    	if (!cameraInited)
    	{
        released = false;
        cameraInited = true;

        // Camera.open() returns null on devices without a back-facing camera and throws when
        // another app holds the camera. Both cases only show a toast.
        try {
        	camera = Camera.open();
        } catch (RuntimeException e) {
        	camera = null;
        }

        if (camera == null)
		{
			runOnUiThread(new Runnable() {
	        	@Override
				public void run() {
					Toast.makeText(
							HeartTestActivity.this,
							getString(R.string.missing_camera),
							Toast.LENGTH_LONG).show();
	
	        }
			});
		}
		else {

			// Rotates only the on-screen preview for portrait; preview frame data keep the
			// sensor's orientation.
			camera.setDisplayOrientation(90);          	
			
			Camera.Parameters params = camera.getParameters();
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}

			int[] range = new int[2];
			params.getPreviewFpsRange(range);						
			
			Camera.Size size = params.getPreviewSize();			        
			// Searches sizes no larger than the current default, so frame buffers stay as small as
			// the device allows.
			size = getSmallestPreviewSize(size.width, size.height, params);
			
			params.setPreviewSize(size.width, size.height);

			
			try
			{															
			    camera.setParameters(params);
			            	
	            // startTime is set before the callback is attached, so the first span is timed
	            // from camera setup.
	            startTime = System.currentTimeMillis();
	    		camera.setPreviewDisplay(holder);				    		
	            camera.setPreviewCallback(previewCallback);
	            
			}
			catch (Exception ex)
			{
				camera.setPreviewCallback(null);
				camera.release();
				
				released = true;
				camera = null;
				
			}
		}
		}

    }
    
    /**
     * Returns the supported size with the smallest area that fits within width by height, e.g.
     * with a 640x480 limit and 1280x720, 640x480, 320x240, 176x144 supported it returns 176x144.
     * Ties keep the size listed first, and it returns null if none fits.
     */
    private static Camera.Size getSmallestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result=null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width<=width && size.height<=height) {
                if (result==null) {
                    result=size;
                } else {
                    int resultArea=result.width*result.height;
                    int newArea=size.width*size.height;

                    if (newArea<resultArea) result=size;
                }
            }
        }

        return(result);
    }
    
    public static STATE getCurrent()
    {
    	return currentState;
    }
    
    /**
     * Stops run() by setting abort, interrupting and joining it, and clears abort afterwards so
     * the next worker starts clean. It does nothing unless started is true, and it blocks the
     * caller until the worker returns.
     */
    private void stopThread() {
    	if (started)
    	{    			
	    	if (runThread != null)
	    	{
		    	abort = true;
		    	runThread.interrupt();
		    	try {
					runThread.join();
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
		    	runThread = null;		    	
		    	abort = false;
	    	}
	    	
	    	runThread = null;
    	}
    }

    /**
     * Called on the UI thread after the last slide. It releases the camera and resets index for
     * the next test, then plays the result: a 3 s shrink of the calc icon, a blinking text, and
     * 1.5 s later a score counted up over 30 steps of 100 ms, after which the result text and
     * share and restart buttons fade in.
     */
    private void endTest() {
			// Done reset counter
			index = 0;    			

			if (camera != null)
			{					
				camera.stopPreview();
				camera.setPreviewCallback(null);		
				
				if (surface_holder != null)
				{
					surface_holder.removeCallback(sh_callback);
					surface_holder = null;
				}
				camera.release();
				camera = null;
				
				cameraInited = false;
				released = true;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {				
					e.printStackTrace();
				}
			}
							
			heartImage.clearAnimation();
			View cameraSurfaceView = findViewById(R.id.cameraSurfaceView);
			cameraSurfaceView.setVisibility(View.INVISIBLE);
			countDownText.setVisibility(View.INVISIBLE);
			
			final TextView resultText = (TextView)findViewById(R.id.resultCalcText);
			resultText.clearAnimation();
			resultText.setVisibility(View.INVISIBLE);
								
						
			slideCounter.clearAnimation();
			slideCounter.setVisibility(View.INVISIBLE);
			calcButton.setEnabled(true);
			calcButton.setClickable(false);
			
			ScaleAnimation shrinkAnim = new ScaleAnimation(1f, 0f, 1f, 0f, 
			        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
			        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			shrinkAnim.setFillAfter(true);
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
					final Animation blinkingAnim = AnimationUtils.loadAnimation(HeartTestActivity.this, R.anim.anim_blink);
					
					// delay 1.5s - show results
					(new Timer()).schedule(new TimerTask() {								
						
						@Override
						public void run() {							
							runOnUiThread(new Runnable() {																								
									@Override
									public void run() {
										// Key is HEART_PREF_KEY plus the absolute hash of the
										// photo path, or the bare key without a photo; a given
										// path always hashes to the same entry.
										int initVal = prefs.getInt(HEART_PREF_KEY + (selectedPhotoPath != null ? Math.abs(selectedPhotoPath.hashCode()) : ""), -1);

										
								    	// init value with randomized using gaussian normal distribution   
								    	if (initVal == -1)
								    	{
									    	Random rand = new Random();
		
									    	// First score for a key: normal around 70 with spread
									    	// 15, plus nextInt(6) - 2, which is -2 to 3, e.g. a
									    	// draw of 0.4 gives 76, plus 3 gives 79.
									    	initVal = (int)(70 + (rand.nextGaussian() * 15));					    	
									    	
									    	initVal += rand.nextInt(6) - 2;
								    	}	
								    	else
								    	{
								    		// A repeat score drifts from the stored one by a
								    		// normal draw with spread 2, truncated toward zero,
								    		// e.g. 79 - 1.3 = 77.7 becomes 77.
								    		initVal = (int)(initVal + (new Random().nextGaussian() * 2));
								    	}
							    		// Clamped to 0..100 before storing, e.g. a draw of 120 is
							    		// stored as 100.
							    		initVal = Math.max(0, Math.min(100, initVal));
							    		
							    		SharedPreferences.Editor editor = prefs.edit();				    		
							    		editor.putInt(HEART_PREF_KEY + (selectedPhotoPath != null ? Math.abs(selectedPhotoPath.hashCode()) : ""), initVal);
								        editor.commit();
								        
										final TextView heartText = (TextView)findViewById(R.id.resultCalcText);
										
										
																									
										finalValue = initVal;
										heartText.setText(String.valueOf(finalValue));
										blinkText.clearAnimation();
										blinkText.setVisibility(View.INVISIBLE);
										
										ScaleAnimation growAnim = new ScaleAnimation(0f, 1f, 0f, 1f, 
												        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
												        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
														growAnim.setFillAfter(true);
														growAnim.setFillEnabled(true);
														growAnim.setDuration(3000);
														growAnim.setRepeatCount(0);
										
										calcButton.setAnimation(growAnim);			
										calcButton.startAnimation(growAnim);
										
										growAnim = new ScaleAnimation(0f, 1f, 0f, 1f, 
										        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
										        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
												growAnim.setFillAfter(true);
												growAnim.setFillEnabled(true);
												growAnim.setDuration(3000);
												growAnim.setRepeatCount(0);
												
										resultText.setAnimation(growAnim);
										resultText.startAnimation(growAnim);								
																														
										animCounter = 1;
										final Timer resultTimer = new Timer();
										resultTimer.schedule(new TimerTask() {
																		
											@Override
											public void run() {												
												HeartTestActivity.this.runOnUiThread(new Runnable() {
														
														@Override
														public void run() {																
																// Integer count-up: finalValue × step / 30. For 72:
																// step 1 shows 2, step 15 shows 36, step 30 shows
																// 72; after step 30 the counter is 31 and the timer
																// stops.
																int val = finalValue * animCounter++ / 30;
																val = Math.min(val, finalValue);
															
																resultText.setText(String.valueOf(val));
																if (animCounter > 30)
																{
																	resultTimer.cancel();																																
																	AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
																	fadeIn.setDuration(2500); 
																	fadeIn.setInterpolator(new DecelerateInterpolator());  
																	fadeIn.setRepeatCount(0);
																	fadeIn.setFillAfter(true);												
																				
																	slideCounter.setText(getString(Helpers.getResultText(finalValue)).replace(" ", "\n"));																								
																	slideCounter.setAnimation(fadeIn);																																				
																	slideCounter.startAnimation(fadeIn);
																	
																	final AlphaAnimation fadeIn2 = new AlphaAnimation(0.0f , 1.0f ) ;
																	fadeIn2.setDuration(2500); 
																	fadeIn2.setStartOffset(2500);
																	fadeIn2.setInterpolator(new DecelerateInterpolator());  
																	fadeIn2.setRepeatCount(0);
																	fadeIn2.setFillAfter(true);
																	imageFaceBookShareFrame.setAnimation(fadeIn2);																																				
																	imageFaceBookShareFrame.startAnimation(fadeIn2);
																	imageRestartFrame.setAnimation(fadeIn2);																																				
																	imageRestartFrame.startAnimation(fadeIn2);
																	
																	// With an own photo, the image is decoded, rotated
																	// by the angle Helpers.readOrientation gives and
																	// faded in over the result.
																	if (selectedPhotoPath != null)
																	{																																										
																		ImageView previewView = (ImageView)findViewById(R.id.heartPreviewImage);																					
																					
																		BitmapFactory.Options opt = Helpers.getOptimalBitmapOptions(selectedPhotoPath, 400);
																		Bitmap bmp = BitmapFactory.decodeFile(selectedPhotoPath, opt);											
																		
																		float rotate = Helpers.readOrientation(selectedPhotoPath);
																		if (rotate != 0f)
																		{
																			Matrix matrix = new Matrix();
																			matrix.postRotate(rotate);
																			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
																		}
																		
																		previewView.setImageBitmap(bmp);
																		previewView.setVisibility(View.VISIBLE);
																		
																		final AlphaAnimation previewFadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
																		previewFadeIn.setDuration(2500); 																							
																		previewFadeIn.setInterpolator(new DecelerateInterpolator());  
																		previewFadeIn.setRepeatCount(0);
																		previewFadeIn.setFillAfter(true);												
																		previewView.setAnimation(previewFadeIn);																																				
																		previewView.startAnimation(previewFadeIn);
																	}
																}
															}												
														});				
											}
										}, 100L, 100L);
										
									}});
			
						}
					}, 1500L);
					
					blinkText.setAnimation(blinkingAnim);
					blinkText.startAnimation(blinkingAnim);
				            		
				}
			});
			
			// The button and icon shrink together while the slide show fades out; only the
			// button's animation carries the listener that continues the sequence.
			calcButton.setAnimation(shrinkAnim);
			calcButton.startAnimation(shrinkAnim);
			
			final View calcView = findViewById(R.id.result_calc_icon);
						
			shrinkAnim = new ScaleAnimation(1f, 0f, 1f, 0f, 
			        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, 
			        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					shrinkAnim.setFillAfter(true);
					shrinkAnim.setFillEnabled(true);
					shrinkAnim.setDuration(3000);
					shrinkAnim.setRepeatCount(0);
			calcView.setAnimation(shrinkAnim);
			calcView.startAnimation(shrinkAnim);
			
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;				
			fadeOut.setDuration(2500); 
			fadeOut.setInterpolator(new DecelerateInterpolator());  
			fadeOut.setRepeatCount(0);								
			fadeOut.setFillAfter(true);												
			
			imageSwitcher.setAnimation(fadeOut);
			imageSwitcher.startAnimation(fadeOut);			

    	
    }
    
    @Override
	public void run() {    	
    	
       // Marks a worker active before the first slide, so a Start tap during the run replaces this
       // thread instead of adding one.
       started = true;           
       // Loops once per slide. index only moves forward after a slide is measured without failure
       // and without a pause, so a failed or paused slide is shown again. The loop ends once abort
       // is set; the waits inside return on interrupt when abort is true.
       while(index < testPhotos.length && !abort) {
    	// Posts the slide setup to the UI thread: pulse and beat animations, countdown,
    	// slides-left text, and the image, which is a resource id for stock slides or, with id -1,
    	// a file decoded and rotated.
    	runOnUiThread(new Runnable() {
	        
    		@Override
			public void run() {
	        	try {        		                             		
					Animation pulse = AnimationUtils.loadAnimation(HeartTestActivity.this, R.anim.pulse);
								        	
					heartImage.startAnimation(pulse);
					
					Helpers.startBeat(HeartTestActivity.this, R.id.testBeatTop, R.id.testBeatTopNext, width);
					            			        	        	   
            		countDownText.setVisibility(View.VISIBLE);
            		countDownText.setText(PHOTO_TIMESPAN + "s");
            		            			            		
            		slideCounter.setVisibility(View.VISIBLE);
            		slideCounter.setText(String.valueOf(testPhotos.length - index) + " " + getString(R.string.to_go));
            		
            		if (index == (testPhotos.length -1))
	            		slideCounter.setText(R.string.last_one);				
            	
    	            timeCounter = PHOTO_TIMESPAN;				      		
    			
            		currentPhoto = testPhotos[index];
            			            		
            		Animation in = AnimationUtils.loadAnimation(HeartTestActivity.this,android.R.anim.slide_in_left); 
            		Animation out = AnimationUtils.loadAnimation(HeartTestActivity.this,android.R.anim.slide_out_right); 
            			
            		imageSwitcher.setInAnimation(in);
            		imageSwitcher.setOutAnimation(out);
            	
    		        if (imageSwitcher != null)
    		        {
	            		System.gc();		            		
	            		if (currentPhoto.getPhotoResId() != -1)
	            		{
	            			imageSwitcher.setImageResource(currentPhoto.getPhotoResId());			            		
	            		}
	            		else
	            		{
	            		
	            			BitmapFactory.Options opt = Helpers.getOptimalBitmapOptions(currentPhoto.getPhotoFilePath(), 400);
	            			Bitmap bmp = BitmapFactory.decodeFile(currentPhoto.getPhotoFilePath(), opt);
	    					
							float rotate = Helpers.readOrientation(currentPhoto.getPhotoFilePath());
							if (rotate != 0f)
							{
								Matrix matrix = new Matrix();
								matrix.postRotate(rotate);
								bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
							} 
	    					
							Log.i("RUN THREAD", "Setting drawable!");
		            		BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
		            		
		            		imageSwitcher.setImageDrawable(drawable);
		            		imageSwitcher.invalidate();		            		
		            		imageSwitcher.invalidateDrawable(drawable);
	            		}
	            		
    		        }
      	} catch (Exception ex) {  
      		ex.printStackTrace();
      	}	 
		}});		                

    	// Waits at most 1 s per pass, so the countdown ticks about once a second while a notify
    	// from the callback ends the wait early.
    	while(waitForNext && !abort){
	    	synchronized(waitForNextObject)
	        {
	        	try {
					waitForNextObject.wait(1000);
				} catch (InterruptedException e) {
					if (abort) return;
					e.printStackTrace();
				}	
	        }       		    
	
	        
	        runOnUiThread(new Runnable() {
	        	@Override
				public void run() {
		        	countDownText.setText(String.valueOf(--timeCounter) + "s");	        		

		        }});
   			        
	        
	        if (!pause)
	        {
	        	// Pauses after two failed colour samples in the current span while fewer than two
	        	// pauses were shown, e.g. failGreenCnt 2 and resumeCnt 0 pause and raise resumeCnt
	        	// to 1; the third time no pause happens.
	        	pause = (failGreenCnt >= 2 && resumeCnt < 2); 
	        	if (pause)
	        	{
	        		resumeCnt++;
	        		// setText
	        		runOnUiThread(new Runnable() {
	                
	        			@Override
						public void run() {
	                		((TextView)findViewById(R.id.pauseAdsText)).setText(R.string.pause_finger_missing);
	        			}});
	        	}
	        }
	        if (pause)        		       
	        	break;
    	}
    	
    	// A paused or failed slide keeps its index, so the outer loop shows it again; the failure
    	// toast appears only when not paused.
    	waitForNext = true;
    	if (!pause)
    		if (!measurementFailed)
    		{    		
    			index++;		            			            	
    			if (index < testPhotos.length)
    			{
    				currPhotoRestarted = false;
    			}    		
    		}
    	if (measurementFailed)
    	{
    		measurementFailed = false;
        	if (!pause)
        	{
    	        	runOnUiThread(new Runnable() {
    	                
    	        		@Override
    					public void run() {
    	        			Toast.makeText(HeartTestActivity.this, R.string.measurment_failed, Toast.LENGTH_SHORT).show();
    	        		}
    	        	});
        
        	}
    	}    	
    	
		// Shows the ads panel with a 5 s countdown before resume can be tapped, then waits on
		// pauseWaitObject until the resume or Start handler clears pause. An interrupt with abort
		// set returns at once.
		if (pause && !abort) {  
			currPhotoRestarted = false;
    	
        	runOnUiThread(new Runnable() {
                
        		@Override
				public void run() {
        			heartImage.clearAnimation();
        			Helpers.stopBeat(HeartTestActivity.this, R.id.testBeatTop, R.id.testBeatTopNext);
        			
        			continueCountDownText.setText("5 s...");
        			continueTimerCounter = 5;
    				continueAfterAdButton.setEnabled(false);
    				
        			continueTimer = new Timer();
    	    		continueTimer.schedule(new TimerTask() {
    					@Override
    					public void run() {
        			        // The counter is decremented on the timer thread; at 0 the timer
        			        // cancels itself, and the posted runnable enables resume.
        			        if (--continueTimerCounter == 0)
        			        	continueTimer.cancel();
        			        runOnUiThread(new Runnable() {
    		
								@Override
								public void run() {
									if (continueTimerCounter == 0)
									{
										continueCountDownText.setText(R.string.click_to_resume);
										continueAfterAdButton.setEnabled(true);
							        }else
									{
										continueCountDownText.setText(String.valueOf(continueTimerCounter)+ " s...");
									}
								}
        			        });

    					}
    	    		}, 1000L, 1000L);
            		
            		
        			RelativeLayout adsPanel = (RelativeLayout) findViewById(R.id.adsPanel);
            		adsPanel.setVisibility(View.VISIBLE);
        			
        		}});
            
            while(pause && !abort){
        		synchronized(pauseWaitObject)
                {
	            	try {	            		                	                		                   
	            		pauseWaitObject.wait();
	            	} catch (InterruptedException e) {	            		
	            		if (abort) return;	            		
	            		e.printStackTrace();
	            	}
                }       		            
            }
            pause =false;
        	
        }        
    }      
    // started is cleared only on a normal finish. When abort is set, the thread that stopped this
    // one starts the next run itself, or, after a stop at destroy, the next screen's Start does.
    if (!abort)
    {
    	started = false;
    	
        runOnUiThread(new Runnable() {
        	@Override
			public void run() {
            	// When an interstitial is loaded the result appears only after the ad closes;
            	// otherwise endTest runs straight away.
            	if (interstitialAd != null && interstitialAd.isLoaded())
            	{            	
        	    	interstitialAd.setAdListener(new AdListener() {            			
            			@Override
            			public void onAdClosed() {
            				endTest();
            				interstitialAd = null;
            			}            			
            		}); 
    	    		
    	    		interstitialAd.show();
            	}
            	else
            	{
            		endTest();
            	}
            }                
        });           
       
             
    } 
	}

	@Override
	public void onPhotoTaken(File photo) {
						
		// The player releases itself when the shutter sound completes.
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.shutter_click);	
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
		
		String selectedImagePath = photo.getAbsolutePath();
			
		// optimize image
		BitmapFactory.Options opt = Helpers.getOptimalBitmapOptions(selectedImagePath, 400);
		// Decodes with the options Helpers builds for the target value 400.
		Bitmap bmp = BitmapFactory.decodeFile(selectedImagePath, opt);
		
		
		// Rotates by the controller's orientation; for the front camera it also mirrors left to
		// right, applied before the rotation since preScale puts it first.
		if (cameraController != null && (cameraController.getOrientation() != 0 || cameraController.isFrontFacing())) {
			Matrix matrix = new Matrix();
			matrix.postRotate(cameraController.getOrientation());
			if (cameraController.isFrontFacing())
				matrix.preScale(-1.0f, 1.0f);			
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			setPreviewImage(selectedImagePath, bmp);			
		}
		
		disableCamera();		

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.cameraSurfaceView);
		surfaceView.setVisibility(View.VISIBLE);
		// Clearing the flag allows another snapshot tap.
		isTakingPhoto.set(false);		
	}

	/**
	 * Records the photo path, then fades the preview out over 2 s; at the end, 500 ms later, it
	 * starts measurement once the camera permission is granted, builds the slides with this photo
	 * and enables Start. Meanwhile the title fades out and the header fades in.
	 */
	private void setPreviewImage(final String photoPath, final Bitmap bmp) {
		
		selectedPhotoPath = photoPath;
		
		final Animation fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fade_out.setDuration(2000);

		final ImageView previewView = (ImageView)findViewById(R.id.heartPreviewImage);
				
		previewView.setImageBitmap(bmp);
		previewView.setAnimation(fade_out);
		fade_out.setAnimationListener(new Animation.AnimationListener() {										
					
			@Override
			public void onAnimationStart(Animation animation) {						
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {						
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
						
				previewView.clearAnimation();
				previewView.setVisibility(View.INVISIBLE);
															
				(new Timer()).schedule(new TimerTask() {								
					
					@Override
					public void run() {							
						runOnUiThread(new Runnable() {																								
								@Override
								public void run() {
									
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
									{
								        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)				
								        {
								        		initHeartBeatMeter(true);
											}
											else
											{
												if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) 
												{
													showMessageOKCancel(getString(R.string.camera_access_request),
											                new DialogInterface.OnClickListener() {
											                    @Override
											                    public void onClick(DialogInterface dialog, int which) {
											                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											                    	   requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_HEART);
											                        }
											                    }
											                }, null);	  						
												}
												else
												{
													requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_HEART);									
												}
											}
									}
									else
									{
										initHeartBeatMeter(true);
									}			        
			        	        		        	}
									});
						}
					}, 500L);
					
					
					selectTestPhotos(photoPath);
					enableStartButton();
							
				}
			});					
		previewView.startAnimation(fade_out);
		
		View photoPreview = findViewById(R.id.heartPhotoPreview);
		photoPreview.setVisibility(View.INVISIBLE);
		
		// The title fades out while the header panel fades in.
		Animation title_fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		title_fade_out.setDuration(2000);
		title_fade_out.setFillAfter(true);
		headerTitle.setAnimation(title_fade_out);
		headerTitle.startAnimation(title_fade_out);
		
		
		Animation fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_in.setDuration(2000);
		fade_in.setFillAfter(true);
		headerPanel.setAnimation(fade_in);
		headerPanel.startAnimation(fade_in);
		
	}

	/**
	 * Fades the start panel back in, enables Start and asks the user to cover the camera before
	 * starting.
	 */
	private void enableStartButton() {
		final View initPanel = findViewById(R.id.initPanel);
					
		Animation fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_in.setDuration(2000);

		initPanel.setVisibility(View.VISIBLE);
		initPanel.setAnimation(fade_in);
		initPanel.startAnimation(fade_in);
		startButton.setEnabled(true);
		
		startCountDownText.setText(R.string.cover_camera_with_finger_and_click_to_start);				
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	    
	    switch(requestCode) { 
	    case SELECT_PICTURE:
	        if(resultCode == RESULT_OK){  
	            Uri selectedImageUri = imageReturnedIntent.getData();

	            String selectedImagePath = getPath(selectedImageUri);
	            
	            // copy content that is not a readable file into the app's own storage
	            if (!Helpers.fileExists(selectedImagePath))
	            {
		            InputStream ins = null;
		            OutputStream outs = null;
		            try
		            {
						ins = getContentResolver().openInputStream(selectedImageUri);
						
						File imgDir = new File( getFilesDir().getAbsolutePath() + "/img");
						imgDir.mkdirs();
						selectedImagePath = imgDir.getAbsolutePath() + "/" + UUID.randomUUID().toString() +".tmp";
						outs = new FileOutputStream(selectedImagePath);
									
						int cnt = 0;
	
						byte [] buff = new byte[2048];
						while( (cnt = ins.read(buff)) > 0)
						{
							outs.write(buff,0, cnt);
						}
						outs.close();									
						
						ins.close();
						
					} catch (IOException e) {
						selectedImagePath = null;
						e.printStackTrace();
					} finally {
						try {
							if (outs != null) outs.close();
							if (ins != null) ins.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
	            }
	            
	            if (selectedImagePath != null)
	            {
		            // optimize image
					BitmapFactory.Options opt = Helpers.getOptimalBitmapOptions(selectedImagePath, 400);
					Bitmap bmp = BitmapFactory.decodeFile(selectedImagePath, opt);
					
					setPreviewImage(selectedImagePath, bmp);		
	            }
	            else
	            {
	            	runOnUiThread(new Runnable() {
	  	              @Override
						public void run() {
	  	            	findViewById(R.id.initPanel).setVisibility(View.VISIBLE);				
	                 	Toast.makeText(HeartTestActivity.this, "Cannot load selected file,  please select another one", Toast.LENGTH_LONG).show();

	              }});              		            	            		
	            }
	        }
	        // Cancelling the chooser shows again the start panel that onContextItemSelected hid.
	        if(resultCode == RESULT_CANCELED) { 
	    		findViewById(R.id.initPanel).setVisibility(View.VISIBLE);

	        }
	     }
	}

	/**
	 * Resolves a content URI to its media store DATA path. Falls back to the URI path when the
	 * query returns no cursor, and returns null when the cursor has no DATA column or no row, or
	 * for a null URI.
	 */
	public String getPath(Uri uri) {
		String s = null;
		if( uri == null) 
		{
			s = null;
		}
		else
		{		
	        String[] projection = { MediaStore.Images.Media.DATA };
	        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
	        if(cursor!=null)
	        {
	            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	            if (column_index != -1 && cursor.moveToFirst())
	            	s = cursor.getString(column_index);
	            cursor.close();
	        }
	        else s = uri.getPath();
		}

        return s; 
    }

	@Override
	public void onBackPressed() {
		// The first back press closes an open share preview; otherwise finalValue, -1 without a
		// result, is returned under MainActivity.TEST_RESULT and the result is saved before
		// leaving.
		if (fbShareDialog.getVisibility() == View.VISIBLE)
		{
			fbShareDialog.setVisibility(View.GONE);
		}
		else
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra(MainActivity.TEST_RESULT,finalValue);
	        setResult(RESULT_OK, returnIntent);
			storeResult();				
			
			Helpers.maybeShowInterstitial(this, interstitialAd);
			
			super.onBackPressed();
		}
	}

	/**
	 * Keeps the last result only while the photo file still exists and a score exists; otherwise
	 * both keys are removed, so restoreResult shows nothing next time.
	 */
	private void storeResult() {
		SharedPreferences.Editor editor = prefs.edit();				
		
		if (selectedPhotoPath != null && (new File(selectedPhotoPath)).exists() && finalValue != -1)
		{
			editor.putString(HEART_PREF_KEY + "_photo", selectedPhotoPath);
			editor.putInt(HEART_PREF_KEY + "_result", finalValue);
		}
		else
		{
			editor.remove(HEART_PREF_KEY + "_photo");
			editor.remove(HEART_PREF_KEY + "_result");
		}
		editor.commit();		
	}
	/**
	 * Needs both keys, a score other than -1 and a path, then shows the result screen in the state
	 * endTest leaves it.
	 */
	private void restoreResult() {

		if (prefs.contains(HEART_PREF_KEY + "_photo") &&  prefs.contains(HEART_PREF_KEY + "_result"))
		{
			finalValue = prefs.getInt(HEART_PREF_KEY + "_result", -1);
			if (finalValue != -1)
			{
				selectedPhotoPath = prefs.getString(HEART_PREF_KEY + "_photo", null);
				if (selectedPhotoPath != null)
				{
					final String str = getString(Helpers.getResultText(finalValue)).replace(" ", "\n");
					
					imageFaceBookShareFrame.setVisibility(View.VISIBLE);					
					imageRestartFrame.setVisibility(View.VISIBLE);
							
					slideCounter.setVisibility(View.VISIBLE);					
					slideCounter.setText(str);										
					
					final TextView resultText = (TextView) findViewById(R.id.resultCalcText);
					resultText.setVisibility(View.VISIBLE);
					resultText.setText(String.valueOf(finalValue));																				
														
					calcButton.setEnabled(true);
					calcButton.setClickable(false);				
					
					View calcView = findViewById(R.id.result_calc_icon);
					calcView.setVisibility(View.INVISIBLE);
					
					View initPanel = findViewById(R.id.initPanel);
					initPanel.setVisibility(View.INVISIBLE);
					
					imageSwitcher.setVisibility(View.INVISIBLE);
					
					ImageView previewView = (ImageView) findViewById(R.id.heartPreviewImage);
					previewView.setVisibility(View.VISIBLE);
					previewView.setImageBitmap(Helpers.loadImage(selectedPhotoPath));
				}
			}
		}    		
	}
	
	/**
	 * Removes the last-result keys and the "heart" entry; per-photo score entries remain, so
	 * retesting the same path starts from its previous score.
	 */
	public static void clearResult(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(HEART_PREF_KEY + "_photo");
		editor.remove(HEART_PREF_KEY + "_result");
		editor.remove("heart");		
		editor.commit();
		
	}  
    
}
