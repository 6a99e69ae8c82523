// Stand-in for Google Mobile Ads: an ad service is not rebuilt here. A request holds nothing and
// no ad network answers it.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
