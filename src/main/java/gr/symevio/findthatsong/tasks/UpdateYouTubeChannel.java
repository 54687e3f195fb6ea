/*
 * Adds one video to a YouTube playlist of the user's account in the background, with a horizontal
 * progress dialog whose maximum is 1. It also stores the video's in-playlist id in the local
 * database. doInBackground first makes sure rsInstance has an account name, sets its credential
 * and builds the client, and only then calls addVideo. The counters, error_message and the two
 * flags set in the background are read by onPostExecute to choose which toasts to show. The
 * returned string joins the video id, YT_URL_PLAY_LIST_PART and the playlist id; it is null unless
 * addVideo returned normally and gave a playlist id.
 */
package gr.symevio.findthatsong.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.youtube.YouTube;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.R;
import gr.symevio.findthatsong.ReceiveSong;
import gr.symevio.findthatsong.model.AddVideoToYoutubeListResult;
import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import java.io.IOException;
import java.util.ArrayList;

public class UpdateYouTubeChannel extends AsyncTask<ArrayList<String>, String, String> {
	ProgressDialog ringProgressDialog;
	/**
	 * Set by the dialog's cancel listener on the UI thread and checked once in doInBackground,
	 * before the add. A cancel after that check does not stop the add.
	 */
	boolean canceled=false;
	String videoid;
	String videoTitle;
	String videoName;
	ReceiveSong rsInstance;
	/**
	 * Collects messages from setup failures and availability errors only; other IOExceptions are
	 * counted but add no text.
	 */
	String error_message="";
	
	/**
	 * A run makes one add, so successes never exceed 1, while errors reach 2 when both setup and
	 * the add fail.
	 */
	int num_of_errors=0;
	int num_of_successes=0;
	
	boolean authorisation_required = false;
	/**
	 * Set when an IOException's message names either playlist-limit or already-in-playlist reason.
	 */
	boolean probable_duplicate=false;
	
