/*
 * Runnable that downloads one video thumbnail off the UI thread, decodes it downsampled to the
 * requested width and height, and posts the bitmap to ReceiveSong on the UI thread. Interrupt
 * checks before the network call and after decoding let a superseded download end without touching
 * the activity.
 */
package gr.symevio.findthatsong.threads;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.ReceiveSong;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the thumbnail of the video shown on ReceiveSong, sized to the given width and height,
 * and hands it to the activity. ReceiveSong interrupts the thread when the user pages on.
 */
public class ShareItemDownloader implements Runnable {
	private String name = null;
	private String url = null;
	private String videoId = null;
	private ReceiveSong activity;
	private int height;
	private int width;

	public ShareItemDownloader(String name, String url, String videoId, ReceiveSong activity,
			Context context, int height, int width) {
		super();
		this.name = name;
		this.url = url;
		this.videoId = videoId;
		this.activity = activity;
		this.height = height;
		this.width = width;
	}

	@Override
	public void run() {
		Log.d(Constants.TAG, "trying " + this.videoId + " " + this.name);
		// Thread.interrupted also clears the flag, so each check sees only interrupts since the
		// previous one.
		if (Thread.interrupted()) {
			return;
		}
		final Bitmap bmp;
		// Two streams, because the bounds-only decode consumes the first one; both are closed
		// whatever happens.
		try (InputStream in = new URL(this.url).openStream();
				InputStream in2 = new URL(this.url).openStream()) {
			bmp = Downloader.decodeSampledBitmapFromStream(in, in2, null, this.width, this.height);
		} catch (Exception e) {
			// Any failure, from a bad URL to a decode error, is logged and leaves the activity's
			// current picture as it is.
			Log.e(Constants.TAG, "thumbnail download failed for " + this.videoId + ": " + e.getMessage());
			return;
		}
		// A decode that yields no bitmap, or an interrupt during the download, ends the run
		// without a UI update.
		if (bmp == null || Thread.interrupted()) {
			return;
		}
		// Both steps run on the UI thread, so a late download cannot swap the bitmap between
		// setBitmap and notifyIfYouCan of the current one; notifyIfYouCan ignores a stale videoId.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.setBitmap(bmp);
				activity.notifyIfYouCan(videoId);
			}
		});
	}

}
