/*
 * Serves as the launch screen, where a song title and artist are typed in or filled from shared
 * text and then sent as a share-style text to the ReceiveSong activity. The options menu starts
 * playlist work through background tasks (play, import, empty), gated by network checks and
 * confirmation dialogs. One WebView acts as an overlay for local help pages or a channel-creation
 * page, and the back key hides it. An authorization result retries the import or erase recorded in
 * before_fail_action, and onCreate also loads a banner ad and runs the first-run/upgrade check and
 * the rating prompt.
 */
package gr.symevio.findthatsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevik.AdController;
import com.nortevik.AdListener;

import gr.symevio.findthatsong.tasks.EmptyPlayList;
import gr.symevio.findthatsong.tasks.FetchYtPlayListToLocalDb;
import gr.symevio.findthatsong.tasks.PlayPlayList;
import gr.symevio.findthatsong.utils.AppRater;
import gr.symevio.findthatsong.utils.FontCache;
import gr.symevio.findthatsong.utils.GoogleAccountUtils;
import gr.symevio.findthatsong.utils.Network;
import gr.symevio.findthatsong.utils.Utils;

public class MainActivity extends AppExitingActivity  {

	ImageView img;
	/**
	 * Decoded logo kept in a field so onDestroy can recycle it instead of leaving it to the
	 * garbage collector.
	 */
	Bitmap bitmap;
	
	TextView tv;
	
    /**
     * Menu item id of the action that must be retried once authorization succeeds;
     * onActivityResult matches it against the import and erase ids and resets it to 0 after either
     * one.
     */
    public int before_fail_action;
    
    /**
     * Banner controller created in onCreate; it is reloaded from onNewIntent, onAdCached and
     * onAdClosed, and destroyed in onDestroy.
     */
    private AdController ad;
    /**
     * Placement id passed to the ad controller in onCreate.
     */
    public static final String BANNER_AD_ID = "298516559";

    Button showSongList;

    Button searchAction;
    
    EditText songTitle;
    EditText songArtist;
    
	@Override
	protected void onDestroy() {
		// The null check covers an activity destroyed before onCreate reached the controller's
		// construction.
		if ( ad != null ) ad.destroyAd();
		if ( bitmap != null ) {
			//cleanup bitmap from memory
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The same WebView serves as the overlay for openHelp and openCreateChannel, so while it
		// is visible the back key only hides it and the activity stays open.
		final WebView myWebView = (WebView) findViewById(R.id.webview);
		if ( myWebView.getVisibility() == View.VISIBLE ) myWebView.setVisibility(View.INVISIBLE);
		else super.onBackPressed();
	}
	
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	Log.i(Constants.TAG,"Result came it is " + resultCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode) { 
	    	case GoogleAccountUtils.REQUEST_AUTHORIZATION:
	    		if(resultCode == Activity.RESULT_OK) {
	    			// Only import and erase are retried; any other stored id falls through and is
	    			// left unchanged.
	    			switch ( before_fail_action ) {
	    				case R.id.action_import_list:
			    			if ( Network.isNetworkAvailable(this,true) ) {
			    				new FetchYtPlayListToLocalDb(this).execute((Void) null);
			    			}
			    			// The id is cleared even when the network check fails, so a later
			    			// authorization result does not start the import again.
			    			before_fail_action = 0;
	    					break;
	    				case R.id.action_erase_list:
			    			if ( Network.isNetworkAvailable(this,true) ) {
			    				new EmptyPlayList(this).execute((Void) null);
			    			}
			    			before_fail_action = 0;
	    					break;
	    				default:
	    					break;
	    			}
	    		} else { 
		    		Toast.makeText(getApplicationContext(), getString(R.string.auth_failed), Toast.LENGTH_SHORT).show();
	    		}
	    	break;
    	} 
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent current for this activity instance; note
		// that handleSendText is only called from onCreate.
		setIntent(intent);
        if ( ad != null ) ad.loadAd();
	}

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        
        tv = (TextView) findViewById(R.id.youtubeTitleTextView);

        img = (ImageView) findViewById(R.id.imgView);