	public UpdateYouTubeChannel(String videoid, String videoTitle, String videoName,ReceiveSong _rsInstance) {
		super();
		this.videoid = videoid;
		this.videoTitle = videoTitle;
		this.videoName = videoName;
		this.rsInstance = _rsInstance;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ringProgressDialog = new ProgressDialog(rsInstance);
		ringProgressDialog.setTitle(App.getCtx().getText(R.string.please_wait));
		ringProgressDialog.setMessage(App.getCtx().getText(R.string.prepare_update).toString());
		ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		ringProgressDialog.setProgress(0);
		// The maximum is 1 because one video is added per run; incrementProgressBy(1) at the end
		// of doInBackground fills the bar.
		ringProgressDialog.setMax(1);
		ringProgressDialog.show();
		ringProgressDialog.setCancelable(true);
		ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			   public void onCancel(DialogInterface dialog) {
			        Toast.makeText(App.getCtx(), R.string.canceled, Toast.LENGTH_SHORT).show();
			        canceled=true;
			    }
			});
		
	}
	
	
    @Override
    protected void onProgressUpdate(String... values) {
		ringProgressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}
	
	@Override
	protected String doInBackground(ArrayList<String>... arg0) {
		String play_list_id=null;
		
		// Initialize credentials and service object.
        YouTube youtube = null;
		try {
			rsInstance.loadAccount();
	        // With no stored account, the name is built from the username and saved, so later runs
	        // load it instead.
	        if (rsInstance.mChosenAccountName == null) {
				rsInstance.mChosenAccountName=YouTubeApi3Helper.getUsername(App.getCtx())+Constants.GGL_MAIL_PART;
				rsInstance.saveAccount();
	        }
            rsInstance.credential=YouTubeApi3Helper.getCredential(App.getCtx());
            youtube=YouTubeApi3Helper.getYoutubeWithCredentials(App.getCtx(), rsInstance.mChosenAccountName);
			
		} catch (Exception e) {
			
			error_message+=(e.getLocalizedMessage()!=null?e.getLocalizedMessage():"");
	    	num_of_errors++;
			e.printStackTrace();
		}
		
    	// A cancel before the add stops here, so nothing is added.
    	if (canceled)
    		return null;
    	try{
    		publishProgress(App.getCtx().getText(R.string.adding)+" "+videoTitle);
			AddVideoToYoutubeListResult result =YouTubeApi3Helper.addVideo(rsInstance,youtube, videoid);
			play_list_id = result.getPlayListId();
			
			// Links the local row for this video id to the playlist item id that addVideo
			// returned.
			App.getDbHelper().updateInListIdByYtVideoId(videoid, result.getInPlayListVideoId());
			
	    	Log.i(Constants.TAG, "In list id = "+result.getInPlayListVideoId());
        	publishProgress(App.getCtx().getText(R.string.added)+" "+videoTitle);
        	num_of_successes++;
		} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
            error_message+=(availabilityException.getLocalizedMessage()!=null?availabilityException.getLocalizedMessage():"");
            num_of_errors++;
            availabilityException.printStackTrace();
        } catch (UserRecoverableAuthIOException exc) {
        	// This path counts no error. The flag makes onPostExecute show auth_req in place of
        	// the summary.
        	authorisation_required=true;
        	// remember the video so it can be added again once access is granted
        	rsInstance.before_fail_YoutubeAuthor=videoName;
        	rsInstance.before_fail_YoutubeId=videoid;
        	rsInstance.before_fail_YouTubeTitle=videoTitle;
        	rsInstance.startActivityForResult(exc.getIntent(), ReceiveSong.REQUEST_AUTHORIZATION);
		    exc.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			// The abort text stays in the dialog for MESSAGE_WAIT_TIME_MS before the task ends, so
			// the user can read it.
			publishProgress(App.getCtx().getText(R.string.error_abort).toString());
			try {
				Thread.sleep(Constants.MESSAGE_WAIT_TIME_MS,0);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			num_of_errors++;
			if (e.getLocalizedMessage()!=null) {
				// For example, a message containing "videoAlreadyInPlaylist" counts one error and
				// also raises the duplicate warning.
				if (e.getLocalizedMessage().contains("playlistContainsMaximumNumberOfVideos")||e.getLocalizedMessage().contains("videoAlreadyInPlaylist")) {
					probable_duplicate=true;
				}
				
			}
			
		}
    	
    	ringProgressDialog.incrementProgressBy(1);
    	// For example, videoid "abc" and playlist "PL9" give "abc" + YT_URL_PLAY_LIST_PART +
    	// "PL9", which onPostExecute prefixes with YT_VIDEO_URL.
    	return videoid!=null&&play_list_id!=null?videoid+Constants.YT_URL_PLAY_LIST_PART+play_list_id:null;
	}
	

	@Override
	protected void onPostExecute(String v) {
    	ringProgressDialog.dismiss();
    	
		if (!authorisation_required) {
			Toast.makeText(
			 App.getCtx(),
			 App.getCtx().getText(R.string.successes).toString() +": "+ num_of_successes +" "+ App.getCtx().getText(R.string.errors).toString()+": "+num_of_errors+" "+ error_message,
			 Toast.LENGTH_LONG).show();
			// The duplicate warning appears only together with the summary, never on the
			// authorisation path.
			if (probable_duplicate)
				Toast.makeText(App.getCtx(), App.getCtx().getText(R.string.possible_dublicates).toString(), Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(App.getCtx(), App.getCtx().getText(R.string.auth_req), Toast.LENGTH_LONG).show();

		// v is non-null only when the add succeeded, so the playlist link is shown just then.
		if (v!=null) {
			String list_url = Constants.YT_VIDEO_URL +v;
			Toast.makeText(App.getCtx(), list_url, Toast.LENGTH_LONG).show();
		}

    }

}
