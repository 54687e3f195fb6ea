/*
 * Holds process-wide state in static fields that onCreate fills when the application starts: the
 * application context, a disk-backed cache and a database helper. It also has one progress-dialog
 * slot that any screen can register and later close. The getters return null until onCreate has
 * run, and onCreate initialises the cache's disk store right after building it.
 */
package gr.symevio.findthatsong;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;

import gr.symevio.findthatsong.db.DummyDbHelper;
import gr.symevio.findthatsong.utils.ErcCacheImpl;

public class App extends Application{
	private static Context context;
	private static ProgressDialog ringProgressDialog;
	private static ErcCacheImpl myCache;
	private static DummyDbHelper myDbHelper;
	
	public static void dismissProgressDialog() {
		// Clearing the field after dismissing makes a second call do nothing.
		if(ringProgressDialog!=null) {
			ringProgressDialog.dismiss();
			ringProgressDialog = null;
		}
	}
	public static ProgressDialog getRingProgressDialog() {
		return ringProgressDialog;
	}
	/**
	 * Stores the dialog so dismissProgressDialog can close it later.
	 */
	public static void setRingProgressDialog(ProgressDialog ringProgressDialog) {
		App.ringProgressDialog = ringProgressDialog;
	}
	public static ErcCacheImpl getMyCache() {
		return myCache;
	}
	
	public static Context getCtx() {
		return context;
	}
	
	public static DummyDbHelper getDbHelper() {
		return myDbHelper;
	}
	public void onCreate(){
		App.context = getApplicationContext();
		myCache = new ErcCacheImpl(context);
		myDbHelper = new DummyDbHelper(context);
		myCache.initDiskCache();
	}


}
