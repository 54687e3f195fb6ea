/*
 * Downloads audio from the URL in the first task parameter on a background thread and saves it to
 * the app-private file audioads.mp3. The outcome becomes an integer code that doInBackground
 * returns. onPostExecute then passes it to the controller's audioAdRetrieved on the UI thread.
 * Cancellation only logs.
 */
package com.nortevik;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AdAudioTask extends AsyncTask<String, Integer, Integer> {
	private AdController controller;
	private Context context;
	
	/**
	 * Codes passed to audioAdRetrieved; this task produces only 0, 2, 3 and 4.
	 */
	private final int resultOk = 0;
	private final int resultBadUrl = 2;
	private final int resultIoError = 3;
	private final int resultNotFound = 4;
	
	private final String audioFileName = "audioads.mp3";
	
	public AdAudioTask(AdController controller, Context context) {
		super();
		this.controller = controller;
		this.context = context;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		int result = resultOk;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		FileOutputStream out = null;
        try {
            // Only params[0] is read; an empty array throws and the generic handler maps it to
            // resultIoError.
            URL url = new URL(params[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(AdDefines.decode(""));
            // The five-second limit covers connecting only, since no read timeout is set.
            urlConnection.setConnectTimeout(5000);
            urlConnection.connect();
            // Status codes other than 200 and 404 leave result at resultOk and write no file.
            switch (urlConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    in = urlConnection.getInputStream();
                    
                    // MODE_PRIVATE replaces any earlier file of the same name.
                    out = context.openFileOutput(audioFileName, Context.MODE_PRIVATE);
                    byte[] buf = new byte[128];
                    int readed;
                    // Copies 128 bytes at a time until read returns -1 at the end of the stream.
                    while ((readed = in.read(buf)) > 0) {
                    	out.write(buf, 0, readed);
                    }
                    try {
                    	in.close();
                    } catch (IOException e) {
                    	// a failed close of the download stream does not fail the task
                    }
                    out.flush();
                    out.close();
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                	result = resultNotFound;
                	break;
            }
        } catch (MalformedURLException e) {
        	result = resultBadUrl;
        } catch (IOException e) {
        	result = resultIoError;
        } catch (Exception e) {
        	result = resultIoError;
		} finally {
            try {
            	if (in != null) in.close();
            	if (out != null) out.close();
            } catch (IOException e) {
            	// closing after a failed download does not change the result
            }
            if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer res) {
		// Runs on the UI thread with the code returned by doInBackground.
		controller.audioAdRetrieved(res);
	}

	@Override
	protected void onPreExecute() {}

	@Override
	protected void onProgressUpdate(Integer... values) {}
	
	@Override
	protected void onCancelled() {
		AdLog.d("LBAdController", AdJSInterface.decode(""));
		super.onCancelled();
	}
}
