/*
 * Drives the history list screen against a local YouTube server. Rows are inserted straight into
 * the app database with put, the screen is built with open, and rows, popups and filters are
 * worked through the adapter and list view. Helpers read back row labels, label colours and
 * in-list icons, the in-list id stored in the database, and the intent wrapped in a chooser. Each
 * test gets a fresh server in setUp. tearDown turns the consent requirement off before stopping
 * the server, so a test that fails midway does not leave consent on for the next one.
 */
package gr.symevio.findthatsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;

import gr.symevio.findthatsong.model.ShzmDataRow;
import gr.symevio.findthatsong.tasks.DeleteOneVideoFromPlayList;
import gr.symevio.findthatsong.threads.CustomThreadPoolExecutor;
import gr.symevio.findthatsong.utils.MyCustomAdapter;
import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import ytserver.YouTubeServer;

@RunWith(RobolectricTestRunner.class)
public class ListSongsActivityTest {
	/**
	 * Three fixed video ids, used both as keys of the database rows and as entries in the server's
	 * watch-later list.
	 */
	static final String LANTERNS = "aQ3xT9pLm2c", RIVER = "Bv8rJ3kWe1u", ORBIT = "Pm7qZ1xTr6b";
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

	/**
	 * Builds a thumbnail URL on the local server, so image downloads go through it and not through
	 * an outside host.
	 */
	String thumb(String videoId) {
		return server.getRootUrl() + "vi/" + videoId + "/hqdefault.jpg";
	}

	/**
	 * Adds the video through the same helper the app uses and returns the new list item's id,
	 * which put stores as the row's in-list id. In these tests an empty in-list id means the row
	 * is not in the list.
	 */
	static String addToWatchLater(String videoId) throws Exception {
		return YouTubeApi3Helper.addVideo(null, YouTubeApi3Helper.getYoutubeWithCredentials(App.getCtx(), TestSupport.ACCOUNT), videoId)
				.getInPlayListVideoId();
	}

	static void put(String title, String artist, String videoId, String thumbnail, String inListId) {
		App.getDbHelper().insertValues(title, artist, videoId, thumbnail, inListId);
	}

	/** Oldest first: Paper Lanterns (local), Glass River (in the list), Quiet Orbit (no thumbnail). */
	void fillThree() throws Exception {
		// The screen lists newest first, so these rows show as Quiet Orbit, Glass River, Paper
		// Lanterns at positions 0 to 2.
		put("Paper Lanterns", "Mira Solen", LANTERNS, thumb(LANTERNS), "");
		put("Glass River", "Northbound Kites", RIVER, thumb(RIVER), addToWatchLater(RIVER));
		put("Quiet Orbit", "Ana Lumen", ORBIT, null, "");
	}

	static ListSongsActivity open() {
		return Robolectric.buildActivity(ListSongsActivity.class).setup().get();
	}

	/**
	 * Asks the adapter for a new view with no view to recycle, so the row shows the adapter's
	 * current data and not what the list last drew.
	 */
	static View row(ListSongsActivity a, int position) {
		return a.getListAdapter().getView(position, null, a.getListView());
	}

	/**
	 * Walks every row the adapter reports at this moment, which after filtering means only the
	 * matching rows.
	 */
	static <T> List<T> labels(ListSongsActivity a, Function<TextView, T> f) {
		List<T> res = new ArrayList<T>();
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			res.add(f.apply((TextView) row(a, i).findViewById(R.id.label)));
		return res;
	}

	static List<String> labels(ListSongsActivity a) {
		return labels(a, t -> t.getText().toString());
	}

	/**
	 * A green label marks a selected row, so this maps each shown row to whether it is selected.
	 */
	static List<Boolean> green(ListSongsActivity a) {
		return labels(a, t -> t.getCurrentTextColor() == Color.GREEN);
	}

	static int inListIcon(ListSongsActivity a, int position) {
		return row(a, position).findViewById(R.id.inListIcon).getVisibility();
	}

	static void defaultViewer(String pack) {
		PreferenceManager.getDefaultSharedPreferences(App.getCtx()).edit().putString(PrefsActivity.SELECTED_TARGET_KEY, pack).commit();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calls the long-click listener directly, passing the position as both position and id. This
	 * is the gesture that toggles selection.
	 */
	static void longPress(ListSongsActivity a, int position) {
		ListView list = a.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, row(a, position), position, position);
	}

