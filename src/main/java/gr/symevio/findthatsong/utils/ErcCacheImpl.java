/*
 * Two-level thumbnail cache. Reads try the memory LruCache, then the PNG file in the disk folder,
 * and refill memory from disk. Writes go to both levels, and removals go to both or to disk only.
 * The disk folder is made by initDiskCache, which must run before disk writes can succeed.
 */
package gr.symevio.findthatsong.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import gr.symevio.findthatsong.Constants;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Thumbnail cache keyed by the history row id as text. A memory LRU cache sits in front of a disk
 * cache that keeps one PNG file per key in a folder under the app's cache dir. All methods
 * synchronize on the instance, so the downloader threads can share it.
 */
public class ErcCacheImpl {
	private static final String DISK_CACHE_SUBDIR = "thumbnails";
	private static final String FILE_SUFFIX = ".png";

	/**
	 * Memory cache of the latest instance, read by getCacheSize. The app makes only one (App.onCreate).
	 */
	private static LruCache<String, Bitmap> lastMemoryCache;

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File diskCacheDir;

	public ErcCacheImpl(Context context) {
		// Sizes are in kilobytes: an eighth of the memory the runtime may use.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Measured in KB to match the limit; integer division makes a 4x4 ARGB_8888
				// bitmap, 64 bytes, count as 0.
				return bitmap.getByteCount() / 1024;
			}
		};
		// Each new instance replaces this, so getCacheSize reports the most recently built cache.
		lastMemoryCache = mMemoryCache;
		// The folder is not created here; initDiskCache does that.
		diskCacheDir = new File(context.getCacheDir(), DISK_CACHE_SUBDIR);
	}

	/**
	 * Creates the disk cache folder. A folder that already exists is left as it is, so calling this
	 * again does nothing.
	 */
	public synchronized void initDiskCache() {
		if (!diskCacheDir.exists() && !diskCacheDir.mkdirs()) {
			Log.e(Constants.TAG, "could not create disk cache " + diskCacheDir.getAbsolutePath());
		}
	}

	/**
	 * Memory first, then disk; a bitmap found on disk is put back into memory. Null on a miss.
	 */
	public synchronized Bitmap getBitmapFromCache(String key) {
		Bitmap bmp = mMemoryCache.get(key);
		if (bmp == null) {
			File file = getFile(key);
			if (file.exists()) {
				// An unreadable file decodes to null, which is returned as a miss and not cached.
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bmp != null) {
					mMemoryCache.put(key, bmp);
				}
			}
		}
		return bmp;
	}

	/**
	 * Stores the bitmap in memory and writes it to disk as PNG, replacing what the key held.
	 */
	public synchronized void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
		try {
			FileOutputStream out = new FileOutputStream(getFile(key));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			// A failed disk write, for example when the folder is missing, is only logged; the
			// memory copy stays and still serves the key.
			Log.e(Constants.TAG, "disk cache write failed for " + key + ": " + e.getMessage());
		}
	}

	/**
	 * Drops the key from memory and from disk.
	 */
	public synchronized void removeBitmapFromCache(String key) {
		mMemoryCache.remove(key);
		removeBitmapFromDiskCache(key);
	}

	/**
	 * Deletes only the disk file; a copy in memory stays.
	 */
	public synchronized void removeBitmapFromDiskCache(String key) {
		File file = getFile(key);
		if (file.exists() && !file.delete()) {
			Log.e(Constants.TAG, "disk cache delete failed for " + key);
		}
	}

	/**
	 * Current size of the memory cache in kilobytes, 0 before any cache exists.
	 */
	public static int getCacheSize() {
		LruCache<String, Bitmap> cache = lastMemoryCache;
		return cache == null ? 0 : cache.size();
	}

	private File getFile(String key) {
		// The key is used as the file name as it is, so key 7 maps to thumbnails/7.png.
		return new File(diskCacheDir, key + FILE_SUFFIX);
	}

}
