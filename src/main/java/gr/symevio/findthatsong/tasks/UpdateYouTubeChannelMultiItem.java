/*
 * Adds the YouTube videos of a batch of songs through YouTubeApi3Helper on a background thread,
 * shows each step in a horizontal progress dialog, then reports results and may share URLs or
 * text. onPreExecute sizes the dialog to the song list and lets the user cancel it, which sets a
 * flag that the loop in doInBackground checks before each song. doInBackground loads or builds the
 * Google account and a YouTube client, then adds each song that has a video id. For each added
 * song it stores the returned in-playlist id in the database and in the adapter's matching row. It
 * returns a string built from the first added video id and the playlist id. onPostExecute shows
 * the tallies or an authorisation notice, then acts on the menu item id.
 */
package gr.symevio.findthatsong.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.youtube.YouTube;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.ListSongsActivity;
import gr.symevio.findthatsong.R;
import gr.symevio.findthatsong.model.AddVideoToYoutubeListResult;
import gr.symevio.findthatsong.model.ShzmDataRow;
import gr.symevio.findthatsong.utils.GoogleAccountUtils;
import gr.symevio.findthatsong.utils.MyCustomAdapter;
import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import java.io.IOException;
import java.util.ArrayList;

public class UpdateYouTubeChannelMultiItem extends AsyncTask<ArrayList<String>, String, String> {
	/**
	 * Set on the UI thread by the dialog's cancel listener and read before each song, so a song
	 * already being added still finishes.
	 */
	boolean canceled = false;
	/**
	 * Collects localized messages from setup and availability failures, joined with no separator;
	 * IOException messages are only counted, not added here.
	 */
	String error_message = "";
	int num_of_errors = 0, num_of_successes = 0;
	/**
	 * Set when the authorisation exception ends the loop; onPostExecute then shows the
	 * authorisation notice instead of the tallies.
	 */
	boolean authorisation_required = false;
	boolean probable_duplicate = false;
	ArrayList<ShzmDataRow> videoData = null;
	/**
	 * Chooses the follow-up action in onPostExecute and is stored on the activity with the song
	 * list when authorisation is needed.
	 */
	int menuItemId = 0;
	ListSongsActivity lsInstance;
	MyCustomAdapter adapter;
	ProgressDialog ringProgressDialog;
	

	public UpdateYouTubeChannelMultiItem(int item, ArrayList<ShzmDataRow> videoData, 
			ListSongsActivity lsInstance, MyCustomAdapter adapter) {
		super();
		this.videoData = videoData;
		this.menuItemId = item;
		this.lsInstance = lsInstance;
		this.adapter = adapter;
	}

