// Stand-in for the ad SDK (not available here): its log goes to the Android log.
package com.nortevik;

import android.util.Log;

public final class AdLog {
	private AdLog() {
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
