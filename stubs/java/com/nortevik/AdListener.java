// Stand-in for the ad SDK (not available here): the callbacks that an ad's owner receives.
package com.nortevik;

public interface AdListener {
	void onAdAlreadyCompleted();

	void onAdCached();

	void onAdClicked();

	void onAdClosed();

	void onAdCompleted();

	void onAdFailed();

	void onAdLoaded();

	void onAdPaused();

	void onAdProgress();

	void onAdResumed();
}
