/*
 * Runs the watch-later import as an AsyncTask. onPreExecute shows a horizontal progress dialog on
 * the UI thread. doInBackground builds an authorised YouTube client, finds the watch-later list id
 * and hands this task to fetchAllToLocalDb as its ProgressCallerInterface. onPostExecute dismisses
 * the dialog and shows any error. The dialog, the cancel flag and the two error fields are shared
 * between the UI thread and the background thread, and onPreExecute must run first because every
 * callback writes to the dialog it creates.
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
import gr.symevio.findthatsong.MainActivity;
import gr.symevio.findthatsong.ProgressCallerInterface;
import gr.symevio.findthatsong.R;
import gr.symevio.findthatsong.utils.GoogleAccountUtils;
import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;

import java.io.IOException;

/**
 * Imports the user's watch-later playlist into the local database behind a horizontal progress
 * dialog. It passes itself to fetchAllToLocalDb so that helper can post messages, set the total,
 * advance the bar and poll for cancel.
 */
public class FetchYtPlayListToLocalDb extends AsyncTask<Void, String, Void> implements ProgressCallerInterface{
	
	ProgressDialog ringProgressDialog;
    /**
     * Message of a failed IOException, shown as a long toast in onPostExecute; null means no such
     * error.
     */
    String error_msg = null;
    
    /**
     * Set when Google asks the user to grant access; onPostExecute then shows the auth_req toast.
     */
    boolean authorisation_required = false;

	/**
	 * Owner activity: the dialog is built on it, and it receives the authorization request and the
	 * action to repeat.
	 */
	MainActivity actInstance;

	/**
	 * Set only by the dialog's cancel listener. It does not stop the task; callers see it through
	 * isCanceled.
	 */
	boolean delete_canceled=false;

    public FetchYtPlayListToLocalDb(MainActivity actInstance) {
		super();
		this.actInstance=actInstance;
	}

	private Context getApplicationContext() {
        return App.getCtx();
    }

    @Override
    protected Void doInBackground(Void... nothing) {
		// The account name is the stored username with "@gmail.com" appended.
		String username = YouTubeApi3Helper.getUsername(getApplicationContext())+Constants.GGL_MAIL_PART;
    	YouTube youtube=YouTubeApi3Helper.getYoutubeWithCredentials(getApplicationContext(), username);
    	// The two Google exceptions caught first extend IOException, so they must come before the
    	// general IOException branch, which would otherwise take them.
    	try {
			String playListId = YouTubeApi3Helper.getWatchLaterListId(youtube);
        	publishProgress(App.getCtx().getText(R.string.msg_fetching).toString());
        	// The max starts at 1 in onPreExecute, so this one step fills the bar until
        	// myMaxProgress resets progress and max.
        	myIncreaseProgress(1);
			YouTubeApi3Helper.fetchAllToLocalDb(youtube, playListId,this);
		} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
            availabilityException.printStackTrace();
            error_msg=availabilityException.getLocalizedMessage();
        } catch (UserRecoverableAuthIOException exc) {
        	authorisation_required=true;
        	// remember the action so it can be repeated once access is granted
        	actInstance.before_fail_action = R.id.action_import_list;
        	// The exception's intent asks the user to grant access; the result comes back to the
        	// activity under REQUEST_AUTHORIZATION.
        	actInstance.startActivityForResult(exc.getIntent(), GoogleAccountUtils.REQUEST_AUTHORIZATION);
		    exc.printStackTrace();
			
		} catch (IOException e) {
		    e.printStackTrace();
		    error_msg=e.getLocalizedMessage();
		}
		// Every failure becomes a flag here rather than being thrown, so onPostExecute always runs
		// and dismisses the dialog.
		return null;
    }

    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		ringProgressDialog = new ProgressDialog(actInstance);
		ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		ringProgressDialog.setTitle(App.getCtx().getText(R.string.please_wait));
		ringProgressDialog.setMessage(App.getCtx().getText(R.string.importing_play_list));
		// Placeholder total of 1 until myMaxProgress supplies the real count.
		ringProgressDialog.setMax(1);
		ringProgressDialog.show();
		// Cancelling with the back key only fires the listener below; the background work keeps
		// going until fetchAllToLocalDb next checks isCanceled, before its next item.
		ringProgressDialog.setCancelable(true);
		ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		   public void onCancel(DialogInterface dialog) {
		        delete_canceled=true;
		        Toast.makeText(getApplicationContext(), R.string.canceled, Toast.LENGTH_SHORT).show();
		    }
		});
	}
	
	    @Override
	    protected void onProgressUpdate(String... values) {
			// Only the first string is used; it replaces the dialog message.
			ringProgressDialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}
		@Override
		public void myPublishProgress(String res) {
			// Exposes the protected final publishProgress, so the helper in another package can
			// route messages through onProgressUpdate onto the UI thread.
			this.publishProgress(res);
		}
		
		@Override
		public void myMaxProgress(int max) {
			// Progress is reset before the new max is set, so steps counted against the
			// placeholder do not carry into the real total.
			ringProgressDialog.setProgress(0);
			ringProgressDialog.setMax(max);
		}
		@Override
		public void myIncreaseProgress(int inc) {
			ringProgressDialog.incrementProgressBy(inc);
			
		}
		@Override
		public boolean isCanceled() {
			return delete_canceled;
		}
	    @Override
	    protected void onPostExecute(Void v) {
	        ringProgressDialog.dismiss();
	        actInstance.setProgressBarIndeterminateVisibility(false);
	        // The two flags are set in separate catch branches, so at most one of these toasts
	        // appears.
	        if (error_msg!=null)
	        Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_LONG).show();
	        if (authorisation_required)
	        	Toast.makeText(getApplicationContext(), actInstance.getString(R.string.auth_req), Toast.LENGTH_LONG).show();
	    }



}
