/*
 * Wraps the YouTube Data API v3 client. build makes a client against the root URL from settings,
 * with no initializer for key-based searches or with an OAuth credential for the user's own data.
 * search issues a search request, then a videos request for the found ids, and copies title,
 * author, duration and thumbnails into each Video's extra fields. The watch-later helpers find the
 * list id through the user's channel and page through all items with getAllItems. For bulk import
 * or removal they report count, steps and messages to a ProgressCallerInterface and poll it for
 * cancel before each item.
 */
package gr.symevio.findthatsong.youtube;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;

import gr.symevio.findthatsong.App;
import gr.symevio.findthatsong.Constants;
import gr.symevio.findthatsong.ProgressCallerInterface;
import gr.symevio.findthatsong.R;
import gr.symevio.findthatsong.model.AddVideoToYoutubeListResult;
import gr.symevio.findthatsong.model.PlayListEssentials;
import gr.symevio.findthatsong.youtube.model.ThumbNail;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Calls of the YouTube Data API v3. Searches use the API key; the watch-later list calls are
 * authorised as the account given to getYoutubeWithCredentials.
 */
public class YouTubeApi3Helper {
	/** Setting with the API's root URL; its default is the real service. */
	public static final String ROOT_URL_KEY = "YouTubeRootUrl";
	/** Passed as the category to search every category. */
	public static final String ANY_CATEGORY = "-1";
	/**
	 * Result count used by the three-argument getVideoForQuery.
	 */
	static final long MAX_RESULTS = 10;
	/**
	 * Items asked for per page when reading a whole playlist.
	 */
	static final long PAGE_SIZE = 50;

