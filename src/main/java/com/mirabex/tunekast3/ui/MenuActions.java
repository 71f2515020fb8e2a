/*
 * Maps lowercase menu names and event names to the integer action codes declared here, so an entry
 * given by either its display name or its event name resolves to one action type. The string
 * constants are lowercased when the class loads, and the static block then fills the shared
 * aliases map from them. Callers look a name up in aliases and get a TYPE_ code back. Because
 * every key is lowercase, a lookup only matches when the caller lowercases its input too.
 */
package com.mirabex.tunekast3.ui;

import java.util.HashMap;

@SuppressWarnings ( "SpellCheckingInspection" )
public class MenuActions {
	// Shared, mutable lookup from lowercase name to TYPE_ code, filled once by the static block
	// when the class is first loaded. A name with no entry gets null from get, so a caller
	// unboxing the result must check for that first.
	public static HashMap<String, Integer> aliases = new HashMap<String, Integer> ();

	// No entry in aliases maps to this code, so a lookup never yields it directly.
	public static final int TYPE_DEFAULT = 0;

	public static final int TYPE_PLAYLIST = 1;

	public static final int TYPE_PODCASTS = 2;

	public static final int TYPE_YOUTUBE = 3;

	public static final int TYPE_VIDEOS = 4;

	public static final int TYPE_SCHEDULE = 5;

	public static final int TYPE_WEB_ACTIVITY = 6;

	public static final int TYPE_ALARMS = 8;

	public static final int TYPE_MULTISTATION = 9;

	public static final int TYPE_EXIT = 10;

	public static final int TYPE_CALL_STATION = 11;

	public static final int TYPE_SMS_STATION = 12;

	public static final int TYPE_TEXT_STATION = 13;

	public static final int TYPE_OPEN_MENU = 14;

	public static final int TYPE_CAR_MODE = 15;

	public static final int TYPE_SHARE = 17;

	public static final int TYPE_DOWNLOADS = 18;

	public static final int TYPE_NIELSEN = 19;

	public static final int TYPE_RSS_ITEMS = 20;

	public static final int TYPE_RECORD_AUDIO = 21;

	public static final int TYPE_TRAFFIC = 22;

	public static final int TYPE_SETTINGS = 23;

	public static final int TYPE_HELP = 24;

	public static final int TYPE_CUSTOM = 25;

	public static final int TYPE_WEB_SITE = 26;

	// Declared out of numeric order; its value 16 falls between TYPE_CAR_MODE and TYPE_SHARE, and
	// no constant here takes the value 7.
	public static final int TYPE_WEATHER = 16;

	// These names are lowercased at class load, so they are not compile-time constants. They must
	// stay declared above the static block that reads them, since static initializers run in
	// textual order.
	public static final String EVENT_CUSTOM = "custom".toLowerCase ();

	public static final String EVENT_PODCASTS = "podcastShows".toLowerCase ();

	public static final String EVENT_FACEBOOK = "facebook".toLowerCase ();

	public static final String EVENT_SMS_STATION = "smsStation".toLowerCase ();

	public static final String EVENT_ALARM = "alarm".toLowerCase ();

	public static final String EVENT_RECORD_MESSAGE = "recordMessage".toLowerCase ();

	public static final String EVENT_EXIT = "exit".toLowerCase ();

	public static final String EVENT_VIDEOS = "videos".toLowerCase ();

	public static final String EVENT_HELP = "help".toLowerCase ();

	public static final String EVENT_YOUTUBE = "youtube".toLowerCase ();

	public static final String EVENT_MOST_PLAYED = "playlistMostPlayed".toLowerCase ();

	public static final String EVENT_PLAYLIST = "playlist".toLowerCase ();

	public static final String EVENT_SCHEDULE = "schedule".toLowerCase ();

	public static final String EVENT_WEATHER = "weather".toLowerCase ();

	public static final String EVENT_TRAFFIC = "traffic".toLowerCase ();

	public static final String EVENT_STATIONS = "stations".toLowerCase ();

	public static final String EVENT_PINTEREST = "pinterest".toLowerCase ();

	// No entry in aliases uses this name, so looking it up returns null.
	public static final String EVENT_AD = "ad".toLowerCase ();

	public static final String EVENT_CALL_STUDIO = "callStation".toLowerCase ();

	public static final String EVENT_DOWNLOADS = "downloads".toLowerCase ();

	public static final String EVENT_SETTINGS = "settings".toLowerCase ();

	public static final String EVENT_INSTAGRAM = "instagram".toLowerCase ();

