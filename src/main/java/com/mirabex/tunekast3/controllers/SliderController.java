/*
 * Holds the string constants naming slider cell action types; the class has no behavior and only
 * supplies these values for comparison.
 */
package com.mirabex.tunekast3.controllers;

public class SliderController {
	public static final String CELL_ATN_TYPE_EXTERNAL = "external";
	public static final String CELL_ATN_TYPE_AUDIO = "audio";
	public static final String CELL_ATN_TYPE_PLAY_AUDIO = "play_audio";
	public static final String CELL_ATN_TYPE_VIDEO = "video";
	public static final String CELL_ATN_TYPE_WEB = "web";
	/**
	 * Web, web1 to web4 and webview are separate strings, so a check for one does not match the
	 * others.
	 */
	public static final String CELL_ATN_TYPE_WEB2 = "web2";
	public static final String CELL_ATN_TYPE_WEB3 = "web3";
	public static final String CELL_ATN_TYPE_WEB4 = "web4";
	public static final String CELL_ATN_TYPE_WEB1 = "web1";
	public static final String CELL_ATN_TYPE_WEBVIEW = "webview";
	public static final String CELL_ATN_TYPE_YOUTUBE_EPISODE = "video_episode";
	public static final String CELL_ATN_TYPE_MEDIA = "media";
	public static final String CELL_ATN_TYPE_NORMAL = "normal";
	public static final String CELL_ATN_TYPE_SONG_INFO = "song_info";
}
