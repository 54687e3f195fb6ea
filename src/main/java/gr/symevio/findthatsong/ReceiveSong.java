/*
 * Receives shared plain text, pulls a song title and artist out of it, and hands them to a
 * background search whose results are browsed one at a time on this screen. setFoundVideos
 * supplies the list of videos, and setValues shows the video at an index, writes the choice to the
 * local database and starts a thumbnail download thread. That thread's result comes back through
 * setBitmap followed by notifyIfYouCan. A popup menu acts on whichever video is current, and
 * account-picker and authorization results come back through onActivityResult, which can re-run a
 * watch-later upload with the before_fail_ values. The static lock guards the popup flag and the
 * thumbnail update.
 */
package gr.symevio.findthatsong;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnDismissListener;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevik.AdController;
import com.nortevik.AdListener;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.youtube.model.Video;

import gr.symevio.findthatsong.model.DbCallResult;
import gr.symevio.findthatsong.tasks.GetSharedYouTubeVideo;
import gr.symevio.findthatsong.tasks.PlayPlayList;
import gr.symevio.findthatsong.tasks.UpdateYouTubeChannel;
import gr.symevio.findthatsong.threads.ShareItemDownloader;
import gr.symevio.findthatsong.utils.ErcCacheImpl;
import gr.symevio.findthatsong.utils.FontCache;
import gr.symevio.findthatsong.utils.Network;
import gr.symevio.findthatsong.utils.Utils;
import gr.symevio.findthatsong.youtube.model.ThumbNail;

import java.util.ArrayList;

public class ReceiveSong extends Activity {
	
	public static final String BANNER_AD_ID = "YOUR_BANNER_AD_ID";
	/** Key for the account name in the persisted data. */
	public static final String ACCOUNT_KEY = "accountName";

	/**
	 * Request codes passed to startActivityForResult or the Play services error dialog;
	 * onActivityResult switches on the returned code.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;

	private static final int REQUEST_GMS_ERROR_DIALOG = 1;

	private static final int REQUEST_ACCOUNT_PICKER = 2;

	/**
	 * On a RESULT_OK return with this code, onActivityResult re-runs UpdateYouTubeChannel with the
	 * before_fail_ values.
	 */
	public static final int REQUEST_AUTHORIZATION = 3;
	
	public static final int REQUEST_AUTHORIZATION_LIST = 4;
	
	/**
	 * Dereferenced by haveGooglePlayServices, chooseAccount and the account-picker result, so it
	 * must be set before any of those paths run.
	 */
	public GoogleAccountCredential credential;

	/**
	 * Static, so one monitor is shared by every instance of this activity; it guards popupOpened
	 * and the ImageView bitmap swap.
	 */
	private static final Object lock = new Object();

	public String mChosenAccountName;
    
	/**
	 * State of the currently shown video, rewritten by each setValues call and read by the popup
	 * menu items at click time.
	 */
	String YoutubeId;
	String YoutubeURL = "";
	String YoutubeAuthor = "";
	String YouTubeTitle = "";
	String YouTubeDuration = "";
	String YouTubeThumbUrl = "";

	/**
	 * Video details kept for a watch-later upload that needed authorization; cleared after the
	 * retry is started in onActivityResult.
	 */
	public String before_fail_YoutubeId;
	public String before_fail_YoutubeAuthor;
	public String before_fail_YouTubeTitle;

	
	TextView youtubeSearchFor_tv;
	TextView youtubeUrl_tv;
	TextView youtubeTitle_tv;
	TextView youtubeVideoNumber;
	TextView youtubeArtist_tv;
	TextView youtubeDuration_tv;

	
	
	Button b_viewer;
	Button b_metadata;
	Button b_Ytb;
	Button b_text;
	Button b_forward;
	Button b_back;
	Button b_emptyWatchLater;
	Button b_openWholeList;
	/**
	 * Index into foundVideos; the forward and back handlers pull it back into range after a step
	 * past either end.
	 */
	int current_video = 0;
	ImageView iv;
	/**
	 * Screen size in pixels from onCreate; setValues sizes the thumbnail to a third of each
	 * dimension.
	 */
	int window_height;
	int window_width;
	
