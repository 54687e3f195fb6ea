/*
 * Starts a local replacement YouTube server before each test, points the app's YouTube root URL
 * preference at it, and stops it after the test. The single test resolves the launcher intent for
 * the app's own package, checks that the app-wide cache and database helper already exist, then
 * builds the main screen twice from that intent and checks that the first-run dialog appears only
 * the first time.
 */
package gr.symevio.findthatsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;


import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ytserver.YouTubeServer;

/**
 * Starts the app as the launcher does, with the YouTube replacement server on this machine. The
 * README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	YouTubeServer server;

	@Before
	public void startServer() throws Exception {
		server = YouTubeServer.start(0);
		// The root URL is read back from the running server rather than built from the number
		// passed to start. It is written with commit, so the preference is stored before any
		// screen is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(YouTubeApi3Helper.ROOT_URL_KEY, server.getRootUrl()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void launcherStartsMainActivityAfterAppOnceWithFirstRunDialog() {
		Intent launch = App.getCtx().getPackageManager().getLaunchIntentForPackage(Constants.MY_APP_PACKAGE);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertNotNull(App.getMyCache());
		assertNotNull(App.getDbHelper());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Draining the main looper runs the work the screen posted, so the first-run dialog exists
		// before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.b_search).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.webview).getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getText(R.string.author_message), shadowOf(dialog).getMessage().toString());

		// Clearing the recorded dialogs lets the null check below prove that the second launch
		// showed no dialog, rather than finding the one from the first launch.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class, launch).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