	private static YouTube build(Context ctx, HttpRequestInitializer initializer) {
		// Read on every build, so a changed setting applies to the next client built.
		String rootUrl = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ROOT_URL_KEY, YouTube.DEFAULT_ROOT_URL);
		return new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), initializer)
				.setRootUrl(rootUrl).setApplicationName(Constants.APP_NAME).build();
	}

	/**
	 * The first Google account of the device without its domain, or null when there is none.
	 */
	public static String getUsername(Context ctx) {
		// Only the first Google account is used when several exist.
		Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
		if (accounts.length == 0)
			return null;
		String name = accounts[0].name;
		// A name with no '@' comes back whole; otherwise the part before the first '@' is
		// returned.
		return name.indexOf('@') < 0 ? name : name.substring(0, name.indexOf('@'));
	}

	public static GoogleAccountCredential getCredential(Context ctx) {
		// No account is selected here; getYoutubeWithCredentials sets one.
		return GoogleAccountCredential.usingOAuth2(ctx, Collections.singleton(YouTubeScopes.YOUTUBE));
	}

	public static YouTube getYoutubeWithCredentials(Context ctx, String accountName) {
		GoogleAccountCredential credential = getCredential(ctx);
		credential.setSelectedAccountName(accountName);
		return build(ctx, credential);
	}

	/**
	 * The best match, or null when nothing is found. categoryId ANY_CATEGORY searches all
	 * categories; maxResults bounds the search; exact searches title and artist as whole phrases.
	 */
	public static Video getVideoForQuery(String categoryId, String song, String author, int maxResults, boolean exact) throws IOException {
		ArrayList<Video> found = search(categoryId, song, author, maxResults, exact);
		return found.isEmpty() ? null : found.get(0);
	}

	public static ArrayList<Video> getVideoForQuery(String categoryId, String song, String author) throws IOException {
		return search(categoryId, song, author, MAX_RESULTS, false);
	}

	/**
	 * Searches, then reads the found videos' details. Each video gets "title", "author",
	 * "duration" (seconds) and "thumbnails" (default, medium and high).
	 */
	static ArrayList<Video> search(String categoryId, String song, String author, long maxResults, boolean exact) throws IOException {
		// No initializer: requests carry no OAuth token and are identified only by the key set on
		// each request.
		YouTube youtube = build(App.getCtx(), null);
		// For song A and author B, exact gives "A" "B" with both in quotes, otherwise A B.
		String query = exact ? "\"" + song + "\" \"" + author + "\"" : song + " " + author;
		YouTube.Search.List search = youtube.search().list(Arrays.asList("id", "snippet"))
				.setKey(Constants.API_KEY).setQ(query).setType(Collections.singletonList("video")).setMaxResults(maxResults);
		// Null and ANY_CATEGORY both leave the search unfiltered by category.
		if (categoryId != null && !ANY_CATEGORY.equals(categoryId))
			search.setVideoCategoryId(categoryId);
		List<String> ids = new ArrayList<String>();
		for (SearchResult result : search.execute().getItems()) {
			ids.add(result.getId().getVideoId());
		}
		ArrayList<Video> videos = new ArrayList<Video>();
		// No hits returns the empty list without making the videos request.
		if (ids.isEmpty())
			return videos;
		// A second request is needed because the search parts carry no contentDetails, which holds
		// the duration.
		for (Video video : youtube.videos().list(Arrays.asList("snippet", "contentDetails")).setKey(Constants.API_KEY).setId(ids).execute().getItems()) {
			video.set("title", video.getSnippet().getTitle());
			video.set("author", video.getSnippet().getChannelTitle());
			// The API gives ISO 8601 durations; PT4M13S parses to 253 seconds.
			video.set("duration", (int) Duration.parse(video.getContentDetails().getDuration()).getSeconds());
			ThumbnailDetails details = video.getSnippet().getThumbnails();
			ArrayList<ThumbNail> thumbnails = new ArrayList<ThumbNail>();
			// Always three entries in the fixed order default, medium, high; a missing size
			// becomes a null entry, so positions stay the same.
			for (Thumbnail thumbnail : new Thumbnail[] { details.getDefault(), details.getMedium(), details.getHigh() }) {
				thumbnails.add(thumbnail == null ? null : new ThumbNail(thumbnail.getUrl(), toInt(thumbnail.getWidth()), toInt(thumbnail.getHeight())));
			}
			video.set("thumbnails", thumbnails);
			videos.add(video);
		}
		return videos;
	}

	private static int toInt(Long value) {
		// A missing width or height becomes 0.
		return value == null ? 0 : value.intValue();
	}

	public static String getWatchLaterListId(YouTube youtube) throws IOException {
		// setMine(true) selects the authorised account's own channel, so this needs a credentialed
		// client; the first channel's related playlists give the watch-later id.
		return youtube.channels().list(Collections.singletonList("contentDetails")).setMine(true).execute()
				.getItems().get(0).getContentDetails().getRelatedPlaylists().getWatchLater();
	}

	public static AddVideoToYoutubeListResult addVideo(Activity act, YouTube youtube, String videoId) throws IOException {
		// The list id is looked up again on every call, one extra request per added video.
		String listId = getWatchLaterListId(youtube);
		PlaylistItem item = new PlaylistItem().setSnippet(new PlaylistItemSnippet().setPlaylistId(listId)
				.setResourceId(new ResourceId().setKind("youtube#video").setVideoId(videoId)));
		// The returned item's id, not the video id, is what deletePlaylistItem needs later; it is
		// kept as the in-list id.
		PlaylistItem added = youtube.playlistItems().insert(Collections.singletonList("snippet"), item).execute();
		AddVideoToYoutubeListResult result = new AddVideoToYoutubeListResult();
		result.setPlayListId(listId);
		result.setInPlayListVideoId(added.getId());
		result.setVideoid(videoId);
		return result;
	}

	public static void deletePlaylistItem(YouTube youtube, String itemId) throws IOException {
		youtube.playlistItems().delete(itemId).execute();
	}

	/**
	 * first_video_id stays null for an empty list.
	 */
	public static PlayListEssentials getListFirstVideo(YouTube youtube, String listId) throws IOException {
		PlayListEssentials result = new PlayListEssentials();
		result.list_id = listId;
		// One item is enough to learn the first video.
		List<PlaylistItem> items = youtube.playlistItems().list(Collections.singletonList("snippet"))
				.setPlaylistId(listId).setMaxResults(1L).execute().getItems();
		if (!items.isEmpty())
			result.first_video_id = items.get(0).getSnippet().getResourceId().getVideoId();
		return result;
	}

	/**
	 * Every item of the list, page by page.
	 */
	static ArrayList<PlaylistItem> getAllItems(YouTube youtube, String listId) throws IOException {
		ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
		String pageToken = null;
		// A do-while, so the first page is always requested with a null token; each response's
		// next-page token drives the next request until none is left.
		do {
			PlaylistItemListResponse page = youtube.playlistItems().list(Collections.singletonList("snippet"))
					.setPlaylistId(listId).setMaxResults(PAGE_SIZE).setPageToken(pageToken).execute();
			items.addAll(page.getItems());
			pageToken = page.getNextPageToken();
		} while (pageToken != null);
		return items;
	}

	/**
	 * Stores each item of the list in the history with its item id as the in-list id.
	 */
	public static void fetchAllToLocalDb(YouTube youtube, String listId, ProgressCallerInterface caller) throws IOException {
		ArrayList<PlaylistItem> items = getAllItems(youtube, listId);
		// The real total is sent before any item, which resets the caller's bar; an empty list
		// gives 0 and stores nothing.
		caller.myMaxProgress(items.size());
		for (PlaylistItem item : items) {
			// Cancel is checked before each item, so rows already stored stay and the current one
			// finishes.
			if (caller.isCanceled())
				return;
			PlaylistItemSnippet snippet = item.getSnippet();
			ThumbnailDetails thumbnails = snippet.getThumbnails();
			// The high thumbnail is preferred, with default as fallback and a null URL when the
			// snippet has no thumbnails.
			Thumbnail thumbnail = thumbnails == null ? null : (thumbnails.getHigh() != null ? thumbnails.getHigh() : thumbnails.getDefault());
			// cleanInsertValues upserts by video id, so importing the same list again updates rows
			// rather than duplicating them.
			App.getDbHelper().cleanInsertValues(snippet.getTitle(), snippet.getVideoOwnerChannelTitle(), snippet.getResourceId().getVideoId(),
					thumbnail == null ? null : thumbnail.getUrl(), item.getId());
			caller.myIncreaseProgress(1);
			caller.myPublishProgress(App.getCtx().getText(R.string.added) + " " + snippet.getTitle());
		}
	}

	/**
	 * Deletes each item of the list and clears its in-list id in the history.
	 */
	public static void removeAllFromPlayList(YouTube youtube, String listId, ProgressCallerInterface caller) throws IOException {
		ArrayList<PlaylistItem> items = getAllItems(youtube, listId);
		caller.myMaxProgress(items.size());
		for (PlaylistItem item : items) {
			if (caller.isCanceled())
				return;
			// The remote delete runs first; if it throws, the loop stops and this item's local
			// in-list id is left unchanged.
			deletePlaylistItem(youtube, item.getId());
			// An empty string, not null, marks the row as no longer in the list.
			App.getDbHelper().updateInListIdByYtVideoId(item.getSnippet().getResourceId().getVideoId(), "");
			caller.myIncreaseProgress(1);
			caller.myPublishProgress(App.getCtx().getText(R.string.msg_wl_removing) + item.getSnippet().getTitle());
		}
	}
}
