// Stand-in for the ad SDK (not available here): it shows no ad; it reports a cached and a loaded
// ad to the listener so that the owner's code runs.
package com.nortevik;

import android.app.Activity;

public class AdController {
	private final AdListener listener;
	private boolean destroyed = false;

	public AdController(Activity activity, String adId, AdListener listener) {
		this.listener = listener;
	}

	public void loadAdToCache() {
		if (!destroyed) listener.onAdCached();
	}

	public void loadAd() {
		if (!destroyed) listener.onAdLoaded();
	}

	public void destroyAd() {
		destroyed = true;
	}

	public void audioAdRetrieved(int result) {
		AdLog.d("AdController", "audio ad result " + result);
	}
}
