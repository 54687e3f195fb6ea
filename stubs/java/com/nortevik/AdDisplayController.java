// Stand-in for the ad SDK (not available here): follows the screen's orientation for an ad that
// is never shown.
package com.nortevik;

import android.content.Context;

public class AdDisplayController {
	private final Context context;

	public AdDisplayController(Context context) {
		this.context = context;
	}

	public int getOrientation() {
		return context.getResources().getConfiguration().orientation;
	}

	public void onOrientationChanged(int orientation) {
		AdLog.d("AdDisplayController", "orientation " + orientation);
	}
}
