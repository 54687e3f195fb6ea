/*
 * Memoizes fonts loaded from the assets folder in a static Hashtable keyed by asset file name, so
 * each font is created from assets only on its first successful request.
 */
package gr.symevio.findthatsong.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import gr.symevio.findthatsong.Constants;

import java.util.Hashtable;

/**
 * Loads each font asset once and hands out the same Typeface after that.
 */
public class FontCache {
	private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

	/**
	 * name is the file name in assets, e.g. "Shrek.ttf". Returns null when the asset cannot be
	 * loaded; a failed name is tried again on the next call.
	 */
	public static Typeface get(String name, Context context) {
		Typeface tf = fontCache.get(name);
		if (tf == null) {
			try {
				tf = Typeface.createFromAsset(context.getAssets(), name);
			} catch (Exception e) {
				Log.e(Constants.TAG, "could not load font " + name + ": " + e.getMessage());
				return null;
			}
			// Only a successful load is stored; Hashtable rejects null values, and the failure
			// path returns before this.
			fontCache.put(name, tf);
		}
		return tf;
	}

}
