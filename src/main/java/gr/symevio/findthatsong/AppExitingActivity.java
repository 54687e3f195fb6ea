/*
 * Base activity that lets a chain of screens close together. A child started through
 * simpleStartActivity can finish with result code CLOSE_ALL_ACTIVITIES. The parent then sets the
 * same code and finishes, so the code travels back through every ancestor started this way.
 */
package gr.symevio.findthatsong;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class AppExitingActivity extends Activity {

	public static final int CLOSE_ALL_ACTIVITIES = 900;
	public static final int DUMMY_PARAMETER = 1234;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(Constants.TAG, "Appexiting activity handling " + resultCode);
		// Only resultCode is tested; the request code passed as DUMMY_PARAMETER is ignored.
		switch (resultCode) {
		case CLOSE_ALL_ACTIVITIES:
			closeAllActivities();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void closeAllActivities() {
		setResult(CLOSE_ALL_ACTIVITIES);
		finish();
	}
	
	public void simpleStartActivity(Class<?> callClass){
		Log.i(Constants.TAG, "Starting activity for result ");
		Intent myIntent = new Intent(getBaseContext(),callClass);
		startActivityForResult(myIntent, DUMMY_PARAMETER);
	}

}
