package com.syveno.v2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shared helpers of the test screens: ads, fonts, old-platform fixes, images and animations.
 */
public class Helpers {

	/**
	 * Set by MainActivity for low and medium density screens; fixFontSize shrinks titles then.
	 */
	public static boolean isLowDpi = false;

	/**
	 * Asks the layout's AdView for an ad. Returns the view, or null when the layout has none.
	 */
	public static AdView InitAds(Activity activity, int adViewId) {
		AdView adView = (AdView) activity.findViewById(adViewId);
		if (adView != null) {
			adView.loadAd(new AdRequest.Builder().build());
		}
		return adView;
	}

	/**
	 * A new interstitial that starts loading now, to be shown later by maybeShowInterstitial.
	 */
	public static InterstitialAd requestInterstitialAd(Activity activity) {
		InterstitialAd interstitialAd = new InterstitialAd(activity);
		// The ad unit comes from a string resource, so each build variant can supply its own.
		interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
		interstitialAd.loadAd(new AdRequest.Builder().build());
		return interstitialAd;
	}

	/**
	 * Shows the interstitial only when one has loaded.
	 */
	public static void maybeShowInterstitial(Activity activity, InterstitialAd interstitialAd) {
		// A null ad or one still loading is skipped with no retry, so the caller goes on without
		// waiting.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	public static void setFont(Activity activity, int[] ids, String assetPath) {
		// The font is loaded once and shared by all the views. Every id must name a TextView in
		// the current layout.
		Typeface typeface = Typeface.createFromAsset(activity.getAssets(), assetPath);
		for (int id : ids) {
			((TextView) activity.findViewById(id)).setTypeface(typeface);
		}
	}

