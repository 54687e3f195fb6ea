/*
 * Static helpers: sampled decoding of a drawable resource, and choosing a default external app by
 * probing installed packages in a fixed order of preference.
 */
package gr.symevio.findthatsong.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.PrefsActivity;
import gr.symevio.findthatsong.threads.Downloader;

public class Utils {

	/**
	 * Decodes a resource sampled down by Downloader.calculateInSampleSize, so it is not kept in
	 * memory much larger than the requested size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, the decode returns no bitmap and only fills outWidth and
		// outHeight, which the sample-size calculation reads.
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = Downloader.calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which is turned into false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Default viewer/downloader: the downloader app, else YouTube, else "None".
	 */
	public static String getBestAvailableAppForDownload() {
		// Array order is the preference: if both are installed, the downloader package wins.
		return firstInstalled(new String[] { Constants.DOWNLOADER_PACKAGE, Constants.YOUTUBE_PACKAGE });
	}

	/**
	 * Default playlist player: the two list players, else YouTube, else "None".
	 */
	public static String getBestAvailableAppForListPlayer() {
		return firstInstalled(new String[] { Constants.VIRAL_VID_PACKAGE, Constants.FREEDI_PACKAGE, Constants.YOUTUBE_PACKAGE });
	}

	/**
	 * The first package of the list that is installed, or PrefsActivity.SELECTED_NONE.
	 */
	private static String firstInstalled(String[] packages) {
		// Returns on the first hit, so later packages are probed only when earlier ones are
		// missing; an empty array gives SELECTED_NONE.
		for (String pack : packages) {
			if (isAppInstalled(App.getCtx(), pack)) {
				return pack;
			}
		}
		return PrefsActivity.SELECTED_NONE;
	}

}