		DisplayMetrics displayMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	
    	int height = displayMetrics.heightPixels;
      	int width = displayMetrics.widthPixels;
      	// The logo is decoded with the display's pixel height and width as the target size, so its
      	// memory matches the screen rather than the drawable's full size.
      	bitmap = Utils.decodeSampledBitmapFromResource(getResources(),R.drawable.logo, height, width);
      	      	
      	img.setImageBitmap(bitmap);

        showSongList = (Button) findViewById(R.id.showList);
        
        searchAction = (Button) findViewById(R.id.b_search);
        
        songTitle = (EditText) findViewById(R.id.songTitle);
        songArtist = (EditText) findViewById(R.id.songArtist);
        
        final Typeface font = FontCache.get("Shrek.ttf", getApplicationContext());
        searchAction.setTypeface(font);
        showSongList.setTypeface(font);
        tv.setTypeface(font);

        searchAction.setOnClickListener(
    		new View.OnClickListener() {
    			public void onClick(View v) {
    				
    				// The toast appears only when both fields are blank after trimming; if just
    				// one is filled, the search goes ahead and that part of the text is empty.
    				if ( "".equals(songTitle.getText().toString().trim()) && "".equals(songArtist.getText().toString().trim()) ) {
						Toast.makeText(App.getCtx(), "Enter Song Title and Artist to search...", Toast.LENGTH_SHORT).show();						
    				} else {
    					// Builds a share text in the same format as the one Shazam sends
    					String shareBody = "I just used Shazam to discover " + songTitle.getText().toString().trim() + " by " + songArtist.getText().toString().trim() + ". http://shz.am/lalala";
    					// The intent is explicit, so it goes to this app's ReceiveSong activity
    					// instead of a chooser, while still carrying the action, MIME type and
    					// text extra of a normal share.
    					Intent sharingIntent = new Intent(MainActivity.this, ReceiveSong.class);
    					sharingIntent.setAction(Intent.ACTION_SEND);
    					sharingIntent.setType("text/plain");
    					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
    					startActivityForResult(sharingIntent, DUMMY_PARAMETER);
    				}
    			}
            }
        );

        showSongList.setOnClickListener(
        		new View.OnClickListener() {
	    			public void onClick(View v) {
	    				if ( Utils.isAppInstalled(getApplicationContext(), Constants.SHAZAM_PACKAGE) ) {
		    				// The progress dialog is stored on App rather than in this activity,
		    				// so it can still be reached after ListSongsActivity has started; it
		    				// is cancelable so the user can dismiss it if the list is slow to
		    				// open.
		    				App.setRingProgressDialog(ProgressDialog.show(MainActivity.this, App.getCtx().getText(R.string.please_wait), App.getCtx().getText(R.string.open_list), true));
		    				App.getRingProgressDialog().setCancelable(true);
		    				simpleStartActivity(ListSongsActivity.class);
	    				} else {
	    					Toast.makeText(getApplicationContext(), App.getCtx().getText(R.string.no_shazam), Toast.LENGTH_LONG).show();
	    				}
	    			}
	            }
        );
        
