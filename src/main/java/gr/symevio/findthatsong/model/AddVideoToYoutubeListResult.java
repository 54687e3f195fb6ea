/*
 * Plain holder for three strings describing a video added to a YouTube playlist: the playlist id,
 * the id of the video's entry inside that playlist, and the video id itself.
 */
package gr.symevio.findthatsong.model;

public class AddVideoToYoutubeListResult {
	private String playListId;
	private String inPlayListVideoId;
	private String videoid;

	
	public String getPlayListId() {
		return playListId;
	}
	public void setPlayListId(String playListId) {
		this.playListId = playListId;
	}
	public String getInPlayListVideoId() {
		return inPlayListVideoId;
	}
	/**
	 * The parameter is named videoId, but the value is stored as the in-playlist entry id, not as
	 * videoid.
	 */
	public void setInPlayListVideoId(String videoId) {
		this.inPlayListVideoId = videoId;
	}
	public String getVideoid() {
		return videoid;
	}
	public void setVideoid(String videoid) {
		this.videoid = videoid;
	}
}
