/*
 * Finds the first video of the user's Watch Later playlist and opens it as a playlist URL in a
 * given player app. doInBackground builds a credentialed YouTube client for the account name,
 * which is the helper's username plus GGL_MAIL_PART. It looks up the Watch Later list id and that
 * list's first video; on failure it returns null and keeps a message in error. onPostExecute
 * dismisses the dialog from onPreExecute, then either shows that message as a toast or starts an
 * ACTION_VIEW intent through a chooser.
 */
package gr.symevio.findthatsong.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.youtube.YouTube;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.R;
import gr.symevio.findthatsong.model.PlayListEssentials;
import gr.symevio.findthatsong.utils.GoogleAccountUtils;
import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import java.io.IOException;

public class PlayPlayList extends AsyncTask<Void, String, PlayListEssentials> {
	ProgressDialog ringProgressDialog;

	Activity actInstance;
	/**
	 * Stays empty when the failure is a UserRecoverableAuthIOException, so that toast shows empty
	 * text. It becomes null only if an exception's message was null, and then "Error" is shown
	 * instead.
	 */
	private String error="";

	private Context getApplicationContext() {
        return App.getCtx();
    }

	/**
	 * The package name given to setPackage, which limits the view intent to that one app.
	 */
	private String playerApp;
	
	
	public PlayPlayList(String appPackage, Activity actInstance) {
		super();
		this.actInstance=actInstance;
		this.playerApp=appPackage;
		
	}
	

	@Override
	protected PlayListEssentials doInBackground(Void... arg0) {
		String username =	YouTubeApi3Helper.getUsername(getApplicationContext())+Constants.GGL_MAIL_PART;
	    	YouTube youtube=YouTubeApi3Helper.getYoutubeWithCredentials(getApplicationContext(), username);
	    	try {
				String playListId = YouTubeApi3Helper.getWatchLaterListId(youtube);
				return YouTubeApi3Helper.getListFirstVideo(youtube,playListId);
			} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
				availabilityException.printStackTrace();
				error = availabilityException.getLocalizedMessage();
	        } catch (UserRecoverableAuthIOException exc) {
	        	// The exception's intent asks the user to grant access. Its result returns to
	        	// actInstance under REQUEST_AUTHORIZATION_LIST, and this run still ends with null.
	        	actInstance.startActivityForResult(exc.getIntent(), GoogleAccountUtils.REQUEST_AUTHORIZATION_LIST);
				exc.printStackTrace();
				
			} catch (IOException e) {				
				e.printStackTrace();
				error = e.getLocalizedMessage();
			}
	    	return null;
	}
	
    @Override
    protected void onProgressUpdate(String... values) {
		ringProgressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

    @Override
	protected void onPreExecute() {
    	super.onPreExecute();
    	ringProgressDialog = ProgressDialog.show(actInstance, App.getCtx().getText(R.string.please_wait), App.getCtx().getText( R.string.fetching_play_list), true);
    	ringProgressDialog.setCancelable(true);
    	// The listener does nothing, so cancelling only closes the dialog. The task keeps running,
    	// and onPostExecute still launches the player.
    	ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
    	

    	
	}

	@Override
    protected void onPostExecute(PlayListEssentials result) {
		ringProgressDialog.dismiss();
        actInstance.setProgressBarIndeterminateVisibility(false);
        String list_url=null;
        if (result == null)
        	Toast.makeText(getApplicationContext(), error==null?"Error":error, Toast.LENGTH_LONG).show();
        else {
        	// For example, a first video id "abc" and a list id "WL1" give YT_VIDEO_URL + "abc" +
        	// YT_URL_PLAY_LIST_PART + "WL1".
        	list_url = Constants.YT_VIDEO_URL + result.first_video_id+Constants.YT_URL_PLAY_LIST_PART + result.list_id;
            Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
            sharingIntent.setPackage(playerApp);
            sharingIntent.setData(Uri.parse(list_url));
            actInstance.startActivity(Intent.createChooser(sharingIntent,
                    App.getCtx().getText(R.string.share_url)));
            
        }

    }




}
