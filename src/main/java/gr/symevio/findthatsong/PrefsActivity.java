/*
 * Builds, at runtime, a settings screen with two single-choice lists: one for the default
 * viewer/downloader app and one for the playlist player. Both lists offer the same choices:
 * "None", two fixed packages, and each installed activity that can view a video link and whose
 * package name contains "tub" or "playe". Choices are saved under SELECTED_TARGET_KEY and
 * SELECTED_LISTPLAYER_KEY. A shared-preference listener, registered in onCreate and removed in
 * onDestroy, shows the label of the stored package as each list's summary.
 */
package gr.symevio.findthatsong;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import gr.symevio.findthatsong.utils.Utils;

import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class PrefsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Value distinct from SELECTED_NONE; it is not read in this class.
         */
        public static final String NO_SELECTION="0000";

        public static final String SELECTED_LISTPLAYER_KEY = "SelectedListPlayerKey";
        public static final String SELECTED_TARGET_KEY = "SelectedTargetKey";
        /**
         * Stored, and used as a key and label, when the user picks no app; MainActivity treats it
         * as no player chosen.
         */
        public static final String SELECTED_NONE = "None";

        /**
         * Maps package name to display label; insertion order keeps the entries and entry values
         * arrays in step.
         */
        LinkedHashMap<String, String> labelHash;
        
        ListPreference targets;
        ListPreference targets2;
    
    @Override
        protected void onCreate(final Bundle savedInstanceState) {
            	
        super.onCreate(savedInstanceState);


        PreferenceCategory dialogBasedPrefCat;
        PreferenceCategory dialogBasedPrefCat2;
 
        /**
         * Get the Current Activity's Package Manager
         */
        final PackageManager pm = getPackageManager();
 
        /**
         * Create an Intent.  Set the Action to VIEW Intent
         */
        final Intent mainIntent = new Intent( Intent.ACTION_VIEW );

        // The placeholder video id only makes the URI a well-formed video link, so
        // queryIntentActivities returns the apps that can open one.
        mainIntent.setData( Uri.parse(Constants.YT_VIDEO_URL + "xxxx") );
        
        /**
         * Get all Activities that can view a YouTube link
         */
        final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities( mainIntent, PackageManager.MATCH_DEFAULT_ONLY );
      
        labelHash = new LinkedHashMap<String, String>();
        
        // The fixed entries go in first to fix their order at the top of both lists.
        labelHash.put( SELECTED_NONE, SELECTED_NONE );
        labelHash.put( Constants.YOUTUBE_PACKAGE, Constants.YOUTUBE_PACKAGE_LABEL );
        labelHash.put( Constants.DOWNLOADER_PACKAGE, Constants.DOWNLOADER_PACKAGE_LABEL );
        
        for ( final ResolveInfo resInfo : pkgAppsList ){
        	// "tube".subSequence(0, 3) is "tub" and "player".subSequence(0, 5) is "playe", so a
        	// package matches if its name contains either fragment.
        	if ( resInfo.activityInfo.packageName.contains("tube".subSequence(0, 3)) || resInfo.activityInfo.packageName.contains("player".subSequence(0, 5)) ) {
        		// A package that is already a fixed entry keeps its position, but its label is
        		// replaced by the one the system reports.
        		labelHash.put( resInfo.activityInfo.packageName, resInfo.activityInfo.loadLabel( pm ).toString() );
        	}
        }

        /**
         * Create Preference Screen
         */
        
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
 
        dialogBasedPrefCat = new PreferenceCategory(this);
        dialogBasedPrefCat.setTitle("Default Youtube Downloader/Viewer App");
        root.addPreference(dialogBasedPrefCat);
 
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getCtx());
        // These values are read only to build the initial summaries; a stored package that is no
        // longer in labelHash gives a null summary.
        final String downloaderPack =  prefs.getString(SELECTED_TARGET_KEY,SELECTED_NONE);
        final String listPlayerPack =  prefs.getString(SELECTED_LISTPLAYER_KEY,SELECTED_NONE);

        prefs.registerOnSharedPreferenceChangeListener(this);
 
        /**
         * Default Dialog defaults to Single Selection when .setMuliChoice is not called
         */
        targets = new ListPreference(this);
        // Labels and package names come from the same map, so index i of the entries matches index
        // i of the entry values.
        targets.setEntries( labelHash.values().toArray( new CharSequence[ labelHash.values().size() ] ) );
        targets.setEntryValues( labelHash.keySet().toArray( new CharSequence[ labelHash.keySet().size() ] ) );
        // Used by the preference only when no value is stored under its key yet.
        targets.setDefaultValue(Utils.getBestAvailableAppForDownload());
 
        targets.setDialogTitle("Select Default downloader/viewer app");
 
        targets.setKey( SELECTED_TARGET_KEY );
 
        targets.setTitle("Viewer/dowloader");
        // The summary is looked up with SELECTED_NONE as the fallback, not the default set above,
        // so on first open it shows "None".
        targets.setSummary(labelHash.get(downloaderPack));
 
        dialogBasedPrefCat.addPreference(targets);
 
        /**
         * Create a new Preference Category
         */
        
        dialogBasedPrefCat2 = new PreferenceCategory(this);
        dialogBasedPrefCat2.setTitle("Default Full Playlist player");
        root.addPreference(dialogBasedPrefCat2);
 
        /**
         * Default Dialog defaults to Single Selection when .setMuliChoice is not called
         */

        targets2 = new ListPreference(this);
        targets2.setEntries( labelHash.values().toArray( new CharSequence[ labelHash.values().size() ] ) );
        targets2.setEntryValues( labelHash.keySet().toArray( new CharSequence[ labelHash.keySet().size() ] ) );
        targets2.setDefaultValue( Utils.getBestAvailableAppForListPlayer() );
 
        targets2.setDialogTitle("Select Default app for playlist");
 
        targets2.setKey( SELECTED_LISTPLAYER_KEY );
 
        targets2.setTitle("Play List player");
        targets2.setSummary(labelHash.get(listPlayerPack));
 
        dialogBasedPrefCat2.addPreference(targets2);
 
        
        setPreferenceScreen(root);
        
        }

    @Override
    protected void onDestroy() {
        // The listener is removed from the same default preferences it was registered on, so it
        // does not outlive the activity.
        PreferenceManager.getDefaultSharedPreferences(App.getCtx()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
        
        
    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences, final String key) {
        // The null checks cover changes arriving before the list preferences are created.
        if (key.equals(SELECTED_TARGET_KEY) && targets != null)
            {
            // The fallback here is the best available downloader, so a removed value shows that
            // app's label if it is in labelHash.
            targets.setSummary(labelHash.get(sharedPreferences.getString( SELECTED_TARGET_KEY, Utils.getBestAvailableAppForDownload() )));
            }

        if (key.equals(SELECTED_LISTPLAYER_KEY) && targets2 != null )
            {
            targets2.setSummary(labelHash.get(sharedPreferences.getString( SELECTED_LISTPLAYER_KEY, Utils.getBestAvailableAppForListPlayer() )));
            }
    }

    
}
