/*
 * Background task that removes a batch of rows' videos from the user's YouTube playlist one at a
 * time while a horizontal progress dialog shows each title. onPreExecute builds the dialog with
 * one step per row. doInBackground then resolves the account, builds the YouTube client and, for
 * each row, deletes the remote playlist item before clearing its in-list id in the database,
 * counting successes and errors. The dialog's cancel listener sets a flag that the loop checks
 * before each row. onPostExecute clears the in-list id of each deleted row in the adapter and
 * reports the counts, unless an authorisation prompt interrupted the run.
 */
package gr.symevio.findthatsong.tasks;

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
import gr.symevio.findthatsong.ListSongsActivity;
import gr.symevio.findthatsong.ProgressCallerInterface;
import gr.symevio.findthatsong.R;
import gr.symevio.findthatsong.model.ShzmDataRow;
import gr.symevio.findthatsong.utils.GoogleAccountUtils;
import gr.symevio.findthatsong.utils.MyCustomAdapter;
import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import java.io.IOException;
import java.util.ArrayList;

public class DeleteManyVideosFromPlayList extends AsyncTask<Void, String, Void> implements ProgressCallerInterface {
	  
	/**
	 * Set only by a Play Services availability failure. When it is non-null, onPostExecute shows
	 * just this message and skips the adapter update and the summary toasts.
	 */
	String error_msg=null;
	boolean authorisation_required=false;
	/**
	 * Written by the dialog's cancel listener and read before each row, so a cancel stops the
	 * batch at the next row, not in the middle of a delete.
	 */
	boolean delete_canceled=false;
	ArrayList<ShzmDataRow> videoData;
	/**
	 * Only rows whose remote delete and database update both returned; onPostExecute clears
	 * exactly these in the adapter.
	 */
	ArrayList<ShzmDataRow> deletedVideoData=new ArrayList<ShzmDataRow>();
	/**
	 * Collects the setup failure's message; it is appended to the success/error summary toast.
	 */
	String error_message="";
	int num_of_errors=0;
	int num_of_successes=0;
	ListSongsActivity actInstance;
	MyCustomAdapter adapter;
	int menuItemId;
	/**
	 * Raised when any failure message mentions playlistItemsNotAccessible; it adds an extra toast
	 * after the summary.
	 */
	boolean probable_not_found=false;
	ProgressDialog ringProgressDialog;
	
    public DeleteManyVideosFromPlayList(int itemId,ListSongsActivity actInstance,ArrayList<ShzmDataRow> videoData,MyCustomAdapter adapter){
    	this.actInstance=actInstance;
    	this.videoData=videoData;
    	this.adapter=adapter;
    	menuItemId=itemId;
    }    
    private Context getApplicationContext() { 
    	return App.getCtx();
    }
	protected Void doInBackground(Void... params) {
		YouTube youtube=null;
		try {
			   // Reuses a previously saved account. Only when none is stored is a default name
			   // derived and saved for next time.
			   GoogleAccountUtils.loadAccount(actInstance);
			   if (GoogleAccountUtils.mChosenAccountName==null){
				   //no account chosen yet: fall back to the default gmail account of the user
				   GoogleAccountUtils.mChosenAccountName=YouTubeApi3Helper.getUsername(getApplicationContext())+Constants.GGL_MAIL_PART;
				   GoogleAccountUtils.saveAccount(actInstance);
			   }			   
	    	  // The shared credential is set before the client is built for the chosen account
	    	  // name.
	    	  GoogleAccountUtils.credential=YouTubeApi3Helper.getCredential(getApplicationContext());				   
	    	  youtube=YouTubeApi3Helper.getYoutubeWithCredentials(getApplicationContext(),GoogleAccountUtils.mChosenAccountName);  
	      } catch (Exception e) {
	    	error_message+=(e.getLocalizedMessage()!=null)?e.getLocalizedMessage():"";
	    	num_of_errors++;
	        e.printStackTrace();
	      }
		
		for (ShzmDataRow elem:videoData){
			if (delete_canceled)
				break;
			// The dialog message is the removing text followed by "name-title" of the current row.
			publishProgress(App.getCtx().getText(R.string.msg_wl_removing).toString()+elem.getName()+"-"+elem.getTitle());
		    try{
				    // The returned list id is not used; the delete addresses the row's own
				    // in-playlist item id.
				    YouTubeApi3Helper.getWatchLaterListId(youtube);
					YouTubeApi3Helper.deletePlaylistItem(youtube, elem.getInPlayListVideoId());
					//update in db, so that is not anymore in the playlist
					App.getDbHelper().updateInListIdByYtVideoId(elem.getVideoYouTubeId(),"");
					// Counted, and kept for the adapter, only after both the remote delete and the db
					// update returned without throwing.
					num_of_successes++;
					deletedVideoData.add(elem);
				} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
					availabilityException.printStackTrace();
					error_msg=availabilityException.getLocalizedMessage();
				} catch (UserRecoverableAuthIOException userRecoverableException) {
					//this exception indicates that we don't have permission to access user data. It prompts the
					//user to enter their credential.
					actInstance.before_fail_itemId=menuItemId;
					actInstance.before_fail_videoData=videoData;
					authorisation_required=true;
					actInstance.startActivityForResult(userRecoverableException.getIntent(), GoogleAccountUtils.REQUEST_AUTHORIZATION);				
					userRecoverableException.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					publishProgress(App.getCtx().getText(R.string.error_abort).toString());
					try {
						Thread.sleep(Constants.MESSAGE_WAIT_TIME_MS, 0);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					num_of_errors++;
					if (e.getLocalizedMessage()!=null && e.getLocalizedMessage().contains("playlistItemsNotAccessible")){
						probable_not_found=true;
					}
				}			
			// Advances once per processed row whatever the outcome. For example, with 5 rows and 2
			// failures the bar reaches 5, with successes 3 and errors 2.
			ringProgressDialog.incrementProgressBy(1);
		}
		return null;
	}

