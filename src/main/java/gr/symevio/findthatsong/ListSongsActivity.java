/*
 * Shows the stored recognised-song rows in a filterable, multi-select list and offers per-row and
 * bulk actions on them. onCreate loads rows through ContentProviderHelper into MyCustomAdapter,
 * wires the search box to the adapter filter, and builds a bounded thread pool that it hands to
 * DownloadImageTask. A tap opens a single-row popup when nothing is selected, otherwise a bulk
 * popup over the selected rows. The chosen item starts a YouTube task, deletes rows from the
 * database and adapter, or launches share intents. List refreshes requested while a popup is open
 * are deferred until it closes, guarded by a shared lock.
 */
package gr.symevio.findthatsong;

import android.accounts.AccountManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.youtube.YouTube;

import gr.symevio.findthatsong.db.ContentProviderHelper;
import gr.symevio.findthatsong.model.ShzmDataRow;
import gr.symevio.findthatsong.tasks.DeleteManyVideosFromPlayList;
import gr.symevio.findthatsong.tasks.DownloadImageTask;
import gr.symevio.findthatsong.tasks.UpdateYouTubeChannelMultiItem;
import gr.symevio.findthatsong.threads.CustomThreadPoolExecutor;
import gr.symevio.findthatsong.utils.ErcCacheImpl;
import gr.symevio.findthatsong.utils.GoogleAccountUtils;
import gr.symevio.findthatsong.utils.MyCustomAdapter;
import gr.symevio.findthatsong.utils.Network;
import gr.symevio.findthatsong.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ListSongsActivity extends ListActivity {

	public static final String ACCOUNT_KEY = "accountName";
	private static YouTube youtube;

	// To protect listAdapter
	private static final Object lock = new Object();

	/**
	 * True from when a popup is built until its dismiss listener runs; while true, notifyIfYouCan
	 * records a pending refresh instead of redrawing the list under the open menu.
	 */
	private boolean popupOpened = false;
	/**
	 * Set when a refresh was skipped because a popup was open; notifyIfMissed consumes it.
	 */
	private boolean missedNotify = false;

	/**
	 * Called after rows are removed, to refresh at once or defer. The check and the flag update
	 * both happen under lock, so a popup opening at the same time cannot slip between them.
	 */
	public void notifyIfYouCan() {
		synchronized (lock) {
			if (!popupOpened) {
				adapter.notifyDataSetChanged();
			} else {
				missedNotify = true;
			}
		}
	}

	/**
	 * Runs from the popup dismiss listeners after popupOpened is cleared. It refreshes only if a
	 * notify was skipped and resets the flag in every case, so several skipped notifies cause one
	 * refresh.
	 */
	private void notifyIfMissed() {
		synchronized (lock) {
			if (missedNotify) {

				adapter.notifyDataSetChanged();
			}
			missedNotify = false;
		}

	}

	CustomThreadPoolExecutor executor;
	MyCustomAdapter adapter;
	/**
	 * Menu item id of an action to replay after Google authorisation succeeds; onActivityResult
	 * reads it and resets it to 0 once the replay task starts.
	 */
	public int before_fail_itemId;
	/**
	 * Rows that the pending action applies to; cleared together with before_fail_itemId.
	 */
	public ArrayList<ShzmDataRow> before_fail_videoData;

	/**
	 * Rows targeted by the current popup. This is the adapter's selection at tap time, or only the
	 * tapped row when nothing was selected. The popup listeners read it when an item is picked.
	 */
	private ArrayList<ShzmDataRow> cur_selected;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts running workers and discards queued tasks; nulling the field
		// afterwards marks that no pool exists.
		if (executor != null) {
			executor.shutdownNow();
			executor.purge();

		}
		executor = null;

	}

	private void initExecutor() {

		// The queue holds 10 waiting tasks. When it is full and all 10 threads are busy, further
		// submissions are rejected and go to the handler below.
		BlockingQueue<Runnable> blockingQueue = new ArrayBlockingQueue<Runnable>(
				10);

		executor = new CustomThreadPoolExecutor(5, 10, 5000,
				TimeUnit.MILLISECONDS, blockingQueue);
		// Rejected tasks are retried after a short pause while the network is up
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			// This sleeps on the submitting thread. If the network is down or the pool is shut down,
			// the task is dropped. A resubmission that is rejected again comes back through this
			// handler.
			public void rejectedExecution(Runnable r,
					ThreadPoolExecutor executor) {
				try {
					Thread.sleep(1 * 1000L); // Sleep for 1 second
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					if (!executor.isShutdown() && Network
							.isNetworkAvailable(getApplicationContext())) {
						executor.execute(r);
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		});

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.d(Constants.TAG, "onCreate!");
		setContentView(R.layout.list_activity_layout);

		TextView inputSearch = (TextView) findViewById(R.id.inputSearch);

		// The same cache object goes to the disk-cache task and to the adapter.
		ErcCacheImpl ercCacheImpl = App.getMyCache();

		// Runs initDiskCache on the AsyncTask background thread. App.onCreate also calls it.
		new InitDiskCacheTask().execute(ercCacheImpl);

		ContentProviderHelper cph = new ContentProviderHelper(
				getApplicationContext());
		// Rows are read on the main thread, before the adapter is built.
		ArrayList<ShzmDataRow> shazamList = cph.getAllShazamData();

		// An empty or null list only shows a toast; the screen is still built with that list.
		if (shazamList == null || shazamList.size() == 0) {
			String szm_lst_msg = getString(R.string.shzm_list_is_empty);
			Toast.makeText(this.getApplicationContext(), szm_lst_msg,
					Toast.LENGTH_LONG).show();
		}

		adapter = new MyCustomAdapter(this, shazamList, ercCacheImpl);
		setListAdapter(adapter);

		Log.d(Constants.TAG, "Adapter is set");

		getListView().setTextFilterEnabled(true);
		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						// A long press marks the position through setSelected and redraws at once,
						// so getAllSelected can include it when the next tap decides which popup
						// to show.
						MyCustomAdapter myadapter = (MyCustomAdapter) parent
								.getAdapter();
						myadapter.setSelected(position);
						myadapter.notifyDataSetChanged();
						return true;
					}

				});

		inputSearch.addTextChangedListener(new TextWatcher() {

			// Each text change reruns the adapter filter with the whole current text.
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// When user changed the Text
				adapter.getFilter().filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		// The pool must exist before it is passed to DownloadImageTask below.
		initExecutor();

		// Without a network, no image download is started for this instance of the screen.
		if (Network.isNetworkAvailable(getApplicationContext(), true)) {
			new DownloadImageTask(shazamList, executor, adapter, this)
					.execute("start");
		}

		adapter.notifyDataSetChanged();

		// Closes whatever dialog sits in App's progress-dialog slot; does nothing when the slot is
		// empty.
		App.dismissProgressDialog();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		return;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// When nothing is selected, the tapped row is added to the returned list, so cur_selected
		// then holds exactly that one row for the single-row menu.
		cur_selected = ((MyCustomAdapter) getListAdapter()).getAllSelected();

		if (cur_selected.isEmpty()) {
			ShzmDataRow rowClicked = (ShzmDataRow) getListAdapter().getItem(
					position);

			cur_selected.add(rowClicked);
			showSingleSelectPopupMenu(v, position);
		} else {
			showMultiSelectPopupMenu(v);
		}
	}

	private void showSingleSelectPopupMenu(View v, final int position) {
// Set before the menu is shown, so deletions that finish while it is up defer their refresh.
synchronized(lock){
	popupOpened = true;
}

PopupMenu popupMenu = new PopupMenu(ListSongsActivity.this, v);

popupMenu.getMenuInflater().inflate(R.menu.singleselectpopupmenu,
		popupMenu.getMenu());

popupMenu
		.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				handleSingleSelectClick(item.getItemId(), cur_selected,
						position);
				return true;
			}
		});

