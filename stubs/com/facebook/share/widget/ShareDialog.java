// Stand-in for the Facebook SDK (see com.facebook.FacebookSdk): the share dialog. It can show only
// when the Facebook app is installed, and then hands the caption to that app with ACTION_SEND.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

	private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

	public ShareDialog(Activity activity) {
	}

	/**
	 * The callback is never called here.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
	}

	/**
	 * contentType is ignored here, unlike the SDK.
	 */
	public static boolean canShow(Class<?> contentType) {
		try {
			FacebookSdk.getApplicationContext().getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void show(Activity activity, SharePhotoContent content) {
		StringBuilder caption = new StringBuilder();
		for (SharePhoto photo : content.getPhotos()) {
			caption.append(photo.getCaption());
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(FACEBOOK_APP_PACKAGE);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, caption.toString());
		activity.startActivity(intent);
	}
}
