// Stand-in for the AppBrain ad and remote-settings service, which is not rebuilt here. User data
// and conversion events go nowhere. A remote setting answers the Java system property
// "appbrain.<key>" when it is set, else the default: -Dappbrain.ExitDialog=1 turns the exit
// dialog on.
package com.appbrain;

public final class AppBrain {

	private AppBrain() {
	}

	public static Ads getAds() {
		return new Ads();
	}

	public static Settings getSettings() {
		return new Settings();
	}

	public static AdvertiserService getAdvertiserService() {
		return new AdvertiserService();
	}

	public static final class Ads {
		public void setUserData(AppBrainUserData userData) {
		}
	}

	public static final class Settings {
		public String get(String key, String defaultValue) {
			return System.getProperty("appbrain." + key, defaultValue);
		}
	}

	public static final class AdvertiserService {
		public void sendConversionEvent(String eventId, int value) {
		}
	}
}
