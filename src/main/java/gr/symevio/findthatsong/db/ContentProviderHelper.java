/*
 * Serves stored song rows by handing off to the application-wide helper from App.getDbHelper(), so
 * what getAllShazamData returns is whatever that helper's getAllData produces; the Context given
 * to the constructor is kept in ctx.
 */
package gr.symevio.findthatsong.db;

import android.content.Context;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.model.ShzmDataRow;

import java.util.ArrayList;

public class ContentProviderHelper{
	public static final String SHAZAM_URI_STRING = "content://com.shazam.android.persistence.providers.freeimporttagscontentprovider";
    final static String C_NAME = "artistname";
    final static String C_TITLE = "tracktitle";
    final static String C_DATE = "shortdatetime";
    final static String C_TRACKID = "trackid";
    final static String C_ALBUM = "trackalbum";
    final static String C_ARTURL = "arturl";
    
    Context ctx;

	public ContentProviderHelper(Context context){
		ctx = context;
	}
	
	public ArrayList<ShzmDataRow> getAllShazamData() {
		return App.getDbHelper().getAllData();
	}
}
