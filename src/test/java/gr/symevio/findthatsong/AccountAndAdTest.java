/*
 * Robolectric tests of the account pickers on the history and shared-song screens, and of the ad
 * library's audio task error codes and configuration receiver orientation filter. A Google account
 * is added to the shadow AccountManager before each test. pickAccount drives a picker by catching
 * the started activity and feeding back a result.
 */
package gr.symevio.findthatsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.nortevik.AdAudioTask;
import com.nortevik.AdConfigurationBroadcastReceiver;
import com.nortevik.AdController;
import com.nortevik.AdDisplayController;
import com.nortevik.AdEncryption;

import gr.symevio.findthatsong.utils.GoogleAccountUtils;
import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountAndAdTest {
	/**
	 * Default shared preferences, read to check that the chosen account name was saved.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getCtx());

	@Before
	public void addAccount() {
		shadowOf(AccountManager.get(App.getCtx())).addAccount(new Account(TestSupport.ACCOUNT, "com.google"));
	}

	/** Runs what opens the picker, checks it asks for code 2 and answers it with the account. */
	static void pickAccount(Activity activity, Runnable openPicker, int pickerResult) {
		openPicker.run();
		// Robolectric does not start the picker; the shadow records the intent so the test can
		// answer it.
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, picker.requestCode);
		shadowOf(activity).receiveResult(picker.intent, pickerResult,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, TestSupport.ACCOUNT));
	}

	@Test
	public void historyAccountPickerStoresAndSavesTheChosenAccount() {
		ListSongsActivity list = Robolectric.buildActivity(ListSongsActivity.class).setup().get();
		// Static state is reset first, so an account chosen by another test cannot leak in.
		GoogleAccountUtils.credential = YouTubeApi3Helper.getCredential(App.getCtx());
		GoogleAccountUtils.mChosenAccountName = null;

		// A cancelled picker leaves the chosen name and the stored preference unset.
		pickAccount(list, () -> GoogleAccountUtils.chooseAccount(list), Activity.RESULT_CANCELED);
		assertNull(GoogleAccountUtils.mChosenAccountName);
		assertNull(prefs.getString(GoogleAccountUtils.ACCOUNT_KEY, null));

		// Request code 0 with RESULT_OK, while no account is chosen, makes the activity open the
		// picker; this time it is answered with the account.
		pickAccount(list, () -> list.onActivityResult(0, Activity.RESULT_OK, null), Activity.RESULT_OK);
		assertEquals(TestSupport.ACCOUNT, GoogleAccountUtils.mChosenAccountName);
		assertEquals(TestSupport.ACCOUNT, GoogleAccountUtils.credential.getSelectedAccountName());
		assertEquals(TestSupport.ACCOUNT, prefs.getString(GoogleAccountUtils.ACCOUNT_KEY, null));
		// With an account chosen, Play services' OK opens no picker.
		list.onActivityResult(0, Activity.RESULT_OK, null);
		assertNull(shadowOf(list).getNextStartedActivityForResult());
	}

	@Test
	public void sharedSongAccountPickerStoresAndSavesTheChosenAccount() {
		ReceiveSong song = Robolectric.buildActivity(ReceiveSong.class).setup().get();
		// A fresh credential with no account selected, so onActivityResult must open the picker.
		song.credential = YouTubeApi3Helper.getCredential(App.getCtx());

		pickAccount(song, () -> song.onActivityResult(0, Activity.RESULT_OK, null), Activity.RESULT_OK);
		assertEquals(TestSupport.ACCOUNT, song.mChosenAccountName);
		assertEquals(TestSupport.ACCOUNT, song.credential.getSelectedAccountName());
		assertEquals(TestSupport.ACCOUNT, prefs.getString(ReceiveSong.ACCOUNT_KEY, null));
	}

	static class RecordingController extends AdController {
		final List<Integer> results = new ArrayList<>();

		RecordingController() {
			super(null, "ad", null);
		}

		@Override
		public void audioAdRetrieved(int result) {
			// Records every result code in order, so the test can wait for it from another thread.
			results.add(result);
		}
	}

	@Test
	public void audioAdTaskReportsBadUrlAndIoErrorToTheController() throws Exception {
		RecordingController controller = new RecordingController();
		new AdAudioTask(controller, App.getCtx()).execute("no url at all");
		// The task finishes on a background thread, so the test polls until the result arrives.
		TestSupport.waitFor(() -> controller.results.size() == 1);
		// A string that is not a URL must report code 2; the refused local connection below must
		// report code 3.
		assertEquals(2, (int) controller.results.get(0));

		// The request method stays hidden, so the connection refuses it.
		new AdAudioTask(controller, App.getCtx()).execute("http://127.0.0.1:9/ad.mp3");
		TestSupport.waitFor(() -> controller.results.size() == 2);
		assertEquals(3, (int) controller.results.get(1));
	}

	static class RecordingDisplay extends AdDisplayController {
		final List<Integer> changes = new ArrayList<>();

		RecordingDisplay(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			changes.add(orientation);
		}
	}

	@Test
	public void configurationReceiverPassesOnlyAChangedOrientation() {
		Context ctx = RuntimeEnvironment.getApplication();
		RecordingDisplay display = new RecordingDisplay(ctx);
		AdConfigurationBroadcastReceiver receiver = new AdConfigurationBroadcastReceiver(display);
		Intent changed = new Intent(AdEncryption.decode(""));

		// The orientation has not changed since the receiver was built, so nothing is passed on.
		receiver.onReceive(ctx, changed);
		assertEquals(0, display.changes.size());

		RuntimeEnvironment.setQualifiers("+land");
		// After switching to landscape, an intent with another action is still ignored.
		receiver.onReceive(ctx, new Intent("some.other.ACTION"));
		assertEquals(0, display.changes.size());
		receiver.onReceive(ctx, changed);
		// Of two matching broadcasts in landscape, only the first passes the change on; the second
		// sees the same orientation.
		receiver.onReceive(ctx, changed);
		assertEquals(List.of(Configuration.ORIENTATION_LANDSCAPE), display.changes);
	}
}
