/*
 * Shows the about screen: onCreate only sets the activity_vertical_slideshow layout, with no other
 * state or logic.
 */
package gr.symevio.findthatsong;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened from the main menu: the app's name and a short text about it.
 */
public class VerticalSlideshow extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vertical_slideshow);
	}

}
