/*
 * Parses a station's start-up JSON through the injected ParserFactory and checks the values the
 * models derive. These include stream URLs joined from source and parameters, seconds turned into
 * milliseconds, menu items with the ad removed, and genre lists. One test round-trips a
 * StationProfile through StorageDAO's file backup and restore. Another parses the
 * registration.json asset that ships with the app.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.RegistrationData;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import roboguice.RoboGuice;

/**
 * The start-up data of a station as the loader and the main screen read it.
 */
@RunWith(RobolectricTestRunner.class)
public class StationDataTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both the factory here and the StorageDAO below come from the same application's injector.
     */
    private final ParserFactory parsers = RoboGuice.getInjector(app).getInstance(ParserFactory.class);

    @Test
    public void profileIsStoredWithItsStreamsAndRestoredWithoutFetching() {
        StationProfile profile = (StationProfile) parsers.getParser(StationProfile.class).parse(
                "{\"station_id\":\"1\",\"call_sign\":\"KZEN\",\"display_station_name\":\"KZEN FM\",\"station_type\":0,"
                + "\"stream_src_url\":\"http://localhost:8089/live.mp3\",\"stream_params\":\"?br=64\","
                + "\"nav_cntrl_url\":\"http://localhost:8089/nav\",\"ad_interstitial_skip\":\"1\",\"audio_message_duration\":30}");
        assertEquals(Arrays.asList("http://localhost:8089/live.mp3?&br=64"), profile.getStreamUrls());
        // ad_interstitial_skip arrives as the string "1" and reads as true.
        assertTrue(profile.getAdInerstitialSkip());
        // audio_message_duration 30 is returned as 30000, seconds scaled to milliseconds.
        assertEquals(30000, profile.getAudioMessageDuration());

        StorageDAO storage = RoboGuice.getInjector(app).getInstance(StorageDAO.class);
        // "StationProfile_Master" is the key for the stored data; the check and the restore below
        // must use the same key.
        storage.backupDataToFiles("StationProfile_Master", profile);
        // After the backup the stored entry under this key is not empty.
        assertFalse(storage.hasEmptyRestoreInFiles("StationProfile_Master"));
        // The model class tells the restore which type to rebuild from the stored data.
        StationProfile restored = (StationProfile) storage.restoreDataFromFilesWithParam(StationProfile.class, "StationProfile_Master", false);
        // The derived stream list survives the round trip equal to the original.
        assertEquals(profile.getStreamUrls(), restored.getStreamUrls());
        assertEquals("KZEN", restored.getCallSign());
        assertEquals("http://localhost:8089/nav", restored.getNavigationControlUrl());
        // A null key gives null instead of a model.
        assertNull(storage.restoreDataFromFilesWithParam(StationProfile.class, null, false));
    }

    @Test
    public void registrationFormOfTheAppHasOnlyKnownFields() throws Exception {
        // The whole asset is read and decoded as UTF-8 before parsing.
        RegistrationData form = (RegistrationData) parsers.getParser(RegistrationData.class).parse(
                new String(app.getAssets().open("registration.json").readAllBytes(), "UTF-8"));
        for (RegistrationData.RegistrationField field : form.getFields()) {
            // A type below zero fails the test, and the field's value serves as the failure
            // message naming the field.
            assertTrue(field.getValue(), field.getType() >= 0);
        }
    }

    @Test
    public void menuCurrentTrackAndSliderAreRead() {
        // Two htaskbar items: a full Playlist entry, and an entry named "ad" that carries only
        // ad_site_id.
        NavigationControl nav = (NavigationControl) parsers.getParser(NavigationControl.class).parse(
                "{\"polling\":30,\"htaskbar\":{\"count\":2,\"items\":[{\"name\":\"Playlist\",\"event_name\":\"playlist\","
                + "\"nxt_scrn_url\":\"http://h/playlist\",\"enabled_url\":\"http://h/p.png\",\"enabled_md5\":\"abc\",\"app_ref_name\":\"playlist\"},"
                + "{\"name\":\"ad\",\"ad_site_id\":\"s1\"}]}}");
        assertEquals(2, nav.getMenuItems().size());
        // The ad entry is dropped here, so the 2 menu items become 1.
        assertEquals(1, nav.getMenuItemsWithoutAd().size());
        // "PLAYLIST" still finds the item whose name is "Playlist" and whose app_ref_name is
        // "playlist", so the lookup ignores case.
        assertEquals("abc", nav.findByNameOrAppRefName("PLAYLIST").getEnableMd5());
        assertTrue(nav.getMenuItems().get(1).isAd());
        // ad_site_id ends up in the item's ad properties, not on the item itself.
        assertEquals("s1", nav.getMenuItems().get(1).getAdProperties().getAdSiteId());

        CurrentMaster current = (CurrentMaster) parsers.getParser(CurrentMaster.class).parse(
                "{\"ad_interstitial_image_site_id\":\"i1\",\"ad_interstitial_image_poll\":300,"
                + "\"items\":[{\"line1\":\"Now Playing\",\"line2\":\"Song\",\"line3\":\"Artist\",\"cell_img\":\"http://h/c.png\","
                + "\"cell_img_md5\":\"m\",\"cell_atn_type\":\"song_info\",\"cell_atn_url\":\"http://h/s.json\"}]}");
        // ad_interstitial_image_poll 300 is read as 300000 milliseconds.
        assertEquals(300000, current.getAdInterstitialPoll());
        assertEquals("i1", current.getAdInterstitialImageSiteId());
        CurrentMasterItem item = current.getCurrentMasterItem(0);
        // line2 and line3 hold the song and the artist; line1 carries the "Now Playing" label.
        assertEquals("Song Artist", item.getLine2() + " " + item.getLine3());
        // cell_atn_type is exposed through the playable accessor, and cell_img through
        // getCellImageUrl.
        assertEquals("song_info", item.playDisplayableGetCellAtmType());
        assertEquals("http://h/c.png", item.getCellImageUrl());
        // An index past the only item gives null rather than throwing.
        assertNull(current.getCurrentMasterItem(1));

        SliderMaster slider = (SliderMaster) parsers.getParser(SliderMaster.class).parse(
                "{\"items\":[{\"slider_cell_id\":\"s1\",\"cell_atn_type\":\"audio\",\"cell_atn_url\":\"http://h/1.mp3\","
                + "\"cell_atn_img\":\"http://h/1.png\",\"line1\":\"Show\",\"line2\":\"Weekdays\"}]}");
        assertEquals(1, slider.getSliderMasterItems().size());
        // For slider items, line1 is what the playable title accessor returns and cell_atn_img is
        // the image URL.
        assertEquals("Show", slider.getSliderMasterItem(0).playDisplayableGetTitle());
        assertEquals("http://h/1.png", slider.getSliderMasterItem(0).playDisplayableGetCellImageUrl());
    }

    @Test
    public void stationListGenresAreTheEnglishNames() {
        MultistationMaster list = (MultistationMaster) parsers.getParser(MultistationMaster.class).parse(
                "{\"list_md5\":\"abc\",\"items\":[{\"station_id\":\"1\",\"genre_name\":\"Talk\",\"genre_name_spa\":\"Charla\"}]}");
        // Genres come from genre_name only; the genre_name_spa value "Charla" is not listed.
        assertEquals(Arrays.asList("Talk"), list.getGenres());
        // Looking up stations by the same genre name returns the one station that has it.
        assertEquals(1, list.getStationsByGenre("Talk").size());
    }
}
