/*
 * Robolectric tests of the history store and the thumbnail cache through the app's DummyDbHelper
 * and ErcCacheImpl. They cover insert and update rules keyed by title and artist or by video id,
 * clearing and deleting rows, newest-first reads, and the memory and disk copies of thumbnails. A
 * fresh ErcCacheImpl has an empty memory cache, so reading through one shows what is on disk.
 */
package gr.symevio.findthatsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import gr.symevio.findthatsong.db.ContentProviderHelper;
import gr.symevio.findthatsong.db.DummyDbHelper;
import gr.symevio.findthatsong.model.DbCallResult;
import gr.symevio.findthatsong.model.ShzmDataRow;
import gr.symevio.findthatsong.utils.ErcCacheImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {
	final DummyDbHelper db = App.getDbHelper();

	static Bitmap bitmap() {
		// 4x4 ARGB_8888, small enough that its cache cost rounds to 0 KB.
		return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void insertReusesTheRowOfTheSameTitleAndArtistAndReportsAVideoClash() {
		DbCallResult first = db.insertValues("Song", "Band", "v1", "t1", "");
		assertEquals(DbCallResult.EXECUTED_INSERT, first.getExecuted());
		assertFalse(first.isErrors());
		String id = String.valueOf(first.getExecution_result());
		// The thumbnail is keyed by the row id as text, the same key under which the store later
		// drops it.
		App.getMyCache().addBitmapToCache(id, bitmap());

		// Same title and artist: the existing row is updated with the new video, thumbnail URL and
		// in-list id instead of adding a row.
		DbCallResult again = db.insertValues("Song", "Band", "v2", "t2", "p2");
		assertEquals(DbCallResult.EXECUTED_UPDATE, again.getExecuted());
		assertEquals(first.getExecution_result(), again.getExecution_result());
		assertEquals("v2", db.getRow(id).getVideoYouTubeId());
		assertEquals("p2", db.getRow(id).getInPlayListVideoId());
		// The old thumbnail is gone from disk.
		assertNull(new ErcCacheImpl(App.getCtx()).getBitmapFromCache(id));

		// A new title whose video id is already held by another row is refused, and the result
		// carries that row's id.
		DbCallResult clash = db.insertValues("Other", "Band", "v2", "t3", "");
		assertTrue(clash.isErrors());
		assertEquals(App.getCtx().getString(R.string.msg_alredy_in_list), clash.getError_description());
		assertEquals(first.getExecution_result(), clash.getExecution_result());
		assertEquals(1, db.getAllData().size());
	}

	@Test
	public void cleanInsertUpsertsByVideoId() {
		long id = db.cleanInsertValues("Song", "Band", "v1", "t1", "");
		assertTrue(id > 0);
		// Same video id: the same row id comes back and every other field is replaced.
		assertEquals(id, db.cleanInsertValues("Renamed", "Other", "v1", "t9", "p1"));
		ShzmDataRow row = db.getRow(String.valueOf(id));
		assertEquals("Renamed", row.getTitle());
		assertEquals("Other", row.getName());
		assertEquals("t9", row.getImgUrl());
		assertEquals("p1", row.getInPlayListVideoId());

		long other = db.cleanInsertValues("Renamed", "Other", "v2", "t2", "");
		// A new video id adds a row with a larger id.
		assertTrue(other > id);
		assertEquals(2, db.getAllData().size());
	}

	@Test
	public void updateClearDeleteAndReadAllNewestFirst() {
		String a = String.valueOf(db.insertValues("A", "X", "va", "ta", "pa").getExecution_result());
		String b = String.valueOf(db.insertValues("B", "Y", "vb", "tb", "").getExecution_result());
		String c = String.valueOf(db.insertValues("C", "Z", "vc", "tc", "").getExecution_result());

		DbCallResult updated = db.updateValues(b, "B2", "Y2", "vb2", "tb2", "pb2");
		assertEquals(1, updated.getExecution_result());
		assertEquals("B2", db.getRow(b).getTitle());
		// An id with no row updates 0 rows.
		assertEquals(0, db.updateValues("999", "N", "N", "vn", "tn", "").getExecution_result());
		// Moving b to a video id that row a already has is refused.
		DbCallResult clash = db.updateValues(b, "B2", "Y2", "va", "tb2", "");
		assertTrue(clash.isErrors());
		assertEquals(App.getCtx().getString(R.string.msg_alredy_in_list), clash.getError_description());

		// Keeps title and artist and sets video id, thumbnail URL and in-list id to null.
		db.updateLeaveOnlyTitleAndArtist(a);
		ShzmDataRow cleared = db.getRow(a);
		assertEquals("A", cleared.getTitle());
		assertEquals("X", cleared.getName());
		assertNull(cleared.getVideoYouTubeId());
		assertNull(cleared.getImgUrl());
		assertNull(cleared.getInPlayListVideoId());

		ArrayList<ShzmDataRow> all = new ContentProviderHelper(App.getCtx()).getAllShazamData();
		assertEquals(3, all.size());
		// Newest insert first: c, then b, then a.
		assertEquals(c, all.get(0).getTrackid());
		assertEquals(b, all.get(1).getTrackid());
		assertEquals(a, all.get(2).getTrackid());

		assertTrue(db.deleteRow(b));
		// Deleting the same row twice returns true, then false.
		assertFalse(db.deleteRow(b));
		assertNull(db.getRow(b));
		assertEquals(2, db.getAllData().size());
	}

	@Test
	public void thumbnailCacheKeepsMemoryAndDiskCopies() {
		ErcCacheImpl cache = App.getMyCache();
		Bitmap bmp = bitmap();
		cache.addBitmapToCache("7", bmp);
		assertSame(bmp, cache.getBitmapFromCache("7"));
		// A second instance starts with an empty memory cache, so this hit comes from the PNG on
		// disk.
		assertNotNull(new ErcCacheImpl(App.getCtx()).getBitmapFromCache("7"));

		cache.removeBitmapFromDiskCache("7");
		// Deleting from disk leaves the memory copy, which still serves the key.
		assertSame(bmp, cache.getBitmapFromCache("7"));
		assertNull(new ErcCacheImpl(App.getCtx()).getBitmapFromCache("7"));

		cache.addBitmapToCache("8", bmp);
		cache.removeBitmapFromCache("8");
		assertNull(cache.getBitmapFromCache("8"));
		assertNull(new ErcCacheImpl(App.getCtx()).getBitmapFromCache("8"));
	}
}
