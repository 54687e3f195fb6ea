/*
 * Counts app launches in a private "apprater" preferences file and, from the seventh counted
 * launch on, shows a rating dialog that the user must answer with a button. app_launched raises
 * the count, stamps the first-launch time and hands its still-open editor to showRateDialog, whose
 * button handlers write into that same editor and commit. The int stored under SHOW_PROPERTY gates
 * everything: counting only happens while it is PREF_DO_SHOW, and rating or declining stops it.
 * resetAppRater restarts the count, but it re-enables prompting only after a decline.
 */
package gr.symevio.findthatsong.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.R;

public class AppRater {
	/**
	 * These strings are read through App.getCtx() once, when the class is initialised, so App's
	 * context must be ready before AppRater is first touched.
	 */
	private final static String APP_TITLE = App.getCtx().getText(R.string.app_name).toString();//name of app
    private final static String APP_NAME = Constants.MY_APP_PACKAGE;//package name
    private final static String PROMPT_TEXT = App.getCtx().getText(R.string.rate_please).toString();
    
    /**
     * The dialog title and the rate button share this text, the "rate" string plus a space plus
     * the app name.
     */
    private final static String TITLE = App.getCtx().getText(R.string.rate).toString()+" "+APP_TITLE;//title of dialog
    private final static String RATE = App.getCtx().getText(R.string.rate).toString()+" "+APP_TITLE;//now
    private final static String REMIND = App.getCtx().getText(R.string.rate_later).toString();//remind me later
    private final static String NEVER = App.getCtx().getText(R.string.rate_never).toString();//no, thanks
    
    /**
     * With zero days, the time check adds only the condition that the clock has not moved back
     * past the first launch.
     */
    private final static int DAYS_UNTIL_PROMPT = 0;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches
    
    private final static String LAUNCH_CNT_PROPERTY = "launch_count";
    private final static String LAUNCH_DAT_PROPERTY = "date_firstlaunch";
    /**
     * Holds one of the three PREF_ values below, and a missing key reads as PREF_DO_SHOW.
     */
    private final static String SHOW_PROPERTY = "dontakstorateagain";
    private final static int PREF_DO_SHOW 		= 0;
    private final static int PREF_ALREADY_VOTED = 1;//if 1 don't show dialog
    private final static int PREF_DONT_SHOW 	= 2;
    
    
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater",Context.MODE_PRIVATE);
        // A voted or declined state skips the whole block, so the count and the date freeze until
        // resetAppRater runs.
        if(prefs.getInt(SHOW_PROPERTY, PREF_DO_SHOW)==PREF_DO_SHOW){
         
         SharedPreferences.Editor editor = prefs.edit();
         
         //Get number of launches         
         long launch_count = prefs.getLong(LAUNCH_CNT_PROPERTY, 0);        
         // The default of 0 makes the very first launch count as 1.
         launch_count++;
         editor.putLong(LAUNCH_CNT_PROPERTY, launch_count);
         
         //Get Date of first launch
         long date_firstLaunch = prefs.getLong(LAUNCH_DAT_PROPERTY,0);            
         // 0 means the date is not set yet; resetAppRater writes 0 so the next launch stamps a
         // fresh date.
         if(date_firstLaunch == 0){
          date_firstLaunch = System.currentTimeMillis();
          editor.putLong(LAUNCH_DAT_PROPERTY, date_firstLaunch);
         }
         
         //Wait at least n days before opening
         if(launch_count >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= date_firstLaunch + 
                         (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)){
          showRateDialog(mContext, editor);
         }
         // show() returns before the user taps, so this saves the new count and date; the chosen
         // button later commits its own change through the same editor.
         editor.commit();
        }
	}
	/**
	 * Zeroes the count and the date, and it lifts only a "never" back to PREF_DO_SHOW, so a
	 * recorded vote keeps the prompt off.
	 */
	public static void resetAppRater(Context mContext){
		SharedPreferences prefs = mContext.getSharedPreferences("apprater",Context.MODE_PRIVATE);        
		SharedPreferences.Editor editor = prefs.edit();
		if(prefs.getInt(SHOW_PROPERTY, PREF_DO_SHOW)==PREF_DONT_SHOW)//dont change if vote
			editor.putInt(SHOW_PROPERTY, PREF_DO_SHOW);
		editor.putLong(LAUNCH_CNT_PROPERTY, 0);        
		
		editor.putLong(LAUNCH_DAT_PROPERTY,0);            		
		editor.commit();
	}
	
	 /**
	  * The editor passed in is the caller's, and each handler puts and commits on it.
	  * setCancelable(false) keeps the back key from dismissing the dialog without a choice.
	  */
	 public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {  
		  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context); 
		   dialogBuilder.setMessage(PROMPT_TEXT)
		                .setTitle(TITLE)
		                .setIcon(android.R.drawable.ic_dialog_alert)
		                .setCancelable(false)
		                .setPositiveButton(RATE, new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int id) {
		                  // The vote is recorded before the store is opened, so the prompt stops
		                  // even if no app can handle the link.
		                  editor.putInt(SHOW_PROPERTY, PREF_ALREADY_VOTED);
		                  editor.commit();
		                  try {
		                      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
		                              .parse("market://details?id=" + APP_NAME)));
		                   } catch (ActivityNotFoundException e) {
		                    }
		                  dialog.dismiss();
		                 }
		                })
		                .setNeutralButton(REMIND, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                     // "Later" zeroes only the count and leaves the date and the state
		                     // alone, so seven more launches bring the prompt back.
		                     editor.putLong(LAUNCH_CNT_PROPERTY, 0);
		                     editor.commit();
		                     dialog.dismiss();
		                    }
		                    })
		                .setNegativeButton(NEVER, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                     if (editor != null) {
		                         // PREF_DONT_SHOW makes app_launched skip counting until
		                         // resetAppRater restores PREF_DO_SHOW.
		                         editor.putInt(SHOW_PROPERTY, PREF_DONT_SHOW);
		                         editor.commit();
		                     }
		                     dialog.dismiss();
		                    }
		                });
		    dialogBuilder.create().show();
	 }


}
