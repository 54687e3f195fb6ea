/*
 * Downloads a thumbnail on a worker thread, stores it in the adapter's bitmap cache under its
 * video id, then asks the activity to refresh on the UI thread. run drives the process:
 * doInBackground, an ordinary method called directly, tries the download up to three times.
 * decodeSampledBitmapFromStream reads only the size from one stream, picks a power-of-two sample
 * size with calculateInSampleSize for a 72×72 target, and decodes the pixels from a second stream.
 */
package gr.symevio.findthatsong.threads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.ListSongsActivity;
import gr.symevio.findthatsong.utils.ErcCacheImpl;
import gr.symevio.findthatsong.utils.MyCustomAdapter;

import java.io.InputStream;
import java.net.URL;

public class Downloader implements Runnable {
	private String name = null;
	private String url = null;
	private String videoId = null;
	MyCustomAdapter adapter;
	ListSongsActivity lsInstance;
	
	public Downloader(String name, String url, String videoId, MyCustomAdapter adapter,
			ListSongsActivity lsInstance, Context context) {
		super();
		this.name = name;
		this.url = url;
		this.videoId = videoId;
		this.adapter = adapter;
		this.lsInstance = lsInstance;
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
	protected Bitmap doInBackground(String... urls) {
		String urldisplay = urls[0];
		Bitmap thumbnail = null;
		// Up to three attempts with a one-second pause after an exception; a decode that returns
		// null without throwing retries at once.
		for(int i=0; i < 3; i++){
			// Two streams are opened because the first one is consumed by the bounds-only
			// decode, so the image is downloaded twice. Both are closed whatever happens.
			try (InputStream in = new URL(urldisplay).openStream();
					InputStream in2 = new URL(urldisplay).openStream()) {
				 thumbnail = decodeSampledBitmapFromStream(in, in2, null, 72, 72);
				
			} catch (Exception e) {
	            Log.e("Error", e.getMessage() != null ? e.getMessage() : " no message");
	            e.printStackTrace();
	            thumbnail = null;
	            try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			if(thumbnail != null)
				break;
		}
		return thumbnail;
	}
	
	/**
	 * Both streams must carry the same image, because the first is consumed by the size-only
	 * decode.
	 */
	public static Bitmap decodeSampledBitmapFromStream(InputStream is, InputStream is2, Rect rect, int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(is, rect, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeStream(is2, rect, options);
	}
	
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // Images no larger than the target in both dimensions keep a sample size of 1.
    if (height > reqHeight || width > reqWidth) {

        final int halfHeight = height / 2;
        final int halfWidth = width / 2;

        // Doubles while both halved sides stay above the target, so the decoded image is never
        // smaller than requested. E.g. 400×300: halves 200×150 give 2, then 4 (100×75 and 72
        // pass), then 50 fails, so the result is 4.
        while ((halfHeight / inSampleSize) > reqHeight
                && (halfWidth / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
        }
    }

    return inSampleSize;
}



	@Override
	public void run() {
		Log.d(Constants.TAG , "trying " + this.videoId);
		Bitmap bmp = doInBackground(this.url);
		// A failed download leaves nothing cached and triggers no refresh.
		if(bmp != null){
			this.adapter.getErcCacheImpl().addBitmapToCache(this.videoId, bmp);
			// run executes on a worker thread, so the refresh is posted to the activity's main
			// thread.
			lsInstance.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					lsInstance.notifyIfYouCan();
				}
			});
			Log.d(Constants.TAG , "got it " + this.videoId + " " + this.name + " " + ErcCacheImpl.getCacheSize() );
		}
		
		
	}
	
}
