package gr.symevio.findthatsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import gr.symevio.findthatsong.model.ShzmDataRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import ytserver.YouTubeServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiveSongTest {
	YouTubeServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sharedSongIsSearchedShownAndRecorded() throws Exception {
		Intent shared = TestSupport.share("I just used Shazam to discover Paper Lanterns by Mira Solen. http://shz.am/t123");
		final ReceiveSong song = Robolectric.buildActivity(ReceiveSong.class, shared).setup().get();
		TestSupport.waitFor(() -> song.getFoundVideos() != null && song.thumb != null);
		assertEquals("1/" + song.getFoundVideos().size(), ((TextView) song.findViewById(R.id.youtubeFoundNumberTextView)).getText().toString());
		ArrayList<ShzmDataRow> rows = App.getDbHelper().getAllData();
		assertEquals(1, rows.size());
		assertEquals("Paper Lanterns", rows.get(0).getTitle());
		assertNotNull(rows.get(0).getVideoYouTubeId());
	}
}