	@Override
    protected void onPreExecute() {
			super.onPreExecute();
			ringProgressDialog = new ProgressDialog(actInstance);
			ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        ringProgressDialog.setTitle(App.getCtx().getText(R.string.please_wait));
	        ringProgressDialog.setMessage(App.getCtx().getText(R.string.deleting_video_from_list));
	        // One step per row, matching the single increment at the end of each loop pass.
	        myMaxProgress(videoData.size());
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

	/**
	 * The ProgressCallerInterface methods let other code drive this dialog. Messages go through
	 * publishProgress so that onProgressUpdate applies them on the UI thread.
	 */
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
		// Runs on the UI thread after doInBackground returns, including the early return taken for
		// authorisation.
		ringProgressDialog.dismiss();
		actInstance.setProgressBarIndeterminateVisibility(false);
		Toast toastSucc;
		if (error_msg!=null){
    		Toast toast=Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_LONG);
    		toast.show();
    	} else {
    		//clear the play list id of the processed videos in the adapter as well
    		if (adapter!=null && ! authorisation_required){
	    		for (ShzmDataRow elem:deletedVideoData){
    				// Clears every deleted row, so each deleted row's track id must be present in the
    				// adapter.
    				adapter.getItemByTrackId(elem.getTrackid()).setInPlayListVideoId("");
	    		}    	
    			adapter.notifyDataSetChanged();
    			// Two toasts follow: the number deleted, then successes, errors and any collected
    			// setup message.
    			toastSucc=Toast.makeText(getApplicationContext(), App.getCtx().getText(R.string.msg_deleted).toString()
    					+ num_of_successes + " " + App.getCtx().getText(R.string.msg_videos).toString(), Toast.LENGTH_LONG);
   				toastSucc.show();
   				toastSucc=Toast.makeText(getApplicationContext(), App.getCtx().getText(R.string.successes).toString()
   						+ ": " + num_of_successes
   						+ " " + App.getCtx().getText(R.string.errors).toString()
    					+ ": " + num_of_errors
    					+ " " + error_message, Toast.LENGTH_LONG);
   				toastSucc.show();   				
   				if (probable_not_found){
					toastSucc=Toast.makeText(getApplicationContext(), App.getCtx().getText(R.string.possible_not_found).toString(), Toast.LENGTH_LONG);
	   				toastSucc.show();
				}   				
    			}
    	}    	
		// Shown independently of the branch above, so an authorisation prompt always gets its own
		// notice.
		if (authorisation_required){
			Toast toast=Toast.makeText(getApplicationContext(), actInstance.getString(R.string.auth_req), Toast.LENGTH_LONG);
    		toast.show();
		}
	}
}
