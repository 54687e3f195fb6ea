/*
 * Plain holder for one history row. The constructor sets every field once and getters read them
 * back; only the in-list video id can change afterwards.
 */
package gr.symevio.findthatsong.model;

/**
 * One song of the history list. trackid is the database row id as text and also keys the
 * thumbnail cache. order only sorts the list; it is not stored in the database.
 */
public class ShzmDataRow {
	private String title;
	private String name;
	private String trackid;
	private String album;
	private String imgUrl;
	private String videoYouTubeId;
	private String inPlayListVideoId;
	private String playList;
	private long order;

	/**
	 * Arguments are stored as given, with no null or empty checks.
	 */
	public ShzmDataRow(String title, String name, String trackid, String album,
			String imgUrl, String videoYouTubeId, String inPlayListVideoId,
			String playList, long order) {
		super();
		this.title = title;
		this.name = name;
		this.trackid = trackid;
		this.album = album;
		this.imgUrl = imgUrl;
		this.videoYouTubeId = videoYouTubeId;
		this.inPlayListVideoId = inPlayListVideoId;
		this.playList = playList;
		this.order = order;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public String getTrackid() {
		return trackid;
	}

	public String getAlbum() {
		return album;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getVideoYouTubeId() {
		return videoYouTubeId;
	}

	/**
	 * Id of this video's entry in the playlist; null or empty when the song is not in the list.
	 */
	public String getInPlayListVideoId() {
		return inPlayListVideoId;
	}

	/**
	 * The only mutator; every other field keeps the value passed to the constructor.
	 */
	public void setInPlayListVideoId(String inPlayListVideoId) {
		this.inPlayListVideoId = inPlayListVideoId;
	}

	public long getOrder() {
		return order;
	}

}