// The flag is cleared before notifyIfMissed, so the deferred refresh is allowed to run.
popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
	@Override
	public void onDismiss(PopupMenu menu) {
		synchronized (lock) {
			popupOpened = false;
		}
		notifyIfMissed();
	}

});
popupMenu.show();
	}

	private void handleSingleSelectClick(int menuItemId,
			ArrayList<ShzmDataRow> videoData, int position) {

		ArrayList<String> videoIds = new ArrayList<String>();

		// Shown before the switch. Branches that return early dismiss it themselves; branches that
		// break dismiss it after the chooser is started.
		final ProgressDialog ringProgressDialog = ProgressDialog.show(
				ListSongsActivity.this, App.getCtx()
						.getText(R.string.please_wait), App.getCtx().getText(
						R.string.prepare_search), true);

		ringProgressDialog.setCancelable(true);

		// Only the first row is used; the single-row path relies on cur_selected holding the
		// tapped row.
		videoIds.add(videoData.get(0).getVideoYouTubeId());

		String videoid = videoIds.get(0);
		String title = videoData.get(0).getTitle();
		String artist = videoData.get(0).getName();
		String album = videoData.get(0).getAlbum();
		String videoInPlayListId = videoData.get(0).getInPlayListVideoId();

		Intent sharingIntent = null;

		String url = Constants.YT_VIDEO_URL + videoid;

		switch (menuItemId) {

		case R.id.sendToWatchLater:

			if (Network.isNetworkAvailable(ListSongsActivity.this, true)) {
				new UpdateYouTubeChannelMultiItem(menuItemId, videoData,
						ListSongsActivity.this, adapter).execute();
			}

			ringProgressDialog.dismiss();
			return;

		case R.id.deleteVideo:

			// The row leaves the database and both adapter lists before one refresh request
			// through notifyIfYouCan.
			App.getDbHelper().deleteRow(videoData.get(0).getTrackid());

			adapter.removeItemFromValuesByTrackId(videoData.get(0)
					.getTrackid());
			adapter.removeItemFromOriginalByTrackId(videoData.get(0)
					.getTrackid());

			this.notifyIfYouCan();

			ringProgressDialog.dismiss();
			return;
		case R.id.deleteVideoFromPL:
			ringProgressDialog.dismiss();
			if (Network.isNetworkAvailable(ListSongsActivity.this, true)) {
				new DeleteManyVideosFromPlayList(menuItemId,
						ListSongsActivity.this, videoData, adapter).execute();
			}
			return;

		case R.id.openViewer:
			sharingIntent = new Intent(Intent.ACTION_VIEW);
			sharingIntent .setData(Uri.parse(url));

			break;
			
		case R.id.openDefaultViewer:

			sharingIntent = new Intent(Intent.ACTION_VIEW);
			sharingIntent .setData(Uri.parse(url));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getCtx());
			// The saved target package defaults to Utils.getBestAvailableAppForDownload(). When it
			// equals SELECTED_NONE, the intent gets no package and the chooser offers every app
			// that can view the link.
			String pack = prefs.getString(PrefsActivity.SELECTED_TARGET_KEY, Utils.getBestAvailableAppForDownload());
			
			if(!PrefsActivity.SELECTED_NONE.equals(pack)){
			
				sharingIntent.setPackage(pack);
			}else{
				Toast.makeText(App.getCtx(),"No default App is defined - please define in settings", Toast.LENGTH_LONG).show();
			}
			break;

		// Send as text URL
		case R.id.sendAsText:
			// send as text
			sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);

			break;

		case R.id.getDescription:

			sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// Text order is title, album, artist, for example "Hello - 25 - Adele".
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, title + " - " + album + " - " + artist);

			break;
			
			
		case R.id.mnu_snd_to_main:
			
			ringProgressDialog.dismiss();
			
			// A separator is added only when the title has no dash. For example, name Adele with
			// title Hello gives "Adele-Hello", while title "Hello - Live" gives "Adele Hello -
			// Live".
			String shareText = videoData.get(0).getName()
					+ (videoData.get(0).getTitle().indexOf("-") == -1 ? "-"
							: " ") + videoData.get(0).getTitle();

			
			Intent mysharingIntent = new Intent(this, MainActivity.class);
			mysharingIntent.setAction(android.content.Intent.ACTION_SEND);
			mysharingIntent.setType("text/plain");
			mysharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(mysharingIntent);
			// Finishing with CLOSE_ALL_ACTIVITIES tells an AppExitingActivity parent that started
			// this screen to close as well.
			setResult(AppExitingActivity.CLOSE_ALL_ACTIVITIES);
			finish();
			return;

		}// switch
		// Reached by openViewer, openDefaultViewer, sendAsText and getDescription, which each
		// built sharingIntent in their branch.
		startActivity(Intent.createChooser(sharingIntent, App.getCtx()
				.getText(R.string.share_url)));
		ringProgressDialog.dismiss();
	}

	private void showMultiSelectPopupMenu(View v) {

		synchronized (lock) {
			popupOpened = true;
		}

		PopupMenu popupMenu = new PopupMenu(ListSongsActivity.this, v);

		popupMenu.getMenuInflater().inflate(R.menu.multiselectpopupmenu,
				popupMenu.getMenu());

		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						handleMultiSelectClick(item.getItemId(),
								cur_selected);
						return true;
					}
				});

		popupMenu
				.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						synchronized (lock) {
							popupOpened = false;
						}
						notifyIfMissed();
					}
				});

		popupMenu.show();
	}

	private void handleMultiSelectClick(int menuItemId,
			ArrayList<ShzmDataRow> videoData) {

		String url = "";

		switch (menuItemId) {

		case R.id.sendToWatchLater:

			if (Network.isNetworkAvailable(ListSongsActivity.this, true)) {
				new UpdateYouTubeChannelMultiItem(menuItemId, videoData,
						ListSongsActivity.this, adapter).execute();
			}

			return;

		case R.id.deleteVideoFromPL:

			if (Network.isNetworkAvailable(ListSongsActivity.this, true)) {
				new DeleteManyVideosFromPlayList(menuItemId,
						ListSongsActivity.this, videoData, adapter).execute();
			}

			return;

			// Send URLs as text

		case R.id.sendAsTextMulti:
			// Starts a separate share activity for each row with a video id, with no chooser; null
			// rows and rows without an id are skipped.
			for (int i = 0; i < videoData.size(); i++) {

				if (videoData.get(i) == null
						|| videoData.get(i).getVideoYouTubeId() == null) {
					continue;
				}

				url = Constants.YT_VIDEO_URL
						+ videoData.get(i).getVideoYouTubeId();

				Intent sharingIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
				startActivity(sharingIntent);

			}

			break;

		case R.id.sendAllUrlsToText:
			for (int i = 0; i < videoData.size(); i++) {

				if (videoData.get(i) == null
						|| videoData.get(i).getVideoYouTubeId() == null) {
					continue;
				}
				// A newline comes before each link, so the text starts with one. Ids a and b give
				// newline, YT_VIDEO_URL+a, newline, YT_VIDEO_URL+b. With no usable rows, empty
				// text is shared.
				url += "\n" + Constants.YT_VIDEO_URL
						+ videoData.get(i).getVideoYouTubeId();

			}

			Intent sharingIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);

			startActivity(Intent.createChooser(sharingIntent, App.getCtx()
					.getText(R.string.share_url)));

			return;

		case R.id.getAllDescriptions:
			String description = "";
			for (int i = 0; i < videoData.size(); i++) {

				// Rows are skipped when the video id is null, although the text uses only title,
				// name and album.
				if (videoData.get(i) == null
						|| videoData.get(i).getVideoYouTubeId() == null) {
					continue;
				}
				description += "\n" + videoData.get(i).getTitle() + " "
						+ videoData.get(i).getName() + " "
						+ videoData.get(i).getAlbum();
			}

			Intent sharingIntent2 = new Intent(
					android.content.Intent.ACTION_SEND);
			sharingIntent2.setType("text/plain");
			sharingIntent2.putExtra(android.content.Intent.EXTRA_TEXT,
					description);

			startActivity(Intent.createChooser(sharingIntent2, App.getCtx()
					.getText(R.string.share_url)));

			return;

		case R.id.deleteVideo:

			// Rows with a null track id are skipped; the list refresh is requested once, after the
			// loop.
			for (int i = 0; i < videoData.size(); i++) {

				if (videoData.get(i) == null
						|| videoData.get(i).getTrackid() == null) {
					continue;
				}
				App.getDbHelper().deleteRow(videoData.get(i).getTrackid());
				adapter.removeItemFromOriginalByTrackId(videoData.get(i)
						.getTrackid());
				adapter.removeItemFromValuesByTrackId(videoData.get(i)
						.getTrackid());

			}

			this.notifyIfYouCan();
			return;

		}

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code selects which Google flow has returned.
		switch (requestCode) {
		case GoogleAccountUtils.REQUEST_GOOGLE_PLAY_SERVICES:
			if (resultCode == RESULT_OK) {
				// On success, Play Services setup continues; otherwise availability is checked
				// again.
				GoogleAccountUtils.haveGooglePlayServices(this);
			} else {
				GoogleAccountUtils.checkGooglePlayServicesAvailable(this);
			}
			break;
		case GoogleAccountUtils.REQUEST_ACCOUNT_PICKER:
			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accountName = data.getExtras().getString(
						AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					// The chosen account is stored in GoogleAccountUtils' shared name and
					// credential, then persisted by saveAccount.
					GoogleAccountUtils.mChosenAccountName = accountName;
					GoogleAccountUtils.credential
							.setSelectedAccountName(accountName);
					GoogleAccountUtils.saveAccount(this);

				}
			}
			break;
		case GoogleAccountUtils.REQUEST_AUTHORIZATION:

			// A refused authorisation returns without replaying, leaving the before_fail fields as
			// they were.
			if (resultCode != RESULT_OK) {
				Toast.makeText(this.getApplicationContext(),
						getString(R.string.auth_failed), Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// Replays the action recorded before authorisation was needed. The fields are cleared
			// only when a task is started, so without a network they are kept for a later attempt.
			switch (before_fail_itemId) {
			case R.id.sendToWatchLater:

				if (Network.isNetworkAvailable(ListSongsActivity.this, true)) {
					new UpdateYouTubeChannelMultiItem(before_fail_itemId,
							before_fail_videoData, ListSongsActivity.this,
							adapter).execute();
					before_fail_itemId = 0;
					before_fail_videoData = null;

				}

				return;
			case R.id.deleteVideoFromPL:

				if (Network.isNetworkAvailable(ListSongsActivity.this, true)) {
					new DeleteManyVideosFromPlayList(before_fail_itemId,
							ListSongsActivity.this, before_fail_videoData,
							adapter).execute();
					before_fail_itemId = 0;
					before_fail_videoData = null;

				}

				return;
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
		// Changing the selection here decides, through getAllSelected, whether the next tap opens
		// the single or the bulk popup.
		case R.id.action_selectAll:
			adapter.selectAll();
			adapter.notifyDataSetChanged();
			break;

		case R.id.action_deselectAll:
			adapter.unSelectAll();
			adapter.notifyDataSetChanged();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;

	}

	/**
	 * Uses the first cache passed to execute, so at least one must be given.
	 */
	class InitDiskCacheTask extends AsyncTask<ErcCacheImpl, Void, Void> {

		@Override
		protected Void doInBackground(ErcCacheImpl... caches) {
			caches[0].initDiskCache();
			return null;
		}

	}

}
