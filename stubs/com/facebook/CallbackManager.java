// Stand-in for the Facebook SDK (see FacebookSdk): the manager that share callbacks register with.
package com.facebook;

/**
 * Unlike the SDK's, this declares no onActivityResult.
 */
public interface CallbackManager {

	final class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
			};
		}
	}
}
