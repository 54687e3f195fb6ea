/*
 * Searches YouTube for a song by its author and title in the background, while a cancelable
 * progress dialog shows on the ReceiveSong activity. onPreExecute creates the dialog.
 * doInBackground runs the queries and posts status text through publishProgress, and
 * onProgressUpdate shows that text in the dialog. onPostExecute reads the video list left on
 * rsInstance to choose between nothingFoundConfirm and setValues(0), then dismisses the dialog.
 */
package gr.symevio.findthatsong.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.services.youtube.model.Video;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.R;
import gr.symevio.findthatsong.ReceiveSong;
import gr.symevio.findthatsong.youtube.YouTubeApi3Helper;
import gr.symevio.findthatsong.youtube.model.ThumbNail;

import java.util.ArrayList;

public class GetSharedYouTubeVideo extends AsyncTask<String, String, String> {
	ProgressDialog ringProgressDialog;
	/**
	 * These fields are filled from the single best match in doInBackground; a search that fails or
	 * finds nothing leaves them null.
	 */
	String author, song, YouTubeId, YouTubeTitle, YouTubeThumbUrl, YoutubeAuthor;
	String videoid;
	ArrayList<Video> fVideos;
	ReceiveSong rsInstance;
	
	
	public GetSharedYouTubeVideo(String _author, String _song, ReceiveSong rsInstance) {
		super();
		author = _author;
		song = _song;
		this.rsInstance=rsInstance;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Each publishProgress call here passes exactly one message, so only values[0] is read.
		ringProgressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ringProgressDialog = new ProgressDialog(rsInstance);
		ringProgressDialog.setMessage(App.getCtx().getText(R.string.prepare_search));
		ringProgressDialog.setTitle(App.getCtx().getText(R.string.please_wait));
		ringProgressDialog.setCancelable(true);
		ringProgressDialog.show();
		
	}

	@Override
	protected String doInBackground(String... arg0) {
		publishProgress(App.getCtx().getText(R.string.searching_for)+ " "+song);
		try{
			// The first query gives the single video whose details fill the fields. The second
			// gives the list stored on rsInstance, and only that list decides what onPostExecute
			// does. It is cleared first, so a failed search leaves no earlier result behind.
			rsInstance.setFoundVideos(null);
			Video fVideo = YouTubeApi3Helper.getVideoForQuery(YouTubeApi3Helper.ANY_CATEGORY,song, author, 1, false);
			rsInstance.setFoundVideos(YouTubeApi3Helper.getVideoForQuery(YouTubeApi3Helper.ANY_CATEGORY,song, author));
			
			if (fVideo != null) {
				videoid = fVideo.getId();
				YouTubeId = fVideo.getId();
				YoutubeAuthor = (String) fVideo.get("author");
				YouTubeTitle = (String) fVideo.get("title");
				// Only the first thumbnail's URL is kept. An empty list or a missing "thumbnails"
				// key throws, and the catch below swallows it, so the fields set before that point
				// keep their values.
				ArrayList<ThumbNail> thumbnails = (ArrayList<ThumbNail>)fVideo.get("thumbnails");
				ThumbNail thn = thumbnails.get(0);
				YouTubeThumbUrl = thn.getUrl();
				publishProgress(App.getCtx().getText(R.string.found)+ " "+song );
			}
			else {
				publishProgress(App.getCtx().getText(R.string.not_found)+ " "+song );
			}
		}
		catch (Exception e) {
			// getLocalizedMessage can return null, so fixed text is logged in that case.
			Log.e(Constants.TAG, e.getLocalizedMessage()==null?"null message": e.getLocalizedMessage());
		}

		// The task's own result is always null; the outcome travels through the fields and
		// rsInstance.
		return null;
	}

	@Override
	protected void onPostExecute(String v) {
		if (rsInstance.getFoundVideos()==null||rsInstance.getFoundVideos().isEmpty())
			rsInstance.nothingFoundConfirm();
		else
			rsInstance.setValues(0);
    	ringProgressDialog.dismiss();
	}

}