	private Context getApplicationContext() {

		return App.getCtx();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ringProgressDialog = new ProgressDialog(lsInstance);
		ringProgressDialog.setTitle(App.getCtx().getText(R.string.please_wait));
		ringProgressDialog.setMessage(App.getCtx().getText(R.string.prepare_update).toString());
		ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		ringProgressDialog.setProgress(0);
		// Max equals the song count and each finished song adds one, so a full run reaches it; a
		// cancel or the authorisation break stops short.
		ringProgressDialog.setMax(videoData.size());
		ringProgressDialog.show();
		ringProgressDialog.setCancelable(true);
		ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Toast.makeText(getApplicationContext(), R.string.canceled, Toast.LENGTH_SHORT).show();
				canceled = true;
			}
		});
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Every publishProgress call in this class passes one string, so only the first value is
		// used.
		ringProgressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected String doInBackground(ArrayList<String>... arg0) {
		String play_list_id = null;
		YouTube youtube = null;
		// If setup throws, the error is recorded and youtube stays null, but the loop below still
		// runs.
		try {
			GoogleAccountUtils.loadAccount(lsInstance);
			if(GoogleAccountUtils.mChosenAccountName == null)
			{
				// With no saved account, a name is built from the helper's username plus a fixed
				// suffix and saved for later runs.
				GoogleAccountUtils.mChosenAccountName = YouTubeApi3Helper.getUsername(getApplicationContext()) + Constants.GGL_MAIL_PART;
				GoogleAccountUtils.saveAccount(lsInstance);
			}
			GoogleAccountUtils.credential  = YouTubeApi3Helper.getCredential(getApplicationContext());
			youtube = YouTubeApi3Helper.getYoutubeWithCredentials(getApplicationContext(), GoogleAccountUtils.mChosenAccountName);
		} catch (Exception e) {
			error_message += e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "";
			num_of_errors++;
			e.printStackTrace();
		}	
		boolean first = true;
		// Starts as "" rather than null and is set only by the first successful add.
		String first_videoid = "";
		for(int i=0; i < videoData.size() && !canceled; i++){
			
			try {
				publishProgress(App.getCtx().getText(R.string.searching_for) + " " + videoData.get(i).getTitle());
				// Songs without a video id are reported as not found and count as neither success
				// nor error.
				if(videoData.get(i).getVideoYouTubeId()!=null){
					publishProgress(App.getCtx().getText(R.string.adding) + " " + videoData.get(i).getTitle());
					AddVideoToYoutubeListResult result = YouTubeApi3Helper.addVideo(lsInstance, youtube, videoData.get(i).getVideoYouTubeId());
					play_list_id = result.getPlayListId();
					
					// The database row is matched by the video id the result returns, not by the
					// song's track id.
					App.getDbHelper().updateInListIdByYtVideoId(result.getVideoid(), result.getInPlayListVideoId());
					Log.i(Constants.TAG, "In list id = " + result.getInPlayListVideoId());
					publishProgress(App.getCtx().getText(R.string.added) + " " + videoData.get(i).getTitle());
					if(first)
						first_videoid = videoData.get(i).getVideoYouTubeId();
					first = false;
					num_of_successes++;
					//Modify in adapter list for in playlist id
					ShzmDataRow shzmDataRow = adapter.getItemByTrackId(videoData.get(i).getTrackid());
					shzmDataRow.setInPlayListVideoId(result.getInPlayListVideoId());
				}else{
					publishProgress(App.getCtx().getText(R.string.not_found) + " " + videoData.get(i).getTitle());
				}						
			} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
				error_message += availabilityException.getLocalizedMessage() != null ? availabilityException.getLocalizedMessage() : "";
				num_of_errors++;
				availabilityException.printStackTrace();
			} catch (UserRecoverableAuthIOException userRecoverableException) {
				// Remember the pending request and let the user resolve the
				// authorisation problem
				lsInstance.before_fail_itemId = menuItemId;
				lsInstance.before_fail_videoData = videoData;
				this.authorisation_required = true;
				lsInstance.startActivityForResult(
						userRecoverableException.getIntent(),
						GoogleAccountUtils.REQUEST_AUTHORIZATION);
				userRecoverableException.printStackTrace();
				// Breaking skips all remaining songs and the progress increment for this one.
				break;				
			}catch (IOException e) {
				e.printStackTrace();
				// Sleeping keeps the error text on screen before the next song's message replaces
				// it; the loop then carries on.
				publishProgress(App.getCtx().getText(R.string.error_abort).toString());
				try {
					Thread.sleep(Constants.MESSAGE_WAIT_TIME_MS, 0);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				num_of_errors++;
				// A full playlist or an already-present video sets the flag that adds the extra
				// warning toast.
				if(e.getLocalizedMessage() != null)
					if(e.getLocalizedMessage().contains("playlistContainsMaximumNumberOfVideos") 
							||
						e.getLocalizedMessage().contains("videoAlreadyInPlaylist"))
						probable_duplicate = true;	
				
			}	
			// Runs after each song, whether it was added, not found or failed.
			ringProgressDialog.incrementProgressBy(1);
		}
		// first_videoid is never null, so the result depends on play_list_id, which only a
		// successful add sets; e.g. first video "abc" and playlist "PL1" give "abc" +
		// YT_URL_PLAY_LIST_PART + "PL1". With no success it returns null.
		if(first_videoid != null && play_list_id != null)
			return first_videoid + Constants.YT_URL_PLAY_LIST_PART + play_list_id;
		else
			return null;
	}
	
	@Override
	protected void onPostExecute(String action_message) {		
		ringProgressDialog.dismiss();
		
		if(!authorisation_required){
			lsInstance.notifyIfYouCan();
			Toast.makeText(getApplicationContext(), 
				App.getCtx().getText(R.string.successes).toString() + ": " + this.num_of_successes + " " + 
						App.getCtx().getText(R.string.errors).toString()+ ": " + this.num_of_errors + " " + 
						 this.error_message, 
				Toast.LENGTH_LONG).show();
			if(probable_duplicate){
				Toast.makeText(getApplicationContext(), 
						 		App.getCtx().getText(R.string.possible_dublicates).toString(), 
						 		Toast.LENGTH_LONG).show();
			}
			
		}else{
			Toast.makeText(getApplicationContext(), App.getCtx().getText(R.string.auth_req), 
				Toast.LENGTH_LONG).show();
		}
		// The follow-up runs only when at least one add succeeded, yet the cases below use every
		// song that has a video id, including ones that failed.
		if(action_message != null)
			switch (menuItemId) {
			
			case R.id.sendToWatchLater:			
				// Prefixes the video URL to the whole returned string, so the playlist part stays
				// attached.
				String yt_url1 = Constants.YT_VIDEO_URL + action_message;		
				Toast.makeText(getApplicationContext(), yt_url1, Toast.LENGTH_LONG).show();						
				break;			
			case R.id.sendAsTextMulti:
				String url = "";
				// Starts one ACTION_SEND per song, without a chooser.
				for(int i=0; i < videoData.size(); i++){
					if(videoData.get(i) != null && videoData.get(i).getVideoYouTubeId() != null){
						url = Constants.YT_VIDEO_URL + videoData.get(i).getVideoYouTubeId();	
						Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
						lsInstance.startActivity(sharingIntent);
					}
				}
				break;
				
			case R.id.sendAllUrlsToText:				
			{
				String url2 = "";
				for(int i=0; i < videoData.size(); i++){
					if(videoData.get(i) != null && videoData.get(i).getVideoYouTubeId() != null){
						// Each URL starts with a newline, so the shared text begins with an empty
						// line.
						url2 += "\n" + Constants.YT_VIDEO_URL + videoData.get(i).getVideoYouTubeId();	
					}
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, url2);
				lsInstance.startActivity(Intent.createChooser(sharingIntent, App.getCtx().getText(R.string.share_url)));
				break;
			}
			case R.id.getAllDescriptions:				
			{
					String description = "";
					for(int i=0; i < videoData.size(); i++){
						if(videoData.get(i) != null && videoData.get(i).getVideoYouTubeId() != null){
							// Title, name and album for each song, one song per line.
							description += "\n" +  
									videoData.get(i).getTitle() + " " +  
									videoData.get(i).getName() + " " +  
									videoData.get(i).getAlbum();
						}
					}
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
					lsInstance.startActivity(Intent.createChooser(sharingIntent, App.getCtx().getText(R.string.share_url)));
					
					break;
			}
			default:
				break;
			}
	}

	

}
