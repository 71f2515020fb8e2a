/*
 * Builds a lookup table that maps each model class to one ready parser instance, so callers can
 * ask for the parser of the type they want to read. The constructor stores the Android context and
 * then fills the table. Each entry is created reflectively and has its injected fields filled
 * through RoboGuice with that context, which is how the playlist and podcast episode parsers get
 * their helpers. Lookups are plain map reads with no locking. A class with no entry, or whose
 * parser failed to build, yields null.
 */
package com.mirabex.tunekast3.parsers;

import android.content.Context;

import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.EpisodeHistoryMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.InitMaster;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.LyricsHelperData;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastCellItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.models.PodcastSearchResultItem;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RegistrationData;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.models.WeatherItem;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.models.WebViewCellItem;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;

import roboguice.RoboGuice;

@Singleton
public class ParserFactory {

	/**
	 * Kept so that add can hand it to RoboGuice when it injects each new parser, so it must be set
	 * before registerParsers runs.
	 */
	private Context context;
	/**
	 * Keyed by the model class a caller passes to getParser. Each value is one parser instance
	 * shared by every lookup for that class, and raw types let any model and parser pairing fit.
	 */
	private HashMap<Class, Parser> parsers = new HashMap<Class, Parser>();

	@Inject
	public ParserFactory(Context context) {
		// Assigned first because registerParsers calls add, which reads this field for injection.
		this.context = context;
		this.registerParsers();
	}

	private void add(Class instanceClass, Class parserClass) {
		try {
			// Requires a public no-argument constructor on the parser class, which newInstance
			// calls reflectively.
			Parser parser = (Parser) parserClass.newInstance();
			// Fills the parser's @Inject fields, such as the episode parser and testing helper
			// that PodcastEpisodeParser uses, before the parser is stored.
			RoboGuice.injectMembers(context, parser);
			// A second add for the same model class would replace the earlier parser, since
			// HashMap.put overwrites.
			parsers.put(instanceClass, parser);
		} catch (Exception e) {
			// Any failure, including a ClassCastException from a class that is not a Parser or an
			// injection error, is only printed. The model class is then missing from the map, and
			// later lookups for it return null.
			e.printStackTrace();
		}
	}

	/**
	 * Every pairing is built eagerly when the factory is constructed, so a slow or failing parser
	 * constructor affects construction of the factory itself.
	 */
	private void registerParsers() {

		add(InitMaster.class, InitMasterParser.class);
		add(StationProfile.class, StationProfileParser.class);
		add(MenuItem.class, MenuItemParser.class);
		add(NavigationControl.class, NavigationControlParser.class);
		add(CurrentMaster.class, CurrentMasterParser.class);
		add(CurrentMasterItem.class, CurrentMasterItemParser.class);
		add(Ticker.class, TickerParser.class);
		add(SliderMaster.class, SliderMasterParser.class);
		add(Playlist.class, PlaylistParser.class);
		add(Lyrics.class, LyricsParser.class);
		add(SongInfo.class, SongInfoParser.class);
		add(Podcast.class, PodcastParser.class);
		add(PodcastEpisode.class, PodcastEpisodeParser.class);
		add(PodcastItem.class, PodcastItemParser.class);
		add(Episode.class, EpisodeParser.class);
		add(Schedule.class, ScheduleParser.class);
		add(PrerollAudio.class, PrerollAudioParser.class);
		add(TextStation.class, TextStationParser.class);
		add(LyricsHelperData.class, LyricsHelperDataParser.class);
		add(AlarmSetup.class, AlarmSetupParser.class);
		add(MultistationMaster.class, MultistationMasterParser.class);
		add(MultistationItem.class, MultistationItemParser.class);
		add(AdInterstitialData.class, AdInterstitialDataParser.class);
		add(BreakingNews.class, BreakingNewsParser.class);
		add(DownloadMaster.class, DownloadMasterParser.class);
		add(DownloadItem.class, DownloadItemParser.class);
        add(YoutubeChannel.class, YoutubeChannelParser.class);
        add(PageMasterItem.class, PageMasterItemParser.class);
        add(PageMaster.class, PageMasterParser.class);
        add(CommonCellItem.class, CommonCellItemParser.class);
        add(CommonCellMaster.class, CommonCellMasterParser.class);
        add(WebViewCellItem.class, WebViewCellItemParser.class);
        add(WebViewCellMaster.class, WebViewCellMasterParser.class);
        add(AdCellItem.class, AdCellItemParser.class);
        add(AdCellMaster.class, AdCellMasterParser.class);
        add(GeoIpInfo.class, GeoIpInfoParser.class);
        add(UserInfo.class, UserInfoParser.class);
        // The key is the result type nested inside the parser class, so callers must ask for that
        // nested class.
        add(UploadAudioResultParser.UploadAudioResult.class, UploadAudioResultParser.class);
        add(AdSyncData.class, AdSyncParser.class);
        add(EpisodeHistoryMaster.class, EpisodeHistoryMasterParser.class);
        add(TrafficMaster.class, TrafficMasterParser.class);
        add(PodcastSearchResult.class, PodcastSearchResultParser.class);
        add(PodcastSearchResultItem.class, PodcastSearchResultItemParser.class);
        add(BreakingNewsItem.class, BreakingNewsItemJsonParser.class);
		add(WeatherItem.class, WeatherItemParser.class);
		add(WeatherMaster.class, WeatherMasterParser.class);
		add(PodcastCellItem.class, PodcastCellItemParser.class);
		add(PodcastCellMaster.class, PodcastCellMasterParser.class);
		add(RegistrationData.class, RegistrationDataParser.class);
    }

	/**
	 * Lookup is by exact class, so a subclass of a registered model, or any unregistered class,
	 * gets null and callers must check the result.
	 */
	public Parser<?> getParser(Class<?> dataType){
		Parser<?> parser = parsers.get(dataType);

		return parser;
	}

	public ParserWithParams<?> getParserWithParams(Class<?> dataType){
		Parser<?> parser = getParser(dataType);

		// Returns null both when no parser is registered and when the registered one does not
		// implement ParserWithParams. Because instanceof is false for null, no separate null check
		// is needed.
		return parser instanceof ParserWithParams
				? (ParserWithParams<?>) parser
				: null;
	}
}
