/*
 * Background task that queues a thumbnail download on the shared thread pool for each row that has
 * an image URL and whose bitmap is not yet cached under its track id. The pool's Downloader jobs
 * receive the adapter and activity; the task itself only submits work and returns at once.
 */
package gr.symevio.findthatsong.tasks;

import android.os.AsyncTask;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.ListSongsActivity;
import gr.symevio.findthatsong.model.ShzmDataRow;
import gr.symevio.findthatsong.threads.CustomThreadPoolExecutor;
import gr.symevio.findthatsong.threads.Downloader;
import gr.symevio.findthatsong.utils.MyCustomAdapter;

import java.util.ArrayList;

public class DownloadImageTask extends AsyncTask<String, Void, String> {
    ArrayList<ShzmDataRow> videos;
	CustomThreadPoolExecutor executor;
	MyCustomAdapter adapter;
	ListSongsActivity lsInstance;

    public DownloadImageTask(ArrayList<ShzmDataRow> videos,CustomThreadPoolExecutor executor, MyCustomAdapter adapter,ListSongsActivity lsInstance){
    	this.videos=videos;
    	this.executor=executor;
    	this.adapter=adapter;
    	this.lsInstance=lsInstance;
    }


    protected String doInBackground(String... urls) {
        int i=0;
        String imageUrl;

        // Starts every core thread up front, so the first submissions do not wait for thread
        // creation.
        executor.prestartAllCoreThreads(); 
        for (ShzmDataRow video: videos){
        	    // Counts every row, including skipped ones, so job names follow list positions:
        	    // the third row's job is "thread3".
        	    i++;

	        	try{
	        		imageUrl=video.getImgUrl();
	        	} catch(Exception e){
	        		imageUrl=null;
	        	}
	            //only download images that are not cached yet
	            if (video!=null && imageUrl!=null && App.getMyCache().getBitmapFromCache(video.getTrackid())==null){
					try{
						executor.execute(new Downloader("thread"+i,imageUrl,video.getTrackid(),adapter,lsInstance,App.getCtx()));
					}catch (Exception ee){
						ee.printStackTrace();
					}
	            } 
        }
		return "ok";
    }

    protected void onPostExecute(String result) {
    }


}