	/**
	 * Tapping a row opens its popup menu. The chosen item's listener is then called directly, the
	 * popup is dismissed, and the looper is drained so the action's posted results land before the
	 * caller asserts.
	 */
	static void popup(ListSongsActivity a, int position, int itemId) {
		a.getListView().performItemClick(row(a, position), position, position);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		popup.dismiss();
		idle();
	}

	/**
	 * Share and view actions go through a chooser. This takes the next started activity, checks
	 * that it is a chooser, and returns the wrapped intent. Each call consumes one started
	 * activity.
	 */
	static Intent chosen(Activity a) {
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Reads the database rather than the adapter. Returns null when no row has the video id.
	 */
	static String inListIdInDb(String videoId) {
		for (ShzmDataRow r : App.getDbHelper().getAllData())
			if (videoId.equals(r.getVideoYouTubeId()))
				return r.getInPlayListVideoId();
		return null;
	}

	/**
	 * Expected toast text for batch watch-later adds, trailing space included. For example,
	 * summary(2, 0) gives the text for 2 successes and 0 errors.
	 */
	static String summary(int successes, int errors) {
		return "Successes: " + successes + " Errors: " + errors + " ";
	}

	/**
	 * Filtering runs asynchronously, so this sets the search text and polls until the labels equal
	 * the expected list. With no expected values it waits for an empty list.
	 */
	static void filter(ListSongsActivity a, String text, String... expected) throws InterruptedException {
		((EditText) a.findViewById(R.id.inputSearch)).setText(text);
		TestSupport.waitFor(() -> labels(a).equals(Arrays.asList(expected)));
	}

	@Test
	public void historyOpensFromMainScreenWithRowsIconsAndThumbnails() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// While the required app is not installed, the button only shows a toast and starts
		// nothing.
		main.findViewById(R.id.showList).performClick();
		assertEquals(main.getString(R.string.no_shazam), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		// Once that package is installed, the same click shows the shared progress dialog and
		// starts the list screen for a result.
		TestSupport.install("com.shazam.android", false);
		main.findViewById(R.id.showList).performClick();
		ProgressDialog wait = App.getRingProgressDialog();
		assertTrue(wait.isShowing());
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ListSongsActivity.class.getName(), started.intent.getComponent().getClassName());

		// With an empty database, the list screen shows a toast and dismisses the progress dialog
		// that the main screen opened.
		Robolectric.buildActivity(ListSongsActivity.class, started.intent).setup();
		assertEquals(main.getString(R.string.shzm_list_is_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(wait.isShowing());

		put("Paper Lanterns", "Mira Solen", LANTERNS, thumb(LANTERNS), "");
		put("Glass River", "Northbound Kites", RIVER, thumb(RIVER), addToWatchLater(RIVER));
		ActivityController<ListSongsActivity> controller = Robolectric.buildActivity(ListSongsActivity.class, started.intent).setup();
		final ListSongsActivity list = controller.get();
		// Labels are numbered by position, formed as artist - title, with the newest row first.
		assertEquals(Arrays.asList("0. Northbound Kites - Glass River", "1. Mira Solen - Paper Lanterns"), labels(list));
		assertEquals(View.VISIBLE, inListIcon(list, 0));
		assertEquals(View.INVISIBLE, inListIcon(list, 1));

		final MyCustomAdapter adapter = (MyCustomAdapter) list.getListAdapter();
		// Thumbnails download in the background and are cached by each item's track id. The test
		// waits until both are cached, then each row's icon must show that very bitmap object.
		TestSupport.waitFor(() -> App.getMyCache().getBitmapFromCache(adapter.getItem(0).getTrackid()) != null
				&& App.getMyCache().getBitmapFromCache(adapter.getItem(1).getTrackid()) != null);
		for (int i = 0; i < 2; i++) {
			BitmapDrawable shown = (BitmapDrawable) ((ImageView) row(list, i).findViewById(R.id.icon)).getDrawable();
			assertSame(App.getMyCache().getBitmapFromCache(adapter.getItem(i).getTrackid()), shown.getBitmap());
		}

		// A row removed before any filter goes once.
		adapter.removeItem(1);
		assertEquals(Arrays.asList("0. Northbound Kites - Glass River"), labels(list));

		// Once the screen is gone its pool takes no more work, and a late download gives up.
		CustomThreadPoolExecutor pool = list.executor;
		controller.pause().stop().destroy();
		// The destroyed screen's pool gets work from another thread. That thread must end within
		// five seconds. It is a daemon, so a hang cannot keep the test JVM alive.
		Thread late = new Thread(() -> pool.execute(() -> {}));
		late.setDaemon(true);
		late.start();
		late.join(5000);
		assertFalse(late.isAlive());
	}

	@Test
	public void filterMatchesArtistAndTitleInAnyCaseOrLocation() throws Exception {
		fillThree();
		ListSongsActivity a = open();
		// Words are matched against artist and title in any case and anywhere in the text.
		filter(a, "lumen QUIET", "0. Ana Lumen - Quiet Orbit");
		filter(a, "lanterns", "0. Mira Solen - Paper Lanterns");
		((MyCustomAdapter) a.getListAdapter()).getFilter().filter(null);
		TestSupport.waitFor(() -> a.getListAdapter().getCount() == 3);
		filter(a, "nothing like this");
		// Words starting with @ select rows by state: @local gives rows with an empty in-list id,
		// @remote gives rows in the watch-later list, and @nothumbnail gives rows stored with a
		// null thumbnail.
		filter(a, "@local", "0. Ana Lumen - Quiet Orbit", "1. Mira Solen - Paper Lanterns");
		filter(a, "@remote", "0. Northbound Kites - Glass River");
		filter(a, "@nothumbnail", "0. Ana Lumen - Quiet Orbit");
		filter(a, "", "0. Ana Lumen - Quiet Orbit", "1. Northbound Kites - Glass River", "2. Mira Solen - Paper Lanterns");
	}

	@Test
	public void longPressTogglesSelectionAndMenuSelectsShownRows() throws Exception {
		fillThree();
		ListSongsActivity a = open();
		longPress(a, 0);
		// After each toggle, the toast reports the total number selected. Pressing position 0 a
		// second time deselects it.
		assertEquals("Selected / total 1", ShadowToast.getTextOfLatestToast());
		longPress(a, 2);
		assertEquals("Selected / total 2", ShadowToast.getTextOfLatestToast());
		longPress(a, 0);
		assertEquals("Unselected / total 1", ShadowToast.getTextOfLatestToast());
		// Only position 2 is still selected, so only its label is green.
		assertEquals(Arrays.asList(false, false, true), green(a));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_selectAll));
		assertEquals(Arrays.asList(true, true, true), green(a));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_deselectAll));
		assertEquals(Arrays.asList(false, false, false), green(a));

		// Select-all acts only on the rows the filter shows. After the filter is cleared, only the
		// remote row at position 1 is selected.
		filter(a, "@remote", "0. Northbound Kites - Glass River");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_selectAll));
		filter(a, "", "0. Ana Lumen - Quiet Orbit", "1. Northbound Kites - Glass River", "2. Mira Solen - Paper Lanterns");
		assertEquals(Arrays.asList(false, true, false), green(a));
	}

	@Test
	public void singleRowPopupItems() throws Exception {
		put("Glass River", "Northbound Kites", RIVER, thumb(RIVER), "");
		put("Paper Lanterns", "Mira Solen", LANTERNS, thumb(LANTERNS), "");
		ListSongsActivity a = open();
		// Single-row actions use the row's video URL. This is the expected URL for position 0, the
		// newer row.
		String url = Constants.YT_VIDEO_URL + LANTERNS;

		// Adding stores the new in-list id in the database, shows the icon, and shows a toast with
		// the URL plus the watch-later list suffix.
		popup(a, 0, R.id.sendToWatchLater);
		assertEquals(Arrays.asList(LANTERNS), server.watchLaterVideoIds());
		assertFalse(inListIdInDb(LANTERNS).isEmpty());
		assertEquals(View.VISIBLE, inListIcon(a, 0));
		assertTrue(ShadowToast.showedToast(url + "&list=WL"));

		// Deleting from the list sets the in-list id back to an empty string and hides the icon.
		popup(a, 0, R.id.deleteVideoFromPL);
		assertEquals(Arrays.asList(), server.watchLaterVideoIds());
		assertEquals("", inListIdInDb(LANTERNS));
		assertEquals(View.INVISIBLE, inListIcon(a, 0));
		assertTrue(ShadowToast.showedToast("Deleted 1 videos"));

		popup(a, 0, R.id.openViewer);
		Intent view = chosen(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());

		// With a default viewer set, the view intent is bound to that package. With the value None
		// it is left unbound, yet the chooser still opens and a toast asks for a default in
		// settings.
		defaultViewer("com.example.viewer");
		popup(a, 0, R.id.openDefaultViewer);
		view = chosen(a);
		assertEquals(url, view.getDataString());
		assertEquals("com.example.viewer", view.getPackage());
		defaultViewer("None");
		popup(a, 0, R.id.openDefaultViewer);
		assertNull(chosen(a).getPackage());
		assertEquals("No default App is defined - please define in settings", ShadowToast.getTextOfLatestToast());

		popup(a, 0, R.id.sendAsText);
		Intent send = chosen(a);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
		// Only the ends of the description are checked: it starts with the title and ends with the
		// artist.
		popup(a, 0, R.id.getDescription);
		String description = chosen(a).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(description, description.startsWith("Paper Lanterns - ") && description.endsWith(" - Mira Solen"));

		// Deleting the row at position 1 removes it from both the database and the shown list.
		popup(a, 1, R.id.deleteVideo);
		assertEquals(1, App.getDbHelper().getAllData().size());
		assertEquals(Arrays.asList("0. Mira Solen - Paper Lanterns"), labels(a));

		// Sending to the main screen passes artist-title with no spaces around the hyphen, then
		// finishes this screen with the close-all result code.
		popup(a, 0, R.id.mnu_snd_to_main);
		Intent toMain = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, toMain.getAction());
		assertEquals("Mira Solen-Paper Lanterns", toMain.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(a.isFinishing());
		assertEquals(AppExitingActivity.CLOSE_ALL_ACTIVITIES, shadowOf(a).getResultCode());
	}

	@Test
	public void multiSelectionPopupItems() throws Exception {
		fillThree();
		ListSongsActivity a = open();
		// Positions 0 and 2 are selected. The popup is opened on the unselected row 1, yet the
		// multi-row actions below act on the two selected rows.
		longPress(a, 0);
		longPress(a, 2);
		String orbitUrl = Constants.YT_VIDEO_URL + ORBIT, lanternsUrl = Constants.YT_VIDEO_URL + LANTERNS;

		popup(a, 1, R.id.sendToWatchLater);
		// Glass River was already in the list, so adding the two selected videos brings the total
		// to three.
		assertEquals(3, server.watchLaterVideoIds().size());
		assertFalse(inListIdInDb(ORBIT).isEmpty() || inListIdInDb(LANTERNS).isEmpty());
		assertTrue(ShadowToast.showedToast(summary(2, 0)));

		popup(a, 1, R.id.deleteVideoFromPL);
		assertEquals(Arrays.asList(RIVER), server.watchLaterVideoIds());
		assertEquals("", inListIdInDb(ORBIT) + inListIdInDb(LANTERNS));
		assertTrue(ShadowToast.showedToast("Deleted 2 videos"));

		// Sending each as text starts one send intent per selected row with no chooser. The loop
		// drains every started activity.
		popup(a, 1, R.id.sendAsTextMulti);
		List<String> each = new ArrayList<String>();
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			assertEquals(Intent.ACTION_SEND, i.getAction());
			each.add(i.getStringExtra(Intent.EXTRA_TEXT));
		}
		assertEquals(2, each.size());
		assertTrue(each.containsAll(Arrays.asList(orbitUrl, lanternsUrl)));

		// All URLs go into one text, each one after a newline. The descriptions text likewise
		// holds title and artist on each line.
		popup(a, 1, R.id.sendAllUrlsToText);
		String all = chosen(a).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(all, all.startsWith("\n") && all.contains("\n" + orbitUrl) && all.contains("\n" + lanternsUrl));
		popup(a, 1, R.id.getAllDescriptions);
		all = chosen(a).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(all, all.contains("\nQuiet Orbit Ana Lumen") && all.contains("\nPaper Lanterns Mira Solen"));

		popup(a, 1, R.id.deleteVideo);
		assertEquals(1, App.getDbHelper().getAllData().size());
		assertEquals(Arrays.asList("0. Northbound Kites - Glass River"), labels(a));
	}

	// Consent retry on request code 3
	@Test
	public void listActionsRerunAfterConsent() throws Exception {
		put("Paper Lanterns", "Mira Solen", LANTERNS, thumb(LANTERNS), "");
		ListSongsActivity a = open();

		// While consent is required, the action does not reach the server. It starts the consent
		// screen for request code 3 and shows a toast.
		GoogleAuthUtil.setConsentRequired(true);
		popup(a, 0, R.id.sendToWatchLater);
		IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(3, consent.requestCode);
		assertEquals(a.getString(R.string.auth_req), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(), server.watchLaterVideoIds());
		GoogleAuthUtil.setConsentRequired(false);
		// A RESULT_OK for request 3 re-runs the held action, here the add.
		shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(Arrays.asList(LANTERNS), server.watchLaterVideoIds());
		assertFalse(inListIdInDb(LANTERNS).isEmpty());

		GoogleAuthUtil.setConsentRequired(true);
		popup(a, 0, R.id.deleteVideoFromPL);
		consent = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(3, consent.requestCode);
		// A cancelled consent only shows a failure toast and leaves the list unchanged. The held
		// delete still runs when a later RESULT_OK arrives.
		shadowOf(a).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals(a.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(LANTERNS), server.watchLaterVideoIds());
		GoogleAuthUtil.setConsentRequired(false);
		shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(Arrays.asList(), server.watchLaterVideoIds());
		assertEquals("", inListIdInDb(LANTERNS));
	}

	// A video already in the list, an item no longer in the list
	@Test
	public void duplicatesAndUnknownItemsAreCountedAsErrors() throws Exception {
		put("Paper Lanterns", "Mira Solen", LANTERNS, thumb(LANTERNS), "");
		ListSongsActivity a = open();
		popup(a, 0, R.id.sendToWatchLater);
		// The second add of the same video counts as one error and ends with a toast warning of
		// possible duplicates. The server list still holds the video once.
		popup(a, 0, R.id.sendToWatchLater);
		assertTrue(ShadowToast.showedToast(summary(0, 1)));
		assertEquals(a.getString(R.string.possible_dublicates), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(LANTERNS), server.watchLaterVideoIds());

		// Removed elsewhere, so the row's in-list id is stale.
		YouTubeApi3Helper.deletePlaylistItem(YouTubeApi3Helper.getYoutubeWithCredentials(a, TestSupport.ACCOUNT), inListIdInDb(LANTERNS));
		// Reset, so that showedToast can only match a toast from the delete below.
		ShadowToast.reset();
		popup(a, 0, R.id.deleteVideoFromPL);
		assertTrue(ShadowToast.showedToast(summary(0, 1)));
		// A failed delete keeps the row's in-list icon shown.
		assertEquals(View.VISIBLE, inListIcon(a, 0));
	}

	@Test
	public void deleteOneVideoClearsItsInListIdInHistoryAndRow() throws Exception {
		String inList = addToWatchLater(LANTERNS);
		put("Paper Lanterns", "Mira Solen", LANTERNS, thumb(LANTERNS), inList);
		ListSongsActivity a = open();
		MyCustomAdapter adapter = (MyCustomAdapter) a.getListAdapter();
		assertEquals(View.VISIBLE, inListIcon(a, 0));

		// Run directly while consent is required, the task neither shows the success toast nor
		// hides the icon.
		GoogleAuthUtil.setConsentRequired(true);
		new DeleteOneVideoFromPlayList(a, LANTERNS, inList, adapter, 0).execute();
		idle();
		assertFalse(ShadowToast.showedToast(a.getString(R.string.msg_deleted)));
		assertEquals(View.VISIBLE, inListIcon(a, 0));
		GoogleAuthUtil.setConsentRequired(false);

		// With consent off, the task deletes the item, clears the in-list id both in the database
		// and in the row at the given position, and shows a toast.
		new DeleteOneVideoFromPlayList(a, LANTERNS, inList, adapter, 0).execute();
		idle();
		assertEquals(Arrays.asList(), server.watchLaterVideoIds());
		assertEquals("", inListIdInDb(LANTERNS));
		assertEquals(View.INVISIBLE, inListIcon(a, 0));
		assertEquals(a.getString(R.string.msg_deleted), ShadowToast.getTextOfLatestToast());

		// Running again with the already deleted item id shows the server's error reason in the
		// toast.
		new DeleteOneVideoFromPlayList(a, LANTERNS, inList, adapter, 0).execute();
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("playlistItemNotFound"));
	}
}