        ad = new AdController(this, BANNER_AD_ID, new AdListener() {

			public void onAdAlreadyCompleted() {
			}

			@Override
			public void onAdCached() {
		        // loadAdToCache at the end of onCreate starts the fetch, and the banner is shown
		        // here only once it reports being cached.
		        ad.loadAd();
			}

			@Override
			public void onAdClicked() {
			}

			@Override
			public void onAdClosed() {
		        // Loading again after a close keeps a banner in place; the null check guards a
		        // callback arriving after the field is cleared.
		        if ( ad != null ) ad.loadAd();				
			}

			public void onAdCompleted() {
			}

			@Override
			public void onAdFailed() {
				Toast.makeText(MainActivity.this, "Banner ad failed", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onAdLoaded() {
			}

			public void onAdPaused() {
			}

			public void onAdProgress() {
			}

			public void onAdResumed() {
			}
        	
        });
        ad.loadAdToCache();

        // Runs the version-based first-run check; the returned flag is not used here, and the
        // method may show the author dialog.
        isNotFirstTime(this);

        AppRater.app_launched(this);

    	Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// When the activity is launched by a plain-text share, the text is parsed into the artist
		// and title fields.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
		    if ("text/plain".equals(type)) {
		        handleSendText(intent); // Handle text being sent
		    }
		}
    }

    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
        	// The parsed array is artist first, then title, so "Artist-Title" puts "Artist" in
        	// songArtist and "Title" in songTitle.
        	String [] sa = getSongAuthor(sharedText);
        	if ( sa != null ) {
                songArtist.setText(sa[0]);
                songTitle.setText(sa[1]);
        	} else {
        		Toast.makeText(getApplicationContext(), "What the ... was that? A song?!", Toast.LENGTH_LONG).show();
        	}
        }
    }
    
    /**
     * Returns null for null or empty input and for text without exactly one hyphen; otherwise it
     * returns the two sides of that hyphen, untrimmed.
     */
    public static String [] getSongAuthor(String input_string) {
    	String [] return_value = null;
    	
    	if ( input_string != null && !"".equals(input_string) ) {
    		// The first and last indexes of "-" match only when there is exactly one hyphen: "A -
    		// B" splits into "A " and " B", while "A-B-C" has its first at 1 and its last at 3, so
    		// it gives null.
    		if ( input_string.lastIndexOf("-") != -1 && input_string.lastIndexOf("-") == input_string.indexOf("-") ) {
	        	// A limit of -1 keeps trailing empty strings, so "Artist-" still yields two
	        	// elements and the caller's index 1 exists.
	        	return_value = input_string.split("-", -1);
    		}
    	}
    	
    	return return_value;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void confirmDeleteAll() {
        new AlertDialog.Builder(this)
        .setTitle( getText(R.string.dlg_delete_title) )
        .setMessage( getText(R.string.dlg_delete_msg) )
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton( getText(R.string.dlg_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Runs only after the user confirms, because the task empties the playlist.
            	new EmptyPlayList(MainActivity.this).execute((Void) null);
            }

    }).setNegativeButton( getText(R.string.dlg_no), null).show();
    	
	}

    private void confirmImport() {
        new AlertDialog.Builder(this)
        .setTitle( getText(R.string.dlg_import_title) )
        .setMessage( getText(R.string.dlg_import_msg) )
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton( getText(R.string.dlg_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	new FetchYtPlayListToLocalDb(MainActivity.this).execute((Void) null);            	      
            }

    }).setNegativeButton( getText(R.string.dlg_no), null).show();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_open_list:
            	if ( Network.isNetworkAvailable(getApplicationContext(),true) ) {
            		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getCtx());
            		// If nothing is stored, the best available player from Utils is used; the
            		// stored value "None" means the user chose no player.
            		final String player =  prefs.getString(PrefsActivity.SELECTED_LISTPLAYER_KEY,Utils.getBestAvailableAppForListPlayer());
            		if ( player != null && !PrefsActivity.SELECTED_NONE.equals(player) ) {
		            	new PlayPlayList(player,this).execute((Void) null);
            		} else {
						Toast.makeText(App.getCtx(), "No default App is defined for play list - please define in settings", Toast.LENGTH_LONG).show();
            		}
            	}
                return true;
            case R.id.action_import_list:
        		// Import and erase both open a confirmation dialog first; the tasks start from the
        		// dialog's positive button.
        		confirmImport();
                return true;
            case R.id.action_erase_list:
            	confirmDeleteAll();
                return true;
            case R.id.action_settings:
            	startActivity(new Intent(this,PrefsActivity.class));
                return true;
            case R.id.action_create_channel:
            	if ( Network.isNetworkAvailable(getApplicationContext(),true) ) {
            		// The channel page is remote, so it is opened only after the network check
            		// passes; help is a local asset and needs no check.
            		openCreateChannel();
            	}
            	return true;
            case R.id.action_help:
        		openHelp();
                return true;
            case R.id.about_menuit:
	           	startActivity(new Intent(this,VerticalSlideshow.class));
	            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns whether the app had run before at this version, and shows the author dialog when it
     * had not. When the stored lastRunVersionCode (0 if missing) is below the installed
     * versionCode, the RanBefore flag is cleared and the rater reset. So with stored 3 and
     * installed 4, the flag resets, the dialog shows and false is returned; the next launch stores
     * 4 and returns true.
     */
    public boolean isNotFirstTime(final Context ctx) {
        SharedPreferences preferences = App.getCtx().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        
        //Will generated a PackageManager.NameNotFoundException if it can't find the current package
        PackageInfo pInfo;
        try {
            pInfo = App.getCtx().getPackageManager().getPackageInfo(App.getCtx().getPackageName(), PackageManager.GET_META_DATA);
        
            if ( preferences.getLong("lastRunVersionCode",0) < pInfo.versionCode ) {
	            SharedPreferences.Editor editor = preferences.edit();
	            
	            // Clearing RanBefore here makes the check below treat the upgraded install as a
	            // first run.
	            editor.putBoolean(App.getCtx().getString(R.string.RanBefore), false);
	            editor.commit();
	            AppRater.resetAppRater(App.getCtx());
	            
	            SharedPreferences.Editor priv_editor = preferences.edit();
	            // The new version code is saved only after the reset, so the reset happens once
	            // per upgrade.
	            priv_editor.putLong("lastRunVersionCode", pInfo.versionCode);
	            priv_editor.commit();
	            
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version check is skipped and only the RanBefore
            // flag decides.
            e.printStackTrace();
        }
        boolean ranBefore = preferences.getBoolean( App.getCtx().getString(R.string.RanBefore), false);
        if ( !ranBefore ) {
            // first time
            SharedPreferences.Editor editor = preferences.edit();
            // The flag is written before the dialog is shown, so the dialog appears once even if
            // the user leaves without pressing a button.
            editor.putBoolean(App.getCtx().getString(R.string.RanBefore), true);
            editor.commit();
            showAuthorMessage(ctx);
        }
        return ranBefore;
    }
    
    private void showAuthorMessage(Context ctx) {
        // The dialog uses the passed context, but the help label comes from this activity, and the
        // help button opens this activity's WebView overlay.
        new AlertDialog.Builder(ctx)
            .setTitle(ctx.getText(R.string.author_message_tile))
            .setMessage( ctx.getText(R.string.author_message) )
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(ctx.getText(R.string.author_message_button), null).setNegativeButton( getText(R.string.help), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// just go to help here
	        		openHelp();
	            }

    }).show();
    }
    
	public void openHelp() {
		String language = getText(R.string.language).toString();
		String file_name = "findthatsong_" + language;
		
		WebView myWebView = (WebView) findViewById(R.id.webview);
		myWebView.loadUrl( "file:///android_asset/help/" + file_name + ".htm" );
		myWebView.setVisibility( View.VISIBLE );
	}

	public void openCreateChannel() {
		
		WebView myWebView = (WebView) findViewById(R.id.webview);
		myWebView.loadUrl( Constants.YT_CREATE_CHANNEL_URL );
		myWebView.setVisibility( View.VISIBLE );

		// A custom client keeps navigation inside this WebView and lets each finished page be
		// checked against the channel URLs.
		myWebView.setWebViewClient(new WebViewClient(){
			
		    @Override
		    public void onPageFinished(WebView view, String url){
		     // Reaching a page whose URL contains the done marker means the channel was created,
		     // so the overlay hides itself.
		     if ( url != null && url.contains(Constants.YT_CREATE_CHANNEL_DONE_URL) ) {
		    	view.setVisibility( View.INVISIBLE );
	     		Toast.makeText(getApplicationContext(), getString(R.string.msg_channel_created), Toast.LENGTH_SHORT).show();
		     }
		     // An exact match with the start URL means the creation form has loaded and the user
		     // can fill it in.
		     if ( Constants.YT_CREATE_CHANNEL_URL.equals(url) ) {
	     		Toast.makeText(getApplicationContext(), getString(R.string.msg_channel_ready_to_create), Toast.LENGTH_SHORT).show();
		     }
		    }
		});
	}
}