	public static final String EVENT_TEXT_STATION = "textStation".toLowerCase ();

	public static final String EVENT_SHARE_APP = "shareApp".toLowerCase ();

	public static final String EVENT_TWITTER = "twitter".toLowerCase ();

	public static final String EVENT_NIELSEN = "nielsen".toLowerCase ();

	public static final String EVENT_CAR_MODE = "car mode".toLowerCase ();

	public static final String EVENT_WEBSITE = "website".toLowerCase ();

	// Display-name forms of the menu entries. Several lowercase to the same string as an event
	// name above; for example, "Playlist" and "playlist" both become "playlist".
	public static final String PLAYLIST_MENU_NAME = "Playlist".toLowerCase ();

	public static final String MOSTPLAYED_MENU_NAME = "Most Played".toLowerCase ();

	public static final String PODCAST_MENU_NAME = "Podcasts".toLowerCase ();

	// Underscored key, unlike the spaced display names around it; it maps to TYPE_PODCASTS
	// alongside "podcasts" and "podcastshows".
	public static final String PODCAST_SHOWS_MENI_NAME = "podcast_shows".toLowerCase ();

	public static final String YOUTUBE_MENU_NAME = "Youtube".toLowerCase ();

	public static final String VIDEOS_MENU_NAME = "Videos".toLowerCase ();

	public static final String SCHEDULE_MENU_NAME = "Schedule".toLowerCase ();

	public static final String TWITTER_MENU_NAME = "Twitter".toLowerCase ();

	public static final String TWEETS_MENU_NAME = "Tweets".toLowerCase ();

	public static final String NIELSEN_MENU_NAME = "Nielsen".toLowerCase ();

	public static final String DOWNLOADS_MENU_NAME = "Downloads".toLowerCase ();

	public static final String FACEBOOK_MENU_NAME = "Facebook".toLowerCase ();

	public static final String FB_MENU_NAME = "FB".toLowerCase ();

	public static final String ALARM_MENU_NAME = "Alarm".toLowerCase ();

	public static final String MULTI_STATION_MENU_NAME = "Stations".toLowerCase ();

	public static final String WEATHER_MENU_NAME = "Weather".toLowerCase ();

	public static final String RECORD_MESSAGE_NAME = "Record message".toLowerCase ();

	public static final String TRAFFIC_NAME = "Traffic".toLowerCase ();

	public static final String CALL_STATION = "call station".toLowerCase ();

	public static final String CALL_SHOW = "call show".toLowerCase ();

	public static final String SMS_STATION = "sms station".toLowerCase ();

	public static final String TEXT_STATION = "Text The Station".toLowerCase ();

	public static final String CAR_MODE = "Car Mode".toLowerCase ();

	public static final String SETTINGS_MENU_NAME = "Settings".toLowerCase ();

	public static final String HELP_MENU_NAME = "Help".toLowerCase ();

	public static final String DO_SHARE = "Share".toLowerCase ();

	public static final String OPEN_MENU = "Open menu".toLowerCase ();

	public static final String EXIT = "Exit".toLowerCase ();

	// Another underscored key, and the only alias for TYPE_RSS_ITEMS.
	public static final String RSS_ITEMS = "rss_list_display".toLowerCase ();

	public static final String CUSTOM_MENU_NAME = "Custom".toLowerCase ();

