/*
 * Background task that empties the user's watch-later list on YouTube. doInBackground resolves the
 * list id and hands it, with this task, to a helper that removes every item. The helper can drive
 * the progress dialog and read the cancel flag through this task's ProgressCallerInterface
 * methods. onPostExecute dismisses the dialog and shows only an error or an authorisation notice,
 * with no success message.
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

public class EmptyPlayList extends AsyncTask<Void, String, Void> implements ProgressCallerInterface {

	/**
	 * Set by the availability failure or any other I/O failure; shown as a toast when the task
	 * ends.
	 */
	String error_msg=null;
	boolean authorisation_required=false;
	boolean delete_canceled=false;
	MainActivity actInstance;
	ProgressDialog ringProgressDialog;
	
    public EmptyPlayList(MainActivity actInstance){
    	this.actInstance=actInstance;
    }
    
    private Context getApplicationContext() { 
    	return App.getCtx();
    }    
	protected Void doInBackground(Void... params) {
				// The account name comes from the device user name plus GGL_MAIL_PART, not from a
				// saved account.
				String username=YouTubeApi3Helper.getUsername(getApplicationContext())+Constants.GGL_MAIL_PART;
				YouTube youtube=YouTubeApi3Helper.getYoutubeWithCredentials(getApplicationContext(),username);
				try{
				    String playListId=YouTubeApi3Helper.getWatchLaterListId(youtube);
					// Passes this task so the helper can set the bar's maximum, advance it,
					// publish messages and poll isCanceled.
					YouTubeApi3Helper.removeAllFromPlayList(youtube, playListId,this);
				} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
					availabilityException.printStackTrace();
					error_msg=availabilityException.getLocalizedMessage();
				} catch (UserRecoverableAuthIOException userRecoverableException) {
					//this exception indicates that we don't have permission to access user data. It prompts the
					//user to enter their credential.
					authorisation_required=true;
					// Records which menu action failed so the activity can repeat the erase after
					// the user authorises.
					actInstance.before_fail_action=R.id.action_erase_list;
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
	        // No maximum is set here; myMaxProgress is the route for setting it once the item
	        // count is known.
	        ringProgressDialog.setMessage(App.getCtx().getText(R.string.deleting_play_list));
	        ringProgressDialog.show();
	        ringProgressDialog.setCancelable(true);
	        ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only records the request; removal stops only if the work polls isCanceled.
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
		// Runs on the UI thread once the helper returns, whether it finished, failed or stopped.
		ringProgressDialog.dismiss();
		actInstance.setProgressBarIndeterminateVisibility(false);
		if (error_msg!=null){
    		Toast toast=Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_LONG);
    		toast.show();
    	}
		if (authorisation_required){
			Toast toast=Toast.makeText(getApplicationContext(), actInstance.getString(R.string.auth_req), Toast.LENGTH_LONG);
    		toast.show();
		}
	}
}
