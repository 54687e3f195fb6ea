/*
 * Shared string and number constants: pieces for building YouTube watch and playlist links and the
 * channel-creation page, and package names and labels of related Android apps that share and
 * viewer features can target. It also holds the tag used in every Log call here and identifiers
 * for the API key and ad banners. ListSongsActivity builds a watch link by appending a video id to
 * YT_VIDEO_URL, so id abc gives YT_VIDEO_URL followed by abc.
 */
package gr.symevio.findthatsong;

public final class Constants {
	public static final String YT_URL_PLAY_LIST_PART = "&list=";
	public static final String YT_VIDEO_URL = "https://www.youtube.com/watch?v=";
	public static final String YT_CREATE_CHANNEL_URL = "https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done" ;
	public static final String YT_CREATE_CHANNEL_DONE_URL = "https://m.youtube.com/channel_creation_done";
	public static final String GGL_MAIL_PART = "@gmail.com";
    public static final String DOWNLOADER_PACKAGE = "dentex.youtube.downloader";
    public static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
    public static final String DOWNLOADER_PACKAGE_LABEL = "YouTube Downloader";
    public static final String YOUTUBE_PACKAGE_LABEL = "Youtube";
    public static final String MY_APP_PACKAGE = "gr.symevio.findthatsong";
    public static final String TAG = "FNDTSNG";
    public static final String API_KEY = "YOUR_API_KEY";
    public static final int MESSAGE_WAIT_TIME_MS = 2000;
    public static final String APP_NAME = "findthatsong";
    public static final String SHAZAM_PACKAGE = "com.shazam.android";
    public static final String VIRAL_VID_PACKAGE = "com.Mata.YTplayer";
	public static final String FREEDI_PACKAGE = "tw.com.freedi.youtube.player";
	public static final String BANNER_MAIN_ID = "YOUR_BANNER_MAIN_ID";
	public static final String BANNER_RECEIVER_ID = "YOUR_BANNER_RECEIVER_ID";


}
