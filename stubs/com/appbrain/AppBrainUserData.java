// Stand-in for the AppBrain service's user data (see AppBrain): it is built and goes nowhere.
package com.appbrain;

import java.util.Date;

public final class AppBrainUserData {

	private AppBrainUserData() {
	}

	public static AppBrainUserData create() {
		return new AppBrainUserData();
	}

	public AppBrainUserData setBirthDate(Date birthDate) {
		return this;
	}

	public AppBrainUserData addKeyword(String keyword) {
		return this;
	}
}
