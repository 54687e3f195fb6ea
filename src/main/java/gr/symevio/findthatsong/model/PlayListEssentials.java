/*
 * Mutable pair of public fields: a playlist id and a video id.
 */
package gr.symevio.findthatsong.model;

public final class PlayListEssentials {
	public String list_id;
	public String first_video_id;
}
