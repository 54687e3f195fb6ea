/*
 * Keeps a local SQLite table of songs: title, artist, a video id that must be unique, a thumbnail,
 * an in-list video id and an insert timestamp. The two insert methods look for an existing row
 * first, insertValues by title and artist and cleanInsertValues by video id. On a match they evict
 * the cached bitmap keyed by the row id and rewrite the row through updateValues; otherwise they
 * insert a new row. Each method opens the database itself and closes it before returning.
 * getAllData lists valid rows newest first.
 */
package gr.symevio.findthatsong.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.R;
import gr.symevio.findthatsong.model.DbCallResult;
import gr.symevio.findthatsong.model.ShzmDataRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DummyDbHelper extends SQLiteOpenHelper {
	static final String C_ROW_ID = "id";
	/**
	 * The column text "song_tite" must match the name in the create statement in onCreate
	 * character for character, or every query and write using it fails.
	 */
	static final String C_SONG_TITLE = "song_tite";
	static final String C_SONG_ARTIST = "song_artist";
	static final String C_YTB_VIDEO_ID = "ytb_video_id";
	static final String C_YTB_VIDEO_THUMBNAIL = "ytb_video_thumbnail";
	static final String C_YTB_INLIST_VIDEOID = "ytb_in_list_video_id";
	static final String C_UPDATE_DATE = "insert_date";

	static final String DB_NAME = "fts.db";
	static final int DB_VERSION = 1;
	static final String T_SONGS = "songs";
	Context context;
	static final String TAG = "DummyDbHelper";

	/**
	 * Only controls whether the lookup methods log errors they catch; other methods always log.
	 */
	boolean DEBUG_MODE = false;

	/**
	 * Passed into every ShzmDataRow that getAllData and getRow build.
	 */
	static final String DEFAULT_PLAY_LIST = "WL";

	public DummyDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * The name and version arguments are not used: DB_NAME and DB_VERSION are passed to super, so
	 * both constructors open the same file.
	 */
	@SuppressLint("NewApi")
	public DummyDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, DB_NAME, factory, DB_VERSION, errorHandler);
		this.context = context;
	}

	/**
	 * Always returns a list, never null; it is empty when the table has no valid rows or the query
	 * fails before any row is read.
	 */
	public ArrayList<ShzmDataRow> getAllData() {
		ArrayList<ShzmDataRow> res = null;
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Columns to read
		String[] projection = new String[] { C_ROW_ID, // Table id 
				C_SONG_TITLE, C_SONG_ARTIST,C_YTB_VIDEO_ID,C_YTB_VIDEO_THUMBNAIL,C_YTB_INLIST_VIDEOID,C_UPDATE_DATE };
		// How to filter the results
		String selection = null;
		String[] selectionArgs = null;
		// Last argument is the sorting order
		String sortorder = C_ROW_ID + " asc";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		try {
			String groupby = null;
			String having = null;
			String limit = null;

			c = db.query(false, T_SONGS, projection, selection,
					selectionArgs, groupby, having, sortorder, limit);
			
			res = new ArrayList<ShzmDataRow>();
			// Counts accepted rows in ascending id order, so the first valid row gets 0, the next
			// gets 1, and so on.
			long order = 0;
			while (c.moveToNext()) {
				String title = c.getString(c.getColumnIndex(C_SONG_TITLE));
				String name = c.getString(c.getColumnIndex(C_SONG_ARTIST));
				String trackid = c.getString(c.getColumnIndex(C_ROW_ID));
				// Both album and videoYoutubeId are read from the video id column.
				String album = c.getString(c.getColumnIndex(C_YTB_VIDEO_ID));
				String videoYoutubeId = c
						.getString(c.getColumnIndex(C_YTB_VIDEO_ID));
				String imgurl = c.getString(c
						.getColumnIndex(C_YTB_VIDEO_THUMBNAIL));
				String inPlayListVideoId = c
						.getString(c.getColumnIndex(C_YTB_INLIST_VIDEOID));

				// Rows with a null or empty title or id are skipped and do not use up an order
				// value.
				if (title != null && !"".equals(title) && trackid != null
						&& !"".equals(trackid)) {
					res.add(new ShzmDataRow(title, name, trackid, album, imgurl, videoYoutubeId,inPlayListVideoId,DEFAULT_PLAY_LIST,order++));
				}
			}

			// order descending
			Collections.sort(res, new Comparator<ShzmDataRow>() {
				public int compare(ShzmDataRow o1, ShzmDataRow o2) {
					// Subtracting o1 from o2 sorts by descending order: accepted ids 3, 5 and 9
					// get orders 0, 1 and 2 and come out as 9, 5, 3.
					return (int) (o2.getOrder() - o1.getOrder());
				}
			});

			if (res.size() == 0) {
				res = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// c is still null if the query threw, and the resulting exception is swallowed
				// here. The database itself is left open, unlike in the lookup methods.
				c.close();
			} catch (Exception e) {
			}
		}

		if (res == null) {
			res = new ArrayList<ShzmDataRow>();
		}

		return res;
	}

	/**
	 * Returns the existing row id when the video id is already stored; the result of that update
	 * is discarded. Otherwise it returns the new row id, or -1 if the insert throws, because res
	 * still holds the -1 from the lookup.
	 */
	public long cleanInsertValues(String title, String artist,
			String youtube_id, String youtube_thumbnail,String inPlayListVideoId) {

		long res = getIdByVideoId(youtube_id);

		if (res >= 0) {
			// The disk cache is keyed by the row id as a string. The old bitmap is removed before
			// the row is rewritten, since the thumbnail may change.
			App.getMyCache().removeBitmapFromDiskCache("" + res);
			updateValues("" + res, title, artist, youtube_id, youtube_thumbnail,inPlayListVideoId);
		} else {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(C_SONG_TITLE, title);
			val.put(C_SONG_ARTIST, artist);
			val.put(C_YTB_VIDEO_ID, youtube_id);
			val.put(C_YTB_VIDEO_THUMBNAIL, youtube_thumbnail);
			val.put(C_YTB_INLIST_VIDEOID, inPlayListVideoId);

			try {
				res = db.insertOrThrow(T_SONGS, null, val);
			} catch (SQLiteConstraintException e) {
				Log.e(TAG, e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			} finally {
				db.close();
			}
		}
		return res;
	}

	/**
	 * Matches on title and artist. On a match, executed stays 1 from updateValues. Otherwise
	 * executed is 0 and execution_result holds the new row id.
	 */
	public DbCallResult insertValues(String title, String artist,
			String youtube_id, String youtube_thumbnail,String inPlayListVideoId) {

		long res = getIdByTitleArtist(title, artist);
		DbCallResult insertResult = null;

		if (res >= 0) {
			App.getMyCache().removeBitmapFromDiskCache("" + res);
			insertResult = updateValues("" + res, title, artist,
					youtube_id, youtube_thumbnail,inPlayListVideoId);
			// Replaces the updated-row count with the row id, so callers get a row id from both
			// branches.
			insertResult.setExecution_result(res);
		} else {
			insertResult = new DbCallResult();
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues val = new ContentValues();
			val.put(C_SONG_TITLE, title);
			val.put(C_SONG_ARTIST, artist);
			val.put(C_YTB_VIDEO_ID, youtube_id);
			val.put(C_YTB_VIDEO_THUMBNAIL, youtube_thumbnail);
			val.put(C_YTB_INLIST_VIDEOID, inPlayListVideoId);

			insertResult.setExecuted(0);
			try {
				long code = db.insertOrThrow(T_SONGS, null, val);
				insertResult.setExecution_result(code);
			} catch (SQLiteConstraintException e) {
				insertResult.setErrors(true);
				// The constraint that fails is the UNIQUE on the video id: the same video is
				// stored under another title or artist. The id of that existing row is reported
				// with the already-in-list message.
				insertResult.setExecution_result(getIdByVideoId(youtube_id));
				insertResult.setError_description(App.getCtx()
						.getText(R.string.msg_alredy_in_list).toString());

				Log.e(TAG, e.getMessage());
			} catch (Exception e) {
				insertResult.setErrors(true);
				insertResult.setError_description(e.getLocalizedMessage());
				Log.e(TAG, e.getMessage());
			} finally {
				db.close();
			}
		}
		return insertResult;
	}

	/**
	 * Nulls the three video columns of the row with this id but keeps its title, artist and date,
	 * so the song stays listed without a linked video.
	 */
	public void updateLeaveOnlyTitleAndArtist(String row_id) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues val = new ContentValues();
		val.putNull(C_YTB_VIDEO_ID);
		val.putNull(C_YTB_VIDEO_THUMBNAIL);
		val.putNull(C_YTB_INLIST_VIDEOID);
		try {
			db.update(T_SONGS, val, C_ROW_ID + "=?", new String[] { String.valueOf(row_id) });
		} catch (SQLiteConstraintException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		db.close();

	}

	/**
	 * execution_result is the number of rows changed. Because id is the primary key, this is 0 for
	 * an unknown id and 1 otherwise. A constraint error means another row already holds this video
	 * id.
	 */
	public DbCallResult updateValues(String row_id, String title, String artist,
			String youtube_id, String youtube_thumbnail,String inPlayListVideoId) {

		DbCallResult updateResult = new DbCallResult();

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues val = new ContentValues();
		val.put(C_SONG_TITLE, title);
		val.put(C_SONG_ARTIST, artist);
		val.put(C_YTB_VIDEO_ID, youtube_id);
		val.put(C_YTB_VIDEO_THUMBNAIL, youtube_thumbnail);
		val.put(C_YTB_INLIST_VIDEOID, inPlayListVideoId);

		updateResult.setExecuted(1);
		try {
			int cnt = db.update(T_SONGS, val, C_ROW_ID + "=?", new String[] { String.valueOf(row_id) });
			updateResult.setExecution_result(cnt);
		} catch (SQLiteConstraintException e) {
			updateResult.setErrors(true);
			updateResult.setError_description(App.getCtx()
					.getText(R.string.msg_alredy_in_list).toString());
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			updateResult.setErrors(true);
			updateResult.setError_description(e.getLocalizedMessage());
			Log.e(TAG, e.getMessage());
		}
		db.close();

		return updateResult;

	}
	
	/**
	 * Matches on the video id rather than the row id. The UNIQUE constraint means at most one row
	 * changes, and the count is only logged.
	 */
	public void updateInListIdByYtVideoId(String youtube_id,String inPlayListVideoId){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues val = new ContentValues();
		val.put(C_YTB_INLIST_VIDEOID, inPlayListVideoId);

		try {
			int cnt = db.update(T_SONGS, val, C_YTB_VIDEO_ID + "=?", new String[] { String.valueOf(youtube_id) });
			Log.i(Constants.TAG, "update in list id "+cnt+" ytid="+youtube_id+" inplid="+inPlayListVideoId);
		} catch (SQLiteConstraintException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		db.close();
	}

	/**
	 * Returns -1 when nothing matches or anything throws, so callers treat a negative result as
	 * "not stored".
	 */
	public long getIdByTitleArtist(String title, String artist) {
		long res = -1;

		SQLiteDatabase db = null;
		Cursor c = null;
		// Which columns to select
		String[] tableColumns = new String[] { C_ROW_ID,
				C_SONG_TITLE, C_SONG_ARTIST, C_YTB_VIDEO_ID,
				C_YTB_VIDEO_THUMBNAIL };

		String whereClause = C_SONG_TITLE + " = ? and " + C_SONG_ARTIST
				+ " = ? ";

		String[] whereArgs = new String[] { title, artist };

		String orderBy = null;
		String groupby = null;
		String having = null;
		String limit = null;

		try {
			db = this.getReadableDatabase();
			c = db.query(false, T_SONGS, tableColumns, whereClause, whereArgs,
					groupby, having, orderBy, limit);

			// Title and artist are not unique in the schema, so with duplicates this takes
			// whichever row SQLite returns first, because no order is given.
			if (c.moveToNext()) {
				res = c.getLong(c.getColumnIndex(C_ROW_ID));
			}

		} catch (Exception e) {
			if (DEBUG_MODE) {
				Log.e(TAG, e.getMessage());
			}

		} finally {
			try {
				c.close();
			} catch (Exception e) {
			}
			try {
				db.close();
			} catch (Exception e) {
			}
		}

		return res;
	}

	/**
	 * The UNIQUE constraint on the video id guarantees at most one match.
	 */
	public long getIdByVideoId(String videoid) {
		long res = -1;
		SQLiteDatabase db = null;
		Cursor c = null;
		// Which columns to select
		String[] tableColumns = new String[] { C_ROW_ID,
				C_SONG_TITLE, C_SONG_ARTIST, C_YTB_VIDEO_ID,
				C_YTB_VIDEO_THUMBNAIL };

		String whereClause = C_YTB_VIDEO_ID + " = ? ";

		String[] whereArgs = new String[] { videoid };

		String orderBy = null;
		String groupby = null;
		String having = null;
		String limit = null;

		try {
			db = this.getReadableDatabase();
			c = db.query(false, T_SONGS, tableColumns, whereClause, whereArgs,
					groupby, having, orderBy, limit);

			if (c.moveToNext()) {
				res = c.getLong(c.getColumnIndex(C_ROW_ID));
			}

		} catch (Exception e) {
			if (DEBUG_MODE) {
				Log.e(TAG, e.getMessage());
			}

		} finally {
			try {
				c.close();
			} catch (Exception e) {
			}
			try {
				db.close();
			} catch (Exception e) {
			}
		}

		return res;
	}

	/**
	 * Returns null when the id is absent or the query fails. Here the order field is the row id
	 * itself, not a position as in getAllData.
	 */
	public ShzmDataRow getRow(String row) {
		ShzmDataRow res = null;

		SQLiteDatabase db = null;
		Cursor c = null;
		// Which columns to select
		String[] tableColumns = new String[] { C_ROW_ID, C_SONG_TITLE,
				C_SONG_ARTIST, C_YTB_VIDEO_ID, C_YTB_VIDEO_THUMBNAIL,
				C_YTB_INLIST_VIDEOID };

		String whereClause = C_ROW_ID + " = ?";

		String[] whereArgs = new String[] { row };

		String orderBy = null;
		String groupby = null;
		String having = null;
		String limit = null;

		try {
			db = this.getReadableDatabase();
			c = db.query(false, T_SONGS, tableColumns, whereClause, whereArgs,
					groupby, having, orderBy, limit);

			if (c.moveToNext()) {
				res = new ShzmDataRow(c.getString(c
						.getColumnIndex(C_SONG_TITLE)),
						c.getString(c.getColumnIndex(C_SONG_ARTIST)),
						c.getString(c.getColumnIndex(C_ROW_ID)),
						c.getString(c.getColumnIndex(C_YTB_VIDEO_ID)),
						c.getString(c.getColumnIndex(C_YTB_VIDEO_THUMBNAIL)),
						c.getString(c.getColumnIndex(C_YTB_VIDEO_ID)),
						c.getString(c.getColumnIndex(C_YTB_INLIST_VIDEOID)),
						DEFAULT_PLAY_LIST,
						c.getLong(c.getColumnIndex(C_ROW_ID)));

			}

		} catch (Exception e) {
			if (DEBUG_MODE) {
				Log.e(TAG, e.getMessage());
			}

		} finally {
			try {
				c.close();
			} catch (Exception e) {
			}
			try {
				db.close();
			} catch (Exception e) {
			}
		}

		return res;
	}

	/**
	 * True when at least one row was deleted. Exceptions from delete are not caught here.
	 */
	public boolean deleteRow(String id) {
		boolean res = false;
		SQLiteDatabase db = this.getWritableDatabase();
		int valRes = db.delete(T_SONGS, C_ROW_ID + "=?", new String[] { String.valueOf(id) });
		db.close();
		res = valRes > 0;
		return res;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE on ytb_video_id is the source of the constraint exceptions handled in the
		// insert and update methods. insert_date is filled only by its default, because no method
		// here writes it.
		String sql = "create table " + T_SONGS
				+ " ( id integer primary key autoincrement, song_tite text, song_artist text, ytb_video_id text UNIQUE, ytb_video_thumbnail text,insert_date DATETIME DEFAULT CURRENT_TIMESTAMP,ytb_in_list_video_id text) ";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		// Any version change drops every stored song and recreates an empty table.
		db.execSQL("drop table if exists " + T_SONGS);
		onCreate(db);

	}

	/**
	 * Opening the database makes SQLiteOpenHelper run onCreate or onUpgrade now rather than on
	 * first real use; the helper is then closed again.
	 */
	public void dummy() {

		this.getReadableDatabase();
		close();
	}

}