	/**
	 * On low-dpi screens the texts are shrunk to 80% so the titles fit; elsewhere nothing changes.
	 */
	public static void fixFontSize(Activity activity, int[] ids) {
		if (!isLowDpi) {
			return;
		}
		for (int id : ids) {
			TextView text = (TextView) activity.findViewById(id);
			// getTextSize is in pixels, so the size must be set back in PX; a 20px title becomes
			// 16px. Calling this twice shrinks the text again, to 64%.
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * 0.8f);
		}
	}

	/**
	 * Before API 11 views have no scale setter; a zero-length animation kept after its end scales
	 * the view around its centre instead.
	 */
	public static void fixScaleXY(Activity activity, int id, float sx, float sy) {
		ScaleAnimation scale = new ScaleAnimation(1f, sx, 1f, sy, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(0);
		scale.setFillAfter(true);
		activity.findViewById(id).startAnimation(scale);
	}

	/**
	 * Before API 11 views have no rotation setter; a zero-length animation kept after its end
	 * rotates the view around its centre instead.
	 */
	public static void fixRotate(Activity activity, int id, int degrees) {
		RotateAnimation rotate = new RotateAnimation(0f, degrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(0);
		rotate.setFillAfter(true);
		activity.findViewById(id).startAnimation(rotate);
	}

	/**
	 * String id of the verdict for a 0..100 score, in bands of 20.
	 */
	public static int getResultText(int score) {
		// Bands: 0..19 gives 1, 20..39 gives 2, 40..59 gives 3, 60..79 gives 4, and 80 and above
		// gives 5. Negative scores fall in band 1.
		if (score < 20) {
			return R.string.result_text_1;
		} else if (score < 40) {
			return R.string.result_text_2;
		} else if (score < 60) {
			return R.string.result_text_3;
		} else if (score < 80) {
			return R.string.result_text_4;
		}
		return R.string.result_text_5;
	}

	/**
	 * The view as drawn now, in a bitmap of its size.
	 */
	public static Bitmap screenShot(View view) {
		// The view must already be laid out; a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The photo at path at a reduced size, turned upright by its EXIF orientation. Null when there
	 * is no readable file.
	 */
	public static Bitmap loadImage(String path) {
		if (!fileExists(path)) {
			return null;
		}
		// The smaller side of the decoded bitmap is kept at 400 pixels or more.
		Bitmap bitmap = BitmapFactory.decodeFile(path, getOptimalBitmapOptions(path, 400));
		float rotate = readOrientation(path);
		if (rotate != 0f) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	/**
	 * The raw resource as UTF-8 text, line breaks kept. Null when it cannot be read.
	 */
	public static String readRawTextFile(Context context, int resId) {
		StringBuilder text = new StringBuilder();
		try {
			// UTF-8 is named explicitly, so the text does not depend on the device's default
			// charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Every line, the last included, ends in '\n'. An empty resource gives "".
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}

	/**
	 * Lets go of a finished screen's views: background callbacks are dropped and groups emptied.
	 * AdapterViews do not support removeAllViews, so they keep their children.
	 */
	public static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			// The background no longer holds the view through its callback.
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// Children are unbound before their group is emptied. After removeAllViews they could
			// no longer be reached.
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	public static float dipToPixels(Context context, int dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * Options that decode the resource with the largest power-of-two sample size that keeps its
	 * height at least targetHeight.
	 */
	public static BitmapFactory.Options getOptimalBitmapOptions(Resources res, int resId, int targetHeight) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// a target of 0 (a view one pixel high) still ends the loop
		while (bounds.outHeight / (options.inSampleSize * 2) >= Math.max(targetHeight, 1)) {
			options.inSampleSize *= 2;
		}
		return options;
	}

	/**
	 * Options that decode the file with the largest power-of-two sample size that keeps its
	 * smaller side at least targetSize.
	 */
	public static BitmapFactory.Options getOptimalBitmapOptions(String path, int targetSize) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int smallerSide = Math.min(bounds.outWidth, bounds.outHeight);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Smaller side 3000 with target 400: sizes 1500 and 750 pass, and 375 stops, so the sample
		// size is 4. An undecodable file reports -1 and keeps the sample size at 1.
		while (smallerSide / (options.inSampleSize * 2) >= targetSize) {
			options.inSampleSize *= 2;
		}
		return options;
	}

	/**
	 * Clockwise rotation (0, 90, 180 or 270) that the photo's EXIF data asks for; 0 when it
	 * cannot be read.
	 */
	public static float readOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// Flipped and transposed orientations fall to the default and are not rotated.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90f;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180f;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270f;
			default:
				return 0f;
			}
		} catch (IOException e) {
			return 0f;
		}
	}

	/**
	 * Scrolls the heart test's beat strips left across the screen width, the next strip right
	 * behind the first, until stopBeat. Any running beat is cleared first so both restart together.
	 */
	public static void startBeat(Activity activity, int stripId, int nextStripId, int width) {
		stopBeat(activity, stripId, nextStripId);
		// The first strip leaves to the left as the next one comes in from the right edge, so they
		// stay joined. They move one width every 2 seconds.
		Animation strip = new TranslateAnimation(0, -width, 0, 0);
		Animation nextStrip = new TranslateAnimation(width, 0, 0, 0);
		for (Animation anim : new Animation[] { strip, nextStrip }) {
			anim.setDuration(2000);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
		}
		activity.findViewById(stripId).startAnimation(strip);
		activity.findViewById(nextStripId).startAnimation(nextStrip);
	}

	public static void stopBeat(Activity activity, int stripId, int nextStripId) {
		activity.findViewById(stripId).clearAnimation();
		activity.findViewById(nextStripId).clearAnimation();
	}

	/**
	 * True only the first time for the key; the key is recorded then.
	 */
	public static boolean checkIfFirstTime(SharedPreferences prefs, String key) {
		// A missing key counts as the first time.
		if (!prefs.getBoolean(key, true)) {
			return false;
		}
		// commit writes synchronously, so a call made straight after this one returns false.
		prefs.edit().putBoolean(key, false).commit();
		return true;
	}

	/**
	 * Fades the view in over a second; four seconds later it fades out again and is hidden. The
	 * fade-out is posted rather than started from the fade-in's end, which would clear it at once.
	 */
	public static void showAnimatedMessage(Activity activity, int viewId) {
		final View view = activity.findViewById(viewId);
		Animation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(1000);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(fadeIn);
		// Counted from the start of the fade-in: the message stays fully shown for 3 seconds.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				Animation fadeOut = new AlphaAnimation(1f, 0f);
				fadeOut.setDuration(1000);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// INVISIBLE keeps the view's space in the layout.
						view.setVisibility(View.INVISIBLE);
						view.clearAnimation();
					}
				});
				view.startAnimation(fadeOut);
			}
		}, 4000);
	}

	/**
	 * True when a path is given and a readable file is there.
	 */
	public static boolean fileExists(String path) {
		// Directories do not count as files.
		return path != null && new File(path).isFile() && new File(path).canRead();
	}

}
