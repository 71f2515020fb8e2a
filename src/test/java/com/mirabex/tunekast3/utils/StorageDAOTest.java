/*
 * Checks that stored models come back after a new StorageDAO is made, that keys kept in files can
 * be listed by a regular expression and removed, and that ad settings round-trip through the
 * default shared preferences. The StorageDAO instances take their parsers from the app's injector.
 * Models saved by class and models saved by file key are kept apart, as the key listing shows.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import roboguice.RoboGuice;

/**
 * Models kept between runs: by class, by key, and in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageDAOTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ParserFactory parsers = RoboGuice.getInjector(app).getInstance(ParserFactory.class);

    @Test
    public void senderDetailsAreKeptForTheNextMessage() {
        StorageDAO storage = new StorageDAO(app, parsers);
        // A first restore with nothing saved still gives an object, with its fields null.
        UserInfo first = storage.restoreData(UserInfo.class);
        assertEquals(null, first.getFirstName());
        first.setFirstName("Ann");
        first.setEmail("ann@example.com");
        storage.backupData(UserInfo.class, first);

        // A fresh instance reads what the first one saved, so the data outlives the object that
        // wrote it.
        UserInfo next = new StorageDAO(app, parsers).restoreData(UserInfo.class);
        assertEquals("Ann", next.getFirstName());
        assertEquals("ann@example.com", next.getEmail());
    }

    @Test
    public void cachedProfilesAreFoundAndDroppedByPattern() {
        StorageDAO storage = new StorageDAO(app, parsers);
        // The profile is built by the app's own parser from a JSON object that carries only a call
        // sign.
        StationProfile profile = (StationProfile) parsers.getParser(StationProfile.class).parse("{\"call_sign\":\"KZEN\"}");
        storage.backupDataToFiles("StationProfile_Master", profile);
        storage.backupDataToFiles("StationProfile_id7", profile);
        storage.backupData(StationProfile.class, profile);
        // Only the two file keys match, and the by-class backup is not among them. The listing is
        // sorted before comparing, so the test does not depend on its order.
        assertEquals(Arrays.asList("StationProfile_Master", "StationProfile_id7"),
                sorted(storage.getKeysInFiles("StationProfile.*", 0)));
        for (String key : storage.getKeysInFiles("StationProfile.*", 0)) {
            storage.removeKeyInFiles(key);
        }
        storage.removeData(StationProfile.class);
        // After removal the file key reads as an empty restore, the temp listing finds nothing,
        // and the by-class restore gives null, unlike the UserInfo restore in the first test.
        assertTrue(storage.hasEmptyRestoreInFiles("StationProfile_id7"));
        assertTrue(storage.getKeysInTemp("StationProfile.*", 0).isEmpty());
        assertNull(storage.restoreData(StationProfile.class));
    }

    @Test
    public void adSettingsInThePreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AdRequestProperties banner = new AdRequestProperties();
        banner.setSiteId("b1");
        banner.setWidthFromString("320");
        // A height of "x" comes back as 0, while "320" comes back as 320.
        banner.setHeightFromString("x");
        // The tag name is the key that get() takes below.
        banner.setTagName("SHARED_PAGE_MASTER_AD_PROPERTIES");
        JSONSharedPreferencesStorage.save(banner, prefs);
        AdRequestProperties read = (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, prefs);
        assertEquals("b1", read.getSiteId());
        assertEquals(320, read.getWidth());
        assertEquals(0, read.getHeight());
        // An unknown key gives null, not an empty object.
        assertNull(JSONSharedPreferencesStorage.get("none", AdRequestProperties.class, prefs));

        InterstitialPreferences interstitial = new InterstitialPreferences(app);
        // With nothing saved yet, this reads as null.
        assertNull(interstitial.loadPageMasterAdVideoData());
        AdInterstitialData video = new AdInterstitialData();
        video.setSiteId("v1");
        // Pairs are joined by "||", and each pair is a name and value joined by "=>";
        // mapParameters splits them, so genre maps to rock.
        video.setParameters("genre=>rock||age=>30");
        interstitial.savePageMasterAdVideoData(video);
        AdInterstitialData loaded = interstitial.loadPageMasterAdVideoData();
        assertEquals("v1", loaded.getSiteId());
        assertEquals("rock", loaded.mapParameters().get("genre"));
        // A flag kept in the same preferences: set makes isIt true and clear makes it false.
        interstitial.showAdVideo().set();
        assertTrue(interstitial.showAdVideo().isIt());
        interstitial.showAdVideo().clear();
        assertTrue(!interstitial.showAdVideo().isIt());
    }

    private static java.util.List<String> sorted(java.util.List<String> list) {
        // Sorts in place and returns the same list.
        java.util.Collections.sort(list);
        return list;
    }
}
