// Stand-in for the Facebook SDK, a sign-in and share service that is not rebuilt here. It keeps
// the application context that the share dialog uses to find the Facebook app.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}

	/**
	 * This is null before sdkInitialize, where the SDK throws.
	 */
	public static Context getApplicationContext() {
		return applicationContext;
	}
}
