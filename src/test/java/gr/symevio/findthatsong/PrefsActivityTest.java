package gr.symevio.findthatsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.preference.PreferenceManager;

import gr.symevio.findthatsong.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

	@SuppressWarnings("deprecation")
	@Test
	public void listsNoneFixedAndInstalledVideoAppsAndSummaryFollowsChoice() {
		TestSupport.install(Constants.DOWNLOADER_PACKAGE, false);
		TestSupport.install("org.example.tubeview", true);
		TestSupport.install("org.example.videoplayer", true);
		TestSupport.install("org.example.browser", true);
		TestSupport.install("org.example.tubenotes", false);

		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		ListPreference target = (ListPreference) prefs.findPreference(PrefsActivity.SELECTED_TARGET_KEY);
		ListPreference player = (ListPreference) prefs.findPreference(PrefsActivity.SELECTED_LISTPLAYER_KEY);
		CharSequence[] values = { "None", Constants.YOUTUBE_PACKAGE, Constants.DOWNLOADER_PACKAGE,
				"org.example.tubeview", "org.example.videoplayer" };
		assertArrayEquals(values, target.getEntryValues());
		assertArrayEquals(values, player.getEntryValues());
		assertEquals(values.length, target.getEntries().length);
		// The installed downloader is the default viewer; no list player is installed.
		assertEquals(Constants.DOWNLOADER_PACKAGE_LABEL, target.getSummary());
		assertEquals(PrefsActivity.SELECTED_NONE, player.getSummary());

		target.setValue(Constants.YOUTUBE_PACKAGE);
		player.setValue("org.example.tubeview");
		assertEquals(Constants.YOUTUBE_PACKAGE_LABEL, target.getSummary());
		assertEquals(player.getEntry(), player.getSummary());
		assertEquals("org.example.tubeview", PreferenceManager.getDefaultSharedPreferences(App.getCtx())
				.getString(PrefsActivity.SELECTED_LISTPLAYER_KEY, null));

		// A new screen shows the saved choices.
		PrefsActivity again = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		assertEquals(Constants.YOUTUBE_PACKAGE_LABEL, again.findPreference(PrefsActivity.SELECTED_TARGET_KEY).getSummary());
		assertEquals(player.getEntry(), again.findPreference(PrefsActivity.SELECTED_LISTPLAYER_KEY).getSummary());
	}

	@Test
	public void defaultAppsFollowThePreferenceOrderAmongInstalledPackages() {
		assertEquals(PrefsActivity.SELECTED_NONE, Utils.getBestAvailableAppForDownload());
		assertEquals(PrefsActivity.SELECTED_NONE, Utils.getBestAvailableAppForListPlayer());

		TestSupport.install(Constants.YOUTUBE_PACKAGE, false);
		assertEquals(Constants.YOUTUBE_PACKAGE, Utils.getBestAvailableAppForDownload());
		assertEquals(Constants.YOUTUBE_PACKAGE, Utils.getBestAvailableAppForListPlayer());

		TestSupport.install(Constants.DOWNLOADER_PACKAGE, false);
		TestSupport.install(Constants.FREEDI_PACKAGE, false);
		assertEquals(Constants.DOWNLOADER_PACKAGE, Utils.getBestAvailableAppForDownload());
		assertEquals(Constants.FREEDI_PACKAGE, Utils.getBestAvailableAppForListPlayer());

		TestSupport.install(Constants.VIRAL_VID_PACKAGE, false);
		assertEquals(Constants.VIRAL_VID_PACKAGE, Utils.getBestAvailableAppForListPlayer());
	}
}
