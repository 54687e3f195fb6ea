/*
 * Listens for one broadcast action and calls the display controller only when its orientation
 * differs from the last value seen, which starts as the orientation at construction.
 */
package com.nortevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdConfigurationBroadcastReceiver extends BroadcastReceiver {
	private AdDisplayController displayController;
	private int orientation;
	
	public AdConfigurationBroadcastReceiver(AdDisplayController aCtl){
		super();
		displayController = aCtl;
		orientation = displayController.getOrientation();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(AdEncryption.decode(""))){
			int newOr = displayController.getOrientation();
			// Repeated broadcasts with an unchanged orientation are ignored.
			if(newOr != orientation){
				orientation = newOr;
				displayController.onOrientationChanged(orientation);
			}
		}
	}

}