	static {
		// Each put maps one lowercase name to a TYPE_ code. When two constants lowercase to the
		// same string, the later put overwrites the earlier one. Every such pair here carries the
		// same code, so changing one side without its twin lets the later line silently win.
		aliases.put (PLAYLIST_MENU_NAME, TYPE_PLAYLIST);
		aliases.put (MOSTPLAYED_MENU_NAME, TYPE_PLAYLIST);
		aliases.put (EVENT_MOST_PLAYED, TYPE_PLAYLIST);
		// Same key as the put two lines up (both "playlist"), repeating TYPE_PLAYLIST.
		aliases.put (EVENT_PLAYLIST, TYPE_PLAYLIST);
		aliases.put (PODCAST_MENU_NAME, TYPE_PODCASTS);
		aliases.put (PODCAST_SHOWS_MENI_NAME, TYPE_PODCASTS);
		aliases.put (EVENT_PODCASTS, TYPE_PODCASTS);
		aliases.put (YOUTUBE_MENU_NAME, TYPE_YOUTUBE);
		aliases.put (EVENT_YOUTUBE, TYPE_YOUTUBE);
		aliases.put (VIDEOS_MENU_NAME, TYPE_VIDEOS);
		aliases.put (EVENT_VIDEOS, TYPE_VIDEOS);
		aliases.put (SCHEDULE_MENU_NAME, TYPE_SCHEDULE);
		aliases.put (EVENT_SCHEDULE, TYPE_SCHEDULE);
		// The Twitter, Pinterest, Instagram and Facebook names all share TYPE_WEB_ACTIVITY, while
		// the "website" event gets its own TYPE_WEB_SITE below.
		aliases.put (TWITTER_MENU_NAME, TYPE_WEB_ACTIVITY);
		aliases.put (TWEETS_MENU_NAME, TYPE_WEB_ACTIVITY);
		aliases.put (EVENT_TWITTER, TYPE_WEB_ACTIVITY);
		aliases.put (EVENT_PINTEREST, TYPE_WEB_ACTIVITY);
		aliases.put (EVENT_INSTAGRAM, TYPE_WEB_ACTIVITY);
		aliases.put (FACEBOOK_MENU_NAME, TYPE_WEB_ACTIVITY);
		aliases.put (FB_MENU_NAME, TYPE_WEB_ACTIVITY);
		aliases.put (EVENT_FACEBOOK, TYPE_WEB_ACTIVITY);
		aliases.put (EVENT_WEBSITE, TYPE_WEB_SITE);
		aliases.put (ALARM_MENU_NAME, TYPE_ALARMS);
		aliases.put (EVENT_ALARM, TYPE_ALARMS);
		aliases.put (MULTI_STATION_MENU_NAME, TYPE_MULTISTATION);
		aliases.put (EVENT_STATIONS, TYPE_MULTISTATION);
		// Only the display name "open menu" reaches TYPE_OPEN_MENU; no event-name form maps to it.
		aliases.put (EXIT, TYPE_EXIT);
		aliases.put (EVENT_EXIT, TYPE_EXIT);
		aliases.put (OPEN_MENU, TYPE_OPEN_MENU);
		aliases.put (CALL_STATION, TYPE_CALL_STATION);
		// "call show" resolves to the same action as "call station".
		aliases.put (CALL_SHOW, TYPE_CALL_STATION);
		aliases.put (EVENT_CALL_STUDIO, TYPE_CALL_STATION);
		aliases.put (SMS_STATION, TYPE_SMS_STATION);
		aliases.put (EVENT_SMS_STATION, TYPE_SMS_STATION);
		// The key is the full phrase "text the station", distinct from the "sms station" key that
		// goes to TYPE_SMS_STATION.
		aliases.put (TEXT_STATION, TYPE_TEXT_STATION);
		aliases.put (EVENT_TEXT_STATION, TYPE_TEXT_STATION);
		aliases.put (CAR_MODE, TYPE_CAR_MODE);
		aliases.put (EVENT_CAR_MODE, TYPE_CAR_MODE);
		aliases.put (WEATHER_MENU_NAME, TYPE_WEATHER);
		aliases.put (EVENT_WEATHER, TYPE_WEATHER);
		aliases.put (DO_SHARE, TYPE_SHARE);
		aliases.put (EVENT_SHARE_APP, TYPE_SHARE);
		aliases.put (DOWNLOADS_MENU_NAME, TYPE_DOWNLOADS);
		aliases.put (EVENT_DOWNLOADS, TYPE_DOWNLOADS);
		aliases.put (NIELSEN_MENU_NAME, TYPE_NIELSEN);
		aliases.put (EVENT_NIELSEN, TYPE_NIELSEN);
		aliases.put (RSS_ITEMS, TYPE_RSS_ITEMS);
		aliases.put (RECORD_MESSAGE_NAME, TYPE_RECORD_AUDIO);
		aliases.put (EVENT_RECORD_MESSAGE, TYPE_RECORD_AUDIO);
		aliases.put (TRAFFIC_NAME, TYPE_TRAFFIC);
		aliases.put (EVENT_TRAFFIC, TYPE_TRAFFIC);
		aliases.put (SETTINGS_MENU_NAME, TYPE_SETTINGS);
		aliases.put (EVENT_SETTINGS, TYPE_SETTINGS);
		aliases.put (EVENT_HELP, TYPE_HELP);
		aliases.put (HELP_MENU_NAME, TYPE_HELP);
		aliases.put (EVENT_CUSTOM, TYPE_CUSTOM);
		aliases.put (CUSTOM_MENU_NAME, TYPE_CUSTOM);
	}
}
