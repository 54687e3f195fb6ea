/*
 * Reports whether the device has an active network that is connected or connecting, and it can
 * show a long toast when there is none.
 */
package gr.symevio.findthatsong.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.R;

public class Network {

	public static boolean isNetworkAvailable(Context ctx) {
		return isNetworkAvailable(ctx, false);
	}

	/**
	 * The toast appears only when there is no active network at all; an active but disconnected
	 * network returns false without one.
	 */
	public static boolean isNetworkAvailable(Context ctx, boolean withToast) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if(activeNetworkInfo==null){
			if(withToast)
				Toast.makeText(ctx, App.getCtx().getText(R.string.err_no_network), Toast.LENGTH_LONG).show();
			return false;
		}
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

}
