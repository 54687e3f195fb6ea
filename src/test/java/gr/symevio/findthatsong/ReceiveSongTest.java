package gr.symevio.findthatsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;

import gr.symevio.findthatsong.model.ShzmDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ytserver.YouTubeServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiveSongTest {
	static final String PAPER = "I just used Shazam to discover Paper Lanterns by Mira Solen. http://shz.am/t123";
	static final String FIRST = "aQ3xT9pLm2c", SECOND = "Hk7dWq1zR0e";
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

	@Test
	public void shareSentenceFormsAreSplitAndUnknownTextIsToasted() throws Exception {
		String[][] forms = {
				{ PAPER, "Mira Solen-Paper Lanterns" },
				{ "I used Shazam to discover Glass River by Northbound Kites. https://shz.am/t2", "Northbound Kites-Glass River" },
				{ "You can check out the song Quiet Orbit by Ana Lumen at http://shz.am/t3", "Ana Lumen-Quiet Orbit" } };
		for (String[] form : forms) {
			ReceiveSong song = open(form[0]);
			assertEquals(form[1], text(song, R.id.YoutubeSearchForTextView));
		}
		assertEquals(3, App.getDbHelper().getAllData().size());

		open("Listen to this: Paper Lanterns, Mira Solen");
		assertEquals(App.getCtx().getString(R.string.msg_unknown_request), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		open("I just used Shazam to discover Paper Lanterns. http://shz.am/t4");
		assertEquals(App.getCtx().getString(R.string.msg_unknown_request), ShadowToast.getTextOfLatestToast());
		assertEquals(3, App.getDbHelper().getAllData().size());
	}

	@Test
	public void sharedSongIsSearchedShownAndRecorded() throws Exception {
		final ReceiveSong song = open(PAPER);
		assertEquals("1/6", text(song, R.id.youtubeFoundNumberTextView));
		assertEquals("Mira Solen - Paper Lanterns (Official Video)", text(song, R.id.youtubeTitleTextView));
		assertEquals(TestSupport.watch(FIRST).toString(), text(song, R.id.YoutubeUrlTextView));
		assertEquals("Mira Solen Official", text(song, R.id.youtubeArtistTextView));
		assertEquals("4 min", text(song, R.id.youtubeDurationTextView));
		assertEquals(App.getCtx().getString(R.string.msg_fresh_entry), ShadowToast.getTextOfLatestToast());
		final ImageView iv = song.findViewById(R.id.youtubeTumbnailImageView);
		TestSupport.waitFor(() -> song.thumb != null && iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap() == song.thumb);
		ShzmDataRow row = onlyRow();
		assertEquals("Paper Lanterns", row.getTitle());
		assertEquals("Mira Solen", row.getName());
		assertEquals(FIRST, row.getVideoYouTubeId());
		assertTrue(row.getImgUrl().endsWith("/vi/" + FIRST + "/hqdefault.jpg"));

		// The same song shared again reuses its row.
		open(PAPER);
		assertEquals(App.getCtx().getString(R.string.msg_saved_on_previous), ShadowToast.getTextOfLatestToast());
		assertEquals(row.getTrackid(), onlyRow().getTrackid());
	}

	@Test
	public void nothingFoundDialogClosesTheScreen() throws Exception {
		ReceiveSong song = open("I just used Shazam to discover Xyzzyq Wobblefrump by Qorvath Blim. http://shz.am/t9");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(App.getCtx().getString(R.string.dlg_not_found_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(song.isFinishing());
		assertTrue(App.getDbHelper().getAllData().isEmpty());
	}

	@Test
	public void pagingShowsEachMatchUpdatesTheSameRowAndToastsAtTheEnds() throws Exception {
		ReceiveSong song = open(PAPER);
		String rowId = onlyRow().getTrackid();
		song.findViewById(R.id.butForward).performClick();
		assertEquals("2/6", text(song, R.id.youtubeFoundNumberTextView));
		assertEquals("Mira Solen - Paper Lanterns (Live at Harbor Hall)", text(song, R.id.youtubeTitleTextView));
		assertEquals("Harbor Sessions", text(song, R.id.youtubeArtistTextView));
		assertEquals(SECOND, onlyRow().getVideoYouTubeId());
		assertEquals(rowId, onlyRow().getTrackid());

		song.findViewById(R.id.butBack).performClick();
		assertEquals("1/6", text(song, R.id.youtubeFoundNumberTextView));
		assertEquals(FIRST, onlyRow().getVideoYouTubeId());
		assertEquals("Paper Lanterns", onlyRow().getTitle());

		String noMore = App.getCtx().getString(R.string.msg_no_more_variants);
		song.findViewById(R.id.butBack).performClick();
		assertEquals(noMore, ShadowToast.getTextOfLatestToast());
		assertEquals("1/6", text(song, R.id.youtubeFoundNumberTextView));
		for (int i = 0; i < 6; i++)
			song.findViewById(R.id.butForward).performClick();
		assertEquals(noMore, ShadowToast.getTextOfLatestToast());
		assertEquals("6/6", text(song, R.id.youtubeFoundNumberTextView));
		song.findViewById(R.id.butBack).performClick();
		assertEquals("5/6", text(song, R.id.youtubeFoundNumberTextView));
		assertEquals(rowId, onlyRow().getTrackid());
	}

	@Test
	public void popupOpensHistoryAndViewersAndSendsText() throws Exception {
		ReceiveSong song = open(PAPER);
		ShadowActivity shadow = shadowOf(song);
		pick(song, R.id.youtubeTumbnailImageView, R.id.openHistory);
		assertEquals(ListSongsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		pick(song, R.id.openViewer);
		Intent view = chosen(song);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(TestSupport.watch(FIRST), view.getData());
		assertNull(view.getPackage());

		TestSupport.install(Constants.YOUTUBE_PACKAGE, true);
		pick(song, R.id.openDefaultViewer);
		assertEquals(Constants.YOUTUBE_PACKAGE, chosen(song).getPackage());
		prefs().putString("SelectedTargetKey", "org.example.viewer").commit();
		pick(song, R.id.openDefaultViewer);
		view = chosen(song);
		assertEquals("org.example.viewer", view.getPackage());
		assertEquals(TestSupport.watch(FIRST), view.getData());
		prefs().putString("SelectedTargetKey", "None").commit();
		pick(song, R.id.openDefaultViewer);
		assertNull(chosen(song).getPackage());
		assertEquals(App.getCtx().getString(R.string.msg_no_def_app), ShadowToast.getTextOfLatestToast());

		pick(song, R.id.sendAsText);
		Intent send = chosen(song);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(TestSupport.watch(FIRST).toString(), send.getStringExtra(Intent.EXTRA_TEXT));
		pick(song, R.id.getDescription);
		assertEquals("Mira Solen - Paper Lanterns (Official Video) - Mira Solen Official", chosen(song).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void popupAddsToWatchLaterPlaysTheListLeavesForLaterAndForgets() throws Exception {
		ReceiveSong song = open(PAPER);
		// Cancelled before the add runs: nothing is added.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		pick(song, R.id.sendToWatchLater);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(App.getCtx().getString(R.string.canceled), ShadowToast.getTextOfLatestToast());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.watchLaterVideoIds().isEmpty());

		pick(song, R.id.sendToWatchLater);
		assertEquals(Collections.singletonList(FIRST), server.watchLaterVideoIds());
		assertEquals("WLitem1", onlyRow().getInPlayListVideoId());

		pick(song, R.id.sendToWatchLater);
		assertEquals(App.getCtx().getString(R.string.possible_dublicates), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.watchLaterVideoIds().size());

		TestSupport.install(Constants.VIRAL_VID_PACKAGE, false);
		pick(song, R.id.openWholeListMenuItem);
		Intent play = chosen(song);
		assertEquals(Constants.VIRAL_VID_PACKAGE, play.getPackage());
		assertEquals(TestSupport.watch(FIRST) + "&list=WL", play.getData().toString());

		pick(song, R.id.leaveForLater);
		ShzmDataRow row = onlyRow();
		assertEquals("Paper Lanterns", row.getTitle());
		assertEquals("Mira Solen", row.getName());
		assertNull(row.getVideoYouTubeId());
		assertNull(row.getInPlayListVideoId());

		pick(song, R.id.forgetSongMenuItem);
		assertTrue(App.getDbHelper().getAllData().isEmpty());
	}

	@Test
	public void addToWatchLaterAsksForConsentAndRetriesOnCode3() throws Exception {
		ReceiveSong song = open(PAPER);
		GoogleAuthUtil.setConsentRequired(true);
		pick(song, R.id.sendToWatchLater);
		ShadowActivity.IntentForResult consent = shadowOf(song).getNextStartedActivityForResult();
		assertEquals(3, consent.requestCode);
		assertEquals(App.getCtx().getString(R.string.auth_req), ShadowToast.getTextOfLatestToast());
		assertTrue(server.watchLaterVideoIds().isEmpty());

		shadowOf(song).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
		assertEquals(App.getCtx().getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(server.watchLaterVideoIds().isEmpty());

		GoogleAuthUtil.setConsentRequired(false);
		shadowOf(song).receiveResult(consent.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(FIRST), server.watchLaterVideoIds());
		assertEquals("WLitem1", onlyRow().getInPlayListVideoId());
	}

	private static ReceiveSong open(String text) {
		ReceiveSong song = Robolectric.buildActivity(ReceiveSong.class, TestSupport.share(text)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return song;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ShzmDataRow onlyRow() {
		ArrayList<ShzmDataRow> rows = App.getDbHelper().getAllData();
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	private static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(App.getCtx()).edit();
	}

	private static void pick(ReceiveSong song, int item) {
		pick(song, R.id.butSendText, item);
	}

	/** Opens the popup from the "More" button or the thumbnail and clicks one of its items. */
	private static void pick(ReceiveSong song, int anchor, int item) {
		song.findViewById(anchor).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent wrapped in the chooser that the activity started last. */
	private static Intent chosen(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
