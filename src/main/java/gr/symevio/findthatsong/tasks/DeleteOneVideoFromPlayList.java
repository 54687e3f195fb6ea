/*
 * Background task that removes one video's entry from the user's YouTube playlist and clears that
 * video's in-list id in the database. The client is built for an account name derived from the
 * device user. The remote delete uses the in-playlist item id, and the database update uses the
 * YouTube video id. onPostExecute reports an error, an authorisation prompt, or success. On
 * success it also clears the in-list id of the adapter row at the given position.
 */
package gr.symevio.findthatsong.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.youtube.YouTube;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.ProgressCallerInterface;
import gr.symevio.findthatsong.R;
import gr.symevio.findthatsong.utils.GoogleAccountUtils;
import gr.symevio.findthatsong.utils.MyCustomAdapter;
import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import java.io.IOException;

public class DeleteOneVideoFromPlayList extends AsyncTask<Void, String, Void> implements ProgressCallerInterface {

	/**
	 * Set by both the availability failure and any other I/O failure; when non-null, no success
	 * toast is shown and the adapter is left as is.
	 */
	String error_msg=null;
	boolean authorisation_required=false;
	/**
	 * Set by the dialog's cancel listener and exposed only through isCanceled.
	 */
	boolean delete_canceled=false;
	private String videoId;
	/**
	 * Playlist-item id passed to the remote delete, unlike videoId, which keys the database
	 * update.
	 */
	private String inListVideoId;
	Activity actInstance;
	/**
	 * Index of the row in the adapter to clear on success; the adapter must still hold that row at
	 * this index when the task finishes.
	 */
	int position;
	MyCustomAdapter adapter;
	ProgressDialog ringProgressDialog;
	
    public DeleteOneVideoFromPlayList(Activity actInstance,String videoId,String inListVideoId,MyCustomAdapter adapter,int position){
    	this.actInstance=actInstance;
    	this.videoId=videoId;
    	this.inListVideoId=inListVideoId;
    	this.position=position;
    	this.adapter=adapter;
    }
    
    private Context getApplicationContext() { 
    	return App.getCtx();
    }
	protected Void doInBackground(Void... params) {
				// The account name is always rebuilt from the device user name plus GGL_MAIL_PART.
				// No saved account is consulted.
				String username=YouTubeApi3Helper.getUsername(getApplicationContext())+Constants.GGL_MAIL_PART;
				// Built outside the try, so only the calls below are covered by the handlers.
				YouTube youtube=YouTubeApi3Helper.getYoutubeWithCredentials(getApplicationContext(),username);  
			    try{
				    YouTubeApi3Helper.getWatchLaterListId(youtube);
					// The database is cleared only if this delete returned without throwing.
					YouTubeApi3Helper.deletePlaylistItem(youtube, inListVideoId);
					//update in db, so that is not anymore in the playlist
					App.getDbHelper().updateInListIdByYtVideoId(videoId,"");
				} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
					availabilityException.printStackTrace();
					error_msg=availabilityException.getLocalizedMessage();
				} catch (UserRecoverableAuthIOException userRecoverableException) {
					//this exception indicates that we don't have permission to access user data. It prompts the
					//user to enter their credential.
					authorisation_required=true;
					actInstance.startActivityForResult(userRecoverableException.getIntent(), GoogleAccountUtils.REQUEST_AUTHORIZATION);				
					userRecoverableException.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					error_msg=e.getLocalizedMessage();
				}			
			return null;
	}
	@Override
    protected void onPreExecute() {
			super.onPreExecute();
			ringProgressDialog = new ProgressDialog(actInstance);
			ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        ringProgressDialog.setTitle(App.getCtx().getText(R.string.please_wait));
	        ringProgressDialog.setMessage(App.getCtx().getText(R.string.deleting_play_list));
	        // A single-step bar for the single deletion.
	        myMaxProgress(1);
	        ringProgressDialog.show();
	        ringProgressDialog.setCancelable(true);
	        ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					delete_canceled=true;
					Toast toast=Toast.makeText(getApplicationContext(), R.string.canceled, Toast.LENGTH_SHORT);
					toast.show();
				}});
    }
    
    @Override
    protected void onProgressUpdate(String... values) {
    	ringProgressDialog.setMessage(values[0]);
    	super.onProgressUpdate(values);
    }

	@Override
	public void myPublishProgress(String res) {
		publishProgress(res);		
	}

	@Override
	public void myMaxProgress(int max) {
		ringProgressDialog.setProgress(0);
		ringProgressDialog.setMax(max);		
	}
	@Override
	public void myIncreaseProgress(int increment) {
		ringProgressDialog.incrementProgressBy(increment);		
	}
	
	@Override
	public boolean isCanceled() {
		return delete_canceled;
	}
	@Override
    protected void onPostExecute(Void  obj) {
		ringProgressDialog.dismiss();
		actInstance.setProgressBarIndeterminateVisibility(false);
		Toast toastSucc;
		if (error_msg!=null){
    		Toast toast=Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_LONG);
    		toast.show();
    	} else if (!authorisation_required) {
    		toastSucc=Toast.makeText(getApplicationContext(), App.getCtx().getText(R.string.msg_deleted), Toast.LENGTH_LONG);
			toastSucc.show();
			//also remove the inListVideoId from cached item
			if (adapter!=null){
	    		// Clears the cached row so the list stops showing it as in the playlist, then
	    		// redraws.
	    		adapter.getItem(position).setInPlayListVideoId("");  	
	    		adapter.notifyDataSetChanged();
			}
    	}    	
		if (authorisation_required){
			Toast toast=Toast.makeText(getApplicationContext(), actInstance.getString(R.string.auth_req), Toast.LENGTH_LONG);
    		toast.show();
		}
	}
}
