// Stand-in for the Facebook SDK (see com.facebook.FacebookSdk): a share and its result.
package com.facebook.share;

public interface Sharer {

	final class Result {
	}
}
