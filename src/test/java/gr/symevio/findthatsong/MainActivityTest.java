/*
 * Builds the main screen from intents with launch, which also drains the main looper so that
 * posted dialogs and work are done before any assertion. Menu items are chosen through
 * onOptionsItemSelected, and items that need confirming are answered through their alert dialogs.
 * fillWatchLater seeds the local server's list through the app's own helper, and historyInListIds
 * reads the database back for comparison. Each test gets a fresh server in setUp, and tearDown
 * turns off the consent requirement so one test's setting does not leak into the next.
 */
package gr.symevio.findthatsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.services.youtube.YouTube;

import gr.symevio.findthatsong.model.ShzmDataRow;
import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ytserver.YouTubeServer;

/**
 * The main screen: typed search, received "Artist-Title" text, the menu's items and the re-run
 * after consent; also the first-run dialog's Help button and the rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Expected help page for both the help menu item and the first-run dialog's negative button.
	 */
	static final String HELP_URL = "file:///android_asset/help/findthatsong_en.htm";
	/**
	 * Expected address of the channel form. The page that finishes after it, at the creation-done
	 * path, hides the web view again.
	 */
	static final String CREATE_URL = "https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done";
	/**
	 * Two video ids seeded into the watch-later list. The first one is the video the opened
	 * playlist should start with.
	 */
	static final String[] VIDEOS = { "aQ3xT9pLm2c", "Hk7dWq1zR0e" };
	/**
	 * Package installed as a list player, so the view intent resolves to exactly one activity.
	 */
	static final String PLAYER = "com.example.listplayer";

	YouTubeServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		GoogleAuthUtil.setConsentRequired(false);
		server.stop();
	}

	static MainActivity launch(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static MainActivity launch() {
		return launch(App.getCtx().getPackageManager().getLaunchIntentForPackage(Constants.MY_APP_PACKAGE));
	}

	static void menu(MainActivity main, int itemId) {
		// The handler must report the item as handled.
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(itemId)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the menu item, then answers yes in its confirm dialog. */
	static void confirm(MainActivity main, int itemId) {
		// Clearing the recorded dialogs makes sure the dialog checked below is the one this menu
		// item opened.
		ShadowAlertDialog.reset();
		menu(main, itemId);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message shows which dialog opened: import has its own message, and every other item
		// passed here uses the delete message.
		assertEquals(main.getText(itemId == R.id.action_import_list ? R.string.dlg_import_msg : R.string.dlg_delete_msg),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds the videos to the account's watch-later list on the server; returns video id -> item id. */
	static Map<String, String> fillWatchLater(Activity act) throws Exception {
		YouTube youtube = YouTubeApi3Helper.getYoutubeWithCredentials(App.getCtx(), TestSupport.ACCOUNT);
		Map<String, String> items = new HashMap<String, String>();
		for (String video : VIDEOS)
			items.put(video, YouTubeApi3Helper.addVideo(act, youtube, video).getInPlayListVideoId());
		return items;
	}

	/** The history as video id -> in-list id. */
	static Map<String, String> historyInListIds() {
		Map<String, String> ids = new HashMap<String, String>();
		for (ShzmDataRow row : App.getDbHelper().getAllData())
			ids.put(row.getVideoYouTubeId(), row.getInPlayListVideoId());
		return ids;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Fills both fields and presses search. The caller reads the started intent, if there is one.
	 */
	static void type(MainActivity main, String title, String artist) {
		((EditText) main.findViewById(R.id.songTitle)).setText(title);
		((EditText) main.findViewById(R.id.songArtist)).setText(artist);
		main.findViewById(R.id.b_search).performClick();
	}

	@Test
	public void typedSongStartsReceiveSongWithShareTextItCanSplit() {
		MainActivity main = launch();
		type(main, " Paper Lanterns ", "Mira Solen");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ReceiveSong.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("text/plain", started.getType());
		// The shared text must split back into title and artist through ReceiveSong's own parser,
		// with the spaces around the title trimmed.
		assertArrayEquals(new String[] { "Paper Lanterns", "Mira Solen" },
				ReceiveSong.getSongAuthor(started.getStringExtra(Intent.EXTRA_TEXT)));

		// An empty artist still starts a search, and the title comes back first.
		type(main, "Paper Lanterns", "");
		assertEquals("Paper Lanterns", ReceiveSong.getSongAuthor(shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT))[0]);

		// A title of only spaces with an empty artist starts nothing and shows a prompt toast.
		type(main, "  ", "");
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Enter Song Title and Artist to search...", toast());
	}

	@Test
	public void receivedArtistTitleFillsTheFieldsAndOtherTextGivesToast() {
		Intent sendToMain = new Intent(App.getCtx(), MainActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Mira Solen-Paper Lanterns");
		MainActivity main = launch(sendToMain);
		assertEquals("Mira Solen", ((TextView) main.findViewById(R.id.songArtist)).getText().toString());
		assertEquals("Paper Lanterns", ((TextView) main.findViewById(R.id.songTitle)).getText().toString());
		main = launch(TestSupport.share("Mira Solen-"));
		assertEquals("Mira Solen", ((TextView) main.findViewById(R.id.songArtist)).getText().toString());
		assertEquals("", ((TextView) main.findViewById(R.id.songTitle)).getText().toString());

		// Text with no hyphen, or with more than one, is rejected with a toast, and the artist
		// field stays empty.
		for (String bad : new String[] { "Mira Solen Paper Lanterns", "Mira-Solen-Paper Lanterns" }) {
			ShadowToast.reset();
			main = launch(TestSupport.share(bad));
			assertEquals("What the ... was that? A song?!", toast());
			assertEquals("", ((TextView) main.findViewById(R.id.songArtist)).getText().toString());
		}
	}

	@Test
	public void playListOpensChooserForTheChosenPlayerAndNoneGivesToast() throws Exception {
		TestSupport.install(PLAYER, true);
		MainActivity main = launch();
		Map<String, String> items = fillWatchLater(main);
		assertEquals(2, items.size());
		PreferenceManager.getDefaultSharedPreferences(App.getCtx()).edit()
				.putString(PrefsActivity.SELECTED_LISTPLAYER_KEY, PLAYER).commit();
		menu(main, R.id.action_open_list);
		// The playlist is fetched in the background, so the test waits until an activity has been
		// started.
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(PLAYER, view.getPackage());
		// The URL plays the first seeded video inside the watch-later list, and only the installed
		// player can handle it.
		assertEquals("https://www.youtube.com/watch?v=" + VIDEOS[0] + "&list=" + YouTubeServer.WATCH_LATER_ID, view.getDataString());
		assertEquals(1, App.getCtx().getPackageManager().queryIntentActivities(view, 0).size());

		PreferenceManager.getDefaultSharedPreferences(App.getCtx()).edit()
				.putString(PrefsActivity.SELECTED_LISTPLAYER_KEY, PrefsActivity.SELECTED_NONE).commit();
		menu(main, R.id.action_open_list);
		// With no player selected, nothing is started and a toast asks for one in settings.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("No default App is defined for play list - please define in settings", toast());
	}

	@Test
	public void importAfterConfirmPutsTheWatchLaterListInTheHistory() throws Exception {
		MainActivity main = launch();
		Map<String, String> items = fillWatchLater(main);
		assertTrue(App.getDbHelper().getAllData().isEmpty());

		ShadowAlertDialog.reset();
		menu(main, R.id.action_import_list);
		// Answering no imports nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(App.getDbHelper().getAllData().isEmpty());

		confirm(main, R.id.action_import_list);
		TestSupport.waitFor(() -> App.getDbHelper().getAllData().size() == 2);
		// Import fills the history with each list video and its item id, matching what the server
		// returned when the videos were added.
		assertEquals(items, historyInListIds());
	}

	@Test
	public void eraseAfterConfirmEmptiesTheListAndClearsTheInListIds() throws Exception {
		MainActivity main = launch();
		fillWatchLater(main);
		confirm(main, R.id.action_import_list);
		TestSupport.waitFor(() -> App.getDbHelper().getAllData().size() == 2);

		confirm(main, R.id.action_erase_list);
		// Erase removes the items from the server list but keeps the history rows, with their
		// in-list ids emptied.
		TestSupport.waitFor(() -> server.watchLaterVideoIds().isEmpty());
		for (String inList : historyInListIds().values())
			assertEquals("", inList);
		assertEquals(2, App.getDbHelper().getAllData().size());
	}

	@Test
	public void settingsAndAboutStartTheirScreens() {
		MainActivity main = launch();
		menu(main, R.id.action_settings);
		assertEquals(PrefsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		menu(main, R.id.about_menuit);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(VerticalSlideshow.class.getName(), about.getComponent().getClassName());
		// The about screen is built from the started intent, so its title and text can be checked.
		VerticalSlideshow slideshow = Robolectric.buildActivity(VerticalSlideshow.class, about).setup().get();
		assertEquals(main.getText(R.string.app_name), ((TextView) slideshow.findViewById(R.id.aboutTitleTextView)).getText().toString());
		assertEquals(main.getText(R.string.about_screen_text), ((TextView) slideshow.findViewById(R.id.aboutTextView)).getText().toString());
	}

	@Test
	public void createChannelLoadsTheFormAndToastsOnItsPages() {
		MainActivity main = launch();
		WebView web = main.findViewById(R.id.webview);
		menu(main, R.id.action_create_channel);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(CREATE_URL, shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// Calling the client directly stands in for page loads. The form page keeps the view
		// visible and shows a ready toast. The done page hides the view.
		client.onPageFinished(web, CREATE_URL);
		assertEquals(main.getString(R.string.msg_channel_ready_to_create), toast());
		assertEquals(View.VISIBLE, web.getVisibility());

		client.onPageFinished(web, "https://m.youtube.com/channel_creation_done");
		assertEquals(main.getString(R.string.msg_channel_created), toast());
		assertEquals(View.INVISIBLE, web.getVisibility());
	}

	@Test
	public void helpShowsTheLanguagesPageAndBackHidesIt() throws Exception {
		// Checks that the help asset exists and is not empty before checking that it gets loaded.
		try (InputStream page = App.getCtx().getAssets().open("help/findthatsong_en.htm")) {
			assertTrue(page.read() >= 0);
		}
		MainActivity main = launch();
		WebView web = main.findViewById(R.id.webview);
		menu(main, R.id.action_help);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(HELP_URL, shadowOf(web).getLastLoadedUrl());

		// The first back only hides the web view. Only the second back finishes the screen.
		main.onBackPressed();
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void firstRunDialogsHelpButtonOpensHelp() {
		// Reset before launching, so the dialog found is the first-run dialog from this launch.
		ShadowAlertDialog.reset();
		MainActivity main = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getText(R.string.author_message), shadowOf(dialog).getMessage().toString());
		// In the first-run dialog, the negative button is the help button.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = main.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(HELP_URL, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void consentIsAskedWithCode3AndGrantedConsentReRunsTheAction() throws Exception {
		MainActivity main = launch();
		Map<String, String> items = fillWatchLater(main);
		GoogleAuthUtil.setConsentRequired(true);

		confirm(main, R.id.action_import_list);
		// Import asks for consent with request code 3 and the Google consent action instead of
		// reaching the server.
		ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(3, consent.requestCode);
		assertEquals("com.google.android.gms.auth.CONSENT", consent.intent.getAction());
		TestSupport.waitFor(() -> main.getString(R.string.auth_req).equals(toast()));
		assertTrue(App.getDbHelper().getAllData().isEmpty());

		GoogleAuthUtil.setConsentRequired(false);
		shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> App.getDbHelper().getAllData().size() == 2);
		assertEquals(items, historyInListIds());
		// After a successful re-run, the held action is reset to zero.
		assertEquals(0, main.before_fail_action);

		GoogleAuthUtil.setConsentRequired(true);
		confirm(main, R.id.action_erase_list);
		consent = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(3, consent.requestCode);
		// Erase is held back in the same way until consent comes back OK.
		assertEquals(2, server.watchLaterVideoIds().size());
		GoogleAuthUtil.setConsentRequired(false);
		shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> server.watchLaterVideoIds().isEmpty());

		GoogleAuthUtil.setConsentRequired(true);
		confirm(main, R.id.action_import_list);
		consent = shadowOf(main).getNextStartedActivityForResult();
		ShadowToast.reset();
		// A cancelled result only shows a failure toast.
		shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.auth_failed), toast());
	}

	@Test
	public void seventhLaunchShowsTheRatingPrompt() {
		String title = App.getCtx().getString(R.string.rate) + " " + App.getCtx().getString(R.string.app_name);
		// None of the first six launches may show the rating prompt, whatever other dialog
		// appears. Each launch adds one to launch_count in the apprater preferences.
		for (int launchNo = 1; launchNo <= 6; launchNo++) {
			launch();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotEquals(title, dialog == null ? null : shadowOf(dialog).getTitle().toString());
		}
		assertEquals(6, App.getCtx().getSharedPreferences("apprater", 0).getLong("launch_count", 0));
		ShadowAlertDialog.reset();
		// The seventh launch shows the rating dialog with its title, its message and a neutral
		// later button.
		launch();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no rating prompt on the 7th launch", rate);
		assertEquals(title, shadowOf(rate).getTitle().toString());
		assertEquals(App.getCtx().getString(R.string.rate_please), shadowOf(rate).getMessage().toString());
		assertEquals(App.getCtx().getString(R.string.rate_later), rate.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
	}
}