	/**
	 * Last thumbnail downloader started; setValues interrupts it before starting a new one.
	 */
	private Thread previousThread = null;
	private boolean popupOpened = false;
	
	/**
	 * Database row of the current search, with -1 meaning none. setValues inserts when it is 0 or
	 * less and updates otherwise, while the forget and keep-for-later menu items act only when it
	 * is 0 or more.
	 */
	long dbcurrentrow = -1;
	/**
	 * Makes setValues call loadAd only on the first video shown in this activity instance.
	 */
	boolean ad_notloaded  =  true;
	
	private AdController ad;
	
    /**
     * Stores the new intent so later getIntent calls return it; the shared text in it is not
     * parsed again here, only the ad is reloaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (this.ad != null) {
        	this.ad.loadAd();
        }
    }

    @Override
    protected void onDestroy() {
    	if (this.ad != null) {
    		this.ad.destroyAd();
    	}
    	super.onDestroy();
    }

	private ArrayList<Video> foundVideos;
	
	/**
	 * Shows the menu anchored at v and sets popupOpened under the lock until the dismiss listener
	 * clears it.
	 */
	@SuppressLint("NewApi")
	private void showSingleSelectPopupMenu(View v) {
		synchronized (lock) {
			popupOpened = true;
		}
		
		
		final PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.getMenuInflater().inflate(R.menu.receiverpopupmenu,popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()){
				case R.id.openHistory:
					Intent i = new Intent(ReceiveSong.this,
							ListSongsActivity.class);
						startActivity(i);
					break;
				case R.id.openViewer:
					String url = YoutubeURL;
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_VIEW);
					sharingIntent.setData(Uri.parse(url));
					startActivity(Intent.createChooser(sharingIntent,App.getCtx().getText(R.string.share_url)));		
					break;
				// Limits the view intent to the package saved in preferences, defaulting to
				// Utils.getBestAvailableAppForDownload. With SELECTED_NONE the intent stays open
				// to any app and a toast explains why, but the chooser still appears.
				case R.id.openDefaultViewer:
					url = YoutubeURL;
					sharingIntent = new Intent(android.content.Intent.ACTION_VIEW);
					sharingIntent.setData(Uri.parse(url));
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getCtx());
					String pack = prefs.getString(PrefsActivity.SELECTED_TARGET_KEY, Utils.getBestAvailableAppForDownload());
					if(!PrefsActivity.SELECTED_NONE.equals(pack)){
						sharingIntent.setPackage(pack);
					}else{
						Toast.makeText(App.getCtx(),App.getCtx().getText(R.string.msg_no_def_app).toString() , Toast.LENGTH_LONG).show();
					}//if
					startActivity(Intent.createChooser(sharingIntent,App.getCtx().getText(R.string.share_url)));		
					break;
				case R.id.sendAsText:
					url = YoutubeURL;
					sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
					startActivity(Intent.createChooser(sharingIntent,App.getCtx().getText(R.string.share_url)));		
					break;
				// The upload runs only when a network is available; otherwise nothing is queued.
				case R.id.sendToWatchLater:
					if(Network.isNetworkAvailable(ReceiveSong.this, true))
						new UpdateYouTubeChannel(YoutubeId, YouTubeTitle, YoutubeAuthor, ReceiveSong.this).execute(new ArrayList[0]);
					break;
				case R.id.getDescription:
					sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, YouTubeTitle+" - "+YoutubeAuthor);
					startActivity(Intent.createChooser(sharingIntent,App.getCtx().getText(R.string.share_url)));		
					break;
				// Deletes the row and resets dbcurrentrow, so the next setValues inserts a fresh
				// row instead of updating the deleted one.
				case R.id.forgetSongMenuItem:
					if (dbcurrentrow >= 0){
						App.getDbHelper().deleteRow(String.valueOf(dbcurrentrow));
						dbcurrentrow = -1;
						Toast.makeText(App.getCtx(), App.getCtx().getText(R.string.msg_forget_ok).toString(), Toast.LENGTH_LONG).show();
					}//if
					break;
				// Keeps the row but drops its cached bitmap, which is keyed by the row id as a
				// string.
				case R.id.leaveForLater:
					if (dbcurrentrow >= 0){
						App.getDbHelper().updateLeaveOnlyTitleAndArtist(String.valueOf(dbcurrentrow));
						App.getMyCache().removeBitmapFromCache(String.valueOf(dbcurrentrow));
						Toast.makeText(App.getCtx(), App.getCtx().getText(R.string.msg_kepp_title_ok).toString(), Toast.LENGTH_LONG).show();
					}//if
					break;
				case R.id.openWholeListMenuItem:
					if(Network.isNetworkAvailable(getApplicationContext(), true)){
						prefs = PreferenceManager.getDefaultSharedPreferences(App.getCtx());
						String playerApp = prefs.getString(PrefsActivity.SELECTED_LISTPLAYER_KEY, Utils.getBestAvailableAppForListPlayer());
						// A missing or SELECTED_NONE player preference only shows a toast;
						// PlayPlayList starts only with a named app.
						if (playerApp == null || PrefsActivity.SELECTED_NONE.equals(playerApp)){
							Toast.makeText(App.getCtx(),App.getCtx().getText(R.string.msg_no_def_pl_app).toString() , Toast.LENGTH_LONG).show();
						}else{
							new PlayPlayList(playerApp,ReceiveSong.this).execute((Void) null);
						}
					}//if
					break;
				}//switch
				// Returning true marks every item as handled, including ids not listed in the
				// switch.
				return true;
			}});	
		popupMenu.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(PopupMenu arg0) {
				synchronized (lock) {
					popupOpened = false;
				}
			}
		});
		popupMenu.show();
	}
	
	/**
	 * position must be a valid index into foundVideos. The video's "author" and "title" must be
	 * Strings, "duration" an Integer in seconds, and "thumbnails" must hold at least three entries
	 * because the third is read before the null fallback to the first.
	 */
	public void setValues(int position){

		Video item = this.getFoundVideos().get(position);
		YoutubeId = item.getId();
		YoutubeAuthor = (String) item.get("author");
		YouTubeTitle = (String) item.get("title");
		// Integer division drops the remainder, e.g. 259 seconds shows as "4 min".
		YouTubeDuration = ((Integer)item.get("duration")).intValue()/60 + " min";
		ArrayList<ThumbNail> thumbnails = (ArrayList<ThumbNail>) item.get("thumbnails");
		ThumbNail thn =	thumbnails.get(2);
		if (thn == null){thn =	thumbnails.get(0); }
		YouTubeThumbUrl	= thn.getUrl();
		YoutubeURL = Constants.YT_VIDEO_URL + YoutubeId;

		// UI
		this.youtubeVideoNumber.setText(String.valueOf(position+1)+"/"+String.valueOf(this.getFoundVideos().size()));
		this.youtubeTitle_tv.setText(YouTubeTitle);
		this.youtubeUrl_tv.setText(Constants.YT_VIDEO_URL + YoutubeId);
		this.youtubeArtist_tv.setText(YoutubeAuthor);
		this.youtubeDuration_tv.setText(YouTubeDuration);
		
		// setting up default gallery picture
		Drawable myDrawable = getResources().getDrawable(
				android.R.drawable.ic_menu_gallery);
		// The gallery icon stays until the downloader's bitmap arrives through notifyIfYouCan.
		iv.setImageDrawable(myDrawable);
		// Resize tumbnails
		int imageHeight = window_height / 3;
		int imageWidth = window_width / 3;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv
				.getLayoutParams();
		params.width = imageWidth;
		params.height = imageHeight;
		iv.setLayoutParams(params);
		iv.requestLayout();

		// The first video shown for a search inserts a row and stores its id; later videos from
		// the same search update that row. An executed count of 1 shows msg_saved_on_previous and
		// drops that row's cached bitmap, 0 shows msg_fresh_entry.
		if (dbcurrentrow <= 0L){
			DbCallResult myRes = App.getDbHelper().insertValues(searchQueryTitle, searchQueryArtist, YoutubeId, YouTubeThumbUrl, "");
			dbcurrentrow = myRes.getExecution_result();
			
			if (!myRes.isErrors()){
				if (myRes.getExecuted() == 1){
					Toast.makeText(App.getCtx(), App.getCtx().getText(R.string.msg_saved_on_previous).toString(), Toast.LENGTH_SHORT).show();
					App.getMyCache().removeBitmapFromCache(String.valueOf(dbcurrentrow));
				}//if
				if (myRes.getExecuted() == 0){
					Toast.makeText(App.getCtx(), App.getCtx().getText(R.string.msg_fresh_entry).toString(), Toast.LENGTH_SHORT).show();
				}//if
			}else{
				// The "1. " and "2. " prefixes tell an insert failure from an update failure.
				Toast.makeText(App.getCtx(), "1. "+myRes.getError_description(), Toast.LENGTH_SHORT).show();
			}//if
		}else{
			DbCallResult myRes = App.getDbHelper().updateValues(String.valueOf(dbcurrentrow), searchQueryTitle, searchQueryArtist, YoutubeId, YouTubeThumbUrl, "");
			// The cached bitmap is dropped on every update so a list view reloads the new
			// thumbnail.
			App.getMyCache().removeBitmapFromCache(String.valueOf(dbcurrentrow));
			if (!myRes.isErrors()){
				if (myRes.getExecuted() == 1){
					Toast.makeText(App.getCtx(), App.getCtx().getText(R.string.msg_saved_on_previous).toString(), Toast.LENGTH_SHORT).show();
					App.getMyCache().removeBitmapFromCache(String.valueOf(dbcurrentrow));
				}//if
			}else{
				Toast.makeText(App.getCtx(), "2. "+myRes.getError_description(), Toast.LENGTH_SHORT).show();
			}//if		
		}//if
		

		if(Network.isNetworkAvailable(getApplicationContext(),true)){
			// Interrupting only asks the older thread to stop; a late result from it is still
			// filtered out by the id check in notifyIfYouCan.
			if (previousThread != null){
				try{
					previousThread.interrupt();
				}catch(Exception ex){
					// do nothing
				}
			}//if
			Thread t = new Thread(new ShareItemDownloader("donloader",
					YouTubeThumbUrl, this.YoutubeId, this,
					this.getApplicationContext(), imageHeight, imageWidth));
			previousThread = t;
			t.start();
		}//if
		
		// ad is created at the end of onCreate, so this check matters if a result arrives before
		// then.
		if (ad != null){
			if(ad_notloaded){
				ad.loadAd();
				ad_notloaded = false;
			}//if
		}//if
		
	}//setValues

	/**
	 * Shows thumb only when videoId matches the video now on screen, so a download for a video the
	 * user has already stepped past is ignored. setBitmap must be called first, because this
	 * method only reads the thumb field.
	 */
	public void notifyIfYouCan(String videoId){
		if (videoId != null){
			if (videoId.equals(this.YoutubeId)){
				synchronized (lock) {
					this.iv.setImageBitmap(this.thumb);
					this.iv.invalidate();
				}//sync
			}//if
		}//if
	}//notifyIfYouCan
	
	/**
	 * Last bitmap handed over by setBitmap; it carries no video id of its own, so the id check in
	 * notifyIfYouCan is its only guard.
	 */
	Bitmap thumb;
	
	public void setBitmap(Bitmap bmp){
		this.thumb = bmp;
	}//setBitmap
	
	/**
	 * Views and click handlers are set up before handleSendText runs, and the window size is read
	 * before any result can reach setValues.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_song);

		// set Fonts
		TextView logo = (TextView) findViewById(R.id.textView3);
        Typeface font = FontCache.get("Shrek.ttf", getApplicationContext());
        logo.setTypeface(font);
		
		// map UI
		this.youtubeSearchFor_tv = (TextView) this.findViewById(R.id.YoutubeSearchForTextView);
		this.youtubeUrl_tv = (TextView) this.findViewById(R.id.YoutubeUrlTextView);
		this.youtubeTitle_tv = (TextView) this.findViewById(R.id.youtubeTitleTextView);
		this.youtubeArtist_tv = (TextView) this.findViewById(R.id.youtubeArtistTextView);
		this.youtubeDuration_tv = (TextView) this.findViewById(R.id.youtubeDurationTextView);
		this.youtubeVideoNumber = (TextView) this.findViewById(R.id.youtubeFoundNumberTextView);
		
		b_viewer = (Button) this.findViewById(R.id.butOpenViewer);
		b_text = (Button) this.findViewById(R.id.butSendText);
		this.b_forward = (Button) this.findViewById(R.id.butForward);
		this.b_back = (Button) this.findViewById(R.id.butBack);
		
		iv = (ImageView) this.findViewById(R.id.youtubeTumbnailImageView);

		b_viewer.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				String url = YoutubeURL;
				Intent sharingIntent = new Intent(
						android.content.Intent.ACTION_VIEW);
				sharingIntent.setData(Uri.parse(url));
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(App.getCtx());
				String pack = prefs.getString(PrefsActivity.SELECTED_TARGET_KEY,
								Utils.getBestAvailableAppForDownload());
				if (!PrefsActivity.SELECTED_NONE.equals(pack)) {
					sharingIntent.setPackage(pack);
				} else {
					Toast.makeText(App.getCtx(),
									App.getCtx()
											.getText(R.string.msg_no_def_app)
											.toString(), Toast.LENGTH_LONG)
							.show();
				}// if
				startActivity(Intent.createChooser(sharingIntent,
						App.getCtx().getText(R.string.share_url)));
			}// onClick
		});

		// Pre-increments before checking. With 5 videos and current_video at 4 it becomes 5, fails
		// the check, shows the toast and is set back to 4. A null list short-circuits before the
		// increment.
		b_forward.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (getFoundVideos() != null && ++current_video < getFoundVideos().size()) {
					setValues(current_video);
				} else {
					Toast.makeText(
							getApplicationContext(),
							App.getCtx()
									.getText(R.string.msg_no_more_variants)
									.toString(), Toast.LENGTH_LONG).show();
					if (getFoundVideos() != null){
						current_video = getFoundVideos().size() - 1;
					}// if
				}// if
			}
		});
		// Pre-decrements: from 0 it becomes -1, fails the check and is reset to 0. A null list
		// also resets it to 0.
		this.b_back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (getFoundVideos() != null && --current_video >= 0) {
					setValues(current_video);
				} else {
					Toast.makeText(
							getApplicationContext(),
							App.getCtx()
									.getText(R.string.msg_no_more_variants)
									.toString(), Toast.LENGTH_LONG).show();
					current_video = 0;
				}// if
			}
		});
		b_text.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showSingleSelectPopupMenu(b_text);
			}// onclick
		});
		
		iv.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showSingleSelectPopupMenu(iv);
			}// onclick
		});
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		this.window_height = displayMetrics.heightPixels;
		this.window_width = displayMetrics.widthPixels;
		ErcCacheImpl ercCacheImpl = App.getMyCache();
		 // Disk cache setup runs on the AsyncTask background thread so onCreate does not block on
		 // it.
		 new InitDiskCacheTask().execute(ercCacheImpl);

		// Only an ACTION_SEND with type text/plain starts a search; any other intent leaves the
		// screen without results.
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleSendText(intent); // Handle text being sent
			}
		}//if
		
		
		// Closing an ad loads the next one, and a failed ad only shows a short toast.
		ad = new AdController (this, BANNER_AD_ID, new AdListener() {
			public void onAdCached() { }
			public void onAdLoaded() { }
			public void onAdClicked() { }
			public void onAdAlreadyCompleted() { }
			public void onAdResumed() { }
			public void onAdProgress() { }
			public void onAdPaused() { }
			public void onAdClosed() {
				if (ad != null ){
					ad.loadAd();
				}//if
			}//onAdClosed
			public void onAdFailed() {Toast.makeText(ReceiveSong.this,
	                "Banner ad failed",
	                Toast.LENGTH_SHORT).show(); }
			public void onAdCompleted() { }
		});
		ad.loadAdToCache();
	}

	/**
	 * Set by handleSendText from the parsed text and written to the database row by every
	 * setValues call.
	 */
	String searchQueryTitle;
	String searchQueryArtist;

	/**
	 * Resets dbcurrentrow so each shared text gets its own row. Text that cannot be parsed shows
	 * msg_unknown_request, while a parsed text with no network does nothing further.
	 */
	@SuppressLint("NewApi")
	void handleSendText(Intent intent) {
		
		dbcurrentrow = -1;
		
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null) {
			String[] songAndAuthor = getSongAuthor(sharedText);
			if (songAndAuthor != null) {
				if (Network.isNetworkAvailable(ReceiveSong.this, true)) {
					Toast.makeText(
							getApplicationContext(),
							App.getCtx().getText(R.string.msg_search_for)
									.toString() + songAndAuthor[0]
									+ App.getCtx().getText(R.string.msg_search_for_by).toString() + songAndAuthor[1],
							Toast.LENGTH_LONG).show();
					// Shown as artist, then title, e.g. "Artist-Song"; GetSharedYouTubeVideo
					// receives them in that same order.
					this.youtubeSearchFor_tv.setText(songAndAuthor[1]+"-"+songAndAuthor[0]);
					this.searchQueryTitle = songAndAuthor[0];
					this.searchQueryArtist = songAndAuthor[1];
					new GetSharedYouTubeVideo(songAndAuthor[1],
							songAndAuthor[0], ReceiveSong.this)
							.execute();
				}//if
			} else {
				Toast.makeText(
						getApplicationContext(),
						App.getCtx().getText(R.string.msg_unknown_request)
								.toString(), Toast.LENGTH_LONG).show();
			}//if
		}//if
	}//handleSendText

	public static String[] getSongAuthor(String input_string) {
		int song_start;
		int author_end;
		if (input_string.contains("I just used Shazam to discover "))
		{
			// Texts with the first two prefixes end the artist before ". http"; the third prefix
			// ends it before " at http".
			song_start = "I just used Shazam to discover ".length();
			author_end = input_string.lastIndexOf(". http");
		}else{
			if (input_string.contains("I used Shazam to discover ")){
			song_start = "I used Shazam to discover ".length();
			author_end = input_string.lastIndexOf(". http");
			}else{
				if (input_string.contains("You can check out the song ")){
				song_start = "You can check out the song ".length();
				author_end = input_string.lastIndexOf(" at http");
				}else{
					return null;}
			}
		}
		// The split uses the last "by" in the whole text. A "by" inside the author name or the
		// link moves it. Text with no "by" or no link marker, or a "by" past the marker, is not
		// recognised.
		int song_end = input_string.lastIndexOf("by") - 1;
		int author_start = input_string.lastIndexOf("by") + 3;
		// Also catches a "by" before the prefix end or after the link marker, and a lastIndexOf
		// result of -1, which would otherwise make substring throw.
		if (song_end < song_start || author_end < author_start)
			return null;
		
		String song = input_string.substring(song_start, song_end);

		String author = input_string.substring(author_start, author_end);
		return new String[] { song, author };
	}// getSongAuthor

	/**
	 * Builds the dialog on the UI thread, so it can be called from a background task; its result
	 * comes back as REQUEST_GOOGLE_PLAY_SERVICES.
	 */
	public void showGooglePlayServicesAvailabilityErrorDialog(
			final int connectionStatusCode) {
		runOnUiThread(new Runnable() {
			public void run() {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
						connectionStatusCode, ReceiveSong.this,
						REQUEST_GOOGLE_PLAY_SERVICES);
				dialog.show();
			}//run
		});
	}//showGooglePlayServicesAvailabilityErrorDialog

	/**
	 * Shows the dialog and returns false only for a user-recoverable status; any other status,
	 * success included, returns true.
	 */
	private boolean checkGooglePlayServicesAvailable() {
		final int connectionStatusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
			return false;
		}//if
		return true;
	}//checkGooglePlayServicesAvailable

	
	

	/**
	 * Opens the account picker only when the credential has no account selected yet.
	 */
	private void haveGooglePlayServices() {
		if (credential.getSelectedAccountName() == null) {
			// ask user to choose account
			chooseAccount();
		}//if
	}//haveGooglePlayServices
	
	public void saveAccount(){
		// save in preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the name is stored before this method returns.
		sp.edit().putString(ACCOUNT_KEY, mChosenAccountName).commit();
	}//saveAccount

	public void loadAccount(){
		//load from preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Leaves mChosenAccountName null when no account has been saved.
		mChosenAccountName = sp.getString(ACCOUNT_KEY, null);
	}//loadAccount
	
	private void chooseAccount() {
		startActivityForResult(credential.newChooseAccountIntent(),REQUEST_ACCOUNT_PICKER);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A Play services result other than RESULT_OK checks again, which can show the dialog once
		// more for as long as the error stays user-recoverable.
		switch (requestCode) {
		case REQUEST_GOOGLE_PLAY_SERVICES:
			if (resultCode == Activity.RESULT_OK) {
				haveGooglePlayServices();
			} else {
				checkGooglePlayServicesAvailable();
			}//if
			break;
		case REQUEST_ACCOUNT_PICKER:
			// A picked account is stored in the field, the credential and the preferences; a
			// cancelled picker changes none of them.
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null){
					mChosenAccountName = accountName;
					credential.setSelectedAccountName(accountName);
					saveAccount();
				}//if
			}//if 
			break;
		case REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK){
				// Without a network the before_fail_ values are kept, not cleared, and no upload
				// starts.
				if (Network.isNetworkAvailable(this, true)) {
					new UpdateYouTubeChannel(before_fail_YoutubeId, before_fail_YouTubeTitle, before_fail_YoutubeAuthor, this).execute(new ArrayList[0]);
					before_fail_YoutubeId = null;
					before_fail_YouTubeTitle = null;
					before_fail_YoutubeAuthor = null;
				}//if
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.auth_failed), Toast.LENGTH_SHORT).show();
			}//if
			break;
		}//switch
	}//onActivityResult

	/**
	 * Not cancelable, so the only way out is the button, which finishes this activity.
	 */
	public void nothingFoundConfirm(){
		new AlertDialog.Builder(this)
		.setTitle(this.getText(R.string.dlg_not_found_title))
		.setMessage(this.getText(R.string.dlg_not_found_msg))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setCancelable(false)
	    .setPositiveButton(this.getText(R.string.dlg_not_found_close), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            ReceiveSong.this.finish();
	        }
	    }).show();
	}//nothingfoundconf
	
    /**
     * foundVideos stays null until setFoundVideos is called, and the forward and back handlers
     * check for that.
     */
    public ArrayList<Video> getFoundVideos() { return foundVideos; }
	public void setFoundVideos(ArrayList<Video> foundVideos) { this.foundVideos = foundVideos; }
	
	
	
	  /**
	   * Runs initDiskCache on params[0]. Exactly one cache must be passed to execute.
	   */
	  class InitDiskCacheTask extends AsyncTask<ErcCacheImpl, Void, Void> {
		    @Override
		    protected Void doInBackground(ErcCacheImpl... params) {
		      // Init disk cache on background thread
		      params[0].initDiskCache();
		      return null;
		    }
		  }
	
}
