package gr.symevio.findthatsong;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

import ytserver.YouTubeServer;

/**
 * What the tests share: the YouTube replacement server with the app pointed at it, the device's
 * Google account, other apps on the device, and waiting for background work.
 */
public final class TestSupport {
	public static final String ACCOUNT = "tester@gmail.com";

	private TestSupport() {
	}

	/**
	 * Starts the server on a free port, points the app at it and adds the Google account. AsyncTask
	 * work runs when it is executed, on the calling thread.
	 */
	public static YouTubeServer startServer() throws Exception {
		YouTubeServer server = YouTubeServer.start(0);
		PreferenceManager.getDefaultSharedPreferences(App.getCtx()).edit()
				.putString(YouTubeApi3Helper.ROOT_URL_KEY, server.getRootUrl()).commit();
		shadowOf(AccountManager.get(App.getCtx())).addAccount(new Account(ACCOUNT, "com.google"));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	/**
	 * Installs a package; with viewsVideoLinks it also handles VIEW of https links.
	 */
	public static void install(String packageName, boolean viewsVideoLinks) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(App.getCtx().getPackageManager()).installPackage(info);
		if (viewsVideoLinks) {
			ActivityInfo activity = new ActivityInfo();
			activity.packageName = packageName;
			activity.name = packageName + ".Player";
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme("https");
			shadowOf(App.getCtx().getPackageManager()).addActivityIfNotPresent(activity.getComponentName());
			shadowOf(App.getCtx().getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), filter);
		}
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	public static Intent share(String text) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	public static Uri watch(String videoId) {
		return Uri.parse(Constants.YT_VIDEO_URL + videoId);
	}
}
