/*
 * Value object filled from the API's thumbnail data; a missing width or height arrives as 0, and
 * only the URL has a getter.
 */
package gr.symevio.findthatsong.youtube.model;

/**
 * One thumbnail image of a video: its address and its size in pixels.
 */
public class ThumbNail {
	private String url;
	private int width;
	private int height;

	public ThumbNail(String url, int width, int height) {
		super();
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

}
