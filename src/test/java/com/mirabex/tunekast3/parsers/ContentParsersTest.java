/*
 * Runs JSON page, podcast and audio models through the injector's ParserFactory, which picks a
 * parser by model class, and parses an RSS stream with RssChannelParser. Several checks go beyond
 * one parse: parsed cell masters compare by content, a download item survives serialize and then
 * parse, a second episode page is merged into the first, and a stored episode page is restored by
 * a fresh StorageDAO through the same parsers.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.PodcastCellItem;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import roboguice.RoboGuice;

/**
 * Page blocks, podcasts, audio data and RSS as the blocks, players and screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentParsersTest {

    private final ParserFactory parsers = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ParserFactory.class);

    private Object parse(Class<?> type, String json) {
        // The parser is looked up by model class, so the cast each caller makes must match the
        // class passed here.
        return parsers.getParser(type).parse(json);
    }

    @Test
    public void pageBlockCells() {
        String cells = "{\"items\":[{\"cell_id\":\"1\",\"cell_text\":\"Song\",\"cell_img\":\"http://h/1.png\",\"cell_atn_dest\":\"song_info\"}]}";
        CommonCellMaster common = (CommonCellMaster) parse(CommonCellMaster.class, cells);
        assertEquals("Song", common.getItem(0).getCellText());
        // cell_subtitle is absent from the JSON and comes back as an empty string, not null;
        // asking for index 1 of a one-item list gives null rather than an exception.
        assertEquals("", common.getItem(0).getCellSubtitle());
        assertNull(common.getItem(1));
        // the poll sees no change for the same answer and a change for another one
        assertEquals(common, parse(CommonCellMaster.class, cells));
        assertNotEquals(common, parse(CommonCellMaster.class, cells.replace("Song", "Other")));

        PodcastCellMaster podcast = (PodcastCellMaster) parse(PodcastCellMaster.class,
                "{\"ad_pre_roll_video_site_id\":\"v1\",\"ad_pre_roll_video_partner_id\":\"p1\",\"pre_roll_audio_url\":\"http://h/pre.mp3\","
                + "\"pre_roll_video_pre_roll_audio\":0,\"items\":[{\"episode_id\":\"e1\",\"episode_title\":\"Episode 1\"}]}");
        // Items of a podcast master come back through the common getItem, so they are cast to
        // PodcastCellItem to reach episode fields.
        assertEquals("e1", ((PodcastCellItem) podcast.getItem(0)).getEpisodeId());
        // The pre-roll video ids sit at the top level of the JSON and are pulled into their own
        // object by extractPreRollVideoData.
        assertEquals("v1", podcast.extractPreRollVideoData().getSiteId());
        assertEquals(0, podcast.getPreRollAudioVideo());

        WebViewCellMaster web = (WebViewCellMaster) parse(WebViewCellMaster.class,
                "{\"items\":[{\"cell_atn_url\":\"http://h/page\",\"cell_img_width\":\"320\",\"cell_img_height\":\"100\"}]}");
        // Image sizes stay the strings they are in the JSON.
        assertEquals("320", web.getItem(0).getCellImageWidth());
        AdCellMaster ads = (AdCellMaster) parse(AdCellMaster.class, "{\"items\":[{\"ad_display_site_id\":\"b1\"}]}");
        assertEquals("b1", ads.getItem(0).getAdDisplaySiteId());
    }

    @Test
    public void weatherBlockWithAListOfMoreUrlsGetsNoDefaultLink() {
        PageMasterItem weather = (PageMasterItem) parse(PageMasterItem.class,
                "{\"layout_content\":\"weather_rss\",\"layout_more_url\":[\"http://h/weather\"]}");
        // A layout_more_url given as an array is kept as a list, and getAnyLayoutMoreUrl returns
        // its one entry.
        assertEquals(Collections.singletonList("http://h/weather"), weather.getLayoutMoreUrls());
        assertEquals("http://h/weather", weather.getAnyLayoutMoreUrl());
    }

    @Test
    public void podcastEpisodesPageAndTheEpisodeHandedToThePlayer() {
        String page = "{\"podcast_id\":\"7\",\"line1\":\"Morning Show\",\"nxt_lst_url\":\"http://h/ep?p=2\",\"ad_pre_roll_video_site_id\":\"v\","
                + "\"items\":[{\"episode_id\":\"e1\",\"line1\":\"Monday\",\"line2\":\"News\",\"audio_url\":\"http://h/e1.mp3\"}]}";
        PodcastEpisode episodes = (PodcastEpisode) parse(PodcastEpisode.class, page);
        assertEquals(1, episodes.getSize());
        // Without an eol field the page is not marked as the last.
        assertFalse(episodes.isEol());
        Episode monday = episodes.getEpisodes().get(0);
        assertEquals("http://h/e1.mp3", monday.getAudioUrl());

        DownloadItem item = new DownloadItem();
        item.setEpisode(monday);
        item.setPodcastName(episodes.getPodcastName());
        item.setAdInterstitialData(episodes.extractPreRollVideoData());
        DownloadItemParser parser = (DownloadItemParser) parsers.getParser(DownloadItem.class);
        // The item is turned into JSON text and parsed back; getId gives the episode's episode_id,
        // and the podcast name and pre-roll site id survive the round trip.
        DownloadItem passed = parser.parse(parser.serialize(item, null).toString());
        assertEquals("e1", passed.getId());
        assertEquals("Monday", passed.getEpisode().getEpisodeTitle());
        assertEquals("Morning Show", passed.getPodcastName());
        assertEquals("v", passed.getAdInterstitialData().getSiteId());

        // the next page is added to this one
        episodes.copyFrom((PodcastEpisode) parse(PodcastEpisode.class,
                "{\"podcast_id\":\"7\",\"line1\":\"Morning Show\",\"eol\":\"1\",\"items\":[{\"episode_id\":\"e2\",\"line1\":\"Tuesday\"}]}"));
        // copyFrom adds the second page's one episode to the first, 1 + 1 = 2, and takes its eol
        // "1", so the list is now complete.
        assertEquals(2, episodes.getSize());
        assertTrue(episodes.isEol());

        StorageDAO storage = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class);
        // A fresh parse of the one-episode page is stored, not the merged object, so the restore
        // below finds one episode.
        storage.backupData(PodcastEpisode.class, parse(PodcastEpisode.class, page));
        // a new process: nothing in memory, the stored text goes through the parser
        PodcastEpisode restored = new StorageDAO(RuntimeEnvironment.getApplication(), parsers).restoreData(PodcastEpisode.class);
        assertEquals("Morning Show", restored.getPodcastName());
        assertEquals(1, restored.getSize());
    }

    @Test
    public void audioServiceData() {
        PrerollAudio preroll = (PrerollAudio) parse(PrerollAudio.class,
                "{\"audio_url\":\"http://h/ad.mp3\",\"audio_interval\":600,\"tracking_urls\":[\"\",\"http://h/t\"]}");
        assertEquals(600, preroll.getAudioInterval());
        // The empty first tracking url is skipped, so the second one is returned.
        assertEquals("http://h/t", preroll.getFirstNotEmptyTrackingUrl());

        BreakingNews news = (BreakingNews) parse(BreakingNews.class, "{\"interval\":300,\"items\":[{\"audio_url\":\"http://h/n.mp3\",\"line1\":\"Flash\"}]}");
        assertEquals(1, news.itemsCount());
        // the item keeps its own JSON for the broadcast that shows it
        assertTrue(news.itemAt(0).getJsonData(null).contains("Flash"));

        TrafficMaster traffic = (TrafficMaster) parse(TrafficMaster.class, "{\"items\":[{\"id\":\"t1\",\"audio_url\":\"http://h/t1.mp3\",\"line1\":\"I-35\"}]}");
        // Traffic items are found by their id field; an unknown id gives null.
        assertEquals("I-35", traffic.getTrafficItem("t1").getLine1());
        assertNull(traffic.getTrafficItem("t2"));
    }

    @Test
    public void rssFeedWithPicturesUpToTheHeadlineCount() {
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>News</title>"
                + "<item><title>First</title><link>http://h/1</link><guid>g1</guid><enclosure url=\"http://h/1.jpg\" type=\"image/jpeg\"/></item>"
                + "<item><title>Second</title><source url=\"http://youtube.com\">youtube</source><guid>vid2</guid>"
                + "<media:thumbnail url=\"http://h/2.jpg\" width=\"120\" height=\"90\"/></item>"
                + "<item><title>Third</title></item></channel></rss>";
        RssChannel channel = new RssChannel();
        // The last argument caps the items read: the feed has three, two are kept, and "Third" is
        // dropped.
        new RssChannelParser().parserChannelFromStream(new ByteArrayInputStream(feed.getBytes()), "http://h/rss", channel, 2);
        assertEquals(2, channel.getItems().size());
        assertEquals("http://h/1", channel.getItem(0).getLink());
        // An enclosure with an image type becomes the first item's picture.
        assertEquals("http://h/1.jpg", channel.getItem(0).getImages().get(0).url);
        // getSource gives the text of the source element, not its url attribute.
        assertEquals("youtube", channel.getItem(1).getSource());
        assertEquals("http://h/2.jpg", channel.getItem(1).getImages().get(0).url);
        // The thumbnail's width attribute is read as a number; the enclosure gave no size, so its
        // height stays 0.
        assertEquals(120, channel.getItem(1).getImages().get(0).width);
        assertEquals(0, channel.getItem(0).getImages().get(0).height);
    }
}
