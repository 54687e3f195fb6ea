/*
 * Static helpers around one shared GoogleAccountCredential and a chosen account name. They check
 * Google Play Services, show its recovery dialog, start the account picker, and store the chosen
 * name in the default shared preferences under "accountName". credential must be assigned before
 * chooseAccount or haveGooglePlayServices runs, and results reach the activity's onActivityResult
 * under the request codes declared here.
 */
package gr.symevio.findthatsong.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public class GoogleAccountUtils {
	/**
	 * Request codes that tell the results apart in onActivityResult.
	 */
	public static final int REQUEST_GOOGLE_PLAY_SERVICES 	= 0;
	public static final int REQUEST_GMS_ERROR_DIALOG 		= 1;
	public static final int REQUEST_ACCOUNT_PICKER 			= 2;
	public static final int REQUEST_AUTHORIZATION 			= 3;
	public static final int REQUEST_AUTHORIZATION_LIST 		= 4;
	public static final String ACCOUNT_KEY 					= "accountName";
	/**
	 * Left unset here, so a caller has to assign it before the account methods are used.
	 */
	public static GoogleAccountCredential credential;

	public static String mChosenAccountName;

	public static String getmChosenAccountName() {
		return mChosenAccountName;
	}

	public static void setmChosenAccountName(String mChosenAccountName) {
		GoogleAccountUtils.mChosenAccountName = mChosenAccountName;
	}
	
	public static void chooseAccount(Activity act) {
	    // Starts an activity in Google Play Services to allow the user to pick an account
		act.startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	}
	
	public static void showGooglePlayServicesAvailabilityErrorDialog(
		      final int connectionStatusCode,final Activity act) {
		    // Posting to the UI thread lets this be called from a background thread.
		    act.runOnUiThread(new Runnable() {
		      public void run() {
		        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
		            act, REQUEST_GOOGLE_PLAY_SERVICES);
		        dialog.show();
		      }
		    });
	}

	public static boolean checkGooglePlayServicesAvailable(Activity act) {

		final int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
		// Only user-recoverable errors show a dialog and return false; success and any other
		// status code return true.
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode,act);
			return false;
		}
		return true;
	}
	

	/**
	 * The picker opens only when the credential has no selected account yet.
	 */
	public static void haveGooglePlayServices(Activity act) {
		  // check if there is already an account selected
		  if (credential.getSelectedAccountName() == null) {
		    // ask user to choose account
		    chooseAccount(act);
		  }
	}
	public static void saveAccount(Activity act){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
		// Stores mChosenAccountName as it is, including null; loadAccount reads it back and gets
		// null if nothing was ever saved.
		sp.edit().putString(ACCOUNT_KEY, mChosenAccountName).commit();
	}
	public static void loadAccount(Activity act){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
		mChosenAccountName = sp.getString(ACCOUNT_KEY, null);
	}
}
